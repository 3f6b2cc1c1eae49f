/*
 * Drives saving and loading through the start screen's slot scroll with button presses, then
 * checks the slot file on disk and the state brought back. Each test begins at the start screen
 * with the pulse stopped. slots() reaches the GameSlotScroll inside startScreenManager by
 * reflection, and slotFile() turns its current selection into a file. One test writes map
 * encounters with writeDefinition and reads them back with readDefinition, checking the save
 * format without the menus.
 */
package com.lorrenor.adungeonhorrordeedpilot;

import com.lorrenor.adungeonhorrordeedpilot.entities.Encounter;
import com.lorrenor.adungeonhorrordeedpilot.entities.Item;
import com.lorrenor.adungeonhorrordeedpilot.entities.ItemFactory;
import com.lorrenor.adungeonhorrordeedpilot.entities.PlayerCharacter;
import com.lorrenor.adungeonhorrordeedpilot.entities.PlayerCharacterType;
import com.lorrenor.adungeonhorrordeedpilot.utilities.FileIO;
import com.lorrenor.adungeonhorrordeedpilot.utilities.FileParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.lorrenor.adungeonhorrordeedpilot.GameHost.DOWN;
import static com.lorrenor.adungeonhorrordeedpilot.GameHost.LEFT;
import static com.lorrenor.adungeonhorrordeedpilot.GameHost.RIGHT;
import static com.lorrenor.adungeonhorrordeedpilot.GameHost.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs J13 and J14: saving the game into a slot and loading it back, and the save file beneath.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SaveLoadTest {

	private GameHost host;
	private WorldTravelManager travel;

	@Before
	public void launch() {
		host = new GameHost().start().stopPulse();
		// The travel manager is fetched once, and the asserts made after a load read this same
		// object.
		travel = host.get("worldTravelManager");
	}

	private GameSlotScroll slots() {
		return (GameSlotScroll) GameHost.field(host.get("startScreenManager"), "gameSlotScroll");
	}

	private File slotFile() {
		// The path follows the scroll's current selection, so it names whichever slot is
		// highlighted.
		return new File(slots().getFilePath());
	}

	@SuppressWarnings("unchecked")
	private List<String> titles(String questList) {
		List<String> titles = new ArrayList<>();
		for (Encounter quest : (List<Encounter>) GameHost.field(travel, questList)) {
			titles.add(quest.getTitle());
		}
		return titles;
	}

	private void saveInFirstSlot() {
		host.press(MainView.BOTTOM_RIGHT);
		// Deleting the slot file before TOP_LEFT saves means the file checked afterwards can only
		// have come from this save.
		assertEquals(MainView.GameState.SAVING_GAME, host.view.gameState);
		slotFile().delete();
		host.press(MainView.TOP_LEFT);
	}

	@Test
	public void savingFillsTheSlotFile() throws Exception {
		host.newGame();
		saveInFirstSlot();
		assertTrue(host.crierText().endsWith("Thou hast saved thy game in Slot1!"));
		assertTrue(new String(Files.readAllBytes(slotFile().toPath())).contains("Gobbo Town"));
		assertTrue(slots().selectionIsAnExistingFile());
		// Only slot 0 holds a save, so only it shows an icon.
		assertNotNull(slots().getItemIcon(0));
		assertNull(slots().getItemIcon(1));
		host.crier(true);
		// After the message is dismissed, one frame returns the game to world travel.
		host.frame();
		assertEquals(MainView.GameState.WORLD_TRAVEL, host.view.gameState);
	}

	@Test
	public void loadingBringsBackMapPartyQuestsAndPortals() {
		host.newGame();
		PlayerCharacter warrior = host.hero(PlayerCharacterType.WARRIOR);
		// The gossip encounter at (8, 6) is kept so it can be marked as solved below.
		Encounter gossip = host.map().getEncounter(8, 6);
		host.press(LEFT, LEFT, DOWN, MainView.CENTER);
		host.crier(true);
		host.crier(true);
		host.press(UP, RIGHT, RIGHT, DOWN, DOWN, DOWN, DOWN, MainView.CENTER);
		host.crier(true);
		host.frame();
		assertEquals("Goblin Cave", host.map().getTitle());
		// Quest, plot, gold, melee and an extra item are set directly, so the load has values to
		// bring back that play alone would not give.
		travel.getSolvedQuests().add(gossip);
		travel.addSolvedPlot("Old Chest");
		host.party().setGoldCoins(77);
		warrior.setMelee(41);
		warrior.addItem(((ItemFactory) host.get("itemFactory")).getItemFromName("Leather Cap"));
		saveInFirstSlot();
		host.crier(true);
		host.press(MainView.BOTTOM_LEFT);
		host.crier(true);
		assertEquals(MainView.GameState.START_SCREEN, host.view.gameState);
		// Gold, melee and backpack are scrambled after saving, so only loading can restore the
		// saved values.
		host.party().setGoldCoins(0);
		warrior.setMelee(20);
		warrior.getItemList().clear();

		// The second BOTTOM_RIGHT shows the selected slot's details before TOP_LEFT loads it.
		host.press(MainView.BOTTOM_RIGHT, MainView.BOTTOM_RIGHT);
		assertTrue(host.crierText().endsWith("Slot1 was saved when the Party was in Goblin Cave"));
		host.crier(true);
		host.press(MainView.TOP_LEFT);
		assertEquals(MainView.GameState.WORLD_TRAVEL, host.view.gameState);
		assertEquals("Goblin Cave", host.map().getTitle());
		assertEquals(Arrays.asList(4, 7), Arrays.asList(host.party().getXPosition(), host.party().getYPosition()));
		assertEquals(77, host.party().getGoldCoins());
		assertEquals(41, warrior.getMelee());
		// The warrior has two items again, his starting one and the Leather Cap at index 1.
		assertEquals(2, warrior.getItemList().size());
		assertEquals("Leather Cap", warrior.getItemList().get(1).getName());
		assertEquals(Arrays.asList("Goblin Trouble"), titles("activeQuests"));
		assertEquals(Arrays.asList("Village Gossip"), titles("solvedQuests"));
		assertTrue(travel.getSolvedQuests().get(0).isGossip());
		assertEquals(Arrays.asList("Old Chest"), travel.getSolvedPlots());
		assertEquals(Arrays.asList("Gate Pass"), GameHost.field(travel, "plotKeys"));

		host.press(LEFT, LEFT, LEFT, UP, UP, UP, MainView.CENTER);
		host.crier(true);
		host.frame();
		assertEquals("Gobbo Town", host.map().getTitle());
		// After the reload, Gobbo Town has no encounter at (3, 2).
		assertNull(host.map().getEncounter(3, 2));
		host.press(RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN, DOWN, MainView.CENTER);
		assertTrue(host.crierText().endsWith("Pass the south gate to the Goblin Cave?"));
	}

	@Test
	public void loadingWearsOnlyTheSavedGearWithItsBonusOnce() {
		host.newGame();
		PlayerCharacter marksman = host.hero(PlayerCharacterType.MARKSMAN);
		for (String name : new String[] {"Ring of Strength", "Amulet of Vigour"}) {
			Item item = ((ItemFactory) host.get("itemFactory")).getItemFromName(name);
			marksman.addItem(item);
			marksman.equipItem(item);
		}
		int strength = marksman.getStrength(), health = marksman.getHealth();
		saveInFirstSlot();
		host.crier(true);
		// This equip happens after the save, so the load must not keep it and the marksman must
		// end with no weapon.
		marksman.equipItem(marksman.getItemList().get(0));
		host.press(MainView.BOTTOM_LEFT);
		host.crier(true);

		host.press(MainView.BOTTOM_RIGHT, MainView.BOTTOM_RIGHT);
		host.crier(true);
		host.press(MainView.TOP_LEFT);
		assertEquals(MainView.GameState.WORLD_TRAVEL, host.view.gameState);
		assertNull(marksman.getEquippedWeapon());
		// Strength and health match the values taken while both items were worn, so each bonus is
		// applied once and not doubled by the load.
		assertEquals(strength, marksman.getStrength());
		assertEquals(health, marksman.getHealth());
	}

	@Test
	public void anEncounterSurvivesTheSaveFile() throws Exception {
		host.newGame();
		GameMap town = host.map();
		File file = File.createTempFile("encounters", ".txt");
		FileIO.openWriterToFileSystem(file.getPath());
		// The quest, the gossip and the chest are written in this order, and each line with the
		// encounter key is read back, so read.get(0) to read.get(2) match that order.
		for (int[] at : new int[][] {{4, 6}, {8, 6}, {3, 2}}) {
			town.getEncounter(at[0], at[1]).writeDefinition();
		}
		FileIO.closeWriter();

		FileIO.openReaderToFileSystem(file.getPath());
		List<Encounter> read = new ArrayList<>();
		String line;
		while ((line = FileIO.readLine()) != null) {
			if (FileParser.lineContainsKey(line, FileParser.getEncounterKey())) {
				Encounter encounter = new Encounter();
				encounter.readDefinition(FileParser.getLineData(line));
				read.add(encounter);
			}
		}
		FileIO.closeReader();

		Encounter quest = read.get(0), gossip = read.get(1), chest = read.get(2);
		Encounter original = town.getEncounter(4, 6);
		assertEquals(Arrays.asList("Goblin Trouble", "Village Elder", original.getLockMessage(), original.getOpenMessage(),
				original.getMessage(), "Gate Pass", "Goblin Camp", 4, 6),
				Arrays.asList(quest.getTitle(), quest.getEntityName(), quest.getLockMessage(), quest.getOpenMessage(),
				quest.getMessage(), quest.getPlotKey(), quest.getGoal(), quest.getOriginX(), quest.getOriginY()));
		assertFalse(quest.isGossip());
		assertTrue(gossip.isGossip());
		assertEquals(town.getEncounter(8, 6).getOpenMessage(), gossip.getOpenMessage());
		assertEquals(30, chest.getGoldCoins());
		assertEquals(2, chest.getTreasureStash((ItemFactory) host.get("itemFactory")).size());
		// The chest keeps 30 gold coins and two stash items, the second being the Leather Cap.
		assertEquals("Leather Cap", chest.getTreasureStash((ItemFactory) host.get("itemFactory")).get(1).getName());
	}

	@Test
	public void aMissingOrCorruptSlotIsNotLoaded() throws Exception {
		// These presses open loading and move to slot 2, whose file is then removed.
		host.press(MainView.BOTTOM_RIGHT, MainView.BOTTOM);
		slotFile().delete();
		host.press(MainView.BOTTOM_RIGHT);
		// A missing file gives no details, so no crier appears.
		assertNull(host.crier());
		host.press(MainView.TOP_LEFT);
		assertTrue(host.crierText().endsWith("Thou cannoth find a saved game in Slot2!"));
		host.crier(true);

		// Two corrupt files are tried: one with no save header, and one whose gold count is not a
		// number. Both are refused and the game stays on the loading screen.
		for (String corrupt : new String[] {"no save here\n", "SaveGame: Slot2\n{\n  Party:\n  {\n    Gold Coins: many\n  }\n}\n"}) {
			Files.write(slotFile().toPath(), corrupt.getBytes());
			host.press(MainView.TOP_LEFT);
			assertTrue(host.crierText().endsWith("Thou cannoth find a saved game in Slot2!"));
			host.crier(true);
			assertEquals(MainView.GameState.LOADING_GAME, host.view.gameState);
		}
		host.press(MainView.BOTTOM_RIGHT);
		// Asking for the slot's details on a corrupt file reports an unknown realm instead of a
		// map name.
		assertTrue(host.crierText().endsWith("in an unknown Realm, since the file is corrupt"));
	}
}
