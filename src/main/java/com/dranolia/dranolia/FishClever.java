package com.dranolia.dranolia;

import android.util.SparseArray;

import com.badlogic.gdx.math.Vector2;

import org.anddev.andengine.extension.physics.box2d.util.Vector2Pool;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.MathUtils;

/**
 * Fish that chases the player, flees while the player is puffed, wanders between temporary targets
 * and is pushed off other fish. Subclasses must set the tuning fields in their constructors.
 */
public class FishClever extends Fish {


	// variables
	protected float mRotationStep;
	protected boolean mRotationEscapeAcceleration;
	protected float mTileSpeedFactor;
	protected float mAccelerator;
	protected float mMaxSpeedToPlayer;
	protected float mAccelerateFromFriend;
	protected float mMaxSpeed;
	protected boolean mLimitSpeedFarFromPlayer;
	
	private int mTile;
	private int mTileSpeed;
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
	private float mTemporaryMaxSpeed;
	private int mTemporaryCount = 0;	
	
	private boolean mSpecialEscape = false;
	

	
	
	
	public FishClever(int pFishID, final float pX, final float pY, final TiledTextureRegion pTextureRegion, float pScale) {
		super(pFishID, pX, pY, pTextureRegion, pScale);
		fishID = pFishID;
		mTile = 5;
		mTileSpeed = 8;
	}
	
	@Override
	public void initialize(float pX, float pY, float pAngle, boolean pGhost, float pAttraction, boolean pGuardPearls, float pSpeedFactor, Player pPlayer, PearlGenerator pPearlGenerator, SparseArray<Fish> pFishes) {
		super.initialize(pX, pY, pAngle, pGhost, pAttraction, pGuardPearls, pSpeedFactor, pPlayer, pPearlGenerator, pFishes);
		// a reused fish keeps no target or escape from its previous life
		mHasTemporaryCenter = false;
		mHasTemporaryTarget = false;
		mTemporaryCount = 0;
		mSpecialEscape = false;
		// set tile
		setCurrentTileIndex(mTile);
	}

