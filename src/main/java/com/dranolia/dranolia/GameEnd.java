/*
 * Runs the screen shown after a level ends. It first shows only the background and a "Loading..."
 * caption. A short timer then loads the remaining textures and sounds, builds the summary panel
 * and saves the level's progress to shared preferences. On a win, it counts the remaining life and
 * time into the score tick by tick, fills up to three stars and may show a high-score badge; on a
 * loss it shows a try-again message. Touches and the back key lead to a replay, the next level,
 * the level list or a help overlay. All level data comes from the shared ApplicationState
 * instance, and the callback order is onLoadEngine, onLoadResources, onLoadScene, onLoadComplete,
 * then loadAndStart.
 */
package com.dranolia.dranolia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.opengl.GLES20;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.audio.sound.SoundFactory;
import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.engine.options.resolutionpolicy.RatioResolutionPolicy;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.LoopEntityModifier;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.text.ChangeableText;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.font.FontFactory;
import org.anddev.andengine.opengl.texture.Texture;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TextureRegionFactory;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.opengl.view.RenderSurfaceView;
import org.anddev.andengine.ui.activity.BaseGameActivity;
import org.anddev.andengine.util.HorizontalAlign;
import org.anddev.andengine.util.modifier.IModifier;
import org.anddev.andengine.util.modifier.LoopModifier;

/**
 * Registered as the area touch listener in loadScene2, so every tap on a registered sprite reaches
 * onAreaTouched. Touches that hit no area go to onSceneTouchEvent, which ignores them.
 */
public class GameEnd extends BaseGameActivity implements Scene.IOnSceneTouchListener, Scene.IOnAreaTouchListener {
	// ===========================================================
	// Fields
	// ===========================================================
	private Tracker mTracker;

	private Camera mCamera;
	/**
	 * Holds the shared game state, read for the group, level, score, life, time and win flag.
	 * loadAndStart and the Next handler also change it or the preferences behind it.
	 */
	private ApplicationState mAppState;

	private Texture mTexture;
	private TextureRegion mBackgroundTextureRegion;
	private Texture mBackgroundTexture;
	private TextureRegion mHelpTextureRegion;
	private Texture mHelpTexture;
	private Font mFont;
	private Texture mFontTexture;
	private TextureRegion mLifeRegion;
	private TextureRegion mLifeSpacerRegion;
	private TextureRegion mDeathRegion;
	private Text mRemainingTimeText;
	private Sound mClickSound;
	private Sound mCoinSound;
	private SoundBank mSounds;
	/**
	 * Counts countdown ticks so that the coin sound plays only on every third tick instead of on
	 * all 50 ticks per second.
	 */
	private int mCoinSoundCounter;

	private TiledTextureRegion mButtonHelpTextureRegion;
	private TiledTextureRegion mButtonExitTextureRegion;
	private TiledTextureRegion mSummaryBackgroundRegion;
	private TiledTextureRegion mHighScoreTextureRegion;
	private TiledTextureRegion mSnowflakeTextureRegion;
	private TiledTextureRegion mStarTextureRegion;
	private TiledTextureRegion mStarEmptyTextureRegion;
	private Texture mLifeTexture;
	private TiledTextureRegion mButtonReplayTextureRegion;
	private TiledTextureRegion mButtonNextTextureRegion;
	private TiledTextureRegion mButtonLevelsTextureRegion;
	private TiledTextureRegion mLevelStatusTextureRegion;

	private Scene mMainScene;
	private AnimatedSprite mButtonExit;
	private AnimatedSprite mButtonHelp;
	private Sprite mHelp;
	private ChangeableText mTxtLoading;
	private ChangeableText mTxtLoadingShadow;

	private AnimatedSprite mButtonReplay;
	private AnimatedSprite mButtonNext;
	private AnimatedSprite mButtonLevels;
	private AnimatedSprite mLevelStatus;

	private Entity mLevelSummary;
	private AnimatedSprite mLevelSummaryBackground;
	private ChangeableText mScore;
	private ChangeableText mTime;
	private AnimatedSprite mHighScore;

	private SnowGenerator mSnowGenerator;

	/**
	 * True while the help image covers the summary. switchHelpOn and switchHelpOff test it so that
	 * touch areas are never registered or unregistered twice.
	 */
	private boolean mIsHelpVisible = false;
	private boolean mHighScoreVisible = false;

	/**
	 * Number of stars filled so far during the countdown, from 0 to 3. After each increment it is
	 * used as the key into mStars and mStarsEmpty.
	 */
	private int mStarCount = 0;
	/**
	 * mCountScore is the score shown while counting. mCountLife and mCountTime are the life and
	 * time units not yet counted, and each tick lowers one of them to zero.
	 */
	private int mCountScore = 0;
	private int mCountLife = 0;
	private int mCountTime = 0;
	/**
	 * Per-unit bonuses that grow each tick: life adds 1, 2, 3 and so on, and time adds 5, 10, 15
	 * and so on. Their running sums equal the triangular formulas in getNewScore.
	 */
	private int mScoreLife = 0;
	private int mScoreTime = 0;
	private Life mLife;
	/**
	 * Track which countdown phase is showing. The life phase starts on, the first time tick
	 * switches to the time phase, and clearing both makes the final branch run only once.
	 */
	private boolean mScoreSwitchedLifeOn = false;
	private boolean mScoreSwitchedTimeOn = false;
	private Sprite mDeathSprite;
	private LifeSprite mLifeSprite;
	/**
	 * Counts time ticks since the last star was awarded. Every 20 time units fill one more star,
	 * which matches stars = time / 20 in loadAndStart.
	 */
	private int mStarCountTime;
	/**
	 * Keyed 1 to 3, not 0 to 2, so the star count after its increment indexes them directly. Each
	 * filled star sits on the same spot as its empty twin.
	 */
	private SparseArray<AnimatedSprite> mStars = new SparseArray<AnimatedSprite>();
	private SparseArray<AnimatedSprite> mStarsEmpty = new SparseArray<AnimatedSprite>();

	/**
	 * Copied from the app state in loadResources2, before loadAndStart writes the new results.
	 * Comparisons against these fields therefore always use the values from before this play.
	 */
	private int mLevelPreviousStars = 0;
	private int mLevelPreviousHighScore = 0;
	private int mLevelPreviousFailedCount = 0;
	/**
	 * Set to true in loadResources2, so Next is shown and touchable after both wins and losses.
	 * loadScene2 and the help toggles read it before they register or unregister mButtonNext.
	 */
	private boolean mShowButtonNext = false;

	// ===========================================================
	// Constructors
	// ===========================================================

