/*
 * Robolectric tests of the Audio58855 screen, driven by ScreenTest helpers that open it, tap or
 * long-press rows, click views and choose menu items. Each test opens the screen and checks one
 * area: the five-row playlist, playback and the now-playing views, seeking and the blinking time
 * while paused, repeat and shuffle kept across visits, track info dialogs across recreation,
 * cancel and failure, ringtone refusal, sharing, refresh and Up. Time moves only when a test idles
 * the paused main looper, so timed updates run at those points.
 */
package com.ixronia.HumoodAlKhudher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Applies Host.ActivityShadow to every test in the class.
 */
@Config(shadows = Host.ActivityShadow.class)
public class Audio58855Test extends ScreenTest<Audio58855> {
    public Audio58855Test() { super(Audio58855.class); }

    /**
     * Builds a fresh view for one row through the list adapter and returns one child's text, so
     * rows are read without laying out the list.
     */
    String row(int row, int id) {
        return ((TextView) list().getAdapter().getView(row, null, list()).findViewById(id)).getText().toString();
    }

    @Test
    public void showsItsPlaylistExpandedByItsManager() throws Exception {
        open();
        assertEquals(5, list().getAdapter().getCount());
        assertEquals("Bells", row(0, R.id.row_title));
        assertEquals("Song Two", row(3, R.id.row_title));
        assertEquals("The station's PLS list", row(3, R.id.row_description));
        // The action bar selects index 0, and the manager has stored the expanded playlist as
        // SAVED by the time open() returns.
        assertEquals(0, screen.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(PlaylistStatus.SAVED, Audio58855_PlaylistManager.readStatus(screen));
    }

    @Test
    public void tapPlaysTheRowAndTheReceiverShowsIt() throws Exception {
        open();
        tapRow(1);
        // Tapping row 1 starts playback in the service, and the title, the 0:30 total and the
        // pause button then reflect it.
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals("Song One", text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The playing row's state marker becomes visible.
        assertEquals(View.VISIBLE, list().getAdapter().getView(1, null, list()).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void seekBarFollowsAndSeeksAndTheTimeBlinksWhilePaused() throws Exception {
        open();
        tapRow(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Simulates a user drag to 12000 ms; the label shows 0:12 at once, before any timed update
        // runs.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        assertEquals("0:12", text(R.id.time_current));
        // After one second of looper time, playback has moved the bar past 12000 and the label
        // matches the bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(seekBar.getProgress() > 12000);
        assertEquals(TimeFormat.format(seekBar.getProgress()), text(R.id.time_current));

        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current time blinks, so its visibility flips within 500 ms; play then
        // restores it to VISIBLE.
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(before != time.getVisibility());
        click(R.id.play);
        assertEquals(View.VISIBLE, time.getVisibility());
        // From row 0, next reaches Song One at row 1 and prev returns to Bells.
        click(R.id.next);
        assertEquals("Song One", service.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Bells", service.getNowPlayingText());
        // Stop is a menu choice, and it resets the current time to 0:00.
        choose(R.id.stop);
        assertEquals(PlayerState.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void repeatAndShuffleAreKeptForTheNextVisit() throws Exception {
        open();
        // Shuffle is toggled through its indicator and repeat through the menu. Destroying and
        // reopening the screen shows whether both were stored, and tapping a row shows whether
        // they reach the service.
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
        // Row 4 is the row expected to be selected.
        goesToCurrentTrack(4);
    }

    @Test
    public void trackInfoOfAStreamSurvivesRotationAndOkClosesIt() throws Exception {
        open();
        // Track info on the stream row first shows a progress dialog; the lookup result then sets
        // showingTrackInfo and opens the info dialog.
        hold(2, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        waitFor(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Stub Station - Evening Song"));
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().contains("Listeners: 3 (9 unique)"));
        assertEquals("The station's live stream", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        // Once the result has been delivered, both the task and the pending item are cleared.
        assertNull(screen.trackInfoTask);
        assertNull(screen.pendingItem);

        // Recreation keeps showingTrackInfo, so the new instance knows the dialog was up.
        controller.recreate();
        screen = controller.get();
        pump();
        assertTrue(screen.showingTrackInfo);
        screen.showDialog(2); // the framework shows it again; Robolectric keeps no managed dialogs
        dialog = ShadowDialog.getLatestDialog();
        // The rebuilt dialog's title starts with the row title, so the info survived recreation.
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().startsWith("Station Live"));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK closes the dialog and clears the flag.
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void trackInfoOfAnAssetAndAFileAndItsCancelAndError() throws Exception {
        open();
        hold(0, R.string.audio_context_menu_track_info);
        waitFor(() -> screen.showingTrackInfo);
        assertEquals("Bells", screen.trackInfoTitle);
        assertEquals("A short tone from the app's assets", screen.trackInfoDescription);
        // The flag is reset by hand between lookups so that waitFor can see the next one.
        screen.showingTrackInfo = false;
        hold(1, R.string.audio_context_menu_track_info);
        waitFor(() -> screen.showingTrackInfo);
        assertEquals("Song One", screen.trackInfoTitle);

        screen.showingTrackInfo = false;
        // An executor that drops every task keeps the row 3 lookup pending, so it can be cancelled
        // while trackInfoTask is still set.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        hold(3, R.string.audio_context_menu_track_info);
        assertNotNull(screen.trackInfoTask);
        // Cancelling the progress dialog clears the task and the pending item and leaves no dialog
        // showing.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.trackInfoTask);
        assertNull(screen.pendingItem);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Dialog 3 is shown directly after the pending item was cleared, and it ends in the
        // failure toast.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneIsRefusedForALiveStream() throws Exception {
        open();
        // The live stream is refused with a toast. The asset row goes to SetRingtoneService with
        // its URI, and exactly one request is made.
        hold(2, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());
        hold(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("bells.wav", ((AudioItem) ringtoneRequests().get(0)
                .getParcelableExtra("com.ixronia.HumoodAlKhudher.SetRingtoneService.AUDIO_ITEM")).getUri());
        assertEquals(1, ringtoneRequests().size());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        open();
        // A row's share text has the title, the description and the URL; the Share menu item names
        // only the playing title.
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
        // Refresh shows a spinner as the item's action view until expansion ends; pump() lets it
        // end, and the list again has five rows.
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        pump();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(5, list().getAdapter().getCount());
    }

    @Test
    public void upReturnsToTheDashboard() throws Exception {
        open();
        // Up is sent as a menu item built with android.R.id.home, and it starts Dashboard_000.
        screen.onOptionsItemSelected(optionsMenu().add(0, android.R.id.home, 0, "Up"));
        assertEquals(Dashboard_000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
