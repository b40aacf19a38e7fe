/*
 * Tests downloads end to end against a local HttpServer through ServiceHost and AudioCacheService.
 * The server records each request's Accept header, so the size of accepts counts the requests
 * made. It answers paths ending in .html as text/html, paths starting with /missing with 404, and
 * everything else as audio/mpeg with the body "body of <path>". The tests cover a full download
 * and cache hit, an overwrite, HTTP and type errors, a cancel, an empty URI and an offline start.
 */
package com.selvavel.doaa_elmayet;

import static com.selvavel.doaa_elmayet.ServiceHost.PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private HttpServer server;
    private String base;
    private final List<String> accepts = new ArrayList<>();

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("body of " + path).getBytes(StandardCharsets.UTF_8);
            // The charset parameter checks that the downloader ignores parameters when matching
            // the MIME type.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html")? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing")? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void downloadsIntoTheCacheThenServesItFromThere() throws IOException {
        ServiceHost host = new ServiceHost();
        String uri = base + "/a.mp3";
        // AUTOPLAY must be carried through to the DOWNLOADED broadcast, as checked below.
        host.start(ServiceHost.intent("DOWNLOAD", uri).putExtra(PREFIX + "extra.AUTOPLAY", true));
        host.runUntilQuiet();

        List<String> statuses = new ArrayList<>();
        for (Intent intent : host.broadcasts()) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) {
                statuses.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
            }
        }
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertEquals(List.of("audio/*"), accepts);
        String path = host.service.getItemPath(uri);
        assertTrue(path.startsWith(host.service.getCachePath()));
        assertEquals("body of /a.mp3", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        assertTrue(host.service.isDownloaded(uri));
        Intent downloaded = host.last("DOWNLOADED");
        assertEquals(path, downloaded.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertTrue(downloaded.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));

        // A second plain DOWNLOAD is expected to be served from the cache: ALREADY_IN_CACHE,
        // status READY, and no new request, so accepts stays at 1.
        host.command("DOWNLOAD", uri);
        assertEquals(CacheItem.Status.READY, host.service.getItemStatus(uri));
        assertEquals(path, host.last("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(1, accepts.size());

        // OVERWRITE forces a second request, and the item gets a new temp path.
        host.start(ServiceHost.intent("DOWNLOAD", uri).putExtra(PREFIX + "extra.OVERWRITE", true));
        host.runUntilQuiet();
        assertEquals(2, accepts.size());
        assertNotEquals(path, host.service.getItemPath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, host.service.getItemStatus(uri));
    }

    @Test
    public void failedCancelledAndOfflineDownloads() throws IOException {
        ServiceHost host = new ServiceHost();
        for (String name : new String[] {"/missing.mp3", "/page.html"}) {
            host.command("DOWNLOAD", base + name);
            assertEquals(CacheItem.Status.ERROR, host.service.getItemStatus(base + name));
            assertTrue(host.last("ERROR").getStringExtra(PREFIX + "extra.FILE").contains(base + name));
            // Neither the 404 nor the text/html response leaves a file at the item's path.
            assertFalse(new File(host.service.getItemPath(base + name)).exists());
        }

        String cancelled = base + "/cancelled.mp3";
        // Starting without running lets the test create the target file before the downloader
        // runs, so the downloader sees it and cancels.
        host.start(ServiceHost.intent("DOWNLOAD", cancelled));
        File existing = new File(host.service.getItemPath(cancelled));
        assertTrue(existing.createNewFile());
        host.runUntilQuiet();
        assertEquals(CacheItem.Status.CANCELLED, host.service.getItemStatus(cancelled));
        // The pre-made empty file stays empty, showing nothing was written.
        assertEquals(0, existing.length());

        int requests = accepts.size();
        // An empty URI is expected to create no item at all.
        host.command("DOWNLOAD", "");
        assertFalse(host.service.hasItem(""));
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, DOWNLOAD is expected to add no item and send no request; the
        // unchanged count of accepts below confirms it.
        shadowOf(manager).setActiveNetworkInfo(null);
        host.command("DOWNLOAD", base + "/offline.mp3");
        assertFalse(host.service.hasItem(base + "/offline.mp3"));
        assertEquals(requests, accepts.size());
    }
}