	@Override
	public void updateFrames() {

		super.updateFrames();
		
		// calculate speed of frame
		mTileSpeed = 8 - (int) (mCurrentSpeed * mTileSpeedFactor / mSpeedFactor);
		if (mTileSpeed <= 0)
			mTileSpeed = 1;
		
		// calculate direction of frames
		mTileDelta = 0;
		// Turn strength picks a frame offset: above 0.2 gives 1, above 0.6 gives 2, above 0.8
		// gives 3. The sign follows the turn direction.
		if (Math.abs(mDiff) > 0.2f && mCurrentSpeed > 0) {
			int delta = 0;
			if (Math.abs(mDiff) > 0.2f)
				delta = 1;
			if (Math.abs(mDiff) > 0.6f)
				delta = 2;
			if (Math.abs(mDiff) > 0.8f)
				delta = 3;
			if (mDiff >= 0)
				mTileDelta = delta;
			else
				mTileDelta = -delta;

			
			// turn the body a step further by the last angular difference
			float newAngle = mBody.getAngle() % 6.28f + mDiff / mRotationStep;
			mBody.setAngularVelocity(0);
			mBody.setTransform(mBody.getPosition(), newAngle);
			
		}
		
		
		
		mTime++;
		// mTile runs 3..14 and then restarts at 2. Base frames go 3..9 and back down to 4 (18 -
		// mTile), and adding the ±3 offset keeps indices within 0..12.
		if (mTime >= mTileSpeed) {
			
			mTime = 0;
			mTile++;
			int tile;
			if (mTile <= 9)
				tile = mTile + mTileDelta;
			else
				tile = 18 - mTile + mTileDelta;
			
			setCurrentTileIndex(tile);
			if (mTile >= 14)
				mTile = 2;
			// At an edge frame the difference is set to magnitude 0.8. That is not above 0.8, so
			// the next offset is 2 and the edge frame is not held.
			if (tile == 0 || tile == 12)
				mDiff = Utils.sign(mDiff) * 0.8f;

		}
		
		
	}	
	

	
	// calculate the vector from start point to endpoint with defined max length
	public Vector2 getVelocity(float pXEnd, float pYEnd, float pMaxSpeed, boolean pRunAway, boolean pDistanceImpact) {
	
		// move process
		float diffX = (int)(pXEnd - mX);
		float diffY = (int)(pYEnd - mY);
		float distance = (float) Math.sqrt(diffX * diffX + diffY * diffY);
		if (distance < 1) distance = 1;
		/* fish acceleration
		 * the speed falls off with the distance to the endpoint
		 * and depends on the attraction value of the fish
		 */
		float acceleration = 1;
		if (pDistanceImpact) {
			// Pull fades with distance. Example: attraction 1 at 400 gives 0.5; at 200 or closer
			// it stays 1.
			acceleration = 200 * mAttraction / distance;
			if (acceleration > 1)
				acceleration = 1;
		}
		float maxSpeed = pMaxSpeed * acceleration;
		
		float directionX, directionY;
		float diffang = 0;
		if (pRunAway) diffang = 3.14f;	// 180 degree
		
		// When fleeing, speed is multiplied by mAccelerator inside 250 and again by 2 *
		// mAccelerator inside 150, so mAccelerator 2 gives x8. Inside 150 the heading turns
		// sideways by 1.27–2.17 rad instead of straight back.
		if (pRunAway) {
			if (distance < 250)	// fish are running away but accelerates if too near to the player
				maxSpeed *= mAccelerator;
			if (distance < 150) {	// fish cannot escape
				maxSpeed *= mAccelerator * 2;
				diffang = Utils.randomSign() * MathUtils.random(1.27f, 2.17f);	// random sideways angle
			}
		}

		// Angle 0 points toward negative y, the same convention the body angle uses in update().
		float angle = ((float)Math.atan2(diffX, -diffY)) % 6.28f;	// 6.28 = full circle
		angle += diffang;
		directionX = (float)Math.sin(angle);
		directionY = -(float)Math.cos(angle);

		
		// Pooled vector: the caller must recycle it.
		Vector2 velo = Vector2Pool.obtain(directionX, directionY);
		velo.scl(maxSpeed);

		return velo;
		
	}
	
	
	
