/*
 * Runs on each global layout until the grid has a width, then fixes its column count once.
 */
package com.ixronia.HumoodAlKhudher;

import android.view.ViewTreeObserver;
import android.widget.GridView;

/**
 * Sets the dashboard grid's column count from its width once it is laid out.
 */
final class DashboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private static final int BUTTON_WIDTH_DP = 96;

    DashboardLayoutListener(Dashboard_000 dashboard) {
        this.dashboard = dashboard;
    }

    public void onGlobalLayout() {
        GridView gridView = (GridView) dashboard.findViewById(R.id.gridview);
        if (gridView != null && gridView.getWidth() > 0) {
            float density = gridView.getContext().getResources().getDisplayMetrics().density;
            // Example: a 720-pixel grid at density 2.0 gives 720 / 192 = 3 columns; Math.max keeps
            // at least one.
            gridView.setNumColumns(Math.max(1, (int) (gridView.getWidth() / (BUTTON_WIDTH_DP * density))));
            // Removed only after a positive width, so zero-width layouts keep the listener
            // waiting.
            gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    final Dashboard_000 dashboard;
}
