/*
 * Delivers an icon that is already cached to the request's listener, on the icon loader handler's
 * thread.
 */
package com.ixronia.HumoodAlKhudher;

import android.graphics.drawable.Drawable;

final class CachedIconRunnable
        implements Runnable {
    CachedIconRunnable(IconLoaderRunnable loader, IconRequest request) {
        this.owner = loader;
        this.request = request;
    }

    public void run() {
        if (this.request.listener != null) {
            // The cache is read again when this runs; if the entry is gone, the listener is not
            // called.
            Drawable drawable = this.owner.owner.cache.getDrawable(this.request.index);
            if (drawable != null)
                this.request.listener.onIconLoaded(drawable);
        }
    }

    final IconLoaderRunnable owner;
    final IconRequest request;
}
