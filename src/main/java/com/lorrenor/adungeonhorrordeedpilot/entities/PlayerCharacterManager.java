/*
 * Runs the party's character screens: rolling the three starting characters, picking a party
 * member, viewing their statistics, sorting their backpack, handing items over and casting healing
 * spells. A single ManagerState value chooses what draw paints, which button images the
 * prepareButtons methods put into the caller's array, and how each pressButton method reacts to a
 * touch. changeState is the one place the state moves. The selection, backpack and spell scrolls
 * keep their own cursors. A TownCrier overlay shows messages and yes/no questions and, on the
 * per-character screens, takes every touch while it is active. setParty and setItemFactory must be
 * called before creation or selection runs, since rolling and listing read from both.
 */
package com.lorrenor.adungeonhorrordeedpilot.entities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.lorrenor.adungeonhorrordeedpilot.ButtonImagePalette;
import com.lorrenor.adungeonhorrordeedpilot.MainView;
import com.lorrenor.adungeonhorrordeedpilot.TouchArea;
import com.lorrenor.adungeonhorrordeedpilot.TownCrier;
import com.lorrenor.adungeonhorrordeedpilot.WallPaperPalette;
import com.lorrenor.adungeonhorrordeedpilot.utilities.Dice;

import java.util.Arrays;

public class PlayerCharacterManager { 

	/**
	 * Tile width the text sizes were designed for; prepareForScreen scales TEXT_BASE_SIZE by the
	 * real tile width over this value.
	 */
	private static final float TILE_BASE_WIDTH = 32.0f;
	/**
	 * Sample string measured once to get the height of one text line.
	 */
	private static final String MEASURE_TEXT = "Fully Integrated";
	/**
	 * Text size at the base tile width: 32 * 3 / 8 = 12.
	 */
	private static final float TEXT_BASE_SIZE = TILE_BASE_WIDTH * 3.0f / 8.0f;
	/**
	 * Number of random characteristics raised each time a character gains a level.
	 */
	private static final int ADVANCEMENTS_PER_LEVEL = 2;
	/**
	 * Length of the repeating cycle of base limits; each full cycle multiplies the limit by ten.
	 */
	private static final int EXPERIENCE_FACTOR = 3;
	/**
	 * Points added to a characteristic each time a level-up picks it.
	 */
	private static final int ADVANCEMENT_STEP = 5;
	/**
	 * Width of the scroll area in tiles; it also places the portrait near the right edge.
	 */
	private static final int SCREEN_WIDTH_IN_TILES = 9;

	/**
	 * Screens this manager can show; the current one drives drawing, button images and touch
	 * handling.
	 */
	private enum ManagerState { 
		CHARACTER_CREATION, 
		CHARACTER_SELECTION, 
		CHARACTER_MANAGEMENT, 
		BACKPACK_MANAGEMENT, 
		ITEM_HANDOVER, 
		SPELL_SELECTION, 
		HEALING_SPELL_CASTING 
	}

	ManagerState state = ManagerState.CHARACTER_CREATION;
	/**
	 * State before the latest changeState call, updated on every transition.
	 */
	ManagerState previousState = ManagerState.CHARACTER_CREATION;

	private int tileWidth;
	private int width;

	private Bitmap fullScreenScroll;

	private int pixelPositionX;
	private int pixelPositionY;

	private Party party;
	private boolean isInCombat = false;

	private int iconPixelPositionX;
	private int iconPixelPositionY;

	private PlayerCharacter managedPlayerCharacter;

	/**
	 * Experience limits for the levels within one cycle; calculateExperienceLimit scales them by
	 * powers of ten.
	 */
	private int[] baseExpermienceLimits = new int[] { 50, 100, 250 };

	private ItemFactory itemFactory;

	/**
	 * Chooses which characteristic a level-up raises, through CharacteristicType.getFromId.
	 */
	private Dice d5 = new Dice(5);

	private EquipmentScroll backpackManager;
	private PlayerCharacterSelectionScroll playerCharacterSelectionScroll;
	private SpellSelectionScroll spellSelector;

	/**
	 * Potion waiting for the TownCrier's yes/no answer; null when no question about an item is
	 * pending.
	 */
	private Item itemToBeUsed = null;
	/**
	 * Item being given away while ITEM_HANDOVER shows the receiver list; draw reads its name for
	 * the title.
	 */
	private Item handOverItem = null;
	/**
	 * Result text of the last potion use, shown at the next TownCrier response and then cleared.
	 */
	private String itemUsageInfo = "";

	private TownCrier townCrier;
	private Dice d10 = new Dice(10);
	private Dice d6 = new Dice();
	private Dice d4 = new Dice(4);
	
	private ButtonImagePalette buttonImagePalette;

	/**
	 * Area where the statistics text starts; drawing reads only its left and top.
	 */
	private Rect textRect;

	private Paint brownPaint = new Paint();
	private Paint lightBrownPaint = new Paint();
	private Paint blackPaint = new Paint();

	/**
	 * Vertical distance between text lines, set in prepareForScreen from the measured line height
	 * plus three pixels.
	 */
	private int lineYSkip = 0;

	private boolean generatePowerPlayers = false; // a cheat...

