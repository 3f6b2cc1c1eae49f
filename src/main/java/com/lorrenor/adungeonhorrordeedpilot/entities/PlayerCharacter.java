/*
 * Holds a player hero's stats, backpack and timed recovery, and writes and reads them as a nested
 * keyed text block through FileIO and FileParser. save writes one key line per stat with an inner
 * backpack section of item blocks. load walks the same lines by key and hands off to loadBackPack
 * when it meets the backpack key; loadBackPack builds each Item and re-equips worn ones.
 * updatePhysics, fed frame times, restores health and magic one point per interval, while potions
 * and healing spells restore larger rolls capped at the maximum.
 */
package com.lorrenor.adungeonhorrordeedpilot.entities;

import android.graphics.Bitmap;

import com.lorrenor.adungeonhorrordeedpilot.utilities.FileIO;
import com.lorrenor.adungeonhorrordeedpilot.utilities.FileParser;

import java.io.IOException;
import java.util.Arrays;

public class PlayerCharacter extends Entity {

	/**
	 * These thresholds are in the same units as the frameTime passed to updatePhysics. With
	 * 16-unit frames, healing fires on the 3751st frame, since 3751 × 16 = 60016 is the first
	 * total above 60000.
	 */
	private static long HEALING_EVENT_INTERVAL = 60000;
	private static long MAGIC_RECOVERY_EVENT_INTERVAL = 30000;
	/**
	 * Capacity checked by isBackpackFull, which giveItemTo uses to refuse a transfer.
	 */
	private static int BACKPACK_SIZE = 12;
	
	/**
	 * Time accumulated since the last healing or magic event; each is reset to zero once its
	 * interval is passed, whether or not a point was restored.
	 */
	private long healingTiming = 0;
	private long magicRecoveryTiming = 0;
	private PlayerCharacterType type = PlayerCharacterType.WARRIOR;
	
	public PlayerCharacter(int xPosition, int yPosition, Bitmap icon) {
		xTilePosition = xPosition;
		yTilePosition = yPosition;
		setIcon(icon);
	}
	
	/**
	 * Writes the type line, then a section holding each stat, with current and maximum joined by a
	 * slash, and a nested backpack section. load finds lines by key, so it does not rely on the
	 * order of stat lines, but the backpack section must close before the outer section end. load
	 * does not set type from the type line.
	 */
	public void save() {
		FileIO.writeLine("    " + FileParser.getPlayerKey() + type.toString());
		FileIO.writeLine("    " + FileParser.getSectionStart());
		
		FileIO.writeLine("      " + FileParser.getNameKey() + name);
		FileIO.writeLine("      " + FileParser.getLevelKey() + experienceLevel);
		FileIO.writeLine("      " + FileParser.getExperienceKey() + experience + "/" + nextExperienceLimit);
		FileIO.writeLine("      " + FileParser.getHealthKey() + currentHealth + "/" + health);
		FileIO.writeLine("      " + FileParser.getMagicPointsKey() + currentMagic + "/" + magic);
		FileIO.writeLine("      " + FileParser.getArmourKey() + armour);
		FileIO.writeLine("      " + FileParser.getMovementKey() + movement);
		FileIO.writeLine("      " + FileParser.getMeleeKey() + melee);
		FileIO.writeLine("      " + FileParser.getBallisticsKey() + ballistics);
		FileIO.writeLine("      " + FileParser.getStrengthKey() + strength);
		FileIO.writeLine("      " + FileParser.getAgilityKey() + agility);
		FileIO.writeLine("      " + FileParser.getPsycheKey() + psyche);
		FileIO.writeLine("      " + FileParser.getArmourBonusKey() + armourBonus);
		FileIO.writeLine("      " + FileParser.getHealthPerLevelBonusKey() + healthPerLevelBonus);
		FileIO.writeLine("      " + FileParser.getGoldCoinsKey() + goldCoins);
		FileIO.writeLine("      " + FileParser.getBackPackKey());
		FileIO.writeLine("      " + FileParser.getSectionStart());
		// Each Item writes its own block between the backpack section start and end.
		saveBackPack();
		FileIO.writeLine("      " + FileParser.getSectionEnd());
		
		FileIO.writeLine("    " + FileParser.getSectionEnd());
	}

	private void saveBackPack() {
		for (Item item : getItemList()) {
			item.save();
		}
	}

