// Stand-in for AndEngine GLES1 (not its source): the view the engine would render into; it draws nothing.
package org.anddev.andengine.opengl.view;

import org.anddev.andengine.engine.Engine;

import android.content.Context;
import android.view.View;

public class RenderSurfaceView extends View {
	private Engine mEngine;

	public RenderSurfaceView(final Context pContext) {
		super(pContext);
	}

	public void setRenderer(final Engine pEngine) {
		this.mEngine = pEngine;
	}
}
