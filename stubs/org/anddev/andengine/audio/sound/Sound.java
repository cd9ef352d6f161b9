// Stand-in for AndEngine GLES1 (not its source): a sound loaded from an asset; nothing here makes any noise.
package org.anddev.andengine.audio.sound;

public class Sound {
	Sound() {
	}

	public void play() {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void setLooping(final boolean pLooping) {
	}

	public void setVolume(final float pVolume) {
	}

	public void setRate(final float pRate) {
	}
}
