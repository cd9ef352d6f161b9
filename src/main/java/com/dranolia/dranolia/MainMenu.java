/*
 * Shows the game's main menu in two loading phases. onLoadResources and onLoadScene build only a
 * background, a title and a "Loading..." label. onLoadComplete then schedules loadAndStart, which
 * loads the remaining textures and sounds and builds a zero-gravity physics scene with walls,
 * bubble generators, starfish, buttons, a help sprite and an exit dialog. Touches on registered
 * areas reach onAreaTouched, which opens the level menu, toggles sound or vibration, or shows the
 * help and exit overlays; the back key toggles the same overlays. Box2D contacts are watched so
 * that a bubble touching a starfish is marked for removal on the update thread.
 */
package com.dranolia.dranolia;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;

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
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.font.FontFactory;
import org.anddev.andengine.opengl.texture.Texture;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TextureRegionFactory;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.ui.activity.BaseGameActivity;
import org.anddev.andengine.util.HorizontalAlign;
import org.anddev.andengine.util.MathUtils;

/**
 * The activity is its own scene touch, area touch and Box2D contact listener; loadScene2 hooks it
 * up as each of these.
 */
public class MainMenu extends BaseGameActivity implements Scene.IOnSceneTouchListener, Scene.IOnAreaTouchListener, ContactListener {

	/**
	 * Shared preference state for sound and vibration. It is loaded in onLoadEngine and dropped
	 * with removeInstance when the player confirms exit.
	 */
	private ApplicationState mAppState;
	private Camera mCamera;
	private Tracker mTracker;

	// scenes
	private Scene mMainScene;
	/**
	 * A child scene drawn over mMainScene that holds only the title sprite.
	 */
	private CameraScene mCameraScene;
	/**
	 * Parent of the exit dialog's sprites. It stays null until loadScene2 runs, which is why
	 * onKeyUp checks it before opening the menu.
	 */
	private Entity mExitEntity;
	/**
	 * The switchHelp methods check this flag so that repeated calls do nothing and touch areas are
	 * never registered twice.
	 */
	private boolean mIsHelpVisible = false;

	// textures and graphics in gfx
	private Texture mTexture, mBackgroundTexture, mFontTexture, mTitleTexture, mExitMenuTexture,
			mHelpTexture, mShadowTexture;
	private TextureRegion mBackgroundTextureRegion, mTitleTextureRegion,
			mExitMenuBackRegion, mExitMenuYesRegion, mExitMenuNoRegion,
			mHelpTextureRegion, mShadowTextureRegion;
	/**
	 * Regions built with two columns (sound, vibrate, starfish) hold two tiles; the buttons use
	 * tile 0 for enabled and tile 1 for disabled.
	 */
	private TiledTextureRegion mButtonPlayTextureRegion, mButtonSoundTextureRegion,
			mButtonHelpTextureRegion, mButtonExitTextureRegion, mButtonVibrateTextureRegion,
			mBubbleTextureRegion, mStarfishTextureRegion;

	// sprites and such
	private Sprite mTitle, mExit, mHelp, mShadow, mExitYes, mExitNo;
	/**
	 * Two copies of the same label: the black one is drawn first, offset by 5 px, to act as a
	 * shadow. loadAndStart hides both.
	 */
	private ChangeableText mTxtLoadingShadow, mTxtLoading;
	private AnimatedSprite mButtonPlay, mButtonSound, mButtonHelp,
			mButtonExit, mButtonVibrate;

	// fonts
	private Font mFont;

	// sounds
	private SoundBank mSounds = new SoundBank();
	/**
	 * Pop sounds. A slot stays null if an earlier createSound throws before that slot is assigned.
	 */
	private Sound[] mSoundBubbles = new Sound[3];
	private Sound mClickSound, mAmbientSounds[];
	private SoundArray mBubbleSounds;
	private int mAmbientSoundsCommon;
	private boolean mAmbientSoundsGroup;

	// bubbles, starfish and other objects + physics
	private SparseArray<BubblesGenerator> mBubbleGenerators = new SparseArray<BubblesGenerator>();
	/**
	 * Created with zero gravity, so bodies move only from their starting velocity and from
	 * collisions.
	 */
	private PhysicsWorld mPhysicsWorld;
	/**
	 * Parent entity for the generated bubble sprites. It is attached before the starfish and
	 * buttons, so those draw on top of the bubbles.
	 */
	private Entity mBubbleLayer;
	/**
	 * Keys are 1 to 8, because each put uses size()+1.
	 */
	private SparseArray<AnimatedSprite> starFish = new SparseArray<AnimatedSprite>();

