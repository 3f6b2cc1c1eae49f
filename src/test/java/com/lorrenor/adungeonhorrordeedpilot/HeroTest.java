/*
 * Checks hero management in two ways: by pressing MainView's buttons through GameHost, and by
 * calling PlayerCharacter and Item methods directly. The pulse is stopped, so each press is
 * followed by exactly one explicit frame and nothing moves between steps. Every test starts from a
 * new game, so the warrior, marksman and sorceror already exist on the starter map. Items are
 * looked up by name in the game's own item factory. The wound helper fixes max health at 20 before
 * lowering current health, which keeps the healing bounds in the asserts predictable.
 */
package com.lorrenor.adungeonhorrordeedpilot;

import com.lorrenor.adungeonhorrordeedpilot.entities.Item;
import com.lorrenor.adungeonhorrordeedpilot.entities.ItemFactory;
import com.lorrenor.adungeonhorrordeedpilot.entities.PlayerCharacter;
import com.lorrenor.adungeonhorrordeedpilot.entities.PlayerCharacterType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Job J12: managing the heroes, their backpacks and healing spells, and the item rules beneath.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class HeroTest {

	private GameHost host;

	@Before
	public void launch() {
		// Once the pulse has ended, presses and frames happen only when the test calls them, and
		// newGame then rolls and accepts the three heroes.
		host = new GameHost().start().stopPulse();
		host.newGame();
	}

	private Item item(String name) {
		// The factory is read from the view's field by reflection, so the items come from the same
		// factory that the running game uses.
		return ((ItemFactory) host.get("itemFactory")).getItemFromName(name);
	}

	/**
	 * Names are collected in backpack order, so a whole backpack can be compared with one list.
	 */
	private List<String> backpack(PlayerCharacter hero) {
		List<String> names = new ArrayList<>();
		for (Item item : hero.getItemList()) {
			names.add(item.getName());
		}
		return names;
	}

	private void wound(PlayerCharacter hero, int health) {
		// Max health is set first, so the current health given sits below a known ceiling of 20
		// and a heal cannot be cut short by the cap.
		hero.setHealth(20);
		hero.setCurrentHealth(health);
	}

	@Test
	public void backpackEquipsShowsDrinksGivesAndDrops() {
		PlayerCharacter warrior = host.hero(PlayerCharacterType.WARRIOR);
		Item potion = item("Healing Potion");
		potion.setDoses(1);
		warrior.addItem(item("Leather Cap"));
		warrior.addItem(potion);
		wound(warrior, 5);
		// This is the armour before the cap is worn; the asserts below expect it to rise by the
		// cap's value of 1 and then fall back.
		int armour = warrior.getArmour();

		// These presses lead from world travel into character management, as the next assert
		// checks.
		host.press(MainView.TOP_RIGHT, MainView.TOP_LEFT, MainView.TOP_LEFT);
		assertEquals(MainView.GameState.CHARACTER_MANAGEMENT, host.view.gameState);
		host.press(MainView.TOP_LEFT);
		assertEquals("Dagger", warrior.getEquippedWeapon().getName());
		// After moving the selection down a row, TOP_LEFT acts on the cap, and wearing it raises
		// armour by 1.
		host.press(MainView.BOTTOM, MainView.TOP_LEFT);
		assertEquals(armour + 1, warrior.getArmour());
		host.press(MainView.BOTTOM_RIGHT);
		assertEquals("Leather Cap&&Armour Value 1", host.crierText());
		host.crier(true);
		// The same press on a worn item takes it off again, so armour returns to the value
		// recorded before.
		host.press(MainView.TOP_LEFT);
		assertEquals(armour, warrior.getArmour());

		host.press(MainView.BOTTOM, MainView.BOTTOM_LEFT);
		assertEquals("Use Healing Potion?", host.crierText());
		host.crier(true);
		assertTrue(host.crierText().contains("health points from drinking"));
		// Starting from 5, the accepted range of 7 to 11 allows a heal of 2 to 6 points.
		assertTrue(warrior.getCurrentHealth() >= 7 && warrior.getCurrentHealth() <= 11);
		// The potion was given a single dose, so drinking it removes it from the backpack and
		// leaves the Dagger and the cap.
		assertEquals(Arrays.asList("Dagger", "Leather Cap"), backpack(warrior));
		host.crier(true);

		// The cap passes to the marksman and lands after his starting Sling.
		host.press(MainView.CENTER_LEFT, MainView.BOTTOM, MainView.TOP_LEFT);
		assertEquals(Arrays.asList("Sling", "Leather Cap"), backpack(host.hero(PlayerCharacterType.MARKSMAN)));
		// Dropping the equipped Dagger also leaves the warrior with no weapon equipped.
		host.press(MainView.TOP_RIGHT);
		assertTrue(warrior.isBackpackEmpty());
		assertNull(warrior.getEquippedWeapon());

		host.press(MainView.CENTER, MainView.CENTER, MainView.CENTER);
		assertEquals(MainView.GameState.WORLD_TRAVEL, host.view.gameState);
	}

	@Test
	public void sorcerorReadsAndCastsHealingTouchOnAWoundedHero() {
		PlayerCharacter sorceror = host.hero(PlayerCharacterType.SORCEROR);
		PlayerCharacter warrior = host.hero(PlayerCharacterType.WARRIOR);
		sorceror.setMagic(3);
		sorceror.setCurrentMagic(3);
		wound(warrior, 5);

		host.press(MainView.TOP_RIGHT, MainView.BOTTOM, MainView.BOTTOM, MainView.TOP_LEFT, MainView.BOTTOM_LEFT);
		host.press(MainView.BOTTOM, MainView.BOTTOM_RIGHT);
		assertEquals("Healing Touch&&Heals a friend&standing next to the caster", host.crierText());
		host.crier(true);

		host.press(MainView.BOTTOM_LEFT, MainView.BOTTOM, MainView.TOP_LEFT);
		assertTrue(host.crierText().contains("Healing Touch healed " + warrior.getName()));
		assertTrue(warrior.getCurrentHealth() >= 7 && warrior.getCurrentHealth() <= 11);
		// Magic falls from 3 to 1, so one cast costs 2.
		assertEquals(1, sorceror.getCurrentMagic());
		host.crier(true);

		// With 1 magic left the second cast cannot be paid for: health stays at 5 and no crier
		// appears.
		wound(warrior, 5);
		host.press(MainView.BOTTOM_LEFT, MainView.BOTTOM, MainView.TOP_LEFT);
		assertEquals(5, warrior.getCurrentHealth());
		assertEquals(null, host.crier());
	}

	@Test
	public void equipRulesFollowHandsUsedByMasksAndOneRing() {
		PlayerCharacter warrior = host.hero(PlayerCharacterType.WARRIOR);
		PlayerCharacter marksman = host.hero(PlayerCharacterType.MARKSMAN);
		PlayerCharacter sorceror = host.hero(PlayerCharacterType.SORCEROR);
		Item shield = item("Wooden Shield");
		Item axe = item("Battle Axe");
		// The axe claims the hands the shield needs, so wearing it unequips the shield and a
		// second attempt to wear the shield is refused.
		assertTrue(warrior.equipItem(shield));
		assertTrue(warrior.equipItem(axe));
		assertFalse(shield.isEquipped());
		assertFalse(warrior.equipItem(shield));
		assertSame(axe, warrior.getEquippedWeapon());
		// Swapping in the Dagger frees those hands, and the shield is accepted again beside it.
		assertTrue(warrior.equipItem(item("Dagger")));
		assertFalse(axe.isEquipped());
		assertTrue(warrior.equipItem(shield));

		Item staff = item("Quarterstaff");
		// Use depends on hero type: the marksman cannot use the Quarterstaff and the sorceror
		// cannot use the Crossbow, and an item a hero cannot use is never equipped.
		assertTrue(warrior.canUseItem(staff));
		assertFalse(marksman.canUseItem(staff));
		assertTrue(sorceror.canUseItem(staff));
		assertTrue(marksman.canUseItem(item("Crossbow")));
		assertFalse(sorceror.canUseItem(item("Crossbow")));
		assertFalse(marksman.equipItem(staff));
		assertFalse(staff.isEquipped());
		assertFalse(sorceror.equipItem(item("Healing Potion")));

		Item ring = item("Ring of Strength");
		int strength = sorceror.getStrength();
		assertTrue(sorceror.equipItem(ring));
		// A second ring replaces the first, so the strength bonus of 5 is counted once and not
		// twice.
		assertTrue(sorceror.equipItem(item("Ring of Strength")));
		assertFalse(ring.isEquipped());
		assertEquals(strength + 5, sorceror.getStrength());

		Item amulet = item("Amulet of Vigour");
		warrior.setHealth(2);
		warrior.setCurrentHealth(2);
		assertTrue(warrior.equipItem(amulet));
		// Current health is raised above the old max of 2 while the amulet is worn, and taking the
		// amulet off cuts it back to 2.
		warrior.setCurrentHealth(3);
		warrior.unEquipItem(amulet);
		assertEquals(2, warrior.getCurrentHealth());
	}

	@Test
	public void ringInfoShowsEveryBonus() {
		Item ring = item("Ring of Strength");
		ring.setHealthModifier(2);
		// The description lists each bonus as "Name Bonus: n&", so the health bonus set here must
		// appear beside the ring's strength bonus of 5.
		assertEquals("Strength Bonus: 5&Health Bonus: 2&", ring.getDescription());
	}

	@Test
	public void potionsSpendOneDosePerNeedAndRunDry() {
		PlayerCharacter sorceror = host.hero(PlayerCharacterType.SORCEROR);
		Item healing = item("Healing Potion");
		wound(sorceror, 20);
		// At full health the potion is refused and keeps both of its doses.
		assertEquals("Thou does not require healing!", sorceror.takePotion(healing));
		assertEquals(2, healing.getDoses());
		wound(sorceror, 19);
		// Healing 1 missing point still spends a whole dose (2 down to 1), and health stops at the
		// max of 20.
		sorceror.takePotion(healing);
		assertEquals(20, sorceror.getCurrentHealth());
		assertEquals(1, healing.getDoses());
		wound(sorceror, 1);
		sorceror.takePotion(healing);
		assertTrue(healing.hasNoMoreUse());
		// Once the potion is used up, and also for an item that is not a potion, takePotion
		// returns an empty string.
		assertEquals("", sorceror.takePotion(healing));

		Item magic = item("Magic Potion");
		sorceror.setMagic(10);
		sorceror.setCurrentMagic(0);
		assertTrue(sorceror.takePotion(magic).startsWith("Thou recovered"));
		// Starting from 0 magic, the accepted range of 2 to 4 is the amount recovered, and the
		// dose count falls to 1.
		assertTrue(sorceror.getCurrentMagic() >= 2 && sorceror.getCurrentMagic() <= 4);
		assertEquals(1, magic.getDoses());
		assertEquals("", sorceror.takePotion(item("Dagger")));
	}

	@Test
	public void aFullBackpackRefusesGiftsAndGivingUnequips() {
		PlayerCharacter warrior = host.hero(PlayerCharacterType.WARRIOR);
		PlayerCharacter marksman = host.hero(PlayerCharacterType.MARKSMAN);
		Item cap = item("Leather Cap");
		warrior.addItem(cap);
		warrior.equipItem(cap);
		int armour = warrior.getArmour();
		// A hero cannot give an item to himself.
		assertFalse(warrior.giveItemTo(warrior, cap));
		// The marksman's backpack is filled to 12 items, the size at which isBackpackFull reports
		// true.
		while (marksman.getItemList().size() < 12) {
			marksman.addItem(item("Club"));
		}
		assertTrue(marksman.isBackpackFull());
		// A refused gift leaves the cap worn by the warrior and adds nothing to the full backpack.
		assertFalse(warrior.giveItemTo(marksman, cap));
		assertTrue(cap.isEquipped());
		assertEquals(12, marksman.getItemList().size());

		marksman.getItemList().remove(0);
		// Once there is room the gift succeeds, and giving away a worn item takes it off first, so
		// the warrior's armour drops by 1.
		assertTrue(warrior.giveItemTo(marksman, cap));
		assertFalse(cap.isEquipped());
		assertEquals(armour - 1, warrior.getArmour());
		assertEquals(Arrays.asList("Dagger"), backpack(warrior));
	}
}
