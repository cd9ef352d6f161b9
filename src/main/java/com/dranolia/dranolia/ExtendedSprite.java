package com.dranolia.dranolia;

import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

/**
 * The animated sprite the player fish is built on.
 */
public class ExtendedSprite extends AnimatedSprite {

	public ExtendedSprite(float pX, float pY, TiledTextureRegion pTextureRegion) {
		super(pX, pY, pTextureRegion);
	}
}
