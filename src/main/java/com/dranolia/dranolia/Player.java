/*
 * Wraps two fish, a normal one and a puffed one, and forwards position, rotation, body and input
 * calls to whichever is current in mFish. puff swaps to the puffed fish, carrying over the normal
 * one's position and velocity, and grows it from half to full scale in 0.5 s. onManagedUpdate then
 * times the puff on the engine clock: it starts a wobble warning after 8 s and swaps back after 10
 * s. start adds a 0.01 s timer that runs the current fish's update and launches that wobble.
 * setFish must be called before start or any forwarded call, since all of them go through mFish.
 */
package com.dranolia.dranolia;

import com.badlogic.gdx.physics.box2d.Body;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.LoopEntityModifier;
import org.anddev.andengine.entity.modifier.ParallelEntityModifier;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.util.modifier.IModifier;
import org.anddev.andengine.util.modifier.LoopModifier;

public class Player extends Entity {

	private static final float UPDATE_FREQUENCY = 0.01f;
	public PlayerFish mFish;
	private PlayerFish mFishNormal;
	private PlayerFish mFishPuffed;
	/**
	 * isInTransformState is raised by the puff timer in onManagedUpdate, and startedTransformation
	 * makes update register the wobble only once. puff and unPuff reset both, so every puff can
	 * wobble once.
	 */
	private boolean isInTransformState = false;
	private boolean startedTransformation = false;
	/**
	 * Engine seconds at the start of the puff, or 0 when not puffed.
	 */
	private float mPuffStarted = 0f;
	public boolean isPuffed = false;
	protected Engine mEngine;
	private ApplicationState mAppState;
	
	public Player(Engine pEngine) {
		mEngine = pEngine;
		mAppState = ApplicationState.getInstance();
	}
	
	
	public void setFish(PlayerFish pFishNormal, PlayerFish pFishPuffed) {
		mFishNormal = pFishNormal;
		mFishPuffed = pFishPuffed;
		mFish = mFishNormal;
		// Only the normal fish is activated here. The puffed fish is left as it is until puff
		// switches to it.
		mFish.setActive();
	}
	
	public void start(){
	
		TimerHandler mUpdateHandler = new TimerHandler(UPDATE_FREQUENCY, true, new ITimerCallback()
		{
			@Override
			public void onTimePassed(final TimerHandler pTimerHandler)
			{
				update();
			}
		});
		
		mEngine.registerUpdateHandler(mUpdateHandler);
		mAppState.gameUpdateHandlers.addHandler(mUpdateHandler);
	}
	
	public void update() {
		mFish.update();	
		// The first tick after the 8 s mark registers the modifier and sets the guard, so later
		// ticks skip this block.
		if(isInTransformState && (!startedTransformation)) {
			startedTransformation = true;
			// halfScale is half the player scale. The wobble swings between 0.8 and 1.25 times
			// that scale over 1.8 s and ends at 0.8.
			float halfScale=mFish.getPlayerScale();
			halfScale=halfScale/2.0f;
			LoopEntityModifier mod = new LoopEntityModifier(new IEntityModifier.IEntityModifierListener()
			{
				@Override
				public void onModifierFinished(final IModifier<IEntity> pEntityModifier, final IEntity pEntity)
				{
				}
			}, 0, new LoopEntityModifier.ILoopEntityModifierListener()
			{
				@Override
				public void onLoopFinished(final LoopModifier<IEntity> pLoopEntityModifier, final int pLoopsRemaining)
				{
				}
			}, new SequenceEntityModifier(
					new ScaleModifier(0.2f,2*halfScale,2.5f*halfScale)
				,	new ScaleModifier(0.2f,2.5f*halfScale,1.6f*halfScale)
				,	new ScaleModifier(0.2f,1.6f*halfScale,2.2f*halfScale)
				,	new ScaleModifier(0.2f,2.2f*halfScale,1.6f*halfScale)
				,	new ScaleModifier(0.2f,1.6f*halfScale,2.0f*halfScale)
				,	new ScaleModifier(0.2f,2.0f*halfScale,1.6f*halfScale)
				,	new ScaleModifier(0.2f,1.6f*halfScale,1.8f*halfScale)
				,	new ScaleModifier(0.2f,1.8f*halfScale,1.6f*halfScale)
				,	new ScaleModifier(0.1f,1.6f*halfScale,1.8f*halfScale)
				,	new ScaleModifier(0.1f,1.8f*halfScale,1.6f*halfScale)

				));
			// Removing the finished modifier stops wobble modifiers from piling up on the fish
			// across puffs.
			mod.setRemoveWhenFinished(true);
			mFish.registerEntityModifier(mod);
		}
	}

