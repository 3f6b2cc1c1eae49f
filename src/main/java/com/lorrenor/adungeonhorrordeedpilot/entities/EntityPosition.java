/*
 * Mutable x and y coordinates in tiles, set together at construction and changeable one at a time.
 */
package com.lorrenor.adungeonhorrordeedpilot.entities;

public class EntityPosition
{
	private int xTilePosition;
	private int yTilePosition;

	public EntityPosition(int x, int y)
	{
		xTilePosition = x;
		yTilePosition = y;
	}

	public int getXTilePosition()
	{
		return xTilePosition;
	}

	public void setXTilePosition(int xTilePosition)
	{
		this.xTilePosition = xTilePosition;
	}

	public int getYTilePosition()
	{
		return yTilePosition;
	}

	public void setYTilePosition(int yTilePosition)
	{
		this.yTilePosition = yTilePosition;
	}

}
