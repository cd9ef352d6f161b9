/*
 * Configures a weaker stone fish (bite 10) with longer attacks and pauses that, like FishStone2,
 * returns home after each attack. mRepulseFriends makes FishStone.update push it away from every
 * other fish while attacking. That push falls off with the fourth power of distance measured in
 * units of 50 points.
 */
package com.dranolia.dranolia;

import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.MathUtils;

/******************************************************************************************/
/*                                                                                        */
/* Settings of a stone fish; the movement is implemented in FishStone                     */
/*                                                                                        */

public class FishStone3 extends FishStone
{
	
	public FishStone3 (int FishID, float pX, float pY, TiledTextureRegion pTextureRegion, float pScale)
	{
		super (FishID, pX, pY, pTextureRegion, pScale);
		// default stone fish configuration
		mFishBite = 10;
		mFishScore = 0;
		if (pScale > 0) mFishScale = pScale;
		else mFishScale = 1;
		mFishKillable = false;
		mFixtureDensity = 2;
		mFixtureElasticity = 0.3f;
		mFixtureFriction = 0.3f;

		// behaviour settings
		mTileSpeedFactor = 2;
		mAccelerator = 3;
		mMaxSpeedToPlayer = MathUtils.random (4.5f, 5.5f);
		mAccelerateFromFriend = MathUtils.random (2f, 3f);
		mMaxSpeed = MathUtils.random (8f, 10f);
		mRotationStep = 10;
		mRotationEscapeAcceleration = true;
		mLimitSpeedFarFromPlayer = true;
		mReturnAfterAttack = true;
		mMoveWhenWaiting = false;
		mRepulseFriends = true;
		mRotateWhenClose = true;
		// Attacks run 2200 to 2800 ms, and the following delay lasts 4750 to 5250 ms.
		mAttackLength = 2500;
		mAttackLengthDelta = 300;
		mDelayAfterAttack = 5000;
		mDelayLengthDelta = 250;
		mSpeedIncrease = 1;
		// Alpha changes by 0.025 per update, so fading fully in takes 40 updates.
		mAlphaIncrease = 0.025f;
	}
}
