/*
 * Entity that exposes one public sprite slot for callers to fill.
 */
package com.dranolia.dranolia;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.sprite.Sprite;

public class ContainerHolder extends Entity {

	public Sprite container;
	
}
