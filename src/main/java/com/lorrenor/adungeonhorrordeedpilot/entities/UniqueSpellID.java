/*
 * Names each known spell and pairs it with the display name used for lookup and returned by
 * toString. Spell.load resolves a loaded name to a constant through getFromDescription.
 */
package com.lorrenor.adungeonhorrordeedpilot.entities;

public enum UniqueSpellID
{	
	HEALING_TOUCH ("Healing Touch"),
	MAGIC_MISSILE ("Magic Missile"),
	MAGIC_SHIELD ("Magic Shield"),
	SHOCKING_GRASP ("Shocking Grasp"),
	WORD_OF_HEALING ("Word of Healing"),
	FIREBALL ("Fireball"),
	ROOTING_VINE ("Rooting Vine"),
	LIGHTNING_BOLT ("Lightning Bolt"),
	CHAOTIC_MISSILE ("Chaotic Missile" ),
	INSTANT_GOBLIN ("Instant Goblin"),
	MINOR_DRAGON_BREATH ("Minor Dragon Breath"),
	WITHERING_CLOUD ("Withering Cloud"),
	SUMMON_SKELETON_HORDE ("Summon Skeleton Horde");
	
	private final String description;
	
	private UniqueSpellID(String description)
	{
		this.description = description;
	}
	
	@Override
	public String toString()
	{
		return description;
	}
	
	public String getDescription()
	{
		return this.description;
	}
	
	/**
	 * Compares ignoring case, so "fireball" finds FIREBALL. A name with no constant throws
	 * IllegalArgumentException, which aborts Spell.load.
	 */
	public static UniqueSpellID getFromDescription(String description)
	{
		for (UniqueSpellID type : UniqueSpellID.values()) 
		{
	        if (type.getDescription().equalsIgnoreCase(description))
	        {
	            return type;
	        }
	    }
		throw new IllegalArgumentException("Invalid Entity Type: " + description);
	}

	/**
	 * An instance method, yet the result is the same whichever constant it is called on: the
	 * descriptions of all constants in declaration order.
	 */
	public String[] getStringArray()
	{
		String[] result = new String[UniqueSpellID.values().length];
		int i = 0;
		for (UniqueSpellID type : UniqueSpellID.values()) 
		{
	        result[i++] = type.getDescription();
	    }
		return result;
	}
}
