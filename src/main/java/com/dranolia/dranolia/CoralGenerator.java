/*
 * Scatters rows of coral along a straight line (line, line2) or a circular arc (arc), drawing
 * values from a RandomGenerator seeded with pSeed on each call. For each placement, createCoral
 * builds a hidden coral with a static circle body, and the caller gives it its own shadow sprite.
 * Each call gathers its shadows and corals under one new Entity, attaches it to the scene and
 * records it in coralTrees, and only then shows the corals. line and arc can also bulge the row: a
 * force that peaks at 1 pushes corals sideways, enlarges them and packs them closer.
 */
package com.dranolia.dranolia;

import javax.microedition.khronos.opengles.GL10;

import android.util.SparseArray;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.extension.physics.box2d.PhysicsConnector;
import org.anddev.andengine.extension.physics.box2d.PhysicsFactory;
import org.anddev.andengine.extension.physics.box2d.PhysicsWorld;
import org.anddev.andengine.extension.physics.box2d.util.Vector2Pool;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.MathUtils;

public class CoralGenerator {
	/**
	 * Curve applied to the bulge force f: LINEAR (and any unlisted value) leaves f as is, SQUARE
	 * gives f², QUAD f⁴ and SQRT √f; for example, f = 0.5 becomes 0.25, 0.0625 or about 0.71.
	 */
	public static final int BULGE_SHAPE_LINEAR = 1;
	public static final int BULGE_SHAPE_SQUARE = 2;
	public static final int BULGE_SHAPE_QUAD = 3;
	public static final int BULGE_SHAPE_SQRT = 4;
	
	/**
	 * Where the force peaks: HALF is 0 at both ends and 1 in the middle, START is 1 at the first
	 * coral and falls to 0, and END is the reverse; any other value gives no bulge and normal
	 * spacing.
	 */
	public static final int BULGE_LENGTH_HALF = 1;
	public static final int BULGE_LENGTH_START = 2;
	public static final int BULGE_LENGTH_END = 3;
	
	protected Engine mEngine;
	protected Scene mScene;
	protected PhysicsWorld mPhysicsWorld;
	protected TiledTextureRegion mCoralRegion;
	protected TiledTextureRegion mShadowRegion;
	/**
	 * One entry per line, arc or line2 call, keyed by mTreeCounter after its increment, so keys
	 * start at 1.
	 */
	private SparseArray<Entity> coralTrees = new SparseArray<Entity>();
	private int mTreeCounter = 0;
	
	public CoralGenerator(Engine pEngine, Scene pScene, PhysicsWorld pPhysicsWorld, TiledTextureRegion pCoralRegion, TiledTextureRegion pShadowRegion) {
		mEngine = pEngine;
		mScene = pScene;
		mPhysicsWorld = pPhysicsWorld;
		mCoralRegion = pCoralRegion;
		mShadowRegion = pShadowRegion;
	}
	
