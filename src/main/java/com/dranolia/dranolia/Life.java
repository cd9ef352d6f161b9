/*
 * Life-bar entity that turns a life value from 0 to 100 into a width for its LifeSprite.
 */
package com.dranolia.dranolia;

import org.anddev.andengine.entity.Entity;

public class Life extends Entity {
	
	private LifeSprite mLifeSprite;
	private int previousLife = 100;
	
	public Life(float pX, float pY) {
		super(pX, pY);
	}
	
	public void updateLife(int pLifeCount) {
		// previousLife starts at 100, so a first call with 100 does nothing. Any other value needs
		// setLifeSprite to have been called first.
		if (previousLife == pLifeCount) {
			return;
		}
		
		previousLife = pLifeCount;
		
		// Examples: life 75 gives 128 − 96 = 32, life 100 gives 0 and life 0 gives 128. Values
		// outside 0–100 are clamped below.
		int newWidth = (int)(128f - (((float)pLifeCount * 128f) / 100f));
		if (newWidth < 0) {
			newWidth = 0;
		}
		if (newWidth > 128) {
			newWidth = 128;
		}
		mLifeSprite.setTargetWidth(newWidth);
	}
	
	public void setLifeSprite(LifeSprite pLifeSprite) {
		this.mLifeSprite = pLifeSprite;
	}

}
