// Stand-in for AndEngine GLES1 (not its source): turns a simple polygon outline into triangles (three vertices each).
package org.anddev.andengine.extension.physics.box2d.util.triangulation;

import java.util.List;

import com.badlogic.gdx.math.Vector2;

public interface ITriangulationAlgoritm {
	public List<Vector2> computeTriangles(final List<Vector2> pVertices);
}