	// exit menu stuff
	private boolean mIsExitMenuVisible = false;

	// /////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public Engine onLoadEngine() {
		// Preferences are read before the engine exists so that loadScene2 can set the button
		// tiles from them.
		mAppState = ApplicationState.getInstance();
		mAppState.loadPreferences(this);
		// All layout constants in this class assume a 1024x600 camera; the ratio policy scales
		// that size to the screen while keeping its aspect ratio.
		mCamera = new Camera(0, 0, 1024, 600);
		final EngineOptions engineOptions = new EngineOptions(true, EngineOptions.ScreenOrientation.LANDSCAPE,
				new RatioResolutionPolicy(1024, 600), mCamera);
		// Touch events are delivered on the update thread, so onAreaTouched can change the scene
		// and its touch areas directly.
		engineOptions.getTouchOptions().setRunOnUpdateThread(true);
		engineOptions.setNeedsSound(true);
		engineOptions.setNeedsMusic(true);
		return new Engine(engineOptions);
	}

	/**
	 * Loads only what the loading screen needs; everything else is deferred to loadResources2.
	 */
	@Override
	public void onLoadResources() {
		// Get the google analytics tracker and report the view
		MyApplication application = (MyApplication) getApplication();
		// Reports one screen view each time resources load.
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("MainMenu");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		// Later createFromAsset paths resolve relative to this base folder.
		TextureRegionFactory.setAssetBasePath("gfx/");

		// textures shown while loading
		mBackgroundTexture = new Texture(1024, 1024, TextureOptions.DEFAULT);
		mBackgroundTextureRegion = TextureRegionFactory.createFromAsset(
				mBackgroundTexture, this, "backgrounds/global1.jpg", 0, 0);
		mEngine.getTextureManager().loadTexture(mBackgroundTexture);

		mTitleTexture = new Texture(512, 128,
				TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		mTitleTextureRegion = TextureRegionFactory.createFromAsset(
				mTitleTexture, this, "menu/maintitleA.png", 0, 0);
		mEngine.getTextureManager().loadTexture(mTitleTexture);

		FontFactory.setAssetBasePath("fonts/");
		mFontTexture = new Texture(512, 512,
				TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		// The font is created white at size 108 with antialiasing on; each text sets its own
		// colour and scale afterwards.
		mFont = FontFactory.createFromAsset(mFontTexture, this, "FuguA.otf",
				108, true, Color.WHITE);
		mEngine.getTextureManager().loadTexture(mFontTexture);
		mEngine.getFontManager().loadFonts(mFont);

		mEngine.getTextureManager().loadTexture(mFontTexture);

	}

	/**
	 * Runs from loadAndStart. All button and game regions are packed into the one 512x512 mTexture
	 * at the given x,y offsets, so resizing an image means moving the offsets to keep regions from
	 * overlapping.
	 */
	public void loadResources2() {
		TextureRegionFactory.setAssetBasePath("gfx/");
		mTexture = new Texture(512, 512,
				TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		// buttons and menu
		mButtonPlayTextureRegion = TextureRegionFactory.createTiledFromAsset(
				mTexture, this, "menu/button_play.png", 0, 0, 1, 1);
		mButtonSoundTextureRegion = TextureRegionFactory.createTiledFromAsset(
				mTexture, this, "menu/button_sound.png", 0, 276, 2, 1);
		mButtonHelpTextureRegion = TextureRegionFactory.createTiledFromAsset(
				mTexture, this, "menu/button_help.png", 128, 276, 1, 1);
		mButtonExitTextureRegion = TextureRegionFactory.createTiledFromAsset(
				mTexture, this, "menu/button_exit.png", 192, 276, 1, 1);
		mButtonVibrateTextureRegion = TextureRegionFactory.createTiledFromAsset(mTexture, this, "menu/button_vibrate.png", 0, 147, 2, 1);

		// game interface
		mBubbleTextureRegion = TextureRegionFactory.createTiledFromAsset(
				mTexture, this, "game/bubble.png", 256, 276, 1, 1);
		mStarfishTextureRegion = TextureRegionFactory.createTiledFromAsset(
				mTexture, this, "game/star.png", 321, 276, 2, 1);

		mEngine.getTextureManager().loadTexture(mTexture);

		mShadowTexture = new Texture(512, 256,
				TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		mShadowTextureRegion = TextureRegionFactory.createFromAsset(
				mShadowTexture, this, "menu/maintitleB.png", 0, 0);
		mEngine.getTextureManager().loadTexture(mShadowTexture);

		mHelpTexture = new Texture(512, 512,
				TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		mHelpTextureRegion = TextureRegionFactory
				.createFromAsset(mHelpTexture, this, "menu/help.png", 0, 0);
		mEngine.getTextureManager().loadTexture(mHelpTexture);

		mExitMenuTexture = new Texture(512, 256,
				TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		mExitMenuBackRegion = TextureRegionFactory.createFromAsset(
				mExitMenuTexture, this, "menu/menu_background.png", 0, 128);
		mExitMenuYesRegion = TextureRegionFactory.createFromAsset(
				mExitMenuTexture, this, "menu/button_yes.png", 0, 0);
		mExitMenuNoRegion = TextureRegionFactory.createFromAsset(
				mExitMenuTexture, this, "menu/button_no.png", 128, 0);
		mEngine.getTextureManager().loadTexture(mExitMenuTexture);

		// The sound bank needs the engine before createSound can be called.
		mSounds.initialize(this, mEngine);
		SoundFactory.setAssetBasePath("sfx/");
		// Made before the files are read, so the bubble generators get it even when a load fails.
		mBubbleSounds = new SoundArray(mSoundBubbles);
		// Any IOException switches sound off in the app state. Sounds loaded before the failure
		// keep their values; later ones stay unset.
		try {
			// on/off button click
			mClickSound = mSounds.createSound("click.ogg");

			// pop bubbles
			mSoundBubbles[0] = mSounds.createSound("bubbles_01.ogg");
			mSoundBubbles[1] = mSounds.createSound("bubbles_02.ogg");
			mSoundBubbles[2] = mSounds.createSound("bubbles_03.ogg");

			// ambient sounds - 4
			mAmbientSounds = new Sound[4];
			mAmbientSounds[0] = mSounds.createSound("ambient-00-01.ogg");
			mAmbientSounds[1] = mSounds.createSound("ambient-00-02.ogg");
			mAmbientSounds[2] = mSounds.createSound("ambient-00-03.ogg");
			mAmbientSounds[3] = mSounds.createSound("ambient-00-04.ogg");
			mAmbientSoundsCommon = 4;
			mAmbientSoundsGroup = false;
		}catch (final IOException e){
			mAppState.disableSounds();
			Log.d("MMA","Sounds loading crashed, sounds disabled.");
		}
	}

	/**
	 * Builds the loading screen. The full scene is added later to this same mMainScene by
	 * loadScene2.
	 */
	@Override
	public Scene onLoadScene() {
		this.mMainScene = new Scene(1);

		this.mMainScene.setBackgroundEnabled(true);
		final Sprite background = new Sprite(0, 0, mBackgroundTextureRegion);
		final SpriteBackground spriteBackground = new SpriteBackground(
				background);
		this.mMainScene.setBackground(spriteBackground);

		// camera scene holding the title
		this.mCameraScene = new CameraScene(1, this.mCamera);
		this.mCameraScene.setBackgroundEnabled(false);
		// The camera scene is set as the child scene, so the title draws above everything in
		// mMainScene.
		this.mMainScene.setChildScene(mCameraScene);

		// background title over background image
		mTitle = new Sprite(0, 0, mTitleTextureRegion);
		mTitle.setScaleCenter(0, 0);
		// Scaling from the top-left corner doubles the title's size while its corner stays at 0,0.
		mTitle.setScale(2);
		mTitle.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		mCameraScene.attachChild(mTitle);

		// "Loading..." which are going to disappear later
		mTxtLoadingShadow = new ChangeableText(0, 0, mFont, "Loading...");
		mTxtLoadingShadow.setScale(1.5f);
		mTxtLoadingShadow.setScaleCenter(0, 0);
		// The label is centred on x 512 and y 300, then moved down 70 px; the shadow adds 5 px on
		// both axes. For a scaled width of 400, x = 512 - 200 + 5 = 317.
		mTxtLoadingShadow.setPosition(512
				- mTxtLoadingShadow.getWidthScaled() / 2 + 5, 300
				- mTxtLoadingShadow.getHeightScaled() / 2 + 5 + 70);
		mTxtLoadingShadow.setBlendFunction(GL10.GL_SRC_ALPHA,
				GL10.GL_ONE_MINUS_SRC_ALPHA);
		mTxtLoadingShadow.setColor(0, 0, 0);
		mMainScene.attachChild(mTxtLoadingShadow);

		mTxtLoading = new ChangeableText(0, 0, mFont, "Loading...");
		mTxtLoading.setScale(1.5f);
		mTxtLoading.setScaleCenter(0, 0);
		mTxtLoading.setPosition(512 - mTxtLoading.getWidthScaled()
				/ 2, 300 - mTxtLoading.getHeightScaled()
				/ 2 + 70);
		mTxtLoading.setBlendFunction(GL10.GL_SRC_ALPHA,
				GL10.GL_ONE_MINUS_SRC_ALPHA);
		mMainScene.attachChild(mTxtLoading);

		return this.mMainScene;
	}

	/**
	 * Order matters here. The physics world must exist before the walls, generators and starfish
	 * bodies are made. Buttons are attached after the bubble layer and starfish so they draw above
	 * them. The touch listeners are set last, once every touch area exists.
	 */
	public void loadScene2() {
		// Zero gravity, with body sleeping turned off.
		this.mPhysicsWorld = new PhysicsWorld(new Vector2(0.0f, 0.0f), false);
		this.mPhysicsWorld.setContactListener(this);
		// The arguments are density 0, elasticity 0.3 and friction 0.5, used for the static walls.
		FixtureDef wallFixtureDef = PhysicsFactory.createFixtureDef(0, 0.3f,
				0.5f);
		wallFixtureDef.isSensor = false;

		// Four 100 px thick walls sit just outside the 1024x600 view: ground at y 600..700, roof
		// at y -100..0, left at x -100..0 and right at x 1024..1124. The 1224 px widths run from
		// -100 to 1124, which closes the corners.
		final Shape ground = new Rectangle(-100, 600, 1224,
				100);
		final Shape roof = new Rectangle(-100, -100, 1224, 100);
		final Shape left = new Rectangle(-100, -100, 100, 800);
		final Shape right = new Rectangle(1024, -100, 100, 800);

		PhysicsFactory.createBoxBody(this.mPhysicsWorld, ground, BodyDef.BodyType.StaticBody,
				wallFixtureDef);
		PhysicsFactory.createBoxBody(this.mPhysicsWorld, roof, BodyDef.BodyType.StaticBody,
				wallFixtureDef);
		PhysicsFactory.createBoxBody(this.mPhysicsWorld, left, BodyDef.BodyType.StaticBody,
				wallFixtureDef);
		PhysicsFactory.createBoxBody(this.mPhysicsWorld, right, BodyDef.BodyType.StaticBody,
				wallFixtureDef);

		this.mMainScene.attachChild(ground);
		this.mMainScene.attachChild(roof);
		this.mMainScene.attachChild(left);
		this.mMainScene.attachChild(right);

		// Registering the world as an update handler steps the simulation every frame.
		this.mMainScene.registerUpdateHandler(this.mPhysicsWorld);

		// bubbles
		this.mBubbleLayer = new Entity();
		this.mMainScene.attachChild(mBubbleLayer);

		// creating three bubble generators
		BubblesGenerator gen1 = new BubblesGenerator(150, 580,
				280+50, 40-25, 10, 15, 0.1f, 2f, 25, 3, 11, true, 0.4f, 0.8f,
				mEngine, mBubbleLayer, mPhysicsWorld, mBubbleTextureRegion,
				null, mBubbleSounds.getNextSound());
		gen1.start();
		this.mBubbleGenerators.put(this.mBubbleGenerators.size() + 1, gen1);

		BubblesGenerator gen2 = new BubblesGenerator(512, 580, -256+256,
				40, 10, 15, 0.1f, 2f, 2, 5, 14, true, 0.4f, 0.8f,
				mEngine, mBubbleLayer, mPhysicsWorld, mBubbleTextureRegion,
				null, mBubbleSounds.getNextSound());
		gen2.start();
		this.mBubbleGenerators.put(this.mBubbleGenerators.size() + 1, gen2);

		BubblesGenerator gen3 = new BubblesGenerator(870, 580,
				271-256, 30, 10, 15, 0.1f, 2f, 12, 4, 17, true, 0.4f,
				0.8f, mEngine, mBubbleLayer, mPhysicsWorld,
				mBubbleTextureRegion, null, mBubbleSounds.getNextSound());
		gen3.start();
		this.mBubbleGenerators.put(this.mBubbleGenerators.size() + 1, gen3);

		// starfish creation
		FixtureDef starNormalFixture = PhysicsFactory.createFixtureDef(2, 0.5f,
				0.5f);
		final int starFishCount = 8;
		for (int i = 0; i < starFishCount; i++) {
			// Each starfish starts at a random x from 100 to 900 and a random y from 400 to 500.
			final AnimatedSprite starFishSprite = new AnimatedSprite(
					MathUtils.random(100, 900),
					MathUtils.random(400, 500), mStarfishTextureRegion);
			// Scale and rotation pivot on the sprite's centre, so the random scale and the body's
			// rotation keep it centred on its body.
			starFishSprite.setScaleCenter(starFishSprite.getWidth() / 2,
					starFishSprite.getHeight() / 2);
			starFishSprite.setRotationCenter(starFishSprite.getWidth() / 2,
					starFishSprite.getHeight() / 2);
			starFishSprite
					.setScale(MathUtils.random(0.7f, 1.5f));

			final Body starFishBody = PhysicsFactory.createCircleBody(
					this.mPhysicsWorld, starFishSprite,
					BodyDef.BodyType.DynamicBody, starNormalFixture,
					38.4f);
			// Tagging the body OTHER is what lets beginContact tell a starfish from a bubble.
			starFishBody.setUserData(new UData(Settings.UType.OTHER, 1));

			// add to scene and physics world
			this.mMainScene.attachChild(starFishSprite);
			// The connector copies the body's position and rotation to the sprite on every physics
			// step.
			this.mPhysicsWorld.registerPhysicsConnector(new PhysicsConnector(
					starFishSprite, starFishBody, true, true));
			this.starFish.put(this.starFish.size() + 1, starFishSprite);

			// random move
			final Vector2 velocity = Vector2Pool.obtain(
					MathUtils.random(-5f, 5f), MathUtils.random(-5f, 5f));
			starFishBody.setLinearVelocity(velocity);
			Vector2Pool.recycle(velocity);
		}

		// Shadow
		mShadow = new Sprite(0, 456 / 2, mShadowTextureRegion);
		mShadow.setScaleCenter(0, 0);
		mShadow.setScale(2);
		mShadow.setBlendFunction(GL10.GL_SRC_ALPHA,
				GL10.GL_ONE_MINUS_SRC_ALPHA);
		mMainScene.attachChild(mShadow);

		// buttons and stuff
		mButtonPlay = new AnimatedSprite(0, 0, mButtonPlayTextureRegion);
		mMainScene.attachChild(mButtonPlay);
		// Play is centred horizontally at y 300. It is the one button that the help and exit
		// overlays hide.
		mButtonPlay.setPosition(
				(1024 - mButtonPlay.getWidthScaled()) / 2, 300);
		mMainScene.registerTouchArea(mButtonPlay);

		mButtonHelp = new AnimatedSprite(0, 0, mButtonHelpTextureRegion);
		mButtonHelp.setScaleCenter(0, 0);
		mButtonHelp.setScale(1.5f);
		mMainScene.attachChild(mButtonHelp);
		// Position is set after scaling, because getWidthScaled and getHeightScaled include the
		// 1.5 factor. This puts the button 64 px from the right edge and 16 px from the bottom.
		mButtonHelp.setPosition(
				1024 - mButtonHelp.getWidthScaled() - 64,
				600 - mButtonHelp.getHeightScaled() - 16);
		mMainScene.registerTouchArea(mButtonHelp);

		mButtonSound = new AnimatedSprite(0, 0, mButtonSoundTextureRegion);
		mButtonSound.setScaleCenter(0, 0);
		mButtonSound.setScale(1.5f);
		mMainScene.attachChild(mButtonSound);
		mButtonSound.setPosition(
				330,
				600 - mButtonSound.getHeightScaled() - 16);
		mMainScene.registerTouchArea(mButtonSound);
		// Tile 0 shows enabled and tile 1 disabled, matching the toggling in onAreaTouched.
		mButtonSound.setCurrentTileIndex(mAppState.isSoundEnabled() ? 0 : 1);
		
		mButtonVibrate = new AnimatedSprite(0, 0, mButtonVibrateTextureRegion);
		mButtonVibrate.setScaleCenter(0, 0);
		mButtonVibrate.setScale(1.5f);
		mMainScene.attachChild(mButtonVibrate);
		mButtonVibrate.setPosition(610, 600-mButtonVibrate.getHeightScaled()-16);
		mMainScene.registerTouchArea(mButtonVibrate);
		mButtonVibrate.setCurrentTileIndex(mAppState.isVibrationEnabled() ? 0 : 1);

		mButtonExit = new AnimatedSprite(0, 0, mButtonExitTextureRegion);
		mButtonExit.setScaleCenter(0, 0);
		mButtonExit.setScale(1.5f);
		mMainScene.attachChild(mButtonExit);
		mButtonExit.setPosition(16 * 4,
				600 - mButtonExit.getHeightScaled() - 16);
		mMainScene.registerTouchArea(mButtonExit);

		// help textures and sprites
		mHelp = new Sprite(128, 16, mHelpTextureRegion);
		mHelp.setVisible(false);
		mHelp.setScaleCenter(0, 0);
		mHelp.setScale(1.5f);
		mHelp.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		mMainScene.attachChild(mHelp);

		// exit menu - first create entity and then elements inside this
		mExitEntity = new Entity();
		mExitEntity.setVisible(false);
		mMainScene.attachChild(mExitEntity);

		// exit menu background
		mExit = new Sprite(0, 0, mExitMenuBackRegion);
		mExit.setScaleCenter(0, 0);
		mExit.setScale(2, 1.7f);
		mExit.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		mExitEntity.attachChild(mExit);

		// text
		final Text exitTxt = new Text(0, 0, mFont, "Exit the game?",
				HorizontalAlign.CENTER);
		exitTxt.setScaleCenter(0, 0);
		exitTxt.setScale(0.7f);
		mExitEntity.attachChild(exitTxt);

		// The text is centred within the scaled background, 16 px from its top.
		exitTxt.setPosition((mExit.getWidthScaled() - exitTxt.getWidthScaled())
				/ 2, 16);

		// "Yes" and "No" buttons
		mExitYes = new Sprite(0, 0, mExitMenuYesRegion);
		mExitYes.setScaleCenter(0, 0);
		mExitYes.setScale(1.2f);
		mExitEntity.attachChild(mExitYes);
		// Yes sits 80 px from the left and No 80 px from the right; both bottoms are 20 px above
		// the background's bottom edge.
		mExitYes.setPosition(80, mExit.getHeightScaled()
				- mExitYes.getHeightScaled() - 16 - 4);

		mExitNo = new Sprite(0, 0, mExitMenuNoRegion);
		mExitNo.setScaleCenter(0, 0);
		mExitNo.setScale(1.2f);
		mExitEntity.attachChild(mExitNo);
		mExitNo.setPosition(mExit.getWidthScaled() - mExitNo.getWidthScaled()
				- 80, mExit.getHeightScaled()
				- mExitNo.getHeightScaled() - 16 - 4);

		// Centres the dialog horizontally, with its top at y 240.
		mExitEntity.setPosition((1024 - mExit.getWidthScaled()) / 2, 240);

		// register touch events
		this.mMainScene.setOnSceneTouchListener(this);
		this.mMainScene.setOnAreaTouchListener(this);
	}

	@Override
	public void onLoadComplete() {
		// A one-shot 0.1 s timer runs the heavy loading on the update thread after the loading
		// screen has been set up.
		TimerHandler timeHandler = new TimerHandler(0.1f, false,
				new ITimerCallback() {
					@Override
					public void onTimePassed(final TimerHandler pTimerHandler) {
						loadAndStart();
					}
				});
		mEngine.registerUpdateHandler(timeHandler);
	}

	/**
	 * Resources must load before loadScene2, which reads the new regions and sounds. The loading
	 * labels are hidden only once the scene is built.
	 */
	public void loadAndStart() {
		loadResources2();
		loadScene2();
		mTxtLoading.setVisible(false);
		mTxtLoadingShadow.setVisible(false);
		mEngine.enableVibrator(this);
	}

	@Override
	public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
			Scene.ITouchArea pTouchArea, float pTouchAreaLocalX,
			float pTouchAreaLocalY) {
		// Only action-up events are handled and reported as consumed; down and move events return
		// false.
		boolean touch = true;
		if (pSceneTouchEvent.isActionUp()) {
			// Stops all sounds, opens LevelGroupsMenu and finishes this activity.
			if (pTouchArea == mButtonPlay) {
				// exit menu off
				this.switchExitMenuOff();

				mSounds.stopAll();

				startActivity(new Intent(this, LevelGroupsMenu.class));
				finish();
			}
			if (pTouchArea == mButtonSound) {
				switchExitMenuOff();

				// The tile is picked from the state before switchSound flips it. For example, with
				// sound on it shows tile 1, which matches the state after the toggle.
				mButtonSound
						.setCurrentTileIndex(mAppState.isSoundEnabled() ? 1 : 0); // pressed/unpressed
				mSounds.stopAll();
				mAppState.switchSound();
			}
			
			if(pTouchArea == mButtonVibrate){
				switchExitMenuOff();
				// Uses the same before-toggle pattern. The 100 ms vibration plays only when
				// vibration has just been turned on.
				mButtonVibrate.setCurrentTileIndex(mAppState.isVibrationEnabled() ? 1 : 0);
				mAppState.switchVibration();
				if(mAppState.isVibrationEnabled())
					mEngine.vibrate(100);
			}

			// Help is closed before the exit menu toggles so the two overlays never show together;
			// the help branch closes the exit menu for the same reason.
			if (pTouchArea == mButtonExit) {
				this.switchHelpOff();
				this.switchExitMenu();
			}
			if (pTouchArea == mButtonHelp) {
				this.switchExitMenuOff();
				this.switchHelp();
			}
			if (pTouchArea == mHelp) {
				this.switchHelpOff();
			}
			if (pTouchArea == mExitYes) {
				mSounds.stopAll();
				
				ApplicationState.removeInstance();
				finish();
			}
			if (pTouchArea == mExitNo) {
				this.switchExitMenuOff();
			}
			// The click plays for every action-up on any registered area, including the Play and
			// Yes branches that finish the activity.
			playSound(this.mClickSound);
		} else {
			touch = false;
		}
		return touch;
	}

	// back key
	@Override
	public boolean onKeyUp(int pKeyCode, KeyEvent pEvent) {
		boolean rval = true;
		if (pKeyCode == KeyEvent.KEYCODE_BACK
				&& pEvent.getAction() == KeyEvent.ACTION_UP) {
			// Back closes the exit menu if open, otherwise closes help if open, otherwise opens
			// the exit menu once loadScene2 has built it.
			if (mIsExitMenuVisible) {
				this.switchExitMenuOff();
			} else if(mIsHelpVisible){
				this.switchHelpOff();
			} else if (mExitEntity != null) {
				this.switchHelpOff();
				this.switchExitMenuOn();
			}
		} else {
			// Keys other than back go to the base activity.
			rval = super.onKeyUp(pKeyCode, pEvent);
		}
		return rval;
	}

	@Override
	public boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent) {
		// Touches outside registered areas are not consumed and do nothing.
		return false;
	}

	// exit menu switching functions
	private void switchExitMenuOff() {
		// The flag guard keeps touch area registration balanced when the menu is already closed.
		if (this.mIsExitMenuVisible) {
			this.mExitEntity.setVisible(false);
			this.mMainScene.unregisterTouchArea(mExitYes);
			this.mMainScene.unregisterTouchArea(mExitNo);
			this.mIsExitMenuVisible = false;

			// Play is restored here. This relies on callers closing the help overlay first, since
			// help also hides Play.
			this.mButtonPlay.setVisible(true);
			this.mMainScene.registerTouchArea(mButtonPlay);
		}
	}

	private void switchExitMenuOn() {
		if (!this.mIsExitMenuVisible) {
			this.mExitEntity.setVisible(true);
			this.mMainScene.registerTouchArea(mExitYes);
			this.mMainScene.registerTouchArea(mExitNo);
			this.mIsExitMenuVisible = true;

			this.mButtonPlay.setVisible(false);
			this.mMainScene.unregisterTouchArea(mButtonPlay);
		}
	}

	/**
	 * Flips the exit menu between open and closed using the visibility flag.
	 */
	private void switchExitMenu() {
		if (this.mIsExitMenuVisible) {
			this.switchExitMenuOff();
		} else {
			this.switchExitMenuOn();
		}
	}

	// Help screen switching functions
	private void switchHelpOff() {
		// Like switchExitMenuOff, this is guarded by its flag so touch areas are unregistered only
		// once.
		if (this.mIsHelpVisible) {
			mHelp.setVisible(false);
			this.mMainScene.unregisterTouchArea(mHelp);
			this.mIsHelpVisible = false;

			this.mButtonPlay.setVisible(true);
			this.mMainScene.registerTouchArea(mButtonPlay);
			
			// The title is hidden while help is shown and brought back here.
			this.mTitle.setVisible(true);
		}
	}

	private void switchHelpOn() {
		if (!this.mIsHelpVisible) {
			this.mHelp.setVisible(true);
			this.mMainScene.registerTouchArea(mHelp);
			this.mIsHelpVisible = true;

			this.mButtonPlay.setVisible(false);
			this.mMainScene.unregisterTouchArea(mButtonPlay);
			
			this.mTitle.setVisible(false);
		}
	}

	/**
	 * Flips the help overlay between shown and hidden using mIsHelpVisible.
	 */
	private void switchHelp() {
		if (this.mIsHelpVisible) {
			this.switchHelpOff();
		} else {
			this.switchHelpOn();
		}
	}

	// bubbles and other interactions
	@Override
	public void beginContact(Contact pContact) {
		// Box2D calls this during a world step. Either fixture may belong to the bubble, so both
		// A's and B's user data are checked.
		final Fixture fixture1 = pContact.getFixtureA();
		final Body body1 = fixture1.getBody();
		Object userData = body1.getUserData();

		final Fixture fixture2 = pContact.getFixtureB();
		final Body body2 = fixture2.getBody();
		Object userData2 = body2.getUserData();

		// is bubble?
		boolean is_bubble = (userData != null
				&& !(userData instanceof Body)
				&& ((UData) userData).mType == Settings.UType.BUBBLE);
		is_bubble = is_bubble
				|| (userData2 != null
						&& !(userData2 instanceof Body)
						&& ((UData) userData2).mType == Settings.UType.BUBBLE);

		// is other?
		boolean is_other = (userData != null
				&& !(userData instanceof Body)
				&& ((UData) userData).mType == Settings.UType.OTHER);
		is_other = is_other
				|| (userData2 != null
						&& !(userData2 instanceof Body)
						&& ((UData) userData2).mType == Settings.UType.OTHER);

		// is wall?
		boolean is_wall = (userData != null && userData instanceof Body);

		is_wall = is_wall || (userData2 != null && userData2 instanceof Body);

		// check destruction
		if (is_bubble && is_other) {
			final Bubble bubble;
			if (userData != null
					&& !(userData instanceof Body)
					&& ((UData) userData).mType == Settings.UType.BUBBLE) {
				bubble = (Bubble) ((UData) userData).mShape; // Bubble with userdata
			} else {
				bubble = (Bubble) ((UData) userData2).mShape; // Bubble with userdata2
			}
			// Removal is deferred to the update thread because Box2D locks the world while it
			// steps and calls contact callbacks. Any exception during removal is caught and
			// logged.
			runOnUpdateThread(new Runnable() {
				@Override
				public void run() {
					try {
						bubble.markForRemoval();
					} catch (Exception e) {
						Log.d("MMA",
								"null pri praskani bubliniek, overit pre istotu dovod");
					}
				}
			});
		}
	}

	@Override
	public void endContact(Contact pContact) {
	}

	@Override
	public void preSolve(Contact pContact, Manifold pOldManifold) {
	}

	@Override
	public void postSolve(Contact pContact, ContactImpulse pImpulse) {
	}

	/**
	 * Every click sound in this class goes through the shared SoundBank.
	 */
	private void playSound(Sound pSound) {
		mSounds.play(pSound);
	}

	@Override
	public void onGamePaused(){
		super.onGamePaused();
		mSounds.stopAll();
	}
}
