/*
 * Restarts the HTTP service after this app's package is replaced, but only when autostart is on
 * and the stored running_state flag is true. Settings are taken from the application instance at
 * construction. From Android O it starts through NotificationHelper.startHttpService, while older
 * releases call startService directly.
 */
package com.sylador.simpleserver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.sylador.simpleserver.AndroidApp;
import com.sylador.simpleserver.service.ServerService;

import app.compat.NotificationHelper;

import core.ServerSettings;

public class AppReplaceReceiver extends BroadcastReceiver {
    public final ServerSettings settings;

    public AppReplaceReceiver() {
        settings = AndroidApp.instance.serverSettings;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Any other broadcast is ignored.
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            return;
        }

        // ServerService.onDestroy writes running_state false, so a server that was stopped is not
        // restarted.
        if (settings.prefs.getBoolean("autostart", false) &&
                settings.prefs.getBoolean("running_state", false)) {
            Intent i = new Intent(context, ServerService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.startHttpService(context, i);
            } else {
                context.startService(i);
            }
        }
    }
}
