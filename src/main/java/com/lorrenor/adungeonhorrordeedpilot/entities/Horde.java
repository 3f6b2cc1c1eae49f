/*
 * Holds the monsters of one encounter and answers combat questions by scanning them in list order.
 * distributeMonstersForCombat places them on the grid, and the position lookups then count only
 * living monsters.
 */
package com.lorrenor.adungeonhorrordeedpilot.entities;

import com.lorrenor.adungeonhorrordeedpilot.utilities.Dice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Horde
{
	
	private List<Monster> monsters = new ArrayList<Monster>();
	
	public void addMonster(Monster monster)
	{  
		getMonsters().add(monster);
	}
	
	public void sortByAgility()
	{
		// Sorting ascending and then reversing gives descending agility, so agilities 3, 7, 5
		// become 7, 5, 3.
		Collections.sort(monsters, new agilityComparator());
		Collections.reverse(monsters);
	}
	  

	/**
	 * Returns the live list, so changes a caller makes affect the horde.
	 */
	public List<Monster> getMonsters()
	{
		return monsters;
	} 

	/**
	 * A horde with no monsters also counts as destroyed.
	 */
	public boolean isDestroyed()
	{
		boolean destroyed = true;
		for(Monster monster : monsters)
		{
			if(monster.isAlive())
			{ 
				destroyed = false;
				break;
			}
		}
		return destroyed;
	}
	
	public boolean isAMonsterAt(int x, int y)
	{
		boolean found= false;
		for(Monster m : monsters)
		{
			// Dead monsters do not occupy a square.
			if(m.isAlive() && x == m.getCombatXPosition() &&  y == m.getCombatYPosition())
			{
				found = true;
				break;
			}
		} 
		return found;
	}

	public Monster getMonsterAt(int x, int y)
	{
		Monster gottenMonster = null;
		for(Monster m : monsters)
		{
			if(m.isAlive() && x == m.getCombatXPosition() &&  y == m.getCombatYPosition())
			{
				gottenMonster = m;
				break;
			}
		}
		return gottenMonster;
	}
	
	/**
	 * Rolls random squares until it finds a free one for each monster. A square counts as taken if
	 * any living monster's current coordinates match it, including monsters still waiting their
	 * turn, so there must be at least as many usable squares as monsters.
	 */
	public void distributeMonstersForCombat(Dice dice, int minX, int maxX, int minY, int maxY)
	{
		int x,y;
		boolean notPlaced = true;
		for(Monster m : monsters)
		{
			notPlaced = true;
			while(notPlaced)
			{
				x = dice.rollSpecificRange(minX, maxX);
				y = dice.rollSpecificRange(minY, maxY);
				if(!isAMonsterAt(x,y))
				{
					m.setCombatXPosition(x);
					m.setCombatYPosition(y);
					notPlaced = false;
				}
			}
		}
	}

	
	private class agilityComparator implements Comparator<Monster>
	{   
	    @Override
	    public int compare(Monster lhs, Monster rhs)
	    {
	        return lhs.getAgility() < rhs.getAgility() ? -1 : (lhs.getAgility() > rhs.getAgility()) ? 1 : 0;
	    }
	}


	/**
	 * Dead and living monsters both add to the reward.
	 */
	public int getExperienceReward()
	{
		int reward = 0;
		for(Monster m : monsters)
		{
			reward += m.getExperienceReward();
		}
		return reward;
	}


	public boolean isAnimatingForCombat()
	{
		boolean isAnimating = false;
		for(Monster m : monsters)
		{
			if(m.isAnimatingForCombat())
			{
				isAnimating = true;
				break;
			}
		}
		return isAnimating;
	}


	public boolean monsterIsClose(PlayerCharacter playerCharacter)
	{
		boolean monsterIsClose = false;
		for(Monster monster : getMonsters())
		{
			// Only living monsters count, and the nearness test is left to the player character.
			if(monster.isAlive() && playerCharacter.monsterIsClose(monster))
			{
				monsterIsClose = true;
				break;
			}
		}
		return monsterIsClose;
	} 
	
}
