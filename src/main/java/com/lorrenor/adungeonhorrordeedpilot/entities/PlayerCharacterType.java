/*
 * Hero classes, each with a power-of-two id so that ids combine as bit flags in an item's usedBy
 * mask.
 */
package com.lorrenor.adungeonhorrordeedpilot.entities;

public enum PlayerCharacterType {
	WARRIOR(1), MARKSMAN(2), SORCEROR(4);
	
	private final int id;
	PlayerCharacterType(int id) { this.id = id; }
    public int getId() { return id; }

	public static PlayerCharacterType getFromId(Integer id) {
		for (PlayerCharacterType type : PlayerCharacterType.values()) {
			if (type.getId() == id) {
				return type;
			}
		}
		throw new IllegalArgumentException("Invalid Player Character Id: " + id);
	}

	public String toString() {
		String s;
		switch (this) {
		case MARKSMAN:
			s = "Marksman";
			break;

		case SORCEROR:
			s = "Sorceror";		
			break;

		default:
			s = "Warrior";
			break;
		}
		return s;
	}

	/**
	 * Matches the toString names ignoring case, so the "Sorceror" that save writes parses back; an
	 * unknown name throws IllegalArgumentException.
	 */
	public static PlayerCharacterType getFromDescription(String desciption) {
		for (PlayerCharacterType type : PlayerCharacterType.values()) {
			if (type.toString().equalsIgnoreCase(desciption)) {
				return type;
			}
		}
		
		throw new IllegalArgumentException("Invalid Player Character Type: " + desciption);
	}
}
