/*
 * Attaches an Audio58867 activity to the AudioService by writing its audioService, serviceBound
 * and playlist fields. The UI is refreshed right after binding, and a paused player starts its
 * blinking time display. The two playlists are then reconciled, and a pending scroll to the
 * current item is applied once. finishConnect closes every connect, whatever the playlist branch
 * did.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Binds the activity to the AudioService and syncs its playlist
final class AudioServiceConnection58867 implements ServiceConnection {

     /**
      * The activity this connection updates; final and set only by the constructor.
      */
     final Audio58867 audio;

     // Constructor
     AudioServiceConnection58867(Audio58867 audio) {
          this.audio = audio;
     }

     @Override
     public void onServiceConnected(ComponentName name, IBinder service) {
          // Any binder other than a ServiceBinder throws ClassCastException here.
          ServiceBinder binder = (ServiceBinder) service;
          audio.audioService = (AudioService) binder.getService();
          audio.serviceBound = true;

          // Runs after audioService is assigned, so the UI can read the service.
          audio.updatePlaybackUi();
          Audio58867.refreshUi();

          // A paused player shows its blinking time as soon as the activity binds.
          if (audio.audioService.getState() == PlayerState.Paused) {
               Audio58867.startBlinking(audio);
          }

          if (audio.playlist != null && audio.audioService != null) {
               final Playlist serviceList = audio.audioService.getPlaylist();
               // A non-empty service playlist wins: the activity adopts it and repoints its
               // adapter. A null or empty one is replaced by the activity's playlist.
               if (serviceList != null && serviceList.size() != 0) {
                    // When isSamePlaylist fails, nothing is exchanged and each side keeps its own
                    // playlist; the pending scroll check below still runs.
                    if (audio.playlist.isSamePlaylist(serviceList)) {
                         audio.playlist = serviceList;
                         audio.audioService.updateState();
                         audio.audioService
                                   .setAutoResume(Audio58867.getAutoResume());
                         Audio58867.getAutoResume();
                         final PlaylistAdapter aa = (PlaylistAdapter) audio
                                   .getListAdapter();
                         if (aa != null) {
                              aa.setPlaylist(serviceList);
                         }
                    }
               } else {
                    // updateState runs after the service has been given the activity's playlist,
                    // so it sees the new list.
                    audio.audioService.setPlaylist(audio.playlist);
                    audio.audioService.updateState();
                    audio.audioService
                            .setAutoResume(Audio58867.getAutoResume());
               }

               Audio58867.getAutoResume();
               // The pending scroll is applied after the playlists agree, then cleared so it runs
               // once.
               if (audio.scrollToCurrentPending) {
                    Audio58867.applyPendingScroll(audio);
                    Audio58867.clearScrollPending(audio);
               }
          }

          // Reached on every connect, including when the activity has no playlist and the sync
          // block is skipped.
          Audio58867.finishConnect(audio);
     }

     @Override
     public void onServiceDisconnected(ComponentName name) {
          // Only the flag drops; the audioService reference is kept.
          audio.serviceBound = false;
     }
}
