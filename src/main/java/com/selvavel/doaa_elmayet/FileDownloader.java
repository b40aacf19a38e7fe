/*
 * Handles one download per intent on the IntentService worker thread and reports each step as a
 * broadcast that carries FROM_URI. An existing target with no OVERWRITE stops it before any
 * network use. Otherwise it makes the request with the optional Accept header, rejects non-2xx
 * codes and listed MIME types, and streams the body to TO_PATH between the DOWNLOADING and
 * DOWNLOADED broadcasts. Any failure during the transfer deletes the target file.
 */
package com.selvavel.doaa_elmayet;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads FROM_URI into TO_PATH, one intent at a time, and broadcasts DOWNLOADING, DOWNLOADED,
 * CANCELLED (TO_PATH holds a file and OVERWRITE is false) or ERROR.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.selvavel.doaa_elmayet.extra.";
    private static final String BROADCAST = "com.selvavel.doaa_elmayet.FileDownloader.broadcast.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        final String path = intent.getStringExtra(EXTRA + "TO_PATH");
        final File file = new File(path);

        // The file is left untouched, and no request is made.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            sendBroadcast(broadcast("CANCELLED", uri));
            return;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Integer division keeps the class of the code: 404 gives 4, which is an error, and
            // 204 gives 2, which passes.
            if (code / 100 != 2) {
                sendError(uri, "HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
                return;
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are stripped before matching, so "text/html; charset=utf-8" is compared
            // as "text/html".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                sendError(uri, "Unacceptable content type " + type + ": " + uri);
                return;
            }

            // Sent only after the status and type checks pass, and before any byte is written.
            sendBroadcast(broadcast("DOWNLOADING", uri).putExtra(EXTRA + "TO_PATH", path));
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
            }
            sendBroadcast(broadcast("DOWNLOADED", uri).putExtra(EXTRA + "TO_PATH", path)
                    .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)));
        } catch (IOException | RuntimeException e) {
            // Removes a partly written file, including one that OVERWRITE allowed to be replaced.
            // The HTTP and type errors above return before the file is opened.
            file.delete();
            sendError(uri, e.toString());
        } finally {
            // The finally block also runs after the early returns, so every opened connection is
            // released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendError(String uri, String message) {
        sendBroadcast(broadcast("ERROR", uri).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private static Intent broadcast(String name, String uri) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        return intent;
    }
}
