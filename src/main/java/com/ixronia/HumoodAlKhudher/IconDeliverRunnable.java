/*
 * Hands a freshly loaded icon to the request's listener on the handler's thread. It uses the
 * drawable captured at load time instead of reading the cache again.
 */
package com.ixronia.HumoodAlKhudher;

import android.graphics.drawable.Drawable;

final class IconDeliverRunnable
        implements Runnable {
    IconDeliverRunnable(IconLoaderRunnable loader, IconRequest request, Drawable drawable) {
        this.owner = loader;
        this.request = request;
        this.drawable = drawable;
    }

    public void run() {
        if (this.request.listener != null)
            this.request.listener.onIconLoaded(this.drawable);
    }

    final IconLoaderRunnable owner;
    final IconRequest request;
    final Drawable drawable;
}
