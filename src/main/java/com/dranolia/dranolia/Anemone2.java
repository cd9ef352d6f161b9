/*
 * Anemone variant that stays open after biting, harmless for 500 ms, instead of closing.
 */
package com.dranolia.dranolia;

import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

public class Anemone2 extends Anemone {

	public Anemone2(int pAnemoneID, float pX, float pY, TiledTextureRegion pTextureRegion) {
		super(pAnemoneID, pX, pY, pTextureRegion);
		mTouchHide = false;
	}
}
