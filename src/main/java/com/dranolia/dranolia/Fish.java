/*
 * Base class for enemy fish sprites backed by physics bodies. A subclass supplies the body
 * vertices and the fixture settings. The body is attached through setBody, and initialize resets
 * per-spawn state and then places and orients the body, optionally aiming at the player. activate
 * and deactivate switch visibility, updates and the body together. Removal is tracked by the
 * toBeRemoved and isRemoved flags, which initialize clears, and isKillable reports false once
 * either flag is set. update keeps a consecutive-bounce counter.
 */
package com.dranolia.dranolia;

import javax.microedition.khronos.opengles.GL10;

import android.util.SparseArray;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.FixtureDef;

import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.extension.physics.box2d.PhysicsFactory;
import org.anddev.andengine.extension.physics.box2d.util.Vector2Pool;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.MathUtils;

public abstract class Fish extends AnimatedSprite implements IEnemy, IBouncer {

	protected Body mBody;
	protected float mFixtureDensity;
	protected float mFixtureElasticity;
	protected float mFixtureFriction;
	protected float mFishScale;
	protected boolean mFishKillable;
	protected int mFishBite;
	protected int mFishScore;
	protected float mSpeedFactor;
	protected boolean mGhost = false;
	protected Player mPlayer = null;
	protected float mAttraction = 0;
	protected boolean mGuardPearls = false;  
	protected int fishID;
	protected PearlGenerator mPearlGenerator;
	protected SpecialFishSkin mSpecialSkin = null;
	protected SparseArray<Fish> mFishes = null;
	
	/**
	 * These are public flags: markForRemoval sets toBeRemoved, and isRemoved marks a completed
	 * removal.
	 */
	public boolean isRemoved = false; 
	public boolean toBeRemoved = false;
	
	/**
	 * Counts consecutive bounces.
	 */
	protected boolean mBounced = false;
	/**
	 * The count rises by 1 on each update tick that saw a bounce and falls by 1, never below 0, on
	 * each tick that did not.
	 */
	protected int mBouncedCount = 0;
		
	/**
	 * The given position places the sprite; initialize later moves the body.
	 */
	public Fish(int pFishID, float pX, float pY, TiledTextureRegion pTextureRegion, float pScale) {
		super(pX, pY, pTextureRegion);
		fishID = pFishID;
	}
	
	public void initialize(float pX, float pY, float pRotation, boolean pGhost, float pAttraction, boolean pGuardPearls, float pSpeedFactor, Player pPlayer, PearlGenerator pPearlGenerator, SparseArray<Fish> pFishes) {
		// reinit stuff
		mPlayer = pPlayer;
		mPearlGenerator = pPearlGenerator;
		mFishes = pFishes;
		isRemoved = false;
		toBeRemoved = false;
		mGhost = pGhost;
		mAttraction = pAttraction;
		mGuardPearls = pGuardPearls;
		mSpeedFactor = pSpeedFactor;
		stopAnimation();
		// A ghost fish is drawn fully transparent.
		setAlpha(mGhost ? 0 : 1);
		setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		// A rotation of -1 asks the fish to face the player, but only when the player has a fish.
		// Otherwise -1 is used as a literal angle.
		if (pRotation == -1 && mPlayer.mFish != null) { 
			float x = mPlayer.getCenterX() - pX;
			float y = mPlayer.getCenterY() - pY;
			// atan2(x, -y) measures the angle from straight up, clockwise. A player directly above
			// gives 0 degrees, and a player directly to the right (x > 0, y = 0) gives 90.
			pRotation = MathUtils.radToDeg((float) Math.atan2(x, -y) % (2 * 3.14f));
		}
		// add small randomness to direction
		pRotation = pRotation + MathUtils.random(-15, 15);
		
		Vector2 v = Vector2Pool.obtain(pX / 32, pY / 32); // / 32 for physics scaling
		// The body takes its angle in radians, so the degree value is converted.
		mBody.setTransform(v, MathUtils.degToRad(pRotation));
		Vector2Pool.recycle(v);
	}
	
	public void setSpecialSkin(SpecialFishSkin pSpecialSkin) {
	  mSpecialSkin = pSpecialSkin;  
	}

	public void activate() {
		setVisible(true);
		setIgnoreUpdate(false);
		mBody.setActive(true);
	}

	/**
	 * Visibility, entity updates and body simulation are switched together so that a hidden fish
	 * neither draws nor collides.
	 */
	public void deactivate() {
		setVisible(false);
		setIgnoreUpdate(true);
		mBody.setActive(false);
	}
	
	public void bounced() {
		mBounced = true;
	}
	
	/**
	 * For example, a bounce on two ticks in a row and then a tick without one leaves the count at
	 * 1.
	 */
	public void update() {
		if (mBounced) {
			mBouncedCount++;
		} else {
			mBouncedCount--;
			if (mBouncedCount < 0) {
				mBouncedCount = 0;
			}
		}
		mBounced = false;
	}
	
	/**
	 * This is an empty hook that subclasses may override.
	 */
	public void updateFrames() {
		
	}
	
	public int getBite() {
		return mFishBite;
	}
	
	public int getScore() {
		return mFishScore;
	}
	
	public float getFishScale() {
		return mFishScale;
	}
	
	public boolean isKillable() {
		// A fish counts as killable only if its subclass allows it and it is neither removed nor
		// awaiting removal.
		return mFishKillable && !isRemoved && !toBeRemoved;
	}
	
	public FixtureDef createFixtureDef() {
		// The fixture values come from fields that the subclass must set before this is called.
		return PhysicsFactory.createFixtureDef(mFixtureDensity, mFixtureElasticity, mFixtureFriction);
	}
	
	public abstract Vector2[] getVertices();
	
	/**
	 * mX and mY are the unscaled top-left corner, and fish scale about their middle, so half the
	 * unscaled size gives the centre.
	 */
	protected float getCenterX() {
		return mX + getWidth() / 2;
	}
	
	protected float getCenterY() {
		return mY + getHeight() / 2;
	}
	
	public void setBody(Body pBody) {
		mBody = pBody;
	}
	
	public Body getBody() {
		return mBody;
	}
	
	public void markForRemoval() {
		// This only sets the request flag and does not hide the fish or deactivate its body.
		toBeRemoved = true;
	}
	
}
