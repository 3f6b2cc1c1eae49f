/*
 * Holds one map entity's definition together with the flags the game changes while it runs.
 * readDefinition fills the fields from key lines read through FileIO and FileParser, and
 * writeDefinition emits the same fields between section markers. The quest flags, the solved flag
 * and the visibility flag drive isRelevant and setVisible, and isInViewPort decides whether the
 * origin falls in a view rectangle. Items are kept as names and turned into Item objects only
 * through getTreasureStash.
 */
package com.lorrenor.adungeonhorrordeedpilot.entities;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.lorrenor.adungeonhorrordeedpilot.utilities.FileIO;
import com.lorrenor.adungeonhorrordeedpilot.utilities.FileParser;
import com.lorrenor.adungeonhorrordeedpilot.utilities.SoundPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Something placed on a map: a monster, shop, temple, quest giver, gossip or stash. readDefinition
 * and writeDefinition use the same keys, so a saved quest reads back whole.
 */
public class Encounter {

	/**
	 * Written after the encounter key in writeDefinition's header line, so it is the text
	 * readDefinition is later handed as its argument.
	 */
	private String title;
	private String entityName;
	private EntityType entityType;
	private String message;
	private String openMessage;
	private String lockMessage;
	private String plotKey;
	private String goal;
	private String activatedQuestTrigger;
	private String solvedQuestTrigger;
	private Bitmap icon;
	/**
	 * Coordinates stay 0 when the definition omits them.
	 */
	private int originX;
	private int originY;
	/**
	 * Temple fee per health point.
	 */
	private int value;
	/**
	 * A shop's item value range.
	 */
	private int minValue;
	private int maxValue;
	private int goldCoins;
	/**
	 * Only item names are stored; the items are made when the stash is picked.
	 */
	private List<String> items = new ArrayList<String>();
	/**
	 * The last six flags are never written by writeDefinition, and the icon is not written either,
	 * so after a read-back they start as false and null.
	 */
	private boolean isGossip;
	private boolean isMobile;
	private boolean isSolved;
	private boolean isVisible;
	private boolean isBlockedByDormantQuest;
	private boolean isDisabledBySolvedQuest;

	/**
	 * Every string field starts empty rather than null, so the length checks in writeDefinition
	 * and the callers' string use never meet null unless a setter passes it.
	 */
	public Encounter() {
		title = "";
		entityName = "";
		message = "";
		openMessage = "";
		lockMessage = "";
		plotKey = "";
		goal = "";
		activatedQuestTrigger = "";
		solvedQuestTrigger = "";
	}

