/*
 * Shows short-lived pop-up texts by reusing TextPop objects from a pool. Call start() once to
 * register a repeating 0.05 s timer. Each tick advances every live text on the update thread, and
 * texts whose lifetime ran out are recycled: hidden and excluded from updates, but still attached
 * to the scene. popText takes a pooled item, reinitialises it and makes it visible again.
 */
package com.dranolia.dranolia;

import javax.microedition.khronos.opengles.GL10;

import android.util.SparseArray;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.util.pool.GenericPool;

public class TextPopper {
	
	private static final String TAG = "MMA";
	/**
	 * Seconds between ticks, matching the 50 ms that TextPop.update assumes per call.
	 */
	private static final float UPDATE_FREQUENCY = 0.05f;
	
	/**
	 * A registry of every TextPop ever allocated, including recycled ones, keyed 1, 2, 3… by
	 * mTextCounter.
	 */
	private SparseArray<TextPop> texts = new SparseArray<TextPop>();
	private int mTextCounter = 0;
	protected Engine mEngine;
	protected Scene mScene;
	protected Font mFont;
	private TextPool mTextPool;

	public TextPopper(Font pFont, Engine pEngine, Scene pScene) {
		mEngine = pEngine;
		mScene = pScene;
		mFont = pFont;
		mTextPool = new TextPool();
	}
	
	public void start(){
		mEngine.registerUpdateHandler(new TimerHandler(UPDATE_FREQUENCY, true, new ITimerCallback() {
	
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				update();
			}
		}));
	}
	
	public void popText(float pX, float pY, String pText, float pR, float pG, float pB) {
		// Defaults to growing from scale 1 to 1.6 with fading.
		popText(pX, pY, pText, pR, pG, pB, 1f, 1.6f, true);
	}

	public void popText(float pX, float pY, String pText, float pR, float pG, float pB, float pScaleFrom, float pScaleTo, boolean pChangeAlpha) {
		TextPop text = mTextPool.obtainPoolItem();
		text.initialize(pX, pY, pText, pR, pG, pB, pScaleFrom, pScaleTo, pChangeAlpha);
		// Reverses what onHandleRecycleItem did to a reused item.
		text.setVisible(true);
		text.setIgnoreUpdate(false);
	}
	public void popText(float pX, float pY, String pText) {
		// Defaults to scale 1→1.6 over 300 ms with fading.
		popText(pX, pY, pText, 1f, 1.6f, 300, true);
	}
	public void popText(float pX, float pY, String pText, float pScaleFrom, float pScaleTo, int pTimeLimit, boolean pChangeAlpha) {
		TextPop text = mTextPool.obtainPoolItem();
		text.initialize(pX, pY, pText, pScaleFrom, pScaleTo, pTimeLimit, pChangeAlpha);
		text.setVisible(true);
		text.setIgnoreUpdate(false);
	}
	
	public void update() {
		mEngine.runOnUpdateThread(new Runnable() {
			
			@Override
			public void run() {
				// Walks all allocated texts. isRemoved skips idle ones so each finished text is
				// recycled only once; initialize clears isRemoved when the item is reused.
				for(int i=0; i<texts.size(); i++){
					TextPop text = texts.get(texts.keyAt(i));
					if(!text.isRemoved){
						if(text.toBeRemoved){
							text.isRemoved = true;
							text.toBeRemoved = false;
							mTextPool.recyclePoolItem(text);
						} else {
							text.update();
						}
					}
				}
			}
		});
	}
    
    /**
     * GenericPool calls onAllocatePoolItem only when no recycled item is available, so the
     * registry grows only when more texts are live at once than ever before.
     */
    private class TextPool extends GenericPool<TextPop> {
    	
    	public TextPool() {
    		
		}

		public TextPool(int pInitialSize, int pGrowth) {
    		super(pInitialSize, pGrowth);
		}
		
		@Override
		protected TextPop onAllocatePoolItem() {
			// Incremented before the put, so the first key is 1.
			mTextCounter++;
			// Each item is created with a 10-character placeholder and capacity 10, then hidden
			// until popText initialises it.
			TextPop text = new TextPop(0, 0,  mFont, "xxxxxxxxxx", 10);
			text.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			text.setVisible(false);
			// Attached once at allocation and never detached; recycling only hides it.
			mScene.attachChild(text);
			texts.put(mTextCounter, text);
			return text;
		}

		@Override
		protected void onHandleObtainItem(TextPop pItem) {

		}

		@Override
		protected void onHandleRecycleItem(TextPop pItem) {
			pItem.setVisible(false);
			pItem.setIgnoreUpdate(true);
		}
    	
    }

}
