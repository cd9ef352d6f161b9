/*
 * Emits pooled physics bubbles from a point in a set direction, in bursts, with a looping sound.
 * start can build a static sensor sprite as the emitter and move the emission point to its centre;
 * it then begins emission after mStart seconds or at once, and registers a 0.1 s update timer.
 * While mIsGenerating is set, a timer fires every mFrequency seconds and takes a bubble from the
 * pool, which launches it with randomized speed and direction. update runs the burst clock,
 * switching generation and sound off after mDuration and back on after mPause when mRepeat is set,
 * and recycles bubbles that are marked or expired.
 */
package com.dranolia.dranolia;

import android.util.SparseArray;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.extension.physics.box2d.PhysicsConnector;
import org.anddev.andengine.extension.physics.box2d.PhysicsFactory;
import org.anddev.andengine.extension.physics.box2d.PhysicsWorld;
import org.anddev.andengine.extension.physics.box2d.util.Vector2Pool;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.MathUtils;
import org.anddev.andengine.util.pool.GenericPool;

public class BubblesGenerator {

    /**
     * Every bubble ever allocated, keyed by its bubbleID; recycled bubbles stay here flagged
     * isRemoved.
     */
    private SparseArray<Bubble> bubbles = new SparseArray<Bubble>();
    
    private BubblePool mBubblePool;
    
    private static final float UPDATE_FREQUENCY = 0.1f;
    
    /**
     * Source of bubbleIDs; incremented before use, so the first ID is 1.
     */
    private int mBubbleCounter = 0;
    /**
     * Seconds into the current burst or pause, advanced in 0.1 s steps by update.
     */
    private float mTimeElapsed = 0;
    private boolean mIsGenerating = false;
    /**
     * Stays false until startBubbles runs, so the burst clock does not count the start delay.
     */
    private boolean mStartDelayFinished = false;
    /**
     * mIsSoundInitialized records whether play has been called; mIsSoundPaused records whether the
     * looping sound is currently paused.
     */
    private boolean mIsSoundInitialized = false;
    private boolean mIsSoundPaused = false;
    
    private ApplicationState mAppState;    
    
    protected Engine mEngine;
    protected Entity mScene;
    protected PhysicsWorld mPhysicsWorld;
    private TiledTextureRegion mBubbleTextureRegion;
    private TiledTextureRegion mBubblerTextureRegion;
    private Sound mSound;
    
    private float mFrequency;
    private float mX;
    private float mY;
    private float mRotation;
    private float mAccuracy;
    private float mSpeedLow;
    private float mSpeedHigh;
    private float mTimeout;
    /**
     * mStart is the delay before the first burst; mDuration and mPause are the burst and gap
     * lengths, all in seconds.
     */
    private float mStart;
    private float mDuration;
    private float mPause;
    private boolean mRepeat;
    private float mScaleFrom;
    private float mScaleTo;
    
    public BubblesGenerator(float pX, float pY, float pRotation, float pAccuracy, float pSpeedLow, float pSpeedHigh, float pFrequency, float pTimeout, float pStart, float pDuration, float pPause, boolean pRepeat, float pScaleFrom, float pScaleTo, Engine pEngine, Entity pScene, PhysicsWorld pPhysicsWorld, TiledTextureRegion pBubbleTextureRegion, TiledTextureRegion pBubblerTextureRegion, Sound pSound)  {
        mEngine = pEngine;
        mScene = pScene;
        mPhysicsWorld = pPhysicsWorld;
        mBubbleTextureRegion = pBubbleTextureRegion;
        mBubblerTextureRegion = pBubblerTextureRegion; 
        mSound = pSound;
        mFrequency = pFrequency;
        mX = pX;
        mY = pY;
        mRotation = pRotation;
        mAccuracy = pAccuracy;
        mSpeedLow = pSpeedLow;
        mSpeedHigh = pSpeedHigh;
        mTimeout = pTimeout;
        mStart = pStart;
        mDuration = pDuration;
        mPause = pPause;
        mRepeat = pRepeat;
        mScaleFrom = pScaleFrom;
        mScaleTo = pScaleTo;
    }
    
    
    
