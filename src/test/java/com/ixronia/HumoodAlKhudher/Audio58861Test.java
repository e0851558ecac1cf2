/*
 * Robolectric tests drive the Audio58861 screen, which is opened afresh before every test. They
 * cover the list that the playlist manager builds, including rows expanded from a remote PLS list.
 * They also cover the blinking time while paused, the repeat and shuffle modes stored in the
 * player preferences, track-info lookups with rotation and cancellation, ringtone requests and
 * sharing. Every check goes through the ScreenTest helpers and the player service that the screen
 * binds.
 */
package com.ixronia.HumoodAlKhudher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class Audio58861Test extends ScreenTest<Audio58861> {
    public Audio58861Test() { super(Audio58861.class); }

    /**
     * Every test starts from a screen that is already open.
     */
    @Before
    public void opened() throws Exception { open(); }

    /**
     * The view is looked up on each call, so it still points at the live view after the screen
     * changes.
     */
    private View time() { return screen.findViewById(R.id.time_current); }

    @Test
    public void listComesFromItsPlaylistManagerWithTheRemotePlsExpanded() throws Exception {
        // Row 4 comes from the remote PLS list, which is expanded into the five rows shown.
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
        // After the looper runs, the service position must equal the 12000 ms sent through the
        // seek bar.
        pump();
        assertEquals(12000, service.getPosition());

        click(R.id.pause);
        int shown = time().getVisibility();
        // Half a second while paused is enough to flip the visibility of the current time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown != time().getVisibility());
        click(R.id.play);
        // One second of playback after resuming moves the time from "0:12" to "0:13" and leaves it
        // visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, time().getVisibility());
        assertEquals("0:13", ((TextView) time()).getText().toString());
    }

    @Test
    public void blinkStartsWhenTheScreenFindsThePlayerPaused() throws Exception {
        tapRow(0);
        click(R.id.pause);
        // The screen is torn down while the player stays paused, so the screen opened next must
        // find the paused state and start blinking by itself.
        controller.pause().stop().destroy();
        open();
        int shown = time().getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown != time().getVisibility());
    }

    @Test
    public void repeatAndShuffleAreKeptInTheAppsPlayerPreferences() throws Exception {
        click(R.id.indicator_repeat_box);
        click(R.id.indicator_shuffle_box);
        // A single click on each box stores ONE_TRACK under REPEAT_MODE and SHUFFLE under
        // PLAYLIST_MODE.
        assertEquals("ONE_TRACK", screen.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", screen.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
        // The stored repeat mode is passed to the service when a row is played.
        tapRow(0);
        assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void goToCurrentTrackSelectsThePlayingRowOrSaysThereIsNone() throws Exception {
        goesToCurrentTrack(3);
    }

    @Test
    public void trackInfoOfTheLiveStreamComesFromTheStationPageAndSurvivesRotation() throws Exception {
        select(2, R.string.audio_context_menu_track_info);
        waitFor(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Evening Song"));
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().contains("Listeners: 3 (9 unique)"));
        assertEquals("The live stream", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        // The task and the pending item are cleared as soon as the result is shown.
        assertNull(screen.trackInfoTask);
        assertNull(screen.pendingTrackInfoItem);

        // After recreation the dialog is shown again, and its description is restored into the new
        // screen.
        controller.recreate();
        screen = controller.get();
        pump();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("The live stream", screen.trackInfoDescription);
        assertEquals(5, list().getAdapter().getCount());
    }

    @Test
    public void trackInfoOfTheAssetShowsItsDescriptionAndCancellingALookupDropsIt() throws Exception {
        select(0, R.string.audio_context_menu_track_info);
        waitFor(() -> screen.showingTrackInfo);
        assertEquals("Chime", screen.trackInfoTitle);
        assertEquals("A short chime", screen.trackInfoDescription);
        // The flag is cleared by hand, so the check at the end shows that the cancelled lookup
        // never set it again.
        screen.showingTrackInfo = false;

        select(1, R.string.audio_context_menu_track_info);
        // The task is captured before the cancel, because the cancel clears the screen's field.
        InfoLoadTask task = screen.trackInfoTask;
        Dialog wait = ShadowDialog.getLatestDialog();
        // Calling the wait dialog's cancel listener must cancel the task and drop the pending
        // item.
        shadowOf(wait).getOnCancelListener().onCancel(wait);
        assertTrue(((android.os.AsyncTask<?, ?, ?>) task).isCancelled());
        assertNull(screen.pendingTrackInfoItem);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void soundRequestsReachTheRingtoneServiceAndLiveStreamsAreRefused() throws Exception {
        // Row 2 is the live stream, which is refused as an alarm sound with a toast.
        select(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        hold(0, R.string.audio_context_menu_notification_sound);
        Intent intent = ringtoneRequests().get(0);
        assertEquals("chime.wav", ((AudioItem) intent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).getUri());
        assertEquals("Audio58861", intent.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        // Only the accepted request reached the ringtone service; the refused one sent none.
        assertEquals(1, ringtoneRequests().size());
    }

    @Test
    public void sharesATrackWithItsAddress() throws Exception {
        select(1, R.string.audio_context_menu_share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        // The share text is the row title followed by its URL.
        assertEquals("Listening to Morning Song http://localhost:8089/song1.wav", shared.getStringExtra(Intent.EXTRA_TEXT));
    }
}
