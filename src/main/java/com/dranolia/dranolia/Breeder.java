/*
 * Base for physics-backed enemy sprites; subclasses supply the body, bite, score and type. mBody
 * must already be set before initialize, which places it at the pixel position divided by 32 with
 * zero motion and applies alpha, centred scale and blending. activate and deactivate switch
 * visibility, updates and the body together. update folds IBouncer reports into a counter.
 */
package com.dranolia.dranolia;

import android.util.SparseArray;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.extension.physics.box2d.PhysicsConnector;
import org.anddev.andengine.extension.physics.box2d.PhysicsWorld;
import org.anddev.andengine.extension.physics.box2d.util.Vector2Pool;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

public abstract class Breeder extends AnimatedSprite implements IEnemy, IBouncer {

	protected Body mBody;
	protected PhysicsConnector mConnector;
	
	protected float mAlpha;
	protected float mScale;
	protected float mPreviousScale;
	protected float mScaleMax;
	protected float mScaleIncrement;

	protected boolean mIsScaling;
	
	/**
	 * Shared collection of breeders, kept so that one breeder can reach the others.
	 */
	protected SparseArray<Breeder> mBreeders;
	
	public boolean isRemoved = false;
	public boolean toBeRemoved = false;
	public boolean toScaleBody = false;
	public boolean toBreed = false;

	protected Player mPlayer;
	
	protected boolean mBounced = false;
	/**
	 * Rises by one per update that saw a bounce and falls by one otherwise, never below 0; three
	 * bouncing updates followed by one quiet update leave 2.
	 */
	protected int     mBouncedCount = 0;
	
	public Breeder(float pX, float pY, TiledTextureRegion pTextureRegion) {
		super(pX, pY, pTextureRegion);
	}
	
	public abstract Body createBody(PhysicsWorld pPhysicsWorld);

	public void initialize(float pX, float pY, float pScaleStart, float pScaleMax, float pScaleIncrement, float pAlpha, Player pPlayer, SparseArray<Breeder> pBreeders) {
		mPlayer   = pPlayer;
		mAlpha    = pAlpha;
		mScale    = pScaleStart;
		mPreviousScale = mScale;
		mScaleMax = pScaleMax;
		mScaleIncrement = pScaleIncrement;
		mIsScaling = true;
		
		/* here we keep reference of other breeders */
		mBreeders = pBreeders;
		
		float rotation = 0;
		Vector2 position = Vector2Pool.obtain(pX/32, pY/32);
		Vector2 velocity = Vector2Pool.obtain(0, 0);
		mBody.setTransform(position, rotation);
		mBody.setLinearVelocity(velocity);
		mBody.setAngularVelocity(0);
		Vector2Pool.recycle(position);
		Vector2Pool.recycle(velocity);
		
		setAlpha(mAlpha);
		setScaleCenter(getWidth() / 2, getHeight() / 2);
		setRotationCenter(getWidth() / 2, getHeight() / 2);
		setScale(mScale);
		setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}

	public void activate() {
		setVisible(true);
		setIgnoreUpdate(false);
		
		mBody.setActive(true);
	}
	
	public void deactivate() {
		setVisible(false);
		setIgnoreUpdate(true);
		
		mBody.setActive(false);
	}

	/* 
	 * IBouncer 
	 */
	@Override
	public void bounced() {
		// Only sets a flag, so several bounces before the next update count once.
		mBounced = true;
	}
	
	public void updateFrames() {

	}

	/* 
	 * IEnemy 
	 */
	@Override
	public abstract int getBite();
	
	@Override
	public boolean isKillable() {
		// Stays killable until it is marked for removal or removed.
		return !isRemoved && !toBeRemoved;
	}

	@Override
	public void markForRemoval() {
		toBeRemoved = true;
	}
	
	public abstract Settings.UType getUType();
	public abstract int   getScore();
	
	public void update() {
		
		if(mBounced) {
			mBouncedCount++;
		} else {
			mBouncedCount--;
			if(mBouncedCount < 0) {
				mBouncedCount = 0;
			}
		}
		
		// Cleared on every update, so a bounce counts toward a single update only.
		mBounced = false;
	}
}
