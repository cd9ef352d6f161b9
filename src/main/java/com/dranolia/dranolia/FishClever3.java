package com.dranolia.dranolia;

import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.MathUtils;

public class FishClever3 extends FishClever {


	public FishClever3(int pFishID, final float pX, final float pY, final TiledTextureRegion pTextureRegion, float pScale) {
		super(pFishID, pX, pY, pTextureRegion, pScale);

		mFishBite = 3;
		mFishScore = 450;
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
		// Near the player, escape speed is x32 (4, then 4*2), still capped by mMaxSpeed 12–15.
		mAccelerator = 4.0f;					// acceleration if player is near or fish cannot escape
		mMaxSpeedToPlayer = MathUtils.random(2.8f, 3.2f);	// max speed if fish swims to player
		mAccelerateFromFriend = MathUtils.random(7f, 13f);	// acceleration from friend
		mMaxSpeed = MathUtils.random(12f, 15f);
		mRotationStep = 10.0f;
		mRotationEscapeAcceleration = true;
		mLimitSpeedFarFromPlayer = true;

	}
	
	

}
