/*
 * Shows an integer as a row of digit sprites, each using the digit as its tile index, with
 * per-digit advances so neighbours overlap by 10 pixels. initialize fills the slots and starts a
 * 400 ms timer, after which toBeRemoved returns true until setRemoved is called.
 */
package com.dranolia.dranolia;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

public class Score extends Entity {
	private AnimatedSprite[] mSlots;
	private TiledTextureRegion mTextureRegion;
	private int mNumberCount;
	private long mInitializedAt;
	private static final int TIMEOUT = 400;
	private boolean isRemoved = false;
	private int[] mOffsets = new int[] {45, 23, 47, 43, 38, 51, 43, 43, 46, 36}; 
	
	public Score (int pNumberCount, TiledTextureRegion pTextureRegion) {
		super();
		mNumberCount = pNumberCount;
		mTextureRegion = pTextureRegion;
		
		mSlots = new AnimatedSprite[mNumberCount];
		// Attached last to first, so slot 0 is drawn on top where digits overlap.
		for (int i = mNumberCount - 1; i >= 0; i--) {
			mSlots[i] = new AnimatedSprite(0, 0, mTextureRegion.clone());
			mSlots[i].setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			attachChild(mSlots[i]);
		}
		
	}
	
	public void initialize (float pX, float pY, int pScorePoints, float pScale)
	{
		setPosition(pX - 32.0f * pScale * pScale, pY);
		setScaleCenter(50.0f, 30.0f);
		setScale(pScale);
		String scoreText = Integer.toString(pScorePoints);
		int offset = 0;
		for (int i = 0; i < mNumberCount; i++) {
			try{
				// Example, 17: the 1 sits at x 0 and the next offset is 23 - 10 = 13, where the 7
				// goes. Slots past the string are hidden through the caught exception, and digits
				// beyond mNumberCount are dropped.
				int digit = scoreText.charAt(i) - '0';
				mSlots[i].setPosition(offset, 0);
				mSlots[i].setCurrentTileIndex(digit);
				mSlots[i].setVisible(true);
				offset = mOffsets[digit] + offset - 10;
			}
			catch(IndexOutOfBoundsException e) {
				mSlots[i].setVisible(false);
			}
		}
		mInitializedAt = System.currentTimeMillis();
		// Resetting the flag lets a removed score be reused.
		isRemoved = false;
	}
	
	public boolean toBeRemoved() {
		return (!isRemoved) && (System.currentTimeMillis() - mInitializedAt > TIMEOUT);		
	}
	
	public void setRemoved() {
		isRemoved = true;
	}
	
}
