/*
 * Shows a grid of buttons, and a click on one launches the activity whose class name sits at the
 * same position in a string-array resource, using the matching entry of a parallel titles array.
 * onCreate sets up the action bar, settles the maximum texture size before loading the background
 * image, configures the grid and its adapter, and attaches ActivityTracker to the root layout. The
 * other lifecycle callbacks report each stage to ActivityTracker and Analytics. The button adapter
 * created in onCreate is reloaded in onResume and released in onDestroy. The share menu and dialog
 * 0 are built by helper classes.
 */
package com.ixronia.HumoodAlKhudher;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

/**
 * Dashboard for selecting Activities from a list by using a GridView-based list of buttons.
 */
public class Dashboard_000 extends SherlockActivity implements
    AdapterView.OnItemClickListener, ClassNamesProvider {
    
    /**
     * A value of -1 means no navigation index has been chosen yet. onCreate fills it from
     * ActivityHelper only in navigation mode, and onStart uses it to reselect the navigation item.
     */
    int selectedIndex = -1;
    
    private ImageView backgroundImage;
    
    /**
     * These flags are fixed to true here. With showAppTitle true, the navigation branch in
     * onCreate and the reselect in onStart are both skipped.
     */
    private boolean showAppTitle = true;
    private boolean applyRootLayout = true;
    private boolean showShareMenu = true;

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, Dashboard_000.class);
        // CLEAR_TOP finishes any activities above an existing dashboard in the task and returns to
        // that dashboard, instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Names the same array resource that getClassNamesArray reads and that onItemClick indexes by
     * grid position.
     */
    public int getClassNamesArrayResId() {
        return R.array.activity_000_classes;
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        // The tracker is told before super runs, because super.onBackPressed may finish the
        // activity.
        ActivityTracker.onActivityBackPressed(this);

        super.onBackPressed();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dashboard_000_layout);
        
        Analytics.initialize(this);
        
        // A slide transition is applied only on API 10 and lower.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }

        ActionBar ab = getSupportActionBar();
        // Show an explicit app icon and title for this dashboard?
        if(ab != null) {
            if (showAppTitle) {
                ActivityHelper.setupActionBar(ab, true, false);
                ActivityHelper.setTitle(ab, getString(R.string.app_name));
                ab.setHomeButtonEnabled(false);
            }
            else {
        
                // An index that was already set is kept, so only the initial -1 is replaced by the
                // helper's value.
                if(selectedIndex == -1) {
                    selectedIndex = ActivityHelper.getSelectedIndex(this);
                }
        
                // Whether home acts as "up" is decided by the shared static checker under the key
                // "button_grid".
                ActivityHelper.setupActionBar(ab, false, homeAsUpChecker.shouldUseHomeAsUp(this, "button_grid"));
                ActivityHelper.initNavigation(this, ab, selectedIndex);
            }
        }

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if(backgroundImage != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // The texture limits are static fields in ImageHelper, so a size measured once is
                // reused by later instances. A value is treated as known only when both dimensions
                // are positive.
                boolean alreadyDetermined = ImageHelper.maxTextureWidth > 0 && ImageHelper.maxTextureHeight > 0;
                if(!alreadyDetermined) {
                    // Add a view that measures the maximum texture size.
                    ViewGroup content = (ViewGroup)findViewById(android.R.id.content);
                    if(content != null) {
                        // The measuring view is added to the activity's content frame only on API
                        // 14 and above, when no size has been recorded yet.
                        MaxTextureSizeView checkerView = new MaxTextureSizeView(this);
                        content.addView(checkerView);
                    }
                }
                else {
                	String message=("Max texture size previously determined: " + ImageHelper.maxTextureWidth + " x " + ImageHelper.maxTextureHeight);
                }
            }
            else {

            	// Before ICE_CREAM_SANDWICH the size is not measured, and 1024 x 1024 is stored
            	// instead.
            	String message=("No access to canvas.getMaximumBitmapWidth on API " + Build.VERSION.SDK_INT + ", using 1024 x 1024");
                
                // Fall back to 1024 x 1024.
                ImageHelper.maxTextureWidth = 1024;
                ImageHelper.maxTextureHeight = 1024;
            }

            ImageHelper.loadImage(backgroundImage, getResources(), R.drawable.dashboard_000_background_image);
        }
        
        GridView gridView = (GridView)findViewById(R.id.gridview);
        if(gridView != null) {
            Resources resources = getResources();
            if(resources != null) {
                // The column count comes from an integer resource, so resource qualifiers such as
                // orientation can change it.
                gridView.setNumColumns(resources.getInteger(R.integer.dashboard_button_columns));
                String message=("columns are " + resources.getInteger(R.integer.dashboard_button_columns));
            }
            else {
                // When no Resources object is available, the column setup is left to a layout
                // listener that runs after the grid is laid out.
                gridView.getViewTreeObserver().addOnGlobalLayoutListener(new DashboardLayoutListener(this));
            }

            buttonAdapter = new DashboardButtonAdapter(this);

            gridView.setAdapter(buttonAdapter);

            gridView.setOnItemClickListener(this);
        }

        if(applyRootLayout) {
            ViewGroup rootView = (ViewGroup)findViewById(R.id.RootView);
            ActivityTracker.attachToRootView(this, (LinearLayout) rootView);
        }

        ActivityHelper2.initialize(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        // Only dialog id 0 is built here. Every other id goes to the superclass.
        switch(id) {
        case 0:
            result = DialogHelper.createDialog(this);
            break;
        default:
            result = super.onCreateDialog(id);
            break;
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
        // The options menu resource and share provider are set up only when sharing is enabled.
        // The common items are added in either case.
        if(showShareMenu) {

            inflater.inflate(R.menu.dashboard_options_menu, menu);

            // Set file with share history to the provider and set the share intent.
            MenuItem actionItem = menu.findItem(R.id.share);
            if(actionItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider)actionItem.getActionProvider();
                if(actionProvider != null) {
                    // The share history file records which share targets were chosen, so the
                    // provider can rank them.
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(ShareIntentHelper.createShareIntent(this));
                }
            }
        }
        ActivityHelper.addCommonMenuItems(inflater, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.onActivityDestroyed(this);
        super.onDestroy();

        // The adapter is released after super.onDestroy, together with the background image below.
        buttonAdapter.releaseResources();

        if(backgroundImage != null) {
            // Clearing both drawables and the field drops this activity's references to the
            // background bitmap.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        String message = "onListItemClick: " + position;

        Resources resources = getResources();
        String[] titles = resources.getStringArray(R.array.activity_000_titles);
        String[] classes = resources.getStringArray(R.array.activity_000_classes);

        // titles and classes are parallel arrays indexed by grid position. For example, with five
        // class entries, position 4 launches and position 5 does not.
        String title = titles[position];
        if(position < classes.length) {
	    ActivityLauncher.launch(this, classes[position], title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();
        
        // ActivityHelper gets the first chance at the item, and the superclass sees it only when
        // the helper returns false.
        boolean result = ActivityHelper.handleMenuItem(this, item);
        if(!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause() {
        ActivityTracker.onActivityPaused(this);
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);


        switch(id) {
        case 0:
            // Dialog 0 is refreshed by DialogHelper each time it is shown, after the superclass
            // has prepared it.
            DialogHelper.prepareDialog(dialog);
            break;
        default:
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The button data is reloaded every time the dashboard returns to the foreground.
        buttonAdapter.reload(this);

        ActivityTracker.onActivityResumed(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        if(!showAppTitle) {
            // The navigation selection is restored on each start, but only in navigation mode.
            ActivityHelper.selectNavigationItem(getSupportActionBar(), selectedIndex);
        }
        
        ActivityTracker.onActivityStarted(this);
        // Tracking starts here and is stopped in onStop, so each visible period is reported as one
        // span.
        Analytics.startTracking(this, "Dashboard (Button Grid)");
    }

    @Override
    protected void onStop() {
        super.onStop();

        ActivityTracker.onActivityStopped(this);
        Analytics.stopTracking(this);
    }

    /**
     * A single static checker is shared by all instances.
     */
    private static HomeAsUpChecker homeAsUpChecker = new HomeAsUpChecker();

    private DashboardButtonAdapter buttonAdapter = null;
}
