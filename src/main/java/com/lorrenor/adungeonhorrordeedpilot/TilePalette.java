/*
 * Lazily builds one shared set of tile images and flags from the raw tilepalette resource. The
 * first line holding the palette key gives the palette size, which sizes three parallel arrays:
 * image, passable and water. Entry lines after it fill those arrays by index. Slots no entry
 * filled get the null tile image, and every image is then scaled to a square one tile wide. The
 * getters index the arrays directly.
 */
package com.lorrenor.adungeonhorrordeedpilot;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.lorrenor.adungeonhorrordeedpilot.utilities.FileIO;
import com.lorrenor.adungeonhorrordeedpilot.utilities.FileParser;
import com.lorrenor.adungeonhorrordeedpilot.utilities.ImageHelper;

import java.io.IOException;

public class TilePalette {
	
	private Bitmap[] tilePalette;
	private boolean[] isTilePassable;
	private boolean[] isTileWater;
	private int tilePixelWidth;
	private Bitmap nullTile;
	private static TilePalette instance = null;

	/**
	 * The null tile must be loaded before load(), because setNullImages() copies it into empty
	 * slots. Scaling runs last so those copies are scaled too.
	 */
	protected TilePalette(int tilePixelWidth) {
		this.tilePixelWidth = tilePixelWidth;
		nullTile = ImageHelper.loadImageFromResouceName("nulltile");
		load(MainActivity.getMainResources());
		adjustTilesToScreen();
	}
	
	public static TilePalette getInstance() {
		if (instance == null) {
			// The tile width is read only on the first call; later calls reuse that size.
			instance = new TilePalette(MainView.getTileWidth());
		}
		return instance;
	}
	
	public void load(Resources mainResources) {
		try {
			FileIO.openReaderToResource(MainActivity.getMainResources(), R.raw.tilepalette);
			String line;
		    while ((line = FileIO.readLine()) != null) {
		    	// Lines before the palette key line are skipped, and only the first matching line
		    	// is used.
		    	if (FileParser.lineContainsKey(line, FileParser.getImagePaletteKey())) {
		    		int size = Integer.valueOf(FileParser.getLineData(line));
		    		tilePalette = new Bitmap[size];
		    		isTilePassable = new boolean[size];
		    		isTileWater = new boolean[size];
		    		readEntries();
		    		break;
		    	}
		    }
		    FileIO.closeReader();
		}
		catch (Exception e) {
			FileIO.logError();
			e.printStackTrace();
		}
		setNullImages();
	}

	private void readEntries() throws IOException {
		try {
			FileParser.moveToDataStart();
			String line;
			while ((line = FileIO.readLine()) != null) {
				if (FileParser.lineIsEndSection(line)) {
					break;
				}
				if (FileParser.lineContainsKey(line, FileParser.getPaletteEntryKey())) {
					// Entry fields are image name, index, passable flag and water flag. A flag is
					// true only when its field equals 1, so "0" or "2" give false. The index must
					// lie in 0..size-1.
					String[] lineData = FileParser.getLineDataArray(line);
					Bitmap image = ImageHelper.loadImageFromResouceName(lineData[0]);
					int readIndex = Integer.valueOf(lineData[1]);
					tilePalette[readIndex] = image;
				    isTilePassable[readIndex] =  (1 == Integer.valueOf(lineData[2]));
				    isTileWater[readIndex] =  (1 == Integer.valueOf(lineData[3]));
				}
			}
		}
		catch (IOException e) {
			throw e;
		}
	}

	
	private void setNullImages() {
		int i;
		for (i = 0; i < tilePalette.length; i++) {
			if (tilePalette[i] == null) {
				tilePalette[i] = nullTile;
			}
		}
		
	}

	public void adjustTilesToScreen() {
		int i;
		for (i = 0; i < tilePalette.length; i++) {
			if (tilePalette[i] != null) {
				tilePalette[i] = Bitmap.createScaledBitmap(tilePalette[i], tilePixelWidth, tilePixelWidth, true);
			}
		}
		
	}
	
	/**
	 * No bounds check: an index outside the palette throws ArrayIndexOutOfBoundsException.
	 */
	public Bitmap getTile(int i) {
		return tilePalette[i];
	}

	public boolean isTilePassable(int i) {
		return isTilePassable[i];
	}

	public boolean isTileWater(int i) {
		return isTileWater[i];
	}

	public int getTilePixelWidth() {
		return tilePixelWidth;
	}

}
