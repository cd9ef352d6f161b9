/*
 * Shows the summary screen that comes before a level: the group name, the level number and the
 * time limit, with a help overlay and exit and start controls. The engine first shows only the
 * background and a "Loading..." text. A short timer then runs loadAndStart, which calls
 * loadResources2 to parse groups.xml and the level file and load the GUI textures and sounds, then
 * loadScene2 to build the panel. State shared with other screens lives in the ApplicationState
 * instance: activeGroup and activeLevel choose the assets, and the fish skins and level settings
 * are written back for the Game screen. Tapping the summary panel opens Game; exit or Back returns
 * to LevelsMenu.
 */
package com.dranolia.dranolia;

import android.content.Intent;
import android.graphics.Color;
import android.opengl.GLES10;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;

import java.io.IOException;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.audio.sound.SoundFactory;
import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.engine.options.EngineOptions.ScreenOrientation;
import org.anddev.andengine.engine.options.resolutionpolicy.RatioResolutionPolicy;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.IEntityModifier.IEntityModifierListener;
import org.anddev.andengine.entity.modifier.LoopEntityModifier;
import org.anddev.andengine.entity.modifier.LoopEntityModifier.ILoopEntityModifierListener;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.scene.Scene.IOnAreaTouchListener;
import org.anddev.andengine.entity.scene.Scene.IOnSceneTouchListener;
import org.anddev.andengine.entity.scene.Scene.ITouchArea;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.text.ChangeableText;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.level.LevelLoader;
import org.anddev.andengine.level.LevelLoader.IEntityLoader;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.font.FontFactory;
import org.anddev.andengine.opengl.texture.Texture;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TextureRegionFactory;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.ui.activity.BaseGameActivity;
import org.anddev.andengine.util.Debug;
import org.anddev.andengine.util.HorizontalAlign;
import org.anddev.andengine.util.SAXUtils;
import org.anddev.andengine.util.modifier.IModifier;
import org.anddev.andengine.util.modifier.LoopModifier;
import org.xml.sax.Attributes;

