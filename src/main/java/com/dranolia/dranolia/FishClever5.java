package com.dranolia.dranolia;

import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.MathUtils;

public class FishClever5 extends FishClever {


	public FishClever5(int pFishID, final float pX, final float pY, final TiledTextureRegion pTextureRegion, float pScale) {
		super(pFishID, pX, pY, pTextureRegion, pScale);

		mFishBite = 10;
		mFishScore = 750;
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
		// Escape speed is x8 near the player, capped at 8–12. Slow turning, with no fast turn
		// while fleeing and no far cap.
		mAccelerator = 2.0f;					// acceleration if player is near or fish cannot escape
		mMaxSpeedToPlayer = MathUtils.random(2.8f, 3.2f);	// max speed if fish swims to player
		mAccelerateFromFriend = MathUtils.random(6.0f, 8.0f);	// acceleration from friend
		mMaxSpeed = MathUtils.random(8.0f, 12.0f);
		mRotationStep = 20.0f;
		mRotationEscapeAcceleration = false;
		mLimitSpeedFarFromPlayer = false;

	}
	
	

}
