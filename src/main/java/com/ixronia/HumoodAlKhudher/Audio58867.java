/*
 * Shows one audio playlist as a list screen with a playback bar (play, pause, previous, next,
 * shuffle, repeat, seek bar), a context menu for each track and an options menu. Each onStart
 * binds AudioService and registers three broadcast receivers, for player events, ringtone results
 * and playlist-manager results, and onStop undoes all of it. Playback commands go out as
 * startService intents built from the service's own action strings. The playlist is either built
 * at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio58867_PlaylistManager, which reports back by broadcast. Shuffle and repeat choices are
 * stored in one shared preferences file and pushed to both the activity's playlist and the
 * service's playlist. Track details are fetched by background tasks behind a progress dialog, then
 * shown in an info dialog whose fields survive recreation through the saved instance state.
 */
package com.ixronia.HumoodAlKhudher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the playback buttons and the shuffle and repeat boxes wired up in
 * onCreate, so every tap on them arrives in onClick.
 */
public class Audio58867 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Dialog ids passed to showDialog. onCreateDialog and onPrepareDialog switch on them:
     * DIALOG_GET_TRACK_INFO is the spinner shown while metadata loads, and DIALOG_TRACK_INFO is
     * the dialog that shows the result.
     */
    private static final int DIALOG_COMMON = 0;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Context menu group ids. onCreateContextMenu stores the row's list position as the item id
     * and the action as the group id, so onContextItemSelected picks the action by group and the
     * row by item id.
     */
    private static final int OPTION_GROUP_RINGTONE = 1;
    private static final int OPTION_GROUP_NOTIFICATION = 2;
    private static final int OPTION_GROUP_ALARM = 3;
    private static final int OPTION_GROUP_SHARE = 4;
    private static final int OPTION_GROUP_TRACK_INFO = 6;
    private static final int OPTION_GROUP_BUFFER_AND_PLAY = 11;
    private static final int OPTION_GROUP_DOWNLOAD = 12;
    private static final int OPTION_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int OPTION_GROUP_PLAY_FROM_BEGINNING = 14;
    private static final int OPTION_GROUP_RESUME_PLAYING = 15;
    private static final int OPTION_GROUP_PAUSE = 16;
    private static final int OPTION_GROUP_STOP = 17;
    private static final int OPTION_GROUP_REWIND = 18;
    private static final int OPTION_GROUP_DELETE_BUFFERED = 19;

    /**
     * Static, so every instance shares it; other classes read it through getAutoResume.
     */
    private static boolean autoResume = true;
    /**
     * Asked in onCreate whether the action bar's home button should act as up for the
     * "button_grid" key.
     */
    private static HomeAsUpChecker homeAsUpChecker = new HomeAsUpChecker();
    /**
     * -1 means the navigation index has not been resolved yet; onCreate resolves it once.
     */
    int navigationIndex = -1;
    /**
     * Starts as STREAM and is reloaded from PodcastPreferences on every onStart.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;

    /**
     * True when the track resources describe a playlist that Audio58867_PlaylistManager must
     * expand instead of one built in place. It decides whether onStop saves and onRestart reloads,
     * and it is carried across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the refresh item, so the refresh spinner has nowhere
     * to show.
     */
    private boolean needRefreshAction;
    /**
     * List scroll state read in onRestoreInstanceState and applied once in onResume, which then
     * clears it.
     */
    private Parcelable listState;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem is found, and hideRefreshProgress clears it.
     */
    private boolean refreshProgressPending;
    private MenuItem refreshMenuItem;
    /**
     * The activity's own playlist. It can differ from the one held by audioService, and
     * isPlayingThisPlaylist compares the two before controls act on the service.
     */
    Playlist playlist;
    /**
     * Set when the instance is retained across a configuration change and cleared on every
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * bindRequested stops a second bindService call between the request and the connection
     * callback. onStop clears both flags after unbinding.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    AudioService audioService;
    /**
     * audioServiceConnection is used for every bind and unbind of AudioService in this class.
     */
    private ServiceConnection audioServiceConnection = new LegacyAudioServiceConnection(this);
    private ServiceConnection audioCacheConnection = new LegacyCacheServiceConnection(this);
    private Audio58867AudioServiceReceiver audioServiceReceiver;
    private Audio58867SetRingtoneReceiver setRingtoneReceiver;
    private Audio58867PlaylistManagerReceiver playlistManagerReceiver;
    boolean currentTimeHidden = false;

    private ImageView backgroundImage;
    /**
     * Null until the cache service connects. The download, buffer-and-play and delete options then
     * fall back to startService intents; cancel and rewind need it bound.
     */
    AudioCacheService audioCacheService;
    AudioCacheStore loader;
    boolean cacheServiceBound;
    /**
     * Track whose details were requested. It is saved under "GettingTrackInfo" so onCreate can
     * tell that a lookup was running, and it is cleared when a lookup cannot open its asset or
     * when the activity is destroyed.
     */
    AudioItem pendingTrackItem;
    /**
     * Cancelled and dropped in onStop.
     */
    private TrackInfoCacheSyncTask backgroundTask;
    /**
     * The running metadata task; onDestroy cancels it, and clearTrackInfoTask drops the reference.
     */
    InfoLoadTask trackInfoTask;
    /**
     * Consumed by refreshList: when set, and both the playlist and the service exist, the first
     * track may start and the flag is cleared. onCreate resets it to false.
     */
    boolean scrollToCurrentPending;
    /**
     * True while the info dialog is meant to be shown. It is saved and restored so that
     * onPrepareDialog refills the dialog after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. It is captured in onSaveInstanceState only
     * while the dialog shows and restored by ScrollToPositionRunnable.
     */
    int trackInfoScrollY;
    /**
     * Metadata rendered by onPrepareDialog. A null or empty value hides that section's heading,
     * rule and text, except the title, which falls back to the track_has_no_title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Feature switches. Each one decides whether onCreateContextMenu adds its entry and is checked
     * again on selection. shareProviderEnabled chooses between wiring the action-bar share
     * provider and removing the share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareProviderEnabled = true;

    /**
     * Created lazily by showToast and reused, so repeated messages replace the text of one toast.
     */
    private Toast toast = null;
    /**
     * Added to adapter positions to get playlist indices, and subtracted again when the list
     * scrolls to the current track.
     */
    private int listOffset;
    /**
     * Display rotation read at the end of onCreate; it stays -1 if no default display was
     * returned.
     */
    private int lastRotation = -1;

    /**
     * Used by onPrepareDialog to post error runnables, so they run on a later pass of the main
     * loop instead of inside the dialog callback.
     */
    private final Handler handler = new Handler();
    /**
     * Cached views, looked up on first use. onStop nulls trackTitleView and seekBar so that they
     * are looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText" and shown again by onCreate.
     */
    String statusText;

    /**
     * Started and stopped by Audio58867AudioServiceReceiver as the player state changes.
     */
    UpdateTimer blinkTimer = new UpdateTimer(new ViewBlinker(this));
    /**
     * Posted on the seek bar by updatePlaybackUi to run 1000 ms later while the service is
     * playing.
     */
    Runnable seekUpdater = new ProgressUpdater(this);

    /**
     * Builds the share text for one item. With a title, any artist, album and year are added in
     * parentheses, comma-separated, in that order, and a remote item also gets its URI after a
     * space. Without a title the URI alone is used. Example: title "Song", artist "A", no album,
     * year "2001", remote URI u gives listening_to("Song (A, 2001) u"). A null item gives the
     * template applied to "".
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null) {
            desc = item.getTitle();
            // No title: the URI stands in alone, and artist, album, year and the remote suffix are
            // all skipped in this branch.
            if ((desc == null) || (desc.length() == 0)) {
                desc = item.getUri();
                if ((desc == null) || (desc.length() == 0)) {
                    desc = "";
                }
                else {
                    desc = item.getUri();
                }
            }
            else {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                // Parentheses appear only when at least one of the three parts exists, so a title
                // with no metadata stays bare.
                if (haveArtist || haveAlbum || haveYear) {
                    String item_info = desc + " (";
                    if (haveArtist) {
                        item_info += artist;
                        if (haveAlbum) {
                            item_info += ", " + album;
                        }
                        if (haveYear) {
                            item_info += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        item_info += album;
                        if (haveYear) {
                            item_info += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        item_info += year;
                    }
                    item_info += ")";
                    desc = item_info;
                }

                // The remote URI is appended after the parenthesised part when there is one,
                // separated by a single space.
                if (item.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.getUri();
                }
            }
            desc = getString(R.string.listening_to, desc);
        }
        else {
            desc = getString(R.string.listening_to, desc);
        }
        return desc;
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and telephony present for ringtones only. Then SetRingtoneService is started
     * with the item, folder and type. The outcome comes back as a broadcast to
     * Audio58867SetRingtoneReceiver. ringtoneType must be one of the three RingtoneManager types,
     * or ringtoneTypeName throws.
     */
    private void setItemAsSound(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Only a valid index is read, so an out-of-range position ends in the
        // error_could_not_get_selected_item toast.
        Playlist pl = playlist;
        if (pl != null) {
            AudioItem item = null;
            if (pl.isValidIndex(position)) {
                item = pl.getItem(position);
            }
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                else if (!hasPhoneService()
                        && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixronia.HumoodAlKhudher.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixronia.HumoodAlKhudher.SetRingtoneService.AUDIO_FOLDER", pl.getFolder());
                    intent.putExtra("com.ixronia.HumoodAlKhudher.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks Audio58867_PlaylistManager to load the saved JSON playlist, passing maxAge in
     * milliseconds. onCreate passes one day, 1000*60*60*24 = 86,400,000, or 0 when track details
     * must be restored, and onRestart passes one day. The answer comes back as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast registered in onStart.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ixronia.HumoodAlKhudher.Audio58867.PlaylistManager.action.LOAD", null,
                this, Audio58867_PlaylistManager.class);
        intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME", "Audio58867_playlist.json");
        intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Sets the adapter on first use and afterwards only swaps the playlist into it. It then
     * restores the scroll saved by saveListPosition, which defaults to row 0 at offset 0. A
     * pending scroll-to-current request is handled last, so the list position is set before
     * playback may start.
     */
    void refreshList(ListView view) {
        if (view != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist,
                    R.layout.audio_list_row_audio58867));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences is private to this activity, apart from the shared "AudioActivity"
            // file that holds the shuffle and repeat modes.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                int listTop = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            // Starts the first track when the service is idle, or when it is paused on a playlist
            // that isSamePlaylist says differs. If it is already playing this list, nothing
            // restarts. The flag is cleared either way, so this happens once per request.
            if (scrollToCurrentPending && (playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSamePlaylist(servicePlaylist);
                boolean serviceIsIdle = audioService.isIdle();
                if (serviceIsIdle || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                scrollToCurrentPending = false;
            }
        }
    }

    /**
     * Any mode other than SHUFFLE shows the off icon. A missing indicator view is skipped.
     */
    void updateShuffleIndicator(PlayOrder playlistMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the play order to the activity's playlist, then to the service's playlist, updates
     * the icon, stores the mode name under PLAYLIST_MODE and shows the toast if one is given. For
     * shuffle, the service playlist is shuffled only when isIdentical says it is not the
     * activity's playlist. A list that was already shuffled above is therefore not shuffled a
     * second time.
     */
    private void applyPlaylistMode(PlayOrder playlistMode, String toastMessage) {
        if (playlist != null) {
            playlist.setPlayOrder(playlistMode);
            if (playlistMode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.setPlayOrder(playlistMode);
            if (playlistMode == PlayOrder.SHUFFLE) {
                boolean isServicePlaylist;
                if (playlist != null) {
                    isServicePlaylist = pl.isIdentical(playlist);
                }
                else {
                    isServicePlaylist = false;
                }
                if (!isServicePlaylist) {
                    pl.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences settings = getSharedPreferences("com.ixronia.HumoodAlKhudher.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes at once, so the getPlaylistMode call made by the next toggle or by
                // onPrepareOptionsMenu reads the new value.
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Same steps as applyPlaylistMode without shuffling: service first, then the activity's
     * playlist, the icon, the REPEAT_MODE preference and an optional toast. The options menu
     * passes null, so no toast appears from there.
     */
    private void applyRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getSharedPreferences("com.ixronia.HumoodAlKhudher.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and then only
     * has its text replaced.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. The service may be playing a different list, so
     * isPlaying is combined with isPlayingThisPlaylist; in that case the play button stays
     * visible.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks the position as current even when no service is connected, then, if the adapter row
     * exists and the service is present, pushes this playlist into the service, turns off
     * auto-resume and starts the play action with TRACK_INDEX. trackTitleView is nulled so that
     * the next updatePlaybackUi writes the new now-playing text. If not bound yet, it binds with
     * the same intent instead of refreshing the UI at once.
     */
    private void playTrack(int position) {
        Playlist pl = playlist;
        if (pl != null) {
            pl.setCurrentIndex(position);
        }

        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.updateState();
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixronia.HumoodAlKhudher.extra.TRACK_INDEX", position);
                startService(intent);
                this.trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service. If isIdentical says the service holds the
     * activity's current playlist, the new one replaces it directly. If isSamePlaylist says the
     * service holds some other list, nothing changes. Otherwise the current index is carried over.
     * In the first and last cases the player state is copied, and when the service has no playlist
     * the new one is set as it is.
     */
    static void syncPlaylist(Audio58867 activity, Playlist newPlaylist) {
        AudioService service = activity.audioService;
        if ((service != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isIdentical(activity.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is kept only when its item matches the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list, first as an item and then by URI. Example: the index is 3 but the
                    // service now plays Y; if Y sits at 5 in newPlaylist, 5 becomes current. When
                    // nothing matches, -1 fails isValidIndex and the index is left as it was.
                    if ((index == -1) || !AudioItem.isSameItem(servicePlaylist.getItem(index), service.getCurrentItem())) {
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.setPlayerState(service.getState());
            }
            service.setPlaylist(newPlaylist);
            service.updateState();
        }
    }

    /**
     * Looks up the view once and caches it; if the layout lacks it, the text is dropped.
     */
    private void setTotalTime(String time) {
        TextView view = totalTimeView;
        if (view == null) {
            view = (TextView) findViewById(R.id.time_total);
            totalTimeView = view;
        }
        if (view != null) {
            view.setText(time);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names, and throws IllegalArgumentException
     * for any other value.
     */
    private String ringtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    void setCurrentTime(String time) {
        TextView view = currentTimeView;
        if (view == null) {
            view = (TextView) findViewById(R.id.time_current);
            currentTimeView = view;
        }
        if (view != null) {
            view.setText(time);
        }
    }

    /**
     * statusText is stored before the view lookup, so the text is saved and restored even when no
     * title view exists.
     */
    final void setTrackTitle(String text) {
        statusText = text;
        TextView view = trackTitleView;
        if (view == null) {
            view = (TextView) findViewById(R.id.track_title);
            trackTitleView = view;
        }
        if (view != null) {
            view.setText(text);
        }
    }

    /**
     * Builds an empty playlist carrying the path, the stored play order and repeat mode and the
     * owner class name, and hands it to the manager through its static setter. Then it starts an
     * EXPAND request that carries the four resource array ids and asks for the result to be saved
     * to the JSON file, and shows the refresh spinner. If the builder returns null, a toast
     * appears and the list is redrawn with the current playlist.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.ixronia.HumoodAlKhudher.Audio58867.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio58867_PlaylistManager.class);
        Playlist emptyPlaylist = new PlaylistExpander(this)
                .setPath("Audio58867/playlist_452696_409637_58867")
                .setExpandPolicy(PlaylistExpandPolicy.AUTOMATIC)
                .setPlayOrder(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwnerClass(getClass().getName())
                .build();
        if (emptyPlaylist != null) {
            Audio58867_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
            intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio58867_track_files);
            intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio58867_track_titles);
            intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio58867_track_descriptions);
            intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio58867_track_types);
            intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME",
                    "Audio58867_playlist.json");
            intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        }
        else {
            Toast.makeText(this,
                R.string.unable_to_expand_playlist,
                Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * The stored preference wins, with OFF as its default. valueOf never returns null, so the
     * playlist, service and OFF fallbacks are reached only when no preferences object is returned.
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.ixronia.HumoodAlKhudher.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            repeatMode = RepeatMode.valueOf(settings.getString(
                    "REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    final PlayOrder getPlaylistMode() {
        PlayOrder playlistMode = null;
        SharedPreferences settings = getSharedPreferences("com.ixronia.HumoodAlKhudher.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            playlistMode = PlayOrder.valueOf(settings.getString(
                    "PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlayOrder();
            }
            else if (audioService != null) {
                playlistMode = audioService.getPlayOrder();
            }
            else {
                playlistMode = PlayOrder.SEQUENTIAL;
            }
        }
        return playlistMode;
    }


    /**
     * Stores the first visible row and its top offset so refreshList can return to the same
     * scroll. Example: row 7 scrolled 30 px above the top stores listIndex 7 and listTop -30. With
     * no child views the offset is 0. The player state and current index are stored too when a
     * playlist exists.
     */
    private void saveListPosition() {
        ListView view = getListView();

        int listIndex = view.getFirstVisiblePosition();
        View v = view.getChildAt(0);
        int listTop = (v == null) ? 0 : v.getTop();

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.getPlayerState().name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * False when the service or the playlist is missing; otherwise the result of isSamePlaylist
     * against the service's playlist.
     */
    final boolean isPlayingThisPlaylist() {
        AudioService service = audioService;
        boolean isSame = false;
        if ((service != null)
                && (playlist != null)) {
            isSame = playlist.isSamePlaylist(service.getPlaylist());
        }
        return isSame;
    }

    /**
     * A missing TelephonyManager counts as having phone service, so only a device that reports
     * PHONE_TYPE_NONE returns false. The ringtone option uses this in the menu and again when it
     * is chosen.
     */
    private boolean hasPhoneService() {
        boolean hasService = false;
        TelephonyManager service = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((service == null)
                || (service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            hasService = true;
        }
        return hasService;
    }

    /**
     * Chooses the text in this order: the service's now-playing text, unless it equals the
     * no_track string, plus the remote URI of the current item; otherwise describeItem of the
     * activity's current track; otherwise the app title. When the service has a track, the
     * playlist branch is skipped even if the text stays empty, and the app-title fallback applies.
     * The result is always a plain-text ACTION_SEND intent.
     */
    private Intent createShareIntent() {
        String shareText = "";
        if ((this.audioService != null) && this.audioService.hasTrack()) {
            String text = this.audioService.getNowPlayingText();
            if ((text != null) && (text.length() > 0)
                    && !text.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, text);
            }
            AudioItem currentItem = this.audioService.getCurrentItem();
            if ((currentItem != null) && currentItem.isRemote()) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += currentItem.getUri();
            }
        }
        else if ((this.playlist != null)
                && (this.playlist.getCurrentIndex() != -1)) {
            shareText = describeItem(this.playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to,
                    ActivityHelper.getAppTitle(this, navigationIndex));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        return intent;
    }

    /**
     * Before the menu exists, the request is only remembered, and onCreateOptionsMenu shows the
     * spinner once the refresh item is found.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        }
        else {
            refreshProgressPending = true;
        }
    }

    /**
     * Also clears any remembered request, so a later menu creation does not bring back a spinner
     * that is no longer wanted.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshProgressPending = false;
    }

    /**
     * The seek bar is looked up again each call because onStop nulls it. The bar is enabled only
     * while the service plays this playlist. A position or duration of -1 shows "0:00". The seek
     * listener is replaced on each call, and the buttons are updated only in the enabled branch.
     */
    final void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null)
                    && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int length = audioService.getDuration();
                    if (length != -1) {
                        setTotalTime(TimeFormat.format(length));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    // Only a playing service schedules seekUpdater, 1000 ms later. A paused track
                    // keeps its position without ticking.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new TrackInfoSeekListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the activity's playlist through the manager's static setter before starting the
     * SAVE request for the JSON file. The result comes back as a PLAYLIST_SAVED or ERROR
     * broadcast.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.ixronia.HumoodAlKhudher.Audio58867.PlaylistManager.action.SAVE", null,
                this, Audio58867_PlaylistManager.class);
        intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME", "Audio58867_playlist.json");
        Audio58867_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // True when the cache service holds a file for the given track.
    boolean isCached(String uri) {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getItemPath(uri)).exists();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        ActivityTracker.onActivityBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play pushes the activity's playlist into the service and starts at its current index, or at
     * 0 with no playlist. Pause and stop only send the service's actions. The shuffle box toggles
     * SEQUENTIAL and SHUFFLE. The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.updateState();
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.ixronia.HumoodAlKhudher.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.ixronia.HumoodAlKhudher.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        Analytics.trackEvent("Audio", "Play", "Audio58867");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // When the service is playing this list, the service moves to the previous track.
                // Otherwise only the activity playlist's current index moves back and the rows are
                // redrawn; nothing starts playing.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        Playlist pl = playlist;
                        if (pl != null) {
                            pl.previous();
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(Audio58867.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Mirrors the previous button: the service moves on when it plays this list, and
                // otherwise the local playlist advances with reason MANUAL and the list redraws.
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        Playlist pl = playlist;
                        if (pl != null) {
                            pl.next(TrackAdvanceReason.MANUAL);
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(Audio58867.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle_box:
                    // Any mode other than SEQUENTIAL is treated as shuffle on, so the tap switches
                    // it off.
                    if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                        applyPlaylistMode(PlayOrder.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        applyPlaylistMode(PlayOrder.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat_box:
                    RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            applyRepeatMode(RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            applyRepeatMode(RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            applyRepeatMode(RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The item id carries the adapter position set in onCreateContextMenu, and listOffset turns it
     * into a playlist index. An id of -1 goes straight to super. Any matched group returns true
     * even when its action did nothing, such as pause on a row that is not current; unknown groups
     * return super's answer.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean handled = false;
        int position = menuItem.getItemId();

        if (position != -1) {
            position += listOffset;

            switch (menuItem.getGroupId()) {
                case OPTION_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        Playlist pl = playlist;
                        if (pl != null) {
                            AudioItem item = pl.getItem(position);
                            if (item != null) {
                                String desc = describeItem(item);
                                if (desc.length() == 0) {
                                    desc = getString(R.string.listening_to,
                                            ActivityHelper.getAppTitle(this, navigationIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, desc);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case OPTION_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case OPTION_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case OPTION_GROUP_ALARM:
                    if (alarmEnabled) {
                        setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case OPTION_GROUP_PLAY_FROM_BEGINNING:
                    playTrack(position);
                    Analytics.trackEvent("Audio", "Play", "Audio58867");
                    break;

                case OPTION_GROUP_RESUME_PLAYING:
                    playTrack(position);
                    Analytics.trackEvent("Audio", "Play", "Audio58867");
                    break;

                // Pause, stop and rewind act on the service only when the row is the current index
                // of the playlist the service is playing, so choosing them on another row does not
                // touch playback.
                case OPTION_GROUP_PAUSE:
                {
                    AudioService service = audioService;
                    if (service != null) {
                        Playlist pl = playlist;
                        if (pl != null) {
                            boolean isCurrentTrack =
                                    pl.isSamePlaylist(service.getPlaylist()) && pl.isCurrentIndex(position);
                            if (isCurrentTrack) {
                                service.updateState();
                                service.setAutoResume(false);
                                Intent intent = new Intent(service.getPauseAction(), null,
                                        this, service.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                case OPTION_GROUP_STOP:
                {
                    AudioService service = audioService;
                    if (service != null) {
                        Playlist pl = playlist;
                        if (pl != null) {
                            boolean isCurrentTrack =
                                    pl.isSamePlaylist(service.getPlaylist()) && pl.isCurrentIndex(position);
                            if (isCurrentTrack) {
                                service.updateState();
                                service.setAutoResume(false);
                                Intent intent = new Intent(service.getStopAction(), null,
                                        this, service.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                // On the playing row it seeks to 0. On either kind of row, a connected cache
                // service also resets the stored progress for that track's URI to 0. The list
                // redraws only if one of these happened.
                case OPTION_GROUP_REWIND:
                {
                    AudioService service = audioService;
                    if (service != null) {
                        Playlist pl = playlist;
                        if (pl != null) {
                            boolean changed = false;
                            boolean isPlaying =
                                    pl.isSamePlaylist(service.getPlaylist()) && pl.isCurrentIndex(position);
                            if (isPlaying) {
                                service.updateState();
                                service.setAutoResume(false);
                                service.seekTo(0);
                                AudioCacheService buffer =
                                        audioCacheService;
                                if (buffer != null) {
                                    buffer.setItemProgress(pl.getTrackUri(position), 0);
                                }
                                changed = true;
                            }
                            else {
                                AudioCacheService buffer =
                                        audioCacheService;
                                if (buffer != null) {
                                    buffer.setItemProgress(pl.getTrackUri(position), 0);
                                    changed = true;
                                }
                            }
                            if (changed) {
                                BaseAdapter adapter = (BaseAdapter)getListAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }
                break;

                // Only remote, non-live items are downloaded. With the cache service bound it is
                // called directly; otherwise a DOWNLOAD intent with FROM_URI and AUTOPLAY false
                // starts the service.
                case OPTION_GROUP_DOWNLOAD:
                {
                    Playlist pl = playlist;
                    if (pl != null) {
                        AudioItem item = pl.getItem(position);
                        if ((item != null) && item.isRemote() && !item.getType().isLiveStream()) {
                            AudioCacheService buffer = audioCacheService;
                            if (buffer != null) {
                                buffer.downloadItem(item.getUri(), false,
                                        false);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.ixronia.HumoodAlKhudher.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.ixronia.HumoodAlKhudher.extra.FROM_URI",
                                        item.getUri());
                                intent.putExtra(
                                        "com.ixronia.HumoodAlKhudher.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                // Same as download but with autoplay on. The play event is logged whether the
                // direct call or the intent was used.
                case OPTION_GROUP_BUFFER_AND_PLAY:
                {
                    Playlist pl = playlist;
                    if (pl != null) {
                        AudioItem item = pl.getItem(position);
                        if ((item != null) && item.isRemote() && !item.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item.getUri(), false,
                                        true);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.ixronia.HumoodAlKhudher.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.ixronia.HumoodAlKhudher.extra.FROM_URI",
                                        item.getUri());
                                intent.putExtra(
                                        "com.ixronia.HumoodAlKhudher.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            Analytics.trackEvent("Audio", "Play", "Audio58867");
                        }
                    }
                }
                break;

                // Needs a connected cache service, and has no intent fallback when none is
                // connected.
                case OPTION_GROUP_CANCEL_DOWNLOAD:
                {
                    Playlist pl = playlist;
                    if ((pl != null) && (audioCacheService != null)) {
                        AudioItem item = pl.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.getUri());
                        }
                    }
                }
                break;

                // Deletes any downloaded copy without checking whether the item is remote, falling
                // back to a DELETE intent when the cache service is not connected.
                case OPTION_GROUP_DELETE_BUFFERED:
                {
                    Playlist pl = playlist;
                    if (pl != null) {
                        AudioItem item = pl.getItem(position);
                        if (item != null) {
                            AudioCacheService buffer = audioCacheService;
                            if (buffer != null) {
                                buffer.deleteItem(item.getUri());
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.ixronia.HumoodAlKhudher.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.ixronia.HumoodAlKhudher.extra.FROM_URI",
                                        item.getUri());
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                // Stores the item and opens the progress dialog. The lookup itself starts in
                // onPrepareDialog, which reads pendingTrackItem.
                case OPTION_GROUP_TRACK_INFO:
                {
                    Playlist pl = playlist;
                    if (pl != null) {
                        AudioItem item = pl.getItem(position);
                        if (item != null) {
                            item.getType().isLiveStream();
                            pendingTrackItem = item;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                }
                break;

                default:
                    return super.onContextItemSelected(menuItem);
            }

            handled = true;
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Sets up the layout and listeners, restores saved state, then either builds the playlist,
     * starts a load, or finds the manager already busy. The bind to the service is left to
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        // The playback bar comes from a stub. setInflatedId(NO_ID) keeps the inflated layout's own
        // root id, and the later findViewById calls for the buttons look inside it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
            else {
                TextView textView = (TextView) inflated.findViewById(R.id.track_title);
                if (textView != null) {
                    try {
                        // parseColor throws IllegalArgumentException on a bad string; the catch
                        // leaves the title's default color.
                        textView.setTextColor(android.graphics.Color.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException iae) {
                    }
                }
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }

        Analytics.initialize(this);

        if (navigationIndex == -1) {
            navigationIndex = ActivityHelper.getSelectedIndex(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActivityHelper.setupActionBar(actionBar, false, homeAsUpChecker.shouldUseHomeAsUp(this, "button_grid"));
            ActivityHelper.initNavigation(this, actionBar, navigationIndex);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageHelper.loadImage(backgroundImage, getResources(),
                R.drawable.audio58867_background_image);
        }

        View view = findViewById(R.id.background_frosting);
        if (view != null) {
            // ARGB value: alpha 0x7F lays a roughly half-transparent dark gray over the background
            // image.
            view.setBackgroundColor(0x7F333333);
        }

        // needTrackInfo becomes true if the info dialog was showing or a lookup was pending. A
        // load started below then passes a max age of 0 instead of one day.
        boolean needTrackInfo = false;
        if (savedInstanceState != null) {
            needTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        scrollToCurrentPending = false;
        // Loads or expands only when the manager is idle. If it is still working, for example
        // across a rotation, no second request is made; only the expandable flag is refreshed on a
        // fresh start and the spinner is shown during an expansion.
        if (!Audio58867_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio58867_track_types,
                    R.array.Audio58867_track_files);
            // A non-expandable playlist is ready at once, so the list is filled here.
            if (!playlistExpandable) {
                // Build the playlist from the list resources in the app package
                playlist = new PlaylistExpander(this)
                    .setPath("Audio58867/playlist_452696_409637_58867")
                    .setTracks(this,
                            R.array.Audio58867_track_files,
                            R.array.Audio58867_track_titles,
                            R.array.Audio58867_track_descriptions,
                            R.array.Audio58867_track_types)
                    .setExpandPolicy(PlaylistExpandPolicy.AUTOMATIC)
                    .setPlayOrder(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwnerClass(getClass().getName())
                    .build();
                refreshList(listView);
            }
            else {
                needRefreshAction = true;
                boolean noTrackInfoToRestore =
                        !showingTrackInfo && !needTrackInfo;
                // 1000*60*60*24 = 86,400,000 ms, one day.
                long maxAge = noTrackInfoToRestore ? (1000L * 60L * 60L * 24L) : 0L;
                loadPlaylist(maxAge);
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio58867_track_types,
                        R.array.Audio58867_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio58867_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.onActivityCreated(this);

        ActivityHelper2.initialize(this);

        // Records the rotation at creation time in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Entries use info.position without listOffset as their item id, and onContextItemSelected
     * adds it back. If the position is not a valid index, no header or entries are added. The
     * ringtone entry also needs phone service, and a null item gets the generic header and no
     * track-info entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo)menuInfo;
        int position = info.position + listOffset;
        Playlist pl = playlist;
        if ((pl != null)
                && pl.isValidIndex(position)) {
            AudioItem item = pl.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(OPTION_GROUP_TRACK_INFO, info.position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled
                    && hasPhoneService()) {
                menu.add(OPTION_GROUP_RINGTONE, info.position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(OPTION_GROUP_NOTIFICATION, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(OPTION_GROUP_ALARM, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(OPTION_GROUP_SHARE, info.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialogs created through showDialog are kept by the activity and reused, so only the fixed
     * parts are built here and per-show content is set in onPrepareDialog. The info view is kept
     * in trackInfoView so that onPrepareDialog and onSaveInstanceState can reach its fields.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_COMMON:
                dialog = DialogHelper.createDialog(this);
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(
                        R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelInfoTaskOnCancelListener(this));
                break;
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new ResetFlagOnClickListener(this))
                    .setOnCancelListener(new ResetFlagOnCancelListener(this));
                dialog = builder.create();
                break;
            default:
               dialog = super.onCreateDialog(id);
               break;
        }
        return dialog;
    }

    /**
     * The share provider gets its intent when the menu is created, so it carries the track at that
     * moment. The refresh item is kept only when needRefreshAction is set; its reference is stored
     * for the spinner, and a remembered spinner request is replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareProviderEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareMenuItem.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        ActivityHelper.addCommonMenuItems(inflater, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops the blink timer, cancels any running info lookup and drops the service and pending
     * item references. The background image's drawables are cleared so that the view no longer
     * holds them.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onActivityDestroyed(this);

        super.onDestroy();
        blinkTimer.stop();

        AudioService as = audioService;

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Adds listOffset to get the playlist index; negative results are ignored.
     */
    @Override
    protected void onListItemClick(ListView listView, View v, int position, long id) {
        int index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
            Analytics.trackEvent("Audio", "Play", "Audio58867");
        }
        super.onListItemClick(listView, v, position, id);
    }

    /**
     * Refresh saves the scroll first, so the list can return to it after expansion. The shuffle
     * items leave handled false, so after changing the mode they still pass to
     * ActivityHelper.handleMenuItem and super. The repeat items need a playlist.
     * goto_current_track scrolls only when the service plays this list with a valid current index;
     * otherwise it shows no_current_track.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                AudioService as = audioService;
                if (as != null) {
                    Intent intent = new Intent(as.getStopAction(), null,
                            this, as.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio58867");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.share:
                Intent intent = createShareIntent();
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                applyPlaylistMode(PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                applyPlaylistMode(PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService service = audioService;
                    if (service != null && isPlayingThisPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                        getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) {
            if (ActivityHelper.handleMenuItem(this, item)) {
                handled = true;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * The scroll and the player state are saved on every pause, so refreshList and a later reload
     * can return to them.
     */
    @Override
    protected void onPause() {
        ActivityTracker.onActivityPaused(this);
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * DIALOG_TRACK_INFO fills five sections from the trackInfo fields, and each section's heading,
     * rule and text share one visibility. DIALOG_GET_TRACK_INFO starts the lookup for
     * pendingTrackItem each time the spinner is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo
                        && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if ((trackInfoTitle != null)
                                && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null)
                            && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null)
                            && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null)
                            && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null)
                            && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null)
                            && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restores trackInfoScrollY through a posted runnable, so the
                                // scroll is applied on a later pass of the loop, after the new
                                // text has been set.
                                scrollView.post(new ScrollToPositionRunnable(this, scrollView));
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Picks a loader by item kind: live streams use RemoteTrackInfoTask with a stream
            // listener; other non-asset items use UrlTrackInfoTask on the URI; assets are opened
            // from the app's assets and read by MetadataTask. The running task is kept in
            // trackInfoTask so that onDestroy can cancel it.
            case DIALOG_GET_TRACK_INFO:
                AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        pendingTrackItem = item;
                        StreamInfoLoadListener audioListener = new StreamInfoLoadListener(this, item);
                        RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(audioListener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(item.getUri());
                    }
                    else {
                        pendingTrackItem = item;
                        MediaMetadataLoadListener listener = new MediaMetadataLoadListener(this, item);
                        if (!item.isAsset()) {
                            UrlTrackInfoTask infoTask = new UrlTrackInfoTask(listener);
                            trackInfoTask = infoTask;
                            infoTask.execute(item.getUri());
                        }
                        else {
                            MetadataTask infoTask = new MetadataTask(listener);
                            trackInfoTask = infoTask;
                            try {
                                String uri = item.getUri();
                                // A non-empty playlist folder is prefixed to the asset path.
                                // Example: folder "f" and URI "t.mp3" open "f/t.mp3"; with no
                                // folder, "t.mp3" is opened as it is.
                                String folder = (playlist != null) ? playlist.getFolder() : null;
                                if ((folder != null)
                                        && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                infoTask.execute(afd);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new InfoErrorRunnable(this, item));
                                }
                            }
                        }
                    }
                }
                else {
                    // With no pending item, the failure is reported through a posted runnable and
                    // logged as an analytics event.
                    if (handler != null) {
                        handler.post(new UnableToGetInfoRunnable58867(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            case DIALOG_COMMON:
                DialogHelper.prepareDialog(dialog);
                break;
        }
    }

    /**
     * Each time the menu opens, it checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                PlayOrder playlistMode = getPlaylistMode();
                int itemId;
                if (playlistMode == PlayOrder.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                else {
                    itemId = R.id.shuffle_mode_on;
                }
                item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int itemId;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only for expandable playlists: an EXPANDED status runs the expansion again, a SAVED status
     * reloads with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityTracker.onActivityRestarted();
            PlaylistStatus status = Audio58867_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60L * 60L * 24L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * The restored list state is applied once and then cleared, so a later resume does not jump
     * back to it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            ListView v = getListView();
            v.onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityTracker.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * The keys here match those read back in onCreate and onRestoreInstanceState. The info
     * dialog's scroll is captured only while it shows; otherwise no TrackInfoScrollY is written
     * and onCreate reads 0. The pending item is written only when there is one.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo
                && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds with a START action only when neither bound nor already requested. Each receiver is
     * registered only if its field is null, and onStop unregisters and nulls it, so every start
     * and stop pair balances. updatePlaybackUi then runs with whatever service reference exists;
     * with none, it disables the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onActivityStarted(this);

        ActivityHelper.selectNavigationItem(getSupportActionBar(), navigationIndex);

        playbackSource = PodcastPreferences.getPlaybackSource(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ixronia.HumoodAlKhudher.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.ixronia.HumoodAlKhudher.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter =
                new IntentFilter("com.ixronia.HumoodAlKhudher.broadcast.STATE_CHANGED");
            filter.addAction("com.ixronia.HumoodAlKhudher.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixronia.HumoodAlKhudher.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixronia.HumoodAlKhudher.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixronia.HumoodAlKhudher.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio58867AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.ixronia.HumoodAlKhudher.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixronia.HumoodAlKhudher.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio58867SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter =
                new IntentFilter("com.ixronia.HumoodAlKhudher.Audio58867.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixronia.HumoodAlKhudher.Audio58867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixronia.HumoodAlKhudher.Audio58867.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixronia.HumoodAlKhudher.Audio58867.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixronia.HumoodAlKhudher.Audio58867.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio58867PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();

        Analytics.startTracking(this, "Audio");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding, which keeps a second write from overlapping one that is running.
        if (playlistExpandable
                && !Audio58867_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        TrackInfoCacheSyncTask task = backgroundTask;
        if (task != null) {
            task.cancel(true);
            backgroundTask = null;
        }

        // unbindService is called when bound or when a bind is pending. Resetting bindRequested
        // lets the next onStart bind again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulled so that setTrackTitle and updatePlaybackUi look the views up again after the next
        // start.
        trackTitleView = null;
        seekBar = null;

        // Also clears any remembered spinner request, so a recreated menu does not show a stale
        // spinner.
        hideRefreshProgress();

        ActivityTracker.onActivityStopped(this);

        Analytics.stopTracking(this);
    }

    /**
     * Static hooks that read or reset the fields named in each body, taking the activity as an
     * argument.
     */
    static boolean getAutoResume() { return autoResume; }
    static void refreshUi() { }
    static void startBlinking(Audio58867 a) { a.blinkTimer.start(); }
    /**
     * Runs refreshList again, which also handles any pending scroll-to-current request.
     */
    static void applyPendingScroll(Audio58867 a) { a.refreshList(a.getListView()); }
    static void clearScrollPending(Audio58867 a) { a.scrollToCurrentPending = false; }
    static void finishConnect(Audio58867 a) { }
    static void resetCacheState(Audio58867 a) { a.audioCacheService = null; }
    static void clearTrackInfoTask(Audio58867 a) { a.trackInfoTask = null; }
    static void resetTrackInfoState(Audio58867 a) { a.pendingTrackItem = null; }
    static void resetTrackInfoScroll(Audio58867 a) { a.trackInfoScrollY = 0; }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }
}
