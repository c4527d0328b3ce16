package app.server;

import android.content.Intent;

import com.sylador.simpleserver.activity.main.MainActivity;
import com.sylador.simpleserver.service.ServerService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Kind 0 is the server's accept loop; kind 2 starts the server's service again for the main
 * screen.
 */
public final class ServerController implements Runnable {
    public final Object target;
    public final int kind;

    public ServerController(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 0) {
            MainActivity activity = (MainActivity) target;
            activity.startService(new Intent(activity, ServerService.class));
            return;
        }
        HttpServer server = (HttpServer) target;
        while (!server.stopping) {
            Socket socket;
            try {
                socket = server.serverSocket.accept();
            } catch (SocketTimeoutException e) {
                continue;
            } catch (IOException e) {
                // the socket was closed, or can't accept any more
                break;
            }
            if (admits(server, socket)) {
                server.executor.execute(new ServerTask(server, socket, 0));
                continue;
            }
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        server.running = false;
    }

    // A connection must arrive on an allowed interface and, with a whitelist, come from an
    // address on it; a refused address is handed to the connection prompt
    private static boolean admits(HttpServer server, Socket socket) {
        try {
            if (server.allowedInterfaces != null) {
                NetworkInterface networkInterface = NetworkInterface.getByInetAddress(socket.getLocalAddress());
                if (networkInterface == null || !server.allowedInterfaces.contains(networkInterface.getIndex())) {
                    return false;
                }
            }
        } catch (IOException e) {
            return false;
        }
        InetAddress address = socket.getInetAddress();
        if (server.allowedIps != null && !server.allowedIps.contains(address)) {
            server.router.onConnectionEvent(socket, 1);
            return false;
        }
        return true;
    }
}
