/*
 * Runs one level of the fish game as an AndEngine activity. It reads the level XML twice, builds
 * textures, sounds, a Box2D world and the entity generators, then drives the countdown,
 * collisions, scoring, pausing and the switch to the end screen. Loading is split in two:
 * onLoadEngine, onLoadResources and onLoadScene do just enough to show a loading message, and
 * onLoadComplete starts a 0.1 s timer that runs loadAndStart, which calls loadResources2 and then
 * loadScene2. The first parse collects fish skins and special textures so loadResources2 can place
 * them in the atlases, and the second parse in loadScene2 builds generators that need those
 * regions. Time, life, score and pause state live in the shared ApplicationState, and the
 * repeating timers made in loadAndStart are also kept in its handler list so pausing can take them
 * off the engine and resuming can put them back.
 */
package com.dranolia.dranolia;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.dranolia.dranolia.Settings.UType;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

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
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.particle.ParticleSystem;
import org.anddev.andengine.entity.particle.emitter.PointParticleEmitter;
import org.anddev.andengine.entity.particle.initializer.AlphaInitializer;
import org.anddev.andengine.entity.particle.initializer.ColorInitializer;
import org.anddev.andengine.entity.particle.initializer.RotationInitializer;
import org.anddev.andengine.entity.particle.modifier.AlphaModifier;
import org.anddev.andengine.entity.particle.modifier.ColorModifier;
import org.anddev.andengine.entity.particle.modifier.ExpireModifier;
import org.anddev.andengine.entity.particle.modifier.ScaleModifier;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.CameraScene;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.scene.background.SpriteBackground;
import org.anddev.andengine.entity.shape.Shape;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.text.ChangeableText;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.extension.physics.box2d.PhysicsConnector;
import org.anddev.andengine.extension.physics.box2d.PhysicsFactory;
import org.anddev.andengine.extension.physics.box2d.PhysicsWorld;
import org.anddev.andengine.extension.physics.box2d.util.Vector2Pool;
import org.anddev.andengine.extension.physics.box2d.util.triangulation.EarClippingTriangulator;
import org.anddev.andengine.extension.physics.box2d.util.triangulation.ITriangulationAlgoritm;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.level.LevelLoader;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.font.FontFactory;
import org.anddev.andengine.opengl.texture.Texture;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TextureRegionFactory;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.opengl.view.RenderSurfaceView;
import org.anddev.andengine.sensor.accelerometer.AccelerometerData;
import org.anddev.andengine.sensor.accelerometer.IAccelerometerListener;
import org.anddev.andengine.ui.activity.BaseGameActivity;
import org.anddev.andengine.util.Debug;
import org.anddev.andengine.util.HorizontalAlign;
import org.anddev.andengine.util.MathUtils;
import org.anddev.andengine.util.SAXUtils;
import org.anddev.andengine.util.modifier.IModifier;
import org.anddev.andengine.util.modifier.LoopModifier;
import org.xml.sax.Attributes;

/**
 * The activity is its own scene-touch, area-touch, accelerometer and Box2D contact listener, so
 * input and collision callbacks all land in this one object and share its fields rather than
 * passing data between helper objects.
 */
public class Game extends BaseGameActivity implements Scene.IOnSceneTouchListener, Scene.IOnAreaTouchListener, IAccelerometerListener, ContactListener {

	private Scene mScene;
	private Camera		mCamera;
	private Texture	mTexture;
	private Texture	mPuffyTexture;
	private Sprite  mBackground;
	private TextureRegion mBgTextureRegion;
	private Texture mBgTexture;
	private Texture mBgOverlayTexture;
	private TextureRegion mBgOverlayRegion;
	private Sprite mBgOverlay;
	private Font mFont;
	private Texture mFontTexture;
	
	private TiledTextureRegion mOverlayRegion;
	
	private TiledTextureRegion mPlayerNormalTextureRegion;
	private TiledTextureRegion mPlayerPuffedTextureRegion;
	private PhysicsWorld mPhysicsWorld;
	/**
	 * Read once in onLoadEngine. A value of 0 selects the unrotated axis mapping in
	 * onAccelerometerChanged, and any other value selects the swapped mapping.
	 */
	private int mDisplayRotation = 0;
	private PearlGenerator mPearlGenerator;
	private TiledTextureRegion mPearlTextureRegion;
	private CameraScene  mCameraScene;
	private Entity mMenuBar;
	private Life mLife;

	private float mCoinsScale;
	private TiledTextureRegion mCoinsTextureRegion;
	/**
	 * Keys are 0, 1, 2 and so on in document order, taken from size() at the moment of insertion.
	 */
	private SparseArray<AnemoneGenerator> mAnemoneGenerators;
	/**
	 * The most recently parsed Anemones element; every Anemone element that follows is added to
	 * it, so an Anemone must come after its Anemones parent in the file.
	 */
	private AnemoneGenerator mActiveAnemoneGenerator;
	/**
	 * Index 0 holds the red skin and index 1 the blue skin; the Anemones handler turns the skin
	 * attribute into one of these two indexes.
	 */
	private TiledTextureRegion mAnemoneRegions[];

	/**
	 * One vertex list per Barrier element, keyed by document order, with points already converted
	 * from pixels to meters (divided by 32). loadScene2 turns each list into one static
	 * triangulated body after the parse.
	 */
	private SparseArray<List> mBarriers;
	/**
	 * Collects the BarrierPoint elements that follow a Barrier element. It is null until the first
	 * Barrier is parsed, so a BarrierPoint before any Barrier would throw.
	 */
	private ArrayList<Vector2> mActiveBarrier = null;
	/**
	 * The Splash that following SplashPoint elements are added to; like mActiveBarrier, it depends
	 * on points coming after their parent element.
	 */
	private Splash mActiveSplash = null;

	// use this for debuging AI
	private boolean mGhostMode = false;
	
	private TiledTextureRegion mGradientTextureRegion;
	private TiledTextureRegion mBoneTextureRegion;
	private SpritePopper mSpritePopper;
	private TiledTextureRegion mJawzTextureRegion;
	private SpritePopper mJawzPopper;
	/**
	 * Stored high score for this level, read in onLoadEngine. Once the player passes it,
	 * increaseScore keeps it equal to the running score so the High Score field follows the score.
	 */
	private int mHighScore = 0;
	private boolean mIsGameOver = false;

	// scene with the pause screen in it
	private CameraScene mPauseScene;
	
	private SoundBank mSounds = new SoundBank();
	
	/**
	 * Wall-clock milliseconds of the last boing sound; beginContact plays another only after a
	 * random gap of 300 to 500 ms.
	 */
	private Long mBoingSoundLastPlay = new Long(0);
	/**
	 * Same idea for wall and OTHER collisions, with a random gap of 400 to 600 ms.
	 */
	private Long mObstacleSoundLastPlay = new Long(0);
	// you can only hear ice sound if ice cracks more than N times per second
	private final long mIceSoundThresold = 250;
	/**
	 * One timestamp per ice sound slot, so each of the ten ice slots is throttled on its own to
	 * one play per 250 ms rather than all ice sounds sharing one limit.
	 */
	private Long[] mIceSoundLastPlay;
	/**
	 * Slot picked at random for the current ice collision; it indexes both mIceSounds and
	 * mIceSoundLastPlay.
	 */
	private int mIceSoundLastId = 0;
	private Long mIceSoundLastPlayAny = new Long(0);

	// level settings
	private float mPlayerScale;
	
	private float mGravityX;
	private float mGravityY;
	/**
	 * Becomes true only at the end of loadAndStart. While false, onKeyUp swallows back and onPause
	 * does not show the pause scene, because the pause scene and game timers do not exist yet.
	 */
	private boolean mIsEverythingLoaded = false;
	/**
	 * Time limit from the first parse, used only to print the limit on the loading screen; the
	 * playable time is read again in the second parse.
	 */
	private int mTimeLimitToShow;

	// count pearls for a level
	private int mMaxTime;
	/**
	 * mPearlCount counts collected pearls, and mPearlMax counts Pearl elements in the second
	 * parse; when the count reaches the maximum the level is won.
	 */
	private int mPearlCount = 0;
	private int mPearlMax = 0;

	private LifeSprite mLifeSprite;
	private TextureRegion mLifeRegion;
	private Texture mLifeTexture;

	private TiledTextureRegion mIceTextureRegion;

	private PointParticleEmitter mPlayerParticleEmitter;
	private ParticleSystem mPlayerParticleSystem;

	/**
	 * The player trail particle system and its 0.1 s timer are built only when this flag is true;
	 * the RGB values come from the Level element, defaulting to 0, 0.6 and 0.9.
	 */
	private boolean mPlayerSplash;
	private float[] mPlayerSplashRGB;

	/**
	 * Player spawn point in pixels; the Level element can override the defaults of 480 and 268
	 * with playerX and playerY.
	 */
	private int mPlayerStartX;
	private int mPlayerStartY;

	private float mPlayerSpeedFactor;

	/**
	 * A value of 0 means no splash sound has been scheduled yet; the splash timer records the
	 * first splash time without playing a sound.
	 */
	private long mLastSplashSoundAt = 0;

	/**
	 * Indexed by the type attribute of an Anemones element, which defaults to 1; slot 0 is null,
	 * so usable types start at 1.
	 */
	private  Class<?>[] mAnemoneTypes = new Class[] {null, Anemone1.class, Anemone2.class};

	/**
	 * Wall-clock time of the last crunch; playCrunchSound compares against it to keep crunches
	 * from overlapping.
	 */
	private long mCrunchSoundPlayedAt = 0;
	private TiledTextureRegion mSnowflakeTextureRegion;
	private SnowGenerator mSnowGenerator;
	private TiledTextureRegion mStarfishTextureRegion;
	private ScoreGenerator mScoreGenerator;
	private TiledTextureRegion mScoreRegion;
	public TextureRegion pauseBackgroundRegion;
	public TextureRegion pauseButtonRegion;
	private TiledTextureRegion mPauseButtonRegion;
	private Sprite mPauseBackground;
	private Sprite mPauseResume;
	private Sprite mPauseExit;
	private Sprite mPauseRestart;
	private Text mPauseResumeText;
	private Text mPauseExitText;
	private Text mPauseRestartText;
	private Texture pauseTexture;
	private TextureRegion mDeathRegion;
	private Sprite mDeathSprite;
	private TiledTextureRegion mBubbleTextureRegion;
	private TiledTextureRegion mBubblerTextureRegion;
	private Entity mBubbleLayer;
	private TextPopper mTextPopper;
	/**
	 * Keys start at 1 because levelAddBubbleGenerator inserts with size() + 1; loadScene2 walks it
	 * with valueAt, so the offset does not change which generators are started.
	 */
	private SparseArray<BubblesGenerator> bubbleGenerators = new SparseArray<BubblesGenerator>();
	private SoundArray mBubbleSounds;
	private Sound mBubblePopSound;
	/**
	 * Indexed by the type attribute of a Fish element: slot 0 is null, 1 to 5 are the FishClever
	 * classes and 6 to 8 the FishStone classes. A type above 8 throws when indexed.
	 */
	private Class<?>[] mFishTypes = new Class[] {null, FishClever1.class, FishClever2.class, FishClever3.class, FishClever4.class, FishClever5.class, FishStone1.class, FishStone2.class, FishStone3.class};
	private TiledTextureRegion mGameCompletedRegion;
	private TiledTextureRegion mGameFailedRegion;
	private Tracker mTracker;
	// time symbol
	private AnimatedSprite glowIcon;
	private TiledTextureRegion mGlowRegion;
	private Sound mCrunchSounds[];
	private Sound mSoundBubbles[];
	private Sound[] mAmbientSounds;
	private int mAmbientSoundsCommon;
	private boolean mAmbientSoundsGroup;
	private Sound[] mIceSounds;
	private Sound[] mObstacleSounds;
	private Sound mPearlSound;
	private Sound mPuffSound;
	private Sound mTimeSound;
	private Sound mCoinSound;
	private Sound mPoisonSound;
	private TextureRegion mLifeSpacerRegion;
	private Player mPlayer;
	private AnimatedSprite overlaySprite;
	private TextureRegion mParticleRegion;
	private Entity mBottomLayer;
	private CoinsGenerator mCoinsGenerator;
	private PuffPoisonGeneratorStatic mPoisonStaticGenerator;
	private SparseArray<PuffPoisonGeneratorDynamic> mPoisonDynamicGenerators;
	private TiledTextureRegion mPuffPoisonTextureRegion;
	private AnimatedSprite pauseButton;
	private TeleportGenerator mTeleportGenerator;
	private float mTeleportX;
	private float mTeleportY;
	private TiledTextureRegion mTeleportRegion;
	private float mTeleportAngle;
	private SparseArray<CreatureGenerator> mCreatureGenerators;
	private SparseArray<BreederGenerator> mBreederGenerators;
	private BreederGenerator mActiveBreederGenerator;
	private SparseArray<FishGenerator> mFishGenerators;
	private FishGenerator mActiveFishGenerator;
	private Sound mFishBirthSound;
	/**
	 * Skin name to its animation strip, built in loadResources2 from the names found in the first
	 * parse and looked up by the Fish handler in the second.
	 */
	private HashMap<String, TiledTextureRegion> mFishSkins;
	private TiledTextureRegion mTurtleBasicRegion;
	private TiledTextureRegion mRoeTextureRegion;
	/**
	 * Special texture name to region, built the same way as mFishSkins but from the optional
	 * specialTexture attributes.
	 */
	private HashMap<String, TiledTextureRegion> mFishSpecialTextures;
	private Sound mBoingSound;
	private SparseArray<FloaterGenerator> mFloaterGenerators;
	private ChangeableText txtTime;
	private ChangeableText txtPearls;
	private ChangeableText txtScore;
	private ChangeableText txtLoading;
	private ChangeableText txtLoadingShadow;
	private ChangeableText txtTimeLimitShadow;
	private ChangeableText txtTimeLimit;
	private TiledTextureRegion mMedusaPassiveRegion;
	private TiledTextureRegion mMedusaKillerRegion;
	private SparseArray<Splash> mSplashes;
	/**
	 * Next crunch sound to play; playCrunchSound advances it after each play and wraps from 5 back
	 * to 0 for the six sounds.
	 */
	private int mCrunchSoundIndex = 0;
	private ApplicationState mAppState;
	private ChangeableText txtHighScore;
	/**
	 * Set the first time the score passes mHighScore; after that increaseScore updates the
	 * displayed high score on every gain and shows no further popup.
	 */
	private boolean mReachedHighScore;
	private AdView adView;
	
	/**
	 * Resets the per-level fields of the shared state before anything else runs, so values left by
	 * an earlier level or run cannot leak into this one, then creates the engine.
	 */
	@Override
	public Engine onLoadEngine() {
		
		// run garbage collector on start
		System.gc();
		
		// load shared state
		mAppState = ApplicationState.getInstance();
		// Preferences are loaded first so the settings read later, such as back-button, vibration
		// and wall-vibration options, reflect saved choices.
		mAppState.loadPreferences(this);
		// Clears any handlers left from an earlier Game instance; loadAndStart fills this list
		// again with this run's timers.
		mAppState.gameUpdateHandlers.emptyHandlers();
		mAppState.resetPause();

		// A fresh run starts not won, with no time, full life of 100 and zero score; the real time
		// is set later from the Level element in loadScene2.
		mAppState.gameWon = false;
		mAppState.time = 0;
		mAppState.life = 100;
		mAppState.score = 0;
		mIsGameOver = false;
		mReachedHighScore = false;
		// remember highscore while running
		mHighScore = mAppState.levelHighScore(mAppState.activeGroup, mAppState.activeLevel);
		
		// store the current display orientation
		mDisplayRotation = this.getWindowManager().getDefaultDisplay().getRotation();
	
		// Fixed 1024×600 virtual screen; the hard-coded positions in this class, such as 512 for
		// the horizontal center and 600 for the bottom edge, are in these units.
		this.mCamera = new Camera(0, 0, 1024, 600);
		// RatioResolutionPolicy keeps the 1024:600 aspect ratio on any device.
		final EngineOptions engineOptions = new EngineOptions(true, EngineOptions.ScreenOrientation.LANDSCAPE, new RatioResolutionPolicy(1024, 600), this.mCamera);
		// Touch events are handled on the update thread, the same thread that steps physics and
		// runs the timers.
		engineOptions.getTouchOptions().setRunOnUpdateThread(true);
		engineOptions.setNeedsSound(true);
		engineOptions.setNeedsMusic(true);
		
		return new Engine(engineOptions);
	}

