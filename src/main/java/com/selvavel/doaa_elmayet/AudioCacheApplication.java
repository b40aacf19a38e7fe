package com.selvavel.doaa_elmayet;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for code that is called without one: NetworkUtils and the cache
 * folder of AudioCacheMap.
 */
public class AudioCacheApplication extends Application {

    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
