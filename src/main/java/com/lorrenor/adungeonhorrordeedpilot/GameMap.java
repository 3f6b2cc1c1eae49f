/*
 * GameMap loads one named map from a line-based definition file through FileIO and FileParser:
 * tile indices, portals, encounters, monster matrices and the party's start tile. prepareforView
 * then turns the tile indices into bitmaps, pixel rectangles and a passability table. At run time
 * updatePhysics adds up frame time to spawn roaming monsters inside the monster matrix under the
 * party, step them toward or away from the party, wander mobile encounters and recompute
 * visibility. draw paints the window of tiles around the party, then encounters, monsters, the
 * party icon and a way sign. The calls have to come in order: setParty before readMap if a start
 * position is defined; readMap before prepareforView and setViewPortSize; setMonsterFactory before
 * any spawning; setWaySignScroll before draw. The synchronize methods copy quest progress into the
 * blocked and disabled flags that the queries and spawning read.
 */
package com.lorrenor.adungeonhorrordeedpilot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceView;

import com.lorrenor.adungeonhorrordeedpilot.entities.Encounter;
import com.lorrenor.adungeonhorrordeedpilot.entities.EntityPalette;
import com.lorrenor.adungeonhorrordeedpilot.entities.EntityPosition;
import com.lorrenor.adungeonhorrordeedpilot.entities.EntityType;
import com.lorrenor.adungeonhorrordeedpilot.entities.Horde;
import com.lorrenor.adungeonhorrordeedpilot.entities.Item;
import com.lorrenor.adungeonhorrordeedpilot.entities.Monster;
import com.lorrenor.adungeonhorrordeedpilot.entities.MonsterFactory;
import com.lorrenor.adungeonhorrordeedpilot.entities.MonsterMatrix;
import com.lorrenor.adungeonhorrordeedpilot.entities.Party;
import com.lorrenor.adungeonhorrordeedpilot.utilities.Dice;
import com.lorrenor.adungeonhorrordeedpilot.utilities.FileIO;
import com.lorrenor.adungeonhorrordeedpilot.utilities.FileParser;
import com.lorrenor.adungeonhorrordeedpilot.utilities.SoundPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GameMap
{
	// --- Constants ---
	private static int MONSTER_SUM_RANGE = 4;
	/**
	 * The squared distance is compared with this value, so monsters are visible out to a
	 * straight-line radius of 4 tiles, the same reach as MONSTER_SUM_RANGE.
	 */
	private static int SQUARED_MONSTER_RANGE = 16;
	/**
	 * Both intervals are in the units of the frameTime passed to updatePhysics, and the timer must
	 * strictly exceed them before the action runs.
	 */
	private static long MONSTER_EVENT_INTERVAL = 5000;
	private static long MOVE_ROAMERS_INTERVAL = 1000;
	/**
	 * Total number of rejected companion picks allowed across one whole createHorde call, not a
	 * count per slot.
	 */
	private static int NUMBER_OF_TRIALS_TO_ADD_MONSTERS = 10;
	
	// --- Instance Data ---
	private String title = "";
	/**
	 * Read from the area tile key of the map definition and otherwise only exposed through the
	 * getter and setter.
	 */
	private int areaTileIndex = 0;
	public int widthInTiles;
	public int heightInTiles;
	private int numberOfTiles;
	/**
	 * Palette indices stored row-major: the cell (x, y) is at x + y*widthInTiles. The array is
	 * reallocated whenever a dimensions line is read.
	 */
	private int[] tileMap;
	private TilePalette localPalette = null;
	/**
	 * Built by prepareforView with one bitmap per cell, looked up through the palette from
	 * tileMap.
	 */
	private Bitmap tiles[];
	private boolean isTilePassable[];
	private int tilePixelWidth = 0;
	/**
	 * Pixel rectangle of each cell in full-map coordinates; drawing adds xOffset/yOffset to shift
	 * it into the visible window.
	 */
	private Rect tileRects[];
	private int viewPortWidth;
	private int viewPortHeight;
	private Rect viewPortRect = new Rect();
	/**
	 * Clamping thresholds in tiles, set by setViewPortSize and read by getTileViewPort.
	 */
	private int viewXStart;
	private int viewXEnd;
	private int viewYStart;
	private int viewYEnd;
	/**
	 * Pixel shift recomputed by each getTileViewPort call; every draw position depends on it, so
	 * the viewport must be computed before drawing.
	 */
	private int xOffset;
	private int yOffset;
	/**
	 * Screen margin of half a tile on each axis, set in the constructor and added into the
	 * offsets.
	 */
	int drawX;
	int drawY;
	private SurfaceView view = null;
	private List<Portal> portals = new ArrayList<Portal>();
	private List<Encounter> encounters = new ArrayList<Encounter>();
	private Dice dice = new Dice();
	private List<MonsterMatrix> monsterMatrices = new ArrayList<MonsterMatrix>();
	/**
	 * The monster event most recently taken from a matrix by checkForRoamingMonsters. It is
	 * reported by getMonsterEvent and may be stale between checks.
	 */
	private String monsterEvent = MonsterMatrix.NONE_MONSTER;
	/**
	 * Accumulators for updatePhysics. Each one is reset to zero when its interval fires.
	 */
	private long monsterEventTiming = 0;
	private long moveRoamerTiming = 0;
	private List<Monster> roamingMonsters = new ArrayList<Monster>();
	/**
	 * Tile offsets relative to the party where a spawned monster may appear, built once in the
	 * constructor.
	 */
	private List<EntityPosition> monsterEntryPoints = new ArrayList<EntityPosition>();
	private MonsterFactory monsterFactory;
	/**
	 * Must be set before drawing, movement or start-position reading. draw locks on this object,
	 * so a null party makes draw throw.
	 */
	private Party party; 
	Scroll waySignScroll;
	
	// --- Constructor ---
	public GameMap(SurfaceView view)
	{
		this.view = view;
		this.monsterEventTiming = 0;
		localPalette = TilePalette.getInstance();	
		// Half a tile of margin, for example 16 pixels when MainView reports tiles 32 pixels wide.
		drawX = drawY = MainView.getTileWidth()/2;
		// The entry offsets depend only on MONSTER_SUM_RANGE, not on the map, so they are built
		// once here and reused for every map read later.
		createMonsterEntryPoints();
	}

	// ------------------------------------------------------
	// --- Create Map ---------------------------------------
	// ------------------------------------------------------
	// --- Open a reader to the map definitions, falling back to the bundled resource ---
	private void openMapReader() throws FileNotFoundException
	{
		// The file-system path is the external storage root joined with a fixed directory name.
		File sdCard = Environment.getExternalStorageDirectory();
		String dataPath = sdCard.getAbsolutePath() + "/" + "ADHD" + "FakeMaps";
		try
		{
			// Any exception here, not only a missing file, makes the code fall back to the raw
			// resource bundled with the app. The reader is closed first and then reopened on that
			// resource.
			FileIO.openReaderToFileSystem(dataPath);
		}
		catch(Exception e)
		{
			FileIO.closeReader();
			FileIO.openReaderToResource(view.getResources(), R.raw.worldmaps);
		}
	}
	
	// --- Read the map definition ---
	public void readMap(String mapTitle, List<String> solvedPlots, List<Encounter> solvedQuests)
	{
		// Scans every line for a map key whose data equals mapTitle exactly and case-sensitively.
		// If no line matches, title, portals and encounters keep their earlier values.
		try
		{
			openMapReader();		
			String lineFromFile;
			while ((lineFromFile = FileIO.readLine()) != null)
			{
				if (FileParser.lineContainsKey(lineFromFile, FileParser.getMapKey()) == true)
				{
					String potentialMapTitle = FileParser.getLineData(lineFromFile);
					if (mapTitle.compareTo(potentialMapTitle) == 0)
					{	
						title = potentialMapTitle;
						// Portals and encounters are cleared only once the right map is found, so
						// a failed lookup leaves the current map's lists in place.
						portals.clear();
						encounters.clear();
						readMapData(solvedPlots, solvedQuests);
						return;  // We have found the map definition and loaded its data.
					}
				}
			}
		}
		catch (IOException e)
		{
			// I/O failures are printed and swallowed. A NumberFormatException from the parsing
			// below is not caught here and reaches the caller.
			e.printStackTrace();
		}
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public int getWidthInTiles()
	{
		return widthInTiles;
	}
	
	public int getHeightInTiles()
	{
		return heightInTiles;
	} 
		
	// --------------------------------------------------------
	// --- Data reading and interpretation methods ------------
	// --------------------------------------------------------
	private void readMapData(List<String> solvedPlots, List<Encounter> solvedQuests) throws IOException
	{
		// Dispatches each line to a section reader until the end-section marker of the map. Each
		// section reader consumes its own lines, up to its own end marker, before control comes
		// back here.
		try
		{
			FileParser.moveToDataStart();
			String line;
			while ((line = FileIO.readLine()) != null)
			{
				if (FileParser.lineIsEndSection(line) == true)
				{
					return;
				}
				else if (FileParser.lineContainsKey(line, FileParser.getAreaTileKey()) == true)
				{
					// Integer.parseInt throws NumberFormatException on non-numeric data, and
					// nothing in this class catches it.
					areaTileIndex = Integer.parseInt(FileParser.getLineData(line));
					continue;
				}
				else if (FileParser.lineIsTileDataStart(line) == true)
				{
					readTileData();
					continue;
				}
				else if (FileParser.lineIsPortalDataStart(line) == true)
				{
					readPortalData();
					continue;
				}
				else if (FileParser.lineContainsKey(line, FileParser.getMonsterMatrixKey()) == true)
				{
					int monsterMatrixIndex = Integer.parseInt(FileParser.getLineData(line));
					readMonsterMatrixData(monsterMatrixIndex);
					continue;
				}
				else if (FileParser.lineContainsKey(line, FileParser.getEncounterKey()) == true)
				{
					readEncounterData(line, solvedPlots, solvedQuests);
					continue;
				}
				else if (FileParser.lineContainsKey(line, FileParser.getPlayerStartKey()) == true)
				{
					// This is the last branch, so it needs no continue like the others.
					readPlayerStartPosition();
				}
			}	
		}
		catch (IOException e)
		{
			throw e;
		}	
	}

	// Player Start Data Reading -----------------------------
	private void readPlayerStartPosition() throws IOException
	{
		// Sets the party position in place. If the party has not been set yet, this throws.
		try
		{
			String line;
			FileParser.moveToDataStart();
			while ((line = FileIO.readLine()) != null)
			{
				if (FileParser.lineIsEndSection(line) == true)
				{
					return;
				}
				else if (FileParser.lineContainsKey(line, FileParser.getOriginKey()) == true)
				{
					// Only an origin line with exactly two values, x then y, is applied. Any other
					// shape is ignored and the party keeps its position.
					String[] dataArray = FileParser.getLineDataArray(line);
					if ((dataArray != null) && (dataArray.length == 2))
					{
						party.setXPosition(Integer.valueOf(dataArray[0]));
						party.setYPosition(Integer.valueOf(dataArray[1]));
					}
				}
			}
		}
		catch (IOException e)
		{
			throw e;
		}	
	}
	
	// Tile Data Reading -------------------------------------
	private void readTileData() throws IOException
	{
		try
		{
			String line;
			// The counter carries over from one data line to the next, so a row can be split over
			// several lines or several rows put on one line.
			int tileCounter = 0;
			FileParser.moveToDataStart();
			while ((line = FileIO.readLine()) != null)
			{
				if (FileParser.lineIsData(line) == true)
				{
					// A data line is a label, a colon, then comma-separated indices. Only the part
					// after the first colon is used.
					String[] dataStringArray = line.split(":");
					String[] tileStringArray = dataStringArray[1].split(",");
					for (int index = 0; index<tileStringArray.length; index++)
					{
						// Values beyond width*height are dropped. If no dimensions line has come
						// yet, numberOfTiles is still 0 (on a first read) and every value is
						// dropped.
						if (tileCounter >= numberOfTiles)
						{
							break;
						}
						tileMap[tileCounter++] = Integer.parseInt(tileStringArray[index].trim());
					}
				}
				else if (FileParser.lineIsDimensions(line) == true)
				{
					String[] dataStringArray = line.split(":");
					String[] dimensionPartsStringArray = dataStringArray[1].split(",");
					widthInTiles = Integer.parseInt(dimensionPartsStringArray[0].trim());
					heightInTiles = Integer.parseInt(dimensionPartsStringArray[1].trim());
					// Example: dimensions "3, 2" give 6 cells. The data lines "1,2,3" and "4,5,6"
					// then fill indices 0 to 5, and row 1 starts at index 3. Cells without a value
					// stay 0.
					numberOfTiles = widthInTiles * heightInTiles;
					// Allocate and initialize the tile map array
					tileMap = new int[numberOfTiles];
				}
				else if (FileParser.lineIsEndSection(line) == true)
				{
					return;
				}
			}
		}
		catch (IOException e)
		{
			throw e;
		}	
	}
	
	// Read Portal Data  --------------------------
	private void readPortalData() throws IOException
	{
		try
		{
			Portal newPortal = new Portal();
			newPortal.readDefinition();
			portals.add(newPortal);	
		}
		catch (IOException e)
		{
			throw e;
		}		
	}

	// Read Encounter Data  --------------------------
	private void readEncounterData(String line, List<String> solvedPlots, List<Encounter> solvedQuests) throws IOException
	{  	
		try
		{ 
			debugLog("---------------------------------------------------------------");
			debugLog("Line: " + line);
			Encounter newEncounter = new Encounter();
			newEncounter.readDefinition(FileParser.getLineData(line));
			debugLog("READING ENCOUNTER: " + newEncounter.getTitle() + ", " + newEncounter.getEntityType());
			
			// It won't be added to the list of encounters if it's a solved plot that isn't a quest.
			if ((solvedPlots.contains(newEncounter.getTitle()) == true) && (newEncounter.getEntityType() != EntityType.QUEST))
			{
				debugLog("IGNORED");
			}
			else
			{
				if (newEncounter.getEntityType() == EntityType.QUEST)
				{
					// Solved state is decided by title alone, with the same test as encounterIsIn.
					newEncounter.setSolved(encounterIsIn(solvedQuests, newEncounter));
					debugLog((newEncounter.isSolved()) ? "SOLVED" : "NOT SOLVED");
				}
				encounters.add(newEncounter);
				debugLog("ADDED");
			}
			debugLog("---------------------------------------------------------------");
		}
		catch (IOException e)
		{
			throw e;
		}
	}
	
	boolean encounterIsIn(List<Encounter> encounters, Encounter encounter)
	{
		// Matches on title only, so any two encounters with the same title count as the same one.
		for (Encounter testEncounter : encounters)
		{
			if (encounter.getTitle().equals(testEncounter.getTitle()) == true)
			{
				return true;
			}
		}
		return false;
	}
	
	private void debugLog(String message)
	{
		Log.d(this.getClass().getSimpleName(), message);
	}
	
	// Read Monster Matrix Data  --------------------------
	private void readMonsterMatrixData(int matrixId) throws IOException
	{
		try 
		{
			MonsterMatrix newMonsterMatrix = new MonsterMatrix();
			newMonsterMatrix.readDefinition(matrixId);
			monsterMatrices.add(newMonsterMatrix);	
		}
		catch (IOException e)
		{
			throw e;
		}		
	}
		
	// --- Property Query Methods ----------------------------------------
	public boolean isPortal(int xPosition, int yPosition)
	{
		for (Portal p : portals)
		{
			// Stops at the first portal whose origin is this tile.
			if ((xPosition == p.originX) && (yPosition == p.originY))
			{
				return true;
			}
		}
		return false;
	}
	
	public boolean isQuest(int xPosition, int yPosition)
	{
		for (Encounter e : encounters)
		{
			if ((xPosition == e.getOriginX()) && (yPosition == e.getOriginY()) && (e.getEntityType() == EntityType.QUEST))
			{
				// A quest at the tile counts if it is not disabled by the solved-quest rules, or
				// if it was marked solved when it was read.
				if ((e.isDisabledBySolvedQuest() == false) || (e.isSolved() == true))
				{
					return true;
				} 
			}
		}
		return false;
	}
	
	public boolean isGossip(int xPosition, int yPosition)
	{
		for (Encounter e : encounters)
		{
			if ((xPosition == e.getOriginX()) && (yPosition == e.getOriginY()) && (e.isGossip() == true))
			{
				return true;
			}
		}
		return false;
	}
	
	// --- Return property index ----------------------------------------
	public Portal getPortal(int xPosition, int yPosition)
	{
		Portal exit = null;
		// The loop does not stop early, so when several portals share a tile the last one listed
		// is returned. Null means no portal.
		for (Portal p : portals)
		{
			if ((xPosition == p.originX) && (yPosition == p.originY))
			{
				exit = p;
			}
		}
		return exit;
	}
	
	public Encounter getEncounter(int xPosition, int yPosition)
	{
		Encounter encounter = null;
		// The last match wins, so a stash added later by addDitchedStash hides an earlier
		// encounter on the same tile.
		for (Encounter e : encounters)
		{
			if ((xPosition == e.getOriginX()) && (yPosition == e.getOriginY()))
			{
				encounter = e;
			}
		}
		return encounter;
	}
	
	// --- Public utility methods -------------------------------
	public boolean tileIsPassable(int xPosition, int yPosition)
	{
		// Out-of-bounds coordinates count as impassable, so the map edges work as walls for every
		// movement check. This needs prepareforView to have built isTilePassable.
		if ((xPosition<0) || (yPosition<0) || (xPosition>=widthInTiles) || (yPosition>=heightInTiles))
		{
			return false;
		}
		int tileIndex = xPosition + (yPosition*widthInTiles);
		return isTilePassable[tileIndex];
	}
	
	// -------------------------------------------------------
	// --- View Preparation ----------------------------------
	// -------------------------------------------------------
	public void prepareforView(int parentViewTileWidth)
	{
		// All three builders read tileMap and numberOfTiles, so a map must have been read first.
		// Calling this again rebuilds everything at the new tile width.
		tilePixelWidth = parentViewTileWidth;
		createTiles();	
		createTileRects();
		createPassableArray();
	}
	
	private void createTileRects()
	{
		tileRects = new Rect[numberOfTiles];
		int tileCount = 0;
		for (int yIndex=0; yIndex<heightInTiles; yIndex++)
		{
			for (int xIndex=0; xIndex<widthInTiles; xIndex++)
			{
				tileRects[tileCount] = new Rect();
				tileRects[tileCount].top = yIndex*tilePixelWidth;
				tileRects[tileCount].bottom = tileRects[tileCount].top + tilePixelWidth;
				tileRects[tileCount].left = xIndex*tilePixelWidth;
				// The index expression runs before the right-hand side, so tileCount-1 names the
				// same rectangle. Example: with 32-pixel tiles, cell (2,1) gets left 64, top 32,
				// right 96 and bottom 64.
				tileRects[tileCount++].right = tileRects[tileCount-1].left + tilePixelWidth;
			}
		}
	}
	
	private void createPassableArray()
	{
		isTilePassable = new boolean[numberOfTiles];
		for (int index=0; index<numberOfTiles; index++)
		{
			isTilePassable[index] = localPalette.isTilePassable(tileMap[index]);
		}
	}
	
	private void createTiles()
	{
		tiles = new Bitmap[numberOfTiles];
		for (int index=0; index<numberOfTiles; index++)
		{
			tiles[index] = localPalette.getTile(tileMap[index]);
		}
	}
	
	// -------------------------------------------------------
	// --- Display Support ---------------------------------------
	// -------------------------------------------------------
	public void draw(Canvas canvas)
	{
		// The party's monitor is held for the whole frame, so other code that synchronizes on the
		// same party object cannot run in the middle of a frame.
		synchronized(party)
		{
			drawWorld(canvas);
			drawWaySigns(canvas);
		}
	}
	
	private void drawWorld(Canvas canvas)
	{
		// This call must come first because it sets xOffset/yOffset, which every bitmap position
		// below uses.
		Rect mapViewPort = getTileViewPort(party.getXPosition(), party.getYPosition());
		drawMapView(canvas, mapViewPort);
		Bitmap trackerSprite = party.getIcon();
		// The party icon is drawn after the map, so it appears on top of tiles, encounters and
		// monsters.
		canvas.drawBitmap(trackerSprite, (party.getXPosition()*tilePixelWidth)+xOffset, (party.getYPosition()*tilePixelWidth)+yOffset, null);
	}
		
	// Draw the appropriate rectangle into the map view ------------
	private void drawMapView(Canvas canvas, Rect viewPort)
	{
		// Draw the tiles
		for (int viewIndexY=viewPort.top; viewIndexY<viewPort.bottom; viewIndexY++)
		{
			// The viewport is in tiles, with right and bottom exclusive. Multiplying the row once
			// here gives each cell's index in the row-major arrays.
			int viewIndexYproduct = viewIndexY*widthInTiles;
			for (int viewIndexX=viewPort.left; viewIndexX<viewPort.right; viewIndexX++)
			{
				int viewArrayIndex = viewIndexX + viewIndexYproduct;
				canvas.drawBitmap(tiles[viewArrayIndex], tileRects[viewArrayIndex].left + xOffset, tileRects[viewArrayIndex].top + yOffset, null);
			}
		}
		
		// Draw the encounters
		for (Encounter encounter : encounters)
		{
			// Encounters are drawn after tiles and monsters after encounters, so later layers
			// cover earlier ones on a shared tile.
			if (encounter.isRelevant() && encounter.isInViewPort(viewPort) == true)
			{
				canvas.drawBitmap(encounter.getIcon(), (encounter.getOriginX()*tilePixelWidth)+xOffset, (encounter.getOriginY()*tilePixelWidth)+yOffset, null);
			}
		}
		
		// Draw the roaming monsters
		for (Monster roamingMonster: roamingMonsters)
		{
			if (roamingMonster.isVisible() && (roamingMonster.isInViewPort(viewPort) == true))
			{
			canvas.drawBitmap(roamingMonster.getIcon(), roamingMonster.getXPosition()*tilePixelWidth+xOffset, roamingMonster.getYPosition()*tilePixelWidth+yOffset, null);
			}
		}
	}

	// Draw the way signs when the tracker is on a portal or an encounter that has a way sign 
	private void drawWaySigns(Canvas canvas)
	{
		// A portal under the party takes priority. Otherwise only shop and temple encounters show
		// a sign, with their own icon. waySignScroll must have been set.
		Portal portal = getPortal(party.getXPosition(), party.getYPosition());
		if (portal != null)
		{
			waySignScroll.drawScroll(canvas, portal.targetMap, Scroll.ScrollType.WAY_SIGN, null);
		}
		else
		{
			Encounter encounter = getEncounter(party.getXPosition(), party.getYPosition());
			if (encounter != null)
			{
				if ((encounter.getEntityType() == EntityType.SHOP) || (encounter.getEntityType() == EntityType.TEMPLE))
				{
					waySignScroll.drawScroll(canvas, encounter.getTitle(), Scroll.ScrollType.WAY_SIGN, encounter.getIcon());
				}
			}
		}		
	}
	
	// --- View port management methods --------------------------------------------------------------
	// -- Set the size of the view port ---
	public void setViewPortSize(int width, int height)
	{
		this.viewPortWidth = width;
		this.viewPortHeight = height;
		// Example: a map 20 tiles wide and a 9-tile viewport give viewXStart 4 and viewXEnd 15.
		// The map dimensions must already be read.
		viewXStart = viewPortWidth/2;
		viewXEnd = widthInTiles - viewXStart - 1;
		viewYStart = viewPortHeight/2;
		viewYEnd = heightInTiles - viewYStart - 1;
	}
		
	// -- Get rectangle that defines current view port ---
	public Rect getTileViewPort(int playerX, int playerY)
	{
		// The window only scrolls when the map is wider than the viewport; otherwise the whole
		// width is shown from column 0.
		if (viewPortWidth < widthInTiles)
		{
			// With width 20, viewport 9 and viewXStart 4: a player at x=2 gives left 0, x=10 gives
			// left 6, and x=17 (at or past viewXEnd 15) gives left 11. The right edge is then left
			// + 9, so the window never runs past the map.
			if (playerX <= viewXStart)
			{
				viewPortRect.left = 0;
			}
			else if (playerX >= viewXEnd)
			{
				viewPortRect.left = widthInTiles - viewPortWidth;
			}
			else
			{
				viewPortRect.left = playerX - viewXStart;
			}
			viewPortRect.right = viewPortRect.left + viewPortWidth;
		}
		else
		{
			viewPortRect.left = 0;
			viewPortRect.right = widthInTiles;
		}
		
		// The vertical axis follows the same clamping rules as the horizontal one.
		if (viewPortHeight < heightInTiles)
		{
			if (playerY <= viewYStart)
			{
				viewPortRect.top = 0;
			}
			else if (playerY >= viewYEnd)
			{
				viewPortRect.top = heightInTiles - viewPortHeight;
			}
			else
			{
				viewPortRect.top = playerY - viewYStart;
			}
			viewPortRect.bottom = viewPortRect.top + viewPortHeight;
		}
		else
		{
			viewPortRect.top = 0;
			viewPortRect.bottom = heightInTiles;
		}		
		
		// Compute the view port offset (in pixels)
		this.xOffset = -(viewPortRect.left*tilePixelWidth) + drawX;
		this.yOffset = -(viewPortRect.top*tilePixelWidth) + drawY;
		
		// The same Rect instance is returned on every call, so a caller holding it sees it change
		// on the next call.
		return viewPortRect;
	}

	public void setWaySignScroll(Scroll scroll)
	{
		this.waySignScroll = scroll;	
	}
	
	// --- Find the monster matrix object the player is currently on, if its on one ----------------------------
	private MonsterMatrix getCurrentMonsterMatrix()
	{
		MonsterMatrix monsterMatrix = null;
		// Returns the first matrix, in reading order, that is neither blocked nor disabled and
		// contains the party's tile. Overlapping matrices later in the list are ignored.
		for (MonsterMatrix matrixCandidate : monsterMatrices)
		{
			if (!matrixCandidate.isBlockedByDormantQuest() && !matrixCandidate.isDisabledByUnSolvedQuest())
			{
				if (matrixCandidate.isInTheMatrix(party.getXPosition(), party.getYPosition()) == true)
				{
					monsterMatrix = matrixCandidate;
					break;
				}
			}
		}
		return monsterMatrix;
	}

	// --- Check for the appearance of a roaming monster ------------------------
	public void checkForRoamingMonsters()
	{		
		MonsterMatrix currentMonsterMatrix = getCurrentMonsterMatrix();
		
		if (currentMonsterMatrix != null)
		{
			// The event is fetched once per check; an empty string or NONE_MONSTER means nothing
			// appears this time.
			monsterEvent = currentMonsterMatrix.getMonsterEvent();
			if ((monsterEvent.length() > 0) && (monsterEvent.equals(MonsterMatrix.NONE_MONSTER) == false))
			{
				int matrixRoamerCount = 0;
				// Only roamers standing inside this matrix count toward its limit; roamers
				// elsewhere on the map do not.
				for (Monster monster : roamingMonsters)
				{
					if (currentMonsterMatrix.isInTheMatrix(monster.getXPosition(), monster.getYPosition()) == true)
					{
						matrixRoamerCount++;
					}
				}
				
				if (matrixRoamerCount < currentMonsterMatrix.getRoamerLimit())
				{
					// The monster is added only if addRoamingMonster finds a free tile; the sound
					// is played either way.
					addRoamingMonster(monsterEvent, currentMonsterMatrix);
					SoundPlayer.getInstance().playMonsterSound(monsterEvent);
				}
			}
		}	
	}
	
	// --- Creates a horde if the monster matrix allows. Otherwise the horde holds only the given monster ------------
	public Horde createHorde(String entityName)
	{
		MonsterMatrix currentMonsterMatrix = getCurrentMonsterMatrix();
		Horde newHorde = new Horde();
		
		// For starters, add the given entity to the new horde
		Monster monster = monsterFactory.createMonster(entityName);
		// The lead monster's experience reward is the ceiling for every companion, and the
		// matrix's minimum reward decides whether companions are added at all.
		int xpReward = monster.getExperienceReward();
		newHorde.addMonster(monster);
		
		if (currentMonsterMatrix != null)
		{
			if (xpReward >= currentMonsterMatrix.getMinReward())
			{
				// Determine the size of the new group using the matrix's retinue limit.
				int retinueSize = dice.rollSpecificRange(1, currentMonsterMatrix.getRetinueLimit());
	
				int trialNumber = 0;
				for (int count=0; count<(retinueSize-1); count++)
				{
					// Add selected monsters
					String content = MonsterMatrix.NONE_MONSTER;
					// Draws from the matrix again until it returns something other than
					// NONE_MONSTER.
					while (content.equals(MonsterMatrix.NONE_MONSTER) == true)
					{
						content = currentMonsterMatrix.getMonsterEvent();
					}
					
					int monsterXPReward = MonsterFactory.getInstance().getExperienceReward(content);
					
					if (monsterXPReward <= xpReward)
					{
						monster = monsterFactory.createMonster(content);
						newHorde.addMonster(monster);
					}
					else
					{
						// Prevent infinite loop
						trialNumber++;
						// Decrementing count retries the same slot. Because trialNumber is never
						// reset, the horde stops growing after 10 rejections in total, even if
						// some slots are still unfilled.
						count--;
						if (trialNumber == NUMBER_OF_TRIALS_TO_ADD_MONSTERS)
						{
							break;
						}
					}
				}
				
				newHorde.sortByAgility();
			}
		}
		return newHorde;
	}
	
	// -------------------------------------------------------
	// --- Motion Support ------------------------------------
	// -------------------------------------------------------
	public void updatePhysics(long frameTime)
	{
		// Example: with frames of 16 and an interval of 1000, the action fires on the 63rd frame
		// (1008 > 1000). The 8 units over the interval are lost when the timer resets.
		monsterEventTiming += frameTime;
		moveRoamerTiming += frameTime;
		
		// --- Check for the appearance of a roaming monster ------------------------
		if (monsterEventTiming > MONSTER_EVENT_INTERVAL)
		{
			checkForRoamingMonsters();
			monsterEventTiming = 0;
		}
		
		// Move all the roaming monsters
		if (moveRoamerTiming > MOVE_ROAMERS_INTERVAL)
		{
			moveRoamingMonsters();
			moveEncounters();
			moveRoamerTiming = 0;
		}
		
		// Update which encounters and roaming monsters are visible to the player
		updateMonsterVisibility();
	}
	
	/**
	 * Ids 1 to 4 let a die roll in that range pick a direction; any other id throws
	 * IllegalArgumentException.
	 */
	private enum MoveDirection
	{
		UP(1),DOWN(2),LEFT(3),RIGHT(4);

		private int id;
		
		private MoveDirection(int id)
		{
			this.id = id;
		}
		
		public int getId()
		{
			return id;
		}
		
		public static MoveDirection getFromId(Integer anId)
		{
			for (MoveDirection type : values())
			{
				if (type.getId() == anId)
				{
					return type;
				}
			}

			throw new IllegalArgumentException("Invalid Item Id: " + anId);
		}
	}
	
	// -------------------------------------------------------
	// --- Move the mobile encounters one tile in a random direction
	// -------------------------------------------------------
	private void moveEncounters()
	{
		for (Encounter encounter : encounters)
		{
			if (encounter.isMobile())
			{
				moveEncounter(encounter);
			}
		}
	}
	
	private void moveEncounter(Encounter encounter)
	{
		// One direction is rolled per tick, and y decreases going up. If that tile is blocked, the
		// encounter stays where it is this tick rather than trying another direction.
		MoveDirection direction = MoveDirection.getFromId(dice.rollSpecificRange(1, MoveDirection.values().length));
		int xModifier = 0; 
		int yModifier = 0;
		switch (direction)
		{
			case UP: 
				yModifier--;
				break;
			case DOWN: 
				yModifier++;
				break;
			case LEFT: 
				xModifier--;
				break;
			case RIGHT: 
				xModifier++;
				break;
		}
		
		// The encounter's own tile is not the target, so its own entry in the encounter list never
		// blocks the move.
		if (tileCanBeMovedTo(encounter.getOriginX()+xModifier, encounter.getOriginY()+yModifier) == true)
		{
			encounter.setOriginX(encounter.getOriginX()+xModifier);
			encounter.setOriginY(encounter.getOriginY()+yModifier); 
		}
	}
	
	// --- Mark encounters and roaming monsters as visible when they are within range of the player ---------- 
	private void updateMonsterVisibility()
	{	
		for (Encounter encounter : encounters)
		{
			encounter.setVisible(monsterIsVisibleAt(encounter.getOriginX(), encounter.getOriginY()));
		}
		
		for (Monster monster : roamingMonsters)
		{
			monster.setVisible(monsterIsVisibleAt(monster.getXPosition(), monster.getYPosition()));
		}
	}
	
	private boolean monsterIsVisibleAt(int xPosition, int yPosition)
	{
		// Example: party at (10,10) and a monster at (13,12) give 9+4=13, which is within 16, so
		// it is visible. A monster at (14,11) gives 17, so it is not.
		int xDiff = party.getXPosition() - xPosition;
		int yDiff = party.getYPosition() - yPosition;
		
		return (((xDiff * xDiff) + (yDiff * yDiff)) <= SQUARED_MONSTER_RANGE);
	}
	
	// -------------------------------------------------------
	// --- Move the monsters towards or away from the tracker
	// -------------------------------------------------------
	private void moveRoamingMonsters()
	{		
		for (Monster monster : roamingMonsters)
		{	
			int increment = 0;
			
			if (monster.isVisible() == true)
			{
				// The test value is the party's psyche minus the monster's, minus 25 for each
				// roamer on the map. Example: psyches 100 and 40 with two roamers give 10. Passing
				// gives +1 (toward the party), failing gives -1 (away).
				increment = monster.psycheTest(party.getPsyche() - monster.getPsyche() - (roamingMonsters.size() * 25)) ? 1 : -1;
			}
			else
			{	
				// Randomly move a non-visible monster
				int dirCheck = dice.roll();
				// An unseen monster picks toward or away at random by comparing a die roll with
				// the half-die threshold.
				increment = (dirCheck > Dice.HALF_D6) ? 1 : -1;
			}
			
			// Move monster towards the tracker
			moveMonster(monster, increment);			
		}
	}
	
	// --- Move the specified monster towards the player either success(increment)~ or failure(decrement)----------
	private void moveMonster(Monster monster, int increment)
	{
		// At most one step is taken per tick. The horizontal axis is tried first, and the vertical
		// axis only if no horizontal step was made.
		boolean notMoved = true;
		
		// Move one tile left/right
		if ((notMoved == true) && (monster.getXPosition() > party.getXPosition()))
		{	 
			// A step of -increment moves toward the party when increment is +1 and away when it is
			// -1. Example: a monster at (12,10) with the party at (10,10) goes to 11 or 13.
			if (tileCanBeMovedTo((monster.getXPosition() - increment), monster.getYPosition()) == true)
			{
				monster.setXPosition(monster.getXPosition() - increment);
				notMoved = false;
			}
		}
		
		if ((notMoved == true) && (monster.getXPosition() < party.getXPosition()))
		{
			if (tileCanBeMovedTo((monster.getXPosition() + increment), monster.getYPosition()) == true)
			{
				 monster.setXPosition(monster.getXPosition() + increment);
				 notMoved = false;
			}
		}
		
		// Move up/down
		if ((notMoved == true) && (monster.getYPosition() > party.getYPosition()))
		{
			if (tileCanBeMovedTo(monster.getXPosition(), (monster.getYPosition() - increment)) == true)
			{
				monster.setYPosition(monster.getYPosition() - increment);
				notMoved = false;
			}
		}
		
		// This is the last option, so notMoved is not needed after it. A monster already level
		// with the party on both axes does not move.
		if ((notMoved == true) && (monster.getYPosition() < party.getYPosition()))
		{
			if (tileCanBeMovedTo(monster.getXPosition(), (monster.getYPosition() + increment)) == true)
			{
				monster.setYPosition(monster.getYPosition() + increment);
			}
		}
	}
	
	// Are the passed coordinates within map's size, a passable tile and unoccupied? ----
	private boolean tileCanBeMovedTo(int xPosition, int yPosition)
	{
		// Only roamers and encounters count as occupants; the party's tile does not, so a monster
		// may step onto it.
		return tileIsPassable(xPosition, yPosition) && !tileIsOccupied(xPosition, yPosition);
	}
	
	private boolean tileIsOccupied(int xPosition, int yPosition)
	{
		return monsterIsOnARomaingMonster(xPosition, yPosition) || monsterIsOnAnEncounter(xPosition, yPosition);
	}
	
	private void createMonsterEntryPoints()
	{
		for (int xRel=-MONSTER_SUM_RANGE; xRel<=MONSTER_SUM_RANGE; xRel++)
		{
			for (int yRel=-MONSTER_SUM_RANGE; yRel<=MONSTER_SUM_RANGE; yRel++)
			{	
				// Manhattan distance 1 to 4 with the centre left out gives 40 offsets. Each of
				// them also lies within the squared visibility range of 16.
				int distance = Math.abs(xRel) + Math.abs(yRel);
				if ((distance <= MONSTER_SUM_RANGE) && !((xRel==0) && (yRel==0)))
				{
					monsterEntryPoints.add(new EntityPosition(xRel, yRel));
				}
			}
		}
	}
	
	// --- Add a monster nearby the player, if such a space exists (within monster range and passable) ---------
	private void addRoamingMonster(String entityName, MonsterMatrix monsterMatrix)
	{
		// Makes as many random picks as there are offsets. Picks can repeat, so some offsets may
		// never be tried, and if no pick is free and inside the matrix, no monster is added.
		for (int count=0; count<monsterEntryPoints.size(); count++)
		{
			EntityPosition position = monsterEntryPoints.get(dice.rollSpecificRange(0, monsterEntryPoints.size()-1));
			int xPosition = party.getXPosition() + position.getXTilePosition();
			int yPosition = party.getYPosition() + position.getYTilePosition();
			if (tileCanBeMovedTo(xPosition, yPosition) && monsterMatrix.isInTheMatrix(xPosition, yPosition))
			{
				Monster monster = monsterFactory.createMonster(entityName);
				monster.setXPosition(xPosition);
				monster.setYPosition(yPosition);
				roamingMonsters.add(monster);
				break;
			}
		}
	}
	
	private boolean monsterIsOnAnEncounter(int xPosition, int yPosition)
	{
		for (Encounter encounter : encounters)
		{
			if ((encounter.getOriginX() == xPosition) && (encounter.getOriginY() == yPosition))
			{
				return true;
			}
		}
		
		return false;
	}
	
	private boolean monsterIsOnARomaingMonster(int xPosition, int yPosition)
	{
		for (Monster monster : roamingMonsters)
		{
			if ((monster.getXPosition() == xPosition) && (monster.getYPosition() == yPosition))
			{
				return true;
			}
		}
		
		return false;
	}
	
	public String getMonsterEvent()
	{
		return monsterEvent;
	}
	
	// -------------------------------------------------------
	// --- Encounter Support 
	// -------------------------------------------------------
	public void initializeEncounters(EntityPalette entityPalette)
	{
		for (Encounter encounter : encounters)
		{
			// Icons are looked up by entity name. Encounters loaded by a later readMap have no
			// icon until this runs again.
			encounter.setIcon(entityPalette.getEntry(encounter.getEntityName()));
		}
	}
	
	// ---------------------------------------------------------------------------------------------------------
	public void setMonsterFactory(MonsterFactory monsterFactory)
	{
		this.monsterFactory = monsterFactory;
	}
	
	// ---------------------------------------------------------------------------------------------------------
	public Monster getRoamingMonster(int xPosition, int yPosition)
	{
		// Returns the first roamer on the tile, or null if there is none.
		for (Monster monster : roamingMonsters)
		{
			if ((monster.getXPosition() == xPosition) && (monster.getYPosition() == yPosition))
			{
				return monster;
			}
		}
		
		return null;
	}
	
	// ---------------------------------------------------------------------------------------------------------
	public void removeRoamingMonster(Monster monster)
	{
		// Removal uses the list's equals-based remove, so it takes out the first roamer equal to
		// the one given.
		roamingMonsters.remove(monster);
	}
	
	// -------------------------------------------------------
	// --- Data Querying Methods 
	// -------------------------------------------------------
	public void removeEncounter(Encounter encounter)
	{
		encounters.remove(encounter);
	}
	
	// ---------------------------------------------------------------------------------------------------------
	public Bitmap getTile(int xPosition, int yPosition)
	{
		// Uses the same row-major index as tileMap and needs prepareforView to have built the
		// tiles array.
		return tiles[xPosition + (yPosition * widthInTiles)];
	}

	// ---------------------------------------------------------------------------------------------------------
	public int getAreaTileIndex()
	{
		return areaTileIndex;
	}
	
	// ---------------------------------------------------------------------------------------------------------
	public void setAreaTileIndex(int newAreaIndex)
	{
		this.areaTileIndex = newAreaIndex;
	}
	
	// --- Check ALL the Matrices that are Quest related either by activation or disablandment of the matrix -------------------------------
	public void synchronizeQuestRelatedMonsterMatrices(List<Encounter> activeQuests, List<Encounter> solvedQuests)
	{
		// Both flags are matched by quest title. A matrix with an empty activating or disabling
		// title is left untouched for that test.
		for (MonsterMatrix matrix : monsterMatrices)
		{
			// Test activation
			if (matrix.getQuestThatActivates().length() > 0)
			{	
				// We're not active unless we've found a match
				boolean blocked = true;
				for (Encounter activeQuest : activeQuests)
				{
					if (activeQuest.getTitle().equals(matrix.getQuestThatActivates()))
					{
						blocked = false;
						break;
					}
				}
				// The blocked flag is recomputed on every call, so a quest that leaves the active
				// list blocks the matrix again.
				matrix.setBlockedByDormantQuest(blocked);
			}	

			// Test disablandment
			if (matrix.getQuestThatDisables().length() > 0)
			{	
				for (Encounter solvedQuest : solvedQuests)
				{
					if (solvedQuest.getTitle().equals(matrix.getQuestThatDisables()))
					{
						// This method only ever sets the disabled flag to true and never clears
						// it.
						matrix.setDisabledByUnSolvedQuest(true);
						break;
					}
				}
			}	

		}
	}
	
	// --- Check ALL the Encounters that are Quest related to see if we match either an active OR solved quest --------------------------
	public void synchronizeDormantQuestEncounters(List<Encounter> activeQuests, List<Encounter> solvedQuests)
	{
		for (Encounter e : encounters)
		{
			// Only encounters with an activating trigger are changed. Each one is unblocked if its
			// trigger quest is either active or solved.
			if (e.getActivatedQuestTrigger().length() > 0)
			{
				boolean blocked = true;
				for (Encounter activeQuest : activeQuests)
				{
					if (e.getActivatedQuestTrigger().equals(activeQuest.getTitle()))
					{
						blocked = false;
						break;
					}
				}

				// A solved triggering quest also unblocks the encounter
				for (Encounter solvedQuest : solvedQuests)
				{
					if (e.getActivatedQuestTrigger().equals(solvedQuest.getTitle()))
					{
						blocked = false;
						break;
					}
				}
				
				e.setBlockedByDormantQuest(blocked);
			}
		}		
	}
	
	// --- Check ALL the Encounters that are Quest related to see if the specified quest has been solved --------------------------
	public void synchronizeSolvedQuestEncounters(List<Encounter> solvedQuests)
	{
		/* Disable encounters whose solved-quest trigger is not on the solved list. */
		for (Encounter e : encounters)
		{
			// First pass: every encounter with a solved-quest trigger is disabled until a quest
			// with that title is solved.
			if (e.getSolvedQuestTrigger().length() > 0)
			{
				boolean disabled = true;
				for (Encounter solvedQuest : solvedQuests)
				{
					if (e.getSolvedQuestTrigger().equals(solvedQuest.getTitle()))
					{
						disabled = false;
						break;
					}
				}
				e.setDisabledBySolvedQuest(disabled);
			}
		}
		
		/* Disable quests that are already solved, as well as the ones whose 
		 * triggering quest has not been solved. */
		for (Encounter e : encounters)
		{
			// Look for quests
			if (e.getEntityType() == EntityType.QUEST)
			{
				boolean disabled = false;
				
				// Check to see if this quest is on the solved list
				for (Encounter solvedQuest : solvedQuests)
				{	
					if (e.getTitle().equals(solvedQuest.getTitle()))
					{
						disabled = true;
						break;
					}
				}
				
				// If we aren't solved, let's see if we're still valid, sometimes a quest is triggered by another quest
				if (!disabled)
				{
					boolean triggerFound = false;
					
					// A quest with a solved-quest trigger stays disabled until that trigger has been solved
					if (e.getSolvedQuestTrigger().length() > 0)
					{
						debugLog("checking '" + e.getTitle() + "' for solved trigger...");
						for (Encounter solvedQuest : solvedQuests)
						{	
							debugLog("Comparing with quest " + solvedQuest.getTitle());
							if (e.getSolvedQuestTrigger().equals(solvedQuest.getTitle()))
							{								
								debugLog(e.getTitle() + "Was trigged");
								triggerFound = true;
								break;
							}
						}
						
						if (!triggerFound)
						{
							disabled = true;
							debugLog("'" + e.getTitle() + "' was not trigged");
						}
					}
				}				
				 
				e.setDisabledBySolvedQuest(disabled);
			}
		}
	}

	// -------------------------------------------------------
	// --- Set a reference to the party object.
	// -------------------------------------------------------
	public void setParty(Party party)
	{
		this.party = party;
	}
	
	public void addDitchedStash(List<Item> ditchedTreasure, int x, int y)
	{
		// The stash is a new STASH encounter that stores the item names, not the Item objects, and
		// takes its icon from the entity palette singleton.
		Encounter ditchedStash = new Encounter();
		ditchedStash.setTitle("A find!");
		ditchedStash.setMessage("Here is some abandoned treasure...");
		ditchedStash.setEntityName("Mini Hoard");
		ditchedStash.setIcon(EntityPalette.getInstance().getEntry(ditchedStash.getEntityName()));
		ditchedStash.setEntityType(EntityType.STASH);
		ditchedStash.setOriginX(x);
		ditchedStash.setOriginY(y);
		List<String> items = new ArrayList<String>();
		for (Item item : ditchedTreasure)
		{
			items.add(item.getName());
		}
		ditchedStash.setItems(items);

		// It is appended last, so getEncounter on this tile returns the stash over any earlier
		// encounter there.
		encounters.add(ditchedStash);
	}
}
