/*
 * Runs the level-selection screen for the active level group: a grid of fifteen level boxes over a
 * group-specific background, with a creature generator, optional snow, ambient sounds and a help
 * panel. Startup happens in two stages. The engine callbacks load only the background, the font
 * and a "Loading..." text; onLoadComplete then schedules loadAndStart, which calls loadResources2
 * for the remaining textures and sounds and loadScene2 for the physics world, buttons and grid.
 * Touches on buttons, boxes and the help panel all go through onAreaTouched, which either toggles
 * the panel or starts another activity and finishes this one. The panel and the level boxes swap
 * visibility and touch registration together in switchHelpOn and switchHelpOff, guarded by
 * mIsHelpVisible, while beginContact tells bouncing shapes when they hit an obstacle.
 */
package com.dranolia.dranolia;

import android.content.Intent;
import android.graphics.Color;
import android.opengl.GLES20;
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
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Manifold;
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
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.CameraScene;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.shape.Shape;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.text.ChangeableText;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.extension.physics.box2d.PhysicsFactory;
import org.anddev.andengine.extension.physics.box2d.PhysicsWorld;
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

/**
 * Activity that is its own scene touch, area touch and Box2D contact listener; the engine calls
 * onLoadEngine, onLoadResources, onLoadScene and onLoadComplete in that order.
 */
public class LevelsMenu extends BaseGameActivity implements Scene.IOnSceneTouchListener, Scene.IOnAreaTouchListener, ContactListener {
	/* === CONST === */
	private static final int CONTAINER_SPACE = 24;

	private static final int CONTAINER_WIDTH = 128;

	/**
	 * Five columns span from 144 to 144 + 4 * 152 + 128 = 880, leaving 144 pixels on each side of
	 * the 1024-wide screen.
	 */
	private static final int CONTAINER_POSITION_X = 144;

	/**
	 * Three rows span from 32 to 32 + 2 * 152 + 128 = 464 pixels down.
	 */
	private static final int CONTAINER_POSITION_Y = 32;

	/* === APPSTATE === */
	private ApplicationState mAppState;

	/* === VARS === */
	private Camera mCamera;
	private Texture mTexture;
	private Scene mMainScene;

	private PhysicsWorld mPhysicsWorld;

	private Font mFont;
	private Texture mFontTexture;

	private Text mMenuTextMarket;
	private Text mMenuTextFacebook;
	private Text mMenuTextAd;

	/**
	 * True while the help panel is shown; switchHelpOn and switchHelpOff check it, so repeated
	 * calls never register or unregister the same touch areas twice.
	 */
	private boolean mIsHelpVisible = false;

	/* === MEDIA === */
	private TextureRegion mBackgroundTextureRegion;
	private Texture mBackgroundTexture;
	private TextureRegion mHelpTextureRegion;
	private Texture mHelpTexture;
	private TextureRegion mContainerTextureRegion;
	private Texture mContainerTexture;
	private Texture mGroupsTexture;

	/**
	 * Both arrays are keyed by level number, 1 to 15. mContainers holds the touchable box sprite
	 * of each holder, so onAreaTouched can map a touched sprite back to its level.
	 */
	private SparseArray<ContainerHolder> mContainerHolders = new SparseArray<ContainerHolder>();
	private SparseArray<Sprite> mContainers = new SparseArray<Sprite>();

	private ChangeableText mTxtLoading;
	private ChangeableText mTxtLoadingShadow;

	private CameraScene mCameraScene;

	private Sprite mHelp;

	/* === ANIMATONS === */
	private TiledTextureRegion mMedusaPassiveRegion;

	private SnowGenerator mSnowGenerator;
	private TiledTextureRegion mSnowflakeTextureRegion;

	/* === BUTTONS === */
	private TiledTextureRegion mButtonHelpTextureRegion;
	private AnimatedSprite mButtonHelp;
	private TiledTextureRegion mButtonExitTextureRegion;
	private AnimatedSprite mButtonExit;

