/*
 * Store of drawables keyed by an integer index, read and filled by the icon loader.
 */
package com.ixronia.HumoodAlKhudher;

import android.graphics.drawable.Drawable;

public interface DrawableCache {
    public abstract boolean hasDrawable(int index);

    public abstract Drawable getDrawable(int index);

    public abstract void putDrawable(int index, Drawable drawable);
}
