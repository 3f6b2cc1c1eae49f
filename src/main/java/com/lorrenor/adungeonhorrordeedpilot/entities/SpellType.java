/*
 * Spell categories, each with the integer id used in the spell data file.
 */
package com.lorrenor.adungeonhorrordeedpilot.entities;

public enum SpellType
{
	TOUCH_ATTACK(1),
	RANGED_ATTACK(2),
	TOUCH_SUPPORT(3),
	RANGED_SUPPORT(4),
	SUMMONING(5);

	private int id;
	
	private SpellType(int id)
	{
		this.id = id;
	}
	
	public int getId()
	{
		return this.id;
	}
	
	/**
	 * The id is unboxed for the comparison, so a null id throws NullPointerException. An unmatched
	 * id throws IllegalArgumentException.
	 */
	public static SpellType getFromId(Integer id)
	{
		for (SpellType type : SpellType.values()) 
		{
	        if (type.getId() == id )
	        {
	            return type;
	        }
	    }
		throw new IllegalArgumentException("Invalid Item Id: " + id);
	}

}
