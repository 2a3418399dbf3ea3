/*
 * Downloads one URL per queued request into a ".part" file beside the target and renames it into
 * place only once the whole body has arrived. Requests run one after another on the IntentService
 * worker, but CANCEL intents are recorded in onStartCommand on the main thread, in a concurrent
 * map that the worker checks before and during each download. Every result broadcast copies all of
 * the request's extras, so receivers can match it by URI, path or any other extra the sender put
 * there.
 */
package com.mivorio.dev800077.app920601;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts carrying the request's extras. A
 * CANCEL stops the downloads of its URI that were requested before it (TIMESTAMP), queued or
 * running.
 */
public class FileDownloader extends IntentService {
    /**
     * Progress is broadcast at most once per 64 KiB written, e.g. with 16 KiB reads it goes out at
     * 64, 128 and 192 KiB.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    /** Cancel times by URI. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** A CANCEL acts here, at once, while the worker may be busy with an earlier download. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.mivorio.dev800077.app920601.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A CANCEL without TIMESTAMP is stamped with the current time, so it covers every
            // request of that URI stamped up to now; a later CANCEL for the same URI replaces the
            // earlier time.
            cancels.put(intent.getStringExtra("com.mivorio.dev800077.app920601.extra.FROM_URI"),
                    intent.getLongExtra("com.mivorio.dev800077.app920601.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        // The CANCEL is still queued for the worker, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelledAt = cancels.get(request.getStringExtra("com.mivorio.dev800077.app920601.extra.FROM_URI"));
        // A request without TIMESTAMP counts as 0, so any cancel of its URI covers it; e.g. a
        // cancel at 2000 stops requests stamped 1500 or 2000 but not 2500.
        return cancelledAt != null && cancelledAt >= request.getLongExtra("com.mivorio.dev800077.app920601.extra.TIMESTAMP", 0);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || "com.mivorio.dev800077.app920601.FileDownloader.action.CANCEL".equals(request.getAction())) {
            return;
        }
        // Checked before connecting, so a request cancelled while it was queued makes no network
        // call.
        if (isCancelled(request)) {
            broadcast(request, "com.mivorio.dev800077.app920601.FileDownloader.broadcast.CANCELLED", null);
            return;
        }
        broadcast(request, "com.mivorio.dev800077.app920601.FileDownloader.broadcast.DOWNLOADING", null);
        File target = new File(request.getStringExtra("com.mivorio.dev800077.app920601.extra.TO_PATH"));
        // Writing to a side file keeps a failed or cancelled download from appearing at the target
        // path.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra("com.mivorio.dev800077.app920601.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra("com.mivorio.dev800077.app920601.extra.ACCEPT_HEADER"));
            // Error statuses become IOExceptions so they share the ERROR path, with the status and
            // message in the text.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            // Only the media type is compared, without parameters, e.g. "audio/mpeg; charset=x"
            // becomes "audio/mpeg"; a missing header gives an empty type.
            String type = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim() : "";
            List<String> unacceptable = request.getStringArrayListExtra("com.mivorio.dev800077.app920601.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable content type " + type);
            }
            // -1 when the server sends no length; the final progress then reports the bytes
            // received as the total.
            long total = connection.getContentLengthLong();
            long done = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16 * 1024];
                // Reads until the stream reports its end.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // Checked before each chunk is written, so a CANCEL takes effect within one
                    // read.
                    if (isCancelled(request)) {
                        // Closed before the delete so the partial file can be removed; closing it
                        // again in finally has no further effect on a FileOutputStream.
                        out.close();
                        part.delete();
                        broadcast(request, "com.mivorio.dev800077.app920601.FileDownloader.broadcast.CANCELLED", null);
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        broadcastProgress(request, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A failed rename is reported as ERROR, and the catch deletes the part file.
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + target.getPath());
            }
            // A last progress broadcast always reaches the full count, even when less than one
            // step has passed since the previous one.
            broadcastProgress(request, done, total > 0 ? total : done);
            broadcast(request, "com.mivorio.dev800077.app920601.FileDownloader.broadcast.DOWNLOADED", null);
        } catch (IOException e) {
            e.printStackTrace();
            // The partial file is removed on any failure; the target file is not touched.
            part.delete();
            broadcast(request, "com.mivorio.dev800077.app920601.FileDownloader.broadcast.ERROR", e.getMessage());
        } finally {
            // connection is still null only if building the URL or opening the connection threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = result(request, "com.mivorio.dev800077.app920601.FileDownloader.broadcast.PROGRESS");
        intent.putExtra("com.mivorio.dev800077.app920601.extra.PROGRESS_BYTES", done);
        intent.putExtra("com.mivorio.dev800077.app920601.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcast(Intent request, String action, String errorMessage) {
        Intent intent = result(request, action);
        if (errorMessage != null) {
            intent.putExtra("com.mivorio.dev800077.app920601.extra.ERROR_MESSAGE", errorMessage);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent result(Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so each result, including CANCELLED and ERROR, carries
        // FROM_URI, TO_PATH and TIMESTAMP back.
        intent.putExtras(request);
        return intent;
    }
}
