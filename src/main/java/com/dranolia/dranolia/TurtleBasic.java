/*
 * A turtle-like enemy whose update() steers its physics body toward the player and then cycles
 * through a small state machine. Normally it accelerates forward. Once its bounce count reaches a
 * random limit, it backs up with a speed that ramps up and down, then restarts the forward
 * acceleration from zero. While mTurning is set, it instead rotates in place toward mEscapeTarget.
 * updateFrames() steps a frame sequence forward or, while backing up, in reverse.
 */
package com.dranolia.dranolia;

import android.util.SparseArray;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;

import org.anddev.andengine.extension.physics.box2d.PhysicsFactory;
import org.anddev.andengine.extension.physics.box2d.PhysicsWorld;
import org.anddev.andengine.extension.physics.box2d.util.Vector2Pool;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.MathUtils;

public class TurtleBasic extends Breeder {
	private static final int SCORE = 0;
	private static final int BITE = 1;
	private int mTile = 0;
	private int mTileChangeMax = 3;
	private int mTileChange = 0;
	/**
	 * A sequence of frame indices. mTile indexes this array, not the texture directly.
	 */
	private int[] mTiles = {0, 1, 2, 3, 4, 2};
	private int mMaxBounceCount = 20;
	private int mMaxBackwards = 10;
	private int mBackwards = 0;
	private boolean mGoBackwards = false;
	private boolean mTurning = false;
	private Position mEscapeTarget = new Position(600, 300);
	private float mRestartAcceleration = 0;
	private float mPowerMultiplier = 1; 
	
	public TurtleBasic(float pX, float pY, TiledTextureRegion pTextureRegion) {
		super(pX, pY, pTextureRegion);
	}
	
	public void initialize(float pX, float pY, float pScaleStart, float pScaleMax, float pScaleIncrement, float pAlpha, Player pPlayer, SparseArray<Breeder> pBreeders) {
		super.initialize(pX, pY, pScaleStart, pScaleMax, pScaleIncrement, pAlpha, pPlayer, pBreeders);
		setCurrentTileIndex(mTile);
		// A per-spawn random factor between 0.5 and 1.5 that scales both forward and backward
		// speed.
		mPowerMultiplier = MathUtils.random(0.5f, 1.5f);
	}
	
	public Settings.UType getUType() {
		return Settings.UType.ENEMY;
	}
	
	public boolean isKillable() {
		return false;
	}
	
	public int getBite() {
		// Truncates to an int, so scale 1.6 gives a bite of 3.
		return (int)(2 * mScale);
	}
	
	public int getScore() {
		return SCORE;
	}
	
	public Body createBody(PhysicsWorld pPhysicsWorld) {
		final FixtureDef FIXTURE_DEF = PhysicsFactory.createFixtureDef(3, 0.1f, 1f);
		// Density 3, elasticity 0.1, friction 1. The last argument is a pixel-to-meter ratio of
		// 100/2.8125 ≈ 35.56, which sizes the circle from the sprite.
		mBody = PhysicsFactory.createCircleBody(pPhysicsWorld, this, BodyDef.BodyType.DynamicBody, FIXTURE_DEF, 100/2.8125f);
		mBody.setAngularDamping(1);
		mBody.setLinearDamping(4);
		return mBody;
	}
	
	/**
	 * Five points of a polygon in physics units (half-size divided by 32). The negative-y point is
	 * the front, which matches the forward velocity direction (sin, −cos). A scaled width of 64
	 * gives s05=1, s04=0.4 and s09=0.9.
	 */
	protected Vector2[] getVertices(){
		float s05 = (getWidthScaled() * 0.5f) / 32;
		float s04 = s05 * 0.4f;
		float s09 = s05 * 0.9f;
		float s07 = (getHeightScaled() * 0.5f / 32) * 0.7f;
		float sb04 = ((getHeightScaled() * 0.5f / 32) * 0.4f);
		float sb09 = ((getHeightScaled() * 0.5f / 32) * 0.9f);
				
		return new Vector2[] {
				new Vector2(0, -sb09), 
				new Vector2(s04, -s07), 
				new Vector2(s09, sb04), 
				new Vector2(-s09, sb04), 
				new Vector2(-s04, -s07)
		};
	}
	
