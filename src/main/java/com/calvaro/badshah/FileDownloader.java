/*
 * Streams one HTTP resource per start intent into a .part file and renames it onto TO_PATH,
 * broadcasting DOWNLOADING, a PROGRESS per chunk, then DOWNLOADED or ERROR. Optional extras set an
 * Accept header, reject listed MIME types and force overwriting an existing target. Every reply
 * copies the start extras, so a receiver can tell which download it belongs to.
 */
package com.calvaro.badshah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI into TO_PATH on its own thread. Every reply carries all extras of the start
 * intent.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    private Intent reply(Intent start, String action) {
        return new Intent("com.calvaro.badshah.FileDownloader.broadcast." + action)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(start);
    }

    private void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File target = new File(intent.getStringExtra("com.calvaro.badshah.extra.TO_PATH"));
        // An existing target without OVERWRITE is reported DOWNLOADED at once, with no DOWNLOADING
        // or PROGRESS before it.
        if (!intent.getBooleanExtra("com.calvaro.badshah.extra.OVERWRITE", false) && target.exists()) {
            send(reply(intent, "DOWNLOADED"));
            return;
        }
        send(reply(intent, "DOWNLOADING"));
        // The file is written beside the target and moved there only when whole.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.calvaro.badshah.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.calvaro.badshah.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // The request goes out here; any 2xx passes, while 404 gives 404 / 100 = 4 and an
            // IOException.
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.calvaro.badshah.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off and the type lower-cased: "text/html; charset=utf-8" becomes
            // "text/html", so list entries must be lower case to match.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long progress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                // Ends when read returns -1; each chunk of at most 16384 bytes sends one PROGRESS
                // with the running total.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    progress += n;
                    send(reply(intent, "PROGRESS")
                            .putExtra("com.calvaro.badshah.extra.PROGRESS_BYTES", progress)
                            .putExtra("com.calvaro.badshah.extra.TOTAL_BYTES", total));
                }
            }
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
            send(reply(intent, "DOWNLOADED"));
        } catch (IOException e) {
            // Removes any partial download; the target, if it existed, is left as it was.
            part.delete();
            // For example java.io.IOException: HTTP 404 followed by the server's reason phrase.
            send(reply(intent, "ERROR").putExtra("com.calvaro.badshah.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
