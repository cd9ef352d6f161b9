/*
 * Opens the screen shown before a level, for group 2 level 4, and checks that it shows the level's
 * name, number and time. It then walks help, back and exit, and checks that a tap on the panel
 * starts Game.
 */
package com.dranolia.dranolia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

	@Test
	public void showsTheLevelFile_panelPlays_helpToggles_exitAndBackGoToLevels() {
		ApplicationState.removeInstance();
		ApplicationState.getInstance().activeGroup = 2;
		ApplicationState.getInstance().activeLevel = 4;
		// level-02-04.xml has breeders, which this screen's loader must pass over
		final Device device = new Device().open(GameStart.class);
		device.advance(0.2f);
		assertNotNull(device.find("Kelp"));
		assertNotNull(device.find("Level 4"));
		assertNotNull(device.find("1:15"));

		device.tap("gfx/menu/button_help.png");
		assertNull(device.find("Kelp"));
		device.tap("gfx/menu/help.png");
		assertNotNull(device.find("Kelp"));
		device.tap("gfx/menu/button_help.png");
		// Help is open at this point, so the first back only closes it and the second leaves for
		// the levels menu.
		device.back();
		assertTrue(device.current() instanceof GameStart);
		assertNull(device.find("gfx/menu/help.png"));
		device.back();
		assertTrue(device.current() instanceof LevelsMenu);

		// Starts a new GameStart from the current LevelsMenu on the same device stack.
		device.open(GameStart.class).advance(0.2f);
		device.tap("gfx/menu/button_exit.png");
		assertTrue(device.current() instanceof LevelsMenu);

		device.open(GameStart.class).advance(0.2f);
		// A tap on the background panel starts the level.
		device.tap("gfx/menu/menu_background.png");
		assertTrue(device.current() instanceof Game);
	}
}
