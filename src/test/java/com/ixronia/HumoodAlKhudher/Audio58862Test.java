/*
 * Robolectric tests open the Audio58862 screen through Host instead of an activity controller,
 * with the app's services running under Host. The screen shows a fixed three-row list and starts
 * no playlist manager. The tests check playback, the seek bar and the time display, and the
 * blinking time while paused. They also check that modes and the playlist are kept between visits,
 * and they cover track info across rotation and cancellation, setting the sound through the
 * ringtone service, sharing, and up navigation. Host.settle and Host.pass run queued work or move
 * the clock on, and service() reads the AudioService that Host keeps.
 */
package com.ixronia.HumoodAlKhudher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Both the Host context shadow and the Host activity shadow apply to every test here.
 */
@Config(shadows = {Host.ContextShadow.class, Host.ActivityShadow.class})
public class Audio58862Test extends ScreenTest<Audio58862> {
    public Audio58862Test() { super(Audio58862.class); }

    @Override
    public void setUp() {
        // A fresh Host for each test means no service or activity is carried over from another
        // test.
        host = new Host();
        open();
    }

    /* Opens the screen as the dashboard does, with the app's services as the system runs them */
    @Override
    void open() {
        host.open(new Intent().setClassName(host.app, Audio58862.class.getName()));
        // The settle lets the service binding and list loading finish before the screen is taken
        // from the top of the stack.
        host.settle();
        screen = top();
    }

    // The service is the instance Host started and stored under the class name of AudioService.
    private AudioService service() { return (AudioService) host.services.get(AudioService.class.getName()); }

