/*
 * Shows a number as a row of digit sprites, where each slot's tile index equals its digit.
 * initialize lays the digits out left to right using per-digit widths and hides unused slots. The
 * entity then reports itself due for removal 400 ms later, until setRemoved is called.
 */
package com.dranolia.dranolia;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

public class ScoreEntity extends Entity {

	/*
	 * Stores score images for score images
	 */

	private TiledTextureRegion mTextureRegion;
	private AnimatedSprite[] mSlots;
	private int mNumberCount;
	private boolean isRemoved = true;

	/**
	 * Widths are indexed by digit; each advance subtracts 10 for overlap, so "12" puts '1' at x 0
	 * and '2' at x 13.
	 */
	private int[] mOffsets = {45, 23, 47, 43, 38, 51, 43, 43, 46, 36};


	/*
	 * Constructor
	 */
	public ScoreEntity(int pNumberCount, TiledTextureRegion pTextureRegion) {
		super();
		mNumberCount = pNumberCount;
		mTextureRegion = pTextureRegion;
		// create slots for every number
		mSlots = new AnimatedSprite[mNumberCount];
		// Slots are attached last to first, so lower-index digits are drawn over the ones to their
		// right.
		for(int i = mNumberCount - 1; i >= 0; i--) {
			mSlots[i] = new AnimatedSprite(0, 0, mTextureRegion.clone());
			mSlots[i].setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			this.attachChild(mSlots[i]);
		}
	}

	/*
	 * (re-)initialize score
	 */
	public void initialize(float pX, float pY, int pScorePoints, float pScale) {
		// set position
		setPosition(pX - 64*pScale*pScale/2, pY);

		// set scale
		setScaleCenter(50, 30);
		// The x position above is shifted left by 64·scale²/2, which is 128 px at scale 2.
		setScale(pScale);

		String scorePointsString = Integer.toString(pScorePoints);
		int currentOffset = 0;

		// go through the string and display the corresponding numbers
		// (if possible)
		for(int i = 0; i < mNumberCount; i++) {
			try {
				int number = scorePointsString.charAt(i) - '0';
				mSlots[i].setPosition(currentOffset, 0);
				mSlots[i].setCurrentTileIndex(number);
				mSlots[i].setVisible(true);
				currentOffset += mOffsets[number] - 10;
			}
			catch(IndexOutOfBoundsException e) {
				mSlots[i].setVisible(false);
			}
		}

		mInitializedAt = System.currentTimeMillis();
		isRemoved = false;
	}

	private long mInitializedAt;
	private static final int TIMEOUT = 400; // after 400 ms the score disappears

	public boolean toBeRemoved() {
		// Returns false after setRemoved, so each showing is reported only once.
		return (!isRemoved && System.currentTimeMillis() - mInitializedAt > TIMEOUT);
	}

	public void setRemoved() {
		isRemoved = true;
	}
}
