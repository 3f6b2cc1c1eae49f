/*
 * Holds one spell's stats and rolls its healing and damage. load fills the fields from lines of
 * the shared FileIO reader until the section ends, so callers must position the reader just after
 * the spell's header line, as SpellFactory does. Healing and modifier fields start at
 * NOT_USED_VALUE and keep it when the data omits them; rollMagicHealing checks for that value
 * before rolling. The copy constructor duplicates every stat, and each copy gets its own Dice.
 */
package com.lorrenor.adungeonhorrordeedpilot.entities;

import com.lorrenor.adungeonhorrordeedpilot.utilities.Dice;
import com.lorrenor.adungeonhorrordeedpilot.utilities.FileIO;
import com.lorrenor.adungeonhorrordeedpilot.utilities.FileParser;

import java.io.IOException;

public class Spell
{
	/**
	 * Sentinel meaning a stat was absent from the spell data. Getters return it unchanged, so
	 * anyone reading a modifier or healing value must check for it.
	 */
	public static int NOT_USED_VALUE = -666;
	private String name = "";
	private UniqueSpellID id;
	private int level;
	private SpellType type;
	private int magicPointCost;
	private int strength;
	private int damageDiceSize;
	private int maxHealing = NOT_USED_VALUE;
	private int minHealing = NOT_USED_VALUE;
	private int armourModifier = NOT_USED_VALUE;
	private int healthModifier = NOT_USED_VALUE;
	private int strengthModifier = NOT_USED_VALUE;
	private int duration;
	private String missileName = "";
	private String effectIconName = "";
	private String description = "";
	private boolean ignoresArmour = false;

	/**
	 * Not read from the spell data; only setOriginalMovement and the copy constructor set it.
	 */
	private int originalMovement = 0;
	
	/**
	 * Each Spell owns its own Dice, because the field initializer runs for every new instance,
	 * copies included.
	 */
	private Dice dice = new Dice();

	public Spell(){}

	/**
	 * Copies every field except dice. Strings and enum constants are immutable, so sharing them
	 * keeps the two spells independent.
	 */
	public Spell(Spell spellToCloneFrom){
		this.name = spellToCloneFrom.name;
		this.id = spellToCloneFrom.id;
		this.level = spellToCloneFrom.level;
		this.type = spellToCloneFrom.type;
		this.description = spellToCloneFrom.description;
		this.magicPointCost = spellToCloneFrom.magicPointCost;
		this.strength = spellToCloneFrom.strength;
		this.damageDiceSize = spellToCloneFrom.damageDiceSize;
		this.maxHealing = spellToCloneFrom.maxHealing;
		this.minHealing = spellToCloneFrom.minHealing;
		this.armourModifier = spellToCloneFrom.armourModifier;
		this.healthModifier = spellToCloneFrom.healthModifier;
		this.strengthModifier = spellToCloneFrom.strengthModifier;
		this.duration = spellToCloneFrom.duration;
		this.missileName = spellToCloneFrom.missileName;
		this.effectIconName = spellToCloneFrom.effectIconName;
		this.ignoresArmour = spellToCloneFrom.ignoresArmour;
		this.originalMovement = spellToCloneFrom.originalMovement;

	}



	/**
	 * The trimmed name must match a UniqueSpellID description, ignoring case, or
	 * IllegalArgumentException is thrown before any line is read. Each later line is tested
	 * against the keys in order, and only the first matching branch applies; lines with no known
	 * key are skipped. A non-numeric value for a numeric key throws NumberFormatException out of
	 * this method. Reaching end of input also ends the loop.
	 */
	public void load(String name) throws IOException
	{
		this.name = name.trim();
		this.id = UniqueSpellID.getFromDescription(this.name);
		String line = FileIO.readLine();
		while (line != null && FileParser.lineIsEndSection(line) == false)
		{
			if (FileParser.lineContainsKey(line, FileParser.getLevelKey()))
			{
				this.level = Integer.valueOf(FileParser.getLineData(line));
			}
			else if (FileParser.lineContainsKey(line, FileParser.getTypeKey()))
			{
				// An id outside 1 to 5 makes SpellType.getFromId throw IllegalArgumentException.
				this.type = SpellType.getFromId(Integer.valueOf(FileParser.getLineData(line)));
			}			
			else if (FileParser.lineContainsKey(line, FileParser.getMagicPointsKey()))
			{
				this.magicPointCost = Integer.valueOf(FileParser.getLineData(line));
			}						
			else if (FileParser.lineContainsKey(line, FileParser.getStrengthKey()))
			{
				this.strength = Integer.valueOf(FileParser.getLineData(line));
			}						
			else if (FileParser.lineContainsKey(line, FileParser.getDamageKey()))
			{
				this.damageDiceSize = Integer.valueOf(FileParser.getLineData(line));
			}						
			else if (FileParser.lineContainsKey(line, FileParser.getHealingKey()))
			{
				// Healing is given as a list of values, and loadHealing reads them as minimum then
				// maximum.
				this.loadHealing(FileParser.getLineDataArray(line));
			}						
			else if (FileParser.lineContainsKey(line, FileParser.getArmourKey()))
			{
				this.armourModifier = Integer.valueOf(FileParser.getLineData(line));
			}						
			else if (FileParser.lineContainsKey(line, FileParser.getHealthKey()))
			{
				this.healthModifier = Integer.valueOf(FileParser.getLineData(line));
			}						
			else if (FileParser.lineContainsKey(line, FileParser.getStrengthKey()))
			{
				this.strengthModifier = Integer.valueOf(FileParser.getLineData(line));
			}						
			else if (FileParser.lineContainsKey(line, FileParser.getDurationKey()))
			{
				this.duration = Integer.valueOf(FileParser.getLineData(line));
			}						
			else if (FileParser.lineContainsKey(line, FileParser.getMissileNameKey()))
			{
				this.missileName = FileParser.getLineData(line);
			}						
			else if (FileParser.lineContainsKey(line, FileParser.getEffectIconKey()))
			{
				this.effectIconName = FileParser.getLineData(line);
			}										
			else if (FileParser.lineContainsKey(line, FileParser.getDescriptionKey()))
			{
				this.setDescription(FileParser.getLineData(line));
			}
			else if (FileParser.lineContainsKey(line, FileParser.getIgnoresArmourKey()))
			{
				// Only the value 1 turns ignoresArmour on; any other integer, including 0, leaves
				// it off.
				this.ignoresArmour = Integer.valueOf(FileParser.getLineData(line)) == 1;
			}			

			line = FileIO.readLine();
		}
	}
	