	/**
	 * Steps from (pX1, pY1) towards (pX2, pY2), advancing by the last coral's width and height
	 * times its scale over pDensity; bulge and dispersion only move the sprites, not the stepping
	 * point.
	 */
	public void line(long pSeed, float pX1, float pY1, float pX2, float pY2, float pScaleFrom, float pScaleTo, float pAccuracy, float pDensity, float pDispersion, float pBulge, float pBulgeScale, int pBulgeType, int pBulgeLength) {
		RandomGenerator rnd = new RandomGenerator();
		rnd.setSeed(pSeed);
		mTreeCounter ++;
		
		SparseArray<Coral> corals = new SparseArray<Coral>();
		int coralCounter = 0;
		Entity coralTree = new Entity();
		Entity topLayer = new Entity();
		Entity shadowLayer = new Entity();
		
		float scale, rotation, x, y, force;
		int tile;
		float max = Math.max(Math.abs(pX2 - pX1), Math.abs(pY2 - pY1));
		// An axis with no change keeps -1; its step is 0, so it never trips the end test.
		int sx = -1;
		int sy = -1;
		if (pX1 < pX2)
			sx = 1;
		if (pY1 < pY2)
			sy = 1;
		// Example: from (0, 0) to (100, -50), max is 100, so dx = 1 and dy = -0.5.
		float dx = sx * Math.abs(pX2 - pX1) / max;
		float dy = sy * Math.abs(pY2 - pY1) / max;;
		
		// The bulge weights are the step's sizes along each axis, with the larger one 1, whichever
		// way the line runs.
		float dmax = Math.max(Math.abs(dx), Math.abs(dy));
		float forceDX = Math.abs(dx) / dmax;
		float forceDY = Math.abs(dy) / dmax;
		
		do {
			scale = rnd.random(pScaleFrom, pScaleTo);
			// Tilt lies within ±pAccuracy/2 degrees, in radians; pAccuracy 30 gives ±15°.
			rotation = rnd.random(-MathUtils.degToRad(pAccuracy / 2), MathUtils.degToRad(pAccuracy / 2));
			tile = rnd.random(0, 4);			
			
			x = pX1;
			y = pY1;
			float actualDeltaX = Math.abs(pX2 - pX1);
			float actualDeltaY = Math.abs(pY2 - pY1);
			// The stepping point's distance still left on the longer axis: max at the first coral,
			// falling towards 0.
			float actualMax = Math.max(actualDeltaX, actualDeltaY);
			
			force = 0;
			// A line of no length has no bulge to measure.
			if (pBulge > 0 && max > 0) {
				if (pBulgeLength == BULGE_LENGTH_HALF) {
					float max2 = max / 2;
					// With max 100, 100 left gives force 0, 50 left gives 1, and 25 left gives
					// 0.5.
					force = 1 - Math.abs(max2 - actualMax) / max2;
				}
				if (pBulgeLength == BULGE_LENGTH_START) {
					float max2 = max;
					force = 1 - Math.abs(max2 - actualMax) / max2;
				}
				if (pBulgeLength == BULGE_LENGTH_END) {
					float max2 = max;
					force = Math.abs(max2 - actualMax) / max2;
				}
				if (pBulgeType == BULGE_SHAPE_SQRT)
					force = (float)Math.sqrt(force);
				if (pBulgeType == BULGE_SHAPE_SQUARE)
					force *= force;
				if (pBulgeType == BULGE_SHAPE_QUAD)
					force *= force * force * force;
				// Each push uses the other axis's weight, so on a horizontal line (forceDY 0)
				// corals move only up or down, by up to ±64·pBulge·force pixels.
				x += rnd.random(-32 * 2 * pBulge, 32 * 2 * pBulge) * force * forceDY;
				y += rnd.random(-32 * 2 * pBulge, 32 * 2 * pBulge) * force * forceDX;
				scale *= 1 + force * pBulgeScale;
				
			}

			if (pDispersion > 0) {
				x += rnd.random(-32 * pDispersion, 32 * pDispersion);
				y += rnd.random(-32 * pDispersion, 32 * pDispersion);
			}
			
			// Body positions are pixels divided by 32; the pooled vector is recycled only after
			// createCoral has passed it to setTransform.
			Vector2 position = Vector2Pool.obtain(x / 32, y / 32);
			coralCounter++;
	
			Coral coral = createCoral(position, rotation, scale, tile, true, mCoralRegion);						
			topLayer.attachChild(coral);
			corals.put(coralCounter, coral);
			AnimatedSprite shadow = new AnimatedSprite(0, 0, mShadowRegion.clone());
			shadowLayer.attachChild(shadow);
			coral.setShadow(shadow);
			
			Vector2Pool.recycle(position);

			// Example: a 64-pixel-wide coral at scale 1, pDensity 2 and dx 1 moves pX1 by 32.
			float addX = coral.getWidth() * dx * scale / pDensity;
			float addY = coral.getHeight() * dy * scale / pDensity;
			if (pBulge > 0) {
				// The step is kept whole at force 0 and cut to 30% at force 1.
				addX *= 0.7f* (1 - force) + 0.3f;
				addY *= 0.7f* (1 - force) + 0.3f;
			}
			
			// The loop always places at least one coral and stops as soon as either coordinate
			// passes its end point; a line of no length gets just that one.
			pX1 += addX;
			pY1 += addY;
		} while (max > 0 && !((sx == 1)&&(pX1 > pX2) || (sx == -1)&&(pX1 < pX2) || (sy == 1)&&(pY1 > pY2) || (sy == -1)&&(pY1 < pY2)));
		
		//attach layers to scene
		coralTree.attachChild(shadowLayer);
		coralTree.attachChild(topLayer);
		mScene.attachChild(coralTree);
		coralTrees.put(mTreeCounter, coralTree);
		
		// createCoral leaves corals hidden; they are shown only once the whole tree is in the
		// scene.
		for (int i = 0; i < corals.size(); i++) {
			corals.get(corals.keyAt(i)).setVisible(true);
		}
		
		
	}
	
