/*
 * A pop-up text that grows and fades over a fixed lifetime, then flags itself for removal.
 * initialize() resets it for reuse and works out per-tick scale and alpha steps. update() is then
 * expected once every 50 ms, advancing an internal clock by 50 per call.
 */
package com.dranolia.dranolia;

import org.anddev.andengine.entity.text.ChangeableText;
import org.anddev.andengine.opengl.font.Font;

public class TextPop extends ChangeableText {

	private static final String TAG = "MMA";
	/**
	 * Milliseconds of simulated life; update adds 50 per call.
	 */
	private int mTimeElapsed = 0;
	public boolean isRemoved = false;
	public boolean toBeRemoved = false;
	private float myScale = 1f;
	private float myScaleDelta = 0.1f;
	private float myAlpha = 1f;
	private float myAlphaDelta = 0.3f;
	private boolean mChangeAlpha = true;
	private int mTimeLimit = 300;

	public TextPop(final float pX, final float pY,final Font pFont,final String pText,final int pCapacity) {
		super(pX, pY, pFont, pText, pCapacity);
	}

	public void update(){
		myScale = myScale + myScaleDelta;
    	setScale(myScale);
    	// Fading starts only once 150 ms have passed. With a 300 ms limit, alpha drops on three of
    	// the six ticks, ending near 0.5.
    	if(mTimeElapsed >= 150 && mChangeAlpha) {
    		myAlpha = myAlpha - myAlphaDelta;
        	setAlpha(myAlpha);
    	}
    	mTimeElapsed+=50;
    	// toBeRemoved is only a flag; the owner has to act on it.
    	if(mTimeElapsed >= mTimeLimit) {
    		toBeRemoved = true;
    	}
	}
	
	public void initialize(float pX, float pY, String pText, float pR, float pG, float pB, float pScaleFrom, float pScaleTo, boolean pChangeAlpha) {
		// This overload always uses a 300 ms lifetime.
		initialize(pX, pY, pText, pScaleFrom, pScaleTo, 300, pChangeAlpha);
		setColor(pR, pG, pB);
	}
	
	public void initialize(float pX, float pY, String pText, float pScaleFrom, float pScaleTo, int pTimeLimit, boolean pChangeAlpha) {
		mTimeLimit = pTimeLimit;
		mChangeAlpha = pChangeAlpha;
		myScale = pScaleFrom;
		// The lifetime is split into 50 ms ticks. For scale 1→1.6 over 300 ms, there are 6 ticks,
		// giving a step of 0.6/6 = 0.1 and an alpha step of 1/6.
		myScaleDelta = (pScaleTo - pScaleFrom) / (pTimeLimit / 50f);
		myAlphaDelta = 1f / (pTimeLimit / 50f);
		setPosition(pX, pY);
		setText(pText);
		// The displayed scale is reset to 1, not pScaleFrom. The first update then applies
		// pScaleFrom plus one step.
		setScale(1f);
		setAlpha(1f);
		isRemoved = false;
		toBeRemoved = false;
		mTimeElapsed = 0;
		myAlpha = 1f;
	}
}
