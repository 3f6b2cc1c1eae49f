/*
 * Loads every spell from the raw spells resource the first time the lazily created singleton is
 * requested. It returns lists of those shared Spell objects, chosen by level or by name. Parsing
 * walks the sections: on the spell section key it reads spell lines until the section ends. For
 * each spell line, Spell.load consumes that spell's own lines from the same reader.
 */
package com.lorrenor.adungeonhorrordeedpilot.entities;

import android.util.Log;

import com.lorrenor.adungeonhorrordeedpilot.MainActivity;
import com.lorrenor.adungeonhorrordeedpilot.R;
import com.lorrenor.adungeonhorrordeedpilot.utilities.FileIO;
import com.lorrenor.adungeonhorrordeedpilot.utilities.FileParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SpellFactory
{
	private static SpellFactory instance = null;
	
	private List<Spell> spellList;
	
	/**
	 * The first call builds the instance, and with it parses the whole spell file.
	 */
	public static SpellFactory getInstance()
	{
		if (SpellFactory.instance == null)
		{
			SpellFactory.instance = new SpellFactory();
		}
		return SpellFactory.instance;
	}
	
	public SpellFactory()
	{
		this.spellList = this.loadSpells();
	}
	
	/**
	 * Any exception stops parsing and is logged, but the spells read up to that point are still
	 * returned. A bad entry is dropped along with every entry after it.
	 */
	private List<Spell> loadSpells()
	{
		List<Spell> spells = new ArrayList<Spell>();
		try
		{
			FileIO.openReaderToResource(MainActivity.getMainResources(), R.raw.spells);
			String line = FileIO.readLine();
			while (line != null)
			{
				if (FileParser.lineContainsKey(line, FileParser.getSpellSectionKey()) == true)
				{
					FileParser.moveToDataStart();
					line = FileIO.readLine();
					while (line != null && FileParser.lineIsEndSection(line) == false)
					{					
						if (FileParser.lineContainsKey(line, FileParser.getSpellKey()))
						{
							String name = FileParser.getLineData(line);
							Spell spell = this.readSpellDefinition(name);
							spells.add(spell);
						}
						line = FileIO.readLine();
					}
				}
				line = FileIO.readLine();
			}
			FileIO.closeReader();
		}
		catch (Exception e)
		{
			FileIO.logError();
			e.printStackTrace();
		}
		return spells;
	}
	
	private Spell readSpellDefinition(String name) throws IOException
	{
		FileParser.moveToDataStart();
		Spell newSpell = new Spell();
		newSpell.load(name);
		return newSpell;
	}
	

    private void debugLog(String logInfo)
    {
        Log.d(this.getClass().getSimpleName(), logInfo);
    }
    
    /**
     * Returns every spell whose required level is at or below the given level, in file order. The
     * Spell objects are the factory's own, not copies.
     */
    public List<Spell> getSpellsAtLevel(int level)
    {
    	List<Spell> validSpells = new ArrayList<Spell>();
    	for (Spell s: this.spellList)
    	{
    		if (level >= s.getLevel())
    		{
    			validSpells.add(s);
    			debugLog("Spell: " + s.getName() + " can be cast at level " + level);
    		}
    	}
    	return validSpells;
    }
    
    /**
     * Matches names exactly and case-sensitively. The result follows file order, not the order of
     * ids, and a name repeated in ids adds the same spell again.
     */
    public List<Spell> getSpellsFromIdNames(List<String> ids)
    {
    	List<Spell> spells = new ArrayList<Spell>();
    	
    	for (Spell s: this.spellList)
    	{
    		for (String id: ids)
    		{
	    		if (s.getName().equals(id))
	    		{
	    			spells.add(s);
	    			debugLog("ADDED: " + s.getName() + " to a monster");
	    		}
    		}
    	}
    	
    	return spells;
    }
	
}
