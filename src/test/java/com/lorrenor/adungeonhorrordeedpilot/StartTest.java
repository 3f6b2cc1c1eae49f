/*
 * Robolectric tests that drive the app through a GameHost, pressing on-screen buttons and menu
 * items and then checking the view's game state, the crier's text, the stored sound preference,
 * sound playback and the heroes that are rolled. Every test gets a fresh host from the @Before
 * method, so a change made in one test, such as turning sound off, is not carried into another.
 * Exits are checked by passing the action that should end the process to GameHost.exits and
 * asserting that it returns true.
 */
package com.lorrenor.adungeonhorrordeedpilot;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

import com.lorrenor.adungeonhorrordeedpilot.entities.PlayerCharacter;
import com.lorrenor.adungeonhorrordeedpilot.entities.PlayerCharacterType;
import com.lorrenor.adungeonhorrordeedpilot.entities.SpellFactory;
import com.lorrenor.adungeonhorrordeedpilot.utilities.SoundPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs J1 to J4: launching, the options menu, the start screen and rolling the heroes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartTest {

	/**
	 * Rebuilt before each test. Every check reaches the game through this host's view, activity
	 * and helper methods.
	 */
	private GameHost host;

	@Before
	public void launch() {
		// Chains start() and stopPulse() on a new host. After that, the tests draw frames
		// themselves with host.frame() where a check needs one.
		host = new GameHost().start().stopPulse();
	}

	@Test
	public void launchShowsTheStartScreenWithVersion() {
		// Draws one frame before the state is read, so the check follows an actual render and not
		// just construction.
		host.frame();
		assertEquals(MainView.GameState.START_SCREEN, host.view.gameState);
		// The version name is compared as an exact string. The build date only has to exist.
		assertEquals("0.1", MainActivity.getVersionName());
		assertNotNull(MainActivity.getBuildDate());
	}

	@Test
	public void settingsTurnSoundOffAndQuitEndsTheProcess() {
		// Choosing the settings item should start the Prefs activity. The next started intent is
		// taken from the shadow and its component is compared with the Prefs class.
		shadowOf(host.activity).clickMenuItem(R.id.settings);
		Intent started = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Prefs.class.getName(), started.getComponent().getClassName());

		// Builds a real Prefs activity from that same intent and runs setup() on it, so its
		// preference tree exists and "sound" can be looked up.
		PreferenceActivity prefs = Robolectric.buildActivity(Prefs.class, started).setup().get();
		// Sound is on by default.
		assertTrue(Prefs.getSound(prefs));
		((CheckBoxPreference) prefs.findPreference("sound")).setChecked(false);
		// The preference is unchecked through Prefs but read back through the main activity, which
		// shows that both read the same stored value.
		assertFalse(Prefs.getSound(host.activity));

		// Reads the private gameSounds pool of the SoundPlayer singleton by reflection, so its
		// shadow can record what gets played.
		ShadowSoundPool pool = shadowOf((android.media.SoundPool) GameHost.field(SoundPlayer.getInstance(), "gameSounds"));
		// Clears earlier plays first, so that only the play call below can count.
		pool.clearPlayed();
		SoundPlayer.getInstance().play(SoundPlayer.SoundName.STASH);
		// With sound off, play() leaves the stash sound unplayed.
		assertFalse(pool.wasResourcePlayed(R.raw.stash));

		assertTrue(GameHost.exits(() -> shadowOf(host.activity).clickMenuItem(R.id.quit)));
	}

	@Test
	public void startScreenShowsAboutAndExits() {
		// On the start screen, the centre button opens the about text in the crier, and that text
		// carries the version name.
		host.button(MainView.CENTER);
		assertTrue(host.crierText().contains("Version " + MainActivity.getVersionName()));
		// Answering the crier dismisses it, and afterwards crier() is null.
		host.crier(true);
		assertEquals(null, host.crier());
		assertTrue(GameHost.exits(() -> host.button(MainView.BOTTOM_LEFT)));
	}

	@Test
	public void newGameRollsThreeHeroesOntoTheStarterMap() {
		// Top-left opens character generation. Bottom-left goes back to the start screen without
		// rolling a party.
		host.button(MainView.TOP_LEFT);
		assertEquals(MainView.GameState.CHARACTER_GENERATION, host.view.gameState);
		host.button(MainView.BOTTOM_LEFT);
		assertEquals(MainView.GameState.START_SCREEN, host.view.gameState);

		host.button(MainView.TOP_LEFT);
		// The first top-left opens generation again. The second shows the warrior, whose only item
		// is a dagger.
		host.button(MainView.TOP_LEFT);
		assertEquals("Dagger", host.hero(PlayerCharacterType.WARRIOR).getItemList().get(0).getName());
		assertEquals(1, host.hero(PlayerCharacterType.WARRIOR).getItemList().size());
		// Each of the three centre presses moves generation on. After the third, the party is
		// travelling on the starter map.
		host.button(MainView.CENTER);
		host.button(MainView.CENTER);
		host.button(MainView.CENTER);
		assertEquals(MainView.GameState.WORLD_TRAVEL, host.view.gameState);
		assertEquals("Gobbo Town", host.map().getTitle());
		assertEquals("Sling", host.hero(PlayerCharacterType.MARKSMAN).getItemList().get(0).getName());
	}

	@Test
	public void aNewPartyLeavesTheOldGearAndSpellsBehind() {
		// newGame() puts a fresh party on the map, and the steps below change that party before a
		// second one is rolled.
		host.newGame();
		PlayerCharacter marksman = host.hero(PlayerCharacterType.MARKSMAN);
		PlayerCharacter sorceror = host.hero(PlayerCharacterType.SORCEROR);
		// The old party is changed here: the marksman's first item is equipped and the sorceror is
		// raised to level 1 with that level's spells.
		marksman.equipItem(marksman.getItemList().get(0));
		sorceror.setExperienceLevel(1);
		sorceror.populateSpellList(SpellFactory.getInstance());
		// Bottom-left raises the quit prompt, and answering aye returns to the start screen so
		// newGame() can roll again.
		host.press(MainView.BOTTOM_LEFT);
		host.crier(true);
		host.newGame();
		// The new marksman has nothing equipped, so the equipped sling did not carry over.
		assertNull(host.hero(PlayerCharacterType.MARKSMAN).getEquippedWeapon());
		// The new sorceror holds exactly the level 0 spells, so the spells added at level 1 are
		// gone.
		assertEquals(SpellFactory.getInstance().getSpellsAtLevel(0).size(),
				host.hero(PlayerCharacterType.SORCEROR).getSpellList().size());
	}

	@Test
	public void hiddenSequenceRollsStrongHeroes() {
		// Pressing centre-left, bottom and centre-right on the start screen before top-left rolls
		// fixed values. The exact numbers asserted (45, 45 and 8) rule out random rolls.
		host.button(MainView.CENTER_LEFT);
		host.button(MainView.BOTTOM);
		host.button(MainView.CENTER_RIGHT);
		host.button(MainView.TOP_LEFT);
		assertEquals(45, host.hero(PlayerCharacterType.WARRIOR).getMelee());
		// Centre moves generation from one hero to the next: warrior, then marksman, then
		// sorceror.
		host.button(MainView.CENTER);
		assertEquals(45, host.hero(PlayerCharacterType.MARKSMAN).getBallistics());
		host.button(MainView.CENTER);
		assertEquals(8, host.hero(PlayerCharacterType.SORCEROR).getMagic());
	}
}
