/*
 * Sprite that moves step by step each frame toward a target width between 0 and 128. It shifts its
 * position and its texture offset together.
 */
package com.dranolia.dranolia;

import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

public class LifeSprite extends Sprite {

	private int mActualWidth = 0;
	private int mTargetWidth = 0;
	private int mIncrease = 1;
	
	public LifeSprite(float pX, float pY, TextureRegion pTextureRegion) {
		super(pX, pY, pTextureRegion);
	}
	
	@Override
	public void onManagedUpdate(float pSecondsElapsed) {
		super.onManagedUpdate(pSecondsElapsed);
		// Moves by mIncrease per frame and clamps to 0..128, so a large step toward 0 stops at 0.
		if (mActualWidth != mTargetWidth) {
			if (mTargetWidth > mActualWidth) {
				mActualWidth += mIncrease;
			} else {
				mActualWidth -= mIncrease;
			}
			if (mActualWidth < 0) {
				mActualWidth = 0;
			}
			if (mActualWidth > 128) {
				mActualWidth = 128;
			}
			this.setPosition(mActualWidth, 0f);
			this.mTextureRegion.setTexturePosition(mActualWidth, 0);
		}
	}
	
	public void setTargetWidth(int pTargetWidth) {
		this.mTargetWidth = pTargetWidth;
		// When the target is 0, the width is capped at 40 and the step becomes half of it, with a
		// minimum of 2. For example, 100 becomes 40 with a step of 20, reaching 0 in two frames.
		// Any other target uses a step of 1.
		if (this.mTargetWidth == 0) {
			if (this.mActualWidth > 40) {
				this.mActualWidth  = 40;
			}
			this.mIncrease = this.mActualWidth / 2;
			if (this.mIncrease < 2) {
				this.mIncrease = 2;
			}
		} else {
			this.mIncrease = 1;
		}
	}

}
