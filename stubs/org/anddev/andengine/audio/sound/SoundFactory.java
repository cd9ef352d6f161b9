// Stand-in for AndEngine GLES1 (not its source): makes a Sound from an asset, opening the file so a missing one fails as on a device.
package org.anddev.andengine.audio.sound;

import java.io.IOException;
import java.io.InputStream;

import android.content.Context;

public class SoundFactory {
	private static String sAssetBasePath = "";

	public static void setAssetBasePath(final String pAssetBasePath) {
		SoundFactory.sAssetBasePath = pAssetBasePath;
	}

	public static Sound createSoundFromAsset(final SoundManager pSoundManager, final Context pContext, final String pAssetPath) throws IOException {
		final InputStream in = pContext.getAssets().open(SoundFactory.sAssetBasePath + pAssetPath);
		in.close();
		return new Sound();
	}
}
