/*
 * Runs sync against a live WebDAV share reachable at SHARE, using a fresh randomly named file for
 * each test. setUp fakes a Wi-Fi connection named "Дом" and saves ConnectionSettings for that
 * name, URL and credentials, so sync is only expected to run while that network is current. Tests
 * call SyncEngine.sync directly or run HomeWifiJob. They check the server file with the raw HTTP
 * helpers at the end, which send the same Basic credentials.
 */
package ru.syvofen.qkeeper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import ru.syvofen.qkeeper.stubs.AndroidKeyStoreStub;

/** Runs against scripts/dav-server (apache2 with mod_dav on this machine). */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    static final String SHARE = System.getenv().getOrDefault("QKEEPER_DAV_URL", "http://127.0.0.1:"
            + System.getenv().getOrDefault("QKEEPER_DAV_PORT", "18087") + "/dav/");
    private Application app;
    private NoteStore store;
    private String url;

    @Before public void setUp() throws Exception {
        AndroidKeyStoreStub.install();
        app = RuntimeEnvironment.getApplication();
        homeWifi(app, "Дом");
        // A random name keeps tests apart on a shared server; it also means the first PUT creates
        // the file (201) while later PUTs replace it (204).
        url = SHARE + UUID.randomUUID() + ".json";
        new ConnectionSettings("Дом", url, "qkeeper", "qkeeper").save(app);
        store = NoteStore.get(app);
    }

    /** Puts the device on a Wi-Fi network of that name, with the location permissions granted. */
    static void homeWifi(Application app, String ssid) throws Exception {
        // Reading the Wi-Fi name needs location permission and location turned on, so both are set
        // before the connection is faked.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        InetAddress address = InetAddress.getByName("127.0.0.2");
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Android reports an SSID wrapped in double quotes, so the fake does the same.
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(info).setInetAddress(address);
        shadowOf((WifiManager) app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(42);
        shadowOf(connectivity).addNetwork(network, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        // The link address ties the faked network to the same address as the Wi-Fi info.
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(address, 24));
        shadowOf(connectivity).setLinkProperties(network, link);
    }

    private Note local(String title) throws Exception {
        Note note = Note.create();
        note.title = title;
        store.save(note);
        return note;
    }

    /** Runs the arrival job to its end; true when it asked to be rescheduled. */
    private boolean runJob() throws Exception {
        // onStartJob returning true means the job goes on in the background; the empty task
        // awaited on SyncEngine.IO serves as a barrier for that work, and idling the main looper
        // lets the finish call land.
        HomeWifiJob job = Robolectric.buildService(HomeWifiJob.class).create().get();
        JobParameters params = new JobParameters(null, null, HomeWifiSync.ARRIVAL_JOB, null, null,
                null, 0, false, false, false, null, null, null);
        assertTrue(job.onStartJob(params));
        SyncEngine.IO.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(job).getIsJobFinished());
        return shadowOf(job).getIsRescheduleNeeded();
    }

    @Test public void arrivalJobMergesBothWays() throws Exception {
        Note mine = local("С телефона");
        Note other = Note.create();
        other.title = "С планшета";
        // The server starts with only the other device's note; 201 shows the file was new.
        assertEquals(201, http("PUT", url, NoteStore.document(Map.of(other.id, other)).toString()));
        // false means the job finished without asking to be rescheduled.
        assertFalse(runJob());
        assertEquals("С планшета", store.find(other.id).title);
        Map<String, Note> server = NoteStore.parse(new JSONObject(get(url)));
        assertEquals("С телефона", server.get(mine.id).title);
        // After one sync both sides must hold the same document.
        assertTrue(NoteStore.sameDocument(store.exportJson(), new JSONObject(get(url))));
        assertTrue(app.getSharedPreferences("sync-state", 0).getLong("lastSuccess", 0) > 0);
    }

    @Test public void sameNoteEditedOnBothSidesLeavesOneConflictCopyOnBoth() throws Exception {
        Note note = local("Общая");
        // The first sync uploads the note and reports 0 conflicts.
        assertEquals(0, SyncEngine.sync(app, true, () -> false));
        JSONObject remote = new JSONObject(get(url));
        Map<String, Note> notes = NoteStore.parse(remote);
        notes.get(note.id).body = "там";
        // A new revision marks the server copy as changed, so the next sync sees edits on both
        // sides.
        notes.get(note.id).revision = UUID.randomUUID().toString();
        assertEquals(204, http("PUT", url, NoteStore.document(notes).toString()));
        Note edited = store.find(note.id);
        edited.body = "здесь";
        store.save(edited);
        // The count returned is the number of conflicts; the conflict copy must reach the server
        // too.
        assertEquals(1, SyncEngine.sync(app, true, () -> false));
        assertEquals(2, store.all().size());
        assertTrue(store.all().stream().anyMatch(n -> n.title.equals("Общая (конфликт)")));
        assertTrue(NoteStore.sameDocument(store.exportJson(), new JSONObject(get(url))));
    }

    @Test public void otherWifiSyncsNothing() throws Exception {
        // A Wi-Fi name other than the saved one must make sync fail before any upload, so the file
        // is never created (404) and an error is recorded.
        homeWifi(app, "Кафе");
        local("Тайная");
        assertThrows(IOException.class, () -> SyncEngine.sync(app, true, () -> false));
        assertEquals(404, http("GET", url, null));
        assertFalse(app.getSharedPreferences("sync-state", 0).getString("error", "").isEmpty());
        assertTrue("a failed arrival sync is retried with backoff", runJob());
    }

    @Test public void serverThatLostItsFileChangesNothing() throws Exception {
        Note note = local("Важная");
        SyncEngine.sync(app, true, () -> false);
        assertEquals(204, http("DELETE", url, null));
        // A file that vanished from the server makes sync throw rather than treat the server as
        // empty; the local note stays and the file is not recreated.
        assertThrows(IOException.class, () -> SyncEngine.sync(app, true, () -> false));
        assertEquals("Важная", store.find(note.id).title);
        assertEquals(404, http("GET", url, null));
    }

    @Test public void homeWifiBroadcastSchedulesArrivalJob() {
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        jobs.cancel(HomeWifiSync.ARRIVAL_JOB);
        // setPackage makes the broadcast go only to this app's receivers; the job is cancelled
        // first so a pending job can only come from this broadcast.
        app.sendBroadcast(new Intent("ru.syvofen.qkeeper.HOME_WIFI_AVAILABLE").setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertNotNull(jobs.getPendingJob(HomeWifiSync.ARRIVAL_JOB));
    }

    /**
     * Sends Basic authentication with the same "qkeeper:qkeeper" credentials that setUp saved.
     */
    private static HttpURLConnection connect(String method, String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                "qkeeper:qkeeper".getBytes(StandardCharsets.UTF_8)));
        return c;
    }

    /**
     * Returns only the status code; a body is sent as UTF-8 when it is not null, as for PUT.
     */
    static int http(String method, String url, String body) throws Exception {
        HttpURLConnection c = connect(method, url);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int code = c.getResponseCode();
        c.disconnect();
        return code;
    }

    /**
     * getInputStream throws IOException on an error status, so this is only called once the file
     * is known to exist.
     */
    static String get(String url) throws Exception {
        HttpURLConnection c = connect("GET", url);
        try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }
}
