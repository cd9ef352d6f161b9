/*
 * A creature that swims in the direction it faces, at its X scale times a power value, and turns
 * only through angular impulses. createBody builds a five-point dynamic body from getVertices, so
 * the sprite's scale must be set before that call. Each update first clears any spin. It then
 * chooses a power and a turning impulse by comparing the inherited mBouncedCount with an eating
 * delay, and finally sets the velocity from the current angle.
 */
package com.dranolia.dranolia;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.extension.physics.box2d.PhysicsFactory;
import org.anddev.andengine.extension.physics.box2d.PhysicsWorld;
import org.anddev.andengine.extension.physics.box2d.util.Vector2Pool;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.MathUtils;

public class MedusaPassive extends Creature {

	

	public MedusaPassive(int pSpecial, float pAlpha, Player pPlayer, Engine pEngine, TiledTextureRegion pTextureRegion) {
		super(pSpecial, pAlpha, pPlayer, pEngine, pTextureRegion);
	}

	@Override
	public Settings.UType getUType() { return Settings.UType.CREATURE; }
	
	@Override
	public Body createBody(PhysicsWorld pPhysicsWorld)
	{
		final FixtureDef objectFixtureDef = PhysicsFactory.createFixtureDef(3, 0.1f, 0f);
		body = PhysicsFactory.createPolygonBody(pPhysicsWorld, this, getVertices(), BodyDef.BodyType.DynamicBody, objectFixtureDef, 32.0f);
		body.setAngularDamping(1.0f);
		body.setLinearDamping(4.0f);
		
		return body;
	}
	
	protected Vector2[] getVertices()
	{
		// Half extents are converted from pixels to physics units at 32 pixels per unit, the same
		// ratio createBody passes to PhysicsFactory.
		float w = (getWidthScaled()*0.5f) / 32.0f;
		float h = (getHeightScaled()*0.5f) / 32.0f;

		float w40 = w*0.4f;
		float w90 = w*0.9f;
		float h40 = h*0.4f;
		float h70 = h*0.7f;
		float h90 = h*0.9f;
		
 		Vector2[] vertices = {
			new Vector2(		0, -h90),
			new Vector2(	  w40, -h70),
			new Vector2(	  w90,  h40),
			new Vector2(	 -w90,  h40),
			new Vector2(	 -w40, -h70),
			};

		return vertices;
	}
	
	@Override
	public void update(){
		super.update();
		// Spin is cleared on every tick, so an impulse applied below only turns the body until the
		// next update.
		body.setAngularVelocity(0.0f);
		
		
		float xd=10;
		float yd=10;
		if(mPlayer!=null){
			xd=mPlayer.getCenterX()-mX;
			yd=mPlayer.getCenterY()-mY;
		}

		// Java's % keeps the sign, so ang stays within (-6.28, 6.28), and one wrap step brings the
		// difference into about [-3.14, 3.14]. For example, ang 6.0 and accang -0.2 give -6.2,
		// which wraps to 0.08.
		float ang=body.getAngle() % 6.28f;
		// Angle 0 points toward negative y, which matches the sin/-cos velocity below. With no
		// player, xd = yd = 10 gives a fixed target direction.
		float accang=((float)Math.atan2(xd,-yd)) % 6.28f;
		float angleDiff=accang-ang;
		if(angleDiff<-3.14f)angleDiff+=6.28f;
		if(angleDiff>3.14f)angleDiff-=6.28f;
		
		
		float eatingDelay=5;
		if(mSpecial==1){
			eatingDelay=10;
		}
		
		float pwr=0.0f;
		float brpwr=0.0f;
		if(mBouncedCount<eatingDelay){
			
			pwr=6;
			if(mSpecial==1){
				pwr=6;
			}else{
				pwr=4;
			}
			
			if(mSpecial==1){
				// The impulse is proportional to the signed angle error, so it steers toward the
				// player, and cubing the scale makes the turn grow steeply with size.
				brpwr=getScaleX()*getScaleX()*getScaleX()*angleDiff*3.0f;
			}else{
				if(MathUtils.random(0, 10)==1){
					brpwr=getScaleX()*getScaleX()*getScaleX()*8.0f;
					brpwr=MathUtils.random(-brpwr, brpwr);
				}
			}
		}else{
			
			if(mSpecial==1){
				pwr=10;
			}else{
				pwr=6;
			}
			
			if(MathUtils.random(0, 100)>50){
				brpwr=-getScaleX()*getScaleX()*getScaleX()*MathUtils.random(10, 20);
			}else{
				brpwr=getScaleX()*getScaleX()*getScaleX()*MathUtils.random(10, 20);
			}
			
			// Resetting the count returns the next update to the branch below the delay, after
			// this random spin has sent the body off in either direction.
			mBouncedCount=0;
		}
		if(brpwr!=0.0f)body.applyAngularImpulse(brpwr, true);
			
		
		// Example: scale 1.0 and pwr 4 give a speed of 4 units/s along the facing direction.
		Vector2 velocity= Vector2Pool.obtain((float)Math.sin(ang)*getScaleX()*pwr, -(float)Math.cos(ang)*getScaleX()*pwr);
		body.setLinearVelocity(velocity);
		Vector2Pool.recycle(velocity);
	}




	
}
