/*
 * A pearl sprite runs a timed open/close cycle and is collectable, with its physics body active,
 * only while fully open at tile 5. Each update advances time by 100 ms, matching the generator's
 * 0.1 s timer, so the timeouts are in milliseconds. A start delay runs once. After that the pearl
 * opens, stays open, closes and waits closed, in a loop. During the waits the child gradient
 * sprite turns through one revolution as a countdown. setBody and setTimeouts must come before
 * update, since the cycle calls setActive on the body.
 */
package com.dranolia.dranolia;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;

import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

public class Pearl extends AnimatedSprite {

	public boolean isRemoved = false;
	public boolean toBeRemoved = false;
	
	protected int pearlID = 0;
	public boolean isCollectable = false;
	private Body mBody;
	
	private int mTile = 0;
	private int mTimeElapsed = 0;
	private int mStartTimeout;
	private int mOpenedTimeout;
	private int mClosedTimeout;
	private boolean mFirstOpen = true;
	
	private AnimatedSprite mGradient;
	private int mGradientStarttimeoutswitch;
	
	public Pearl(int pPearlID, float pX, float pY, TiledTextureRegion pTextureRegion, AnimatedSprite pGradient){
		super(pX, pY, pTextureRegion);
		
		pearlID = pPearlID;
		
		mGradient = pGradient;
		
	}
	
	public void setTimeouts(int pStartTimeout, int pOpenedTimeout, int pClosedTimeout) {
		mStartTimeout = pStartTimeout; 
		mClosedTimeout = pClosedTimeout;
		mOpenedTimeout = pOpenedTimeout; 
		mGradientStarttimeoutswitch = 0;
	}

	public void update() {
		
		// Tiles 0-5 play forward while opening, and 10-mTile plays 4 down to 0 while closing. The
		// tile shown is the value from the previous call, before the step below.
		if(mTile<=5){
			setCurrentTileIndex(mTile);
		}else{
			setCurrentTileIndex(10-mTile);
		}
		
		mTimeElapsed+=100;
		
		if(mFirstOpen){
			if(mTimeElapsed <= mStartTimeout){
				mGradient.setVisible(true);
				// Over the timeout the rotation sweeps from about -180 to 180 degrees. The pearl's
				// own rotation is subtracted because the gradient is a child and turns with it.
				mGradient.setRotation((float)360*(float)(mTimeElapsed)/(float)mStartTimeout-getRotation()-180);	
			}
			else mGradient.setVisible(false);
		}else{
			if(mTimeElapsed <= mClosedTimeout){
				mGradient.setVisible(true);
				mGradient.setRotation((float)360*(float)(mTimeElapsed)/(float)mClosedTimeout-getRotation()-180);	
			}
			else mGradient.setVisible(false);
		}
		
		if(mStartTimeout>0){
			if(mTimeElapsed >= mStartTimeout){
				mGradientStarttimeoutswitch = mStartTimeout;
				mStartTimeout = 0;
				mTimeElapsed = 0;
			}
		}
		else {
			if (mTile == 0 && (mTimeElapsed >= mClosedTimeout || mFirstOpen)) {
				mTile++;
				if(mFirstOpen){
					mFirstOpen = false;
					// Jumping to mClosedTimeout lines the first opening up with later cycles,
					// where the time also equals mClosedTimeout when mTile leaves 0.
					mTimeElapsed = mClosedTimeout;
				}
			}
			else if (mTile > 0 && mTile < 5) {
				mTile++;
			}
			else if (mTile == 5 && mTimeElapsed >= mClosedTimeout + mOpenedTimeout + 400) { 
				mTile++;
			}
			else if (mTile > 5) {
				mTile++;
			}
			if (mTile == 5) {
				isCollectable = true;
				mBody.setActive(true);
			}
			else {
				isCollectable = false;
				mBody.setActive(false);
			}

			// After tile 10 the cycle restarts closed with the time zeroed, so the next opening
			// comes once mClosedTimeout has elapsed.
			if (mTile >= 10) {
				mTile = 0;
				mTimeElapsed = 0;
				mGradientStarttimeoutswitch = 0;
			}			
		}
	}

	public void setBody(Body pBody) {
		mBody = pBody;			
	}
	
	public Body getBody(){
		return mBody;
	}
	
	public void markForRemoval(){
		toBeRemoved=true;
		// Only the flag is set here. The generator's update turns it into isRemoved and
		// deactivates the body.
		isCollectable=false;
	}
	
	protected Vector2[] getVertices()
	{
		// The outline is in physics units at 32 pixels per unit. It spans -0.2 to 0.75 of the half
		// extents on each axis, so it is offset from the body's origin rather than centred.
		float w = (getWidthScaled()*0.5f) / 32.0f;
		float h = (getHeightScaled()*0.5f) / 32.0f;

		float nw0 = -w * 0.0f;
		float nw20 = -w * 0.2f;
		float nh20 = -h * 0.2f;
		float h0 = h * 0.0f;
		float w55 = w * 0.55f;
		float w75 = w * 0.75f;
		float h55 = h * 0.55f;
		float h75 = h * 0.75f;

		return new Vector2[] {

			new Vector2(		w55,		      nh20),
			new Vector2(	  w75,		        h0),
			new Vector2(	  w75,  	       h55),
			new Vector2(	   w55,		      h75),
			new Vector2(	   nw0,            h75),
			new Vector2(	  nw20,		       h55),
			new Vector2(	  nw20,		       h0),		
			new Vector2(	   nw0,		     nh20)
		
			};
	}
	
	
}
