/*
 * A list screen that builds a fixed playlist from four parallel resource arrays in onCreate and
 * plays it through a bound AudioService. Between onStart and onStop it binds the service and
 * registers a receiver for its broadcasts; everything that drives the seek bar or the service's
 * transport is gated by isSeekable, which holds only while the service's playlist matches this
 * one. Shuffle and repeat modes live in private shared preferences and are applied to this
 * playlist and to the service. Track info is fetched by a task chosen by item type behind progress
 * dialog 3 and shown in dialog 2, with its fields kept across recreation in the saved state.
 */
package com.ixronia.HumoodAlKhudher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * List activity that plays a fixed playlist, built from the Audio58856 resource arrays, through
 * AudioService, with the music controls, track info, ringtone and share items.
 */
public class Audio58856 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Prefix of every extra sent to or read from the audio service; for example, EXTRA +
     * "TRACK_INDEX".
     */
    private static final String EXTRA = "com.ixronia.HumoodAlKhudher.extra.";
    /**
     * Preferences file holding REPEAT_MODE and PLAYLIST_MODE, read by getRepeatMode and
     * getPlaylistMode.
     */
    private static final String PREFS_NAME = "com.ixronia.HumoodAlKhudher.AudioActivity";
    private static HomeAsUpChecker homeAsUpChecker = new HomeAsUpChecker();

    /* The value handed to audioService.setAutoResume on connect */
    private static boolean autoResume = true;
    /**
     * -1 until onCreate resolves this screen's position in the navigation arrays; it stays -1 if
     * the class is not listed, and the title falls back to the app name.
     */
    int navigationIndex = -1;

    /**
     * Null while no service is connected; every transport and seek path checks it first.
     */
    AudioService audioService;
    /**
     * Cleared in onStop after unbinding.
     */
    boolean serviceBound;
    AudioCacheService cacheService;
    boolean cacheServiceBound;
    /**
     * Only onCreate assigns it in this class, so isSeekable always compares the service's playlist
     * with this one instance.
     */
    Playlist playlist;
    /* Never set: the connection's playing-row hooks stay idle, as on the other screens */
    boolean addControlsOnConnect;

    SeekBar seekBar;
    /**
     * The current-time label; setTextOnSeekBar casts it to TextView, and stopBlinking makes it
     * visible.
     */
    View blinkView;
    boolean blinkState;
    private TextView titleView;
    private TextView totalTimeView;

    /* The track whose info is fetched; saved so a fetch cut off by recreation runs again */
    AudioItem gettingItem;
    /**
     * The running info fetch; onDestroy cancels it.
     */
    InfoLoadTask infoTask;
    /**
     * Restored in onCreate, saved on recreation, and checked by onPrepareDialog before it fills
     * dialog 2.
     */
    boolean showingInfoDialog;
    private View infoView;
    /**
     * Scroll offset of dialog 2, reapplied after layout by ScrollRunnable58856 and reset to 0 by
     * repopulateDialog.
     */
    int infoScrollY;
    /**
     * The last fetched info fields, saved and restored so a recreated dialog 2 can show them again
     * without a new fetch.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoStreamStats;
    String infoSubtitle;

    /**
     * Cancelled and cleared in onStop when set.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Used to post the toast runnables from onPrepareDialog, so they run after that callback
     * returns.
     */
    private final Handler handler = new Handler();
    /**
     * Each is created once per activity; onStop must unbind the same object that onStart bound.
     */
    private final ServiceConnection serviceConnection = new AudioServiceConnection58856(this);
    private final ServiceConnection cacheConnection = new AudioCacheConnection58856(this);
    /* progressUpdater follows playback on the seek bar; blinkTimer blinks the time while paused */
    final Runnable progressUpdater = new ProgressRunnable58856(this);
    private final UpdateTimer blinkTimer = new UpdateTimer(new BlinkRunnable58856(this));

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.audio_list);
        // The controls come from a stub and exist only after inflate, so every findViewById below
        // depends on this order.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        stub.inflate();
        // One listener serves all six controls; onClick tells them apart by view id.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next,
                R.id.indicator_shuffle_box, R.id.indicator_repeat_box}) {
            findViewById(id).setOnClickListener(this);
        }
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        blinkView = findViewById(R.id.time_current);
        titleView = (TextView) findViewById(R.id.track_title);
        totalTimeView = (TextView) findViewById(R.id.time_total);

        Analytics.initialize(this);
        if (navigationIndex == -1) {
            navigationIndex = ActivityHelper.getSelectedIndex(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // "button_grid" is passed to homeAsUpChecker, which decides whether Home shows as Up.
            ActivityHelper.setupActionBar(actionBar, false, homeAsUpChecker.shouldUseHomeAsUp(this, "button_grid"));
            ActivityHelper.initNavigation(this, actionBar, navigationIndex);
        }
        registerForContextMenu(getListView());
        ImageHelper.loadImage((ImageView) findViewById(R.id.background_image), getResources(),
                R.drawable.audio58856_background_image);
        // Half-transparent dark grey
        findViewById(R.id.background_frosting).setBackgroundColor(0x7f333333);

        // A null bundle means a fresh start, so all info fields stay null, showingInfoDialog stays
        // false and the scroll stays 0.
        if (bundle != null) {
            showingInfoDialog = bundle.getBoolean("ShowingTrackInfo");
            gettingItem = bundle.getParcelable("GettingTrackInfo");
            infoTitle = bundle.getString("TrackInfoTitle");
            infoArtist = bundle.getString("TrackInfoArtist");
            infoAlbum = bundle.getString("TrackInfoAlbum");
            infoGenre = bundle.getString("TrackInfoGenre");
            infoStreamStats = bundle.getString("TrackInfoStreamStats");
            infoSubtitle = bundle.getString("TrackInfoSubtitle");
            infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
        }
        /* The list is fixed: built from the string arrays at once */
        playlist = new PlaylistExpander(this)
                .setPath("Audio58856/playlist_452696_409637_58856")
                .setTracks(this,
                        R.array.Audio58856_track_files,
                        R.array.Audio58856_track_titles,
                        R.array.Audio58856_track_descriptions,
                        R.array.Audio58856_track_types)
                .setExpandPolicy(PlaylistExpandPolicy.AUTOMATIC)
                .setPlayOrder(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwnerClass(getClass().getName())
                .build();
        // The adapter reads the same playlist instance that the controls move, so redrawing it
        // shows the current cursor.
        setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio58856));
        // The icons come from preferences, the same values the builder gave the playlist.
        updateIndicators();

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onActivityCreated(this);
        ActivityHelper2.initialize(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onActivityStarted(this);
        // Reselects this screen's navigation entry each time it becomes visible.
        ActivityHelper.selectNavigationItem(getSupportActionBar(), navigationIndex);
        // START with PLAYER_TYPE 0 is the bind intent; BIND_AUTO_CREATE creates the service if it
        // is not running.
        Intent intent = new Intent("com.ixronia.HumoodAlKhudher.audio.action.START", null, this, AudioService.class);
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter();
        // TRACK_CHANGED is not subscribed; the receiver's last branch treats any other action that
        // carries ERROR_MESSAGE as an error.
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction("com.ixronia.HumoodAlKhudher.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioServiceReceiver = new AudioServiceReceiver();
        registerReceiver(audioServiceReceiver, filter);
        // Runs before the binding completes; with no service connected, isSeekable is false and
        // the bar is only disabled.
        onServiceBound();
        Analytics.startTracking(this, "Audio");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelled with interruption allowed, then cleared so the next stop does not cancel it
        // again.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Undoes onStart's binding and receiver; both are set up again on the next start.
        unbindService(serviceConnection);
        serviceBound = false;
        unregisterReceiver(audioServiceReceiver);
        // Progress ticks are posted on the seek bar, so they are removed from it.
        seekBar.removeCallbacks(progressUpdater);
        // Leaves the time visible rather than halfway through a blink when the screen returns.
        stopBlinking();
        ActivityTracker.onActivityStopped(this);
        Analytics.stopTracking(this);
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.onActivityDestroyed(this);
        super.onDestroy();
        blinkTimer.stop();
        // Cancelled so its callback does not reach a destroyed activity
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending fetch is saved; when none is pending the key is left out and reads back
        // as null.
        if (gettingItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingInfoDialog);
        // The scroll is captured only while dialog 2 is shown and its view exists; otherwise the
        // last stored value is kept.
        if (showingInfoDialog && infoView != null) {
            infoScrollY = infoView.getScrollY();
        }
        outState.putInt("TrackInfoScrollY", infoScrollY);
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoGenre", infoGenre);
        outState.putString("TrackInfoStreamStats", infoStreamStats);
        outState.putString("TrackInfoSubtitle", infoSubtitle);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Shuffle toggles between SEQUENTIAL and SHUFFLE only; any mode other than SEQUENTIAL
        // turns it off.
        if (id == R.id.indicator_shuffle_box) {
            if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                applyPlaylistMode(PlayOrder.SHUFFLE, R.string.audio_shuffle_is_on);
            } else {
                applyPlaylistMode(PlayOrder.SEQUENTIAL, R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat_box) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS
            switch (getRepeatMode()) {
                case OFF:
                    applyRepeatMode(RepeatMode.ONE_TRACK, R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    applyRepeatMode(RepeatMode.ALL_TRACKS, R.string.repeating_all_songs);
                    break;
                // ALL_TRACKS, like any mode not listed, goes back to OFF.
                default:
                    applyRepeatMode(RepeatMode.OFF, R.string.repeat_is_off);
                    break;
            }
        } else if (audioService != null) {
            if (id == R.id.play) {
                // Hands this playlist to the service and plays its current track
                audioService.setPlaylist(playlist);
                audioService.updateState();
                // Plays from this playlist's cursor; for example, after the local cursor moved to
                // row 4, play starts track 4.
                startAction(audioService.getPlayAction(), playlist.getCurrentIndex());
            } else if (id == R.id.pause) {
                // -1 means the action names no particular track.
                startAction(audioService.getPauseAction(), -1);
            } else if (isSeekable()) {
                // While the service holds this playlist, prev and next go through it, so playback
                // and the list move together.
                startAction(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction(), -1);
            } else {
                // Not the service's playlist: only the local cursor moves
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.next(TrackAdvanceReason.MANUAL);
                }
                ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * Every transport command is a started-service intent carrying TRACK_INDEX.
     */
    private void startAction(String action, int index) {
        Intent intent = new Intent(action, null, this, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        startService(intent);
    }

    @Override
    protected void onListItemClick(ListView listView, View clickedView, int position, long id) {
        playTrack(position);
        Analytics.trackEvent("Audio", "Play", "Audio58856");
        super.onListItemClick(listView, clickedView, position, id);
    }

    /**
     * Taps are ignored while no service is connected or when the position is outside the playlist.
     */
    void playTrack(int index) {
        if (audioService != null && playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            audioService.setPlaylist(playlist);
            audioService.updateState();
            // Auto-resume is turned off for a play the user asked for.
            audioService.setAutoResume(false);
            startAction(audioService.getPlayAction(), index);
            // The service now holds this playlist, so the bar becomes seekable and is refreshed at
            // once.
            onServiceBound();
        }
    }

    /**
     * Context menu items carry the list position as their id and the action as their group:
     * 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        // A position outside the playlist adds no items, so no menu is built.
        if (playlist.isValidIndex(position)) {
            menu.setHeaderTitle(playlist.getItem(position).getTitle());
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            // The ringtone item appears only when a phone is present; setAsRingtone checks again.
            if (hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id is the list position stored by onCreateContextMenu, so it indexes this
        // playlist directly.
        AudioItem track = playlist.getItem(item.getItemId());
        switch (item.getGroupId()) {
            case 1:
                setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                return true;
            case 2:
                setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                return true;
            case 3:
                setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                return true;
            case 4:
                startActivity(createShareIntent(track));
                return true;
            case 6:
                // onPrepareDialog(3) starts the fetch for gettingItem
                gettingItem = track;
                showDialog(3);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Dialog 0 is the About dialog, 2 the track info, 3 the progress while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                return DialogHelper.createDialog(this);
            case 2:
                // Kept in a field because onPrepareDialog and onSaveInstanceState read it; the
                // layout's year row is relabelled as genre and carries infoGenre.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                ((TextView) infoView.findViewById(R.id.year_heading)).setText(R.string.genre);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new InfoDialogClickListener(this))
                        .setOnCancelListener(new InfoDialogCancelListener(this))
                        .create();
            case 3:
                // Indeterminate, since the fetch reports no progress; cancelling it goes to
                // LoadCancelListener.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new LoadCancelListener(this));
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 0) {
            DialogHelper.prepareDialog(dialog);
        } else if (dialogId == 2 && showingInfoDialog) {
            ((TextView) infoView.findViewById(R.id.title_text)).setText(
                    infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
            // Rows are filled only once a fetch has set showingInfoDialog; before that the dialog
            // keeps what it last showed, and an empty title shows track_has_no_title.
            showInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
            showInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
            showInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, infoGenre);
            showInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoStreamStats);
            showInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, infoSubtitle);
            // Posted so the scroll applies after the new content is laid out
            infoView.post(new ScrollRunnable58856(this, (ScrollView) infoView));
        } else if (dialogId == 3) {
            // With no item there is nothing to fetch, so a toast runnable is posted instead of
            // starting a task.
            AudioItem item = gettingItem;
            if (item == null) {
                handler.post(new TrackInfoToastRunnable(this));
            } else if (item.getType().isLiveStream()) {
                // The station's status page
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(new StreamInfoCallback58857(this, item));
                infoTask = task;
                task.execute(item.getUri());
            } else if (item.isAsset()) {
                // Assets are read through a file descriptor from the app's assets, so no network
                // or cache is involved.
                MetadataTask task = new MetadataTask(new TrackInfoCallback58856(this, item));
                infoTask = task;
                try {
                    // The path is the playlist folder plus the item's URI, so folder "a" and URI
                    // "b.mp3" give "a/b.mp3"; if openFd fails, an error runnable is posted and the
                    // task never runs.
                    task.execute(getAssets().openFd((playlist != null ? playlist.getFolder() + '/' : "") + item.getUri()));
                } catch (IOException e) {
                    handler.post(new TrackInfoErrorRunnable(this, item));
                }
            } else {
                // Any item that is neither a live stream nor an asset is fetched from its URI.
                UrlTrackInfoTask task = new UrlTrackInfoTask(new TrackInfoCallback58856(this, item));
                infoTask = task;
                task.execute(item.getUri());
            }
        }
    }

    /* Shows a field with its heading and line, or hides all three when it is empty */
    private void showInfoField(int headingId, int lineId, int textId, String value) {
        // A null or empty value hides the heading, the line and the text; "Rock" shows all three.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        infoView.findViewById(headingId).setVisibility(visibility);
        infoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) infoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share intent is built once, from whichever track is current when the menu is
        // created.
        ShareActionProvider provider = (ShareActionProvider) menu.findItem(R.id.share).getActionProvider();
        provider.setShareHistoryFileName("share_history.xml");
        provider.setShareIntent(createShareIntent(null));
        // The common items are added after the screen's own menu.
        ActivityHelper.addCommonMenuItems(inflater, menu);
        // The list is fixed, so there is nothing to refresh
        menu.removeItem(R.id.refresh);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item that matches the stored modes each time the menu opens.
        menu.findItem(getPlaylistMode() == PlayOrder.SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off)
                .setChecked(true);
        RepeatMode repeat = getRepeatMode();
        menu.findItem(repeat == RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                : repeat == RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.stop) {
            if (audioService != null) {
                startAction(audioService.getStopAction(), -1);
            }
        } else if (id == R.id.share) {
            startActivity(createShareIntent(null));
        } else if (id == R.id.shuffle_mode_on || id == R.id.shuffle_mode_off) {
            // Menu choices pass 0 as the message, so they show no toast.
            applyPlaylistMode(id == R.id.shuffle_mode_on ? PlayOrder.SHUFFLE : PlayOrder.SEQUENTIAL, 0);
        } else if (id == R.id.repeat_mode_off || id == R.id.repeat_mode_single || id == R.id.repeat_mode_all) {
            applyRepeatMode(id == R.id.repeat_mode_single ? RepeatMode.ONE_TRACK
                    : id == R.id.repeat_mode_all ? RepeatMode.ALL_TRACKS : RepeatMode.OFF, 0);
        } else if (id == R.id.goto_current_track) {
            // Jumping needs the service on this playlist and a valid cursor; otherwise a toast
            // explains there is no current track.
            if (isSeekable() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                getListView().setSelection(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
        } else {
            // Home and About go through ActivityHelper; anything else goes to the superclass.
            return ActivityHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Needs mounted external storage; a live stream is refused, and a ringtone needs a phone.
     * SetRingtoneService does the work and reports it itself.
     */
    private void setAsRingtone(AudioItem item, int type) {
        // The label names the sound type in every refusal message.
        String label = getString(type == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, label), Toast.LENGTH_LONG).show();
        } else if (item.getType().isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, label), Toast.LENGTH_LONG).show();
        } else if (type == RingtoneManager.TYPE_RINGTONE && !hasPhoneService()) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.ixronia.HumoodAlKhudher.SetRingtoneService.AUDIO_ITEM", item);
            // The playlist folder travels with the item, the same folder used to open assets for
            // track info.
            intent.putExtra("com.ixronia.HumoodAlKhudher.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
            intent.putExtra("com.ixronia.HumoodAlKhudher.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE is refused.
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "Listening to" the item: its title (or location), with the location added for a remote
     * one. Without an item: the track the service holds, else this list's current one, else the
     * screen's title.
     */
    private Intent createShareIntent(AudioItem item) {
        if (item == null && audioService != null && audioService.hasTrack()) {
            item = audioService.getCurrentItem();
        }
        if (item == null) {
            item = playlist.getCurrentItem();
        }
        // Example: an item titled T with remote location U gives "T U"; an untitled item gives
        // only its location.
        String text = ActivityHelper.getAppTitle(this, navigationIndex);
        if (item != null) {
            text = item.getTitle();
            if (text == null || text.length() == 0) {
                text = item.getUri();
            } else if (item.isRemote()) {
                text += ' ' + item.getUri();
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
        return intent;
    }

    private SharedPreferences getSettings() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    final RepeatMode getRepeatMode() {
        // A missing key gives OFF; stored text that is no longer a constant name makes valueOf
        // throw.
        return RepeatMode.valueOf(getSettings().getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    final PlayOrder getPlaylistMode() {
        // A missing key gives SEQUENTIAL; unknown stored text throws.
        return PlayOrder.valueOf(getSettings().getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
    }

    /**
     * Applies the order to this playlist and to the service's, when that is another instance,
     * keeps it and shows the message (none from the menu).
     */
    private void applyPlaylistMode(PlayOrder order, int message) {
        playlist.setPlayOrder(order);
        if (order == PlayOrder.SHUFFLE) {
            // SHUFFLE also reshuffles; SEQUENTIAL only sets the order.
            playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        // When the service holds this very instance, it was updated above and is not shuffled a
        // second time.
        if (servicePlaylist != null && !servicePlaylist.isIdentical(playlist)) {
            servicePlaylist.setPlayOrder(order);
            if (order == PlayOrder.SHUFFLE) {
                servicePlaylist.shuffle();
            }
        }
        // commit writes before returning, so updateIndicators reads back the new value.
        getSettings().edit().putString("PLAYLIST_MODE", order.name()).commit();
        updateIndicators();
        if (message != 0) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    private void applyRepeatMode(RepeatMode mode, int message) {
        if (audioService != null) {
            // The repeat mode goes to the service itself whenever one is connected, even while it
            // plays another playlist.
            audioService.setRepeatMode(mode);
        }
        playlist.setRepeatMode(mode);
        getSettings().edit().putString("REPEAT_MODE", mode.name()).commit();
        updateIndicators();
        if (message != 0) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    private void updateIndicators() {
        ((ImageView) findViewById(R.id.indicator_shuffle)).setImageResource(getPlaylistMode() == PlayOrder.SHUFFLE
                ? R.drawable.ic_indicator_shuffle_on : R.drawable.ic_indicator_shuffle_off);
        // Icons are read from preferences, not the playlist, so this must run after the preference
        // write.
        RepeatMode repeat = getRepeatMode();
        ((ImageView) findViewById(R.id.indicator_repeat)).setImageResource(repeat == RepeatMode.ONE_TRACK
                ? R.drawable.ic_indicator_repeat_one
                : repeat == RepeatMode.ALL_TRACKS ? R.drawable.ic_indicator_repeat_all : R.drawable.ic_indicator_repeat_off);
    }

    /**
     * Sets the seek bar, the times, the title and the buttons from the service; the bar drives the
     * service only while it holds this playlist. Also run on start, on a tap and on Playing.
     */
    void onServiceBound() {
        // Pending ticks are removed first, so repeated calls never stack two updaters.
        seekBar.removeCallbacks(progressUpdater);
        seekBar.setEnabled(isSeekable());
        if (isSeekable()) {
            seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));
            if (audioService.hasTrack()) {
                setTrackTitle(audioService.getNowPlayingText());
                // The max is the duration and the progress the position, the same units
                // POSITION_CHANGED uses; a negative position is shown as 0.
                seekBar.setMax(audioService.getDuration());
                seekBar.setProgress(Math.max(audioService.getPosition(), 0));
                setTextOnSeekBar(formatTime(audioService.getPosition()));
                totalTimeView.setText(formatTime(audioService.getDuration()));
                if (audioService.isPlaying()) {
                    // The first tick is posted a second later, and only while the service is
                    // playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            // The buttons follow the service's state even when it holds no track.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /* True while the service holds this playlist */
    boolean isSeekable() {
        return audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    void updatePlayButtons(boolean playing) {
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    void setTrackTitle(String title) {
        titleView.setText(title);
    }

    void setTextOnSeekBar(String time) {
        ((TextView) blinkView).setText(time);
    }

    static String formatTime(int milliseconds) {
        return TimeFormat.format(milliseconds);
    }

    /* Paused: the current time blinks */
    void resumeUI() {
        blinkTimer.start();
    }

    void stopBlinking() {
        blinkTimer.stop();
        blinkView.setVisibility(View.VISIBLE);
    }

    static void updateControls() {
    }

    /**
     * Static, so the value is shared by every instance of this screen.
     */
    static boolean getAutoResume() {
        return autoResume;
    }

    void addControlToPlaying() {
    }

    void addProgressToPlaying() {
    }

    void reloadInfo() {
    }

    void releaseCacheService() {
        cacheService = null;
    }

    /* True when the cache holds a file for the location */
    boolean needsCache(String location) {
        // True only when the cache service is connected and the path it gives for the location
        // exists on disk.
        return cacheService != null && new File(cacheService.getItemPath(location)).exists();
    }

    void clearGettingItem() {
        gettingItem = null;
    }

    void clearInfoTask() {
        infoTask = null;
    }

    /* New info content starts at the top */
    void repopulateDialog() {
        infoScrollY = 0;
    }

    /**
     * Follows the service's broadcasts while it holds this playlist.
     */
    private final class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are dropped unless the service holds this playlist.
            if (!isSeekable()) {
                return;
            }
            // Strips the shared prefix, so "...broadcast.ERROR" becomes "ERROR"; every subscribed
            // action carries that prefix.
            String action = intent.getAction().substring("com.ixronia.HumoodAlKhudher.broadcast.".length());
            if (action.equals("STATE_CHANGED")) {
                // valueOf throws for a missing or unknown state name; a state not listed below
                // only redraws the rows.
                switch (PlayerState.valueOf(intent.getStringExtra(EXTRA + "STATE"))) {
                    case Preparing:
                        setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        seekBar.setProgress(0);
                        setTextOnSeekBar("0:00");
                        break;
                    case Stopped:
                        seekBar.removeCallbacks(progressUpdater);
                        seekBar.setProgress(0);
                        setTextOnSeekBar("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        break;
                    case Playing:
                        // Playing runs onServiceBound again, which reloads the duration and
                        // restarts the progress ticks for the track.
                        onServiceBound();
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        resumeUI();
                        break;
                }
                ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
            } else if (action.equals("POSITION_CHANGED")) {
                int position = intent.getIntExtra(EXTRA + "SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setTextOnSeekBar(formatTime(position));
            } else if (action.equals("NOW_PLAYING_TEXT_CHANGED")) {
                String text = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                // Missing or empty text shows the no_track placeholder.
                setTrackTitle(text != null && text.length() > 0 ? text : getString(R.string.no_track));
            } else if (intent.hasExtra(EXTRA + "ERROR_MESSAGE")) {
                // An ERROR broadcast without a message leaves the title unchanged.
                setTrackTitle(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }
    }
}
