/*
 * Creates notification builders and channels for two channel ids, "http_service" at low importance
 * and "new_connections" at high importance. Each builder uses the same id string as its channel,
 * so the channel must be registered with NotificationManager before notifications built here are
 * posted. Both start methods use startForegroundService, so the started service must call
 * startForeground soon after, or Android stops it.
 */
package app.compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.sylador.simpleserver.activity.main.MainActivity;

public abstract class NotificationHelper {
    public static void init() {
    }

    public static Notification.Builder createHttpServiceBuilder(Context context) {
        return new Notification.Builder(context, "http_service");
    }

    public static NotificationChannel createHttpServiceChannel(String channelName) {
        return new NotificationChannel("http_service", channelName, NotificationManager.IMPORTANCE_LOW);
    }

    public static Notification.Builder createConnectionsBuilder(Context context) {
        return new Notification.Builder(context, "new_connections");
    }

    public static NotificationChannel createConnectionsChannel(String channelName) {
        return new NotificationChannel("new_connections", channelName, NotificationManager.IMPORTANCE_HIGH);
    }

    public static void startHttpService(Context context, Intent intentHttpService) {
        context.startForegroundService(intentHttpService);
    }

    public static void startHttpServiceFromActivity(MainActivity mainActivity, Intent intentHttpService) {
        mainActivity.startForegroundService(intentHttpService);
    }

    /**
     * Passes the query arguments as a Bundle and no cancellation signal.
     */
    public static Cursor queryResolver(ContentResolver resolver, Uri uri, String[] projection, Bundle queryArgs) {
        return resolver.query(uri, projection, queryArgs, null);
    }
}