	/**
	 * Accepts exactly two values, minimum then maximum. Any other count leaves both unchanged,
	 * which for a fresh spell means NOT_USED_VALUE and a healing roll of 0.
	 */
	private void loadHealing(String[] data)
	{
		if (data.length == 2)
		{
			this.minHealing = Integer.valueOf(data[0].trim());
			this.maxHealing = Integer.valueOf(data[1].trim());
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public UniqueSpellID getId()
	{
		return id;
	}

	public void setId(UniqueSpellID id)
	{
		this.id = id;
	}

	public int getLevel()
	{
		return level;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public SpellType getType()
	{
		return type;
	}

	public void setType(SpellType type)
	{
		this.type = type;
	}

	public int getMagicPointCost()
	{
		return magicPointCost;
	}

	public void setMagicPointCost(int magicPointCost)
	{
		this.magicPointCost = magicPointCost;
	}

	public int getStrength()
	{
		return strength;
	}

	public void setStrength(int strength)
	{
		this.strength = strength;
	}

	public int getDamageDiceSize(){
		return this.damageDiceSize;
	}

	public void setDamageDiceSize(int damageDiceSize) { this.damageDiceSize = damageDiceSize; }


	public int getMaxHealing()
	{
		return maxHealing;
	}

	public void setMaxHealing(int maxHealing)
	{
		this.maxHealing = maxHealing;
	}

	public int getMinHealing()
	{
		return minHealing;
	}

	public void setMinHealing(int minHealing)
	{
		this.minHealing = minHealing;
	}

	public int getArmourModifier()
	{
		return armourModifier;
	}

	public void setArmourModifier(int armourModifier)
	{
		this.armourModifier = armourModifier;
	}

	public int getHealthModifier()
	{
		return healthModifier;
	}

	public void setHealthModifier(int healthModifier)
	{
		this.healthModifier = healthModifier;
	}

	public int getStrengthModifier()
	{
		return strengthModifier;
	}

	public void setStrengthModifier(int strengthModifier)
	{
		this.strengthModifier = strengthModifier;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public String getMissileName()
	{
		return missileName;
	}

	public void setMissileName(String missileName)
	{
		this.missileName = missileName;
	}

	public String getEffectIconName()
	{
		return effectIconName;
	}

	public void setEffectIconName(String effectIconName)
	{
		this.effectIconName = effectIconName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getOriginalMovement(){
		return this.originalMovement;
	}

	public void setOriginalMovement(int originalMovement){
		this.originalMovement = originalMovement;
	}

	public boolean ignoresArmour(){
		return this.ignoresArmour;
	}

	public void setIgnoresArmour(boolean ignoresArmour){
		this.ignoresArmour = ignoresArmour;
	}

	/**
	 * Uses Dice to roll between minHealing and maxHealing only when both were set; otherwise it
	 * returns 0.
	 */
	public int rollMagicHealing(){
		int healing = 0;
		if (minHealing != NOT_USED_VALUE && maxHealing != NOT_USED_VALUE) {
			healing = dice.rollSpecificRange(minHealing, maxHealing);
		}
		return healing;
	}

	public int rollDamage(){
		// Exploding die: a maximum roll adds another roll.
		int damage = 0;
		int roll;
		do {
			roll = dice.rollSpecificRange(1, damageDiceSize);
			damage += roll;
		} while (roll == damageDiceSize);
		// Strength is added once, after all rolls. With strength 2 and a d6 rolling 6, 6, then 3,
		// damage is 2 + 15 = 17.
		return this.strength + damage;
	}


}
