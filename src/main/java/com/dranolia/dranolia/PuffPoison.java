/*
 * Sprite for one poison cloud, paired with a physics body. Each update call moves it one step
 * through a back-and-forth animation. It counts as expired once its timeout has passed since
 * mCreatedAt, which the generator resets each time the object is reused.
 */
package com.dranolia.dranolia;

import com.badlogic.gdx.physics.box2d.Body;

import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

public class PuffPoison extends AnimatedSprite {
	private Body mBody;
	/**
	 * A value of -1 means no timeout, so isExpired stays false until setTimeout is called.
	 */
	private long mTimeout = -1;
	public boolean isRemoved = false;
	public boolean toBeRemoved = false;
	private int mTile = 0;
	protected int poisonID = 0;
	
	public long mCreatedAt;

	public PuffPoison(int pPoisonID, final float pX, final float pY,
			final TiledTextureRegion pTextureRegion) {
		super(pX, pY, pTextureRegion);
		
		poisonID = pPoisonID;
		mCreatedAt = System.currentTimeMillis();
	}

	/**
	 * Frames 1..7, then 6..0, then the cycle repeats.
	 */
	public void update(final float pUpdateFrequency) {
		mTile++;
		if (mTile > 7) {
			setCurrentTileIndex(14 - mTile);
		} else {
			setCurrentTileIndex(mTile);
		}
		if (mTile >= 14) {
			mTile = 0;
		}
	}

	public void setTimeout(final float pTimeout) {
		// Converts seconds to milliseconds, for example 2.5 to 2500.
		mTimeout = (long) (pTimeout * 1000);
	}

	public boolean isExpired() {
		return mTimeout >= 0
				&& System.currentTimeMillis() > mCreatedAt
						+ mTimeout;
	}

	public void setBody(final Body pBody) {
		mBody = pBody;
	}

	public Body getBody() {
		return mBody;
	}
	
	public void markForRemoval() {
		toBeRemoved = true;
	}
}
