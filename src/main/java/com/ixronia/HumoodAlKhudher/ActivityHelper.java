/*
 * Static helpers that tie each screen to its position in two parallel resource arrays, one of
 * class names and one of titles. getSelectedIndex finds a screen's position by its runtime class
 * name, getAppTitle and initNavigation read titles at that position, and ActivityLauncher opens
 * the class chosen from the list. Both arrays must keep the same order, or a title will open the
 * wrong screen. A screen missing from the class array gets -1, which falls back to the app name
 * and selects no navigation entry.
 */
package com.ixronia.HumoodAlKhudher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar, navigation and common menu items shared by the dashboard and the player screens.
 * The navigation index of a screen is its position in activity_000_classes.
 */
public final class ActivityHelper {
    public static void setupActionBar(ActionBar ab, boolean showTitle, boolean homeAsUp) {
        ab.setDisplayShowTitleEnabled(showTitle);
        ab.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    public static void setTitle(ActionBar ab, String title) {
        ab.setTitle(title);
    }

    /**
     * The runtime class name must match exactly, so a subclass or a screen not listed in
     * activity_000_classes gets -1.
     */
    public static int getSelectedIndex(Activity activity) {
        String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        String name = activity.getClass().getName();
        for (int i = 0; i < classes.length; i++) {
            if (name.equals(classes[i])) {
                return i;
            }
        }
        return -1;
    }

    /* The title of the screen at the navigation index, or the app's name */
    public static String getAppTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // Any index outside the titles array falls back to app_name, -1 included; for example,
        // index 5 with four titles gives the app name.
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }

    /**
     * Shows the screens' titles as the action bar's list navigation, with this screen selected;
     * choosing another title opens that screen.
     */
    public static void initNavigation(final Activity activity, ActionBar ab, final int index) {
        final String[] titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        final String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ab.getThemedContext(),
                R.layout.sherlock_spinner_item, titles);
        adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        ab.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
            public boolean onNavigationItemSelected(int position, long id) {
                // Choosing the current screen again opens nothing; the length check stops a titles
                // array longer than the class array from indexing past its end.
                if (position != index && position < classes.length) {
                    ActivityLauncher.launch(activity, classes[position], titles[position]);
                }
                // Every selection is reported as handled, including those that open nothing.
                return true;
            }
        });
        // This first selection may invoke the listener, but its position equals index, so the
        // current screen is not launched again.
        selectNavigationItem(ab, index);
    }

    public static void selectNavigationItem(ActionBar ab, int index) {
        // A missing action bar or an out-of-range index, such as -1 from an unlisted screen,
        // leaves the selection unchanged.
        if (ab != null && index >= 0 && index < ab.getNavigationItemCount()) {
            ab.setSelectedNavigationItem(index);
        }
    }

    public static void addCommonMenuItems(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.common_options_menu, menu);
    }

    /**
     * Home goes up to the dashboard; About shows dialog 0.
     */
    public static boolean handleMenuItem(Activity activity, MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Home does not finish this screen; it starts whatever intent
            // Dashboard_000.createIntent builds.
            activity.startActivity(Dashboard_000.createIntent(activity));
            return true;
        case R.id.about:
            activity.showDialog(0);
            return true;
        default:
            // False lets the caller pass the item on to its superclass.
            return false;
        }
    }

    public static String getParentActivityName(Activity activity) {
        return NavUtils.getParentActivityName(activity);
    }
}
