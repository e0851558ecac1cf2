/*
 * Fetches a station's status page off the main thread and turns its body into a StreamInfo.
 * doInBackground downloads and parses the page, and onPostExecute delivers the result on the main
 * thread unless the task was cancelled. onCancelled drops the listener reference.
 */
package com.ixronia.HumoodAlKhudher;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's station status from the 7.html page at the root of the stream's server
 * (execute(streamUrl)) and reports it to the listener unless cancelled.
 */
public class RemoteTrackInfoTask extends AsyncTask<String, Void, StreamInfo> implements InfoLoadTask {
    private StreamInfoListener listener;

    public RemoteTrackInfoTask(StreamInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // Stations answer browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten-second limits, one for connecting and one for each read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                String page = bytes.toString("UTF-8");
                // The tags are found case-insensitively, and 6 is the length of "<body>". If
                // either tag is missing or they are out of order, the whole page is parsed.
                int start = page.toLowerCase().indexOf("<body>");
                int end = page.toLowerCase().indexOf("</body>");
                return StreamInfo.parse(start < 0 || end < start ? page : page.substring(start + 6, end));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A network failure gives the shared empty result, never null.
            return StreamInfo.empty();
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (!isCancelled() && listener != null) {
            listener.onStreamInfo(info);
        }
    }
}
