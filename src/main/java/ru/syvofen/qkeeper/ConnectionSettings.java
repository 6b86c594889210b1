package ru.syvofen.qkeeper;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Настройки домашней синхронизации; пароль хранится зашифрованным. */
public final class ConnectionSettings {
    private static final String PREFS = "connection";
    private static final String PASSWORD_PURPOSE = "QKeeper/sync-password/1";
    public final String ssid, url, user, password;

    public ConnectionSettings(String ssid, String url, String user, String password) {
        this.ssid = ssid.trim();
        this.url = url.trim();
        this.user = user.trim();
        this.password = password;
    }

    public static ConnectionSettings load(Context context) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String sealed = prefs.getString("password", "");
        String password = sealed.isEmpty() ? "" : new String(ConnectionSecrets.open(
                Base64.getDecoder().decode(sealed), PASSWORD_PURPOSE), StandardCharsets.UTF_8);
        return new ConnectionSettings(prefs.getString("ssid", ""), prefs.getString("url", ""),
                prefs.getString("user", ""), password);
    }

    /** Stores the settings, then installs or removes the network callback and jobs to match. */
    public void save(Context context) throws Exception {
        String sealed = password.isEmpty() ? "" : Base64.getEncoder().encodeToString(
                ConnectionSecrets.seal(password.getBytes(StandardCharsets.UTF_8), PASSWORD_PURPOSE));
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("ssid", ssid).putString("url", url).putString("user", user)
                .putString("password", sealed).commit();
        HomeWifiSync.install(context);
    }

    public boolean configured() {
        return !ssid.isEmpty() && !url.isEmpty();
    }

    /** Another server or account starts from an empty merge base. */
    public String identity() {
        return url + "\n" + user;
    }
}
