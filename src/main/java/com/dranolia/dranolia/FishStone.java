package com.dranolia.dranolia;

import android.util.SparseArray;

import com.badlogic.gdx.math.Vector2;

import org.anddev.andengine.extension.physics.box2d.util.Vector2Pool;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.MathUtils;

/**
 * Stone fish that fades in while it attacks the player and stays invisible while it waits at its
 * home point. Subclasses only set the protected configuration fields in their constructors; all
 * movement is in update().
 */
public class FishStone extends Fish
{
	// configurable fish attributes
	
	// animation frame state
	private int mTile;
	/**
	 * Updates per animation frame. It is 8 at rest and recomputed from the current speed in
	 * updateFrames().
	 */
	private int mTileSpeed;
	// individual for every stone fish implementation to override and configure
	protected float mTileSpeedFactor;
	protected float mAccelerator;
	protected float mMaxSpeed;
	protected float mMaxSpeedToPlayer;
	protected float mAccelerateFromFriend;
	protected float mRotationStep;
	protected boolean mRotationEscapeAcceleration;
	protected boolean mLimitSpeedFarFromPlayer;
	protected float mSpeedIncrease;
	protected boolean mReturnAfterAttack;
	protected boolean mMoveWhenWaiting;
	protected boolean mRotateWhenClose;
	protected int mAttackLength;
	protected int mAttackLengthDelta;
	protected int mDelayAfterAttack;
	protected int mDelayLengthDelta;
	protected float mAlphaIncrease;
	
	// local update variables
	private int mTime = 0;
	private int mTileDelta = 0;
	private float mDiff = 0;
	private float mCurrentSpeed = 0;
	private boolean mHasTemporaryCenter = false;
	private float mTemporaryCenterX;
	private float mTemporaryCenterY;
	private boolean mHasTemporaryTarget = false;
	private float mTemporaryTargetX;
	private float mTemporaryTargetY;
	private int mTemporaryCount = 0;
	private float mTemporaryMaxSpeed;
	private boolean mSpecialEscape = false;
	/**
	 * Kept between 0 and 1 and moved toward its target by mAlphaIncrease per step, so the fish
	 * fades rather than blinks.
	 */
	protected float mCurrentAlpha = 0;
	protected int mAttackActualLength = 0;
	protected int mDelayActualLength = 0;
	protected boolean mReturnedAfterAttack = true;
	protected boolean mIsAttacking = false;
	protected boolean mIsCloseForRotation = false;
	protected boolean mRepulseFriends = false;
	protected long mAttackStartedAt = 0;
	protected long mAttackFinishedAt = 0;
	protected long mTemporaryTargetFinishedAt = 0;
	// slowing down control elements: if were moving and then controlled speed is less then actual, were slowing down
	protected boolean mSlowingDown = false;
	protected float mSlowingDownRotation = 0;
	// fresh bite is only one per attack, but attack can last two or three normal iterations of 'attack state', so use this one
	protected boolean mFreshBite = false;
    
	public FishStone (int FishID, float pX, float pY, TiledTextureRegion pTextureRegion, float pScale)
	{
		super (FishID, pX, pY, pTextureRegion, pScale);
		// default stone fish configuration
		fishID = FishID;
		mTile = 5;
		mTileSpeed = 8;
	}

	@Override public void initialize (float pX, float pY, float pRotation, boolean pGhost, float pAttraction, boolean pGuardPearls, float pSpeedFactor, Player pPlayer, PearlGenerator pPearlGenerator, SparseArray<Fish> pFishes)
	{
		// init main part
		super.initialize (pX, pY, pRotation, pGhost, pAttraction, pGuardPearls, pSpeedFactor, pPlayer, pPearlGenerator, pFishes);

		setCurrentTileIndex (mTile);
		setAlpha (0);
		
		// now set center as current position
		mTemporaryCenterX = pX;
		mTemporaryCenterY = pY;
		mHasTemporaryCenter = true;
	}
	
