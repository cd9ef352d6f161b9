/*
 * Supplies an already-decoded Bitmap as a texture source, taking its size at construction and
 * returning the same bitmap object on every load.
 */
package com.dranolia.dranolia;

import android.graphics.Bitmap;

import org.anddev.andengine.opengl.texture.source.EmptyBitmapTextureSource;

public class BitmapTextureSource extends EmptyBitmapTextureSource {
	private Bitmap mBitmap;

	public BitmapTextureSource(Bitmap pBitmap) {
		super(pBitmap.getWidth(), pBitmap.getHeight());
		
		mBitmap = pBitmap;
	}
	@Override
	public Bitmap onLoadBitmap() {
		return mBitmap;
	}
}
