/*
 * Decodes a drawable in two passes: the first reads only its size, and the second decodes it at
 * the smallest power-of-two sample size that fits both limits.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Loads large images scaled down to the device's maximum texture size (0 while still unknown).
 */
public final class ImageHelper {
    public static int maxTextureWidth;
    public static int maxTextureHeight;

    public static void loadImage(ImageView view, Resources resources, int drawableId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, drawableId, options);
        int sampleSize = 1;
        // Example: 5000 pixels wide with a 2048 limit; 5000 and 2500 exceed it and 1250 fits, so
        // sampleSize is 4. A limit of 0 never triggers.
        while ((maxTextureWidth > 0 && options.outWidth / sampleSize > maxTextureWidth)
                || (maxTextureHeight > 0 && options.outHeight / sampleSize > maxTextureHeight)) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        view.setImageBitmap(BitmapFactory.decodeResource(resources, drawableId, options));
    }
}
