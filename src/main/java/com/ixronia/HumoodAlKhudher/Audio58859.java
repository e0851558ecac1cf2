/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, with
 * play, pause, previous and next buttons, shuffle and repeat toggles, and a long-press menu per
 * track for ringtones, sharing, track info, downloads and cached progress. The playlist is either
 * built at once in onCreate from resource arrays or, when expandable, loaded, expanded and saved
 * by Audio58859_PlaylistManager through started-service intents, whose results come back as
 * broadcasts to receivers registered in onStart and unregistered in onStop. Most methods treat
 * audioService, audioCacheService and playlist as possibly null and skip their work when one is
 * absent. Shuffle and repeat modes persist in a named preferences file, the list scroll position
 * in per-activity preferences, and dialog and track-info state in the instance-state bundle.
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

public class Audio58859 extends SherlockListActivity
                        implements View.OnClickListener {
    /**
     * File name sent with every load, expand and save intent, so all three playlist manager
     * actions work on the same stored playlist.
     */
    private static final String PLAYLIST_FILE = "Audio58859_playlist.json";

    /**
     * Path given to PlaylistExpander.setPath both for the direct build in onCreate and for the
     * shell built in expandPlaylist, so both produce a playlist with the same path.
     */
    private static final String PLAYLIST_ID = "Audio58859/playlist_452696_409637_58859";

    /**
     * Shared preferences file for the shuffle and repeat modes, under the keys PLAYLIST_MODE and
     * REPEAT_MODE. List position and player state go to getPreferences(MODE_PRIVATE) instead, a
     * separate per-activity file, under the PREF_ keys below.
     */
    private static final String PREFS_NAME = "com.ixronia.HumoodAlKhudher.AudioActivity";
    /**
     * Keys in the per-activity preferences. saveListPosition writes all four, the last two only
     * when a playlist exists; updateListView reads back listIndex and listTop to restore the
     * scroll position.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_LIST_TOP = "listTop";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Bundle keys written in onSaveInstanceState. onCreate reads all of them except
     * KEY_LIST_STATE, which onRestoreInstanceState reads so that onResume can apply it to the list
     * view.
     */
    private static final String KEY_LIST_STATE = "listState";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Ids for the managed dialogs, passed to showDialog and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_ABOUT = 0;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Group ids for long-press menu items. Each item's own id is the adapter position of the
     * pressed row, and onContextItemSelected adds listOffset to it to get the playlist index.
     * onCreateContextMenu here adds only the track info, ringtone, notification, alarm and share
     * groups.
     */
    private static final int CONTEXT_SET_RINGTONE = 1;
    private static final int CONTEXT_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD_FILE = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY_NOW = 14;
    private static final int CONTEXT_PLAY_NOW_STREAM = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESET_POSITION = 18;
    private static final int CONTEXT_DELETE_FILE = 19;

    /**
     * Static, so one HomeAsUpChecker serves every instance of this activity.
     */
    private static HomeAsUpChecker homeAsUpChecker = new HomeAsUpChecker();

    /**
     * Private and assigned only here, so getAutoResume always returns true.
     */
    private static boolean autoResume = true;

    /**
     * The refresh entry of the options menu; null until onCreateOptionsMenu finds it, and also
     * null when the menu drops the refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made while refreshItem was still null; onCreateOptionsMenu honours
     * it once the item exists, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;

    private ServiceConnection cacheConnection = new CacheServiceConnection58859(this);
    private CacheStatusSyncTask cacheSyncTask;
    /**
     * When this is null, the download and delete menu actions fall back to sending started-service
     * intents to AudioCacheService instead of calling it directly.
     */
    AudioCacheService audioCacheService;

    /**
     * Used by bindService in onStart and playTrack and by unbindService in onStop.
     */
    private ServiceConnection serviceConnection = new AudioServiceConnection58859(this);
    private Audio58859AudioServiceReceiver audioServiceReceiver;
    private Audio58859SetRingtoneReceiver ringtoneReceiver;

    private Audio58859PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Root of the track-info dialog layout, inflated in onCreateDialog; onPrepareDialog fills its
     * fields and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    private ImageView backgroundImage;

    /**
     * Track-info dialog state, saved to the bundle so the dialog's content and scroll position
     * survive recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value in the saved state makes onCreate load
     * the playlist with a max age of 0 and lets onPrepareDialog restart the lookup.
     */
    AudioItem gettingTrackItem;
    PendingOperation activeTask;
    /**
     * Whether the options menu keeps its refresh item; true whenever the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * -1 means not yet read; onCreate fills it once from ActivityHelper.getSelectedIndex, and
     * onStart selects that navigation item.
     */
    int navigationIndex = -1;
    private PlaybackSource playerType = PlaybackSource.STREAM;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent so
     * onSaveInstanceState can save it and onCreate can reapply it.
     */
    String statusText;

    AudioService audioService;
    boolean serviceReady;
    boolean isServiceBound = false;
    /**
     * Set as soon as bindService is called so onStart and playTrack do not bind twice before the
     * connection completes; onStop unbinds when either this or isServiceBound is set and then
     * clears both.
     */
    private boolean bindRequested = false;

    /**
     * Current track-info lookup; onDestroy cancels it with interruption allowed.
     */
    InfoLoadTask infoTask;

    Playlist playlist;
    /**
     * One-shot flag read by updateListView to decide whether to auto-start playback; onCreate
     * clears it before any list is shown.
     */
    boolean pendingListRestore;
    /**
     * Offset between adapter positions and playlist indices: context menu and click handlers add
     * it, and the go-to-current-track action subtracts it.
     */
    private int listOffset;
    /**
     * List view state captured in onSaveInstanceState and handed from onRestoreInstanceState to
     * onResume, which applies it once and then clears it.
     */
    private Parcelable listState;
    private boolean playlistIsExpandable;

    /**
     * Views found lazily with findViewById and cached. onStop drops trackTitleView and seekBar,
     * and a null trackTitleView also tells updateSeekBar to refresh the title from the service.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    SeekBar seekBar;
    TextView timeCurrent;
    private TextView timeTotal;
    private TextView trackTitleView;

    /**
     * One toast reused by showToast so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Set true in onRetainNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configChanging;

    /**
     * Private switches that gate the long-press entries and their handlers; the share menu flag
     * decides whether the options menu keeps its share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    boolean currentTimeHidden = false;

    /**
     * Used by onPrepareDialog to post error feedback after the dialog preparation returns.
     */
    private final Handler handler = new Handler();
    /**
     * Started by restorePausedState and stopped in onDestroy.
     */
    UpdateTimer blinkTimer =
            new UpdateTimer(new BlinkRunnable58859(this));
    /**
     * Posted on the seek bar with a one-second delay by updateSeekBar while the service reports
     * playing.
     */
    Runnable progressRunnable = new ProgressUpdateRunnable(this);

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Builds the "listening to" text for one item from its title, artist, album, year and, for
     * remote items, its URI; the result is always passed through the listening_to format string,
     * even when the item is null.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.getTitle();
            if (text != null && text.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of artist, album or year
                // is non-empty, joined in that order with commas; for example title T, artist A,
                // no album and year Y give "T (A, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    String extra = text + " (";
                    if (hasArtist) {
                        extra += artist;
                        if (hasAlbum) {
                            extra += ", " + album;
                        }
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasAlbum) {
                        extra += album;
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasYear) {
                        extra += year;
                    }
                    text = extra + ")";
                }

                // Remote items also get their URI appended after a space, so the example above
                // becomes "T (A, Y) " followed by the URI.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.getUri();
                }

            } else {
                // With no title the URI alone is used, or an empty string when the URI is empty
                // too.
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    text = item.getUri();
                } else {
                    text = "";
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Asks SetRingtoneService to install one playlist item as a ringtone, notification or alarm
     * sound. The checks run in a fixed order: external storage mounted, playlist present, valid
     * index, not a live stream, and a ringtone only on a device with telephony. The service
     * reports back through RINGTONE_SET or ERROR broadcasts, which ringtoneReceiver listens for
     * while the activity is started.
     */
    private void setRingtoneFromItem(int trackIndex, int type) {
        String sdCardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // A live stream has no fixed file, so it is refused for every ringtone type
                    // with a message naming the type.
                    if (item.getType().isLiveStream()) {
                        String typeName = getRingtoneTypeLabel(type);
                        Toast.makeText(this, 
                                getString(
                                     R.string.unable_to_set_live_stream, 
                                     typeName),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the ringtone type travel as intent
                        // extras, so the service needs nothing from this activity once started.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixronia.HumoodAlKhudher.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixronia.HumoodAlKhudher.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        intent.putExtra("com.ixronia.HumoodAlKhudher.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getRingtoneTypeLabel throws for any type other than the three RingtoneManager types,
            // so this method must only be called with one of those.
            String typeName = getRingtoneTypeLabel(type);
            Toast.makeText(this, 
                         getString(
                                 R.string.unable_to_set_no_external_storage, 
                                 typeName),
                         Toast.LENGTH_LONG)
                       .show();
        }
    }

    /**
     * Asks the playlist manager to load the stored playlist file; maxAge is forwarded in
     * milliseconds. The outcome comes back as one of the PlaylistManager broadcasts that
     * playlistManagerReceiver listens for while the activity is started.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent =
                new Intent(
                        "com.ixronia.HumoodAlKhudher.Audio58859.PlaylistManager.action.LOAD",
                        null, this, Audio58859_PlaylistManager.class);
        intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll position and, once, may
     * start playback. The first call creates the adapter; later calls only swap in the new
     * playlist.
     */
    void updateListView(ListView list) {
        if (list != null) {
            if (getListAdapter() == null) {
                PlaylistAdapter adapter =
                        new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio58859);
                setListAdapter(adapter);
            } else {
                // The cast assumes any adapter already set was created here as a PlaylistAdapter.
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                // Defaults of 0 and 0 put the first row at the top when no position was saved;
                // setSelectionFromTop reapplies the pixel offset that saveListPosition stored.
                int index = settings.getInt(PREF_LIST_INDEX, 0);
                int top = settings.getInt(PREF_LIST_TOP, 0);
                getListView().setSelectionFromTop(index, top);
            }

            // One-shot auto start that runs only while pendingListRestore is set, and then clears
            // it. A stopped service counts only when it holds a different
            // playlist (playingPlaylist false). Playback then starts from index 0.
            if (pendingListRestore && playlist != null && audioService != null) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean autoStart =
                        (audioService.isIdle()
                            || (audioService.isStopped() && playingPlaylist == false));
                if (autoStart) {
                    playTrack(0);
                }
                pendingListRestore = false;
            }
        }
    }

    /**
     * Any order other than SHUFFLE shows the shuffle-off icon.
     */
    void updateShuffleIndicator(PlayOrder mode) {
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies a play order to both the activity's playlist and the service's playlist, updates the
     * indicator, persists the choice and optionally shows a toast. A null or empty message skips
     * the toast, which the options menu relies on.
     */
    private void setShuffleMode(PlayOrder mode, String message) {
        if (playlist != null) {
            playlist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service copy gets the new order too, so the change takes effect for the track that
        // follows the current one even when the service holds the playlist.
        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
                // With no activity playlist the service playlist is always shuffled; otherwise it
                // is reshuffled only when isIdentical says it differs from the activity playlist
                // just shuffled above, so the same list is not shuffled a second time.
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = (servicePlaylist.isIdentical(playlist) == false);
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored as the enum constant name so getPlaylistMode can rebuild it with valueOf;
                // renaming a PlayOrder constant would make valueOf throw on a value saved earlier.
                // commit writes synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Any mode outside the three listed shows the repeat-off icon.
     */
    void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, updates the indicator, persists it
     * under REPEAT_MODE and optionally shows a toast. Like the shuffle key, the value is an enum
     * name read back with valueOf.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIndicator(mode);

        SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast instance: the first call creates it with empty text, and every call then
     * swaps in the new text and shows it again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Shows exactly one of the play and pause buttons. Pause is visible only when the caller
     * reports playing and the service is working on this activity's playlist; otherwise play is
     * shown, so a service playing another list still shows play here.
     */
    void updatePlayButtons(boolean isNowPlaying) {
        boolean playing = false;
        if (isNowPlaying && isPlaybackActive()) {
            playing = true;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Returns whether the cache service holds a local copy of the given URI. */
    boolean isTrackCached(String uri) {
        // Short-circuits on a missing cache service or an empty URI before touching the file
        // system, then checks that a file exists at the path the cache service gives for the URI.
        return audioCacheService != null
                && uri != null
                && uri.length() > 0
                && new File(audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * Starts playback of one playlist index. It marks the index as current, gives the service this
     * playlist with auto-resume off, and sends the play action with TRACK_INDEX. If the service is
     * not yet available only the current index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is read from the list adapter, so updateListView must have set an adapter
        // before any play request reaches here.
        AudioItem item = (AudioItem)getListAdapter().getItem(index);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.updateState();
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.ixronia.HumoodAlKhudher.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes the next updateSeekBar call reread the
                // now-playing text from the service.
                trackTitleView = null;
                // Binding goes through the same guard flag as onStart, so a play request made
                // before the connection completes does not bind twice; once bound, the seek bar is
                // refreshed at once instead.
                if (!isServiceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service. If the service was playing
     * the same list, the current track and player state are carried over.
     */
    void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service already holds the activity's own playlist, the index carry-over
                // is skipped and only the player state is copied below.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A service playing some other playlist is left untouched: the method returns
                    // before giving it the new list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Prefers the service's current index while it still points at the service's
                    // current item; otherwise looks the item up in the new list by identity, then
                    // by URI. For example, if the current item moved from index 3 to 5 in the
                    // reloaded list, indexOf returns 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.isSameItem(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's own
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied whenever the service already had a
                // playlist, so the new list reflects playing or paused state.
                newPlaylist.setPlayerState(audioService.getState());
            }
            // A service with no playlist yet receives the new list with no carried-over index or
            // state.
            audioService.setPlaylist(newPlaylist);
            audioService.updateState();
        }
    }

    private void setTotalTime(String totalTime) {
        if (timeTotal == null) {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotal != null) {
            timeTotal.setText(totalTime);
        }
    }

    /**
     * Maps a RingtoneManager type to its display label; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        String label = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    void setCurrentTime(String currentTime) {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrent != null) {
            timeCurrent.setText(currentTime);
        }
    }

    /**
     * Records the text in statusText before touching the view, so the title is saved across
     * recreation even when the view cannot be found.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resource arrays and save the
     * result. An empty playlist carrying the path, play order, repeat mode and owner class is
     * handed to the manager through a static setter, while the resource ids travel in the intent.
     * The expanded list arrives later by broadcast, and the refresh spinner shows meanwhile.
     */
    final void expandPlaylist() {
        Intent intent = new Intent(
                     "com.ixronia.HumoodAlKhudher.Audio58859.PlaylistManager.action.EXPAND",
                     null,
                     this.getApplicationContext(),
                     Audio58859_PlaylistManager.class);
        
        // This local variable shadows the playlist field, so the field keeps the old list until
        // the manager's broadcast delivers the expanded one.
        Playlist playlist =
                (new PlaylistExpander(this))
                    .setPath(PLAYLIST_ID)
                    .setExpandPolicy(PlaylistExpandPolicy.AUTOMATIC)
                    .setPlayOrder(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwnerClass(getClass().getName())
                    .build();

        if (playlist != null) {
            // The shell playlist goes to the manager through static state rather than the intent,
            // so it has to be set before startService.
            Audio58859_PlaylistManager.setPlaylist(playlist);
    
            intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILES_RES_ID",
                            R.array.Audio58859_track_files);
            intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.Audio58859_track_titles);
            intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Audio58859_track_descriptions);
            intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Audio58859_track_types);
            intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
            intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshing();
        } else {
            Toast.makeText(
                           this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG)
                   .show();
            // When no shell could be built, the existing playlist stays in the list and the saved
            // scroll position is reapplied.
            updateListView(getListView());
        }
    }

    /**
     * Reads the stored repeat mode by enum name, defaulting to OFF when nothing is stored; valueOf
     * throws on a stored name that matches no constant. The fallbacks below run only if
     * getSharedPreferences returned null.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            mode =
                    RepeatMode.valueOf(
                           settings.getString(
                                   "REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode for the play order, defaulting to SEQUENTIAL.
     */
    final PlayOrder getPlaylistMode() {
        PlayOrder mode = null;
        SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            mode =
                    PlayOrder.valueOf(
                           settings.getString(
                                   "PLAYLIST_MODE",
                                   PlayOrder.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlayOrder();
            } else if (audioService != null) {
                mode = audioService.getPlayOrder();
            } else {
                mode = PlayOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the scroll position as the first visible row and that row's top pixel offset, the pair
     * setSelectionFromTop takes. For example, row 12 scrolled 30 pixels above the top saves 12 and
     * -30; an empty list saves the first visible position and 0.
     */
    private void saveListPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = view == null ? 0 : view.getTop();

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt(PREF_LIST_INDEX, listIndex);
                editor.putInt(PREF_LIST_TOP, top);
                // Player state and current index are stored as well, but only when a playlist
                // exists.
                if (playlist != null) {
                    editor.putString(PREF_PLAYER_STATE, playlist.getPlayerState().name());
                    editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is available and its playlist is the same playlist as this
     * activity's; previous and next use this to choose between the service and a local cursor
     * move.
     */
    final boolean isPlaybackActive() {
        boolean isActive =
                audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
        return isActive;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none,
     * which hides and refuses the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean result =
                telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * Builds the plain-text share intent, choosing the message in order of preference: the
     * service's now-playing text plus a remote URI, then the playlist's current item, then the app
     * title. The no_track placeholder text is not shared as a title.
     */
    private Intent buildShareIntent() {
        String message = "";
        if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null
                    && title.length() > 0
                    && !title.equals(getString(R.string.no_track))) {
                message = getString(R.string.listening_to, title);
            }

            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isRemote()) {
                if (message.length() > 0) {
                    message += " ";
                }
                message += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            message = buildNowPlayingText(playlist.getCurrentItem());
        }

        // When no track supplied any text, falls back to "listening to" followed by the app title
        // for the current navigation entry.
        if (message.length() == 0) {
            String appName = ActivityHelper.getAppTitle(this, navigationIndex);
            message = getString(R.string.listening_to, appName);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        return intent;
    }

    /**
     * Turns the refresh item into a progress spinner. Before the options menu exists the request
     * is remembered in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void showRefreshing() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh icon and drops any deferred spinner request.
     */
    final void hideRefreshing() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the seek bar, the time labels, the title and the play buttons from the service.
     * The bar is looked up again on every call and is enabled only while the service is working on
     * this playlist.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean active = audioService != null && isPlaybackActive();
            if (active) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress values are in the same
                    // units as the service's getPosition.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentTime = audioService.getPosition();
                    // A position of -1 from the service is shown as "0:00" with the bar at zero;
                    // the total time below is handled the same way.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormat.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormat.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Progress updates start only when the service reports playing; a paused track
                    // keeps a static bar.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Saves the current playlist to PLAYLIST_FILE through the manager; the list goes through the
     * static setter before startService, just as in expandPlaylist.
     */
    final void savePlaylist() {
        Intent intent =
                new Intent(
                        "com.ixronia.HumoodAlKhudher.Audio58859.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio58859_PlaylistManager.class);
        intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio58859_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(
                        int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        ActivityTracker.onActivityBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons and the shuffle and repeat indicator boxes by view id; a
     * null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service and starts from the playlist's current
                // index, or 0 with no playlist; PLAYER_TYPE 0 is sent with the play action.
                audioService.setPlaylist(playlist);
                audioService.updateState();
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.ixronia.HumoodAlKhudher.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixronia.HumoodAlKhudher.extra.PLAYER_TYPE", 0);
                startService(intent);
                Analytics.trackEvent("Audio", "Play", "Audio58859");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, previous goes to the service; otherwise only
            // the local cursor moves and the adapter is told to redraw, so the marked row changes
            // without starting playback.
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Next follows the same rule as previous, with the local move recorded as a manual
            // advance.
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(TrackAdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle_box) {
            // Toggles between SEQUENTIAL and SHUFFLE using the persisted mode, showing a toast for
            // the new state.
            PlayOrder mode = this.getPlaylistMode();
            if (mode == PlayOrder.SEQUENTIAL) {
                setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat_box) {
            // Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // for each step.
            RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(
                            RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs the chosen long-press action on one playlist track. The track index is listOffset plus
     * the item id, which onCreateContextMenu set to the row's adapter position: with an offset of
     * 0, pressing row 4 acts on index 4. Handled groups return true; unknown groups and an id of
     * -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        if (item.getItemId() != -1) {
            int trackIndex = listOffset + item.getItemId();
            int type;

            switch (item.getGroupId()) {
            case CONTEXT_SET_RINGTONE:
                if (ringtoneEnabled) {
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneFromItem(trackIndex, type);
                }
                break;
            case CONTEXT_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneFromItem(trackIndex, type);
                }
                break;
            case CONTEXT_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtoneFromItem(trackIndex, type);
                }
                break;
            // Sharing builds the same "listening to" text as the now-playing display, but for the
            // pressed item rather than the current one.
            case CONTEXT_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
        
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
        
                            if (message.length() == 0) {
                                String appName = ActivityHelper.getAppTitle(this, navigationIndex);
                                message = getString(R.string.listening_to, appName);
                            }
        
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
        
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case CONTEXT_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.getType().isLiveStream();
                        // The track-info lookup itself starts in onPrepareDialog for the progress
                        // dialog, which reads the item stored here.
                        gettingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Downloads apply only to remote, non-live items. A bound cache service is
                    // called directly; otherwise a DOWNLOAD intent is sent with the URI and the
                    // autoplay flag, true for download-and-play and false below.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (!audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.getUri(), false, true);
                            } else {
                                Intent intent =
                                        new Intent(
                                                "com.ixronia.HumoodAlKhudher.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.ixronia.HumoodAlKhudher.extra.FROM_URI",
                                        audioItem.getUri());
                                intent.putExtra("com.ixronia.HumoodAlKhudher.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.trackEvent("Audio", "Play", "Audio58859");
                        }
                    }
                }
                break;
            case CONTEXT_DOWNLOAD_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote()) {
                        if (!audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.getUri(), false, false);
                            } else {
                                Intent intent =
                                        new Intent(
                                                "com.ixronia.HumoodAlKhudher.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.ixronia.HumoodAlKhudher.extra.FROM_URI",
                                        audioItem.getUri());
                                intent.putExtra("com.ixronia.HumoodAlKhudher.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case CONTEXT_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; with none bound the action does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.getUri());
                    }
                }
                break;
            // Both play entries call playTrack the same way.
            case CONTEXT_PLAY_NOW:
                playTrack(trackIndex);
                Analytics.trackEvent("Audio", "Play", "Audio58859");
                break;
            case CONTEXT_PLAY_NOW_STREAM:
                playTrack(trackIndex);
                Analytics.trackEvent("Audio", "Play", "Audio58859");
                break;
            case CONTEXT_PAUSE:
                // Pause, stop and reset act on playback only when the service holds this playlist
                // and the pressed row is its current track; pause and stop are otherwise ignored.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.updateState();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.updateState();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.updateState();
                        audioService.setAutoResume(false);
                        // Resetting the current track seeks the player to the start and also
                        // clears the cached progress for its URI.
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getTrackUri(trackIndex), 0);
                        }
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // For any other track only the cached progress is cleared, and only when
                        // the cache service is bound; the adapter then redraws.
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getTrackUri(trackIndex), 0);
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            case CONTEXT_DELETE_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deleting goes to the bound cache service, or else as a DELETE intent
                        // carrying the item's URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.getUri());
                        } else {
                            Intent intent =
                                    new Intent(
                                            "com.ixronia.HumoodAlKhudher.AudioCache.action.DELETE",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("com.ixronia.HumoodAlKhudher.extra.FROM_URI",
                                    audioItem.getUri());
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen, restores saved dialog and status state, and then gets a playlist. When
     * the manager is idle, an expandable playlist is loaded asynchronously and a fixed one is
     * built at once from the resource arrays and shown; when the manager is busy, only the refresh
     * state is set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id set in the inflated layout, so later findViewById calls for the
            // control buttons still find them.
            stub.setInflatedId(View.NO_ID);         
            View view = stub.inflate();
            if (view != null) {
                TextView trackTitle = 
                        (TextView)view.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        // parseColor throws IllegalArgumentException for a malformed string, which
                        // the catch turns into keeping the default color.
                        trackTitle.setTextColor(android.graphics.Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException iae) {
                        // Keep the default text color.
                    }
                }
            } else {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached here and reused by updatePlayButtons; the others
        // are only wired to onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        View view = findViewById(R.id.indicator_shuffle_box);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(R.id.indicator_repeat_box);
        if (view != null) {
            view.setOnClickListener(this);
        }

        Analytics.initialize(this);

        // navigationIndex is -1 until read, so it is loaded only once per instance.
        if (navigationIndex == -1) {
            navigationIndex = ActivityHelper.getSelectedIndex(this);
        }
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            ActivityHelper.setupActionBar(bar, false, homeAsUpChecker.shouldUseHomeAsUp(this, "button_grid"));

            ActivityHelper.initNavigation(this, bar, navigationIndex);
        }

        // The context menu on the list drives onCreateContextMenu and onContextItemSelected.
        ListView list = getListView();
        registerForContextMenu(list);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageHelper.loadImage(backgroundImage, getResources(),
                    R.drawable.audio58859_background_image);
        }

        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            // Semi-transparent dark grey over the background image.
            frosting.setBackgroundColor(0x7F333333);
        }

        boolean needNewTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            gettingTrackItem =
                    (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A saved item still waiting for track info means a lookup was running when the
            // activity was destroyed.
            if (gettingTrackItem != null) {
                needNewTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);

            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistIsExpandable =
                    savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Cleared here, so building the playlist below does not trigger the auto-start in
        // updateListView.
        pendingListRestore = false;

        boolean loading = Audio58859_PlaylistManager.isLoading(this);
        if (loading == false) {
            playlistIsExpandable =
                    Playlist.isExpandable(this,
                               R.array.Audio58859_track_types,
                               R.array.Audio58859_track_files);

            // 86,400,000 ms is 24 hours. While a track-info dialog is showing or being fetched, 0
            // is passed instead so the manager does not accept a stored copy on age alone.
            long maxAge = !showingTrackInfo && !needNewTrackInfo
                    ? 86400000L : 0;
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist(maxAge);
            } else {
                // A fixed playlist is built synchronously with the persisted modes and shown at
                // once, with both indicators set to match.
                playlist =
                        (new PlaylistExpander(this))
                            .setPath(PLAYLIST_ID)
                            .setTracks(this,
                               R.array.Audio58859_track_files,
                               R.array.Audio58859_track_titles,
                               R.array.Audio58859_track_descriptions,
                               R.array.Audio58859_track_types)
                            .setExpandPolicy(PlaylistExpandPolicy.AUTOMATIC)
                            .setPlayOrder(getPlaylistMode())
                            .setRepeatMode(getRepeatMode())
                            .setOwnerClass(getClass().getName())
                            .build();

                updateListView(list);
                updateShuffleIndicator(getPlaylistMode());
                updateRepeatIndicator(getRepeatMode());
            }
        } else {
            // After recreation the bundle already restored playlistIsExpandable and
            // needRefreshAction, so they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistIsExpandable =
                        Playlist.isExpandable(this,
                                   R.array.Audio58859_track_types,
                                   R.array.Audio58859_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // An expansion still running from earlier shows the spinner again.
            boolean expanding = Audio58859_PlaylistManager.isExpanding(this);
            if (expanding) {
                showRefreshing();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.onActivityCreated(this);
        ActivityHelper2.initialize(this);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row's adapter position,
     * which onContextItemSelected turns back into a playlist index. Nothing is added for an
     * invalid index, and the ringtone entry appears only on devices with telephony.
     */
    @Override
    public void onCreateContextMenu(
                        ContextMenu menu,
                        View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // The cast assumes the menu was registered on the list view, as onCreate does.
        AdapterView.AdapterContextMenuInfo info =
               (AdapterView.AdapterContextMenuInfo)menuInfo;
        int trackIndex = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(CONTEXT_TRACK_INFO, info.position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_SET_RINGTONE, info.position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_SET_NOTIFICATION_SOUND, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmEnabled) {
                menu.add(CONTEXT_SET_ALARM_SOUND, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_SHARE, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates each managed dialog once; onPrepareDialog fills in the content every time one is
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_ABOUT:
                dialog = DialogHelper.createDialog(this);
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView =
                    factory.inflate(R.layout.audio_track_info, null);
                // The track-info dialog keeps trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                                new DialogClickListener58859(this))
                    .setOnCancelListener(new DialogCancelListener58859(this))
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                {
                    // Indeterminate, with a cancel listener so backing out can stop the running
                    // lookup.
                    ProgressDialog progressDialog =
                            new ProgressDialog(this);
                    progressDialog.setMessage(
                                        getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(
                                new TaskCancelListener(this));
                    dialog = progressDialog;
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, wires the share action and decides whether the refresh item
     * stays. The share intent is built here, so it reflects the state at menu creation time.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider =
                        (ShareActionProvider)shareItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");

                    actionProvider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActivityHelper.addCommonMenuItems(inflater, menu);

        // The refresh item exists only for expandable playlists; a spinner requested before this
        // point is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops the blink timer, cancels any running info lookup, drops the service reference and
     * detaches the background image's drawables.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onActivityDestroyed(this);
        super.onDestroy();
        blinkTimer.stop();

        AudioService tempService = audioService;

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackItem = null;

        audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Tapping a row plays the track at listOffset plus the row position; negative indexes are
     * ignored.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int trackIndex = listOffset + position;

        if (trackIndex >= 0) {
            playTrack(trackIndex);
            Analytics.trackEvent("Audio", "Play", "Audio58859");
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Handles options menu items. Anything left with done false is passed to
     * ActivityHelper.handleMenuItem and then to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;

        switch (item.getItemId()) {
            case R.id.stop: {
                if ( audioService != null ) {
            		Intent intent = new Intent(audioService.getStopAction(), null,
            					this, audioService.getClass());
            		startService(intent);
            	}
                    done = true;
                    } break;
            case R.id.refresh:
                // The position is saved before expanding so updateListView can put the list back
                // where it was once the new playlist arrives.
                saveListPosition();
                expandPlaylist();

                Analytics.trackEvent("Audio", "Refresh", "Audio58859");
                Analytics.trackEvent("Audio", "Refresh", null);

                done = true;
                break;
            case R.id.share: {
                Intent intent = buildShareIntent();
                startActivity(intent);
            } done = true;
                break;
            // The shuffle items leave done false, so they are also offered to ActivityHelper and
            // the superclass after being applied.
            case R.id.shuffle_mode_on:
                setShuffleMode(PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                break;
            // The repeat items are applied only when a playlist exists; otherwise they fall
            // through to the shared handlers.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // Scrolls to the current track only when the service plays this playlist and
                    // the index is valid; every other case shows the no-current-track toast.
                    if (audioService != null && isPlaybackActive() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                        getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                        done = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
        }

        if (!done) {
            done =
                    ActivityHelper.handleMenuItem(this, item)
                    || super.onOptionsItemSelected(item);
        }

        return done;
    }

    @Override
    protected void onPause() {
        ActivityTracker.onActivityPaused(this);
        super.onPause();

        // Saving on every pause lets updateListView restore the scroll position after any later
        // rebuild.
        saveListPosition();

        configChanging = false;
    }

    /**
     * Prepares a dialog each time it is shown. The track-info dialog is filled from the stored
     * fields, and the progress dialog starts the lookup for gettingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A missing title shows the track_has_no_title text; the artist, album, year,
                    // shoutcast and description sections below are hidden entirely when their
                    // value is empty.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scroller =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // Posted so the saved scroll offset is applied after the dialog's
                            // layout has measured the text.
                            scroller.post(new ScrollRunnable58859(this, scroller));
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
        	// Runs each time the progress dialog is prepared, including the re-show after
        	// recreation, so a lookup restarts from the saved gettingTrackItem. Live streams use
        	// RemoteTrackInfoTask on the URI, asset items use MetadataTask, and all others use
        	// UrlTrackInfoTask on the URI.
        	AudioItem item = gettingTrackItem;
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    gettingTrackItem = item;
                    ShoutcastInfoCallback callback = new ShoutcastInfoCallback(this, item);
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                    infoTask = task;
                    task.execute(item.getUri());
                } else {
                    gettingTrackItem = item;

                    MediaMetadataCallback callback = new MediaMetadataCallback(this, item);
                    if (item.isAsset()) {
                        MetadataTask task = new MetadataTask(callback);
                        infoTask = task;
                        try {
                            String filename = item.getUri();
                            String folder = (playlist != null) ? playlist.getFolder() : null;
                            // Asset items are opened relative to the playlist folder when one is
                            // set, such as folder/name.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            task.execute(getAssets().openFd(filename));
                        } catch(IOException e) {
                            e.printStackTrace();
                            // A failed asset open clears the task and the pending item, so a later
                            // recreation does not retry it, and posts the error for the item.
                            infoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new ErrorTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        UrlTrackInfoTask task = new UrlTrackInfoTask(callback);
                        infoTask = task;
                        task.execute(item.getUri());
                    }
                }
            } else {
                // With no pending item a toast is posted and the error is logged to analytics.
                if (handler != null) {
                    handler.post(new UnableTrackInfoToast(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == DIALOG_ABOUT) {
            DialogHelper.prepareDialog(dialog);
        }
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes before the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                PlayOrder mode = getPlaylistMode();
                int id = mode == PlayOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int id;

                switch (mode) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    id = R.id.repeat_mode_off;
                    break;
                }

                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For expandable playlists, syncs with the manager after the activity returns from being
     * stopped: an EXPANDED status expands again, and a SAVED status reloads with the 24-hour max
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            ActivityTracker.onActivityRestarted();
            PlaylistStatus status =
                    Audio58859_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        listState = savedInstanceState.getParcelable(KEY_LIST_STATE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applied once and cleared, so later resumes do not jump back to an old scroll state.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityTracker.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves list state, dialog contents, refresh flags and the status text. The track-info scroll
     * offset is read from the live view only while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable(KEY_LIST_STATE, listState);

        if (gettingTrackItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackItem);
        }

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the service once, reads the playback source, registers the three broadcast receivers
     * and refreshes the seek bar. Each receiver is registered only while its field is null, and
     * onStop unregisters it and sets the field to null, so every start and stop pair registers
     * each receiver once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityTracker.onActivityStarted(this);

        ActivityHelper.selectNavigationItem(getSupportActionBar(), navigationIndex);

        playerType = PodcastPreferences.getPlaybackSource(this);

        // PLAYER_TYPE 0 matches the value the play button sends.
        if (!isServiceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                            "com.ixronia.HumoodAlKhudher.audio.action.START", null,
                            this, AudioService.class);
            intent.putExtra("com.ixronia.HumoodAlKhudher.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.ixronia.HumoodAlKhudher.broadcast.STATE_CHANGED");
            filter.addAction("com.ixronia.HumoodAlKhudher.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixronia.HumoodAlKhudher.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixronia.HumoodAlKhudher.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixronia.HumoodAlKhudher.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio58859AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixronia.HumoodAlKhudher.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixronia.HumoodAlKhudher.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio58859SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixronia.HumoodAlKhudher.Audio58859.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.ixronia.HumoodAlKhudher.Audio58859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.ixronia.HumoodAlKhudher.Audio58859.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.ixronia.HumoodAlKhudher.Audio58859.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.ixronia.HumoodAlKhudher.Audio58859.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio58859PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }

        updateSeekBar();

        Analytics.startTracking(this, "Audio");
	}

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds, unregisters the receivers, drops cached views and clears the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audio58859_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The flags are reset so the next onStart binds again.
        if (isServiceBound || bindRequested) {
            unbindService(serviceConnection);
            isServiceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshing();

        ActivityTracker.onActivityStopped(this);

        Analytics.stopTracking(this);
    }

    /**
     * Package-visible wrappers that give other classes in this package access to private helpers
     * and state, such as time formatting, the time label and the cache check.
     */
    static String formatTime(int time) { return TimeFormat.format(time); }
    void updateTimeText(String currentTime) { setCurrentTime(currentTime); }
    boolean isCached(String uri) { return isTrackCached(uri); }
    static boolean getAutoResume() { return autoResume; }
    static void refreshPlaybackUi() { }
    /**
     * Starts the blink timer, whose runnable was given this activity at construction.
     */
    void restorePausedState() { blinkTimer.start(); }
    void restoreListPosition() { }
    void restoreTrackInfoState() { }
    void finishServiceConnect() { }
    /**
     * Static, so the caller passes the activity whose cache service reference is cleared.
     */
    static void clearCacheState(Audio58859 activity) { activity.audioCacheService = null; }
    void clearInfoTask() { infoTask = null; }
    void clearGettingTrackItem() { gettingTrackItem = null; }
    void resetTrackInfoScroll() { trackInfoScrollY = 0; }

    @Override
    protected void onUserLeaveHint() {
        AudioService tempService = audioService;
    }
}
