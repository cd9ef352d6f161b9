/*
 * Hands out the wrapped sounds one per call in array order, then returns null once all are used.
 */
package com.dranolia.dranolia;

import org.anddev.andengine.audio.sound.Sound;

public class SoundArray {
	private Sound[] mSounds;
	private int mNextSound = 0;
	
	public SoundArray(Sound[] pSounds) {
		mSounds = pSounds;
	}
	
	public Sound getNextSound() {
		if (mNextSound < mSounds.length) {
			return mSounds[mNextSound++];
		}
		return null;
	}
}