	@Override
	public void update() {

		// parent class animation step, do not delete
		super.update();
		float xPlayer = mPlayer.getCenterX();
		float yPlayer = mPlayer.getCenterY();

		
		// too many bounces trigger a special escape
		int bounceLimit = mPlayer.isPuffed ? 3 : 30;
		if (mBouncedCount > bounceLimit) {
			mSpecialEscape = true;
			mBouncedCount = 0;
			mHasTemporaryTarget = false;
			mHasTemporaryCenter = false;
		}
		
		// move process
		Vector2 vector;
		
		// fish does not go to player if fish too nervous
		if (mSpecialEscape && !mPlayer.isPuffed) {
			vector = Vector2Pool.obtain(0, 0);
		} else
			vector = getVelocity(xPlayer, yPlayer, mMaxSpeedToPlayer, mPlayer.isPuffed, true);
		
		Vector2 targetVelocity = null;
		boolean hasTargetVelocity = false;
		
		// Ratio of the player pull to its maximum. It is near 1 when close and falls with
		// distance; fleeing multipliers can push it above 1.
		float pullRatio = vector.len() / mMaxSpeedToPlayer;
		
		// fish comes not closest to player so it does not need
		// intermediate step for running away behavior
		if (pullRatio < 0.8f || mSpecialEscape) {
		
			if (pullRatio > 0.3f) {
				// player is near, fish has to go intermediate step at next time
				mHasTemporaryCenter = false;
			}
			
			// fish runs away, so fish must set an intermediate target
			if (!mHasTemporaryTarget) {
				
				// A pearl guard looks for the closest pearl again for every new target.
				if (mHasTemporaryCenter == false || mGuardPearls == true) {
				
					// fish has not a center for next target set, we look for pearls to set the center of the new random target
					
					// at first look for a pearl which will be guarded
					if (mGuardPearls) {
						float pos[] = mPearlGenerator.getClosestPearl(mX, mY);
						if (pos != null) {
							mTemporaryCenterX = pos[0];	// pearl position
							mTemporaryCenterY = pos[1]; // pearl position
							mHasTemporaryCenter = true;
						}
					}
					
					// if no pearl found the centre is determined by player
					if (!mHasTemporaryCenter) { // no pearl found for guarding

						if (pullRatio > 0.6) {
							// player is pursuing, set center near player
							mTemporaryCenterX = mPlayer.getCenterX();
							mTemporaryCenterY = mPlayer.getCenterY();
						} else {
							// player has no interest for this fish, so the fish stays around its own position
							mTemporaryCenterX = mX;
							mTemporaryCenterY = mY;
						}
						mHasTemporaryCenter = true;
					}
					
				}
				
				if (mSpecialEscape) {
					
					// send fish immediately away to random direction
					float angle = mBody.getAngle() % 6.28f + Utils.randomSign() * (3.14f / MathUtils.random(1.5f, 2.0f));
					Vector2 escapeOffset = Vector2Pool.obtain((float) Math.sin(angle), -(float) Math.cos(angle));
					escapeOffset.scl(MathUtils.random(100, 200));
					mTemporaryTargetX = mX + escapeOffset.x;
					mTemporaryTargetY = mY + escapeOffset.y;
					Vector2Pool.recycle(escapeOffset);
					
				} else if (mGuardPearls) {
					
					// fish guard pearl
					mTemporaryTargetX = mTemporaryCenterX + Utils.randomSign() * MathUtils.random(50, 100 * mFishScale / 1.5f);
					mTemporaryTargetY = mTemporaryCenterY + Utils.randomSign() * MathUtils.random(50, 100 * mFishScale / 1.5f);
				} else {
					// random target around the center
					mTemporaryTargetX = mTemporaryCenterX + Utils.randomSign() * MathUtils.random(70, 100);
					mTemporaryTargetY = mTemporaryCenterY + Utils.randomSign() * MathUtils.random(70, 100);
				}
				// Wandering speed is 80–100% of the speed toward the player.
				mTemporaryMaxSpeed = MathUtils.random(0.8f, 1.0f) * mMaxSpeedToPlayer;
				mHasTemporaryTarget = true;
				mTemporaryCount = 0;
			}
			
			
			if (mHasTemporaryTarget) {
				
				
				// has temporary target
				mTemporaryCount++;
				float diffX = mTemporaryTargetX - mX;
				float diffY = mTemporaryTargetY - mY;
				float distance = (float) Math.sqrt(diffX * diffX + diffY * diffY);


				// fish goes away to the intermediate step
				if (distance > 10 && mTemporaryCount < 30) {
					
					targetVelocity = getVelocity(mTemporaryTargetX, mTemporaryTargetY, mTemporaryMaxSpeed, false, false);
					hasTargetVelocity = true;
					
				} else {
					// intermediate step reached
					mHasTemporaryTarget = false;
					mTemporaryCount = 0;
					mSpecialEscape = false;
				}
			}	
		} else {
			// fish swims straight to the player, drop the intermediate step
			mHasTemporaryTarget = false;
			mTemporaryCount = 0;
			mHasTemporaryCenter = false;
		}
		
		if (hasTargetVelocity) {
			vector.add(targetVelocity);
			Vector2Pool.recycle(targetVelocity);
		}

		// calculation of impulses generated from friends
		if (!mSpecialEscape) {
			
			Vector2 veloFriend = Vector2Pool.obtain(0, 0);
	
			// Repulsion falls with (distance/50)^4: x1 at 50, x1/16 at 100, x16 at 25. Direction
			// is scaled so its larger axis is 1. Fish at the same point add nothing, because max is
			// 0.
			for (int i = 0; i < mFishes.size(); i++) {
				
				Fish fish = mFishes.valueAt(i);
				if (fish != this && fish.isRemoved == false) {
					float diffX = fish.getCenterX() - mX;
					float diffY = fish.getCenterY() - mY;
					float distance = (float) Math.sqrt(diffX * diffX + diffY * diffY);
					
					distance /= 50;
					distance = distance * distance * distance * distance;
						
					float max = Math.max(Math.abs(diffX), Math.abs(diffY));
					float xVelo, yVelo;
					if (max > 0) {
						xVelo = -(diffX / max * mAccelerateFromFriend / distance);
						yVelo = -(diffY / max * mAccelerateFromFriend / distance);
					} else
						xVelo = yVelo = 0;
					veloFriend.add(xVelo, yVelo);
				}
			}
			
			vector.add(veloFriend);
			Vector2Pool.recycle(veloFriend);
		}		

		
		float angleBody = mBody.getAngle() % 6.28f;	// 6.28 Radiants = 360 Grad
		float angleTarget = ((float)Math.atan2(vector.x, -vector.y)) % 6.28f;	// 6.28 Radiants = 360 Grad
		float diffang = angleTarget - angleBody;
		// Wrap the difference into -pi..pi so the fish turns the short way.
		if (diffang < -3.14f) diffang += 6.28f;		// 3.14 Radiants = 180 Grad
		if (diffang > 3.14f) diffang -= 6.28f;		// choose smallest angle direction, clockwise or counterclockwise
		
		float diffX = xPlayer - mX;
		float diffY = yPlayer - mY;
		float distance = (float) Math.sqrt(diffX * diffX + diffY * diffY);
		if (mGhost) {
			// Fully visible within 100, half at 200. distance 0 gives infinity, which is clamped to 1.
			float alpha = 100 / distance;
			if (alpha > 1) alpha = 1;
			setAlpha(alpha);
		}

		float velLen = vector.len();
		float lim = mMaxSpeed;
		if (mLimitSpeedFarFromPlayer)
			if (distance > 300) lim /= 2;
		if (velLen > lim) {
			vector.scl(lim / velLen);
			velLen = lim;
		}	
		velLen*= mSpeedFactor;
		float rotspeed = mRotationStep;
		// At near top speed while fleeing, turning uses a third of the difference per update
		// instead of 1/mRotationStep.
		if (mRotationEscapeAcceleration && velLen > mMaxSpeed - 2 && mPlayer.isPuffed)
			rotspeed = 3;
		
		// The body turns only part of the way, and velocity follows the new heading, not the raw
		// vector.
		float newAngle = angleBody + diffang / rotspeed;
		Vector2 newVelocity = Vector2Pool.obtain((float) Math.sin(newAngle), -(float) Math.cos(newAngle));
		newVelocity.scl(velLen);
		
		
		// set intended velocity as current velocity and set it to fish
		mBody.setAngularVelocity(0);
		// A stopped fish keeps its heading.
		if (velLen > 0)
			mBody.setTransform(mBody.getPosition(), newAngle);
		mBody.setLinearVelocity(newVelocity);
		// Read by updateFrames() for frame speed and turn frames.
		mCurrentSpeed = velLen;
		mDiff = diffang;
		
		
		// free my objects
		Vector2Pool.recycle(newVelocity);
		Vector2Pool.recycle(vector);
	}
	
	
	@Override
	public Vector2[] getVertices() {
		
		// Half extents at 32 pixels per physics unit.
		float w = getWidthScaled() * 0.5f / 32;
		float h = getHeightScaled() * 0.5f / 32;
		float w10 = w * 0.10f;
		float w20 = w * 0.20f;
		float w70 = w * 0.70f;
		float h40 = h * 0.40f;
		float h90 = h * 0.90f;
		
		// Six points in counter-clockwise order. Keep the order and convexity if you edit them.
		final Vector2[] vertices = {
				new Vector2(w20, -h90),		//head1
				new Vector2(w70, -h40), 	//fin1
				new Vector2(w10, h90),		//tail
				new Vector2(-w10, h90), 	//tail1
				new Vector2(-w70, -h40), 	//fin2
				new Vector2(-w20, -h90) 	//head2
		};
		return vertices;
	
	}

	
	
}