	private Entity mBubbleLayer;
	private TiledTextureRegion mBubbleTextureRegion;
	private TiledTextureRegion mStarfishTextureRegion;
	private TiledTextureRegion mStarTextureRegion;
	private TiledTextureRegion mLockTextureRegion;

	/* === SOUNDS === */
	private SoundBank mSounds = new SoundBank();
	private Sound mClickSound;
	private SoundArray mBubbleSounds;
	private Sound[] mSoundBubbles = new Sound[3];
	private SparseArray<BubblesGenerator> mBubbleGenerators = new SparseArray<BubblesGenerator>();
	private SparseArray<AnimatedSprite> starFish = new SparseArray<AnimatedSprite>();
	/**
	 * Indices 0 to 3 are clips shared by every group and 4 to 6 belong to the active group;
	 * mAmbientSoundsCommon holds that count of shared clips.
	 */
	private Sound[] mAmbientSounds;
	private int mAmbientSoundsCommon;
	private boolean mAmbientSoundsGroup;

	private Tracker mTracker;

	@Override
	public Engine onLoadEngine() {
		// App state
		this.mAppState = ApplicationState.getInstance();
        // Preferences are loaded first because every later loading step reads activeGroup and the
        // level progress from this state.
        this.mAppState.loadPreferences(this);

		this.mCamera = new Camera(0, 0, 1024, 600);

		// The camera and the resolution policy both use 1024x600, so every position in this class
		// is in that fixed space and the view keeps its aspect ratio on any screen.
		final EngineOptions engineOptions = new EngineOptions(true, EngineOptions.ScreenOrientation.LANDSCAPE, new RatioResolutionPolicy(1024, 600), this.mCamera);
		// Touch events are handled on the update thread, so the touch handlers can change the
		// scene without running alongside the update loop.
		engineOptions.getTouchOptions().setRunOnUpdateThread(true);
		engineOptions.setNeedsSound(true);
		engineOptions.setNeedsMusic(true);

		return new Engine(engineOptions);
	}

