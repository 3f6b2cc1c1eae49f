/*
 * Shows a modal scroll over the game, with wrapped text, an icon and one or two response buttons.
 * activate() sets text, icon and type and enters PROCLAIMING. draw() paints the scroll, icon, text
 * and buttons, rewrapping the text on every call. pressButton() turns a hit on the aye or nay
 * button into state AYE or NAY. The caller polls the hasGotten methods, then calls deActivate() to
 * return to SILENT. All layout is derived from the tile width in prepareForScreen().
 */
package com.lorrenor.adungeonhorrordeedpilot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class TownCrier {
	/**
	 * Each LINE_SHIFT forces a break. Two in a row leave an empty segment, which createLineList
	 * turns into a blank line.
	 */
	public static String PROCLAMATION_SHOUT = "Oyez, Oyez, Oyez!" + TownCrier.LINE_SHIFT + TownCrier.LINE_SHIFT;
	public static String PROCLAMATION_INTRO = "On this hour of this day, it is hereby proclaimed";
	
	/*  A Town Crier will either proclaim come news and the party
	 *  may either listen to it ("AYE"), or the crier will seek approval 
	 *  for a plan of action, which the party may either accept ("AYE")
	 *  or decline ("NAY")
	 */
	public enum CrierType {AYE, AYE_NAY};
	
	/*  
	 *  PROCLAIMING = When the crier is giving his text
	 *  SILENT = When the crier is waiting for something to say, or has just finished talking
	 *  AYE = After they players hit the response button, "I'll stick around for this"
	 *  NAY = After the players hit a different response button, "I'm not being told what to do!"
	 */
	public enum CrierState {PROCLAIMING, SILENT, AYE, NAY};
	
	private CrierType type;
	private CrierState state;
	private String proclamation;
	private Bitmap icon;
	
	private int tileWidth;
	private int width;
	private static final int WIDTH_IN_TILES = 8;
	private static final int HEIGHT_IN_TILES = 8;
	private int pixelPositionX;
	private int pixelPositionY;
	private int iconPixelPositionX;
	private int iconPixelPositionY;
	private int buttonSideLength;
	private Bitmap ayeButtonImage;
	private Bitmap nayButtonImage;
	private Rect ayeButtonRect = new Rect();
	private Rect nayButtonRect = new Rect();
	
	private Bitmap defaultIcon;
	private Bitmap backgroundScroll;

	private static final String LINE_SHIFT = "&";
	
	private int lineYSkip;
	private List<String> lineList;
	private Rect textRect;
	/**
	 * Text size scales with tile width: 12 at 32-pixel tiles, so 24 at 64-pixel tiles.
	 */
	private static final float TILE_BASE_WIDTH = 32f;
	private static final float TEXT_BASE_SIZE = 12f;
	private int lineWidth;
	private Paint blackPaint = new Paint();


	public TownCrier(int tileWidth) {
		lineYSkip = 0;
		lineList = new ArrayList<String>();
		type = CrierType.AYE;
		state = CrierState.SILENT;
		proclamation = new String("");
		icon = null;
		this.tileWidth = tileWidth;
		
		prepareForScreen();
	}

	public void setType(CrierType type) {
		this.type = type;
		createButtonRects();
	}

	/**
	 * The scroll sits one tile in from the top-left, which fits the 8x8-tile overlap scroll inside
	 * a 9-tile view. With tileWidth 32 the icon lands at (248, 40) and lineWidth = 256 - 32 - 12 =
	 * 212.
	 */
	public void prepareForScreen() {
		width = WIDTH_IN_TILES * tileWidth;
    	pixelPositionX = tileWidth;
    	pixelPositionY = tileWidth;
    	
		iconPixelPositionX = pixelPositionX + 6 * tileWidth + tileWidth * 3 / 4;
		iconPixelPositionY = pixelPositionY + tileWidth / 4;
		// loadGraphics() must run before createButtonRects(), which uses the buttonSideLength it
		// sets. It also resets the icon to the default.
		loadGraphics();
		createButtonRects();
		float textSize = TEXT_BASE_SIZE * tileWidth / TILE_BASE_WIDTH;
		blackPaint.setColor(Color.BLACK);
		blackPaint.setTextSize(textSize);
		blackPaint.setStyle(Paint.Style.FILL);
		blackPaint.setAntiAlias(true);
		lineWidth = width - tileWidth - (int)textSize;
		int yOffset = tileWidth * 2 / 3;
		int xOffset = tileWidth / 3;
		// drawLines uses only the left and top of this rectangle.
		textRect = new Rect(pixelPositionX + xOffset, pixelPositionY + yOffset, pixelPositionX + xOffset + (8 * tileWidth), pixelPositionY + yOffset + (1 * tileWidth));
	}

	private void loadGraphics() {
		backgroundScroll = WallPaperPalette.getInstance().getImage(WallPaperPalette.WallPaperType.OVERLAP_SCREEN_SCROLL);
		buttonSideLength = tileWidth * 5 / 4;
		ayeButtonImage = BitmapFactory.decodeResource(MainActivity.getMainResources(), R.drawable.crierayebutton);
		ayeButtonImage = Bitmap.createScaledBitmap(ayeButtonImage, buttonSideLength, buttonSideLength, true);
		nayButtonImage = BitmapFactory.decodeResource(MainActivity.getMainResources(), R.drawable.criernaybutton);
		nayButtonImage = Bitmap.createScaledBitmap(nayButtonImage, buttonSideLength, buttonSideLength, true);
		defaultIcon = BitmapFactory.decodeResource(MainActivity.getMainResources(), R.drawable.towncrier);
		defaultIcon = Bitmap.createScaledBitmap(defaultIcon, tileWidth, tileWidth, true);
		icon = defaultIcon;
	}

	private void createButtonRects() {
		// With tileWidth 32, buttons are 40 pixels square and run from y=240 to y=280. The aye
		// button spans x 40–80 and the nay button x 240–280.
		int topY = pixelPositionY + (int)(6.5 * tileWidth);
		int bottomY = topY + buttonSideLength;
    	int leftEdge = pixelPositionX + tileWidth * 1 / 4;
    	int rightEdge = leftEdge + buttonSideLength;
		ayeButtonRect.set(leftEdge, topY, rightEdge, bottomY);
		// For AYE, the nay rectangle keeps its old bounds, but draw() and pressButton() ignore it.
		if (type == CrierType.AYE_NAY) {
	    	leftEdge = leftEdge + (tileWidth * 6) + tileWidth * 1 / 4;
	    	rightEdge = leftEdge + buttonSideLength;
			nayButtonRect.set(leftEdge, topY, rightEdge, bottomY);
		}
	}
	
	/**
	 * Walks back to the previous whitespace and returns the index after it. Returns 0 when no
	 * whitespace is found down to index 0.
	 */
	private int findPreviosAfterSpaceIndex(String text, int i) {
		// The start index must be a valid position. For "ab cd" with i=4, it stops at the space at
		// 2 and returns 3.
		while (i >= 0 && !Character.isWhitespace(text.charAt(i))) {
			i--;
		}
		return i+1;
	}
	
	private void createLineList(String displayText) {
		Rect boundRect = new Rect();
		blackPaint.getTextBounds(displayText, 0, displayText.length(), boundRect);
		// Characters per line are estimated from the measured text width. For example, 100
		// characters measuring 424 pixels with lineWidth 212 give 2.0 lines, so 50 characters per
		// line. The "&" marks are measured too.
		float minNumberOfLinesF = (float)boundRect.width() / lineWidth;
		int characterCountPerLine = (int)(displayText.length() / minNumberOfLinesF);
		// Line spacing is the text bounds height plus 3 pixels.
		lineYSkip = boundRect.height() + 3;
		lineList.clear();
		
		// first split on any new lines
		String[] TextLines = displayText.split(LINE_SHIFT);
		for (int i=0; i<TextLines.length; i++) {
			boolean moreLinesInText = true;
			int startIndex = 0;
			int endIndex = startIndex + characterCountPerLine;
			while (moreLinesInText) {
				// The last chunk is clamped to the segment end, and this pass ends the loop.
				if (endIndex > TextLines[i].length()) {
					endIndex = TextLines[i].length();
					moreLinesInText = false;
				}
				// Stops when the previous chunk ended exactly at the segment end, which prevents
				// an empty trailing line.
				if (startIndex>=TextLines[i].length() && TextLines[i].length() != 0) {
					break;
				}
				if (endIndex != TextLines[i].length() ) {
					// Breaks move only when they split a word. "the cat sat" with 5 per line gives
					// end 5 ('c','a'), which backs up to 4 for "the". Then end 9 backs up to 8 for
					// "cat", and the rest gives "sat".
					if (!Character.isWhitespace(TextLines[i].charAt(endIndex-1)) &&  !Character.isWhitespace(TextLines[i].charAt(endIndex))) {
						int wordStartIndex = findPreviosAfterSpaceIndex(TextLines[i], endIndex - 1);
						// a word longer than a line is cut instead of moved to the next line
						if (wordStartIndex > startIndex) {
							endIndex = wordStartIndex;
						}
					}
				}
				String nextLine = "";
				if (TextLines[i].length() == 0) {
					// catching blank input line
					nextLine = TextLines[i];
					moreLinesInText = false;
				}
				else {
					// trim() drops spaces left at chunk edges by the word backtracking.
					nextLine = TextLines[i].substring(startIndex, endIndex).trim();
				}
				lineList.add(nextLine);
		        startIndex = endIndex;
		        endIndex = startIndex + characterCountPerLine;
			}
		}
	}

	public void draw(Canvas canvas) {
		// The scroll is drawn first so the icon, text and buttons appear on top of it.
		canvas.drawBitmap(backgroundScroll, pixelPositionX, pixelPositionY, null);
		if (icon != null) {
			canvas.drawBitmap(icon, iconPixelPositionX, iconPixelPositionY, null);
		}
		drawLines(canvas, proclamation);
		canvas.drawBitmap(ayeButtonImage, ayeButtonRect.left, ayeButtonRect.top, null);
		if (type == CrierType.AYE_NAY) {
			canvas.drawBitmap(nayButtonImage, nayButtonRect.left, nayButtonRect.top, null);
		}
	}
	
	public void pressButton(int pixelX, int pixelY) {
		// Presses count only while PROCLAIMING, so the first response is kept until activate() or
		// deActivate(). The aye button is tested first.
		if (state == CrierState.PROCLAIMING) {
			if (ayeButtonRect.contains(pixelX, pixelY)) {
				state = CrierState.AYE;
			}
			else if (type == CrierType.AYE_NAY) {
				if (nayButtonRect.contains(pixelX, pixelY)) {
					state = CrierState.NAY;
				}
			}
		}
	}

	public void activate(String proclamation, Bitmap icon, CrierType type) {
		this.proclamation = proclamation;
		// A null icon falls back to the default town crier image.
		this.icon = (icon == null) ? defaultIcon : icon;
		this.type = type;
		createButtonRects();
		state = CrierState.PROCLAIMING;
	}

	public void showInfo(String proclamation, Bitmap icon) {
		activate(proclamation, icon, CrierType.AYE);
	}
	
	public void showDecision(String choice, Bitmap icon) {
		activate(choice, icon, CrierType.AYE_NAY);
	}
	
	/**
	 * Also true in AYE and NAY, until deActivate() is called.
	 */
	public boolean isActive() {
		return (state != CrierState.SILENT);
	}

	public boolean hasGottenAnAye() {
		return (state == CrierState.AYE);
	}

	public boolean hasGottenANay() {
		return (state == CrierState.NAY);
	}

	public boolean hasGottenAResponse() {
		return (state == CrierState.NAY || state == CrierState.AYE);
	}

	public void deActivate() {
		state = CrierState.SILENT;
	}
	
	private void drawLines(Canvas canvas, String text) {
		createLineList(text);
		int yPosition = textRect.top;
		for (String s: lineList){
        	// drawText takes a baseline y, so the first line's baseline sits at textRect.top.
        	canvas.drawText(s, textRect.left, yPosition, blackPaint);
        	yPosition += lineYSkip;
        }
	}

}