	@Override
	public void updateFrames ()
	{
		super.updateFrames ();
		
		// frames update
		mTileSpeed = 8 - (int) (mCurrentSpeed * mTileSpeedFactor / mSpeedFactor);
		if (mTileSpeed <= 0) mTileSpeed = 1;
		mTileDelta = 0;
		boolean needRotation = false;
		// Turning shifts the frame toward a bent-body variant: |mDiff| above 0.2, 0.6 and 0.8
		// gives an offset of 1, 2 and 3.
		if ((Math.abs (mDiff) > 0.2f) && (mCurrentSpeed > 0))
		{
			int delta = 0;
			if (Math.abs (mDiff) > 0.2f) delta = 1;
			if (Math.abs (mDiff) > 0.6f) delta = 2;
			if (Math.abs (mDiff) > 0.8f) delta = 3;
			if (mDiff >= 0) mTileDelta = delta;
			else mTileDelta = -delta;
			needRotation = true;
		}
		
		// rotate the body while turning, or when the player is close;
		// during slow speeds the rotation is additionally slowed down
		if (needRotation || mIsCloseForRotation) {
			// rotate step is slower when neither attacking nor returning
			float rotationFactor = mRotationStep * ((mIsAttacking || !mReturnedAfterAttack ) ? 1 : 3);
			// slowing down affects rotation also
			if (needRotation && mSlowingDown && mCurrentSpeed < 1) {
				// While braking below speed 1 the divisor grows each update (x4, x6, x8 ... after
				// the reset to 2), so the turn fades out as the fish stops.
				mSlowingDownRotation += 2;
				rotationFactor *= mSlowingDownRotation;
			}
			// mDiff / rotationFactor turns only part of the remaining angle each call. With step
			// 10 and factor 1, a 1.0 rad gap turns 0.1 rad.
			float newAngle = mBody.getAngle () % 6.28f + mDiff / rotationFactor;
			mBody.setAngularVelocity (0);
			mBody.setTransform (mBody.getPosition (), newAngle);
		}
		
		// alpha control
		float alpha;
		// The fish reaches full opacity at half of mMaxSpeed. While idle at home it fades to 0.
		if (!mIsAttacking && mReturnedAfterAttack) alpha = 0; else alpha = mCurrentSpeed / (mMaxSpeed / 2);
		if (alpha > mCurrentAlpha) mCurrentAlpha += mAlphaIncrease;
		else if (alpha < mCurrentAlpha) mCurrentAlpha -= mAlphaIncrease;
		if (mCurrentAlpha > 1) mCurrentAlpha = 1;
		if (mCurrentAlpha < 0) mCurrentAlpha = 0;
		setAlpha (mCurrentAlpha);
		
		mTime++;
		if (mTime >= mTileSpeed) {
			mTime = 0;
			mTile++;
			int tile;
			// Base frames run 3..9 forward, then 10..14 show 8..4, then the cycle resets. With the
			// ±3 offset the shown index stays within 0..12.
			if (mTile <= 9) {
				tile = mTile + mTileDelta;
			} else {
				// play the frames backwards
				tile = 18 - mTile + mTileDelta;
			}
			setCurrentTileIndex (tile);
			// the frame cycle goes forward to 9 and back again before restarting at 2
			if (mTile >= 14) mTile = 2;
			// On an extreme frame mDiff is capped at ±0.8, which maps to offset 2 in the
			// thresholds above.
			if ((tile == 0) || (tile == 12)) mDiff = Utils.sign (mDiff) * 0.8f;
		}

	}