	/**
	 * Layout is computed first from MainView's tile width, then each scroll and the TownCrier are
	 * built at that same width so they line up with this screen.
	 */
	public PlayerCharacterManager() {
		prepareForScreen(MainView.getTileWidth());
		backpackManager = new EquipmentScroll(MainView.getTileWidth());
		playerCharacterSelectionScroll = new PlayerCharacterSelectionScroll(MainView.getTileWidth());
		spellSelector = new SpellSelectionScroll(MainView.getTileWidth());
		townCrier = new TownCrier(MainView.getTileWidth());
		buttonImagePalette = ButtonImagePalette.getInstance();
	}

	/**
	 * Sets a paint to filled, anti-aliased, fully opaque text of the given size and RGB colour.
	 */
	private void preparePaint(Paint paint, float textSize, int r, int g, int b) { 
		paint.setTextSize(textSize);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setColor(Color.argb(255, r, g, b));
	}
	
	/**
	 * Derives all pixel positions and paints from the tile side length. With a tile width of 32
	 * the text size is 12, the width 288, the scroll corner (16, 16), the text start (26, 37) and
	 * the portrait (256, 32).
	 */
	private void prepareForScreen(int tileSideLength) {
		tileWidth = tileSideLength;

		width = tileWidth * SCREEN_WIDTH_IN_TILES;

		fullScreenScroll = WallPaperPalette.getInstance().getImage(
				WallPaperPalette.WallPaperType.FULL_SCREEN_SCROLL);

		pixelPositionX = tileWidth / 2;
		pixelPositionY = pixelPositionX;
	
		float textSize = TEXT_BASE_SIZE * tileWidth / TILE_BASE_WIDTH;
		preparePaint(blackPaint, textSize, 0, 0, 0);
		preparePaint(brownPaint, textSize, 148, 81, 45);
		preparePaint(lightBrownPaint, textSize, 174, 128, 34);

		// The offsets move the first baseline two thirds of a tile down and the text a third of a
		// tile in from the scroll corner.
		int yFontOffset = (int) (tileWidth * 2.0 / 3);
		int xFontOffset = tileWidth / 3;

		textRect = new Rect(pixelPositionX + xFontOffset, pixelPositionY
				+ yFontOffset, pixelPositionX + xFontOffset + tileWidth * 8,
				pixelPositionY + yFontOffset + tileWidth * 1);

		Rect boundRect = new Rect();
		blackPaint.getTextBounds(MEASURE_TEXT, 0, MEASURE_TEXT.length(),
				boundRect);
		lineYSkip = boundRect.height() + 3;

		// The portrait sits one and a half tiles in from the right edge and half a tile below the
		// top; adding 0.5 before the int cast rounds to the nearest pixel.
		iconPixelPositionX = pixelPositionX + width
				- (int) (1.5 * tileWidth + 0.5);
		iconPixelPositionY = pixelPositionY + (int) (0.5 * tileWidth + 0.5);
	}

	/**
	 * Draws the text in black one pixel down and right, then in the given paint on top, giving a
	 * drop shadow; drawing the shadow last would cover the coloured text.
	 */
	private void drawShadowText(Canvas canvas, Paint paint, String text,
			int xPos, int yPos) {
		canvas.drawText(text, xPos + 1, yPos + 1, blackPaint);
		canvas.drawText(text, xPos, yPos, paint);
	}

	/**
	 * Paints the screen of the current state, then the TownCrier overlay last so its message sits
	 * above everything else. States that show a character need managedPlayerCharacter set,
	 * ITEM_HANDOVER needs handOverItem, and HEALING_SPELL_CASTING needs a spell selected.
	 */
	public void draw(Canvas canvas) { 
		switch (state) {
		case CHARACTER_CREATION:
			drawRolledPlayerCharacter(canvas, managedPlayerCharacter.getIcon());
			break;
		case CHARACTER_MANAGEMENT:
			drawPlayerCharacter(canvas, managedPlayerCharacter);
			break;
		case CHARACTER_SELECTION:
			playerCharacterSelectionScroll.draw(canvas, "Select Player...");
			break;
		case BACKPACK_MANAGEMENT:
			backpackManager.draw(canvas, "Items - " + managedPlayerCharacter.getName());
			break;
		case ITEM_HANDOVER:
			playerCharacterSelectionScroll.draw(canvas, "Who Shall get the " + handOverItem.getName() + "?");
			break;
		case SPELL_SELECTION:
			spellSelector.draw(canvas, "Spells - " + managedPlayerCharacter.getName());
			break;
		case HEALING_SPELL_CASTING:
			playerCharacterSelectionScroll.draw(canvas, "Who Shall receive the " + spellSelector.getSelection().getName() + "?");
			break;
		default:	
		}
		if (townCrier.isActive()) {
			townCrier.draw(canvas);
		}
	}

	/**
	 * Shows the freshly rolled character with the same layout as the management screen.
	 */
	private void drawRolledPlayerCharacter(Canvas canvas,
			Bitmap icon) {
		drawPlayerCharacter(canvas, managedPlayerCharacter);
	}

