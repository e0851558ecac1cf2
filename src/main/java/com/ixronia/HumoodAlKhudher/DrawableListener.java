/*
 * Callback that receives an icon once it has been loaded.
 */
package com.ixronia.HumoodAlKhudher;

import android.graphics.drawable.Drawable;

public interface DrawableListener {
    public abstract void onIconLoaded(Drawable drawable);
}
