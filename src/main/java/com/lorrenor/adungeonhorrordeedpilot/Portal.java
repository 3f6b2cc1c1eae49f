/*
 * Holds one portal between maps: its target map, messages, plot key, and origin and destination
 * coordinates. readDefinition fills the fields from the reader FileIO has open. save writes them
 * back through FileIO as an indented section of keyed lines.
 */
package com.lorrenor.adungeonhorrordeedpilot;

import com.lorrenor.adungeonhorrordeedpilot.utilities.FileIO;
import com.lorrenor.adungeonhorrordeedpilot.utilities.FileParser;

import java.io.IOException;

public class Portal {

	String plotKey;
	String lockMessage;
	String openMessage;
	String message;
	String targetMap;
	int destinationX;
	int destinationY;
	int originX;
	int originY;
	
	public Portal() {
		// Strings start empty so that save's length checks work on fields the file never set;
		// coordinates default to 0.
		plotKey = "" ;
		lockMessage = "";
		openMessage = "" ;
		message = "";
		targetMap = "";
	}

	public void readDefinition() throws IOException {
		String line;
		// parse until end defintion
		FileParser.moveToDataStart();
		// Reads until an end-section line or the end of input. The first key test in the chain
		// that matches decides each line, and unmatched lines are ignored.
		while((line = FileIO.readLine()) != null && !FileParser.lineIsEndSection(line)) {
			if(FileParser.lineIsTargetMap(line)) {
				targetMap = FileParser.getLineData(line);
			} else if(FileParser.lineContainsKey(line, FileParser.getLockMessageKey())) {
				lockMessage = FileParser.getLineData(line);
			} else if(FileParser.lineContainsKey(line, FileParser.getOpenMessageKey())) {
				openMessage = FileParser.getLineData(line);
			} else if(FileParser.lineContainsKey(line, FileParser.getMessageKey())) {
				message = FileParser.getLineData(line);
			} else if(FileParser.lineContainsKey(line, FileParser.getPlotKeyKey())) {
				plotKey = FileParser.getLineData(line);
			} else if(FileParser.lineIsOrigin(line)) {
				String[] lineArray = FileParser.getLineDataArray(line);
				//expecting "x , y"
				originX = Integer.parseInt(lineArray[0].trim());
				originY = Integer.parseInt(lineArray[1].trim());
			} else if(FileParser.lineIsDestination(line)) {
				String[] lineArray = FileParser.getLineDataArray(line);
				//expecting "x , y"
				destinationX = Integer.parseInt(lineArray[0].trim());
				destinationY = Integer.parseInt(lineArray[1].trim());
			}
		}
	}

	public void save() {
		FileIO.writeLine( "    " + FileParser.getPortalKey());
		FileIO.writeLine( "    " + FileParser.getSectionStart());
		FileIO.writeLine( "        " + FileParser.getTargetMapKey() +  targetMap);
		// Lock, open and plot-key lines are written only when non-empty; the target map, message
		// and both coordinate pairs are always written.
		if(lockMessage.length() > 0) {
			FileIO.writeLine( "        " + FileParser.getLockMessageKey() +  lockMessage);
		}
		if(openMessage.length() > 0) {
			FileIO.writeLine( "        " + FileParser.getOpenMessageKey() +  openMessage);
		}
		FileIO.writeLine( "        " +FileParser.getMessageKey() +  message);
		if(plotKey.length() > 0) {
			FileIO.writeLine( "        " + FileParser.getPlotKeyKey() +  plotKey);
		} 
		// Origin (3, 7) is written as the origin key, 3, the delimiter, then 7.
		FileIO.writeLine( "        " + FileParser.getOriginKey() + originX + FileParser.getDataDelimeterKey() + originY);
		FileIO.writeLine( "        " +  FileParser.getDestinationKey() +  destinationX + FileParser.getDataDelimeterKey() +  destinationY);
		FileIO.writeLine( "    " + FileParser.getSectionEnd());
	}
}
