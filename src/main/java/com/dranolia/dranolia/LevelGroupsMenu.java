/*
 * Runs the level-group picker: a sliding row of group containers over an animated underwater
 * backdrop, from which the player opens a group or unlocks it. Loading happens in two stages.
 * onLoadEngine, onLoadResources and onLoadScene build only a backdrop, title and "Loading..."
 * text. onLoadComplete then schedules loadAndStart, which runs loadResources2 (groups.xml,
 * textures, sounds) and then loadScene2 (physics, bubbles, starfish, containers, locks, slider
 * timer, popup menu). Drags feed a 50 ms timer that moves and damps the row, and taps go through
 * onAreaTouched. The help panel and the popup menu each hide the containers and unregister their
 * touch areas, and hiding either one registers every container again.
 */
package com.dranolia.dranolia;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.HashMap;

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
import org.anddev.andengine.level.LevelLoader;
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
import org.anddev.andengine.util.MathUtils;
import org.anddev.andengine.util.SAXUtils;
import org.xml.sax.Attributes;

public class LevelGroupsMenu extends BaseGameActivity implements Scene.IOnSceneTouchListener, Scene.IOnAreaTouchListener, ContactListener {
	// ===========================================================
	// Constants
	// ===========================================================

	private static final int CONTAINER_WIDTH = 256;
	/**
	 * Gap between containers; holder i is placed at x = i*(256+32)+offset+32, so with five groups
	 * holder 1 sits at x 320.
	 */
	private static final int CONTAINER_SPACE = 32;
	/**
	 * Y of every container holder; only x changes while the row slides.
	 */
	private static final int CONTAINER_POSITION_Y = 212;
	
	/**
	 * Milliseconds after the last drag move during which container taps are ignored, so lifting a
	 * finger after a drag does not open a group.
	 */
	private static final long SLIDER_TOUCHTIMEOUT = 200;
	
	// ===========================================================
	// Fields
	// ===========================================================

	// Analytics
	private Tracker mTracker;

	// State
	private ApplicationState mAppState;
	/**
	 * True while the help panel is shown; switchHelpOn/Off test it so repeated calls do not
	 * re-register touch areas.
	 */
	private boolean mIsHelpVisible = false;

	// Camera
	private Camera mCamera;

	// Objects
	private Entity mBubbleLayer;
	/**
	 * Keyed by group id, so its index order matches mGroups and mContainers; the slider timer
	 * positions holders by that index.
	 */
	private SparseArray<ContainerHolder> mContainerHolders = new SparseArray<ContainerHolder>();
	/**
	 * Container sprites keyed by group id; onAreaTouched finds a tapped sprite's index here and
	 * reads mGroups at the same index, which works because both arrays hold the same keys.
	 */
	private SparseArray<Sprite> mContainers = new SparseArray<Sprite>();

	// Locks
	private HashMap<Integer, SparseArray> mLocks = new HashMap<Integer, SparseArray>();
	
	// Slider
	private float mSlider = 1000.0f;
	/**
	 * X of the last down or move event; each move measures its drag from here.
	 */
	private float mSliderStart = -1.0f;
	/**
	 * Slide amount applied to mSlider on each timer tick, set by drags and multiplied by 0.7 per
	 * tick. mSlider runs 0..1000, and 1000 leaves the row at its starting position.
	 */
	private float mSliderSlide = 0.0f;
	/**
	 * Time of the last drag move in milliseconds, compared with SLIDER_TOUCHTIMEOUT.
	 */
	private long mSliderLastMoved = 0;
	
	// Other
	private PhysicsWorld mPhysicsWorld;

	// Sound
	private SoundBank mSounds = new SoundBank();
	/**
	 * Played on every handled button or container tap.
	 */
	private Sound mClickSound;
    private Sound [] mSoundBubbles = new Sound[3];
    /**
     * Wraps mSoundBubbles; each bubble generator receives one sound from it.
     */
    private SoundArray mBubbleSounds;

	/**
	 * Four ambient clips loaded in loadResources2.
	 */
	private Sound [] mAmbientSounds;
	private int mAmbientSoundsCommon;
	private boolean mAmbientSoundsGroup;
	
	// Generators
	private SparseArray<BubblesGenerator> mBubbleGenerators = new SparseArray<BubblesGenerator>();

	// Sprites
	private SparseArray<AnimatedSprite> starFish = new SparseArray<AnimatedSprite>();
	/**
	 * Hidden while help is shown and shown again when it closes.
	 */
	private Sprite mTitle;
	/**
	 * Help panel; it is a touch area only while visible, and tapping it closes help.
	 */
	private Sprite mHelp;

	// Menu
	private Entity mMenu;
	private Sprite mMenuBackground;
	private Sprite mMenuYes;
	private Sprite mMenuNo;
	
	/**
	 * True while the unlock popup is shown; the back key closes it before anything else.
	 */
	private boolean mIsMenuVisible = false;
	private int mMenuType = 0; // 1 = facebook , 2 = market, 3 = ads

	/**
	 * Only one of these three texts is visible at a time; switchMenuOff hides all of them.
	 */
	private Text mMenuTextMarket;
	private Text mMenuTextFacebook;
	private Text mMenuTextAd;

	// Text
	private Font mFont;
	/**
	 * Black copy of the loading text drawn behind it as a shadow; both are hidden in loadAndStart.
	 */
	private ChangeableText mTxtLoading;
	private ChangeableText mTxtLoadingShadow;

	// Texture
	private Texture mTexture;
	private Texture mBackgroundTexture;
	private Texture mTitleTexture;
	private Texture mMenuTexture;
	private Texture mFontTexture;
	private Texture mHelpTexture;
	/**
	 * Holds the group icons side by side; icon i is placed at x = i*128 in this 1024-wide texture,
	 * which leaves room for eight 128-pixel slots.
	 */
	private Texture mGroupsTexture;

	// TextureRegion
	private Scene mMainScene;
	/**
	 * Child scene attached with its background disabled, so the main scene shows through it.
	 */
	private CameraScene mCameraScene;
	private TextureRegion mBackgroundTextureRegion;
	private TextureRegion mTitleTextureRegion;
	private TextureRegion mMenuBackgroundRegion;
	private TextureRegion mMenuNoRegion;
	private TextureRegion mMenuYesRegion;
	private TextureRegion mContainerTextureRegion;
	private TextureRegion mHelpTextureRegion;

