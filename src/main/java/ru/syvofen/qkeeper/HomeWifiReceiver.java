package ru.syvofen.qkeeper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Принимает сигнал о домашней сети Wi-Fi и восстанавливает обратный вызов после перезагрузки. */
public final class HomeWifiReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if ("ru.syvofen.qkeeper.HOME_WIFI_AVAILABLE".equals(action)) HomeWifiSync.enqueue(context);
        // The network callback does not outlive a reboot or an update, so it is installed again.
        else if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) HomeWifiSync.install(context);
    }
}
