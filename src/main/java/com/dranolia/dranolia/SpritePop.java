/*
 * A sprite that grows and fades over six update calls and then flags itself for its owner to
 * recycle; initialize resets every field so a pooled instance can be reused.
 */
package com.dranolia.dranolia;

import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

public class SpritePop extends AnimatedSprite {
	
	private static final String TAG = "MMA";
	private int mTimeElapsed = 0;
	public boolean isRemoved = false;
	public boolean toBeRemoved = false;
	private float myScale = 1.0f, myAlpha = 1.0f, myRotation = 0;
	
	public SpritePop(float pX, float pY, TiledTextureRegion pTexture) {
		super(pX, pY, pTexture);
		
	}
	
	public void update() {
		// update our scale
		myScale += 0.1f;
		setScale(myScale);
		
		// Fading starts on the fourth call, so alpha goes 0.7, 0.4, 0.1 while scale gains 0.1 per
		// call. The sixth call brings elapsed time to 300 and sets toBeRemoved.
		if (mTimeElapsed >= 150) {
			// start to fade
			myAlpha -= 0.3f;
			setAlpha(myAlpha);
		}
		mTimeElapsed += 50;
		if (mTimeElapsed >= 300) {
			// set the flag to get rid of it
			toBeRemoved = true;
		}		
	}
	
	public void initialize(float pX, float pY, float pRotation, float pScale) {
		toBeRemoved = isRemoved = false;
		mTimeElapsed = 0;
		myScale = pScale;
		myRotation = pRotation;
		myAlpha = 1.0f;
		this.setPosition(pX, pY);
		setScale(pScale);
		setRotation(pRotation);
		setAlpha(1.0f);
	}
}
