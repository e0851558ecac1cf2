package com.ixronia.HumoodAlKhudher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class Audio58861Test {
    private static final String P = "com.ixronia.HumoodAlKhudher.";
    private final List<Intent> ringtoneRequests = new ArrayList<Intent>();
    private AudioService service;
    private AudioCacheService cache;
    private ActivityController<Audio58861> controller;
    private Audio58861 screen;

    @BeforeClass
    public static void startHost() throws Exception {
        Class.forName("StubHost").getMethod("start", File.class).invoke(null, new File("stubs/www"));
    }

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(null));
        Intent bindCache = new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bindCache, bindCache.getComponent(), cache.onBind(bindCache));
        controller = Robolectric.buildActivity(Audio58861.class).setup();
        screen = controller.get();
        pump();
    }

    /* Hands each service the intents the screen started, as the system would, until all is quiet */
    private void pump() throws Exception {
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) == null) return;
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (name.equals(Audio58861_PlaylistManager.class.getName())) {
                IntentService manager = Robolectric.buildService(Audio58861_PlaylistManager.class, intent).create().get();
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

    private View time() { return screen.findViewById(R.id.time_current); }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        pump();
    }

    private void tapRow(int row) throws Exception {
        list().performItemClick(list().getAdapter().getView(row, null, list()), row, row);
        pump();
    }

    private void choose(int id) throws Exception {
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(id));
        pump();
    }

    /* Long-presses a row and picks the context menu item with that title */
    private void hold(int row, int title) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, list(), new AdapterView.AdapterContextMenuInfo(null, row, row));
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    @Test
    public void listComesFromItsPlaylistManagerWithTheRemotePlsExpanded() throws Exception {
        assertEquals(5, list().getAdapter().getCount());
        View row = list().getAdapter().getView(4, null, list());
        assertEquals("Live Radio", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("A remote PLS list", ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        assertEquals(PlaylistStatus.SAVED, Audio58861_PlaylistManager.readStatus(screen));
    }

    @Test
    public void pausedTimeBlinksAndPlayingShowsItSteady() throws Exception {
        tapRow(1);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals("Morning Song", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        assertEquals("0:12", ((TextView) time()).getText().toString());
        pump();
        assertEquals(12000, service.getPosition());

        click(R.id.pause);
        int shown = time().getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown != time().getVisibility());
        click(R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, time().getVisibility());
        assertEquals("0:13", ((TextView) time()).getText().toString());
    }

    @Test
    public void blinkStartsWhenTheScreenFindsThePlayerPaused() throws Exception {
        tapRow(0);
        click(R.id.pause);
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio58861.class).setup();
        screen = controller.get();
        pump();
        int shown = time().getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown != time().getVisibility());
    }

    @Test
    public void repeatAndShuffleAreKeptInTheAppsPlayerPreferences() throws Exception {
        click(R.id.indicator_repeat_box);
        click(R.id.indicator_shuffle_box);
        assertEquals("ONE_TRACK", screen.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", screen.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
        tapRow(0);
        assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void goToCurrentTrackSelectsThePlayingRowOrSaysThereIsNone() throws Exception {
        choose(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        tapRow(3);
        ShadowToast.reset();
        choose(R.id.goto_current_track);
        assertEquals(3, list().getSelectedItemPosition());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void trackInfoOfTheLiveStreamComesFromTheStationPageAndSurvivesRotation() throws Exception {
        hold(2, R.string.audio_context_menu_track_info);
        waitFor(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Evening Song"));
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().contains("Listeners: 3 (9 unique)"));
        assertEquals("The live stream", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertNull(screen.trackInfoTask);
        assertNull(screen.pendingTrackInfoItem);

        controller.recreate();
        screen = controller.get();
        pump();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("The live stream", screen.trackInfoDescription);
        assertEquals(5, list().getAdapter().getCount());
    }

    @Test
    public void trackInfoOfTheAssetShowsItsDescriptionAndCancellingALookupDropsIt() throws Exception {
        hold(0, R.string.audio_context_menu_track_info);
        waitFor(() -> screen.showingTrackInfo);
        assertEquals("Chime", screen.trackInfoTitle);
        assertEquals("A short chime", screen.trackInfoDescription);
        screen.showingTrackInfo = false;

        hold(1, R.string.audio_context_menu_track_info);
        InfoLoadTask task = screen.trackInfoTask;
        Dialog wait = ShadowDialog.getLatestDialog();
        shadowOf(wait).getOnCancelListener().onCancel(wait);
        assertTrue(((android.os.AsyncTask<?, ?, ?>) task).isCancelled());
        assertNull(screen.pendingTrackInfoItem);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void soundRequestsReachTheRingtoneServiceAndLiveStreamsAreRefused() throws Exception {
        hold(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        hold(0, R.string.audio_context_menu_notification_sound);
        pump();
        Intent intent = ringtoneRequests.get(0);
        assertEquals("chime.wav", ((AudioItem) intent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).getUri());
        assertEquals("Audio58861", intent.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(1, ringtoneRequests.size());
    }

    @Test
    public void sharesATrackWithItsAddress() throws Exception {
        hold(1, R.string.audio_context_menu_share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Morning Song http://localhost:8089/song1.wav", shared.getStringExtra(Intent.EXTRA_TEXT));
    }
}