	public void update() {
		super.update();
		// Clearing spin each tick means the only rotation comes from this tick's impulse.
		mBody.setAngularVelocity(0);
		//calculating angle
		float diffX = mPlayer.getCenterX() - mX;
		float diffY = mPlayer.getCenterY() - mY;
		
		if(mTurning) {
			diffX = mEscapeTarget.x - mX;
			diffY = mEscapeTarget.y - mY;
		}
		
		// atan2(dx, −dy) measures the heading from "up", increasing clockwise; a target straight
		// to the right gives π/2. diff is then folded back into about ±π, so a target of 3.0 with
		// an angle of −3.0 gives 6.0 − 6.28 = −0.28, the short way round.
		float targetAngle = (float) Math.atan2(diffX, -diffY) % 6.28f;
		float angle = mBody.getAngle() % 6.28f;
		float diff = targetAngle - angle;
		if(diff < -3.14f) {
			diff = diff + 6.28f;
		}
		if(diff > 3.14f) {
			diff = diff - 6.28f;
		}
		
		//calculating power
		float power = 0;
		float angular = 0;
		
		if(!mGoBackwards && !mTurning) {
			if(mBouncedCount < mMaxBounceCount) {
				
				// Ramps by 0.2 per tick, reaching full strength after about five ticks.
				if(mRestartAcceleration < 1){
					mRestartAcceleration += 0.2f;
				}
				
				// The divisor never goes below 0.75, and larger turtles move slower. At scale 2, a
				// multiplier of 1 and full acceleration, power = 2·1·1/2 = 1.
				float res = 0.75f;
				if(mScale > 1f) {
					res = mScale;
				}
				power = 2 * mRestartAcceleration * mPowerMultiplier / res;				
				// Turning strength grows with the cube of the scale.
				angular = 3 * diff * mScale * mScale * mScale * mRestartAcceleration;
			} else {
				// The bounce limit is reached, so the turtle switches to backing up and draws new
				// random limits for the next cycle.
				mBouncedCount = 0;
				mTurning = false;
				mGoBackwards = true;
				mBackwards = 0;
				power = 0;
				mBody.setAngularVelocity(0);
				mMaxBounceCount = MathUtils.random(10, 20);
				mMaxBackwards = MathUtils.random(15, 20);
			}
		} else {
			// Bounces during backing up or turning are discarded, so they don't count toward the
			// next limit.
			mBouncedCount = 0;
			if(mTurning) {
				if(mBackwards++ < mMaxBackwards) {
					power = 0;					
					angular = 4 * diff * getScaleX();
				} else {
					mTurning = false;
					mGoBackwards = true;
					mBackwards = 0;
					mMaxBackwards = MathUtils.random(10, 15);
				}
			}
			if(mGoBackwards) {
				if(mBackwards++ < mMaxBackwards) {
					// Integer halving gives a triangle profile, capped at 4. With
					// mMaxBackwards=16, multi rises 1→8, is capped at 4, then falls again. At a
					// multiplier of 1 and scale 1, the peak power is −2.
					float multi = (mMaxBackwards / 2) - Math.abs((mMaxBackwards / 2) - mBackwards);
					if(multi > 4) {
						multi = 4f;
					}
					power = -mPowerMultiplier * multi / 2 * mScale;
					mBody.setAngularVelocity(0);
				} else {
					mTurning = false;
					mGoBackwards = false;
					// Resetting to 0 makes forward motion ramp up again from standstill.
					mRestartAcceleration = 0;
				}
			}
		}
		mBody.applyAngularImpulse(angular, true);
		// Velocity follows the body's current angle, not the target angle, and replaces whatever
		// velocity the physics step left.
		Vector2 velocity = Vector2Pool.obtain((float)Math.sin(angle) * power, -(float)Math.cos(angle) * power);
	    mBody.setLinearVelocity(velocity);
	    Vector2Pool.recycle(velocity);
		
	    if(mIsScaling){
	    	// Growth is multiplicative per tick. Reaching mScaleMax clamps the scale, stops growth
	    	// and sets toBreed.
	    	mScale = mScale * mScaleIncrement;
	    	if(mScale > mScaleMax){
	    		mScale = mScaleMax;
	    		mIsScaling = false;
	    		toBreed = true;
	    	}
	    	// The body is flagged for resizing only after each 0.1 of growth, not every tick.
	    	if(mScale - mPreviousScale >= 0.1f){
    			toScaleBody = true;
    			mPreviousScale = mScale;
    		}
	    	setScale(mScale); 
	    }
	    
	}

	public void updateFrames() {
		super.updateFrames();
		mTileChange ++;
		// Frames advance once every three calls. Walking backwards while reversing makes the
		// animation run in reverse.
		if(mTileChange >= mTileChangeMax) {
			mTileChange = 0;
			if(mGoBackwards) {
				mTile = mTile - 1;
				if(mTile < 0) {
					mTile = mTiles.length - 1;
				}
			} else {
				mTile = mTile + 1;
				if(mTile >= mTiles.length) {
					mTile = 0;
				}
			}
			
			setCurrentTileIndex(mTiles[mTile]);
		}
	}
}
