/*
 * Robolectric tests that play combat through a GameHost. They send presses named by MainView's
 * region constants, run frames, answer crier messages, and read CombatManager's private state by
 * name through GameHost.field. Most tests walk the party from a new game into the Goblin Lookout
 * fight and check turn order, spells, healing, loss and rewards. Others call the rule methods
 * directly with dice that pop values from a shared script queue, so each hit, damage, treasure and
 * gold result comes from known rolls.
 */
package com.lorrenor.adungeonhorrordeedpilot;

import com.lorrenor.adungeonhorrordeedpilot.entities.Encounter;
import com.lorrenor.adungeonhorrordeedpilot.entities.Horde;
import com.lorrenor.adungeonhorrordeedpilot.entities.Item;
import com.lorrenor.adungeonhorrordeedpilot.entities.ItemFactory;
import com.lorrenor.adungeonhorrordeedpilot.entities.Monster;
import com.lorrenor.adungeonhorrordeedpilot.entities.MonsterAI;
import com.lorrenor.adungeonhorrordeedpilot.entities.MonsterFactory;
import com.lorrenor.adungeonhorrordeedpilot.entities.PlayerCharacter;
import com.lorrenor.adungeonhorrordeedpilot.entities.PlayerCharacterManager;
import com.lorrenor.adungeonhorrordeedpilot.entities.PlayerCharacterType;
import com.lorrenor.adungeonhorrordeedpilot.entities.Spell;
import com.lorrenor.adungeonhorrordeedpilot.entities.SpellFactory;
import com.lorrenor.adungeonhorrordeedpilot.utilities.Dice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import static com.lorrenor.adungeonhorrordeedpilot.MainView.BOTTOM;
import static com.lorrenor.adungeonhorrordeedpilot.MainView.BOTTOM_LEFT;
import static com.lorrenor.adungeonhorrordeedpilot.MainView.BOTTOM_RIGHT;
import static com.lorrenor.adungeonhorrordeedpilot.MainView.CENTER;
import static com.lorrenor.adungeonhorrordeedpilot.MainView.CENTER_LEFT;
import static com.lorrenor.adungeonhorrordeedpilot.MainView.CENTER_RIGHT;
import static com.lorrenor.adungeonhorrordeedpilot.MainView.TOP;
import static com.lorrenor.adungeonhorrordeedpilot.MainView.TOP_LEFT;
import static com.lorrenor.adungeonhorrordeedpilot.MainView.TOP_RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Jobs J7 and J8: combat against placed monsters and roamers, and treasure; with the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CombatTest {

	/**
	 * The presses that take a new party into the Goblin Lookout fight; the first test checks that
	 * they end in COMBAT with the lookout named.
	 */
	private static final int[] TO_LOOKOUT = {CENTER_RIGHT, CENTER_RIGHT, BOTTOM, BOTTOM, BOTTOM};

	private GameHost host;
	/**
	 * Holds the rolls for the scripted dice in the order they will be used. script refuses to
	 * refill it while it still holds values, and tests end by asserting it is empty, which proves
	 * every roll was consumed.
	 */
	private final Deque<Integer> script = new ArrayDeque<>();

	@Before
	public void launch() {
		host = new GameHost().start().stopPulse();
	}

	private CombatManager combat() {
		return host.get("combatManager");
	}

	@SuppressWarnings("unchecked")
	private <T> T inCombat(String name) {
		// The cast is unchecked, so asking for the wrong type fails with ClassCastException where
		// the value is used, not here.
		return (T) GameHost.field(combat(), name);
	}

	private Monster foe() {
		return this.<Horde>inCombat("horde").getMonsters().get(0);
	}

	private Item item(String name) {
		return ((ItemFactory) host.get("itemFactory")).getItemFromName(name);
	}

	/**
	 * Sets both maximum and current health so the foe starts unwounded. Zero armour lets every
	 * damage point count, and zero melee means its hits, which land only at or below melee, cannot
	 * land on a positive roll.
	 */
	private void place(Monster monster, int x, int y, int health) {
		monster.setCombatXPosition(x);
		monster.setCombatYPosition(y);
		monster.setHealth(health);
		monster.setCurrentHealth(health);
		monster.setArmour(0);
		monster.setMelee(0);
	}

	/**
	 * Runs frames until a hero may act again or the fight is over.
	 */
	private void settle() {
		for (int i = 0; i < 100; i++) {
			String state = inCombat("combatState").toString();
			if (host.view.gameState != MainView.GameState.COMBAT || state.equals("FINISHING_COMBAT")
					|| host.crier() == null && state.equals("PLAYER_CHARACTER_TURN")
					&& inCombat("playerCharacterState").toString().equals("MOVING")) {
				return;
			}
			host.frame();
		}
	}

	/**
	 * Each hero in turn strikes down the foe placed in front of him.
	 */
	private void win(int treasureProbability) {
		List<Monster> monsters = this.<Horde>inCombat("horde").getMonsters();
		for (int i = 0; i < monsters.size(); i++) {
			PlayerCharacter pc = host.party().getPlayerCharacters().get(i);
			place(monsters.get(i), pc.getCombatXPosition(), pc.getCombatYPosition() - 1, 1);
			monsters.get(i).setTreasureProbability(treasureProbability);
			pc.setMelee(100);
			pc.setStrength(100);
		}
		for (int i = 0; i < monsters.size(); i++) {
			host.press(TOP_LEFT, CENTER);
			settle();
		}
		assertEquals("FINISHING_COMBAT", inCombat("combatState").toString());
	}

	/**
	 * get() throws NoSuchElementException when no level-5 spell has that name.
	 */
	private static Spell spell(String name) {
		return SpellFactory.getInstance().getSpellsAtLevel(5).stream()
				.filter(spell -> spell.getName().equals(name)).findFirst().get();
	}

	/**
	 * Meets the lookout, sets its goblin apart from the heroes and lets every hero pass.
	 */
	private Monster monsterTurnAgainstTheLookout(Monster goblin) {
		place(goblin, 0, 0, 50);
		host.press(BOTTOM_LEFT, BOTTOM_LEFT, BOTTOM_LEFT);
		settle();
		assertEquals("PLAYER_CHARACTER_TURN", inCombat("combatState").toString());
		return goblin;
	}

	/**
	 * Only rollSpecificRange is overridden, so scripted values reach the code only through calls
	 * that end in it. The check uses each call's own min and max, not the sides, so a call asking
	 * for a wide range can take a roll such as 1000.
	 */
	private Dice scripted(int sides) {
		return new Dice(sides) {
			@Override
			public int rollSpecificRange(int min, int max) {
				int value = script.remove();
				assertTrue(value + " outside " + min + ".." + max, value >= min && value <= max);
				return value;
			}
		};
	}

	private void script(int... rolls) {
		assertTrue(script.isEmpty());
		for (int roll : rolls) {
			script.add(roll);
		}
	}

	@Test
	public void winningAgainstTheLookoutWithEveryActionGivesExperience() {
		host.newGame();
		PlayerCharacter warrior = host.hero(PlayerCharacterType.WARRIOR);
		PlayerCharacter marksman = host.hero(PlayerCharacterType.MARKSMAN);
		PlayerCharacter sorceror = host.hero(PlayerCharacterType.SORCEROR);
		warrior.setAgility(60);
		marksman.setAgility(50);
		sorceror.setAgility(40);
		for (PlayerCharacter pc : host.party().getPlayerCharacters()) {
			pc.setMelee(100);
			pc.setBallistics(100);
			pc.setHealth(20);
			pc.setCurrentHealth(10);
			pc.equipItem(pc.getItemList().get(0));
		}
		marksman.addItem(item("Healing Potion"));
		sorceror.setMagic(20);
		sorceror.setCurrentMagic(20);
		warrior.setExperience(45);

		host.press(TO_LOOKOUT);
		assertEquals(MainView.GameState.COMBAT, host.view.gameState);
		assertTrue(host.crierText().contains("Goblin Lookout"));
		host.crier(true);
		Monster goblin = foe();
		// With 200 health and no treasure, the goblin outlasts every hit until its health is set
		// to 1 for the final shot.
		place(goblin, 4, 5, 200);
		goblin.setTreasureProbability(-100);

		assertSame(warrior, inCombat("activePlayerCharacter"));
		host.press(TOP);
		// One TOP press moves the warrior one row up, to row 6.
		assertEquals(6, warrior.getCombatYPosition());

		assertSame(marksman, inCombat("activePlayerCharacter"));
		host.press(TOP_RIGHT, TOP, CENTER_RIGHT, CENTER);
		settle();
		int health = goblin.getCurrentHealth();
		assertTrue(health < 200);

		assertSame(sorceror, inCombat("activePlayerCharacter"));
		host.press(CENTER, BOTTOM_LEFT, TOP, CENTER_LEFT, CENTER);
		settle();
		// The sorceror's spell has cost 2 magic points, taking 20 down to 18.
		assertEquals(18, sorceror.getCurrentMagic());
		assertTrue(goblin.getCurrentHealth() < health);
		health = goblin.getCurrentHealth();

		assertSame(warrior, inCombat("activePlayerCharacter"));
		host.press(TOP_LEFT, CENTER);
		settle();
		assertTrue(goblin.getCurrentHealth() < health);

		host.press(BOTTOM_RIGHT, BOTTOM, BOTTOM_RIGHT);
		host.crier(true);
		assertSame(marksman, inCombat("activePlayerCharacter"));
		host.press(BOTTOM_LEFT);
		assertTrue(host.crierText().contains("Use Healing Potion?"));
		host.crier(true);
		assertTrue(host.crierText().contains("healed"));
		assertTrue(marksman.getCurrentHealth() > 10);
		host.crier(true);

		assertSame(sorceror, inCombat("activePlayerCharacter"));
		host.press(CENTER, BOTTOM, BOTTOM_LEFT, CENTER);
		assertTrue(host.crierText().contains("Healing Touch healed"));
		assertTrue(warrior.getCurrentHealth() > 10);
		host.crier(true);
		settle();

		host.press(BOTTOM_LEFT);
		assertSame(marksman, inCombat("activePlayerCharacter"));
		goblin.setCurrentHealth(1);
		host.press(TOP_RIGHT, CENTER);
		settle();

		String result = inCombat("combatResultInfo");
		assertTrue(result.contains("You gained 10 experience points"));
		assertTrue(result.contains("Advance for " + warrior.getName()));
		assertEquals(1, warrior.getExperienceLevel());
		assertEquals(100, warrior.getNextExperienceLimit());
		assertEquals(10, marksman.getExperience());
		host.press(TOP_LEFT);
		assertEquals(MainView.GameState.WORLD_TRAVEL, host.view.gameState);
		assertTrue(host.crierText().contains("The lookout is gone"));
		assertTrue(((WorldTravelManager) host.get("worldTravelManager")).getSolvedPlots().contains("Goblin Lookout"));
		// The lookout's map tile, (8,8), is empty once its plot is solved.
		assertNull(host.map().getEncounter(8, 8));
	}

	@Test
	public void aRangedHealingSpellIsCastOnceWhileItsReportShows() {
		host.newGame();
		PlayerCharacter sorceror = host.hero(PlayerCharacterType.SORCEROR);
		// Inserted at index 0 so it is the first spell offered. Agility 90 makes the sorceror act
		// first, and 5 of 20 health leaves room to heal.
		sorceror.getSpellList().add(0, spell("Word of Healing"));
		sorceror.setAgility(90);
		sorceror.setMagic(20);
		sorceror.setCurrentMagic(20);
		sorceror.setHealth(20);
		sorceror.setCurrentHealth(5);
		host.press(TO_LOOKOUT);
		host.crier(true);
		assertSame(sorceror, inCombat("activePlayerCharacter"));
		host.press(CENTER, BOTTOM_LEFT, BOTTOM, CENTER);
		for (int i = 0; i < 30; i++) {
			host.frame();
		}
		assertTrue(host.crierText().contains("healed"));
		// Exactly 17 shows the spell was paid for once during the 30 frames in which its report
		// stayed on screen.
		assertEquals(17, sorceror.getCurrentMagic());
		host.crier(true);
		assertNotSame(sorceror, inCombat("activePlayerCharacter"));
	}

	@Test
	public void aRootedSneakerEndsItsTurnAndAnUnarmedCasterCasts() {
		host.newGame();
		host.press(TO_LOOKOUT);
		host.crier(true);
		Monster goblin = foe();
		goblin.setApproachStrategy(MonsterAI.ApproachStrategy.SNEAK_LEFT);
		goblin.addMagicEffect(spell("Rooting Vine"));
		// The vine leaves no movement, and the turn must still end.
		assertEquals(0, monsterTurnAgainstTheLookout(goblin).getMovementAllowance());

		goblin.unEquipItem(goblin.getEquippedWeapon());
		goblin.setSpellList(Collections.singletonList(spell("Magic Missile")));
		goblin.setCurrentMagic(2);
		// With no weapon, the goblin spends its 2 magic on the missile, leaving 0.
		assertEquals(0, monsterTurnAgainstTheLookout(goblin).getCurrentMagic());
	}

	@Test
	public void aSneakerLevelWithTheHeroesStepsOnlyOntoAFreeTile() {
		host.newGame();
		host.press(TO_LOOKOUT);
		host.crier(true);
		Monster goblin = foe();
		goblin.setApproachStrategy(MonsterAI.ApproachStrategy.SNEAK_LEFT);
		goblin.setMovement(1);
		PlayerCharacter sorceror = host.hero(PlayerCharacterType.SORCEROR);
		// The sorceror stands two rows above the goblin in the same column; with one movement
		// point, the goblin must still be in column 7 after its turn.
		sorceror.setCombatXPosition(7);
		sorceror.setCombatYPosition(5);
		place(goblin, 7, 7, 50);
		host.press(BOTTOM_LEFT, BOTTOM_LEFT, BOTTOM_LEFT);
		settle();
		assertEquals("PLAYER_CHARACTER_TURN", inCombat("combatState").toString());
		assertEquals(7, goblin.getCombatXPosition());
	}

	@Test
	public void healingAndAWandShotStayWithinTheirRules() {
		host.newGame();
		PlayerCharacter sorceror = host.hero(PlayerCharacterType.SORCEROR);
		PlayerCharacter warrior = host.hero(PlayerCharacterType.WARRIOR);
		sorceror.setExperienceLevel(2);
		warrior.setHealth(7);
		warrior.setCurrentHealth(6);
		// At level 2, Healing Touch heals only up to the maximum: 6 of 7 rises by 1 to 7.
		assertTrue(sorceror.castHealingSpellOn(warrior, spell("Healing Touch")).contains(" for 1 health point"));
		assertEquals(7, warrior.getCurrentHealth());

		Item wand = item("Wand of Sparks");
		sorceror.addItem(wand);
		assertTrue(sorceror.equipItem(wand));
		sorceror.setAgility(90);
		host.press(TO_LOOKOUT);
		host.crier(true);
		Monster goblin = foe();
		// The goblin stands on the tile the sorceror already targets, so TOP_RIGHT then CENTER
		// fires the wand at it; with zero armour, at least 2 damage must land.
		place(goblin, sorceror.getTargetSelectionX(), sorceror.getTargetSelectionY(), 50);
		host.press(TOP_RIGHT, CENTER);
		settle();
		assertTrue(goblin.getCurrentHealth() <= 50 - 2);
	}

	@Test
	public void theMonstersTurnShowsTheBoardAfterTheLastHeroEquips() {
		host.newGame();
		host.press(TO_LOOKOUT);
		host.crier(true);
		place(foe(), 0, 0, 50);
		// Each hero's BOTTOM_RIGHT, TOP_LEFT pair ends that hero's turn through equipping; after
		// the third, the monster's turn must have started with the board reset to MOVING.
		for (int i = 0; i < 3; i++) {
			host.press(BOTTOM_RIGHT, TOP_LEFT);
		}
		assertEquals("MONSTER_TURN", inCombat("combatState").toString());
		assertEquals("MOVING", inCombat("playerCharacterState").toString());
	}

	@Test
	public void losingTheFightEndsTheGameAtTheStartScreen() {
		host.newGame();
		host.press(TO_LOOKOUT);
		host.crier(true);
		PlayerCharacter last = inCombat("activePlayerCharacter");
		for (PlayerCharacter pc : host.party().getPlayerCharacters()) {
			// Every hero but the active one is already at 0 health; the active one has 1 health
			// and no armour, so one hit from the goblin next to it ends the fight.
			pc.setCurrentHealth(pc == last ? 1 : 0);
		}
		last.setArmour(0);
		Monster goblin = foe();
		place(goblin, last.getCombatXPosition(), last.getCombatYPosition() - 1, 10);
		goblin.setMelee(100);
		goblin.setStrength(100);

		host.press(BOTTOM_LEFT);
		for (int i = 0; i < 100 && !last.isDead(); i++) {
			host.frame();
		}
		// The death animation is still running, and the result text stays empty until it finishes;
		// only after settle does the loss report appear.
		assertTrue(last.isAnimatingForCombat());
		host.frame();
		assertEquals("", inCombat("combatResultInfo"));
		settle();
		assertTrue(this.<String>inCombat("combatResultInfo").contains("You could not handle the Goblin"));
		host.press(TOP_LEFT);
		assertEquals(MainView.GameState.START_SCREEN, host.view.gameState);
	}

	@Test
	public void aRoamerIsFoughtAndLeavesTheMap() {
		host.newGame();
		host.press(CENTER_RIGHT, CENTER_RIGHT, CENTER_RIGHT, CENTER_RIGHT);
		@SuppressWarnings("unchecked")
		List<Monster> roamers = (List<Monster>) GameHost.field(host.map(), "roamingMonsters");
		// Advances the clock and physics by 100 ms at a time, up to 3000 steps, until a roamer is
		// spawned. If the party is still travelling, the roamer is moved onto the party's tile to
		// start the fight.
		for (int i = 0; i < 3000 && roamers.isEmpty(); i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
			host.view.updatePhysics(100);
		}
		Monster roamer = roamers.get(0);
		if (host.view.gameState == MainView.GameState.WORLD_TRAVEL) {
			roamer.setXPosition(host.party().getXPosition());
			roamer.setYPosition(host.party().getYPosition());
			host.frame();
		}
		assertEquals(MainView.GameState.COMBAT, host.view.gameState);
		assertTrue(host.crierText().contains("A Goblin is nearby!"));
		host.crier(true);
		int reward = this.<Horde>inCombat("horde").getExperienceReward();
		win(-100);
		host.press(TOP_LEFT);
		assertEquals(MainView.GameState.WORLD_TRAVEL, host.view.gameState);
		assertFalse(roamers.contains(roamer));
		// The first hero's experience equals the horde's reward, with the hero starting from zero
		// after newGame.
		assertEquals(reward, host.party().getPlayerCharacters().get(0).getExperience());
	}

	@Test
	public void treasureOfTheOldChestAndOfAWinGoesToTheParty() {
		host.newGame();
		WorldTravelManager travel = host.get("worldTravelManager");
		int gold = host.party().getGoldCoins();
		host.press(CENTER_LEFT, CENTER_LEFT, CENTER_LEFT, TOP, TOP, TOP);
		// The old chest adds exactly 30 gold before its items are offered.
		assertTrue(host.crierText().contains("You find 30 Gold Coins and..."));
		assertEquals(gold + 30, host.party().getGoldCoins());
		host.crier(true);
		assertEquals(MainView.GameState.TREASURE_PICKING, host.view.gameState);
		PlayerCharacter taker = host.party().getPlayerCharacters().get(0);
		host.press(TOP_RIGHT, TOP_RIGHT);
		assertEquals("Healing Potion", taker.getItemList().get(taker.getItemList().size() - 1).getName());
		host.press(CENTER, BOTTOM);
		assertEquals(MainView.GameState.WORLD_TRAVEL, host.view.gameState);
		// The Mini Hoard stands at (3,2), and its stash yields a Leather Cap.
		Encounter hoard = host.map().getEncounter(3, 2);
		assertEquals("Mini Hoard", hoard.getEntityName());
		host.press(TOP);
		host.crier(true);
		assertEquals(MainView.GameState.TREASURE_PICKING, host.view.gameState);
		assertEquals("Leather Cap", travel.getFoundTreasure().get(0).getName());
		host.press(CENTER);

		gold = host.party().getGoldCoins();
		host.press(BOTTOM, BOTTOM, BOTTOM, CENTER_RIGHT, CENTER_RIGHT, CENTER_RIGHT, CENTER_RIGHT, CENTER_RIGHT,
				BOTTOM, BOTTOM, BOTTOM);
		host.crier(true);
		win(100);
		assertTrue(this.<String>inCombat("combatResultInfo").contains("Searching the bodies, you find"));
		assertTrue(host.party().getGoldCoins() > gold);
		host.press(TOP_LEFT);
		assertEquals(MainView.GameState.TREASURE_PICKING, host.view.gameState);
		Item found = travel.getFoundTreasure().get(0);
		host.press(TOP_RIGHT, TOP_RIGHT);
		assertTrue(host.party().getPlayerCharacters().get(0).getItemList().contains(found));
	}

	@Test
	public void meleeHitsAndDamageFollowTheDiceStrengthAndArmour() {
		// The instance initialiser swaps both dice before any test roll, so every roll below comes
		// from the script.
		Monster goblin = new Monster("Goblin") {
			{
				d6 = scripted(6);
				d100 = scripted(100);
			}
		};
		goblin.setMelee(65);
		// A melee roll hits when it is at or below melee: 65 hits and 66 misses with melee 65.
		script(65, 66);
		assertTrue(goblin.rollMeleeHits());
		assertFalse(goblin.rollMeleeHits());

		goblin.setStrength(45);
		// At strength 45, two rolls are taken and summed, 6+2=8. With the dagger, four rolls plus
		// 4 give 23, and at strength 9 a single roll gives 0.
		script(6, 2);
		assertEquals(8, goblin.rollMeleeDamage());
		goblin.equipItem(item("Dagger"));
		script(6, 6, 3, 4);
		assertEquals(6 + 6 + 3 + 4 + 4, goblin.rollMeleeDamage());
		goblin.unEquipItem(goblin.getEquippedWeapon());
		goblin.setStrength(9);
		script(3);
		assertEquals(0, goblin.rollMeleeDamage());

		goblin.setArmour(3);
		goblin.setHealth(10);
		goblin.setCurrentHealth(10);
		// Armour 3 absorbs a hit of 3, which returns false and leaves health unchanged. A hit of 5
		// removes 2, and a hit of 50 stops at 0 rather than going negative.
		assertFalse(goblin.receiveDamage(3));
		assertEquals(10, goblin.getCurrentHealth());
		assertTrue(goblin.receiveDamage(5));
		assertEquals(8, goblin.getCurrentHealth());
		assertTrue(goblin.receiveDamage(50));
		assertEquals(0, goblin.getCurrentHealth());
		assertTrue(script.isEmpty());
	}

	@Test
	public void experienceLimitsGrantOneLevelPerRewardWithHealth() {
		host.newGame();
		PlayerCharacterManager manager = host.get("playerManager");
		PlayerCharacter warrior = host.hero(PlayerCharacterType.WARRIOR);
		warrior.setPsyche(40);
		warrior.setStrength(42);
		warrior.calculateBonusesAndArmour();
		int health = warrior.getHealth();
		int current = warrior.getCurrentHealth();
		int stats = warrior.getMelee() + warrior.getBallistics() + warrior.getStrength() + warrior.getAgility()
				+ warrior.getPsyche();

		// 49 experience stays below the limit of 50 and returns no advance text; the next single
		// point reaches it.
		assertEquals("", manager.manageExperience(warrior, 49));
		assertEquals(50, warrior.getNextExperienceLimit());
		String advance = manager.manageExperience(warrior, 1);
		int gain = warrior.getHealth() - health;
		assertTrue(advance.contains("Health +" + gain));
		// The health gain falls between 6 and 11, current health rises by the same amount, and the
		// five stats rise by 10 in total.
		assertTrue(gain >= 1 + 5 && gain <= 6 + 5);
		assertEquals(current + gain, warrior.getCurrentHealth());
		assertEquals(stats + 10, warrior.getMelee() + warrior.getBallistics() + warrior.getStrength()
				+ warrior.getAgility() + warrior.getPsyche());
		assertEquals(1, warrior.getExperienceLevel());

		int[] limits = {100, 250, 500, 1000, 2500};
		for (int level = 1; level <= 5; level++) {
			assertEquals(limits[level - 1], warrior.getNextExperienceLimit());
			// The 5000 granted at level 1 passes every later limit, yet each call advances only
			// one level, so the calls with 0 keep levelling until level 6.
			assertTrue(manager.manageExperience(warrior, level == 1 ? 5000 : 0).length() > 0);
			assertEquals(level + 1, warrior.getExperienceLevel());
		}
	}

	@Test
	public void magicShieldRaisesArmourUntilItExpiresWhateverIsEquipped() {
		host.newGame();
		PlayerCharacter sorceror = host.hero(PlayerCharacterType.SORCEROR);
		Spell shield = null;
		for (Spell spell : sorceror.getSpellList()) {
			if (spell.getName().equals("Magic Shield")) {
				shield = spell;
			}
		}
		sorceror.calculateBonusesAndArmour();
		int armour = sorceror.getArmour();
		sorceror.addMagicEffect(shield);
		// The shield adds 2 armour and keeps it through two effect ticks and an equip. It is gone
		// after the third tick, while the spell object keeps its duration of 3.
		assertEquals(armour + 2, sorceror.getArmour());
		sorceror.manageMagicEffects();
		sorceror.equipItem(sorceror.getItemList().get(0));
		sorceror.manageMagicEffects();
		assertEquals(armour + 2, sorceror.getArmour());
		sorceror.manageMagicEffects();
		assertEquals(armour, sorceror.getArmour());
		sorceror.manageMagicEffects();
		assertEquals(armour, sorceror.getArmour());
		assertEquals(3, shield.getDuration());

		sorceror.addMagicEffect(shield);
		// Removing the party's effects takes the shield's 2 armour away at once.
		host.party().removeMagicEffects();
		assertEquals(armour, sorceror.getArmour());
	}

	@Test
	public void treasureAndGoldFollowTheirProbabilityAndHoardRolls() throws Exception {
		host.newGame();
		Horde horde = new Horde();
		for (int i = 0; i < 2; i++) {
			Monster goblin = MonsterFactory.getInstance().createMonster("Goblin");
			goblin.setTreasureProbability(20);
			goblin.setGoldCoinTreasureDiceSize(10);
			goblin.setTreasureMinValue(1);
			goblin.setTreasureMaxValue(30);
			horde.addMonster(goblin);
		}
		Monster lead = horde.getMonsters().get(0);
		// Two goblins with fixed treasure settings are set up, so only the scripted rolls vary
		// between calls.
		combat().startCombat(lead, horde, null, host.party(), host.map(), false);
		Field dice = CombatManager.class.getDeclaredField("dice");
		dice.setAccessible(true);
		// The private dice and methods are reached by reflection under their declared names, and
		// the dice are swapped for a scripted one.
		dice.set(combat(), scripted(6));
		Method search = CombatManager.class.getDeclaredMethod("searhcForTreasure", Monster.class);
		Method findGold = CombatManager.class.getDeclaredMethod("findGold", Monster.class);
		search.setAccessible(true);
		findGold.setAccessible(true);

		// With probability 20, a roll of 31 finds nothing. A roll of 30 followed by 10, 11, 4, 5
		// and 1000 yields four items, the first worth at least 51 and the rest at most 30.
		script(31);
		assertTrue(((List<?>) search.invoke(combat(), lead)).isEmpty());
		script(30, 10, 11, 4, 5, 1000);
		List<?> treasure = (List<?>) search.invoke(combat(), lead);
		assertEquals(4, treasure.size());
		assertTrue(((Item) treasure.get(0)).getValue() >= 51);
		for (Object item : treasure.subList(1, 4)) {
			assertTrue(((Item) item).getValue() <= 30);
		}
		script(30, 11, 11, 2, 6, 500);
		for (Object item : (List<?>) search.invoke(combat(), lead)) {
			assertTrue(((Item) item).getValue() <= 30);
		}

		// These rolls give 20 gold, and the next five give 100.
		script(6, 10, 26, 25, 10);
		assertEquals(20, findGold.invoke(combat(), lead));
		script(5, 50, 25, 50, 26);
		assertEquals(100, findGold.invoke(combat(), lead));
		assertTrue(script.isEmpty());
	}

	@Test
	public void theCastersAreaSpellStrikingTheLastHeroLosesTheFight() {
		host.newGame();
		PlayerCharacter sorceror = host.hero(PlayerCharacterType.SORCEROR);
		sorceror.setAgility(90);
		sorceror.setExperienceLevel(4);
		sorceror.setMagic(20);
		sorceror.setCurrentMagic(20);
		host.press(TO_LOOKOUT);
		host.crier(true);
		place(foe(), 0, 0, 50);
		for (PlayerCharacter pc : host.party().getPlayerCharacters()) {
			pc.setCurrentHealth(pc == sorceror ? 1 : 0);
		}
		host.press(CENTER, BOTTOM_LEFT);
		// Aims at the tile directly above the caster, so its level-4 area spell also strikes the
		// sorceror, the only hero left with health.
		sorceror.setTargetSelection(sorceror.getCombatXPosition(), sorceror.getCombatYPosition() - 1);
		host.press(CENTER);
		settle();
		assertTrue(sorceror.isDead());
		assertTrue(this.<String>inCombat("combatResultInfo").contains("You could not handle the Goblin"));
	}
}
