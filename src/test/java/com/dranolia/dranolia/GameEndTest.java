/*
 * Checks the result screen shown after a level. Each run seeds ApplicationState as a finished game
 * would, opens GameEnd on a fresh Device, then reads the visible shapes and the "MMA" preferences.
 * Together they verify the score and star count-up, what is stored for the level, and where each
 * button and panel tap leads. Successive end calls within one test share only the stored
 * preferences, not the activity stack.
 */
package com.dranolia.dranolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.anddev.andengine.entity.shape.Shape;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameEndTest {

	/**
	 * Asset paths compared against Device.asset, which returns the texture region's asset path.
	 */
	private static final String STAR = "gfx/game/star.png";
	private static final String STAR_EMPTY = "gfx/menu/star_empty.png";
	private static final String HIGHSCORE = "gfx/menu/highscore.png";
	private static final String COMPLETED = "gfx/menu/level_completed.png";

	private Device mDevice;

	/** Opens GameEnd as Game leaves it: group 1, this level and result. */
	private void end(int pLevel, boolean pWon, int pScore, int pLife, int pTime) {
		// Dropping the singleton first keeps fields from an earlier end call, such as a level
		// raised by next, out of this one.
		ApplicationState.removeInstance();
		final ApplicationState state = ApplicationState.getInstance();
		state.activeGroup = 1;
		state.activeLevel = pLevel;
		state.gameWon = pWon;
		state.score = pScore;
		state.life = pLife;
		state.time = pTime;
		mDevice = new Device().open(GameEnd.class);
		// A few frames let GameEnd build its scene before anything is looked up.
		mDevice.advance(0.2f);
	}

	private SharedPreferences.Editor stored() {
		// Writes to the same "MMA" file GameEnd reads, so values committed before end are what it
		// finds.
		return RuntimeEnvironment.getApplication().getSharedPreferences("MMA", Context.MODE_PRIVATE).edit();
	}

	private int count(String pAsset) {
		int count = 0;
		for (Shape shape : mDevice.shapes()) {
			// Counts every visible shape with this asset, where find stops at the first.
			count += pAsset.equals(Device.asset(shape)) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void aWinCountsUpWithStarsAndHighScore_buttonsLeadOn() {
		// Before the count-up the raw score is shown and all three star slots are empty.
		end(3, true, 100, 3, 45);
		assertNotNull(mDevice.find(COMPLETED));
		assertNotNull(mDevice.find("100"));
		assertEquals(3, count(STAR_EMPTY));
		assertNull(mDevice.find(HIGHSCORE));
		// Two seconds lets the count-up finish.
		mDevice.advance(2);
		// 100 + (1+2+3) for the lives + 5*(1+...+45) for the time; a star per 20 s
		assertNotNull(mDevice.find("5281"));
		// 45 s at one star per 20 s rounds down to 2 stars, leaving one slot empty.
		assertEquals(2, count(STAR));
		assertEquals(1, count(STAR_EMPTY));
		assertNotNull(mDevice.find(HIGHSCORE));

		// Help hides the result panel and a tap on help brings it back; with help open, the first
		// back only closes it and the second leaves.
		mDevice.tap("gfx/menu/button_help.png");
		assertNull(mDevice.find(COMPLETED));
		mDevice.tap("gfx/menu/help.png");
		assertTrue(mDevice.current() instanceof GameEnd);
		assertNotNull(mDevice.find(COMPLETED));
		mDevice.tap("gfx/menu/button_help.png");
		mDevice.back();
		assertTrue(mDevice.current() instanceof GameEnd);
		assertNull(mDevice.find("gfx/menu/help.png"));
		mDevice.back();
		// Back from the result screen leads to the levels menu.
		assertTrue(mDevice.current() instanceof LevelsMenu);

		end(3, true, 100, 3, 45);
		mDevice.tap("gfx/menu/button_exit.png");
		assertTrue(mDevice.current() instanceof LevelsMenu);
		end(3, true, 100, 3, 45);
		mDevice.tap("gfx/menu/button_levels.png");
		assertTrue(mDevice.current() instanceof LevelsMenu);
		end(3, true, 100, 3, 45);
		mDevice.tap("gfx/menu/button_replay.png");
		assertTrue(mDevice.current() instanceof Game);
		// Replay keeps level 3, while next raises it by one.
		assertEquals(3, ApplicationState.getInstance().activeLevel);
		end(3, true, 100, 3, 45);
		mDevice.tap("gfx/menu/button_next.png");
		assertTrue(mDevice.current() instanceof Game);
		assertEquals(4, ApplicationState.getInstance().activeLevel);

		// a tap on the result panel replays after a loss and goes on after a win
		end(3, false, 100, 0, 0);
		// A point inside the result panel; the same tap replays or goes on depending on gameWon.
		mDevice.tap(300, 300);
		assertTrue(mDevice.current() instanceof Game);
		assertEquals(3, ApplicationState.getInstance().activeLevel);
		end(3, true, 100, 3, 45);
		mDevice.tap(300, 300);
		assertTrue(mDevice.current() instanceof Game);
		assertEquals(4, ApplicationState.getInstance().activeLevel);
	}

	@Test
	public void starsAreOnlyRaisedUpTo3_theHighScoreOnlyWhenBeaten() {
		// Keys carry two-digit group and level numbers, here group 1 and level 3.
		stored().putInt("level.stars.01.03", 2).putInt("level.highscore.01.03", 5000).commit();
		// 1 star, score 100000 + (1+2) + 5*(1+...+25)
		end(3, true, 100000, 2, 25);
		// One star from 25 s does not lower the stored 2, while the score 101628 beats 5000 and
		// replaces it.
		assertEquals(2, mDevice.prefs().get("level.stars.01.03"));
		assertEquals(101628, mDevice.prefs().get("level.highscore.01.03"));

		// 90 s gives 4 stars, kept to 3; score 5*(1+...+90) = 20475
		end(3, true, 0, 0, 90);
		assertEquals(3, mDevice.prefs().get("level.stars.01.03"));
		// 20475 is below 101628, so the stored high score stays and the high score badge does not
		// show.
		assertEquals(101628, mDevice.prefs().get("level.highscore.01.03"));
		mDevice.advance(3);
		assertNotNull(mDevice.find("20475"));
		assertEquals(3, count(STAR));
		assertNull(mDevice.find(HIGHSCORE));
	}

	@Test
	public void aWinUnlocksTheNextLevelAndRaisesLevelsDone_nextAfterLevel15OpensTheGroups() {
		// With 14 levels done, winning level 2 unlocks level 3 and leaves the count at 14; winning
		// level 15 raises it to 15.
		stored().putInt("group.levelsdone.01", 14).commit();
		end(2, true, 0, 0, 10);
		assertEquals(false, mDevice.prefs().get("level.locked.01.03"));
		assertEquals(14, mDevice.prefs().get("group.levelsdone.01"));

		end(15, true, 0, 0, 10);
		assertEquals(15, mDevice.prefs().get("group.levelsdone.01"));
		// There is no level 16 to unlock, and next from level 15 opens the group menu.
		assertFalse(mDevice.prefs().containsKey("level.locked.01.16"));
		mDevice.tap("gfx/menu/button_next.png");
		assertTrue(mDevice.current() instanceof LevelGroupsMenu);
	}

	@Test
	public void aLossCountsFailures_theThirdUnlocksTheNextLevel() {
		// The loss makes the count 2, which unlocks nothing and stores neither stars nor a high
		// score despite the score of 500.
		stored().putInt("level.failedcount.01.05", 1).commit();
		end(5, false, 500, 0, 0);
		assertNotNull(mDevice.find("gfx/menu/level_failed.png"));
		assertNotNull(mDevice.find("TRY AGAIN!"));
		assertEquals(2, mDevice.prefs().get("level.failedcount.01.05"));
		assertFalse(mDevice.prefs().containsKey("level.locked.01.06"));
		assertFalse(mDevice.prefs().containsKey("level.stars.01.05"));
		assertFalse(mDevice.prefs().containsKey("level.highscore.01.05"));

		end(5, false, 500, 0, 0);
		// The third failure unlocks level 6 by storing its locked flag as false.
		assertEquals(3, mDevice.prefs().get("level.failedcount.01.05"));
		assertEquals(false, mDevice.prefs().get("level.locked.01.06"));
	}
}
