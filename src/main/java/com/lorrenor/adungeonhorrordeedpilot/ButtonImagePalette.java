package com.lorrenor.adungeonhorrordeedpilot;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Singleton holding one square button bitmap per slot, indexed by the int constants below.
 */
public class ButtonImagePalette {
	

	// *************  FIELDS  ****************
	
	//set the int constants to be the index that they will map into the array
	
	public static final int BLANK = 0;    
	public static final int MOVE_UP = 1;
	public static final int MOVE_DOWN = 2;
	public static final int MOVE_LEFT = 3;
	public static final int MOVE_RIGHT = 4;
	public static final int EXIT = 5;
	public static final int AYE_OK = 6;
	public static final int NAY_CANCEL = 7;
	public static final int NEW = 8;
	public static final int LOAD = 9;
	public static final int SAVE = 10;
	public static final int REROLL = 11;
	public static final int HOME = 12;
	public static final int PLAYER = 13;
	public static final int BACKPACK = 14;
	public static final int HAND = 15;
	public static final int EYE = 16;
	public static final int EQUIPMENT = 17;
	public static final int SELL = 18;
	public static final int MELEE_ATTACK = 19;
	public static final int RANGE_ATTACK = 20;
	public static final int EXECUTE_ATTACK = 21;		
	public static final int PASS_ACTION = 22;				
	public static final int GIVE_ACTION = 23;				
	public static final int MAGIC_ACTION = 24;					
	public static final int LOG_BOOK = 25;						
	public static final int TALK = 26;   
	public static final int HEAL = 27						;
	
	/**
	 * Must equal the highest constant plus one; adding a button means raising this, or its slot
	 * indexes past the array.
	 */
	private static final int PALETTE_SIZE = 28;
	private static ButtonImagePalette instance = null;
	
	// Made global for quick access
	private Bitmap tilePalette[];
	
	// all buttons are same size
	private int buttonWidth;
	
		
	// ************  Initialization  **************
	
	protected ButtonImagePalette() {
		tilePalette = new Bitmap[PALETTE_SIZE];
		buttonWidth = 0;
		// TODO fix access to this - not a great design to enforce
		// that this method needs to be called in MainView when it 
		// loads the surface (in case it changes at runtime?)
		buttonWidth = MainView.getTileWidth() + (MainView.getTileWidth()/2);  
		// Images are decoded at resource size and then scaled once to buttonWidth, which is 1.5
		// tile widths (tile 32 gives 48, tile 33 gives 33 + 16 = 49). loadImages must run before
		// adjustToScreen or there is nothing to scale.
		loadImages(MainActivity.getMainResources());
		adjustToScreen(buttonWidth);
	}

	// Singleton Design Pattern
	public static ButtonImagePalette getInstance() {
		// The first call builds the palette, so MainActivity and MainView must already be able to
		// supply resources and tile width.
		if (instance == null) {
			instance = new ButtonImagePalette();
		}
        return instance;
	}
	
	public void loadImages(Resources res) {
		loadButtonImages(res);
	}
	
	//TODO add appropriate buttons and resize buttons at install time?  
	// would like to keep images drawn at desired device resolution
	// for best possible placement.
		
	private void loadButtonImages(Resources res) {
		tilePalette[BLANK] = BitmapFactory.decodeResource(res, R.drawable.blankbutton);
		tilePalette[MOVE_UP] = BitmapFactory.decodeResource(res, R.drawable.moveupbutton);
		tilePalette[MOVE_DOWN] = BitmapFactory.decodeResource(res, R.drawable.movedownbutton);
		tilePalette[MOVE_RIGHT] = BitmapFactory.decodeResource(res, R.drawable.moverightbutton);
		tilePalette[MOVE_LEFT] = BitmapFactory.decodeResource(res, R.drawable.moveleftbutton);
		tilePalette[EXIT] = BitmapFactory.decodeResource(res, R.drawable.mapexitbutton);
		tilePalette[AYE_OK] = BitmapFactory.decodeResource(res, R.drawable.ayebutton);
		tilePalette[NAY_CANCEL] = BitmapFactory.decodeResource(res, R.drawable.naybutton);
		tilePalette[NEW] = BitmapFactory.decodeResource(res, R.drawable.newbutton);
		tilePalette[LOAD] = BitmapFactory.decodeResource(res, R.drawable.loadbutton);
		tilePalette[SAVE] = BitmapFactory.decodeResource(res, R.drawable.savebutton);
		tilePalette[REROLL] = BitmapFactory.decodeResource(res, R.drawable.rerollbutton);
		tilePalette[HOME] = BitmapFactory.decodeResource(res, R.drawable.homebutton);
		tilePalette[PLAYER] = BitmapFactory.decodeResource(res, R.drawable.playerbutton);
		tilePalette[BACKPACK] = BitmapFactory.decodeResource(res, R.drawable.backpackbutton);
		tilePalette[HAND] = BitmapFactory.decodeResource(res, R.drawable.handbutton);
		tilePalette[EYE] = BitmapFactory.decodeResource(res, R.drawable.eyebutton);
		tilePalette[EQUIPMENT] = BitmapFactory.decodeResource(res, R.drawable.equipmentbutton);
		tilePalette[SELL] = BitmapFactory.decodeResource(res, R.drawable.sellbutton);
		tilePalette[MELEE_ATTACK] = BitmapFactory.decodeResource(res, R.drawable.meleeattackbutton);
		tilePalette[RANGE_ATTACK] = BitmapFactory.decodeResource(res, R.drawable.rangedattackbutton);
		tilePalette[EXECUTE_ATTACK] = BitmapFactory.decodeResource(res, R.drawable.attackbutton);
		tilePalette[PASS_ACTION] = BitmapFactory.decodeResource(res, R.drawable.waitaction);
		tilePalette[GIVE_ACTION] = BitmapFactory.decodeResource(res, R.drawable.givebutton);
		tilePalette[MAGIC_ACTION] = BitmapFactory.decodeResource(res, R.drawable.magicbutton);
		tilePalette[LOG_BOOK] = BitmapFactory.decodeResource(res, R.drawable.logbutton);
		tilePalette[TALK] = BitmapFactory.decodeResource(res, R.drawable.maptalkbutton);
		tilePalette[HEAL] = BitmapFactory.decodeResource(res, R.drawable.healbutton);
	}

	/**
	 * Replaces each loaded bitmap with a square copy of the given width; empty slots are skipped.
	 * Calling it again scales the already scaled copies, not the decoded originals.
	 */
	public void adjustToScreen(int buttonPixelWidth) {
		// here we scale the button from the png size to the size
		// that it will appear on the screen according to the tile size
		for (int counter = 0; counter < tilePalette.length; counter++) {
			if (tilePalette[counter] != null) {
				tilePalette[counter] = Bitmap.createScaledBitmap(
					tilePalette[counter], buttonPixelWidth, buttonPixelWidth, true);
			}
		}
	}

	// ************** Getters and Setters ***************
	
	
	public Bitmap getButtonImage(int buttonID) {
		// buttonID must be one of the constants above; anything outside 0 to PALETTE_SIZE - 1
		// throws ArrayIndexOutOfBoundsException.
		return tilePalette[buttonID];
	}
	
	/**
	 * Width fixed at construction; later adjustToScreen calls do not change it.
	 */
	public int getButtonWidth() {
		return buttonWidth;
	}
	
}
