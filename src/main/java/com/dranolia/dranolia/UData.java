/*
 * Data hung on Box2D bodies as user data, tagging each body with its type plus either a numeric id
 * or its sprite; the constructor not used leaves the other field at its default.
 */
package com.dranolia.dranolia;

import org.anddev.andengine.entity.sprite.AnimatedSprite;

public class UData {
	protected Settings.UType mType;
	protected int mID;
	protected AnimatedSprite mShape;
	
	public UData(Settings.UType pType, int pID) {
		mType = pType;
		mID = pID;
	}

	public UData(Settings.UType pType, AnimatedSprite pShape) {
		mType = pType;
		mShape = pShape;
	}

}
