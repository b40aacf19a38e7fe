/*
 * Checks AudioCacheMap by itself under Robolectric. Getters must not add items, setters must add
 * them, the listener must hear only real status changes, and a Parcel round trip must keep the
 * path, offset, status, saved flag and cache folder.
 */
package com.selvavel.doaa_elmayet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    /**
     * The query string shows that getItemName keeps only the last path segment.
     */
    private static final String ID = "http://localhost/audio/a.mp3?v=1";

    @Test
    public void settersAddItemsListenerHearsRealChangesAndParcelKeepsItems() {
        AudioCacheMap map = new AudioCacheMap();
        List<String> heard = new ArrayList<>();
        map.setListener((id, status) -> heard.add(id + " " + status));

        assertEquals("", map.getItemPath(ID));
        assertFalse(map.hasItem(ID));
        map.setItemPath(ID, "/cache/a.mp3");
        assertTrue(map.hasItem(ID));
        assertEquals("a.mp3", map.getItemName(ID));

        // NONE is already the starting status, READY is set twice, and setItemSaved never touches
        // status. So exactly one event, READY, is expected.
        map.setItemStatus(ID, CacheItem.Status.NONE);
        map.setItemOffsetStatus(ID, 7, CacheItem.Status.READY);
        map.setItemStatus(ID, CacheItem.Status.READY);
        map.setItemSaved("http://localhost/b.mp3", true);
        assertEquals(List.of(ID + " READY"), heard);
        assertTrue(map.getCachePath().startsWith(AudioCacheApplication.context.getCacheDir().getPath()));
        assertNotEquals(map.generateTempPath(ID), map.generateTempPath(ID));

        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertEquals(map.getCachePath(), copy.getCachePath());
        assertEquals("/cache/a.mp3", copy.getItemPath(ID));
        assertEquals(7, copy.getItem(ID).offset);
        assertEquals(CacheItem.Status.READY, copy.getItemStatus(ID));
        // ID was never marked saved, while b.mp3 exists only because setItemSaved created it, and
        // it still survives the parcel.
        assertFalse(copy.isDownloaded(ID));
        assertTrue(copy.isDownloaded("http://localhost/b.mp3"));
    }
}
