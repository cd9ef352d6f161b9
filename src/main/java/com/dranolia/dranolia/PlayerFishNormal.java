/*
 * Controls the normal-form player fish. applyAccelerometer turns the physics body a tenth of the
 * way toward the tilt direction on each call and sets its velocity from how strong the tilt is.
 * update steps a back-and-forth sprite animation, and the steering sets its pace (mSpeed) and its
 * turning pose (mTileDelta). The steering also raises the one-shot mFastTurn and mSplash flags,
 * which fastTurn and splash each report once and then clear. update shows the sprite once the
 * first accelerometer reading has been applied.
 */
package com.dranolia.dranolia;

import com.badlogic.gdx.math.Vector2;

import org.anddev.andengine.extension.physics.box2d.util.Vector2Pool;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

public class PlayerFishNormal extends PlayerFish {
	/**
	 * Speed cap before mSpeedFactor scaling, so at factor 1 the velocity length never exceeds 10.
	 */
	private static float MAX_SPEED = 10.0f;
	private int mTile = 5;
	private int mTime = 0;
	/**
	 * Number of update calls per animation step, so lower values animate faster;
	 * applyAccelerometer recomputes it with a floor of 2.
	 */
	private int mSpeed = 16;
	/**
	 * Frame offset for the turning pose, from -3 to 3, reset to 0 on every accelerometer call.
	 */
	private int mTileDelta = 0;
	private boolean mFastTurn = false;
	private boolean mSplash = false;

	public PlayerFishNormal (float pX, float pY, TiledTextureRegion pTextureRegion, float pSpeedFactor, float pPlayerScale) {
		super(pX, pY, pTextureRegion, pSpeedFactor, pPlayerScale);
	}

	public void update() {
		if(mWasAccelerometerUsed && !mIsVisible) {
			setVisible(true);
			mIsVisible = true;
		}

		mTime++;
		// Trace: after a reset to 2, mTile steps 3..9 and shows tiles 3..9, then steps 10..14 and
		// shows 8..4, then wraps, so the frames swing back and forth.
		if (mTime >= mSpeed) {
			mTime = 0;
			mTile++;
			if (mTile <= 9) {
				setCurrentTileIndex(mTile + mTileDelta);
			} else {
				setCurrentTileIndex(18 - mTile + mTileDelta);
			}
			if (mTile >= 14) {
				mTile = 2;
			}
		}
	}

	protected void applyAccelerometer(float pGravityX, float pGravityY) {
		super.applyAccelerometer(pGravityX, pGravityY);

		// Java % keeps the sign, so the angle stays within (-6.28, 6.28) and does not grow without
		// bound as the body spins.
		float angle = body.getAngle() % 6.28f;

		// make sure that the angle will turn the short way
		float accang = (float) Math.atan2(pGravityX, -pGravityY) % 6.28f;
		// Example: angle 3.0 and tilt angle -3.0 give a diff of -6.0, which becomes 0.28, a small
		// turn across pi instead of nearly a full circle.
		float diff = accang - angle; 
		if (diff < -3.14f) diff += 6.28f;
		if (diff > 3.14f) diff -= 6.28f;

		// set the angle just a little toward the accelerometer direction
		float newAngle = angle + diff/10;
		// (sin, -cos) of an angle built as atan2(gx, -gy) points along (gx, gy), so this unit
		// heading follows the tilt.
		Vector2 impulse = Vector2Pool.obtain( (float) Math.sin(newAngle), -(float)Math.cos(newAngle) );

		// take 2x accelerometer vector magnitude
		float speed = (float) Math.sqrt(pGravityX*pGravityX + pGravityY*pGravityY) * 2.0f * mSpeedFactor;
		if (speed > MAX_SPEED * mSpeedFactor) {
			speed = MAX_SPEED * mSpeedFactor;
		}

		// Velocity is set, not added, so the fish does not build up momentum and always moves
		// along its new heading.
		body.setTransform(body.getPosition(), newAngle);
		impulse.scl(speed);
		body.setLinearVelocity(impulse);

		mTileDelta = 0;
		// Pace and pose change only when the heading is off by more than 0.1 rad; otherwise mSpeed
		// keeps its last value.
		if (Math.abs(diff) > 0.1f) {
			// The length is truncated before scaling: for length 3.7 at scale 1, 10 - 3*2 gives 4
			// updates per step.
			mSpeed = 10 - (int)((int)impulse.len() * 2.0f / getScaleX());
			if (mSpeed <= 2) mSpeed = 2;

			// Clears spin from collisions so only setTransform decides the angle.
			body.setAngularVelocity(0f);
			if (Math.abs(diff) > 0.2f) {
				// Pose bands by absolute diff: 0.2 to 0.3 gives 0, above 0.3 gives 1, above 0.6
				// gives 2, above 1.2 gives 3 and a fast turn, and above 2.0 also gives a splash;
				// the sign of diff picks the direction.
				int delta = 0;
				if (Math.abs(diff) > 0.3f) delta = 1;
				if (Math.abs(diff) > 0.6f) delta = 2;
				if (Math.abs(diff) > 1.2f) {
					delta = 3;	
					mFastTurn = true;
				}
				if (Math.abs(diff) > 2.0f) {
					mSplash = true;
				}
				if (diff > 0.2) {
					mTileDelta = delta;
				} else if (diff < -0.2) {
					mTileDelta = -delta;
				}
			}
		}
		// The pooled vector goes back to the pool here, so it must not be kept after this point.
		Vector2Pool.recycle(impulse);
		mWasAccelerometerUsed = true;
	}

	protected Vector2[] getVertices() {
		// get half width and height in m
		float hw = (getWidthScaled()*0.5f)/32.0f;
		float hh = (getHeightScaled()*0.5f)/32.0f;
		float w10 = hw * 0.1f;
		float w20 = hw * 0.2f;
		float w70 = hw * 0.7f;
		float h40 = hh * 0.4f;
		float h90 = hh * 0.9f;
		// A hexagon mirrored about the vertical axis: narrow at +y, widest (1.4 hw) at -0.4 hh,
		// tapering to 0.4 hw at -0.9 hh.
		return new Vector2[] {
				new Vector2(w20, -h90),
				new Vector2(w70, -h40),
				new Vector2(w10,  h90),
				new Vector2(-w10,  h90),
				new Vector2(-w70, -h40),
				new Vector2(-w20, -h90),
		};
	}

	/**
	 * Returns true once after a turn sharper than 1.2 rad, then clears the flag so later calls
	 * return false until the next sharp turn.
	 */
	protected boolean fastTurn() {
		boolean result = false;
		if (mFastTurn) {
			mFastTurn = false;
			result = true;
		}
		return result;
	}

	/**
	 * The same one-shot read and clear as fastTurn, for turns sharper than 2.0 rad.
	 */
	protected boolean splash() {
		boolean result = false;
		if (mSplash) {
			mSplash = false;
			result = true;
		}
		return result;
	}
}
