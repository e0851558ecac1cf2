/*
 * Runs one fixed playlist screen: it lists the tracks, drives an AudioService for playback, and
 * shows that state in a seek bar, play/pause buttons, shuffle and repeat indicators and a track
 * title. The playlist is built at once from resource arrays, or, when it is expandable,
 * Audio58855_PlaylistManager loads, expands and saves it through intents. The manager's results
 * come back on a broadcast receiver. onStart binds the service and registers three receivers, and
 * onStop undoes both, so service and broadcast work happens only between those calls. Shuffle and
 * repeat modes live in one shared preferences store and are applied to both the local playlist and
 * the service's playlist, while list scroll position lives in the activity's own preferences.
 * Long-pressing a row opens a menu for ringtones, sharing and track info; track info is fetched by
 * background tasks behind a progress dialog and shown in a second dialog.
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
 * Implements OnClickListener itself, so one onClick switch serves every transport button and both
 * indicator boxes registered in onCreate.
 */
public class Audio58855 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Static, so it is shared by every instance of this activity in the process rather than reset
     * with each new one.
     */
    static boolean autoResume = true;
    /**
     * Also static and created once per process; onCreate asks it whether the action bar should
     * show the up affordance for the "button_grid" key.
     */
    private static com.ixronia.HumoodAlKhudher.HomeAsUpChecker homeAsUpChecker = new com.ixronia.HumoodAlKhudher.HomeAsUpChecker();
    private static final String TAG = "Audio58855";
    /**
     * Group ids for context menu entries: each entry uses one of these as its group and the list
     * row position as its item id, and onContextItemSelected switches on the group, so the values
     * must stay distinct from one another.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE_TRACK = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_START_DOWNLOAD = 11;
    private static final int MENU_REDOWNLOAD_TRACK = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY_TRACK = 14;
    private static final int MENU_RESUME_TRACK = 15;
    private static final int MENU_PAUSE_TRACK = 16;
    private static final int MENU_STOP_TRACK = 17;
    private static final int MENU_RESTART_TRACK = 18;
    private static final int MENU_DELETE_DOWNLOAD = 19;

    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog
     * refreshes it every time it is shown.
     */
    private static final int DIALOG_ALERT_ID = 0;
    static final int DIALOG_TRACK_INFO_ID = 2;
    static final int DIALOG_DOWNLOAD_PROGRESS_ID = 3;
    /**
     * File name handed to the playlist manager for both loading and saving the expandable
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio58855_playlist.json";
    /**
     * PLAYLIST_FOLDER and PLAYLIST_ID are joined with a slash to form the path given to
     * PlaylistExpander, both in onCreate and in expandPlaylist.
     */
    private static final String PLAYLIST_FOLDER = "Audio58855";
    private static final String PLAYLIST_ID = "playlist_452696_409637_58855";

    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the UI
     * thread after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * -1 means not yet chosen; onCreate replaces it with the index from ActivityHelper, and the
     * share text uses it to look up the app title.
     */
    int navigationIndex = -1;
    private PlaybackSource playerType = PlaybackSource.STREAM;
    /**
     * Root view of the track info dialog, kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * These view references are looked up lazily and cached; onStop and playTrack null
     * trackTitleView, so the next lookup and the next title refresh in updateSeekBar happen
     * afresh.
     */
    private TextView trackTitleView;
    TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int displayRotationValue = -1;
    private Toast toast = null;
    /**
     * Each receiver is created and registered in onStart only while null, and unregistered and
     * nulled in onStop, so each is registered at most once at a time.
     */
    private Audio58855AudioServiceReceiver audioServiceReceiver;
    private Audio58855PlaylistManagerReceiver playlistManagerReceiver;
    private Audio58855SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Texts for the track info dialog, written to and read back from the saved instance state so
     * the dialog can be rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * playerConnection is bound in onStart or playTrack; serviceBound marks an established
     * connection and bindRequested a bind already asked for, and together they keep onStart from
     * binding twice.
     */
    private ServiceConnection playerConnection = new com.ixronia.HumoodAlKhudher.AudioServiceConnection(this);
    boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Where audioCacheService is used, a null value leads the code to start AudioCacheService with
     * an intent instead, except for cancelling.
     */
    private ServiceConnection cacheConnection = new com.ixronia.HumoodAlKhudher.CacheServiceConnection(this);
    boolean cacheBound;
    /**
     * Switches for the context menu; each entry is added only when its flag is true, and
     * onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    boolean currentTimeHidden = false;
    /**
     * Last text put in the track title view, saved in the instance state and reapplied in
     * onCreate.
     */
    String statusText;
    /**
     * When true, the next bindListAdapter call with a connected service may start track 0 and then
     * clears the flag; onCreate sets it false.
     */
    boolean restoringPlaylist;
    private ImageView backgroundImage;
    /**
     * Whether the playlist goes through the playlist manager rather than being built directly from
     * resources; it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    /**
     * List scroll state captured by onSaveInstanceState, picked up in onRestoreInstanceState and
     * applied once in onResume.
     */
    private Parcelable listState;
    /**
     * progressPending records a spinner request made before the refresh menu item existed;
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item at all.
     */
    private boolean progressPending;
    private boolean needRefreshAction;
    /**
     * Added to list positions to get playlist indexes, and subtracted when turning a playlist
     * index back into a list position.
     */
    private int groupOffset;

    /**
     * blinkTimer is stopped in onDestroy; positionUpdater is posted on the seek bar to run one
     * second later while the service is playing.
     */
    UpdateTimer blinkTimer = new UpdateTimer(new BlinkRunnable(this));
    Runnable positionUpdater = new ProgressRunnable(this);

    /**
     * Null while no connection has supplied it, so nearly every use is guarded by a null check;
     * onDestroy clears it.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;

    Playlist playlist;
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; it survives rotation through the "GettingTrackInfo" saved
     * state key and is cleared on destroy or on a failed asset open.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch task, cancelled with interruption in onDestroy.
     */
    InfoLoadTask trackInfoTask;
    PendingOperation pendingRequest;
    /**
     * Cancelled and cleared in onStop.
     */
    private TrackLoadTask loadTask;
    SeekBar seekBar;
    /**
     * Refresh action item from the options menu, null before onCreateOptionsMenu runs or when the
     * refresh item is removed.
     */
    private MenuItem refreshItem;

    // Helper methods
    // ==============

    private String buildListeningText(AudioItem item) {
        // Builds the share sentence for an item: its title, then whichever of artist, album and
        // genre are present, in parentheses and joined by ", ", then the URI for remote items, all
        // passed into the listening_to string. For example, title "Song", no artist, album "Live"
        // and genre "Folk" give "Song (Live, Folk)", and a remote item appends a space and its
        // URI. With no title only the URI is used, and a null item yields the format filled with
        // an empty string.
        String title = "";
        if (item != null) {
            title = item.getTitle();
            if (title != null && title.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String genre = item.getGenre();
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);
                // Parentheses are added only when at least one of the three fields is present, so
                // a bare title never gets an empty "()".
                if (hasArtist || hasAlbum || hasGenre) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    } else {
                        // has genre
                        title += genre;
                    }
                    title += ")";
                }
                // Only remote items get their URI appended, separated from the title by a space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.getUri();
                }
            } else {
                // With no title, artist, album and genre are ignored entirely and the URI alone
                // stands in.
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    title = item.getUri();
                } else {
                    title = "";
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Starts SetRingtoneService for the playlist item at menuPosition after several checks:
     * external storage is mounted, a playlist exists, the index is valid and the item is not a
     * live stream. For the ringtone type the device must also have telephony. Each failed check
     * shows a long toast and starts nothing; the service's outcome comes back later as a broadcast
     * to setRingtoneReceiver.
     */
    private void setRingtone(int menuPosition, int type) {
        // Only the exact MEDIA_MOUNTED state passes, so read-only mounted storage is also refused.
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(menuPosition)) {
                    item = playlist.getItem(menuPosition);
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        android.widget.Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), android.widget.Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // can still be set on devices without phone service.
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            android.widget.Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, android.widget.Toast.LENGTH_LONG).show();
                        } else {
                            // The item, the playlist's folder and the ringtone type all travel to
                            // the service as intent extras.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixronia.HumoodAlKhudher.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixronia.HumoodAlKhudher.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.ixronia.HumoodAlKhudher.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
                }
            } else {
                android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
            }
        } else {
            android.widget.Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file; the result arrives asynchronously
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAge is passed in milliseconds:
     * 86400000 (24 hours) on normal starts, and 0 from onCreate when track info is involved.
     */
    private void loadPlaylist(long maxAge) {
        final Intent serviceIntent = new Intent("com.ixronia.HumoodAlKhudher.Audio58855.PlaylistManager.action.LOAD", null, this, Audio58855_PlaylistManager.class);
        serviceIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Attaches the current playlist to the list: the first call creates the PlaylistAdapter and
     * later calls only swap its playlist. It then restores the scroll spot saved by
     * savePlaybackPosition and, if a restore was flagged, may start the first track.
     */
    void bindListAdapter(ListView listView) {
        if (listView != null) {
            PlaylistAdapter listAdapter = null;
            if (getListAdapter() == null) {
                listAdapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio58855);
                setListAdapter(listAdapter);
            } else {
                listAdapter = (PlaylistAdapter) getListAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }

            // These keys live in the activity-private preferences, separate from the shared store
            // used for shuffle and repeat; missing keys give 0 and 0, the top of the list.
            android.content.SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            if (restoringPlaylist && playlist != null && audioService != null) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Evaluates as isIdle() || (isStopped() && !playingPlaylist): an idle service
                // always starts track 0, and a stopped one does only when it was not already on
                // this playlist.
                if (audioService.isIdle() || audioService.isStopped() && !playingPlaylist) {
                    playTrack(0);
                }

                // Cleared so the automatic start happens at most once per restore.
                restoringPlaylist = false;
            }
        }
    }

    /**
     * Any play order other than SHUFFLE, including unexpected values, shows the off icon.
     */
    void updateShuffleIndicator(PlayOrder shuffleMode) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies a play order to both the local playlist and the service's playlist, updates the
     * indicator, persists the choice under PLAYLIST_MODE and toasts statusText if it is non-empty.
     * Menu selections pass null, so only indicator taps show a toast.
     */
    private void setShuffleMode(PlayOrder shuffleMode, String statusText) {
        if (playlist != null) {
            playlist.setPlayOrder(shuffleMode);
            if (shuffleMode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(shuffleMode);
            if (shuffleMode == PlayOrder.SHUFFLE) {
                if (playlist != null) {
                    // When the service holds the identical playlist, it was already shuffled just
                    // above, so only a different playlist is shuffled here and the same list is
                    // not reordered twice.
                    if (!servicePlaylist.isIdentical(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.ixronia.HumoodAlKhudher.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode sees the new value at once.
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Maps each repeat mode to its icon, with the off icon as the fallback.
     */
    void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Same steps as setShuffleMode, for repeat: the service, then the local playlist, the
     * indicator, the REPEAT_MODE preference and an optional toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.ixronia.HumoodAlKhudher.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null){
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Reuses one Toast created on first use, so quick repeated taps replace the visible text
     * instead of queueing several toasts; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause ends up visible. isPlaying is narrowed by isServicePlaying, so
     * while the service plays some other playlist this screen still shows Play.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isServicePlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // whether a cached copy of the given source exists on disk
    boolean isCached(String source) {
        // False when the cache service is not connected or the source is null or empty; otherwise
        // it checks whether the path the cache service maps the source to exists on disk.
        return audioCacheService != null && source != null && source.length() > 0
                && new File(audioCacheService.getItemPath(source)).exists();
    }

    /**
     * Plays the row at menuPosition: it becomes the playlist's current index, the playlist goes to
     * the service, auto-resume is switched off and the play action is sent with TRACK_INDEX. The
     * item is read through the list adapter, so the adapter must already be set. Nothing is sent
     * while the service is not connected.
     */
    private void playTrack(int menuPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(menuPosition);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(menuPosition);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.updateState();
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixronia.HumoodAlKhudher.extra.TRACK_INDEX", menuPosition);
                startService(intent);
                // Nulling the cached title view makes the next updateSeekBar fetch the now-playing
                // text again for the new track.
                trackTitleView = null;
                // Binds with the same intent when no binding exists yet; otherwise the seek bar is
                // refreshed straight away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Returns the localized name of a RingtoneManager type for toast messages; any type other than
     * ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String typeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            }

        return typeName;
    }

    void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Also records the text in statusText, so it is saved with the instance state and restored in
     * onCreate.
     */
    final void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts a playlist expansion. An empty playlist carrying the current path and modes goes to
     * the manager through the static setCurrentPlaylist. The EXPAND intent carries the four
     * resource arrays and the file name and asks the manager to save afterwards. The spinner
     * starts here; hideRefreshProgress is its counterpart.
     */
    final void expandPlaylist() {
        final Intent serviceIntent = new Intent("com.ixronia.HumoodAlKhudher.Audio58855.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio58855_PlaylistManager.class);
        Playlist newPlaylist = new PlaylistExpander(this)
                .setPath(PLAYLIST_FOLDER+"/"+PLAYLIST_ID)
                .setExpandPolicy(PlaylistExpandPolicy.AUTOMATIC)
                .setPlayOrder(getShuffleMode())
                .setRepeatMode(getRepeatMode())
                .setOwnerClass(getClass().getName())
                .build();
        // If the builder gives no playlist, the user is told and the existing playlist is rebound
        // so the list stays usable.
        if (newPlaylist != null) {
            Audio58855_PlaylistManager.setCurrentPlaylist(newPlaylist);
            serviceIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILES_RES_ID", R.array.Audio58855_track_files);
            serviceIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio58855_track_titles);
            serviceIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio58855_track_descriptions);
            serviceIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio58855_track_types);
            serviceIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            serviceIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(serviceIntent);
            showRefreshProgress();
        } else {
            android.widget.Toast.makeText(this, R.string.unable_to_expand_playlist, android.widget.Toast.LENGTH_LONG).show();
            bindListAdapter(getListView());
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences, defaulting to OFF when the key is absent;
     * Enum.valueOf throws IllegalArgumentException for a stored name that matches no constant. The
     * playlist, service and OFF fallbacks apply only when no preferences object is returned.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.ixronia.HumoodAlKhudher.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL when the key is
     * absent.
     */
    final PlayOrder getShuffleMode() {
        PlayOrder playOrder = null;
        SharedPreferences prefs = getSharedPreferences("com.ixronia.HumoodAlKhudher.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            playOrder = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.getPlayOrder();
            } else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            } else {
                playOrder = PlayOrder.SEQUENTIAL;
            }
        }

        return playOrder;
    }

    /**
     * Saves the list's scroll spot and the playlist's player state and current track into the
     * activity-private preferences. listTop is the first visible row's top edge in pixels,
     * negative when it is partly scrolled off: position 12 shifted up 30 pixels is stored as 12
     * and -30, which bindListAdapter restores with setSelectionFromTop(12, -30).
     */
    private void savePlaybackPosition() {
        final ListView listView = getListView();
        int listIndex = listView.getFirstVisiblePosition();
        View firstVisibleRow = listView.getChildAt(0);
        // With no rows laid out there is no child, so the offset defaults to 0.
        int listTop = firstVisibleRow == null? 0: firstVisibleRow.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service is connected and holds this screen's playlist as judged by
     * isSamePlaylist, whether or not audio is playing; callers that care about playback check
     * isPlaying separately.
     */
    final boolean isServicePlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Assumes phone service when no TelephonyManager is returned; otherwise only PHONE_TYPE_NONE
     * counts as having none.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasService = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasService;
    }

    private Intent buildShareIntent() {
        // Share text comes from the first of these that is set: the service's current track title
        // (unless it is the no_track placeholder) plus its source, then the playlist's current
        // item, then the app name.
        String listeningTo = "";
        if (audioService != null && audioService.hasTrack()) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                listeningTo = getString(R.string.listening_to, trackTitle);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isRemote()) {
                if (listeningTo.length() > 0) {
                    listeningTo += " ";
                }
                listeningTo += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            listeningTo = buildListeningText(playlist.getCurrentItem());
        }
        if (listeningTo.length() == 0) {
            String appName = ActivityHelper.getAppTitle(this, navigationIndex);
            listeningTo = getString(R.string.listening_to, appName);
        }
        // The same plain-text ACTION_SEND form the context menu share builds; the options menu
        // both hands it to the share provider and starts it directly.
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);

        return shareIntent;
    }

    private void showRefreshProgress() {
        // Before the options menu exists there is no item to spin, so the request is only recorded
        // in progressPending.
        if (refreshItem != null) {
            // The action view replaces the refresh icon with an indeterminate progress layout
            // until hideRefreshProgress clears it.
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the refresh icon and drops any pending request, so a later onCreateOptionsMenu does
     * not start the spinner again.
     */
    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Refreshes the seek bar, times and buttons from the service. The bar is looked up again on
     * every call and is enabled only while the service holds this playlist. A -1 from getPosition
     * or getDuration shows "0:00". While playing, positionUpdater is posted on the bar to run
     * after 1000 ms.
     */
    final void updateSeekBar() {
        // The local keeps the service reference fixed for the rest of this call.
        AudioService service = audioService;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (service != null && isServicePlaying()) {
                seekBar.setEnabled(true);
                if (service.hasTrack()) {
                    seekBar.setMax(service.getDuration());
                    // The title is refreshed only when the cached view was dropped, which
                    // playTrack and onStop do.
                    if (trackTitleView == null) {
                        setTrackTitle(service.getNowPlayingText());
                    }

                    int progress = service.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = service.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new SeekListener replaces the previous one on every refresh.
                seekBar.setOnSeekBarChangeListener(new SeekListener(this));
                updatePlayPauseButtons(service.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Saves the playlist through the manager; onStop calls it for expandable playlists when the
     * manager is neither saving nor expanding.
     */
    final void savePlaylist() {
        final Intent serviceIntent = new Intent("com.ixronia.HumoodAlKhudher.Audio58855.PlaylistManager.action.SAVE", null, this, Audio58855_PlaylistManager.class);
        serviceIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio58855_PlaylistManager.setCurrentPlaylist(playlist); // the playlist itself is handed to the manager, not put into the intent
        startService(serviceIntent);
    }

    void finishServiceConnect() { }

    // Callbacks
    // =========

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The tracker is told before the default back handling runs.
        ActivityTracker.onActivityBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles taps on the transport buttons and the shuffle and repeat boxes. Play, pause and stop
     * go to the service as started-service intents and do nothing while the service is not
     * connected.
     */
    @Override
    public void onClick(View target) {
        if (target != null) {
            switch (target.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The service is given this playlist before playing, so Play also moves
                        // the service off whatever playlist it held.
                        audioService.setPlaylist(playlist);
                        audioService.updateState();
                        final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // With no playlist the track index falls back to 0.
                        int currentTrack = playlist != null? playlist.getCurrentIndex(): 0;
                        serviceIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.TRACK_INDEX", currentTrack);
                        serviceIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);
                        Analytics.trackEvent("Audio", "Play", TAG);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.prev:
                    // When the service does not hold this playlist, Prev only moves the local
                    // playlist's current index and redraws the list; nothing plays. Otherwise the
                    // service is asked to step back, and isServicePlaying being true guarantees
                    // audioService is not null there.
                    if (!isServicePlaying()) {
                        if (playlist != null) {
                            playlist.previous();
                            BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        } else {
                            android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                        }
                    } else {
                        final Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.next:
                    // Same split as Prev, with the local step marked as a manual advance.
                    if (!isServicePlaying()) {
                        if (playlist != null) {
                            playlist.next(TrackAdvanceReason.MANUAL);
                            BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        } else {
                            android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                        }
                    } else {
                        final Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.indicator_shuffle_box:
                    PlayOrder shuffleMode = getShuffleMode();
                    // Two-state toggle: SEQUENTIAL becomes SHUFFLE and any other order becomes
                    // SEQUENTIAL, with a toast naming the new state.
                    if (shuffleMode == PlayOrder.SEQUENTIAL) {
                        setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat_box:
                    RepeatMode repeatMode = getRepeatMode();
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Dispatches row menu picks, where the item id is the list row position and the group id
        // is the action. Groups this switch does not list go to super, whose answer is returned.
        // Known groups always report handled, even when a guard skipped the action.
        boolean handled = false;
        int menuPosition = item.getItemId();
        // An item whose id is INVALID_POSITION is passed straight to super without touching the
        // playlist.
        if (menuPosition != android.widget.AdapterView.INVALID_POSITION) {
            Intent intent = null;
            // The row position becomes a playlist index by adding groupOffset, matching how
            // onCreateContextMenu validated it.
            menuPosition = groupOffset + menuPosition;
            AudioItem sharedItem = null;
            switch (item.getGroupId()) {
                case MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        setRingtone(menuPosition, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case MENU_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        setRingtone(menuPosition, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case MENU_ALARM_SOUND:
                    if (alarmEnabled) {
                        setRingtone(menuPosition, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case MENU_SHARE_TRACK:
                    if (shareEnabled) {
                        String listeningTo = "";
                        if (playlist != null) {
                            sharedItem = playlist.getItem(menuPosition);
                            if (sharedItem != null) {
                                listeningTo = buildListeningText(sharedItem);
                                // Falls back to naming the app when the built text is empty.
                                if (listeningTo.length() == 0) {
                                    String appName = ActivityHelper.getAppTitle(this, navigationIndex);
                                    listeningTo = getString(R.string.listening_to, appName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
                            }
                        } else {
                            android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(menuPosition);
                        if (trackItem != null) {
                            trackItem.getType().isLiveStream();
                            // Track info runs through the progress dialog: pendingItem names the
                            // item, and onPrepareDialog for DIALOG_DOWNLOAD_PROGRESS_ID starts the
                            // matching fetch.
                            pendingItem = trackItem;
                            showDialog(DIALOG_DOWNLOAD_PROGRESS_ID);
                        }
                    }
                    break;
                case MENU_START_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(menuPosition);
                        // Only remote, non-live items can be downloaded. With the cache service
                        // connected the call is direct; otherwise a DOWNLOAD intent starts the
                        // service with AUTOPLAY true.
                        if (trackItem != null && trackItem.isRemote() && !trackItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(trackItem.getUri(), false, true);
                            } else {
                                final Intent serviceIntent = new Intent("com.ixronia.HumoodAlKhudher.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.FROM_URI", trackItem.getUri());
                                serviceIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                            Analytics.trackEvent("Audio", "Play", TAG);
                        }
                    }
                    break;
                case MENU_REDOWNLOAD_TRACK:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(menuPosition);
                        // Redownload differs from start by passing false as the last downloadItem
                        // argument and AUTOPLAY false in the intent.
                        if (trackItem != null && trackItem.isRemote() && !trackItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(trackItem.getUri(), false, false);
                            } else {
                                final Intent serviceIntent = new Intent("com.ixronia.HumoodAlKhudher.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.FROM_URI", trackItem.getUri());
                                serviceIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs the connected cache service; it has no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(menuPosition);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.getUri());
                        }
                    }
                    break;
                case MENU_PLAY_TRACK:
                    playTrack(menuPosition);
                    Analytics.trackEvent("Audio", "Play", TAG);
                    break;
                case MENU_RESUME_TRACK:
                    // Resume takes the same path as Play, resending the row's index to the
                    // service.
                    playTrack(menuPosition);
                    Analytics.trackEvent("Audio", "Play", TAG);
                    break;
                case MENU_PAUSE_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean playlistInControl = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause acts only when the service holds this playlist and the row is its
                        // current track; other rows are ignored.
                        if (playlistInControl && playlist.isCurrentIndex(menuPosition)) {
                            audioService.updateState();
                            audioService.setAutoResume(false);
                            final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case MENU_STOP_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean playlistInControl = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Stop uses the same guard as Pause.
                        if (playlistInControl && playlist.isCurrentIndex(menuPosition)) {
                            audioService.updateState();
                            audioService.setAutoResume(false);
                            final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case MENU_RESTART_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean playlistInControl = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean updateAdapter = false;
                        // For the current track, playback seeks to 0 and the cached progress is
                        // reset. For any other row only the cached progress is reset, which needs
                        // the cache service. The list is redrawn whenever something changed, so
                        // the row's progress display updates.
                        if (playlistInControl && playlist.isCurrentIndex(menuPosition)) {
                            audioService.updateState();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getTrackUri(menuPosition), 0);
                            }
                            updateAdapter = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getTrackUri(menuPosition), 0);
                            updateAdapter = true;
                        }

                        if (updateAdapter) {
                            BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(menuPosition);
                        if (trackItem != null) {
                            // Deleting works directly with the connected cache service, and
                            // otherwise through a DELETE intent to AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(trackItem.getUri());
                            } else {
                                final Intent serviceIntent = new Intent("com.ixronia.HumoodAlKhudher.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.FROM_URI", trackItem.getUri());
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen and wires its click listeners, action bar and background. It restores
        // saved state, then either starts an asynchronous playlist load or builds the playlist
        // from resources and binds it at once.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            musicControls.setInflatedId(ViewStub.NO_ID);
            View controlView = musicControls.inflate();
            // If inflation gives no view, the stub is hidden.
            if (controlView == null) {
                musicControls.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) controlView.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                       trackTitle.setTextColor(android.graphics.Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // ignore the value if it can't be parsed
                    }
                }
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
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
        // The -1 sentinel means the index is read only once per instance.
        if (navigationIndex == -1) {
            navigationIndex = ActivityHelper.getSelectedIndex(this);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActivityHelper.setupActionBar(actionBar, false, homeAsUpChecker.shouldUseHomeAsUp(this, "button_grid"));
            ActivityHelper.initNavigation(this, actionBar, navigationIndex);
        }
        final ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageHelper.loadImage(backgroundImage, getResources(), R.drawable.audio58855_background_image);
        }
        View backgroundLayer = findViewById(R.id.background_frosting);
        if (backgroundLayer != null) {
            // An ARGB value whose 0x7F alpha makes the gray layer about half opaque over the
            // background image.
            backgroundLayer.setBackgroundColor(0x7F333333);
        }

        boolean trackInfoRequested = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Info counts as requested when a fetch was in progress or the dialog was open at save
            // time; the load below then uses a max age of 0.
            trackInfoRequested = pendingItem != null || showingTrackInfo;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        restoringPlaylist = false;
        // When the manager is already loading or expanding, no new request is sent and the result
        // is left to the playlist manager receiver registered in onStart.
        if (!Audio58855_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio58855_track_types, R.array.Audio58855_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, the max age passed to the manager on a normal start.
                long maxAge = 86400000L;
                if (showingTrackInfo || trackInfoRequested) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and bound immediately, with no manager round trip.
                playlist = new PlaylistExpander(this)
                        .setPath(PLAYLIST_FOLDER + "/" + PLAYLIST_ID)
                        .setTracks(
                                this,
                                R.array.Audio58855_track_files,
                                R.array.Audio58855_track_titles,
                                R.array.Audio58855_track_descriptions,
                                R.array.Audio58855_track_types)
                        .setExpandPolicy(PlaylistExpandPolicy.AUTOMATIC)
                        .setPlayOrder(getShuffleMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwnerClass(getClass().getName())
                        .build();
                bindListAdapter(listView);
            }
        } else {
            // On a fresh start the expandable flag is recomputed; after a recreation the saved
            // values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio58855_track_types, R.array.Audio58855_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner resumes if an expansion is still running; before the menu exists it is
            // only recorded.
            if (Audio58855_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onActivityCreated(this);

        ActivityHelper2.initialize(this);

        // remember the current display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the row menu: a header with the item's title, a Track info entry when the item
        // exists, and the ringtone, notification, alarm and share entries that their flags allow.
        // Each entry stores the raw row position as its item id and its action as its group id;
        // nothing is added for an invalid index.
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast holds because onCreate registered only the list view for this context menu.
        android.widget.AdapterView.AdapterContextMenuInfo info = (android.widget.AdapterView.AdapterContextMenuInfo) menuInfo;
        int menuPosition = info.position;
        menuPosition = groupOffset + menuPosition;
        if (playlist != null && playlist.isValidIndex(menuPosition)) {
            AudioItem item = playlist.getItem(menuPosition);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(MENU_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Set as ringtone is left out on devices without phone service, matching setRingtone's
            // own check.
            boolean showSetRingtone = ringtoneEnabled && hasPhoneService();
            if (showSetRingtone) {
                menu.add(MENU_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE_TRACK, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each id's dialog is built once by the activity's managed dialogs. The info view is kept
        // in trackInfoView so its fields can be filled later. The progress dialog is indeterminate
        // and cancels through MetadataCancelListener.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_ALERT_ID:
                dialog = DialogHelper.createDialog(this);
                break;
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogClickListener(this))
                        .setOnCancelListener(new DialogCancelListener(this))
                        .create();
                break;
            case DIALOG_DOWNLOAD_PROGRESS_ID:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new MetadataCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu and gives the share provider a history file and the current
        // share intent. Then it adds the common items and keeps or removes the refresh item. A
        // spinner requested before this moment starts here through progressPending.
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    // The share intent is built once per menu creation, so it describes the track
                    // at that moment.
                    shareProvider.setShareIntent(buildShareIntent());
                }
            }
        } else {
           menu.removeItem(R.id.share);
        }

        ActivityHelper.addCommonMenuItems(inflater, menu);

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            // With the refresh item removed, refreshItem stays null and later spinner requests are
            // only recorded.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Stops the blink timer and cancels a running info task with interruption. It then drops
        // references to the pending item, the service and the background image's drawables so they
        // can be collected.
        ActivityTracker.onActivityDestroyed(this);
        super.onDestroy();
        blinkTimer.stop();
        AudioService service = audioService;
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        if (backgroundImage != null) {
            // Both the image and the background drawable are cleared before the view reference is
            // dropped.
            backgroundImage.setImageDrawable(null);
            //noinspection deprecation
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View target, int position, long id) {
        // Tapping a row plays it; the position becomes a playlist index through groupOffset, and
        // negative indexes are skipped.
        int menuPosition = groupOffset + position;
        if (menuPosition >= 0) {
            playTrack(menuPosition);
            Analytics.trackEvent("Audio", "Play", TAG);
        }

        super.onListItemClick(listView, target, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Anything left unhandled here goes on to ActivityHelper.handleMenuItem and then to super.
        boolean handled = false;
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll spot is saved first so the list can return to it when the expanded
                // playlist is rebound.
                savePlaybackPosition();
                expandPlaylist();
                handled = true;
                Analytics.trackEvent("Audio", "Refresh", TAG);
                // Two Refresh events are sent, one labelled with TAG and one with no label.
                Analytics.trackEvent("Audio", "Refresh", null);
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle items leave handled false, so after the mode is set they also reach
                // ActivityHelper.handleMenuItem and super.
                setShuffleMode(PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a loaded playlist; without one the item falls through
                // unhandled.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // Scrolls to the service's current track only when the service holds this
                    // playlist and the index is valid, using the playlist index minus groupOffset
                    // as the list position; every other case toasts no_current_track.
                    if (audioService != null && isServicePlaying() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                        getListView().setSelection(playlist.getCurrentIndex() - groupOffset);
                        handled = true;
                        break;
                    }
                }
                android.widget.Toast.makeText(this, R.string.no_current_track, android.widget.Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || ActivityHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        ActivityTracker.onActivityPaused(this);
        super.onPause();
        // Saving on pause keeps the scroll spot for the next bindListAdapter, even if the process
        // is ended afterwards.
        savePlaybackPosition();
        // Cleared here; onRetainNonConfigurationInstance sets it during a configuration change.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills a dialog each time it is shown. In the info dialog, a section that has text shows
        // it with its heading and line, and an empty section hides all three; this covers artist,
        // album, year, shoutcast and description. For the progress dialog it starts the fetch that
        // matches the pending item.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                // Only the title has fallback text; the other fields hide instead.
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Heading, divider line and text are shown or hidden together; the album,
                        // year, shoutcast and description blocks below repeat this.
                        if ((trackInfoArtist != null && trackInfoArtist.length() > 0)) {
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
                        } else {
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
                        if ((trackInfoAlbum != null && trackInfoAlbum.length() > 0)) {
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
                        } else {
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
                        if ((trackInfoYear != null && trackInfoYear.length() > 0)) {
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
                        } else {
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
                        if ((trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)) {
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
                        } else {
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
                        if ((trackInfoDescription != null && trackInfoDescription.length() > 0)) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so ScrollRunnable runs after the dialog has laid out
                                    // its text.
                                    scrollView.post(new ScrollRunnable(this, scrollView));
                                }
                            }
                        } else {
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
                }
                break;
            case DIALOG_DOWNLOAD_PROGRESS_ID:
                if (pendingItem != null) {
                    AudioItem item = pendingItem;
                    // Live streams are queried by URI through RemoteTrackInfoTask. Other items use
                    // MediaMetadataListener, read from an asset file descriptor for assets or from
                    // the URI otherwise. The task is kept in trackInfoTask so onDestroy can cancel
                    // it.
                    if (item.getType().isLiveStream()) {
                        pendingItem = item;
                        TrackInfoListener infoCallback = new TrackInfoListener(this, item);
                        RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(infoCallback);
                        trackInfoTask = infoTask;
                        infoTask.execute(item.getUri());
                    } else {
                        pendingItem = item;
                        MediaMetadataListener infoCallback = new MediaMetadataListener(this, item);
                        if (item.isAsset()) {
                            MetadataTask metaTask = new MetadataTask(infoCallback);
                            trackInfoTask = metaTask;
                            try {
                                String path = item.getUri();
                                // The asset path is the playlist folder, a slash and the item URI
                                // when a folder is set: folder "tracks" and URI "a.mp3" open
                                // "tracks/a.mp3". With a null or empty folder the URI is used as
                                // is.
                                String folderName = (playlist != null) ? playlist.getFolder() : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    path = folderName+"/"+path;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(path);
                                metaTask.execute(assetFd);
                            } catch (IOException e) {
                                // A failed open clears the task and pending item and posts
                                // ErrorInfoRunnable, so the error handling runs after dialog
                                // preparation finishes.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new ErrorInfoRunnable(this, item));
                                }
                            }
                        } else {
                            UrlTrackInfoTask urlInfoTask = new UrlTrackInfoTask(infoCallback);
                            trackInfoTask = urlInfoTask;
                            urlInfoTask.execute(item.getUri());
                        }
                    }
                } else {
                    // With nothing pending, the failure message is posted rather than shown
                    // inline, and an analytics event records the case.
                    if (handler != null) {
                        handler.post(new UnableToGetInfoRunnable(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            case DIALOG_ALERT_ID:
                DialogHelper.prepareDialog(dialog);
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored shuffle and repeat modes each time the
        // menu is shown; unlisted repeat values check Off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                PlayOrder shuffleMode = getShuffleMode();
                MenuItem menuItem = shuffleSubmenu.findItem((shuffleMode == PlayOrder.SEQUENTIAL? R.id.shuffle_mode_off: R.id.shuffle_mode_on));
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int itemToSelect = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemToSelect = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemToSelect = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemToSelect = R.id.repeat_mode_all;
                        break;
                    default:
                        itemToSelect = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = repeatSubmenu.findItem(itemToSelect);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. An EXPANDED status triggers a new
        // expansion and a SAVED status a reload with a 24-hour max age; any other status does
        // nothing.
        if (playlistExpandable) {
            ActivityTracker.onActivityRestarted();
            PlaylistStatus status = Audio58855_PlaylistManager.readStatus(this);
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
        // Picks up the list state saved by onSaveInstanceState; onResume applies it.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied once and then cleared, so later resumes keep the user's current scroll.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityTracker.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears the mark.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the list state, the pending info item, whether the dialog shows, the info view's
        // scroll offset and the info texts. The spinner, refresh and expandable flags and the
        // status text follow, all read back in onCreate or onRestoreInstanceState.
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        // pendingItem is stored only when present; onCreate reads a missing key as null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is left out and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Reconnects the screen: it selects the navigation item, reads the playback source and
        // binds AudioService unless a binding exists or is pending. Then it registers the three
        // receivers and refreshes the seek bar.
        super.onStart();
        ActivityTracker.onActivityStarted(this);

        com.ixronia.HumoodAlKhudher.ActivityHelper.selectNavigationItem(getSupportActionBar(), navigationIndex);

        playerType = PodcastPreferences.getPlaybackSource(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the intent carries the
            // START action and player type 0.
            Intent intent = new Intent("com.ixronia.HumoodAlKhudher.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixronia.HumoodAlKhudher.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and errors,
            // matched with the default category.
            IntentFilter filter = new IntentFilter("com.ixronia.HumoodAlKhudher.broadcast.STATE_CHANGED");
            filter.addAction("com.ixronia.HumoodAlKhudher.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixronia.HumoodAlKhudher.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixronia.HumoodAlKhudher.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixronia.HumoodAlKhudher.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio58855AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Results from SetRingtoneService, started by setRingtone.
            final IntentFilter filter = new IntentFilter("com.ixronia.HumoodAlKhudher.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixronia.HumoodAlKhudher.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio58855SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Playlist manager results for load, failed load, save, expansion and error.
            final IntentFilter filter = new IntentFilter("com.ixronia.HumoodAlKhudher.Audio58855.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixronia.HumoodAlKhudher.Audio58855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixronia.HumoodAlKhudher.Audio58855.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixronia.HumoodAlKhudher.Audio58855.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixronia.HumoodAlKhudher.Audio58855.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio58855PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes at once from whatever service reference is held; with none, the bar is
        // disabled.
        updateSeekBar();

        Analytics.startTracking(this, "Audio");
    }

    @Override
    protected void onStop() {
        // Undoes onStart: saves an expandable playlist, cancels the load task, unbinds,
        // unregisters the receivers, drops cached views and hides the spinner.
        super.onStop();

        // Skipped while the manager is saving or expanding, so one save does not overlap another
        // save or an expansion in progress.
        if (playlistExpandable && !Audio58855_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Unbinds an established or a pending binding and clears both flags, so onStart binds again.
        if (serviceBound || bindRequested) {
            // Unbinds an established or a pending binding and clears both flags, so the next
            // onStart binds again.
            unbindService(playerConnection);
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

        // Dropping these makes the next updateSeekBar and setTrackTitle look the views up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        ActivityTracker.onActivityStopped(this);
        Analytics.stopTracking(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

}
