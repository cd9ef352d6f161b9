/*
 * Plays levels through the Device as a player would: each frame a tilt steers the player fish
 * toward a target shape. The tests then check the HUD texts, ApplicationState's score, life, time
 * and gameWon, and the change to GameEnd. Steering turns the difference between scene centres into
 * an accelerometer reading, so the level's own physics moves the fish. Every loop is bounded in
 * frames, so a level that cannot be finished fails its assertion instead of hanging.
 */
package com.dranolia.dranolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.anddev.andengine.entity.shape.Shape;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	private Device mDevice;

	/**
	 * Fresh state and a fresh device for each level; 0.2 s lets the level load before shapes are
	 * read.
	 */
	private void play(int pGroup, int pLevel) {
		ApplicationState.removeInstance();
		ApplicationState.getInstance().activeGroup = pGroup;
		ApplicationState.getInstance().activeLevel = pLevel;
		mDevice = new Device().open(Game.class);
		mDevice.advance(0.2f);
	}

	/**
	 * Returns the first match in back-to-front order, that is, the one drawn lowest.
	 */
	private Shape first(Class<?> pType) {
		for (Shape shape : mDevice.shapes()) {
			if (pType.isInstance(shape)) {
				return shape;
			}
		}
		return null;
	}

	/** Tilts the device so that the player fish heads for the target, as a player would. */
	private void steerTo(Shape pTarget) {
		final Shape player = first(PlayerFish.class);
		// Before the player fish exists, steering measures from the scene origin.
		final float[] from = player == null ? new float[] { 0, 0 } : player.getSceneCenterCoordinates();
		final float[] to = pTarget.getSceneCenterCoordinates();
		final float dx = to[0] - from[0], dy = to[1] - from[1];
		// The floor of 1 keeps the direction finite when the player already sits on the target.
		final float length = Math.max(1, (float) Math.hypot(dx, dy));
		// A tilt of length 5 toward the target, with x negated and y not. Example: a target 30
		// right and 40 below gives length 50 and a tilt of (-3, 4).
		mDevice.tilt(-5 * dx / length, 5 * dy / length);
		mDevice.tick();
	}

	@Test
	public void tiltingOntoEveryPearlWinsTheLevel() {
		play(1, 1);
		assertNotNull(mDevice.find("Time:"));
		assertNotNull(mDevice.find("0/3"));
		// At most 40 s of frames, stopping as soon as the completed panel shows.
		for (int i = 0; i < 60 * 40 && mDevice.find("gfx/menu/level_completed.png") == null; i++) {
			Shape pearl = null;
			for (Shape shape : mDevice.shapes()) {
				// Keeps the last collectable pearl in draw order, not the nearest.
				if (shape instanceof Pearl && ((Pearl) shape).isCollectable) {
					pearl = shape;
				}
			}
			if (pearl != null) {
				steerTo(pearl);
			} else {
				mDevice.tick();
			}
		}
		assertNotNull(mDevice.find("3/3"));
		// Three pearls at 1000 each.
		assertNotNull(mDevice.find("3000"));
		assertTrue(ApplicationState.getInstance().gameWon);
		// The win panel stays briefly: still Game after 0.9 s, GameEnd after 0.2 s more.
		mDevice.advance(0.9f);
		assertTrue(mDevice.current() instanceof Game);
		mDevice.advance(0.2f);
		assertTrue(mDevice.current() instanceof GameEnd);
	}

	/** Steers onto the nearest shape of the type (filtered) until the condition holds. */
	private boolean chase(Class<?> pType, java.util.function.BooleanSupplier pUntil, float pSeconds) {
		// Each frame aims again at the first shape of the type and rechecks the condition, for at
		// most pSeconds * 60 frames; the result is the condition's final value, for the caller to
		// assert.
		for (int i = 0; i < pSeconds * 60 && !pUntil.getAsBoolean(); i++) {
			final Shape target = first(pType);
			if (target != null) {
				steerTo(target);
			} else {
				mDevice.tick();
			}
		}
		return pUntil.getAsBoolean();
	}

	@Test
	public void theLevelIsLostWhenTimeRunsOut() {
		play(1, 1);
		// The level's clock has not yet run out here; one more second brings it to 0:00.
		mDevice.advance(62.5f);
		assertTrue(mDevice.current() instanceof Game);
		mDevice.advance(1);
		assertNotNull(mDevice.find("0:00"));
		assertNotNull(mDevice.find("gfx/menu/level_failed.png"));
		mDevice.advance(1);
		assertTrue(mDevice.current() instanceof GameEnd);
		assertFalse(ApplicationState.getInstance().gameWon);
	}

	@Test
	public void theLevelIsLostWhenABiteTakesTheLastLife() {
		play(1, 4);
		final ApplicationState state = ApplicationState.getInstance();
		// With one life left, the first bite ends the level.
		state.life = 1;
		assertTrue(chase(Fish.class, () -> state.life == 0, 30));
		assertNotNull(mDevice.find("gfx/menu/level_failed.png"));
		assertFalse(state.gameWon);
	}

	@Test
	public void poisonPuffsThePlayerWhoThenEatsAFish() {
		play(1, 4);
		final ApplicationState state = ApplicationState.getInstance();
		// Starting at 50 lives, a poison is detected as life reading exactly 60.
		state.life = 50;
		assertTrue(chase(PuffPoison.class, () -> state.life == 60, 20));
		mDevice.tick();
		// One more frame under a gentle tilt before the puffed sprite is looked for.
		mDevice.tilt(0, 1);
		mDevice.tick();
		assertNotNull(first(PlayerFishPuffed.class));
		// The fish flees a puffed player, so it is caught against a wall; when the puff wears off,
		// another poison gives ten more seconds.
		final java.util.function.BooleanSupplier eaten = () -> mDevice.find("gfx/game/fishbone.png") != null;
		// Up to five rounds, each hunt ending when a fishbone shows or the puff wears off.
		for (int attempt = 0; attempt < 5 && !eaten.getAsBoolean(); attempt++) {
			chase(Fish.class, () -> eaten.getAsBoolean() || first(PlayerFishPuffed.class) == null, 12);
			if (!eaten.getAsBoolean()) {
				chase(PuffPoison.class, () -> first(PlayerFishPuffed.class) != null, 20);
			}
		}
		assertTrue(eaten.getAsBoolean());
		mDevice.tick();
		// A red fish is worth 250; pearls met on the way are worth 1000 each.
		assertEquals(250, state.score % 1000);
	}

	@Test
	public void backPausesAndTheTimeStandsStillUntilResume() {
		play(1, 1);
		mDevice.advance(4);
		// The time is read after 4 s of play as the baseline for the pause.
		final int time = ApplicationState.getInstance().time;
		mDevice.back();
		assertNotNull(mDevice.find("Resume"));
		// Positions are saved while the pause buttons show, to tap there after resume.
		final float[][] buttons = { mDevice.find("Resume").getSceneCenterCoordinates(),
				mDevice.find("Restart").getSceneCenterCoordinates(), mDevice.find("Exit").getSceneCenterCoordinates() };
		mDevice.advance(5);
		assertEquals(time, ApplicationState.getInstance().time);
		mDevice.tap("Resume");
		// While the game runs, taps where the hidden pause buttons lie do nothing.
		for (float[] button : buttons) {
			mDevice.tap(button[0], button[1]);
		}
		mDevice.advance(3);
		assertTrue(mDevice.current() instanceof Game);
		// Only the 3 s after resume count; the 5 s spent paused do not.
		assertEquals(time - 3, ApplicationState.getInstance().time);

		mDevice.back();
		mDevice.tap("Restart");
		assertTrue(mDevice.current() instanceof Game);
		mDevice.advance(1);
		// Restart resets the clock, so one second into the new run reads 63.
		assertEquals(63, ApplicationState.getInstance().time);
		mDevice.back();
		mDevice.tap("Exit");
		assertTrue(mDevice.current() instanceof LevelsMenu);
	}

	@Test
	public void withoutABackKeyThePauseButtonPauses() {
		ApplicationState.removeInstance();
		// Set before the level opens; with this flag false, the button showing the exit asset
		// pauses the game.
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("MMA", 0).edit()
				.putBoolean("backbutton.enabled", false).commit();
		play(1, 1);
		mDevice.advance(2);
		final int time = ApplicationState.getInstance().time;
		mDevice.tap("gfx/menu/button_exit.png");
		assertNotNull(mDevice.find("Resume"));
		mDevice.advance(3);
		assertEquals(time, ApplicationState.getInstance().time);
		mDevice.tap("Resume");
		mDevice.advance(2);
		assertEquals(time - 2, ApplicationState.getInstance().time);
	}

	@Test
	public void leavingWhileTheLevelLoadsLetsItLoadRunAndPause() {
		ApplicationState.removeInstance();
		mDevice = new Device().open(Game.class);
		// Leaving right after open, before any frame has run, must still let the level load, run
		// and respond to back.
		mDevice.leaveAndReturn();
		mDevice.advance(1.2f);
		// The level runs, so back pauses it.
		mDevice.back();
		assertNotNull(mDevice.find("Resume"));
		final int time = ApplicationState.getInstance().time;
		mDevice.advance(3);
		assertEquals(time, ApplicationState.getInstance().time);
	}

	@Test
	public void everyLevelOfEveryGroupLoads() {
		// Three groups of 15 levels, each on its own device.
		for (int group = 1; group <= 3; group++) {
			for (int level = 1; level <= 15; level++) {
				play(group, level);
				mDevice.advance(1);
				assertNotNull(group + "-" + level, mDevice.find("Pearls:"));
				// iceMode is set for group 3 levels only.
				assertEquals(group == 3, ApplicationState.getInstance().iceMode);
			}
		}
	}
}
