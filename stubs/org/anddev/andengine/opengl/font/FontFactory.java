// Stand-in for AndEngine GLES1 (not its source): loads a font asset (base path + name) through Android's Typeface, measuring it with the same file's bytes.
package org.anddev.andengine.opengl.font;

import java.awt.FontFormatException;
import java.io.IOException;
import java.io.InputStream;

import android.content.Context;
import android.graphics.Typeface;

import org.anddev.andengine.opengl.texture.Texture;

public class FontFactory {
	private static String sAssetBasePath = "";

	public static void setAssetBasePath(final String pAssetBasePath) {
		FontFactory.sAssetBasePath = pAssetBasePath;
	}

	public static Font createFromAsset(final Texture pTexture, final Context pContext, final String pAssetPath, final float pSize, final boolean pAntiAlias, final int pColor) {
		final String assetPath = FontFactory.sAssetBasePath + pAssetPath;
		// The Typeface is built and discarded; AndEngine's Font measures with it, but here AWT
		// measures the same asset's bytes.
		Typeface.createFromAsset(pContext.getAssets(), assetPath);
		if(System.getProperty("java.awt.headless") == null) {
			System.setProperty("java.awt.headless", "true");
		}
		try (InputStream in = pContext.getAssets().open(assetPath)) {
			return new Font(pTexture, java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, in), pSize, pAntiAlias, pColor);
		} catch (final IOException | FontFormatException e) {
			throw new RuntimeException("Failed loading font asset: " + assetPath, e);
		}
	}
}
