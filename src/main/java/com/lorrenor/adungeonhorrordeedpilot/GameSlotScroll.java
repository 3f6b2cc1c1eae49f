package com.lorrenor.adungeonhorrordeedpilot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.lorrenor.adungeonhorrordeedpilot.entities.SelectionScroll;

import java.io.File;

/**
 * Scroll of save slot names; the icon marks a slot whose save file already exists.
 */
public class GameSlotScroll extends SelectionScroll<String>{

	private Bitmap floppyImg;
	// TODO possible to place this in base class but
	// maybe really could use a giant refactor of the 
	// buttons to try to centralize similar functionality

	public GameSlotScroll(int pixelWidth) {
		super(pixelWidth);
		floppyImg = BitmapFactory.decodeResource(
			MainView.instance.getResources(), R.drawable.floppy);
		// Scaled to a square of the scroll's pixel width.
		floppyImg = Bitmap.createScaledBitmap(floppyImg, pixelWidth, pixelWidth, true);
	}

	@Override
	public String getItemText(int listIndex) {
		return selectionList.get(listIndex);
	}
	
	@Override
	public Bitmap getItemIcon(int listIndex) {
		// we only show the floppy when the row's save file exists
		Bitmap theImg = null;
		if(getSlotFile(getItemText(listIndex)).exists()) {
			theImg = floppyImg;
		}
		return theImg;
	}
	
	public boolean selectionIsAnExistingFile() {
		boolean toReturn = false;
		// get the absolute path to the filename
		File file = new File(getFilePath());
		if (file.exists()) {
			toReturn = true;
		}
		return toReturn;		    	
	}
	
	
	public String getFilePath() {
		// save file of the selected slot on external storage
		return getSlotFile(getSelection()).getAbsolutePath();
	}
	
	private File getSlotFile(String slotName) {
		// A slot named "Slot1" is saved as "ADHDSlot1.txt" in the external storage root.
		return new File(Environment.getExternalStorageDirectory(), "ADHD" + slotName + ".txt");
	}
	
	
}