	/**
	 * Reads the section after an "Encounter: title" line up to and including its end line;
	 * unrecognised lines are ignored and a repeated key keeps the last value.
	 */
	public void readDefinition(String title) throws IOException {
		this.title = title;
		String line;
		// Called before the loop so that the key lines that follow are what the loop reads; it
		// shares the reader state held by FileIO.
		FileParser.moveToDataStart();
		// The loop also stops when the reader runs out of lines, so a section with no end line
		// ends the read without an error.
		while((line = FileIO.readLine()) != null && !FileParser.lineIsEndSection(line)) {
			// Only the first matching branch runs. If one key's text contains another's, the
			// longer key has to be tested first, which is why open and lock messages come before
			// message and value range comes before value.
			if(FileParser.lineContainsKey(line, FileParser.getEntityTypeKey())) {
				entityType = EntityType.getFromDescription(FileParser.getLineData(line));
			} else if(FileParser.lineContainsKey(line, FileParser.getNameKey())) {
				entityName = FileParser.getLineData(line);
			} else if(FileParser.lineContainsKey(line, FileParser.getActivatedQuestTriggerKey())) {
				activatedQuestTrigger = FileParser.getLineData(line);
			} else if(FileParser.lineContainsKey(line, FileParser.getSolvedQuestTriggerKey())) {
				solvedQuestTrigger = FileParser.getLineData(line);
			} else if(FileParser.lineContainsKey(line, FileParser.getQuestGoalKey())) {
				goal = FileParser.getLineData(line);
			} else if(FileParser.lineContainsKey(line, FileParser.getLockMessageKey())) {
				lockMessage = FileParser.getLineData(line);
			} else if(FileParser.lineContainsKey(line, FileParser.getOpenMessageKey())) {
				openMessage = FileParser.getLineData(line);
			} else if(FileParser.lineContainsKey(line, FileParser.getMessageKey())) {
				message = FileParser.getLineData(line);
			} else if(FileParser.lineContainsKey(line, FileParser.getPlotKeyKey())) {
				plotKey = FileParser.getLineData(line);
			} else if(FileParser.lineIsOrigin(line)) {
				// A malformed pair throws out of readDefinition: text that is not a number raises
				// NumberFormatException, and a single value with no second part fails on the
				// index.
				String[] lineArray = FileParser.getLineDataArray(line);
				//expecting "x , y"
				originX = Integer.parseInt(lineArray[0].trim());
				originY = Integer.parseInt(lineArray[1].trim());
			} else if(FileParser.lineContainsKey(line, FileParser.getValueRangeKey())) {
				String[] lineArray = FileParser.getLineDataArray(line);
				minValue = Integer.parseInt(lineArray[0].trim());
				maxValue = Integer.parseInt(lineArray[1].trim());
			} else if(FileParser.lineContainsKey(line, FileParser.getValueKey())) {
				value = Integer.parseInt(FileParser.getLineData(line));
			} else if(FileParser.lineContainsKey(line, FileParser.getGoldKey())) {
				goldCoins = Integer.parseInt(FileParser.getLineData(line));
			} else if(FileParser.lineContainsKey(line, FileParser.getStashKey())) {
				// Pieces are trimmed and blank ones dropped, so "Sword , , Shield" stores two
				// names.
				items.clear();
				for(String itemName : FileParser.getLineDataArray(line)) {
					if(itemName.trim().length() > 0) {
						items.add(itemName.trim());
					}
				}
			} else if(FileParser.lineContainsKey(line, FileParser.getIsGossipKey())) {
				// The flag is true only when the data equals the yes key exactly; compareTo is
				// case-sensitive, so any other text gives false.
				isGossip = FileParser.getYesKey().compareTo(FileParser.getLineData(line)) == 0;
			} else if(FileParser.lineContainsKey(line, FileParser.getIsMobileKey())) {
				isMobile = FileParser.getYesKey().compareTo(FileParser.getLineData(line)) == 0;
			}
		}
	}

	/**
	 * The header and section markers are indented four spaces and the fields eight. Origin, value,
	 * value range, gold and both yes/no flags are always written, even when they are zero or
	 * false, and readDefinition reads each of them back.
	 */
	public void writeDefinition() {
		FileIO.writeLine( "    " + FileParser.getEncounterKey() + title);
		FileIO.writeLine( "    " + FileParser.getSectionStart());
		FileIO.writeLine( "        " + FileParser.getEntityTypeKey() + entityType);
		FileIO.writeLine( "        " + FileParser.getNameKey() + entityName);
		// Optional lines are written only when non-empty; readDefinition leaves them "" when
		// absent.
		if(message.length() > 0) {
			FileIO.writeLine( "        " + FileParser.getMessageKey() + message);
		}
		if(openMessage.length() > 0) {
			FileIO.writeLine( "        " + FileParser.getOpenMessageKey() + openMessage);
		}
		if(lockMessage.length() > 0) {
			FileIO.writeLine( "        " + FileParser.getLockMessageKey() + lockMessage);
		}
		if(plotKey.length() > 0) {
			FileIO.writeLine( "        " + FileParser.getPlotKeyKey() + plotKey);
		}
		if(goal.length() > 0) {
			FileIO.writeLine( "        " + FileParser.getQuestGoalKey() + goal);
		}
		if(activatedQuestTrigger.length() > 0) {
			FileIO.writeLine( "        " + FileParser.getActivatedQuestTriggerKey() + activatedQuestTrigger);
		}
		if(solvedQuestTrigger.length() > 0) {
			FileIO.writeLine( "        " + FileParser.getSolvedQuestTriggerKey() + solvedQuestTrigger);
		}
		FileIO.writeLine( "        " + FileParser.getOriginKey() + originX + FileParser.getDataDelimeterKey() + originY);
		FileIO.writeLine( "        " + FileParser.getValueKey() + value);
		FileIO.writeLine( "        " + FileParser.getValueRangeKey() + minValue + FileParser.getDataDelimeterKey() + maxValue);
		FileIO.writeLine( "        " + FileParser.getGoldKey() + goldCoins);
		if(items.size() > 0) {
			// The names are joined with the same delimiter readDefinition splits on; because it
			// trims each piece, spacing around the delimiter does not matter.
			FileIO.writeLine( "        " + FileParser.getStashKey() + String.join(FileParser.getDataDelimeterKey(), items));
		}
		FileIO.writeLine( "        " + FileParser.getIsGossipKey() + (isGossip ? FileParser.getYesKey() : FileParser.getNotKey()));
		FileIO.writeLine( "        " + FileParser.getIsMobileKey() + (isMobile ? FileParser.getYesKey() : FileParser.getNotKey()));
		FileIO.writeLine( "    " + FileParser.getSectionEnd());
	}