	/**
	 * Clears the backpack and the equipment slots first so that reloading does not duplicate
	 * items or keep what was worn before. Unknown lines are
	 * skipped. A bad number throws NumberFormatException, which is not caught here. An IOException
	 * is printed, leaves the fields partly loaded and is passed on.
	 */
	public void load() throws IOException {
		try {
			FileParser.moveToDataStart();
			
			itemList.clear();
			Arrays.fill(equipment, null);
			
			String readLine = "";
			// Stops at the first section end this loop reads; the backpack's own end line is
			// consumed inside loadBackPack, so it does not end this loop early.
			while ((readLine = FileIO.readLine()) != null) {
				if (FileParser.lineIsEndSection(readLine)) {
					break;
				}
				
				if (FileParser.lineContainsKey(readLine, FileParser.getNameKey())) {
					name = FileParser.getLineData(readLine);
					continue;
				}
				
				if (FileParser.lineContainsKey(readLine, FileParser.getLevelKey())) {
					experienceLevel = Integer.parseInt(FileParser.getLineData(readLine));
					continue;
				}

				if (FileParser.lineContainsKey(readLine, FileParser.getExperienceKey())) {
					// Splits "current/max": "15/20" gives 15 and 20; data without a slash throws
					// ArrayIndexOutOfBoundsException.
					String[] splitArray = FileParser.getLineData(readLine).split("/");
					experience = Integer.parseInt(splitArray[0]);
					nextExperienceLimit = Integer.parseInt(splitArray[1]);
					continue;
				}
				
				if (FileParser.lineContainsKey(readLine, FileParser.getHealthKey())) {
					String[] splitArray = FileParser.getLineData(readLine).split("/");
					currentHealth = Integer.parseInt(splitArray[0]);
					health = Integer.parseInt(splitArray[1]);
					continue;
				}
				
				if (FileParser.lineContainsKey(readLine, FileParser.getMagicPointsKey())) {
					String[] splitArray = FileParser.getLineData(readLine).split("/");
					currentMagic = Integer.parseInt(splitArray[0]);
					magic = Integer.parseInt(splitArray[1]);
					continue;
				}
				
				if (FileParser.lineContainsKey(readLine, FileParser.getMovementKey())) {
					movement = Integer.parseInt(FileParser.getLineData(readLine));
					continue;
				}
				
				if (FileParser.lineContainsKey(readLine, FileParser.getArmourKey())) {
					armour = Integer.parseInt(FileParser.getLineData(readLine));
					continue;
				}
				
				if (FileParser.lineContainsKey(readLine, FileParser.getMeleeKey())) {
					melee = Integer.parseInt(FileParser.getLineData(readLine));
					continue;
				}
				
				if (FileParser.lineContainsKey(readLine, FileParser.getBallisticsKey())) {
					ballistics = Integer.parseInt(FileParser.getLineData(readLine));
					continue;
				}
				
				if (FileParser.lineContainsKey(readLine, FileParser.getStrengthKey())) {
					strength = Integer.parseInt(FileParser.getLineData(readLine));
					continue;
				}
				
				if (FileParser.lineContainsKey(readLine, FileParser.getAgilityKey())) {
					agility = Integer.parseInt(FileParser.getLineData(readLine));
					continue;
				}
				
				if (FileParser.lineContainsKey(readLine, FileParser.getPsycheKey())) {
					psyche = Integer.parseInt(FileParser.getLineData(readLine));
					continue;
				}
				
				if (FileParser.lineContainsKey(readLine, FileParser.getArmourBonusKey())) {
					armourBonus = Integer.parseInt(FileParser.getLineData(readLine));
					continue;
				}
				
				if (FileParser.lineContainsKey(readLine, FileParser.getHealthPerLevelBonusKey())) {
					healthPerLevelBonus = Integer.parseInt(FileParser.getLineData(readLine));
					continue;
				}
				
				if (FileParser.lineContainsKey(readLine, FileParser.getGoldCoinsKey())) {
					goldCoins = Integer.parseInt(FileParser.getLineData(readLine));
					continue;
				}
				
				if (FileParser.lineContainsKey(readLine, FileParser.getBackPackKey())) {
					loadBackPack();
					continue;
				}
			}
			
			// Runs once, after all stats and items are in place, so it sees the final equipment.
			calculateBonusesAndArmour();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Reads item lines up to the backpack's section end, adding each item and equipping those
	 * marked equipped. equipItem here is the override, so an item this type cannot use is added
	 * but not passed to Entity's equip logic.
	 */
	private void loadBackPack() throws IOException {
		FileParser.moveToDataStart();
		// The saved stats already hold the worn items' bonuses, which equipItem adds again.
		int savedStrength = strength, savedHealth = health, savedCurrentHealth = currentHealth;
		
		String readLine = "";
		while ((readLine = FileIO.readLine()) != null) {
			if (FileParser.lineIsEndSection(readLine)) {
				break;
			}
			
			if (FileParser.lineContainsKey(readLine, FileParser.getItemKey())) {
				Item item = readItemDefinition(FileParser.getLineData(readLine));
				addItem(item);
				if (item.isEquipped()) {
					equipItem(item);
				}
				continue;
			}	
		}
		strength = savedStrength;
		health = savedHealth;
		currentHealth = savedCurrentHealth;
		
		adjustBackPackItemsToScreen();
	}

	/**
	 * The name is the item key's data; Item.load reads that item's definition after the parser
	 * moves to its data start.
	 */
	private Item readItemDefinition(String name) throws IOException {
		FileParser.moveToDataStart();
		
		Item newItem = new Item();
		newItem.load(name);
		
		return newItem;
	}

	/**
	 * Needs icon to be set, as the constructor does; each item icon is scaled to the hero icon's
	 * width and height.
	 */
	private void adjustBackPackItemsToScreen() {
		for (Item item : itemList) {
			item.setIcon(Bitmap.createScaledBitmap(item.getIcon(), icon.getWidth(), icon.getHeight(), true));
		}
	}
	
	/**
	 * Only living heroes recover. The test is strict, so a total of exactly the interval does not
	 * fire, and any excess above the interval is dropped on reset.
	 */
	public void updatePhysics(long frameTime) {
		if (isAlive()) {
			healingTiming += frameTime;
			magicRecoveryTiming += frameTime;
			
			if (healingTiming > HEALING_EVENT_INTERVAL) {
				if (currentHealth < health) { 
					currentHealth++;
					synchronizeHealthStatGraphic();
				}
				healingTiming = 0;
			}
			
			if (magicRecoveryTiming > MAGIC_RECOVERY_EVENT_INTERVAL) {
				if (currentMagic < magic) { 
					currentMagic++;
					synchronizeMagicStatGraphic();
				}
				magicRecoveryTiming = 0;
			}
		}
	}
	
	public void addGoldCoins(int foundGold) {
		setGoldCoins(getGoldCoins() + foundGold);
	}

	public boolean isBackpackFull() {
		return itemList.size() >= BACKPACK_SIZE;
	}

	public boolean isBackpackEmpty() {
		return itemList.size() == 0;
	}

	/**
	 * Returns an empty string when the item is not a potion or has no doses left. A potion whose
	 * minimum healing is Item.NOT_USED_VALUE is treated as a magic potion.
	 */
	public String takePotion(Item item) {
		String resultMessage = "";
		
		if (item.getType() == ItemType.POTION) {
			if (item.getDoses() > 0) {
				if (item.getMinHealing() != Item.NOT_USED_VALUE) {
					resultMessage = takeHealingPotion(item);
				} else {
					resultMessage = takeMagicPotion(item);
				}
			}
		}
		
		return resultMessage;
	}

	/**
	 * A hero at full health uses no dose. Otherwise the roll is capped at the maximum: at 18/20 a
	 * roll of 5 leaves 20/20, yet the message reports 5 and one dose is used.
	 */
	private String takeHealingPotion(Item item) {
		String resultMessage;
		if (currentHealth < health) {
			int healing = d6.rollSpecificRange(item.getMinHealing(), item.getMaxHealing());
			currentHealth += healing;

			if (currentHealth > health) {
				currentHealth = health;
			}

			synchronizeHealthStatGraphic();
			item.setDoses(item.getDoses() - 1);
			resultMessage = "Thou where healed by " + healing + " health points from drinking a dose from the potion!" 
							+ "&& There are " + item.getDoses() + " doses left"
							+ (currentHealth == health ? ", and you are now fully healed" : "");
		} else {
			resultMessage = "Thou does not require healing!";
		}
		return resultMessage;
	}

	/**
	 * Same flow as takeHealingPotion, applied to magic points.
	 */
	private String takeMagicPotion(Item item) {
		String resultMessage;
		if (currentMagic < magic) {
			int magicRecovery = d6.rollSpecificRange(item.getMinMagicRecovery(), item.getMaxMagicRecovery());
			currentMagic += magicRecovery;

			if (currentMagic > magic) {
				currentMagic = magic;
			}

			synchronizeMagicStatGraphic();
			item.setDoses(item.getDoses() - 1);
			resultMessage = "Thou recovered " + magicRecovery + " magic points from drinking a dose from the potion!" 
							+ "&& There are " + item.getDoses() + " doses left"
							+ (currentMagic == magic ? ", and you are at your highest level" : "");
		} else {
			resultMessage = "Thou does not require magic recovery!";
		}
		return resultMessage;
	}

	public PlayerCharacterType getType() {
		return type;
	}

	public void setType(PlayerCharacterType type) {
		this.type = type;
	}

	/**
	 * For example, 15 of 20 health gives 5.
	 */
	public int getWoundSize() {
		return health - currentHealth;
	}

	/**
	 * Refuses when the receiver is this hero, null or full. A worn item is unequipped first. The
	 * receiver gets it added to its list directly, not through addItem.
	 */
	public boolean giveItemTo(PlayerCharacter pc, Item item) {
		boolean given = false;
		
		if (pc != this && pc != null && !pc.isBackpackFull()) {
			if (item.isEquipped()) {
				unEquipItem(item);
			}
			
			getItemList().remove(item);
			pc.getItemList().add(item);
			
			given = true;
		}
		return given;
	}
	
	/**
	 * usedBy flags are a bit set of type ids: flags 5 allow Warrior (1) and Sorceror (4), while 5
	 * & 2 = 0 rejects Marksman.
	 */
	public boolean canUseItem(Item item) {
		return (item.getUsedByFlags() & type.getId()) == type.getId();
	}

	/**
	 * Items this type cannot use are refused before Entity's equip logic runs.
	 */
	@Override
	public boolean equipItem(Item item) {
		return canUseItem(item) ? super.equipItem(item) : false;
	}

	/**
	 * Only a Sorceror's list is replaced, with the factory's spells for the current level; other
	 * types keep whatever list they had.
	 */
	public void populateSpellList(SpellFactory factory) {
		if (type == PlayerCharacterType.SORCEROR) {
			setSpellList(factory.getSpellsAtLevel(experienceLevel));
		}
	}

	/**
	 * Healing is the spell's roll plus a level bonus, capped at the wound. At 15/20 with roll 4
	 * and bonus 3, the 7 is cut to 5 and the hero is fully healed. The caster pays the spell cost
	 * only when healing is applied.
	 */
	public String castHealingSpellOn(PlayerCharacter receiver, Spell spell) {
		String resultMessage;
		if (receiver.isAlive() && receiver.getCurrentHealth() < receiver.getHealth()) {
			int healing = spell.rollMagicHealing() + getHealingBonusFromSpell(spell);
			
			if (healing > (receiver.getHealth() - receiver.getCurrentHealth())) {
				healing = receiver.getHealth() - receiver.getCurrentHealth();
			}
			
			receiver.setCurrentHealth(receiver.getCurrentHealth() + healing);
			receiver.synchronizeHealthStatGraphic();
			paySpellCost(spell);
			resultMessage = spell.getName()  + " healed " + receiver.getName() + " for " + healing + " health point" + (healing != 1 ? "s" : "") 
					+ (receiver.getCurrentHealth() < receiver.getHealth() ? "" : ", the hero is now fully healed.");
		} else {
			resultMessage = receiver.isAlive() ? receiver.getName() + " does not require any healing..." : receiver.getName() + " is dead and must be resurrected to receive healing...";		}
		return resultMessage;
	}

	/**
	 * Uses integer division: at level 7, Healing Touch adds 3 and Word of Healing adds 1; other
	 * spells add nothing.
	 */
	private int getHealingBonusFromSpell(Spell spell) {
		int healingBonus = 0;
		switch (spell.getId()) {
		case HEALING_TOUCH:
			healingBonus = getExperienceLevel() / 2;
			break;
			
		case WORD_OF_HEALING:
			healingBonus = getExperienceLevel() / 4;
			break;
			
		default:
			break;
		}
		return healingBonus;
	}

	/**
	 * True when the monster is within one square on both axes, diagonals included: from (5,5),
	 * (6,4) is close but (7,5) is not.
	 */
	public boolean monsterIsClose(Monster monster) {
		boolean monsterIsClose = false;
		if (monster.getCombatXPosition() < getCombatXPosition() + 2 && monster.getCombatXPosition() > getCombatXPosition() - 2) {
			if (monster.getCombatYPosition() < getCombatYPosition() + 2 && monster.getCombatYPosition() > getCombatYPosition() - 2) {
				monsterIsClose = true;
			}
		}
		return monsterIsClose;
	}
	
}