	// TiledTextureRegion
	private TiledTextureRegion mGradientTextureRegion;
	private TiledTextureRegion mGradientFrameTextureRegion;
	private TiledTextureRegion mButtonHelpTextureRegion;
	private TiledTextureRegion mButtonExitTextureRegion;
    private TiledTextureRegion mBubbleTextureRegion;
    private TiledTextureRegion mStarfishTextureRegion;
	/**
	 * Lock artwork per lock type: 1 uses the Facebook lock, 2 the market lock, any other positive
	 * type the generic lock.
	 */
	private TiledTextureRegion mLockFacebookRegion;
	private TiledTextureRegion mLockMarketRegion;
	private TiledTextureRegion mLockGenericRegion;

	// Sprite
	private AnimatedSprite mButtonHelp;
	/**
	 * Both buttons are registered touch areas; onAreaTouched compares the touched area with them
	 * by identity.
	 */
	private AnimatedSprite mButtonExit;

	// Data
	private SparseArray<LevelGroup> mGroups = new SparseArray<LevelGroup>();

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public Engine onLoadEngine() {

		// Preferences are loaded first because unlock flags and level progress are read from
		// mAppState during loading.
		mAppState = ApplicationState.getInstance();
		mAppState.loadPreferences(this);

		// Camera
		this.mCamera = new Camera(0, 0, 1024.0f,
				600.0f);
		// Landscape and ratio-preserving, so the fixed 1024x600 coordinates used in the rest of
		// the class stay valid on any screen.
		final EngineOptions engineOptions = new EngineOptions(true,
				EngineOptions.ScreenOrientation.LANDSCAPE, new RatioResolutionPolicy(1024.0f,
                600.0f), mCamera);
		// Touch events are handled on the update thread, so handlers can change the scene without
		// racing the engine's update loop.
		engineOptions.getTouchOptions().setRunOnUpdateThread(true);

		// Sound
		engineOptions.setNeedsSound(true);
		engineOptions.setNeedsMusic(true);

		return new Engine(engineOptions);
	}

