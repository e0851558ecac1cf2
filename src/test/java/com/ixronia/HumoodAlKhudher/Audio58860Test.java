package com.ixronia.HumoodAlKhudher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ActivityShadow.class)
public class Audio58860Test {
    private static final String P = "com.ixronia.HumoodAlKhudher.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> ringtoneRequests = new ArrayList<Intent>();
    private AudioService service;
    private ActivityController<Audio58860> controller;
    private Audio58860 screen;

    @BeforeClass
    public static void startHost() throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                Class.forName("StubHost").getMethod("start", File.class).invoke(null, new File("stubs/www"));
                return;
            } catch (InvocationTargetException e) {
                if (tries == 240) throw e;
                Thread.sleep(500);
            }
        }
    }

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(cache));
    }

    /* Opens the screen as the dashboard does and lets its playlist manager and services answer */
    private Audio58860 open() throws Exception {
        controller = Robolectric.buildActivity(Audio58860.class).setup();
        screen = controller.get();
        pump();
        return screen;
    }

    /* Hands each service the screen started its intent, as the system would, until all is quiet */
    private void pump() throws Exception {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return;
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (name.equals(Audio58860_PlaylistManager.class.getName())) {
                IntentService manager = Robolectric.buildService(Audio58860_PlaylistManager.class, intent).create().get();
                Field field = IntentService.class.getDeclaredField("mServiceLooper");
                field.setAccessible(true);
                manager.onStartCommand(intent, 0, 1);
                shadowOf((Looper) field.get(manager)).idle();
            } else if (name.equals(SetRingtoneService.class.getName())) {
                ringtoneRequests.add(intent);
            }
        }
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    private ListView list() { return screen.getListView(); }

    private String text(int id) { return ((TextView) screen.findViewById(id)).getText().toString(); }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        pump();
    }

    private void tapRow(int row) throws Exception {
        list().performItemClick(list().getAdapter().getView(row, null, list()), row, row);
        pump();
    }

    private Menu optionsMenu() {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void choose(int id) throws Exception {
        screen.onOptionsItemSelected(optionsMenu().findItem(id));
        pump();
    }

    private ContextMenuBuilder contextMenu(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, list(), new AdapterView.AdapterContextMenuInfo(null, row, row));
        return menu;
    }

    /* Long-presses a row and picks the context menu item with that title */
    private void hold(int row, int title) throws Exception {
        ContextMenuBuilder menu = contextMenu(row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(menu.getItem(i));
                pump();
                return;
            }
        }
        fail("no context item " + screen.getString(title));
    }

    private boolean shows(int id, int drawable) {
        return ((ImageView) screen.findViewById(id)).getDrawable().getConstantState()
                .equals(screen.getResources().getDrawable(drawable).getConstantState());
    }

    @Test
    public void showsItsPlaylistThroughThePlaylistManager() throws Exception {
        open();
        assertEquals(6, list().getAdapter().getCount());
        View row = list().getAdapter().getView(1, null, list());
        assertEquals("Song One", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("A remote track", ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.row_state).getVisibility());
        assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());
        assertEquals(3, screen.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(PlaylistStatus.SAVED, Audio58860_PlaylistManager.readStatus(screen));
    }

    @Test
    public void tapPlaysTheRowThroughTheService() throws Exception {
        open();
        tapRow(1);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals("Song One", text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        View row = list().getAdapter().getView(1, null, list());
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void controlsPauseBlinkSeekSkipAndStop() throws Exception {
        open();
        tapRow(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        assertEquals("0:12", text(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0:12", TimeFormat.format(service.getPosition()));

        click(R.id.pause);
        assertEquals(PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertTrue(before != time.getVisibility());

        click(R.id.play);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.next);
        assertEquals("Song One", service.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Tone", service.getNowPlayingText());
        choose(R.id.stop);
        assertEquals(PlayerState.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void repeatAndShuffleAreShownAndKeptForTheNextVisit() throws Exception {
        open();
        click(R.id.indicator_repeat_box);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat_box);
        click(R.id.indicator_shuffle_box);
        assertTrue(shows(R.id.indicator_repeat, R.drawable.ic_indicator_repeat_all));
        assertTrue(shows(R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_on));
        choose(R.id.repeat_mode_off);
        assertEquals("OFF", app.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
        choose(R.id.repeat_mode_single);
        controller.pause().stop().destroy();

        open();
        assertTrue(shows(R.id.indicator_repeat, R.drawable.ic_indicator_repeat_one));
        assertTrue(shows(R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_on));
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        tapRow(1);
        assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(PlayOrder.SHUFFLE, service.getPlayOrder());
    }

    @Test
    public void goToCurrentTrackSelectsThePlayingRowOrSaysThereIsNone() throws Exception {
        open();
        choose(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        tapRow(4);
        ShadowToast.reset();
        choose(R.id.goto_current_track);
        assertEquals(4, list().getSelectedItemPosition());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void trackInfoOfALiveStreamComesFromTheStationPage() throws Exception {
        open();
        hold(2, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof android.app.ProgressDialog);
        waitFor(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String station = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(station, station.startsWith("Online"));
        assertTrue(station, station.contains("Listeners: 3 (9 unique)"));
        assertTrue(station, station.endsWith("Bitrate: 128 kbps"));
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Stub Station - Evening Song"));
        assertEquals("The live stream", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());

        controller.recreate();
        screen = controller.get();
        pump();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().startsWith("Live Radio"));
        assertEquals(6, list().getAdapter().getCount());
    }

    @Test
    public void trackInfoOfAnAssetAndOfAFileUrlShowTheirTags() throws Exception {
        open();
        hold(0, R.string.audio_context_menu_track_info);
        waitFor(() -> screen.showingTrackInfo);
        assertEquals("A short tone", screen.infoDescription);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        pump();
        assertFalse(screen.showingTrackInfo);
        hold(1, R.string.audio_context_menu_track_info);
        waitFor(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Song One", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A remote track", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertNull(screen.infoTask);
        assertNull(screen.gettingItem);
    }

    @Test
    public void ringtoneIsRefusedForALiveStreamAndWithoutStorageOrPhone() throws Exception {
        open();
        hold(2, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        hold(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("No external storage: the alarm sound can't be set", ShadowToast.getTextOfLatestToast());
        assertTrue(ringtoneRequests.isEmpty());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        hold(0, R.string.audio_context_menu_notification_sound);
        Intent intent = ringtoneRequests.get(0);
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        assertEquals("tone.wav", ((AudioItem) intent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).getUri());
        assertEquals("Audio58860", intent.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(2, intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));

        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = contextMenu(0);
        for (int i = 0; i < menu.size(); i++) {
            assertFalse(menu.getItem(i).getTitle().toString().equals(screen.getString(R.string.audio_context_menu_ringtone)));
        }
        assertEquals(4, menu.size());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        open();
        hold(1, R.string.audio_context_menu_share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Song One http://localhost:8089/song1.wav", shared.getStringExtra(Intent.EXTRA_TEXT));

        choose(R.id.share);
        assertEquals("Listening to Audio 58860", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        tapRow(0);
        choose(R.id.share);
        assertEquals("Listening to Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheRemoteListAgainWithTheSpinner() throws Exception {
        open();
        Menu menu = optionsMenu();
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        pump();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(6, list().getAdapter().getCount());
    }

    @Test
    public void upReturnsToTheDashboard() throws Exception {
        open();
        screen.onOptionsItemSelected(optionsMenu().add(0, android.R.id.home, 0, "Up"));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Dashboard_000.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
