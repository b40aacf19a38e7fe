/*
 * Android service that keeps a store of audio items keyed by source URI and runs the background
 * work on it. Its CacheStore methods forward to the store held in cache, or return empty values
 * once onDestroy has set cache to null. Commands arrive through onStartCommand and start the
 * FileDownloader, AudioCacheSaver or AudioCacheLoader services by intent. Receivers registered in
 * onCreate turn those services' result broadcasts into status changes and this service's own
 * AudioCache broadcasts. The saving and loading fields let only one save or load of a file name
 * run at a time, and a load asked for during a save is held in pendingFileName until the save
 * ends.
 */
package com.selvavel.doaa_elmayet;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

    /**
     * Name of the file the store was last loaded from. onDestroy saves the store back under this
     * name, and saveCache does nothing while it is empty.
     */
    String loadedFileName = "";
    /**
     * A load requested while a save was running, started by the saver receiver once that save
     * ends. It holds one name, so a later request replaces an earlier one.
     */
    String pendingFileName = "";
    /**
     * The whole store is replaced by the parceled copy when a load finishes, and it is nulled in
     * onDestroy, which is why most methods check it for null first.
     */
    CacheStore cache = new AudioCacheMap();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private final Handler handler = new Handler();
    private boolean saving;
    private boolean loading;
    /**
     * Blocks a second save under the same name, and filters saver broadcasts so that only the
     * result of the current save is acted on.
     */
    private String savingFileName;
    /**
     * Same role for loads: it blocks a repeat request and is matched against the FILENAME extra of
     * loader broadcasts.
     */
    private String loadingFileName;
    /**
     * External listener, called after each status-change broadcast.
     */
    private CacheStore.CacheListener listener;

    @Override
    public final CacheItem getItem(String id) {
        // Returns CacheItem.empty() instead of failing when the service has been destroyed and
        // cache is null.
        return cache != null? cache.getItem(id) : CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        return cache != null? cache.getCachePath() : "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setItemOffset(String id, int offset) {
        if (cache != null) {
            cache.setItemOffset(id, offset);
        }
    }

    @Override
    public final void setItemOffsetStatus(String id, int offset, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemOffsetStatus(id, offset, status);
        }
    }

    @Override
    public final void setItemStatus(final String id, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemStatus(id, status);
        }
    }

    @Override
    public final void setItemPath(String id, String path) {
        if (cache != null) {
            cache.setItemPath(id, path);
        }
    }

    @Override
    public final void setItemSaved(String id, boolean saved) {
        if (cache != null) {
            cache.setItemSaved(id, saved);
        }
    }

    /**
     * Returns true when the file is already cached or a download was started, and false for a null
     * or empty URI, a null store, or no network connection. overwrite only decides whether the
     * cache check is skipped.
     */
    final public boolean downloadAudio(final String uri, boolean overwrite, final boolean autoplay) {
        if (cache == null || uri == null || uri.length()==0) return false;

        if (!overwrite && cache.isDownloaded(uri)) {
            final String path = cache.getItemPath(uri);
            // The stored path may name a file that has since been removed from disk; in that case
            // the code falls through and downloads again.
            if (new File(path).exists()) {
                // Marks the item READY and broadcasts ALREADY_IN_CACHE with the stored path and
                // the autoplay flag, so the caller can play it without downloading.
                cache.setItemStatus(uri, CacheItem.Status.READY);
                // send already-in-cache broadcast
                Intent intent = new Intent();
                intent.setAction("com.selvavel.doaa_elmayet.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.selvavel.doaa_elmayet.extra.FROM_URI", uri);
                intent.putExtra("com.selvavel.doaa_elmayet.extra.TO_PATH", path);
                intent.putExtra("com.selvavel.doaa_elmayet.extra.AUTOPLAY",autoplay);
                sendBroadcast(intent);

                return true;
            }
        }

        // Without a connection nothing changes: no status is set and the method returns false.
        if (NetworkUtils.isConnected()) {
            cache.setItemStatus(uri, CacheItem.Status.QUEUED);

            File dir = new File(cache.getCachePath());
            // Creates the cache directory before the downloader writes into it. mkdirs returning
            // false for a directory that already exists is harmless here.
            dir.mkdirs();

            // generate temporary file path for the new file to use
            final String tempPath = cache.generateTempPath(uri);
            // The item's path is set to the temporary path first, so the TO_PATH extra below reads
            // that same path back from the store.
            cache.setItemPath(uri, tempPath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.selvavel.doaa_elmayet.extra.FROM_URI", uri);
            intent.putExtra("com.selvavel.doaa_elmayet.extra.TO_PATH", cache.getItemPath(uri));
            intent.putExtra("com.selvavel.doaa_elmayet.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.selvavel.doaa_elmayet.extra.AUTOPLAY", autoplay);
            // The downloader always gets OVERWRITE false; the caller's overwrite flag has already
            // been applied by skipping the cache check.
            intent.putExtra("com.selvavel.doaa_elmayet.extra.OVERWRITE", false);
            ArrayList<String> mime_types = new ArrayList<>();
            mime_types.add("text/html");
            intent.putStringArrayListExtra("com.selvavel.doaa_elmayet.extra.UNACCEPTABLE_MIME_TYPES", mime_types);
            startService(intent);

            return true;
        }

        return false;
    }

    /**
     * Generic error with an empty FILE and no message. It is used when the loader, the saver or
     * the downloader reports an error without a message.
     */
    final void broadcastError() {
        // send error broadcast
        Intent intent = new Intent();
        intent.setAction("com.selvavel.doaa_elmayet.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvavel.doaa_elmayet.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastStatusChange(String id, CacheItem.Status status) {
        // notify UI on status change
        Intent intent = new Intent();
        intent.setAction("com.selvavel.doaa_elmayet.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, so a receiver can turn it back with
        // CacheItem.Status.valueOf.
        intent.putExtra("com.selvavel.doaa_elmayet.extra.STATUS", status.name());
        intent.putExtra("com.selvavel.doaa_elmayet.extra.FILE", id);
        sendBroadcast(intent);
    }

    @Override
    public final boolean hasItem(String id) {
        return cache != null? cache.hasItem(id) : false;
    }

    @Override
    public final boolean isDownloaded(String id) {
        return cache != null? cache.isDownloaded(id) : false;
    }

    @Override
    public final CacheItem.Status getItemStatus(String id) {
        return cache != null? cache.getItemStatus(id) : CacheItem.Status.NONE;
    }

    @Override
    public final String getItemPath(String id) {
        return cache != null? cache.getItemPath(id) : "";
    }

    @Override
    public final String getItemName(String id) {
        return cache != null? cache.getItemName(id) : "";
    }

    @Override
    public final String generateTempPath(String source) {
        return cache != null? cache.generateTempPath(source) : "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder holding this service, which gives clients direct
        // access to its methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, not onBind, when clients bind again after
        // all of them unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // A null store or the shared EMPTY instance is replaced, so the listener below is attached
        // to a fresh map of this service's own.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Every status change reported by the store is broadcast first and then passed to the
        // external listener.
        cache.setListener(new CacheStore.CacheListener() {
            @Override
            public final void onStatusChanged(String id, CacheItem.Status status) {
                broadcastStatusChange(id, status);
                // forward to the external listener if one is set
                if (listener != null) {
                    listener.onStatusChanged(id, status);
                }
            }
        });

        // Each receiver is registered only if it is not registered already, so a repeated onCreate
        // cannot register it twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvavel.doaa_elmayet.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.selvavel.doaa_elmayet.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.selvavel.doaa_elmayet.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.selvavel.doaa_elmayet.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            registerAppReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvavel.doaa_elmayet.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.selvavel.doaa_elmayet.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.selvavel.doaa_elmayet.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            registerAppReceiver(saverReceiver, filter);

            // The saving state is reset together with registering the receiver that clears it.
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvavel.doaa_elmayet.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.selvavel.doaa_elmayet.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.selvavel.doaa_elmayet.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            registerAppReceiver(loaderReceiver, filter);

            loading = false;
            loadingFileName = "";
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From TIRAMISU on, a receiver registered at runtime must state whether it is exported.
        // RECEIVER_NOT_EXPORTED lets only this app, or the system, deliver to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    final void saveCache(final String filename) {
        // Skips an empty name, a destroyed service, and a name whose save is already running.
        if (filename == null || filename.length() == 0 || cache == null || filename.equals(savingFileName))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The store goes into the intent as a parcel, so it must be an AudioCacheMap. Every
        // assignment to cache in this class uses that type.
        intent.putExtra("com.selvavel.doaa_elmayet.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.selvavel.doaa_elmayet.extra.FILENAME", filename);

        // The flag is set before the saver starts, so a loadCache arriving in the meantime is
        // deferred into pendingFileName.
        saving = true;
        savingFileName = filename;

        startService(intent);
    }

    /**
     * Returns true for any valid URI whose item is downloaded, even when its path is empty and
     * nothing changes. Deleting an existing file runs asynchronously in DeleteFileTask, whose
     * callback may run after the service has been destroyed.
     */
    final public boolean deleteAudio(final String uri) {
        if (cache != null && uri != null && uri.length() > 0 && cache.isDownloaded(uri)) {
            final String path = cache.getItemPath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                // cache is null once the service was destroyed during the delete.
                                if (cache != null) {
                                    cache.setItemSaved(uri, false);
                                    cache.setItemStatus(uri, CacheItem.Status.READY);
                                }
                                /* broadcast deleted */
                                broadcastDeleted(uri, path);
                            } else {
                                /* broadcast error */
                                broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // The file is already gone, so the item is only marked unsaved and READY, and
                    // no DELETED broadcast is sent.
                    cache.setItemSaved(uri, false);
                    cache.setItemStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    final void broadcastDeleted(final String uri, final String path) {
        // send deleted broadcast
        Intent intent = new Intent();
        intent.setAction("com.selvavel.doaa_elmayet.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvavel.doaa_elmayet.extra.FROM_URI", uri);
        intent.putExtra("com.selvavel.doaa_elmayet.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    /**
     * Error broadcast that names the item and carries a message, used when a delete fails.
     */
    final void broadcastError(String id, String message) {
        // send error broadcast
        Intent intent = new Intent();
        intent.setAction("com.selvavel.doaa_elmayet.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvavel.doaa_elmayet.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.selvavel.doaa_elmayet.extra.FILE", id);
        sendBroadcast(intent);
    }

    /**
     * Shared by cancelled loads and cancelled saves; it carries only the file name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.selvavel.doaa_elmayet.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvavel.doaa_elmayet.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results from work still running no longer reach
        // this service. Clearing savingFileName also means a save already running under
        // loadedFileName does not block the final save below.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;

            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loading = false;
            loadingFileName = "";
        }

        // Runs before cache is nulled, because saveCache returns early on a null store. If no file
        // was ever loaded, the name is empty and nothing is saved.
        saveCache(loadedFileName);

        // The listener is detached so the store no longer calls back into the destroyed service.
        if (cache != null)
            cache.setListener(null);
        cache = null;
    }

    /**
     * Maps the downloader's results to item statuses and AudioCache broadcasts. URIs that are
     * empty or not in the store are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.selvavel.doaa_elmayet.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.selvavel.doaa_elmayet.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    final String path = intent.getStringExtra("com.selvavel.doaa_elmayet.extra.TO_PATH");

                    // The status is set before the DOWNLOADING broadcast goes out, so a receiver
                    // querying the store sees the new status.
                    cache.setItemStatus(uri, CacheItem.Status.DOWNLOADING);

                    // send downloading broadcast
                    Intent handoff = new Intent();
                    handoff.setAction("com.selvavel.doaa_elmayet.AudioCache.broadcast.DOWNLOADING");
                    handoff.addCategory(Intent.CATEGORY_DEFAULT);
                    handoff.putExtra("com.selvavel.doaa_elmayet.extra.FROM_URI", uri);
                    handoff.putExtra("com.selvavel.doaa_elmayet.extra.TO_PATH", path);
                    sendBroadcast(handoff);
                }
            }

            if ("com.selvavel.doaa_elmayet.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.selvavel.doaa_elmayet.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {

                    final String path = intent.getStringExtra("com.selvavel.doaa_elmayet.extra.TO_PATH");

                    // The item is marked saved along with the DOWNLOADED status. The AUTOPLAY
                    // extra comes back from the downloader as it was sent in downloadAudio.
                    cache.setItemSaved(uri, true);
                    cache.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
                    // whether to play once downloaded
                    final boolean autoplay = intent.getBooleanExtra("com.selvavel.doaa_elmayet.extra.AUTOPLAY",false);

                    // send downloaded broadcast
                    Intent handoff = new Intent();
                    handoff.setAction("com.selvavel.doaa_elmayet.AudioCache.broadcast.DOWNLOADED");
                    handoff.addCategory(Intent.CATEGORY_DEFAULT);
                    handoff.putExtra("com.selvavel.doaa_elmayet.extra.FROM_URI", uri);
                    handoff.putExtra("com.selvavel.doaa_elmayet.extra.TO_PATH", path);
                    handoff.putExtra("com.selvavel.doaa_elmayet.extra.AUTOPLAY", autoplay);
                    sendBroadcast(handoff);
                }
            } else if ("com.selvavel.doaa_elmayet.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.selvavel.doaa_elmayet.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    // A cancelled download only changes the status; no AudioCache broadcast is
                    // sent from here.
                    cache.setItemStatus(uri, CacheItem.Status.CANCELLED);
                }
            } else if ("com.selvavel.doaa_elmayet.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.selvavel.doaa_elmayet.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    cache.setItemStatus(uri, CacheItem.Status.ERROR);

                    // pass the error broadcast upwards if a message has come with it
                    final String message = intent.getStringExtra("com.selvavel.doaa_elmayet.extra.ERROR_MESSAGE");
                    // With a message, the error is forwarded as an AudioCache ERROR for this URI.
                    // Without one, the generic error with an empty FILE is sent.
                    if (message != null && message.length() > 0) {
                        Intent handoff = new Intent();
                        handoff.setAction("com.selvavel.doaa_elmayet.AudioCache.broadcast.ERROR");
                        handoff.addCategory(Intent.CATEGORY_DEFAULT);
                        handoff.putExtra("com.selvavel.doaa_elmayet.extra.ERROR_MESSAGE", message);
                        handoff.putExtra("com.selvavel.doaa_elmayet.extra.FILE", uri);
                        sendBroadcast(handoff);
                    } else {
                        broadcastError();
                    }
                }
            }
        }

    }

    /**
     * Handles loader results. Results whose file name does not match the running load are dropped,
     * so an outdated or unrelated load cannot replace the store.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.selvavel.doaa_elmayet.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.selvavel.doaa_elmayet.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFileName))
                    return;

                loadedFileName = filename;
                // The whole store is replaced by the parceled copy from the loader, and
                // loadedFileName now names the file that onDestroy saves back to.
                cache = (AudioCacheMap) intent.getParcelableExtra("com.selvavel.doaa_elmayet.extra.AUDIO_CACHE");

                // A deferred request for this same file is now satisfied, so it is cleared.
                if (filename.equals(pendingFileName))
                    pendingFileName = "";

                // attach the status listener to the loaded cache
                cache.setListener(new CacheStore.CacheListener() {
                    @Override
                    public final void onStatusChanged(String id, CacheItem.Status status) {
                        broadcastStatusChange(id, status);
                        // forward to the external listener if one is set
                        if (listener != null) {
                            listener.onStatusChanged(id, status);
                        }
                    }
                });

                // LOADED is broadcast only after the new store has its listener, so status changes
                // that follow are reported.
                broadcastLoaded(filename);

                // The loading state is cleared after the broadcast. Until then, a repeat request
                // for the same file is still ignored.
                loading = false;
                loadingFileName = "";
            } else if ("com.selvavel.doaa_elmayet.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.selvavel.doaa_elmayet.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFileName))
                    return;

                // A cancelled load keeps the current store unchanged.
                broadcastCancelled(filename);

                loading = false;
                loadingFileName = "";
            } else if ("com.selvavel.doaa_elmayet.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.selvavel.doaa_elmayet.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFileName))
                    return;

                broadcastError();

                loading = false;
                loadingFileName = "";
            }
        }

    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.selvavel.doaa_elmayet.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvavel.doaa_elmayet.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Ignores an empty name, a destroyed service, and a name that is already loading. For example,
     * while a save of a runs, loadCache(b) and then loadCache(c) leave pendingFileName as c, and c
     * is loaded once the saver reports on a.
     */
    final void loadCache(final String filename) {
        if (filename == null || filename.length() == 0 || cache == null || filename.equals(loadingFileName))
            return;

        // A load asked for while a save runs waits for the saver's receiver to start it.
        if (saving) {
            // Loading now would replace the store while the saver may still be writing it out, so
            // the request waits for the saver's receiver.
            pendingFileName = filename;
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.selvavel.doaa_elmayet.extra.FILENAME", filename);

        loading = true;
        loadingFileName = filename;

        startService(intent);

        // When the pending load itself is started here, it is cleared so that it is not started a
        // second time.
        if (filename.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * Ends the current save. Whatever the outcome (saved, cancelled or error), it clears the
     * saving state and then starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.selvavel.doaa_elmayet.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.selvavel.doaa_elmayet.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName))
                    return;

                broadcastSaved(filename);

                // The saving state must be cleared before loadCache runs, or loadCache would defer
                // the pending load again.
                saving = false;
                savingFileName = "";

                if (pendingFileName != null && pendingFileName.length() > 0) {
                    // loadCache can still return without loading, for example when the same file
                    // is already loading; pendingFileName is cleared either way.
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.selvavel.doaa_elmayet.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.selvavel.doaa_elmayet.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName))
                    return;

                broadcastCancelled(filename);

                saving = false;
                savingFileName = "";

                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.selvavel.doaa_elmayet.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.selvavel.doaa_elmayet.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName))
                    return;

                broadcastError();

                saving = false;
                savingFileName = "";

                if (pendingFileName!= null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
        }

    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.selvavel.doaa_elmayet.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvavel.doaa_elmayet.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // START only brings the service up; it has no work of its own to do.
        if (action.equals("com.selvavel.doaa_elmayet.AudioCache.action.START")) {
            return Service.START_NOT_STICKY;
        }

        if (action.equals("com.selvavel.doaa_elmayet.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.selvavel.doaa_elmayet.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // The same default file name is used for SAVE_CACHE and LOAD_CACHE, so a save and
                // a load without a name refer to the same file.
                filename = "com.selvavel.doaa_elmayet_cache.dat";
            }
            saveCache(filename);
        }

        if (action.equals("com.selvavel.doaa_elmayet.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.selvavel.doaa_elmayet.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.selvavel.doaa_elmayet_cache.dat";
            }
            loadCache(filename);
        }

        if (action.equals("com.selvavel.doaa_elmayet.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.selvavel.doaa_elmayet.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.selvavel.doaa_elmayet.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.selvavel.doaa_elmayet.extra.AUTOPLAY", false);
            // The result of downloadAudio is not reported back here; the caller learns the outcome
            // only through the broadcasts.
            downloadAudio(uri, overwrite, autoplay);
        }

        if (action.equals("com.selvavel.doaa_elmayet.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.selvavel.doaa_elmayet.extra.FROM_URI");
            deleteAudio(uri);
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
        // request arrives.
        return Service.START_NOT_STICKY;
    }

}
