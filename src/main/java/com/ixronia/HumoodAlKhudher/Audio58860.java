/*
 * Shows one audio playlist as a list with playback controls and forwards playback commands as
 * intents to a bound AudioService. On start it binds that service and registers three broadcast
 * receivers, and it undoes both on stop. The playlist is either built at once from string-array
 * resources or, when it is expandable, loaded, expanded and saved in the background by
 * Audio58860_PlaylistManager; its progress shows as a spinner on the refresh menu item. Shuffle
 * and repeat choices are stored in the "com.ixronia.HumoodAlKhudher.AudioActivity" preferences,
 * where getPlaylistMode and getRepeatMode read them back. Track info is a two-step dialog flow:
 * showDialog(3) shows a spinner while onPrepareDialog starts a metadata task, and dialog 2 then
 * displays the info* fields.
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
import android.util.Log;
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
import android.widget.ListAdapter;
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
 * Serves as the click listener for the transport, shuffle and repeat controls that onCreate wires
 * up. List rows, the context menu and the options menu are handled by the overridden callbacks
 * below.
 */
public class Audio58860 extends SherlockListActivity implements View.OnClickListener {
    /**
     * A single checker shared by every instance. onCreate asks it, with the key "button_grid",
     * whether the action bar should show home-as-up.
     */
    private static HomeAsUpChecker homeAsUpChecker = new HomeAsUpChecker();

    /**
     * Static, so it is shared by all instances. This class only reads it, through getAutoResume,
     * and never assigns it after initialisation.
     */
    private static boolean autoResume = true;
    /**
     * Filled in by onCreate. onStart then uses it to select the navigation item, and the share
     * code uses it to look up the app title when there is no track text to share.
     */
    int navigationIndex = -1;

    // Settings
    private boolean ringtoneEnabled = true;
    /**
     * onCreateContextMenu checks these flags to decide whether to add an entry, and
     * onContextItemSelected checks them again before acting. Clearing a flag therefore both hides
     * the entry and blocks its action.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Separate from shareEnabled, which covers the list's context menu. This one governs the
     * action-bar share item: when it is false, onCreateOptionsMenu removes R.id.share.
     */
    private boolean shareMenuEnabled = true;

    /**
     * onStart creates and registers each receiver only while its field is null, and onStop
     * unregisters it and nulls the field. This pairing means a receiver is registered at most once
     * per start/stop cycle and is never unregistered twice.
     */
    private Audio58860AudioServiceReceiver audioServiceReceiver;
    private Audio58860SetRingtoneReceiver ringtoneReceiver;
    private Audio58860PlaylistManagerReceiver playlistReceiver;

    /**
     * onStop cancels it (allowing interruption) and clears it.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Inflated when dialog 2 is first created. onPrepareDialog fills its rows, and
     * onSaveInstanceState reads its scroll view's offset.
     */
    private View infoView;
    /**
     * Scroll offset of the track-info scroll view. onSaveInstanceState captures it only while the
     * info dialog is showing, onCreate restores it with a default of 0, and
     * restoreInfoScrollPosition resets it to 0.
     */
    int infoScrollY;
    /**
     * Texts shown by the track-info dialog. onPrepareDialog shows each row together with its
     * heading and divider only when the text is non-null and non-empty. All six are written to and
     * read from the instance-state bundle, so the dialog content survives recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoShoutcast;
    String infoYear;
    String infoDescription;

    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText" and reapplied to the title
     * view in onCreate after recreation.
     */
    String statusText;
    private ImageButton pauseButton;
    private ImageButton playButton;
    TextView currentTimeView;
    SeekBar seekBar;
    private TextView titleView;
    private TextView totalTimeView;
    private ImageView backgroundImage;

    /**
     * Item whose track info is being fetched. The context-menu "track info" action sets it just
     * before showDialog(3), and onPrepareDialog reads it there to pick the fetching task. It is
     * saved in the bundle, and a restored non-null value makes onCreate treat the info request as
     * needing a rerun.
     */
    AudioItem gettingItem;
    /**
     * The running info task, so that onDestroy can cancel it; releaseInfoTask and the asset error
     * path clear it.
     */
    InfoLoadTask infoTask;
    PendingOperation pendingOperation;
    /**
     * onPrepareDialog fills dialog 2 only while this is true; it also decides whether the info
     * scroll offset is saved.
     */
    boolean showingTrackInfo;
    /**
     * When true, refreshList may start track 0 once both a playlist and the service exist. It is
     * reset to false after that check and at the end of onCreate's bundle handling.
     */
    boolean listNeedsReload;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and is carried through the instance-state bundle.
     */
    private boolean needRefresh;
    /**
     * List scroll state taken from the saved bundle. onResume applies it once and then clears it,
     * so a later resume does not jump back to the old position.
     */
    private Parcelable listState;
    /**
     * True when the playlist comes from the playlist manager and not from the resource arrays. It
     * gates the background save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Created lazily and reused by showToast, so quick repeated taps on shuffle or repeat replace
     * the visible text instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Added to list-view positions to get playlist indices, and subtracted again when selecting
     * the current track in the list.
     */
    private int listOffset;

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlaybackSource playerType = PlaybackSource.STREAM;

