/*
 * Base sprite for a player fish that owns a physics body. update, applyAccelerometer, fastTurn,
 * splash and getVertices are defaults that do nothing or return false or null. Player switches
 * between two of these with setPassive, setActive and copyFish. All three use body, so setBody
 * must be called first.
 */
package com.dranolia.dranolia;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;

import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

public class PlayerFish extends ExtendedSprite {
	
	protected Body body;
	
	/**
	 * Both flags are reset to false whenever the fish is switched on or off.
	 */
	protected boolean mWasAccelerometerUsed = false;
	protected boolean mIsVisible = false;
	protected float mSpeedFactor;
	protected float mPlayerScale;

	public PlayerFish(float pX, float pY, TiledTextureRegion pTextureRegion, float pSpeedFactor, float pPlayerScale) {
		super(pX, pY, pTextureRegion);
		mSpeedFactor = pSpeedFactor;
		mPlayerScale = pPlayerScale;
	}

	public void update() {
		//do nothing, override
	}
	
	public void setBody(Body pBody) {
		body = pBody;
	}
	
	public void setPlayerScale(){	
		setScale(mPlayerScale);
	}
	
	public float getPlayerScale(){	
		return mPlayerScale;
	}
	
	public void setPassive() {
		setVisible(false);
		setIgnoreUpdate(true);
		body.setActive(false);
		mWasAccelerometerUsed = false;
		mIsVisible = false;
	}
	
	public void setActive() {
		// Updates and the body are re-enabled, but setVisible is not called and mIsVisible is left
		// false.
		setIgnoreUpdate(false);
		body.setActive(true);
		mWasAccelerometerUsed = false;
		mIsVisible = false;
	}
	
	public void copyFish(PlayerFish pFish) {
		setPosition(pFish);
		body.setLinearVelocity(pFish.body.getLinearVelocity());
		// Angular velocity is cleared rather than copied, so the fish does not keep spinning after
		// the swap.
		body.setAngularVelocity(0.0f);
		// The other body's origin becomes this body's origin.
		body.setTransform(pFish.body.getPosition(), pFish.body.getAngle());
	}
	
	protected float getCenterX(){
		// Uses the unscaled width and height.
		return mX + getWidth() / 2f;	
	}
	
	protected float getCenterY(){
		return mY + getHeight() / 2f;	
	}


	protected void applyAccelerometer(float pGravityX, float pGravityY) {
		
	}

	protected boolean fastTurn() {
		return false;
	}

	protected boolean splash() {
		return false;
	}
	
	protected Vector2[] getVertices()
	{
		return null;
	}

}
