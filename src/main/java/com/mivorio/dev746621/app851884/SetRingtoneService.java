/*
 * Handles each request on the IntentService's worker thread, one at a time. It reads the track,
 * the asset folder and the sound kind from the intent extras. Then it creates a MediaStore audio
 * row flagged for that kind, copies the audio bytes into it, and sets the new entry as the
 * default. The reply broadcast carries the sound kind, so the receiver knows which default it is
 * about.
 */
package com.mivorio.dev746621.app851884;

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
import java.net.URLConnection;

/**
 * Copies a track (an asset of the playlist's folder, or a remote file) into the public Ringtones,
 * Notifications or Alarms folder as a MediaStore audio entry with the matching IS_* flag, and makes
 * it the default sound of that kind. Replies with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev746621.app851884.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without this extra the request is treated as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and is switched only after the default is set, so any IOException along
        // the way reaches the reply as ERROR.
        String result = PREFIX + "ERROR";
        try {
            // Notification and alarm types get their own public folders; every other type goes to
            // Ringtones.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The last segment of the uri is the file name and the source of the MIME type guess,
            // which comes from the name's extension.
            String name = Uri.parse(item.uri).getLastPathSegment();
            // Asset tracks are looked up under the playlist's folder, so they need AUDIO_FOLDER;
            // all other tracks are downloaded.
            InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                    : HttpTransfer.openConnection(item.uri, "audio/*", null, 15000, 30000).getInputStream();

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Exactly one of the three flags is true for each of the three known types.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The MediaStore places the file in the public folder and hands out its stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                file.getParentFile().mkdirs();
                // Before Q the row points at the file path through DATA, and the bytes are written
                // to that file directly.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = new FileOutputStream(file);
            }
            // Both streams are closed even when the copy fails partway.
            try (InputStream input = in; OutputStream output = out) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            }
            // Runs only after the whole copy has finished, so the default never points at a partly
            // written file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = PREFIX + "RINGTONE_SET";
        } catch (IOException e) {
            // reported as ERROR
        }
        // The type is sent back with either action, so the receiver can tell which default the
        // reply concerns.
        Intent reply = new Intent(result).addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
