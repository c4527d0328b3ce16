/*
 * Test base that plays the Android system around the app under Robolectric. Before each test it
 * sets up external storage, a bound licensing service, the documents and media providers, and a
 * free port stored as the server's port. pump drives everything by draining the main looper and
 * turning start requests into service lifecycle calls; await, startMain, toggle, deliverResult and
 * fireAction all go through it. After each test the service is destroyed and static fields are
 * reset, so state doesn't carry over.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.sylador.simpleserver.activity.FilePickerActivity;
import com.sylador.simpleserver.activity.main.MainActivity;
import com.sylador.simpleserver.plus.R;
import com.sylador.simpleserver.service.ServerService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.function.BooleanSupplier;

import app.media.MediaStoreFile;
import core.AppState;
import standin.FolderDocumentsProvider;
import standin.MediaStoreProvider;
import standin.RefusingLicensingService;

/**
 * What Android does around the app, and no more: it registers the stand-ins of stubs/, creates a
 * service that was started and destroys one that stopped itself, answers permission requests,
 * delivers activity results and fires notification actions. Each test gets a fresh process.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Host {
    public Application app;
    /**
     * Set by pump when it creates the service; endProcess destroys the service through it.
     */
    public ServiceController<ServerService> service;
    /**
     * Written to the preferences so that the server listens on the port that request and post
     * connect to.
     */
    public int port;
    /**
     * Raised before each startCommand, so every start gets a new id, as the system gives.
     */
    private int startId;

    @Before
    public void installHost() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // as on a device, all-files access starts off until the user grants it
        shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                android.os.Process.myUid(), app.getPackageName(), android.app.AppOpsManager.MODE_DEFAULT);
        // Registers an sdcard folder beside the app's data folders as external storage.
        ShadowEnvironment.addExternalDir(new File(app.getFilesDir().getParentFile(), "sdcard").getAbsolutePath());
        // Binding to this component reaches the RefusingLicensingService instance given here.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("Y29tLmFuZHJvaWQudmVuZGluZw==", RefusingLicensingService.class.getName()),
                new RefusingLicensingService());
        // The documents provider is exported, grants URI permissions and requires MANAGE_DOCUMENTS
        // for reads and writes, so it is reached by its authority the way a system provider is.
        ProviderInfo documents = new ProviderInfo();
        documents.authority = FolderDocumentsProvider.AUTHORITY;
        documents.exported = true;
        documents.grantUriPermissions = true;
        documents.readPermission = documents.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(documents);
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        // Port 0 lets the OS pick a free port; the socket is closed right away so the server can
        // bind that port later.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        prefs().edit().putInt("port", port).apply();
    }

    /** Stops the server and forgets the process's statics, as a process that ends would. */
    @After
    public void endProcess() {
        // A set instance means pump created the service, so service holds its controller.
        if (ServerService.instance != null) {
            service.destroy();
        }
        // Static fields outlive a test within the JVM, so each is reset by hand.
        ServerService.startCallback = null;
        AppState.instance = null;
        FilePickerActivity.rootStore = null;
        FilePickerActivity.certificateStore = null;
        MediaStoreFile.childNames.clear();
    }

    public android.content.SharedPreferences prefs() {
        // Same file name, with mode 0 (private), as PreferenceStore's settings-screen constructor,
        // so tests write where ServerSettings reads.
        return app.getSharedPreferences(app.getPackageName() + "_preferences", 0);
    }

    /** Runs posted work and creates or destroys services as the system would. */
    public void pump() {
        // The first idle runs queued main-thread work, which may start or stop the service.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            // Only ServerService intents are handled; any other started intent is taken from the
            // queue and dropped.
            if (started.getComponent() == null || !started.getComponent().getClassName().equals(ServerService.class.getName())) {
                continue;
            }
            // The service is created once, and every start intent then reaches startCommand, as
            // repeated startService calls do on a device.
            if (ServerService.instance == null) {
                service = Robolectric.buildService(ServerService.class, started).create();
            }
            // Checked again in case create left instance unset.
            if (ServerService.instance != null) {
                service.withIntent(started).startCommand(0, ++startId);
            }
        }
        // A service that stopped itself is destroyed here, as the system would do.
        if (ServerService.instance != null && shadowOf(ServerService.instance).isStoppedBySelf()) {
            service.destroy();
        }
        // The second idle runs work posted by the lifecycle calls above.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until the condition holds; false after the time runs out. */
    public boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        // The condition is tested after every pump, roughly every 20 ms plus the pump's own time.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    public MainActivity startMain() {
        // setup takes the activity through create, start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        pump();
        return controller.get();
    }

    /** Taps Start (or Stop), allows notifications when asked, and waits for the service. */
    public void toggle(MainActivity main) throws InterruptedException {
        // Remembering the state before the click lets the wait end on either a start or a stop.
        boolean running = ServerService.instance != null;
        ShadowActivity shadow = shadowOf(main);
        Object before = shadow.getLastRequestedPermission();
        main.findViewById(R.id.btnStartStop).performClick();
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        // Comparing with the request seen before the click tells a new request from an old one;
        // only a new request with code 3 is answered.
        if (asked != null && asked != before && asked.requestCode == 3) {
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            // Grants in the shadow first, then calls the activity's callback with one GRANTED
            // entry, the two effects of a user's tap.
            main.onRequestPermissionsResult(3, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // The result is ignored: after 5 s the test goes on whatever state the service is in.
        await(() -> (ServerService.instance != null) != running, 5000);
    }

    /** Hands from's result back to to, which started it for a result. */
    public void deliverResult(Activity to, Activity from) {
        // from's own intent stands for the request that the result answers.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        pump();
    }

    /** Taps the notification's action at index, as the system would. */
    public void fireAction(Notification notification, int index) throws Exception {
        // Sending the PendingIntent only queues the action; pump then runs it, or starts the
        // service for it.
        notification.actions[index].actionIntent.send();
        pump();
    }

    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        // Reads to the end of the stream and decodes it as UTF-8.
        return out.toString("UTF-8");
    }

    public HttpURLConnection request(String method, String path, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod(method);
        // Redirects aren't followed, so tests see the 3xx response itself.
        connection.setInstanceFollowRedirects(false);
        // headers is read as name, value pairs, so it must hold an even count.
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        return connection;
    }

    public HttpURLConnection post(String path, String type, byte[] body) throws IOException {
        HttpURLConnection connection = request("POST", path, "Content-Type", type);
        // Writing and closing the body sends the request; the response is read later from the
        // returned connection.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        return connection;
    }

    public static File folder(File parent, String name, String... files) throws IOException {
        File dir = new File(parent, name);
        // mkdirs creates any missing parents; files holds name, content pairs written as UTF-8,
        // replacing any existing file.
        dir.mkdirs();
        for (int i = 0; i < files.length; i += 2) {
            java.nio.file.Files.write(new File(dir, files[i]).toPath(), files[i + 1].getBytes("UTF-8"));
        }
        return dir;
    }
}
