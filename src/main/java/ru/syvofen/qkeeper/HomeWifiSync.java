/*
 * Ties background sync to a configured home Wi-Fi network. When sync is enabled and the settings
 * are configured, install registers a Wi-Fi callback that fires a broadcast to HomeWifiReceiver,
 * adds an in-process callback and a periodic recovery job, then queues a one-shot arrival job;
 * otherwise it removes all of these. Both jobs run HomeWifiJob, require Wi-Fi, and are scheduled
 * only when no job with the same id is pending. The other helpers check the location permission
 * and service needed to read the SSID, then find the Network whose IPv4 address equals the one
 * WifiInfo reports.
 */
package ru.syvofen.qkeeper;

import android.Manifest;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

public final class HomeWifiSync {
    public static final int ARRIVAL_JOB = 7301;
    public static final int RECOVERY_JOB = 7302;
    /**
     * The in-process callback lives only as long as this process. Null means none is registered,
     * so install creates a new one. It is read and written only under the class lock.
     */
    private static ConnectivityManager.NetworkCallback liveCallback;

    private HomeWifiSync() {
    }

    public static boolean enabled(Context context) {
        return context.getSharedPreferences("sync-state", Context.MODE_PRIVATE).getBoolean("enabled", true);
    }

    /**
     * The SharedPreferences edit is visible in memory at once, so install reads the new flag and
     * updates the registrations to match it.
     */
    public static void setEnabled(Context context, boolean value) {
        context.getSharedPreferences("sync-state", Context.MODE_PRIVATE).edit()
                .putBoolean("enabled", value)
                .apply();
        install(context);
    }

