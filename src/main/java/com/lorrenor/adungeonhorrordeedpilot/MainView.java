/*
 * Hosts the whole game in an Android SurfaceView. Once the surface first exists it builds the
 * shared party, the factories and one manager per screen, then sends each touch and each frame to
 * whichever manager matches the current GameState. render and updatePhysics implement GameView,
 * the interface handed to the GamePulse thread, and touches, physics and the drawing block all
 * synchronize on this view, so no state change happens in the middle of a frame. Within this class
 * gameState is only assigned in shiftGameState, which also passes results between managers (solved
 * plots, treasure, plot keys). Maps that are left are kept on a stack so that going back restores
 * them instead of re-reading them, and saveGame and loadGame write and read that state through
 * FileIO and FileParser.
 */
package com.lorrenor.adungeonhorrordeedpilot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lorrenor.adungeonhorrordeedpilot.entities.EntityPalette;
import com.lorrenor.adungeonhorrordeedpilot.entities.ItemFactory;
import com.lorrenor.adungeonhorrordeedpilot.entities.MonsterFactory;
import com.lorrenor.adungeonhorrordeedpilot.entities.Party;
import com.lorrenor.adungeonhorrordeedpilot.entities.PlayerCharacter;
import com.lorrenor.adungeonhorrordeedpilot.entities.PlayerCharacterManager;
import com.lorrenor.adungeonhorrordeedpilot.entities.PlayerCharacterType;
import com.lorrenor.adungeonhorrordeedpilot.entities.SpellFactory;
import com.lorrenor.adungeonhorrordeedpilot.utilities.FileIO;
import com.lorrenor.adungeonhorrordeedpilot.utilities.FileParser;
import com.lorrenor.adungeonhorrordeedpilot.utilities.SoundPlayer;

import java.io.IOException;
import java.util.Stack;