	/**
	 * Loads only what the loading screen needs: backdrop, title, container frame and font.
	 * Everything else waits for loadResources2.
	 */
	@Override
	public void onLoadResources() {

		// Analytics
		MyApplication application = (MyApplication) getApplication();
		// Reports one screen view for this menu to analytics.
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("LevelGroupsMenu");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// Background
		TextureRegionFactory.setAssetBasePath("gfx/");
		// 1024x1024 texture for the full-screen backdrop image.
		mBackgroundTexture = new Texture(1024, 1024, TextureOptions.DEFAULT);

		mBackgroundTextureRegion = TextureRegionFactory.createFromAsset(
				this.mBackgroundTexture, this, "backgrounds/global2.jpg", 0,
				0);

		mEngine.getTextureManager().loadTexture(mBackgroundTexture);

		// The title at (0,0) and the container frame at y 114 share one 512x512 texture, so those
		// offsets must not overlap.
		mTitleTexture = new Texture(512, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		mTitleTextureRegion = TextureRegionFactory.createFromAsset(
				this.mTitleTexture, this, "menu/grouptitle.png", 0, 0);
		mContainerTextureRegion = TextureRegionFactory.createFromAsset(
				this.mTitleTexture, this, "menu/container.png", 0, 114);
		mEngine.getTextureManager().loadTexture(mTitleTexture);

		FontFactory.setAssetBasePath("fonts/");
		mFontTexture = new Texture(512, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		// Font at size 72, antialiased, white; later texts scale it down (0.6 for labels, 0.7 for
		// popup texts).
		mFont = FontFactory.createFromAsset(this.mFontTexture, this,
                "FuguA.otf", 72, true, Color.WHITE);

		// Load everything
		mEngine.getTextureManager().loadTexture(mFontTexture);
		mEngine.getFontManager().loadFonts(mFont);
		mEngine.getTextureManager().loadTexture(mFontTexture);
	}

	/**
	 * Heavy loading, run from loadAndStart after the loading screen is visible. Groups must load
	 * before the icon texture is built, because icons are looked up by group id.
	 */
	public void loadResources2() {

		// Clears any earlier selection; a group is chosen again only when a container is tapped.
		mAppState.activeGroup = 0;
		mAppState.activeLevel = 0;

		// Load level groups
		LevelLoader groupLoader = new LevelLoader();
		groupLoader.setAssetBasePath("levels/");
		// The root element carries no data, but a loader is still registered so the element is
		// accepted.
		groupLoader.registerEntityLoader("Groups",
                new LevelLoader.IEntityLoader() {
                    @Override
                    public void onLoadEntity(final String pEntityName,
                                             final Attributes pEntityAttributes) {
                        // Do nothing, nothing to load
                    }
                });
		// ID, name and lock are required; the OrThrow helpers throw when one is missing.
		groupLoader.registerEntityLoader("Group",
            new LevelLoader.IEntityLoader() {
                @Override
                public void onLoadEntity(final String pEntityName, final Attributes pAttributes) {
                    final int id = SAXUtils.getIntAttributeOrThrow(pAttributes,"ID");
                    String name = SAXUtils.getAttributeOrThrow(pAttributes, "name");
                    final int lock = SAXUtils.getIntAttributeOrThrow(pAttributes, "lock");

                    mAppState.getPreferences();

                    LevelGroup group = new LevelGroup(id, name, lock);
                    // Progress for the group comes from saved state, not from the XML.
                    group.levelsDone = mAppState.groupLevelsDone(group.id);

                    // SparseArray keeps keys sorted, so groups are iterated in ID order, not file
                    // order; a repeated ID replaces the earlier group.
                    mGroups.put(id, group);
                }
            });

		// A read error is only logged, leaving mGroups empty or partly filled, and the row then
		// shows that many containers.
		try {
			groupLoader.loadLevelFromAsset(this, "groups.xml");
		} catch (final IOException e) {
			Log.d("MMA","levelgroupsmenu read groups "+e.getMessage());
		}

		// Textures
		TextureRegionFactory.setAssetBasePath("gfx/");
		// One 512x512 texture for menu pieces, locks, buttons, bubble and starfish; each region
		// has a fixed offset and they must not overlap.
		mTexture = new Texture(512, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);

		this.mGradientTextureRegion = TextureRegionFactory.createTiledFromAsset(
				this.mTexture, this, "menu/gradient.png", 0, 0, 1, 1);
		this.mGradientFrameTextureRegion = TextureRegionFactory
				.createTiledFromAsset(this.mTexture, this, "menu/gradientframe.png",
                        0, 341, 1, 1);

		// Locks
		this.mLockFacebookRegion = TextureRegionFactory.createTiledFromAsset(
				this.mTexture, this, "menu/lock_facebook.png", 57, 0, 1, 1);
		this.mLockMarketRegion = TextureRegionFactory.createTiledFromAsset(
				this.mTexture, this, "menu/lock_market.png", 105, 0, 1, 1);
		this.mLockGenericRegion = TextureRegionFactory.createTiledFromAsset(
				this.mTexture, this, "menu/lock_small.png", 153, 0, 1, 1);

		this.mButtonHelpTextureRegion = TextureRegionFactory
				.createTiledFromAsset(this.mTexture, this, "menu/button_help.png",
                        128, 276, 1, 1);
		this.mButtonExitTextureRegion = TextureRegionFactory
				.createTiledFromAsset(this.mTexture, this, "menu/button_exit.png",
                        192, 276, 1, 1);
		this.mBubbleTextureRegion = TextureRegionFactory.createTiledFromAsset(
				this.mTexture, this, "game/bubble.png", 256, 276, 1, 1);
		// Starfish image is two tiles side by side, used as animation frames.
		this.mStarfishTextureRegion = TextureRegionFactory.createTiledFromAsset(
				this.mTexture, this, "game/star.png", 321, 276, 2, 1);

		// Load images
		mEngine.getTextureManager().loadTexture(mTexture);

		// Icon asset names come from the group id with two digits, e.g. index 2 with id 7 loads
		// levels/group_07.png at x 256.
		mGroupsTexture = new Texture(1024, 128, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		for (int i=0; i<mGroups.size(); i++) {
			LevelGroup group = mGroups.valueAt(i);
			group.setTextureRegion(TextureRegionFactory.createFromAsset(mGroupsTexture, this, String.format("levels/group_%02d.png",group.id),i*128,0));
		}
		mEngine.getTextureManager().loadTexture(mGroupsTexture);

		this.mHelpTexture = new Texture(512, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);

		this.mHelpTextureRegion = TextureRegionFactory.createFromAsset(
				this.mHelpTexture, this, "menu/help.png", 0, 0);
		mEngine.getTextureManager().loadTexture(this.mHelpTexture);

		// Popup pieces share a 256x256 texture: Yes at (0,0), No at (128,0), background at (0,64).
		this.mMenuTexture = new Texture(256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		this.mMenuYesRegion = TextureRegionFactory.createFromAsset(
				this.mMenuTexture, this, "menu/button_yes.png", 0, 0);
		this.mMenuNoRegion = TextureRegionFactory.createFromAsset(
				this.mMenuTexture, this, "menu/button_no.png", 128, 0);
		this.mMenuBackgroundRegion = TextureRegionFactory.createFromAsset(
				this.mMenuTexture, this, "menu/menu_background.png", 0, 64);
		mEngine.getTextureManager().loadTexture(this.mMenuTexture);

		// SoundBank is initialized before any createSound call below.
		mSounds.initialize(this, mEngine);

		SoundFactory.setAssetBasePath("sfx/");

		// Made before the files are read, so the bubble generators get it even when a load fails.
		mBubbleSounds = new SoundArray(mSoundBubbles);
		// One failing file disables all sounds in mAppState; bubble slots not yet loaded stay
		// null.
		try {
			this.mClickSound = mSounds.createSound("click.ogg");
			mSoundBubbles[0] = mSounds.createSound("bubbles_01.ogg");
			mSoundBubbles[1] = mSounds.createSound("bubbles_02.ogg");
			mSoundBubbles[2] = mSounds.createSound("bubbles_03.ogg");

			mAmbientSounds = new Sound[4];
			mAmbientSounds[0] = mSounds.createSound("ambient-00-01.ogg");
			mAmbientSounds[1] = mSounds.createSound("ambient-00-02.ogg");
			mAmbientSounds[2] = mSounds.createSound("ambient-00-03.ogg");
			mAmbientSounds[3] = mSounds.createSound("ambient-00-04.ogg");

			mAmbientSoundsCommon = 4;
			mAmbientSoundsGroup = false;

		} catch (final IOException e) {
			// The failure is recorded in mAppState, not just in this activity.
			mAppState.disableSounds();
			Log.d("MMA","Sounds loading crashed, sounds disabled.");			
		}
	}

	/**
	 * Builds only the loading screen; the rest of the scene is attached later by loadScene2.
	 */
	@Override
	public Scene onLoadScene() {
		// ===== MAIN SCENE ========
		this.mMainScene = new Scene(1);
		mMainScene.setBackgroundEnabled(true);

		// Background
		final Sprite background = new Sprite(0, 0,
				this.mBackgroundTextureRegion);
		mMainScene.setBackground(new SpriteBackground(background));

		// Camera Scene
		mCameraScene = new CameraScene(1, mCamera);
		mCameraScene.setBackgroundEnabled(false);
		mMainScene.setChildScene(mCameraScene);

		// Title
		mTitle = new Sprite(0, 0, this.mTitleTextureRegion);
		// Scaled 1.5x from the top-left corner, then centred horizontally with the scaled width
		// and placed 32 px from the top.
		mTitle.setScaleCenter(0, 0);
		mTitle.setScale(1.5f);
		mTitle.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		mMainScene.attachChild(mTitle);
        mTitle.setPosition((1024.0f - mTitle.getWidthScaled()) / 2,
                           32);

		// Loading text
		mTxtLoadingShadow = new ChangeableText(0, 0, mFont, "Loading...");
		mTxtLoadingShadow.setScale(2.0f);
		mTxtLoadingShadow.setScaleCenter(0, 0);
		// Centred on (512, 320) using the scaled size, then shifted 5 px right and down to act as
		// the shadow.
		mTxtLoadingShadow.setPosition(512 - mTxtLoadingShadow.getWidthScaled()
				/ 2 + 5, 300 - mTxtLoadingShadow.getHeightScaled() / 2 + 5 + 20);
		mTxtLoadingShadow.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		mTxtLoadingShadow.setColor(0, 0, 0);
		mMainScene.attachChild(mTxtLoadingShadow);

		// The same text in white at the exact centre; it is attached after the shadow so it draws
		// on top.
		mTxtLoading = new ChangeableText(0, 0, mFont, "Loading...");
		mTxtLoading.setScale(2.0f);
		mTxtLoading.setScaleCenter(0, 0);
		mTxtLoading.setPosition(512 - mTxtLoading.getWidthScaled() / 2,
				300 - mTxtLoading.getHeightScaled() / 2 + 20);
		mTxtLoading.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		mMainScene.attachChild(mTxtLoading);

		return mMainScene;
	}

    /**
     * Scene elements
     */
	public void loadScene2() {

		// Physics
		this.mPhysicsWorld = new PhysicsWorld(new Vector2(0, 0), false);
		// The world has zero gravity, and contacts are reported to beginContact to pop bubbles
		// that hit starfish.
		this.mPhysicsWorld.setContactListener(this);

		// Wall fixture
		final FixtureDef wallFixtureDef = PhysicsFactory.createFixtureDef(0, 0.3f, 0.5f);
		wallFixtureDef.isSensor = false;

		// Walls
		final Shape ground = new Rectangle(-100, 600, 1224, 100);
		// Four 100-pixel-thick boxes just outside the 1024x600 view enclose it, e.g. the ground
		// spans y 600..700 and x -100..1124.
		final Shape roof = new Rectangle(-100, -100, 1224, 100);
		final Shape left = new Rectangle(-100, -100, 100, 800);
		final Shape right = new Rectangle(1024, -100, 100, 800);

        // Physics shapes for walls
		PhysicsFactory.createBoxBody(mPhysicsWorld, ground, BodyDef.BodyType.StaticBody, wallFixtureDef);
		PhysicsFactory.createBoxBody(mPhysicsWorld, roof, BodyDef.BodyType.StaticBody, wallFixtureDef);
		PhysicsFactory.createBoxBody(mPhysicsWorld, left, BodyDef.BodyType.StaticBody, wallFixtureDef);
		PhysicsFactory.createBoxBody(mPhysicsWorld, right, BodyDef.BodyType.StaticBody, wallFixtureDef);

		mMainScene.attachChild(ground);
		mMainScene.attachChild(roof);
		mMainScene.attachChild(left);
		mMainScene.attachChild(right);
		// Registering the world as an update handler steps the physics every frame.
		mMainScene.registerUpdateHandler(mPhysicsWorld);

		// Create new Layer for bubbles - which can be deleted with all of its
        // children
		mBubbleLayer = new Entity();
		mMainScene.attachChild(mBubbleLayer);

        // Bubble generators
		BubblesGenerator bubbleGenerator = new BubblesGenerator(150, 580, 330,
				15, 10, 15, 0.1f, 2.0f, 25.0f, 3.0f, 11.0f, true, 0.4f, 0.8f,
				mEngine, mBubbleLayer, mPhysicsWorld, mBubbleTextureRegion,
				null, mBubbleSounds.getNextSound());
		bubbleGenerator.start();
		// Keys are 1, 2, 3 because size()+1 is read before each put.
		mBubbleGenerators.put(mBubbleGenerators.size() + 1, bubbleGenerator);

		bubbleGenerator = new BubblesGenerator(512, 580, 0, 40, 10, 15, 0.1f,
				2.0f, 2.0f, 5.0f, 14.0f, true, 0.4f, 0.8f, mEngine,
				mBubbleLayer, mPhysicsWorld, mBubbleTextureRegion, null,
				mBubbleSounds.getNextSound());
		bubbleGenerator.start();
		mBubbleGenerators.put(mBubbleGenerators.size() + 1, bubbleGenerator);

		bubbleGenerator = new BubblesGenerator(870, 580, 15, 30, 10, 15, 0.1f,
				2.0f, 12.0f, 4.0f, 17.0f, true, 0.4f, 0.8f, mEngine,
				mBubbleLayer, mPhysicsWorld, mBubbleTextureRegion, null,
				mBubbleSounds.getNextSound());
		bubbleGenerator.start();
		mBubbleGenerators.put(mBubbleGenerators.size() + 1, bubbleGenerator);

		// Density 2, elasticity 0.5, friction 0.5 for the starfish.
		final FixtureDef starNormalFixture = PhysicsFactory.createFixtureDef(2, 0.5f, 0.5f);

		// Starfishes
		int starCount = 8;
		for (int i = 0; i < starCount; i++) {
			// Starts each starfish at a random x in 100..900 and y in 400..500, at a random scale
			// of 0.7..1.5 about its centre.
			final AnimatedSprite star = new AnimatedSprite(MathUtils.random(100,900), 
                    MathUtils.random(400,500), mStarfishTextureRegion);
			star.setScaleCenter(star.getWidth() / 2, star.getHeight() / 2);
			star.setRotationCenter(star.getWidth() / 2, star.getHeight() / 2);
			star.setScale(MathUtils.random(0.7f, 1.5f));

			Body starBody = PhysicsFactory.createCircleBody(mPhysicsWorld, star,
                    BodyDef.BodyType.DynamicBody, starNormalFixture, 38.4f);
			// OTHER user data is what beginContact uses to recognise a starfish.
			starBody.setUserData(new UData(Settings.UType.OTHER, 1));

			mMainScene.attachChild(star);
			// The connector copies body position and rotation onto the sprite each step.
			mPhysicsWorld.registerPhysicsConnector(new PhysicsConnector(star, starBody, true, true));
			starFish.put(starFish.size() + 1, star);

			// Random starting velocity in -5..5 on each axis; Box2D copies the values, so the
			// pooled vector can be recycled at once.
			Vector2 velocity = Vector2Pool.obtain(MathUtils.random(-5.0f, 5.0f), MathUtils.random(-5.0f, 5.0f));
			starBody.setLinearVelocity(velocity);
			Vector2Pool.recycle(velocity);
		}

		// Buttons
		mButtonHelp = new AnimatedSprite(0, 0, mButtonHelpTextureRegion);
		mButtonHelp.setScaleCenter(0, 0);
		mButtonHelp.setScale(1.5f);
		mMainScene.attachChild(mButtonHelp);
        // Help button sits in the bottom-right corner, 64 px from the right edge and 16 px from
        // the bottom, using its 1.5x scaled size.
        mButtonHelp.setPosition(1024 - mButtonHelp.getWidthScaled() - 64,
                600 - mButtonHelp.getHeightScaled() - 16);
		mMainScene.registerTouchArea(mButtonHelp);

		mButtonExit = new AnimatedSprite(0, 0, mButtonExitTextureRegion);
		mButtonExit.setScaleCenter(0, 0);
		mButtonExit.setScale(1.5f);
		mMainScene.attachChild(mButtonExit);
		// Exit button mirrors it at the bottom-left.
		mButtonExit.setPosition(64, 600 - mButtonExit.getHeightScaled() - 16);
		mMainScene.registerTouchArea(mButtonExit);

		// Help
		mHelp = new Sprite(128, 16, this.mHelpTextureRegion);
		mHelp.setVisible(false);
		mHelp.setScaleCenter(0, 0);
		mHelp.setScale(1.5f);
		mHelp.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		mMainScene.attachChild(mHelp);

		// Containers and titles
		int containersOffset = 0;
		// With fewer than 4 groups the row does not slide, so it is shifted right: 3 groups start
		// at x 97, 385 and 673.
		if (mGroups.size()<4) containersOffset = 65;
		for (int i = 0; i < mGroups.size(); i++) {
			LevelGroup group = mGroups.valueAt(i);
			ContainerHolder holder = new ContainerHolder();
			mMainScene.attachChild(holder);
			holder.setPosition(i * (CONTAINER_WIDTH + CONTAINER_SPACE)+containersOffset+CONTAINER_SPACE, CONTAINER_POSITION_Y);

            // Group container background
			Sprite container = new Sprite(0, 0, mContainerTextureRegion);
			container.setScaleCenter(0, 0);
			container.setScale(2.0f);
			container.setPosition(0, 0);
			holder.attachChild(container);
			// The container sprite is stored on the holder so help and menu code can unregister
			// and re-register it as the touch area.
			holder.container = container;

            // Group icon
			Sprite groupImg = new Sprite(0, 0, group.getTextureRegion());
			groupImg.setScaleCenter(0, 0);
			groupImg.setScale(1.2f);
			// Icon scaled 1.2x and placed at (54,58) inside the 2x-scaled container.
			groupImg.setPosition(54, 58);
			holder.attachChild(groupImg);            

            // Group label
			Text groupTxt = new Text(0, 0, mFont, group.name, HorizontalAlign.CENTER);
			groupTxt.setScaleCenter(0, 0);
			groupTxt.setScale(0.6f);
			holder.attachChild(groupTxt);
			// Label centred across the container's scaled width, 4 px from its top.
			groupTxt.setPosition((container.getWidthScaled() - groupTxt.getWidthScaled()) / 2, 4);

            // Determine locks
			if (group.lockType>0) {
				boolean locked = false;
				TiledTextureRegion lockRegion;

				if (group.lockType == 1)  { // facebook
					lockRegion = mLockFacebookRegion; 
					if (mAppState.isFacebookLiked()) locked = false; else locked = true;
				} else
					if (group.lockType == 2)  { // market
					lockRegion = mLockMarketRegion; 
					if (mAppState.isMarketRated()) locked = false; else locked = true;
				} else {
					lockRegion = mLockGenericRegion;
					// The generic lock counts as open once an ad failed to load or was clicked.
					if (mAppState.adsFailed == true || mAppState.adsClicked == true) locked = false; else locked = true;
				}

				AnimatedSprite lock = new AnimatedSprite(0, 0, lockRegion);
				lock.setScaleCenter(0, 0);
				lock.setPosition(184, 168);
				// The sprite exists even when unlocked so setLocks can show or hide it later.
				lock.setVisible(locked);
				holder.attachChild(lock);

				// Locks are grouped by type, so removeLocks(1) hides every Facebook lock at once;
				// keys inside each set start at 1.
				SparseArray<AnimatedSprite> lockSet = mLocks.get(new Integer(group.lockType));
				if (lockSet == null) {
					lockSet = new SparseArray<AnimatedSprite>();
					mLocks.put(new Integer(group.lockType), lockSet);
				}
				lockSet.put(lockSet.size()+1, lock);
			}

			mContainerHolders.put(group.id, holder);
			mContainers.put(group.id, holder.container);
			if (group.lockType  != 3) // direct not clickable but menu pops out
                mMainScene.registerTouchArea(holder.container);
		}

		// Repeating 0.05 s timer that applies the drag to mSlider and moves the holders.
		getEngine().registerUpdateHandler(new TimerHandler(0.05f, true,
                new ITimerCallback() {
            @Override
            public void onTimePassed(final TimerHandler pTimerHandler) {

				// mSlider is clamped to 0..1000 after each step.
				mSlider = mSlider + mSliderSlide;
				if (mSlider < 0) mSlider = 0;
				if (mSlider > 1000) mSlider = 1000;
				
				// mSliderSlide becomes nonzero only with 4 or more groups, when containersOffset
				// is 0, so the layout below matches loadScene2 at mSlider 1000.
				if (mSliderSlide != 0) {
					// Most negative row offset: with 5 containers it is 736 - 1152 - 32 = -448, so
					// at mSlider 0 the last container's left edge is at -448+1152+32 = 736 and its
					// right edge at 992.
					float max = (1024-(CONTAINER_WIDTH+CONTAINER_SPACE))-(CONTAINER_WIDTH+CONTAINER_SPACE)*(mContainers.size()-1)-CONTAINER_SPACE;
					// Maps mSlider linearly: 1000 gives offset 0, 500 gives -224 for five
					// containers.
					float start = (1.0f-mSlider/1000.0f)*max;
					for (int i=0; i<mContainerHolders.size(); i++) {
						float x = start+i*(CONTAINER_WIDTH+CONTAINER_SPACE)+CONTAINER_SPACE;
						ContainerHolder holder = mContainerHolders.valueAt(i);
						holder.setPosition(x,holder.getY());
					}
				}		
				// The slide decays by 0.7 each tick and stops below 1; a 20-unit drag moves
				// mSlider about 64 units over nine ticks.
				mSliderSlide = mSliderSlide*0.7f;
				if (Math.abs(mSliderSlide)<1.0f) mSliderSlide = 0;
		}
		}));

		// Menu
		mMenu = new Entity();
		mMenu.setVisible(false);

		mMenuBackground = new Sprite(0, 0, mMenuBackgroundRegion);
		mMenuBackground.setVisible(true);
		mMenuBackground.setScaleCenter(0, 0);
		// Background stretched 3x wide and 2.25x tall; the buttons and texts below are laid out
		// against its scaled size.
		mMenuBackground.setScale(3.0f, 2.25f);
		mMenuBackground.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		mMenu.attachChild(mMenuBackground);

		mMenuYes = new Sprite(0, 0, mMenuYesRegion);
		mMenuYes.setVisible(true);
		mMenuYes.setScaleCenter(0, 0);
		mMenuYes.setScale(1.2f);
		mMenu.attachChild(mMenuYes);

		mMenuNo = new Sprite(0, 0, mMenuNoRegion);
		mMenuNo.setVisible(true);
		mMenuNo.setScaleCenter(0, 0);
		mMenuNo.setScale(1.2f);
		mMenu.attachChild(mMenuNo);

		mMenuBackground.setPosition(0, 0);
		// Yes goes at the bottom-left and No at the bottom-right, 32 px in from the sides and 16
		// px up from the bottom.
		mMenuYes.setPosition(32,mMenuBackground.getHeightScaled()-mMenuYes.getHeightScaled()-16);
		mMenuNo.setPosition(mMenuBackground.getWidthScaled()-mMenuNo.getWidthScaled()-32,
				mMenuBackground.getHeightScaled()-mMenuNo.getHeightScaled()-16);

		mMenuTextAd = new Text(0,0,mFont,"abcdefghijklmnopqrstuvwxyz\nABCDEFGHIJKLMNOPQRSTUVWXYZ\n0123456789\nzawbycdseux", HorizontalAlign.CENTER);
		// Text for the ad-lock popup; that popup hides Yes, so only No is offered.
		mMenuTextAd = new Text(0,0,mFont,"Coming soon in the next update.", HorizontalAlign.CENTER);
		mMenuTextAd.setScaleCenter(0,0);
		mMenuTextAd.setScale(0.7f);
		mMenuTextAd.setVisible(false);
		mMenu.attachChild(mMenuTextAd);

		mMenuTextFacebook = new Text(0,0,mFont,"To unlock this set of levels, please\n\"Like\" our game on the Facebook.\n\nOpen Facebook?", HorizontalAlign.CENTER);
		mMenuTextFacebook.setScaleCenter(0,0);
		mMenuTextFacebook.setScale(0.7f);
		mMenuTextFacebook.setVisible(false);
		mMenu.attachChild(mMenuTextFacebook);

		mMenuTextMarket = new Text(0,0,mFont,"To unlock this set of levels, please\nrate this game on the Android Market.\nThank you!\nOpen Android Market?", HorizontalAlign.CENTER);
		mMenuTextMarket.setScaleCenter(0,0);
		mMenuTextMarket.setScale(0.7f);
		mMenuTextMarket.setVisible(false);
		mMenu.attachChild(mMenuTextMarket);

		mMenuTextAd.setPosition((mMenuBackground.getWidthScaled()-mMenuTextAd.getWidthScaled())/2,16);
		mMenuTextFacebook.setPosition((mMenuBackground.getWidthScaled()-mMenuTextFacebook.getWidthScaled())/2,16);
		mMenuTextMarket.setPosition((mMenuBackground.getWidthScaled()-mMenuTextMarket.getWidthScaled())/2,16);

        // Popup centred horizontally at y 192; it is attached after the containers, so it draws
        // above them.
        mMenu.setPosition((1024.0f - mMenuBackground.getWidthScaled()) / 2, 192);

		mMainScene.attachChild(mMenu);
		// Listeners are set only now, so touches during loading reach neither handler.
		mMainScene.setOnSceneTouchListener(this);
		mMainScene.setOnAreaTouchListener(this);
	}

	/**
	 * Starts the real loading after a one-shot 0.1 s delay, so the loading screen is drawn before
	 * the heavy work blocks.
	 */
	@Override
	public void onLoadComplete() {

        // Delay loading to allow the visualization
        TimerHandler timeHandler = new TimerHandler(0.1f, false,
                new ITimerCallback() {
                    @Override
                    public void onTimePassed(final TimerHandler pTimerHandler) {
                        loadAndStart();
                    }
                });

        mEngine.registerUpdateHandler(timeHandler);
	}

	public void loadAndStart() {
		// Resources come first because loadScene2 uses their regions, groups and sounds.
		loadResources2();
		loadScene2();

        // Loading is finished, so both the text and its shadow are hidden.
        mTxtLoading.setVisible(false);
        mTxtLoadingShadow.setVisible(false);

		mEngine.enableVibrator(this);
	}

	/**
	 * Acts only on finger-up and then consumes the event. Buttons, help panel and popup buttons
	 * are checked by identity before falling through to containers.
	 */
	@Override
	public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
			final Scene.ITouchArea pTouchArea, final float pTouchAreaLocalX,
			final float pTouchAreaLocalY) {
		if (pSceneTouchEvent.isActionUp()) {
			boolean playSound = false;

			if (pTouchArea == mButtonExit) {
				playSound = true;
				// Closes help and menu and stops sounds before switching to the main menu and
				// finishing this activity.
				switchHelpOff();
				switchMenuOff();
				mSounds.stopAll();
				startActivity(new Intent(this, MainMenu.class));
				finish();
			} else if (pTouchArea == mButtonHelp) {
				playSound = true;
				switchMenuOff();
				// Toggles help; an open popup is closed first so both are never shown together.
				switchHelp();

			} else if (pTouchArea == mHelp) {
				playSound = true;
				switchHelpOff();

			} else if (pTouchArea == mMenuNo) {
				playSound = true;
				switchMenuOff();

			} else if (pTouchArea == mMenuYes) {
				playSound = true;

				// The unlock is stored and the lock sprites hidden as soon as Yes is pressed,
				// before the page opens. Ad popups (type 3) have no Yes action.
				if (mMenuType == 1) {
					mSounds.stopAll();
					this.removeLocks(1);
					mAppState.setFacebookLiked();
					String url = "http://m.facebook.com/examplegame";
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				} else
					if (mMenuType == 2) {
						mSounds.stopAll();
						this.removeLocks(2);
						mAppState.setMarketRated();
						String url = "market://details?id=com.dranolia.dranolia";
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						startActivity(i);
					}
				// Closing the popup also resets mMenuType to 0.
				switchMenuOff();

			} else {
				
				
				// A tap within 200 ms of the last drag move is dropped, e.g. a release 150 ms
				// after sliding does nothing.
				if (System.currentTimeMillis()-mSliderLastMoved>SLIDER_TOUCHTIMEOUT) {
					playSound = true;
					// By now the area can only be a container; indexOfValue compares by reference
					// and returns -1 if nothing matches.
					int idx = mContainers.indexOfValue((Sprite) pTouchArea);
					if (idx >= 0) {
						// Same index as in mContainers, because both arrays hold the same group
						// ids.
						LevelGroup group = mGroups.valueAt(idx);
	
						// Check locks status
						boolean locked = false;
	
						// Each check applies only to its own lock type; a locked group opens the
						// matching popup instead of the group.
						if (group.lockType==3 && mAppState.adsFailed == false && mAppState.adsClicked == false) {
							locked = true;
							switchMenuOff();
							switchAdMenuOn();
						}
	
						if (group.lockType==2 && mAppState.isMarketRated() == false) {
							locked = true;
							switchMenuOff();
							switchMarketMenuOn();
						}
	
						if (group.lockType==1 && mAppState.isFacebookLiked() == false) {
							locked = true;
							switchMenuOff();
							switchFacebookMenuOn();
						}
	
						// An open group becomes the active one, starting at level 1, and
						// LevelsMenu replaces this activity.
						if (!locked) {
							mAppState.activeGroup = group.id;
							mAppState.activeLevel = 1;
							mSounds.stopAll();
							startActivity(new Intent(this, LevelsMenu.class));
							finish();
						}
	
					}
				}
			}

			// The click plays for every handled tap, including taps on locked groups.
			if (playSound)
				playSound(mClickSound);

			// Every finger-up is reported as handled, even when no branch matched.
			return true;
		}
		return false;
	}

	@Override
	public boolean onSceneTouchEvent(final Scene pScene,
			final TouchEvent pSceneTouchEvent) {
		// The down position is recorded and moves are consumed. Any other action is left to other
		// handlers. A move sets the slide speed from the drag since the last event, but only for
		// rows of 4 or more groups, which don't fit the screen.
		if (pSceneTouchEvent.isActionDown()){
			// A new touch resets the reference point, so the first move measures from where the
			// finger went down.
			mSliderStart = pSceneTouchEvent.getX();
		} else
			if (!pSceneTouchEvent.isActionMove())
				return false;
			else if (mGroups.size() >= 4) {
				// The slide is overwritten, not added to: moving from x 300 to 320 sets it to 20,
				// and only the latest move before a timer tick counts.
				mSliderSlide = pSceneTouchEvent.getX() - mSliderStart;
				mSliderStart = pSceneTouchEvent.getX();
				// Recorded so onAreaTouched can ignore the tap that ends this drag.
				mSliderLastMoved = System.currentTimeMillis();
			}
		// Down and move events are consumed even when the row is too short to slide.
		return true;
	}

	/**
	 * Back closes the popup first, then help, and only then returns to the main menu.
	 */
	@Override
	public boolean onKeyUp(final int pKeyCode, final KeyEvent pEvent) {
		if (pKeyCode == KeyEvent.KEYCODE_BACK
				&& pEvent.getAction() == KeyEvent.ACTION_UP) {
			if (mIsMenuVisible) 
				switchMenuOff();
			else
				if (mIsHelpVisible)
					switchHelpOff();
				else
				{
					mSounds.stopAll();
					startActivity(new Intent(this, MainMenu.class));
					finish();
				}
			return true;
		} else
			return super.onKeyUp(pKeyCode, pEvent);
	}

	/**
	 * The title is shown even when help was already hidden.
	 */
	private void switchHelpOff() {
		if (mIsHelpVisible) {
			mHelp.setVisible(false);
			mMainScene.unregisterTouchArea(mHelp);
			mIsHelpVisible = false;
			// Containers are shown again and each one re-registered as a touch area.
			for (int i = 0; i < mContainerHolders.size(); i++) {
				ContainerHolder holder = mContainerHolders.valueAt(i);
				holder.setVisible(true);
				mMainScene.registerTouchArea(holder.container);
			}
		}
		mTitle.setVisible(true);
	}

	/**
	 * Hides containers and unregisters them so taps cannot reach them through the help panel.
	 */
	private void switchHelpOn() {
		if (!mIsHelpVisible) {
			mHelp.setVisible(true);
			mMainScene.registerTouchArea(mHelp);
			mIsHelpVisible = true;
			for (int i = 0; i < mContainerHolders.size(); i++) {
				ContainerHolder holder = mContainerHolders.valueAt(i);
				holder.setVisible(false);
				mMainScene.unregisterTouchArea(holder.container);
			}
		}
		mTitle.setVisible(false);
	}

	/**
	 * Flips between the two states using mIsHelpVisible.
	 */
	private void switchHelp() {
		if (mIsHelpVisible)
			switchHelpOff();
		else
			switchHelpOn();
	}

	/**
	 * Shows the ad text and hides Yes before opening the popup; mMenuType is set afterwards
	 * because switchMenuOn leaves it alone.
	 */
	private void switchAdMenuOn() {
		mMenuTextAd.setVisible(true);
		mMenuYes.setVisible(false);
		switchMenuOn();
		mMenuType = 3;
	}

	/**
	 * Callers close any open popup first, so only this text is visible; mMenuType 1 tells the Yes
	 * branch to unlock Facebook groups.
	 */
	private void switchFacebookMenuOn() {
		mMenuTextFacebook.setVisible(true);
		switchMenuOn();
		mMenuType = 1;
	}

	/**
	 * Same as the Facebook popup, with mMenuType 2 for market-locked groups.
	 */
	private void switchMarketMenuOn() {
		mMenuTextMarket.setVisible(true);
		switchMenuOn();
		mMenuType = 2;
	}

	/**
	 * Resets everything the popups change: type, Yes visibility, all three texts, and the
	 * container touch areas.
	 */
	private void switchMenuOff() {
		if (mIsMenuVisible) {
			mMenuType = 0;
			mMenu.setVisible(false);
			mMenuYes.setVisible(true);
			mMainScene.unregisterTouchArea(mMenuYes);
			mMainScene.unregisterTouchArea(mMenuNo);
			mMenuTextAd.setVisible(false);
			mMenuTextFacebook.setVisible(false);
			mMenuTextMarket.setVisible(false);
			mIsMenuVisible = false;
			for (int i = 0; i < mContainerHolders.size(); i++) {
				ContainerHolder holder = mContainerHolders.valueAt(i);
				holder.setVisible(true);
				mMainScene.registerTouchArea(holder.container);
			}
		}
	}

	/**
	 * Does nothing when the popup is already visible, so touch areas are never registered twice.
	 */
	private void switchMenuOn() {
		if (!mIsMenuVisible) {
			mMenu.setVisible(true);
			mMainScene.registerTouchArea(mMenuYes);
			mMainScene.registerTouchArea(mMenuNo);
			mIsMenuVisible = true;
			for (int i = 0; i < mContainerHolders.size(); i++) {
				ContainerHolder holder = mContainerHolders.valueAt(i);
				holder.setVisible(false);
				mMainScene.unregisterTouchArea(holder.container);
			}
		}
	}

	/**
	 * Classifies both bodies by user data: a UData of type BUBBLE or OTHER, or a Body, which marks
	 * a wall. Only a bubble touching an OTHER body (a starfish) is acted on.
	 */
	@Override
	public void beginContact(Contact pContact) {
		final Fixture fixture1 = pContact.getFixtureA();
		final Body body1 = fixture1.getBody();
		final Object userData1 = body1.getUserData();
		final Fixture fixture2 = pContact.getFixtureB();
		final Body body2 = fixture2.getBody();
		final Object userData2 = body2.getUserData();

		boolean b1IsBubble = (userData1 != null && !(userData1 instanceof Body) && ((UData) userData1).mType == Settings.UType.BUBBLE);
		boolean b2IsBubble = (userData2 != null && !(userData2 instanceof Body) && ((UData) userData2).mType == Settings.UType.BUBBLE);
		boolean isBubble = (b1IsBubble || b2IsBubble);

		boolean b1IsOther = (userData1 != null && !(userData1 instanceof Body) && ((UData) userData1).mType == Settings.UType.OTHER);
		boolean b2IsOther = (userData2 != null && !(userData2 instanceof Body) && ((UData) userData2).mType == Settings.UType.OTHER);
		boolean isOther = (b1IsOther || b2IsOther);

		boolean b1IsWall = (userData1 != null && userData1 instanceof Body);
		boolean b2IsWall = (userData2 != null && userData2 instanceof Body);

		if (isBubble && isOther) {
			// Remove bubble
			final Bubble bubbleToRemove = b1IsBubble ? (Bubble) ((UData) userData1).mShape
					: (Bubble) ((UData) userData2).mShape;

			// Removal is posted to the update thread instead of happening inside the Box2D
			// callback, where the world is in the middle of a step.
			runOnUpdateThread(new Runnable() {
				@Override
				public void run() {
					// Any failure while removing is logged and ignored.
					try {
						bubbleToRemove.markForRemoval();
					} catch (Exception e) {
						Log.d("MMA","bubbles "+e.getMessage());
					}
				}
			});
		}
	}

	/**
	 * Required by ContactListener; only beginContact does anything here.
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

	/**
	 * All playback goes through SoundBank.
	 */
	private void playSound(final Sound pSound) {
		mSounds.play(pSound);
	}

	/**
	 * Stops sounds and the engine when the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		mSounds.stopAll();
		mEngine.stop();
		onGamePaused();
	}

	@Override
	public void onGamePaused() {
		super.onGamePaused();
	}

	@Override
	public void onGameResumed() {
		// The engine is restarted here, matching mEngine.stop() in onPause.
		super.onGameResumed();
		mEngine.start();
	}

	// ===========================================================
	// Methods
	// ===========================================================

	public void removeLocks(int lockType) {
		// Hides every lock sprite of the type; called when the matching unlock is accepted.
		this.setLocks(lockType,false);
	}

	public void showLocks(int lockType) {
		// The opposite of removeLocks, making every lock of the type visible again.
		this.setLocks(lockType,true);
	}

	/**
	 * Does nothing for a type that has no locked container, since no set was created for it.
	 */
	public void setLocks(int lockType, boolean status) {
		SparseArray<AnimatedSprite> lockSet = mLocks.get(new Integer(lockType));
		if (lockSet!=null) {
			for (int i=0; i<lockSet.size(); i++) {
				AnimatedSprite lock = lockSet.valueAt(i);
				lock.setVisible(status);
			}
		}
	}

    /**
     * Builds the content view itself so a banner ad can sit above the render surface in one
     * RelativeLayout.
     */
    @Override
	protected void onSetContentView() {
        // While adsFailed is true, ad-locked groups count as unlocked; it is cleared only after
        // the ad request is issued below.
        mAppState.adsFailed = true;

        /* Setup the Engine and its EngineOptions to create a SurfaceView on
           which AndEngine draws. */
        mRenderSurfaceView = new RenderSurfaceView(this);
        // The surface draws whatever the engine renders.
        mRenderSurfaceView.setRenderer(mEngine);

        /* Setup the LayoutParams to properly position the contents of the
           Activity, later on. */
        RelativeLayout.LayoutParams surfaceViewLayoutParams = new RelativeLayout.LayoutParams(
                super.createSurfaceViewLayoutParams());

        /* Setup AdView and the corresponding LayoutParams. */
        AdView mAdView = new AdView(this);
        mAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mAdView.setAdSize(AdSize.BANNER);

        RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(
                 RelativeLayout.LayoutParams.MATCH_PARENT,
                 RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Banner is pinned to the bottom with 26 px bottom and 30 px right margins.
        adViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adViewLayoutParams.bottomMargin = 26;
        adViewLayoutParams.rightMargin = 30;

        /* Create the layout and set it as contentView. */
        RelativeLayout mRelativeLayout = new RelativeLayout(this);
        mRelativeLayout.addView(mRenderSurfaceView, surfaceViewLayoutParams);
        // Added after the surface, so the banner is drawn on top of the game view.
        mRelativeLayout.addView(mAdView, adViewLayoutParams);
        RelativeLayout.LayoutParams relativeLayoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        setContentView(mRelativeLayout, relativeLayoutParams);

        /* Initiate a generic request for loading it into the AdView. */
        AdRequest.Builder builder = new AdRequest.Builder();
        mAdView.setVisibility(View.VISIBLE);
        // loadAd returns before the ad arrives; adsFailed is cleared once the request has been
        // issued.
        mAdView.loadAd(builder.build());
        
        mAppState.adsFailed = false;
    }
}
