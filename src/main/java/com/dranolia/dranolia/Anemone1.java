/*
 * Anemone variant whose bite makes it close at once instead of pausing harmlessly.
 */
package com.dranolia.dranolia;

import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

public class Anemone1 extends Anemone {

	public Anemone1(int pAnemoneID, float pX, float pY, TiledTextureRegion pTextureRegion) {
		super(pAnemoneID, pX, pY, pTextureRegion);
		mTouchHide = true;
	}

}
