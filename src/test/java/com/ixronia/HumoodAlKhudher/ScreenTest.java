/*
 * Base class for Robolectric tests of one list screen type: setUp binds fresh AudioService and
 * AudioCacheService instances, open() builds the screen, and every user action (click, row tap,
 * menu choice, context item) ends in pump(). pump() plays the system's part by draining the queue
 * of started services and running each one the test knows, recording every intent in started. When
 * a subclass sets host, pump() and waitFor() hand timing to that Host instead. The screen, service
 * and started list are per test, so helpers must run after open().
 */
package com.ixronia.HumoodAlKhudher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/**
 * What the player-screen tests share: the stub web host, the screen and its services, and the
 * user's touches. By default the test binds AudioService and AudioCacheService itself and pump()
 * hands them (and the screen's own playlist manager) what the screen starts; a test that overrides
 * setUp to set {@link #host} lets that Host run the app's services instead (use Host.ContextShadow).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest<T extends SherlockListActivity> {
    /**
     * Package name with its trailing dot, for building fully qualified class or action names.
     */
    static final String P = "com.ixronia.HumoodAlKhudher.";
    final Application app = RuntimeEnvironment.getApplication();
    /** Each service intent pump() handed out, in order */
    final List<Intent> started = new ArrayList<Intent>();
    private final Class<T> type;
    AudioService service;
    ActivityController<T> controller;
    Host host;
    T screen;

    ScreenTest(Class<T> type) { this.type = type; }

    @BeforeClass
    public static void startHost() throws Exception { Host.startStub(); }

    @Before
    public void setUp() throws Exception {
        // Every media source reports a 30000 ms duration and no preparation delay, so players
        // prepare at once with a known length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = Robolectric.buildService(AudioService.class).create().get();
        // Binding to AudioService returns this same instance's binder, so the screen and pump()
        // drive one shared service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        Intent cache = new Intent(app, AudioCacheService.class);
        // The cache service is matched by its exact intent, and its binder comes from a separate,
        // freshly created instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(cache));
    }

    /** Opens the screen as the dashboard does and lets its playlist manager and services answer */
    void open() throws Exception {
        // setup() takes the activity through create, start and resume before the first pump.
        controller = Robolectric.buildActivity(type).setup();
        screen = controller.get();
        pump();
    }

    /**
     * Only usable when host is set; it casts the host's top activity to the screen type.
     */
    T top() { return type.cast(host.top()); }

    /** Hands each started service its intent, as the system would, until all is quiet (or lets the host settle) */
    void pump() throws Exception {
        // With a host, its own services run and settle() replaces the manual draining below.
        if (host != null) {
            host.settle();
            return;
        }
        // At most 100 rounds, so services that keep starting one another cannot loop forever; an
        // empty queue ends the loop early.
        for (int round = 0; round < 100; round++) {
            // Idling first runs posted work, which may start services before the queue is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return;
            started.add(intent);
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (name.equals(type.getName() + "_PlaylistManager")) {
                IntentService manager = (IntentService) Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                // IntentService hands onStartCommand work to its private worker looper; idling
                // that looper after the call runs onHandleIntent before pump() goes on.
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                manager.onStartCommand(intent, 0, 1);
                shadowOf((Looper) looper.get(manager)).idle();
            }
        }
    }

    /** The requests pump() handed to SetRingtoneService */
    List<Intent> ringtoneRequests() {
        return started.stream().filter(i -> i.getComponent().getClassName().equals(SetRingtoneService.class.getName()))
                .collect(Collectors.toList());
    }

    void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 tries 50 ms apart, about 10 s, before the final assertion fails on a condition
        // that is still false.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            if (host != null) {
                host.pass(50);
            } else {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        assertTrue(condition.call());
    }

    ListView list() { return screen.getListView(); }

    String text(int id) { return ((TextView) screen.findViewById(id)).getText().toString(); }

    /** A dialog's text, or "" where the view is not shown */
    String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden or gone view counts as "", so tests can assert absence and text the same way.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /**
     * Compares constant states, because each getDrawable call makes a new instance, but drawables
     * from the same resource share their state.
     */
    boolean shows(int id, int drawable) {
        return ((ImageView) screen.findViewById(id)).getDrawable().getConstantState()
                .equals(screen.getResources().getDrawable(drawable).getConstantState());
    }

    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        pump();
    }

    void tapRow(int row) throws Exception {
        // getView with a null convert view builds a fresh row; the position doubles as the item
        // id.
        list().performItemClick(list().getAdapter().getView(row, null, list()), row, row);
        pump();
    }

    Menu optionsMenu() {
        // The menu is built and prepared anew on every call, so item visibility reflects the
        // screen's current state.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    void choose(int id) throws Exception {
        screen.onOptionsItemSelected(optionsMenu().findItem(id));
        pump();
    }

    /** Go to current track: none while nothing plays, then the playing row, silently */
    void goesToCurrentTrack(int row) throws Exception {
        choose(R.id.goto_current_track);
        // Before any row is played the screen answers with the no-current-track toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        tapRow(row);
        // The toast is cleared so the second choice can be shown to raise none.
        ShadowToast.reset();
        choose(R.id.goto_current_track);
        assertEquals(row, list().getSelectedItemPosition());
        assertNull(ShadowToast.getLatestToast());
    }

    ContextMenuBuilder contextMenu(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The context menu info has no target view; position and id are both the row.
        screen.onCreateContextMenu(menu, list(), new AdapterView.AdapterContextMenuInfo(null, row, row));
        return menu;
    }

    /** Long-presses a row and picks the context menu item with that title */
    void select(int row, int title) {
        ContextMenuBuilder menu = contextMenu(row);
        // Items are matched by their shown, resource-resolved title; the first match is selected.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no context item " + screen.getString(title));
    }

    void hold(int row, int title) throws Exception {
        select(row, title);
        pump();
    }

    /** The context menu item of a row in a menu group, as the screens that number their items by group see it */
    RoboMenuItem item(int row, int group) {
        // The item id is the row, which those screens read back as the position.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }
}
