// Stand-in for AndEngine GLES1 (not its source): something stepped once per engine or entity update.
package org.anddev.andengine.engine.handler;

public interface IUpdateHandler {
	public void onUpdate(final float pSecondsElapsed);

	public void reset();
}
