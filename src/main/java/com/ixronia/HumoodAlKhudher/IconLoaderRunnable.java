/*
 * Drains the owner's request queue front first. Each request is served from the cache when
 * possible. Otherwise the drawable is read from the typed icon array, stored in the cache, and
 * posted for delivery through the owner's handler. The drain holds this runnable's lock, so two
 * runs of this instance never drain at once.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

final class IconLoaderRunnable
        implements Runnable {
    IconLoaderRunnable(IconLoader iconLoader) {
        this.owner = iconLoader;
    }

    public void run() {
        synchronized (this) {
            while (this.owner.queue.size() > 0) {
                IconRequest request = (IconRequest) this.owner.queue.remove(0);
                if (request == null)
                    continue;
                // Deliver from the cache when the icon is already there
                if ((this.owner.cache.hasDrawable(request.index)) && (this.owner.cache.getDrawable(request.index) != null)) {
                    this.owner.handler.post(new CachedIconRunnable(this, request));
                    continue;
                }
                Context context = null;
                if (this.owner.contextRef != null)
                    context = (Context) this.owner.contextRef.get();
                TypedArray icons = null;
                if (this.owner.iconsRef != null)
                    icons = (TypedArray) this.owner.iconsRef.get();
                // A collected array is obtained again from the still-live context before the
                // request is given up.
                if ((icons == null) && (context != null)) {
                    this.owner.reload(context.getResources());
                    if (this.owner.iconsRef != null)
                        icons = (TypedArray) this.owner.iconsRef.get();
                }
                // Requests are dropped silently when the context or array is missing, or the index
                // is negative, at least 16777215, or past the array's end.
                if ((context == null) || (icons == null) || (request == null) || (request.index < 0) || (request.index >= 16777215) || (request.index >= icons.length()))
                    continue;
                try {
                    Drawable drawable = icons.getDrawable(request.index);
                    if (drawable == null)
                        continue;
                    this.owner.cache.putDrawable(request.index, drawable);
                    this.owner.handler.post(new IconDeliverRunnable(this, request, drawable));
                } catch (Resources.NotFoundException e) {
                }
            }
        }
    }

    final IconLoader owner;
}
