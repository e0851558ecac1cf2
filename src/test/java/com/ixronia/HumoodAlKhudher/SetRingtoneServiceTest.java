/*
 * Runs SetRingtoneService directly on a one-track playlist and checks its three visible results:
 * the action it broadcasts, the media store row and byte size of the default sound it sets, and
 * the toast it shows. A receiver registered in setUp collects the broadcast action suffixes in
 * results, and set() polls the main looper until one arrives. Asset and downloaded tracks should
 * become defaults; a live stream should be refused.
 */
package com.ixronia.HumoodAlKhudher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extras and result actions all share the service's class name as a prefix.
     */
    private static final String P = "com.ixronia.HumoodAlKhudher.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // Starts the stub web host that the remote and stream tests download from.
        Host.startStub();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after the prefix, e.g. an action ending in RINGTONE_SET is
                // stored as "RINGTONE_SET".
                results.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    /* Starts the service as the screens do and waits for its answer */
    private String set(String file, String type, int ringtoneType) throws InterruptedException {
        // The four arrays run in parallel: file, title "Tone", an empty third field and the track
        // type, giving one item.
        Playlist playlist = new PlaylistExpander(app).setPath("Audio58860/playlist_test")
                .addTracks(new String[] { file }, new String[] { "Tone" }, new String[] { "" }, new String[] { type }).build();
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", playlist.getItem(0))
                .putExtra(P + "AUDIO_FOLDER", playlist.getFolder()).putExtra(P + "RINGTONE_TYPE", ringtoneType);
        // The service is started directly rather than through a screen, so nothing else handles
        // the intent.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Up to 200 waits of 50 ms; idling the main looper delivers queued broadcasts. With no
        // answer the result is "[]" and the test's comparison fails.
        for (int i = 0; i < 200 && results.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return results.toString();
    }

    /* The default sound of the type: its media store row's relative path, flag and size */
    private String stored(int type, String flag) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // The queried row gives the relative folder and the type's flag column, e.g. IS_RINGTONE.
        Cursor row = app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.RELATIVE_PATH, flag }, null, null, null);
        row.moveToFirst();
        InputStream in = app.getContentResolver().openInputStream(uri);
        int size = 0;
        // Counts the stored sound byte by byte to compare its size.
        while (in.read() != -1) {
            size++;
        }
        in.close();
        // Formatted as "path flag size", e.g. "Ringtones 1 8044": stored under Ringtones, flag
        // set, 8044 bytes.
        String result = row.getString(0) + " " + row.getInt(1) + " " + size;
        row.close();
        return result;
    }

    @Test
    public void setsAssetTrackAsRingtone() throws Exception {
        assertEquals("[RINGTONE_SET]", set("tone.wav", "asset", RingtoneManager.TYPE_RINGTONE));
        assertEquals("Ringtones 1 8044", stored(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals("Tone is now your ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsDownloadedTrackAsAlarm() throws Exception {
        assertEquals("[RINGTONE_SET]", set(AudioServiceTest.HOST + "/song2.wav", "remote", RingtoneManager.TYPE_ALARM));
        assertEquals("Alarms 1 8044", stored(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM));
        // Setting the alarm must leave the ringtone default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void refusesLiveStream() throws Exception {
        assertEquals("[ERROR]", set(AudioServiceTest.HOST + "/live", "stream", RingtoneManager.TYPE_NOTIFICATION));
        // A refused stream sets no notification default.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("Unable to set the notification sound", ShadowToast.getTextOfLatestToast());
    }
}
