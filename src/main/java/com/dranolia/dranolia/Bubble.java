/*
 * A sprite with a Box2D body, carrying removal flags and an optional lifetime that
 * BubblesGenerator sets and polls; isExpired keeps the lifetime from counting time spent paused.
 */
package com.dranolia.dranolia;

import com.badlogic.gdx.physics.box2d.Body;

import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

public class Bubble extends AnimatedSprite {

    private Body mBody;
    
    /**
     * -1 means no timeout, so isExpired stays false.
     */
    private long mTimeout = -1;
    public long mCreatedAt;
    public boolean isRemoved = false;
    public boolean toBeRemoved = false;
    
    private BubblesGenerator mGenerator;
    
    public int createdAtPauseID = 0; // only needed to determine if the bubble should still expire or not

    
    protected int bubbleID = 0; // internal id for sparsearray

    private ApplicationState mAppState;
    
    public Bubble(BubblesGenerator pGenerator, int pBubbleID, float pX, float pY, TiledTextureRegion pTiledTextureRegion) {
        super(pX, pY, pTiledTextureRegion);
        
        bubbleID = pBubbleID;
        mGenerator = pGenerator;
        mCreatedAt = System.currentTimeMillis();
        mAppState = ApplicationState.getInstance();
    }

    public void setTimeout(float pSeconds) {
        // For example, 1.5 s becomes 1500 ms.
        mTimeout = (long)(1000 * pSeconds);
        // seconds to millis    
    }
    
    public boolean isExpired() {
        // Never expires while the game is paused. If the pause counter has advanced since
        // creation, the pause length is added once: created at 10000 ms with a 2000 ms timeout and
        // a 500 ms pause, it expires after 12500 ms.
        if (mTimeout >= 0 && !mAppState.isGamePaused()) {
            long now = System.currentTimeMillis();
            long expiredAt = mCreatedAt + mTimeout;
            return now > expiredAt + (mAppState.getPauseID() > createdAtPauseID ? mAppState.getPauseLength() : 0 );
        }
        return false;
    }
    
    public void setBody(Body pBody) {
        mBody = pBody;
    }
    
    public Body getBody() {
        return mBody;
    }
    
    public void markForRemoval() {
        toBeRemoved = true; 
    }
    
}