	/**
	 * Lays out name, level, experience, gold, pools and characteristics one line apart from the
	 * top of textRect, with gold and magic in a second column four tiles to the right, then draws
	 * the portrait.
	 */
	private void drawPlayerCharacter(Canvas canvas, PlayerCharacter playerCharacter) { 
		canvas.drawBitmap(fullScreenScroll, pixelPositionX, pixelPositionY, null);
		
		int yPosition = textRect.top;
		drawShadowText(canvas, brownPaint, " " + playerCharacter.getName(),
				textRect.left, yPosition);
		yPosition += lineYSkip;
		drawShadowText(canvas, brownPaint,
				" Level " + playerCharacter.getExperienceLevel() + " "
						+ playerCharacter.getType().toString(), textRect.left,
				yPosition);
		yPosition += lineYSkip;
		drawShadowText(canvas, brownPaint, " Experience "
				+ playerCharacter.getExperience() + "/"
				+ playerCharacter.getNextExperienceLimit(), textRect.left,
				yPosition);
		// During creation the party total does not yet include the character on screen, so its own
		// coins are added for display; afterwards only the party's coins are shown.
		drawShadowText(
				canvas,
				lightBrownPaint,
				" Gold Coins "
						+ (state == ManagerState.CHARACTER_CREATION ? managedPlayerCharacter
								.getGoldCoins() + party.getGoldCoins()
								: party.getGoldCoins()), textRect.left + tileWidth
						* 4, yPosition);
		yPosition += lineYSkip;
		drawShadowText(canvas, brownPaint, " Health "
				+ playerCharacter.getCurrentHealth() + "/"
				+ playerCharacter.getHealth(), textRect.left, yPosition);
		drawShadowText(canvas, brownPaint, " Magic "
				+ playerCharacter.getCurrentMagic() + "/"
				+ playerCharacter.getMagic(),
				textRect.left + tileWidth * 4, yPosition);
		yPosition += lineYSkip;
		drawShadowText(canvas, brownPaint,
				" Armour " + playerCharacter.getArmour(), textRect.left,
				yPosition);
		// The double step leaves an empty line between the pools and the characteristics.
		yPosition += lineYSkip * 2;
		drawShadowText(canvas, brownPaint,
				" Melee " + playerCharacter.getMelee(), textRect.left, yPosition);
		yPosition += lineYSkip;
		drawShadowText(canvas, brownPaint, " Ballistics "
				+ playerCharacter.getBallistics(), textRect.left,
				yPosition);
		yPosition += lineYSkip;
		drawShadowText(canvas, brownPaint, " Strength "
				+ playerCharacter.getStrength(), textRect.left,
				yPosition);
		yPosition += lineYSkip;
		drawShadowText(canvas, brownPaint, " Agility "
				+ playerCharacter.getAgility(), textRect.left,
				yPosition);
		yPosition += lineYSkip;
		drawShadowText(canvas, brownPaint,
				" Psyche " + playerCharacter.getPsyche(), textRect.left,
				yPosition);
		yPosition += lineYSkip;
		drawShadowText(canvas, brownPaint,
				" Movement " + playerCharacter.getMovement(),
				textRect.left, yPosition);
		yPosition += lineYSkip * 2;
		// Bonus lines are drawn only when non-zero, but the row is always advanced, so the
		// vitality line keeps its place whether or not natural armour is shown.
		if (playerCharacter.getArmourBonus() != 0) {
			drawShadowText(canvas, lightBrownPaint, " Natural Armour "
					+ playerCharacter.getArmourBonus(), textRect.left,
					yPosition);
		}
		yPosition += lineYSkip;
		if (playerCharacter.getHealthPerLevelBonus() != 0) {
			drawShadowText(canvas, lightBrownPaint, " Vitality Bonus "
					+ playerCharacter.getHealthPerLevelBonus(), textRect.left,
					yPosition);
		}
		canvas.drawBitmap(playerCharacter.getIcon(), iconPixelPositionX, iconPixelPositionY, null);
	}
	
	/**
	 * Rerolls the managed character from scratch. Backpack and equipment are emptied first so the
	 * class's starting item is the only one afterwards. Class modifiers then add to the rolled
	 * values, the cheat may overwrite them with fixed numbers, and bonuses and armour are
	 * recalculated last so they see the final characteristics and equipment. Needs setItemFactory
	 * to have been called.
	 */
	public void rollCharacteristics() {
		managedPlayerCharacter.getItemList().clear();
		Arrays.fill(managedPlayerCharacter.equipment, null);
		managedPlayerCharacter.setMovement(1);
		managedPlayerCharacter.setMelee(d10.rollTimes(2) + 20 );
		managedPlayerCharacter.setBallistics(d10.rollTimes(2) + 20);
		managedPlayerCharacter.setStrength(d10.rollTimes(2) + 20);
		managedPlayerCharacter.setAgility(d10.rollTimes(2) + 20);
		managedPlayerCharacter.setPsyche(d10.rollTimes(2) + 20);
		// Health is rolled once into current health and copied to the maximum, so a new character
		// starts unhurt.
		managedPlayerCharacter.setCurrentHealth(d6.rollTimes(2));
		managedPlayerCharacter.setHealth(managedPlayerCharacter.getCurrentHealth());
		managedPlayerCharacter.setExperience(0);
		// Level 0 gives a first experience limit of 50.
		setExperienctLevel(managedPlayerCharacter, 0);
		managedPlayerCharacter.populateSpellList(SpellFactory.getInstance());
		managedPlayerCharacter.setGoldCoins(d6.rollTimes(2));
		addTypeModifiers();
		executePowerPlayerCheat(managedPlayerCharacter);
		managedPlayerCharacter.calculateBonusesAndArmour();
	}
	
