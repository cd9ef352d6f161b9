/*
 * Controls the puffed player fish, which drifts instead of being steered directly. Each
 * accelerometer call adds the tilt as an impulse, caps the velocity at MAX_SPEED times
 * mSpeedFactor times the scale, and turns the body a tenth toward the tilt only when it is off by
 * more than 0.1 rad. update steps a back-and-forth animation every mSpeed calls, and a hard tilt
 * makes that animation faster.
 */
package com.dranolia.dranolia;

import com.badlogic.gdx.math.Vector2;

import org.anddev.andengine.extension.physics.box2d.util.Vector2Pool;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

public class PlayerFishPuffed extends PlayerFish {
	private static float MAX_SPEED = 4.0f;
	private int mTile = 3;
	private int mTime = 0;
	/**
	 * Update calls per animation step; applyAccelerometer sets it to 5 minus the truncated
	 * tilt-based length, with a floor of 1.
	 */
	private int mSpeed = 5;
	private int mTileDelta = 0;

	public PlayerFishPuffed (float pX, float pY, TiledTextureRegion pTextureRegion, float pSpeedFactor, float pPlayerScale) {
		super(pX, pY, pTextureRegion, pSpeedFactor, pPlayerScale);
	}

	public void update() {
		if(mWasAccelerometerUsed && !mIsVisible) {
			setVisible(true);
			mIsVisible = true;
		}

		mTime++;
		// Trace: mTile 1..6 shows tiles 1..6, then 7..12 shows 5..0, and at 12 it resets to 0.
		if (mTime >= mSpeed) {
			mTime = 0;
			mTile++;
			if (mTile <= 6) {
				setCurrentTileIndex(mTile + mTileDelta);
			} else {
				setCurrentTileIndex(12 - mTile + mTileDelta);
			}
			if (mTile >= 12) {
				mTile = 0;
			}
		}
	}

	protected void applyAccelerometer(float pGravityX, float pGravityY) {
		super.applyAccelerometer(pGravityX, pGravityY);

		float angle = body.getAngle() % 6.28f;

		// make sure that the angle will turn the short way
		float accang = (float) Math.atan2(pGravityX, -pGravityY) % 6.28f;
		float diff = accang - angle; 
		if (diff < -3.14f) diff += 6.28f;
		if (diff > 3.14f) diff -= 6.28f;

		// set the angle just a little toward the accelerometer direction
		float newAngle = angle + diff/10;
		// Unit heading along the tilt; only its length is used below, to set the animation pace.
		Vector2 impulse = Vector2Pool.obtain( (float) Math.sin(newAngle), -(float)Math.cos(newAngle) );

		float scale = getScaleX();

		Vector2 gravity = Vector2Pool.obtain(pGravityX, pGravityY);
		// The impulse is applied at the body's center, so it pushes without adding torque.
		body.applyLinearImpulse(gravity.scl(0.1f * mSpeedFactor * scale), body.getPosition(), true);
		Vector2 velocity = body.getLinearVelocity();
		float speed = velocity.len();

		// cap the max speed
		float speedTest = MAX_SPEED * mSpeedFactor * scale;
		if (speed > speedTest) {
			velocity.scl(speedTest / speed);
		}
		body.setLinearVelocity(velocity);
		Vector2Pool.recycle(gravity);

		// take 2x accelerometer vector magnitude
		impulse.scl((float) Math.sqrt(pGravityX*pGravityX + pGravityY*pGravityY) * 2.0f);

		mTileDelta = 0;
		if (Math.abs(diff) > 0.1f) {
			// Unlike the normal fish, the body is rotated only when the heading is off by more
			// than 0.1 rad.
			body.setTransform(body.getPosition(), newAngle);

			// Example: tilt magnitude 1.6 gives length 3.2, truncated to 3, so mSpeed is 2; a
			// magnitude of 2.5 gives 5 - 5 = 0, which becomes 1.
			mSpeed = 5 - (int)impulse.len();
			if (mSpeed <= 0) mSpeed = 1;

			body.setAngularVelocity(0f);
			if (diff > 0.3) {
				mTileDelta = 3;
			} else if (diff < -0.3) {
				mTileDelta = -3;
			}
		}
		// This reset runs after the turn branch, so update always adds 0 to the tile index.
		mTileDelta = 0;
		Vector2Pool.recycle(impulse);
		mWasAccelerometerUsed = true;
	}

	/**
	 * An octagon mirrored about the vertical axis, widest (1.8 hw) between -0.4 hh and 0.3 hh, and
	 * reaching the full half height at -y.
	 */
	protected Vector2[] getVertices() {
		// get half width and height in m
		float hw = (getWidthScaled()*0.5f)/32.0f;
		float hh = (getHeightScaled()*0.5f)/32.0f;
		float w30 = hw * 0.3f;
		float w60 = hw * 0.6f;
		float w90 = hw * 0.9f;
		float h30 = hh * 0.3f;
		float h40 = hh * 0.4f;
		float h90 = hh * 0.9f;
		float h100 = hh * 1.0f;
		return new Vector2[] {
				new Vector2(w30, -h100),
				new Vector2(w90, -h40),
				new Vector2(w90, h30),
				new Vector2(w60,  h90),
				new Vector2(-w60,  h90),
				new Vector2(-w90, h30),
				new Vector2(-w90, -h40),
				new Vector2(-w30, -h100),
		};
	}
}
