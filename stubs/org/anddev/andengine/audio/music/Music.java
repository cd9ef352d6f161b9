// Stand-in for AndEngine GLES1 (not its source): a music track loaded from an asset; nothing here makes any noise.
package org.anddev.andengine.audio.music;

public class Music {
	Music() {
	}

	public void play() {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void setLooping(final boolean pLooping) {
	}
}
