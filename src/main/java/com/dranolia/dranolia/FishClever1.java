package com.dranolia.dranolia;

import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.MathUtils;

public class FishClever1 extends FishClever {


	public FishClever1(int pFishID, final float pX, final float pY, final TiledTextureRegion pTextureRegion, float pScale) {
		super(pFishID, pX, pY, pTextureRegion, pScale);

		mFishBite = 1;
		mFishScore = 250;
		// pScale of zero or less falls back to 0.7.
		if (pScale > 0)
			mFishScale = pScale;
		else
			mFishScale = 0.7f;
		mFishKillable = true;
		
		mFixtureDensity = 1.0f;
		mFixtureElasticity = 0.3f;
		mFixtureFriction = 0.3f;
		mTileSpeedFactor = 3.0f;
		// Near the player, escape speed is x8 (2, then 2*2), still capped by mMaxSpeed 8–10.
		mAccelerator = 2.0f;					// acceleration if player is near or fish cannot escape
		mMaxSpeedToPlayer = MathUtils.random(2.8f, 3.2f);	// max speed if fish swims to player
		mAccelerateFromFriend = MathUtils.random(7f, 13f);	// acceleration from friend
		mMaxSpeed = MathUtils.random(8f, 10f);
		mRotationStep = 10.0f;
		mRotationEscapeAcceleration = true;
		mLimitSpeedFarFromPlayer = true;

	}
	
	

}
