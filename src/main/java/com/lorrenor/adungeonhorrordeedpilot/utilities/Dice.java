/*
 * Rolls dice with a settable number of faces using a per-instance java.util.Random. roll and
 * rollTimes both go through rollSpecificRange, so every value is drawn uniformly from an inclusive
 * range.
 */
package com.lorrenor.adungeonhorrordeedpilot.utilities;

import java.util.Random;

public class Dice {
	public static int MAX_D6 = 6;
	public static int HALF_D6 = 3;
	
	private static int DEFAULT_SIDES = 6;
	
	private int iSides = DEFAULT_SIDES;
	private Random randomizer;
	
	public Dice()
	{
		this.iSides = DEFAULT_SIDES;
		this.randomizer = new Random();
	}
	
	public Dice(int iNumberIfSides)
	{
		this.iSides = iNumberIfSides;
		this.randomizer = new Random();		
	}
	
	public int roll()
	{
		return rollSpecificRange(1, this.iSides);
	}
	
	public int rollTimes(int times)
	{
		int result = 0;
		for(int i = 0; i < times; i++)
		{
			result += this.roll();
		}
		return result;
	}
	
	public int rollSpecificRange(int min, int max)
	{
		// nextInt's bound is exclusive, so the +1 makes max reachable: min 1, max 6 gives
		// nextInt(6) in 0..5, shifted to 1..6. A max below min makes the bound non-positive, and
		// nextInt then throws.
		return randomizer.nextInt(max - min + 1) + min;
	}
	
	public void setNumberOfSides(int _iSides)
	{
		this.iSides = _iSides;
	}
	
	public int getNumberOfSides()
	{
		return this.iSides;
	}
}
