package com.lorrenor.adungeonhorrordeedpilot;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the game as a device would and follows a player's script, one action a line:
 * "tap X Y", "menu settings", "menu quit", "sound", "pause MS" and "shot FILE.png"; "#" starts a
 * comment. Run with -Dtest=Play -Dscript=FILE; the plain test command leaves it out. The save slots
 * lie in slots/, or in the folder that -Dslots names, and outlive the run as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

	@Test
	public void play() throws Exception {
		ShadowLog.stream = System.out;
		ShadowEnvironment.setExternalStorageDirectory(
				Files.createDirectories(Paths.get(System.getProperty("slots", "slots")).toAbsolutePath()));
		GameHost host = new GameHost().start();
		Prefs settings = null;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
			String[] word = line.trim().split("\\s+");
			switch (word[0]) {
				case "tap":
					host.tap(Integer.parseInt(word[1]), Integer.parseInt(word[2]));
					break;
				case "menu":
					shadowOf(host.activity).clickMenuItem(word[1].equals("quit") ? R.id.quit : R.id.settings);
					Intent started = shadowOf(host.activity).getNextStartedActivity();
					System.out.println("Started: " + started);
					// The device opens the screen that the menu started.
					settings = Robolectric.buildActivity(Prefs.class, started).setup().get();
					break;
				case "sound":
					// Taps the Sound box, the first row of the Settings screen.
					ListView rows = settings.getListView();
					rows.performItemClick(null, 0, rows.getItemIdAtPosition(0));
					System.out.println("Sound: " + (Prefs.getSound(settings) ? "on" : "off"));
					break;
				case "pause":
					// The game's clock moves on with the real one, so its pulse sees the time pass.
					for (long waited = 0; waited < Long.parseLong(word[1]); waited += 10) {
						shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
						Thread.sleep(10);
					}
					break;
				case "shot":
					host.savePng(word[1]);
					break;
				default:
					break;
			}
		}
	}
}
