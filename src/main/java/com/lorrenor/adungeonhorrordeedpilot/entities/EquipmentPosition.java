/*
 * Slots where equipment can be worn or held, numbered 0 to 7 for lookup by id.
 */
package com.lorrenor.adungeonhorrordeedpilot.entities;

public enum EquipmentPosition { 
	HEAD(0), BODY(1), HANDS(2), LEGS(3), SHIELD_HAND(4), WEAPON_HAND(5), NECK(6), FINGER(7); 
	
	private int id;
	
	EquipmentPosition(int id) { this.id = id; }
	
	public int getId() { return id; }
	

	public static EquipmentPosition getFromId(Integer id)
	{  
     for(EquipmentPosition position : values())
     {
         // The Integer is unboxed, so a null id throws NullPointerException, and an unmatched id
         // throws below.
         if(position.getId() == id)
         {
             return position;
         }
     }
     throw new IllegalArgumentException("Invalid Item Id: " + id);
	} 
}
