/*
 * Loads, once per process, the table that links each entity name to a tile image and an
 * EntityType, read from the raw entitypalette resource. getInstance builds the single instance on
 * first use, sized to MainView's tile width. The constructor loads a placeholder image, then load
 * scans the file for the image palette section and hands off to readEntries, which fills two
 * name-keyed maps. The lookups and getEncounterNames only read those maps afterwards.
 */
package com.lorrenor.adungeonhorrordeedpilot.entities;

import android.graphics.Bitmap;

import com.lorrenor.adungeonhorrordeedpilot.MainActivity;
import com.lorrenor.adungeonhorrordeedpilot.MainView;
import com.lorrenor.adungeonhorrordeedpilot.R;
import com.lorrenor.adungeonhorrordeedpilot.utilities.FileIO;
import com.lorrenor.adungeonhorrordeedpilot.utilities.FileParser;
import com.lorrenor.adungeonhorrordeedpilot.utilities.ImageHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class EntityPalette
{
	 
	// singleton
	private static EntityPalette instance = null;
	
	
	HashMap<String, Bitmap> imageLookup = new HashMap<String, Bitmap>();
	HashMap<String, EntityType> typeLookup = new HashMap<String, EntityType>();
	Bitmap nullImage = null;
	
	public EntityPalette(int tilePixelWidth)
	{
		// load the default null tile
		nullImage = ImageHelper.loadImageFromResourceName("nulltile", tilePixelWidth);
		// Entries whose image fails to load are given this placeholder, so without it the process
		// exits.
		if(nullImage == null)
			System.exit(0);
		load(tilePixelWidth);
	}
	
	public static EntityPalette getInstance()
	{
		if(instance == null)
			instance = new EntityPalette(MainView.getTileWidth());
		return instance;
	}
		
	public void load(int tilePixelWidth)
	{  
	 	try{
			FileIO.openReaderToResource(MainActivity.getMainResources(),  R.raw.entitypalette);
			String fileRecord = FileIO.readLine();
			// read until we find the images section
			while(fileRecord != null)
			{
				if(FileParser.lineContainsKey(fileRecord, FileParser.getImagePaletteKey()))
				{
					readEntries(tilePixelWidth);
					// Only the first image palette section is read, because the scan stops once
					// readEntries returns.
					break;
				}
				else
					fileRecord = FileIO.readLine();
			}
	 	} 
		catch (Exception e)
		{
			// Any failure is logged and swallowed, and entries read before it stay in the maps. An
			// unknown type description or a short entry line are examples of such failures. The
			// finally block closes the reader in every case.
			FileIO.logError();
			e.printStackTrace();
		}  
		finally
		{
			FileIO.closeReader();
		}
	}
	
	private void readEntries(int tilePixelWidth) throws IOException
	{
		try{
			FileParser.moveToDataStart();
			String fileRecord = FileIO.readLine();
			String[] entryData; 
			while((fileRecord != null) && (!FileParser.lineIsEndSection(fileRecord)))
			{
				if(FileParser.lineContainsKey(fileRecord,	FileParser.getPaletteEntryKey()))
				{ 
					// The fields are, in order, the name, the image resource name and the type
					// description. A repeated name overwrites the earlier entry in both maps.
					entryData = FileParser.getLineDataArray(fileRecord);
					String encounterName = entryData[0].trim();
					Bitmap image = ImageHelper.loadImageFromResourceName(entryData[1], tilePixelWidth);
					if(image == null)
						image = nullImage;
				
					// An unknown description throws IllegalArgumentException, which ends reading
					// at this line. The image already loaded for this line is not stored.
					EntityType type = (EntityType.getFromDescription(entryData[2]));
					                                 
					imageLookup.put(encounterName, image);
					typeLookup.put(encounterName, type);
				}
				fileRecord = FileIO.readLine();
			}  
		}catch(IOException ex){
			throw ex;
		} 
	} 
	
	/**
	 * Returns null for a name that the palette does not hold.
	 */
	public  Bitmap getEntry(String entitiyName)
	{
		return imageLookup.get(entitiyName);
	}
	
	public  EntityType getType(String entityName)
	{
		return typeLookup.get(entityName);
	}
	
	
	public String[] getEncounterNames(EntityType type)
	{
		 String[] names = null;
		 // Counting first sizes the array exactly. When no entry has the type, the method returns
		 // null rather than an empty array. The names come in HashMap iteration order, not file
		 // order.
		 int size = getSameTypeCount(type);
		 if(size > 0)
		 {
			 names = new String[size];
			 int count = 0;
			 for(Map.Entry<String, EntityType> entry : typeLookup.entrySet())
			 {
				 if(entry.getValue() == type)
					 names[count++] = entry.getKey();
			 }
		 }
		 return names;
	}
	
	private int getSameTypeCount(EntityType type)
	{
		int count = 0;
		for(Map.Entry<String, EntityType> entry : typeLookup.entrySet())
		 {
			 if(entry.getValue() == type)
				 ++count;
		 }
		return count;
	}

}
