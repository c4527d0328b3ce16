/*
 * Holds the shared state of one HTTP server: the request parser, the handler that answers
 * requests, access lists for client addresses, extra response headers and a cached thread pool.
 * startListening stores the server socket and runs listenRunnable on a new thread. ServerTask kind
 * 0 uses the parser, the handler and extraHeaders for each client socket.
 */
package app.server;

import app.logs.RequestHandler;
import app.logs.Router;
import session.HttpParser;
import app.util.HttpDates;

import java.net.ServerSocket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public final class HttpServer {
    public static final DirectoryListingHandler logger = HttpDates.loggers.getLogger(HttpServer.class.getSimpleName());
    public final HttpParser parser = new HttpParser();
    public RequestHandler handler;
    public Router router;
    public volatile ServerSocket serverSocket;
    public volatile boolean running = false;
    public volatile boolean stopping = false;
    public final ThreadPoolExecutor executor;
    public volatile HashSet allowedIps;
    public volatile HashSet deniedIps;
    public volatile HashMap extraHeaders;
    public volatile HashSet allowedInterfaces;

    public final ServerController listenRunnable;
    public Thread listenThread;

    public HttpServer() {
        this.executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        this.allowedIps = null;
        this.deniedIps = null;
        this.extraHeaders = null;
        this.listenRunnable = new ServerController(this, 0);
        // Until it is replaced, the handler answers every request with the kind-0 test text.
        this.handler = new DirectoryListingHandler(0);
    }

    public final void startListening(ServerSocket serverSocket) {
        Thread thread = this.listenThread;
        // Only one listen thread at a time; a thread that has ended can be replaced.
        if (thread != null && thread.isAlive()) {
            throw new IllegalStateException("Listen thread already running. Stop it first");
        }
        this.serverSocket = serverSocket;
        try {
            // accept then waits at most 500 ms before throwing SocketTimeoutException. A failure
            // to set the timeout is only printed, and listening still starts.
            serverSocket.setSoTimeout(500);
        } catch (SocketException e) {
            e.printStackTrace();
        }
        Thread thread2 = new Thread(this.listenRunnable);
        this.listenThread = thread2;
        thread2.start();
    }
}
