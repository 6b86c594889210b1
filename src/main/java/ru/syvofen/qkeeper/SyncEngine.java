/*
 * Keeps the local notes and one JSON document at a WebDAV URL in step, talking to the server only
 * over the network HomeWifiSync returns for the configured Wi-Fi name. Each attempt GETs the
 * document with its ETag and merges it into NoteStore with acceptSynced. It then exports the
 * merged notes and PUTs them back only when they differ from the server copy. The PUT is
 * conditional, so a concurrent writer makes the server answer 412, and the loop reads and merges
 * again. Success time or the error message is kept in the "sync-state" preferences.
 */
package ru.syvofen.qkeeper;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Трёхсторонняя синхронизация с документом на домашнем сервере WebDAV. */
public final class SyncEngine {
    /** One thread, so two syncs never run at once. */
    public static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * A 412 is retried only while attempt < ATTEMPTS, so there are at most four GET and PUT
     * rounds; a fourth 412 falls through to the non-2xx error.
     */
    private static final int ATTEMPTS = 4;

    private SyncEngine() {}

    /** Returns the number of conflicts the merge resolved; 0 when not configured. */
    public static int sync(Context context, boolean requireBackground, BooleanSupplier cancelled)
            throws Exception {
        ConnectionSettings settings = ConnectionSettings.load(context);
        // Returns before touching "sync-state", so an unconfigured app records neither success nor
        // error.
        if (!settings.configured()) return 0;
        SharedPreferences state = context.getSharedPreferences("sync-state", Context.MODE_PRIVATE);
        try {
            Network network = HomeWifiSync.homeNetwork(context, settings.ssid, null, requireBackground);
            if (network == null) throw new IOException("Нет подключения к домашней сети Wi-Fi «"
                    + settings.ssid + "»");
            NoteStore store = NoteStore.get(context);
            String identity = settings.identity();
            // Conflicts resolved before a refused write count too: the retry merges from them.
            int conflicts = 0;
            // The loop has no exit condition; it ends only by return, by throw, or by continue
            // after a refused write.
            for (int attempt = 1; ; attempt++) {
                // A cancelled sync returns the conflicts counted so far without writing
                // lastSuccess.
                if (cancelled.getAsBoolean()) return conflicts;
                HttpURLConnection get = open(network, settings, "GET");
                int code = get.getResponseCode();
                String etag = get.getHeaderField("ETag");
                JSONObject server;
                // A missing file is merged as an empty document on the first sync only; once this
                // identity has synced, 404 is an error instead.
                if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                    get.disconnect();
                    // After a sync the file must be there; a server that lost it is not emptied
                    // into the local notes.
                    if (store.previouslySynced(identity))
                        throw new IOException("Файл заметок пропал с сервера; локальные заметки не изменены");
                    server = NoteStore.emptyDocument();
                } else if (code / 100 == 2) {
                    try (InputStream in = get.getInputStream()) {
                        server = new JSONObject(new String(ImportExport.readLimited(in,
                                ImportExport.MAX_JSON), StandardCharsets.UTF_8));
                    }
                } else {
                    get.disconnect();
                    throw new IOException("Сервер ответил: " + code);
                }
                if (cancelled.getAsBoolean()) return conflicts;
                // Merges the server document against the stored base for this identity; the
                // returned count adds up over retries.
                conflicts += store.acceptSynced(store.base(identity), server, identity);
                JSONObject sent = store.exportJson();
                // Skips the PUT when the merged export already equals the server copy, so an
                // unchanged sync writes nothing.
                if (!NoteStore.sameDocument(sent, server)) {
                    if (cancelled.getAsBoolean()) return conflicts;
                    HttpURLConnection put = open(network, settings, "PUT");
                    put.setDoOutput(true);
                    put.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // After a 404, If-None-Match: * lets the PUT create the file only if nobody
                    // has meanwhile. Otherwise If-Match makes it replace only the version read.
                    // Without an ETag the write is unconditional.
                    if (code == HttpURLConnection.HTTP_NOT_FOUND) put.setRequestProperty("If-None-Match", "*");
                    else if (etag != null) put.setRequestProperty("If-Match", etag);
                    try (OutputStream out = put.getOutputStream()) {
                        out.write(sent.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    int written = put.getResponseCode();
                    put.disconnect();
                    if (written == HttpURLConnection.HTTP_PRECON_FAILED && attempt < ATTEMPTS) {
                        // Someone else wrote meanwhile, or the ETag was still weak: read again.
                        Thread.sleep(1100L * attempt);
                        continue;
                    }
                    if (written / 100 != 2) throw new IOException("Сервер не принял заметки: " + written);
                    // Passes the written document as both the base and the server copy, since the
                    // server now holds exactly what was sent.
                    store.acceptSynced(sent, sent, identity);
                }
                state.edit().putLong("lastSuccess", System.currentTimeMillis()).remove("error").apply();
                return conflicts;
            }
        } catch (Exception e) {
            // Falls back to toString when the exception has no message, then rethrows so the
            // caller still sees the failure.
            state.edit().putString("error", e.getMessage() == null ? e.toString() : e.getMessage()).apply();
            throw e;
        }
    }

    private static HttpURLConnection open(Network network, ConnectionSettings settings, String method)
            throws IOException {
        // Opening through the given Network keeps the request on the home Wi-Fi even when another
        // network is the default.
        HttpURLConnection connection = (HttpURLConnection) network.openConnection(new URL(settings.url));
        connection.setRequestMethod(method);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        // Caching is off so each GET sees the current body and ETag, which the conditional PUT
        // relies on.
        connection.setUseCaches(false);
        // Basic authentication: user and password joined by a colon, encoded as UTF-8, then
        // Base64.
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (settings.user + ":" + settings.password).getBytes(StandardCharsets.UTF_8)));
        return connection;
    }
}
