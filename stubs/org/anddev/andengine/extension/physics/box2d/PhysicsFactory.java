// Stand-in for AndEngine GLES1 (not its source): builds Box2D bodies at a shape's scene centre / ratio, sized from the scaled shape.
package org.anddev.andengine.extension.physics.box2d;

import java.util.List;

import org.anddev.andengine.entity.shape.Shape;
import org.anddev.andengine.util.MathUtils;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;

public class PhysicsFactory {
	public static final float PIXEL_TO_METER_RATIO_DEFAULT = 32.0f;

	public static FixtureDef createFixtureDef(final float pDensity, final float pElasticity, final float pFriction) {
		final FixtureDef fixtureDef = new FixtureDef();
		fixtureDef.density = pDensity;
		fixtureDef.restitution = pElasticity;
		fixtureDef.friction = pFriction;
		return fixtureDef;
	}

	public static Body createBoxBody(final PhysicsWorld pPhysicsWorld, final Shape pShape, final BodyType pBodyType, final FixtureDef pFixtureDef) {
		final float ratio = PIXEL_TO_METER_RATIO_DEFAULT;
		final Body body = createBody(pPhysicsWorld, pShape, pBodyType, ratio);
		final PolygonShape boxShape = new PolygonShape();
		boxShape.setAsBox(pShape.getWidthScaled() * 0.5f / ratio, pShape.getHeightScaled() * 0.5f / ratio);
		createFixture(body, pFixtureDef, boxShape);
		return body;
	}

	public static Body createCircleBody(final PhysicsWorld pPhysicsWorld, final Shape pShape, final BodyType pBodyType, final FixtureDef pFixtureDef) {
		return createCircleBody(pPhysicsWorld, pShape, pBodyType, pFixtureDef, PIXEL_TO_METER_RATIO_DEFAULT);
	}

	public static Body createCircleBody(final PhysicsWorld pPhysicsWorld, final Shape pShape, final BodyType pBodyType, final FixtureDef pFixtureDef, final float pPixelToMeterRatio) {
		final Body body = createBody(pPhysicsWorld, pShape, pBodyType, pPixelToMeterRatio);
		final CircleShape circleShape = new CircleShape();
		circleShape.setRadius(pShape.getWidthScaled() * 0.5f / pPixelToMeterRatio);
		createFixture(body, pFixtureDef, circleShape);
		return body;
	}

	/** pVertices are in metres, relative to the body (the shape's centre). */
	public static Body createPolygonBody(final PhysicsWorld pPhysicsWorld, final Shape pShape, final Vector2[] pVertices, final BodyType pBodyType, final FixtureDef pFixtureDef, final float pPixelToMeterRatio) {
		final Body body = createBody(pPhysicsWorld, pShape, pBodyType, pPixelToMeterRatio);
		final PolygonShape polygonShape = new PolygonShape();
		polygonShape.set(pVertices);
		createFixture(body, pFixtureDef, polygonShape);
		return body;
	}

	/** pTriangleVertices holds three vertices per triangle, in metres, relative to the body (the shape's centre); one fixture each. */
	public static Body createTrianglulatedBody(final PhysicsWorld pPhysicsWorld, final Shape pShape, final List<Vector2> pTriangleVertices, final BodyType pBodyType, final FixtureDef pFixtureDef, final float pPixelToMeterRatio) {
		final Body body = createBody(pPhysicsWorld, pShape, pBodyType, pPixelToMeterRatio);
		final int vertexCount = pTriangleVertices.size();
		for (int i = 0; i + 2 < vertexCount; i += 3) {
			final PolygonShape triangleShape = new PolygonShape();
			triangleShape.set(new Vector2[] { pTriangleVertices.get(i), pTriangleVertices.get(i + 1), pTriangleVertices.get(i + 2) });
			createFixture(body, pFixtureDef, triangleShape);
		}
		return body;
	}

	private static Body createBody(final PhysicsWorld pPhysicsWorld, final Shape pShape, final BodyType pBodyType, final float pPixelToMeterRatio) {
		final BodyDef bodyDef = new BodyDef();
		bodyDef.type = pBodyType;
		final float[] sceneCenterCoordinates = pShape.getSceneCenterCoordinates();
		bodyDef.position.set(sceneCenterCoordinates[0] / pPixelToMeterRatio, sceneCenterCoordinates[1] / pPixelToMeterRatio);
		bodyDef.angle = MathUtils.degToRad(pShape.getRotation());
		return pPhysicsWorld.createBody(bodyDef);
	}

	private static void createFixture(final Body pBody, final FixtureDef pFixtureDef, final com.badlogic.gdx.physics.box2d.Shape pFixtureShape) {
		pFixtureDef.shape = pFixtureShape;
		pBody.createFixture(pFixtureDef);
		pFixtureDef.shape = null;
		pFixtureShape.dispose();
	}
}
