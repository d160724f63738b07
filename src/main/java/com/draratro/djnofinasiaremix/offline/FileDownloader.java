/*
 * Runs queued download requests one at a time on IntentService's single worker thread, while
 * CANCEL requests are recorded at once in onStartCommand on the main thread. The two threads meet
 * only through cancelTimes. A request is checked against that map before it starts and again
 * before each buffer is written, by comparing its TIMESTAMP with the latest cancel time for its
 * URI. Every outcome is reported as a local broadcast built by result() and sent by send(). The
 * .part file is deleted in every case; after a successful rename it no longer exists.
 */
package com.draratro.djnofinasiaremix.offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request after another. The file is written next to
 * TO_PATH and moved there only when complete, so a broken or cancelled download leaves no file at
 * TO_PATH. Broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with
 * FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME as they were asked.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.draratro.djnofinasiaremix.offline.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.draratro.djnofinasiaremix.offline.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.draratro.djnofinasiaremix.offline.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.draratro.djnofinasiaremix.offline.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.draratro.djnofinasiaremix.offline.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.draratro.djnofinasiaremix.offline.FileDownloader.broadcast.ERROR";
    static final String EXTRA_FROM_URI = "com.draratro.djnofinasiaremix.offline.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.draratro.djnofinasiaremix.offline.extra.TO_PATH";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.draratro.djnofinasiaremix.offline.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_TIMESTAMP = "com.draratro.djnofinasiaremix.offline.extra.TIMESTAMP";
    static final String EXTRA_ACCEPT_HEADER = "com.draratro.djnofinasiaremix.offline.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.draratro.djnofinasiaremix.offline.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_AUTOPLAY = "com.draratro.djnofinasiaremix.offline.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.draratro.djnofinasiaremix.offline.extra.AUTOPLAY_INTENT";
    static final String EXTRA_PROGRESS_BYTES = "com.draratro.djnofinasiaremix.offline.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.draratro.djnofinasiaremix.offline.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.draratro.djnofinasiaremix.offline.extra.ERROR_MESSAGE";

    /**
     * Used for both connect and read, so a stalled connection fails with an IOException after 30
     * seconds instead of holding the one worker thread forever.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * For each URI, the TIMESTAMP of the latest CANCEL asked for it. A download of that URI asked
     * for at or before that time is stopped.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // IntentService runs onHandleIntent calls one after another, so a CANCEL there would
            // wait behind the download it should stop. Here it takes effect at once.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null) {
                    // With no TIMESTAMP, the cancel time is now, which stops every request of that
                    // URI stamped at or before it. A later cancel overwrites the earlier time.
                    cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
                }
            }
        }
        // super still queues the intent, so CANCEL also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A request without TIMESTAMP gets 0, so any cancel recorded for its URI stops it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // Checked before DOWNLOADING is sent, so a request cancelled while still queued gets only
        // a CANCELLED broadcast.
        if (isCancelled(fromUri, timestamp)) {
            send(result(BROADCAST_CANCELLED, intent));
            return;
        }
        send(result(BROADCAST_DOWNLOADING, intent));
        // For a toPath of /x/a.mp3, the bytes go to /x/a.mp3.part until the download is complete.
        File part = new File(toPath + ".part");
        try {
            if (!fetch(intent, fromUri, part, timestamp)) {
                send(result(BROADCAST_CANCELLED, intent));
            } else if (!part.renameTo(new File(toPath))) {
                throw new IOException("Unable to move " + part + " to " + toPath);
            } else {
                send(result(BROADCAST_DOWNLOADED, intent)
                        .putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                        .putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)));
            }
        } catch (IOException e) {
            send(result(BROADCAST_ERROR, intent)
                    .putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString()));
        } finally {
            // Runs after cancel, error or success alike. After a successful rename there is no
            // .part file left, so this only removes partial data.
            part.delete();
        }
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Example: with a cancel recorded at 1000, requests stamped 1000 or 900 are cancelled and
        // one stamped 1001 goes ahead. This class never removes entries, so a time stays in force
        // for the life of the service.
        return cancelTime != null && timestamp <= cancelTime;
    }

    /**
     * Writes the answer to part, with a PROGRESS broadcast for each whole percent (each 64 KiB
     * when the size is not known). Returns false when the download was cancelled.
     * @throws IOException when the answer is not OK, has an unacceptable type or breaks off
     */
    private boolean fetch(Intent intent, String fromUri, File part, long timestamp) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Any status but 200, for example 404 or 206,
            // becomes an IOException and so an ERROR broadcast.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + fromUri);
            }
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            String type = connection.getContentType();
            if (type != null && unacceptable != null) {
                // Parameters are stripped and the case is folded, so "Audio/MPEG; charset=x" is
                // compared as "audio/mpeg". The list entries must therefore be lower case and
                // carry no parameters to match.
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(type)) {
                    throw new IOException("Unacceptable content type " + type + " for " + fromUri);
                }
            }
            long total = connection.getContentLength();
            // Example: a total of 5,000,000 gives a step of 50,000, so one PROGRESS per percent,
            // and a total of 50 gives a step of 1. getContentLength returns -1 when the size is
            // unknown, which falls back to 64 KiB steps.
            long step = total > 0 ? Math.max(total / 100, 1) : 65536;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long progress = 0;
                long reported = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked before writing, so a cancel noticed mid-stream returns false. The
                    // streams are then closed by the finally below, and onHandleIntent deletes the
                    // partial .part file.
                    if (isCancelled(fromUri, timestamp)) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    progress += n;
                    // reported holds the byte count at the last PROGRESS, so a broadcast goes out
                    // once at least step new bytes have arrived, even when read sizes do not line
                    // up with step.
                    if (progress - reported >= step) {
                        reported = progress;
                        send(result(BROADCAST_PROGRESS, intent)
                                .putExtra(EXTRA_PROGRESS_BYTES, progress)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A broadcast of action that echoes FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
     */
    private static Intent result(String action, Intent request) {
        Intent intent = new Intent(action);
        // An intent's categories must all appear in a filter, so only receivers whose filter
        // includes CATEGORY_DEFAULT get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void send(Intent intent) {
        // Local broadcasts stay inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
