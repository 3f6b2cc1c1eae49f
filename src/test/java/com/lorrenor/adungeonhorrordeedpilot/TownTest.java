/*
 * Robolectric tests for the town's shop, temple and quest encounters, driven through a GameHost
 * that starts a new game before each test, along with direct checks on Shop, Encounter and
 * GameMap. Helpers walk the party with direction presses, open an encounter with the centre button
 * and answer the crier. Reflection reads and writes private fields that have no accessor in use,
 * such as the quest scroll, the plot keys, a shop's dice and encounter messages. Gold is read from
 * the party after each step to check prices: buying costs an item's value, selling in the shop
 * pays a third of it, and healing costs two coins a point.
 */
package com.lorrenor.adungeonhorrordeedpilot;

import com.lorrenor.adungeonhorrordeedpilot.entities.Encounter;
import com.lorrenor.adungeonhorrordeedpilot.entities.Entity;
import com.lorrenor.adungeonhorrordeedpilot.entities.Item;
import com.lorrenor.adungeonhorrordeedpilot.entities.ItemFactory;
import com.lorrenor.adungeonhorrordeedpilot.entities.PlayerCharacter;
import com.lorrenor.adungeonhorrordeedpilot.entities.PlayerCharacterType;
import com.lorrenor.adungeonhorrordeedpilot.entities.QuestViewScroll;
import com.lorrenor.adungeonhorrordeedpilot.utilities.Dice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.lorrenor.adungeonhorrordeedpilot.GameHost.DOWN;
import static com.lorrenor.adungeonhorrordeedpilot.GameHost.LEFT;
import static com.lorrenor.adungeonhorrordeedpilot.GameHost.RIGHT;
import static com.lorrenor.adungeonhorrordeedpilot.GameHost.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Jobs J9 to J11 in Gobbo Town: the shop, the temple and the quests, with the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class TownTest {

	private GameHost host;
	/**
	 * Fetched from the host by field name once per test. It owns the shop inventory, the plot
	 * keys, the solved plots and the quest scroll.
	 */
	private WorldTravelManager travel;

	@Before
	public void launch() {
		// Every test starts from a newly rolled party at the same spot in Gobbo Town, so a fixed
		// list of moves always reaches the same building.
		host = new GameHost().start().stopPulse().newGame();
		travel = host.get("worldTravelManager");
	}

	private int gold() {
		return host.party().getGoldCoins();
	}

	/**
	 * Walks, presses the centre button there and answers AYE to the offer shown.
	 */
	private void enter(String offer, MainView.GameState state, int... moves) {
		// Presses the moves in the order given, then presses centre on the tile where they end.
		host.press(moves);
		host.press(MainView.CENTER);
		// Passes the crier text as the failure message, so a wrong path shows what was actually
		// said.
		assertTrue(host.crierText(), host.crierText().contains(offer));
		host.crier(true);
		// A frame is drawn after answering and before the state is read, so the check sees the
		// state after that frame.
		host.frame();
		assertEquals(state, host.view.gameState);
	}

	private List<String> questLog() {
		// Top-left opens the quest view and centre closes it again, so reading the log leaves the
		// game on the travel screen.
		host.press(MainView.TOP_LEFT);
		// The scroll is private to the travel manager and is read by reflection.
		QuestViewScroll scroll = (QuestViewScroll) GameHost.field(travel, "questViewScroll");
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < scroll.getNumberOfItems(); i++) {
			lines.add(scroll.getItemText(i));
		}
		host.press(MainView.CENTER);
		return lines;
	}

	private static void set(Object owner, String name, Object value) {
		try {
			// getDeclaredField looks only at the runtime class itself, so a field inherited from a
			// superclass is not found. Any reflection failure is rethrown as
			// IllegalStateException.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(owner, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void shopBuysAndSells() {
		// Gold is set before entering so that the first item in stock is affordable.
		host.party().setGoldCoins(500);
		enter("Gobbo Trading Post", MainView.GameState.SHOPPING, LEFT, LEFT, UP);
		List<Item> stock = travel.getShopInventory();
		assertEquals(14, stock.size());
		Item bought = stock.get(0);
		PlayerCharacter warrior = host.hero(PlayerCharacterType.WARRIOR);
		// Two top-right presses buy stock item 0 for the warrior. The same object then sits at
		// backpack index 1, after the dagger, and the stock drops from 14 to 13.
		host.press(MainView.TOP_RIGHT, MainView.TOP_RIGHT);
		assertEquals(500 - bought.getValue(), gold());
		assertSame(bought, warrior.getItemList().get(1));
		assertEquals(13, stock.size());

		Item dagger = warrior.getItemList().get(0);
		// Top-left switches to the warrior's items and two top-right presses sell the dagger. The
		// gain is 10 / 3, which is 3 in integer arithmetic: a third of a 10-coin value, rounded
		// down.
		host.press(MainView.TOP_LEFT, MainView.TOP_RIGHT, MainView.TOP_RIGHT);
		assertEquals(500 - bought.getValue() + 10 / 3, gold());
		assertFalse(warrior.getItemList().contains(dagger));
		// Two centre presses leave the shop and return to world travel.
		host.press(MainView.CENTER, MainView.CENTER);
		assertEquals(MainView.GameState.WORLD_TRAVEL, host.view.gameState);
	}

	/**
	 * Enters the temple with this much gold, the warrior three points wounded and one hero dead.
	 */
	private PlayerCharacter enterTemple(int gold, PlayerCharacterType dead) {
		// Gold is set before entering, and health is changed after entering. The warrior ends at
		// 17 of 20 and the chosen hero at 0 current health.
		host.party().setGoldCoins(gold);
		enter("2 Gold Coins per health point", MainView.GameState.TEMPLE, RIGHT, RIGHT, UP);
		PlayerCharacter warrior = host.hero(PlayerCharacterType.WARRIOR);
		warrior.setHealth(20);
		warrior.setCurrentHealth(17);
		host.hero(dead).setCurrentHealth(0);
		return warrior;
	}

	@Test
	public void templeHealsAndResurrectsForGoldAndTheBarsShowIt() throws Exception {
		PlayerCharacter warrior = enterTemple(1000, PlayerCharacterType.MARKSMAN);
		PlayerCharacter marksman = host.hero(PlayerCharacterType.MARKSMAN);
		marksman.setHealth(10);
		// The health bars are synchronised to the wounded state first, so the bar indexes asserted
		// later must come from healing.
		warrior.synchronizeHealthStatGraphic();
		marksman.synchronizeHealthStatGraphic();
		// healthStartIndex is private to Entity and is read by reflection for both heroes.
		Field bar = Entity.class.getDeclaredField("healthStartIndex");
		bar.setAccessible(true);
		// Top-right heals the selected hero, the warrior. That is 3 missing points at 2 coins
		// each, so 6 coins, and the warrior ends at full health.
		host.press(MainView.TOP_RIGHT);
		assertTrue(host.crierText().contains("recieved 3 points of healing"));
		assertEquals(warrior.getHealth(), warrior.getCurrentHealth());
		// At full health the warrior's bar index is 8.
		assertEquals(8, bar.getInt(warrior));
		assertEquals(1000 - 3 * 2, gold());
		host.crier(true);
		// Bottom moves the selection to the marksman and top-right resurrects him. With health 10
		// he returns at 10 / 4 + 1 = 3 points, and the fee is 10 * 2 * 2 = 40, which leaves 1000 -
		// 6 - 40 = 954 coins.
		host.press(MainView.BOTTOM, MainView.TOP_RIGHT);
		assertEquals(marksman.getHealth() / 4 + 1, marksman.getCurrentHealth());
		// At 3 of 10 health the bar index is 2.
		assertEquals(2, bar.getInt(marksman));
		assertEquals(1000 - 6 - marksman.getHealth() * 2 * 2, gold());
		host.crier(true);
		host.press(MainView.CENTER);
		assertEquals(MainView.GameState.WORLD_TRAVEL, host.view.gameState);
	}

	@Test
	public void theShopScreenDrawsBeforeItsStockIsHandedOver() {
		// Switches straight to the shop state without entering a shop, so no stock has been handed
		// over. The test passes as long as render() throws nothing.
		host.view.gameState = MainView.GameState.SHOPPING;
		host.view.render();
	}

	@Test
	public void questIsAcceptedSolvedAndHandedIn() {
		// Two steps right and one down reach the gossip about goblins. Answering it moves the
		// quest along.
		host.press(RIGHT, RIGHT, DOWN, MainView.CENTER);
		assertTrue(host.crierText().contains("goblins roam the east fields"));
		host.crier(true);
		// Four steps left reach the elder, who offers the quest. Accepting brings a second
		// message, that the chief still lives, and grants the Gate Pass plot key.
		host.press(LEFT, LEFT, LEFT, LEFT, MainView.CENTER);
		assertTrue(host.crierText().contains("Will you slay the Goblin Chief?"));
		host.crier(true);
		assertTrue(host.crierText().contains("The Goblin Chief still lives."));
		host.crier(true);
		assertTrue(((List<?>) GameHost.field(travel, "plotKeys")).contains("Gate Pass"));
		assertEquals(Collections.singletonList("Active - Goblin Trouble"), questLog());

		// Marks the camp plot solved directly, so pressing centre at the elder again hands the
		// quest in.
		travel.addSolvedPlot("Goblin Camp");
		host.press(MainView.CENTER);
		assertTrue(host.crierText().contains("The Goblin Chief is slain!"));
		host.crier(true);
		assertEquals(Collections.singletonList("Solved - Goblin Trouble"), questLog());
		// One step left reaches the reward encounter, which is now active.
		host.press(LEFT);
		assertTrue(host.crierText().contains("Reward of the Elder"));
	}

	/**
	 * A 100-sided die whose roll() always returns the given face. It is injected into a Shop to
	 * force one branch of stocking.
	 */
	private static Dice rolling(int face) {
		return new Dice(100) {
			@Override public int roll() { return face; }
		};
	}

	@Test
	public void shopStockKeepsToTheValueRange() {
		ItemFactory items = host.get("itemFactory");
		// The encounter at 4,4 is the trading post; its value range bounds the stock.
		Encounter post = host.map().getEncounter(4, 4);
		Shop shop = new Shop(post, items);
		set(shop, "dice", rolling(100));
		// With a roll of 100, all 14 items stay at or below the post's maximum value.
		shop.createInventory(post, items);
		assertEquals(14, shop.getItemList().size());
		for (Item item : shop.getItemList()) {
			assertTrue(item.getName(), item.getValue() <= post.getMaxValue());
		}
		set(shop, "dice", rolling(1));
		// With a roll of 1, some restock within 50 tries has to include an item above the maximum,
		// and the stock count stays 14.
		boolean rare = false;
		for (int i = 0; i < 50 && !rare; i++) {
			shop.createInventory(post, items);
			for (Item item : shop.getItemList()) {
				rare |= item.getValue() > post.getMaxValue();
			}
		}
		assertTrue(rare);
		assertEquals(14, shop.getItemList().size());

		Encounter closed = new Encounter();
		set(closed, "minValue", 5);
		set(closed, "maxValue", 4);
		// A minimum of 5 above a maximum of 4 leaves the shop with an empty item list.
		assertTrue(new Shop(closed, items).getItemList().isEmpty());
	}

	@Test
	public void buyingIsRefusedWhenPoorOrFull() {
		enter("Gobbo Trading Post", MainView.GameState.SHOPPING, LEFT, LEFT, UP);
		List<Item> stock = travel.getShopInventory();
		PlayerCharacter warrior = host.hero(PlayerCharacterType.WARRIOR);
		// Gold is one coin short of the first item's price.
		host.party().setGoldCoins(stock.get(0).getValue() - 1);
		host.press(MainView.TOP_RIGHT, MainView.TOP_RIGHT);
		// The purchase is refused, and gold, stock and backpack are all unchanged.
		assertTrue(host.crierText().contains("to poor"));
		host.crier(true);
		assertEquals(stock.get(0).getValue() - 1, gold());
		assertEquals(14, stock.size());
		assertEquals(1, warrior.getItemList().size());

		host.party().setGoldCoins(10000);
		ItemFactory items = host.get("itemFactory");
		// Clubs are added until the backpack is full, with plenty of gold, so only the full
		// backpack can cause a refusal.
		while (!warrior.isBackpackFull()) {
			warrior.addItem(items.getItemFromName("Club"));
		}
		host.press(MainView.TOP_RIGHT);
		// Refused for lack of room, and gold and stock are unchanged.
		assertTrue(host.crierText().contains("cannot carry more items"));
		assertEquals(10000, gold());
		assertEquals(14, stock.size());
	}

	@Test
	public void sellingPaysAThirdOnlyInTheShop() {
		PlayerCharacter warrior = host.hero(PlayerCharacterType.WARRIOR);
		Item dagger = warrior.getItemList().get(0);
		// The dagger is equipped first, so selling it has to unequip it.
		assertTrue(warrior.equipItem(dagger));
		enter("Gobbo Trading Post", MainView.GameState.SHOPPING, LEFT, LEFT, UP);
		int before = gold();
		host.press(MainView.TOP_LEFT, MainView.TOP_RIGHT, MainView.TOP_RIGHT);
		// The sale pays the dagger's value / 3 and leaves the warrior with no weapon equipped.
		assertEquals(before + dagger.getValue() / 3, gold());
		assertFalse(dagger.isEquipped());
		assertNull(warrior.getEquippedWeapon());
		host.press(MainView.TOP_RIGHT, MainView.TOP_LEFT, MainView.BOTTOM_RIGHT);
		// Gold is unchanged after these further presses.
		assertEquals(before + dagger.getValue() / 3, gold());
		host.press(MainView.CENTER, MainView.CENTER);

		PlayerCharacter marksman = host.hero(PlayerCharacterType.MARKSMAN);
		Item sling = marksman.getItemList().get(0);
		// The party walks out of the shop to the Old Chest and accepts its offer, which opens
		// treasure picking.
		host.press(DOWN, LEFT, UP, UP, UP);
		assertTrue(host.crierText().contains("Old Chest"));
		host.crier(true);
		host.frame();
		assertEquals(MainView.GameState.TREASURE_PICKING, host.view.gameState);
		before = gold();
		// Dropping the sling at the chest removes it from the marksman but pays nothing, so only
		// the shop pays for items.
		host.press(MainView.TOP_LEFT, MainView.BOTTOM, MainView.TOP_RIGHT, MainView.TOP_RIGHT);
		assertFalse(marksman.getItemList().contains(sling));
		assertEquals(before, gold());
	}

	@Test
	public void templeRefusesTheBrokeAndTheHealthyAndQuotesFees() {
		// The party has 5 gold, the warrior is 3 points down and the sorceror is dead.
		PlayerCharacter warrior = enterTemple(5, PlayerCharacterType.SORCEROR);
		PlayerCharacter sorceror = host.hero(PlayerCharacterType.SORCEROR);
		// Bottom-right only quotes a fee: 3 points at 2 coins each is 6.
		host.press(MainView.BOTTOM_RIGHT);
		assertTrue(host.crierText().contains("can be healed by donating 6 Gold Coins"));
		host.crier(true);
		host.press(MainView.TOP_RIGHT);
		// Healing is refused with the shortfall, 6 - 5 = 1 coin, and both health and gold stay as
		// they were.
		assertTrue(host.crierText().contains("aquire 1 more Gold Coins"));
		host.crier(true);
		assertEquals(warrior.getHealth() - 3, warrior.getCurrentHealth());
		assertEquals(5, gold());

		// Bottom selects the marksman, who is unhurt, so he is refused and no gold is taken.
		host.press(MainView.BOTTOM, MainView.TOP_RIGHT);
		assertTrue(host.crierText().contains("does not require any healing"));
		host.crier(true);
		assertEquals(5, gold());

		// A second bottom press selects the sorceror. The quote is health * 4, and asking to
		// resurrect names health * 4 - 5 coins still needed while he stays dead.
		host.press(MainView.BOTTOM, MainView.BOTTOM_RIGHT);
		assertTrue(host.crierText().contains("A donation of " + sorceror.getHealth() * 2 * 2 + " Gold Coins will resurrect"));
		host.crier(true);
		host.press(MainView.TOP_RIGHT);
		assertTrue(host.crierText().contains("aquire " + (sorceror.getHealth() * 4 - 5) + " more"));
		assertFalse(sorceror.isAlive());
	}

	@Test
	public void questTriggersWakeAndRetireEncounters() {
		GameMap town = host.map();
		// The camp, reward and elder encounters are fetched by position so their flags can be
		// checked directly.
		Encounter camp = town.getEncounter(2, 8), reward = town.getEncounter(3, 6), elder = town.getEncounter(4, 6);
		host.press(LEFT, LEFT, DOWN, MainView.CENTER);
		// The gossip is declined, and the walk that follows stays in world travel with no crier,
		// no plot key, and camp and reward still inactive.
		host.crier(false);
		host.press(DOWN, LEFT, LEFT, DOWN);
		assertEquals(MainView.GameState.WORLD_TRAVEL, host.view.gameState);
		assertNull(host.crier());
		assertTrue(((List<?>) GameHost.field(travel, "plotKeys")).isEmpty());
		assertFalse(camp.isRelevant());
		assertFalse(reward.isRelevant());

		Encounter quest = new Encounter();
		quest.setTitle("Goblin Trouble");
		List<Encounter> none = new ArrayList<>(), trouble = Collections.singletonList(quest);
		// With the quest in the first list, the camp becomes relevant.
		town.synchronizeDormantQuestEncounters(trouble, none);
		assertTrue(camp.isRelevant());
		// Moving the quest to the second list and marking it solved keeps the camp active, wakes
		// the reward and disables the elder.
		town.synchronizeDormantQuestEncounters(none, trouble);
		town.synchronizeSolvedQuestEncounters(trouble);
		assertTrue(camp.isRelevant());
		assertTrue(reward.isRelevant());
		assertTrue(elder.isDisabledBySolvedQuest());
		// Calling again with empty lists turns all three flags off, so the flags follow each
		// call's lists and do not build up over calls.
		town.synchronizeDormantQuestEncounters(none, none);
		town.synchronizeSolvedQuestEncounters(none);
		assertFalse(camp.isRelevant());
		assertFalse(reward.isRelevant());
		assertFalse(elder.isDisabledBySolvedQuest());
	}

	@Test
	public void solvedGossipIsToldAgainButASolvedQuestIsNot() {
		Encounter gossip = host.map().getEncounter(8, 6);
		set(gossip, "goal", "Old Chest");
		set(gossip, "message", "The old chest is found");
		// The gossip at 8,6 is given the Old Chest goal and a message, and that plot is marked
		// solved, so visiting it should tell the solved message.
		travel.addSolvedPlot("Old Chest");
		host.press(RIGHT, RIGHT, DOWN);
		// The message is told on both visits, so a solved gossip can be repeated.
		for (int visit = 0; visit < 2; visit++) {
			host.press(MainView.CENTER);
			assertTrue(host.crierText().contains("The old chest is found"));
			host.crier(true);
		}
		// The quest log stays empty, because gossip adds no quest.
		assertEquals(Collections.emptyList(), questLog());

		// The elder's quest is marked solved, so pressing centre there opens no crier.
		host.map().getEncounter(4, 6).setSolved(true);
		host.press(LEFT, LEFT, LEFT, LEFT, MainView.CENTER);
		assertNull(host.crier());
	}

	/**
	 * Native graphics measure the text, so the crier wraps it as on a device.
	 */
	@SuppressWarnings("unchecked")
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aGossipWordLongerThanALineIsCutAcrossLines() throws Exception {
		// The word is repeated four times, which gives 80 letters and is longer than a crier line.
		String word = "Grimblewhistlethorpe".repeat(4);
		set(host.map().getEncounter(8, 6), "openMessage", "They say goblins roam " + word + ".");
		host.press(RIGHT, RIGHT, DOWN);
		host.button(MainView.CENTER);
		// The crier wraps its text as it draws, so a wrap that never ends keeps this frame going.
		Thread frame = new Thread(host.view::render);
		// Made a daemon so that a frame stuck past the join timeout cannot keep the test JVM
		// alive.
		frame.setDaemon(true);
		frame.start();
		frame.join(60000);
		assertFalse("the wrap never ends", frame.isAlive());
		// Joining the crier's lines must give back the whole word, so cutting it across lines
		// loses no letters.
		List<String> lines = (List<String>) GameHost.field(host.crier(), "lineList");
		assertTrue(String.join("", lines).contains(word));
	}
}