    /**
     * Null and "<unknown ssid>" become "", and one pair of surrounding quotes is stripped, so
     * "\"Home\"" becomes "Home". A lone quote character is shorter than 2, so it is returned
     * unchanged.
     */
    public static String ssid(String value) {
        if (value == null || value.equals("<unknown ssid>")) return "";
        if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * An empty expected name never matches. Without this check, an unreadable SSID ("") would
     * match a blank setting.
     */
    public static boolean matches(String expected, String actual) {
        return expected != null && !expected.isEmpty() && expected.equals(ssid(actual));
    }

    private static NetworkRequest wifi() {
        return new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
    }

    /**
     * A fixed request code and the same action give the same PendingIntent on every call. That
     * lets the teardown branch unregister what an earlier call registered.
     */
    private static PendingIntent operation(Context context) {
        Intent intent = new Intent(context, HomeWifiReceiver.class)
                .setAction("ru.syvofen.qkeeper.HOME_WIFI_AVAILABLE");
        return PendingIntent.getBroadcast(context, 7300, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static synchronized void install(Context context) {
        ConnectionSettings settings;
        // If the settings fail to load, nothing is registered or cancelled.
        try {
            settings = ConnectionSettings.load(context);
        } catch (Exception ignored) {
            return;
        }
        Context app = context.getApplicationContext();
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // Teardown throws away any failure to unregister, such as when nothing was registered.
        if (!enabled(app) || !settings.configured()) {
            try {
                manager.unregisterNetworkCallback(operation(app));
            } catch (RuntimeException ignored) {
            }
            if (liveCallback != null) {
                try {
                    manager.unregisterNetworkCallback(liveCallback);
                } catch (RuntimeException ignored) {
                }
                liveCallback = null;
            }
            jobs.cancel(ARRIVAL_JOB);
            jobs.cancel(RECOVERY_JOB);
            return;
        }
        manager.registerNetworkCallback(wifi(), operation(app));
        // Only one live callback is kept. It holds on to the settings loaded by the call that
        // created it.
        if (liveCallback == null) {
            ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    enqueue(app, settings);
                }

                @Override
                public void onLost(Network network) {
                    // A lost Wi-Fi network registers the PendingIntent callback again, but only if
                    // sync is still enabled.
                    synchronized (HomeWifiSync.class) {
                        if (enabled(app) && settings.configured()) {
                            manager.registerNetworkCallback(wifi(), operation(app));
                        }
                    }
                }
            };
            manager.registerNetworkCallback(wifi(), callback);
            liveCallback = callback;
        }
        // The recovery job runs every 15 minutes while Wi-Fi is present and is persisted across
        // reboots.
        JobInfo recovery = new JobInfo.Builder(RECOVERY_JOB,
                new ComponentName(app, HomeWifiJob.class))
                .setRequiredNetwork(wifi())
                .setPeriodic(15 * 60 * 1000L)
                .setPersisted(true)
                .build();
        // Calling schedule with an existing id would replace that job, so an existing pending job
        // is left alone.
        if (jobs.getPendingJob(RECOVERY_JOB) == null) {
            jobs.schedule(recovery);
        }
        enqueue(app, settings);
    }

    /**
     * Any failure while loading the settings is ignored, and in that case nothing is queued.
     */
    public static synchronized void enqueue(Context context) {
        try {
            enqueue(context, ConnectionSettings.load(context));
        } catch (Exception ignored) {
        }
    }

    private static synchronized void enqueue(Context context, ConnectionSettings settings) {
        if (!enabled(context) || !settings.configured()) return;
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        JobInfo job = new JobInfo.Builder(ARRIVAL_JOB,
                new ComponentName(context, HomeWifiJob.class))
                .setRequiredNetwork(wifi())
                .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setPersisted(true)
                .build();
        // Repeated Wi-Fi events fold into the one pending arrival job.
        if (jobs.getPendingJob(ARRIVAL_JOB) == null) {
            jobs.schedule(job);
        }
    }

    public static boolean locationAllowed(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean backgroundAllowed(Context context) {
        // Before Android Q there is no separate background location permission, so it counts as
        // granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks run in order and the first failure message is returned. An empty string means reading
     * the SSID should be allowed.
     */
    public static String permissionProblem(Context context, boolean requireBackground) {
        if (!locationAllowed(context)) {
            return "Для имени Wi-Fi разрешите точный доступ к местоположению";
        }
        LocationManager location = context.getSystemService(LocationManager.class);
        if (location == null || !location.isLocationEnabled()) {
            return "Включите геолокацию Android, чтобы система разрешила читать имя Wi-Fi";
        }
        if (requireBackground && !backgroundAllowed(context)) {
            return "Для закрытого приложения разрешите местоположение «Всегда»";
        }
        return "";
    }

    public static String currentSsid(Context context) {
        // Returning "" here means matches() will reject the network.
        if (!permissionProblem(context, false).isEmpty()) return "";
        try {
            WifiInfo info = ((WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            return info == null ? "" : ssid(info.getSSID());
        } catch (SecurityException ignored) {
            return "";
        }
    }

    public static Network homeNetwork(Context context, String expectedSsid,
                                      Network preferred, boolean requireBackground) {
        // The preferred network is tried alone. When it is null, every network is searched.
        if (!permissionProblem(context, requireBackground).isEmpty()
                || !matches(expectedSsid, currentSsid(context))) {
            return null;
        }
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        WifiManager wifi = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifi == null ? null : wifi.getConnectionInfo();
        int wifiAddress = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
        // An address of zero means the Wi-Fi connection has no IPv4 address to compare, so there
        // is no match.
        if (wifiAddress == 0) return null;
        Network[] candidates = preferred == null
                ? connectivity.getAllNetworks()
                : new Network[]{preferred};
        for (Network candidate : candidates) {
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(candidate);
            // A VPN network that also reports Wi-Fi transport is skipped.
            if (capabilities == null
                    || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                continue;
            }
            LinkProperties link = connectivity.getLinkProperties(candidate);
            if (link == null) continue;
            for (LinkAddress address : link.getLinkAddresses()) {
                byte[] raw = address.getAddress().getAddress();
                // IPv6 addresses (16 bytes) are skipped because WifiInfo gives only IPv4.
                if (raw.length != 4) continue;
                // WifiInfo reports the IPv4 address with the first octet in the lowest byte
                int linkAddress = (raw[0] & 0xff)
                        | ((raw[1] & 0xff) << 8)
                        | ((raw[2] & 0xff) << 16)
                        | ((raw[3] & 0xff) << 24);
                if (linkAddress == wifiAddress) return candidate;
            }
        }
        return null;
    }
}
