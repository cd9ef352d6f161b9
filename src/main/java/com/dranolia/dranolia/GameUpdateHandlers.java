/*
 * Process-wide list of timer handlers that can be detached from or reattached to an engine all at
 * once. getInstance creates the instance lazily, and removeInstance discards it so the next call
 * starts empty.
 */
package com.dranolia.dranolia;

import android.util.SparseArray;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.handler.timer.TimerHandler;

public class GameUpdateHandlers {
	private static GameUpdateHandlers singletonInstance = null;
	private SparseArray<TimerHandler> mHandlers = new SparseArray<TimerHandler>();
	
	private GameUpdateHandlers() {
	}
	
	public static synchronized GameUpdateHandlers getInstance() {
		if (singletonInstance == null) {
			singletonInstance = new GameUpdateHandlers();
		}
		return singletonInstance;
	}
	
	public static synchronized void removeInstance() {
		singletonInstance = null;
	}
	
	public void addHandler(TimerHandler pTimerHandler) {
		// Keys run 1, 2, 3 and so on, and they stay unique because nothing is ever removed one at
		// a time.
		this.mHandlers.put(this.mHandlers.size()+1, pTimerHandler);
	}
	
	public void unregisterHandlers(Engine pEngine) {
		for (int i = 0; i < this.mHandlers.size(); i++) {
			TimerHandler timerHandler = this.mHandlers.valueAt(i);
			pEngine.unregisterUpdateHandler(timerHandler);
		}
	}
	
	public void registerHandlers(Engine pEngine) {
		for (int i = 0; i < this.mHandlers.size(); i++) {
			TimerHandler timerHandler = this.mHandlers.valueAt(i);
			pEngine.registerUpdateHandler(timerHandler);
		}
	}
	
	public void emptyHandlers() {
		// This drops the list without unregistering it. Call unregisterHandlers first if the
		// handlers are still registered with an engine.
		this.mHandlers = new SparseArray<TimerHandler>();
	}
	
}