	/**
	 * Places corals on a circle of pRadius around (pX, pY) from pAngleFrom to pAngleTo degrees,
	 * with the same options as line.
	 */
	public void arc(long pSeed, float pX, float pY, float pAngleFrom, float pAngleTo, float pRadius, float pScaleFrom, float pScaleTo, float pAccuracy, float pDensity, float pDispersion, float pBulge, float pBulgeScale, int pBulgeType, int pBulgeLength) {
		RandomGenerator rnd = new RandomGenerator();
		rnd.setSeed(pSeed);
		mTreeCounter ++;
		
		SparseArray<Coral> corals = new SparseArray<Coral>();
		int coralCounter = 0;
		Entity coralTree = new Entity();
		Entity topLayer = new Entity();
		Entity shadowLayer = new Entity();
		
		float scale, rotation, x, y, force;
		int tile;
		// The -90 shift puts 0° at (pX, pY - pRadius) and 90° at (pX + pRadius, pY).
		float from = MathUtils.degToRad(pAngleFrom - 90);
		float to = MathUtils.degToRad(pAngleTo - 90);
		// Each step adds π·dAngle radians: pDensity 1 gives 18°, so about 11 corals span a half
		// circle before bulge shortens the steps.
		float dAngle = 0.1f / pDensity;
		float max = Math.abs(to - from);

		// Marks "no previous point", so the first coral's direction weights are 0 and its bulge
		// range is zero.
		float oldX = -1000000;
		float oldY = oldX;
		
		// If pAngleTo is below pAngleFrom, no coral is placed, yet an empty tree is still added
		// and counted.
		for (float angle = from; angle <= to; angle = (float)(angle + Math.PI * dAngle)) {
			scale = rnd.random(pScaleFrom, pScaleTo);
			rotation = rnd.random(-MathUtils.degToRad(pAccuracy / 2), MathUtils.degToRad(pAccuracy / 2));
			tile = rnd.random(0, 4);			
			
			x = (float)Math.cos(angle) * pRadius + pX;
			y = (float)Math.sin(angle) * pRadius + pY;
			if (oldX == -1000000)
				oldX = x;
			if (oldY == -1000000)
				oldY = y;
			// Weights come from the chord to the previous coral's point on the circle, before any
			// jitter, scaled so the larger is 1.
			float forceDX = Math.abs(x - oldX);
			float forceDY = Math.abs(y - oldY);
			float dxMax = Math.max(forceDX, forceDY);
			if (dxMax == 0) {
				forceDX = 0;
				forceDY = 0;
			}
			else {
				forceDX /= dxMax;
				forceDY /= dxMax;
			}
			oldX = x;
			oldY = y;
			
			force = 0;
			if (pBulge > 0) {
				//HALF
				if (pBulgeLength == BULGE_LENGTH_HALF) {
					float max2 = max / 2;
					// Progress is the angle travelled from the start, measured against max = |to -
					// from|.
					force = 1 - Math.abs(max2 - Math.abs(angle - from)) / max2;				
				}
				if (pBulgeLength == BULGE_LENGTH_END) {
					float max2 = max;
					force = 1 - Math.abs(max2 - Math.abs(angle - from)) / max2;				
				}
				if (pBulgeLength == BULGE_LENGTH_START) {
					float max2 = max;
					force = Math.abs(max2 - Math.abs(angle - from)) / max2;				
				}
				if (pBulgeType == BULGE_SHAPE_SQRT)
					force = (float)Math.sqrt(force);
				if (pBulgeType == BULGE_SHAPE_SQUARE)
					force *= force;
				if (pBulgeType == BULGE_SHAPE_QUAD)
					force *= force * force * force;
				float dx = 32 * 2 * pBulge * force * forceDY;
				float dy = 32 * 2 * pBulge * force * forceDX;
				x += rnd.random(-dx, dx);
				y += rnd.random(-dy, dy);
				scale *= 1 + force * pBulgeScale;
			}
	
			if (pDispersion > 0) {
				x += rnd.random(-32 * pDispersion, 32 * pDispersion);
				y += rnd.random(-32 * pDispersion, 32 * pDispersion);
			}
			
			Vector2 position = Vector2Pool.obtain(x / 32, y / 32);
			coralCounter++;
			Coral coral = createCoral(position, rotation, scale, tile, true, mCoralRegion);						
			topLayer.attachChild(coral);
			corals.put(coralCounter, coral);
			AnimatedSprite shadow = new AnimatedSprite(0, 0, mShadowRegion.clone());
			shadowLayer.attachChild(shadow);
			coral.setShadow(shadow);
			
			Vector2Pool.recycle(position);

			// The next step shrinks with this coral's force, to 30% at force 1; the first step is
			// always full.
			dAngle = 0.1f / pDensity * (0.7f * (1 - force) + 0.3f);
		}
		
		//attach layers to scene
		coralTree.attachChild(shadowLayer);
		coralTree.attachChild(topLayer);
		mScene.attachChild(coralTree);
		coralTrees.put(mTreeCounter, coralTree);
		
		for (int i = 0; i < corals.size(); i++) {
			corals.get(corals.keyAt(i)).setVisible(true);
		}
		
		
	}
	
	
	/**
	 * Straight-line placement as in line, without bulge: steps stay evenly sized, and only
	 * dispersion jitter moves the corals.
	 */
	public void line2(long pSeed, float pX1, float pY1, float pX2, float pY2, float pScaleFrom, float pScaleTo, float pAccuracy, float pDensity, float pDispersion) {
		RandomGenerator rnd = new RandomGenerator();
		rnd.setSeed(pSeed);
		mTreeCounter ++;
		
		SparseArray<Coral> corals = new SparseArray<Coral>();
		int coralCounter = 0;
		Entity coralTree = new Entity();
		Entity topLayer = new Entity();
		Entity shadowLayer = new Entity();
		
		float scale, rotation, x, y;
		int tile;
		float max = Math.max(Math.abs(pX2 - pX1), Math.abs(pY2 - pY1));
		int sx = -1;
		int sy = -1;
		if (pX1 < pX2)
			sx = 1;
		if (pY1 < pY2)
			sy = 1;
		float dx = sx * Math.abs(pX2 - pX1) / max;
		float dy = sy * Math.abs(pY2 - pY1) / max;;

		do {
			scale = rnd.random(pScaleFrom, pScaleTo);
			rotation = rnd.random(-MathUtils.degToRad(pAccuracy / 2), MathUtils.degToRad(pAccuracy / 2));
			tile = rnd.random(0, 4);			
			
			x = pX1;
			y = pY1;

			if (pDispersion > 0) {
				x += rnd.random(-32 * pDispersion, 32 * pDispersion);
				y += rnd.random(-32 * pDispersion, 32 * pDispersion);
			}
			
			Vector2 position = Vector2Pool.obtain(x / 32, y / 32);
			coralCounter++;
	
			Coral coral = createCoral(position, rotation, scale, tile, true, mCoralRegion);						
			topLayer.attachChild(coral);
			corals.put(coralCounter, coral);
			AnimatedSprite shadow = new AnimatedSprite(0, 0, mShadowRegion.clone());
			shadowLayer.attachChild(shadow);
			coral.setShadow(shadow);
			
			Vector2Pool.recycle(position);
	
			float addX = coral.getWidth() * dx * scale / pDensity;
			float addY = coral.getHeight() * dy * scale / pDensity;
			
			pX1 += addX;
			pY1 += addY;
		} while (max > 0 && !((sx == 1)&&(pX1 > pX2) || (sx == -1)&&(pX1 < pX2) || (sy == 1)&&(pY1 > pY2) || (sy == -1)&&(pY1 < pY2)));
		
		//attach layers to scene
		coralTree.attachChild(shadowLayer);
		coralTree.attachChild(topLayer);
		mScene.attachChild(coralTree);
		coralTrees.put(mTreeCounter, coralTree);
		
		for (int i = 0; i < corals.size(); i++) {
			corals.get(corals.keyAt(i)).setVisible(true);
		}
		
		
	}
	
	
	/**
	 * Builds a hidden coral on its own region clone, with a static circle body tagged as a wall. A
	 * registered PhysicsConnector makes the sprite follow the body's position and rotation, and
	 * the body is then moved to pPosition at pRotation radians.
	 */
	public Coral createCoral(final Vector2 pPosition, final float pRotation, float pScale, int pTile, boolean pActive, TiledTextureRegion pTextureRegion) {
		Coral coral = new Coral(0, 0, pTextureRegion.clone());
		
		coral.setBlendFunction(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		coral.setScaleCenter(coral.getWidth() / 2, coral.getHeight() / 2);
		coral.setRotationCenter(coral.getWidth() / 2, coral.getHeight() / 2);
		coral.setScale(pScale);
		coral.setCurrentTileIndex(pTile);
		coral.setVisible(false);;
		
		final FixtureDef coralFixtureDef = PhysicsFactory.createFixtureDef(0, 0.3f, 0.5f);
		Body body = PhysicsFactory.createCircleBody(mPhysicsWorld, coral, BodyDef.BodyType.StaticBody, coralFixtureDef, 38.4f);
		body.setUserData(new UData(Settings.UType.WALL, coral));
		coral.setBody(body);

		final PhysicsConnector connector = new PhysicsConnector(coral, body, true, true);
		mPhysicsWorld.registerPhysicsConnector(connector);
		body.setTransform(pPosition, pRotation);
		body.setActive(pActive);

		return coral;
	}

	
}