	public void puff() {
		// Puffing again while puffed does nothing, so it restarts neither the 10 s timer nor the
		// grow animation.
		if(!isPuffed) {
			mFish = mFishPuffed;
			// The copy happens before the swap completes: the puffed body takes the normal body's
			// position, angle and velocity, and only then is the normal body deactivated.
			mFishPuffed.copyFish(mFishNormal);
			mFishNormal.setPassive();
			mFishPuffed.setActive();
			isPuffed = true;
			mPuffStarted = mEngine.getSecondsElapsedTotal();

			isInTransformState = false;
			startedTransformation = false;
			
			float scale=mFish.getPlayerScale();
			// The fish starts at half size so the modifier below grows it to full scale over 0.5
			// s.
			mFish.setScale(scale/2.0f);

			LoopEntityModifier mod = new LoopEntityModifier(new IEntityModifier.IEntityModifierListener()
			{
				@Override
				public void onModifierFinished(final IModifier<IEntity> pEntityModifier, final IEntity pEntity)
				{
				}
			}, 0, new LoopEntityModifier.ILoopEntityModifierListener()
			{
				@Override
				public void onLoopFinished(final LoopModifier<IEntity> pLoopEntityModifier, final int pLoopsRemaining)
				{
				}
			}, new ParallelEntityModifier(
					new SequenceEntityModifier(
							new ScaleModifier(0.5f,scale/2.0f,scale)
					)
					
			));
			mod.setRemoveWhenFinished(true);
			mFish.registerEntityModifier(mod);
		}
	}

	public void unPuff() {
		if(isPuffed) {
			mFish = mFishNormal;
			// Mirrors puff, except that the scale is restored directly with setPlayerScale instead
			// of being animated.
			mFishNormal.copyFish(mFishPuffed);
			mFishPuffed.setPassive();
			mFishNormal.setActive();
			mFish.setPlayerScale();
			isPuffed = false;
			mPuffStarted = 0f;
			
			isInTransformState = false;
			startedTransformation = false; 
		}
		
	}
	
	@Override
	protected void onManagedUpdate(final float pSecondsElapsed) {
		if(isPuffed) {
			// Example: puffing at 100 s enters the transform state once the clock passes 108 s and
			// unpuffs after 110 s.
			float secondsElapsed = mEngine.getSecondsElapsedTotal() - mPuffStarted;
			if(secondsElapsed > 8 && ! isInTransformState) {
				isInTransformState = true;
			}
			if (secondsElapsed > 10) {
				unPuff();
			}
		}
		super.onManagedUpdate(pSecondsElapsed);
	}
	
	public boolean fastTurn() {
		return mFish.fastTurn();
	}
	
	public boolean splash() {
		return mFish.splash();
	}
	
	public float getCenterX(){
		return mFish.getCenterX();
	}
	
	public float getCenterY(){
		return mFish.getCenterY();
	}
	
	/**
	 * The position and rotation getters report the current fish, not this entity's own fields.
	 */
	@Override
	public float getX(){
		return mFish.getX();
	}
	
	public Body getBody(){
		return mFish.body;
	}
	
	@Override
	public float getY(){
		return mFish.getY();
	}
	
	@Override
	public float getRotation(){
		return mFish.getRotation();
	}
	
	public void applyAccelerometer(float pGravityX, float pGravityY) {
		mFish.applyAccelerometer(pGravityX, pGravityY);
	}

	
	
}
