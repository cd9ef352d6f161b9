package com.dranolia.dranolia;

import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.MathUtils;

public class FishClever4 extends FishClever {


	public FishClever4(int pFishID, final float pX, final float pY, final TiledTextureRegion pTextureRegion, float pScale) {
		super(pFishID, pX, pY, pTextureRegion, pScale);

		mFishBite = 5;
		mFishScore = 350;
		// pScale of zero or less falls back to 1.2.
		if (pScale > 0)
			mFishScale = pScale;
		else
			mFishScale = 1.2f;
		mFishKillable = true;
		
		mFixtureDensity = 2.0f;
		mFixtureElasticity = 0.1f;
		mFixtureFriction = 0.0f;
		mTileSpeedFactor = 1.5f;
		// Escape speed is only x2 near the player. It turns half as fast (step 20), has no fast
		// turn while fleeing, and no far cap.
		mAccelerator = 1.0f;					// acceleration if player is near or fish cannot escape
		mMaxSpeedToPlayer = MathUtils.random(2.8f, 3.2f);	// max speed if fish swims to player
		mAccelerateFromFriend = MathUtils.random(4.5f, 5.5f);	// acceleration from friend
		mMaxSpeed = MathUtils.random(4.5f, 5.5f);
		mRotationStep = 20.0f;
		mRotationEscapeAcceleration = false;
		mLimitSpeedFarFromPlayer = false;

	}
	
	

}
