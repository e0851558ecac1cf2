/*
 * Robolectric tests of Audio58856, reached the way a user would reach it: a Host launches the
 * app's launcher activity, clicks the dashboard grid's second cell and waits until the screen
 * holds its bound service. Time moves through host.pass and host.settle, and click and choose are
 * overridden to let 100 ms pass after each action so posted work runs. The tests cover the
 * three-row fixed list, playback and seeking, blinking while paused even after a stop and restart,
 * repeat and shuffle kept across visits, track info lookups with their cancel and failure paths,
 * ringtone rules around external storage, sharing and Up.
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
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Applies both Host shadows, for context and for activity, to every test here.
 */
@Config(shadows = {Host.ContextShadow.class, Host.ActivityShadow.class})
public class Audio58856Test extends ScreenTest<Audio58856> {
    public Audio58856Test() { super(Audio58856.class); }

    // Every test starts with the screen already open, and only the reopen cases call open() again.
    @Override
    public void setUp() throws Exception { open(); }

    /* The dashboard, then its second button */
    @Override
    void open() throws Exception {
        // A new Host is made on each call, so a reopen after destroy launches again instead of
        // reusing the old stack.
        host = new Host();
        host.open(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
        ((GridView) host.top().findViewById(R.id.gridview)).performItemClick(null, 1, 1);
        host.settle();
        screen = top();
        // open() returns only once the screen holds its audio service, which the tests read as
        // screen.audioService.
        waitFor(() -> screen.audioService != null);
    }

    /* Here a click or a menu choice lets 100 ms pass */
    @Override
    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.pass(100);
    }

    @Override
    void choose(int id) throws Exception {
        screen.onOptionsItemSelected(optionsMenu().findItem(id));
        host.pass(100);
    }

    private void play(int row) throws Exception {
        // Waits until the service reports playing, so the asserts that follow see a started track.
        screen.getListView().performItemClick(null, row, row);
        waitFor(() -> screen.audioService.isPlaying());
    }

    /* Picks the context item of a row in a menu group */
    private void pick(int row, int group) throws Exception {
        screen.onContextItemSelected(item(row, group));
        // settle lets the work posted by the choice run before the caller checks toasts, dialogs
        // or services.
        host.settle();
    }

    private Dialog trackInfo(int row) throws Exception {
        pick(row, 6);
        // Returns the latest dialog only after the screen's flag says the info dialog is up.
        waitFor(() -> screen.showingInfoDialog);
        return ShadowDialog.getLatestDialog();
    }

    @Override
    boolean shows(int id, int drawable) {
        // Compares the resource id the drawable was created from, so indicator icons are checked
        // without comparing images.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId() == drawable;
    }