	/**
	 * Acts only when generatePowerPlayers is set: puts the class's main characteristic at a flat
	 * 45, replacing both the roll and the class bonus, and gives a sorceror 8 magic, full. Any
	 * type other than marksman and sorceror gets the melee value.
	 */
	private void executePowerPlayerCheat(PlayerCharacter player) {
		if (generatePowerPlayers) {
			switch(player.getType()) {
			case  MARKSMAN :
				player.setBallistics(45);
				break;
			case SORCEROR:
				player.setPsyche(45);
				player.setMagic(8);
				player.setCurrentMagic(8);
				break;
			default:
				player.setMelee(45);
			}
		}
	}

	/**
	 * Gives each class its starting item from the item factory and five points on its main
	 * characteristic; only sorcerors roll magic, with maximum and current set to the same roll.
	 */
	private void addTypeModifiers() {
		switch (managedPlayerCharacter.getType()) {
		case WARRIOR:
			managedPlayerCharacter.addItem(itemFactory.getItemFromName("Dagger"));
			managedPlayerCharacter.setMelee(managedPlayerCharacter.getMelee() + 5);
			break;
		case MARKSMAN:
			managedPlayerCharacter.addItem(itemFactory.getItemFromName("Sling"));
			managedPlayerCharacter.setBallistics(managedPlayerCharacter.getBallistics() + 5);
			break;
		case SORCEROR:
			managedPlayerCharacter.addItem(itemFactory.getItemFromName("Dagger"));
			managedPlayerCharacter.setPsyche(managedPlayerCharacter.getPsyche() + 5);
			managedPlayerCharacter.setMagic(d4.rollTimes(2));
			managedPlayerCharacter.setCurrentMagic(managedPlayerCharacter.getMagic());
			break;
		default:		
		}
	}

	/**
	 * Sets the level and the experience needed for the next one together, so the two never
	 * disagree.
	 */
	private void setExperienctLevel(PlayerCharacter playerCharacter, int experienceLevel) {
		playerCharacter.setExperienceLevel(experienceLevel);
		playerCharacter.setNextExperienceLimit(calculateExperienceLimit(playerCharacter.getExperienceLevel()));
	}

	/**
	 * The limit is 10 to the power level / 3 (integer division) times the base entry for level %
	 * 3, so levels 0 to 5 give 50, 100, 250, 500, 1000 and 2500. The level must be non-negative
	 * for the array index to be in range.
	 */
	private int calculateExperienceLimit(int experienceLevel) {
		int experienceLimit = (int) Math.pow(10, (experienceLevel
				/ EXPERIENCE_FACTOR))
				* baseExpermienceLimits[experienceLevel % EXPERIENCE_FACTOR];
		return experienceLimit;
	}

	
	public void setPlayerCharacter(PlayerCharacter playerCharacter) {
		managedPlayerCharacter = playerCharacter;
	}

	
	/**
	 * Adds the reward to the character's experience and, once it reaches the limit, raises one
	 * level: two random characteristics, health, and magic for sorcerors. Returns the advancement
	 * text, or an empty string when no level is gained. Experience is never reduced, and a reward
	 * crossing several limits still gives a single level per call.
	 */
	public String manageExperience(
			PlayerCharacter playerCharacter, 
			int experienceReward) {
		String advancementMessage = "";
		playerCharacter.setExperience(playerCharacter.getExperience()
				+ experienceReward);
		if (playerCharacter.getExperience() >= playerCharacter.getNextExperienceLimit()) {
			// Example result: "&Advance for Name: Agility +5, Psyche +5, Health +4 and Magic +3",
			// the magic part only for sorcerors.
			advancementMessage = "&Advance for ";
			advancementMessage += playerCharacter.getName() + ": ";
			for (int i = 0; i < ADVANCEMENTS_PER_LEVEL; i++) {
				// Picks are independent, so one characteristic can come up twice and gain 10 in
				// total.
				CharacteristicType advanceType = CharacteristicType.getFromId(d5.roll());
				advancePlayer(playerCharacter, advanceType);
				advancementMessage += getAdvancementDescription(advanceType) + ", ";
			}
			advancementMessage += advanceHealth(playerCharacter);
			if (playerCharacter.getType() == PlayerCharacterType.SORCEROR) {
				advancementMessage += advanceMagic(playerCharacter);
			}
			// Bonuses are recalculated after the characteristics rise, and the spell list is
			// refilled only after the level itself has gone up.
			playerCharacter.calculateBonusesAndArmour();
			setExperienctLevel(playerCharacter, playerCharacter.getExperienceLevel() + 1);
			playerCharacter.populateSpellList(SpellFactory.getInstance());
		}
		return advancementMessage;
	}

	/**
	 * Raises maximum and current health by the same amount, so damage already taken stays the
	 * same; a roll of 4 with a bonus of 1 turns 10/12 into 15/17.
	 */
	private String advanceHealth(PlayerCharacter playerCharacter) {
		int healthAdvancement = d6.roll()
				+ playerCharacter.getHealthPerLevelBonus();
		String description = "Health +" + healthAdvancement;
		playerCharacter.setHealth(playerCharacter.getHealth() + healthAdvancement);
		playerCharacter.setCurrentHealth(playerCharacter.getCurrentHealth() + healthAdvancement);
		return description;
	}

