/*
 * Maps each characteristic to a fixed numeric id, 1 to 5, and back.
 */
package com.lorrenor.adungeonhorrordeedpilot.entities;

public enum CharacteristicType { 
	MELEE(1), BALLISTICS(2), STRENGTH(3), AGILITY (4), PSYCHE(5);
	 
	private int id;
	
	CharacteristicType(int id) { this.id = id; }
	
	public int getId() { return id; }
	

	public static CharacteristicType getFromId(Integer id)
	{  
     for(CharacteristicType type : values())
     {
         // The Integer id is unboxed here, so a null id throws NullPointerException, and an id
         // with no match falls through to the exception below.
         if(type.getId() == id)
         {
             return type;
         }
     }
     throw new IllegalArgumentException("Invalid Characteristic Type Id: " + id);
	} 
}
