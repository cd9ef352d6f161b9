package com.dranolia.dranolia;

import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

public class SpecialFishSkin extends AnimatedSprite {
	
	private float mLightAlpha = 1.0f;
	private float mAlphaStep = -0.02f;

	public SpecialFishSkin(float pX, float pY, TiledTextureRegion pTextureRegion) {
		super(pX, pY, pTextureRegion);
	}
	
	/**
	 * Alpha pulses between 0.5 and 1 in steps of 0.02, about 25 calls per half cycle. pFishAlpha squared
	 * is subtracted and the result floored at 0, e.g. 1.0 with pFishAlpha 0.5 gives 0.75.
	 */
	public void updateAlpha(float pFishAlpha) {
		mLightAlpha += mAlphaStep;
		
		if (mLightAlpha > 1) {
			mLightAlpha = 1.0f;
			mAlphaStep = -mAlphaStep;
		}
		if (mLightAlpha < 0.5f) {
			mLightAlpha = 0.5f;
			mAlphaStep = -mAlphaStep;
		}
		
		pFishAlpha = mLightAlpha - (pFishAlpha * pFishAlpha);
		if (pFishAlpha < 0) {
			pFishAlpha = 0;
		}
		setAlpha(pFishAlpha);
	}

}
