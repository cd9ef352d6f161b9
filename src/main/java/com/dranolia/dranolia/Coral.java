/*
 * A coral sprite that holds its physics body and a separate shadow sprite. On its first managed
 * update it copies its position, rotation and scale (with their centres) and its tile onto the
 * shadow, so setShadow must be called before that update.
 */
package com.dranolia.dranolia;

import com.badlogic.gdx.physics.box2d.Body;

import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

public class Coral extends AnimatedSprite {
	private Body mBody;
	private AnimatedSprite mShadow;
	/**
	 * Once set, the shadow is never synced again, so later changes to this coral do not reach it.
	 */
	private boolean mIsShadowUpdated = false;
	
	public Coral(float pX, float pY, TiledTextureRegion pTextureRegion) {
		super(pX, pY, pTextureRegion);
		
	}

	public void setBody(Body pBody) {
		mBody = pBody;
	}
	
	public Body getBody() {
		return mBody;
	}
	
	public void setShadow(AnimatedSprite pShadow) {
		mShadow = pShadow;
	}
	
	@Override
	protected void onManagedUpdate(float pSecondsElapsed) {
		super.onManagedUpdate(pSecondsElapsed);
		
		// copy the coral's placement onto its shadow once
		if (!mIsShadowUpdated) {
			mShadow.setPosition(this);
			mShadow.setRotationCenter(getRotationCenterX(), getRotationCenterY());
			mShadow.setRotation(getRotation());
			mShadow.setScaleCenter(getScaleCenterX(), getScaleCenterY());
			mShadow.setScaleX(getScaleX());
			mShadow.setScaleY(getScaleY());
			mShadow.setCurrentTileIndex(getCurrentTileIndex());
			mIsShadowUpdated = true;
		}
	}
}
