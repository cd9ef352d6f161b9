/*
 * A sprite holding its Box2D body and the removal flags isRemoved and toBeRemoved; the score it is
 * worth comes from its CoinsGenerator.
 */
package com.dranolia.dranolia;

import com.badlogic.gdx.physics.box2d.Body;

import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

public class Coin extends AnimatedSprite {

    private Body mBody;
    
    public boolean isRemoved = false;
    public boolean toBeRemoved = false;
    
    private CoinsGenerator mGenerator;
    
    public Coin(CoinsGenerator pGenerator, float pX, float pY, TiledTextureRegion pTiledTextureRegion) {
        super(pX, pY, pTiledTextureRegion);
        mGenerator = pGenerator;
    }

    public int getScore() {
        // Asked of the generator on each call, so every coin from one generator reports the same
        // score.
        return mGenerator.getScore();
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
