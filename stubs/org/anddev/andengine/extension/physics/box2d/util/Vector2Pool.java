// Stand-in for AndEngine GLES1 (not its source): a shared pool of Vector2 objects for short-lived use.
package org.anddev.andengine.extension.physics.box2d.util;

import org.anddev.andengine.util.pool.GenericPool;

import com.badlogic.gdx.math.Vector2;

public class Vector2Pool {
	private static final GenericPool<Vector2> POOL = new GenericPool<Vector2>() {
		@Override
		protected Vector2 onAllocatePoolItem() {
			return new Vector2();
		}
	};

	public static Vector2 obtain(final float pX, final float pY) {
		return POOL.obtainPoolItem().set(pX, pY);
	}

	public static void recycle(final Vector2 pVector2) {
		POOL.recyclePoolItem(pVector2);
	}
}
