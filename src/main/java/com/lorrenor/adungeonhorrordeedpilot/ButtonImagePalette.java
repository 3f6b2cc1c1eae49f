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
	private Bitmap buttonImages[];
	
	// all buttons are same size
	private int buttonWidth;
	
		
	// ************  Initialization  **************
	
	protected ButtonImagePalette() {
		buttonImages = new Bitmap[PALETTE_SIZE];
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
		buttonImages[BLANK] = BitmapFactory.decodeResource(res, R.drawable.blankbutton);
		buttonImages[MOVE_UP] = BitmapFactory.decodeResource(res, R.drawable.moveupbutton);
		buttonImages[MOVE_DOWN] = BitmapFactory.decodeResource(res, R.drawable.movedownbutton);
		buttonImages[MOVE_RIGHT] = BitmapFactory.decodeResource(res, R.drawable.moverightbutton);
		buttonImages[MOVE_LEFT] = BitmapFactory.decodeResource(res, R.drawable.moveleftbutton);
		buttonImages[EXIT] = BitmapFactory.decodeResource(res, R.drawable.mapexitbutton);
		buttonImages[AYE_OK] = BitmapFactory.decodeResource(res, R.drawable.ayebutton);
		buttonImages[NAY_CANCEL] = BitmapFactory.decodeResource(res, R.drawable.naybutton);
		buttonImages[NEW] = BitmapFactory.decodeResource(res, R.drawable.newbutton);
		buttonImages[LOAD] = BitmapFactory.decodeResource(res, R.drawable.loadbutton);
		buttonImages[SAVE] = BitmapFactory.decodeResource(res, R.drawable.savebutton);
		buttonImages[REROLL] = BitmapFactory.decodeResource(res, R.drawable.rerollbutton);
		buttonImages[HOME] = BitmapFactory.decodeResource(res, R.drawable.homebutton);
		buttonImages[PLAYER] = BitmapFactory.decodeResource(res, R.drawable.playerbutton);
		buttonImages[BACKPACK] = BitmapFactory.decodeResource(res, R.drawable.backpackbutton);
		buttonImages[HAND] = BitmapFactory.decodeResource(res, R.drawable.handbutton);
		buttonImages[EYE] = BitmapFactory.decodeResource(res, R.drawable.eyebutton);
		buttonImages[EQUIPMENT] = BitmapFactory.decodeResource(res, R.drawable.equipmentbutton);
		buttonImages[SELL] = BitmapFactory.decodeResource(res, R.drawable.sellbutton);
		buttonImages[MELEE_ATTACK] = BitmapFactory.decodeResource(res, R.drawable.meleeattackbutton);
		buttonImages[RANGE_ATTACK] = BitmapFactory.decodeResource(res, R.drawable.rangedattackbutton);
		buttonImages[EXECUTE_ATTACK] = BitmapFactory.decodeResource(res, R.drawable.attackbutton);
		buttonImages[PASS_ACTION] = BitmapFactory.decodeResource(res, R.drawable.waitaction);
		buttonImages[GIVE_ACTION] = BitmapFactory.decodeResource(res, R.drawable.givebutton);
		buttonImages[MAGIC_ACTION] = BitmapFactory.decodeResource(res, R.drawable.magicbutton);
		buttonImages[LOG_BOOK] = BitmapFactory.decodeResource(res, R.drawable.logbutton);
		buttonImages[TALK] = BitmapFactory.decodeResource(res, R.drawable.maptalkbutton);
		buttonImages[HEAL] = BitmapFactory.decodeResource(res, R.drawable.healbutton);
	}

	/**
	 * Replaces each loaded bitmap with a square copy of the given width; empty slots are skipped.
	 * Calling it again scales the already scaled copies, not the decoded originals.
	 */
	public void adjustToScreen(int buttonPixelWidth) {
		// here we scale the button from the png size to the size
		// that it will appear on the screen according to the tile size
		for (int counter = 0; counter < buttonImages.length; counter++) {
			if (buttonImages[counter] != null) {
				buttonImages[counter] = Bitmap.createScaledBitmap(
					buttonImages[counter], buttonPixelWidth, buttonPixelWidth, true);
			}
		}
	}

	// ************** Getters and Setters ***************
	
	
	public Bitmap getButtonImage(int buttonID) {
		// buttonID must be one of the constants above; anything outside 0 to PALETTE_SIZE - 1
		// throws ArrayIndexOutOfBoundsException.
		return buttonImages[buttonID];
	}
	
	/**
	 * Width fixed at construction; later adjustToScreen calls do not change it.
	 */
	public int getButtonWidth() {
		return buttonWidth;
	}
	
}
