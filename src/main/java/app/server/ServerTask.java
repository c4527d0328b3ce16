/*
 * One Runnable covers four jobs chosen by kind, with target and argument cast to the types each
 * kind expects. Kind 0 answers one client connection end to end: it parses the request, runs the
 * server's handler, falls back to 500 or 404, merges extra headers, writes the response and closes
 * the socket. Kind 1 forwards a value to the main screen and kind 2 to a log listener. Any other
 * kind posts a notification asking whether to allow a new client address, deduplicated through the
 * service's pending and denied sets.
 */
package app.server;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.sylador.simpleserver.activity.main.MainActivity;
import com.sylador.simpleserver.plus.R;
import com.sylador.simpleserver.service.ServerService;

import app.compat.NotificationHelper;
import app.logs.LogEntry;
import app.logs.LogListener;
import app.logs.Router;
import app.response.HttpResponse;
import app.response.TextResponse;
import app.session.ClientSession;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.HashMap;

public final class ServerTask implements Runnable {

    // 0 serves a client socket, 1 updates the main screen, 2 forwards a log entry,
    // anything else asks the user about a new connection
    public final int kind;
    public final Object target;
    public final Object argument;

    public ServerTask(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                HttpServer server = (HttpServer) target;
                Socket socket = (Socket) argument;
                try (BufferedOutputStream outputStream = new BufferedOutputStream(socket.getOutputStream());
                     BufferedInputStream inputStream = new BufferedInputStream(socket.getInputStream())) {
                    // When parse returns null, nothing is written and the socket is just closed.
                    ClientSession session = server.parser.parse(inputStream, socket.getInetAddress().getHostAddress());
                    if (session != null) {
                        Router router = new Router(2);
                        HttpResponse response = null;
                        Exception error = null;
                        try {
                            response = server.handler.handle(router, session, server.parser);
                        } catch (Exception e) {
                            e.printStackTrace();
                            error = e;
                        }
                        // An exception from the handler becomes a 500 whose body carries the
                        // exception message.
                        if (error != null) {
                            TextResponse textResponse = new TextResponse("Internal Server Error: " + error.getMessage());
                            textResponse.statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
                            textResponse.statusMessage = "Internal Server Error";
                            response = textResponse;
                        } else if (response == null) {
                            TextResponse textResponse = new TextResponse("Not Found", "text/plain");
                            textResponse.statusCode = HttpURLConnection.HTTP_NOT_FOUND;
                            textResponse.statusMessage = "Not Found";
                            response = textResponse;
                        }
                        // The volatile field is read once. putAll runs after the handler, so extra
                        // headers replace any handler header with the same name.
                        HashMap headers = server.extraHeaders;
                        if (headers != null) {
                            response.headers.putAll(headers);
                        }
                        response.writeTo(outputStream);
                        outputStream.flush();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                } finally {
                    try {
                        // Closing the socket in finally also covers the case where parsing or
                        // writing threw.
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return;

            case 1:
                MainActivity mainActivity = (MainActivity) target;
                // The box is checked whenever the argument array is non-null, whatever its length.
                mainActivity.restrictInterfacesCheckBox.setChecked(((String[]) argument) != null);
                return;

            case 2:
                LogListener listener = (LogListener) target;
                LogEntry logEntry = (LogEntry) argument;
                listener.onRequestLogged(logEntry);
                return;

            default:
                // The target is a Router whose data holds the service.
                ServerService service = (ServerService) ((Router) target).data;
                String ip = (String) argument;
                
                // Check if IP is already pending or denied
                if (service.pendingIps.contains(ip) || service.deniedIps.contains(ip)) {
                    return;
                }
                
                service.pendingIps.add(ip);
                // Each prompt gets its own id, also used as the request code, so the
                // PendingIntents of different prompts do not replace each other. Within one
                // prompt, the three actions differ, so their intents stay distinct.
                int notificationId = service.notificationCounter++;
                // FLAG_IMMUTABLE is only available from API 23.
                int pendingFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                
                // Allow intent
                Intent allowIntent = new Intent(service, ServerService.class);
                allowIntent.putExtra("ip", ip);
                allowIntent.putExtra("notificationId", notificationId);
                allowIntent.setAction("com.sylador.simpleserver.action.ALLOW_CONNECTION");
                PendingIntent allowIntentContent = PendingIntent.getService(service, notificationId, allowIntent, pendingFlags);
                
                // Deny intent
                Intent denyIntent = new Intent(service, ServerService.class);
                denyIntent.putExtra("ip", ip);
                denyIntent.putExtra("notificationId", notificationId);
                denyIntent.setAction("com.sylador.simpleserver.action.DENY_CONNECTION");
                PendingIntent denyIntentContent = PendingIntent.getService(service, notificationId, denyIntent, pendingFlags);
                
                // Whitelist intent
                Intent addToWhitelistIntent = new Intent(service, ServerService.class);
                addToWhitelistIntent.putExtra("ip", ip);
                addToWhitelistIntent.putExtra("notificationId", notificationId);
                addToWhitelistIntent.setAction("com.sylador.simpleserver.action.ADD_CONNECTION_IP_TO_WHITELIST");
                PendingIntent addToWhitelistIntentContent = PendingIntent.getService(service, notificationId, addToWhitelistIntent, pendingFlags);
                
                // Build notification
                Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 
                    NotificationHelper.createConnectionsBuilder(service) : new Notification.Builder(service);
                    
                // The delete intent is the deny intent, so swiping the notification away denies
                // the address.
                Notification notification = builder
                    .setContentTitle(service.getText(R.string.app_name))
                    .setContentText(service.getString(R.string.new_connection, ip))
                    .setSmallIcon(R.drawable.baseline_private_connectivity_24)
                    .addAction(R.drawable.baseline_check_24, service.getString(R.string.allow), allowIntentContent)
                    .addAction(R.drawable.baseline_clear_24, service.getString(R.string.deny), denyIntentContent)
                    .addAction(R.drawable.baseline_save_24, service.getString(R.string.add_to_whitelist), addToWhitelistIntentContent)
                    .setStyle(new Notification.BigTextStyle().bigText(service.getString(R.string.new_connection, ip)))
                    .setDeleteIntent(denyIntentContent)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setAutoCancel(false)
                    .setOngoing(false)
                    .build();
                    
                NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                // Without a notification manager, no prompt is shown, but the address stays in the
                // pending set.
                if (notificationManager != null) {
                    notificationManager.notify(notificationId, notification);
                }
        }
    }
}
