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
    private static final String P = "com.mivorio.dev800077.app920601.";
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
        if (intent != null && (P + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            cancels.put(intent.getStringExtra(P + "extra.FROM_URI"),
                    intent.getLongExtra(P + "extra.TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelledAt = cancels.get(request.getStringExtra(P + "extra.FROM_URI"));
        return cancelledAt != null && cancelledAt >= request.getLongExtra(P + "extra.TIMESTAMP", 0);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || (P + "FileDownloader.action.CANCEL").equals(request.getAction())) {
            return;
        }
        if (isCancelled(request)) {
            broadcast(request, "CANCELLED", null);
            return;
        }
        broadcast(request, "DOWNLOADING", null);
        File target = new File(request.getStringExtra(P + "extra.TO_PATH"));
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(P + "extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(P + "extra.ACCEPT_HEADER"));
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim() : "";
            List<String> unacceptable = request.getStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable content type " + type);
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16 * 1024];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    if (isCancelled(request)) {
                        out.close();
                        part.delete();
                        broadcast(request, "CANCELLED", null);
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        broadcastProgress(request, done, total);
                    }
                }
            }
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + target.getPath());
            }
            broadcastProgress(request, done, total > 0 ? total : done);
            broadcast(request, "DOWNLOADED", null);
        } catch (IOException e) {
            part.delete();
            broadcast(request, "ERROR", e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = result(request, "PROGRESS");
        intent.putExtra(P + "extra.PROGRESS_BYTES", done);
        intent.putExtra(P + "extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcast(Intent request, String name, String errorMessage) {
        Intent intent = result(request, name);
        if (errorMessage != null) {
            intent.putExtra(P + "extra.ERROR_MESSAGE", errorMessage);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent result(Intent request, String name) {
        Intent intent = new Intent(P + "FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }
}
