/*
 * Drives the app under Robolectric from text commands on standard input: main runs this class as a
 * JUnit test and turns its result into the exit code, and run opens MainLauncher on a Device,
 * applies one command per line, then reports anything device.mExternal collected and the current
 * activity's simple name.
 */
package com.dranolia.dranolia;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app from MainLauncher under Robolectric and reads commands on stdin (see
 * README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	private static final String HELP = "commands: wait SECONDS | tap X Y | back | tilt X Y | open ACTIVITY | screen | prefs | quit";

	public static void main(String[] pArgs) {
		if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
			System.setProperty("robolectric.usePreinstrumentedJars", "false");
		}
		// Exit code 0 only if run passed; an exception escaping run gives 1.
		System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		final Device device = new Device().open(MainLauncher.class);
		final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		System.out.println(HELP);
		System.out.println("> " + device.current().getClass().getSimpleName());
		String line;
		while (!device.isEmpty() && (line = in.readLine()) != null) {
			// A blank line yields one empty word, handled by case ""; "tap 10" lacks w[2] and
			// throws, caught below.
			final String[] w = line.trim().split("\\s+");
			try {
				switch (w[0]) {
				case "wait": device.advance(Float.parseFloat(w[1])); break;
				case "tap": device.tap(Float.parseFloat(w[1]), Float.parseFloat(w[2])); break;
				case "back": device.back(); break;
				case "tilt": device.tilt(Float.parseFloat(w[1]), Float.parseFloat(w[2])); break;
				// Names are relative to the app package: open MainLauncher loads
				// com.dranolia.dranolia.MainLauncher.
				case "open": device.open(Class.forName("com.dranolia.dranolia." + w[1]).asSubclass(android.app.Activity.class)); break;
				case "screen": System.out.print(device.screen()); break;
				case "prefs": System.out.println(device.prefs()); break;
				case "quit": return;
				case "": break;
				default: System.out.println(HELP);
				}
			} catch (RuntimeException | ClassNotFoundException e) {
				System.out.println("error: " + e);
			}
			// Drained after every line, failed commands included, oldest first.
			while (!device.mExternal.isEmpty()) {
				System.out.println("opened outside the app: " + device.mExternal.remove(0).getData());
			}
			System.out.println("> " + (device.isEmpty() ? "the app has finished" : device.current().getClass().getSimpleName()));
		}
	}
}
