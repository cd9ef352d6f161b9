// Stand-in for AndEngine GLES1 (not its source): an image asset (full asset path, no base path) whose size is read from the file.
package org.anddev.andengine.opengl.texture.source;

import java.io.IOException;
import java.io.InputStream;

import android.content.Context;
import android.graphics.BitmapFactory;

public class AssetTextureSource implements ITextureSource {
	private final String mAssetPath;
	private final int mWidth;
	private final int mHeight;

	public AssetTextureSource(final Context pContext, final String pAssetPath) {
		this.mAssetPath = pAssetPath;
		final int[] size = AssetTextureSource.readImageSize(pContext, pAssetPath);
		this.mWidth = size[0];
		this.mHeight = size[1];
	}

	public int getWidth() {
		return this.mWidth;
	}

	public int getHeight() {
		return this.mHeight;
	}

	public String getAssetPath() {
		return this.mAssetPath;
	}

	// Width and height of an image asset, decoded for bounds only; a missing or unreadable image throws IllegalArgumentException.
	public static int[] readImageSize(final Context pContext, final String pAssetPath) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try (InputStream in = pContext.getAssets().open(pAssetPath)) {
			BitmapFactory.decodeStream(in, null, options);
		} catch (final IOException e) {
			throw new IllegalArgumentException("Failed loading image asset: " + pAssetPath, e);
		}
		if(options.outWidth <= 0 || options.outHeight <= 0) {
			throw new IllegalArgumentException("Not a decodable image asset: " + pAssetPath);
		}
		return new int[] { options.outWidth, options.outHeight };
	}
}
