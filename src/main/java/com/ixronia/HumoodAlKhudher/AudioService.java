/*
 * Moves through the states Stopped, Preparing, Playing and Paused. startTrack sets Preparing,
 * onPrepared moves to Playing, and completion or the next and previous actions ask the playlist to
 * move and then start its current track or stop. Every state change goes through setState, which
 * pushes the state into the playlist before broadcasting it. The cache service is bound only to
 * look up downloaded copies, which take the place of the remote URL.
 */
package com.ixronia.HumoodAlKhudher;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Plays the playlist that the bound screens hand it, one track at a time with a MediaPlayer, and
 * broadcasts its state, position, now-playing text, track changes and errors. It takes the play,
 * pause, stop, next and previous intents its get*Action() methods name, and stops itself once it
 * is stopped with no client bound.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Common prefix of every action, broadcast and extra name used here.
     */
    private static final String PREFIX = "com.ixronia.HumoodAlKhudher.";

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Starts as Stopped, so an unbind before any playback stops the service.
     */
    private PlayerState state = PlayerState.Stopped;
    private String nowPlayingText = "";
    private boolean streaming;
    /**
     * isIdle reads autoResume together with played.
     */
    private boolean autoResume = true;
    /**
     * Set the first time a prepared track starts, and never cleared.
     */
    private boolean played;
    /**
     * Set by onBind and onRebind and cleared by onUnbind. stop reads it to decide whether to end
     * the service.
     */
    private boolean bound;
    private AudioCacheService cacheService;

    /* Links to the cache service whenever it runs, for the downloaded copies of tracks */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Ignores binders of any other type and leaves cacheService null.
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    public String getPlayAction() { return PREFIX + "audio.action.PLAY"; }

    public String getPauseAction() { return PREFIX + "audio.action.PAUSE"; }

    public String getStopAction() { return PREFIX + "audio.action.STOP"; }

    public String getNextAction() { return PREFIX + "audio.action.NEXT"; }

    public String getPreviousAction() { return PREFIX + "audio.action.PREVIOUS"; }

    public Playlist getPlaylist() { return playlist; }

    /* Takes the playlist without touching the track being played */
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    /* Brings the playlist up to the service's state, so its rows show it */
    public void updateState() {
        if (playlist != null) {
            playlist.setPlayerState(state);
        }
    }

    public void setAutoResume(boolean autoResume) { this.autoResume = autoResume; }

    /**
     * True while autoResume is on and no track has started yet.
     */
    public boolean isIdle() { return autoResume && !played; }

    public boolean isStopped() { return state == PlayerState.Stopped; }

    public PlayerState getState() { return state; }

    public boolean isPlaying() { return state == PlayerState.Playing; }

    public boolean isPaused() { return state == PlayerState.Paused; }

    /**
     * streaming is set per track in startTrack, and it counts only while a track is loaded.
     */
    public boolean isStreaming() { return currentItem != null && streaming; }

    public boolean hasTrack() { return currentItem != null; }

    public AudioItem getCurrentItem() { return currentItem; }

    public String getNowPlayingText() { return nowPlayingText; }

    /* The repeat mode is the playlist's, which applies it when a track ends */
    public RepeatMode getRepeatMode() { return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF; }

    public void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
    }

    public PlayOrder getPlayOrder() { return playlist != null ? playlist.getPlayOrder() : PlayOrder.SEQUENTIAL; }

    /**
     * Preparing and Stopped are excluded because the player cannot report or change its position
     * in those states. A current item always exists in Playing and Paused, since those states are
     * only reached after startTrack.
     */
    private boolean isSeekable() {
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused)
                && !currentItem.getType().isLiveStream();
    }

    /* In milliseconds; -1 while nothing is prepared or for a live stream */
    public int getPosition() { return isSeekable() ? player.getCurrentPosition() : -1; }

    public int getDuration() { return isSeekable() ? player.getDuration() : -1; }

    public void seekTo(int position) {
        if (isSeekable()) {
            player.seekTo(position);
            // Listeners get the requested position, not the position the player reports after
            // seeking.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return new ServiceBinder(this);
    }

    @Override
    public void onRebind(Intent intent) { bound = true; }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        if (state == PlayerState.Stopped) {
            // A playing or paused service keeps running after the last client unbinds. stop ends
            // it later.
            stopSelf();
        }
        // Returning true makes the system call onRebind for later clients, which sets bound again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            // Pausing works only from Playing. A pause during Preparing is ignored, and the track
            // still starts once prepared.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // MANUAL tells the playlist that the user asked to move. A false result stops
                // playback.
                advance(playlist.next(TrackAdvanceReason.MANUAL));
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                advance(playlist.previous());
            }
        }
        // The service is not restarted after the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        // Flag 0 leaves out BIND_AUTO_CREATE, so this binding never starts the cache service
        // itself.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, 0);
    }

    @Override
    public void onDestroy() {
        // The player is released before the cache binding is dropped.
        release();
        unbindService(cacheConnection);
    }

    /* The current track resumes when paused or goes on when playing; any other track starts */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // -1 means the playlist's current index, clamped to 0. A current index of -1 therefore
            // plays the first track.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Same-item detection uses the URI and type. With the same item while Preparing, neither
        // resume nor restart happens, and the pending preparation carries on.
        if (currentItem != null && state != PlayerState.Stopped
                && AudioItem.isSameItem(playlist.getItem(index), currentItem)) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
        } else {
            startTrack(index);
        }
    }

    /* Plays the playlist's new current track, or stops where it could not move */
    private void advance(boolean moved) {
        if (moved) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /* Prepares the track at index and plays it once prepared */
    private void startTrack(int index) {
        // The previous player is released first, so only one MediaPlayer exists at a time.
        release();
        AudioItem item = playlist.getItem(index);
        // The index is stored in the playlist before TRACK_CHANGED is broadcast, so listeners read
        // a current index that matches the broadcast.
        playlist.setCurrentIndex(index);
        currentItem = item;
        nowPlayingText = item.getTitle();
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(PREFIX + "extra.TRACK_INDEX", index));
        // Preparing is set before prepareAsync, because onPrepared acts only in that state.
        setState(PlayerState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            // A completed download is looked up only while the cache service is connected. Without
            // it, remote items are always played from their URI.
            String cached = cacheService != null && cacheService.isItemCached(item.getUri())
                    ? cacheService.getItemPath(item.getUri()) : null;
            // An asset or a cached copy is local, so streaming is true only for a remote item with
            // no complete download.
            streaming = !item.isAsset() && cached == null;
            if (!item.isAsset()) {
                player.setDataSource(cached != null ? cached : item.getUri());
            } else {
                String folder = playlist.getFolder();
                // With folder "music" and URI "a.mp3" the asset opened is "music/a.mp3". A null or
                // empty folder uses the URI alone.
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + '/' + item.getUri() : item.getUri());
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer lets the descriptor be closed as soon as setDataSource returns.
                afd.close();
            }
            player.prepareAsync();
        } catch (Exception e) {
            fail(getString(R.string.unable_to_open, item.getTitle()));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from a released player or after a stop is ignored, because mp no longer
        // equals player or the state has left Preparing.
        if (mp == player && state == PlayerState.Preparing) {
            played = true;
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With no playlist, or when next returns false, playback stops.
        advance(playlist != null && playlist.next(TrackAdvanceReason.COMPLETED));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.unable_to_open, currentItem.getTitle()));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        // Stopping first means the Stopped state broadcast goes out before the error broadcast.
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void stop() {
        release();
        setState(PlayerState.Stopped);
        // While a client is bound the service stays alive after stopping. onUnbind ends it later.
        if (!bound) {
            stopSelf();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState state) {
        this.state = state;
        // The playlist is updated before the broadcast, so receivers that read the playlist see
        // the new state.
        updateState();
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        // The default category is added to every broadcast this service sends.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
