package core;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import app.logs.BasicAuthHandler;
import app.logs.RequestLoggingHandler;
import app.logs.Router;
import app.server.DirectoryListingHandler;
import app.server.HttpServer;
import app.server2.AssetHandler;
import app.thumbnail.AppContext;
import app.util.HttpDates;
import prefs.PreferenceStore;

/**
 * Process-wide state: the settings, the running server and the handlers whose options the main
 * screen changes while the server runs.
 */
public final class AppState {
    public static AppState instance;

    public final ServerSettings settings;
    public final PreferenceStore preferences;
    public final AppContext assets;
    // Keeps every request of this process, newest first
    public final RequestLoggingHandler requestLogger = new RequestLoggingHandler();
    public final BasicAuthHandler authHandler = new BasicAuthHandler();
    // Edits files, and carries the redirect, folder page and editing options
    public final DirectoryListingHandler handler = new DirectoryListingHandler(1);
    // Serves the files below its data, the root
    public final Router fileSystem;

    public volatile HttpServer server;
    // The running service's router; connection prompts go through it
    public volatile Router router;

    public AppState(ServerSettings settings, PreferenceStore preferences) {
        this.settings = settings;
        this.preferences = preferences;
        this.assets = new AppContext(settings.context);
        // its root is set when the server is created, and by the main screen while it runs
        this.fileSystem = new Router(null, 3);
        handler.redirectToIndex = settings.prefs.getBoolean("redirect_to_index", true);
        handler.renderFolders = settings.prefs.getBoolean("render_folders", true);
        handler.allowEditing = settings.isFileEditingAllowed();
        authHandler.authEnabled = settings.prefs.getBoolean("use_basic_auth", false);
        authHandler.user = settings.prefs.getString("username", "");
        authHandler.password = settings.getPassword();
    }

    public static AppState getInstance() {
        return instance;
    }

    /**
     * Opens the server on the stored port (HTTPS with the stored certificate when TLS is on),
     * with the stored root, headers, whitelist and interfaces, and starts its accept loop.
     */
    public HttpServer createServer() throws Exception {
        HttpServer created = new HttpServer();
        Router routes = new Router(0);
        routes.addRoute("/", null, fileSystem);
        routes.addRoute("/api/list", null, new DirectoryListingHandler(6));
        routes.addRoute("/api/thumbnail", null, new AssetHandler(settings));
        routes.addRoute("/api/zip", null, new DirectoryListingHandler(2));
        routes.addRoute("/api/edit", null, handler);
        routes.addRoute("/static", null, new AssetHandler(1));
        created.router = new Router(this, 4);
        fileSystem.data = settings.getRoot();

        HashSet<WhitelistMode> modes = settings.getWhitelistModes();
        authHandler.failedAttempts = new AtomicLong();
        authHandler.maxAttempts = modes.isEmpty() ? 10L : -1L;
        authHandler.next = routes;
        requestLogger.next = authHandler;
        created.handler = requestLogger;

        HashMap<String, String> headers = HttpDates.parseHeaders(settings.prefs.getString("custom_headers", ""));
        created.extraHeaders = headers.isEmpty() ? null : headers;
        created.allowedIps = whitelist(modes, settings.getWhiteListIps());
        created.allowedInterfaces = AppContext.parseInterfaces(settings.getAllowedInterfaces());

        ServerSocket socket = openSocket();
        created.running = true;
        created.startListening(socket);
        server = created;
        settings.prefs.edit().putBoolean("running_state", true).apply();
        return created;
    }

    /** The live client whitelist for these modes and stored addresses. */
    public static HashSet<InetAddress> whitelist(Set<WhitelistMode> mode, Set<String> list) {
        // allowedIps is null when no mode is set. It is an empty set when the modes exclude
        // PREDEFINED.
        HashSet<InetAddress> whitelist = null;
        if (!mode.isEmpty()) {
            whitelist = new HashSet<>();

            if (mode.contains(WhitelistMode.PREDEFINED)) {
                for (String ip : list) {
                    try {
                        InetAddress address = InetAddress.getByName(ip);
                        whitelist.add(address);
                    } catch (UnknownHostException e) {
                        // An entry that cannot be resolved is left out of the live set but stays in
                        // the saved list.
                        e.printStackTrace();
                    }
                }
            }
        }
        return whitelist;
    }

    private ServerSocket openSocket() throws Exception {
        byte[] cert = settings.getCertBytes();
        if (!settings.prefs.getBoolean("use_tls", false) || cert == null) {
            return new ServerSocket(settings.getPort());
        }
        char[] password = settings.cipher.decrypt(settings.prefs.getString("tls_cert_pass", ""), "config_tls_cert_pass").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new ByteArrayInputStream(cert), password);
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagerFactory.getKeyManagers(), null, null);
        return context.getServerSocketFactory().createServerSocket(settings.getPort());
    }
}
