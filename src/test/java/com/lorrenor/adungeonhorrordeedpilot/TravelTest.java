/*
 * Robolectric tests for moving the party on maps, roaming monsters, monster matrices, portals and
 * map loading. Most tests start a new game in Gobbo Town, press direction buttons through
 * GameHost, and then check the party's tile, the map title and private GameMap or
 * WorldTravelManager fields read by reflection. Some tests work below the screens instead:
 * handlePortal is invoked directly, monster matrices are read from temporary files through FileIO,
 * and maps are read again into new GameMap objects.
 */
package com.lorrenor.adungeonhorrordeedpilot;

import android.graphics.Rect;

import com.lorrenor.adungeonhorrordeedpilot.entities.Encounter;
import com.lorrenor.adungeonhorrordeedpilot.entities.Monster;
import com.lorrenor.adungeonhorrordeedpilot.entities.MonsterMatrix;
import com.lorrenor.adungeonhorrordeedpilot.utilities.FileIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.lorrenor.adungeonhorrordeedpilot.GameHost.DOWN;
import static com.lorrenor.adungeonhorrordeedpilot.GameHost.LEFT;
import static com.lorrenor.adungeonhorrordeedpilot.GameHost.RIGHT;
import static com.lorrenor.adungeonhorrordeedpilot.GameHost.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Jobs J5 and J6: travelling on a map and going through its portals.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class TravelTest {

	private GameHost host;

	@Before
	public void launch() {
		host = new GameHost().start().stopPulse();
	}

	private void assertOn(String title, int x, int y) {
		assertEquals(title, host.map().getTitle());
		// Both coordinates are compared as one "x,y" string, so a failure shows the whole
		// position.
		assertEquals(x + "," + y, host.party().getXPosition() + "," + host.party().getYPosition());
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner, String name) {
		// An unchecked cast to whatever type the caller expects. A wrong type only fails at the
		// caller's use.
		return (T) GameHost.field(owner, name);
	}

	private String centre() {
		host.press(MainView.CENTER);
		return host.crierText();
	}

	private void aye() {
		// Answers aye, then draws a frame so a map change from a portal takes effect before
		// positions are read.
		host.crier(true);
		host.frame();
	}

	private static MonsterMatrix townMatrix(GameMap map) {
		List<MonsterMatrix> matrices = field(map, "monsterMatrices");
		// The town's roaming area is the first matrix of the map.
		return matrices.get(0);
	}

	@Test
	public void travelMovesStopsAtWallsShowsWaySignsMeetsRoamersAndQuits() {
		host.newGame();
		Rect view = field(host.map(), "viewPortRect");
		List<Monster> roamers = field(host.map(), "roamingMonsters");
		// The viewport starts at column 2. After one step up and two right it has scrolled to
		// column 4 with the party.
		assertEquals(2, view.left);
		host.press(UP, RIGHT, RIGHT);
		assertOn("Gobbo Town", 8, 4);
		assertEquals(4, view.left);
		// The info scroll's lines, joined with spaces, hold the way sign for the tile beside the
		// party.
		List<String> waySign = field(host.get("infoScroll"), "lineList");
		assertEquals("Temple of the Green Moon", String.join(" ", waySign));
		// Four presses up from y 4 move only three tiles. The fourth is stopped by a wall and y
		// stays 1.
		host.press(UP, UP, UP, UP);
		assertOn("Gobbo Town", 8, 1);

		host.press(RIGHT);
		// Hoards beside the party stop a new roamer landing next to it and stepping onto it at once.
		host.map().addDitchedStash(new ArrayList<>(), 10, 1);
		// One press right puts the party at 9,1. The hoards are laid at 10,1 and 9,2, which are
		// both next to it.
		host.map().addDitchedStash(new ArrayList<>(), 9, 2);
		// Advances the clock and physics in steps of 100 ms, up to 5000 times, until a roamer
		// appears.
		for (int i = 0; i < 5000 && roamers.isEmpty(); i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
			host.view.updatePhysics(100);
		}
		Monster roamer = roamers.get(0);
		assertEquals("Goblin", roamer.getEntityName());
		// The roamer spawns inside the town matrix and is visible while the party is near.
		assertTrue(townMatrix(host.map()).isInTheMatrix(roamer.getXPosition(), roamer.getYPosition()));
		assertTrue(roamer.isVisible());
		// Six steps left from 9,1 lead to 3,1, where the roamer is no longer visible.
		host.press(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT);
		assertOn("Gobbo Town", 3, 1);
		assertFalse(roamer.isVisible());

		// Bottom-left asks about quitting. Declining stays in travel, and accepting returns to the
		// start screen.
		host.press(MainView.BOTTOM_LEFT);
		assertTrue(host.crierText().contains("quit"));
		host.crier(false);
		assertEquals(MainView.GameState.WORLD_TRAVEL, host.view.gameState);
		host.press(MainView.BOTTOM_LEFT);
		host.crier(true);
		assertEquals(MainView.GameState.START_SCREEN, host.view.gameState);
	}

	@Test
	public void portalsLeadToTheCaveAndBackToTheTownAsItWasLeft() {
		host.newGame();
		GameMap town = host.map();
		// The encounter at 8,8 is removed before leaving, so the return trip can show that the
		// town was kept as it was left.
		town.removeEncounter(town.getEncounter(8, 8));
		// Four steps down from the start at 6,5 reach the south gate at 6,9.
		host.press(DOWN, DOWN, DOWN, DOWN);
		assertTrue(centre().contains("The south gate is barred"));
		// While the gate is barred, answering aye leaves the party standing at 6,9.
		aye();
		assertOn("Gobbo Town", 6, 9);

		((WorldTravelManager) host.get("worldTravelManager")).addPlotKey(town.getEncounter(4, 6).getPlotKey());
		// Once the elder's plot key is added, the gate opens and the party arrives in the cave at
		// 4,7.
		assertTrue(centre().contains("opens the south gate"));
		aye();
		assertOn("Goblin Cave", 4, 7);

		// The cave exit leads back to the same GameMap object at 3,5, with 8,8 still empty.
		host.press(LEFT, LEFT, LEFT, UP, UP, UP);
		assertTrue(centre().contains("Leave the cave"));
		aye();
		assertSame(town, host.map());
		assertOn("Gobbo Town", 3, 5);
		assertNull(town.getEncounter(8, 8));

		// One step left reaches the west portal at 2,5, which leads into the cave at 2,4.
		host.press(LEFT);
		assertTrue(centre().contains("Enter the Goblin Cave?"));
		aye();
		assertOn("Goblin Cave", 2, 4);
	}

	private static MonsterMatrix matrix(int sides, String... lines) throws Exception {
		Path file = Files.createTempFile("matrix", ".txt");
		// Writes a header holding the side count, then the given lines inside braces. The reader
		// is opened before readDefinition and closed after it, and the file is deleted.
		List<String> text = new ArrayList<>(Arrays.asList("MonsterMatrix: " + sides, "{"));
		text.addAll(Arrays.asList(lines));
		text.add("}");
		Files.write(file, text);
		FileIO.openReaderToFileSystem(file.toString());
		MonsterMatrix matrix = new MonsterMatrix();
		matrix.readDefinition(sides);
		FileIO.closeReader();
		Files.delete(file);
		return matrix;
	}

	private static Set<String> events(MonsterMatrix matrix) {
		Set<String> seen = new HashSet<>();
		// Takes 300 draws and returns the set of distinct events seen.
		for (int i = 0; i < 300; i++) {
			seen.add(matrix.getMonsterEvent());
		}
		return seen;
	}

	@Test
	public void monsterMatrixReadsRangesAreaAndNoneEvents() throws Exception {
		host.newGame();
		MonsterMatrix town = townMatrix(host.map());
		// Each event owns a range of die faces. In town, Goblin covers 1 to 4 and None covers 5 to
		// 10.
		assertEquals(Arrays.asList(1, 5), field(town, "lowerEventLimit"));
		assertEquals(Arrays.asList(4, 10), field(town, "higherEventLimit"));
		assertEquals(10, town.getMinReward());
		assertEquals(10, town.getMaxReward());
		assertEquals(1, (int) town.getRoamerLimit());
		assertEquals(2, (int) town.getRetinueLimit());
		// The area takes in x 9 to 11 and y 1 to 9. Each neighbour outside that range is out.
		assertTrue(town.isInTheMatrix(9, 1) && town.isInTheMatrix(11, 9) && town.isInTheMatrix(10, 5));
		assertFalse(town.isInTheMatrix(8, 5) || town.isInTheMatrix(12, 5) || town.isInTheMatrix(10, 0) || town.isInTheMatrix(10, 10));
		assertEquals(new HashSet<>(Arrays.asList("Goblin", "None")), events(town));

		// On 10 sides, Goblin 2 takes faces 1 to 2 and Skeleton 3 takes faces 3 to 5. The faces
		// left over, 6 to 10, give None.
		MonsterMatrix partial = matrix(10, "Event: Goblin, 2", "Event: Skeleton, 3");
		assertEquals(Arrays.asList(1, 3), field(partial, "lowerEventLimit"));
		assertEquals(Arrays.asList(2, 5), field(partial, "higherEventLimit"));
		assertEquals(10, partial.getMinReward());
		assertEquals(15, partial.getMaxReward());
		assertEquals(new HashSet<>(Arrays.asList("Goblin", "Skeleton", "None")), events(partial));
		// A None event covering all 4 faces only ever gives None.
		assertEquals(Collections.singleton("None"), events(matrix(4, "Event: None, 4")));
	}

	@Test
	public void roamersSpawnOnlyInsideAnOpenMatrixUpToItsLimit() throws Exception {
		host.newGame();
		GameMap map = host.map();
		MonsterMatrix matrix = townMatrix(map);
		List<Monster> roamers = field(map, "roamingMonsters");
		Runnable spawn = () -> {
			// Each run makes 100 spawn checks, so a missing roamer is not down to one unlucky
			// roll.
			for (int i = 0; i < 100; i++) {
				map.checkForRoamingMonsters();
			}
		};
		spawn.run();
		// The party starts at 6,5, outside the area, so nothing spawns.
		assertTrue(roamers.isEmpty());

		// Setting x to 10 puts the party at 10,5, inside the area.
		host.party().setXPosition(10);
		// A matrix blocked by a dormant quest spawns nothing even with the party inside.
		matrix.setBlockedByDormantQuest(true);
		spawn.run();
		assertTrue(roamers.isEmpty());
		matrix.setBlockedByDormantQuest(false);
		spawn.run();
		// Once unblocked, the town's roamer limit of 1 holds across all 100 checks.
		assertEquals(1, roamers.size());
		Monster first = roamers.get(0);
		assertTrue(matrix.isInTheMatrix(first.getXPosition(), first.getYPosition()));
		// The roamer appears inside the area and within 4 steps of the party at 10,5, counted as
		// |dx| + |dy|.
		assertTrue(Math.abs(first.getXPosition() - 10) + Math.abs(first.getYPosition() - 5) <= 4);

		// Moving the roamer to x 7 takes it out of the area, and a second roamer then spawns. So
		// the limit counts only roamers inside the matrix.
		first.setXPosition(7);
		spawn.run();
		assertEquals(2, roamers.size());
		List<MonsterMatrix> matrices = field(map, "monsterMatrices");
		// A replacement matrix covering the whole map with only None events adds no roamer, and
		// the map's event is None.
		matrices.set(0, matrix(4, "RoamerLimit: 5", "Area: 0,0,12,10", "Event: None, 4"));
		spawn.run();
		assertEquals(2, roamers.size());
		assertEquals("None", map.getMonsterEvent());
	}

	private String enter(WorldTravelManager travel, Portal portal) throws Exception {
		// handlePortal is private and is called by reflection. The crier is then deactivated, and
		// the returned string is the crier state followed by the proclamation.
		Method handle = WorldTravelManager.class.getDeclaredMethod("handlePortal", Portal.class);
		handle.setAccessible(true);
		handle.invoke(travel, portal);
		TownCrier crier = field(travel, "townCrier");
		crier.deActivate();
		return field(travel, "crierState") + " " + field(crier, "proclamation");
	}

	private static Portal opened(Portal gate, String targetMap, int originY, int destinationY) {
		// Copies the gate's x coordinates and takes the target map and the y values from the
		// arguments, so each copy differs from the real gate in those fields only.
		Portal portal = new Portal();
		portal.targetMap = targetMap;
		portal.originX = gate.originX;
		portal.originY = originY;
		portal.destinationX = gate.destinationX;
		portal.destinationY = destinationY;
		return portal;
	}

	@Test
	public void portalsOpenWithTheirPlotKeyOrAsAMatchingOpenedPortal() throws Exception {
		host.newGame();
		WorldTravelManager travel = host.get("worldTravelManager");
		Portal west = host.map().getPortal(2, 5);
		Portal gate = host.map().getPortal(6, 9);
		// The west portal is open. The south gate is locked without its key, stays locked with a
		// wrong key, and opens with Gate Pass.
		assertTrue(enter(travel, west).matches("PORTAL .*Enter the Goblin Cave\\?"));
		assertTrue(enter(travel, gate).matches("PORTAL_LOCKED .*The south gate is barred.*"));
		travel.addPlotKey("Old Key");
		assertTrue(enter(travel, gate).startsWith("PORTAL_LOCKED "));
		travel.addPlotKey("Gate Pass");
		assertTrue(enter(travel, gate).matches("PORTAL_OPENED .*opens the south gate"));

		// After clearing, the gate is locked again. Open portals that differ in target map, origin
		// y or destination y do not count.
		travel.clearSolvedQuestsAndPlots();
		List<Portal> openPortals = field(travel, "openPortals");
		openPortals.add(opened(gate, "Goblin Cave", 8, 7));
		openPortals.add(opened(gate, "Gobbo Town", 9, 7));
		openPortals.add(opened(gate, "Goblin Cave", 9, 6));
		assertTrue(enter(travel, gate).startsWith("PORTAL_LOCKED "));
		// An entry matching the Goblin Cave, origin y 9 and destination y 7 lets the party pass
		// the gate as an ordinary portal.
		openPortals.add(opened(gate, "Goblin Cave", 9, 7));
		assertTrue(enter(travel, gate).matches("PORTAL .*Pass the south gate to the Goblin Cave\\?"));
	}

	private GameMap read(String title, List<String> solvedPlots, List<Encounter> solvedQuests) {
		GameMap map = new GameMap(host.view);
		// The party is set before readMap, because reading a map moves the party to the map's
		// start tile.
		map.setParty(host.party());
		map.readMap(title, solvedPlots, solvedQuests);
		map.prepareforView(MainView.getTileWidth());
		return map;
	}

	@Test
	public void readMapLoadsTilesPortalsStartAndSkipsSolvedPlots() {
		host.newGame();
		// The party is placed at 1,1 first, so the move to the start tile 6,5 is visible.
		host.party().setXPosition(1);
		host.party().setYPosition(1);
		Encounter quest = new Encounter();
		quest.setTitle("Goblin Trouble");
		GameMap town = read("Gobbo Town", Arrays.asList("Old Chest", "Goblin Trouble"), Collections.singletonList(quest));
		assertEquals(6, host.party().getXPosition());
		assertEquals(5, host.party().getYPosition());
		assertEquals(13, town.getWidthInTiles());
		assertEquals(11, town.getHeightInTiles());
		// Some open tiles and some walls are sampled to check the grid.
		assertTrue(town.tileIsPassable(6, 5) && town.tileIsPassable(11, 7) && town.tileIsPassable(4, 4));
		assertFalse(town.tileIsPassable(0, 0) || town.tileIsPassable(10, 8) || town.tileIsPassable(12, 10));
		// Coordinates outside the 13 by 11 grid count as impassable.
		assertFalse(town.tileIsPassable(-1, 5) || town.tileIsPassable(13, 5) || town.tileIsPassable(6, 11));
		assertEquals("Gate Pass", town.getPortal(6, 9).plotKey);
		assertEquals(7, town.getPortal(6, 9).destinationY);
		// With the solved plots and quest passed in, there is no encounter at 3,2, the elder is
		// already solved, and 8,8 is still there.
		assertNull(town.getEncounter(3, 2));
		assertTrue(town.getEncounter(4, 6).isSolved());
		assertNotNull(town.getEncounter(8, 8));

		GameMap cave = read("Goblin Cave", new ArrayList<>(), new ArrayList<>());
		assertEquals(9, cave.getWidthInTiles());
		assertTrue(cave.isPortal(1, 4));
		// Reading the cave leaves the party at x 6.
		assertEquals(6, host.party().getXPosition());

		// An unknown title gives an empty map: an empty title, zero width, nothing passable, and
		// no portals or encounters.
		GameMap nowhere = read("Nowhere", new ArrayList<>(), new ArrayList<>());
		assertEquals("", nowhere.getTitle());
		assertEquals(0, nowhere.getWidthInTiles());
		assertFalse(nowhere.isPortal(2, 5) || nowhere.tileIsPassable(0, 0));
		assertNull(nowhere.getEncounter(3, 2));
	}
}