    @Test
    public void showsItsFixedListBuiltFromTheArrays() {
        assertEquals(3, list().getAdapter().getCount());
        View row = list().getAdapter().getView(1, null, list());
        assertEquals("Song Two", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("The second song on the web host", ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());
        // This screen selects navigation index 5 and has no refresh item.
        assertEquals(5, screen.getSupportActionBar().getSelectedNavigationIndex());
        assertNull(optionsMenu().findItem(R.id.refresh));
        // No playlist manager service is started, because the list comes from fixed arrays.
        assertFalse(host.services.containsKey(Audio58862_PlaylistManager.class.getName()));
    }

    @Test
    public void tapPlaysTheRowAndTheTimesFollowPlaybackAndTheSeekBar() throws Exception {
        tapRow(1);
        assertEquals(PlayerState.Playing, service().getState());
        assertEquals("Song Two", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // After 1100 ms of playback the display shows "0:01", since part seconds are not shown.
        host.pass(1100);
        assertEquals("0:01", text(R.id.time_current));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        assertEquals("1:00", text(R.id.time_current));
        host.settle();
        // Integer division by 1000 lets the check pass even if a few milliseconds of playback are
        // added after the seek to 60000.
        assertEquals(60, service().getPosition() / 1000);

        // The only activity is destroyed and the stack is cleared, so open() builds a new screen
        // against the same running service.
        host.stack.get(0).pause().stop().destroy();
        host.stack.clear();
        open();
        // The reopened screen uses the service's playlist object itself, and row 1 is still marked
        // as playing.
        assertTrue(screen.playlist == service().getPlaylist());
        assertEquals(View.VISIBLE, list().getAdapter().getView(1, null, list()).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void pausedTimeBlinksUntilPlayingAgain() throws Exception {
        tapRow(0);
        click(R.id.pause);
        assertEquals(PlayerState.Paused, service().getState());
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // The blink changes the visibility after 500 ms and changes it back after another 500 ms.
        host.pass(500);
        assertTrue(before != time.getVisibility());
        host.pass(500);
        assertEquals(before, time.getVisibility());
        click(R.id.play);
        assertEquals(PlayerState.Playing, service().getState());
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void repeatAndShuffleAreKeptAndShownOnTheNextVisit() throws Exception {
        click(R.id.indicator_repeat_box);
        click(R.id.indicator_shuffle_box);
        // The latest toast is the one from the shuffle click.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        host.stack.get(0).pause().stop().destroy();
        host.stack.clear();
        open();
        assertTrue(shows(R.id.indicator_repeat, R.drawable.ic_indicator_repeat_one));
        assertTrue(shows(R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_on));
        tapRow(2);
        assertEquals(RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(PlayOrder.SHUFFLE, service().getPlayOrder());
    }

    @Test
    public void goToCurrentTrackSelectsThePlayingRowOrSaysThereIsNone() throws Exception {
        // With nothing playing, the menu entry only shows a toast.
        choose(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        tapRow(2);
        // The toast shadow is reset, so the null check below proves that the second choice showed
        // no new toast.
        ShadowToast.reset();
        choose(R.id.goto_current_track);
        assertEquals(2, list().getSelectedItemPosition());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void trackInfoOfTheLiveStreamComesFromTheStationPageAndSurvivesRotation() throws Exception {
        // Row 2 is the live stream, and its lookup first shows a progress dialog.
        select(2, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String station = text(dialog, R.id.shoutcast_text);
        assertTrue(station, station.startsWith("Online") && station.contains("Listeners: 3 (9 unique)"));
        assertTrue(text(dialog, R.id.title_text).endsWith("Stub Station - Evening Song"));
        assertEquals("The station's live stream", text(dialog, R.id.description_text));
        // The progress dialog, the first one shown, must be closed once the result dialog is up.
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());

        // The activity is recreated through Host's stack, and the new top activity becomes the
        // screen.
        host.stack.get(0).recreate();
        screen = top();
        host.settle();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog, R.id.title_text).startsWith("Night Station"));
    }

    @Test
    public void trackInfoOfTheAssetShowsItsDescriptionAndCancellingStopsTheLookup() throws Exception {
        hold(0, R.string.audio_context_menu_track_info);
        waitFor(() -> screen.showingTrackInfo);
        assertEquals("Evening Chime", screen.trackInfoTitle);
        assertEquals("A chime shipped with the app", screen.trackInfoDescription);
        // The task and the item are both cleared once the result has been shown.
        assertNull(screen.trackInfoTask);
        assertNull(screen.trackInfoItem);

        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertFalse(screen.showingTrackInfo);
        select(1, R.string.audio_context_menu_track_info);
        InfoLoadTask task = screen.trackInfoTask;
        // The cancel listener is called with a null dialog, so it must not depend on its argument.
        shadowOf(ShadowDialog.getLatestDialog()).getOnCancelListener().onCancel(null);
        host.settle();
        assertNull(screen.trackInfoTask);
        // The task captured before the cancel must report that it was cancelled.
        assertTrue(((android.os.AsyncTask<?, ?, ?>) task).isCancelled());
    }

    @Test
    public void ringtoneIsRefusedForTheLiveStreamOrWithoutStorageAndSetForTheAsset() throws Exception {
        hold(2, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        hold(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("No external storage: the alarm sound can't be set", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        hold(0, R.string.audio_context_menu_notification_sound);
        // The ringtone service really runs here, so the test waits for its confirmation toast
        // instead of reading an intent.
        waitFor(() -> "Evening Chime is now your notification sound".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        select(1, R.string.audio_context_menu_share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Song Two http://localhost:8089/song2.wav", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Listening to Audio 58862", shareFromTheActionBar());
        tapRow(0);
        assertEquals("Listening to Evening Chime", shareFromTheActionBar());
    }

    // Chooses share from the options menu and returns the text of the intent it starts.
    private String shareFromTheActionBar() {
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.share));
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void upReturnsToTheDashboard() {
        // After the settle, Host's top activity must be the dashboard, which shows that it was
        // started for real.
        screen.onOptionsItemSelected(optionsMenu().add(0, android.R.id.home, 0, "Up"));
        host.settle();
        assertTrue(host.top() instanceof Dashboard_000);
    }
}