    public void start() {
        // The pool is created here, so createBubble must not be called before start.
        mBubblePool = new BubblePool(this, 20, 5);
        
        mAppState = ApplicationState.getInstance();        
        
        // The emitter sprite is optional; without its region bubbles leave from (mX, mY) as given.
        if (mBubblerTextureRegion != null) {
            // create bubbler
            AnimatedSprite bubbler = new AnimatedSprite(mX, mY, mBubblerTextureRegion);
            bubbler.setScaleCenter(bubbler.getWidth() / 2f, bubbler.getHeight() / 2f);
            bubbler.setRotationCenter(bubbler.getWidth() / 2f, bubbler.getHeight() / 2f);
            bubbler.setScale(1);

            FixtureDef FIXTURE_DEF = PhysicsFactory.createFixtureDef(2, 0.3f, 0.1f);
            // A sensor reports contacts but does not push other bodies, so bubbles pass through
            // the emitter.
            FIXTURE_DEF.isSensor=true;

            // create the new body, and register it to the physicsworld
            Body body = PhysicsFactory.createCircleBody(mPhysicsWorld, bubbler, BodyDef.BodyType.StaticBody, FIXTURE_DEF);
            body.setUserData(new UData(Settings.UType.WALL, 1));
            // mRotation is in degrees; multiplying by 3.14 / 180 gives radians for Box2D.
            body.setTransform(body.getWorldCenter(), (float)3.14 * mRotation / 180f);
            mScene.attachChild(bubbler);
            mPhysicsWorld.registerPhysicsConnector(new PhysicsConnector(bubbler, body, true, true));

            // bubbles start from the center of the bubbler
            mX += bubbler.getWidthScaled() / 2;
            // The shift uses the emitter's scaled size, which equals its real size at scale 1, so
            // a 64 px wide emitter moves mX by 32.
            mY += bubbler.getHeightScaled() / 2;
        }

        // mStart of 0 or less starts emission at once; otherwise a one-shot timer delays it.
        if (mStart > 0) {        
            TimerHandler startHandler = new TimerHandler(mStart, false, new ITimerCallback() {
                @Override
                public void onTimePassed(TimerHandler pTimerHandler) {
                    startBubbles();
                }
            });        
            mEngine.registerUpdateHandler(startHandler);
            mAppState.gameUpdateHandlers.addHandler(startHandler);
        }
        else {
            startBubbles();
        }

        // The update timer runs from start on, even during the start delay, so expiry and removal
        // keep working.
        final TimerHandler updateHandler = new TimerHandler(UPDATE_FREQUENCY, true, new ITimerCallback() {
            @Override
            public void onTimePassed(TimerHandler pTimerHandler) {
                update();
            }
        });
        mEngine.registerUpdateHandler(updateHandler);
        mAppState.gameUpdateHandlers.addHandler(updateHandler);
        
    }

    public void startBubbles() {
        // startBubbles does the sound, the state reset and the first bubble at once, so emission
        // begins on the call rather than one mFrequency later.
        playSound();
        
        mStartDelayFinished = true;        
        mIsGenerating = true;
        mTimeElapsed = 0;
        
        // create the first bubble
        createBubble();
        
        // This timer keeps firing for the life of the level; gaps between bursts come from
        // mIsGenerating being switched off, not from stopping the timer.
        TimerHandler handler = new TimerHandler(mFrequency, true, new ITimerCallback() {
            @Override
            public void onTimePassed(TimerHandler pTimerHandler) {
                if (mIsGenerating)
                    createBubble();
            }
        });        
        mEngine.registerUpdateHandler(handler);
        mAppState.gameUpdateHandlers.addHandler(handler);
    }    
    
    
    public void createBubble() {
        // obtainPoolItem runs onHandleObtainItem, which shows the bubble, activates its body and
        // initializes it before returning.
        final Bubble bubble = mBubblePool.obtainPoolItem();
        initializeBubble(bubble);
    }
    
    private void initializeBubble(Bubble pBubble) {
        
        pBubble.isRemoved = false;
        pBubble.toBeRemoved = false;
        pBubble.mCreatedAt = System.currentTimeMillis();
        pBubble.createdAtPauseID = mAppState.getPauseID();
        
        // Offsets by half the scaled size; bubble scale is fixed at allocation, so the offset
        // varies per bubble.
        float x = mX + (pBubble.getWidthScaled() / 2);
        float y = mY + (pBubble.getHeightScaled() / 2);
        
        // pixels to meters
        final Vector2 position = Vector2Pool.obtain(x / 32f, y / 32f);
        pBubble.getBody().setTransform(position, 0);
        Vector2Pool.recycle(position);
        
        float speed = 0;
        float rotation = 0;
        
        // default rotation is upright
        if (mSpeedHigh != mSpeedLow) {
            // Speeds are negated because screen y grows downward. With mSpeedLow 2 and mSpeedHigh
            // 4, speed is drawn from [-4, -2]; equal bounds give exactly -mSpeedLow.
            speed = MathUtils.random(-mSpeedHigh, -mSpeedLow);
        }
        else {
            speed = -mSpeedLow;
        }
        
        // alter accuracy
        rotation = mRotation;
        // mAccuracy is the full spread in degrees: 20 spreads shots up to 10 degrees either side
        // of mRotation.
        if (mAccuracy > 0) {
            rotation += MathUtils.random(-mAccuracy / 2, mAccuracy / 2);
        }
        
        // 0.017453292 is the degrees-to-radians factor.
        float cos = (float)Math.cos((0.017453292f * rotation));
        float sin = (float)Math.sin((0.017453292f * rotation));

        // adjust the speed with the firerotation
        float velX = -(speed * sin);
        float velY = speed * cos;        
        
        final Vector2 initialVelocity = Vector2Pool.obtain(velX, velY);
        pBubble.getBody().setLinearVelocity(initialVelocity);
        Vector2Pool.recycle(initialVelocity);        

        // Expiry counts from the mCreatedAt stamped above.
        pBubble.setTimeout(mTimeout); 
    
    }
    
