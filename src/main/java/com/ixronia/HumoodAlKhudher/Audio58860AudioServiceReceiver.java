/*
 * Turns player broadcasts into updates on an Audio58860 screen. A state change drives the
 * play/pause buttons, the blinking time, the seek bar and the title, and then redraws the list.
 * Position changes move the seek bar and the time text, and text and error broadcasts set the
 * title. The receiver reads and writes the activity's audioService, seekBar and statusText fields
 * directly and calls its UI helpers, so those fields and helpers must be usable whenever the
 * receiver can be called.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Updates the controls from audio service broadcasts. Every broadcast is ignored unless the
 * service holds this activity's playlist.
 */
public class Audio58860AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The screen that every update is applied to. It is set once in the constructor and shares its
     * package fields with the activity's own code.
     */
    final Audio58860 activity;

    public Audio58860AudioServiceReceiver(Audio58860 audio) {
        super();
        this.activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // When this guard is false the whole broadcast is dropped, ERROR included, so no state,
        // position or text reaches this screen.
        if (this.activity.isPlayingPlaylist()) {
            if ("com.ixronia.HumoodAlKhudher.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.STATE");
                // The STATE extra must be the name of a PlayerState constant, because valueOf
                // throws on any other value.
                int playerType = intent.getIntExtra("com.ixronia.HumoodAlKhudher.extra.PLAYER_TYPE", 0);
                switch (PlayerState.valueOf(stateName)) {
                    case Preparing:
                        // audioService is null when no service is bound, and then the title is
                        // left as it was.
                        if (this.activity.audioService != null) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }
                        // Preparing shows the pause button and resets the time to 0:00 before
                        // playback starts.
                        this.activity.updatePlayButtons(true);
                        this.activity.stopBlinking();
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The field may be null here, so the view is looked up in the layout again
                        // before the reset. If the layout has no such view it stays null, and only
                        // the time text, buttons and title are updated.
                        if (this.activity.seekBar == null) {
                            this.activity.seekBar =
                                    (SeekBar) this.activity.findViewById(R.id.seekbar);
                        }
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setCurrentTime("0:00");
                        this.activity.updatePlayButtons(false);
                        this.activity.stopBlinking();
                        // Clears the title on stop unless it already shows the no_track
                        // placeholder.
                        if (this.activity.statusText != null
                                && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTrackTitle("");
                        }
                        break;
                    // Unlike Preparing and Stopped, Playing does not reset the seek bar to 0. It
                    // calls refreshSeekBar and ends any blink that Paused started.
                    case Playing:
                        this.activity.refreshSeekBar();
                        this.activity.updatePlayButtons(true);
                        this.activity.stopBlinking();
                        break;
                    case Paused:
                        this.activity.updatePlayButtons(false);
                        // Paused shows the play button and blinks the current time.
                        this.activity.startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the rows show the new state.
                BaseAdapter listAdapter = (BaseAdapter) this.activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.ixronia.HumoodAlKhudher.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null, and the time text is then
                // not updated either. A missing extra reads as 0, which moves the bar to the
                // start.
                if (this.activity.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixronia.HumoodAlKhudher.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(seekPosition);
                    this.activity.setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.ixronia.HumoodAlKhudher.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. While stopped with a title
                // already shown, a non-empty text blanks the title instead.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // For example, take a stopped player, a title showing a track name and the
                    // text "Song": the text becomes "", so the title is blanked. If the title
                    // already shows no_track, or the player is not stopped, "Song" is shown.
                    if (this.activity.audioService != null &&
                            this.activity.audioService.getState() == PlayerState.Stopped &&
                            this.activity.statusText != null &&
                            (!this.activity.statusText.equals(this.activity.getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = this.activity.getString(R.string.no_track);
                }
                this.activity.setTrackTitle(nowPlayingText);
            } else if (!"com.ixronia.HumoodAlKhudher.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.ixronia.HumoodAlKhudher.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        this.activity.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
}