public class MainView extends SurfaceView
							implements SurfaceHolder.Callback, GameView {

	/**
	 * NEW_GAME and ENTER_PORTAL are passing states: shiftGameState loads a map and at once shifts
	 * on to WORLD_TRAVEL, so neither stays current, and pressButton and render have no case for
	 * them.
	 */
	public enum GameState {START_SCREEN, CHARACTER_GENERATION, NEW_GAME, LOADING_GAME, WORLD_TRAVEL,
						   ENTER_PORTAL, CHARACTER_MANAGEMENT,
						   QUEST_VIEW, SAVING_GAME, COMBAT, TREASURE_PICKING, SHOPPING, TEMPLE}
	
	/**
	 * The view port is a 9 by 9 tile square; gameViewRect and the vertical button layout are both
	 * derived from the height constant, and the width constant is only passed to setViewPortSize.
	 */
	private static final int VIEW_PORT_WIDTH_IN_TILES  = 9;
	private static final int VIEW_PORT_HEIGHT_IN_TILES = 9;

	/**
	 * Set by each constructor call; getTileWidth and getGameContext read through it, so they need
	 * a constructed view, and getTileWidth returns 0 until surfaceCreated has run
	 * prepareGraphicComponents.
	 */
	protected static MainView instance;
	
	/**
	 * Passed as the map path to loadWorldMap when a new game starts; loadWorldMap compares it with
	 * map titles, so the same string serves as both.
	 */
	private static final String STARTER_MAP = "Gobbo Town";
	
	/**
	 * Each name is both the key looked up in EntityPalette for the entity's picture and, for the
	 * three characters, the name the character is given.
	 */
	private static final String PARTY_NAME = "The Party";
	private static final String WARRIOR_NAME = "Smike the Adventurer";
	private static final String MARKSMAN_NAME = "Noakes the Hit All";
	private static final String SORCEROR_NAME = "Scallywag the Potent";
	
	/**
	 * Sizes both buttonImages and buttonRects.
	 */
	private static int NUMBER_OF_BUTTONS = 9;
	
	/**
	 * drawButtons indexes with these constants, while prepareButtonControlPositions fills
	 * buttonRects by TouchArea.getIndex(), so the two numberings have to agree for each picture to
	 * sit on its own touch rectangle.
	 */
	public static int  TOP_LEFT     = 0;
	public static int  TOP        	= 1;
	public static int  TOP_RIGHT    = 2;
	public static int  CENTER_LEFT  = 3;
	public static int  CENTER 	    = 4;
	public static int  CENTER_RIGHT = 5;
	public static int  BOTTOM_LEFT  = 6;
	public static int  BOTTOM       = 7;
	public static int  BOTTOM_RIGHT = 8;
	
	/**
	 * Tile width is screen width divided by this, e.g. a 1080 pixel wide screen gives 108 pixel
	 * tiles.
	 */
	private static int SCREEN_FRACTION = 10;
	
	/**
	 * Starting tile of the party and of each character; loadWorldMap only moves the party away
	 * from here when it is given an originX above 0.
	 */
	private static int ADVENTURE_START_X    	  = 4;
	private static int ADVENTURER_START_Y 	      = 12;
	
	private static int FRAMES_PER_SECOND = 10;
	
	TownCrier townCrier;
	
	/**
	 * Both are written only by shiftGameState; previousGameState decides what gets carried over
	 * when arriving in a state (for example, solved plots after COMBAT).
	 */
	GameState previousGameState = GameState.START_SCREEN;
	GameState gameState         = GameState.START_SCREEN;

	private TouchArea gameTouchArea;
	
	SurfaceHolder surfaceHolder = getHolder();
	Canvas viewCanvas 			= null;

	private Bitmap[] buttonImages = new Bitmap[NUMBER_OF_BUTTONS];
	private Rect[]   buttonRects  = new Rect[NUMBER_OF_BUTTONS];
	
	private Rect gameViewRect;
	
	/**
	 * Stays 0 until prepareGraphicComponents runs, and every size in the layout is a multiple or
	 * fraction of it.
	 */
	private int screenTileWidth          = 0;
	
	private ButtonImagePalette buttonImagePalette = null;
	private EntityPalette 		 entityPalette    = null;
		
	private ItemFactory			   itemFactory;
	private MonsterFactory 		   monsterFactory;
	private SpellFactory	   	   spellFactory;
	
	private PlayerCharacterManager playerManager;
	private StartScreenManager     startScreenManager;
	private CombatManager		   combatManager;
	private TempleManager          templeManager;
	private ShopAndTreasureManager treasureManager;
	private WorldTravelManager	   worldTravelManager;
	
	private TouchTranslator	touchTranslator;
	
	private Scroll infoScroll;
	
	private PlayerCharacter warrior;
	private PlayerCharacter marksman;
	private PlayerCharacter sorceror;
	
	private Party			party    	  = null;
	private GameMap 		currentMap    = null;
	
	/**
	 * True until the first surfaceCreated has finished setup; once false, loadWorldMap pushes the
	 * map being left onto mapStack before reading a new one.
	 */
	private boolean gameIsInitializing = true;

	/**
	 * Maps the party has left, most recent on top; loadWorldMap pops one when the requested path
	 * matches its title, and the stack is cleared on START_SCREEN.
	 */
	private Stack<GameMap> mapStack = new Stack<GameMap>();
	
	private GamePulse pulse;
	
	/**
	 * Registers this view for surface callbacks and creates the pulse without starting its thread;
	 * the thread is started from surfaceCreated through revivePulse.
	 */
	public MainView(Context context) {
		super(context);
		
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		
		pulse = new GamePulse(this);
		pulse.setFramesPerSecond(FRAMES_PER_SECOND);
		
		instance = this;
		
	}

	/**
	 * Setup order matters: the tile width comes first because the item factory, scroll and crier
	 * are sized by it, and the monster factory is wired to the palette and factories before any
	 * map uses it. The party and every manager share the same itemFactory, party and playerManager
	 * objects, so a change made through one manager is seen by the others. The warrior becomes
	 * playerManager's current character, and only the sorceror gets a spell list.
	 */
	private void prepareGraphicComponents(int screenWidth,
									      int screenHeight) {

		screenTileWidth    = (screenWidth / SCREEN_FRACTION);

		itemFactory        = new ItemFactory(screenTileWidth);
		spellFactory       = SpellFactory.getInstance();

		infoScroll         = new Scroll(screenTileWidth);
		townCrier          = new TownCrier(screenTileWidth);
		buttonImagePalette = ButtonImagePalette.getInstance();
		currentMap         = new GameMap(this);
		
		entityPalette    = EntityPalette.getInstance();
		monsterFactory   = MonsterFactory.getInstance();
		
		monsterFactory.setEntityPalette(entityPalette);
		monsterFactory.setItemFactory(itemFactory);
		monsterFactory.setSpellFactory(spellFactory);
		
		// The layout is computed from getHeight() of the view rather than the screenHeight
		// argument.
		prepareButtonControlPositions(screenTileWidth,buttonImagePalette.getButtonWidth());

		party              = new Party(ADVENTURE_START_X,ADVENTURER_START_Y,entityPalette.getEntry(PARTY_NAME));
		
		warrior  = new PlayerCharacter(ADVENTURE_START_X,ADVENTURER_START_Y,entityPalette.getEntry(WARRIOR_NAME ));
		warrior.setType(PlayerCharacterType.WARRIOR);
		warrior.setName(WARRIOR_NAME);
		
		marksman = new PlayerCharacter(ADVENTURE_START_X,ADVENTURER_START_Y,entityPalette.getEntry(MARKSMAN_NAME));
		marksman.setName(MARKSMAN_NAME);
		marksman.setType(PlayerCharacterType.MARKSMAN);
		
		sorceror = new PlayerCharacter(ADVENTURE_START_X,ADVENTURER_START_Y,entityPalette.getEntry(SORCEROR_NAME));
		sorceror.setName(SORCEROR_NAME); 
		sorceror.setType(PlayerCharacterType.SORCEROR);

		sorceror.populateSpellList(spellFactory);
		
		party.addPlayerCharacter(warrior);
		party.addPlayerCharacter(marksman);
		party.addPlayerCharacter(sorceror);

		startScreenManager = new StartScreenManager();
		
		playerManager      = new PlayerCharacterManager();
		playerManager.setItemFactory(itemFactory);
		playerManager.setPlayerCharacter(warrior);
		playerManager.setParty(party);
		
		treasureManager = new ShopAndTreasureManager();
		treasureManager.setParty(party);
		
		templeManager = new TempleManager();
		templeManager.setParty(party);
		
		combatManager = new CombatManager();
		combatManager.setPlayerCharacterManager(playerManager);
		combatManager.setItemFactory(itemFactory);
		
		worldTravelManager = new WorldTravelManager();
		worldTravelManager.setItemFactory(itemFactory);
		worldTravelManager.setCombatManager(combatManager);
		worldTravelManager.setPlayerCharacterManager(playerManager);
		worldTravelManager.setParty(party);
		
	}
	
	public static int getTileWidth() {
		return instance.screenTileWidth;
	}

	public static Context getGameContext() {
		return instance.getContext();
	}

	private void debugLog(String message) {
		Log.d(getClass().getSimpleName(),message);
	}

	/**
	 * Returns false when the stack is empty; otherwise it is true only when mapTitle equals the
	 * title of the top map, without removing it.
	 */
	private boolean isTopOfMapStackThisMap(String mapTitle) {
		
		boolean isItThisMap = false;
		
		if (!mapStack.isEmpty()) {
		
			GameMap topMap = mapStack.peek();

			if (mapTitle.compareTo(topMap.getTitle()) == 0) {
				isItThisMap = true;
			} else { isItThisMap = false; }
		}
		
		return isItThisMap;
	}

	/**
	 * Chooses one of three outcomes. (1) originX above 0 and the path is the current map's title:
	 * stay and only move the party. (2) The path is the title on top of mapStack: pop that map
	 * back, with its state kept. (3) Otherwise, push the current map (once setup is done) and read
	 * a fresh one. For example, a portal from a town to a dungeon pushes the town, and a portal
	 * back to the town pops it.
	 */
	private void loadWorldMap(String mapPath, int originX, int originY) {
		
		if (originX > 0 &&
		    currentMap.getTitle().equals(mapPath)) {
			
			debugLog("Staying in current Map (" + currentMap.getTitle() + ") from " +
					 "arg (" + mapPath + ")");
			
		} else if (isTopOfMapStackThisMap(mapPath)) {
			
			debugLog("Popping Map (" + currentMap.getTitle() + ") from arg (" + mapPath + ")");
			currentMap = mapStack.pop();
			
		} else {
		
			if (!gameIsInitializing) { 

				debugLog("Pushing Map (" + currentMap.getTitle() + ") from arg (" + mapPath + ")");
				mapStack.push(currentMap); // stick current map on stack
			}
			
			currentMap = new GameMap(this);
			currentMap.setParty(party);
			currentMap.setWaySignScroll(infoScroll);
			// Reads with the world travel manager's solved plots and quests, so any loading of
			// those lists has to happen before this call; readGameData does that before calling
			// loadWorldMap.
			currentMap.readMap(mapPath,
							   worldTravelManager.getSolvedPlots(),
							   worldTravelManager.getSolvedQuests());
			
			// set view port to be size of game view
			currentMap.setViewPortSize(VIEW_PORT_WIDTH_IN_TILES,VIEW_PORT_HEIGHT_IN_TILES);
			currentMap.prepareforView(screenTileWidth);
			currentMap.initializeEncounters(entityPalette);
			currentMap.setMonsterFactory(monsterFactory);
			
		}

		// Every branch ends here, so world travel always works on the map that was just chosen.
		worldTravelManager.setCurrentMap(currentMap);
		
		// An originX of zero or less leaves the party where it is; NEW_GAME passes -1, so the
		// party keeps the start position set when it was built.
		if (originX > 0) {
			party.setXPosition(originX);
			party.setYPosition(originY);
		}
		
		// The health and magic stat graphics are re-synchronized after each map change.
		playerManager.setInCombat(false);
		
		party.synchronizePlayerCharacterHealthStatGraphics();
		party.synchronizePlayerCharacterMagicStatGraphics();
		
	}
	
	/**
	 * Lays the nine buttons out as a 3 by 3 grid whose top-left corners are two tiles apart, below
	 * the square game view. Worked example with 108 pixel tiles on a 1920 pixel high view: the x
	 * values are 27+216=243, 459 and 675. The free height below the view is 1920-(972+54)=894,
	 * which is more than the 594 the grid needs, so the 300 pixels left over are split, giving
	 * y1=150+1026=1176, then 1392 and 1608. With less room, y1 is 972+81=1053.
	 */
	private void prepareButtonControlPositions(int tileWidth, int buttonWidth) {

		int quarterTileWidth = tileWidth / 4;

		int x1Pos = quarterTileWidth + (tileWidth * 2);
		int x2Pos = x1Pos + (tileWidth * 2);
		int x3Pos = x2Pos + (tileWidth * 2);
		
		int y1Pos = 0;
		
		if ((getHeight() - ((tileWidth * VIEW_PORT_HEIGHT_IN_TILES) + (tileWidth / 2)))
			> (tileWidth * 5) + (tileWidth / 2)) {

			int targetSpace = getHeight() - ((tileWidth * VIEW_PORT_HEIGHT_IN_TILES) + (tileWidth / 2));
			targetSpace -= (tileWidth * 5) + (tileWidth / 2);
			
			y1Pos = targetSpace /2;
			y1Pos = y1Pos + (tileWidth * VIEW_PORT_HEIGHT_IN_TILES) + (tileWidth / 2);
			
		} else {
			y1Pos = (tileWidth * VIEW_PORT_HEIGHT_IN_TILES) + ((tileWidth * 3) / 4);
		}

		int y2Pos = y1Pos + (tileWidth * 2);
		int y3Pos = y2Pos + (tileWidth * 2);

		buttonRects[TouchArea.BUTTON_TOP_LEFT.getIndex()]      = 
				 new Rect(x1Pos, y1Pos, x1Pos + buttonWidth, y1Pos + buttonWidth);
		buttonRects[TouchArea.BUTTON_TOP.getIndex()]           = 
				 new Rect(x2Pos, y1Pos, x2Pos + buttonWidth, y1Pos + buttonWidth);
		buttonRects[TouchArea.BUTTON_TOP_RIGHT.getIndex()]     = 
				 new Rect(x3Pos, y1Pos, x3Pos + buttonWidth, y1Pos + buttonWidth);

		buttonRects[TouchArea.BUTTON_CENTER_LEFT.getIndex()]   = 
				 new Rect(x1Pos, y2Pos, x1Pos + buttonWidth, y2Pos + buttonWidth);
		buttonRects[TouchArea.BUTTON_CENTER.getIndex()]        = 
				 new Rect(x2Pos, y2Pos, x2Pos + buttonWidth, y2Pos + buttonWidth);
		buttonRects[TouchArea.BUTTON_CENTER_RIGHT.getIndex()]  = 
				 new Rect(x3Pos, y2Pos, x3Pos + buttonWidth, y2Pos + buttonWidth);

		buttonRects[TouchArea.BUTTON_BOTTOM_LEFT.getIndex()]   = 
				 new Rect(x1Pos, y3Pos, x1Pos + buttonWidth, y3Pos + buttonWidth);
		buttonRects[TouchArea.BUTTON_BOTTOM.getIndex()]        = 
				 new Rect(x2Pos, y3Pos, x2Pos + buttonWidth, y3Pos + buttonWidth);
		buttonRects[TouchArea.BUTTON_BOTTOM_RIGHT.getIndex()]  = 
				 new Rect(x3Pos, y3Pos, x3Pos + buttonWidth, y3Pos + buttonWidth);

		// A square, one tile to a side times the view port height, inset half a tile from the
		// top-left corner.
		gameViewRect = new Rect(tileWidth / 2,tileWidth / 2,
								(tileWidth / 2) + (tileWidth * VIEW_PORT_HEIGHT_IN_TILES),
								(tileWidth / 2) + (tileWidth * VIEW_PORT_HEIGHT_IN_TILES));
		
		// The translator gets the very rectangles used for drawing, so what is hit-tested matches
		// what is seen.
		touchTranslator = new TouchTranslator(buttonRects,gameViewRect);
		
	}

	public void start() {
		pulse.startBeating();
	}

	public void stop() {
		pulse.stopBeating();
	}
	
	/**
	 * While the town crier is active it takes every press and nothing reaches the state managers;
	 * a response closes it. Otherwise the press is turned into a TouchArea, and the manager for
	 * the current state gets both that area and the raw coordinates.
	 */
	private void pressButton(int x, int y) {

		if (townCrier.isActive()) {
			townCrier.pressButton(x,y);

			if (townCrier.hasGottenAResponse()) {
				handleTownCrierResponse(townCrier);
			}

		} else {

			gameTouchArea = touchTranslator.getTouchArea(x,y);
			
			switch (gameState) {
				case START_SCREEN :
					startScreenManager.pressButtons(x, y, gameTouchArea, this);
					break;
				case CHARACTER_GENERATION :
					playerManager.pressButtonPlayerCharacterGeneration(x, y, gameTouchArea, this);
					break;
				// Loading and saving share one handler; the boolean is true for saving.
				case LOADING_GAME :
					startScreenManager.pressButtonSavingOrLoadingGame(x, y, false, gameTouchArea, this);
					break;
				case WORLD_TRAVEL :
					worldTravelManager.pressButtonWorldTravel(x, y, gameTouchArea, this);
					break;
				case CHARACTER_MANAGEMENT :
					playerManager.pressButtonPlayerCharacterManagement(x, y, gameTouchArea, this);
					break;
				case QUEST_VIEW :
					worldTravelManager.pressButtonQuestView(x, y, gameTouchArea, this);
					break;
				case SAVING_GAME :
					startScreenManager.pressButtonSavingOrLoadingGame(x, y, true, gameTouchArea, this);
					break;
				case COMBAT :
					combatManager.pressButtonCombat(x, y, gameTouchArea, this);
					break;
				case TREASURE_PICKING :
				case SHOPPING :
					treasureManager.pressButtons(x, y, gameTouchArea, this);
					break;
				case TEMPLE :
					templeManager.pressButtons(x, y, gameTouchArea, this);
					break;
				default : break;
			}
		}
	}
	
	private void handleTownCrierResponse(TownCrier townCrier) {
		
		townCrier.deActivate();
		
	}
	
	/**
	 * Writes a save-game header carrying the slot name, then the party, plot, quest, key and
	 * portal sections, then a nested map block with the current map title and the party's tile
	 * position. Any exception along the way is logged and the method returns false.
	 */
	public boolean saveGame(String fileName, String slotName) {
		
		boolean isSaved = false;
		
		try {
			
			FileIO.openWriterToFileSystem(fileName);
			
			FileIO.writeLine(FileParser.getSaveGameKey() + slotName);
			FileIO.writeLine(FileParser.getSectionStart());
			
			party.save();
			worldTravelManager.saveSolvedPlots();
			worldTravelManager.saveActiveQuests();
			worldTravelManager.saveSolvedQuests();
			worldTravelManager.savePlotKeys();
			worldTravelManager.saveOpenPortals();
			
			FileIO.writeLine("  " + FileParser.getMapKey() + currentMap.getTitle());
			FileIO.writeLine("  " + FileParser.getSectionStart());
			// Written as "x, y", which readGameData splits on the comma and trims, e.g. "4, 12"
			// becomes 4 and 12.
			FileIO.writeLine("    " + FileParser.getOriginKey() +
					           	  party.getXPosition() + ", " + party.getYPosition());
			FileIO.writeLine("  " + FileParser.getSectionEnd());
			
			FileIO.writeLine(FileParser.getSectionEnd());
			
			FileIO.closeWriter();
			
			isSaved = true;
			
		} catch (Exception fnfe) {
			debugLog("Could not save.... " + fileName);
			FileIO.logError();
			debugLog(fnfe.toString());			
		}

		return isSaved;
		
	}
	
	/**
	 * Scans forward to the first line that carries the save-game key, wherever it is in the file,
	 * and only then reads the game data. If no such line exists it returns false without changing
	 * any state. The reader is closed in finally whether reading worked or threw.
	 */
	public boolean loadGame(String fileName) {
		
		boolean isLoaded = false;
		
		try {
			
			FileIO.openReaderToFileSystem(fileName);

			boolean atSaveOfInterest = false;
			
			String line;
			
			while ((line = FileIO.readLine()) != null) {
				
				if (FileParser.lineContainsKey(line, FileParser.getSaveGameKey())) {
					
					atSaveOfInterest = true;					
					break;
				}
			}
			
			if (atSaveOfInterest) {
				
				debugLog("Reading game from " + fileName);
				
				readGameData();			

				isLoaded = true;

			}
			
		} catch (Exception fnfe) {
			debugLog("Could not Load " + fileName);
			FileIO.logError();
			debugLog(fnfe.toString());			
		} finally {
			FileIO.closeReader();
		}
		
		return isLoaded;
		
	}
	
	/**
	 * Dispatches each top-level section by its key until the closing section line, letting each
	 * owner (party, world travel manager) read its own section. The map block is parsed here: its
	 * title becomes mapPath and its origin line gives the party position. After the loop the shops
	 * are cleared and the saved map is loaded last, because loadWorldMap reads the map against the
	 * solved plots and quests just loaded. If the file has no origin line, originX stays 0 and the
	 * party is not moved.
	 */
	private void readGameData() throws IOException {

		String line;
		
		String mapPath = "";
		
		int originX = 0, originY = 0;

		FileParser.moveToDataStart();
		
		while ((line = FileIO.readLine()) != null &&
			   (! FileParser.lineIsEndSection(line))) {
			
			if (FileParser.lineContainsKey(line, FileParser.getMapKey())) {

				mapPath = FileParser.getLineData(line);

				FileParser.moveToDataStart();

				// This inner loop takes in the map block's own closing line, so the outer loop's
				// end-section test does not stop at it.
				while ((line = FileIO.readLine()) != null && (! FileParser.lineIsEndSection(line))) {

					if (FileParser.lineIsOrigin(line)) {
						String[] originStr = FileParser.getLineData(line).split(",");
						originX = Integer.parseInt(originStr[0].trim());
						originY = Integer.parseInt(originStr[1].trim());
					}

				}
				
			} else if (FileParser.lineContainsKey(line, FileParser.getPartyKey())) {

				party.load();
				// Spells are attached from the spell factory after the party has loaded its
				// characters.
				party.addSpells(spellFactory);

			} else if (FileParser.lineContainsKey(line, FileParser.getSolvedPlotsKey())) {

				worldTravelManager.readSolvedPlots();

			} else if (FileParser.lineContainsKey(line, FileParser.getActiveQuestsKey())) {

				worldTravelManager.readActiveQuests();

			} else if (FileParser.lineContainsKey(line, FileParser.getSolvedQuestsKey())) {

				worldTravelManager.readSolvedQuests();

			} else if (FileParser.lineContainsKey(line, FileParser.getPlotKeysKey())) {

				worldTravelManager.readPlotKeys();

			} else if (FileParser.lineContainsKey(line, FileParser.getOpenPortalsKey())) {
				
				worldTravelManager.readOpenPortals();
				
			}

		}
		
		FileIO.closeReader();
		
		worldTravelManager.clearShops();
		
		loadWorldMap(mapPath, originX, originY);
		
	}
	
	public GameState getPreviousGameState() {
		return previousGameState;
	}
	
	/**
	 * Records the old state and then runs the entry work for the new one. NEW_GAME and
	 * ENTER_PORTAL call this method again with WORLD_TRAVEL, so previousGameState is NEW_GAME or
	 * ENTER_PORTAL there, and the combat and treasure carry-over in WORLD_TRAVEL does not run.
	 */
	public void shiftGameState(GameState nextState) {
		
		previousGameState = gameState;
		gameState         = nextState;
		
		switch (gameState) {
		
			case START_SCREEN : 
				// Going back to the title screen drops every map, solved plot and quest, and all
				// held treasure, and swaps in a blank map, so the next game starts from nothing.
				mapStack.clear();            // clear map stack
				worldTravelManager.clearSolvedQuestsAndPlots();
				treasureManager.getDitchedTreasure().clear();
				combatManager.getFoundTreasure().clear();
				currentMap = new GameMap(this);
				break;
				
			case CHARACTER_GENERATION :
				playerManager.startPlayerCharacterCreation(startScreenManager.IsCheatRolling());
				playerManager.rollCharacteristics();
				break;
				
			case NEW_GAME :
				loadWorldMap(STARTER_MAP, -1,-1); // load starter map
				shiftGameState(GameState.WORLD_TRAVEL);
				break;

			// After COMBAT, the destroyed encounter's title is marked as solved; after
			// TREASURE_PICKING, treasure the player left behind is stashed on the map. In either
			// case the encounter's plot key and opening message are then handled, and the
			// encounter is reset so it is handled only once. When COMBAT leads to TREASURE_PICKING
			// and then here, the encounter is still set until this reset.
			case WORLD_TRAVEL :
				switch (previousGameState) {
					case COMBAT :
						
						if (combatManager.getDestroyedEncounter() != null) {
							worldTravelManager.
							addSolvedPlot(combatManager.getDestroyedEncounter().getTitle());
						}
						
						break;
					case TREASURE_PICKING :
						if (treasureManager.hasDitchedTreasure()) {
							worldTravelManager.
							addDitchedTreasureStash(treasureManager.getDitchedTreasure());
						}
						break;
					default : break;
				}

				if ( (previousGameState == GameState.TREASURE_PICKING ||
					  previousGameState == GameState.COMBAT) &&
					 combatManager.getDestroyedEncounter() != null) {

					// An empty plot key or open message means the encounter has none, and the step
					// is skipped.
					if (combatManager.getDestroyedEncounter().getPlotKey().length() > 0) { 
						worldTravelManager.
						addPlotKey(combatManager.getDestroyedEncounter().getPlotKey());
					}

					if (combatManager.getDestroyedEncounter().getOpenMessage().length() > 0) {
						townCrier.showInfo(TownCrier.PROCLAMATION_SHOUT +
										   combatManager.getDestroyedEncounter().getOpenMessage(),
										   combatManager.getDestroyedEncounter().getIcon());						
					}

					combatManager.resetDestroyedEncounter();
				}

				break;
				
			case ENTER_PORTAL :
				
				// The party has to be standing on a portal tile; its target map and destination
				// are passed on, and a destinationX of zero or less keeps the party's current
				// coordinates.
				Portal exit = currentMap.getPortal(party.getXPosition(), party.getYPosition());
				
				loadWorldMap(exit.targetMap,
						     exit.destinationX,
						     exit.destinationY);
				
				shiftGameState(GameState.WORLD_TRAVEL);
				break;
				
			case CHARACTER_MANAGEMENT :
				playerManager.startPlayerCharacterManagement();
				break;
				
			case COMBAT :
				// Coming back from character management in the middle of a fight continues the
				// player character's turn.
				if (previousGameState == GameState.CHARACTER_MANAGEMENT) {
					combatManager.managePlayerCharacterTurn();
				}
				break;
				
			case TREASURE_PICKING :
				if (previousGameState == GameState.COMBAT) {
					// collect treasure if it exists...
					if (combatManager.getDestroyedEncounter() != null) {
						worldTravelManager.
						addSolvedPlot(combatManager.getDestroyedEncounter().getTitle());
					}
					
					// Found treasure is copied into the world travel manager only when there is
					// some; the treasure screen always opens on the world travel manager's list,
					// so entering it from another state shows whatever is already stored there.
					if (combatManager.getFoundTreasure().size() > 0) {
						worldTravelManager.
						setFoundTreasure(combatManager.getFoundTreasure());
					}
				}

				treasureManager.start(worldTravelManager.getFoundTreasure(),
									  ShopAndTreasureManager.ManagerMode.TREASURE_PICKING);
				break;
				
			case SHOPPING :
				treasureManager.start(worldTravelManager.getShopInventory(),
									  ShopAndTreasureManager.ManagerMode.SHOPPING);
				
				break;
				
			case TEMPLE :
				templeManager.start(worldTravelManager.getTempleEncounter());
				break;

			default : break;
		}

	}
	
    /**
     * Only ACTION_DOWN presses a button, and getAction is compared without masking, so only the
     * first finger's down event counts. Every event is consumed by returning true. The method is
     * synchronized so that a press never changes state while a frame is being drawn or updated.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {

        final int action = event.getAction();

        switch (action) {

        case MotionEvent.ACTION_DOWN: {
            pressButton((int) event.getX(),(int) event.getY());
            break;
        }

        }

        return true;

    }

	/**
	 * Each button picture is drawn unscaled at the top-left corner of its touch rectangle.
	 */
	private void drawButtons(Canvas canvas) {

		canvas.drawBitmap(buttonImages[TOP_LEFT],
						  buttonRects[TOP_LEFT].left,
						  buttonRects[TOP_LEFT].top,
						  null);

		canvas.drawBitmap(buttonImages[TOP],
						  buttonRects[TOP].left,
						  buttonRects[TOP].top,
						  null);

		canvas.drawBitmap(buttonImages[TOP_RIGHT],
						  buttonRects[TOP_RIGHT].left,
						  buttonRects[TOP_RIGHT].top,
						  null);

		canvas.drawBitmap(buttonImages[CENTER_RIGHT],
				 		  buttonRects[CENTER_RIGHT].left,
				 		  buttonRects[CENTER_RIGHT].top,
				 		  null);

		canvas.drawBitmap(buttonImages[CENTER_LEFT],
						  buttonRects[CENTER_LEFT].left,
						  buttonRects[CENTER_LEFT].top,
						  null);

		canvas.drawBitmap(buttonImages[CENTER],
						  buttonRects[CENTER].left,
						  buttonRects[CENTER].top,
						  null);

		canvas.drawBitmap(buttonImages[BOTTOM_LEFT],
						  buttonRects[BOTTOM_LEFT].left,
						  buttonRects[BOTTOM_LEFT].top,
						  null);

		canvas.drawBitmap(buttonImages[BOTTOM],
						  buttonRects[BOTTOM].left,
						  buttonRects[BOTTOM].top,
						  null);

		canvas.drawBitmap(buttonImages[BOTTOM_RIGHT],
						  buttonRects[BOTTOM_RIGHT].left,
						  buttonRects[BOTTOM_RIGHT].top,
						  null);
		
	}

	/**
	 * Fills every slot with the blank picture, so a manager that sets only some slots leaves the
	 * rest blank rather than showing pictures from the previous screen.
	 */
	private void prepareBlankButtons() {
		
		for (int i = 0; i < buttonImages.length;i++) {
			buttonImages[i]
					 = buttonImagePalette.getButtonImage(ButtonImagePalette.BLANK);
		} 
		
	}
	
	/**
	 * If lockCanvas returns null, nothing is drawn or posted. The drawing order is: black
	 * background, the current screen, the buttons, version info on the title screen, and the town
	 * crier last so it sits on top of everything else.
	 */
	@Override
	public void render() {

		try {

			viewCanvas = surfaceHolder.lockCanvas(null);

			// Holds the lock that touches and updatePhysics take, so no state, map or manager
			// changes while the frame is drawn.
			if (viewCanvas != null) synchronized (this) {
				
				viewCanvas.drawColor(Color.BLACK); // background color

				switch (gameState) { // draw the screen
				
					case START_SCREEN :
						startScreenManager.prepareButtons(buttonImages);
						startScreenManager.draw(viewCanvas);
						break;
					case CHARACTER_GENERATION :
						playerManager.prepareButtonsPlayerCharacterGeneration(buttonImages);
						playerManager.draw(viewCanvas);
						break;
					case LOADING_GAME :
						startScreenManager.prepareButtonsSavingOrLoadingGame(buttonImages,gameState);
						startScreenManager.drawGameSlotScroll(viewCanvas,"Select Slot to to Load game from:");
						break;
					case WORLD_TRAVEL :
						worldTravelManager.prepareButtonsWorldTravel(buttonImages);
						worldTravelManager.draw(viewCanvas);
						break;
					case CHARACTER_MANAGEMENT :
						prepareBlankButtons();
						playerManager.prepareButtonsPlayerCharacterManagenent(buttonImages);
						playerManager.draw(viewCanvas);
						break;
					case QUEST_VIEW :
						worldTravelManager.prepareButtonsQuestView(buttonImages);
						worldTravelManager.drawQuestOverView(viewCanvas);
						break;
					case SAVING_GAME :
						startScreenManager.prepareButtonsSavingOrLoadingGame(buttonImages,gameState);
						startScreenManager.drawGameSlotScroll(viewCanvas,"Select Slot to to Save game in:");
						break;
					case COMBAT :
						prepareBlankButtons();
						combatManager.prepareButtonsCombat(buttonImages);
						combatManager.draw(viewCanvas);
						break;
					case TREASURE_PICKING :
					case SHOPPING :
						prepareBlankButtons();
						treasureManager.prepareButtons(buttonImages);
						treasureManager.draw(viewCanvas);
						break;
					case TEMPLE :
						prepareBlankButtons();
						templeManager.prepareButtons(buttonImages);
						templeManager.draw(viewCanvas);
						break;

					default : break;
				}

				drawButtons(viewCanvas);

				if (gameState == GameState.START_SCREEN) {
					startScreenManager.showVersionInfo(viewCanvas,buttonRects);
				}

				if (townCrier.isActive()) {
					townCrier.draw(viewCanvas);
				}
			}

		} finally {
			if (viewCanvas != null) {
					surfaceHolder.unlockCanvasAndPost(viewCanvas);
			}
		}
	}

	public Bitmap getInfoIcon() {
		
		Bitmap icon = null;
		
		// Picks a character picture from the current millisecond count modulo 3, e.g. 1001 gives
		// 2, so the sorceror's picture is used.
		switch ((int) (System.currentTimeMillis() % 3)) {
		
			case 1 : icon = marksman.getIcon(); break;
			case 2 : icon = sorceror.getIcon(); break;
			default: icon = warrior.getIcon();
		}
		
		return icon;
		
	}

	/**
	 * Nothing moves while the town crier is active, and only world travel and combat advance with
	 * time. In world travel, encounters are checked at the party's position after the party and
	 * map have moved, unless the world travel manager's own crier is showing.
	 */
	@Override
	public synchronized void updatePhysics(long timeElapsed) { // move the entities and do game logic, etc.
		
		if (!townCrier.isActive()) {

			switch (gameState) {
				case WORLD_TRAVEL :
					party.updatePhysics(timeElapsed);
					currentMap.updatePhysics(timeElapsed);
					if (!worldTravelManager.crierIsActive()) {
						worldTravelManager.checkForEncounters(party.getXPosition(),
															  party.getYPosition(),
															  this);
					}
					break;
				case COMBAT :
					combatManager.upDatePhysics(timeElapsed);
					break;
				default : break;
			}
		}
	}
	
	/**
	 * Builds the game only on the first surface creation and then shows the title screen; every
	 * later creation only restarts the pulse thread.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		debugLog("SURFACE CREATED (" + gameIsInitializing + ", " + this + ")");
		
		if (gameIsInitializing == true) {

			// Only the call matters here; its result is not kept.
			@SuppressWarnings("unused")
			SoundPlayer soundPlayer = SoundPlayer.getInstance();
			
			prepareGraphicComponents(getWidth(),
									 getHeight());

			shiftGameState(GameState.START_SCREEN);
			
			gameIsInitializing = false;
		}
		
		revivePulse();
		
	}

	/**
	 * Asks the pulse thread to finish and then joins it, retrying after each interrupt, so
	 * surfaceDestroyed does not return while that thread could still be drawing on the surface.
	 */
	private void killPulse() {
		
		boolean retry = true;
		pulse.prepareToTerminate();
		
		while (retry) {
		    try {
		         pulse.join();
		         retry = false;
		    } catch (InterruptedException e) { }
		}
		
	}
	
	/**
	 * A TERMINATED thread cannot be started again, so a new GamePulse with the same frame rate
	 * replaces it. A WAITING pulse is left alone, and in any other state, including the NEW state
	 * right after the constructor, it is told to beat and is started.
	 */
	private void revivePulse() {

		if (pulse.getState() == Thread.State.TERMINATED) {
			pulse = new GamePulse(this);
			pulse.setFramesPerSecond(FRAMES_PER_SECOND);
			
			pulse.startBeating();
			pulse.start();
		} else if (pulse.getState() != Thread.State.WAITING) {	
			pulse.startBeating();
			pulse.start();
		}
	}
	
	@Override public void surfaceDestroyed(SurfaceHolder holder) {

		debugLog("SURFACE DESTROYED (" + gameIsInitializing + ", " + this + ")");

		killPulse();
		
	}
	
	/**
	 * Empty: the layout is computed once, during the first surfaceCreated, and is not recomputed
	 * when the surface size changes.
	 */
	@Override public void surfaceChanged(SurfaceHolder holder, 
										 int format, 
										 int width, int height) {
		
	}
}
