/*
 * Checks the main menu on a fresh Device. The sound and vibrate buttons flip their tile and stored
 * flag, and help and the exit box open and close by tap and by back. Back is ignored while the
 * menu loads. Yes in the exit box finishes the only activity, the bubble animation runs, and play
 * opens the level groups.
 */
package com.dranolia.dranolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import org.anddev.andengine.entity.shape.Shape;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	private static final String SOUND = "gfx/menu/button_sound.png";
	private static final String VIBRATE = "gfx/menu/button_vibrate.png";
	private static final String HELP = "gfx/menu/help.png";
	private static final String YES = "gfx/menu/button_yes.png";

	private Device mDevice;

	@Before
	public void openMenu() {
		mDevice = new Device().open(MainMenu.class);
		mDevice.advance(0.2f);
	}

	/**
	 * Tile 0 is the enabled state and 1 the disabled one, as the flags stored after each tap show.
	 */
	private int tile(String pAsset) {
		return ((AnimatedSprite) mDevice.find(pAsset)).getCurrentTileIndex();
	}

	@Test
	public void soundAndVibrateFlipTheirTileAndSetting() {
		assertEquals(0, tile(SOUND));
		mDevice.tap(SOUND);
		assertEquals(1, tile(SOUND));
		assertEquals(false, mDevice.prefs().get("sound.enabled"));
		mDevice.tap(SOUND);
		assertEquals(0, tile(SOUND));
		assertEquals(true, mDevice.prefs().get("sound.enabled"));

		final Vibrator vibrator = (Vibrator) mDevice.current().getSystemService(Context.VIBRATOR_SERVICE);
		mDevice.tap(VIBRATE);
		assertEquals(1, tile(VIBRATE));
		assertEquals(false, mDevice.prefs().get("vibration.enabled"));
		// Turning vibration off does not vibrate; turning it on gives one 100 ms pulse, read from
		// the shadow vibrator.
		assertFalse(shadowOf(vibrator).isVibrating());
		mDevice.tap(VIBRATE);
		assertEquals(0, tile(VIBRATE));
		assertEquals(true, mDevice.prefs().get("vibration.enabled"));
		assertEquals(100, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void helpShowsAndHides() {
		mDevice.tap("gfx/menu/button_help.png");
		assertNotNull(mDevice.find(HELP));
		assertNull(mDevice.find("gfx/menu/button_play.png"));
		mDevice.tap(HELP);
		assertNull(mDevice.find(HELP));
		assertNotNull(mDevice.find("gfx/menu/button_play.png"));
	}

	@Test
	public void backClosesTheBoxOrHelpElseOpensTheBox() {
		mDevice.back();
		// With nothing open, back opens the exit box, and a second back closes it.
		assertNotNull(mDevice.find(YES));
		mDevice.back();
		assertNull(mDevice.find(YES));
		mDevice.tap("gfx/menu/button_help.png");
		// Back with help open only closes help and opens no box.
		mDevice.back();
		assertNull(mDevice.find(HELP));
		assertNull(mDevice.find(YES));
	}

	@Test
	public void backWhileTheMenuLoadsIsIgnored() {
		// A second Device, so its back acts before any frame has run and the menu has not loaded.
		final Device device = new Device().open(MainMenu.class);
		device.back();
		device.advance(0.2f);
		assertNull(device.find(YES));
		device.back();
		// The same back once the menu has loaded opens the box.
		assertNotNull(device.find(YES));
	}

	@Test
	public void exitBoxNoClosesItAndYesFinishes() {
		mDevice.tap("gfx/menu/button_exit.png");
		mDevice.tap("gfx/menu/button_no.png");
		assertNull(mDevice.find(YES));
		mDevice.tap("gfx/menu/button_exit.png");
		mDevice.tap(YES);
		// Yes finishes MainMenu; follow then drops it, leaving the stack empty.
		assertTrue(mDevice.isEmpty());
	}

	@Test
	public void bubblesRiseAndStarfishPopThem() {
		boolean risen = false, popped = false;
		// Up to 60 s of frames, until one bubble has been seen above y 300 and one marked for
		// removal.
		for (int i = 0; i < 60 * 60 && !(risen && popped); i++) {
			mDevice.tick();
			for (Shape shape : mDevice.shapes()) {
				// The |= keeps a condition once it has been seen, because bubbles come and go
				// between frames.
				risen |= shape instanceof Bubble && shape.getY() < 300;
				popped |= shape instanceof Bubble && ((Bubble) shape).toBeRemoved;
			}
		}
		assertTrue(risen);
		assertTrue(popped);
	}

	@Test
	public void playOpensTheLevelGroups() {
		mDevice.tap("gfx/menu/button_play.png");
		assertTrue(mDevice.current() instanceof LevelGroupsMenu);
	}
}