	@Override
	public void onLoadResources() {
		// Google Analytics
		MyApplication application = (MyApplication) getApplication();
		// Reports one screen view of this menu to the analytics tracker each time resources load.
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("LevelsMenu");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		TextureRegionFactory.setAssetBasePath("gfx/");
		this.mBackgroundTexture = new Texture(1024, 1024, TextureOptions.DEFAULT);
		// The background is picked by the group number formatted to two digits, so group 3 loads
		// backgrounds/group_03.jpg. Only this texture and the font are loaded before the first
		// frame.
		mBackgroundTextureRegion = TextureRegionFactory.createFromAsset(this.mBackgroundTexture, this, String.format("backgrounds/group_%02d.jpg", mAppState.activeGroup), 0, 0);
		mEngine.getTextureManager().loadTexture(mBackgroundTexture);

		FontFactory.setAssetBasePath("fonts/");
		this.mFontTexture = new Texture(512, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		// Rendered at size 72 and reused for both the loading text and the level numbers.
		this.mFont = FontFactory.createFromAsset(this.mFontTexture, this, "FuguA.otf", 72, true, Color.WHITE);
		this.mEngine.getTextureManager().loadTexture(this.mFontTexture);
		this.mEngine.getFontManager().loadFonts(this.mFont);

		this.mEngine.getTextureManager().loadTexture(this.mFontTexture);
	}

	/**
	 * Second loading stage, called from loadAndStart once the loading text is up. It first resets
	 * activeLevel to 0, so no level counts as chosen until a box is touched. It then fills one
	 * 512x512 atlas with the small sprites, loads the box and help textures and creates the
	 * sounds.
	 */
	public void loadResources2() {
		// App state - first step
		mAppState.activeLevel = 0;

		// Buttons
		TextureRegionFactory.setAssetBasePath("gfx/");
		// Each region below sits at its own x, y offset in this shared atlas. The last two
		// arguments are tile columns and rows, so star.png holds 2 frames side by side and
		// medusa-passive14.png holds 8.
		mTexture = new Texture(512, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		mButtonHelpTextureRegion = TextureRegionFactory.createTiledFromAsset(mTexture, this, "menu/button_help.png", 128, 276, 1, 1);
		mButtonExitTextureRegion = TextureRegionFactory.createTiledFromAsset(mTexture, this, "menu/button_exit.png", 192, 276, 1, 1);
		mBubbleTextureRegion = TextureRegionFactory.createTiledFromAsset(mTexture, this, "game/bubble.png", 256, 276, 1, 1);
		mStarfishTextureRegion = TextureRegionFactory.createTiledFromAsset(mTexture, this, "game/star.png", 321, 276, 2, 1);
		mStarTextureRegion = TextureRegionFactory.createTiledFromAsset(mTexture, this, "menu/star_small.png", 449, 276, 1, 1);
		mLockTextureRegion = TextureRegionFactory.createTiledFromAsset(mTexture, this, "menu/lock_big.png", 0, 240, 1, 1);

		// Animations
		mMedusaPassiveRegion = TextureRegionFactory.createTiledFromAsset(mTexture, this, "game/medusa-passive14.png", 0, 0, 8, 1);

		// Snow
		mSnowflakeTextureRegion = TextureRegionFactory.createTiledFromAsset(mTexture, this, "game/snowflake.png", 0, 64, 1, 1);
		// Loaded once, after every region has been placed into the atlas.
		mEngine.getTextureManager().loadTexture(this.mTexture);

		// Containers
		this.mContainerTexture = new Texture(512, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		this.mContainerTextureRegion = TextureRegionFactory.createFromAsset(this.mContainerTexture, this, "menu/container.png", 0, 106);
		mEngine.getTextureManager().loadTexture(mContainerTexture);

		// Help
		mHelpTexture = new Texture(512, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		mHelpTextureRegion = TextureRegionFactory.createFromAsset(this.mHelpTexture, this, "menu/help.png", 0, 0);
		this.mEngine.getTextureManager().loadTexture(this.mHelpTexture);

		// Sounds
		mSounds.initialize(this, this.mEngine);
		SoundFactory.setAssetBasePath("sfx/");
		// Made before the files are read, so the bubble generators get it even when a load fails.
		mBubbleSounds = new SoundArray(mSoundBubbles);
		try {
			this.mClickSound = mSounds.createSound("click.ogg");
			mSoundBubbles[0] = mSounds.createSound("bubbles_01.ogg");
			mSoundBubbles[1] = mSounds.createSound("bubbles_02.ogg");
			mSoundBubbles[2] = mSounds.createSound("bubbles_03.ogg");

			// Group-specific clips use the same two-digit number as the background; for example,
			// group 3 gives ambient-03-01.ogg to ambient-03-03.ogg.
			mAmbientSounds = new Sound[7];
			mAmbientSounds[0] = mSounds.createSound("ambient-00-01.ogg");
			mAmbientSounds[1] = mSounds.createSound("ambient-00-02.ogg");
			mAmbientSounds[2] = mSounds.createSound("ambient-00-03.ogg");
			mAmbientSounds[3] = mSounds.createSound("ambient-00-04.ogg");
			mAmbientSounds[4] = mSounds.createSound(String.format("ambient-%02d-01.ogg", mAppState.activeGroup));
			mAmbientSounds[5] = mSounds.createSound(String.format("ambient-%02d-02.ogg", mAppState.activeGroup));
			mAmbientSounds[6] = mSounds.createSound(String.format("ambient-%02d-03.ogg", mAppState.activeGroup));
			mAmbientSoundsCommon = 4;
			mAmbientSoundsGroup = true;
		}
		catch (IOException exception) {
			// A failing file skips the rest of the block, so later sounds stay unassigned and
			// mAmbientSoundsCommon and mAmbientSoundsGroup keep their defaults of 0 and false.
			// Sounds are switched off in the shared app state and the menu carries on without
			// them.
			mAppState.disableSounds();
			Log.d("MMA", "Sounds loading crashed, sounds disabled.");
		}
	}

	@Override
	public Scene onLoadScene() {
		// Uses one layer, and the scene's own background colour is off because the full-screen
		// sprite covers it.
		this.mMainScene = new Scene(1);
		this.mMainScene.setBackgroundEnabled(false);

		Sprite background = new Sprite(0, 0, mBackgroundTextureRegion);
		background.setScaleCenter(0, 0);
		mMainScene.attachChild(background);

		// Create loading text
		mTxtLoadingShadow = new ChangeableText(0, 0, mFont, "Loading...");
		mTxtLoadingShadow.setScale(2.0f);
		mTxtLoadingShadow.setScaleCenter(0.0f, 0.0f);
		// Centres the doubled text on the 1024x600 screen, 20 pixels below centre, with this black
		// copy shifted 5 pixels right and down. It is attached before the white copy, so it is
		// drawn behind it as a drop shadow.
		mTxtLoadingShadow.setPosition((1024 - mTxtLoadingShadow.getWidthScaled()) / 2 + 5, (600 - mTxtLoadingShadow.getHeightScaled()) / 2 + 5 + 20);
		mTxtLoadingShadow.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		mTxtLoadingShadow.setColor(0, 0, 0);
		mMainScene.attachChild(mTxtLoadingShadow);

		// Create loading text
		mTxtLoading = new ChangeableText(0, 0, mFont, "Loading...");
		mTxtLoading.setScale(2.0f);
		mTxtLoading.setScaleCenter(0.0f, 0.0f);
		mTxtLoading.setPosition((1024 - mTxtLoading.getWidthScaled()) / 2, (600 - mTxtLoading.getHeightScaled()) / 2 + 20);
		mTxtLoading.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		this.mMainScene.attachChild(mTxtLoading);

		return this.mMainScene;
	}

	/**
	 * Builds the interactive part of the scene and must run after loadResources2, whose regions
	 * and sounds it uses. Physics runs with zero gravity and is stepped as an update handler of
	 * the main scene.
	 */
	public void loadScene2() {
		// Helpers
		mPhysicsWorld = new PhysicsWorld(new Vector2(0, 0), false);
		mPhysicsWorld.setContactListener(this);

		mMainScene.registerUpdateHandler(mPhysicsWorld);

		// Walls
		final Shape ground = new Rectangle(-100, 600, 1224, 100);
		final Shape roof = new Rectangle(-100, -100, 1224, 100);
		final Shape left = new Rectangle(-100, -100, 100, 800);
		final Shape right = new Rectangle(1024, -100, 100, 800);

		// Density 0, elasticity 0.3 and friction 0.5; as static bodies the walls never move.
		final FixtureDef wallFixtureDef = PhysicsFactory.createFixtureDef(0f, 0.3f, 0.5f);
		Body bGround = PhysicsFactory.createBoxBody(mPhysicsWorld, ground, BodyDef.BodyType.StaticBody, wallFixtureDef);
		Body bRoof = PhysicsFactory.createBoxBody(mPhysicsWorld, roof, BodyDef.BodyType.StaticBody, wallFixtureDef);
		Body bLeft = PhysicsFactory.createBoxBody(mPhysicsWorld, left, BodyDef.BodyType.StaticBody, wallFixtureDef);
		Body bRight = PhysicsFactory.createBoxBody(mPhysicsWorld, right, BodyDef.BodyType.StaticBody, wallFixtureDef);
		// Tagging the walls as WALL lets beginContact count them as obstacles.
		bGround.setUserData(new UData(Settings.UType.WALL, null));
		bRoof.setUserData(new UData(Settings.UType.WALL, null));
		bLeft.setUserData(new UData(Settings.UType.WALL, null));
		bRight.setUserData(new UData(Settings.UType.WALL, null));

		// The wall rectangles are attached to the scene but lie off screen.
		this.mMainScene.attachChild(ground);
		this.mMainScene.attachChild(roof);
		this.mMainScene.attachChild(left);
		this.mMainScene.attachChild(right);


		// Medusas
		new CreatureGenerator(MedusaPassive.class, 10, 150, 870, 120, 450, 1.0f, 1.5f, 100, 150, 0, 0.7f, null, mEngine, this.mMainScene, mPhysicsWorld, mMedusaPassiveRegion).start();


		// Buttons
		this.mButtonHelp = new AnimatedSprite(0, 0, this.mButtonHelpTextureRegion);
		this.mButtonHelp.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		this.mButtonHelp.setScaleCenter(0, 0);
		this.mButtonHelp.setScale(1.5f);
		this.mMainScene.attachChild(this.mButtonHelp);
		// Set after scaling, so getWidthScaled returns the 1.5x size. The help button ends 64
		// pixels from the right edge and 16 from the bottom, mirroring the exit button at 64 from
		// the left.
		this.mButtonHelp.setPosition(1024 - this.mButtonHelp.getWidthScaled() - 64, 600 - this.mButtonHelp.getHeightScaled() - 16);
		this.mMainScene.registerTouchArea(this.mButtonHelp);

		this.mButtonExit = new AnimatedSprite(0, 0, this.mButtonExitTextureRegion);
		this.mButtonExit.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		this.mButtonExit.setScaleCenter(0, 0);
		this.mButtonExit.setScale(1.5f);
		this.mMainScene.attachChild(this.mButtonExit);
		this.mButtonExit.setPosition(64, 600 - this.mButtonExit.getHeightScaled() - 16);
		this.mMainScene.registerTouchArea(this.mButtonExit);

		// Help
		this.mHelp = new Sprite(128, 16, this.mHelpTextureRegion);
		// Starts hidden and only becomes a touch area in switchHelpOn.
		this.mHelp.setVisible(false);
		this.mHelp.setScaleCenter(0, 0);
		this.mHelp.setScale(1.5f);
		this.mHelp.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		this.mMainScene.attachChild(this.mHelp);

		// Level boxes
		for (int i = 0; i < 15; i++) {

			mAppState.levelLocked(mAppState.activeGroup, i + 1);

			// Stars earned on this level, drawn under its number; box index i stands for level i +
			// 1.
			int numStars = mAppState.levelStars(mAppState.activeGroup, i + 1);

			mAppState.levelHighScore(mAppState.activeGroup, i + 1);

			// Every level box is shown as unlocked
			boolean check = false;

			// The holder groups a box with its number, stars or lock, so the help switch can hide
			// or show the whole box in one call.
			ContainerHolder holder = new ContainerHolder();
			this.mMainScene.attachChild(holder);
			// Five boxes per row at a 152 pixel pitch. For i = 7, the column is 2 and the row is
			// 1, which gives x = 144 + 304 = 448 and y = 32 + 152 = 184 for level 8.
			holder.setPosition(CONTAINER_POSITION_X + (i % 5) * (CONTAINER_WIDTH + CONTAINER_SPACE), CONTAINER_POSITION_Y + (i / 5) * (CONTAINER_WIDTH + CONTAINER_SPACE));

			Sprite container = new Sprite(0, 0, mContainerTextureRegion);
			container.setScaleCenter(0, 0);
			container.setScale(1);
			container.setPosition(0, 0);
			holder.attachChild(container);
			// The box sprite, not the holder, is what gets registered for touch, and onAreaTouched
			// identifies the level through it.
			holder.container = container;

			if (check) {
				AnimatedSprite lock = new AnimatedSprite(0, 0, this.mLockTextureRegion);
				lock.setScaleCenter(0, 0);
				lock.setScale(1.5f);
				lock.setPosition(24, 16);
				holder.attachChild(lock);
			}
			else {
				this.mMainScene.registerTouchArea(holder.container);

				Text levelTxt = new Text(0, 0, mFont, ((i + 1) + ""), HorizontalAlign.CENTER);
				levelTxt.setScaleCenter(0, 0);
				levelTxt.setScale(1.2f);
				holder.attachChild(levelTxt);
				// Centred horizontally inside the box, 8 pixels below its top.
				levelTxt.setPosition((container.getWidthScaled() - levelTxt.getWidthScaled()) / 2, 8);

				for (int j = 0; j < numStars; j++) {
					AnimatedSprite point = new AnimatedSprite(0, 0, mStarTextureRegion);
					point.setScaleCenter(0, 0);
					// Stars are 34 pixels apart, and the row shifts 17 pixels for each star
					// missing out of three so it stays centred. One star sits at x = 50, two at 33
					// and 67, three at 16, 50 and 84, all 92 pixels down.
					point.setPosition(16 + j * 34 + (3 - numStars) * 17, 92);
					holder.attachChild(point);
				}
			}

			// Keyed by level number, so the keys run from 1 to 15 in ascending order.
			mContainerHolders.put(i + 1, holder);
			mContainers.put(i + 1, holder.container);

		}

		//Snow
		if (mAppState.activeGroup == 3) {
			// Snow is only created for group 3.
			mSnowGenerator = new SnowGenerator(this.mEngine, this.mMainScene, mSnowflakeTextureRegion);
			mSnowGenerator.start();
		}

		// Touch events
		this.mMainScene.setOnSceneTouchListener(this);
		this.mMainScene.setOnAreaTouchListener(this);

	}

	@Override
	public void onLoadComplete() {
		// A one-shot 0.1 second timer defers the second loading stage, so the loading text set up
		// in onLoadScene can be drawn before loadAndStart runs.
		final TimerHandler timeHandler = new TimerHandler(0.1f, false, new ITimerCallback() {
			public void onTimePassed(final TimerHandler pTimerHandler) {
				loadAndStart();
			}
		});

		this.mEngine.registerUpdateHandler(timeHandler);
	}

	/**
	 * Runs from the timer on the update thread. The order matters: loadScene2 needs what
	 * loadResources2 created, and the loading text is hidden only once both are done.
	 */
	public void loadAndStart() {
		loadResources2();
		loadScene2();
		mTxtLoading.setVisible(false);
		mTxtLoadingShadow.setVisible(false);

		// Every second, hands the ambient clips, the shared count and the group flag to the sound
		// bank, which picks what to play. After a failed sound load these are a partly filled
		// array or null, 0 and false.
		getEngine().registerUpdateHandler(new TimerHandler(1.0f, true, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				mSounds.playAmbient(mAmbientSounds, mAmbientSoundsCommon, mAmbientSoundsGroup);
			}
		}));

		// Vibrator
		this.mEngine.enableVibrator(this);
	}

	@Override
	public boolean onAreaTouched(TouchEvent pSceneTouchEvent, Scene.ITouchArea pTouchArea, float pTouchAreaLocalX, float pTouchAreaLocalY) {
		boolean res = false;
		if (pSceneTouchEvent.isActionUp()) {
			// Closes help and stops all sounds before going back to the group menu and finishing
			// this activity.
			if (pTouchArea == this.mButtonExit) {
				this.switchHelpOff();
				mSounds.stopAll();
				startActivity(new Intent(this, LevelGroupsMenu.class));
				finish();
			}
			else if (pTouchArea == this.mButtonHelp) {
				// Clearing activeLevel means a later touch on the help panel only closes it
				// instead of starting a level.
				mAppState.activeLevel = 0;
				this.switchHelp();
			}
			else if (pTouchArea == this.mHelp) {
				// activeLevel is above 0 only when a level box opened the panel before the initial
				// help was shown. Touching the panel then records the help as shown and starts
				// that level.
				if (mAppState.activeLevel > 0) {
					mAppState.setShowedInitialHelp();
					mSounds.stopAll();
					startActivity(new Intent(this, Game.class));
					finish();
				}
				else {
					switchHelpOff();
				}
			}
			else {
				// Maps the touched sprite back to its level: indexOfValue finds it by identity and
				// keyAt returns its key. With keys 1 to 15 in order, the sprite at index 6 gives
				// level 7.
				mAppState.activeLevel = mContainers.keyAt(mContainers.indexOfValue((Sprite) pTouchArea));
				// A player who has not seen the help gets it first. The chosen level stays in
				// activeLevel, so touching the panel then starts that level.
				if (mAppState.showedInitialHelp()) {
					mSounds.stopAll();
					startActivity(new Intent(this, Game.class));
					finish();
				}
				else {
					switchHelpOn();
				}
			}
			this.playSound(this.mClickSound);
			res = true;
		}
		return res;

	}

	@Override
	public boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent) {
		return false;
	}

	@Override
	public boolean onKeyUp(final int pKeyCode, final KeyEvent pEvent) {
		// Back closes the help panel if it is open and otherwise returns to the group menu; any
		// other key gets the default handling.
		boolean res = true;
		if (pKeyCode == KeyEvent.KEYCODE_BACK && pEvent.getAction() == KeyEvent.ACTION_UP) {
			if (this.mIsHelpVisible) {
				this.switchHelpOff();
			}
			else {
				mSounds.stopAll();
				startActivity(new Intent(this, LevelGroupsMenu.class));
				finish();

			}
		}
		else {
			res = super.onKeyUp(pKeyCode, pEvent);
		}
		return res;
	}

	/**
	 * Hides the panel, removes its touch area and shows every level box again. Box sprites are
	 * re-registered only for levels that levelLocked reports as unlocked. Does nothing if help is
	 * already hidden.
	 */
	private void switchHelpOff() {
		if (this.mIsHelpVisible) {
			this.mHelp.setVisible(false);
			this.mMainScene.unregisterTouchArea(this.mHelp);
			this.mIsHelpVisible = false;

			for (int i = 0; i < mContainerHolders.size(); i++) {
				ContainerHolder holder = mContainerHolders.valueAt(i);
				holder.setVisible(true);
				boolean check = mAppState.levelLocked(mAppState.activeGroup, mContainerHolders.keyAt(i));
				if (!check) {
					mMainScene.registerTouchArea(holder.container);
				}
			}

		}
	}

	/**
	 * Mirror of switchHelpOff: shows the panel and makes it touchable, hides every box and
	 * unregisters the boxes of unlocked levels, so touches under the panel cannot select a level.
	 */
	private void switchHelpOn() {
		if (!this.mIsHelpVisible) {
			this.mHelp.setVisible(true);
			this.mMainScene.registerTouchArea(this.mHelp);
			this.mIsHelpVisible = true;

			for (int i = 0; i < mContainerHolders.size(); i++) {
				ContainerHolder holder = mContainerHolders.valueAt(i);
				holder.setVisible(false);
				boolean check = mAppState.levelLocked(mAppState.activeGroup, mContainerHolders.keyAt(i));
				if (!check) {
					mMainScene.unregisterTouchArea(holder.container);
				}
			}
		}
	}

	private void switchHelp() {
		if (this.mIsHelpVisible) {
			this.switchHelpOff();
		}
		else {
			this.switchHelpOn();
		}
	}

	/* === CONTACTS === */
	@Override
	public void beginContact(Contact pContact) {
		// A body whose user data is null or is a Body has none of the types tested below.
		Body bA;
		Body bB;
		Object uA;
		Object uB;
		bA = pContact.getFixtureA().getBody();
		uA = bA.getUserData();
		bB = pContact.getFixtureB().getBody();
		uB = bB.getUserData();

		boolean bubble = ((uA != null) && !(uA instanceof Body) && (((UData) uA).mType == Settings.UType.BUBBLE))
						 ||
						 ((uB != null) && !(uB instanceof Body) && (((UData) uB).mType == Settings.UType.BUBBLE));

		boolean creatureA = ((uA != null) && !(uA instanceof Body) && (((UData) uA).mType == Settings.UType.CREATURE));
		boolean creatureB = ((uB != null) && !(uB instanceof Body) && (((UData) uB).mType == Settings.UType.CREATURE));
		boolean creature = (creatureA) || (creatureB);

		boolean otherA = ((uA != null) && !(uA instanceof Body) && (((UData) uA).mType == Settings.UType.OTHER));
		boolean otherB = ((uB != null) && !(uB instanceof Body) && (((UData) uB).mType == Settings.UType.OTHER));
		boolean other = (otherA) || (otherB);

		boolean wallA = ((uA != null) && !(uA instanceof Body) && (((UData) uA).mType == Settings.UType.WALL));
		boolean wallB = ((uB != null) && !(uB instanceof Body) && (((UData) uB).mType == Settings.UType.WALL));
		boolean wall = (wallA) || (wallB);

		// A WALL, OTHER or CREATURE tag on either side makes an obstacle, the bouncer's own tag
		// included, so a bouncer tagged with one of these is notified on every contact it begins.
		boolean obstacle = (wall) || (other) || (creature);

		boolean bouncerA = ((uA != null) && !(uA instanceof Body) && (((UData) uA).mShape instanceof IBouncer));
		boolean bouncerB = ((uB != null) && !(uB instanceof Body) && (((UData) uB).mShape instanceof IBouncer));
		boolean bouncer = (bouncerA) || (bouncerB);

		if (bouncer && obstacle) {
			// When both sides are bouncers, only A's shape is notified. For example, a bouncing
			// shape touching a wall built in loadScene2 has bouncer and wall both true, so its
			// bounced method runs once for that contact.
			IBouncer b = ((bouncerA) ? ((IBouncer) ((UData) uA).mShape) : ((IBouncer) ((UData) uB).mShape));
			b.bounced();
		}

	}

	/**
	 * The remaining contact callbacks are required by ContactListener and do nothing here.
	 */
	@Override
	public void endContact(Contact pContact) {
	}

	@Override
	public void preSolve(Contact pContact, Manifold pOldManifold) {
	}

	@Override
	public void postSolve(Contact pContact, ContactImpulse pImpulse) {
	}

	/* === SOUNDS === */
	private void playSound(Sound pSound) {
		mSounds.play(pSound);
	}

	@Override
	public void onGamePaused() {
		super.onGamePaused();
		// Stops every sound whenever the engine pauses.
		mSounds.stopAll();
	}

	/* ======= AdMob ======= */
	@Override
	protected void onSetContentView() {
		// adsFailed stays true unless every step up to loadAd returns normally, because it is
		// cleared only on the last line.
		mAppState.adsFailed = true;
		// Replaces the default content view: the engine's render surface fills a RelativeLayout
		// and a banner ad is laid over it.
		this.mRenderSurfaceView = new RenderSurfaceView(this);
		this.mRenderSurfaceView.setRenderer(this.mEngine);

		final RelativeLayout.LayoutParams surfaceViewLayoutParams = new RelativeLayout.LayoutParams(super.createSurfaceViewLayoutParams());
		// create an ad view
		final AdView adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adView.setAdSize(AdSize.BANNER);
		RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The banner spans the full width along the bottom edge, 26 pixels up, with a 30 pixel
		// right margin.
		adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adParams.bottomMargin = 26;
		adParams.rightMargin = 30;
		final RelativeLayout relativeLayout = new RelativeLayout(this);
		relativeLayout.addView(this.mRenderSurfaceView, surfaceViewLayoutParams);
		relativeLayout.addView(adView, adParams);

		final RelativeLayout.LayoutParams relativeLayoutLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		this.setContentView(relativeLayout, relativeLayoutLayoutParams);

		final AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		adView.setVisibility(View.VISIBLE);
		// The ad is requested straight away; loadAd returns before the ad arrives.
		adView.loadAd(adRequestBuilder.build());
		mAppState.adsFailed = false;
	}
}