	public GameEnd() {
		// Created here so that the pause, back and exit handlers, which call stopAll, have an
		// object even before loadResources2 has initialized it with the engine.
		mSounds = new SoundBank();
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public Engine onLoadEngine() {

		// Preferences are loaded first because onLoadResources needs the active group to pick the
		// background.
		mAppState = ApplicationState.getInstance();
		mAppState.loadPreferences(this);

		// The scene is laid out in a fixed 1024x600 space. RatioResolutionPolicy scales that space
		// to the screen while keeping its aspect ratio, so every hard-coded position in this class
		// is in these units.
		this.mCamera = new Camera(0, 0, 1024, 600);
		EngineOptions engineOptions = new EngineOptions(true,
				EngineOptions.ScreenOrientation.LANDSCAPE, new RatioResolutionPolicy(1024,
						600), this.mCamera);
		// Touch callbacks run on the engine's update thread, the same thread as the timer
		// callbacks. This lets onAreaTouched and the countdown change scene entities without
		// locking.
		engineOptions.getTouchOptions().setRunOnUpdateThread(true);
		engineOptions.setNeedsSound(true);
		engineOptions.setNeedsMusic(true);
		return new Engine(engineOptions);
	}

	/**
	 * Loads only what the loading screen needs: the background for the active group, for example
	 * "backgrounds/group_03.jpg" for group 3, and the font. Everything else waits for
	 * loadResources2.
	 */
	@Override
	public void onLoadResources() {

		MyApplication application = (MyApplication)getApplication();
		// Get the tracker object and store it
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("GameEnd");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// 1. step: loading textures

		TextureRegionFactory.setAssetBasePath("gfx/");

		// A 1024x1024 texture holds the background image, which is placed at its top-left corner.
		mBackgroundTexture = new Texture(1024, 1024, TextureOptions.DEFAULT);
		mBackgroundTextureRegion = TextureRegionFactory.createFromAsset(
				mBackgroundTexture, this, String.format("backgrounds/group_%02d.jpg", mAppState.activeGroup), 0, 0);

		mEngine.getTextureManager().loadTexture(mBackgroundTexture);

		// The font is rendered at size 108 in white. Texts tint or scale it, for example the black
		// shadow or the 0.3 scale of "Remaining Time".
		FontFactory.setAssetBasePath("fonts/");
		mFontTexture = new Texture(512, 512,
				TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		mFont = FontFactory.createFromAsset(this.mFontTexture, this, "FuguA.otf", 108, true, Color.WHITE);
		mEngine.getTextureManager().loadTexture(mFontTexture);
		mEngine.getFontManager().loadFonts(mFont);

		mEngine.getTextureManager().loadTexture(mFontTexture);
	}

	/**
	 * The second loading phase, started by loadAndStart once the loading screen is up. It fills
	 * one 512x512 texture with the menu images at fixed pixel offsets, so a larger image or a
	 * changed offset can overlap its neighbour in that texture. It also loads the help and life
	 * textures and the two sounds.
	 */
	public void loadResources2() {

		// Reads the stored stars, high score and failure count for this level before loadAndStart
		// overwrites them.
		mLevelPreviousStars = mAppState.levelStars(mAppState.activeGroup, mAppState.activeLevel);
		mLevelPreviousHighScore = mAppState.levelHighScore(mAppState.activeGroup, mAppState.activeLevel);
		mLevelPreviousFailedCount = mAppState.levelFailedCount(mAppState.activeGroup, mAppState.activeLevel);
		mShowButtonNext = true;

		TextureRegionFactory.setAssetBasePath("gfx/");

		mTexture = new Texture(512, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);

		mButtonHelpTextureRegion = TextureRegionFactory.createTiledFromAsset(
				mTexture, this, "menu/button_help.png", 128, 276, 1, 1);

		mButtonExitTextureRegion = TextureRegionFactory.createTiledFromAsset(
				mTexture, this, "menu/button_exit.png", 192, 276, 1, 1);

		mSummaryBackgroundRegion = TextureRegionFactory.createTiledFromAsset(
				this.mTexture, this, "menu/menu_background.png", 0, 130, 1, 1);

		mHighScoreTextureRegion = TextureRegionFactory.createTiledFromAsset(
				this.mTexture, this, "menu/highscore.png", 257, 130, 1, 1);

		mSnowflakeTextureRegion = TextureRegionFactory.createTiledFromAsset(
				this.mTexture, this, "game/snowflake.png", 0, 276, 1, 1);

		mStarTextureRegion = TextureRegionFactory.createTiledFromAsset(
				this.mTexture, this, "game/star.png", 65, 0, 2, 1);

		mStarEmptyTextureRegion = TextureRegionFactory.createTiledFromAsset(
				this.mTexture, this, "menu/star_empty.png", 130, 0, 1, 1);

		mButtonReplayTextureRegion = TextureRegionFactory.createTiledFromAsset(
				this.mTexture, this, "menu/button_replay.png", 195, 0, 1, 1);

		mButtonNextTextureRegion = TextureRegionFactory.createTiledFromAsset(
				this.mTexture, this, "menu/button_next.png", 260, 0, 1, 1);

		mButtonLevelsTextureRegion = TextureRegionFactory.createTiledFromAsset(
				this.mTexture, this, "menu/button_levels.png", 325, 0, 1, 1);

		// Chooses "menu/level_completed.png" or "menu/level_failed.png" from the win flag. Both
		// share one slot in the texture.
		mLevelStatusTextureRegion = TextureRegionFactory.createTiledFromAsset(
				this.mTexture, this, String.format("menu/level_%s.png", 
						mAppState.gameWon?"completed":"failed"), 0, 65, 1, 1);

		mEngine.getTextureManager().loadTexture(mTexture);

		// 2. loading the help texture textures

		mHelpTexture = new Texture(512, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		mHelpTextureRegion = TextureRegionFactory.createFromAsset(
				mHelpTexture, this, "menu/help.png", 0, 0);
		mEngine.getTextureManager().loadTexture(mHelpTexture);

		// Life, life-spacer and death images share a 256x256 texture in three 128-pixel quadrants.
		mLifeTexture = new Texture(256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		mLifeRegion = TextureRegionFactory.createFromAsset(mLifeTexture, this,
				"game/player_life.png", 0, 0);
		mLifeSpacerRegion = TextureRegionFactory.createFromAsset(mLifeTexture, this,
				"game/player_lifespacer.png", 128, 0);
		mDeathRegion = TextureRegionFactory.createFromAsset(mLifeTexture, this,
				"game/player_death.png", 0, 128);
		mEngine.getTextureManager().loadTexture(mLifeTexture);

		// 3. loading the sounds

		mSounds.initialize(this, mEngine);
		SoundFactory.setAssetBasePath("sfx/");
		// If either sound fails to load, sounds are switched off in the app state and the screen
		// keeps working without them.
		try {
			mClickSound = mSounds.createSound("click.ogg");
			mCoinSound = mSounds.createSound("coin.ogg");
			
			// Play the coin sound quieter
			mCoinSound.setVolume(0.2f);
		} catch (final IOException e) {
			mAppState.disableSounds();
			Log.d("MMA", "Sounds loading crashed, sounds disabled.");
		}
	}

	/**
	 * Builds only the background and the centered "Loading..." caption, so that something is on
	 * screen while loadAndStart does the slow work.
	 */
	@Override
	public Scene onLoadScene() {

		// 1. Creating the scene
		mMainScene = new Scene(1);
		mMainScene.setBackgroundEnabled(false);

		// 2. Adding the background
		Sprite background = new Sprite(0, 0, mBackgroundTextureRegion);
		// A scale center of 0,0 makes scaling grow toward the right and down from the given
		// position. The centering sums below rely on that.
		background.setScaleCenter(0, 0);
		mMainScene.attachChild(background);

		// 3. loading information
		this.mTxtLoadingShadow = new ChangeableText(0, 0, mFont, "Loading...");
		this.mTxtLoadingShadow.setScale(1.5f);
		this.mTxtLoadingShadow.setScaleCenter(0, 0);

		// Centers the 1.5x caption: x = (1024 - scaled width) / 2, y = (600 - scaled height) / 2 +
		// 20. The shadow is 5 px right and down and is attached first, so it is drawn beneath the
		// white caption.
		this.mTxtLoadingShadow.setPosition((1024 - this.mTxtLoadingShadow
				.getWidthScaled()) / 2 + 5, (600 - this.mTxtLoadingShadow
						.getHeightScaled()) / 2 + 5 + 20);
		this.mTxtLoadingShadow.setBlendFunction(GLES20.GL_SRC_ALPHA,
				GLES20.GL_ONE_MINUS_SRC_ALPHA);
		this.mTxtLoadingShadow.setColor(0.0f, 0.0f, 0.0f);
		mMainScene.attachChild(this.mTxtLoadingShadow);

		this.mTxtLoading = new ChangeableText(0, 0, mFont, "Loading...");
		this.mTxtLoading.setScale(1.5f);
		this.mTxtLoading.setScaleCenter(0, 0);

		this.mTxtLoading.setPosition((1024 - this.mTxtLoading
				.getWidthScaled()) / 2, (600 - this.mTxtLoading
						.getHeightScaled()) / 2 + 20);
		this.mTxtLoading.setBlendFunction(GLES20.GL_SRC_ALPHA,
				GLES20.GL_ONE_MINUS_SRC_ALPHA);
		mMainScene.attachChild(this.mTxtLoading);

		return this.mMainScene;
	}

	/**
	 * Builds the rest of the scene in a fixed order: help and exit buttons, the hidden help image,
	 * then the summary panel with its contents and side buttons, and finally the snow and the
	 * touch listeners. It must run after loadResources2, whose regions and flags it uses.
	 */
	public void loadScene2() {

		// 1. Help button
		mButtonHelp = new AnimatedSprite(0, 0, this.mButtonHelpTextureRegion);
		mButtonHelp.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		mButtonHelp.setScaleCenter(0,0);
		mButtonHelp.setScale(1.5f);
		mMainScene.attachChild(mButtonHelp);
		// Pins the help button 64 px from the right and 16 px from the bottom, using its 1.5x
		// size.
		mButtonHelp.setPosition(1024 - mButtonHelp.getWidthScaled() - 64,
				600 - mButtonHelp.getHeightScaled() - 16);
		mMainScene.registerTouchArea(mButtonHelp);

		// 2. Exit button
		mButtonExit = new AnimatedSprite(0, 0,
				this.mButtonExitTextureRegion);
		mButtonExit.setBlendFunction(GLES20.GL_SRC_ALPHA,
				GLES20.GL_ONE_MINUS_SRC_ALPHA);
		mButtonExit.setScaleCenter(0, 0);
		mButtonExit.setScale(1.5f);
		mMainScene.attachChild(mButtonExit);
		mButtonExit.setPosition(64,
				600 - mButtonExit.getHeightScaled() - 16);
		mMainScene.registerTouchArea(mButtonExit);

		// 3. Help screen
		mHelp = new Sprite(128, 16, mHelpTextureRegion);
		mHelp.setVisible(false);
		mHelp.setScaleCenter(0, 0);
		mHelp.setScale(1.5f);
		mHelp.setBlendFunction(GLES20.GL_SRC_ALPHA,
				GLES20.GL_ONE_MINUS_SRC_ALPHA);
		mMainScene.attachChild(mHelp);

		// 4. Level summary
		mLevelSummary = new Entity();
		// A plain entity that groups the panel background, texts, stars and buttons. The help
		// toggle can then hide or show them all at once, and one setPosition at the end moves them
		// together.
		mLevelSummary.setVisible(true);

		// 4a. Level summary background
		mLevelSummaryBackground = new AnimatedSprite(0, 0, mSummaryBackgroundRegion);
		mLevelSummaryBackground.setVisible(true);
		mLevelSummaryBackground.setScaleCenter(0, 0);
		// The panel's scaled width is used below for centering the texts and stars and for placing
		// the buttons to its right.
		mLevelSummaryBackground.setScale(3.0f, 3.5f);
		mLevelSummaryBackground.setBlendFunction(GLES20.GL_SRC_ALPHA,
				GLES20.GL_ONE_MINUS_SRC_ALPHA);
		mLevelSummary.attachChild(mLevelSummaryBackground);
		// The panel itself is a touch target: tapping it replays after a loss and goes to the next
		// level after a win.
		mMainScene.registerTouchArea(mLevelSummaryBackground);

		// 4b. Level status
		mLevelStatus = new AnimatedSprite(0, 0, this.mLevelStatusTextureRegion);
		mLevelStatus.setVisible(false);
		// Scale is set to 1.0 before the scale center is read, so the center is half the unscaled
		// size and the bounce animation stays centered. The scale of 2.0 is applied afterwards.
		mLevelStatus.setScale(1.0f);
		mLevelStatus.setScaleCenter(
				mLevelStatus.getWidthScaled()/2,
				mLevelStatus.getHeightScaled()/2);
		mLevelStatus.setBlendFunction(GLES20.GL_SRC_ALPHA,
				GLES20.GL_ONE_MINUS_SRC_ALPHA);
		mLevelSummary.attachChild(mLevelStatus);
		mLevelStatus.setScale(2.0f);
		// The status image sits higher (y 64) on a win, leaving room below it for the score, the
		// life or time row and the stars.
		mLevelStatus.setPosition(
				(mLevelSummaryBackground.getWidthScaled()-
						mLevelStatus.getWidthScaled()/2)/2,
						mAppState.gameWon?64:128);

		// 4c. Game summary
		mStarCount = 0;
		mStarCountTime = 0;

		// Only a win builds the score, life, time, star and high-score entities. The countdown
		// code uses them without null checks, so it must only run when gameWon is true.
		if (mAppState.gameWon) {

			// A ChangeableText holds at most the number of characters given at creation, here six.
			mScore = new ChangeableText(0, 0, mFont, "01234",
					HorizontalAlign.LEFT, 6);
			mScore.setText("56789");
			mScore.setText("" + mAppState.score);
			mScore.setScaleCenter(mScore.getWidth()/2,
					mScore.getHeight()/2);
			mScore.setScale(1.5f);
			mLevelSummary.attachChild(mScore);
			// Centers the score over the panel and shifts it 64 px right. The countdown repeats
			// this after each text change because the width grows with the number of digits.
			mScore.setPosition(
					(mLevelSummaryBackground.getWidthScaled() - mScore.getWidthScaled())/2 + 64,
					168);

			// Shows the remaining life at the start of the countdown. The countdown lowers it one
			// unit per tick through updateLife.
			mLife = new Life(64, 168+16);
			mDeathSprite = new Sprite(0, 0, mDeathRegion);
			mLifeSprite = new LifeSprite(0, 0, mLifeRegion);
			mLife.attachChild(mDeathSprite);
			mLife.attachChild(mLifeSprite);
			mLife.setLifeSprite(mLifeSprite);
			mLife.setVisible(false);
			mLife.updateLife(mAppState.life);
			mLevelSummary.attachChild(mLife);

			mRemainingTimeText = new Text(0, 0, mFont, "Remaining Time", HorizontalAlign.CENTER);
			mRemainingTimeText.setScaleCenter(0, 0);
			mRemainingTimeText.setScale(0.3f);
			mLevelSummary.attachChild(mRemainingTimeText);
			mRemainingTimeText.setPosition(
					48,
					168+16);
			mRemainingTimeText.setVisible(false);

			// Shows time as minutes and seconds, which fits the six-character limit for values
			// under 6000 seconds. It stays hidden until the countdown reaches the time phase.
			mTime = new ChangeableText(0, 0, mFont, "012345",
					HorizontalAlign.LEFT, 6);
			mTime.setText("6789:");
			mTime.setText(showTime(mAppState.time));
			mTime.setScaleCenter(0, 0);
			mTime.setScale(1.0f);
			mLevelSummary.attachChild(mTime);
			mTime.setPosition(48,168+16);
			mTime.setVisible(false);

			// Places three star slots 112 px apart around the panel center: x = W/2 - 136, W/2 -
			// 24 and W/2 + 88 for scaled panel width W. Each slot gets a hidden filled star and a
			// visible empty one at the same spot.
			for (int i=0; i<3; i++) {

				AnimatedSprite star = new AnimatedSprite(0, 0,
						this.mStarTextureRegion);
				star.setScaleCenter(32,32);
				star.setScale(2.0f);
				star.setRotationCenter(32, 32);
				star.setRotation(15);
				star.setBlendFunction(GLES20.GL_SRC_ALPHA,
						GLES20.GL_ONE_MINUS_SRC_ALPHA);
				mLevelSummary.attachChild(star);
				star.setPosition(
						mLevelSummaryBackground.getWidthScaled()/2 - 168 + i*112 +32,
						330);
				star.setVisible(false);

				mStars.put(i + 1, star);

				AnimatedSprite starEmpty = new AnimatedSprite(0, 0,
						this.mStarEmptyTextureRegion);
				starEmpty.setScaleCenter(32,32);
				starEmpty.setScale(2.0f);
				starEmpty.setRotationCenter(32, 32);
				starEmpty.setRotation(15);
				starEmpty.setBlendFunction(GLES20.GL_SRC_ALPHA,
						GLES20.GL_ONE_MINUS_SRC_ALPHA);
				mLevelSummary.attachChild(starEmpty);
				starEmpty.setPosition(
						mLevelSummaryBackground.getWidthScaled()/2 - 168 + i*112 +32,
						330);
				starEmpty.setVisible(true);

				mStarsEmpty.put(i + 1, starEmpty);
			}

			// The scale center 64,64 is the middle of a 128-pixel image if the region has that
			// size. The high-score badge stays hidden until showHighScore runs.
			mHighScore = new AnimatedSprite(0, 0,
					mHighScoreTextureRegion);
			mHighScore.setScaleCenter(64, 64);
			mHighScore.setBlendFunction(GLES20.GL_SRC_ALPHA,
					GLES20.GL_ONE_MINUS_SRC_ALPHA);
			mLevelSummary.attachChild(mHighScore);
			mHighScore.setPosition(590, 216);
			mHighScore.setVisible(false);

		} else {

			boolean unlockLevel = mAppState.levelLocked(mAppState.activeGroup, mAppState.activeLevel + 1) ? true : true;
			// The try-again text is centered across the panel width. Its scale and y position
			// depend on unlockLevel.
			Text tryagainText = new Text(0, 0, mFont, "TRY AGAIN!", HorizontalAlign.CENTER);
			tryagainText.setScaleCenter(0, 0);
			tryagainText.setScale(unlockLevel?1.2f:1.5f);
			mLevelSummary.attachChild(tryagainText);
			tryagainText.setPosition((mLevelSummaryBackground.getWidthScaled() - tryagainText.getWidthScaled())/2,
					unlockLevel?224:256);
			tryagainText.setVisible(true);
		}

		// 4c. Buttons
		mButtonReplay = new AnimatedSprite(0, 0, mButtonReplayTextureRegion);
		// The scale center is half the unscaled size, read before scaling, so the bounces in
		// showButtonsEffect pulse the button around its middle.
		mButtonReplay.setScaleCenter(
				mButtonReplay.getWidthScaled()/2,
				mButtonReplay.getHeightScaled()/2);
		mButtonReplay.setScale(1.5f);
		mButtonReplay.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		mLevelSummary.attachChild(mButtonReplay);
		mButtonReplay.setPosition(mLevelSummaryBackground.getWidthScaled()+32,48);
		mMainScene.registerTouchArea(mButtonReplay);

		mButtonNext = new AnimatedSprite(0, 0, mButtonNextTextureRegion);
		mButtonNext.setScaleCenter(
				mButtonNext.getWidthScaled()/2,
				mButtonNext.getHeightScaled()/2);
		mButtonNext.setScale(1.5f);
		mButtonNext.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		mLevelSummary.attachChild(mButtonNext);
		mButtonNext.setPosition(mLevelSummaryBackground.getWidthScaled()+32,192);
		// Next is registered as a touch area only when it is shown, and the help toggles use the
		// same flag.
		mButtonNext.setVisible(mShowButtonNext);
		if (mShowButtonNext)
			mMainScene.registerTouchArea(mButtonNext);

		mButtonLevels = new AnimatedSprite(0, 0, mButtonLevelsTextureRegion);
		mButtonLevels.setScaleCenter(
				mButtonLevels.getWidthScaled()/2,
				mButtonLevels.getHeightScaled()/2);
		mButtonLevels.setScale(1.5f);
		mButtonLevels.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		mLevelSummary.attachChild(mButtonLevels);
		mButtonLevels.setPosition(mLevelSummaryBackground.getWidthScaled()+32,336);
		mMainScene.registerTouchArea(mButtonLevels);

		// Centers the whole panel horizontally and places it 32 px from the top. Child positions
		// above are relative to this entity.
		mLevelSummary.setPosition((1024-mLevelSummaryBackground.getWidthScaled())/2,32);
		mMainScene.attachChild(mLevelSummary);

		// 5. Snow animation
		if (mAppState.activeGroup == 3) {
			// The snow effect runs only for group 3.
			mSnowGenerator = new SnowGenerator(mEngine, mMainScene,
					mSnowflakeTextureRegion);
			mSnowGenerator.start();
		}

		// 6. Setting the on touch listeners
		mMainScene.setOnSceneTouchListener(this);
		mMainScene.setOnAreaTouchListener(this);

	}
	
	/**
	 * Final score = stored score + L(L+1)/2 for remaining life L + 5 * T(T+1)/2 for remaining time
	 * T. For example, L = 3 and T = 10 give score + 6 + 275, the same total the countdown reaches
	 * tick by tick.
	 */
	public int getNewScore() {
		
		int scoreLife = (mAppState.life * (mAppState.life+1))/2 * 1;
		int scoreTime = (mAppState.time * (mAppState.time+1))/2 * 5;
		return mAppState.score + scoreLife + scoreTime;
	}
	
	/**
	 * Compares the new total with the high score read before this play, so it stays true after
	 * loadAndStart has stored the new value.
	 */
	public boolean reachedHighScore() {
		
		return getNewScore() > mLevelPreviousHighScore;
	}

	@Override
	public void onLoadComplete() {

		// A one-shot 0.1 s timer lets the loading screen render before loadAndStart runs its heavy
		// work on the update thread.
		TimerHandler timeHandler = new TimerHandler(0.1f, false,
				new ITimerCallback() {
			@Override
			public void onTimePassed(
					final TimerHandler pTimerHandler) {
				loadAndStart();
			}
		});
		mEngine.registerUpdateHandler(timeHandler);
	}

	/**
	 * Runs the second load, hides the caption, saves progress and then starts the animations. The
	 * order matters: the comparisons use the previous values captured in loadResources2, and the
	 * win branch's countdown needs the entities built by loadScene2.
	 */
	public void loadAndStart() {

		loadResources2();
		loadScene2();

		mTxtLoading.setVisible(false);
		mTxtLoadingShadow.setVisible(false);

		// Get preferences editor
		SharedPreferences.Editor preferencesEditor = mAppState.getPreferences().edit();

		// 0. Save game progress

		if (mAppState.gameWon) {

			// Stars come from remaining time, one per 20 units and at most 3. For example, time 47
			// gives 2 stars and time 75 gives 3.
			int score = getNewScore();;
			int stars = mAppState.time / 20;
			if (stars > 3) stars = 3;

			// Keys have the form "level.highscore.GG.LL", for example "level.highscore.03.07" for
			// group 3, level 7. A value is written only when it beats the stored one.
			if (reachedHighScore())	{
				preferencesEditor.putInt(String.format("%s.%02d.%02d",
						"level.highscore", mAppState.activeGroup, mAppState.activeLevel), score);
			}
			if (stars > mLevelPreviousStars) {
				preferencesEditor.putInt(String.format("%s.%02d.%02d",
						"level.stars", mAppState.activeGroup, mAppState.activeLevel), stars);
			}
			
			// Unlock next level
			if (mAppState.activeLevel < 15) {
				// Level 15 is treated as the last in a group, so there is no level 16 to unlock.
				preferencesEditor.putBoolean(String.format("%s.%02d.%02d",
						"level.locked", mAppState.activeGroup, mAppState.activeLevel+1), false);
			}
			
			// Records the highest level finished in the group and never lowers it.
			if (mAppState.activeLevel > mAppState.groupLevelsDone(mAppState.activeGroup))
				preferencesEditor.putInt(String.format("%s.%02d",
						"group.levelsdone", mAppState.activeGroup), mAppState.activeLevel);
			
		} else {
			
			// Each loss adds one to the level's failure count. On the third loss (stored count 2,
			// now 3) the next level is unlocked even without a win.
			int failedCount = mLevelPreviousFailedCount + 1;
			preferencesEditor.putInt(String.format("%s.%02d.%02d",
					"level.failedcount", mAppState.activeGroup, mAppState.activeLevel), failedCount);
			if (failedCount >= 3 && mAppState.activeLevel < 15) {
				preferencesEditor.putBoolean(String.format("%s.%02d.%02d",
						"level.locked", mAppState.activeGroup, mAppState.activeLevel+1), false);
			}
		}
		
		// Apply changes
		preferencesEditor.commit();

		// 1. Generate level status
		LoopEntityModifier levelStatusEntityModifier = new LoopEntityModifier(
				new IEntityModifier.IEntityModifierListener() {
					@Override
					public void onModifierFinished(IModifier<IEntity> pEntityModifier, IEntity pEntity) { }
				}, 0, new LoopEntityModifier.ILoopEntityModifierListener() {
					@Override
					public void onLoopFinished(LoopModifier<IEntity> pLoopEntityModifier, int pLoopsRemaining) { }
				}, new SequenceEntityModifier(
						new ScaleModifier(0.1f, 2.0f, 3.0f),
						new ScaleModifier(0.1f, 3.0f, 1.5f),
						new ScaleModifier(0.1f, 1.5f, 2.5f),
						new ScaleModifier(0.1f, 2.5f, 1.7f),
						new ScaleModifier(0.1f, 1.7f, 2.3f),
						new ScaleModifier(0.1f, 2.3f, 1.9f),
						new ScaleModifier(0.1f, 1.9f, 2.1f),
						new ScaleModifier(0.1f, 2.1f, 1.95f),
						new ScaleModifier(0.1f, 1.95f, 2.05f),
						new ScaleModifier(0.1f, 2.05f, 2.0f)
				));
		// Ten 0.1 s scale steps swing the status image between 1.5x and 3x and settle on 2.0x, the
		// scale set in loadScene2.
		levelStatusEntityModifier.setRemoveWhenFinished(true);
		mLevelStatus.setVisible(true);
		mLevelStatus.registerEntityModifier(levelStatusEntityModifier);

		// 2. Countdown
		if (mAppState.gameWon) {
			// The countdown starts 0.5 s later, after the status bounce has begun. A loss skips
			// the countdown and bounces the buttons right away.
			getEngine().registerUpdateHandler(new TimerHandler(0.5f, false,
					new ITimerCallback() {
						@Override
						public void onTimePassed(
								final TimerHandler pTimerHandler) {
							countAdditionalScore();
						}
					}));
		} else {
			showButtonsEffect();
		}

		// 3. Enable vibrations
		this.mEngine.enableVibrator(this);

	}

	/**
	 * Animates the bonus count on a repeating 0.02 s timer: first one life unit per tick, then one
	 * time unit per tick, and at the end the buttons bounce. The counters are reset here from the
	 * app state, so the animated total ends at getNewScore().
	 */
	public void countAdditionalScore() {

		this.mCountScore = this.mAppState.score;
		this.mCountLife = this.mAppState.life;
		this.mScoreLife = 0;
		this.mCountTime = this.mAppState.time;
		this.mScoreTime = 0;

		mHighScoreVisible = false;

		// If the base score alone already beats the old high score, the badge appears before any
		// bonus is counted.
		if (!mHighScoreVisible && this.mCountScore > mLevelPreviousHighScore)
			showHighScore();

		mLife.setVisible(true);
		mScoreSwitchedLifeOn = true;
		mScoreSwitchedTimeOn = false;
		mCoinSoundCounter = 0;

		// Each tick handles exactly one unit. For example, life 3 and time 10 take 13 ticks, about
		// 0.26 s, and one more tick hides the rows and bounces the buttons.
		getEngine().registerUpdateHandler(new TimerHandler(0.02f, true,
				new ITimerCallback() {

			@Override
			public void onTimePassed(final TimerHandler pTimerHandler) {

				// Life phase: adds 1, 2, 3 and so on, so life 3 adds 1 + 2 + 3 = 6, the same as
				// L(L+1)/2.
				if (mCountLife > 0) {

					mCountLife--;
					mLife.updateLife(mCountLife);

					mScoreLife++;
					mCountScore += mScoreLife;

					mScore.setText(""+mCountScore);
					mScore.setPosition(
							(mLevelSummaryBackground.getWidthScaled() - mScore.getWidthScaled())/2 + 64,
							168);

					// The pre-increment keeps the counter moving on every tick, so the sound plays
					// on ticks 3, 6, 9 and so on across both phases.
					if (++mCoinSoundCounter % 3 == 0)					
						playSound(mCoinSound);
					
					if (!mHighScoreVisible &&  mCountScore > mLevelPreviousHighScore) {
						showHighScore();
					}

				} else if (mCountTime > 0) {

					// On the first time tick, the life row is swapped for the "Remaining Time"
					// label and the time value, which share the same place on the panel.
					if (mScoreSwitchedLifeOn) {
						mLife.setVisible(false);
						mRemainingTimeText.setVisible(true);
						mTime.setVisible(true);
						mScoreSwitchedLifeOn = false;
						mScoreSwitchedTimeOn = true;
					}

					mCountTime--;
					mTime.setText(showTime(mCountTime));

					// Time phase: adds 5, 10, 15 and so on, so time 10 adds 5 * 55 = 275.
					mScoreTime += 5;
					mCountScore += mScoreTime;

					mScore.setText(""+mCountScore);
					mScore.setPosition(
							(mLevelSummaryBackground.getWidthScaled() - mScore.getWidthScaled())/2 + 64,
							168);

					if (++mCoinSoundCounter % 3 == 0)					
						playSound(mCoinSound);
					
					if (!mHighScoreVisible &&  mCountScore > mLevelPreviousHighScore) {
						showHighScore();
					}

					mStarCountTime++;
					
					// Every 20th time tick fills the next star while fewer than 3 are filled, so
					// the number shown equals time / 20 capped at 3, as saved in loadAndStart.
					if (mStarCountTime >= 20) {

						mStarCountTime = 0;

						if (mStarCount < 3) {
							mStarCount++;

							// Hides the empty outline and bounces in the filled star at the same
							// position. The bounce settles at 2.0x, the scale the stars were given
							// in loadScene2.
							AnimatedSprite starEmpty = mStarsEmpty.get(mStarCount);
							starEmpty.setVisible(false);
							AnimatedSprite star = mStars.get(mStarCount);

							LoopEntityModifier starEntityModifier = new LoopEntityModifier(
									new IEntityModifier.IEntityModifierListener() {
										@Override
										public void onModifierFinished(IModifier<IEntity> pEntityModifier, IEntity pEntity) { }
									}, 0, new LoopEntityModifier.ILoopEntityModifierListener() {
										@Override
										public void onLoopFinished(LoopModifier<IEntity> pLoopEntityModifier, int pLoopsRemaining) { }
									}, new SequenceEntityModifier(
											new ScaleModifier(0.1f, 2.0f, 3.0f),
											new ScaleModifier(0.1f, 3.0f, 1.5f),
											new ScaleModifier(0.1f, 1.5f, 2.5f),
											new ScaleModifier(0.1f, 2.5f, 1.7f),
											new ScaleModifier(0.1f, 1.7f, 2.3f),
											new ScaleModifier(0.1f, 2.3f, 1.9f),
											new ScaleModifier(0.1f, 1.9f, 2.1f),
											new ScaleModifier(0.1f, 2.1f, 1.95f),
											new ScaleModifier(0.1f, 1.95f, 2.05f),
											new ScaleModifier(0.1f, 2.05f, 2.0f)
									));

							starEntityModifier.setRemoveWhenFinished(true);
							star.registerEntityModifier(starEntityModifier);
							star.setVisible(true);
						}
					}
				} else if (mScoreSwitchedTimeOn || mScoreSwitchedLifeOn) {

					// Reached once, when both counts are zero and one phase flag is still set.
					// Clearing both flags means later ticks match no branch. With life and time
					// both zero, this runs on the first tick.
					mScoreSwitchedTimeOn = false;
					mScoreSwitchedLifeOn = false;
					mRemainingTimeText.setVisible(false);
					mTime.setVisible(false);
					mLife.setVisible(false);

					showButtonsEffect();
					reachedHighScore();
				}
			}

		}));
	}

/**
 * Marks the badge as shown, so that the per-tick checks call this at most once, and plays a
 * nine-step bounce that ends at 2.0x.
 */
public void showHighScore() {
		
		mHighScoreVisible = true;
		
		LoopEntityModifier highscoreEntityModifier = new LoopEntityModifier(
				new IEntityModifier.IEntityModifierListener() {
					@Override
					public void onModifierFinished(IModifier<IEntity> pEntityModifier, IEntity pEntity) { }
				}, 0, new LoopEntityModifier.ILoopEntityModifierListener() {
					@Override
					public void onLoopFinished(LoopModifier<IEntity> pLoopEntityModifier, int pLoopsRemaining) { }
				}, new SequenceEntityModifier(
						new ScaleModifier(0.1f, 3.0f, 1.4f),
						new ScaleModifier(0.1f, 1.3f, 2.6f),
						new ScaleModifier(0.1f, 2.6f, 1.7f),
						new ScaleModifier(0.1f, 1.7f, 2.3f),
						new ScaleModifier(0.1f, 2.3f, 1.9f),
						new ScaleModifier(0.1f, 1.9f, 2.1f),
						new ScaleModifier(0.1f, 2.1f, 1.95f),
						new ScaleModifier(0.1f, 1.95f, 2.05f),
						new ScaleModifier(0.1f, 2.05f, 2.0f)
				));
		highscoreEntityModifier.setRemoveWhenFinished(true);
		mHighScore.registerEntityModifier(highscoreEntityModifier);
		mHighScore.setVisible(true);
}
	
	/**
	 * Gives Replay, Next and Levels the same one-second bounce, which ends at 1.5x, the scale they
	 * were given in loadScene2. A separate modifier is built for each button.
	 */
	public void showButtonsEffect() {
		
		LoopEntityModifier buttonReplayModifier = new LoopEntityModifier(
				new IEntityModifier.IEntityModifierListener() {
					@Override
					public void onModifierFinished(IModifier<IEntity> pEntityModifier, IEntity pEntity) {
					}
				}, 0, new LoopEntityModifier.ILoopEntityModifierListener() {
					@Override
					public void onLoopFinished(LoopModifier<IEntity> pLoopEntityModifier, int pLoopsRemaining) {
					}
				}, new SequenceEntityModifier(
						new ScaleModifier(0.1f, 1.5f, 2.5f),
						new ScaleModifier(0.1f, 2.5f, 0.9f),
						new ScaleModifier(0.1f, 0.9f, 2.1f),
						new ScaleModifier(0.1f, 2.1f, 1.2f),
						new ScaleModifier(0.1f, 1.2f, 1.8f),
						new ScaleModifier(0.1f, 1.8f, 1.4f),
						new ScaleModifier(0.1f, 1.4f, 1.6f),						
						new ScaleModifier(0.1f, 1.6f, 1.45f),
						new ScaleModifier(0.1f, 1.45f, 1.55f),
						new ScaleModifier(0.1f, 1.55f, 1.5f)
				));
		buttonReplayModifier.setRemoveWhenFinished(true);
		mButtonReplay.registerEntityModifier(buttonReplayModifier);
		
		LoopEntityModifier buttonNextModifier = new LoopEntityModifier(
				new IEntityModifier.IEntityModifierListener() {
					@Override
					public void onModifierFinished(IModifier<IEntity> pEntityModifier, IEntity pEntity) {
					}
				}, 0, new LoopEntityModifier.ILoopEntityModifierListener() {
					@Override
					public void onLoopFinished(LoopModifier<IEntity> pLoopEntityModifier, int pLoopsRemaining) {
					}
				}, new SequenceEntityModifier(
						new ScaleModifier(0.1f, 1.5f, 2.5f),
						new ScaleModifier(0.1f, 2.5f, 0.9f),
						new ScaleModifier(0.1f, 0.9f, 2.1f),
						new ScaleModifier(0.1f, 2.1f, 1.2f),
						new ScaleModifier(0.1f, 1.2f, 1.8f),
						new ScaleModifier(0.1f, 1.8f, 1.4f),
						new ScaleModifier(0.1f, 1.4f, 1.6f),						
						new ScaleModifier(0.1f, 1.6f, 1.45f),
						new ScaleModifier(0.1f, 1.45f, 1.55f),
						new ScaleModifier(0.1f, 1.55f, 1.5f)
				));
		buttonNextModifier.setRemoveWhenFinished(true);
		mButtonNext.registerEntityModifier(buttonNextModifier);
		
		LoopEntityModifier buttonLevelsModifier = new LoopEntityModifier(
				new IEntityModifier.IEntityModifierListener() {
					@Override
					public void onModifierFinished(IModifier<IEntity> pEntityModifier, IEntity pEntity) {
					}
				}, 0, new LoopEntityModifier.ILoopEntityModifierListener() {
					@Override
					public void onLoopFinished(LoopModifier<IEntity> pLoopEntityModifier, int pLoopsRemaining) {
					}
				}, new SequenceEntityModifier(
						new ScaleModifier(0.1f, 1.5f, 2.5f),
						new ScaleModifier(0.1f, 2.5f, 0.9f),
						new ScaleModifier(0.1f, 0.9f, 2.1f),
						new ScaleModifier(0.1f, 2.1f, 1.2f),
						new ScaleModifier(0.1f, 1.2f, 1.8f),
						new ScaleModifier(0.1f, 1.8f, 1.4f),
						new ScaleModifier(0.1f, 1.4f, 1.6f),						
						new ScaleModifier(0.1f, 1.6f, 1.45f),
						new ScaleModifier(0.1f, 1.45f, 1.55f),
						new ScaleModifier(0.1f, 1.55f, 1.5f)
				));
		buttonLevelsModifier.setRemoveWhenFinished(true);
		mButtonLevels.registerEntityModifier(buttonLevelsModifier);
		
	}

	/**
	 * Acts only when a finger lifts, and tells areas apart by object identity. Leaving actions
	 * stop all sounds, log an analytics event, start the target activity and finish this one.
	 */
	@Override
	public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
			Scene.ITouchArea pTouchArea, float pTouchAreaLocalX,
			float pTouchAreaLocalY) {
		// mHelp is matched only while help is shown, because it is registered as a touch area only
		// then.
		if (pSceneTouchEvent.isActionUp()) {
			if (pTouchArea == mButtonExit) {
				switchHelpOff();
				mSounds.stopAll();
				mTracker.send(new HitBuilders.EventBuilder()
					    .setCategory("Action")
					    .setAction("GameEnd Exit")
					    .build());
				startActivity(new Intent(this, LevelsMenu.class));
				finish();
			} else if (pTouchArea == mButtonHelp) {
				switchHelp();
			} else if (pTouchArea == mHelp) {
				switchHelpOff();
			} else if (pTouchArea == mButtonReplay || 
					(pTouchArea == mLevelSummaryBackground && !mAppState.gameWon)) {
				mSounds.stopAll();
				mTracker.send(new HitBuilders.EventBuilder()
					    .setCategory("Action")
					    .setAction("GameEnd Replay")
					    .build());
				// The panel tap on a loss takes this branch, so a failed level restarts the same
				// one.
				startActivity(new Intent(this, Game.class));
				finish();
			} else if (pTouchArea == mButtonNext || 
					(pTouchArea == mLevelSummaryBackground && mAppState.gameWon)) {
				mSounds.stopAll();
				mTracker.send(new HitBuilders.EventBuilder()
					    .setCategory("Action")
					    .setAction("GameEnd Next")
					    .build());
				// After level 15 the player goes to the group menu. Otherwise the shared active
				// level is raised by one before Game starts.
				if (mAppState.activeLevel == 15)
					startActivity(new Intent(this, LevelGroupsMenu.class));
				else {
					mAppState.activeLevel++;
					startActivity(new Intent(this, Game.class));
				}				
				finish();
			} else if (pTouchArea == mButtonLevels) {				
				mSounds.stopAll();
				mTracker.send(new HitBuilders.EventBuilder()
					    .setCategory("Action")
					    .setAction("GameEnd Levels")
					    .build());
				startActivity(new Intent(this, LevelsMenu.class));
				finish();
			}
			// The click plays for a lift on any registered area, including the ones that just
			// finished the activity.
			playSound(mClickSound);
			return true;
		}
		return false;
	}

	/**
	 * Touches that miss all registered areas are not used.
	 */
	@Override
	public boolean onSceneTouchEvent(Scene pScene,
			TouchEvent pSceneTouchEvent) {

		return false;
	}

	// ===========================================================
	// Methods
	// ===========================================================

	@Override
	public boolean onKeyUp(final int pKeyCode, final KeyEvent pEvent) {
		// Back first closes the help overlay if it is open. Only a second press leaves for the
		// level list, with the same effects as the exit button.
		if (pKeyCode == KeyEvent.KEYCODE_BACK
				&& pEvent.getAction() == KeyEvent.ACTION_UP) {
			if (mIsHelpVisible) {
				switchHelpOff();
			} else {
				mSounds.stopAll();
				mTracker.send(new HitBuilders.EventBuilder()
					    .setCategory("Action")
					    .setAction("GameEnd Exit")
					    .build());
				startActivity(new Intent(this, LevelsMenu.class));
				finish();
			};
			return true;
		}
		return super.onKeyUp(pKeyCode, pEvent);
	}

	/**
	 * Guarded by the flag so repeated calls do not register touch areas twice. Restores the
	 * summary panel and buttons hidden by switchHelpOn.
	 */
	private void switchHelpOff() {
		if (mIsHelpVisible) {
			mHelp.setVisible(false);
			mMainScene.unregisterTouchArea(mHelp);
			mIsHelpVisible = false;
			mLevelSummary.setVisible(true);
			mMainScene.registerTouchArea(mLevelSummaryBackground);
			mMainScene.registerTouchArea(mButtonReplay);
			mMainScene.registerTouchArea(mButtonLevels);
			if (mShowButtonNext) {
				mMainScene.registerTouchArea(mButtonNext);
			}
		}
	}

	/**
	 * The summary panel and buttons are unregistered while help is shown, so taps on the help image
	 * cannot reach the hidden panel and buttons beneath it.
	 */
	private void switchHelpOn() {
		if (!mIsHelpVisible) {
			mHelp.setVisible(true);
			mMainScene.registerTouchArea(mHelp);
			mIsHelpVisible = true;
			mLevelSummary.setVisible(false);
			mMainScene.unregisterTouchArea(mLevelSummaryBackground);
			mMainScene.unregisterTouchArea(mButtonReplay);
			mMainScene.unregisterTouchArea(mButtonLevels);
			if (mShowButtonNext) {
				mMainScene.unregisterTouchArea(mButtonNext);
			}
		}
	}

	/**
	 * Toggles the overlay based on mIsHelpVisible, so the help button both opens and closes it.
	 */
	private void switchHelp() {
		if (mIsHelpVisible)
			switchHelpOff();
		else
			switchHelpOn();
	}

	/**
	 * Formats seconds as minutes and two-digit seconds: 75 gives "1:15" and 5 gives "0:05".
	 */
	private String showTime(int pTime)
	{
		int minutes= pTime / 60;
		int seconds= pTime % 60;
		return String.format("%d:%02d", minutes, seconds);
	}

	/**
	 * Sends all playback through the sound bank, which also handles stopAll.
	 */
	private void playSound(Sound pSound) {
		mSounds.play(pSound);
	}

	/**
	 * Stops sounds when the game pauses, so countdown coins do not keep playing in the background.
	 */
	@Override
	public void onGamePaused() {
		super.onGamePaused();
		mSounds.stopAll();
	}

	/**
	 * Replaces the engine's default content view with a RelativeLayout that holds the render
	 * surface plus a bottom-aligned banner ad.
	 */
	@Override
	protected void onSetContentView() {
		
		// The flag is true while the ad view is built and is set back to false only if every step
		// below completes.
		mAppState.adsFailed = true;
		
		mRenderSurfaceView = new RenderSurfaceView(this);
		mRenderSurfaceView.setRenderer(mEngine);
		RelativeLayout.LayoutParams surfaceViewLayoutParams =
				new RelativeLayout.LayoutParams(super.createSurfaceViewLayoutParams());

		AdView adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adView.setAdSize(AdSize.BANNER);

		RelativeLayout.LayoutParams adParams =
				new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The banner sits at the bottom edge, 26 px up, with a 30 px right margin, over the full
		// width of the render surface.
		adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adParams.bottomMargin = 26;
		adParams.rightMargin = 30;

		RelativeLayout mainLayout = new RelativeLayout(this);
		mainLayout.addView(mRenderSurfaceView, surfaceViewLayoutParams);
		mainLayout.addView(adView, adParams);

		RelativeLayout.LayoutParams relativeLayoutParams = 
				new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, 
						RelativeLayout.LayoutParams.FILL_PARENT);
		setContentView(mainLayout, relativeLayoutParams);

		AdRequest.Builder builder = new AdRequest.Builder();
		adView.setVisibility(View.VISIBLE);
		adView.loadAd(builder.build());
		
		mAppState.adsFailed = false;
	}

}
