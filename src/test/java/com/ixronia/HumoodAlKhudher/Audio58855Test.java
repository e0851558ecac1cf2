package com.ixronia.HumoodAlKhudher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ActivityShadow.class)
public class Audio58855Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> ringtoneRequests = new ArrayList<Intent>();
    private AudioService service;
    private ActivityController<Audio58855> controller;
    private Audio58855 screen;

    @BeforeClass
    public static void startHost() throws Exception {
        Class.forName("StubHost").getMethod("start", File.class).invoke(null, new File("stubs/www"));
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

    private void open() throws Exception {
        controller = Robolectric.buildActivity(Audio58855.class).setup();
        screen = controller.get();
        pump();
    }

    /* Hands each started service its intent, as the system would, until all is quiet */
    private void pump() throws Exception {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return;
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (name.equals(Audio58855_PlaylistManager.class.getName())) {
                IntentService manager = Robolectric.buildService(Audio58855_PlaylistManager.class, intent).create().get();
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                manager.onStartCommand(intent, 0, 1);
                shadowOf((Looper) looper.get(manager)).idle();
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

    private void hold(int row, int title) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, list(), new AdapterView.AdapterContextMenuInfo(null, row, row));
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(menu.getItem(i));
                pump();
                return;
            }
        }
        fail("no context item " + screen.getString(title));
    }

    private String row(int row, int id) {
        return ((TextView) list().getAdapter().getView(row, null, list()).findViewById(id)).getText().toString();
    }

    @Test
    public void showsItsPlaylistExpandedByItsManager() throws Exception {
        open();
        assertEquals(5, list().getAdapter().getCount());
        assertEquals("Bells", row(0, R.id.row_title));
        assertEquals("Song Two", row(3, R.id.row_title));
        assertEquals("The station's PLS list", row(3, R.id.row_description));
        assertEquals(0, screen.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(PlaylistStatus.SAVED, Audio58855_PlaylistManager.readStatus(screen));
    }

    @Test
    public void tapPlaysTheRowAndTheReceiverShowsIt() throws Exception {
        open();
        tapRow(1);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals("Song One", text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, list().getAdapter().getView(1, null, list()).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void seekBarFollowsAndSeeksAndTheTimeBlinksWhilePaused() throws Exception {
        open();
        tapRow(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        assertEquals("0:12", text(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(seekBar.getProgress() > 12000);
        assertEquals(TimeFormat.format(seekBar.getProgress()), text(R.id.time_current));

        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(before != time.getVisibility());
        click(R.id.play);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.next);
        assertEquals("Song One", service.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Bells", service.getNowPlayingText());
        choose(R.id.stop);
        assertEquals(PlayerState.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void repeatAndShuffleAreKeptForTheNextVisit() throws Exception {
        open();
        click(R.id.indicator_shuffle_box);
        choose(R.id.repeat_mode_all);
        controller.pause().stop().destroy();
        open();
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        tapRow(1);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(PlayOrder.SHUFFLE, service.getPlayOrder());
    }

    @Test
    public void goToCurrentTrackSelectsThePlayingRow() throws Exception {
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
    public void trackInfoOfAStreamSurvivesRotationAndOkClosesIt() throws Exception {
        open();
        hold(2, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        waitFor(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Stub Station - Evening Song"));
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().contains("Listeners: 3 (9 unique)"));
        assertEquals("The station's live stream", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertNull(screen.trackInfoTask);
        assertNull(screen.pendingItem);

        controller.recreate();
        screen = controller.get();
        pump();
        assertTrue(screen.showingTrackInfo);
        screen.showDialog(2); // the framework shows it again; Robolectric keeps no managed dialogs
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().startsWith("Station Live"));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void trackInfoOfAnAssetAndAFileAndItsCancelAndError() throws Exception {
        open();
        hold(0, R.string.audio_context_menu_track_info);
        waitFor(() -> screen.showingTrackInfo);
        assertEquals("Bells", screen.trackInfoTitle);
        assertEquals("A short tone from the app's assets", screen.trackInfoDescription);
        screen.showingTrackInfo = false;
        hold(1, R.string.audio_context_menu_track_info);
        waitFor(() -> screen.showingTrackInfo);
        assertEquals("Song One", screen.trackInfoTitle);

        screen.showingTrackInfo = false;
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        hold(3, R.string.audio_context_menu_track_info);
        assertNotNull(screen.trackInfoTask);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.trackInfoTask);
        assertNull(screen.pendingItem);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneIsRefusedForALiveStream() throws Exception {
        open();
        hold(2, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());
        hold(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("bells.wav", ((AudioItem) ringtoneRequests.get(0)
                .getParcelableExtra("com.ixronia.HumoodAlKhudher.SetRingtoneService.AUDIO_ITEM")).getUri());
        assertEquals(1, ringtoneRequests.size());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        open();
        hold(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Song One (A file on the web host) http://localhost:8089/song1.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        tapRow(0);
        choose(R.id.share);
        assertEquals("Listening to Bells", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgainWithTheSpinner() throws Exception {
        open();
        Menu menu = optionsMenu();
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        pump();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(5, list().getAdapter().getCount());
    }

    @Test
    public void upReturnsToTheDashboard() throws Exception {
        open();
        screen.onOptionsItemSelected(optionsMenu().add(0, android.R.id.home, 0, "Up"));
        assertEquals(Dashboard_000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
