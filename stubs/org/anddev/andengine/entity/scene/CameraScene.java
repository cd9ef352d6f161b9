// Stand-in for AndEngine GLES1 (not its source): a scene laid out in camera (screen) coordinates, used as an overlay child scene.
package org.anddev.andengine.entity.scene;

import org.anddev.andengine.engine.camera.Camera;

public class CameraScene extends Scene {
	protected final Camera mCamera;

	// The game's cameras all start at (0, 0) and span the whole surface, so camera and scene coordinates coincide.
	public CameraScene(final int pLayerCount, final Camera pCamera) {
		super(pLayerCount);
		this.mCamera = pCamera;
	}
}
