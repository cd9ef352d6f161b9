/*
 * Checks the level group menu from a fresh state. Group 1 opens its levels, while groups 2 and 3
 * sit behind a like box and a rate box. Yes in either box stores a flag, opens an outside page and
 * removes the group's lock. Back and exit lead through the box and help to the main menu.
 */
package com.dranolia.dranolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevelGroupsMenuTest {

	private static final String YES = "gfx/menu/button_yes.png";
	private static final String FACEBOOK_LOCK = "gfx/menu/lock_facebook.png";
	private static final String MARKET_LOCK = "gfx/menu/lock_market.png";

	private Device mDevice;

	@Before
	public void openGroups() {
		// Fresh singleton so each test starts with no active group.
		ApplicationState.removeInstance();
		mDevice = new Device().open(LevelGroupsMenu.class);
		mDevice.advance(0.2f);
	}

	@Test
	public void anOpenGroupOpensItsLevels() {
		assertNotNull(mDevice.find("Reef"));
		mDevice.tap("gfx/levels/group_01.png");
		assertTrue(mDevice.current() instanceof LevelsMenu);
		assertEquals(1, ApplicationState.getInstance().activeGroup);
	}

	@Test
	public void likeAndRateMenusUnlockTheirGroupsForGood() {
		mDevice.tap("gfx/levels/group_02.png");
		// No closes the box and stays on the group menu without unlocking.
		mDevice.tap("gfx/menu/button_no.png");
		assertNull(mDevice.find(YES));
		assertTrue(mDevice.current() instanceof LevelGroupsMenu);

		mDevice.tap("gfx/levels/group_02.png");
		mDevice.tap(YES);
		assertEquals(true, mDevice.prefs().get("facebook.liked"));
		assertNull(mDevice.find(FACEBOOK_LOCK));
		// The page is opened by an intent without a component, so Device records it in mExternal
		// instead of starting an activity.
		assertEquals("http://m.facebook.com/examplegame", mDevice.mExternal.get(0).getDataString());

		mDevice.tap("gfx/levels/group_03.png");
		mDevice.tap(YES);
		assertEquals(true, mDevice.prefs().get("market.rated"));
		assertNull(mDevice.find(MARKET_LOCK));
		assertEquals("market://details?id=com.dranolia.dranolia", mDevice.mExternal.get(1).getDataString());

		// After the singleton is dropped, a new menu reads both unlocks back from the preferences.
		ApplicationState.removeInstance();
		mDevice.open(LevelGroupsMenu.class).advance(0.2f);
		assertNull(mDevice.find(FACEBOOK_LOCK));
		assertNull(mDevice.find(MARKET_LOCK));
		mDevice.tap("gfx/levels/group_03.png");
		assertTrue(mDevice.current() instanceof LevelsMenu);
	}

	@Test
	public void backClosesTheMenuThenHelpThenGoesToMainMenu() {
		mDevice.tap("gfx/levels/group_02.png");
		// Back first closes the open box and stays on this menu.
		mDevice.back();
		assertNull(mDevice.find(YES));
		mDevice.tap("gfx/menu/button_help.png");
		assertNotNull(mDevice.find("gfx/menu/help.png"));
		// Back then closes help; only the third back leaves.
		mDevice.back();
		assertNull(mDevice.find("gfx/menu/help.png"));
		assertTrue(mDevice.current() instanceof LevelGroupsMenu);
		mDevice.back();
		assertTrue(mDevice.current() instanceof MainMenu);
	}

	@Test
	public void exitGoesToMainMenu() {
		mDevice.tap("gfx/menu/button_exit.png");
		assertTrue(mDevice.current() instanceof MainMenu);
	}
}
