/*
 * Robolectric tests of the Audio58859 screen through ScreenTest helpers, with time moved by idling
 * the paused main looper. They check that its three-row list is built at once without starting
 * Audio58859_PlaylistManager, the playback controls, seeking and the pause blink, repeat and
 * shuffle stored for the next visit, track info for the stream, the asset and the remote file,
 * cancelling a lookup, ringtone requests, sharing and Up.
 */
package com.ixronia.HumoodAlKhudher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class Audio58859Test extends ScreenTest<Audio58859> {
    public Audio58859Test() { super(Audio58859.class); }

    /**
     * Reads a text view from whichever dialog was shown last.
     */
    private String dialogText(int id) { return text(ShadowDialog.getLatestDialog(), id); }

    @Test
    public void showsItsFixedListBuiltAtOnceWithoutRefresh() throws Exception {
        open();
        assertEquals(3, list().getAdapter().getCount());
        View row = list().getAdapter().getView(2, null, list());
        assertEquals("Stub Station Live", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("The station's live broadcast", ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        // The action bar selects index 2 for this screen.
        assertEquals(2, screen.getSupportActionBar().getSelectedNavigationIndex());
        assertNull(optionsMenu().findItem(R.id.refresh));
        // started holds every intent the screen started, and none of them may target the playlist
        // manager.
        for (Intent intent : started) {
            assertFalse(intent.getComponent().getClassName().equals(Audio58859_PlaylistManager.class.getName()));
        }
    }

    @Test
    public void tapPlaysAndTheControlsFollowSeekPauseBlinkAndSkip() throws Exception {
        open();
        tapRow(0);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals("Garden Chime", text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // 2.5 s of looper time gives a label in whole seconds, so it reads 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("0:02", text(R.id.time_current));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user seek to 12000 shows 0:12 at once, and idling the looper lets the seek reach the
        // service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        assertEquals("0:12", text(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0:12", TimeFormat.format(service.getPosition()));

        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the time's visibility flips within 500 ms, and play restores it.
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(before != time.getVisibility());
        click(R.id.play);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.next);
        // From row 0, next shows row 1's title.
        assertEquals("Second Song", text(R.id.track_title));
        choose(R.id.stop);
        assertEquals(PlayerState.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void repeatAndShuffleAreShownAndKeptForTheNextVisit() throws Exception {
        open();
        click(R.id.indicator_repeat_box);
        // Two clicks on the repeat box reach repeat-all, which is stored as the enum name under
        // REPEAT_MODE.
        click(R.id.indicator_repeat_box);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle_box);
        assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
        // Destroying and reopening shows whether the modes come back from storage: the icons, the
        // checked menu item and the service modes after a tap.
        controller.pause().stop().destroy();

        open();
        assertTrue(shows(R.id.indicator_repeat, R.drawable.ic_indicator_repeat_all));
        assertTrue(shows(R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_on));
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        tapRow(1);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(PlayOrder.SHUFFLE, service.getPlayOrder());
    }

    @Test
    public void goToCurrentTrackSelectsThePlayingRowOrSaysThereIsNone() throws Exception {
        open();
        // Row 2 is the row expected to be selected.
        goesToCurrentTrack(2);
    }

    @Test
    public void liveStreamInfoComesFromTheStationPageAndSurvivesRotation() throws Exception {
        open();
        hold(2, R.string.audio_context_menu_track_info);
        waitFor(() -> screen.showingTrackInfo);
        String station = dialogText(R.id.shoutcast_text);
        assertTrue(station, station.startsWith("Online") && station.contains("Peak listeners: 12"));
        // The title is the row title, a blank line, and then the stream's now-playing text.
        assertEquals("Stub Station Live\n\nStub Station - Evening Song", dialogText(R.id.title_text));
        assertEquals("The station's live broadcast", dialogText(R.id.description_text));
        // Once the result has been delivered, no task or pending item remains.
        assertNull(screen.infoTask);
        assertNull(screen.gettingTrackItem);

        controller.recreate();
        screen = controller.get();
        pump();
        assertTrue(screen.showingTrackInfo);
        // The dialog is shown by hand after recreation, and it still has the description and a
        // station text ending with the bitrate.
        screen.showDialog(2);
        assertEquals("The station's live broadcast", dialogText(R.id.description_text));
        assertTrue(dialogText(R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
    }

    @Test
    public void assetAndRemoteFileInfoShowTheTrackAndItsDescription() throws Exception {
        open();
        hold(0, R.string.audio_context_menu_track_info);
        waitFor(() -> screen.showingTrackInfo);
        assertEquals("Garden Chime", dialogText(R.id.title_text));
        assertEquals("A short chime kept with the app", screen.trackInfoDescription);
        // An asset has no station text, so that field is empty.
        assertEquals("", screen.trackInfoShoutcast);
        // The flag is reset by hand so that waitFor sees the row 1 lookup.
        screen.showingTrackInfo = false;
        hold(1, R.string.audio_context_menu_track_info);
        waitFor(() -> screen.showingTrackInfo);
        assertEquals("A song on the web host", screen.trackInfoDescription);
        assertNull(screen.infoTask);
    }

    @Test
    public void cancellingTheLookupDropsIt() throws Exception {
        open();
        select(2, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is cancelled straight away through its cancel listener, which clears
        // the task and the pending item.
        shadowOf(progress).getOnCancelListener().onCancel(progress);
        assertNull(screen.infoTask);
        assertNull(screen.gettingTrackItem);
        // A real sleep and then an idle give any lookup still running time to return, and its
        // result must not open the dialog.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void ringtoneIsRefusedForTheLiveStreamAndAskedForTheAsset() throws Exception {
        open();
        hold(2, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());
        // started is cleared so that index 0 is the alarm request, which carries the asset item,
        // the folder name and ringtone type 4.
        started.clear();
        hold(0, R.string.audio_context_menu_alarm_sound);
        Intent intent = started.get(0);
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        assertEquals("chime58859.wav", ((AudioItem) intent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).getUri());
        assertEquals("Audio58859", intent.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(4, intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void sharesATrackWithItsUrlAndWhatIsPlaying() throws Exception {
        open();
        // A row share gives its title and URL. The menu share names the screen title while nothing
        // plays, and the playing track after a tap.
        hold(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Second Song http://localhost:8089/song2.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        choose(R.id.share);
        assertEquals("Listening to Audio 58859", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        tapRow(0);
        choose(R.id.share);
        assertEquals("Listening to Garden Chime", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void upReturnsToTheDashboard() throws Exception {
        open();
        // Up is sent as a menu item built with android.R.id.home, and it starts Dashboard_000.
        screen.onOptionsItemSelected(optionsMenu().add(0, android.R.id.home, 0, "Up"));
        assertEquals(Dashboard_000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
