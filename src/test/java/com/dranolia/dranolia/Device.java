/*
 * Keeps a back stack of Robolectric activity controllers and moves the app forward one frame at a
 * time. Each tick idles the main looper by 16 ms, gives the top activity's engine one 1/60 s
 * update, and then runs follow, so that activities started or finished during that frame take
 * effect before the next step. Input helpers and shape queries all go to the engine of the top
 * activity only. Explicit intents become new controllers, while intents without a component are
 * only collected in mExternal.
 */
package com.dranolia.dranolia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.shape.Shape;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.ui.activity.BaseGameActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/**
 * Drives the app under Robolectric as a device would: it steps the current activity's engine as
 * the GL thread would, hands it touches, keys and tilt, and follows startActivity and finish with
 * a back stack. The start (Start) and the tests both use it.
 */
public class Device {

	/**
	 * One engine frame in seconds; advance and tick both count in it, so one second is 60 ticks.
	 */
	public static final float TICK = 1f / 60;

	/**
	 * Ordered bottom to top; the last entry is the running activity and the only resumed one.
	 */
	private final List<ActivityController<? extends Activity>> mStack = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * One accelerometer for the whole device, added to each new activity's sensor manager in
	 * launch so tilt reaches whichever activity listens.
	 */
	private final Sensor mAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	/** Intents with no activity of this app behind them (web and market pages). */
	public final List<Intent> mExternal = new ArrayList<Intent>();

	/** Opens an activity by explicit intent: from the current one, or as the app's first. */
	public Device open(Class<? extends Activity> pClass) {
		// With nothing running there is no activity to start from, so the first intent is launched
		// directly against the application context.
		if (mStack.isEmpty()) {
			launch(new Intent(RuntimeEnvironment.getApplication(), pClass));
		} else {
			// Starting through the current activity lets Robolectric record the intent; follow
			// then builds its controller and pauses the current one.
			current().startActivity(new Intent(current(), pClass));
			follow();
		}
		return this;
	}

	public Activity current() {
		// Fails with an index error once the stack is empty, for example after the exit box
		// finished the last activity; isEmpty is the check for that case.
		return mStack.get(mStack.size() - 1).get();
	}

	public Engine engine() {
		// The cast fails for an activity that is not a BaseGameActivity.
		return ((BaseGameActivity) current()).getEngine();
	}

	public void advance(float pSeconds) {
		// Rounds to whole frames: 0.2 s gives 12 ticks and 2.9 s gives 174, while a span under
		// half a tick gives none.
		for (int i = Math.round(pSeconds / TICK); i > 0; i--) {
			tick();
		}
	}

