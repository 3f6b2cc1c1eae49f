/*
 * Lazily builds one shared array of background bitmaps, one per WallPaperType. Each image is
 * stored at its type's id, so the ids must stay 0..n-1. Sizes come from the tile width on the
 * first getInstance(). The start screen and full scroll are 9x9 tiles, the overlap scroll is 8x8
 * from the same drawable, and the way sign is 9x1.
 */
package com.lorrenor.adungeonhorrordeedpilot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class WallPaperPalette {

	public enum WallPaperType {
		START_SCREEN(0),
		FULL_SCREEN_SCROLL(1),
		OVERLAP_SCREEN_SCROLL(2),
		WAY_SIGN(3);
		
		
		private int id;
		
		WallPaperType(int id) {this.id = id;}
		public int getId() {return id;}
		/**
		 * Linear scan by id. An unknown id throws IllegalArgumentException.
		 */
		public static WallPaperType getFromId(Integer index) {
			for (WallPaperType e: WallPaperType.values()) {
				if (e.getId()==(index)) return e;
			}
			throw new IllegalArgumentException("Invalid Item Id: " + index);
		}
	}

	/**
	 * With tileWidth 32, the start screen and full scroll are 288 pixels square, the overlap
	 * scroll 256 and the way sign 288x32.
	 */
	private static final int VIEW_PORT_WIDTH_IN_TILES = 9;
	private static final int VIEW_PORT_HEIGHT_IN_TILES = 9;
	
	private Bitmap[] images;
	private static WallPaperPalette instance = null;

	public WallPaperPalette(int tileWidth) {
		// The array is sized by the number of types, and each slot is indexed by getId(), so an id
		// at or above that count would throw.
		images = new Bitmap[WallPaperType.values().length];
		
		images[WallPaperType.START_SCREEN.getId()] = BitmapFactory.decodeResource(MainActivity.getMainResources(), R.drawable.startscreen);
		images[WallPaperType.START_SCREEN.getId()] = Bitmap.createScaledBitmap(images[WallPaperType.START_SCREEN.getId()], tileWidth * VIEW_PORT_WIDTH_IN_TILES, tileWidth * VIEW_PORT_HEIGHT_IN_TILES, true);
		
		images[WallPaperType.FULL_SCREEN_SCROLL.getId()] = BitmapFactory.decodeResource(MainActivity.getMainResources(), R.drawable.fullscreenscroll);
		images[WallPaperType.FULL_SCREEN_SCROLL.getId()] = Bitmap.createScaledBitmap(images[WallPaperType.FULL_SCREEN_SCROLL.getId()], tileWidth * VIEW_PORT_WIDTH_IN_TILES, tileWidth * VIEW_PORT_HEIGHT_IN_TILES, true);
		
		// The overlap scroll decodes the full scroll drawable separately and scales it one tile
		// smaller in each direction.
		images[WallPaperType.OVERLAP_SCREEN_SCROLL.getId()] = BitmapFactory.decodeResource(MainActivity.getMainResources(), R.drawable.fullscreenscroll);
		images[WallPaperType.OVERLAP_SCREEN_SCROLL.getId()] = Bitmap.createScaledBitmap(images[WallPaperType.OVERLAP_SCREEN_SCROLL.getId()], tileWidth * (VIEW_PORT_WIDTH_IN_TILES - 1), tileWidth * (VIEW_PORT_HEIGHT_IN_TILES - 1), true);
		
		images[WallPaperType.WAY_SIGN.getId()] = BitmapFactory.decodeResource(MainActivity.getMainResources(), R.drawable.waysignscroll);
		images[WallPaperType.WAY_SIGN.getId()] = Bitmap.createScaledBitmap(images[WallPaperType.WAY_SIGN.getId()], tileWidth * VIEW_PORT_WIDTH_IN_TILES, tileWidth, true);
}
	
	/**
	 * Only an instance made here is cached; constructing one directly does not set the shared
	 * instance.
	 */
	public static WallPaperPalette getInstance() {
		if (instance == null) {
			instance = new WallPaperPalette(MainView.getTileWidth());
		}
		return instance;
	}

	public Bitmap getImage(WallPaperType type) {
		return images[type.getId()];
	}
}
