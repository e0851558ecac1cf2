/*
 * Checks that Dashboard_000 shows one grid cell per entry of its title array, labelled with that
 * title. Tapping a cell must start the activity class found at the same index of the parallel
 * class array.
 */
package com.ixronia.HumoodAlKhudher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    @Test
    public void showsOneButtonPerTitleAndTapStartsItsClass() {
        // setup() runs the activity through create, start and resume; the idle lets the grid fill.
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) dashboard.findViewById(R.id.gridview);
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(titles.length, grid.getAdapter().getCount());
        assertEquals(titles[3], ((TextView) grid.getAdapter().getView(3, null, grid)).getText().toString());

        // Clicks position 3, with id 3 and no view, so index 3 of both arrays must line up.
        grid.performItemClick(null, 3, 3);
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(classes[3], started.getComponent().getClassName());
    }
}