public class GameStart extends BaseGameActivity implements
		IOnSceneTouchListener, IOnAreaTouchListener {
	// FIELDS
	private int mTimeLimit;

	private Camera mCamera;
	
	/**
	 * Read for activeGroup and activeLevel; loadResources2 also resets its per-run fields and
	 * writes the level data into it.
	 */
	private ApplicationState mAppState;

	private Scene mMainScene;

	/**
	 * mTexture is one 512x512 atlas that packs the buttons, summary background, group image and
	 * snowflake at fixed offsets.
	 */
	private Texture mTexture, mHelpTexture, mFontTexture,
			mBackgroundTexture;
	private TiledTextureRegion mGroupTextureRegion, mButtonHelpTextureRegion,
			mButtonExitTextureRegion, mButtonNextTextureRegion,
			mSummaryBackgroundRegion, mSnowflakeTextureRegion;
	private TextureRegion mHelpTextureRegion, mBackgroundTextureRegion;
	private Font mFont;
	private Sprite mHelp;
	private AnimatedSprite mButtonHelp, mButtonExit, mButtonNext, mGroupImg,
			mLevelSummaryBackgound;
	private Entity mLevelSummary;
	private Text mLimitText, mLevelTitle, mStartText;
	/**
	 * Guards switchHelpOn and switchHelpOff so each touch area is registered or unregistered only
	 * once per toggle.
	 */
	private boolean mIsHelpVisible = false;
	/**
	 * Keyed by the ID attribute of each Group element; loadScene2 looks up the entry for
	 * activeGroup.
	 */
	private SparseArray<LevelGroup> mGroups = new SparseArray<LevelGroup>();
	private SnowGenerator mSnowGenerator;
	private SoundBank mSounds = new SoundBank();
	/**
	 * mAmbientSounds holds seven sounds: indices 0 to 3 are common, 4 to 6 belong to the active
	 * group.
	 */
	private Sound mClickSound, mAmbientSounds[];
	/**
	 * Set to 4 only when every sound loads; otherwise it stays 0 and mAmbientSoundsGroup stays
	 * false.
	 */
	private int mAmbientSoundsCommon;
	private boolean mAmbientSoundsGroup;
	/**
	 * The shadow copy is drawn first and offset by 5 pixels, so the white text appears on top of a
	 * black shadow.
	 */
	private ChangeableText mTxtLoading, mTxtLoadingShadow;

	@Override
	public Engine onLoadEngine() {

		// Preferences must load before onLoadResources, which uses activeGroup to build the
		// background file name.
		mAppState = ApplicationState.getInstance();
		mAppState.loadPreferences(this);

		// The 1024x600 camera matches the RatioResolutionPolicy size, so every hard-coded position
		// below is in this fixed coordinate space.
		mCamera = new Camera(0, 0, 1024, 600);

		EngineOptions opts = new EngineOptions(true,
				ScreenOrientation.LANDSCAPE, new RatioResolutionPolicy(1024,
						600), mCamera);
		// Touch callbacks then run on the update thread, so onAreaTouched can change visibility
		// and touch areas without switching threads.
		opts.getTouchOptions().setRunOnUpdateThread(true);
		opts.setNeedsSound(true);
		opts.setNeedsMusic(true);
		return new Engine(opts);
	}

	@Override
	public void onLoadResources() {
		// Only the background and the font load here, which is enough to draw the Loading text;
		// everything else waits for loadResources2.
		TextureRegionFactory.setAssetBasePath("gfx/");

		// GameStart background
		mBackgroundTexture = new Texture(1024, 1024, TextureOptions.DEFAULT);
		// For example, activeGroup 3 gives "backgrounds/group_03.jpg", placed at the origin of a
		// 1024x1024 texture.
		mBackgroundTextureRegion = TextureRegionFactory.createFromAsset(
				mBackgroundTexture, this, String.format("backgrounds/group_%02d.jpg", mAppState.activeGroup), 0, 0);
		mEngine.getTextureManager().loadTexture(mBackgroundTexture);

		FontFactory.setAssetBasePath("fonts/");

		// global elements font
		mFontTexture = new Texture(512, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		// Size 108, antialiased, white; texts shrink or grow it with setScale.
		mFont = FontFactory.createFromAsset(mFontTexture, this, "FuguA.otf",
				108, true, Color.WHITE);
		mEngine.getTextureManager().loadTexture(mFontTexture);
		mEngine.getFontManager().loadFonts(mFont);
		mEngine.getTextureManager().loadTexture(mFontTexture);
	}

	/**
	 * Called from loadAndStart on the update thread after the Loading text has been drawn. It must
	 * run before loadScene2, which needs mGroups, mTimeLimit and the texture regions set here.
	 */
	public void loadResources2() {

		// Reset so the Game screen starts from zero. The fish maps are new instances, so entries
		// from an earlier level cannot carry over.
		mAppState.gameWon = false;
		mAppState.time = 0;
		mAppState.life = 0;
		mAppState.score = 0;
		mAppState.fishSkins = new SparseArray<String>();
		mAppState.fishSpecialTextures = new SparseArray<String>();

		// load groups
		LevelLoader groupsLevelLoader = new LevelLoader();
		groupsLevelLoader.setAssetBasePath("levels/");

		// The root element gets a no-op handler; only the Group children carry data.
		groupsLevelLoader.registerEntityLoader("Groups",
				new IEntityLoader() {

					@Override
					public void onLoadEntity(String pEntityName,
							Attributes pAttributes) {
					}
				});
		groupsLevelLoader.registerEntityLoader("Group", new IEntityLoader() {

			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) {
				int id = SAXUtils.getIntAttributeOrThrow(pAttributes, "ID");
				String name = SAXUtils.getAttributeOrThrow(pAttributes,
						"name");
				int lock = SAXUtils.getIntAttributeOrThrow(pAttributes,
						"lock");

				LevelGroup g = new LevelGroup(id, name, lock);
				// Progress for the group comes from the saved application state rather than from
				// the XML.
				g.levelsDone = mAppState.groupLevelsDone(g.id);

				mGroups.put(id, g);
			}
		});

		try {
			groupsLevelLoader.loadLevelFromAsset(this,
					"groups.xml");
		} catch (IOException e) {
			// A read failure is only logged, and mGroups keeps whatever entries were parsed before
			// it.
			Log.d("MMA", "levelgroupsmenu read groups " + e.getMessage());
		}

		// load level settings
		LevelLoader levelLoader = new LevelLoader();
		levelLoader.setAssetBasePath("levels/");

		levelLoader.registerEntityLoader("Level",
				new IEntityLoader() {

					@Override
					public void onLoadEntity(String pEntityName,
							Attributes pAttributes) {
						// timeLimit is required. background and overlay fall back to -1 when the
						// attribute is absent.
						mTimeLimit = SAXUtils.getIntAttributeOrThrow(pAttributes,
								"timeLimit");
						mAppState.activeLevelBackground = SAXUtils
								.getIntAttribute(pAttributes, "background", -1);
						mAppState.activeLevelOverlay = SAXUtils
								.getIntAttribute(pAttributes, "overlay", -1);
					}
				});
		levelLoader.registerEntityLoader("Fish", new IEntityLoader() {

			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) {
				String skin = SAXUtils.getAttributeOrThrow(pAttributes, "skin");
				// Each skin's key is the current map size, so skins get keys 0, 1, 2 in document
				// order, like a list.
				mAppState.fishSkins.put(mAppState.fishSkins.size(), skin);

				String specialTexture = SAXUtils.getAttribute(pAttributes,
						"specialTexture", null);
				// Only fish that have the attribute add an entry, so the keys need not match fish
				// keys. For example, if fish 0 and 2 have one, they are stored under keys 0 and 1.
				if (specialTexture != null) {
					mAppState.fishSpecialTextures.put(
							mAppState.fishSpecialTextures.size(),
							specialTexture);
				}
			}
		});

		// These level elements belong to gameplay. They are registered with a no-op handler so
		// this pass reads only Level and Fish.
		String[] ignore = { "BubbleGenerator", "Pearls", "Pearl",
				"PoisonStatic", "PoisonStaticPosition", "PoisonDynamic",
				"PoisonDynamicPosition", "Corals", "Coral", "Enemies",
				"Roe", "Creatures", "Creature", "Barriers", "Barrier",
				"BarrierPoint", "Coins", "Coin", "Teleports", "Teleport",
				"Splashes", "Splash", "SplashPoint", "Floaters",
				"Floater", "Anemones", "Anemone", "Breeders", "Breeder",
				"BreederEgg" };
		levelLoader.registerEntityLoader(ignore, new IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) {
			}
		});

		try {
			// For example, group 2 and level 5 give "level-02-05.xml".
			levelLoader.loadLevelFromAsset(
					this,
					String.format("level-%02d-%02d.xml", mAppState.activeGroup,
							mAppState.activeLevel));
		} catch (final IOException e) {
			Debug.e(e);
		}

		// load gui textures
		TextureRegionFactory.setAssetBasePath("gfx/");

		// buttons and backgrounds
		mTexture = new Texture(512, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);

		mButtonHelpTextureRegion = TextureRegionFactory.createTiledFromAsset(
				mTexture, this, "menu/button_help.png", 0, 0, 1, 1);
		mButtonExitTextureRegion = TextureRegionFactory.createTiledFromAsset(
				mTexture, this, "menu/button_exit.png", 64, 0, 1, 1);
		mButtonNextTextureRegion = TextureRegionFactory.createTiledFromAsset(
				mTexture, this, "menu/button_next.png", 128, 0, 1, 1);
		mSummaryBackgroundRegion = TextureRegionFactory.createTiledFromAsset(
				mTexture, this, "menu/menu_background.png", 0, 128, 1, 1);
		// For example, activeGroup 1 loads "levels/group_01.png".
		mGroupTextureRegion = TextureRegionFactory.createTiledFromAsset(
				mTexture, this,
				String.format("levels/group_%02d.png", mAppState.activeGroup), 192, 0, 1,
				1);
		mSnowflakeTextureRegion = TextureRegionFactory.createTiledFromAsset(
				mTexture, this, "game/snowflake.png", 0, 64, 1, 1);

		mEngine.getTextureManager().loadTexture(mTexture);

		// HELP
		mHelpTexture = new Texture(512, 512,
				TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		mHelpTextureRegion = TextureRegionFactory.createFromAsset(mHelpTexture,
				this, "menu/help.png", 0, 0);
		mEngine.getTextureManager().loadTexture(mHelpTexture);

		// The sound bank is initialized before any createSound call below.
		mSounds.initialize(this, mEngine);

		// sounds
		SoundFactory.setAssetBasePath("sfx/");
		try {
			mClickSound = mSounds.createSound("click.ogg");

			// Files ambient-00-01 to 04 are shared; the last three use the group number, for
			// example "ambient-03-01.ogg" for group 3.
			mAmbientSounds = new Sound[7];
			mAmbientSounds[0] = mSounds.createSound("ambient-00-01.ogg");
			mAmbientSounds[1] = mSounds.createSound("ambient-00-02.ogg");
			mAmbientSounds[2] = mSounds.createSound("ambient-00-03.ogg");
			mAmbientSounds[3] = mSounds.createSound("ambient-00-04.ogg");
			mAmbientSounds[4] = mSounds.createSound(String.format(
					"ambient-%02d-01.ogg", mAppState.activeGroup));
			mAmbientSounds[5] = mSounds.createSound(String.format(
					"ambient-%02d-02.ogg", mAppState.activeGroup));
			mAmbientSounds[6] = mSounds.createSound(String.format(
					"ambient-%02d-03.ogg", mAppState.activeGroup));
			mAmbientSoundsCommon = 4;
			mAmbientSoundsGroup = true;

		} catch (IOException e) {
			// If any file fails, sounds are disabled in the app state. The array may be partly
			// filled, and the common count and group flag keep their defaults.
			mAppState.disableSounds();
			Log.d("MMA", "Sounds loading crashed, sounds disabled.");
		}
	}

	@Override
	public Scene onLoadScene() {

		// The full-screen background sprite covers the scene, so the scene's own background is
		// turned off.
		mMainScene = new Scene(1);
		mMainScene.setBackgroundEnabled(false);

		Sprite bg = new Sprite(0, 0, mBackgroundTextureRegion);
		bg.setScaleCenter(0, 0);
		mMainScene.attachChild(bg);
		
		mTxtLoadingShadow = new ChangeableText(0, 0, mFont, "Loading...");
		mTxtLoadingShadow.setScale(1.5f);
		mTxtLoadingShadow.setScaleCenter(0, 0);
		// With the scale center at (0,0), getWidthScaled is the drawn width, so the text is
		// centered on (512, 320). The shadow sits 5 pixels right and 5 pixels down.
		mTxtLoadingShadow.setPosition(512 - mTxtLoadingShadow.getWidthScaled() / 2 + 5, 300 - mTxtLoadingShadow.getHeightScaled() / 2 + 5 + 20);
		mTxtLoadingShadow.setBlendFunction(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
		mTxtLoadingShadow.setColor(0, 0, 0);
		mMainScene.attachChild(mTxtLoadingShadow);

		mTxtLoading = new ChangeableText(0, 0, mFont, "Loading...");
		mTxtLoading.setScale(1.5f);
		mTxtLoading.setScaleCenter(0, 0);
		mTxtLoading.setPosition(512 - mTxtLoading.getWidthScaled() / 2, 300 - mTxtLoading.getHeightScaled() / 2 + 20);
		mTxtLoading.setBlendFunction(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
		mMainScene.attachChild(mTxtLoading);
		
		return mMainScene;
	}

	/**
	 * Builds the buttons, help overlay, summary panel and optional snow on the scene from
	 * onLoadScene. It needs loadResources2 to have run first.
	 */
	public void loadScene2() {
		// BUTTONS
		mButtonHelp = new AnimatedSprite(0, 0, mButtonHelpTextureRegion);
		mButtonHelp.setBlendFunction(GLES10.GL_SRC_ALPHA,
				GLES10.GL_ONE_MINUS_SRC_ALPHA);
		mButtonHelp.setScaleCenter(0, 0);
		mButtonHelp.setScale(1.5f);
		mMainScene.attachChild(mButtonHelp);
		// Placed 64 pixels from the right edge and 16 pixels from the bottom, measured on the 1.5x
		// scaled size.
		mButtonHelp.setPosition(1024 - mButtonHelp.getWidthScaled() - 64, 600
				- mButtonHelp.getHeightScaled() - 16);
		mMainScene.registerTouchArea(mButtonHelp);
		
		mButtonExit = new AnimatedSprite(0, 0, mButtonExitTextureRegion);
		mButtonExit.setBlendFunction(GLES10.GL_SRC_ALPHA,
				GLES10.GL_ONE_MINUS_SRC_ALPHA);
		mButtonExit.setScaleCenter(0, 0);
		mButtonExit.setScale(1.5f);
		mMainScene.attachChild(mButtonExit);
		mButtonExit.setPosition(64, 600 - mButtonExit.getHeightScaled() - 16);
		mMainScene.registerTouchArea(mButtonExit);

		// HELP LAYER
		mHelp = new Sprite(128, 16, mHelpTextureRegion);
		// Hidden and not yet a touch area; switchHelpOn makes it visible and registers it.
		mHelp.setVisible(false);
		mHelp.setScaleCenter(0, 0);
		mHelp.setScale(1.5f);
		mHelp.setBlendFunction(GLES10.GL_SRC_ALPHA,
		GLES10.GL_ONE_MINUS_SRC_ALPHA);
		mMainScene.attachChild(mHelp);

		// LEVEL SUMMARY BACKGROUND
		mLevelSummary = new Entity();
		mLevelSummary.setVisible(true);

		mLevelSummaryBackgound = new AnimatedSprite(0, 0,
				mSummaryBackgroundRegion);
		mLevelSummaryBackgound.setVisible(true);
		mLevelSummaryBackgound.setScaleCenter(0, 0);
		// Scaled 3x wide and 3.5x high; its scaled width drives the layout of every child below.
		mLevelSummaryBackgound.setScale(3f, 3.5f);
		mLevelSummaryBackgound.setBlendFunction(GLES10.GL_SRC_ALPHA,
				GLES10.GL_ONE_MINUS_SRC_ALPHA);
		mLevelSummary.attachChild(mLevelSummaryBackgound);
		// The background is the tap target that starts the game. mButtonNext is never registered
		// as a touch area.
		mMainScene.registerTouchArea(mLevelSummaryBackgound);	

		// LEVEL GROUP NAME
		LevelGroup group = mGroups.get(mAppState.activeGroup);

		Text grouptxt = new Text(0, 0, mFont, group.name, HorizontalAlign.CENTER);
		grouptxt.setScaleCenter(0, 0);
		grouptxt.setScale(0.9f);
		mLevelSummary.attachChild(grouptxt);
		grouptxt.setPosition((mLevelSummaryBackgound.getWidthScaled() - grouptxt
				.getWidthScaled()) / 2 - 128, 32);

		// LEVEL
		mLevelTitle = new Text(0, 0, mFont, "Level " + mAppState.activeLevel, HorizontalAlign.CENTER);
		// With the scale center in the middle, the later pulse grows and shrinks around the text's
		// center. The starting scale 0.5 matches the animation's first value.
		mLevelTitle.setScaleCenter(mLevelTitle.getWidth() / 2,
				mLevelTitle.getHeight() / 2);
		mLevelTitle.setScale(0.5f);
		mLevelSummary.attachChild(mLevelTitle);
		mLevelTitle.setPosition((mLevelSummaryBackgound.getWidthScaled() - mLevelTitle
				.getWidthScaled()) / 2 - 192, 112);

		// GROUP IMAGE
		mGroupImg = new AnimatedSprite(0, 0, mGroupTextureRegion);
		// The scale center (64,64) is the pivot for the pulse in loadAndStart; 0.6 is that
		// animation's resting start value.
		mGroupImg.setScaleCenter(64, 64);
		mGroupImg.setScale(0.6f);
		mGroupImg.setBlendFunction(GLES10.GL_SRC_ALPHA,
				GLES10.GL_ONE_MINUS_SRC_ALPHA);
		mLevelSummary.attachChild(mGroupImg);
		mGroupImg.setPosition(mLevelSummaryBackgound.getWidthScaled() - 288 + 64,
				80);

		// TIME
		Text labeltxt = new Text(0, 0, mFont, "Time limit:", HorizontalAlign.CENTER);
		labeltxt.setScaleCenter(0, 0);
		labeltxt.setScale(0.6f);
		mLevelSummary.attachChild(labeltxt);
		labeltxt.setPosition((mLevelSummaryBackgound.getWidthScaled() - labeltxt
				.getWidthScaled()) / 2 - 160 - 96 + 16, 292);

		// For example, a limit of 90 shows as "1:30".
		mLimitText = new Text(0, 0, mFont, showTime(mTimeLimit), HorizontalAlign.CENTER);

		mLimitText.setScaleCenter(mLimitText.getWidth() / 2,
				mLimitText.getHeight() / 2);
		mLimitText.setScale(1.5f);
		mLevelSummary.attachChild(mLimitText);
		mLimitText.setPosition((mLevelSummaryBackgound.getWidthScaled() - mLimitText
				.getWidthScaled()) / 2 + 160 + 64 - 128 - 16, 258);

		// NEXT BUTTON
		mButtonNext = new AnimatedSprite(0, 0, mButtonNextTextureRegion);
		// getWidthScaled is read before setScale, at scale 1, so the pivot is the button's center.
		mButtonNext.setScaleCenter(mButtonNext.getWidthScaled() / 2,
				mButtonNext.getHeightScaled() / 2);
		mButtonNext.setScale(1.5f);
		mButtonNext.setBlendFunction(GLES10.GL_SRC_ALPHA,
				GLES10.GL_ONE_MINUS_SRC_ALPHA);
		mLevelSummary.attachChild(mButtonNext);
		mButtonNext.setPosition(mLevelSummaryBackgound.getWidthScaled()
				- mButtonNext.getWidthScaled() - 24,
				mLevelSummaryBackgound.getHeightScaled()
						- mButtonNext.getHeightScaled() - 64 + 12);

		// Centers the panel horizontally: x = (1024 - scaled background width) / 2, and 32 pixels
		// from the top.
		mLevelSummary.setPosition((1024 - mLevelSummaryBackgound
				.getWidthScaled()) / 2, 32);
		mMainScene.attachChild(mLevelSummary);

		// SNOWGENERATOR
		if (mAppState.activeGroup == 3) {
			mSnowGenerator = new SnowGenerator(
					mEngine, mMainScene, mSnowflakeTextureRegion);
			mSnowGenerator.start();
		}

		// The listeners are set after all touch areas are registered.
		mMainScene.setOnSceneTouchListener(this);
		mMainScene.setOnAreaTouchListener(this);
	}

	@Override
	public void onLoadComplete() {
		// defer heavy loading so the "Loading..." text is drawn first
		TimerHandler th = new TimerHandler(0.1f, false, new ITimerCallback() {
			public void onTimePassed(final TimerHandler pTimerHandler) {
				loadAndStart();
			}
		});
		mEngine.registerUpdateHandler(th);
	}

	/**
	 * Runs from the timer in onLoadComplete. It loads and builds everything, hides the loading
	 * texts, then starts the ambient sound loop and the entrance animations.
	 */
	public void loadAndStart() {
		loadResources2();
		loadScene2();
		mTxtLoading.setVisible(false);
		mTxtLoadingShadow.setVisible(false);

		// Repeats every second, passing the sound array, the common count and the group flag to
		// the sound bank.
		getEngine().registerUpdateHandler(
				new TimerHandler(1.0f, true, new ITimerCallback() {
					public void onTimePassed(final TimerHandler pTimerHandler) {
						mSounds.playAmbient(mAmbientSounds, mAmbientSoundsCommon, mAmbientSoundsGroup);
					}
				}));

		// The group image waits 0.5 s at 0.6, then bounces 2.1, 0.9, 1.8, 1.2, 1.6, 1.4, 1.55 in
		// 0.1 s steps and settles at 1.5, for 1.3 s in total.
		LoopEntityModifier groupImgEntityModifier = new LoopEntityModifier(
				new IEntityModifierListener() {
					@Override
					public void onModifierFinished(
							IModifier<IEntity> pEntityModifier, IEntity pItem) {
					}
				}, 0,
				new ILoopEntityModifierListener() {
					@Override
					public void onLoopFinished(
							LoopModifier<IEntity> pLoopEntityModifier,
							int pLoop) {
					}
				},
				new SequenceEntityModifier(new ScaleModifier(0.5f, 0.6f, 0.6f),
						new ScaleModifier(0.1f, 0.6f, 2.1f), new ScaleModifier(
								0.1f, 2.1f, 0.9f), new ScaleModifier(0.1f,
								0.9f, 1.8f), new ScaleModifier(0.1f, 1.8f, 1.2f),
						new ScaleModifier(0.1f, 1.2f, 1.6f),
						new ScaleModifier(0.1f, 1.6f, 1.4f),
						new ScaleModifier(0.1f, 1.4f, 1.55f),
						new ScaleModifier(0.1f, 1.55f, 1.5f)));

		groupImgEntityModifier.setRemoveWhenFinished(true);
		mGroupImg.registerEntityModifier(groupImgEntityModifier);

		// The level title waits 0.8 s at 0.5, then bounces and settles at 0.9 after eight 0.1 s
		// steps, 1.6 s in total.
		LoopEntityModifier levelTxtEntityModifier = new LoopEntityModifier(
				new IEntityModifierListener() {

					@Override
					public void onModifierFinished(
							IModifier<IEntity> pEntityModifier, IEntity pItem) {

					}
				}, 0,
				new LoopEntityModifier.ILoopEntityModifierListener() {

					@Override
					public void onLoopFinished(
							LoopModifier<IEntity> pLoopEntityModifier,
							int pLoop) {

					}
				},
				new SequenceEntityModifier(new ScaleModifier(0.8f, 0.5f, 0.5f),
						new ScaleModifier(0.1f, 0.5f, 1.4f), new ScaleModifier(
								0.1f, 1.4f, 0.7f), new ScaleModifier(0.1f,
								0.7f, 1.2f), new ScaleModifier(0.1f, 1.2f, 0.8f),
						new ScaleModifier(0.1f, 0.8f, 1f), new ScaleModifier(
								0.1f, 1f, 0.85f), new ScaleModifier(0.1f,
								0.85f, 0.95f), new ScaleModifier(0.1f, 0.95f,
								0.9f)));

		levelTxtEntityModifier.setRemoveWhenFinished(true);
		mLevelTitle.registerEntityModifier(levelTxtEntityModifier);

		LoopEntityModifier startTxtEntityModifier = new LoopEntityModifier(
				new IEntityModifierListener() {

					@Override
					public void onModifierFinished(
							IModifier<IEntity> pEntityModifier, IEntity pItem) {

					}
				}, 0,
				new LoopEntityModifier.ILoopEntityModifierListener() {

					@Override
					public void onLoopFinished(
							LoopModifier<IEntity> pLoopEntityModifier,
							int pLoop) {
					}
				},
				new SequenceEntityModifier(new ScaleModifier(1.2f, 1.5f, 1.5f),
						new ScaleModifier(0.1f, 1.5f, 2.4f), new ScaleModifier(
								0.1f, 2.4f, 1.8f), new ScaleModifier(0.1f,
								1.8f, 2.2f), new ScaleModifier(0.1f, 2.2f, 1.9f),
						new ScaleModifier(0.1f, 1.9f, 2.1f),
						new ScaleModifier(0.1f, 2.1f, 1.97f),
						new ScaleModifier(0.1f, 1.97f, 2.02f),
						new ScaleModifier(0.1f, 2.02f, 2.0f)));

		startTxtEntityModifier.setRemoveWhenFinished(true);

		// The Next button pulse starts after 1.5 s, once the group image animation (1.3 s) has
		// finished.
		getEngine().registerUpdateHandler(
				new TimerHandler(1.5f, false, new ITimerCallback() {

					@Override
					public void onTimePassed(final TimerHandler pTimerHandler) {
						showButtonEffect();
					}
				}));

	}

	/**
	 * Runs the Next button pulse with a loop count of 10. Each pass is a 0.5 s hold at 1.5
	 * followed by ten 0.1 s steps, 1.5 s in total, and it ends at 1.5, its resting scale.
	 */
	public void showButtonEffect() {
		// BUTTON "NEXT" EFFECT
		LoopEntityModifier buttonEM;

		buttonEM = new LoopEntityModifier(new IEntityModifierListener() {

			@Override
			public void onModifierFinished(
					IModifier<IEntity> pEntityModifier, IEntity pItem) {

			}
		}, 10, new ILoopEntityModifierListener() {

			@Override
			public void onLoopFinished(
					LoopModifier<IEntity> pLoopEntityModifier,
					int pLoop) {
			}
		}, new SequenceEntityModifier(new ScaleModifier(0.5f, 1.5f, 1.5f),
				new ScaleModifier(0.1f, 1.5f, 2.5f), new ScaleModifier(0.1f,
						2.5f, 0.9f), new ScaleModifier(0.1f, 0.9f, 2.1f),
				new ScaleModifier(0.1f, 2.1f, 1.2f), new ScaleModifier(0.1f,
						1.2f, 1.8f), new ScaleModifier(0.1f, 1.8f, 1.4f),
				new ScaleModifier(0.1f, 1.4f, 1.6f), new ScaleModifier(0.1f,
						1.6f, 1.45f), new ScaleModifier(0.1f, 1.45f, 1.55f),
				new ScaleModifier(0.1f, 1.55f, 1.5f)));

		buttonEM.setRemoveWhenFinished(true);

		mButtonNext.registerEntityModifier(buttonEM);

		mEngine.enableVibrator(this);
	}

	@Override
	public boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent) {

		// Plain scene touches are not consumed; all handling happens in onAreaTouched.
		return false;

	}

	@Override
	public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
			ITouchArea pTouchArea, float pTouchAreaLocalX,
			float pTouchAreaLocalY) {

		boolean handled = false;
		// Only the lift of a finger acts. Any registered area then plays the click and the event
		// is consumed, even when the activity is finishing.
		if (pSceneTouchEvent.isActionUp()) {
			// Exit turns off help and stops all sounds before returning to the level menu and
			// finishing this activity.
			if (pTouchArea == mButtonExit) {
				switchHelpOff();
				mSounds.stopAll();
				startActivity(new Intent(this, LevelsMenu.class));
				this.finish();
			} else if (pTouchArea == mButtonHelp) {
				switchHelp();
			} else if (pTouchArea == mHelp) {
				switchHelpOff();
			} else if (pTouchArea == mLevelSummaryBackgound) {
				mSounds.stopAll();
				startActivity(new Intent(this, Game.class));
				this.finish();
			}
			playSound(mClickSound);
			handled = true;
		}
		return handled;

	}

	// FUNCTIONS
	@Override
	public boolean onKeyUp(final int pKeyCode, final KeyEvent pEvent) {
		// Back closes the help overlay first; only when help is hidden does it leave for the level
		// menu. Either way the key is consumed.
		if (pKeyCode == KeyEvent.KEYCODE_BACK
				&& pEvent.getAction() == KeyEvent.ACTION_UP) {
			if (mIsHelpVisible) {
				switchHelpOff();
			} else {
				mSounds.stopAll();
				startActivity(new Intent(this, LevelsMenu.class));
				this.finish();
			}

			return true;
		}
		return super.onKeyUp(pKeyCode, pEvent);

	}

	/**
	 * Hides the overlay and gives the summary background back its touch area. Calling it when help
	 * is already hidden does nothing.
	 */
	private void switchHelpOff() {
		if (mIsHelpVisible) {
			mHelp.setVisible(false);
			mMainScene.unregisterTouchArea(mHelp);
			mIsHelpVisible = false;
			mLevelSummary.setVisible(true);
			mMainScene.registerTouchArea(mLevelSummaryBackgound);
		}
	}

	/**
	 * Mirror of switchHelpOff: the overlay takes over touch and the panel is hidden, so taps
	 * cannot start the game while help shows.
	 */
	private void switchHelpOn() {
		if (!mIsHelpVisible) {
			mHelp.setVisible(true);
			mMainScene.registerTouchArea(mHelp);
			mIsHelpVisible = true;
			mLevelSummary.setVisible(false);
			mMainScene.unregisterTouchArea(mLevelSummaryBackgound);
		}
	}

	private void switchHelp() {
		if (mIsHelpVisible) {
			switchHelpOff();
		} else {
			switchHelpOn();
		}

	}

	/**
	 * Splits seconds into minutes and a two-digit seconds part, for example 125 becomes 2 minutes
	 * and 5 seconds, "2:05".
	 */
	private String showTime(int time) {
		int minutes = time / 60;
		int seconds = time % 60;
		return String.format("%d:%02d", minutes, seconds);
	}

	private void playSound(Sound pSound) {
		mSounds.play(pSound);
	}

	@Override
	public void onGamePaused() {
		super.onGamePaused();
		// Stopping every sound on pause keeps ambient loops from playing while the activity is in
		// the background.
		mSounds.stopAll();
	}

}
