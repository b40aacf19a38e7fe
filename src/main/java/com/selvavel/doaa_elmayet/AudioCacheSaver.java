/*
 * Runs on an IntentService worker thread. It turns the AudioCacheMap from AUDIO_CACHE into the
 * bytes of a marshalled Parcel, writes them to the private file FILENAME, then broadcasts SAVED or
 * ERROR, echoing FILENAME back.
 */
package com.selvavel.doaa_elmayet;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AUDIO_CACHE map, in its Parcel form, to the app's private file FILENAME and
 * broadcasts SAVED, or ERROR when it can't.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.selvavel.doaa_elmayet.extra.FILENAME");
        // Without this extra, map is null and writeToParcel throws NullPointerException, which is
        // caught below and becomes ERROR.
        AudioCacheMap map = intent.getParcelableExtra("com.selvavel.doaa_elmayet.extra.AUDIO_CACHE");
        String result = "SAVED";
        Parcel parcel = Parcel.obtain();
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            map.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        } finally {
            parcel.recycle();
        }

        // The action ends in SAVED, or in ERROR after any IO or runtime failure.
        Intent broadcast = new Intent("com.selvavel.doaa_elmayet.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.selvavel.doaa_elmayet.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
