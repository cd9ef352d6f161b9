// Stand-in for AndEngine GLES1 (not its source): a texture source of a given size whose bitmap is blank unless a subclass supplies one.
package org.anddev.andengine.opengl.texture.source;

import android.graphics.Bitmap;

public class EmptyBitmapTextureSource implements ITextureSource {
	private final int mWidth;
	private final int mHeight;

	public EmptyBitmapTextureSource(final int pWidth, final int pHeight) {
		this.mWidth = pWidth;
		this.mHeight = pHeight;
	}

	public int getWidth() {
		return this.mWidth;
	}

	public int getHeight() {
		return this.mHeight;
	}

	public Bitmap onLoadBitmap() {
		return Bitmap.createBitmap(this.mWidth, this.mHeight, Bitmap.Config.ARGB_8888);
	}
}
