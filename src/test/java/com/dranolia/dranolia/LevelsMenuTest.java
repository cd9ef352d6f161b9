/*
 * Checks the level list for group 1. Each level box shows its number and the stars stored for that
 * level of group 1. The first level tap shows help once and records that it was shown. Help, exit
 * and back lead where they should.
 */
package com.dranolia.dranolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.shape.Shape;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LevelsMenuTest {

	private Device mDevice;

	@Before
	public void openLevels() {
		ApplicationState.removeInstance();
		RuntimeEnvironment.getApplication().getSharedPreferences("MMA", Context.MODE_PRIVATE).edit()
				.putInt("level.stars.01.02", 3).putInt("level.stars.01.07", 1).putInt("level.stars.02.02", 2).commit();
		ApplicationState.getInstance().activeGroup = 1;
		mDevice = new Device().open(LevelsMenu.class);
		mDevice.advance(0.2f);
	}

	private int stars(String pLevel) {
		// The number text's parent is its level box, and the stars drawn in the box share that
		// parent.
		final IEntity box = mDevice.find(pLevel).getParent();
		int stars = 0;
		for (Shape shape : mDevice.shapes()) {
			// Counts small star sprites whose parent is that box.
			stars += shape.getParent() == box && "gfx/menu/star_small.png".equals(mDevice.asset(shape)) ? 1 : 0;
		}
		return stars;
	}

	@Test
	public void levelBoxesShowTheirStoredStars() {
		for (int level = 1; level <= 15; level++) {
			assertNotNull(mDevice.find(String.valueOf(level)));
		}
		assertEquals(3, stars("2"));
		assertEquals(1, stars("7"));
		assertEquals(0, stars("1"));
	}

	@Test
	public void theFirstLevelTapShowsHelpWhoseTapOpensTheGame() {
		// With help.initial unset, this tap shows help, and the help tap then starts level 3.
		mDevice.tap("3");
		assertNotNull(mDevice.find("gfx/menu/help.png"));
		mDevice.tap("gfx/menu/help.png");
		assertTrue(mDevice.current() instanceof Game);
		assertEquals(3, ApplicationState.getInstance().activeLevel);
		assertEquals(true, mDevice.prefs().get("help.initial"));

		mDevice.back();
		// A new levels menu on the same stack; with help.initial stored, a level tap opens the
		// game directly.
		mDevice.open(LevelsMenu.class).advance(0.2f);
		mDevice.tap("5");
		assertTrue(mDevice.current() instanceof Game);
		assertEquals(5, ApplicationState.getInstance().activeLevel);
	}

	@Test
	public void helpToggles_exitAndBackGoToGroups() {
		mDevice.tap("gfx/menu/button_help.png");
		mDevice.tap("gfx/menu/help.png");
		assertTrue(mDevice.current() instanceof LevelsMenu);
		mDevice.back();
		assertTrue(mDevice.current() instanceof LevelGroupsMenu);
		ApplicationState.getInstance().activeGroup = 1;
		mDevice.open(LevelsMenu.class).advance(0.2f);
		mDevice.tap("gfx/menu/button_exit.png");
		assertTrue(mDevice.current() instanceof LevelGroupsMenu);
	}
}
