/*
 * Application class that builds the app-wide objects when the process starts: the PreferenceStore,
 * the ServerSettings and the AppState that wraps both. It also exposes itself through the static
 * AndroidApp.instance. When no root directory is stored it points the root at internal storage,
 * and from Android O on it registers two notification channels.
 */
package com.sylador.simpleserver;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.sylador.simpleserver.plus.R;

import core.AppState;
import core.ServerSettings;
import core.SystemServices;

import app.util.HttpDates;
import http.LogSink;

import app.compat.NotificationHelper;

import prefs.PreferenceStore;

public class AndroidApp extends Application {

    public ServerSettings serverSettings;
    public static AndroidApp instance;
    public PreferenceStore preferences;
    public AppState appState;

    static {
        // Runs when the class loads, which is before onCreate.
        HttpDates.loggers = new LogSink(1);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        preferences = new PreferenceStore(this);
        serverSettings = new ServerSettings(this, preferences);
        // The root directory is filled in only when none is stored, so a root the user has chosen
        // is kept across launches.
        if (serverSettings.getRootDir() == null) {
            serverSettings.prefs.edit().putString("rot_dir", getFilesDir().getAbsolutePath()).apply();
        }

        // Notification channels exist only from API 26, so older devices skip this block entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //init notification channels
            NotificationHelper.init();
            NotificationChannel httpServiceChannel = NotificationHelper.createHttpServiceChannel(getString(R.string.notifications_channel_general_description));
            NotificationHelper.init();
            NotificationChannel connectionsChannel = NotificationHelper.createConnectionsChannel(getString(R.string.notifications_channel_connections_description));

            NotificationManager notificationManager = (NotificationManager) SystemServices.getNotificationManager(this);
            notificationManager.createNotificationChannel(httpServiceChannel);
            notificationManager.createNotificationChannel(connectionsChannel);
        }
        // AppState may be set only once per process; a second onCreate throws instead of replacing
        // it.
        if (AppState.instance != null) {
            throw new IllegalStateException("App already initialized");
        }
        appState = AppState.instance = new AppState(serverSettings, preferences);
    }
}
