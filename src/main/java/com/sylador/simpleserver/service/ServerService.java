/*
 * An Android foreground service that owns the HTTP server's lifetime. onCreate posts the ongoing
 * notification, publishes a Router wrapping itself into AppState, creates the server and attaches
 * itself to the request logger. onDestroy undoes these steps, joins the listen thread and clears
 * running_state. onStartCommand handles notification actions that allow, whitelist or deny a
 * client IP, and onRequestLogged passes log entries to an open logs screen on the main thread.
 */
package com.sylador.simpleserver.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import app.compat.NotificationHelper;

import app.logs.LogEntry;
import app.logs.LogListener;
import app.logs.Router;

import app.server.HttpServer;
import app.server.ServerTask;

import com.sylador.simpleserver.AndroidApp;
import com.sylador.simpleserver.activity.logs.LogsActivity;
import com.sylador.simpleserver.activity.main.MainActivity;
import com.sylador.simpleserver.plus.R;

import core.AppState;
import core.ServerSettings;
import core.WhitelistMode;

import ui.actions.MainRunnable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;

public class ServerService extends Service implements LogListener {
    /**
     * Set in onCreate and cleared in onDestroy.
     */
    public static ServerService instance;

    /**
     * Tasks posted here run on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ServerSettings settings;
    public int notificationCounter = 100;
    /**
     * While this is null, onRequestLogged drops entries.
     */
    public LogsActivity logsActivity = null;
    /**
     * IPs awaiting an allow or deny decision; each action removes the IP, and a deny also adds it
     * to deniedIps.
     */
    public final HashSet pendingIps = new HashSet();
    public final HashSet deniedIps = new HashSet();

    public final AppState appState = AppState.getInstance();

    /**
     * Run at the end of a successful onCreate and again in onDestroy.
     */
    public static MainRunnable startCallback = null;

    public HttpServer server;

    public ServerService() {
        settings = AndroidApp.instance.serverSettings;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Only started use is supported; binding always throws.
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // When the action came from a prompt notification, its id is passed along so that
            // notification is dismissed.
            int notificationId = intent.getIntExtra("notificationId", -1);
            if (notificationId != -1) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(notificationId);
                }
            }
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.sylador.simpleserver.action.ADD_CONNECTION_IP_TO_WHITELIST":
                    case "com.sylador.simpleserver.action.ALLOW_CONNECTION":
                        String ip = intent.getStringExtra("ip");
                        if (ip != null) {
                            pendingIps.remove(ip);
                            // Whitelisting also persists the IP and switches on PREDEFINED mode,
                            // so the IP stays allowed after a restart.
                            if (action.equals("com.sylador.simpleserver.action.ADD_CONNECTION_IP_TO_WHITELIST")) {
                                HashSet whitelist = settings.getWhiteListIps();
                                whitelist.add(ip);
                                settings.setWhiteList(whitelist);
                                HashSet whitelistModes = settings.getWhitelistModes();
                                if (!whitelistModes.contains(WhitelistMode.PREDEFINED)) {
                                    whitelistModes.add(WhitelistMode.PREDEFINED);
                                    settings.setWhitelistModes(whitelistModes);
                                }
                            }
                            if (server != null) {
                                try {
                                    // For a literal IP this parses without a name lookup. On
                                    // failure the IP is only logged and is not added to the
                                    // running server.
                                    InetAddress address = InetAddress.getByName(ip);
                                    // Creates the set on first use before adding the address.
                                    if (server.allowedIps == null) {
                                        server.allowedIps = new HashSet<>();
                                    }
                                    server.allowedIps.add(address);
                                } catch (UnknownHostException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        }
                        break;

                    case "com.sylador.simpleserver.action.DENY_CONNECTION":
                        ip = intent.getStringExtra("ip");
                        if (ip != null) {
                            pendingIps.remove(ip);
                            // Denied IPs are kept only in memory for this service instance.
                            deniedIps.add(ip);
                            break;
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // References are cleared first, so connection events and request logging no longer reach
        // this instance.
        instance = null;
        appState.router = null;
        appState.requestLogger.service = null;
        HttpServer runningServer = appState.server;
        if (runningServer != null && runningServer.running) {
            // stopping is set before the socket is closed. The listen thread is then joined, so
            // the server has finished before running_state is cleared and the reference dropped.
            runningServer.stopping = true;
            try {
                runningServer.serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Thread thread = runningServer.listenThread;
            if (thread != null && thread.isAlive()) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runningServer.listenThread = null;
            }
            appState.settings.prefs.edit().putBoolean("running_state", false).apply();
            appState.server = null;
        }
        if (startCallback != null) {
            startCallback.run();
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Also removes any pending IP prompts posted by this app.
            notificationManager.cancelAll();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        // Tapping the notification opens MainActivity and clears activities above it.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Android M and later accept the immutable flag; older releases pass 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = NotificationHelper.createHttpServiceBuilder(this);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(getString(R.string.http_service_running))
                .setSmallIcon(R.drawable.ic_baseline_http_24)
                .setContentIntent(pendingIntent)
                .setTicker(getText(R.string.app_name))
                .setOngoing(true)
                .setAutoCancel(false)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .build();
        // Promotes the service to the foreground with notification id 1.
        startForeground(1, notification);

        // Router.onConnectionEvent reads this router's data back as the ServerService.
        Router router = new Router(this, 5);
        appState.router = router;

        try {
            // On failure, a toast shows the error and stopSelf leads to onDestroy, which runs
            // startCallback, so it is not called here.
            server = appState.createServer();
            appState.requestLogger.service = this;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getString(R.string.errorf, e), Toast.LENGTH_LONG).show();
            stopSelf();
            return;
        }
        if (startCallback != null) {
            startCallback.run();
        }
    }

    @Override
    public final void onRequestLogged(LogEntry entry) {
        // The field is read once, so the null check and the post use the same screen.
        LogsActivity logsActivity = this.logsActivity;
        if (logsActivity != null) {
            handler.post(new ServerTask(logsActivity, entry, 2));
        }
    }
}
