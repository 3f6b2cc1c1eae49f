package com.lorrenor.adungeonhorrordeedpilot;

import android.graphics.Bitmap;

import com.lorrenor.adungeonhorrordeedpilot.utilities.FileIO;
import com.lorrenor.adungeonhorrordeedpilot.utilities.FileParser;
import com.lorrenor.adungeonhorrordeedpilot.utilities.ImageHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton mapping decoration names to tile-width bitmaps read from the decorationspalette raw
 * resource.
 */
public class DecorationPalette {

	private HashMap<String, Bitmap> imageLookup;
	private Bitmap nullImage;
	
	private static DecorationPalette instance = null;
	
	protected DecorationPalette() {
		imageLookup = new HashMap<String, Bitmap>();
		// Loaded first because both readEntries and getEntry fall back to it for missing images.
		nullImage = ImageHelper.loadImageFromResourceName(
				"nulltile", MainView.getTileWidth());  
		loadImages();
	}
	
	// Singleton Design Pattern
	public static DecorationPalette getInstance() {
		if (instance == null) {
			instance = new DecorationPalette();
		}
        return instance;
	}

	/**
	 * If the palette key is never found the map stays empty. On an exception the error is logged
	 * and the map keeps whatever entries were read before it.
	 */
	private void loadImages() {
		try {
			// open the decoration palette resource
			FileIO.openReaderToResource(MainActivity.getMainResources(), R.raw.decorationspalette);
		    String line = null;
		    boolean foundStart = false;
		    while ((line = FileIO.readLine()) != null) {
			    //go until finding the keyword to start palette
		    	if (FileParser.lineContainsKey(line, FileParser.getImagePaletteKey())) {
		    		foundStart = true;
					break;  // break this loop if found keyword
			    }
		    }
			// read the entries if the palette keyword was found 
		    if(foundStart == true) {
		    	readEntries(MainView.getTileWidth());
		    }
		} catch (Exception e) {
			FileIO.logError();
			e.printStackTrace();
		} finally {
			FileIO.closeReader();
		}
	}
	
	private void readEntries(int tilePixelWidth) throws IOException {
	    try {
		    FileParser.moveToDataStart();
		    String line;		    
		    // read until hit terminal
		    while((line = FileIO.readLine()) != null && !FileParser.lineIsEndSection(line)) {
		    	// read name and file data
		    	if(FileParser.lineContainsKey(line, FileParser.getPaletteEntryKey())) {
		    		//expecting "paletteName = fileName"
				    String lineArray[] = FileParser.getLineDataArray(line);
					// Index 0 is the entry name, 1 the image resource name; a repeated name
					// replaces the earlier image.
					String entryName = lineArray[0].trim();
					Bitmap fileImage = ImageHelper.loadImageFromResourceName(lineArray[1], tilePixelWidth);
					if (fileImage == null) {
						fileImage = nullImage;
					}
					// store entry details in a key value pair	
					imageLookup.put(entryName, fileImage);
			    } 
		    }
	    } catch (IOException e) {
			//	pass error along to calling method
			throw e;
		} 
	}
	
	public Bitmap getEntry(String entryName) {
		Bitmap returnImage = imageLookup.get(entryName);
		if (returnImage == null) {
			returnImage = nullImage;
		}
		return returnImage;
	}
	
	/**
	 * Returns null, not an empty array, when there are no entries; order follows HashMap
	 * iteration, not file order.
	 */
	public String[] getDecorationNames() {
		String[] names = null;
		int numEntries = imageLookup.size();
		if (numEntries > 0) {
			names = new String[numEntries];
			int i = 0;
			for(Map.Entry<String, Bitmap> entry : imageLookup.entrySet()) {
				names[i] = entry.getKey();
				i++;
			}
		}
		return names;
	}
	
}
