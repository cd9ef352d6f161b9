/*
 * Plays sound effects, ambient sounds and one looping music track through the engine's managers,
 * gated by the app-wide sound setting. initialize must run first: it fetches the managers and the
 * app state, and until then every play method does nothing. createSound records each sound so that
 * stopAll can pause it, while createMusic keeps only the latest track. An exception from any play,
 * resume or pause call turns sounds off through the app state.
 */
package com.dranolia.dranolia;

import android.app.Activity;
import android.util.SparseArray;

import java.io.IOException;

import org.anddev.andengine.audio.music.Music;
import org.anddev.andengine.audio.music.MusicFactory;
import org.anddev.andengine.audio.music.MusicManager;
import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.audio.sound.SoundFactory;
import org.anddev.andengine.audio.sound.SoundManager;
import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.util.MathUtils;

public class SoundBank {
	private Activity mActivity;
	private MusicManager mMusicManager;
	private SoundManager mSoundManager;
	private long mLastSoundPlayedAt = 0;
	private float mSoundDensity = 1;
	private long mLastAmbientPlayedAt = 0;
	
	private ApplicationState mAppState;
	
	private SparseArray<Sound> mSounds = new SparseArray<Sound>();
	private Music mMusic = null;
	

	public void initialize(Activity pActivity, Engine pEngine){
		mActivity = pActivity;
		mSoundManager = pEngine.getSoundManager();
		mMusicManager = pEngine.getMusicManager();
		mAppState = ApplicationState.getInstance();
		// Back-dating by 5 s lets the first ambient sound play at once whenever the random 4 to 10
		// s gap drawn in playAmbient comes out under 5 s.
		mLastAmbientPlayedAt = System.currentTimeMillis() - 5000;
	}
	
	public Sound createSound(String pSound) throws IOException {
		Sound sound = SoundFactory.createSoundFromAsset(mSoundManager, mActivity, pSound);
		mSounds.put(mSounds.size(), sound);
		return sound;
	}
	
	public Music createMusic(String pMusic) throws IOException {
		mMusic = MusicFactory.createMusicFromAsset(mMusicManager, mActivity, pMusic);
		mMusic.setLooping(true);
		return mMusic;
	}
	
	public void play(Sound pSound) {
		if (mAppState != null) {
			try {
				if (mAppState.isSoundEnabled()) {
					updateSoundDensity();
					pSound.play();
					mLastSoundPlayedAt = System.currentTimeMillis();
				}
			} catch (Exception e) {
				mAppState.disableSounds();
			}
		}
	}
	
	/**
	 * Density rises when sounds come close together and falls when they are spaced out. playStep
	 * is the gap since the last sound in 300 ms units, floored at 0.1, and density is divided by
	 * it and kept within 0.01 to 100. A 30 ms gap multiplies density by 10, and a 600 ms gap
	 * halves it. On the first call the gap counts as 300 ms, which leaves density unchanged.
	 */
	public void updateSoundDensity() {
		if (mLastSoundPlayedAt == 0) {
			mLastSoundPlayedAt = System.currentTimeMillis() - 300;
		}
		float playStep = (System.currentTimeMillis() - mLastSoundPlayedAt) / 300f;
		if (playStep < 0.1f) {
			playStep = 0.1f;
		}
		mSoundDensity /= playStep;
		if (mSoundDensity < 0.01f) {
			mSoundDensity = 0.01f;
		}
		if (mSoundDensity > 100f) {
			mSoundDensity = 100f;
		}
	}
	
	public void playAmbient(Sound[] pAmbientSounds, int pAmbientSoundsCommon, boolean pAmbientSoundsGroup) {
		if (mAppState != null) {
			try {			
				if (mAppState.isSoundEnabled()) {
					updateSoundDensity();
					
					// play ambient sounds if we haven't played any
					// sounds in a while and it isn't too crowded
				
					if ((mSoundDensity <= 10) && (System.currentTimeMillis() - mLastAmbientPlayedAt > MathUtils.random(4000, 10000))) {
						int from = 0;
						int to = pAmbientSoundsCommon - 1;
						// Indices below pAmbientSoundsCommon hold common sounds. With grouping on,
						// a draw above 600 out of 0 to 700 (about one time in seven) picks from
						// the rest of the array instead.
						if (pAmbientSoundsGroup) {
							if (MathUtils.random(0, 700) > 600) {
								// play special sound
								from = pAmbientSoundsCommon;
								to = pAmbientSounds.length - 1;
							}
						} 
	
						Sound sound = pAmbientSounds[MathUtils.random(from, to)];
						// play() records the play time, so ambient sounds also count toward
						// crowding on later calls.
						sound.setVolume(MathUtils.random(0.6f, 0.8f));
						play(sound);
						mLastAmbientPlayedAt = System.currentTimeMillis();
					}
				}
			} catch (Exception e) {
				mAppState.disableSounds();
			}
		}
	}
	
	public void playMusic() {
		if (mAppState != null ) {
			try {
				if ((mMusic != null) && (mAppState.isSoundEnabled())) {
					mMusic.play();
				}
			} catch (Exception e) {
				mAppState.disableSounds();
			}
		}
	}
	
	public void resumeMusic() {
		if (mAppState != null) {
			try {
				if ((mMusic != null) && (mAppState.isSoundEnabled())) {
					mMusic.resume();
				}
			} catch (Exception e) {
				mAppState.disableSounds();
			}
		}
	}
	
	public void stopAll() {		
		if (mAppState != null) {
			try {
				if (mAppState.isSoundEnabled()) {
					for (int i = 0; i < mSounds.size(); i++) {
						mSounds.valueAt(i).pause();
					}
					if (mMusic != null) {
						mMusic.pause();
					}
				}
			} catch (Exception e) {
				mAppState.disableSounds();
			}
		}
	}	
}
