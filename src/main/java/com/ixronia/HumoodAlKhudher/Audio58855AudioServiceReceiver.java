/*
 * Keeps an Audio58855 screen's player controls in step with the audio service's broadcasts. Each
 * broadcast is matched by its full action string, and only while the activity reports that the
 * service is playing its playlist does it update the seek bar, the time text, the play and pause
 * buttons, the pause ticker and the title. It works through the activity's package-visible fields
 * and methods, several of which it checks for null. A state change also redraws the list rows.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Registered in onStart for the player's state, position, now-playing text, track and error
 * broadcasts. It updates the controls.
 */
public class Audio58855AudioServiceReceiver extends android.content.BroadcastReceiver {
    /**
     * Fixed at construction; every branch reads and writes this activity's fields.
     */
    final Audio58855 activity;

    public Audio58855AudioServiceReceiver(Audio58855 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // All player broadcasts are ignored unless the service is driving this activity's
        // playlist.
        if (this.activity.isServicePlaying()) {
            if ("com.ixronia.HumoodAlKhudher.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.STATE");
                intent.getIntExtra("com.ixronia.HumoodAlKhudher.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                PlayerState state = PlayerState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        // The service may not be connected when the broadcast arrives, so the
                        // title is set only when audioService is present.
                        if (this.activity.audioService != null) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }
                        this.activity.updatePlayPauseButtons(true);
                        // Stopping the ticker and forcing the time visible go together, and both
                        // are skipped unless the timer and the time view both exist.
                        if (this.activity.blinkTimer != null && this.activity.currentTimeView != null) {
                            this.activity.blinkTimer.stop();
                            this.activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        // A new track starts at zero, so the text is reset at once instead of
                        // waiting for a position broadcast.
                        this.activity.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // If the field is still empty, the view is looked up again, so a Stopped
                        // broadcast that arrives before the field is set still resets the bar.
                        if (this.activity.seekBar == null) {
                            this.activity.seekBar = (SeekBar) this.activity.findViewById(R.id.seekbar);
                        }

                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }

                        this.activity.setCurrentTime("0:00");
                        this.activity.updatePlayPauseButtons(false);
                        if (this.activity.blinkTimer != null && this.activity.currentTimeView != null) {
                            this.activity.blinkTimer.stop();
                            this.activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // When playback stops, the title is cleared unless it already shows the
                        // no_track placeholder.
                        if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        this.activity.updateSeekBar();
                        this.activity.updatePlayPauseButtons(true);
                        if (this.activity.blinkTimer != null && this.activity.currentTimeView != null) {
                            this.activity.blinkTimer.stop();
                            this.activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        this.activity.updatePlayPauseButtons(false);
                        // The ticker runs only while paused; the other states stop it.
                        if (this.activity.blinkTimer != null) {
                            this.activity.blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn so their per-track state follows the new player state.
                BaseAdapter listAdapter = (BaseAdapter) this.activity.getListAdapter();
                // A screen with no adapter yet skips the redraw; any adapter that is set must be a
                // BaseAdapter for the cast to hold.
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.ixronia.HumoodAlKhudher.broadcast.POSITION_CHANGED".equals(action)) {
                if (this.activity.seekBar != null) {
                    // The position must be in the same units as the seek bar max, which comes from
                    // the service's duration.
                    int position = intent.getIntExtra("com.ixronia.HumoodAlKhudher.extra.SEEK_POSITION", 0);
                    // The seek bar holds progress within 0 to its max, so a position beyond the
                    // known duration shows as a full bar.
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.ixronia.HumoodAlKhudher.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.NOW_PLAYING_TEXT");
                // When the service is Stopped and the title is not already the no_track
                // placeholder, non-empty text is replaced with an empty string, matching the
                // Stopped branch, so a stopped player shows no title.
                if (text == null || text.length() == 0) {
                    text = this.activity.getString(R.string.no_track);
                } else if (this.activity.audioService != null && this.activity.audioService.getState() == PlayerState.Stopped && this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                    text = "";
                }
                this.activity.setTrackTitle(text);
            } else if ("com.ixronia.HumoodAlKhudher.broadcast.TRACK_CHANGED".equals(action)) {
                // track changes need no handling here
            } else if ("com.ixronia.HumoodAlKhudher.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.ERROR_MESSAGE");
                // A broadcast with no message keeps the current title instead of blanking it.
                if (message != null) {
                    this.activity.setTrackTitle(message);
                }
            }
        }
    }
}
