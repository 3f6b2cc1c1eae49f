/*
 * Draws a list of items on a canvas over a full-screen scroll backdrop. The item at the current
 * index is highlighted with a splatter image, and its icon is drawn near the lower right.
 * Subclasses supply each row's text and icon through getItemText and getItemIcon, which the
 * drawing code calls with indices from 0 to the list size minus one. All layout is computed once
 * in the constructor from the tile width, so a different tile size needs a new instance. draw and
 * removeSelection lock the list object, while the move methods and setItems change the index and
 * the list without locking.
 */
package com.lorrenor.adungeonhorrordeedpilot.entities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.lorrenor.adungeonhorrordeedpilot.MainActivity;
import com.lorrenor.adungeonhorrordeedpilot.R;
import com.lorrenor.adungeonhorrordeedpilot.WallPaperPalette;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectionScroll<SelectionItem>
{	
	private final static int SCREEN_WIDTH_IN_TILES = 9;
	private final static int SCREEN_HEIGHT_IN_TILES = 9;

	private final static float TEXT_BASE_SIZE = 12f;
	private final static float TILE_BASE_WIDTH = 32f;
	private final static String MEASURE_TEXT = "Fully Integrated";
	
	/**
	 * Position of the highlighted row in selectionList. It becomes -1 once moveSelectionUp runs on
	 * an empty list, for example after removing the only item, and getSelection treats that as no
	 * selection.
	 */
	protected int index = 0;
	protected List<SelectionItem> selectionList = new ArrayList<SelectionItem>();	
	
	private int pixelPositionX;
	private int pixelPositionY;
	private Rect textRect;
	private Rect selectionRect = new Rect();
	private int tileWidth;
	private Paint whitePaint = new Paint();
	private Paint brownPaint = new Paint();
	private Paint darkBrownPaint = new Paint();
	private Paint blackPaint = new Paint();
	private int lineYSkip = 0;
	
	private int iconPixelPositionX;
	private int iconPixelPositionY;

	private Bitmap background;
	private Bitmap selectionBackground;
	
	public SelectionScroll(int screenTileWidth)
	{
		tileWidth = screenTileWidth;
		
		this.prepareForScreen(tileWidth);
	}
	
	private void prepareForScreen(int tileWidth)
	{		
		this.background = WallPaperPalette.getInstance().getImage(WallPaperPalette.WallPaperType.FULL_SCREEN_SCROLL);
		selectionBackground = BitmapFactory.decodeResource(MainActivity.getMainResources(), R.drawable.selectionsplatter);		
		// The splatter is scaled to 6 tiles wide (9 / 1.5) and 2.5 tiles high (9 / 3.6) whatever
		// the source image size. With a 32-pixel tile that is about 192 by 80 pixels.
		double widhtScaling = ((SelectionScroll.SCREEN_WIDTH_IN_TILES / 1.5) * tileWidth) / selectionBackground.getWidth();
		double heightScaling = ((SelectionScroll.SCREEN_HEIGHT_IN_TILES / 3.6) * tileWidth) / selectionBackground.getHeight();
		selectionBackground = Bitmap.createScaledBitmap(selectionBackground, (int)(selectionBackground.getWidth() * widhtScaling), (int)(selectionBackground.getHeight() * heightScaling), true);
		
		// The backdrop and the text are offset by half a tile on both axes, which is 16 pixels for
		// a 32-pixel tile.
		this.pixelPositionX = this.pixelPositionY = tileWidth / 2;

		// Text size scales linearly with tile width: 12 at 32 pixels, 24 at 64.
		float textSize = (TEXT_BASE_SIZE * tileWidth) / TILE_BASE_WIDTH;
		this.preparePaint(this.whitePaint, textSize, 255, 255, 255);
		this.preparePaint(this.darkBrownPaint, textSize, 148, 81, 45);
		this.preparePaint(this.brownPaint, textSize, 174, 128, 34);
		this.preparePaint(this.blackPaint, textSize, 0, 0, 0);
		    
	    int yFontOffset = this.tileWidth * 2 / 3;
	    int xFontOffset = this.tileWidth / 3;	    
		// The drawing code reads the left and top of this rectangle. For a 32-pixel tile, text
		// starts at x 26 and the first baseline is at y 37.
		this.textRect = new Rect(this.pixelPositionX + xFontOffset, this.pixelPositionY + yFontOffset, 
				                 this.pixelPositionX + xFontOffset + (this.tileWidth * 8), 
				                 this.pixelPositionY + yFontOffset + (this.tileWidth * 1));
		Rect boundRect = new Rect();
		this.blackPaint.getTextBounds(MEASURE_TEXT, 0, MEASURE_TEXT.length(), boundRect);
		// Line spacing is the measured height of a fixed sample string at the current text size
		// plus 3 pixels, so rows stay apart as the font scales.
		this.lineYSkip = boundRect.height() + 3;
		
		// The icon's top-left corner sits 7.5 tiles in on both axes, which is 240 pixels for a
		// 32-pixel tile.
		this.iconPixelPositionX = (this.tileWidth * 7) + (this.tileWidth / 2);
		this.iconPixelPositionY = (this.tileWidth * 7) + (this.tileWidth / 2);
	}
	
	private void preparePaint(Paint paintToPrepare, float baseTextSize, int r, int g, int b)
	{
		paintToPrepare.setTextSize(baseTextSize);
		paintToPrepare.setStyle(Paint.Style.FILL);
		paintToPrepare.setAntiAlias(true);
		paintToPrepare.setColor(Color.argb(255, r, g, b));
	}
	
	public void draw(Canvas canvas, String title)
	{
		canvas.drawBitmap(this.background, this.pixelPositionX, this.pixelPositionY, null);
		// Locking the list here and in removeSelection keeps a removal from changing the size
		// while rows are being iterated and indexed.
		synchronized(this.selectionList)
		{
			this.drawSelectionLines(canvas, title);
			this.drawSelectionIcon(canvas);
		}		
	}
	
	/**
	 * A black copy is drawn one pixel down and to the right first, so the coloured text on top
	 * appears shadowed.
	 */
	private void drawShadowText(Canvas canvas, Paint paint, String text, int x, int y)
	{
		canvas.drawText(text, x + 1, y + 1, this.blackPaint);
		canvas.drawText(text, x, y, paint);
	}
	
	/**
	 * Empty text draws nothing, not even the splatter. Only the height of the measured text bounds
	 * is used: the splatter's top is placed 1.5 text heights above baseline y and drawn before the
	 * white text, so it lies under the glyphs.
	 */
	private void drawSelection(Canvas canvas, String text, int y)
	{
		if (text.length() > 0)
		{
			this.whitePaint.getTextBounds(text, 0, text.length(), selectionRect);
			this.selectionRect.top += y;
			this.selectionRect.bottom += y;
			this.selectionRect.left += this.textRect.left;
			this.selectionRect.right += this.textRect.left;	
			int newTop = y - ((int)(this.selectionRect.height() * 1.5));
			canvas.drawBitmap(this.selectionBackground, this.textRect.left,  newTop, null);
			this.drawShadowText(canvas, this.whitePaint, text, this.textRect.left, y);		
		}
	}
	
	/**
	 * The title takes the first baseline, and two line skips leave a blank row before item 0. Each
	 * item then advances one skip, and the row at index goes through drawSelection instead of
	 * being drawn in dark brown.
	 */
	private void drawSelectionLines(Canvas canvas, String title)
	{
		int yPosition = this.textRect.top;
		this.drawShadowText(canvas, this.darkBrownPaint, title, this.textRect.left, yPosition);
		yPosition += this.lineYSkip;
		yPosition += this.lineYSkip;
		for (int i = 0; i < selectionList.size(); i++)
		{
			String itemText = getItemText(i);
			if (index  == i)
			{
				this.drawSelection(canvas, itemText, yPosition);		
			}
			else
			{
				this.drawShadowText(canvas, this.darkBrownPaint, itemText, this.textRect.left, yPosition);
			}
			yPosition += this.lineYSkip;
		}		    
	}
	
	
	public abstract String getItemText(int index);
	public abstract Bitmap getItemIcon(int index);
	
	
	private void drawSelectionIcon(Canvas canvas)
	{
		if (selectionList.size() > 0)
		{
			// The icon follows the current index. A null icon, which SpellSelectionScroll always
			// returns, draws nothing.
			Bitmap bitmap = getItemIcon(index);
			if (bitmap != null)
			{
				canvas.drawBitmap(bitmap, this.iconPixelPositionX, this.iconPixelPositionY, null);
			}
		}
	}
	
	/**
	 * Returns null when index is outside the list, for example -1 after the list has been emptied.
	 */
	public SelectionItem getSelection()
	{
		SelectionItem selection = null;
		if (index >= 0 && index < this.selectionList.size())
		{
			selection = this.selectionList.get(index);
		}
		return selection;
	}
	
	/**
	 * Wraps past the last item back to 0; on an empty list the index ends at 0.
	 */
	public void moveSelectionDown()
	{
		index++;
		if (index >= this.selectionList.size())
		{
			index = 0;
		}
	}
	
	
	/**
	 * Wraps from the first item to the last; on an empty list this yields -1.
	 */
	public void moveSelectionUp()
	{
		index--;
		if (index < 0)
		{
			index = this.selectionList.size() - 1;
		}
	}
	
	/**
	 * Removes and returns the highlighted item, or returns null if index is out of range. The
	 * index then moves up one, to the item before the removed one. For example, removing item 0 of
	 * [a, b, c] leaves index 1, pointing at c; removing the only item leaves -1.
	 */
	public SelectionItem removeSelection()
	{
		SelectionItem selection = null;
		synchronized(this.selectionList)
		{
			if (index >= 0 && index < this.selectionList.size())
			{
				selection = this.selectionList.get(index);
				this.selectionList.remove(selection);
				this.moveSelectionUp();
			}
		}
		return selection;
	}
		
	/**
	 * Keeps the caller's list object itself rather than a copy, so later changes made by the
	 * caller show up here. The highlight resets to the first item.
	 */
	public void setItems(List<SelectionItem> items)
	{	
		this.selectionList = items;
		this.index = 0;
	}
	
	public int getNumberOfItems()
	{
		return this.selectionList.size();
	}	
	
}