	/**
	 * Raises maximum and current magic by the same two-roll amount; the text starts with " and" to
	 * follow the health text.
	 */
	private String advanceMagic(PlayerCharacter playerCharacter) {
		int magicAdvancement = d4.rollTimes(2);
		String description = " and Magic +" + magicAdvancement;
		playerCharacter.setMagic(playerCharacter.getMagic()
				+ magicAdvancement);
		playerCharacter.setCurrentMagic(playerCharacter.getCurrentMagic()
				+ magicAdvancement);
		return description;
	}

	/**
	 * Adds ADVANCEMENT_STEP to the named characteristic; any other type leaves the character
	 * unchanged.
	 */
	private void advancePlayer(PlayerCharacter playerCharacter,
			CharacteristicType characteristic) {
		switch (characteristic) {
		case MELEE:
			playerCharacter
					.setMelee(playerCharacter.getMelee() + ADVANCEMENT_STEP);
			break;
		case BALLISTICS:
			playerCharacter.setBallistics(playerCharacter.getBallistics()
					+ ADVANCEMENT_STEP);
			break;
		case STRENGTH:
			playerCharacter.setStrength(playerCharacter.getStrength()
					+ ADVANCEMENT_STEP);
			break;
		case AGILITY:
			playerCharacter.setAgility(playerCharacter.getAgility()
					+ ADVANCEMENT_STEP);
			break;
		case PSYCHE:
			playerCharacter.setPsyche(playerCharacter.getPsyche()
					+ ADVANCEMENT_STEP);
			break;
		default:
			break;
		}
	}

	/**
	 * Text for one advance in the level-up message; empty for types without a case.
	 */
	private String getAdvancementDescription(
			CharacteristicType characteristic) {
		String description = "";
		switch (characteristic) {
		case MELEE:
			description = "Meele +" + ADVANCEMENT_STEP;
			break;
		case BALLISTICS:
			description = "Ballistics +" + ADVANCEMENT_STEP;
			break;
		case STRENGTH:
			description = "Strength +" + ADVANCEMENT_STEP;
			break;
		case AGILITY:
			description = "Agility +" + ADVANCEMENT_STEP;
			break;
		case PSYCHE:
			description = "Psyche +" + ADVANCEMENT_STEP;
			break;
		default:
			break;
		}
		return description;
	}

	/**
	 * Every state change goes through here so previousState always holds the state just left.
	 */
	private void changeState(ManagerState newState) {
		previousState = state;
		state = newState;
	}
	
	/**
	 * Starts creation with the warrior and an empty party purse; each accepted character then adds
	 * its gold to the party. The flag decides whether rolls in this creation use the fixed cheat
	 * values.
	 */
	public void startPlayerCharacterCreation(boolean powerPlayersCheat) {
		generatePowerPlayers = powerPlayersCheat;
		changeState(ManagerState.CHARACTER_CREATION);
		party.setGoldCoins(0);
		managedPlayerCharacter = party.getPlayerCharacter(PlayerCharacterType.WARRIOR);
	}
	
	/**
	 * Management always opens on the party list.
	 */
	public void startPlayerCharacterManagement() {
		changeState(ManagerState.CHARACTER_SELECTION);
	}

	/**
	 * Points the backpack scroll at the character's own item list, with values hidden, before
	 * switching screens.
	 */
	private void startBackpackManagement() {
		backpackManager.setItems(managedPlayerCharacter.getItemList());
		backpackManager.setShowValue(false);
		changeState(ManagerState.BACKPACK_MANAGEMENT);
	}

	private int getBackpackSize() {
		return managedPlayerCharacter.getItemList().size();
	}

	/**
	 * Loads the character's spells into the spell scroll before switching screens.
	 */
	private void startSpellSelection() {
		spellSelector.setSpells(managedPlayerCharacter.getSpellList());
		changeState(ManagerState.SPELL_SELECTION);
	}
	
