/*
 * Configures a stone fish that stays wherever its attack ended, setting its bite, score, fixture
 * values and the behaviour fields that FishStone.update reads on each update. Because
 * mReturnAfterAttack is false, the start of an attack clears the temporary center. With
 * mMoveWhenWaiting also false, the fish picks no new target afterwards and slows to a halt.
 */
package com.dranolia.dranolia;

import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.MathUtils;

/******************************************************************************************/
/*                                                                                        */
/* Settings of a stone fish; the movement is implemented in FishStone                     */
/*                                                                                        */

public class FishStone1 extends FishStone
{
	
	public FishStone1 (int FishID, float pX, float pY, TiledTextureRegion pTextureRegion, float pScale)
	{
		super (FishID, pX, pY, pTextureRegion, pScale);
		// default stone fish configuration
		mFishBite = 20;
		mFishScore = 0;
		// A scale of zero or less falls back to 1.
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
		mReturnAfterAttack = false;
		mMoveWhenWaiting = false;
		mRepulseFriends = false;
		mRotateWhenClose = true;
		// An attack lasts a random 1400 to 2000 ms (1700 ± 300). After it, the fish waits 2750 to
		// 3250 ms before it may attack again.
		mAttackLength = 1700;
		mAttackLengthDelta = 300;
		mDelayAfterAttack = 3000;
		mDelayLengthDelta = 250;
		mSpeedIncrease = 1;
		mAlphaIncrease = 0.025f;
	}
}