    @Test
    public void dashboardOpensItsFixedList() {
        // There are three fixed rows, and row 2 is the live stream.
        assertEquals(3, screen.getListAdapter().getCount());
        View row = screen.getListAdapter().getView(2, null, screen.getListView());
        assertEquals("Night Radio", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("The live stream", ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        // The action bar selects index 1, and this fixed list has no Refresh item.
        assertEquals(1, screen.getSupportActionBar().getSelectedNavigationIndex());
        assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());
        assertNull(optionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void tapPlaysAndTheSeekBarFollowsAndSeeks() throws Exception {
        play(0);
        assertEquals("Chime", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, screen.getListAdapter().getView(0, null, screen.getListView())
                .findViewById(R.id.row_state).getVisibility());
        // 2100 ms of host time plays at least one second, so progress is 1000 or more and the
        // label matches it.
        host.pass(2100);
        assertTrue(screen.seekBar.getProgress() >= 1000);
        assertEquals(TimeFormat.format(screen.seekBar.getProgress()), text(R.id.time_current));
        SeekBar bar = screen.seekBar;
        // A user seek to 60000 ms; after 100 ms the service position is at least 60000 and the
        // label reads 1:00.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        host.pass(100);
        assertTrue(screen.audioService.getPosition() >= 60000);
        assertEquals("1:00", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndTheButtonsSkipAndStop() throws Exception {
        play(0);
        click(R.id.pause);
        assertEquals(PlayerState.Paused, screen.audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Visibility is sampled every 250 ms for 1.5 s, and both states must appear whichever
        // state the sampling starts in.
        boolean hidden = false, shown = false;
        for (int i = 0; i < 6; i++) {
            host.pass(250);
            hidden |= screen.blinkView.getVisibility() == View.INVISIBLE;
            shown |= screen.blinkView.getVisibility() == View.VISIBLE;
        }
        assertTrue(hidden && shown);
        click(R.id.play);
        // Play ends the blink with the time visible.
        waitFor(() -> screen.audioService.isPlaying());
        assertEquals(View.VISIBLE, screen.blinkView.getVisibility());
        // From Chime, next reaches Song Two and prev returns to Chime.
        click(R.id.next);
        assertEquals("Song Two", screen.audioService.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Chime", text(R.id.track_title));
        choose(R.id.stop);
        assertEquals(PlayerState.Stopped, screen.audioService.getState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void aPausedServiceBlinksOnReconnect() throws Exception {
        play(0);
        click(R.id.pause);
        // Stack index 1 is this screen above the dashboard; stopping and restarting it reconnects
        // it to the service, which stays paused.
        host.stack.get(1).pause().stop();
        // Forcing VISIBLE first means that any INVISIBLE sample afterwards shows the blink began
        // again after the reconnect.
        screen.blinkView.setVisibility(View.VISIBLE);
        host.stack.get(1).restart().start().resume();
        boolean hidden = false;
        for (int i = 0; i < 6; i++) {
            host.pass(250);
            hidden |= screen.blinkView.getVisibility() == View.INVISIBLE;
        }
        assertTrue(hidden);
    }

    @Test
    public void repeatAndShuffleAreShownAndKept() throws Exception {
        // The first click on the repeat box moves to repeating the current song, as its toast
        // says.
        click(R.id.indicator_repeat_box);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle_box);
        // The menu then picks repeat-all, and the indicator icon follows.
        choose(R.id.repeat_mode_all);
        assertTrue(shows(R.id.indicator_repeat, R.drawable.ic_indicator_repeat_all));
        // Destroying and reopening shows whether both modes were stored and shown again; playing a
        // row shows whether they reach the service.
        host.stack.get(1).pause().stop().destroy();
        open();
        assertTrue(shows(R.id.indicator_repeat, R.drawable.ic_indicator_repeat_all));
        assertTrue(shows(R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_on));
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        play(1);
        assertEquals(RepeatMode.ALL_TRACKS, screen.audioService.getRepeatMode());
        assertEquals(PlayOrder.SHUFFLE, screen.audioService.getPlayOrder());
    }

    @Test
    public void goToCurrentTrackSelectsThePlayingRowOrSaysThereIsNone() throws Exception {
        // With nothing playing, the toast says there is no current track; after playing row 2 and
        // moving the selection to 0, the choice selects row 2 again.
        choose(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        play(2);
        screen.getListView().setSelection(0);
        choose(R.id.goto_current_track);
        assertEquals(2, screen.getListView().getSelectedItemPosition());
    }

    @Test
    public void liveStreamInfoComesFromTheStationPageAndSurvivesRotation() throws Exception {
        Dialog dialog = trackInfo(2);
        // The title ends with the stream's now-playing text, the station text runs from Online to
        // the bitrate line, and a stream has an empty artist.
        assertTrue(text(dialog, R.id.title_text).endsWith("Stub Station - Evening Song"));
        String station = text(dialog, R.id.shoutcast_text);
        assertTrue(station, station.startsWith("Online") && station.endsWith("Bitrate: 128 kbps"));
        assertEquals("The live stream", text(dialog, R.id.description_text));
        assertEquals("", text(dialog, R.id.artist_text));

        // Recreation keeps showingInfoDialog, and settle runs the new instance's start-up.
        host.stack.get(1).recreate();
        screen = top();
        host.settle();
        assertTrue(screen.showingInfoDialog);
        // The framework shows its saved dialogs again; Robolectric's activity keeps none
        screen.showDialog(2);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog, R.id.title_text).startsWith("Night Radio"));
        assertEquals("The live stream", text(dialog, R.id.description_text));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertFalse(screen.showingInfoDialog);
    }

    @Test
    public void assetAndFileInfoComeFromTheirTags() throws Exception {
        Dialog dialog = trackInfo(0);
        assertEquals("Chime", text(dialog, R.id.title_text));
        assertEquals("A short chime", text(dialog, R.id.description_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
        // An asset lookup leaves no task or pending item behind; cancelling its dialog clears the
        // flag so the row 1 lookup can be awaited.
        assertNull(screen.infoTask);
        assertNull(screen.gettingItem);
        dialog.cancel();
        host.settle();
        assertFalse(screen.showingInfoDialog);
        trackInfo(1);
        assertEquals("Song Two", screen.infoTitle);
        assertEquals("A remote track", screen.infoSubtitle);
    }

    @Test
    public void cancellingTheLookupDropsIt() throws Exception {
        // The context item is called directly without settling, so the progress dialog is still up
        // when it is cancelled.
        screen.onContextItemSelected(item(2, 6));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        shadowOf(progress).getOnCancelListener().onCancel(progress);
        assertNull(screen.infoTask);
        assertNull(screen.gettingItem);
        // 500 ms later, the dropped lookup has still not opened the info dialog.
        host.pass(500);
        assertFalse(screen.showingInfoDialog);
    }

    @Test
    public void lookupsThatCannotRunSaySo() throws Exception {
        // With no item being looked up, dialog 3 gives only the failure toast.
        screen.showDialog(3);
        host.settle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // A one-track list whose asset is missing still gets the dialog, built from the item's own
        // title and description, with an empty artist.
        String[] one = {"missing.wav"};
        screen.gettingItem = new PlaylistExpander(screen).setPath("Audio58856/x")
                .addTracks(one, new String[] {"Gone"}, new String[] {"Not there"}, new String[] {"asset"}).build().getItem(0);
        screen.showDialog(3);
        host.settle();
        assertTrue(screen.showingInfoDialog);
        assertEquals("Gone", screen.infoTitle);
        assertEquals("Not there", screen.infoSubtitle);
        assertEquals("", screen.infoArtist);
    }

    @Test
    public void ringtoneIsRefusedForALiveStreamOrWithoutStorage() throws Exception {
        // The live stream is refused. With storage removed, the asset is refused and no
        // SetRingtoneService is started; once storage is mounted again, the request starts it.
        pick(2, 1);
        assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(0, 3);
        assertEquals("No external storage: the alarm sound can't be set", ShadowToast.getTextOfLatestToast());
        assertFalse(host.services.containsKey(SetRingtoneService.class.getName()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pick(0, 2);
        assertTrue(host.services.containsKey(SetRingtoneService.class.getName()));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        // A row share gives its title and URL. The menu share names the screen title while nothing
        // plays, and the playing track once row 0 plays.
        screen.onContextItemSelected(item(1, 4));
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Song Two http://localhost:8089/song2.wav", shared.getStringExtra(Intent.EXTRA_TEXT));
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.share));
        assertEquals("Listening to Audio 58856", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        play(0);
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.share));
        assertEquals("Listening to Chime", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void upReturnsToTheDashboard() throws Exception {
        screen.onOptionsItemSelected(optionsMenu().add(0, android.R.id.home, 0, "Up"));
        // After settling, the host's top activity is the dashboard.
        host.settle();
        assertTrue(host.top() instanceof Dashboard_000);
    }
}