	/**
	 * Buttons shared by the three screens that pick a party member; only the top-left action
	 * differs, showing give, cast or select.
	 */
	public void prepareButtonsPlayerCharacterSelection(Bitmap[] buttonImages) { 
		switch (state) {
		case ITEM_HANDOVER:
			buttonImages[MainView.TOP_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.GIVE_ACTION);
			break;
		case HEALING_SPELL_CASTING:
			buttonImages[MainView.TOP_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.MAGIC_ACTION);
			break;
		default:
			buttonImages[MainView.TOP_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.PLAYER);
		}
		buttonImages[MainView.TOP] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_UP);
		buttonImages[MainView.CENTER] = buttonImagePalette.getButtonImage(ButtonImagePalette.EXIT);
		buttonImages[MainView.BOTTOM] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_DOWN);
	}
	
	/**
	 * Creation screen: reroll, accept and home, with every other slot blanked.
	 */
	public void prepareButtonsPlayerCharacterGeneration(Bitmap[] buttonImages) {
		buttonImages[MainView.TOP_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.REROLL);
		buttonImages[MainView.TOP] = buttonImagePalette.getButtonImage(ButtonImagePalette.BLANK);
		buttonImages[MainView.TOP_RIGHT] = buttonImagePalette.getButtonImage(ButtonImagePalette.BLANK);
		buttonImages[MainView.CENTER_RIGHT] = buttonImagePalette.getButtonImage(ButtonImagePalette.BLANK);
		buttonImages[MainView.CENTER] = buttonImagePalette.getButtonImage(ButtonImagePalette.AYE_OK);
		buttonImages[MainView.CENTER_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.BLANK);
		buttonImages[MainView.BOTTOM_RIGHT] = buttonImagePalette.getButtonImage(ButtonImagePalette.BLANK);
		buttonImages[MainView.BOTTOM] = buttonImagePalette.getButtonImage(ButtonImagePalette.BLANK);
		buttonImages[MainView.BOTTOM_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.HOME);
	}

	/**
	 * Screens that pick a party member share one button layout; the others are screens about the
	 * selected character.
	 */
	public void prepareButtonsPlayerCharacterManagenent(Bitmap[] buttonImages) {
		switch (state) {
		case CHARACTER_SELECTION:
		case ITEM_HANDOVER:
		case HEALING_SPELL_CASTING:
			prepareButtonsPlayerCharacterSelection(buttonImages);
			break;
		default:
			prepareButtonManageSelectedPlayerCharacter(buttonImages);
		}
	}
	
	/**
	 * Exit is always in the center. The character sheet offers the backpack and, for sorcerors
	 * only, spells.
	 */
	private void prepareButtonManageSelectedPlayerCharacter(Bitmap[] buttonImages) {
		switch (state) {
		case BACKPACK_MANAGEMENT:
			prepareButtonsBackpackManagement(buttonImages);
			break;
		case SPELL_SELECTION:
			prepareButtonsSpellSelection(buttonImages);
			break;
		default: 
			buttonImages[MainView.TOP_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.BACKPACK);
			if (managedPlayerCharacter.getType() == PlayerCharacterType.SORCEROR) {
				buttonImages[MainView.BOTTOM_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.MAGIC_ACTION);
			}
		}
		buttonImages[MainView.CENTER] = buttonImagePalette.getButtonImage(ButtonImagePalette.EXIT);
	}

	/**
	 * Sets only the slots whose action applies to the current backpack and selection; slots not
	 * set keep what the array held. Cursor moves appear only with more than one item.
	 */
	private void prepareButtonsBackpackManagement(Bitmap[] buttonImages) {
		if (!managedPlayerCharacter.isBackpackEmpty()) {
			if (backpackManager.canSelectionBeEquippedByPlayer(managedPlayerCharacter)) {
				buttonImages[MainView.TOP_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.EQUIPMENT);
			}
			buttonImages[MainView.TOP_RIGHT] = buttonImagePalette.getButtonImage(ButtonImagePalette.NAY_CANCEL);
		}
		if (getBackpackSize() > 1) {
			buttonImages[MainView.TOP] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_UP);
			buttonImages[MainView.BOTTOM] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_DOWN);
		}
		if (!managedPlayerCharacter.isBackpackEmpty()) {
			buttonImages[MainView.BOTTOM_RIGHT] = buttonImagePalette.getButtonImage(ButtonImagePalette.EYE);
			buttonImages[MainView.CENTER_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.GIVE_ACTION);
		}
		if (backpackManager
				.canSelectionBeUsedByPlayer(managedPlayerCharacter)) {
			buttonImages[MainView.BOTTOM_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.HAND);
		}
	}
	
	/**
	 * Cursor moves appear only with more than one spell. Casting appears only for a healing spell
	 * the caster has enough current magic for, the same test the touch handler applies.
	 */
	private void prepareButtonsSpellSelection(Bitmap[] buttonImages) {
		if (spellSelector.getNumberOfSpells() > 1) {
			buttonImages[MainView.TOP] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_UP);
			buttonImages[MainView.BOTTOM] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_DOWN);
		}
		buttonImages[MainView.BOTTOM_RIGHT] = buttonImagePalette.getButtonImage(ButtonImagePalette.EYE);
		if (isSpellHealing(spellSelector.getSelection())
				&& canSpellBeCastBy(managedPlayerCharacter, spellSelector.getSelection())) {
			buttonImages[MainView.BOTTOM_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.MAGIC_ACTION);
		}
	}
	
	/**
	 * Only the two healing spells can be cast from this screen.
	 */
	private boolean isSpellHealing(Spell spell) {
		boolean isHealing = false;
		switch (spell.getId()) {
		case HEALING_TOUCH :
		case WORD_OF_HEALING:
			isHealing = true;
			break;
		default :
			
		}
		return isHealing;
	}
	
	/**
	 * Current magic equal to the cost is enough.
	 */
	private boolean canSpellBeCastBy(PlayerCharacter caster, Spell spell) { 
		return caster.getCurrentMagic() >= spell.getMagicPointCost();
	}

	/**
	 * Creation touches: reroll the current character, accept it and move on, or go back to the
	 * start screen. Accepting runs warrior, marksman, sorceror, then a new game.
	 */
	public void pressButtonPlayerCharacterGeneration(
			int touchX, 
			int touchY, 
			TouchArea touched,
			MainView mainView) {
		switch (touched) {
		case BUTTON_TOP_LEFT:
			rollCharacteristics();
			break;
		case BUTTON_CENTER:
			switch (managedPlayerCharacter.getType()) {
				case WARRIOR:
					// The warrior sets, not adds to, the party's gold, so earlier rerolls leave
					// nothing behind; gold of 7, 5 and 9 from the three characters ends at 21.
					party.setGoldCoins(managedPlayerCharacter.getGoldCoins());
					managedPlayerCharacter = 
						party.getPlayerCharacter(PlayerCharacterType.MARKSMAN);
					// The next character is rolled as soon as it becomes current.
					rollCharacteristics();
					break;
				case MARKSMAN:
					party.setGoldCoins(party.getGoldCoins() + managedPlayerCharacter.getGoldCoins());
					managedPlayerCharacter = 
						party.getPlayerCharacter(PlayerCharacterType.SORCEROR);
					rollCharacteristics();
					break;
				case SORCEROR:
					party.setGoldCoins(party.getGoldCoins() + managedPlayerCharacter.getGoldCoins());
					mainView.shiftGameState(MainView.GameState.NEW_GAME);
					break;
				default:
			}
			break;
		case BUTTON_BOTTOM_LEFT:
			mainView.shiftGameState(MainView.GameState.START_SCREEN);
			break;
		default:
		}
	}

	/**
	 * Touches on the party list. Top left confirms the highlighted member for the current purpose,
	 * center backs out to where the list was opened from, and top and bottom move the cursor.
	 */
	private void pressButtonPlayerCharacterSelection(
			int touchX, 
			int touchY, 
			TouchArea touched,
			MainView mainView) {
		switch (touched) {
			case BUTTON_TOP_LEFT:
				switch (state) {
				case ITEM_HANDOVER:
					PlayerCharacter itemReceiver = playerCharacterSelectionScroll.getSelection();
					// The hand-over ends either way: on success the backpack cursor moves up one
					// place, otherwise the TownCrier reports the receiver's full backpack; then
					// the item reference is cleared.
					if (managedPlayerCharacter.giveItemTo(itemReceiver, handOverItem)) {
						backpackManager.moveSelectionUp();
					}
					else {
						townCrier.showInfo("" + itemReceiver.getName() + " has not space for the " 
								+ handOverItem.getName() + " in the backpack", itemReceiver.getIcon());
					}					
					handOverItem = null;
					changeState(ManagerState.BACKPACK_MANAGEMENT);
					break;
				case HEALING_SPELL_CASTING:
					PlayerCharacter spellReceiver = playerCharacterSelectionScroll.getSelection();
					// The returned text is proclaimed by the TownCrier before going back to the
					// spell list.
					String castInfo = managedPlayerCharacter.castHealingSpellOn(spellReceiver, spellSelector.getSelection());
					townCrier.showInfo(TownCrier.PROCLAMATION_SHOUT + castInfo, null);
					changeState(ManagerState.SPELL_SELECTION);
					break;
				default:
					managedPlayerCharacter = playerCharacterSelectionScroll.getSelection();
					changeState(ManagerState.CHARACTER_MANAGEMENT);
					break;
				}
				break;
			case BUTTON_TOP:
				playerCharacterSelectionScroll.moveSelectionUp();
				break;
			case BUTTON_CENTER:
				switch (state) {
					case ITEM_HANDOVER:
						changeState(ManagerState.BACKPACK_MANAGEMENT);
						break;
					case HEALING_SPELL_CASTING:
						changeState(ManagerState.SPELL_SELECTION);
						break;
					default:
						// Leaving the list returns to combat or to world travel, depending on the
						// flag set by setInCombat.
						if (isInCombat) {
							mainView.shiftGameState(MainView.GameState.COMBAT);
						}
						else {
							mainView.shiftGameState(MainView.GameState.WORLD_TRAVEL);
						}
				}
				break;
			case BUTTON_BOTTOM:
				playerCharacterSelectionScroll.moveSelectionDown();
				break;
		}		
	}

	/**
	 * Entry point for touches in management; sends them to the list handler or to the character
	 * handlers by state.
	 */
	public void pressButtonPlayerCharacterManagement(
			int touchX, 
			int touchY,
			TouchArea touched,
			MainView mainView) {
		switch (state) {
		case CHARACTER_SELECTION:
		case ITEM_HANDOVER:
		case HEALING_SPELL_CASTING:
			pressButtonPlayerCharacterSelection(touchX, touchY, touched, mainView);
			break;
		default:
			pressButtonManageSelectedPlayerCharacter(touchX, touchY, touched, mainView);
		}
	}
	
	/**
	 * While the TownCrier is open it takes every touch here, so the backpack selection cannot
	 * change while a question about a potion is pending.
	 */
	private void pressButtonManageSelectedPlayerCharacter(
			int touchX, 
			int touchY,
			TouchArea touched,
			MainView mainView) {
		if (townCrier.isActive()) {
			townCrier.pressButton(touchX, touchY);
			if (townCrier.hasGottenAResponse()) {
				handleTownCrierResponse(townCrier);
			}
		}
		else {
			switch (state) {
				case BACKPACK_MANAGEMENT:
					pressButtonBackpackManagement(touchX, touchY, touched);
					break;
				case SPELL_SELECTION:
					pressButtonSpellSelection(touchX, touchY, touched);
					break;
				default:
					switch (touched) {
					case BUTTON_TOP_LEFT:
							startBackpackManagement();
							break;
					case BUTTON_CENTER:
						changeState(ManagerState.CHARACTER_SELECTION);
						break;
					// Other classes ignore this button, matching the sheet where only sorcerors
					// get a spell button.
					case BUTTON_BOTTOM_LEFT:
						if (managedPlayerCharacter.getType() == PlayerCharacterType.SORCEROR) {
							startSpellSelection();
						}
						break;
					default:
					}
				}
		}		
	}

	/**
	 * Touches on the backpack. Equip, give, use and inspect repeat the checks used when the button
	 * images were chosen.
	 */
	private void pressButtonBackpackManagement(
			int touchX, 
			int touchY,
			TouchArea touched) {
		switch (touched) {
		case BUTTON_TOP_LEFT:
			// Top left toggles: equipped items are taken off, others are put on.
			if (backpackManager.canSelectionBeEquippedByPlayer(managedPlayerCharacter)) {
				if (backpackManager.getSelection().isEquipped()) {
					managedPlayerCharacter.unEquipItem(backpackManager.getSelection());
				}
				else {
					managedPlayerCharacter.equipItem(backpackManager.getSelection());
				}
			}
			break;
		case BUTTON_TOP:
			backpackManager.moveSelectionUp();
			break;
		case BUTTON_TOP_RIGHT:
			backpackManager.removeSelectionFromPlayer(managedPlayerCharacter);
			break;
		case BUTTON_CENTER_LEFT:
			if (!managedPlayerCharacter.isBackpackEmpty()) {
				handOverItem = backpackManager.getSelection();
				changeState(ManagerState.ITEM_HANDOVER);
			}
			break;
		case BUTTON_CENTER:
			changeState(ManagerState.CHARACTER_MANAGEMENT);
			break;
		// Only potions lead on: the item is kept in itemToBeUsed and the TownCrier asks for
		// confirmation. Any other usable item is dropped here, so a later answer has nothing to
		// act on.
		case BUTTON_BOTTOM_LEFT:
			if (backpackManager.canSelectionBeUsedByPlayer(managedPlayerCharacter)) {
				itemToBeUsed = backpackManager.getSelection();
				if (itemToBeUsed.getType() == ItemType.POTION) {
					townCrier.showDecision("Use " + itemToBeUsed.getName() + "?", itemToBeUsed.getIcon());
				}
				else {
					itemToBeUsed = null;
				}
			}	
			break;
		case BUTTON_BOTTOM:
			backpackManager.moveSelectionDown();
			break;
		case BUTTON_BOTTOM_RIGHT:
			if (!managedPlayerCharacter.isBackpackEmpty()) {
				showItemInfo(backpackManager.getSelection());
			}
			break;
		}
	}

	/**
	 * Shows name and description with the item's icon; a null item is ignored.
	 */
	private void showItemInfo(Item item) {
		if (item != null) {
			townCrier.showInfo(item.getName() + "&&" + item.getDescription(), item.getIcon());
		}
	}

	/**
	 * Touches on the spell list; casting a healing spell opens the party list to choose who
	 * receives it.
	 */
	private void pressButtonSpellSelection(
			int touchX, 
			int touchY, 
			TouchArea touched) {
		switch (touched) {
			case BUTTON_TOP:
				spellSelector.moveSelectionUp();
				break;
			case BUTTON_CENTER:
				changeState(ManagerState.CHARACTER_MANAGEMENT);
				break;
			case BUTTON_BOTTOM_LEFT:
				if (isSpellHealing(spellSelector.getSelection())
						&& canSpellBeCastBy(managedPlayerCharacter, 
								spellSelector.getSelection())) {
					changeState(ManagerState.HEALING_SPELL_CASTING);
				}
				break;
			case BUTTON_BOTTOM:
				spellSelector.moveSelectionDown();
				break;
			case BUTTON_BOTTOM_RIGHT:
				showSpellInfo(spellSelector.getSelection());
				break;
		}
	}

	/**
	 * Shows the spell's name and description, with no icon; a null spell is ignored.
	 */
	private void showSpellInfo(Spell spell) {
		if (spell != null) {
			townCrier.showInfo(spell.getName() + "&&" + spell.getDescription(), null);
		}
	}

	/**
	 * Acts on a TownCrier answer. A yes to a pending potion drinks it and removes it once used up,
	 * which is still the backpack selection because the TownCrier held every touch meanwhile. If
	 * that produced text, the TownCrier is reused to proclaim it and stays open; the next answer
	 * finds no pending item and no text, and closes it.
	 */
	private void handleTownCrierResponse(TownCrier townCrierWithResponse) {
		switch (state) {
		case BACKPACK_MANAGEMENT:
			if (itemToBeUsed != null) {
				if (townCrierWithResponse.hasGottenAnAye()) {
					itemUsageInfo = managedPlayerCharacter.takePotion(itemToBeUsed);
					if (itemToBeUsed.hasNoMoreUse()) {
						backpackManager.removeSelectionFromPlayer(managedPlayerCharacter);
					}
				}
				// Cleared after a yes or a no, so a declined potion is not acted on later.
				itemToBeUsed = null;
			}
			break;
		default:
		}
		if (itemUsageInfo.length() > 0) {
			townCrier.showInfo(TownCrier.PROCLAMATION_SHOUT + itemUsageInfo, null);
			itemUsageInfo = "";
		} else {
			townCrier.deActivate();
		}
	}

	public void setItemFactory(ItemFactory itemFactory) {
		this.itemFactory = itemFactory;
	}

	/**
	 * Decides whether leaving the party list returns to combat or to world travel.
	 */
	public void setInCombat(boolean isInCombat) {
		this.isInCombat = isInCombat;
	}

	/**
	 * Also hands the party's members to the selection scroll; must be called before creation or
	 * management starts.
	 */
	public void setParty(Party party) {
		this.party = party;
		playerCharacterSelectionScroll.setPlayers(party.getPlayerCharacters());
	}

}