	/**
	 * First, light loading pass: it reports the screen and the level to analytics, parses the
	 * level file for the time limit, background, overlay and fish textures, then loads the
	 * background and the font. This is just enough for onLoadScene to show the loading screen.
	 */
	@Override
	public void onLoadResources() {

		// get the Google tracker for this activity
		MyApplication application = (MyApplication) getApplication();
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("Game");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		// Reports the level as group-level with two digits each, so group 2 level 7 is sent as
		// 02-07.
		mTracker.send(new HitBuilders.EventBuilder().setCategory("Play Level").setAction(String.format("%02d-%02d", mAppState.activeGroup, mAppState.activeLevel)).build());
		
		// Reset here so entries from an earlier level are dropped; the Fish handler below fills
		// them, and loadResources2 reads them to lay out the atlases.
		mAppState.fishSkins = new SparseArray<String>();
		mAppState.fishSpecialTextures = new SparseArray<String>();
		// load level file
		LevelLoader levelLoader = new LevelLoader();
		levelLoader.setAssetBasePath("levels/");

		levelLoader.registerEntityLoader("Level", new LevelLoader.IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) {
				// getIntAttributeOrThrow throws when timeLimit is missing.
				mTimeLimitToShow = SAXUtils.getIntAttributeOrThrow(pAttributes, "timeLimit");
				// Both codes default to -1 when absent; the background switch and the overlay
				// checks below read them.
				mAppState.activeLevelBackground = SAXUtils.getIntAttribute(pAttributes, "background", -1);
				mAppState.activeLevelOverlay = SAXUtils.getIntAttribute(pAttributes, "overlay", -1);
			}
		});
		levelLoader.registerEntityLoader("Fish", new LevelLoader.IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) {
				String skin = SAXUtils.getAttributeOrThrow(pAttributes, "skin");
				// memorize all fish skins
				mAppState.fishSkins.put(mAppState.fishSkins.size(), skin);
				String texture = SAXUtils.getAttribute(pAttributes, "specialTexture", null);
				if (texture != null) {
					// Only fish with a specialTexture add an entry, so keys stay 0, 1, 2 and so on
					// without gaps.
					mAppState.fishSpecialTextures.put(mAppState.fishSpecialTextures.size(), texture);
				}
			}
		});
		// All remaining elements of the level file get the no-op handler below, so this pass acts
		// only on Level and Fish.
		String[] ignoredElements = new String[] { "BubbleGenerator", "Pearls", "Pearl",
				"PoisonStatic", "PoisonStaticPosition", "PoisonDynamic", "PoisonDynamicPosition", "Corals", "Coral",
				"Enemies", "Roe", "Creatures", "Creature", "Barriers", "Barrier", "BarrierPoint",
				"Coins", "Coin", "Teleports", "Teleport",
				"Splashes", "Splash", "SplashPoint",
				"Floaters", "Floater",
				"Anemones", "Anemone", "Breeders", "Breeder", "BreederEgg",
		};
		levelLoader.registerEntityLoader(ignoredElements, new LevelLoader.IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) {}
		});
		// Same file name pattern as the second parse in loadScene2; group 1 level 3 reads
		// levels/level-01-03.xml. An IOException is only logged.
		try {
			levelLoader.loadLevelFromAsset(this, String.format("level-%02d-%02d.xml", mAppState.activeGroup, mAppState.activeLevel));
		} catch (IOException e) {
			Debug.e(e);
		}

		// load background
		TextureRegionFactory.setAssetBasePath("gfx/");	
		String backgroundFile;
		// Code 0 picks a per-level image, -1 (attribute absent) the group image, and any other
		// value a shared numbered image; 12 gives backgrounds/background_012.jpg.
		switch (mAppState.activeLevelBackground) {
		case 0:
			backgroundFile = String.format("backgrounds/level-%02d-%02d.jpg", mAppState.activeGroup, mAppState.activeLevel);
			break;
		case -1:
			backgroundFile = String.format("backgrounds/group_%02d.jpg", mAppState.activeGroup);
			break;
		default:
			backgroundFile = String.format("backgrounds/background_%03d.jpg", mAppState.activeLevelBackground);
			break;
		}
		// 1024×1024 texture to hold the background at its origin.
		this.mBgTexture = new Texture(1024, 1024, TextureOptions.DEFAULT);
		this.mBgTextureRegion = TextureRegionFactory.createFromAsset(this.mBgTexture, this, backgroundFile, 0, 0);
		// load level specific overlay
		if (mAppState.activeLevelOverlay == 0) {
			String bgOverlayFile = String.format("backgrounds/level-%02d-%02d-overlay.png", mAppState.activeGroup, mAppState.activeLevel);
			// The overlay image fits a 512×512 texture; onLoadScene scales its sprite by 2 from
			// the top-left corner so it covers the 1024-wide screen.
			this.mBgOverlayTexture = new Texture(512, 512, TextureOptions.NEAREST_PREMULTIPLYALPHA);
			this.mBgOverlayRegion = TextureRegionFactory.createFromAsset(this.mBgOverlayTexture, this, bgOverlayFile, 0, 0);
		}
		// load both texture
		mEngine.getTextureManager().loadTextures(this.mBgTexture);
		if (mAppState.activeLevelOverlay == 0) {
			mEngine.getTextureManager().loadTexture(this.mBgOverlayTexture);
		}
		
		// load font for menu
		FontFactory.setAssetBasePath("fonts/");
		// Separate texture for the font glyphs, loaded before the font itself.
		mFontTexture = new Texture(512, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		// 72-point white font; the HUD headers scale it by 0.5 and the pause labels by 0.9.
		mFont = FontFactory.createFromAsset(mFontTexture, this, "FuguA.otf", 72f, true, Color.WHITE);
		mEngine.getTextureManager().loadTexture(mFontTexture);
		// load all fonts
		mEngine.getFontManager().loadFonts(mFont);
		mEngine.getTextureManager().loadTextures(mFontTexture);
	}

	/**
	 * Second loading pass, run from loadAndStart once the loading screen is visible: it builds the
	 * sprite atlases, the fish skin and special-texture regions found by the first parse, and all
	 * sounds, then turns on the accelerometer. It must run before loadScene2, which passes these
	 * regions and sounds to the generators.
	 */
	@SuppressWarnings("unchecked")
	public void loadResources2() {
		// Shared 512×512 atlas laid out in 64-px rows: small tiles at y 0, larger ones at 64,
		// digits at 128, poison frames at 192, pearl and clock at 256, coins, snow and anemones at
		// 320, special fish at 384 and the result banners at 448.
		this.mTexture = new Texture(512, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		TextureRegionFactory.setAssetBasePath("gfx/");
		
		// extra tiles from other textures
		mStarfishTextureRegion = TextureRegionFactory.createTiledFromAsset(this.mTexture, this, "game/star.png", 0, 0, 2, 1);
		mPauseButtonRegion = TextureRegionFactory.createTiledFromAsset(mTexture, this, "menu/button_exit.png", 129, 0, 1, 1);
	
		mBoneTextureRegion = TextureRegionFactory.createTiledFromAsset(mTexture, this, "game/fishbone.png", 194, 0, 1, 1);
		
		mOverlayRegion = TextureRegionFactory.createTiledFromAsset(this.mTexture, this, "game/overlay.png", 320, 0, 1, 1);
		mTeleportRegion = TextureRegionFactory.createTiledFromAsset(this.mTexture, this, "game/teleport.png", 384, 0, 1, 1);

		mBubbleTextureRegion = TextureRegionFactory.createTiledFromAsset(this.mTexture, this, "game/bubble.png", 448, 0, 1, 1);

		// second layer of 4 large tiles
		this.mJawzTextureRegion = TextureRegionFactory.createTiledFromAsset(this.mTexture, this, "game/jawz.png", 0, 64, 1, 1);
		this.mBubblerTextureRegion = TextureRegionFactory.createTiledFromAsset(this.mTexture, this, "game/bubbler3.png", 64, 64, 1, 1);
		this.mRoeTextureRegion = TextureRegionFactory.createTiledFromAsset(this.mTexture, this, "game/teleport.png", 128, 64, 1, 1);
		// particle fire
		this.mParticleRegion = TextureRegionFactory.createFromAsset(this.mTexture, this, "game/particle_fire.png", 192, 64);
		this.mGlowRegion = TextureRegionFactory.createTiledFromAsset(this.mTexture, this, "game/glow.png", 256, 64, 1, 1);
		this.mIceTextureRegion = TextureRegionFactory.createTiledFromAsset(this.mTexture, this, "game/ice.png", 335, 64, 2, 1);
		// smaller score characters
		this.mScoreRegion = TextureRegionFactory.createTiledFromAsset(this.mTexture, this, "game/scorenumbers.png", 0, 128, 10, 1);
		this.mPuffPoisonTextureRegion = TextureRegionFactory.createTiledFromAsset(this.mTexture, this, "game/poison05.png", 0,
				192, 10, 1);

		// third layer of 4 large tiles
		this.mGradientTextureRegion = TextureRegionFactory.createTiledFromAsset(this.mTexture, this, "game/pearlclock.png", 0, 256, 1, 1);
		this.mPearlTextureRegion = TextureRegionFactory.createTiledFromAsset(this.mTexture, this, "game/pearlanim2.png", 64, 256, 7, 1);
		this.mCoinsTextureRegion = TextureRegionFactory.createTiledFromAsset(this.mTexture, this, "game/coin.png", 0, 320, 1, 1);
		this.mSnowflakeTextureRegion = TextureRegionFactory.createTiledFromAsset(this.mTexture, this, "game/snowflake.png", 65, 320, 1, 1);
		// anemone skins: 0 = red, 1 = blue
		this.mAnemoneRegions = new TiledTextureRegion[2];
		this.mAnemoneRegions[0] = TextureRegionFactory.createTiledFromAsset(this.mTexture, this, "game/anemone-red2.png", 130, 320, 1, 1);
		this.mAnemoneRegions[1] = TextureRegionFactory.createTiledFromAsset(this.mTexture, this, "game/anemone-blue2.png", 195, 320, 1, 1);
		
		// load different special fish textures
		mFishSpecialTextures = new HashMap<String, TiledTextureRegion>();
		TiledTextureRegion textureRegion;
		// Each special texture takes a 64-px slot on row 384, so the i-th one sits at x = 64 * i;
		// eight slots fit across the 512-px atlas.
		for(int i = 0; i < mAppState.fishSpecialTextures.size(); i++) {
			// consider that there will be no duplicates
			String texture = mAppState.fishSpecialTextures.valueAt(i);
			textureRegion = TextureRegionFactory.createTiledFromAsset(this.mTexture, this, String.format("game/fishspecial-%s.png", texture), 64 * i, 384, 1, 1);
			mFishSpecialTextures.put(texture, textureRegion);
		}
		
		// last layer of 4 large tiles	
		this.mGameCompletedRegion = TextureRegionFactory.createTiledFromAsset(this.mTexture, this, "menu/level_completed.png", 0, 448, 1, 1);
		this.mGameFailedRegion = TextureRegionFactory.createTiledFromAsset(this.mTexture, this, "menu/level_failed.png", 257, 448, 1, 1);

		// life
		this.mLifeTexture = new Texture(256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		this.mLifeRegion = TextureRegionFactory.createFromAsset(this.mLifeTexture, this, "game/player_life.png", 0, 0);
		this.mLifeSpacerRegion = TextureRegionFactory.createFromAsset(this.mLifeTexture, this, "game/player_lifespacer.png", 128, 0);
		this.mDeathRegion = TextureRegionFactory.createFromAsset(this.mLifeTexture, this, "game/player_death.png", 0, 128);
		
		// load texture for puffed and selected fish
		// each has different number of frames
		this.mPuffyTexture = new Texture(1024, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		// 13 tiles in one row for the normal fish and 7 for the puffed fish; loadScene2 shows tile
		// 6 and tile 3 of them first.
		this.mPlayerNormalTextureRegion = TextureRegionFactory.createTiledFromAsset(this.mPuffyTexture, this, "game/normal-anim03.png", 0, 0, 12 + 1, 1);
		this.mPlayerPuffedTextureRegion = TextureRegionFactory.createTiledFromAsset(this.mPuffyTexture, this, "game/puffpuff-anim04.png", 0, 64, 6 + 1, 1);
		this.mMedusaPassiveRegion = TextureRegionFactory.createTiledFromAsset(this.mPuffyTexture, this, "game/medusa-passive14.png", 0, 128, 8, 1);
		this.mMedusaKillerRegion = TextureRegionFactory.createTiledFromAsset(this.mPuffyTexture, this, "game/medusa-killer13.png", 0, 192, 8, 1);

		// The rows from y=256 belong to the fish skins, so the turtle sits beside the passive medusa.
		this.mTurtleBasicRegion = TextureRegionFactory.createTiledFromAsset(this.mPuffyTexture, this, "game/turtle4c.png", 512, 128, 5, 1);

		// create regions for fish skins
		mFishSkins = new HashMap<String, TiledTextureRegion>();
		for(int i = 0; i < mAppState.fishSkins.size(); i++) {
			// there will be no multiple entries of same skins in level file
			String skin = mAppState.fishSkins.valueAt(i);
			// Skin i uses row 256 + 64 * i, so the third Fish element's skin sits at y 384; rows
			// for i up to 3 (y 448) lie inside the 512-px texture.
			TiledTextureRegion skinRegion = TextureRegionFactory.createTiledFromAsset(this.mPuffyTexture, this, String.format("game/fish-%s.png", skin), 0, 256 + 64 * i, 12 + 1, 1);
			mFishSkins.put(skin, skinRegion);
		}
		
		// texture for pause menu
		pauseTexture = new Texture(512, 64, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		pauseBackgroundRegion = TextureRegionFactory.createFromAsset(pauseTexture, this, "menu/pause_background.png", 0, 0);
		pauseButtonRegion = TextureRegionFactory.createFromAsset(pauseTexture, this, "menu/button_200.png", 64, 0);

		// Uploads the four atlases in one call; regions built above can be drawn only after this.
		mEngine.getTextureManager().loadTextures(this.mTexture, this.mPuffyTexture, mLifeTexture, pauseTexture);

		// load all sounds
		mSounds.initialize(this, mEngine);
		// The sound bank is initialized just above, before any createSound call below uses it.
		SoundFactory.setAssetBasePath("sfx/");
		// The arrays are made before any file is read, so a failed load leaves empty slots behind,
		// not missing arrays.
		mSoundBubbles = new Sound[7];
		// SoundArray receives the same array object, so the sounds stored into it below are the
		// ones the bubble generators get through getNextSound.
		mBubbleSounds = new SoundArray(mSoundBubbles);
		mCrunchSounds = new Sound[6];
		mAmbientSounds = new Sound[7];
		mObstacleSounds = new Sound[4];
		mIceSounds = new Sound[10];
		// last play time of each ice sound
		mIceSoundLastPlay = new Long[mIceSounds.length];
		for(int i = 0; i < mIceSoundLastPlay.length; i++) {
			mIceSoundLastPlay[i] = new Long(0);
		}
		try {
			// Three bubble files are loaded several times over to fill seven separate slots.
			mSoundBubbles[0] = mSounds.createSound("bubbles_01.ogg");
			mSoundBubbles[1] = mSounds.createSound("bubbles_02.ogg");
			mSoundBubbles[2] = mSounds.createSound("bubbles_03.ogg");
			mSoundBubbles[3] = mSounds.createSound("bubbles_01.ogg");
			mSoundBubbles[4] = mSounds.createSound("bubbles_02.ogg");
			mSoundBubbles[5] = mSounds.createSound("bubbles_03.ogg");
			mSoundBubbles[6] = mSounds.createSound("bubbles_01.ogg");

			// load crunch sound to play when enemy killed or when player gets hit
			mCrunchSounds[0] = mSounds.createSound("crunch-01.ogg");
			mCrunchSounds[1] = mSounds.createSound("crunch-02.ogg");
			mCrunchSounds[2] = mSounds.createSound("crunch-03.ogg");
			mCrunchSounds[3] = mSounds.createSound("crunch-04.ogg");
			mCrunchSounds[4] = mSounds.createSound("crunch-05.ogg");
			mCrunchSounds[5] = mSounds.createSound("crunch-06.ogg");
			
			mAmbientSounds[0] = mSounds.createSound("ambient-00-01.ogg");
			mAmbientSounds[1] = mSounds.createSound("ambient-00-02.ogg");
			mAmbientSounds[2] = mSounds.createSound("ambient-00-03.ogg");
			mAmbientSounds[3] = mSounds.createSound("ambient-00-04.ogg");

			// Group-specific ambience; group 3 loads ambient-03-01.ogg to ambient-03-03.ogg.
			mAmbientSounds[4] = mSounds.createSound(String.format("ambient-%02d-01.ogg", mAppState.activeGroup));
			mAmbientSounds[5] = mSounds.createSound(String.format("ambient-%02d-02.ogg", mAppState.activeGroup));
			mAmbientSounds[6] = mSounds.createSound(String.format("ambient-%02d-03.ogg", mAppState.activeGroup));
			mAmbientSoundsCommon = 4; // first four sounds are common sounds
			mAmbientSoundsGroup = true; // and the rest are different
			
			mObstacleSounds[0] = mSounds.createSound("obstacle-01.ogg");
			mObstacleSounds[1] = mSounds.createSound("obstacle-02.ogg");
			mObstacleSounds[2] = mSounds.createSound("obstacle-03.ogg");
			mObstacleSounds[3] = mSounds.createSound("obstacle-04.ogg");

			// Five ice files, each loaded twice, fill the ten slots, and each slot has its own
			// last-play time in mIceSoundLastPlay.
			mIceSounds[0] = mSounds.createSound("ice-07.ogg");
			mIceSounds[1] = mSounds.createSound("ice-08.ogg");
			mIceSounds[2] = mSounds.createSound("ice-09.ogg");
			mIceSounds[3] = mSounds.createSound("ice-10.ogg");
			mIceSounds[4] = mSounds.createSound("ice-11.ogg");
			mIceSounds[5] = mSounds.createSound("ice-07.ogg");
			mIceSounds[6] = mSounds.createSound("ice-08.ogg");
			mIceSounds[7] = mSounds.createSound("ice-09.ogg");
			mIceSounds[8] = mSounds.createSound("ice-10.ogg");
			mIceSounds[9] = mSounds.createSound("ice-11.ogg");

			mPearlSound = mSounds.createSound("pearl.ogg");
			mCoinSound = mSounds.createSound("coin.ogg");
			mPoisonSound = mSounds.createSound("poison.ogg");
			mPuffSound = mSounds.createSound("puff.ogg");
			mTimeSound = mSounds.createSound("time.ogg");
			mFishBirthSound = mSounds.createSound("fish-pop.ogg");
			mBubblePopSound = mSounds.createSound("bubble-pop.ogg");
			mBoingSound = mSounds.createSound("boing.ogg");
		} catch (final IOException e) {
			// cannot enable sounds - disable it
			mAppState.disableSounds();
			// After a failed load, sound is turned off for the app. Slots filled up to that point
			// keep their entries; the rest stay null.
			Log.d("MMA", "cannot enable sounds " + e.getMessage());
		}
		
		// This runs inside loadAndStart on the update thread, so the runnable queued by
		// onAccelerometerChanged cannot run before loadScene2 has created mPlayer.
		enableAccelerometerSensor(this);
	}

	/**
	 * Builds only the loading screen: the background, a CameraScene child for screen-fixed items,
	 * and four texts. The two black shadow texts are attached first and offset 5 px right and
	 * down, so the white texts draw over them.
	 */
	@Override
	public Scene onLoadScene() {
		// load simple scene without physics - which loads faster
		this.mScene = new Scene(1);
		this.mScene.setBackgroundEnabled(true);

		this.mBackground = new Sprite(0, 0, this.mBgTextureRegion);
		this.mScene.setBackground(new SpriteBackground(this.mBackground));

		// camera scene allows overlaid interface on top of this scene
		this.mCameraScene = new CameraScene(1, this.mCamera);
		this.mCameraScene.setBackgroundEnabled(false);
		// mCameraScene is the child scene during play; showPauseScene swaps it for mPauseScene,
		// and resume puts it back.
		this.mScene.setChildScene(mCameraScene);
		
		// load background overlay
		if (mAppState.activeLevelOverlay == 0) {
			mBgOverlay = new Sprite(0, 0, this.mBgOverlayRegion);
			// texture is scaled x2
			mBgOverlay.setScaleCenter(0, 0);
			mBgOverlay.setScale(2);
			mCameraScene.attachChild(mBgOverlay);
		}
		
		// A timeLimit of 125 gives 5 seconds and 2 minutes, printed as 2:05.
		final int secondsCount = mTimeLimitToShow % 60;
		final int minutesCount = (mTimeLimitToShow - secondsCount) / 60;
		
		// add text for loading - use cameraScene to add it
		txtLoadingShadow = new ChangeableText(0, 0, this.mFont, "Loading level...");
		// Scaled by 2 around its center, so getWidthScaled() / 4 equals half the unscaled width
		// and x = 512 - width / 2 centers the visible text on the 1024-px screen.
		txtLoadingShadow.setScaleCenter(txtLoadingShadow.getWidthScaled() / 2, txtLoadingShadow.getHeightScaled() / 2);
		txtLoadingShadow.setScale(2.0f);
		txtLoadingShadow.setPosition((512 - txtLoadingShadow.getWidthScaled() / 4) + 5, 240 + 5);
		txtLoadingShadow.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA); 
		txtLoadingShadow.setColor(0, 0, 0);
		mCameraScene.attachChild(txtLoadingShadow);
		// add time limit text
		txtTimeLimitShadow = new ChangeableText(0, 0, this.mFont, "Time limit " + String.format("%d:%02d", minutesCount, secondsCount));
		// The time limit texts use scale 1.5 and a further 50 px shift to the left, with the
		// shadow again 5 px right and down.
		txtTimeLimitShadow.setScaleCenter(txtTimeLimitShadow.getWidthScaled() / 2, txtTimeLimitShadow.getHeightScaled() / 2);
		txtTimeLimitShadow.setScale(1.5f);
		txtTimeLimitShadow.setPosition(512 - txtTimeLimitShadow.getWidthScaled() / 4   - 50 + 5, 360 + 5);
		txtTimeLimitShadow.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA); 
		txtTimeLimitShadow.setColor(0, 0, 0);
		mCameraScene.attachChild(txtTimeLimitShadow);
		
		// add text for loading - use cameraScene to add it
		txtLoading = new ChangeableText(0, 0, this.mFont, "Loading level...");
		txtLoading.setScaleCenter(txtLoading.getWidthScaled() / 2, txtLoading.getHeightScaled() / 2);
		txtLoading.setScale(2.0f);
		txtLoading.setPosition(512 - txtLoading.getWidthScaled() / 4, 240);
		txtLoading.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA); 
		mCameraScene.attachChild(txtLoading);
		// add time limit text
		txtTimeLimit = new ChangeableText(0, 0, this.mFont, "Time limit " + String.format("%d:%02d", minutesCount, secondsCount));
		txtTimeLimit.setScaleCenter(txtTimeLimit.getWidthScaled() / 2, txtTimeLimit.getHeightScaled() / 2);
		txtTimeLimit.setScale(1.5f);
		txtTimeLimit.setPosition(512 - txtTimeLimit.getWidthScaled() / 4 - 50, 360);
		txtTimeLimit.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA); 
		mCameraScene.attachChild(txtTimeLimit);
		
		return this.mScene;
	}

	/**
	 * Second scene pass: creates the physics world, the screen walls and the HUD bar, builds every
	 * level entity from a second parse, starts the generators in a fixed order, adds both player
	 * fish and builds the pause scene. It needs the regions and sounds from loadResources2.
	 */
	public void loadScene2() {

		// detach overlay from cameraScene, it'll be reattached later
		// so that it renders over everything else
		mCameraScene.detachChild(mBgOverlay);

		// now add touch scene to catch scene touches on blank canvas
		this.mScene.setOnSceneTouchListener(this);
		
		mMenuBar = new Entity(0, 0);

		// box2d world
		this.mPhysicsWorld = new PhysicsWorld(new Vector2(0, 0), false);
		// The world above has zero gravity and allowSleep false, so bodies never sleep and the
		// accelerometer moves the player through mPlayer instead of world gravity; this class
		// receives its contacts.
		this.mPhysicsWorld.setContactListener(this);

		// must add engine update handler or world will never be updated
		this.mScene.registerUpdateHandler(this.mPhysicsWorld);

		// add walls around scene - before sprite generators are loaded
		final Shape ground = new Rectangle(-100, 600, 1024 + 200, 100);
		final Shape roof = new Rectangle(-100, -100, 1024 + 200, 100);
		final Shape left = new Rectangle(-100, -100, 100, 600 + 200);
		final Shape right = new Rectangle(1024, -100, 100, 600 + 200);

		// The four rectangles above are 100-px static walls just outside the 1024×600 view, each
		// reaching 100 px past the corners so no gap opens there; density 0, elasticity 0.3,
		// friction 0.5.
		final FixtureDef wallFixtureDef = PhysicsFactory.createFixtureDef(0, 0.3f, 0.5f);
		final Body bGround = PhysicsFactory.createBoxBody(this.mPhysicsWorld, ground, BodyDef.BodyType.StaticBody,
				wallFixtureDef);
		final Body bRoof = PhysicsFactory.createBoxBody(this.mPhysicsWorld, roof, BodyDef.BodyType.StaticBody,
				wallFixtureDef);
		final Body bLeft = PhysicsFactory.createBoxBody(this.mPhysicsWorld, left, BodyDef.BodyType.StaticBody,
				wallFixtureDef);
		final Body bRight = PhysicsFactory.createBoxBody(this.mPhysicsWorld, right, BodyDef.BodyType.StaticBody,
				wallFixtureDef);

		// The WALL tag is what beginContact tests to treat these bodies as obstacles for sound and
		// vibration.
		bGround.setUserData(new UData(UType.WALL, null));
		bRoof.setUserData(new UData(UType.WALL, null));
		bLeft.setUserData(new UData(UType.WALL, null));
		bRight.setUserData(new UData(UType.WALL, null));

		this.mScene.attachChild(ground);
		this.mScene.attachChild(roof);
		this.mScene.attachChild(left);
		this.mScene.attachChild(right);

		// Created before the parse because Floater, Creature, Breeder and Fish generators all
		// receive it.
		mPlayer = new Player(mEngine);

		mPlayerStartX = 480;
		mPlayerStartY = 268;
		
		// add bubble generator layer to the scene with background and array fish
		mBubbleLayer = new Entity();
		
		// bottom layer over the background
		mBottomLayer = new Entity();

		// Single generators start null and are created only if the file has a Pearls, Coins or
		// PoisonStatic element; the start code after the parse checks them for null.
		mPearlGenerator = null;
		mAnemoneGenerators = new SparseArray<AnemoneGenerator>();
		mCoinsGenerator = null;
		mPoisonStaticGenerator = null;
		mPoisonDynamicGenerators = new SparseArray<PuffPoisonGeneratorDynamic>();

		mFishGenerators = new SparseArray<FishGenerator>();
		mActiveFishGenerator = null;
		mCreatureGenerators = new SparseArray<CreatureGenerator>();
		mBreederGenerators = new SparseArray<BreederGenerator>();
		mFloaterGenerators = new SparseArray<FloaterGenerator>();
		mBarriers = new SparseArray<List>();
		mActiveBarrier = null;
		mSplashes = new SparseArray<Splash>();
		mActiveSplash = null;
		mTeleportGenerator = new TeleportGenerator(mEngine, mScene, mPhysicsWorld, mTeleportRegion);
		mPlayerSplash = false;
		mPlayerSplashRGB = new float[3];

		// load all entities
		LevelLoader levelLoader = new LevelLoader();
		// Position-style elements attach to the generator made by the latest matching parent
		// element, so each must follow its parent in the file.
		levelLoader.setAssetBasePath("levels/");
		// key is continuous number starting from 0
		
		levelLoader.registerEntityLoader("Level", new LevelLoader.IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) {
				// group and level are required, but their values are not kept; the file was
				// already chosen by name.
				SAXUtils.getIntAttributeOrThrow(pAttributes, "group");
				SAXUtils.getIntAttributeOrThrow(pAttributes, "level");
				// set time directly into application state
				mAppState.time = SAXUtils.getIntAttributeOrThrow(pAttributes, "timeLimit");

				// player settings - scale, start position, ghost mode, etc
				mPlayerStartX = SAXUtils.getIntAttribute(pAttributes, "playerX", 480);
				// Player scale defaults to 2 and speed factor to 1; both go to the two player fish
				// built later.
				mPlayerStartY = SAXUtils.getIntAttribute(pAttributes, "playerY", 268);
				mPlayerScale = SAXUtils.getFloatAttribute(pAttributes, "playerScale", 2f);
				mPlayerSpeedFactor = SAXUtils.getFloatAttribute(pAttributes, "playerSpeedFactor", 1f);
				// Fish elements read this flag as they are parsed, so ghost mode applies to fish
				// that come after the Level element.
				mGhostMode = SAXUtils.getBooleanAttribute(pAttributes, "ghostMode", false);
				// Ice mode is shared state; loadScene2 uses it to draw both player fish at 0.4
				// alpha.
				mAppState.iceMode = SAXUtils.getBooleanAttribute(pAttributes, "iceMode", false);
				// special level settings
				mPlayerSplash = false;
				mPlayerSplashRGB[0] = SAXUtils.getFloatAttribute(pAttributes, "playerSplashR", 0f);
				mPlayerSplashRGB[1] = SAXUtils.getFloatAttribute(pAttributes, "playerSplashG", 0.6f);
				mPlayerSplashRGB[2] = SAXUtils.getFloatAttribute(pAttributes, "playerSplashB", 0.9f);
			
				SAXUtils.getIntAttribute(pAttributes, "background", -1);
				
			}
		});
		levelLoader.registerEntityLoader("Barriers", new LevelLoader.IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) { }
		});
		levelLoader.registerEntityLoader("Barrier", new LevelLoader.IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) {
				// Each Barrier starts a new vertex list keyed by its document index.
				mActiveBarrier = new ArrayList<Vector2>();
				mBarriers.put(mBarriers.size(), mActiveBarrier);
			}
		});
		levelLoader.registerEntityLoader("BarrierPoint", new LevelLoader.IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) {
				final float x = SAXUtils.getFloatAttributeOrThrow(pAttributes, "x");
				final float y = SAXUtils.getFloatAttributeOrThrow(pAttributes, "y");
				// Pixels to meters at 32 px per meter, so x = 320 becomes 10.
				mActiveBarrier.add(new Vector2(x / 32.0f, y / 32.0f));	
			}
		});
		levelLoader.registerEntityLoader("Splashes", new LevelLoader.IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) { }
		});
		levelLoader.registerEntityLoader("Splash", new LevelLoader.IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) {
				// Splash color defaults to 0, 0.6 and 0.9 when r, g or b is missing.
				final float r = SAXUtils.getFloatAttribute(pAttributes, "r", 0);
				final float g = SAXUtils.getFloatAttribute(pAttributes, "g", 0.6f);
				final float b = SAXUtils.getFloatAttribute(pAttributes, "b", 0.9f);

				mActiveSplash = new Splash(r, g, b, mEngine, mScene, mPhysicsWorld, mParticleRegion);
				mSplashes.put(mSplashes.size(), mActiveSplash);
			}
		});
		levelLoader.registerEntityLoader("SplashPoint", new LevelLoader.IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) {
				final float x = SAXUtils.getFloatAttributeOrThrow(pAttributes, "x");
				final float y = SAXUtils.getFloatAttributeOrThrow(pAttributes, "y");

				mActiveSplash.add(x, y);
			}
		});
		levelLoader.registerEntityLoader("Pearls", new LevelLoader.IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) {
				// Pearl scale defaults to 0.75 for pearls that give no scale of their own.
				final float scale = SAXUtils.getFloatAttribute(pAttributes, "scale", 0.75f);

				mPearlGenerator = new PearlGenerator(scale, mEngine, mScene, mPhysicsWorld, mPearlTextureRegion, mGradientTextureRegion);
			}
		});
		levelLoader.registerEntityLoader("Pearl", new LevelLoader.IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) {
				final int x = SAXUtils.getIntAttributeOrThrow(pAttributes, "x");
				final int y = SAXUtils.getIntAttributeOrThrow(pAttributes, "y");
				final int start = SAXUtils.getIntAttributeOrThrow(pAttributes, "start");
				final int opened = SAXUtils.getIntAttributeOrThrow(pAttributes, "opened");
				final int closed = SAXUtils.getIntAttributeOrThrow(pAttributes, "closed");
				// Defaults to -1 when absent and is passed on unchanged.
				final float scale = SAXUtils.getFloatAttribute(pAttributes, "scale", -1f);
				final float rotation = SAXUtils.getFloatAttribute(pAttributes, "rotation", 0f);
				
				mPearlGenerator.addPosition(x, y, start, opened, closed, scale, rotation);
				// Counts every Pearl element, so winning needs every pearl in the file.
				mPearlMax++;
			}
		});
		levelLoader.registerEntityLoader("Anemones", new LevelLoader.IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) {
				final float scale = SAXUtils.getFloatAttribute(pAttributes, "scale", 1.2f);
				// type indexes mAnemoneTypes: the default 1 picks Anemone1, 2 picks Anemone2, and
				// 0 gives a null class.
				final int type = SAXUtils.getIntAttribute(pAttributes, "type", 1);
				final Class<?> anemoneType = mAnemoneTypes[type];
				final String skin = SAXUtils.getAttributeOrThrow(pAttributes, "skin");
				// load different colors
				int skinID = 0;
				// Any skin other than red or blue keeps index 0, the red region.
				if (skin.equals("red")) {
					skinID = 0;
				} else if (skin.equals("blue")) {
					skinID = 1;
				}

				mActiveAnemoneGenerator = new AnemoneGenerator(anemoneType, scale, mEngine, mScene, mPhysicsWorld, mAnemoneRegions[skinID]);
				mAnemoneGenerators.put(mAnemoneGenerators.size(), mActiveAnemoneGenerator);
			}
		});
		levelLoader.registerEntityLoader("Anemone", new LevelLoader.IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) {
				final int x = SAXUtils.getIntAttributeOrThrow(pAttributes, "x");
				final int y = SAXUtils.getIntAttributeOrThrow(pAttributes, "y");
				final int start = SAXUtils.getIntAttributeOrThrow(pAttributes, "start");
				final int opened = SAXUtils.getIntAttributeOrThrow(pAttributes, "opened");
				final int closed = SAXUtils.getIntAttributeOrThrow(pAttributes, "closed");
				final float scale = SAXUtils.getFloatAttribute(pAttributes, "scale", -1f);
				final float rotation = SAXUtils.getFloatAttribute(pAttributes, "rotation", 0f);

				mActiveAnemoneGenerator.addPosition(x, y, start, opened, closed, scale, rotation);
			}
		});
		levelLoader.registerEntityLoader("Floaters", new LevelLoader.IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) {	}
		});
		levelLoader.registerEntityLoader("Floater", new LevelLoader.IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) {
				final String type = SAXUtils.getAttributeOrThrow(pAttributes, "type");
				final int count = SAXUtils.getIntAttributeOrThrow(pAttributes, "count");
				final int fromX = SAXUtils.getIntAttributeOrThrow(pAttributes, "fromX");
				final int toX = SAXUtils.getIntAttributeOrThrow(pAttributes, "toX");
				final int fromY = SAXUtils.getIntAttributeOrThrow(pAttributes, "fromY");
				final int toY = SAXUtils.getIntAttributeOrThrow(pAttributes, "toY");
				final float scaleFrom = SAXUtils.getFloatAttributeOrThrow(pAttributes, "scaleFrom");
				final float scaleTo = SAXUtils.getFloatAttributeOrThrow(pAttributes, "scaleTo");
				final int animateFrom = SAXUtils.getIntAttributeOrThrow(pAttributes, "animateFrom");
				final int animateTo = SAXUtils.getIntAttributeOrThrow(pAttributes, "animateTo");
				final int special = SAXUtils.getIntAttribute(pAttributes, "special", 0);
				final float alpha = SAXUtils.getFloatAttribute(pAttributes, "alpha", 1.0f);

				// Only the ice type is recognized; any other type leaves both class and region
				// null.
				Class<Ice> floaterType = null;
				TiledTextureRegion floaterTextureRegion = null;
				if (type.equals("ice")) {
					floaterType = Ice.class;
					floaterTextureRegion = mIceTextureRegion;
				}
				final FloaterGenerator floaterGenerator = new FloaterGenerator(floaterType, count, fromX, toX, fromY, toY, scaleFrom, scaleTo, animateFrom, animateTo,
						special, alpha, mPlayer, mEngine, mScene, mPhysicsWorld, floaterTextureRegion);
				mFloaterGenerators.put(mFloaterGenerators.size(), floaterGenerator);
			}
		});
		levelLoader.registerEntityLoader("Creatures", new LevelLoader.IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) { }
		});
		levelLoader.registerEntityLoader("Creature", new LevelLoader.IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) {
				final String type = SAXUtils.getAttributeOrThrow(pAttributes, "type");
				final int count = SAXUtils.getIntAttributeOrThrow(pAttributes, "count");
				final int fromX = SAXUtils.getIntAttributeOrThrow(pAttributes, "fromX");
				final int toX = SAXUtils.getIntAttributeOrThrow(pAttributes, "toX");
				final int fromY = SAXUtils.getIntAttributeOrThrow(pAttributes, "fromY");
				final int toY = SAXUtils.getIntAttributeOrThrow(pAttributes, "toY");
				final float scaleFrom = SAXUtils.getFloatAttributeOrThrow(pAttributes, "scaleFrom");
				final float scaleTo = SAXUtils.getFloatAttributeOrThrow(pAttributes, "scaleTo");
				final int animateFrom = SAXUtils.getIntAttributeOrThrow(pAttributes, "animateFrom");
				final int animateTo = SAXUtils.getIntAttributeOrThrow(pAttributes, "animateTo");
				final int special = SAXUtils.getIntAttribute(pAttributes, "special", 0);
				final float alpha = SAXUtils.getFloatAttribute(pAttributes, "alpha", 1.0f);

				Class<?> creatureType = null;
				TiledTextureRegion creatureTextureRegion = null;
				// Three creature types are recognized by separate checks; with an unknown type the
				// class and region stay null.
				if (type.equals("medusa_passive")) {
					creatureType = MedusaPassive.class;
					creatureTextureRegion = mMedusaPassiveRegion;
				}
				if (type.equals("medusa_killer")) {
					creatureType = MedusaKiller.class;
					creatureTextureRegion = mMedusaKillerRegion;
				}
				if (type.equals("starfish")) {
					creatureType = Starfish.class;
					creatureTextureRegion = mStarfishTextureRegion;
				}
				
				final CreatureGenerator creatureGenerator = new CreatureGenerator(creatureType, count, fromX, toX, fromY, toY, scaleFrom, scaleTo, animateFrom, animateTo,
						special, alpha, mPlayer, mEngine, mScene, mPhysicsWorld, creatureTextureRegion);
				mCreatureGenerators.put(mCreatureGenerators.size(), creatureGenerator);
			}
		});
		levelLoader.registerEntityLoader("Breeders", new LevelLoader.IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) { }
		});
		levelLoader.registerEntityLoader("Breeder", new LevelLoader.IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) {
				final String type = SAXUtils.getAttributeOrThrow(pAttributes, "type");
				final float alpha = SAXUtils.getFloatAttributeOrThrow(pAttributes, "alpha");
				final float scaleStart = SAXUtils.getFloatAttributeOrThrow(pAttributes, "scaleStart");
				final float scaleMax = SAXUtils.getFloatAttributeOrThrow(pAttributes, "scaleMax");
				final int scaleSpeed = SAXUtils.getIntAttributeOrThrow(pAttributes, "scaleSpeed");
				final float scaleIncrement = SAXUtils.getFloatAttributeOrThrow(pAttributes, "scaleIncrement");
				final int startLayingEggs = SAXUtils.getIntAttributeOrThrow(pAttributes, "startLayingEggs");
				final int eggCount = SAXUtils.getIntAttributeOrThrow(pAttributes, "eggCount");
				final int eggDelay = SAXUtils.getIntAttributeOrThrow(pAttributes, "eggDelay");
				final boolean dieAfterLaying = SAXUtils.getBooleanAttributeOrThrow(pAttributes, "dieAfterLaying");
				final int eggHatchStart = SAXUtils.getIntAttributeOrThrow(pAttributes, "eggHatchStart");

				Class<?> breederType = null;
				TiledTextureRegion breederTextureRegion = null;
				if (type.equals("turtle_basic")) {
					breederType = TurtleBasic.class;
					breederTextureRegion = mTurtleBasicRegion;
				}
				// Breeders receive mBottomLayer as well as the main scene and world.
				mActiveBreederGenerator = new  BreederGenerator(breederType, alpha, scaleStart, scaleMax, scaleSpeed, scaleIncrement, startLayingEggs, eggCount, 
						eggDelay, dieAfterLaying, eggHatchStart, mBottomLayer, mPlayer, mEngine, mScene, mPhysicsWorld, breederTextureRegion);
				mBreederGenerators.put(mBreederGenerators.size(), mActiveBreederGenerator);
			}
		});
		levelLoader.registerEntityLoader("BreederEgg", new LevelLoader.IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) {
				final int x = SAXUtils.getIntAttributeOrThrow(pAttributes, "x");
				final int y = SAXUtils.getIntAttributeOrThrow(pAttributes, "y");
				
				// Each BreederEgg goes to the Breeder parsed last.
				mActiveBreederGenerator.addPosition(x, y);
			}
		});
		levelLoader.registerEntityLoader("Enemies", new LevelLoader.IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) { }
		});
		levelLoader.registerEntityLoader("Fish", new LevelLoader.IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) {
				// Most fish attributes are required and throw when missing; attraction,
				// guardPearls, speedFactor, scale, ghost and roe have defaults.
				final int type = SAXUtils.getIntAttributeOrThrow(pAttributes, "type");
				final String skin = SAXUtils.getAttributeOrThrow(pAttributes, "skin");
				final String texture = SAXUtils.getAttribute(pAttributes, "specialTexture", null);
				final boolean batchPositions = SAXUtils.getBooleanAttributeOrThrow(pAttributes, "batchPositions");
				final int batchMax = SAXUtils.getIntAttributeOrThrow(pAttributes, "batchMax");
				final int totalMax = SAXUtils.getIntAttributeOrThrow(pAttributes, "totalMax");
				final int rotation = SAXUtils.getIntAttributeOrThrow(pAttributes, "rotation");
				final float frequency = SAXUtils.getFloatAttributeOrThrow(pAttributes, "frequency");
				final float start = SAXUtils.getFloatAttributeOrThrow(pAttributes, "start");
				final float duration = SAXUtils.getFloatAttributeOrThrow(pAttributes, "duration");
				final float pause = SAXUtils.getFloatAttributeOrThrow(pAttributes, "pause");
				final boolean repeat = SAXUtils.getBooleanAttributeOrThrow(pAttributes, "repeat");
				final float attraction = SAXUtils.getFloatAttribute(pAttributes, "attraction", 1.0f);
				final boolean guardPearls = SAXUtils.getBooleanAttribute(pAttributes, "guardPearls", false);
				final float speedFactor = SAXUtils.getFloatAttribute(pAttributes, "speedFactor", 1.0f);
				final float scale = SAXUtils.getFloatAttribute(pAttributes, "scale", 0);
				boolean ghost = false;
				// A fish is a ghost when the Level element set ghostMode or its own ghost
				// attribute is true.
				if (mGhostMode || SAXUtils.getBooleanAttribute(pAttributes, "ghost", false)) {
					ghost = true;
				}
				// should we add roe generator to this fish
				final boolean roe = SAXUtils.getBooleanAttribute(pAttributes, "roe", true);
				
				// skin must be one of the names gathered in the first parse, since mFishSkins was
				// built from the same Fish elements; type indexes mFishTypes.
				final Class<?> fishType = mFishTypes[type];
				final TiledTextureRegion fishTextureRegion = mFishSkins.get(skin);
				
				// see if this fish has special texture
				TiledTextureRegion specialTextureRegion = null;
				if (texture != null) {
					specialTextureRegion = mFishSpecialTextures.get(texture);
				}

				// The pearl generator is not passed here because a Pearls element may come later
				// in the file; loadScene2 sets it on each fish generator before starting it. roe
				// false passes a null roe region.
				mActiveFishGenerator = new FishGenerator(fishType, ghost, attraction, guardPearls, speedFactor, scale,
						batchPositions, rotation, frequency, batchMax, totalMax, start, duration, pause, repeat, mPlayer, mFishBirthSound, 
						mEngine, mScene, mPhysicsWorld, fishTextureRegion, roe?mRoeTextureRegion:null, specialTextureRegion);
				mFishGenerators.put(mFishGenerators.size(), mActiveFishGenerator);
			}
		});
		levelLoader.registerEntityLoader("Roe", new LevelLoader.IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) {
				final int x = SAXUtils.getIntAttributeOrThrow(pAttributes, "x");
				final int y = SAXUtils.getIntAttributeOrThrow(pAttributes, "y");

				// Each Roe element goes to the Fish generator parsed last.
				mActiveFishGenerator.addRoe(x, y);
			}
		});
		levelLoader.registerEntityLoader("Coins", new LevelLoader.IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) {
				
				// Default coin scale for Coin elements without their own scale; the Coin handler
				// reads it.
				mCoinsScale = SAXUtils.getFloatAttribute(pAttributes, "scale", 0.3f);
				mCoinsGenerator = new CoinsGenerator(mEngine, mScene, mPhysicsWorld, mCoinsTextureRegion);
			}
		});
		levelLoader.registerEntityLoader("Coin", new LevelLoader.IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) {
				float x = SAXUtils.getFloatAttributeOrThrow(pAttributes, "x");
				float y = SAXUtils.getFloatAttributeOrThrow(pAttributes, "y");
				float scale = SAXUtils.getFloatAttribute(pAttributes, "scale", mCoinsScale);
				int tile = SAXUtils.getIntAttribute(pAttributes, "tile", 0);

				// Moves the point 32 px up and left before storing it; a coin at (300, 200) is
				// stored at (268, 168).
				mCoinsGenerator.addPosition(x - 32, y - 32, scale, tile);
			}
		});
		levelLoader.registerEntityLoader("Teleports", new LevelLoader.IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) { }
		});
		levelLoader.registerEntityLoader("Teleport", new LevelLoader.IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) {
				final int x1 = SAXUtils.getIntAttributeOrThrow(pAttributes, "x1");
				final int y1 = SAXUtils.getIntAttributeOrThrow(pAttributes, "y1");
				final int x2 = SAXUtils.getIntAttributeOrThrow(pAttributes, "x2");
				final int y2 = SAXUtils.getIntAttributeOrThrow(pAttributes, "y2");
				
				mTeleportGenerator.addPosition(x1, y1, x2, y2);
			}
		});
		levelLoader.registerEntityLoader("PoisonStatic", new LevelLoader.IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) {
				final float scale = SAXUtils.getFloatAttribute(pAttributes, "scale", 1F);
				final float start = SAXUtils.getFloatAttribute(pAttributes, "start", 0F);
				final boolean staticBodies = SAXUtils.getBooleanAttribute(pAttributes, "staticBodies", false);

				// One static poison generator per level; a later PoisonStatic element replaces the
				// earlier one.
				mPoisonStaticGenerator = new PuffPoisonGeneratorStatic(scale, staticBodies, start, mPoisonSound, mEngine, mScene, mPhysicsWorld, mPuffPoisonTextureRegion);
			}
		});
		levelLoader.registerEntityLoader("PoisonStaticPosition", new LevelLoader.IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) {
				final int x = SAXUtils.getIntAttributeOrThrow(pAttributes, "x");
				final int y = SAXUtils.getIntAttributeOrThrow(pAttributes, "y");

				mPoisonStaticGenerator.addPosition(x, y);
			}
		});
		levelLoader.registerEntityLoader("PoisonDynamic", new LevelLoader.IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) { }
		});
		levelLoader.registerEntityLoader("PoisonDynamicPosition", new LevelLoader.IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) {
				final int x = SAXUtils.getIntAttributeOrThrow(pAttributes, "x");
				final int y = SAXUtils.getIntAttributeOrThrow(pAttributes, "y");
				final float rotation = SAXUtils.getFloatAttributeOrThrow(pAttributes, "rotation");
				final float accuracy = SAXUtils.getFloatAttributeOrThrow(pAttributes, "accuracy");
				final float speedLow = SAXUtils.getFloatAttributeOrThrow(pAttributes, "speedLow");
				final float speedHigh = SAXUtils.getFloatAttributeOrThrow(pAttributes, "speedHigh");
				final float frequency = SAXUtils.getFloatAttributeOrThrow(pAttributes, "frequency");
				final float timeout = SAXUtils.getFloatAttributeOrThrow(pAttributes, "timeout");
				final float start = SAXUtils.getFloatAttributeOrThrow(pAttributes, "start");
				final float duration = SAXUtils.getFloatAttributeOrThrow(pAttributes, "duration");
				final float pause = SAXUtils.getFloatAttributeOrThrow(pAttributes, "pause");
				final boolean repeat = SAXUtils.getBooleanAttributeOrThrow(pAttributes, "repeat");
				final boolean parallel = SAXUtils.getBooleanAttribute(pAttributes, "parallel", false);
				final float scale = SAXUtils.getFloatAttribute(pAttributes, "scale", 1F);
				final boolean staticBodies = SAXUtils.getBooleanAttribute(pAttributes, "staticBodies", false);

				// Each PoisonDynamicPosition is a full generator of its own, keyed by document
				// order.
				PuffPoisonGeneratorDynamic dynamicPoison = new PuffPoisonGeneratorDynamic(x, y, scale, staticBodies, rotation, accuracy, speedLow, speedHigh, frequency, timeout, start, duration, pause, repeat, parallel, mPoisonSound, mEngine, mScene, mPhysicsWorld, mPuffPoisonTextureRegion);
				mPoisonDynamicGenerators.put(mPoisonDynamicGenerators.size(), dynamicPoison);
			}
		});
		levelLoader.registerEntityLoader("BubbleGenerator", new LevelLoader.IEntityLoader() {
			@Override
			public void onLoadEntity(String pEntityName, Attributes pAttributes) {
				final float x = SAXUtils.getFloatAttributeOrThrow(pAttributes, "x");
				final float y = SAXUtils.getFloatAttributeOrThrow(pAttributes, "y");
				final float rotation = SAXUtils.getFloatAttributeOrThrow(pAttributes, "rotation");
				final float accuracy = SAXUtils.getFloatAttributeOrThrow(pAttributes, "accuracy");
				final float speedLow = SAXUtils.getFloatAttributeOrThrow(pAttributes, "speedLow");
				final float speedHigh = SAXUtils.getFloatAttributeOrThrow(pAttributes, "speedHigh");
				final float frequency = SAXUtils.getFloatAttributeOrThrow(pAttributes, "frequency");
				final float timeout = SAXUtils.getFloatAttributeOrThrow(pAttributes, "timeout");
				final float start = SAXUtils.getFloatAttributeOrThrow(pAttributes, "start");
				final float duration = SAXUtils.getFloatAttributeOrThrow(pAttributes, "duration");
				final float pause = SAXUtils.getFloatAttributeOrThrow(pAttributes, "pause");
				final boolean repeat = SAXUtils.getBooleanAttributeOrThrow(pAttributes, "repeat");
				final boolean bubbler = SAXUtils.getBooleanAttributeOrThrow(pAttributes, "bubbler");
				final float scaleFrom = SAXUtils.getFloatAttribute(pAttributes, "scaleFrom", 0.3f);
				final float scaleTo = SAXUtils.getFloatAttribute(pAttributes, "scaleTo", 0.6f);

				// Bubble generators are created here but started only after the fish generators in
				// loadScene2.
				levelAddBubbleGenerator(x, y, rotation, accuracy, speedLow, speedHigh, frequency, timeout, start, duration, pause, repeat, scaleFrom, scaleTo, bubbler);
			}
		});
		try {
			// Second parse of the same file; an IOException is only logged, and whatever was built
			// before the failure is kept.
			levelLoader.loadLevelFromAsset(this, String.format("level-%02d-%02d.xml", mAppState.activeGroup, mAppState.activeLevel));
		} catch (IOException e) {
			Debug.e(e);
		}

		// add overlay over the menu
		overlaySprite = new AnimatedSprite(-10, 32, this.mOverlayRegion);
		overlaySprite.setScaleCenter(0, 0);
		overlaySprite.setScaleX(16.5f);
		overlaySprite.setScaleY(1.2f);
		mMenuBar.attachChild(overlaySprite);
		
		// With back-button handling off, an on-screen pause button is added and registered as a
		// touch area; onAreaTouched then pauses through it.
		if (!mAppState.isBackbuttonEnabled()) {
			// add pause button if back button not on the phone
			pauseButton = new AnimatedSprite(0, 0, mPauseButtonRegion);
			pauseButton.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA); 
			pauseButton.setScaleCenter(0, 0);
			pauseButton.setScale(1.5f);
			mMenuBar.attachChild(pauseButton);
			// Placed 12 px from the right edge using its scaled width.
			pauseButton.setPosition(1024 - pauseButton.getWidthScaled() - 12, 22);
			// register touch areas on buttons
			this.mScene.registerTouchArea(pauseButton);
		}
		
		// mMaxTime keeps the level limit, and time gets three extra seconds; showTime caps the
		// display, so a 90 s limit shows 1:30 while time counts 93, 92 and 91.
		mMaxTime = mAppState.time;
		mAppState.time += 3;
		
		// now add all menu items
		mLife = new Life(30, 21);
		// The death sprite is attached before the life sprite, so the life sprite draws over it.
		mDeathSprite = new Sprite(0, 0, mDeathRegion);
		mLifeSprite = new LifeSprite(0, 0, mLifeRegion);
		
		mLife.attachChild(mDeathSprite);
		mLife.attachChild(mLifeSprite);
		mLife.setLifeSprite(mLifeSprite);
		
		mMenuBar.attachChild(mLife);
		
		// this will add seconds icon
		glowIcon = new AnimatedSprite(192, 27, mGlowRegion);
		// The glow icon stays hidden until the countdown reaches 10 seconds or less.
		glowIcon.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA); 
		glowIcon.setVisible(false);
		mMenuBar.attachChild(glowIcon);
		// add text headers
		Text txtTimeHeader = new Text(200, 28, mFont, "Time:");
		txtTimeHeader.setScaleCenter(0, 0);
		txtTimeHeader.setScale(0.5f);
		mMenuBar.attachChild(txtTimeHeader);
		// Room for 5 characters, which covers m:ss and mm:ss times up to 99:59.
		txtTime = new ChangeableText(200, 44, this.mFont, showTime(mAppState.time), HorizontalAlign.LEFT, 5);
		mMenuBar.attachChild(txtTime);
		txtTime.setText(showTime(mAppState.time));
		Text txtPearlHeader = new Text(360, 28, mFont, "Pearls:");
		txtPearlHeader.setScaleCenter(0, 0);
		txtPearlHeader.setScale(0.5f);
		mMenuBar.attachChild(txtPearlHeader);
		// Starts at 0 of the pearl count found in the parse, such as 0/7.
		txtPearls = new ChangeableText(360, 44, this.mFont, String.format("0/%d", mPearlMax), HorizontalAlign.LEFT, 5);
		mMenuBar.attachChild(txtPearls);
		Text txtScoreHeader = new Text(515, 28, mFont, "Score:");
		txtScoreHeader.setScaleCenter(0, 0);
		txtScoreHeader.setScale(0.5f);
		mMenuBar.attachChild(txtScoreHeader);
		// Room for 6 characters; the three setText calls pass all ten digits through the text once
		// before it settles on 0.
		txtScore = new ChangeableText(515, 44, this.mFont, "" + 0, HorizontalAlign.LEFT, 6);
		txtScore.setText("01234");
		txtScore.setText("56789");
		txtScore.setText("0");
		mMenuBar.attachChild(txtScore);
		Text txtHighScoreHeader = new Text(729, 28, mFont, "High Score:");
		txtHighScoreHeader.setScaleCenter(0, 0);
		txtHighScoreHeader.setScale(0.5f);
		mMenuBar.attachChild(txtHighScoreHeader);
		// Starts with the stored high score; increaseScore changes it once the player passes it.
		txtHighScore = new ChangeableText(729, 44, this.mFont, "" + mHighScore, HorizontalAlign.LEFT, 6);
		mMenuBar.attachChild(txtHighScore);
		txtHighScore.setText("" + mHighScore);
		
		// Children draw in attach order, so the menu bar lies under everything attached to mScene
		// after it.
		mScene.attachChild(mMenuBar);
		mScene.attachChild(mBottomLayer);
		
		// The trail particle system is built here but attached to the scene later, after the coins
		// generator starts.
		if (mPlayerSplash) {
			// The emitter is parked at (-300, -300), off screen, until the splash timer moves it.
			mPlayerParticleEmitter = new PointParticleEmitter(-300, -300);
			// 8 to 12 particles per second, at most 150 alive; each grows from 2 to 5 times over 3
			// s while fading from 0.3 alpha to 0, then expires.
			mPlayerParticleSystem = new ParticleSystem(mPlayerParticleEmitter, 8, 12, 150, this.mParticleRegion);
			mPlayerParticleSystem.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			mPlayerParticleSystem.addParticleInitializer(new RotationInitializer(0.0f, 360.0f));
			mPlayerParticleSystem.addParticleInitializer(new ColorInitializer(mPlayerSplashRGB[0], mPlayerSplashRGB[1], mPlayerSplashRGB[2]));
			mPlayerParticleSystem.addParticleInitializer(new AlphaInitializer(0.3f));
			mPlayerParticleSystem.addParticleModifier(new ScaleModifier(2.0f, 5.0f, 0, 3));
			mPlayerParticleSystem.addParticleModifier(new ExpireModifier(3));
			mPlayerParticleSystem.addParticleModifier(new ColorModifier(mPlayerSplashRGB[0], mPlayerSplashRGB[0] / 1.0f, mPlayerSplashRGB[1], mPlayerSplashRGB[1] / 1.0f, mPlayerSplashRGB[2], mPlayerSplashRGB[2] / 1.0f, 2.5f, 5.5f));
			mPlayerParticleSystem.addParticleModifier(new AlphaModifier(0.3f, 0.0f, 0.0f, 3.0f));
		}
		
		final FixtureDef barriersFixtureDef = PhysicsFactory.createFixtureDef(0, 0.3f, 0.5f);
		// scale barriers 32 times and add to background
		ITriangulationAlgoritm triangulationAlgoritm = new EarClippingTriangulator();
		// Each barrier polygon is ear-clipped into triangles and built as one static body with
		// wall fixtures and the WALL tag.
		for( int i = 0; i < mBarriers.size(); i++ ) {
			List<Vector2> barrierVertices = mBarriers.valueAt(i);
			List<Vector2> barrierTriangles = triangulationAlgoritm.computeTriangles(barrierVertices);
			Body barriersBody = PhysicsFactory.createTrianglulatedBody(this.mPhysicsWorld, mBackground, barrierTriangles, BodyDef.BodyType.StaticBody, barriersFixtureDef, 32);
			// The connector has position and rotation updates off, so the barrier body never moves
			// the background sprite.
			this.mPhysicsWorld.registerPhysicsConnector(new PhysicsConnector(mBackground, barriersBody, false, false));
			// (16, 9.375) m is (512, 300) px at 32 px per meter, the center of the 1024×600
			// screen.
			barriersBody.setTransform(new Vector2(16f, 9.375f), 0);
			barriersBody
			.setUserData(new UData(UType.WALL, null));
		}

		// this will add all these sprites to the scene and start up timers
		if (mCoinsGenerator != null) {
			mCoinsGenerator.start();
		}
		if (mPlayerSplash) {
			mScene.attachChild(mPlayerParticleSystem);
		}
		if (mPearlGenerator != null) {
			mPearlGenerator.start();
		}
		for (int i = 0; i < mAnemoneGenerators.size(); i++) {
			mAnemoneGenerators.valueAt(i).start();
		}
		for (int i = 0; i < mCreatureGenerators.size(); i++) {
			mCreatureGenerators.valueAt(i).start();
		}
		for (int i = 0; i < mBreederGenerators.size(); i++) {
			mBreederGenerators.valueAt(i).start();
		}
		for (int i = 0; i < mSplashes.size(); i++) {
			mSplashes.valueAt(i).start();
		}
		mTeleportGenerator.start();
		for (int i = 0; i < mPoisonDynamicGenerators.size(); i++) {
			mPoisonDynamicGenerators.valueAt(i).start();
		}
		if (mPoisonStaticGenerator != null) {
			mPoisonStaticGenerator.start();
		}

		// layer for bubbles (over the background, but before fish generation)
		mScene.attachChild(mBubbleLayer);

		for (int i = 0; i < mFishGenerators.size(); i++) {
			// when initializing on loading from file pearl generator will not
			// exist so pass it to fish generator at this time
			FishGenerator fishGenerator = mFishGenerators.valueAt(i);
			fishGenerator.setPearlGenerator(mPearlGenerator);
			fishGenerator.start();
		}
		
		// Bubble generators start after the fish generators, once the bubble layer is attached.
		for(int i = 0; i < bubbleGenerators.size(); i++) {
			bubbleGenerators.valueAt(i).start();
		}
		
		for (int i = 0; i < mFloaterGenerators.size(); i++) {
			mFloaterGenerators.valueAt(i).start();
		}
		
		// add player body at the end over all other stuff
		PlayerFish playerFishNormal = new PlayerFishNormal(mPlayerStartX, mPlayerStartY, this.mPlayerNormalTextureRegion, mPlayerSpeedFactor, mPlayerScale);
		// Both player shapes are built at the same spawn point with bodies of their own; both
		// start invisible, scaled and rotated around their centers.
		playerFishNormal.setScaleCenter(playerFishNormal.getWidth() / 2, playerFishNormal.getHeight() / 2);
		playerFishNormal.setRotationCenter(playerFishNormal.getWidth() / 2, playerFishNormal.getHeight() / 2);
		playerFishNormal.setScale(mPlayerScale);
		playerFishNormal.setCurrentTileIndex(6);
		playerFishNormal.setVisible(false);
		// In ice mode the player is drawn at 0.4 alpha.
		if (mAppState.iceMode) {
			playerFishNormal.setAlpha(0.4f);
		}
		playerFishNormal.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA); 
		
		// Density 0.5, elasticity 0.3 and friction 0.1 for the normal shape; the puffed shape
		// below uses 0.5 for all three, so it bounces more.
		FixtureDef playerNormalFixture = PhysicsFactory.createFixtureDef(0.5F, 0.3F, 0.1F);
		Body body = PhysicsFactory.createPolygonBody(this.mPhysicsWorld, playerFishNormal, playerFishNormal.getVertices(), BodyDef.BodyType.DynamicBody, playerNormalFixture,
				32);
		// The PLAYER tag is what beginContact tests; both bodies carry it, so contacts register
		// for either fish.
		body.setUserData(new UData(UType.PLAYER, 1));
		playerFishNormal.setBody(body);

		this.mScene.attachChild(playerFishNormal);
		// connector is used for rendering
		this.mPhysicsWorld.registerPhysicsConnector(new PhysicsConnector(playerFishNormal, body, true, true));
		
		PlayerFish playerFishPuffed = new PlayerFishPuffed(mPlayerStartX, mPlayerStartY, this.mPlayerPuffedTextureRegion, mPlayerSpeedFactor, mPlayerScale);
		playerFishPuffed.setScaleCenter(playerFishPuffed.getWidth() / 2, playerFishPuffed.getHeight() / 2);
		playerFishPuffed.setRotationCenter(playerFishPuffed.getWidth() / 2, playerFishPuffed.getHeight() / 2);
		playerFishPuffed.setScale(mPlayerScale);
		playerFishPuffed.setCurrentTileIndex(3);
		playerFishPuffed.setVisible(false);
		if (mAppState.iceMode) {
			playerFishPuffed.setAlpha(0.4f);
		}
		playerFishPuffed.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA); 

		FixtureDef playerPuffedFixture = PhysicsFactory.createFixtureDef(0.5f, 0.5f, 0.5f);
		body = PhysicsFactory.createPolygonBody(this.mPhysicsWorld, playerFishPuffed, playerFishPuffed.getVertices(), BodyDef.BodyType.DynamicBody, playerPuffedFixture,
				32);
		body.setUserData(new UData(UType.PLAYER, 1));
		playerFishPuffed.setBody(body);

		this.mScene.attachChild(playerFishPuffed);
		// connector is used for rendering
		this.mPhysicsWorld.registerPhysicsConnector(new PhysicsConnector(playerFishPuffed, body, true, true));

		// The puffed fish is set passive right after being built, while the normal fish is not.
		playerFishPuffed.setPassive();
		
		// Player receives both shapes; beginContact later reads mPlayer.isPuffed and
		// mPlayer.getBody().
		mPlayer.setFish(playerFishNormal, playerFishPuffed);
		mScene.attachChild(mPlayer);
		
		// create text popper
		mTextPopper = new TextPopper(mFont, mEngine, mScene);
		// Three poppers start here: floating text, the bone after a kill and the jaws after a
		// bite.
		mTextPopper.start();

		// create bone sprite popper
		mSpritePopper = new SpritePopper(mBoneTextureRegion, mEngine, mScene);
		mSpritePopper.start();
		
		// create jawz sprite popper
		mJawzPopper = new SpritePopper(mJawzTextureRegion, mEngine, mScene);
		mJawzPopper.start();
		
		// add overlay for certain levels
		if (mAppState.activeLevelOverlay == 0) {
			mCameraScene.attachChild(mBgOverlay);
		}
		
		// add fancy snow
		if (mAppState.activeGroup == 3) {
			// Snow is added only for group 3, on the camera scene.
			mSnowGenerator = new SnowGenerator(mEngine, mCameraScene, mSnowflakeTextureRegion);
			mSnowGenerator.start();
		}
		
		// add score generator to the main camera scene
		mScoreGenerator = new ScoreGenerator(4, mEngine, mCameraScene, mPhysicsWorld, mScoreRegion);
		// Score popups go to the camera scene, above the game scene.
		mScoreGenerator.start();

		// Area touches reach onAreaTouched, which handles the pause button and the three
		// pause-scene buttons.
		this.mScene.setOnAreaTouchListener(this);

		// The pause scene is built now but shown only by showPauseScene; onPause and onKeyUp wait
		// for mIsEverythingLoaded, so they cannot show it earlier.
		this.createPauseScene();
	}

	/**
	 * Creates one bubble generator on mBubbleLayer, with the bubbler sprite only when pBubbler is
	 * true, and gives it the next sound from mBubbleSounds; it is not started here.
	 */
	private void levelAddBubbleGenerator(float pX, float pY, float pRotation,
			float pAccuracy, float pSpeedLow, float pSpeedHigh,
			float pFrequency, float pTimeout, float pStart, float pDuration,
			float pPause, boolean pRepeat, float pScaleFrom, float pScaleTo, boolean pBubbler) {
		// start new bubble generator with next sound from the array
		BubblesGenerator bubbleGenerator = new BubblesGenerator(pX, pY,
				pRotation, pAccuracy, pSpeedLow, pSpeedHigh, pFrequency, pTimeout,
				pStart, pDuration, pPause, pRepeat, pScaleFrom, pScaleTo,
				mEngine, mBubbleLayer, mPhysicsWorld, this.mBubbleTextureRegion, 
				pBubbler ? mBubblerTextureRegion : null, mBubbleSounds.getNextSound());
		// Keys are size() + 1, so the first generator is stored under key 1.
		bubbleGenerators.put(bubbleGenerators.size() + 1, bubbleGenerator);
	}

	/**
	 * Defers the heavy loading by 0.1 s so frames with the loading texts can be drawn first; the
	 * timer does not repeat and fires on the update thread.
	 */
	@Override
	public void onLoadComplete() {
		// delay scene load to make sure loading text appears
		TimerHandler timeHandler;
		timeHandler = new TimerHandler(0.1f, false, new ITimerCallback() {
			@Override
			public void onTimePassed(final TimerHandler pTimerHandler) {
				Game.this.loadAndStart();
			}
		});
		mEngine.registerUpdateHandler(timeHandler);
	}
	
	/**
	 * Runs both heavy loading passes, hides the loading texts, and starts the player and up to
	 * three repeating timers: splash check, ambient sound and countdown. Each timer is registered
	 * with the engine and also kept in gameUpdateHandlers, so showPauseScene can take it off and
	 * resume can put it back.
	 */
	public void loadAndStart() {
		this.loadResources2();
		this.loadScene2();
		
		// set flag that everything is loaded, this is necessary to not interfere
		// with game pause by pressing back button
		this.mIsEverythingLoaded = true;
		// hide loading message
		txtLoading.setVisible(false);
		txtLoadingShadow.setVisible(false);
		txtTimeLimit.setVisible(false);
		txtTimeLimitShadow.setVisible(false);
		
		// The vibrator is enabled only now; vibrate() also checks the vibration setting.
		mEngine.enableVibrator(this);
		
		txtTime.setText(showTime(mAppState.time));
		
		// Player starts only after loadScene2 has given it both fish.
		mPlayer.start();
		
		// check if player is moving or not
		if (mPlayerSplash) {
			// Checks the player every 0.1 s: during a fast turn the emitter follows the player's
			// center and spawns, otherwise it is parked off screen.
			TimerHandler splashHandler = new TimerHandler(0.1f, true, new ITimerCallback() {
				@Override
				public void onTimePassed(final TimerHandler pTimerHandler) {
					// mark player state accordingly
					if (mPlayer.fastTurn()) {
						mPlayerParticleEmitter.setCenter(mPlayer.getCenterX(), mPlayer.getCenterY());
						mPlayerParticleSystem.setParticlesSpawnEnabled(true);
						
						if (mPlayer.splash()) {
							// play random obstacle sound
							if (System.currentTimeMillis() - mLastSplashSoundAt > 300) {
								// Splash sounds are at least 300 ms apart; the first splash only
								// records its time, because mLastSplashSoundAt is still 0.
								if (mLastSplashSoundAt > 0) {
									playSound(mObstacleSounds[MathUtils.random(0, mObstacleSounds.length - 1)]);
								}
								mLastSplashSoundAt = System.currentTimeMillis();
							}
						}
					} else {
						mPlayerParticleEmitter.setCenter(-300, -300);
						mPlayerParticleSystem.setParticlesSpawnEnabled(false);
					}
				}
			});
			mEngine.registerUpdateHandler(splashHandler);
			mAppState.gameUpdateHandlers.addHandler(splashHandler);
		}

		// play ambient sound
		TimerHandler ambientHandler = new TimerHandler(1.0f, true, new ITimerCallback() {
			@Override
			public void onTimePassed(final TimerHandler pTimerHandler) {
				mSounds.playAmbient(mAmbientSounds, mAmbientSoundsCommon, mAmbientSoundsGroup);
				
			}
		});
		// Ambient sound is tried every second; playAmbient receives the four shared entries count
		// and the group flag.
		mEngine.registerUpdateHandler(ambientHandler);
		mAppState.gameUpdateHandlers.addHandler(ambientHandler);
	
		// count down the level time
		TimerHandler timeHandler = new TimerHandler(1.0f, true, new ITimerCallback() {
			@Override
			public void onTimePassed(final TimerHandler pTimerHandler) {
				// decrease second only if game is running
				if (!mIsGameOver) {
					// After endGame mIsGameOver stays true, so the clock freezes at its last value
					// even while this timer keeps firing.
					mAppState.time--;
					
					// blink the time icon during the last seconds
					if (mAppState.time <= 10) {
						// At 10 s or less, each tick plays the time sound and restarts the glow:
						// the old modifier is cleared and a 0.8 s fade from alpha 1 to 0 is
						// registered, whose finish listener hides the icon.
						playSound(mTimeSound);
						glowIcon.setVisible(true);
						glowIcon.clearEntityModifiers();
						LoopEntityModifier glowEntityModifier = new LoopEntityModifier(new IEntityModifier.IEntityModifierListener() {
							@Override
							public void onModifierFinished(final IModifier<IEntity> pEntityModifier, final IEntity pItem) {
								glowIcon.setVisible(false);
							}
						}, 0, new LoopEntityModifier.ILoopEntityModifierListener() {
							@Override
							public void onLoopFinished(final LoopModifier<IEntity> pEntityModifier, int pLoop) { }
						},
						new org.anddev.andengine.entity.modifier.AlphaModifier(0.8f, 1f, 0f));
						glowEntityModifier.setRemoveWhenFinished(true);
						glowIcon.registerEntityModifier(glowEntityModifier);
					}

					// Clamped at 0 so the display never goes negative; endGame runs on the tick
					// that reaches 0, so with 1 s left the next tick ends the level.
					if (mAppState.time < 0) {
						mAppState.time = 0;
					}
					// time expires - end the game
					if (mAppState.time <= 0) {
						endGame();
					}

					// also update time for GUI
					txtTime.setText(showTime(mAppState.time));
				}
			}
		});
		this.mEngine.registerUpdateHandler(timeHandler);
		mAppState.gameUpdateHandlers.addHandler(timeHandler);
	}

	/**
	 * Maps raw accelerometer axes to screen axes: at rotation 0, x is negated and y kept;
	 * otherwise the axes are swapped. A reading of (2, -3) gives (-2, -3) at rotation 0 and (-3,
	 * 2) otherwise. Values go to the shared state and to the player on the update thread, where
	 * physics runs.
	 */
	@Override
	public void onAccelerometerChanged(final AccelerometerData pAccelerometerData) {
		// compensate for rotation of the screen
		if (this.mDisplayRotation == 0) {
			this.mGravityX = -pAccelerometerData.getX();
			this.mGravityY = pAccelerometerData.getY();
		} else {
			mGravityX = pAccelerometerData.getY();
			mGravityY = pAccelerometerData.getX();
		}
		// save gravity for later use in bubbles
		mAppState.gravityX = mGravityX;
		mAppState.gravityY = mGravityY;

		runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				Game.this.mPlayer.applyAccelerometer(mGravityX, mGravityY);
			}
		});
	}

	/**
	 * Touches on empty canvas are not used; returning false leaves them unhandled.
	 */
	@Override
	public boolean onSceneTouchEvent(final Scene pScene, final TouchEvent pSceneTouchEvent) {
		return false;
	}
	
	//-------------------------------------------------------------------------
	// Physics contact listener for collisions
	//-------------------------------------------------------------------------

	@Override
	public void beginContact(final Contact pContact) {
		// ignore contacts if game is over
		if (!mIsGameOver) {
			// Contacts are ignored once the game is over. A side counts for a kind only when its
			// user data is a UData, not null and not a bare Body. One contact can match several
			// kinds, so the blocks below are independent checks, not a chain. Box2D calls this
			// during the world step, so removals and teleport moves are deferred with
			// runOnUpdateThread.
			final Fixture fixtureA = pContact.getFixtureA();
			final Body bodyA = fixtureA.getBody();
			final Object userDataA = bodyA.getUserData();
			final Fixture fixtureB = pContact.getFixtureB();
			final Body bodyB = fixtureB.getBody();
			final Object userDataB = bodyB.getUserData();

			// check if player is involved in this contact
			final boolean isPlayerA = (userDataA != null && !(userDataA instanceof Body) && ((UData)userDataA).mType == UType.PLAYER);
			final boolean isPlayerB = (userDataB != null && !(userDataB instanceof Body) && ((UData)userDataB).mType == UType.PLAYER);
			final boolean isPlayer = isPlayerA || isPlayerB;
			
			// check if enemy is involved in this contact
			final boolean isEnemyA = (userDataA != null && !(userDataA instanceof Body) && ((UData)userDataA).mType == UType.ENEMY);
			final boolean isEnemyB = (userDataB != null && !(userDataB instanceof Body) && ((UData)userDataB).mType == UType.ENEMY);
			final boolean isEnemy = isEnemyA || isEnemyB;
			
			final boolean isPoisonA = (userDataA != null && !(userDataA instanceof Body) && ((UData)userDataA).mType == UType.POISON);
			final boolean isPoisonB = (userDataB != null && !(userDataB instanceof Body) && ((UData)userDataB).mType == UType.POISON);
			final boolean isPoison = isPoisonA || isPoisonB;

			final boolean isPearlA = (userDataA != null && !(userDataA instanceof Body) && ((UData)userDataA).mType == UType.PEARL);
			final boolean isPearlB = (userDataB != null && !(userDataB instanceof Body) && ((UData)userDataB).mType == UType.PEARL);
			final boolean isPearl = isPearlA || isPearlB;

			final boolean isBubbleA = (userDataA != null && !(userDataA instanceof Body) && ((UData)userDataA).mType == UType.BUBBLE);
			final boolean isBubbleB = (userDataB != null && !(userDataB instanceof Body) && ((UData)userDataB).mType == UType.BUBBLE);
			final boolean isBubble = isBubbleA || isBubbleB;

			final boolean isCreatureA = (userDataA != null && !(userDataA instanceof Body) && ((UData)userDataA).mType == UType.CREATURE);
			final boolean isCreatureB = (userDataB != null && !(userDataB instanceof Body) && ((UData)userDataB).mType == UType.CREATURE);
			final boolean isCreature = isCreatureA || isCreatureB;
			
			final boolean isOtherA = (userDataA != null && !(userDataA instanceof Body) && ((UData)userDataA).mType == UType.OTHER);
			final boolean isOtherB = (userDataB != null && !(userDataB instanceof Body) && ((UData)userDataB).mType == UType.OTHER);
			final boolean isOther = isOtherA || isOtherB;

			final boolean isWallA = (userDataA != null && !(userDataA instanceof Body) && ((UData)userDataA).mType == UType.WALL);
			final boolean isWallB = (userDataB != null && !(userDataB instanceof Body) && ((UData)userDataB).mType == UType.WALL);
			final boolean isWall = isWallA || isWallB;
			
			final boolean isCoinA = (userDataA != null && !(userDataA instanceof Body) && ((UData)userDataA).mType == UType.COIN);
			final boolean isCoinB = (userDataB != null && !(userDataB instanceof Body) && ((UData)userDataB).mType == UType.COIN);
			final boolean isCoin = isCoinA || isCoinB;
			final boolean isTeleportA = (userDataA != null && !(userDataA instanceof Body) && ((UData)userDataA).mType == UType.TELEPORT);
			final boolean isTeleportB = (userDataB != null && !(userDataB instanceof Body) && ((UData)userDataB).mType == UType.TELEPORT);
			final boolean isTeleport = isTeleportA || isTeleportB;

			final boolean isIceA = (userDataA != null && !(userDataA instanceof Body) && ((UData)userDataA).mType == UType.ICE);
			final boolean isIceB = (userDataB != null && !(userDataB instanceof Body) && ((UData)userDataB).mType == UType.ICE);

			// Obstacles are walls, OTHER shapes and creatures; this grouping is used only for the
			// bouncer check.
			final boolean isObstacle = isWall || isOther || isCreature;

			// Bouncers are found by the shape's interface, not by the type tag, so any tagged kind
			// can be a bouncer.
			final boolean isBouncerA = (userDataA != null && !(userDataA instanceof Body) && ((UData)userDataA).mShape instanceof IBouncer);
			final boolean isBouncerB = (userDataB != null && !(userDataB instanceof Body) && ((UData)userDataB).mShape instanceof IBouncer);
			final boolean isBouncer = isBouncerA || isBouncerB;
			
			// Runs whenever at least one side is a bouncer; when both are, only side A's bounced()
			// is called.
			if (isBouncer && (isObstacle || isBouncer)) {
				IBouncer bouncer;
				if (isBouncerA) {
					bouncer = (IBouncer)((UData)userDataA).mShape;
				} else {
					bouncer = (IBouncer)((UData)userDataB).mShape;
				}
				bouncer.bounced();
			}
			
			if (isPlayer && isCreature) {
				// Player against creature plays a boing at most once per random 300 to 500 ms gap.
				if (System.currentTimeMillis() - mBoingSoundLastPlay > MathUtils.random(300, 500)) {
					playSound(mBoingSound);
					mBoingSoundLastPlay = System.currentTimeMillis();
				}
			}

			// play ice collision sounds
			if (isIceA && isIceB) {
				// Ice against ice only; player contacts with ice do not reach this block.
				Ice iceA = (Ice)((UData)userDataA).mShape;
				Ice iceB = (Ice)((UData)userDataB).mShape;
				// now check rate of collision
				float velocityA = iceA.body.getLinearVelocity().len();
				float velocityB = iceB.body.getLinearVelocity().len();
				// use speed difference to determine intensity of sound
				float diff = Math.abs(velocityA - velocityB);

				float scaleA = iceA.getScaleX();
				float scaleB = iceB.getScaleX();
				float avgScale = (scaleA + scaleB) / 2;
				// The minimum speed difference for a sound is 1 / average scale, so two floes at
				// scale 2 need a difference above 0.5.
				final float iceLimitBottom = 1.0f / avgScale;

				// pick a random ice sound
				mIceSoundLastId = MathUtils.random(0, mIceSoundLastPlay.length - 1);
				// A random slot is picked first and checked against its own last-play time, so a
				// slot played within 250 ms skips this collision.
				if (diff > iceLimitBottom && System.currentTimeMillis() - mIceSoundLastPlay[mIceSoundLastId] > mIceSoundThresold) {
					mIceSoundLastPlay[mIceSoundLastId] = System.currentTimeMillis();
					mIceSoundLastPlayAny = mIceSoundLastPlay[mIceSoundLastId];
					float maxVelocity = 5.0f;
					// check limits to fit volume scale
					if (diff <= iceLimitBottom) {
						diff = iceLimitBottom;
					}
					if (diff >= maxVelocity) {
						diff = maxVelocity;
					}
					// scale is in linear scale 0...1
					float scale = (diff - iceLimitBottom) / (maxVelocity - iceLimitBottom);
					// With bottom 0.5 and diff 2.75, scale is 2.25 / 4.5 = 0.5 and vol is 0.34 +
					// 0.5 / 1.5 ≈ 0.67; vol runs from 0.34 up to about 1.0 at diff 5.
					float vol = 0.34f + scale / 1.5f;
					Sound sound = mIceSounds[mIceSoundLastId];
					// A slot stays empty when its file failed to load.
					if (sound != null) {
						sound.setVolume(vol);
						// A random playback rate from 1.0 to 1.5 varies repeated hits.
						sound.setRate(MathUtils.random(1.0f, 1.5f));

						playSound(sound);
					}
				}
			}
			
			// play collision sound with obstacles
			if (isPlayer && (isWall || isOther) && System.currentTimeMillis() - mObstacleSoundLastPlay > MathUtils.random(400, 600)) {
					// Walls and OTHER shapes get obstacle sounds, at most once per random 400 to
					// 600 ms; creatures get the boing above.
					playSound(mObstacleSounds[MathUtils.random(0, mObstacleSounds.length - 1)]);
					mObstacleSoundLastPlay = System.currentTimeMillis();
			}
			
			// handle poison event into main thread
			if (isPlayer && isPoison) {
				// Poison acts only on a player who is not already puffed: it plays the puff sound,
				// puffs the player on the update thread, adds 10 life capped at 100 (95 becomes
				// 100) and removes the poison.
				if (!mPlayer.isPuffed) {
					playSound(mPuffSound);
					
					runOnUpdateThread(new Runnable() {
						@Override
						public void run() {
							Game.this.mPlayer.puff();
						}
					});
					// increase life
					mAppState.life += 10;
					// but not above 100
					if (mAppState.life > 100) {
						mAppState.life = 100;
					}
					mLife.updateLife(mAppState.life);

					final PuffPoison puffPoison;
					if (isPoisonA) {
						puffPoison = (PuffPoison)((UData)userDataA).mShape;
					} else {
						puffPoison = (PuffPoison)((UData)userDataB).mShape;
					}
					// remove on the update thread, not inside the physics step
					runOnUpdateThread(new Runnable() {
						@Override
						public void run() {
							puffPoison.markForRemoval();
						}
					});
					puffPoison.getScaleX();
				}
			}
			
			if (isPlayer && isTeleport) {
				Teleport teleport;
				if (isTeleportA) {
					teleport = (Teleport)((UData)userDataA).mShape;
				} else {
					teleport = (Teleport)((UData)userDataB).mShape;
				}
				// Target and angle are copied into fields because the runnable runs later on the
				// update thread; the body keeps its angle and only its position changes.
				if (teleport.isActive()) {
					teleport.reached();
					mTeleportX = teleport.getTargetX();
					mTeleportY = teleport.getTargetY();
					// keep the current angle
					mTeleportAngle = mPlayer.getBody().getAngle();
					runOnUpdateThread(new Runnable() {
						@Override
						public void run() {
							// The pooled vector is recycled right after use.
							Vector2 position = Vector2Pool.obtain(mTeleportX, mTeleportY);
							mPlayer.getBody().setTransform(position, mTeleportAngle);
							Vector2Pool.recycle(position);
						}
					});
				}
			}
			
			if (isPlayer && isPearl) {
				Pearl pearl;
				if (isPearlA) {
					pearl = (Pearl)((UData)userDataA).mShape;
				} else {
					pearl = (Pearl)((UData)userDataB).mShape;
				}
				// A pearl scores 1000 only while collectable; the count, HUD, popup and sound
				// update at once.
				if (pearl.isCollectable) {
					pearl.markForRemoval();
					int score = 1000;
					increaseScore(score);
					mPearlCount++;
					txtPearls.setText(showPearls());
					mScoreGenerator.showScore(pearl.getX(), pearl.getY(), score, 1.2f);
					playSound(mPearlSound);
				}
				// Checked on every player-pearl contact, even with a pearl that is not
				// collectable; at 5 of 5 pearls the level is won.
				if (mPearlCount >= mPearlMax) {
					// all pearls collected - level won
					mAppState.gameWon = true;
					endGame();
				}
			}
			
			if (isPlayer && isCoin) {
				Coin coin;
				if (isCoinA) {
					coin = (Coin)((UData)userDataA).mShape;
				} else {
					coin = (Coin)((UData)userDataB).mShape;
				}
				// Both flags are checked so a coin touched again before removal scores once; it is
				// also hidden at once.
				if (!coin.isRemoved && !coin.toBeRemoved) {
					coin.markForRemoval();
					coin.setVisible(false);
					final int score = coin.getScore();
					increaseScore(score);
					mScoreGenerator.showScore(coin.getX(), coin.getY(), score, 0.8f);
					playSound(mCoinSound);
				}
			}

			// Bubbles pop on contact with the player, an enemy or poison; only the player's pop
			// plays a sound.
			if ((isBubble) && (isPlayer || isEnemy || isPoison)) {
				Bubble bubble;
				if (isBubbleA) {
					bubble = (Bubble)((UData)userDataA).mShape;
				} else {
					bubble = (Bubble)((UData)userDataB).mShape;
				}
				if (!bubble.toBeRemoved) {
					// remove on the update thread, not inside the physics step
					runOnUpdateThread(new Runnable() {
						@Override
						public void run() {
							try {
								bubble.markForRemoval();
							} catch (Exception e) {
								Log.d("MMA", "bubbles " + e.getMessage());
							}
						}
					});
					// play sound if this was player and not enemy
					if (isPlayer) {
						playSound(mBubblePopSound);
					}
				}
			}

			// Puffed player: a killable enemy is removed and its score added on the update thread,
			// while the bone popup, score popup, 10 ms vibration and crunch happen now.
			if (isPlayer && isEnemy && mPlayer.isPuffed) {
				IEnemy enemy;
				if (isEnemyA) {
					enemy = (IEnemy)((UData)userDataA).mShape;
				} else {
					enemy = (IEnemy)((UData)userDataB).mShape;
				}
				// kill enemy only if he is killable
				if (enemy.isKillable()) {
					// remove on the update thread, not inside the physics step
					runOnUpdateThread(new Runnable() {
						@Override
						public void run() {
							try {
								enemy.markForRemoval();
								increaseScore(enemy.getScore());
							} catch (Exception e) {
								Log.d("MMA", "enemy " + e.getMessage());
							}
						}
					});
					// show bone
					mSpritePopper.popSprite(enemy.getX(), enemy.getY(), 0, enemy.getScaleX() / 2);
					mScoreGenerator.showScore(enemy.getX(), enemy.getY(), enemy.getScore(), 1.0f);
					vibrate(10);
					playCrunchSound();
				}
			}
			
			if (isPlayer && isEnemy && !mPlayer.isPuffed) {
				IEnemy enemy;
				if (isEnemyA) {
					enemy = (IEnemy)((UData)userDataA).mShape;
				} else {
					enemy = (IEnemy)((UData)userDataB).mShape;
				}
				// a biting enemy reduces life, otherwise just do light vibration
				final int bite = enemy.getBite();
				// Unpuffed player: a positive bite takes that much life, floored at 0, and ends
				// the game at 0; life 15 and bite 20 gives 0 and calls endGame. Non-biting enemies
				// only vibrate for 10 ms.
				if (bite > 0) {
					// reduce life and show jawz sprite while doing it
					mAppState.life -= bite;
					if (mAppState.life < 0) {
						mAppState.life = 0;
					}
					if (mAppState.life <= 0) {
						// game is lost with death
						endGame();
					}
					mLife.updateLife(mAppState.life);
					mJawzPopper.popSprite(enemy.getX(), enemy.getY(), 0, enemy.getScaleX() / 2);
					vibrate(50);
					playCrunchSound();
				} else {
					vibrate(10);
				}
			} else if (isPlayer && (!isWall || mAppState.isWallVibrationEnabled())) {
				// Any other player contact vibrates 10 ms, except wall contacts when wall
				// vibration is off.
				vibrate(10);
			}
		}
	}

	/**
	 * Only contact begin is used; end, pre-solve and post-solve are required by ContactListener
	 * and do nothing.
	 */
	@Override
	public void endContact(final Contact pContact) {
	}

	@Override
	public void preSolve(Contact pContact, Manifold pOldManifold) {
	}

	@Override
	public void postSolve(Contact pContact, ContactImpulse pImpulse) {
	}

	/**
	 * Formats seconds as m:ss, capped at the level limit: 125 gives 2:05, and with a 90 s limit,
	 * 93 gives 1:30.
	 */
	private String showTime(int pTime) {
		if (pTime > mMaxTime) {
			pTime = mMaxTime;
		}
		final int secondsCount = pTime % 60;
		final int minutesCount = (pTime - secondsCount) / 60;
		return String.format("%d:%02d", minutesCount, secondsCount);
	}

	/**
	 * Collected and total pearls, such as 3/7.
	 */
	private String showPearls() {
		return String.format("%d/%d", mPearlCount, mPearlMax);
	}
	
	/**
	 * Adds to the shared score and refreshes the HUD. The first time the score passes the stored
	 * high score, the HIGH SCORE popup shows if that stored score was above 0; from then on the
	 * high score text follows the score. With a stored 5000, reaching 5200 shows the popup once
	 * and displays 5200 in both fields.
	 */
	private void increaseScore(final int pScore) {
		mAppState.score += pScore;
		txtScore.setText("" + mAppState.score);
		
		// popup text to show player he exceeded a high score
		// but only if there was a high score before
		if (mAppState.score > mHighScore && !mReachedHighScore) {
			if (mHighScore > 0) {
				mTextPopper.popText(400, 250, "HIGH SCORE", 1.0f, 3.0f, 700, true);
			}
			mReachedHighScore = true;
		}
		if (mReachedHighScore) {
			mHighScore = mAppState.score;
			txtHighScore.setText("" + mHighScore);
		}
	}

	/**
	 * Vibrates only when vibration is turned on in the shared settings.
	 */
	private void vibrate(long pTime) {
		if (mAppState.isVibrationEnabled()) {
			mEngine.vibrate(pTime);
		}
	}

	/**
	 * Routes every effect through the sound bank.
	 */
	private void playSound(Sound pSound) {
		mSounds.play(pSound);
	}
	
	/**
	 * Plays at most one crunch per random 250 to 400 ms gap and cycles through the six crunch
	 * sounds in order, wrapping from index 5 to 0.
	 */
	private void playCrunchSound() {
		if (System.currentTimeMillis() - mCrunchSoundPlayedAt > MathUtils.random(250, 400)) {
			mCrunchSoundPlayedAt = System.currentTimeMillis();
			// overlapped crunches sound very bad
			playSound(mCrunchSounds[mCrunchSoundIndex]);
			mCrunchSoundIndex++;
			if (mCrunchSoundIndex >= mCrunchSounds.length) {
				mCrunchSoundIndex = 0;
			}
		}
	}
	
	/**
	 * Ends the level: mIsGameOver freezes the clock and stops contact handling, the result is
	 * reported, the completed or failed banner bounces in, and after 1 s GameEnd starts.
	 */
	private void endGame() {
		mIsGameOver = true;
		// calculate stars
		int stars = mAppState.time / 20;
		// Stars are whole 20 s blocks of time left, capped at 3: 45 s gives 2, and 70 s gives 3.
		if (stars > 3) {
			stars = 3;
		}
		// send game over data to Google
		mTracker.send(new HitBuilders.EventBuilder()
		.setCategory("Result Level")
		.setAction(String.format("%02d-%02d", mAppState.activeGroup, mAppState.activeLevel))
		.setLabel(String.format("%d-%d-%d-%d", mAppState.gameWon ? 1 : 0, stars, mAppState.time, mAppState.life))
		.build());		

		// prepare and show message for level completed or level failed
		TextureRegionFactory.setAssetBasePath("gfx/");
		
		// The banner depends on gameWon, which only the pearl check sets true; time running out or
		// death shows the failed banner.
		AnimatedSprite gameResult = new AnimatedSprite(0, 0, mAppState.gameWon ? mGameCompletedRegion : mGameFailedRegion);
		gameResult.stopAnimation();
		gameResult.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA); 
		gameResult.setScaleCenter(gameResult.getWidth() / 2, gameResult.getHeight() / 2);
		gameResult.setScale(2);
		// Scale 2 around the center, so widthScaled / 2 is the unscaled width w and the visible
		// center is at (1024 - w) / 2 + w / 2 = 512; the same holds vertically at 300.
		gameResult.setPosition((1024 - gameResult.getWidthScaled() / 2) / 2, (600 - gameResult.getHeightScaled() / 2) / 2);
		gameResult.setVisible(true);
		mCameraScene.attachChild(gameResult);

		// animate level result
		LoopEntityModifier levelStatusEntityModifier = new LoopEntityModifier(new IEntityModifier.IEntityModifierListener() {
			@Override
			public void onModifierFinished(final IModifier<IEntity> pEntityModifier, final IEntity pItem) { }
		}, 0, new LoopEntityModifier.ILoopEntityModifierListener() {
			@Override
			public void onLoopFinished(final LoopModifier<IEntity> pEntityModifier, int pLoop) { }
		},
		new SequenceEntityModifier(new org.anddev.andengine.entity.modifier.ScaleModifier(0.1f, 2f, 3.5f),
				// simulate bouncing scale modifier
				// magnitude should converge in each step
				new org.anddev.andengine.entity.modifier.ScaleModifier(0.1f, 3.5f, 2.5f),
				new org.anddev.andengine.entity.modifier.ScaleModifier(0.1f, 2.5f, 3.3f),
				new org.anddev.andengine.entity.modifier.ScaleModifier(0.1f, 3.3f, 2.8f),
				new org.anddev.andengine.entity.modifier.ScaleModifier(0.1f, 2.8f, 3.1f),
				new org.anddev.andengine.entity.modifier.ScaleModifier(0.1f, 3.1f, 2.9f),
				new org.anddev.andengine.entity.modifier.ScaleModifier(0.1f, 2.9f, 3.05f),
				new org.anddev.andengine.entity.modifier.ScaleModifier(0.1f, 3.05f, 3.0f)));
		// The sequence above runs eight 0.1 s steps that swing around 3 (3.5, 2.5, 3.3, 2.8, 3.1,
		// 2.9, 3.05) and settle at 3.0, ending in 0.8 s, before the 1 s timer below leaves.
		levelStatusEntityModifier.setRemoveWhenFinished(true);
		gameResult.registerEntityModifier(levelStatusEntityModifier);
		
		// display end game activity
		getEngine().registerUpdateHandler(new TimerHandler(1, false, new ITimerCallback() {
			@Override
			public void onTimePassed(final TimerHandler pTimerHandler) {
				finishActivity();
			}
		}));
	}

	/**
	 * Stops all sounds before starting GameEnd and finishing, so nothing keeps playing over the
	 * next screen.
	 */
	private void finishActivity() {
		// start new activity to show game end screen
		mSounds.stopAll();
		startActivity(new Intent(Game.this, GameEnd.class));
		finish();
	}
	
	/**
	 * Acts only on release. The three buttons of the pause scene act only while the game is
	 * paused, and the pause button only while it runs.
	 */
	@Override
	public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final Scene.ITouchArea pTouchArea,
			final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
		if (pSceneTouchEvent.isActionUp()) {
			// pauseButton is null when back-button handling is on, so this branch cannot match
			// then.
			if (pTouchArea == pauseButton && !mAppState.isGamePaused()) {
				// The pause button stands in for a missing back key and shows the pause scene as
				// back does.
				showPauseScene();
				return true;
			} else if (pTouchArea == mPauseResume && mAppState.isGamePaused()) {
				// Each pause-scene branch first hides the ad and restores mCameraScene as the
				// child scene.
				hideAd();
				// this returns scene from pause to game
				mScene.clearChildScene();
				mScene.setChildScene(mCameraScene);
				
				// Unpausing and re-registering the timers run on the update thread, where the
				// timers themselves run.
				runOnUpdateThread(new Runnable() {
					@Override
					public void run() {
						Game.this.mAppState.unpauseGame();
						Game.this.mAppState.gameUpdateHandlers.registerHandlers(Game.this.mEngine);
					}
				});
				mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Game Resume").build());
				return true;
			} else if (pTouchArea == mPauseExit && mAppState.isGamePaused()) {
				hideAd();
				// this returns scene from pause to game
				mScene.clearChildScene();
				mScene.setChildScene(mCameraScene);
				
				// Exit and Restart unpause at once, since this activity finishes right after and
				// its timers are not needed again.
				mAppState.unpauseGame();
				mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Game Exit").build());
				// go to levels menu
				startActivity(new Intent(this, LevelsMenu.class));
				this.finish();
				return true;
			} else if (pTouchArea == mPauseRestart && mAppState.isGamePaused()) {
				hideAd();
				// this returns scene from pause to game
				mScene.clearChildScene();
				mScene.setChildScene(mCameraScene);
				
				mAppState.unpauseGame();
				mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Game Restart").build());
				// start over
				startActivity(new Intent(this, Game.class));
				this.finish();
				return true;
			}
		}
		return false;
	}

	/**
	 * Back toggles pause once loading is done: when paused, it resumes the same way as the Resume
	 * button; otherwise it shows the pause scene. Other keys go to the default handling.
	 */
	@Override
	public boolean onKeyUp(final int pKeyCode, final KeyEvent pEvent) {
		if ((pKeyCode == KeyEvent.KEYCODE_BACK) && (pEvent.getAction() == KeyEvent.ACTION_UP)) {
			// back is consumed but ignored until loaded or when the back button is disabled
			if (!mIsEverythingLoaded || !mAppState.isBackbuttonEnabled()) {
				return true;
			} else {

				// check if game was already paused and resume otherwise
				if (mAppState.isGamePaused()) {
					hideAd();
					// this returns scene from pause to game
					mScene.clearChildScene();
					mScene.setChildScene(mCameraScene);

					runOnUpdateThread(new Runnable() {
						@Override
						public void run() {
							Game.this.mAppState.unpauseGame();
							// re-register all game handlers
							mAppState.gameUpdateHandlers.registerHandlers(mEngine);
						}
					});
					mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Game Resume").build());
				} else {
					showPauseScene();
				}
				return true;
			}
		} else {
			return super.onKeyUp(pKeyCode, pEvent);
		}
	}
	
	// pause activity (game)
	@Override
	public void onPause() {
		// The base activity's pause runs first, then the game is paused if it is running.
		super.onPause();
		// Leaving the activity pauses a loaded game. onGameResumed restarts only the engine, so
		// play continues only after the user picks Resume or presses back. Before that the pause
		// scene is not built yet, and loading goes on when the engine restarts.
		if (mIsEverythingLoaded && !mAppState.isGamePaused()) {
			// simulate user clicking pause button
			showPauseScene();
		}
	}

	/**
	 * Shows the pause scene over the game and stops the game's timers on the update thread. Back,
	 * the pause button and leaving the activity pause this way.
	 */
	private void showPauseScene() {
		mScene.clearChildScene();
		// The flags make the pause scene modal for updates only, so the game scene stops updating
		// but still draws behind it and still gets touches, which the pause buttons need since
		// they are registered on mScene.
		mScene.setChildScene(mPauseScene, false, true, false);
		// The ad banner is visible only while paused; each way out of the pause scene hides it
		// again.
		showAd();
		runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				// unregister all time handlers before pausing everything
				Game.this.mAppState.pauseGame();
				mAppState.gameUpdateHandlers.unregisterHandlers(mEngine);
			}
		});
		mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Game Pause").build());
	}

	@Override
	public void onGamePaused()
	{
		super.onGamePaused();
	}

	// the game is resumed
	@Override 
	public void onGameResumed() {
		super.onGameResumed();
		// Restarts the engine after the activity comes back; the game stays behind the pause scene
		// until Resume or back.
		mEngine.start();
	}
	
	/**
	 * Builds the pause panel: a background scaled 8 wide and 4 high, Resume and Exit side by side
	 * and Restart centered below, each label centered on its button. The buttons are registered on
	 * mScene, not on the pause scene.
	 */
	private void createPauseScene() {
		// scene over the game with pause menu elements like resume, exit, restart
		this.mPauseScene = new CameraScene(1, this.mCamera);
		this.mPauseScene.setBackgroundEnabled(false);

		this.mPauseScene.setPosition(0, 0);

		// The overlay is attached here as well, so it stays visible while paused.
		if (mAppState.activeLevelOverlay == 0) {
			mPauseScene.attachChild(mBgOverlay);
		}
		
		Entity pause = new Entity();
		this.mPauseScene.attachChild(pause);
	
		this.mPauseBackground = new Sprite(0, 0, this.pauseBackgroundRegion);
		mPauseBackground.setScaleCenter(0, 0);
		mPauseBackground.setScaleY(4);
		mPauseBackground.setScaleX(8);
		mPauseBackground.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA); 
		pause.attachChild(mPauseBackground);

		this.mPauseResume = new Sprite(0, 0, this.pauseButtonRegion);
		mPauseResume.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA); 
		mPauseResume.setPosition(35, 53);
		pause.attachChild(mPauseResume);
		mPauseResumeText = new Text(0, 0, this.mFont, "Resume");
		mPauseResumeText.setScaleCenter(0, 0);
		mPauseResumeText.setScale(0.9f);
		mPauseResumeText.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA); 
		mPauseResumeText.setPosition((mPauseResume.getWidthScaled() - mPauseResumeText.getWidthScaled()) / 2, -2);
		mPauseResume.attachChild(mPauseResumeText);

		this.mPauseExit = new Sprite(0, 0, this.pauseButtonRegion);
		mPauseExit.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA); 
		mPauseExit.setPosition(275, 53);
		pause.attachChild(mPauseExit);
		mPauseExitText = new Text(0, 0, this.mFont, "Exit");
		mPauseExitText.setScaleCenter(0, 0);
		mPauseExitText.setScale(0.9f);
		mPauseExitText.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA); 
		mPauseExitText.setPosition((mPauseExit.getWidthScaled() - mPauseExitText.getWidthScaled()) / 2, -2);
		mPauseExit.attachChild(mPauseExitText);
		
		this.mPauseRestart = new Sprite(0, 0, this.pauseButtonRegion);
		mPauseRestart.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA); 
		// Centered on the background: x = (background width - button width) / 2.
		mPauseRestart.setPosition((mPauseBackground.getWidthScaled() - mPauseRestart.getWidthScaled()) / 2, 148);
		pause.attachChild(mPauseRestart);
		mPauseRestartText = new Text(0, 0, this.mFont, "Restart");
		mPauseRestartText.setScaleCenter(0, 0);
		mPauseRestartText.setScale(0.9f);
		mPauseRestartText.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA); 
		mPauseRestartText.setPosition((mPauseRestart.getWidthScaled() - mPauseRestartText.getWidthScaled()) / 2, -2);
		mPauseRestart.attachChild(mPauseRestartText);

		// Centers the panel around x = 522 and y = 300.
		pause.setPosition(522 - mPauseBackground.getWidthScaled() / 2, 600 / 2 - mPauseBackground.getHeightScaled() / 2);
		
		this.mScene.registerTouchArea(mPauseResume);
		this.mScene.registerTouchArea(mPauseExit);
		this.mScene.registerTouchArea(mPauseRestart);
	}
	
	
	/**
	 * Builds the layout itself: a RelativeLayout holding the render surface and an AdMob banner at
	 * the bottom, 30 px from the right and 26 px up. adsFailed is set true first and false only at
	 * the end, so it stays true if any step in between throws. The banner loads now but stays
	 * invisible until showPauseScene.
	 */
	@Override
	protected void onSetContentView() {
		// install ad view
		mAppState.adsFailed = true;
		
		// Set up here because this override builds the layout itself and needs the surface to
		// render through the engine.
		this.mRenderSurfaceView = new RenderSurfaceView(this);
		this.mRenderSurfaceView.setRenderer(this.mEngine);
		RelativeLayout.LayoutParams surfaceViewLayoutParams = new RelativeLayout.LayoutParams(
				super.createSurfaceViewLayoutParams());
		// initialize the adView
		this.adView = new AdView(this);
		this.adView.setAdUnitId("YOUR_AD_UNIT_ID");
		this.adView.setAdSize(AdSize.BANNER);
		RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
		    RelativeLayout.LayoutParams.MATCH_PARENT,
		    RelativeLayout.LayoutParams.WRAP_CONTENT);
		adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adParams.setMargins(0, 0, 30, 26);
		// Create and setup the AdMob view
		RelativeLayout mainLayout = new RelativeLayout(this);
		mainLayout.addView(this.mRenderSurfaceView, surfaceViewLayoutParams);
		mainLayout.addView(this.adView, adParams);

		RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		this.setContentView(mainLayout, relativeLayoutParams);
		
        // initiate a generic request to load it with an ad
        AdRequest.Builder builder = new AdRequest.Builder();
        // Hidden before loading so the ad never shows during play.
        adView.setVisibility(View.INVISIBLE);
		this.adView.loadAd(builder.build());
		mAppState.adsFailed = false;
	}

	/**
	 * Exceptions are caught and ignored, such as when adView was never created.
	 */
	private void showAd() {
		try {
			adView.setVisibility(View.VISIBLE);
		} catch (Exception e) { }
	}
	
	/**
	 * Same handling as showAd, run when leaving the pause scene.
	 */
	private void hideAd() {
		try {
			adView.setVisibility(View.INVISIBLE);
		} catch (Exception e) {	};
	}
}
