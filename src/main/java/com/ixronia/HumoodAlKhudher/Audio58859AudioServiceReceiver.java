/*
 * Reflects audio service broadcasts in the Audio58859 screen. State changes drive the play
 * buttons, seek bar, elapsed-time label, blinkTimer and list rows. Position broadcasts move the
 * seek bar and time label, and text and error broadcasts set the track title. Every update goes
 * through the activity's fields and helpers, which may be null and are checked before use.
 * isPlaybackActive is checked first on each broadcast, and nothing after it runs when it returns
 * false.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Mirrors AudioService broadcasts into the activity's controls. It is registered in onStart and
 * unregistered in onStop.
 */
public class Audio58859AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Activity whose views and helpers this receiver updates; onReceive reads its fields directly
     * rather than through the Context argument.
     */
    final Audio58859 activity;

    public Audio58859AudioServiceReceiver(Audio58859 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action matches none of the branches below, because each comparison calls equals
        // on the constant string.
        String action = intent.getAction();

        // Broadcasts are dropped unless the service holds this playlist, so playback of another
        // list leaves these controls alone.
        if (activity.isPlaybackActive() == false) {
            return;
        }

        if ("com.ixronia.HumoodAlKhudher.broadcast.STATE_CHANGED".equals(action)) {
            String stateName =
                intent.getStringExtra(
                            "com.ixronia.HumoodAlKhudher.extra.STATE");
            intent.getIntExtra("com.ixronia.HumoodAlKhudher.extra.PLAYER_TYPE", 0);
            // A missing or unknown state name makes valueOf throw.
            PlayerState state = PlayerState.valueOf(stateName);
            switch (state) {
                // Paused starts blinkTimer, and every other handled state stops it and shows
                // timeCurrent again. Stopped also clears the title, unless it already reads
                // no_track.
                case Stopped:
                    // Only the Stopped case looks the seek bar up on demand, so a stop that
                    // arrives before the field is set still resets it; the other branches skip it
                    // while it is null.
                    if (activity.seekBar == null) {
                        activity.seekBar =
                                (SeekBar)activity.findViewById(
                                        R.id.seekbar);
                    }
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    // The literal zero time is set rather than a formatted value, to match the
                    // progress of 0 set just above.
                    activity.setCurrentTime("0:00");
                    activity.updatePlayButtons(false);
                    if (activity.timeCurrent != null
                        && activity.blinkTimer != null) {
                        activity.blinkTimer.stop();
                        activity.timeCurrent.setVisibility(View.VISIBLE);
                    }

                    if (activity.statusText != null
                            && !activity.statusText.equals(
                                    activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    break;
                case Preparing:
                    // Without a bound service the title stays as it was, but the buttons, timer
                    // and seek bar are still reset.
                    if (activity.audioService != null) {
                        activity.setTrackTitle(
                                activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayButtons(true);
                    if (activity.timeCurrent != null
                            && activity.blinkTimer != null) {
                        activity.blinkTimer.stop();
                        activity.timeCurrent.setVisibility(View.VISIBLE);
                    }
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTime("0:00");
                    break;
                case Playing:
                    // Playing calls updateSeekBar instead of zeroing the progress as Stopped and
                    // Preparing do.
                    activity.updateSeekBar();
                    activity.updatePlayButtons(true);
                    if (activity.timeCurrent != null
                            && activity.blinkTimer != null) {
                        activity.blinkTimer.stop();
                        activity.timeCurrent.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    // Visibility of timeCurrent is left to blinkTimer here; the other handled
                    // states set it back to VISIBLE after stopping the timer.
                    activity.updatePlayButtons(false);
                    if (activity.blinkTimer != null) {
                        activity.blinkTimer.start();
                    }
                    break;
                // Any other state still reaches the list refresh below.
                default:
                    break;
            }

            // The list is redrawn after every state change so its rows follow the player.
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ("com.ixronia.HumoodAlKhudher.broadcast.POSITION_CHANGED".equals(action)) {
            // Position updates are dropped while the seek bar field is still null, because only a
            // Stopped broadcast looks the view up.
            if (activity.seekBar != null) {
                // The position is in the same unit as the seek bar max, which is set from
                // getDuration.
                int position = intent.getIntExtra("com.ixronia.HumoodAlKhudher.extra.SEEK_POSITION", 0);
                activity.seekBar.setProgress(position);
                // The same position value drives both the bar and the label, so the two stay in
                // step; a missing extra gives 0 for both.
                activity.setCurrentTime(TimeFormat.format(position));
            }
        } else if ("com.ixronia.HumoodAlKhudher.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText =
                    intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.NOW_PLAYING_TEXT");
            // Empty text shows no_track. While the player is stopped and the current title is not
            // no_track, the title is blanked instead.
            if (nowPlayingText == null || nowPlayingText.length() == 0) {
                nowPlayingText = activity.getString(R.string.no_track);
            } else if (activity.audioService != null
                        && activity.audioService.getState() == PlayerState.Stopped
                        && activity.statusText != null
                        && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                // Blanking here keeps a late text broadcast from restoring a title that the
                // Stopped case already cleared.
                nowPlayingText = "";
            }

            activity.setTrackTitle(nowPlayingText);
        } else if ("com.ixronia.HumoodAlKhudher.broadcast.TRACK_CHANGED".equals(action)) {
            // Track changes need no update here.
        } else if ("com.ixronia.HumoodAlKhudher.broadcast.ERROR".equals(action)) {
            String statusMessage =
                    intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.ERROR_MESSAGE");
            // A null message leaves the current title unchanged, and an error broadcast never
            // touches the playback controls.
            if (statusMessage != null) {
                activity.setTrackTitle(statusMessage);
            }
        }
    }
}