	public void tick() {
		// Once the last activity has finished there is no engine to step, so a tick does nothing.
		if (mStack.isEmpty()) {
			return;
		}
		// Runs main-thread work posted for this frame before the engine update, as the UI thread
		// would run alongside the GL thread.
		ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(16));
		// onUpdate is given nanoseconds: 1/60 s becomes 16 666 666 after the cast truncates.
		engine().onUpdate((long) (TICK * 1e9));
		// A frame can start or finish activities, for example timed screen changes, so the stack
		// is updated before anything reads current().
		follow();
	}

	public void tap(float pX, float pY) {
		// Down and then up at the same point make one tap; the tick lets its effects, including an
		// activity change, appear before the caller checks.
		engine().onTouch(pX, pY, MotionEvent.ACTION_DOWN);
		engine().onTouch(pX, pY, MotionEvent.ACTION_UP);
		tick();
	}

	/** Taps the middle of the first visible shape showing this asset (or text). */
	public void tap(String pWhat) {
		// Matches on asset path or text and takes the first hit in back-to-front order, so when
		// two shapes share an asset the one drawn underneath is tapped.
		final Shape shape = find(pWhat);
		if (shape == null) {
			// The screen dump in the message lists what was visible instead.
			throw new IllegalStateException(pWhat + " is not on the screen:\n" + screen());
		}
		final float[] center = shape.getSceneCenterCoordinates();
		// The scene-space centre already includes the offsets and scale of parent entities, so
		// nested shapes are hit where they are drawn.
		tap(center[0], center[1]);
	}

	/** Leaves the app and comes back to it, as the home key and the app's icon would. */
	public void leaveAndReturn() {
		// Only the top activity goes through pause, stop, restart and resume, and no frame runs in
		// between.
		mStack.get(mStack.size() - 1).pause().stop().restart().resume();
	}

	public void back() {
		final Activity activity = current();
		// Back goes through the activity's key dispatch, not the engine; follow runs before the
		// tick so a finish caused by back pops the stack first.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		follow();
		tick();
	}

	public void tilt(float pX, float pY) {
		final SensorManager sensors = (SensorManager) current().getSystemService(Context.SENSOR_SERVICE);
		// Sends x and y as given and a fixed 9.81 on z, as a device lying face up reads; only
		// listeners registered with the current activity's sensor manager receive it.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(mAccelerometer).setValues(new float[] { pX, pY, 9.81f })
				.setTimestamp(System.nanoTime()).build());
	}

	public Map<String, ?> prefs() {
		// Sorted by key in a new map the caller may keep; "MMA" is the preference file the tests
		// read and seed.
		return new TreeMap<String, Object>(current().getSharedPreferences("MMA", Context.MODE_PRIVATE).getAll());
	}

	/** Every visible shape of the current scene and its child scenes, back to front. */
	public List<Shape> shapes() {
		final List<Shape> shapes = new ArrayList<Shape>();
		// If the engine has no scene yet, visible receives null and adds nothing.
		visible(engine().getScene(), shapes);
		return shapes;
	}

	public Shape find(String pWhat) {
		for (Shape shape : shapes()) {
			if (pWhat.equals(asset(shape)) || pWhat.equals(text(shape))) {
				return shape;
			}
		}
		return null;
	}

	/** The current activity and every visible shape: asset, tile, text and scene position. */
	public String screen() {
		final StringBuilder sb = new StringBuilder(current().getClass().getSimpleName()).append('\n');
		for (Shape shape : shapes()) {
			final float[] center = shape.getSceneCenterCoordinates();
			final float[] at = { center[0] - shape.getWidthScaled() / 2, center[1] - shape.getHeightScaled() / 2 };
			sb.append(String.format("  %s", shape.getClass().getSimpleName()));
			if (asset(shape) != null) {
				sb.append(' ').append(asset(shape));
			}
			if (shape instanceof AnimatedSprite) {
				sb.append(" tile=").append(((AnimatedSprite) shape).getCurrentTileIndex());
			}
			if (text(shape) != null) {
				sb.append(" \"").append(text(shape).replace("\n", "\\n")).append('"');
			}
			sb.append(String.format(" at %.0f,%.0f size %.0fx%.0f%n", at[0], at[1],
					shape.getWidthScaled(), shape.getHeightScaled()));
		}
		return sb.toString();
	}

	private static void visible(IEntity pEntity, List<Shape> pShapes) {
		final Entity entity = (Entity) pEntity;
		// A hidden entity hides its whole subtree, so nothing under it is collected even if it is
		// itself marked visible.
		if (entity == null || !entity.isVisible()) {
			return;
		}
		// A parent is added before its children, which gives draw order.
		if (entity instanceof Shape) {
			pShapes.add((Shape) entity);
		}
		for (int i = 0; i < entity.getChildCount(); i++) {
			visible(entity.getChild(i), pShapes);
		}
		// The child scene is visited after the scene's own children, so an overlay such as a menu
		// or pause panel comes later in the list than what it covers.
		if (entity instanceof Scene) {
			visible(((Scene) entity).getChildScene(), pShapes);
		}
	}

	public static String asset(Shape pShape) {
		// Sprite and AnimatedSprite are checked separately; any other shape, such as Text, has no
		// asset and gives null.
		if (pShape instanceof Sprite) {
			return ((Sprite) pShape).getTextureRegion().getAssetPath();
		}
		if (pShape instanceof AnimatedSprite) {
			return ((AnimatedSprite) pShape).getTextureRegion().getAssetPath();
		}
		return null;
	}

	private static String text(Shape pShape) {
		return pShape instanceof Text ? ((Text) pShape).getText() : null;
	}

	private void launch(Intent pIntent) {
		// An intent without a component cannot be built into a controller, so it is only recorded.
		if (pIntent.getComponent() == null) {
			mExternal.add(pIntent);
			return;
		}
		final Class<? extends Activity> type;
		try {
			// Loads the activity class named in the explicit component; an unknown class is a
			// setup error and fails the run.
			type = Class.forName(pIntent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if (!mStack.isEmpty()) {
			// The previous top activity is paused and stopped but kept, so finishing the new one
			// can restart and resume it as Android's back stack would.
			mStack.get(mStack.size() - 1).pause().stop();
		}
		final ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, pIntent);
		// The sensor is added before setup, so it already exists when the activity looks it up
		// during creation or resume.
		shadowOf((SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE)).addSensor(mAccelerometer);
		mStack.add(controller);
		// setup runs create, start, post-create, resume and visible, leaving the new activity
		// resumed on top.
		controller.setup();
	}

	/** Starts what the activities started and drops those that finished, as Android would. */
	private void follow() {
		// Repeats until a full pass changes nothing, since a launched activity can start another
		// and a finish can uncover one that has a pending start.
		boolean changed = true;
		while (changed) {
			changed = false;
			// After one launch the scan stops and the finish loop runs; the outer loop then
			// rescans the changed stack.
			for (int i = mStack.size() - 1; i >= 0; i--) {
				final Intent next = shadowOf(mStack.get(i).get()).getNextStartedActivity();
				if (next != null) {
					launch(next);
					changed = true;
					break;
				}
			}
			// Walked top down so that removing index i keeps lower indexes valid. Example: an
			// activity that starts another and then finishes sits below the new top by now, so it
			// is destroyed with no restart of anything.
			for (int i = mStack.size() - 1; i >= 0; i--) {
				final ActivityController<? extends Activity> controller = mStack.get(i);
				if (controller.get().isFinishing()) {
					// Only a finishing top activity is still resumed, so only it needs pause and
					// stop; one lower down is already stopped.
					final boolean top = i == mStack.size() - 1;
					if (top) {
						controller.pause().stop();
					}
					controller.destroy();
					mStack.remove(i);
					if (top && !mStack.isEmpty()) {
						// The uncovered activity comes back through restart and resume.
						mStack.get(mStack.size() - 1).restart().resume();
					}
					changed = true;
				}
			}
		}
	}

	public boolean isEmpty() {
		return mStack.isEmpty();
	}
}