	/*****************************************************************************************/
	/* Velocity calculation for the whole fish, considers different areas, based on the fish
	 * speed and state, and surroundings;                                                    */
	public Vector2 getVelocity (float TargetX, float TargetY, float pMaxSpeed, boolean RunAway, boolean distanceImpact)
	{
		// distance calculation
		float diffX = (int) (TargetX - mX); // early rounding to avoid flickering due to float inaccuracies
		float diffY = (int) (TargetY - mY);
		float distance = (float) Math.sqrt (diffX * diffX + diffY * diffY);
		// minimum distance is obligatory!!!
		if (distance < 1) distance = 1;
		
		// speed front base value is the maximum if we don't take into account other
		// counters;
		// if attraction is used apply it based on distance, so that further elements gets less
		// than close to player;
		// pMaxSpeed is used here to additionally adjust (accelerate or decelerate) the whole speed;
		float speed = 1;
		if (distanceImpact) {
			// Attraction falls off with distance. With attraction 1 at distance 400, speed is 0.5,
			// and it is capped at 1 from distance 200 inward.
			speed = 200 * mAttraction / distance;
			if (speed > 1) speed = 1;
		}
		speed *= pMaxSpeed;

		// rotation applying depends on distance to the player
		// and additionally on the fact whether we run away or not;
		// PI (180 degree) is added for run away
		float rotationAdd = 0;
		if (RunAway) {
			rotationAdd = 3.14f;
			// if distance is less then 250 points acceleration occur ratio of mAccelerator
			if (distance < 250) speed *= mAccelerator;
			// if distance is less then 150 points acceleration occur again with x2 ratio of mAccelerator
			// and additionally a random sideways escape angle is chosen
			if (distance < 150) {
				// Together with the step above, an escape under 150 is boosted by mAccelerator² ×
				// 2. With mAccelerator 3 that is 18 times.
				speed *= mAccelerator * 2;
				// additionally add more rotation for more real (and interesting) escape
				rotationAdd = Utils.randomSign () * MathUtils.random (1.27f, 2.17f);
			}
		}

		// rotation is final calculation of angle in terms given by box2d: 
		// direction is top = 0, right = 0.5f PI (90 degree), bottom = PI (180 degree), left = 1.5f PI (270 degree)
		float finalAngle = (float) Math.atan2 (diffX, -diffY);
		finalAngle = (finalAngle % 6.28f) + rotationAdd;
		
		Vector2 newVelocity = Vector2Pool.obtain ((float) Math.sin (finalAngle), -(float) Math.cos (finalAngle));
		newVelocity.scl (speed);
		
		return newVelocity;
		
	}
	