    public void update() {

        // Burst clock: it does nothing until the start delay has ended.
        if (mStartDelayFinished) {
            mTimeElapsed += UPDATE_FREQUENCY;
            // With mDuration 3 and mPause 2, generation and sound stop once about 3 s have passed
            // and resume about 2 s later if mRepeat is set; without mRepeat they stay off. The
            // clock resets on each switch, and with mPause 0 a stopped burst restarts in the same
            // tick.
            if (mIsGenerating && mTimeElapsed >= mDuration) {
                mTimeElapsed = 0;
                mIsGenerating = false;
                stopSound();
            }
            
            if (mRepeat && !mIsGenerating && mTimeElapsed >= mPause) {
                mTimeElapsed = 0;
                mIsGenerating = true;
                playSound();
            }
            
        }
        
        mEngine.runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                
                for (int i=0;i < bubbles.size();i++) {
                    // keyAt followed by get is the same as valueAt here; setting isRemoved before
                    // recycling keeps a bubble from being recycled twice.
                    final Bubble bubble = bubbles.get(bubbles.keyAt(i));
                    
                    if (!bubble.isRemoved && (bubble.toBeRemoved || bubble.isExpired())) {
                        bubble.isRemoved = true;
                        mBubblePool.recyclePoolItem(bubble);
                    }
                }

            }
        });           
        
    }
        
    /**
     * Recycled bubbles stay attached to the scene with their body; they are hidden, skipped by
     * updates and have an inactive body, and obtaining reverses all three.
     */
    private class BubblePool extends GenericPool<Bubble> {

        private BubblesGenerator mGenerator;
        
        public BubblePool(BubblesGenerator pGenerator, int pInitialSize, int pGrowth) {
            super(pInitialSize, pGrowth);
            mGenerator = pGenerator;
        }

        public BubblePool() {
        }

        public BubblePool(int pInitialSize, int pGrowth) {
            super(pInitialSize, pGrowth);
        }

        @Override
        protected Bubble onAllocatePoolItem() {
            
            // Density 1, elasticity 0.3, friction 0.5.
            final FixtureDef FIXTURE_DEF = PhysicsFactory.createFixtureDef(1, 0.3f, 0.5f);

            mBubbleCounter++;
            // Built at (0, 0); the position is set just below and again on each launch.
            final Bubble bubble = new Bubble(mGenerator, mBubbleCounter, 0, 0, mBubbleTextureRegion);
            
            // GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA
            bubble.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            // Standard alpha blending at half opacity makes bubbles see-through.
            bubble.setAlpha(0.5f);            

            bubble.setScaleCenter(bubble.getWidth() / 2, bubble.getHeight() / 2);
            bubble.setRotationCenter(bubble.getWidth() / 2, bubble.getHeight() / 2);
            bubble.setPosition(mX, mY);
            // Scale is drawn once per allocated bubble from [mScaleFrom, mScaleTo] and kept across
            // reuse; the circle body is created after this scaling.
            bubble.setScale(MathUtils.random(mScaleFrom, mScaleTo));

            // create the new body, and register it to the physicsworld
            Body body = PhysicsFactory.createCircleBody(mPhysicsWorld, bubble, BodyDef.BodyType.DynamicBody, FIXTURE_DEF);
            body.setUserData(new UData(Settings.UType.BUBBLE, bubble));

            bubble.setBody(body);

            // New bubbles start in the recycled state, so the pool can hand them out like any
            // returned one.
            bubble.isRemoved = true;
            bubble.setVisible(false);
            bubble.setIgnoreUpdate(true);
            body.setActive(false);
            
            mScene.attachChild(bubble);
            mPhysicsWorld.registerPhysicsConnector(new PhysicsConnector(bubble, body, true, true));
            // Registered by ID so the sweep in update sees every allocated bubble.
            bubbles.put(bubble.bubbleID, bubble);

            return bubble;
        }

        @Override
        protected void onHandleObtainItem(Bubble pBubble) {
            pBubble.setVisible(true);
            pBubble.setIgnoreUpdate(false);
            pBubble.getBody().setActive(true);
            initializeBubble(pBubble);
        }

        @Override
        protected void onHandleRecycleItem(Bubble pBubble) {
            pBubble.setVisible(false);
            pBubble.setIgnoreUpdate(true);
            pBubble.getBody().setActive(false);
        }
    }    

    
    
    private void playSound() {
        // With sound disabled nothing happens and the sound stays uninitialized, so a later call
        // can still start it.
        if (mSound != null && mAppState.isSoundEnabled()) {
            if (!mIsSoundInitialized) {
                // The first call starts looping playback; later calls only resume a paused sound.
                mSound.setLooping(true);
                mSound.play();
                mIsSoundInitialized = true;
                mIsSoundPaused = false;
            }
            else {
                if (mIsSoundPaused) {
                    mSound.resume();
                    mIsSoundPaused = false;
                }
            }
        }
    }
    
    private void stopSound() {
        // Pausing does not depend on the sound setting; the paused flag keeps pause from being
        // called twice in a row.
        if (mSound != null && !mIsSoundPaused) {
            mSound.pause();
            mIsSoundPaused = true;
        }
    }
    
}
