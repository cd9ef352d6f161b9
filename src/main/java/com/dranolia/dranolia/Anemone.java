/*
 * Drives an enemy sprite that cycles between closed and open while rotating and pulsing, with a
 * child sub-sprite that grows, fades and spins with it. Before update runs, the code needs
 * initialize, setSubSprite, setBody and setTimeouts. Each update call moves a phase counter
 * through closed, opening, fully open and closing, and applies the resulting growth to scale and
 * alpha. Only while fully open is the Box2D body switched on and getBite able to return damage.
 */
package com.dranolia.dranolia;

import com.badlogic.gdx.physics.box2d.Body;

import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

public class Anemone extends AnimatedSprite implements IEnemy {

	public boolean isRemoved = false;
	public boolean toBeRemoved = false;
	/**
	 * Key under which AnemoneGenerator stores this anemone.
	 */
	protected int  anemoneID = 0;	
	public boolean isKilling = false;

	/**
	 * Phase counter, not a frame index: 0 is closed, 1 to 4 opening, 5 fully open, 6 to 9 closing,
	 * and 10 wraps back to 0.
	 */
	private int    mTile = 0;
	
	private int mTimeElapsed = 0;
	private int mGrowth = 0;

	private float mGrowthDelta = 0;
	private float mAlphaDelta  = 0;
	
	private float mMaxScale;
	private float mActualScale;
	private float mActualAlpha;
	private float mActualRotation;
	
	private int mSubPulse = 0;
	private int mSubPulseSign = 1;	

	private float mSubActualScale;
	private float mSubActualAlpha;
	private float mSubActualRotation;
	
	protected boolean mTouchHide = false;
	private long mTouchedAt = 0;
	
	/**
	 * Toggled on each call, so the phase logic runs on every second call and adds 100 ms each
	 * time; with the generator's 50 ms timer, mTimeElapsed tracks real milliseconds.
	 */
	private boolean mTimeDoubler = true;

	private Body mBody;
	private AnimatedSprite mSubSprite;

	private int mStartTimeout;
	private int mOpenedTimeout;
	private int mClosedTimeout;
	
	private float mInitialScale;
	private float mInitialAlpha;
	private float mSubInitialScale;
	private float mSubInitialAlpha;
	
	private boolean mFirstOpen = true;

	public Anemone(int pAnemoneID, float pX, float pY, TiledTextureRegion pTextureRegion) {
		super(pX, pY, pTextureRegion);
		anemoneID = pAnemoneID;
	}
	
	public void initialize(float pMaxScale) {
		mMaxScale = pMaxScale;
		
		setScale(mMaxScale);
		
		mGrowth = 0;
		// Half the maximum scale spread over 10 steps, which is max/20; with a max of 2.0 each
		// growth step changes scale by 0.1.
		mGrowthDelta = (mMaxScale - mMaxScale/2) / 10; /* sections = 10 */
		
		mActualAlpha = getAlpha();
		// Alpha moves a tenth of the way to opaque per step; from the generator's 0.5 that is
		// 0.05.
		mAlphaDelta = (1-mActualAlpha) / 10; /* sections = 10 */
		
		mActualRotation = getRotation();
		
		mInitialScale = mMaxScale/1.5f;
		mInitialAlpha = mActualAlpha;
	}
	
	/**
	 * Needs setSubSprite to have run first, because the sub-sprite is restored too.
	 */
	public void reset() {
		setAlpha(mInitialAlpha);
		mActualAlpha = mInitialAlpha;
		
		setScale(mInitialScale);
		mActualScale = mInitialScale;
		
		mSubSprite.setAlpha(mSubInitialAlpha);
		mSubActualAlpha = mSubInitialAlpha;

		mSubSprite.setScale(mSubInitialScale);
		mSubActualScale = mSubInitialScale;
	}
	
	public void setSubSprite(AnimatedSprite pSubSprite) {
		mSubSprite = pSubSprite;
		
		mSubActualScale = mSubSprite.getScaleX();
		mSubActualAlpha = mSubSprite.getAlpha();
		mSubActualRotation = mSubSprite.getRotation();
		
		mSubInitialScale = mSubActualScale;
		mSubInitialAlpha = mSubActualAlpha;
	}
	
	public void setLargeScale() {
		mActualScale = mMaxScale;
		setScale(mActualScale);
	}
	
	public void setSmallScale() {
		mActualScale = mMaxScale/1.5f;
		setScale(mActualScale);
	}
	
	public void setTimeouts(int pStartTimeout, int pOpenedTimeout, int pClosedTimeout) {
		mStartTimeout = pStartTimeout;
		mClosedTimeout = pClosedTimeout;
		mOpenedTimeout = pOpenedTimeout;
	}