	/*****************************************************************************************/
	/* Updates
	 * this is a complex method to control fish behaviour is several different states;
	 *                                                                                       */
	@Override
	public void update ()
	{
		super.update ();
				
		float playerX = mPlayer.getCenterX ();
		float playerY = mPlayer.getCenterY ();
		
		// bounced check, that the direct attack doesn't occur continuously when a player is pressing the fish
		boolean shouldReturn;
		// A fish pressed against the player gives up sooner while it is heading for a temporary
		// target.
		if (mHasTemporaryTarget) shouldReturn = mBouncedCount > 5; else shouldReturn = mBouncedCount > 10;
		if (shouldReturn)
		{
			mBouncedCount = 0;
			// Escape only applies to a fish that has not yet returned from an attack.
			mSpecialEscape = !mReturnedAfterAttack;
			mHasTemporaryTarget = false;
		}

		// intermediate velocities
		Vector2 closeVelocity; // velocity towards the player
		// During escape the attraction is zero, so the ratio below is 0 and no attack can start.
		if (mSpecialEscape) closeVelocity = Vector2Pool.obtain (0, 0); 
			else closeVelocity = getVelocity (playerX, playerY, mMaxSpeedToPlayer, false, true);
		// direction to the player, used for rotation when not moving
		float finalX = closeVelocity.x, finalY = closeVelocity.y;
		float finalAngle;
		boolean canMove = false;
		Vector2 targetVelocity = null;
		boolean isTargetOK = false;
		
		// ratio of the attraction speed to its maximum: above 0.7 the fish turns to the player,
		// from 0.9 on it may attack
		float rotationSpeedRatio = closeVelocity.len () / mMaxSpeedToPlayer;
		mIsCloseForRotation = false;
		if (rotationSpeedRatio > 0.7f) mIsCloseForRotation = true;
		
		// A bite reported by getBite() sets mFreshBite, which ends the current attack on the next
		// update. An attack also ends after its random length.
		boolean attackAvailable = !mFreshBite && (!mIsAttacking || (System.currentTimeMillis () - mAttackStartedAt) <= mAttackActualLength);
		mFreshBite = false;
		boolean attackDelayReady = (System.currentTimeMillis () - mAttackFinishedAt) >= mDelayActualLength;
		if ((rotationSpeedRatio < 0.9f) || !attackAvailable || !attackDelayReady || mSpecialEscape)
		{
			// reset to isn't attacking.
			if (mIsAttacking)
			{
				mIsAttacking = false;
				mAttackFinishedAt = System.currentTimeMillis ();
				// The pause before the next attack is randomised. For example, 3000 ± 250 gives
				// 2750..3250 ms.
				mDelayActualLength = MathUtils.random (mDelayAfterAttack - mDelayLengthDelta, mDelayAfterAttack + mDelayLengthDelta);
			}
			// not attacking: move by targets
			Vector2Pool.recycle (closeVelocity);
			// When not attacking, the player gives no pull. Only the temporary target moves the
			// fish.
			closeVelocity = Vector2Pool.obtain (0, 0);
			if (mMoveWhenWaiting || !mReturnedAfterAttack || mSpecialEscape)
			{
				// special temporary target is established based on the current
				// temporary center position
				if (!mHasTemporaryTarget)
				{
					// the current position becomes the temporary center if there is none
					if (!mHasTemporaryCenter)
					{
						mTemporaryCenterX = mX; mTemporaryCenterY = mY; mHasTemporaryCenter = true;
					}
					// after an attack choose a target immediately, otherwise randomly wait
					if (!mReturnedAfterAttack || (System.currentTimeMillis () - mTemporaryTargetFinishedAt > MathUtils.random (2000, 5000)))
					{
						if (mSpecialEscape)
						{
							// during special escape the target is close to the current position
							mTemporaryTargetX = mX + Utils.randomSign () * MathUtils.random (25, 75);
							mTemporaryTargetY = mY + Utils.randomSign () * MathUtils.random (25, 75);
						} else if (!mReturnedAfterAttack) {
							mTemporaryTargetX = mTemporaryCenterX;
							mTemporaryTargetY = mTemporaryCenterY;
						} else {
							mTemporaryTargetX = mTemporaryCenterX + Utils.randomSign () * MathUtils.random (0, 50);
							mTemporaryTargetY = mTemporaryCenterY + Utils.randomSign () * MathUtils.random (0, 50);
						}
						// temporary speed is also randomized; the parameter shows, which part of all the maximum possible
						// speed we want to go; returning after an attack is faster than wandering around
						mTemporaryMaxSpeed = MathUtils.random (mReturnedAfterAttack ? 0.2f : 0.8f, mReturnedAfterAttack ? 0.4f : 1f) * mMaxSpeedToPlayer;
						mHasTemporaryTarget = true;
						mTemporaryCount = 0;
					}
				}
				if (mHasTemporaryTarget)
				{
					// count how many updates target was trying to be achieved
					mTemporaryCount++;
					// achieve the target, but only for a limited number of updates
					float diffX = mTemporaryTargetX - mX;
					float diffY = mTemporaryTargetY - mY;
					float distance = (float) Math.sqrt (diffX * diffX + diffY * diffY);
					// A target is dropped once within 30 or after 30 updates (wandering) or 100
					// updates (returning). A target that is never reached cannot hold the fish
					// forever.
					if ((distance > 30) && (mTemporaryCount < (mReturnedAfterAttack ? 30 : 100)))
					{
						targetVelocity = getVelocity (mTemporaryTargetX, mTemporaryTargetY, mTemporaryMaxSpeed, false, false);
						isTargetOK = true;
					} else {
						mTemporaryTargetFinishedAt = System.currentTimeMillis ();
						mHasTemporaryTarget = false;
						mTemporaryCount = 0;
						mSpecialEscape = false;
						// the fish has returned if it is close enough to its center
						float distCenterX = mTemporaryCenterX - mX;
						float distCenterY = mTemporaryCenterY - mY;
						float distCenter = (float) Math.sqrt (distCenterX * distCenterX + distCenterY * distCenterY);
						// The fish counts as returned only within 15 of its center. Otherwise the
						// next target in the return state is the center again.
						if (distCenter <= 15)
						{
							mReturnedAfterAttack = true;
						}
					}
				}
			}
		}
		else
		{
			canMove = true;
			// reset temporary target and center
			mHasTemporaryTarget = false;
			mTemporaryCount = 0;
			// Without returning, the center is dropped, so the fish later wanders around wherever
			// the attack ended.
			if (!mReturnAfterAttack) mHasTemporaryCenter = false; else mReturnedAfterAttack = false;
			// this is the beginning of the attack
			if (!mIsAttacking)
			{
				mAttackStartedAt = System.currentTimeMillis ();
				mAttackActualLength = MathUtils.random (mAttackLength - mAttackLengthDelta, mAttackLength + mAttackLengthDelta);
				mIsAttacking = true;
			}
		}
		if (isTargetOK)
		{
			// take target velocity into account
			closeVelocity.add (targetVelocity);
			Vector2Pool.recycle (targetVelocity);
			canMove = true;
		}
		if (mIsAttacking && mRepulseFriends && !mSpecialEscape)
		{
			// repulsion from all other fishes
			Vector2 friendVelocity = Vector2Pool.obtain (0, 0);
			for (int j = 0; j < mFishes.size (); j++)
			{
				Fish fish = mFishes.valueAt (j);
				if ((fish != this) && !fish.isRemoved)
				{
					float dx = (fish.getCenterX () - mX);
					float dy = (fish.getCenterY () - mY);
					float d = (float) Math.sqrt (dx * dx + dy * dy);
					if (d < 0.1f) d = 0.1f;
					// Distance is scaled to units of 50 and raised to the 4th power. At 100 the
					// push is 1/16, and at 25 it is 16 times, so mainly the nearest fish counts.
					d /= 50;
					d *= d * d * d; // do harder, to have feeling of the closest fish only
					// only the direction is necessary here: divide both by the "max" value
					float FriendX = 0;
					float FriendY = 0;
					float max = Math.max (Math.abs (dx), Math.abs (dy));
					if (max > 0)
					{
						// Dividing by the larger component gives a direction whose largest
						// component is ±1, scaled by mAccelerateFromFriend / d.
						FriendX = -(dx / max * mAccelerateFromFriend / d);
						FriendY = -(dy / max * mAccelerateFromFriend / d);
					}
					friendVelocity.add (FriendX, FriendY);
				}
			}
			closeVelocity.add (friendVelocity);
			Vector2Pool.recycle (friendVelocity);
		}

		// final rotation
		float currAngle = mBody.getAngle () % 6.28f;
		if (canMove) finalAngle = ((float) Math.atan2 (closeVelocity.x, -closeVelocity.y) % 6.28f); else finalAngle = ((float) Math.atan2 (finalX, -finalY) % 6.28f);
		// take the shorter rotation direction across the 0/360 degree boundary
		float Diff = finalAngle - currAngle;
		// Wraps into ±π so the fish turns the shorter way across the 0/2π seam.
		if (Diff < -3.14f) Diff += 6.28f;
		if (Diff > 3.14f) Diff -= 6.28f;

		// speed limit, halved far from the player if configured
		float distX = mX - playerX;
		float distY = mY - playerY;
		float distance = (float) Math.sqrt (distX * distX + distY * distY);

		float newSpeed = closeVelocity.len ();
		float currentMaxSpeed = mMaxSpeed;
		// The limit is halved beyond 300 from the player when configured.
		if (mLimitSpeedFarFromPlayer && (distance > 300)) currentMaxSpeed /= 2;
		if (newSpeed > currentMaxSpeed)
		{
			closeVelocity.scl (currentMaxSpeed / newSpeed);
			newSpeed = currentMaxSpeed;
		}
			
		newSpeed *= mSpeedFactor;
		
		// rotation is slower when neither attacking nor returning
		float rotationFactor = mRotationStep * ((mIsAttacking || !mReturnedAfterAttack ) ? 1 : 10);
		float newAngle = currAngle + Diff / rotationFactor;

		Vector2 newVelocity = Vector2Pool.obtain ((float) Math.sin (newAngle), -(float) Math.cos (newAngle));
		// accelerate or decelerate gradually towards the new speed
		if (newSpeed > mCurrentSpeed) { mCurrentSpeed += mSpeedIncrease * (mHasTemporaryTarget ? 0.1f : 1); mSlowingDown = false; }
		else if (newSpeed < mCurrentSpeed) {
			mCurrentSpeed -= 0.5f * mSpeedIncrease;
			mSlowingDown = true;
			mSlowingDownRotation = 2;
		}
		if (mCurrentSpeed < 0) mCurrentSpeed = 0;
		newVelocity.scl (mCurrentSpeed);
        float alpha;
        if (!mIsAttacking && mReturnedAfterAttack) alpha = 0; else alpha = mCurrentSpeed / (mMaxSpeed / 2);
        if (alpha > mCurrentAlpha) mCurrentAlpha += mAlphaIncrease;
		else if (alpha < mCurrentAlpha) mCurrentAlpha -= mAlphaIncrease;
		if (mCurrentAlpha > 1) mCurrentAlpha = 1;
		if (mCurrentAlpha < 0) mCurrentAlpha = 0;
		setAlpha (mCurrentAlpha);
		mBody.setAngularVelocity (0);
		// A stationary fish far from the player keeps its angle.
		if ((newSpeed > 0) || mIsCloseForRotation) {
			mBody.setTransform (mBody.getPosition (), newAngle);
		}
		mBody.setLinearVelocity (newVelocity);
		// updateFrames() reads this to choose turning frames and rotation.
		mDiff = Diff;
		Vector2Pool.recycle (newVelocity);
		Vector2Pool.recycle (closeVelocity);
	}
	
