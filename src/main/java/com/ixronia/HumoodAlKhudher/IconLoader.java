/*
 * Holds the shared state for loading icons from the activity_000_icons array resource: the cache,
 * a FIFO request queue, a handler, and the worker runnable with its thread. The typed array and
 * the context are held weakly, so IconLoaderRunnable calls reload when the array has been
 * collected.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class IconLoader {
    IconLoader(DrawableCache cache, Context context) {
        // A Handler created with no arguments binds to the constructing thread's looper, so
        // results posted through it run on that thread.
        this.handler = new Handler();
        this.loader = new IconLoaderRunnable(this);
        this.contextRef = null;
        this.iconsRef = null;
        this.iconsArrayId = 0;
        this.thread = new Thread(loader);
        this.cache = cache;
        this.queue = new ArrayList();
        this.iconsArrayId = R.array.activity_000_icons;
        this.contextRef = new WeakReference(context);
        Resources resources = context.getResources();
        if (resources != null)
            this.iconsRef = new WeakReference(resources.obtainTypedArray(R.array.activity_000_icons));
    }

    public void recycle() {
        if (this.iconsRef != null) {
            TypedArray icons = (TypedArray) this.iconsRef.get();
            if (icons != null)
                icons.recycle();
        }
    }

    /**
     * Recycles the current array before obtaining a new one; with null resources only the recycle
     * happens.
     */
    public void reload(Resources resources) {
        recycle();
        if (resources != null)
            this.iconsRef = new WeakReference(resources.obtainTypedArray(this.iconsArrayId));
    }

    final Handler handler;
    final IconLoaderRunnable loader;
    final DrawableCache cache;
    final ArrayList queue;
    WeakReference contextRef;
    WeakReference iconsRef;
    private int iconsArrayId;
    Thread thread;
}
