/*
 * Drives AudioCacheService through ServiceHost and checks what it is expected to do. A bound
 * client gets the service itself as a CacheStore, and status changes reach both the listener and a
 * STATUS_CHANGE broadcast. DELETE removes the file, or reports why it could not. The cache is
 * saved under a default FILENAME, loaded into a new service and saved again on destroy, and a load
 * started during a save waits for it.
 */
package com.selvavel.doaa_elmayet;

import static com.selvavel.doaa_elmayet.ServiceHost.PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String ID = "http://localhost/a.mp3";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void boundClientSetsItemsAndHearsStatusChanges() {
        ServiceHost host = new ServiceHost();
        host.command("START", "");
        @SuppressWarnings("unchecked")
        CacheStore store = ((ServiceBinder<CacheStore>) host.service.onBind(new Intent())).getService();
        assertSame(host.service, store);
        List<String> heard = new ArrayList<>();
        store.setListener((id, status) -> heard.add(id + " " + status));

        store.setItemOffset(ID, 12);
        store.setItemStatus(ID, CacheItem.Status.READY);
        // Lets the main looper deliver the STATUS_CHANGE broadcast before it is checked.
        host.runUntilQuiet();

        assertEquals(12, store.getItem(ID).offset);
        assertEquals(List.of(ID + " READY"), heard);
        Intent change = host.last("STATUS_CHANGE");
        assertEquals("READY", change.getStringExtra(PREFIX + "extra.STATUS"));
        assertEquals(ID, change.getStringExtra(PREFIX + "extra.FILE"));
    }

    @Test
    public void deleteRemovesTheFileOrBroadcastsWhyNot() throws IOException {
        ServiceHost host = new ServiceHost();
        // Deleting needs no network.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        File file = downloaded(host.service, ID, "a.mp3");
        assertTrue(file.createNewFile());
        host.command("DELETE", ID);
        assertFalse(file.exists());
        assertFalse(host.service.isDownloaded(ID));
        // After a delete the item is expected to stay, with saved cleared and status READY.
        assertEquals(CacheItem.Status.READY, host.service.getItemStatus(ID));
        assertEquals(file.getPath(), host.last("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));

        String folderId = "http://localhost/folder.mp3";
        File folder = downloaded(host.service, folderId, "folder");
        // A folder holding a file cannot be removed by File.delete, so the service is expected to
        // broadcast ERROR naming the path and keep saved true.
        assertTrue(new File(folder, "inside").mkdirs());
        host.command("DELETE", folderId);
        assertTrue(host.last("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains(folder.getPath()));
        assertTrue(host.service.isDownloaded(folderId));

        String lateId = "http://localhost/late.mp3";
        File late = downloaded(host.service, lateId, "late.mp3");
        assertTrue(late.createNewFile());
        // The DELETE is only started, not run. The test then expects destroy, which runs until
        // quiet, to still finish it and broadcast DELETED.
        host.start(ServiceHost.intent("DELETE", lateId));
        host.destroy();
        assertFalse(late.exists());
        assertEquals(lateId, host.last("DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));
    }

    @Test
    public void savedCacheLoadsIntoANewServiceAndIsSavedAgainOnDestroy() {
        ServiceHost first = new ServiceHost();
        downloaded(first.service, ID, "a.mp3");
        // An empty FILENAME is expected to fall back to the default cache file name checked on the
        // next line.
        first.command("SAVE_CACHE", "");
        assertEquals("com.selvavel.doaa_elmayet_cache.dat", first.last("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        first.destroy();

        ServiceHost second = new ServiceHost();
        second.command("LOAD_CACHE", "com.selvavel.doaa_elmayet_cache.dat");
        assertTrue(second.service.isDownloaded(ID));
        assertEquals(CacheItem.Status.DOWNLOADED, second.service.getItemStatus(ID));
        // Both hosts share the app cache dir, so the loaded path matches the second service's
        // cachePath plus "a.mp3".
        assertEquals(new File(second.service.getCachePath(), "a.mp3").getPath(), second.service.getItemPath(ID));
        second.service.setItemStatus(ID, CacheItem.Status.READY);
        // A loaded cache is still expected to report status changes as broadcasts.
        assertEquals("READY", second.last("STATUS_CHANGE").getStringExtra(PREFIX + "extra.STATUS"));

        // Removing the saved file first proves that destroy writes it again.
        assertTrue(context.deleteFile("com.selvavel.doaa_elmayet_cache.dat"));
        second.destroy();
        assertTrue(context.getFileStreamPath("com.selvavel.doaa_elmayet_cache.dat").exists());
    }

    @Test
    public void loadOfAMissingFileFailsAndALoadDuringASaveWaitsForIt() {
        ServiceHost host = new ServiceHost();
        host.command("LOAD_CACHE", "missing.dat");
        // A failed load is expected to send ERROR with an empty FILE extra, and no LOADED.
        assertEquals("", host.last("ERROR").getStringExtra(PREFIX + "extra.FILE"));
        assertNull(host.last("LOADED"));

        downloaded(host.service, ID, "a.mp3");
        // SAVE_CACHE and LOAD_CACHE are both started before anything runs. Only AudioCacheSaver
        // may have been started at this point, because the load waits for the save.
        host.start(ServiceHost.intent("SAVE_CACHE", "c.dat"));
        host.start(ServiceHost.intent("LOAD_CACHE", "c.dat"));
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        assertEquals(1, started.size());
        assertEquals(AudioCacheSaver.class.getName(), started.get(0).getComponent().getClassName());
        host.runUntilQuiet();
        List<Intent> broadcasts = host.broadcasts();
        // The save's SAVED must come before the load's LOADED, as the last two broadcasts.
        assertEquals(PREFIX + "AudioCache.broadcast.SAVED", broadcasts.get(broadcasts.size() - 2).getAction());
        assertEquals(PREFIX + "AudioCache.broadcast.LOADED", broadcasts.get(broadcasts.size() - 1).getAction());
        assertTrue(host.service.isDownloaded(ID));
    }

    /** Marks ID downloaded to NAME in the cache folder, as the downloader's receiver does. */
    private static File downloaded(AudioCacheService service, String id, String name) {
        // Only the folder is made here; callers create the file itself when they need one.
        File file = new File(service.getCachePath(), name);
        file.getParentFile().mkdirs();
        service.setItemPath(id, file.getPath());
        service.setItemSaved(id, true);
        service.setItemStatus(id, CacheItem.Status.DOWNLOADED);
        return file;
    }
}
