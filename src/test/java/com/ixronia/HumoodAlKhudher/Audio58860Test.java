/*
 * Robolectric tests drive the Audio58860 screen through the ScreenTest helpers inherited by this
 * class. Each test calls open() to start the screen with its playlist and bound player service. It
 * then acts through taps, clicks, menu choices, long presses and seek-bar callbacks, and checks
 * the screen's views, the service state, toasts, dialogs and started intents. Several tests tear
 * the screen down or recreate it and open it again. They check that settings, dialogs and the
 * playlist come back unchanged.
 */
package com.ixronia.HumoodAlKhudher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * Host.ActivityShadow is registered for every test in this class.
 */
@Config(shadows = Host.ActivityShadow.class)
public class Audio58860Test extends ScreenTest<Audio58860> {
    /**
     * The class handed to ScreenTest is the screen that open() starts and that controller drives
     * in the tests below.
     */
    public Audio58860Test() { super(Audio58860.class); }

    @Test
    public void showsItsPlaylistThroughThePlaylistManager() throws Exception {
        open();
        // The row count is checked before any row is built, so a playlist that loads more or fewer
        // entries fails here first.
        assertEquals(6, list().getAdapter().getCount());
        View row = list().getAdapter().getView(1, null, list());
        assertEquals("Song One", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("A remote track", ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        // Nothing is playing yet, so the state marker on the row is hidden;
        // tapPlaysTheRowThroughTheService expects the same marker to be visible once row 1 plays.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.row_state).getVisibility());
        assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());
        assertEquals(3, screen.getSupportActionBar().getSelectedNavigationIndex());
        // The playlist manager's saved status is read back after open(), so the list shown must be
        // the one the manager stored.
        assertEquals(PlaylistStatus.SAVED, Audio58860_PlaylistManager.readStatus(screen));
    }

    @Test
    public void tapPlaysTheRowThroughTheService() throws Exception {
        open();
        tapRow(1);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals("Song One", text(R.id.track_title));
        // The total time shown is the length of the track that row 1 starts, in minutes and
        // seconds.
        assertEquals("0:30", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        View row = list().getAdapter().getView(1, null, list());
        // A fresh row view is built after the tap, so the visible marker comes from the adapter's
        // own state and not from a row view kept from before.
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void controlsPauseBlinkSeekSkipAndStop() throws Exception {
        open();
        tapRow(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // Calling the listener with fromUser true acts like a drag: 12000 ms is shown at once as
        // "0:12".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        assertEquals("0:12", text(R.id.time_current));
        // The seek reaches the service only after the main looper runs, so the position the
        // service reports is checked after the idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0:12", TimeFormat.format(service.getPosition()));

        click(R.id.pause);
        assertEquals(PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // While the player is paused, running the clock on by 500 ms must flip the visibility of
        // the current time, which is the blink.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertTrue(before != time.getVisibility());

        click(R.id.play);
        assertEquals(PlayerState.Playing, service.getState());
        // Playing again must leave the time visible, whichever phase the blink was in.
        assertEquals(View.VISIBLE, time.getVisibility());
        // With row 0 playing, next moves to row 1, and prev then returns to row 0.
        click(R.id.next);
        assertEquals("Song One", service.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Tone", service.getNowPlayingText());
        // Stop is chosen from the options menu, and the current time drops back to "0:00".
        choose(R.id.stop);
        assertEquals(PlayerState.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void repeatAndShuffleAreShownAndKeptForTheNextVisit() throws Exception {
        open();
        click(R.id.indicator_repeat_box);
        // The first click on the repeat box names the new mode in a toast; the second click moves
        // on to repeat-all.
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat_box);
        click(R.id.indicator_shuffle_box);
        assertTrue(shows(R.id.indicator_repeat, R.drawable.ic_indicator_repeat_all));
        assertTrue(shows(R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_on));
        choose(R.id.repeat_mode_off);
        // The menu choice is stored at once in the shared preferences under P + "AudioActivity",
        // with "OFF" saved under REPEAT_MODE.
        assertEquals("OFF", app.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
        choose(R.id.repeat_mode_single);
        // The last choice before teardown is single repeat, so the screen opened next must show
        // repeat-one together with the shuffle kept from before.
        controller.pause().stop().destroy();

        open();
        assertTrue(shows(R.id.indicator_repeat, R.drawable.ic_indicator_repeat_one));
        assertTrue(shows(R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_on));
        // The options menu must also be rebuilt with the stored modes checked, not only the
        // indicator images.
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        tapRow(1);
        // The stored modes reach the service only when a row is played, which is why a row is
        // tapped before they are checked.
        assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(PlayOrder.SHUFFLE, service.getPlayOrder());
    }

    @Test
    public void goToCurrentTrackSelectsThePlayingRowOrSaysThereIsNone() throws Exception {
        open();
        goesToCurrentTrack(4);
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
        // The station text is passed as the failure message, so a failed check prints the whole
        // text.
        assertTrue(station, station.startsWith("Online"));
        assertTrue(station, station.contains("Listeners: 3 (9 unique)"));
        assertTrue(station, station.endsWith("Bitrate: 128 kbps"));
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Stub Station - Evening Song"));
        assertEquals("The live stream", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        // A live stream has no artist tag, so the artist field is hidden rather than left empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());

        // After recreation the result dialog must be shown again, and the playlist must still hold
        // all six rows.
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
        // The asset's description is read from the screen field, because its dialog is closed
        // straight after.
        assertEquals("A short tone", screen.infoDescription);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        pump();
        assertFalse(screen.showingTrackInfo);
        // Artist and album for the remote row are seeded into the metadata retriever shadow under
        // the row's URL before the lookup, so the dialog shows these tags.
        String url = "http://localhost:8089/song1.wav";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        hold(1, R.string.audio_context_menu_track_info);
        waitFor(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Song One", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A remote track", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals("The Band", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.artist_heading).getVisibility());
        assertEquals("First Album", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        // No year was seeded, so both the year heading and the year value must be hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.year_heading).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.year_text).getVisibility());
        // Once the result is shown, the lookup task and the item being fetched are both cleared.
        assertNull(screen.infoTask);
        assertNull(screen.gettingItem);

        ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        pump();
        // Turned while the tone is read: the system shows the progress dialog again before the
        // playlist is loaded again
        select(0, R.string.audio_context_menu_track_info);
        // The activity is recreated while the tone is being read, and the result must still arrive
        // on the new instance.
        controller.recreate();
        screen = controller.get();
        screen.showDialog(3);
        pump();
        waitFor(() -> screen.showingTrackInfo);
        assertEquals("Tone", screen.infoTitle);
        // The playlist is still loaded in full after recreation.
        assertEquals(6, list().getAdapter().getCount());
    }

    @Test
    public void ringtoneIsRefusedForALiveStreamAndWithoutStorageOrPhone() throws Exception {
        open();
        // Row 2 is a live stream, and the refusal is shown as a toast.
        hold(2, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        hold(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("No external storage: the alarm sound can't be set", ShadowToast.getTextOfLatestToast());
        // Neither refusal sent a request to the ringtone service.
        assertTrue(ringtoneRequests().isEmpty());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        hold(0, R.string.audio_context_menu_notification_sound);
        // With storage mounted, the request is an intent to SetRingtoneService carrying the item,
        // the folder name "Audio58860" and the sound type.
        Intent intent = ringtoneRequests().get(0);
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        assertEquals("tone.wav", ((AudioItem) intent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).getUri());
        assertEquals("Audio58860", intent.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        // The notification sound choice arrives as type 2.
        assertEquals(2, intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));

        // When the device has no phone, the ringtone entry is left out of the context menu, which
        // leaves four items.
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
        // Sharing a row puts its title and its URL into the share text.
        assertEquals("Listening to Song One http://localhost:8089/song1.wav", shared.getStringExtra(Intent.EXTRA_TEXT));

        choose(R.id.share);
        // With nothing playing, sharing from the menu uses the screen's own title; once row 0
        // plays, the share text uses the track title.
        assertEquals("Listening to Audio 58860", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        tapRow(0);
        choose(R.id.share);
        assertEquals("Listening to Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheRemoteListAgainWithTheSpinner() throws Exception {
        open();
        Menu menu = optionsMenu();
        // During a refresh the refresh item carries an action view; it is removed when the reload
        // ends and the list holds all six rows again.
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        pump();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(6, list().getAdapter().getCount());
    }

    @Test
    public void upReturnsToTheDashboard() throws Exception {
        open();
        // A home item is added to the menu only so that the up handling can be called with it.
        screen.onOptionsItemSelected(optionsMenu().add(0, android.R.id.home, 0, "Up"));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Dashboard_000.class.getName(), up.getComponent().getClassName());
        // The dashboard must be started with FLAG_ACTIVITY_CLEAR_TOP set.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
