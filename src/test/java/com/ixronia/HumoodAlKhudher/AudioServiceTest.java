/*
 * Tests AudioService playback under Robolectric, with ShadowMediaPlayer reporting 30 seconds for
 * every source. setUp starts the StubHost server and records one string per broadcast in `events`:
 * the state name, the error message or the now-playing text. The tests then compare the whole
 * sequence as a list. The service is created with a START intent and player type 0, and it plays a
 * three-track playlist: a bundled asset and two remote files on the server. send() hands over the
 * playlist and delivers an action the way the screens do, then idles the main looper so that
 * prepare and completion callbacks and their broadcasts land before the asserts.
 */
package com.ixronia.HumoodAlKhudher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.ixronia.HumoodAlKhudher.";
    /**
     * The port comes from the stubhost.port system property, with 8089 as the default. HOST has no
     * trailing slash, so track URIs add one.
     */
    static final String HOST = "http://localhost:" + Integer.getInteger("stubhost.port", 8089);
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        Host.startStub();
        // Every source reports a 30000 ms duration. getDuration checks this value, and the
        // 31-second idle in the repeat test relies on it.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR" }) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Maps each action to the extra it carries: STATE for STATE_CHANGED, ERROR_MESSAGE
                // for ERROR, otherwise NOW_PLAYING_TEXT.
                String extra = intent.getAction().endsWith("STATE_CHANGED") ? "STATE"
                        : intent.getAction().endsWith("ERROR") ? "ERROR_MESSAGE" : "NOW_PLAYING_TEXT";
                events.add(intent.getStringExtra(P + "extra." + extra));
            }
        }, filter);
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // The test works with the object the binder's getService returns.
        service = (AudioService) ((ServiceBinder) created.onBind(start)).getService();
        playlist = build("tone.wav", HOST + "/song1.wav", HOST + "/song2.wav");
    }

    private Playlist build(String... files) {
        // The titles array is passed as both titles and descriptions; the track types run asset,
        // remote, remote.
        String[] titles = { "Tone", "Song one", "Song two" };
        return new PlaylistExpander(app).setPath("Audio58860/playlist_test")
                .addTracks(files, titles, titles, new String[] { "asset", "remote", "remote" }).build();
    }

    /* Sends an action the way the screens do, after handing the service the playlist */
    private void send(String action, int index) {
        // The playlist is handed over on every send because a test may replace `playlist` after
        // setUp.
        service.setPlaylist(playlist);
        service.updateState();
        // Start id is always 1; index -1 is passed for actions that name no track.
        service.onStartCommand(new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsTrackThroughPreparingToPlaying() {
        send(service.getPlayAction(), 0);
        // The now-playing text is broadcast before the state moves through Preparing to Playing.
        assertEquals("[Tone, Preparing, Playing]", events.toString());
        assertEquals("Tone", service.getNowPlayingText());
        assertEquals(30000, service.getDuration());
        assertEquals(PlayerState.Playing, playlist.getPlayerState());
        // The asset track plays without streaming; the remote track in the next test streams.
        assertFalse(service.isStreaming());
    }

    @Test
    public void pausesSeeksAndResumes() {
        send(service.getPlayAction(), 1);
        assertTrue(service.isStreaming());
        send(service.getPauseAction(), -1);
        assertEquals(PlayerState.Paused, service.getState());
        // Seeking while paused moves the position only once the looper has run.
        service.seekTo(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, service.getPosition());
        send(service.getPlayAction(), 1);
        assertEquals("[Song one, Preparing, Playing, Paused, Playing]", events.toString());
    }

    @Test
    public void stopsAndEndsOnceUnbound() {
        send(service.getPlayAction(), 0);
        send(service.getStopAction(), -1);
        assertEquals(PlayerState.Stopped, service.getState());
        // After a stop the position reads -1.
        assertEquals(-1, service.getPosition());
        // Unbinding a stopped service makes it stop itself.
        service.onUnbind(new Intent());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nextAndPreviousWrapWithRepeatAllAndStopAfterLastWithOff() {
        service.setPlaylist(playlist);
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        // Starting at the last index lets next wrap to index 0 (Tone) under ALL_TRACKS, and
        // previous wrap back to 2.
        send(service.getPlayAction(), 2);
        send(service.getNextAction(), -1);
        assertEquals("Tone", service.getCurrentItem().getTitle());
        send(service.getPreviousAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        service.setRepeatMode(RepeatMode.OFF);
        events.clear();
        // 31 seconds is past the 30-second duration, so track 2 completes; with repeat OFF nothing
        // follows, and the only event is Stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("[Stopped]", events.toString());
    }

    @Test
    public void playsDownloadedCopyFromCache() throws Exception {
        // A separate cache instance marks the first remote URI as complete at a local file path.
        // Its binder is then registered for binds to AudioCacheService.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.setItemPath(HOST + "/song1.wav", new File("stubs/www/song1.wav").getAbsolutePath());
        cache.setItemComplete(HOST + "/song1.wav", true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        // setUp runs again so that a new AudioService binds to that cache; the idle delivers the
        // connection.
        setUp();
        shadowOf(Looper.getMainLooper()).idle();
        send(service.getPlayAction(), 1);
        assertEquals(PlayerState.Playing, service.getState());
        // The cached copy is played from disk, so it does not stream.
        assertFalse(service.isStreaming());
    }

    @Test
    public void trackThatCannotBeOpenedEndsInError() {
        // The asset name has no file behind it; the other entries are empty strings.
        playlist = build("missing.wav", "", "");
        send(service.getPlayAction(), 0);
        // The error message names the track by its title.
        assertEquals("[Tone, Preparing, Stopped, Unable to open Tone]", events.toString());
    }
}
