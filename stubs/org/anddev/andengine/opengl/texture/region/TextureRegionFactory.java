// Stand-in for AndEngine GLES1 (not its source): builds texture regions sized from their asset images, checked against the texture's bounds.
package org.anddev.andengine.opengl.texture.region;

import android.content.Context;

import org.anddev.andengine.opengl.texture.Texture;
import org.anddev.andengine.opengl.texture.source.AssetTextureSource;
import org.anddev.andengine.opengl.texture.source.ITextureSource;

public class TextureRegionFactory {
	private static String sAssetBasePath = "";

	public static void setAssetBasePath(final String pAssetBasePath) {
		TextureRegionFactory.sAssetBasePath = pAssetBasePath;
	}

	public static TextureRegion createFromAsset(final Texture pTexture, final Context pContext, final String pAssetPath, final int pTexturePositionX, final int pTexturePositionY) {
		final String assetPath = TextureRegionFactory.sAssetBasePath + pAssetPath;
		final int[] size = AssetTextureSource.readImageSize(pContext, assetPath);
		TextureRegionFactory.checkBounds(pTexture, assetPath, pTexturePositionX, pTexturePositionY, size[0], size[1]);
		return new TextureRegion(pTexture, pTexturePositionX, pTexturePositionY, size[0], size[1], assetPath);
	}

	public static TiledTextureRegion createTiledFromAsset(final Texture pTexture, final Context pContext, final String pAssetPath, final int pTexturePositionX, final int pTexturePositionY, final int pTileColumns, final int pTileRows) {
		final String assetPath = TextureRegionFactory.sAssetBasePath + pAssetPath;
		final int[] size = AssetTextureSource.readImageSize(pContext, assetPath);
		TextureRegionFactory.checkBounds(pTexture, assetPath, pTexturePositionX, pTexturePositionY, size[0], size[1]);
		return new TiledTextureRegion(pTexture, pTexturePositionX, pTexturePositionY, size[0], size[1], pTileColumns, pTileRows, assetPath);
	}

	/**
	 * Unlike AndEngine, which adds the source to the texture for loading, this only checks the
	 * bounds and keeps the asset path; the texture never receives the image.
	 */
	public static TextureRegion createFromSource(final Texture pTexture, final ITextureSource pTextureSource, final int pTexturePositionX, final int pTexturePositionY) {
		final String assetPath = (pTextureSource instanceof AssetTextureSource) ? ((AssetTextureSource)pTextureSource).getAssetPath() : null;
		TextureRegionFactory.checkBounds(pTexture, assetPath, pTexturePositionX, pTexturePositionY, pTextureSource.getWidth(), pTextureSource.getHeight());
		return new TextureRegion(pTexture, pTexturePositionX, pTexturePositionY, pTextureSource.getWidth(), pTextureSource.getHeight(), assetPath);
	}

	private static void checkBounds(final Texture pTexture, final String pAssetPath, final int pX, final int pY, final int pWidth, final int pHeight) {
		if(pX < 0 || pY < 0 || pX + pWidth > pTexture.getWidth() || pY + pHeight > pTexture.getHeight()) {
			throw new IllegalArgumentException("Supplied image " + pAssetPath + " (" + pWidth + "x" + pHeight + " at " + pX + "," + pY
					+ ") exceeds the texture's bounds (" + pTexture.getWidth() + "x" + pTexture.getHeight() + ")");
		}
	}
}
