/*
 * Holds process-wide game state in a lazily created singleton. This covers user settings mirrored
 * in a SharedPreferences file named MMA, per-level progress lookups, pause timing and public
 * session fields. loadPreferences must run before any setter or level query, since those use the
 * preferences object it opens. Each setter updates its field and commits the new value at once.
 * removeInstance drops the instance, so the next getInstance starts again from the defaults.
 */
package com.dranolia.dranolia;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

public class ApplicationState {
	private SharedPreferences mPreferences;
	
	/**
	 * Created on the first getInstance call; both static methods lock on the class.
	 */
	private static ApplicationState singletonInstance = null;
	
	/* state variables */
	private boolean mIsSoundEnabled = true;
	/**
	 * Set only by disableSounds and never cleared, so switchSound can no longer turn sound back on
	 * for this instance.
	 */
	private boolean mSoundsCrashed = false;
	private boolean mIsVibrationEnabled = true;
	private boolean mIsVibrationEnabledWalls = false;
	private boolean mIsFacebookLiked = true;
	private boolean mIsMarketRated = true;
	private boolean mShowedInitialHelp = false;
	private boolean mIsBackbuttonEnabled = true;
	private boolean mIsGamePaused = false;
	
	private long mPauseStart = 0;
	private long mPauseLength = 0;
	private int  mPauseID = 0;

	/* currently active variables */
	public int activeGroup = 1;
	/**
	 * Public, mutable session values shared through the singleton.
	 */
	public int activeLevel = 1;
	public int activeLevelBackground = -1;
	public int activeLevelOverlay     = -1;
	public boolean iceMode = false;
	
	public float gravityX = 0;
	public float gravityY = 0;
		
	public boolean adsFailed = true;
	public boolean adsClicked = false;
	
	public boolean gameWon = false;
	
	public int time  = 0;
	public int life  = 0;
	public int score = 0;

	private ApplicationState() {

	}

	/*
	 * get singleton instance of MMA application
	 */
	public static synchronized ApplicationState getInstance() {
		if (singletonInstance == null) {
			singletonInstance = new ApplicationState();
		}

		return singletonInstance;
	}
	
	public static synchronized void removeInstance() {
		singletonInstance = null;
	}
	
	/**
	 * Keys that are absent fall back to the defaults given here, which are false for
	 * facebook.liked and market.rated even though the field initialisers say true; the pause flag
	 * is cleared on every load.
	 */
	public void loadPreferences(Context pContext) {
		mPreferences = pContext.getSharedPreferences("MMA", 
				Context.MODE_PRIVATE);
		
		mIsSoundEnabled = mPreferences.getBoolean("sound.enabled", true);
		mIsVibrationEnabled = mPreferences.getBoolean("vibration.enabled", true);
		mIsVibrationEnabledWalls = mPreferences.getBoolean("vibration.enabled.walls", false);
		mIsFacebookLiked = mPreferences.getBoolean("facebook.liked",false);
		mIsMarketRated = mPreferences.getBoolean("market.rated",false);
		mShowedInitialHelp = mPreferences.getBoolean("help.initial",false);
		mIsBackbuttonEnabled = mPreferences.getBoolean("backbutton.enabled",true);
		mIsGamePaused = false;
	}

	public SharedPreferences getPreferences() {
		return mPreferences;
	}
	
	public boolean isFacebookLiked() {
		return mIsFacebookLiked;
	} 
	
	public void setFacebookLiked() {
		mIsFacebookLiked = true;
		mPreferences.edit().putBoolean("facebook.liked", 
			mIsFacebookLiked).commit();
	}
	
	public boolean isMarketRated() {
		return mIsMarketRated;
	}
	
	public void setMarketRated() {
		mIsMarketRated = true;
		mPreferences.edit().putBoolean("market.rated", 
				mIsMarketRated).commit();
	}
	
	public boolean showedInitialHelp() {
		return mShowedInitialHelp;
	}
	
	public void setShowedInitialHelp() {
		mShowedInitialHelp = true;
		mPreferences.edit().putBoolean("help.initial", 
				mShowedInitialHelp).commit();
	}
	
	public boolean isSoundEnabled() {
		return mIsSoundEnabled;
	}

	public void switchSound() {
		// Toggles sound, except that after disableSounds it always writes false.
		mIsSoundEnabled = (mIsSoundEnabled || mSoundsCrashed) ? false : true;
	
		mPreferences.edit().putBoolean("sound.enabled", 
				mIsSoundEnabled).commit();
	}

	public void disableSounds() {
		mSoundsCrashed = true;
		mIsSoundEnabled = false;
		
		mPreferences.edit().putBoolean("sound.enabled", 
				mIsSoundEnabled).commit();
	}

	/*
	 * should fish be vibrating when bouncing to walls
	 */
	public boolean isWallVibrationEnabled() {
		return mIsVibrationEnabledWalls;
	}
	
	public boolean isVibrationEnabled() {
		return mIsVibrationEnabled;
	}

	public void switchVibration() {
		mIsVibrationEnabled = mIsVibrationEnabled ? false : true;
	
		mPreferences.edit().putBoolean("vibration.enabled", 
				mIsVibrationEnabled).commit();
	}
	
	public boolean isBackbuttonEnabled() {
		return mIsBackbuttonEnabled;
	}
	
	/* the stored lock state is read but levels are never reported as locked */
	public boolean levelLocked(int pGroup, int pLevel) {
		mPreferences.getBoolean(String.format("%s.%02d.%02d", "level.locked", pGroup, pLevel), true);
		return false;
	}

	public int levelStars(int pGroup, int pLevel) {
		// Keys are zero-padded: group 3, level 7 reads level.stars.03.07, and a missing entry
		// gives 0.
		return mPreferences.getInt(String.format("%s.%02d.%02d", "level.stars", pGroup, pLevel),0);
	}
	
	public int levelHighScore(int pGroup, int pLevel) {
		return mPreferences.getInt(String.format("%s.%02d.%02d", "level.highscore", pGroup, pLevel),0);
	}
	
	public int levelFailedCount(int pGroup, int pLevel) {
		return mPreferences.getInt(String.format("%s.%02d.%02d", "level.failedcount", pGroup, pLevel),0);
	}
	
	public int groupLevelsDone(int pGroup) {
		// The key depends on the group only, for example group.levelsdone.03.
		return mPreferences.getInt(String.format("%s.%02d", "group.levelsdone", pGroup),0);
	}

	/*
	 * pause handling
	 */
	public boolean isGamePaused() {
		return mIsGamePaused;
	}
	
	public void pauseGame() {
		mIsGamePaused = true;
		// Each pause gets a new ID so callers can tell one pause from the next; the length stays 0
		// until unpauseGame measures it.
		mPauseStart = System.currentTimeMillis();
		mPauseLength = 0;
		mPauseID++;
	}
	
	public void resetPause() {
		mIsGamePaused = false;
		// Clears the pause without measuring its length and keeps the current ID.
		mPauseStart = 0;
		mPauseLength = 0;
	}
	
	public void unpauseGame() {
		mIsGamePaused = false;
		// Wall-clock length of the last pause in milliseconds.
		mPauseLength = System.currentTimeMillis() - mPauseStart;
	}
	
	public long getPauseLength() {
		return mPauseLength;
	}
	
	public int getPauseID() {
		return mPauseID;
	}
	
	/* our game update handler */
	public GameUpdateHandlers gameUpdateHandlers = GameUpdateHandlers.getInstance();

	/* resource stores */
	public SparseArray<String> fishSkins;
	public SparseArray<String> fishSpecialTextures;
}