	@Override
	public void onManagedUpdate (float pSecondsElapsed)
	{
		super.onManagedUpdate (pSecondsElapsed);
		
		// special skin update
		if (mSpecialSkin != null) mSpecialSkin.updateAlpha (getAlpha ());
	}

	/**
	 * Returns mFishBite at most once per attack and 0 otherwise. The flag it sets also ends the
	 * attack on the next update().
	 */
	@Override
	public int getBite ()
	{
		int bite = 0;
		
		// only one bite per attack
		if (mIsAttacking && !mFreshBite)
		{
			bite = mFishBite;
			mFreshBite = true;
		}

		return bite;
		
	}

	/**
	 * Six points symmetric about x = 0, listed counter-clockwise with y up, forming a convex
	 * outline scaled from the sprite size.
	 */
	@Override
	public Vector2[] getVertices ()
    {
		// box2d fish vertices
		final float halfWidth = 0.5f * this.getWidthScaled () / 32;
		final float halfHeight = 0.5f * this.getHeightScaled () / 32;
		float tailX = halfWidth * 0.1f;
		float headX = halfWidth * 0.2f;
		float finX = halfWidth * 0.7f;
		float finY = -halfHeight * 0.3f;
		float headY = -halfHeight * 0.5f;
		float tailY = halfHeight * 0.9f;
		Vector2[] vertices =
		{
				new Vector2 (headX, headY),
				new Vector2 (finX, finY),
				new Vector2 (tailX, tailY),
				new Vector2 (-tailX, tailY),
				new Vector2 (-finX, finY),
				new Vector2 (-headX, headY)
		};
		return vertices;
    }
	
}
