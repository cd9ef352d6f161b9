/*
 * Spawns and drives a population of Breeder sprites, each backed by a Box2D body, from a set of
 * start positions. Callers add positions with addPosition and then call start. start spawns one
 * breeder per position and registers two repeating timers: update runs every 0.1 s to recycle
 * breeders, rebuild bodies and breed, and updateFrames runs every 0.05 s for animation, both as
 * batches on the engine's update thread. Breeders come from an inner GenericPool whose allocator
 * builds the sprite, body and connector through reflection and appends each new breeder to
 * mBreeders, the list both loops walk. Recycled breeders stay in that list, flagged by isRemoved.
 */
package com.dranolia.dranolia;

import android.util.Log;
import android.util.SparseArray;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;

import java.lang.reflect.Constructor;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.extension.physics.box2d.PhysicsConnector;
import org.anddev.andengine.extension.physics.box2d.PhysicsWorld;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.pool.GenericPool;

public class BreederGenerator {

    /**
     * Every breeder ever allocated, keyed 0, 1, 2... in allocation order; recycled breeders are
     * only flagged and never taken out, so loops must test isRemoved.
     */
    private SparseArray<Breeder> mBreeders = new SparseArray<Breeder>();
    private BreederPool mBreederPool = new BreederPool();
    /**
     * Spawn points keyed by insertion index; read only once, by start.
     */
    private SparseArray<Position> mPositions = new SparseArray<Position>();

    /**
     * Seconds between update calls; the frame timer below ticks twice as often, at 0.05 s.
     */
    private static final float UPDATE_FREQUENCY = 0.1f;
    private static final float UPDATE_FREQUENCY_FRAMES = 0.05f;
    
    private Class<Breeder> mClass;
    private TiledTextureRegion mTextureRegion;
    private float mScaleStart,
          mScaleMax,
            mScaleSpeed,
            mScaleIncrement;
    private int mStartLayingEggs,
            mEggCount, 
            mEggDelay;
    private boolean mDieAfterLaying;
    private int mEggHatchStart;    
            
    private float mAlpha;
    private Entity mBottomLayer;
    private Player mPlayer;
    protected Engine mEngine;
    protected Scene mScene;
    protected PhysicsWorld mPhysicsWorld;
    

    public BreederGenerator(Class pClass, 
                            float pAlpha,
                            float pScaleStart,
                            float pScaleMax,
                            int pScaleSpeed,
                            float pScaleIncrement,
                            int pStartLayingEggs,
                            int pEggCount,
                            int pEggDelay,
                            boolean pDieAfterLaying,
                            int pEggHatchStart,
                            Entity pBottomLayer,
                            final Player pPlayer,
                            final Engine pEngine,
                            Scene pScene, 
                            PhysicsWorld pPhysicsWorld,
                            TiledTextureRegion pTextureRegion)
    {
        mClass = pClass;
        mTextureRegion = pTextureRegion;
        mScaleStart = pScaleStart;
        mScaleMax = pScaleMax;
        mScaleSpeed = pScaleSpeed;
        mScaleIncrement = pScaleIncrement;
        mStartLayingEggs = pStartLayingEggs;
        mEggCount = pEggCount;
        mEggDelay = pEggDelay;
        mDieAfterLaying = pDieAfterLaying;
        mEggHatchStart = pEggHatchStart;
        mAlpha = pAlpha;
        mBottomLayer = pBottomLayer;
        mPlayer = pPlayer;
        mEngine = pEngine;
        mScene = pScene;
        mPhysicsWorld = pPhysicsWorld;
    }
    
    public void addPosition(float pX, float pY) {
        // Using the current size as key keeps keys dense and in order, so valueAt in start visits
        // positions in the order they were added. Positions added after start are not spawned.
        mPositions.put(mPositions.size(), new Position(pX, pY));
    }
    
