/*
 * Handles one request per intent on the IntentService worker thread. The extras name the track, an
 * optional asset folder and the sound type. The track is inserted into MediaStore first, its bytes
 * are copied into the new entry, and only then is it made the system default. Every failure,
 * including a missing track or a live stream, ends in the ERROR broadcast and the failure toast.
 */
package com.ixronia.HumoodAlKhudher;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound, off the main thread: it adds the
 * track to the media store in the public folder of that kind with the matching flag, copies the
 * track (asset or download) into it and sets it as the default; then it broadcasts RINGTONE_SET or
 * ERROR and tells the user.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Shared by the extra keys read below and by the two broadcast actions sent.
     */
    private static final String PREFIX = "com.ixronia.HumoodAlKhudher.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Any type other than alarm or notification is labelled and filed as a ringtone.
        String label = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        String message;
        try {
            // Thrown so that a live stream takes the same error path as any other failure.
            if (item.getType().isLiveStream()) {
                throw new IOException("live stream");
            }
            String location = item.getUri();
            String name = Uri.parse(location).getLastPathSegment();
            String mime = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_ALARM
                    ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/*");
            // For the three standard types exactly one of these flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // When a folder is given, assets are opened under it, e.g. folder audio and location
            // bell.mp3 give audio/bell.mp3. Otherwise the location is used as is, or opened as a
            // URL for a non-asset track.
            InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0
                    ? folder + '/' + location : location) : new URL(location).openStream();
            // The source is opened before the insert, so a source that cannot be opened adds no
            // media entry.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream out = getContentResolver().openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            // Set only after the copy finishes, so the default is never pointed at a partly
            // written entry.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendBroadcast(new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT));
            message = getString(R.string.ringtone_set, item.getTitle(), label);
        } catch (Exception e) {
            sendBroadcast(new Intent(PREFIX + "ERROR").addCategory(Intent.CATEGORY_DEFAULT));
            message = getString(R.string.unable_to_set, label);
        }
        final String text = message;
        // onHandleIntent runs on a worker thread, so the toast is posted to the main looper; text
        // is a final copy for the anonymous class.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