	public void update() {
		boolean reset = false;

		mTimeDoubler = !mTimeDoubler;
		
		if(mTimeDoubler) {
			mTimeElapsed+=100;
	
			if(mStartTimeout > 0) {
				if(mTimeElapsed >= mStartTimeout) {
					mStartTimeout = 0;
					mTimeElapsed = 0;
					mGrowth = 0;
				}
			} else {
				// On the first opening, mTimeElapsed jumps to the closed timeout, so the
				// fully-open deadline below is measured the same way as on later cycles.
				if(mTile == 0 && (mTimeElapsed >= mClosedTimeout || mFirstOpen)) { /* initial delay */
					mTile++;
					
					if(mFirstOpen) {
						mFirstOpen = false;
						mTimeElapsed = mClosedTimeout;
					}
					
					mGrowth = 1;
				}
				else if(mTile > 0 && mTile < 5) { /* opening */
					mTile++;
					mGrowth = 1;
				}
				else if(mTile == 5 && mTimeElapsed >= (mClosedTimeout + mOpenedTimeout+ 400)) { /* fully open */
					mTile++;
					mGrowth = -1;
				}
				else if(mTile > 5) { /* closing */
					mTile++;
					mGrowth = -1;
				}
	
				// Growth stops at tile 5 and the body is switched on; biting resumes only once 500
				// ms have passed since the last bite.
				if(mTile == 5) {
					mGrowth = 0;
					
					/* stay harmless for a short while after a bite */
					if(System.currentTimeMillis() - mTouchedAt >= 500) {
						isKilling = true;
					}
					
					/* this is used when re-enabling killable */
					mBody.setActive(true);
				}
				else {
					isKilling = false;
					
					// The body stays active through the first closing steps and is switched off
					// from tile 8 on.
					if(mTile >= 8) {
						mBody.setActive(false);
					}
				}
			
				if(mTile >= 10) {
					reset = true;
	
					mTile = 0;
					mTimeElapsed = 0;
				}
			}
		}
		
		// Growth also applies on calls that skip the phase logic, so each phase step changes scale
		// and alpha twice.
		mActualScale += mGrowth * mGrowthDelta;
		// mSubPulse swings between -30 and 30, so the main sprite changes size by at most 30/500,
		// which is 6 percent.
		setScale(mActualScale-(mActualScale*mSubPulse)/500);
		
		mActualAlpha += mGrowth * mAlphaDelta;
		setAlpha(mActualAlpha);
		
		mActualRotation-=0.2f;
		if(mActualRotation < -360) {
			mActualRotation+=360;
		}
		// Degrees are converted to radians with 3.14 standing for pi; the physics connector
		// carries the body's angle back to the sprite.
		mBody.setTransform(mBody.getPosition(),  (mActualRotation / 180 * 3.14f));

		mSubActualScale += mGrowth * mGrowthDelta / 2;
		// The sub-sprite pulses harder, by up to 30/120, which is 25 percent.
		mSubSprite.setScale(mSubActualScale+(mSubActualScale*mSubPulse)/120);
		
		mSubActualAlpha += mGrowth * mAlphaDelta;
		mSubSprite.setAlpha(mSubActualAlpha);
		
		mSubActualRotation+=0.6f;
		if(mSubActualRotation > 360) {
			mSubActualRotation-=360;
		}
		mSubSprite.setRotation(mSubActualRotation);
		
		mSubPulse += mSubPulseSign;
		if(mSubPulse >= 30 || mSubPulse <= - 30) {
			mSubPulseSign = - mSubPulseSign;
		}
				
		if(reset) {
			reset();
			
			mGrowth = 0;
			mSubPulse = 0;
			mSubPulse = 1;
		}
	}
	
	/**
	 * Anemones give no score and never report themselves as killable.
	 */
	@Override
	public int getScore() {
		return 0;
	}

	@Override
	public boolean isKillable() {
		return false;
	}
	
	/*
	 * IEnemy
	 */
	@Override
	public int getBite() {
		// Returns 20 only while killing and clears isKilling in both branches, so further contacts
		// give 0 until update re-enables biting.
		int bite = 0;

		if(isKilling) {
			// Hiding variants jump straight to closing by setting the fully-open deadline and
			// stepping past tile 5; the others stay open but harmless for 500 ms.
			if(mTouchHide) {
				isKilling = false;
				mTimeElapsed = mClosedTimeout + mOpenedTimeout + 400;
				mTile++;
				mGrowth = -1;
			} else { 
				isKilling = false;
				mTouchedAt = System.currentTimeMillis();
			}
			
			bite = 20;
		}
		
		return bite;
	}

	public void setBody(Body pBody) {
		mBody = pBody;
	}
	
	public Body getBody() {
		return mBody;
	}
	/**
	 * Biting stops at once; the generator switches the body off on its next tick.
	 */
	@Override
	public void markForRemoval() {
		toBeRemoved = true;
		isKilling = false;
	}
}
