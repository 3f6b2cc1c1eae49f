/*
 * Draws a parchment scroll with an optional icon and word-wrapped text onto a canvas, with every
 * size derived from the tile width of a nine-by-nine-tile screen. prepareForScreen computes the
 * text size, wrap width, text origin and icon rectangles, and it must run before drawing; the
 * constructor calls it, and it can be called again when the tile width changes. drawScroll paints
 * the background chosen by ScrollType, then the icon, then passes the text to drawLines. drawLines
 * rebuilds the shared line list and line spacing on each call.
 */
package com.lorrenor.adungeonhorrordeedpilot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Scroll {

    /**
     * Marks a forced line break in scroll text. The text is split on it before wrapping, and as a
     * regular expression it matches a literal ampersand.
     */
    private static final String LINE_SHIFT = "&";

    /**
     * Text size at a 32-pixel tile, scaled linearly for other tile widths.
     */
    private static final float TEXT_BASE_SIZE = 12.0f;
    private static final float TILE_BASE_WIDTH = 32.0f;

    private int width;

    private Paint blackPaint = new Paint();

    private int lineWidth;

    private Rect textRect;

    /**
     * Baseline spacing and the wrapped lines, both rewritten by createLineList on every draw.
     */
    private int lineYSkip = 0;
    private List<String> lineList = new ArrayList<String>();

    private Bitmap waySignScroll;
    private Bitmap fullScreenScroll;
    private int pixelPositionX;
    private int pixelPositionY;
    private Rect waySignDestination;
    private Rect waySignSource;
    private int iconPixelPositionX;
    private int iconPixelPositionY;


    private static final int SCREEN_WIDTH_IN_TILES = 9;
    private static final int SCREEN_HEIGHT_IN_TILES = 9;

    public Scroll(int tileWidth) {
        prepareForScreen(tileWidth);
    }

    public void prepareForScreen(int tileWidth) {
        // For tileWidth 32 this gives textSize 12, width 288, lineWidth 244, text origin (26, 37),
        // full-screen icon at (240, 240) and way-sign icon rectangle (256, 20)-(280, 44).
        this.width = tileWidth * SCREEN_WIDTH_IN_TILES;

        waySignScroll = WallPaperPalette.getInstance().getImage(WallPaperPalette.WallPaperType.WAY_SIGN);
        fullScreenScroll = WallPaperPalette.getInstance().getImage(WallPaperPalette.WallPaperType.FULL_SCREEN_SCROLL);

        this.pixelPositionX = tileWidth/2;
        this.pixelPositionY = tileWidth/2;

        float textSize = (tileWidth * TEXT_BASE_SIZE)/TILE_BASE_WIDTH;
        blackPaint.setColor(Color.BLACK);
        blackPaint.setTextSize(textSize);
        blackPaint.setStyle(Paint.Style.FILL);
        blackPaint.setAntiAlias(true);

        // The line width leaves room for one tile of margin and one text size.
        this.lineWidth = this.width - tileWidth - (int)textSize;

        // Only the left edge and top of textRect are read, and drawLines uses the top as the first
        // text baseline.
        int yFontOffset = tileWidth*2/3;
        int xFontOffset = tileWidth/3;
        textRect = new Rect( this.pixelPositionX + xFontOffset ,
                this.pixelPositionY + yFontOffset,
                this.pixelPositionX + xFontOffset + 8*tileWidth,
                this.pixelPositionY + yFontOffset + 1*tileWidth);

        // The full-screen icon is drawn unscaled, with its top-left corner 7.5 tiles in on both
        // axes.
        iconPixelPositionX = 7*tileWidth + tileWidth/2;
        iconPixelPositionY = 7*tileWidth + tileWidth/2;

        int waySignIconPixelPositionX = iconPixelPositionX + tileWidth/2;
        int waySignIconPixelPositionY = 5*tileWidth/8;
        // The way-sign icon takes the top-left tile-sized square of the icon bitmap and draws it
        // scaled to a square three quarters of a tile wide.
        waySignSource = new Rect(0,0,tileWidth,tileWidth);
        waySignDestination = new Rect(waySignIconPixelPositionX,
                                        waySignIconPixelPositionY,
                                        waySignIconPixelPositionX + 6*tileWidth/8,
                                        waySignIconPixelPositionY + 6*tileWidth/8);
    }



    /**
     * Returns the index just after the nearest whitespace at or before i. With no whitespace down
     * to index 0 the result is 0.
     */
    private int findPreviosAfterSpaceIndex(String line, int i) {
        while (i >= 0) {
            if (Character.isWhitespace(line.charAt(i))) {
                return i + 1;
            }
            i--;
        }
        return i+1;
    }

    /**
     * Wraps the text into lineList using an average character budget per line, rather than
     * measuring each line.
     */
    private void createLineList(String sourceText) {
        if (sourceText.trim().length() == 0) {
            sourceText = "?";
        }
        final Rect bounds = new Rect();
        blackPaint.getTextBounds(sourceText, 0, sourceText.length(), bounds);

        // numberOfLines is the measured pixel width of the whole string divided by lineWidth. For
        // example, 100 characters measuring 488 pixels with lineWidth 244 give 2.0 lines and 50
        // characters per line. Text narrower than one line gives a budget larger than its length,
        // so each segment stays on one line.
        float numberOfLines = bounds.width() / (float)lineWidth;
        int maxCharsPerLine = (int) (sourceText.length()/numberOfLines);

        // blankLine is 1 characters of height plus 3 spacer pixels
        this.lineYSkip = bounds.height() + 3;

        this.lineList.clear();
        if (sourceText.trim().length() > 0) {
            // Each &-separated segment starts a new line. An empty segment between two markers
            // yields an empty line, while String.split drops trailing empty segments.
            final String[] tokenList = sourceText.split(LINE_SHIFT);

            for (int i = 0; i < tokenList.length; i++) {
                int startIndex = 0;
                int endIndex = startIndex + maxCharsPerLine;
                boolean thereAreLines = true;
                while (thereAreLines) {

                    // Reaching the segment end makes this the last pass for the segment.
                    if (endIndex > tokenList[i].length()) {
                        endIndex = tokenList[i].length();
                        thereAreLines = false;
                    }
                    // Stops once the segment is consumed. An empty segment passes this check, so
                    // it still adds its one empty line.
                    if (startIndex >= tokenList[i].length() && tokenList[i].length() != 0) {
                        break;
                    }


                    // When the cut falls inside a word, with non-whitespace both before and at
                    // endIndex, the cut moves back to the start of that word so the word begins
                    // the next line.
                    if (endIndex != tokenList[i].length()) {
                        if (!Character.isWhitespace(tokenList[i].charAt(endIndex-1))
                                && !Character.isWhitespace(tokenList[i].charAt(endIndex))) {
                            int wordStartIndex = findPreviosAfterSpaceIndex(tokenList[i], endIndex-1);
                            // a word longer than a line is cut instead of moved to the next line
                            if (wordStartIndex > startIndex) {
                                endIndex = wordStartIndex;
                            }
                        }
                    }

                    final String line;
                    if (tokenList[i].length() == 0) {
                        line = tokenList[i];
                    } else {
                        // Trimming removes the whitespace left at the cut points.
                        line = tokenList[i].substring(startIndex, endIndex).trim();
                    }
                    this.lineList.add(line);
                    startIndex = endIndex;
                    endIndex = startIndex + maxCharsPerLine;
                }
            }
        }
    }

    public enum ScrollType {
        WAY_SIGN,
        FULL_SCREEN
    }

    /**
     * Any type other than FULL_SCREEN gets the way-sign background, drawn half a tile from the
     * canvas origin. The icon is drawn only when one is given, and the text is drawn last so it
     * lies on top.
     */
    public void drawScroll(Canvas canvasLand, String text, ScrollType scrollType, Bitmap iconImage) {
        Bitmap scrollImage;
        switch (scrollType) {
            case FULL_SCREEN:
                scrollImage = fullScreenScroll;
                break;
            default:
                scrollImage = waySignScroll;
                break;
        }
        canvasLand.drawBitmap(scrollImage, pixelPositionX,
                                    pixelPositionY,
                                    null);

        if (iconImage != null) {
            switch (scrollType) {
                case WAY_SIGN:
                    canvasLand.drawBitmap(iconImage, waySignSource,
                                                waySignDestination,
                                                null);
                    break;
                default:
                    canvasLand.drawBitmap(iconImage, iconPixelPositionX,
                                                    iconPixelPositionY,
                                                    null);
                    break;
            }

        }

        drawLines(canvasLand, text);
    }

    private void drawLines(Canvas canvasLand, String text) {
        createLineList(text);
        int yPosition = textRect.top;
        // Each line is drawn at textRect.left, with its baseline lineYSkip below the previous one.
        for (String string : this.lineList) {
            canvasLand.drawText(string, textRect.left, yPosition, blackPaint);
            yPosition += this.lineYSkip;
        }

    }
}
