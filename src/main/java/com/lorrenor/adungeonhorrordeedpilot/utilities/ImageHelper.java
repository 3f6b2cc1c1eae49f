/*
 * Loads drawable resources by name through MainActivity's Resources, optionally scaled to a
 * square, and rotates bitmaps with a Matrix.
 */
package com.lorrenor.adungeonhorrordeedpilot.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.lorrenor.adungeonhorrordeedpilot.MainActivity;

public class ImageHelper {
	public static Bitmap loadImageFromResouceName(String resourceName)
	{
        int resourceId = MainActivity.getMainResources().getIdentifier(resourceName, "drawable", "com.lorrenor.adungeonhorrordeedpilot");
        // getIdentifier returns 0 when no drawable has that name, so callers get null here.
        if (resourceId == 0) return null;
        else
        {
            return BitmapFactory.decodeResource(MainActivity.getMainResources(),resourceId);
        }
	}

    public static Bitmap loadImageFromResourceName(String resourceName, int preferredSideLength)
    {
        Bitmap image = loadImageFromResouceName(resourceName);
        if(image != null)
        {
            // Both sides become preferredSideLength, so a non-square image is stretched.
            image = Bitmap.createScaledBitmap(image, preferredSideLength,preferredSideLength, true);
        }
        return image;
    }

    public static Bitmap rotateBitmap(Bitmap source, float angle)
    {
         Matrix matrix = new Matrix();
         matrix.postRotate(angle);
         // The result is sized to the rotated bounds, so a 90-degree turn swaps width and height.
         return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
