/*
 * Checks the data readers at three levels. The first is the real item, spell, monster and palette
 * files as the game loads them. The second is FileParser and FileIO run on small files written to
 * a temporary folder. The third is GameMap reading whole maps through those readers. FileIO holds
 * one open reader as static state, so each check opens its file, reads it and closes the reader
 * before the next file is opened. The counts asserted, such as 21 items and 70 decorations, tie
 * the tests to the data files that ship with the game.
 */
package com.lorrenor.adungeonhorrordeedpilot;

import android.os.Environment;

import com.lorrenor.adungeonhorrordeedpilot.entities.Encounter;
import com.lorrenor.adungeonhorrordeedpilot.entities.EntityPalette;
import com.lorrenor.adungeonhorrordeedpilot.entities.EntityType;
import com.lorrenor.adungeonhorrordeedpilot.entities.Item;
import com.lorrenor.adungeonhorrordeedpilot.entities.ItemFactory;
import com.lorrenor.adungeonhorrordeedpilot.entities.Monster;
import com.lorrenor.adungeonhorrordeedpilot.entities.MonsterFactory;
import com.lorrenor.adungeonhorrordeedpilot.entities.PlayerCharacterType;
import com.lorrenor.adungeonhorrordeedpilot.entities.Spell;
import com.lorrenor.adungeonhorrordeedpilot.entities.SpellFactory;
import com.lorrenor.adungeonhorrordeedpilot.utilities.FileIO;
import com.lorrenor.adungeonhorrordeedpilot.utilities.FileParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The readers of the data files: the real files load whole, and the parser's rules and error paths.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ParserTest {

	/**
	 * JUnit deletes the temporary folder and its files after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private GameHost host;

	@Before
	public void launch() {
		// Only the start screen is reached here; the test that needs heroes calls newGame itself.
		host = new GameHost().start().stopPulse();
	}

	/**
	 * Files.write writes each string as its own line, creating the file or replacing what it held.
	 */
	private File write(File file, String... lines) throws IOException {
		Files.write(file.toPath(), Arrays.asList(lines));
		return file;
	}

	private void open(String... lines) throws IOException {
		// The new file becomes FileIO's current reader, and the FileIO and FileParser calls that
		// follow read from it until closeReader.
		FileIO.openReaderToFileSystem(write(folder.newFile(), lines).getPath());
	}

	private GameMap readMap(String title) {
		// A fresh GameMap is built on the view and given the party before reading. The two empty
		// lists are passed to readMap, and the title check confirms that the named map was read.
		GameMap map = new GameMap(host.view);
		map.setParty(host.party());
		map.readMap(title, new ArrayList<String>(), new ArrayList<Encounter>());
		assertEquals(title, map.getTitle());
		return map;
	}

	@SuppressWarnings("unchecked")
	private static List<Encounter> encounters(GameMap map) {
		// The encounter list is private to GameMap, so it is read by reflection.
		return (List<Encounter>) GameHost.field(map, "encounters");
	}

	private static List<String> names(List<Spell> spells) {
		List<String> names = new ArrayList<String>();
		for (Spell spell : spells) {
			names.add(spell.getName());
		}
		return names;
	}

	@Test
	public void itemsSpellsAndEveryMonsterOfTheMapsLoadWhole() {
		ItemFactory items = host.get("itemFactory");
		assertEquals(21, ((List<?>) GameHost.field(items, "itemList")).size());
		Item dagger = items.getItemFromName("Dagger");
		assertEquals(Arrays.asList(1, 4, 1), Arrays.asList(dagger.getMinDamage(), dagger.getMaxDamage(), dagger.getNumberOfHandsToUSe()));
		assertEquals("Bullit", items.getItemFromName("Sling").getMissileName());
		assertEquals(6, items.getItemFromName("Healing Potion").getMaxHealing());

		assertEquals(10, SpellFactory.getInstance().getSpellsAtLevel(99).size());
		// A new game is needed here so that the sorceror exists with his starting spells.
		host.newGame();
		List<Spell> spells = host.party().getPlayerCharacter(PlayerCharacterType.SORCEROR).getSpellList();
		assertEquals(Arrays.asList("Magic Missile", "Healing Touch", "Magic Shield"), names(spells));
		// Index 1 is Healing Touch, which heals from 2 to 6.
		assertEquals(Arrays.asList(2, 6), Arrays.asList(spells.get(1).getMinHealing(), spells.get(1).getMaxHealing()));

		Set<String> named = new HashSet<String>();
		// Monster names from both maps go into a set, so repeats and order do not matter when they
		// are compared with the four expected names.
		for (String title : new String[] {"Gobbo Town", "Goblin Cave"}) {
			for (Encounter encounter : encounters(readMap(title))) {
				if (encounter.getEntityType() == EntityType.MONSTER) {
					named.add(encounter.getEntityName());
				}
			}
		}
		List<String> monsters = Arrays.asList("Goblin", "Goblin Chief", "Goblin Shaman", "Skeleton");
		assertEquals(new HashSet<String>(monsters), named);
		List<Integer> rewards = new ArrayList<Integer>();
		for (String name : monsters) {
			Monster monster = MonsterFactory.getInstance().createMonster(name);
			assertEquals(name, monster.getName());
			assertEquals(EntityType.MONSTER, EntityPalette.getInstance().getType(name));
			rewards.add(monster.getExperienceReward());
		}
		// Each reward lines up with the monster at the same position in the list above.
		assertEquals(Arrays.asList(10, 40, 25, 15), rewards);
		assertEquals(Collections.singletonList("Instant Goblin"),
				names(MonsterFactory.getInstance().createMonster("Goblin Shaman").getSpellList()));
	}

	@Test
	public void palettesLoadWholeAndFallBackToTheNullTile() {
		TilePalette tiles = TilePalette.getInstance();
		boolean[] passable = new boolean[5];
		for (int i = 0; i < 5; i++) {
			passable[i] = tiles.isTilePassable(i);
			// Of tiles 0 to 4, only tile 3 is water, and tiles 2 and 3 are the impassable ones.
			assertEquals(i == 3, tiles.isTileWater(i));
		}
		assertArrayEquals(new boolean[] {true, true, false, false, true}, passable);

		DecorationPalette decorations = DecorationPalette.getInstance();
		Object nullTile = GameHost.field(decorations, "nullImage");
		assertNotNull(nullTile);
		// An unknown decoration name falls back to the palette's null image object itself.
		assertSame(nullTile, decorations.getEntry("No Such Decoration"));
		assertEquals(70, decorations.getDecorationNames().length);
		for (String name : decorations.getDecorationNames()) {
			// The name is passed as the assert message, so a failure reports which decoration had
			// no image of its own.
			assertNotSame(name, nullTile, decorations.getEntry(name));
		}

		EntityPalette entities = EntityPalette.getInstance();
		assertEquals(3, entities.getEncounterNames(EntityType.PLAYER).length);
		assertEquals(2, entities.getEncounterNames(EntityType.STASH).length);
		for (String name : entities.getEncounterNames(EntityType.MONSTER)) {
			assertNotSame(name, GameHost.field(entities, "nullImage"), entities.getEntry(name));
		}
		// An unknown entity name gives null instead of a fallback.
		assertNull(entities.getType("No Such Entity"));
	}

	@Test
	public void lineDataAndBracketsFollowTheFileRules() throws Exception {
		// Data is the trimmed text after the colon. A line with no colon, or with nothing after
		// it, gives an empty string.
		assertEquals("Goblin", FileParser.getLineData("    Name: Goblin  "));
		assertEquals("", FileParser.getLineData("Healing 2,6"));
		assertEquals("", FileParser.getLineData("Back Pack:"));
		// The array is split on commas without trimming, so " 4" keeps its space, and a line with
		// no data gives one empty element.
		assertArrayEquals(new String[] {"3", " 4"}, FileParser.getLineDataArray("Origin: 3, 4"));
		assertArrayEquals(new String[] {""}, FileParser.getLineDataArray("Stash"));

		open("Items", "{", "    {", "    }", "}", "}");
		for (int line = 1; line <= 5; line++) {
			FileIO.readLine();
		}
		assertTrue(FileIO.getStartBracketLineNumbers().isEmpty());
		IOException stray = assertThrows(IOException.class, FileIO::readLine);
		assertTrue(stray.getMessage().endsWith("line: 6"));
		FileIO.closeReader();

		open("no section here");
		// With no section in the file, moveToDataStart consumes it all, so the next read returns
		// null.
		FileParser.moveToDataStart();
		assertNull(FileIO.readLine());
		FileIO.closeReader();

		MonsterFactory monsters = MonsterFactory.getInstance();
		Map<String, Integer> backpack = new HashMap<String, Integer>();
		// loadBackpack is private and reads the currently open block; it maps each item name to
		// the number after its comma.
		Method loadBackpack = MonsterFactory.class.getDeclaredMethod("loadBackpack", Map.class);
		loadBackpack.setAccessible(true);
		open("{", "    Item: Club, 50", "}");
		loadBackpack.invoke(monsters, backpack);
		FileIO.closeReader();
		assertEquals(Collections.singletonMap("Club", 50), backpack);
	}

	@Test
	public void unknownNamesStopTheRead() throws IOException {
		open("    Level: 0", "}");
		// Each load reads the currently open file and is given a value the game does not know: the
		// spell Magic Rocket, the entity type dragon and the item type 99. Each of these must
		// throw IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> new Spell().load("Magic Rocket"));
		FileIO.closeReader();
		open("{", "    Entity Type: dragon", "}");
		assertThrows(IllegalArgumentException.class, () -> new Encounter().readDefinition("Lair"));
		FileIO.closeReader();
		open("    Type: 99", "}");
		assertThrows(IllegalArgumentException.class, () -> new Item().load("Rock"));
		FileIO.closeReader();
	}

	@Test
	public void encounterReadsThroughItsOwnEndSoTheMapGoesOn() throws IOException {
		// readMap finds the Test map in this file under external storage. The stash line holds an
		// empty entry between two commas, and the assert below shows it skipped.
		File maps = write(new File(Environment.getExternalStorageDirectory(), "ADHDFakeMaps"),
				"WorldMap: Test", "{",
				"    Encounter: Chest", "    {", "        Entity Type: stash", "        Name: Treasure Chest",
				"        Stash: Dagger, ,Sling", "        Origin: 1, 2", "    }",
				"    Encounter: Lookout", "    {", "        Entity Type: monster", "        Name: Goblin",
				"        Origin: 3, 4", "    }",
				"    Area Tile: 3", "}");
		try {
			GameMap map = readMap("Test");
			List<Encounter> encounters = encounters(map);
			assertEquals(2, encounters.size());
			assertEquals("Goblin", encounters.get(1).getEntityName());
			assertEquals(3, encounters.get(1).getOriginX());
			// The area tile comes after both encounters, so reading it shows that each encounter
			// stopped at its own "}" and the map read went on.
			assertEquals(3, GameHost.field(map, "areaTileIndex"));
			List<String> stash = new ArrayList<String>();
			for (Item item : encounters.get(0).getTreasureStash(host.get("itemFactory"))) {
				stash.add(item.getName());
			}
			assertEquals(Arrays.asList("Dagger", "Sling"), stash);
		} finally {
			// The reader is closed and the fake map file deleted even when an assert fails, so
			// neither outlives the test.
			FileIO.closeReader();
			maps.delete();
		}
	}
}
