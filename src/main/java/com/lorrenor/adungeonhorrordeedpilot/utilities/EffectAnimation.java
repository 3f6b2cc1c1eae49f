/*
 * Plays a one-shot sprite animation. Frame bitmaps are looked up by name in the DecorationPalette
 * singleton. start rewinds to the first frame, and updatePhysics advances one frame whenever more
 * than 200 ms of clock time have passed since the last step. draw paints the current frame until
 * the index runs past the last one, at which point isAnimating turns false. Frames must be loaded
 * before start, which does nothing while numberOfFrames is 0.
 */
package com.lorrenor.adungeonhorrordeedpilot.utilities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import com.lorrenor.adungeonhorrordeedpilot.DecorationPalette;

public class EffectAnimation {

    private static final long FRAME_DELAY = 200;
    private int frameNumber = 0;
    private int numberOfFrames = 0;
    private Bitmap[] frames;
    private boolean isAnimating = false;
    private long animationTime = 0;

    public EffectAnimation() {
    }

    public EffectAnimation(String[] frameNames) {
        initializeFromFrameNames(frameNames);
    }

    public void initializeFromFrameNames(String[] frameNames) {
        if (frameNames != null && frameNames.length > 0) {
            this.frames = new Bitmap[frameNames.length];

            int i = 0;
            for (String imageName : frameNames) {
                this.frames[i] = DecorationPalette.getInstance().getEntry(imageName);
                // The index advances inside the null test. One missing frame sets numberOfFrames
                // to 0, which makes start, updatePhysics and draw all do nothing.
                if (this.frames[i++] == null) {
                    Log.e(this.getClass().getSimpleName(), "Could not load " + imageName);
                    this.numberOfFrames = 0;
                    return;
                }
            }

            this.numberOfFrames = this.frames.length;
            this.frameNumber = 0;
        }
    }

    public void start() {
        if (this.numberOfFrames > 0) {
            this.frameNumber = 0;
            this.animationTime = System.currentTimeMillis();
            this.isAnimating = true;
        }
    }

    /**
     * Timing comes from System.currentTimeMillis, and at most one frame advances per call, so a
     * long pause skips no frames.
     */
    public void updatePhysics(long elapsed) {

        if (this.frameNumber < this.numberOfFrames) {
            if (System.currentTimeMillis() - this.animationTime > EffectAnimation.FRAME_DELAY) {
                this.animationTime = System.currentTimeMillis();
                this.frameNumber++;
                if (this.frameNumber == this.numberOfFrames){
                    this.isAnimating = false;
                }
            }
        }
    }

    public boolean isAnimating() {
        return this.isAnimating;
    }

    /**
     * Draws whenever the index is in range, whether or not start was called, so frame 0 shows
     * right after initialization.
     */
    public void draw(Canvas canvas, int x, int y) {
        if (this.frameNumber < this.numberOfFrames) {
            canvas.drawBitmap(frames[frameNumber], x, y, null);
        }
    }
}
