/*
 * A teleport pad tied to one partner pad and to its own physics body. reached() stamps the current
 * time on a pad, and isActive() on the partner reads that stamp. Positions are read from the Box2D
 * body rather than the sprite, so setBody must run before any position getter.
 */
package com.dranolia.dranolia;

import com.badlogic.gdx.physics.box2d.Body;

import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

public class Teleport extends AnimatedSprite {
	private Teleport mTarget;
	/**
	 * Cooldown in milliseconds, compared against System.currentTimeMillis differences.
	 */
	private static int COOLDOWN = 1000;
	/**
	 * Starts at 0, so a freshly built pair is active immediately: the elapsed time since the epoch
	 * far exceeds COOLDOWN.
	 */
	public long reachedTime = 0; 
	private Body mBody;
	
	public Teleport(final int pX, final int pY, final TiledTextureRegion pTextureRegion) {
		super(pX, pY, pTextureRegion);
	}
	
	public void setTarget(Teleport pTarget) {
		mTarget = pTarget;
	}
	
	public void reached() {
		reachedTime = System.currentTimeMillis();
	}
	
	/**
	 * Uses the target's stamp, not this pad's own. If the target was reached at t=5000, this pad
	 * stays inactive until the clock reads 6000.
	 */
	public boolean isActive() {
		return (System.currentTimeMillis() - mTarget.reachedTime) >= COOLDOWN;
	}
	
	public float getTargetX() {
		return mTarget.getPositionX();
	}
	
	public float getTargetY() {
		return mTarget.getPositionY();
	}
	
	/**
	 * Returns the body's position in physics units. TeleportGenerator places bodies at pixel
	 * coordinates divided by 32.
	 */
	public float getPositionX() {
		return mBody.getPosition().x;
	}
	
	public float getPositionY() {
		return mBody.getPosition().y;
	}
	
	public void setBody(Body pBody) {
		mBody = pBody;
	}
	
	public Body getBody() {
		return mBody;
	}
}
