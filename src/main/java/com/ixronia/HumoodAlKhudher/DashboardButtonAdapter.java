/*
 * Feeds the dashboard grid with one text button per title, recycling views and filling each
 * button's top icon asynchronously. getView clears the old icon, tags the button with its
 * position, queues an IconRequest under the loader's lock and starts a loader thread. The
 * request's listener sets the icon only if the tag still matches. reload and releaseResources
 * forward to the single IconLoader that all rows share.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The dashboard's buttons: one per activity_000_titles entry, with its icon from
 * activity_000_icons loaded in the background by IconLoader.
 */
final class DashboardButtonAdapter extends BaseAdapter {
    DashboardButtonAdapter(Context context) {
        this.context = context;
        this.titles = context.getResources().getStringArray(R.array.activity_000_titles);
        this.iconLoader = new IconLoader(new LruDrawableCache(context), context);
    }

    public int getCount() {
        return titles.length;
    }

    public Object getItem(int position) {
        return titles[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final TextView button = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.dashboard_button, parent, false));
        button.setText(titles[position]);
        // A recycled view may still show the icon of the row it last held, so the icon is cleared
        // before the new one loads.
        button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        // Records which position this view now shows; each rebind overwrites it.
        button.setTag(Integer.valueOf(position));
        final int index = position;
        IconRequest request = new IconRequest(iconLoader);
        request.index = position;
        request.listener = new DrawableListener() {
            public void onIconLoaded(Drawable drawable) {
                // Example: a view bound to position 3 and then recycled for 9 carries tag 9, so
                // the late icon for 3 is dropped.
                if (Integer.valueOf(index).equals(button.getTag())) {
                    button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                }
            }
        };
        // The loader drains the queue and ends, so each request gets a thread of its own.
        synchronized (iconLoader.loader) {
            iconLoader.queue.add(request);
        }
        iconLoader.thread = new Thread(iconLoader.loader);
        iconLoader.thread.start();
        return button;
    }

    public void reload(Context context) {
        iconLoader.reload(context.getResources());
        notifyDataSetChanged();
    }

    public void releaseResources() {
        iconLoader.recycle();
    }

    private final Context context;
    private final String[] titles;
    private final IconLoader iconLoader;
}
