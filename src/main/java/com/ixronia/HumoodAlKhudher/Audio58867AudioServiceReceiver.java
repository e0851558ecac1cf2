/*
 * Translates player broadcasts into updates on an Audio58867 screen. STATE_CHANGED picks the
 * button, blink and seek-bar handling by PlayerState and then redraws the list. POSITION_CHANGED
 * moves the seek bar and time text, and NOW_PLAYING_TEXT_CHANGED and ERROR set the title. Each
 * update reads or writes the activity's audioService, seekBar, blinkTimer, currentTimeView and
 * statusText fields directly, and checks them for null instead of assuming they are set.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Updates the playback controls from AudioService broadcasts. Every broadcast is ignored unless
 * the service is playing this activity's playlist.
 */
public class Audio58867AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Set once in the constructor; the receiver never replaces it.
     */
    final Audio58867 activity;

    public Audio58867AudioServiceReceiver(Audio58867 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Checked first on every delivery, so a false result drops all actions, ERROR included,
        // before the intent is read further.
        if (activity.isPlayingThisPlaylist()) {
            if ("com.ixronia.HumoodAlKhudher.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.STATE");
                int playerType = intent.getIntExtra("com.ixronia.HumoodAlKhudher.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant; valueOf throws on null or on
                // an unknown name.
                PlayerState state = PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing resets the progress to 0:00, shows the current time and stops the
                    // ticker.
                    case Preparing:
                        // Skipped when no service is bound, which leaves the previous title.
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }

                        activity.updatePlayPauseButtons(true);
                        // blinkTimer is stopped only when currentTimeView is also set, so the time
                        // view is always made visible after a stop here.
                        if ((activity.blinkTimer != null) && (activity.currentTimeView != null)) {
                            activity.blinkTimer.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Unlike Preparing and Stopped, Playing does not reset the seek bar to 0.
                        // It leaves the bar to updatePlaybackUi.
                        activity.updatePlaybackUi();
                        activity.updatePlayPauseButtons(true);
                        if ((activity.blinkTimer != null) && (activity.currentTimeView != null)) {
                            activity.blinkTimer.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        // Paused starts the timer even if currentTimeView is null, unlike the stop
                        // branches, which need both.
                        if (activity.blinkTimer != null) {
                            activity.blinkTimer.start();
                        }
                        break;
                    // The seek bar may have been cleared in onStop, so it is looked up again
                    // before being reset.
                    case Stopped:
                        if (activity.seekBar == null) {
                            // If the layout has no seekbar view the field stays null, and only the
                            // time text, buttons, blink and title are updated.
                            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        activity.updatePlayPauseButtons(false);
                        if ((activity.blinkTimer != null) && (activity.currentTimeView != null)) {
                            activity.blinkTimer.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the "no track" text.
                        if (activity.statusText != null) {
                            if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
                                activity.setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so that the row markers follow the
                // player.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.ixronia.HumoodAlKhudher.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions that arrive while seekBar is null are dropped, time text included. A
                // missing extra reads as 0, which resets the bar.
                if (activity.seekBar != null) {
                    int position = intent.getIntExtra("com.ixronia.HumoodAlKhudher.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.ixronia.HumoodAlKhudher.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.NOW_PLAYING_TEXT");
                // Empty text shows "no track". While the player is stopped, the title is blanked
                // unless it already reads "no track".
                if ((text == null)
                        || (text.length() == 0)) {
                    text = activity.getString(R.string.no_track);
                }
                else if ((activity.audioService != null)
                        && (activity.audioService.getState() == PlayerState.Stopped)) {
                    if (activity.statusText != null) {
                        if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                activity.setTrackTitle(text);
            }
            else if ("com.ixronia.HumoodAlKhudher.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
