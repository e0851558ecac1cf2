/*
 * Robolectric tests open the Audio58867 screen through Host and reach into its fields directly:
 * audioService, currentTimeView, playlist and the track-info task and item. setUp waits until the
 * list adapter exists and the service is bound, since both arrive later. play and trackInfo wrap
 * the row tap and the context-menu lookup and wait for their results. The tests cover the
 * PLS-expanded list, blinking and seeking, track info with rotation and cancellation, and a lookup
 * with no item. They also check that the screen loads its own playlist again when the service
 * holds another screen's list.
 */
package com.ixronia.HumoodAlKhudher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = {Host.ContextShadow.class, Host.ActivityShadow.class})
public class Audio58867Test extends ScreenTest<Audio58867> {
    public Audio58867Test() { super(Audio58867.class); }

    @Override
    public void setUp() throws Exception {
        host = new Host();
        host.open(new Intent(app, Audio58867.class));
        screen = top();
        // Both the adapter and the service binding arrive later, so every test starts only once
        // both are present.
        waitFor(() -> screen.getListAdapter() != null && screen.audioService != null);
    }

    private void play(int row) throws Exception {
        // The row index is passed as both the position and the id.
        screen.getListView().performItemClick(null, row, row);
        waitFor(() -> screen.audioService.isPlaying());
    }

    private Dialog trackInfo(int row) throws Exception {
        // The lookup is started with onContextItemSelected, and the helper waits until the result
        // dialog is flagged as showing.
        screen.onContextItemSelected(item(row, 6));
        waitFor(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listHoldsTheArraysWithTheRemotePlsExpanded() {
        assertEquals(5, screen.getListAdapter().getCount());
        // Rows 3 and 4 come from the remote PLS list: a song with its URL, then a live stream.
        AudioItem fromPls = (AudioItem) screen.getListAdapter().getItem(3);
        assertEquals("Song Two", fromPls.getTitle());
        assertEquals("http://localhost:8089/song2.wav", fromPls.getUri());
        assertTrue(((AudioItem) screen.getListAdapter().getItem(4)).getType().isLiveStream());
    }

    @Test
    public void currentTimeBlinksOnlyWhilePaused() throws Exception {
        play(1);
        host.pass(1200);
        assertEquals(View.VISIBLE, screen.currentTimeView.getVisibility());
        screen.findViewById(R.id.pause).performClick();
        host.settle();
        boolean hidden = false, shown = false;
        // Six steps of 250 ms span 1.5 s, so both a hidden and a shown phase are seen whatever
        // phase the blink starts in.
        for (int i = 0; i < 6; i++) {
            host.pass(250);
            hidden |= screen.currentTimeView.getVisibility() == View.INVISIBLE;
            shown |= screen.currentTimeView.getVisibility() == View.VISIBLE;
        }
        assertTrue(hidden && shown);
        screen.findViewById(R.id.play).performClick();
        waitFor(() -> screen.audioService.isPlaying());
        host.pass(1200);
        assertEquals(View.VISIBLE, screen.currentTimeView.getVisibility());
    }

    @Test
    public void seekBarFollowsPlaybackAndSeeks() throws Exception {
        play(1);
        host.pass(2100);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar's maximum is the track length in milliseconds: 180000 is 3:00.
        assertEquals(180000, bar.getMax());
        assertTrue(bar.getProgress() >= 1000);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        host.pass(100);
        // The position only has to reach the seek target, since playback can run a little further
        // during the 100 ms.
        assertTrue(screen.audioService.getPosition() >= 60000);
        assertEquals("1:00", screen.currentTimeView.getText().toString());
    }

    @Test
    public void bindLeavesAnotherScreensPlaylistInTheService() throws Exception {
        play(0);
        Playlist own = screen.playlist;
        String[] one = { "x" };
        // A one-track playlist stored under another screen's path is built and handed to the
        // service while this screen is stopped.
        Playlist other = new PlaylistExpander(screen).setPath("Audio58860/playlist").addTracks(one, one, one, new String[] { "asset" }).build();
        host.stack.get(0).pause().stop();
        screen.audioService.setPlaylist(other);
        host.stack.get(0).restart().start().resume();
        // On restart the screen replaces its playlist, but it loads its own list again with the
        // same id and leaves the other playlist in the service.
        waitFor(() -> screen.playlist != own);
        assertSame(other, screen.audioService.getPlaylist());
        assertEquals(own.getId(), screen.playlist.getId());
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationStatus() throws Exception {
        Dialog dialog = trackInfo(2);
        assertTrue(text(dialog, R.id.title_text).endsWith("Stub Station - Evening Song"));
        assertTrue(text(dialog, R.id.shoutcast_text).contains("Online"));
        assertEquals("The live stream", text(dialog, R.id.description_text));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertFalse(screen.showingTrackInfo);
        assertNull(screen.trackInfoTask);
    }

    @Test
    public void trackInfoOfAnAssetShowsItsDescription() throws Exception {
        Dialog dialog = trackInfo(0);
        assertEquals("Chime", text(dialog, R.id.title_text));
        assertEquals("A short chime", text(dialog, R.id.description_text));
        // An asset has no station status, so the station text is empty.
        assertEquals("", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoSurvivesRotation() throws Exception {
        trackInfo(0);
        host.stack.get(0).recreate();
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The result dialog is shown again on a new activity instance after recreation.
        assertTrue(dialog.isShowing() && host.top() != screen);
        assertEquals("A short chime", text(dialog, R.id.description_text));
    }

    @Test
    public void cancellingTheLookupDropsTheTask() throws Exception {
        screen.onContextItemSelected(item(1, 6));
        // Running the looper lets the progress dialog appear before it is cancelled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        assertNull(screen.trackInfoTask);
        assertNull(screen.pendingTrackItem);
        assertFalse(progress.isShowing());
    }

    @Test
    public void lookupWithoutAnItemSaysSo() throws Exception {
        // Asking for the lookup dialog when no item is waiting shows the unable_to_get_track_info
        // toast instead.
        screen.showDialog(3);
        host.settle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
