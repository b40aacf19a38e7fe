package com.selvavel.doaa_elmayet;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads the app's private file FILENAME, written by AudioCacheSaver, back into an AudioCacheMap
 * and broadcasts LOADED with it, or ERROR when the file is missing or can't be read.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.selvavel.doaa_elmayet.extra.FILENAME");
        Intent broadcast = new Intent("com.selvavel.doaa_elmayet.AudioCacheLoader.broadcast.ERROR");
        Parcel parcel = Parcel.obtain();
        try {
            byte[] data = Files.readAllBytes(getFileStreamPath(filename).toPath());
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            broadcast.putExtra("com.selvavel.doaa_elmayet.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
            broadcast.setAction("com.selvavel.doaa_elmayet.AudioCacheLoader.broadcast.LOADED");
        } catch (IOException | RuntimeException e) {
            // the ERROR action stays
        } finally {
            parcel.recycle();
        }

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.selvavel.doaa_elmayet.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