	/**
	 * A new list on every call; names the item factory does not know are skipped.
	 */
	public List<Item> getTreasureStash(ItemFactory itemFactory) {
		List<Item> stash = new ArrayList<Item>();
		for(String itemName : items) {
			Item item = itemFactory.getItemFromName(itemName);
			if(item != null) {
				stash.add(item);
			}
		}
		return stash;
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so later changes by the caller, and the
	 * clear in readDefinition, act on that same list.
	 */
	public void setItems(List<String> items) {
		this.items = items;
	}

	/**
	 * Drawn and met while it is activated. Solved encounters are always activated, even when a
	 * quest would otherwise block or disable them.
	 */
	public boolean isRelevant() {
		// For example, blocked true and solved false gives false, while blocked true and solved
		// true gives true.
		return (!isBlockedByDormantQuest && !isDisabledBySolvedQuest) || isSolved;
	}

	/**
	 * Left and top edges are inclusive, right and bottom exclusive.
	 */
	public boolean isInViewPort(Rect viewPort) {
		// With left 0 and right 10, an origin at x 9 is inside and one at x 10 is outside.
		return originX >= viewPort.left && originX < viewPort.right &&
			   originY >= viewPort.top && originY < viewPort.bottom;
	}

	/**
	 * The sound plays only when the encounter goes from hidden to visible.
	 */
	public void setVisible(boolean isVisible) {
		// The old flag is tested before it is overwritten on the last line; assigning first would
		// hide the hidden-to-visible change. Any type other than stash or monster, including a
		// type that was never read, plays the NPC sound for the entity name.
		if(!this.isVisible && isVisible) {
			if(entityType == EntityType.STASH) {
				SoundPlayer.getInstance().play(SoundPlayer.SoundName.STASH);
			} else if(entityType == EntityType.MONSTER) {
				SoundPlayer.getInstance().playMonsterSound(entityName);
			} else {
				SoundPlayer.getInstance().playNPCSound(entityName);
			}
		}
		this.isVisible = isVisible;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public EntityType getEntityType() {
		return entityType;
	}

	public void setEntityType(EntityType entityType) {
		this.entityType = entityType;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getOpenMessage() {
		return openMessage;
	}

	public String getLockMessage() {
		return lockMessage;
	}

	public String getPlotKey() {
		return plotKey;
	}

	public String getGoal() {
		return goal;
	}

	public String getActivatedQuestTrigger() {
		return activatedQuestTrigger;
	}

	public String getSolvedQuestTrigger() {
		return solvedQuestTrigger;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	public int getOriginX() {
		return originX;
	}

	public void setOriginX(int originX) {
		this.originX = originX;
	}

	public int getOriginY() {
		return originY;
	}

	public void setOriginY(int originY) {
		this.originY = originY;
	}

	public int getValue() {
		return value;
	}

	public int getMinValue() {
		return minValue;
	}

	public int getMaxValue() {
		return maxValue;
	}

	public int getGoldCoins() {
		return goldCoins;
	}

	public boolean isGossip() {
		return isGossip;
	}

	public boolean isMobile() {
		return isMobile;
	}

	public boolean isSolved() {
		return isSolved;
	}

	public void setSolved(boolean isSolved) {
		this.isSolved = isSolved;
	}

	public boolean isBlockedByDormantQuest() {
		return isBlockedByDormantQuest;
	}

	public void setBlockedByDormantQuest(boolean isBlockedByDormantQuest) {
		this.isBlockedByDormantQuest = isBlockedByDormantQuest;
	}

	public boolean isDisabledBySolvedQuest() {
		return isDisabledBySolvedQuest;
	}

	public void setDisabledBySolvedQuest(boolean isDisabledBySolvedQuest) {
		this.isDisabledBySolvedQuest = isDisabledBySolvedQuest;
	}
}