    /**
     * Null until the service connection provides it, and cleared in onDestroy; the callers below
     * check it before use.
     */
    AudioService audioService;
    /**
     * The playlist this activity lists and edits. It is compared with the service's playlist
     * through isSamePlaylist to tell whether the service is playing it.
     */
    Playlist playlist;

    boolean cacheServiceBound;
    boolean currentTimeHidden = false;
    /**
     * serviceBound records an established binding, and bindRequested records a pending bindService
     * call. Checking both in onStart prevents a second bind while the first is in flight. onStop
     * unbinds when either is set and then resets both.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Bound to the thread that constructs the activity, which is the main thread. It is used to
     * post track-info error messages from onPrepareDialog.
     */
    private final Handler handler = new Handler();
    AudioCacheService cacheService;
    /**
     * The options menu's refresh item. It is null before the menu exists and whenever needRefresh
     * caused the item to be removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshProgress runs before refreshItem exists. onCreateOptionsMenu then shows
     * the spinner once the item is available, and the flag travels through the saved bundle.
     */
    private boolean progressPending;
    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The tracker is told before super, because super may finish the activity.
        ActivityTracker.onActivityBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Handles the list's context menu
        int index = item.getItemId();
        // The menu item id carries the row position passed to menu.add in onCreateContextMenu, and
        // the group id picks the action. An id of -1 goes to the superclass. Every group handled
        // by the switch returns true, even when its action was skipped because of a disabled flag
        // or a missing playlist.
        boolean regularHandling;
        if (index != -1) {
            // Converts the row position back to a playlist index; for example, row 3 with
            // listOffset 2 gives index 5. onCreateContextMenu stored the raw position, so the
            // offset is added exactly once here.
            index += listOffset;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        // Shares the item as plain text through ACTION_SEND. The text comes from
                        // getNowPlayingText and falls back to "listening to" plus the app title.
                        // Without a playlist or a resolvable item, only an error toast is shown
                        // and no activity is started.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String playingText = getNowPlayingText(audioItem);
                                if (playingText.length() == 0) {
                                    String title = ActivityHelper.getAppTitle(this, navigationIndex);
                                    playingText = getString(R.string.listening_to, title);
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, playingText);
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

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            // The item must be stored before showDialog(3), because
                            // onPrepareDialog(3) reads gettingItem to decide which info task to
                            // start.
                            gettingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Only remote items that are not live streams can be downloaded. When
                            // the cache service is bound, the request goes to it directly.
                            // Otherwise an explicit DOWNLOAD intent starts AudioCacheService with
                            // the item's URI. AUTOPLAY is true in this group and false in group
                            // 12, which otherwise does the same.
                            if (audioItem.isRemote() && !audioItem.getType().isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadItem(audioItem.getUri(), false, true);
                                } else {
                                    Intent serviceIntent = new Intent("com.ixronia.HumoodAlKhudher.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.FROM_URI", audioItem.getUri());
                                    serviceIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.AUTOPLAY", true);
                                    startService(serviceIntent);
                                }
                                Analytics.trackEvent("Audio", "Play", "Audio58860");
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isRemote() && !audioItem.getType().isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadItem(audioItem.getUri(), false, false);
                                } else {
                                    Intent serviceIntent = new Intent("com.ixronia.HumoodAlKhudher.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.FROM_URI", audioItem.getUri());
                                    serviceIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    /* Cancel */
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; unlike download and delete,
                        // there is no intent fallback, so the request is dropped while the service
                        // is unbound.
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.getUri());
                            }
                        }
                    }
                    break;

                case 14:
                    playTrack(index);
                    Analytics.trackEvent("Audio", "Play", "Audio58860");
                    break;

                case 15:
                    playTrack(index);
                    Analytics.trackEvent("Audio", "Play", "Audio58860");
                    break;

                case 16:
                    if (audioService != null) {
                        // Pause (group 16) and stop (group 17) act only when the service is
                        // playing this playlist and the chosen row is its current track.
                        // Auto-resume is switched off before the action intent is sent.
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.updateState();
                                audioService.setAutoResume(false);
                                startService(new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass()));
                            }
                        }
                    }
                    break;

                case 17:
                    if (audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.updateState();
                                audioService.setAutoResume(false);
                                startService(new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass()));
                            }
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updateAdapter = false;
                        // Rewind to the start. For the current track in the service, playback
                        // seeks to 0 and the cached progress is reset. For any other track, only
                        // the cache service's stored progress is reset, which needs the cache
                        // service. The adapter is notified only when something changed, so rows
                        // can redraw their progress.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.updateState();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            updateAdapter = true;
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getTrackUri(index), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getTrackUri(index), 0);
                            updateAdapter = true;
                        }
                        if (updateAdapter) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Deletion goes directly to the bound cache service, or through a
                                // DELETE intent to AudioCacheService when it is not bound.
                                cacheService.deleteItem(audioItem.getUri());
                            } else {
                                Intent serviceIntent = new Intent("com.ixronia.HumoodAlKhudher.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.FROM_URI", audioItem.getUri());
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return the superclass result directly, skipping the true
                    // result used for handled groups.
                    return super.onContextItemSelected(item);
            }
            regularHandling = true;
        } else {
            regularHandling = super.onContextItemSelected(item);
        }
        return regularHandling;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // The service gets this playlist before the play intent, so it resolves TRACK_INDEX
            // against the right list. The index is the playlist's current index, or 0 without a
            // playlist. Nothing happens while the service is unbound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.updateState();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixronia.HumoodAlKhudher.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixronia.HumoodAlKhudher.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.trackEvent("Audio", "Play", "Audio58860");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it is playing this playlist. Otherwise
                // they only move the local playlist's cursor and redraw the list, so the
                // highlighted row changes without starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(TrackAdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Shuffle toggles between the two orders. Any order other than SEQUENTIAL turns it
                // off.
                PlayOrder order = getPlaylistMode();
                if (order == PlayOrder.SEQUENTIAL) {
                    applyPlaylistMode(PlayOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    applyPlaylistMode(PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a
                // toast for the new state each time.
                RepeatMode repeat = getRepeatMode();
                switch (repeat) {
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
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set first, because every findViewById call below depends on it.
        setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID); /* Disconnect id from the control view in the stub */
            // If inflation yields no view, the stub is hidden. Otherwise the title text gets a
            // light grey colour; the catch covers the IllegalArgumentException that parseColor
            // throws for a malformed colour string.
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView view = (TextView) inflated.findViewById(R.id.track_title);
                if (view != null) {
                    try {
                        view.setTextColor(android.graphics.Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Just skip it
                    }
                }
            }
        }

        // Play and pause are cached in fields, because updatePlayButtons toggles their visibility
        // later. The other buttons only need a listener.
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
        View shButton = findViewById(R.id.indicator_shuffle_box);
        if (shButton != null) {
            shButton.setOnClickListener(this);
        }

        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }

        Analytics.initialize(this);

        // -1 means the navigation index has not been resolved yet.
        if (navigationIndex == -1) {
            navigationIndex = ActivityHelper.getSelectedIndex(this);
        }
        // The action bar is set up before navigation is initialised with the resolved
        // navigationIndex.
        ActionBar supBar = getSupportActionBar();
        if (supBar != null) {
            ActivityHelper.setupActionBar(supBar, false, homeAsUpChecker.shouldUseHomeAsUp(this, "button_grid"));
            ActivityHelper.initNavigation(this, supBar, navigationIndex);
        }
        ListView listView = getListView();
        // Long-pressing a row now calls onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageHelper.loadImage(backgroundImage, getResources(), R.drawable.audio58860_background_image);
        }

        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            // Half-transparent dark grey
            frostingView.setBackgroundColor(0x7f333333);
        }

        boolean refresh = false;
        // On recreation, refresh becomes true when an info fetch was in progress (it will rerun)
        // or the info dialog was showing. That flag later shortens the playlist's maximum age to
        // 0.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            gettingItem = bundle.getParcelable("GettingTrackInfo");
            if (gettingItem != null) {
                /* Will rerun */
                refresh = true;
            } else {
                refresh = showingTrackInfo;
            }
            infoTitle = bundle.getString("TrackInfoTitle");
            infoAlbum = bundle.getString("TrackInfoAlbum");
            infoArtist = bundle.getString("TrackInfoArtist");
            infoYear = bundle.getString("TrackInfoYear");
            infoShoutcast = bundle.getString("TrackInfoShoutcast");
            infoDescription = bundle.getString("TrackInfoDescription");
            infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Spinner, refresh-item and expandability flags come back from the bundle, so a
            // rotation during an expand keeps the spinner.
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");

            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        listNeedsReload = false;

        // If the playlist manager is not already loading, an expandable playlist is loaded in the
        // background and a plain one is built at once from the resource arrays. If it is loading,
        // only the flags are set and the broadcast receivers pick up the result.
        if (!Audio58860_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio58860_track_types,
                            R.array.Audio58860_track_files);
            if (playlistExpandable) {
                /* Then just load the json in the background */
                needRefresh = true;
                // Accept a saved playlist at most one day old
                long maxAge = (!showingTrackInfo && !refresh) ? 86400000L : 0L;
                // maxAge becomes 0 instead of one day whenever track info is being restored or
                // shown.
                loadPlaylist(maxAge);
            } else {
                /* Create the playlist from the string arrays */
                playlist = new PlaylistExpander(this)
                        .setPath("Audio58860/playlist_452696_409637_58860")
                        .setTracks(this,
                                R.array.Audio58860_track_files,
                                R.array.Audio58860_track_titles,
                                R.array.Audio58860_track_descriptions,
                                R.array.Audio58860_track_types)
                        .setExpandPolicy(PlaylistExpandPolicy.AUTOMATIC)
                        .setPlayOrder(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwnerClass(getClass().getName())
                        .build();
                // The playlist here is built synchronously from the four resource arrays, with the
                // saved shuffle and repeat modes and this class's name as owner, so the adapter
                // can be installed at once.
                refreshList(listView);
            }
        } else {
            // With a saved bundle, the flags restored above are kept. On a fresh start,
            // expandability is computed, and only an expandable playlist needs the refresh item.
            if (bundle == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio58860_track_types,
                                R.array.Audio58860_track_files);
                needRefresh = playlistExpandable;
            }
            // An expand already in progress shows the refresh spinner, or records it as pending
            // until the menu exists.
            if (Audio58860_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys now adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onActivityCreated(this);
        ActivityHelper2.initialize(this);

        // The display's rotation is recorded in displayRotation when the window manager provides a
        // display.
        WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = mgr.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        /* Create a context menu for the item selected */
        super.onCreateContextMenu(menu, view, menuInfo);
        // The cast relies on the menu coming from the registered list view, whose context menu
        // info is an AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int pos = info.position + listOffset;
        boolean validPlaylist = false;
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(pos)) {
                validPlaylist = true;
                item = playlist.getItem(pos);
            }
        }
        // Entries are added only for a valid playlist index. The track-info entry also needs a
        // non-null item, and a null item just gets a generic header. Each entry stores the raw row
        // position as its id, which onContextItemSelected turns back into an index.
        if (validPlaylist) {
            if (item != null) {
                String name = item.getTitle();
                menu.setHeaderTitle(name);

                /* Show track info */
                menu.add(6, info.position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio, as reported by hasPhoneService.
            if (ringtoneEnabled && hasPhoneService()) {
                /* Set as ringtone */
                menu.add(1, info.position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                /* Set as notification sound */
                menu.add(2, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                /* Set as alarm sound */
                menu.add(3, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                /* Add a share item to the context menu */
                menu.add(4, info.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog ids: 0 comes from DialogHelper, 2 is the track-info dialog, and 3 is the
        // indeterminate "getting track info" spinner. The platform creates each dialog once and
        // then reuses it, so the content is filled in onPrepareDialog rather than here.
        switch (id) {
            case 0:
                dialog = DialogHelper.createDialog(this);
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in infoView, so onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new ClearFlagClickListener(this))
                        .setOnCancelListener(new ShowDialogCancelListener(this))
                        .create();
                break;

            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new CancelTrackInfoListener(this));
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        /* Inflate the menu; this adds items to the action bar if it is present */
        MenuInflater inflater = getSupportMenuInflater();
        // The share provider receives an intent built now, so it reflects the current track as of
        // menu creation. The share history is kept in "share_history.xml".
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider sap = (ShareActionProvider) item.getActionProvider();
                if (sap != null) {
                    sap.setShareHistoryFileName("share_history.xml");
                    Intent sendIntent = createShareIntent();
                    sap.setShareIntent(sendIntent);
                }
            }
        } else {
            /* No share feature in this app */
            menu.removeItem(R.id.share);
        }

        ActivityHelper.addCommonMenuItems(inflater, menu);

        // The refresh item stays only while needRefresh is set. A spinner requested earlier, while
        // refreshItem was still null, is shown now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // After super, the blink timer is stopped, a running info task is cancelled and the
        // service reference is dropped. The background image's drawables are released, so the
        // activity no longer references them.
        ActivityTracker.onActivityDestroyed(this);
        super.onDestroy();
        blinkTimer.stop();
        AudioService service = audioService;
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingItem = null;
        this.audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View clickedView, int position, long id) {
        // thePos is the playlist index of the tapped row; negative results are ignored.
        int thePos = position + listOffset;
        if (thePos >= 0) {
            /* Click to start playing the selected item */
            playTrack(thePos);
            Analytics.trackEvent("Audio", "Play", "Audio58860");
        }
        super.onListItemClick(listView, clickedView, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuHandled = false;
        /* Handle item selection */
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                menuHandled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio58860");
                Analytics.trackEvent("Audio", "Refresh", null);
                menuHandled = true;
                break;
            case R.id.share:
                Intent sendIntent = createShareIntent();
                startActivity(sendIntent);
                menuHandled = true;
                break;

            case R.id.shuffle_mode_on:
                // The shuffle entries leave menuHandled false on purpose, so after the mode is
                // applied the item still goes to ActivityHelper.handleMenuItem and then to super.
                menuHandled = false;
                applyPlaylistMode(PlayOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                menuHandled = false;
                applyPlaylistMode(PlayOrder.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat entries are handled only with a playlist. Without one, they fall
                // through to the helper and the superclass.
                if (playlist != null) {
                    menuHandled = true;
                    applyRepeatMode(RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    menuHandled = true;
                    applyRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    menuHandled = true;
                    applyRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService service = audioService;
                    // Selects the current track only while the service is playing this playlist
                    // and the current index is valid; the list position is the index minus
                    // listOffset. Every other case shows the no-current-track toast.
                    if (service != null && isPlayingPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                        getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                        menuHandled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                menuHandled = true;
                break;

            default:
                menuHandled = false;
                break;
        }

        if (!menuHandled) {
            menuHandled = ActivityHelper.handleMenuItem(this, item);
            if (!menuHandled) {
                menuHandled = super.onOptionsItemSelected(item);
            }
        }
        return menuHandled;
    }

    @Override
    protected void onPause() {
        // The scroll position is saved to preferences so refreshList can restore it later, and the
        // retain flag set by onRetainNonConfigurationInstance is reset.
        ActivityTracker.onActivityPaused(this);
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Dialog 2 is refreshed on every showing, because the platform reuses the dialog instance
        // between calls.
        if (dialogId == 2) {
            if (showingTrackInfo) {
                if (infoView != null) {
                    TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing or empty title shows the track_has_no_title string, whereas
                        // the other rows are hidden when empty.
                        if (infoTitle != null && infoTitle.length() > 0) {
                            titleText.setText(infoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHead = infoView.findViewById(R.id.artist_heading);
                    View artLine = infoView.findViewById(R.id.artist_line);
                    TextView artText = (TextView) infoView.findViewById(R.id.artist_text);
                    // Each optional row is a heading, a divider line and a text view that become
                    // visible or gone together. The same pattern repeats for album, year,
                    // shoutcast and description.
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.VISIBLE);
                        }
                        if (artLine != null) {
                            artLine.setVisibility(View.VISIBLE);
                        }
                        if (artText != null) {
                            artText.setText(infoArtist);
                            artText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.GONE);
                        }
                        if (artLine != null) {
                            artLine.setVisibility(View.GONE);
                        }
                        if (artText != null) {
                            artText.setVisibility(View.GONE);
                        }
                    }

                    View albumHead = infoView.findViewById(R.id.album_heading);
                    View albLine = infoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.VISIBLE);
                        }
                        if (albLine != null) {
                            albLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(infoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.GONE);
                        }
                        if (albLine != null) {
                            albLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHead = infoView.findViewById(R.id.year_heading);
                    View yearLine = infoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(infoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHead = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(infoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHead = infoView.findViewById(R.id.description_heading);
                    View descriptionLine = infoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                            (TextView) infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHead != null) {
                            descriptionHead.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(infoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted, not applied directly, so it runs after the
                            // newly set description has been laid out.
                            ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new ScrollToPositionTask(this, scrollView));
                            }
                        }
                    } else {
                        if (descriptionHead != null) {
                            descriptionHead.setVisibility(View.GONE);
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
        } else if (dialogId == 3) {
            // Dialog 3 starts the fetch for gettingItem, and the task's callback receives the
            // result. Live streams use RemoteTrackInfoTask on the URI. Bundled assets use
            // MetadataTask on an asset file descriptor. Other items use UrlTrackInfoTask on the
            // URI.
            final AudioItem item = gettingItem;
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    /* Setup a task to retrieve the shoutcast info */
                    gettingItem = item;
                    ShoutcastInfoCallback58860 cb =
                            new ShoutcastInfoCallback58860(this, item);
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(cb);
                    infoTask = task;
                    task.execute(item.getUri());
                } else {
                    gettingItem = item;
                    TrackInfoCallback trackCb =
                            new TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        /* Local file */
                        MetadataTask mdTask = new MetadataTask(trackCb);
                        infoTask = mdTask;
                        try {
                            String filename = item.getUri();
                            String folder = (playlist != null) ? playlist.getFolder() : null;
                            // The asset path is prefixed with the playlist folder when there is
                            // one; for example, folder "audio" and URI "a.mp3" give "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + '/' + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            mdTask.execute(afd);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task and item are cleared
                            // before any work starts, and the error is reported through a task
                            // posted to the handler.
                            e.printStackTrace();
                            infoTask = null;
                            gettingItem = null;
                            /* Report the error condition */
                            if (handler != null) {
                                handler.post(new TrackInfoErrorTask(this, item));
                            }
                        }
                    } else {
                        /* Setup a task to retrieve the track info */
                        UrlTrackInfoTask ufTask = new UrlTrackInfoTask(trackCb);
                        // Remote tracks that are not live streams read their info from the URI in
                        // the background.
                        infoTask = ufTask;
                        ufTask.execute(item.getUri());
                    }
                }
            } else {
                /* Report the error condition */
                if (handler != null) {
                    // Without an item to fetch, a failure toast is posted and an analytics event
                    // records the null item.
                    handler.post(new TrackInfoFailureToast(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info",
                        "Error (AudioItem null)");
            }
        } else if (dialogId == 0) {
            DialogHelper.prepareDialog(dialog);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before the menu shows, the shuffle and repeat submenu entries matching the stored modes
        // are checked, so the menu agrees with the indicator icons.
        MenuItem mode = menu.findItem(R.id.shuffle_mode);
        if (mode != null) {
            SubMenu subMenu = mode.getSubMenu();
            if (subMenu != null) {
                PlayOrder playOrder = getPlaylistMode();
                int id = playOrder == PlayOrder.SEQUENTIAL ?
                         R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem mode2 = menu.findItem(R.id.repeat_mode);
        if (mode2 != null) {
            SubMenu subMenu = mode2.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeat = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // The id starts as repeat-off, so a mode outside the three cases still checks the
                // off entry.
                switch (repeat) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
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

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-driven playlists reload on restart. EXPANDED runs the expansion again, and
        // SAVED reloads the saved file with a one-day limit. Other statuses leave the playlist as
        // it is.
        if (playlistExpandable) {
            ActivityTracker.onActivityRestarted();
            PlaylistStatus status = Audio58860_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Accept a saved playlist at most one day old
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The list view may not be populated yet, so the state is kept until onResume applies it.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            ListView listView = getListView();
            listView.onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityTracker.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Flags that a configuration change is in progress until the next onPause clears it.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here match the ones onCreate reads. The info scroll offset is recorded
        // only while the info dialog is showing, so otherwise the previous value stays in
        // infoScrollY.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (gettingItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (infoView != null) {
                View scrollView = infoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    infoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onActivityStarted(this);
        ActivityHelper.selectNavigationItem(getSupportActionBar(), navigationIndex);
        // The playback source is read again on each start, so preference changes made elsewhere
        // apply when the user returns.
        playerType = PodcastPreferences.getPlaybackSource(this);
        // Binds with the START action and player type 0 unless a binding exists or is pending.
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ixronia.HumoodAlKhudher.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ixronia.HumoodAlKhudher.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The service receiver listens for state, now-playing text, position, track-change and
        // error broadcasts. The ringtone receiver listens for the results of SetRingtoneService,
        // and the playlist receiver listens for the playlist manager's loaded, not-loaded, saved,
        // expanded and error broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixronia.HumoodAlKhudher.broadcast.STATE_CHANGED");
            filter.addAction("com.ixronia.HumoodAlKhudher.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixronia.HumoodAlKhudher.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixronia.HumoodAlKhudher.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixronia.HumoodAlKhudher.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio58860AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixronia.HumoodAlKhudher.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixronia.HumoodAlKhudher.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio58860SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixronia.HumoodAlKhudher.Audio58860.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixronia.HumoodAlKhudher.Audio58860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixronia.HumoodAlKhudher.Audio58860.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixronia.HumoodAlKhudher.Audio58860.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixronia.HumoodAlKhudher.Audio58860.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio58860PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // The seek bar is brought up to date at once, before any position broadcast arrives.
        this.refreshSeekBar();
        Analytics.startTracking(this, "Audio");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written out in the background unless a save is already
        // running.
        if (playlistExpandable) {
            if (!Audio58860_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // The service is unbound even when the bind is still pending, matching the bind in onStart
        // or playTrack, and both flags are reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached title and seek-bar views are dropped, so the next refreshSeekBar looks them
        // up again and reloads the title from the service. The refresh spinner is hidden.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
        ActivityTracker.onActivityStopped(this);
        Analytics.stopTracking(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

    private void setAsRingtone(int index, int type) {
        // Setting a sound requires mounted external storage, a valid playlist index and a non-null
        // item. Live streams are refused, and so is the ringtone type on a device without a phone
        // radio.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The work goes to SetRingtoneService, which receives the item, the
                        // playlist folder and the RingtoneManager type. Its result comes back
                        // through the RINGTONE_SET or ERROR broadcasts registered in onStart.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixronia.HumoodAlKhudher.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixronia.HumoodAlKhudher.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        intent.putExtra("com.ixronia.HumoodAlKhudher.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager to read "Audio58860_playlist.json" no older than maxAge
        // milliseconds; for example, 86400000 is 24 hours. The outcome arrives as a LOADED or
        // NOT_LOADED broadcast.
        Intent intent =
                new Intent("com.ixronia.HumoodAlKhudher.Audio58860.PlaylistManager.action.LOAD", null, this,
                        Audio58860_PlaylistManager.class);
        intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME",
                "Audio58860_playlist.json");
        intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    void refreshList(ListView view) {
        if (view != null) {
            // The first call creates the PlaylistAdapter, and later calls give the existing
            // adapter the current playlist, so the list keeps a single adapter.
            ListAdapter listAdapter = getListAdapter();
            if (listAdapter == null) {
                listAdapter = new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_audio58860);
                setListAdapter(listAdapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) listAdapter;
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restores the row index and pixel offset that saveListState stored, with 0 as the
            // default for both.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int index = 0;
                int top = 0;
                index = settings.getInt("listIndex", 0);
                top = settings.getInt("listTop", 0);
                ListView listView = getListView();
                listView.setSelectionFromTop(index, top);
            }
            // When a reload was requested and the service exists, track 0 starts only if the
            // service is idle, or stopped while holding another playlist. The flag is cleared once
            // checked. Without a playlist or a service, it stays set for a later call.
            if (listNeedsReload) {
                if (playlist != null && audioService != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isIdle() ||
                            (audioService.isStopped() && !playingPlaylist)) {
                        /* Play the first track */
                        playTrack(0);
                    }
                    listNeedsReload = false;
                }
            }
        }
    }

    /* Hands the new playlist to the service, keeping its current track and state where possible */
    void updateServicePlaylist(Playlist newPlaylist) {
        // If the service holds no playlist, the new one is simply installed. If it holds a
        // different playlist, the method returns without changing the service. If it holds another
        // copy of the same playlist, the current track is carried over and the player state is
        // copied before the new playlist is installed.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                if (!current.isIdentical(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The current track is found by position when the service's current item still
                    // sits at the old index. Otherwise it is searched for by item and then by URI.
                    // For example, an item moving from index 5 to 7 makes 7 current. If nothing
                    // matches, -1 fails isValidIndex and the index is left unchanged.
                    if (index == -1 || !AudioItem.isSameItem(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.updateState();
        }
    }

    boolean isCached(String location) {
        // True only with a bound cache service and a non-empty location whose cache file exists on
        // disk.
        return cacheService != null && location != null && location.length() > 0
                && new File(cacheService.getItemPath(location)).exists();
    }

    void updateShuffleIcon(PlayOrder order) {
        // Any order other than SHUFFLE shows the off icon.
        ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (order) {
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

    private void applyPlaylistMode(PlayOrder order,
            final String message) {
        // The order is set on both the local playlist and the service's playlist. When the service
        // holds this very playlist object, it is not shuffled a second time. The mode name goes to
        // preferences, and a toast appears only when a message is given; the menu path passes
        // null.
        Playlist thePlaylist = playlist;
        if (thePlaylist != null) {
            thePlaylist.setPlayOrder(order);
            if (order == PlayOrder.SHUFFLE) {
                thePlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        AudioService service = audioService;
        if (service != null) {
            servicePlaylist = service.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(order);
            if (order == PlayOrder.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    if (servicePlaylist.isIdentical(playlist)) {
                        shuffle = false;
                    }
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(order);
        SharedPreferences settings =
                getSharedPreferences("com.ixronia.HumoodAlKhudher.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    void updateRepeatIcon(RepeatMode mode) {
        // Any mode outside the three known ones shows the off icon.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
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

    private void applyRepeatMode(RepeatMode mode,
            final String message) {
        // The mode goes to the service and the local playlist, when present, and is persisted as
        // "REPEAT_MODE" for getRepeatMode to read.
        AudioService service = audioService;
        if (service != null) {
            service.setRepeatMode(mode);
        }
        Playlist thePlaylist = playlist;
        if (thePlaylist != null) {
            thePlaylist.setRepeatMode(mode);
        }
        updateRepeatIcon(mode);
        SharedPreferences settings =
                getSharedPreferences("com.ixronia.HumoodAlKhudher.AudioActivity", MODE_PRIVATE);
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

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A null or empty message does nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    void updatePlayButtons(boolean playing) {
        // The pause button shows only while playing and the service is playing this playlist;
        // otherwise play shows, so play and pause are never visible together.
        boolean now = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (now) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (now) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    void playTrack(int index) {
        if (playlist != null) {
            // The playlist's current index is set first, and then the track is read from the
            // adapter at the same index. Nothing is sent when that entry is null or the service is
            // unbound.
            playlist.setCurrentIndex(index);
        }
        AudioItem track = (AudioItem) getListAdapter().getItem(index);
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.updateState();
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixronia.HumoodAlKhudher.extra.TRACK_INDEX", index);

            startService(intent);
            // Clearing titleView makes refreshSeekBar reload the title from the service.
            titleView = null;
            // If the service is not bound yet, the same play intent is also used to bind;
            // otherwise the seek bar is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private String getTypeLabel(int type) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        String result = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /* Stops the blinking of the current time and leaves it shown */
    void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    final void setTrackTitle(final String title) {
        // The text is stored before the view is looked up, so it is saved even when the title view
        // is not yet present.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    final void expandPlaylist() {
        // An empty playlist is built and handed to the manager through a static setter. The EXPAND
        // intent then carries the resource-array ids, the file name and a save-after-expanding
        // flag. The result arrives as the EXPANDED broadcast, and the spinner shows until then.
        Intent intent =
                new Intent("com.ixronia.HumoodAlKhudher.Audio58860.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio58860_PlaylistManager.class);
        Playlist thePlaylist = new PlaylistExpander(this)
                .setPath("Audio58860/playlist_452696_409637_58860")
                .setExpandPolicy(PlaylistExpandPolicy.AUTOMATIC)
                .setPlayOrder(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwnerClass(getClass().getName())
                .build();
        if (thePlaylist != null) {
            Audio58860_PlaylistManager.setCurrentPlaylist(thePlaylist);
            intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME",
                    "Audio58860_playlist.json");
            intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio58860_track_files);
            intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio58860_track_titles);
            intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio58860_track_descriptions);
            intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio58860_track_types);
            startService(intent);
            showRefreshProgress();
        } else {
            // If the builder returns null, a toast appears and the list is redrawn with the
            // current playlist.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    final RepeatMode getRepeatMode() {
        RepeatMode result = null;
        // The stored name defaults to OFF. The fallbacks to the playlist, then the service, then
        // OFF are used only when the preferences object is null. A stored name that matches no
        // constant makes valueOf throw IllegalArgumentException.
        SharedPreferences settings =
                getSharedPreferences("com.ixronia.HumoodAlKhudher.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String modeName =
                    settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            result = RepeatMode.valueOf(modeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.getRepeatMode();
            } else {
                AudioService service = audioService;
                if (service != null) {
                    result = service.getRepeatMode();
                } else {
                    result = RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    final PlayOrder getPlaylistMode() {
        PlayOrder result = null;
        // Same lookup as getRepeatMode, keyed on "PLAYLIST_MODE" with SEQUENTIAL as the default.
        SharedPreferences settings =
                getSharedPreferences("com.ixronia.HumoodAlKhudher.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String modeName =
                    settings.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name());
            result = PlayOrder.valueOf(modeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.getPlayOrder();
            } else {
                AudioService service = audioService;
                if (service != null) {
                    result = service.getPlayOrder();
                } else {
                    result = PlayOrder.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    private void saveListState() {
        // Stores the first visible row and the pixel offset of its top edge; for example, a top of
        // -20 means that row is scrolled 20 pixels above the list. With no child views, the offset
        // is 0. The player state and current index are stored too when there is a playlist.
        int index = getListView().getFirstVisiblePosition();
        int top = 0;
        View v = getListView().getChildAt(0);
        top = (v == null) ? 0 : v.getTop();
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    final boolean isPlayingPlaylist() {
        boolean result = false;
        // False when either the service or the playlist is missing.
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    private boolean hasPhoneService() {
        // Assumes a phone when the telephony service is unavailable. Only PHONE_TYPE_NONE counts
        // as no phone.
        boolean result = true;
        android.telephony.TelephonyManager telManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telManager != null) {
            int phoneType = telManager.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private Intent createShareIntent() {
        Intent result = null;
        String playingText = "";
        // When the service has a track, the share text is "listening to" plus its now-playing
        // text, unless that text equals the no_track string, with the URI appended for remote
        // items. Otherwise the text is built from the local playlist's current item. If the result
        // is still empty, the app title is used.
        if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 &&
                    !title.equals(getString(R.string.no_track))) {
                playingText = getString(R.string.listening_to, title);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isRemote()) {
                if (playingText.length() > 0) {
                    playingText += ' ';
                }
                playingText += item.getUri();
            }
        } else {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem item = playlist.getCurrentItem();
                playingText = getNowPlayingText(item);
            }
        }
        if (playingText.length() == 0) {
            String title = ActivityHelper.getAppTitle(this, navigationIndex);
            playingText = getString(R.string.listening_to, title);
        }
        result = new Intent(android.content.Intent.ACTION_SEND);
        result.setType("text/plain");
        result.putExtra(android.content.Intent.EXTRA_TEXT, playingText);
        return result;
    }

    /**
     * Builds "Title (artist, year, album)", leaving out empty parts, and adds the location when
     * the item shows it. For example, title "Song", artist "A" and album "B" give "Song (A, B)".
     * Without a title, only the location is used. The result is always wrapped in the listening_to
     * string.
     */
    private String getNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            result = item.getTitle();
            if (result != null && result.length() > 0) {
                String artists = item.getArtist();
                String year = item.getYear();
                String albums = item.getAlbum();
                boolean hasArtists = (artists != null && artists.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                boolean hasAlbums = (albums != null && albums.length() > 0);
                if (hasArtists || hasYear || hasAlbums) {
                    result += " (";
                    if (hasArtists) {
                        result += artists;
                        if (hasYear) {
                            result += ", " + year;
                        }

                        if (hasAlbums) {
                            result += ", " + albums;
                        }
                    } else if (hasYear) {
                        result += year;
                        if (hasAlbums) {
                            result += ", " + albums;
                        }
                    } else if (hasAlbums) {
                        result += albums;
                    }
                    result += ')';
                }
                // With a year but no artist or album, the text reads like "Song (1999)". Remote
                // items then get a space and their URI.
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += ' ';
                    }
                    result += item.getUri();
                }
            } else {
                result = item.getUri();
                if (result == null || result.length() <= 0) {
                    result = "";
                } else {
                    result = item.getUri();
                }
            }
        }

        // The result is wrapped even when empty, so callers receive the listening_to string with
        // an empty argument.
        result = getString(R.string.listening_to, result);
        return result;
    }

    private void showRefreshProgress() {
        // Without the menu item, the request is remembered in progressPending until
        // onCreateOptionsMenu can act on it.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        // Also clears any pending request, so a later menu creation does not show the spinner
        // again.
        progressPending = false;
    }

    final void refreshSeekBar() {
        // The seek bar is looked up again on every call, because onStop nulls the field. It is
        // enabled only while the service is playing this playlist. Its maximum is the track
        // duration, in the same unit as the position.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when titleView was cleared, which
                    // playTrack and onStop do.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position or duration of -1 is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // While playing, the progress updater is posted after one second, and the
                        // tick then repeats.
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each refresh; its handling of user seeks is
                // defined in SeekBarListener58860.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener58860(this));
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    final void savePlaylist() {
        // The playlist goes to the manager through a static setter before the SAVE intent, so the
        // service finds it when the intent is handled.
        Intent intent = new Intent("com.ixronia.HumoodAlKhudher.Audio58860.PlaylistManager.action.SAVE", null,
                this, Audio58860_PlaylistManager.class);
        intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME",
                "Audio58860_playlist.json");
        Audio58860_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    static boolean getAutoResume() { return autoResume; }

    static void refreshPlaybackUi() { }

    /**
     * Drops the cache service reference, so isCached and the context-menu actions fall back to
     * their unbound paths.
     */
    static void clearCacheState(Audio58860 audio) { audio.cacheService = null; }

    void restoreListPosition() { refreshList(getListView()); }

    void restoreTrackInfoState() { }

    void finishServiceConnect() { }

    /**
     * Clears the info task and its item; it does not cancel the task.
     */
    void releaseInfoTask() {
        infoTask = null;
        gettingItem = null;
    }

    void restoreInfoScrollPosition() { infoScrollY = 0; }

    void logTrackInfo() { Log.d("Audio58860", "Track info: " + infoTitle); }

    /**
     * Used by bindService in onStart and playTrack, and by unbindService in onStop.
     */
    private ServiceConnection serviceConnection = new AudioServiceConnection58860(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection58860(this);

    /**
     * blinkTimer blinks the current time while paused. seekUpdater is posted by
     * refreshSeekBar while playing.
     */
    UpdateTimer blinkTimer = new UpdateTimer(new BlinkTask(this));
    Runnable seekUpdater = new PlaybackProgressTask(this);
    /**
     * The display rotation at creation, or -1 when no display was available.
     */
    private int displayRotation = -1;

}
