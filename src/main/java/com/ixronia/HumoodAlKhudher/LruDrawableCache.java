/*
 * Implements DrawableCache on Picasso's LruCache, storing bitmaps under the decimal string of the
 * index. Drawables going in are reduced to bitmaps. Drawables coming out are new BitmapDrawables
 * built with the resources of a weakly held context.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.LruCache;

import java.lang.ref.WeakReference;

public final class LruDrawableCache
        implements DrawableCache {
    public LruDrawableCache(Context context) {
        this.contextRef = null;
        this.lruCache = new LruCache(context);
        this.contextRef = new WeakReference(context);
    }

    @Override
    public boolean hasDrawable(int index) {
        return this.lruCache.get(Integer.toString(index)) != null;
    }

    @Override
    public Drawable getDrawable(int index) {
        // Returns null when the bitmap is absent or the context has been collected. Each hit wraps
        // the same bitmap in a new BitmapDrawable.
        Resources resources = null;
        Bitmap bitmap = this.lruCache.get(Integer.toString(index));
        Context context = null;
        if (this.contextRef != null)
            context = (Context) this.contextRef.get();
        if (context != null)
            resources = context.getResources();
        Drawable drawable = null;
        if ((bitmap != null) && (resources != null))
            drawable = new BitmapDrawable(resources, bitmap);
        return drawable;
    }

    @Override
    public void putDrawable(int index, Drawable drawable) {
        Bitmap bitmap = null;
        if ((drawable instanceof BitmapDrawable)) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Render other drawables into a bitmap of at least 1x1 pixels
            Canvas canvas;
            // For example, a drawable reporting -1 by -1 (no intrinsic size) becomes a 1x1 bitmap,
            // while one reporting 48 by 32 becomes 48x32.
            int width = drawable.getIntrinsicWidth();
            if (width <= 0)
                width = 1;
            int height = drawable.getIntrinsicHeight();
            if (height <= 0)
                height = 1;
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        // Null is possible only when a BitmapDrawable carries no bitmap.
        if (bitmap != null)
            this.lruCache.set(Integer.toString(index), bitmap);
    }

    private final LruCache lruCache;
    private WeakReference contextRef;
}
