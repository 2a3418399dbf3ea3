/*
 * Runs on the IntentService worker thread, one request at a time. The type extra picks both the
 * public directory and which media flag is set; the track is copied into a new media store row,
 * through the content resolver from Android Q on, or as a file in the public directory before Q,
 * and that row's uri becomes the default for the type. The result broadcast follows the try block,
 * so caught failures still report ERROR.
 */
package com.mivorio.dev800077.app920601;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the system's default ringtone, notification sound or alarm (RINGTONE_TYPE): adds
 * a copy of it, from the app's assets or from its URL, to the shared sounds of the media store
 * and sets it. Answers RINGTONE_SET or ERROR as a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no work and no broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev800077.app920601.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev800077.app920601.SetRingtoneService.AUDIO_FOLDER");
        // Without the extra the track becomes the ringtone.
        int type = intent.getIntExtra("com.mivorio.dev800077.app920601.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        // Notification and alarm map to their own directories; any other value, ringtone included,
        // uses the ringtones directory.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The last path segment, e.g. "sounds/bell.wav" gives "bell.wav"; a url with no slash is
        // used whole, since lastIndexOf returns -1.
        String fileName = item.url.substring(item.url.lastIndexOf('/') + 1);
        // Stays ERROR unless a uri is set as the default below.
        String result = "com.mivorio.dev800077.app920601.SetRingtoneService.ERROR";
        try {
            // An asset path gets the folder prefix only when the folder is non-empty.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
                    : new URL(item.url).openStream();
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                // Guessed from the file name's extension; an unknown one gives null.
                values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
                // For the three known types exactly one of these flags is true.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The media store keeps the file; the app writes it through the store.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // A failed insert gives null: nothing is written and the result stays ERROR.
                    if (uri != null) {
                        copy(in, getContentResolver().openOutputStream(uri));
                    }
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // If the directory cannot be made, the FileOutputStream below throws and the
                    // request reports ERROR.
                    dir.mkdirs();
                    File file = new File(dir, fileName);
                    // A file of the same name is overwritten.
                    copy(in, new FileOutputStream(file));
                    // Before Q the row points at the written file by its absolute path.
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = "com.mivorio.dev800077.app920601.SetRingtoneService.RINGTONE_SET";
                }
            } finally {
                // The input is closed here; copy closes the output itself.
                in.close();
            }
        } catch (IOException e) {
            // Failures are only logged; the result stays ERROR and the broadcast below still goes
            // out.
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        // Receivers must accept CATEGORY_DEFAULT in their filters to match this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Copies the stream into out, then closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[16 * 1024];
            // read returns -1 at the end of the stream, which ends the loop; each chunk of up to
            // 16 KB is written as it is read.
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Closed even when a read or write throws.
            out.close();
        }
    }
}
