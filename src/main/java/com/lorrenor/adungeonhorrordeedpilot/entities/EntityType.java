/*
 * Entity categories, each paired with the lowercase text that the palette file uses to name it.
 */
package com.lorrenor.adungeonhorrordeedpilot.entities;

public enum EntityType {
	
	PARTY           ("party"),
	PLAYER          ("player"),
	MONSTER         ("monster"),
	FOLLOWER		("follower"),
	TEMPLE          ("temple"),
	SHOP            ("shop"),
	RUMOUR          ("rumour"),
	QUEST           ("quest"),
	STASH           ("stash");
	   
	   
	 
	private final String description;    
	
	
	EntityType(String description)
	{	this.description = description;  }
	
	
	public String toString()
	{  return description;     }
	
	public String getDescription()
	{	return description;   }
	
	
	public static EntityType getFromDescription(String description)
	{  
     for(EntityType type : values())
     {
         // The match ignores case, so "Monster" and "MONSTER" both give MONSTER, and unknown text
         // throws.
         if(type.getDescription().equalsIgnoreCase(description))
         {
             return type;
         }
     }
     throw new IllegalArgumentException("Invalid Entity Type: " + description);
	} 
	
	
	/**
	 * Returns the descriptions of all constants in declaration order, whichever constant this
	 * method is called on.
	 */
	public String[] getStringArray()
	{
		String[] array = new String[EntityType.values().length];
		int i = 0;
		for(EntityType type : EntityType.values())
		{
			array[i++] = type.getDescription();
		}
		return array; 
	}
	
	
}