    public void start() {
        
        // One breeder per registered position; with no positions nothing spawns, but the timers
        // are still registered.
        for (int i=0;i < mPositions.size();i++) {
            Position pos = mPositions.valueAt(i);
            createBreeder(pos.x, pos.y);
        }
    
        mAppState = ApplicationState.getInstance();

        // start the callbacks for updating
        final TimerHandler updateHandler = new TimerHandler(UPDATE_FREQUENCY, true, new ITimerCallback() {
            @Override
            public void onTimePassed(TimerHandler pTimerHandler) {
                update();
            }
        });
        // Each timer is registered with the engine and also handed to the application state's
        // gameUpdateHandlers.
        mEngine.registerUpdateHandler(updateHandler);
        mAppState.gameUpdateHandlers.addHandler(updateHandler);

        final TimerHandler updateFramesHandler = new TimerHandler(UPDATE_FREQUENCY_FRAMES, true, new ITimerCallback() {
            @Override
            public void onTimePassed(TimerHandler pTimerHandler) {
                updateFrames();
            }
        });
        mEngine.registerUpdateHandler(updateFramesHandler);
        mAppState.gameUpdateHandlers.addHandler(updateFramesHandler);

    }
    
    
    public void update() {

        // The loop is queued with runOnUpdateThread, so it runs as one batch on the engine's
        // update thread rather than inside the timer callback.
        mEngine.runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                for (int i=0;i < mBreeders.size();i++) {
                    Breeder breeder = mBreeders.valueAt(i);
                    if (!breeder.isRemoved) {
                        
                        // A breeder flagged toBeRemoved is recycled once: isRemoved is set first
                        // so later passes skip it, and it gets no update in this pass.
                        if (breeder.toBeRemoved) {
                            breeder.isRemoved = true;
                            mBreederPool.recyclePoolItem(breeder);
                        }
                        else {
                        
                            // The body is replaced rather than changed: the old body's angle,
                            // velocities and position are read first, because it is destroyed
                            // after the new one takes them over.
                            if (breeder.toScaleBody) {
                                // get old body data
                                Body oldBody = breeder.mBody;
                                float angle = oldBody.getAngle();
                                float angularVelocity = oldBody.getAngularVelocity();
                                Vector2 linearVelocity = oldBody.getLinearVelocity();
                                Vector2 position = oldBody.getPosition();
                                // clean up old connector and body
                                mPhysicsWorld.unregisterPhysicsConnector(breeder.mConnector);

                                // The old body is deactivated here and destroyed once the new one
                                // holds its values.
                                oldBody.setActive(false);
                                
                                // create new body
                                Body body = breeder.createBody(mPhysicsWorld);
                                // The new body gets the same kind of user data as at allocation,
                                // tagging it with the breeder's type and the breeder itself.
                                body.setUserData(new UData(breeder.getUType(), breeder)); 

                                // A fresh connector ties the sprite to the new body; the old
                                // connector was unregistered above so it no longer syncs the
                                // sprite to the old body.
                                breeder.mConnector = new PhysicsConnector(breeder, body, true, true);
                                mPhysicsWorld.registerPhysicsConnector(breeder.mConnector);

                                // set new body properties to old body values
                                body.setTransform(position, angle);
                                // Together with the transform just set, this carries motion across
                                // the swap: a breeder spinning at 2 rad/s and moving at (1, -3)
                                // keeps both after its body is rebuilt.
                                body.setAngularVelocity(angularVelocity);
                                body.setLinearVelocity(linearVelocity);
                                // Destroyed last, once the new body has taken its transform and
                                // velocities.
                                mPhysicsWorld.destroyBody(oldBody);
                                Log.d("MMA", "scalebody ");
                                // Clearing the flag makes the rebuild one-shot; it runs again only
                                // if the breeder sets toScaleBody anew.
                                breeder.toScaleBody = false;
                            }

                            // A breeding breeder spawns three offspring at its own current
                            // position, then clears its flag. A newly allocated offspring is
                            // appended to mBreeders and, since the loop re-reads size, is reached
                            // and updated later in this same pass; a reused one may sit at an
                            // earlier index and waits for the next tick.
                            if (breeder.toBreed) {
                                createBreeder(breeder.getX(), breeder.getY());
                                createBreeder(breeder.getX(), breeder.getY());
                                createBreeder(breeder.getX(), breeder.getY());
                                breeder.toBreed = false;
                            }


                            // Per-breeder logic runs after any rebuild or breeding, so it sees the
                            // rebuilt body.
                            breeder.update();
                        }
                    }
                }
            }
        });  

        
    }

    
    public void updateFrames() {
        mEngine.runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                // Only live breeders animate; this loop is queued separately from the one in
                // update.
                for (int i=0;i < mBreeders.size();i++) {
                    Breeder breeder = mBreeders.valueAt(i);
                    if (!breeder.isRemoved) {
                        breeder.updateFrames();
                    }
                }
            }
        });        
    }
    
    /**
     * Takes a breeder from the pool, initializes it at the given position and activates it.
     */
    public void createBreeder(float pX, float pY) {

        // When the pool is empty this allocates through onAllocatePoolItem, which also attaches
        // the sprite, builds its body and adds it to mBreeders; otherwise it returns a recycled
        // breeder that already has all of these.
        final Breeder breeder = mBreederPool.obtainPoolItem();
        breeder.initialize(pX,
                pY, 
                mScaleStart, 
                mScaleMax, 
                mScaleIncrement,
                mAlpha, 
                mPlayer, 
                mBreeders);

        // Cleared after initialize so the update loops start handling it. Fresh allocations arrive
        // with isRemoved set; a reused breeder still has toBeRemoved set.
        breeder.isRemoved = false;
        breeder.toBeRemoved = false;
        breeder.activate();        
    }
    
    /**
     * Set in start before the timers are registered.
     */
    protected ApplicationState mAppState;    
    
    /**
     * Pool of breeders of the configured subclass. Obtaining does nothing extra and recycling only
     * deactivates, so createBreeder does the per-use setup.
     */
    private class BreederPool extends GenericPool<Breeder> {
        
        public BreederPool(int pInitialSize, int pGrowth) {
            super(pInitialSize, pGrowth);
        }

        public BreederPool() {
        }
        
        @Override
        protected Breeder onAllocatePoolItem() {
            Breeder breeder = null;
            try {
                // The configured class must expose a public constructor taking (float, float,
                // TiledTextureRegion); reflection lets one generator serve any such Breeder
                // subclass.
                Constructor<Breeder> con = mClass.getConstructor(
                        float.class,
                        float.class,
                        TiledTextureRegion.class
                );
                // Each breeder is built at (0, 0) with a clone of the shared texture region;
                // initialize places it later.
                breeder = con.newInstance(0, 0, mTextureRegion.clone());
            }
            catch (Exception e) {
                Log.d("MMA", "breeder generator - class constructor failed");
            }

            // The sprite is attached to the scene once, at allocation, and stays attached across
            // recycling.
            mScene.attachChild(breeder);
            breeder.setScale(mScaleStart);

                // Body and connector are built after the sprite is scaled to mScaleStart and are
                // registered once here.
                Body body = breeder.createBody(mPhysicsWorld);
                body.setUserData(new UData(breeder.getUType(), breeder)); 
                breeder.mConnector = new PhysicsConnector(breeder, body, true, true);
            mPhysicsWorld.registerPhysicsConnector(breeder.mConnector);


            // New items leave the allocator in the same state as recycled ones, deactivated and
            // flagged isRemoved, so neither loop touches them until createBreeder clears the flag.
            breeder.deactivate();
            breeder.isRemoved = true;
            // Appended with the next dense key, the same scheme addPosition uses.
            mBreeders.put(mBreeders.size(), breeder);
            return breeder;
        }
        
        @Override
        protected void onHandleObtainItem(final Breeder pBreeder) {
        }
        
        @Override
        protected void onHandleRecycleItem(final Breeder pBreeder) {
            // Recycling only deactivates; the sprite, body and connector stay in place for reuse.
            pBreeder.deactivate();
        }        
        
    }    
    
}
