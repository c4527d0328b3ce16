/*
 * Drives the server's main settings screen. onCreate binds every view, fills the checkboxes and
 * fields from ServerSettings preferences before attaching listeners, restarts the service if it
 * was recorded as running, and starts a reflective license check. A picked root folder flows from
 * onActivityResult through setRootDir, which persists it, refreshes the label and repoints
 * appState.fileSystem. A picked certificate is read fully into memory by promptPasswordAndExtract
 * and handed, with a password field, to a dialog listener. Server state is read only from
 * ServerService.instance; onResume places a callback in ServerService.startCallback and onPause
 * clears it.
 */
package com.sylador.simpleserver.activity.main;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.licensing.SimpleLicenseCheckerWrapper;
import com.sylador.simpleserver.AndroidApp;
import com.sylador.simpleserver.activity.FilePickerActivity;
import com.sylador.simpleserver.plus.R;
import com.sylador.simpleserver.service.ServerService;

import ui.actions.CertPasswordDialogListener;
import ui.actions.CopyAddressLongClickListener;
import actions.CredentialsWatcher;
import ui.actions.LicenseRunnable;
import ui.actions.MainCheckedChangeListener;
import ui.actions.MainClickListener;
import ui.actions.MainRunnable;
import ui.actions.ShareAddressClickListener;

import app.callbacks.RootStore;
import app.callbacks.CertificateStore;

import app.compat.NotificationHelper;

import core.AppState;
import app.callbacks.PermissionHelper;
import core.ServerSettings;

import app.files.FileEntry;
import files.LocalFileEntry;

import app.util.HttpDates;

import app.media.MediaStoreFile;

import app.server.HttpServer;
import app.server.ServerController;

import app.thumbnail.AppContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;

/**
 * Serves as both the root-folder and the certificate store for FilePickerActivity;
 * onActivityResult casts whichever store is pending back to MainActivity before using it.
 */
public class MainActivity extends Activity implements RootStore, CertificateStore {
    public static final int NO_FLAGS = 0;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final ServerSettings settings;
    public final AppState appState;

    public ScrollView rootScroll;
    public RelativeLayout rootLayout;
    public ImageButton menuButton;
    public TextView portInfo;
    public CheckBox redirectCheckBox;
    public CheckBox foldersCheckBox;
    public CheckBox editingCheckBox;
    public TextView rootFolderInfo;
    public TextView localIpInfo;
    public LinearLayout localIpList;
    public TextView statusInfo;
    public CheckBox restrictInterfacesCheckBox;
    public CheckBox whiteIpsCheckBox;
    public CheckBox basicAuthCheckBox;
    public LinearLayout authDetails;
    public EditText usernameField;
    public EditText passwordField;
    public CheckBox tlsCheckBox;
    public LinearLayout tlsSettings;
    public TextView certHint;
    public Button installCertButton;
    public CheckBox autostartCheckBox;
    public CheckBox headersCheckBox;
    public Button startStopButton;
    public Button logsButton;
    /**
     * Typed as Object because the checker is built and called only through reflection; it stays
     * null when construction fails.
     */
    public Object licenseChecker;

    public final LicenseRunnable licenseAllowed;
    public final MainRunnable licenseDenied;
    public final MainRunnable licenseError;
    public final LicenseRunnable licenseRetry;

    public final MainRunnable onServerStateChanged;
    public final ServerController restartCallback;

    /**
     * Settings and app state are taken from AndroidApp.instance when the activity object is
     * constructed, so that instance must exist before this runs.
     */
    public MainActivity() {
        AndroidApp app = AndroidApp.instance;
        settings = app.serverSettings;
        appState = app.appState;
        licenseAllowed = new LicenseRunnable(0);
        licenseDenied = new MainRunnable(this, 0);
        licenseError = new MainRunnable(this, 1);
        licenseRetry = new LicenseRunnable(1);
        onServerStateChanged = new MainRunnable(this, 2);
        restartCallback = new ServerController(this, 2);
    }

    public final boolean isPrivateRoot() {
        FileEntry root = settings.getRoot();
        String rootPath = root.getUriString();
        if (rootPath != null && rootPath.startsWith("content://"))
            return false;

        String folder;
        try {
            folder = root.getUriString().substring(7);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // getExternalFilesDir can return null when shared storage is unavailable, hence the null
        // check; getFilesDir is used without one.
        File filesDir  = getExternalFilesDir(null);
        File filesDir2 = getFilesDir();
        return (filesDir != null && folder.startsWith(filesDir.getAbsolutePath())) ||
                folder.startsWith(filesDir2.getAbsolutePath());
    }

    /**
     * Buffers the whole certificate stream into a byte array before the dialog opens, and the
     * try-with-resources closes the stream here. An IOException is only printed and leaves
     * whatever bytes were copied so far.
     */
    public final void promptPasswordAndExtract(InputStream stream) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (BufferedInputStream bis = new BufferedInputStream(stream)) {
            HttpDates.copy(bis, bos);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] bytes = bos.toByteArray();

        // The field masks its text and stays on one line. The OK listener receives both this field
        // and the bytes; cancelling the dialog runs no listener.
        final EditText input = new EditText(this);
        input.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        input.setSingleLine();

        new AlertDialog.Builder(this)
                .setTitle(R.string.password)
                .setView(input)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new CertPasswordDialogListener(this, input, bytes))
                .show();
    }

    public final void setRootDir(String dir) {
        if (dir == null)
            return;
        if (dir.startsWith("file://")) {
            dir = dir.substring(7);
        }

        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the reads that follow already see the new value.
        settings.prefs.edit().putString("rot_dir", dir).apply();
        updateRootInfo();

        // Point the server's file system at the new root
        // Reads the root back through settings so the server gets the entry built from the value
        // just stored.
        appState.fileSystem.data = settings.getRoot();

        // The permission is asked for only when editing is enabled, the root lies outside the
        // app's own folders, and storage access is not already granted.
        if (settings.isFileEditingAllowed() && !isPrivateRoot() && !hasStoragePermission()) {
            // The legacy write permission only applies below API 30, or below API 33 for the media store
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !dir.startsWith("mediastore://") ||
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && dir.startsWith("mediastore://"))) {
                return;
            }
            // Reached only on API 23 to 29 for any root, or API 30 to 32 for a mediastore root.
            // For example, API 31 with "/sdcard/www" returns above, while API 31 with a mediastore
            // path asks.
            PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }
    }

    /**
     * The button is disabled at once so repeated taps do not issue a second start or stop;
     * updateServerStatus enables it again. A running service is stopped with stopSelf, otherwise a
     * new one is started.
     */
    public final void toggleServer(View v) {
        v.setEnabled(false);
        ServerService srv = ServerService.instance;
        if (srv != null) {
            srv.stopSelf();
        } else {
            startService(new Intent(this, ServerService.class));
        }
    }

    /**
     * Collects IPv4 addresses of interfaces that are up and not virtual. When an
     * allowed-interfaces list exists, an interface passes only if its numeric index, written as a
     * decimal string, appears in it, so "3" admits the interface with index 3.
     */
    public final void showLocalIps() {
        ArrayList<String> addresses = new ArrayList<>();
        String[] allowedIps = settings.getAllowedInterfaces();
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                if (iface.isVirtual() || !iface.isUp())
                    continue;

                if (allowedIps != null) {
                    boolean pass = false;
                    for (String allowed : allowedIps)
                        if (allowed.equals(Integer.toString(iface.getIndex()))) {
                            pass = true;
                            break;
                        }
                    if (!pass)
                        continue;
                }

                Enumeration<InetAddress> addrs = iface.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (addr instanceof Inet4Address)
                        addresses.add(addr.getHostAddress());
                }
            }
        } catch (SocketException e) {
            // A SocketException ends the enumeration but keeps the addresses already collected.
            e.printStackTrace();
        }

        localIpList.removeAllViews();
        // The label reads unknown with no address, stays empty with exactly one, and shows the
        // one-of text before two or more.
        if (addresses.isEmpty()) {
            localIpInfo.setText(R.string.unknown);
        } else {
            localIpInfo.setText(addresses.size() == 1 ? "" : getString(R.string.one_of));
        }
        for (int i = 0; i < addresses.size(); i++) {
            String addr = addresses.get(i);
            TextView tv = new TextView(this);
            tv.setText(addr);
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.baseline_content_copy_20, 0);
            // Converts 5 dp to pixels, truncated toward zero; for example, 10 px at density 2.0.
            int dp5 = (int) (5 * getResources().getDisplayMetrics().density);
            tv.setCompoundDrawablePadding(dp5);
            tv.setBackgroundResource(R.drawable.link_selector);
            tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            // Each address view gets click and long-click listeners built with that same address.
            tv.setOnClickListener(new ShareAddressClickListener(this, addr));
            tv.setOnLongClickListener(new CopyAddressLongClickListener(this, addr));
            localIpList.addView(tv);
            // Separators go only between entries, so three addresses give a, comma, b, comma, c
            // with no trailing comma.
            if (i < addresses.size() - 1) {
                TextView comma = new TextView(this);
                comma.setText(", ");
                localIpList.addView(comma);
            }
        }
    }

    /**
     * For a local root, the absolute file path replaces the display path. The app's internal files
     * folder shows a localized label, and a path over 50 characters keeps only its last 50 behind
     * "...", so a 60-character path becomes 53 characters. A media store root at its top level,
     * with a null, empty or "/" path, shows the media store label; every other root keeps
     * getDisplayPath.
     */
    public final void updateRootInfo() {
        FileEntry root = settings.getRoot();
        String displayPath = root.getDisplayPath();
        if (root instanceof LocalFileEntry) {
            displayPath = ((LocalFileEntry) root).file.getAbsolutePath();
            if (!displayPath.equals(getFilesDir().getAbsolutePath())) {
                if (displayPath.length() > 50)
                    displayPath = "..." + displayPath.substring(displayPath.length() - 50);
            } else {
                displayPath = getString(R.string.applications_private_folder);
            }
        } else if (root instanceof MediaStoreFile) {
            String mediaPath = ((MediaStoreFile) root).path;
            if (mediaPath == null || mediaPath.isEmpty() || mediaPath.equals("/")) {
                displayPath = getString(R.string.media_store);
            }
        }
        // Wrapped in an underlined HTML paragraph so the folder reads as a tappable link.
        rootFolderInfo.setText(Html.fromHtml("<p><u>" + displayPath + "</u></p>"));
    }

    /**
     * Does nothing unless both the service and appState.server exist; otherwise the parsed list
     * replaces allowedInterfaces on the running server instance directly.
     */
    public final void setAllowedInterfaces(String[] interfaces) {
        if (ServerService.instance == null) return;
        HttpServer server = appState.server;
        if (server == null) return;
        server.allowedInterfaces = AppContext.parseInterfaces(interfaces);
    }

    /**
     * Running is judged solely by ServerService.instance being non-null. INVISIBLE keeps the logs
     * button's space in the layout, so the views around it do not shift when the server starts or
     * stops.
     */
    public final void updateServerStatus() {
        ServerService srv = ServerService.instance;
        statusInfo.setText(srv != null ? R.string.running : R.string.not_running);
        statusInfo.setTextColor(getResources().getColor(
                srv != null ? R.color.color_success : R.color.color_default_text_inactive));
        startStopButton.setText(srv != null ? R.string.stop : R.string.start);
        startStopButton.setEnabled(true);
        startStopButton.requestFocus();
        logsButton.setVisibility(srv != null ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A certificate counts as installed whenever getCertBytes returns non-null, and the button
     * then offers deletion instead of installation.
     */
    public final void updateCertUi() {
        boolean hasCert = settings.getCertBytes() != null;
        certHint.setText(getString(hasCert ? R.string.certificate_installed : R.string.not_installed_cert_hint));
        certHint.setTextColor(getResources().getColor(
                hasCert ? R.color.color_success : R.color.color_default_text));
        installCertButton.setText(getString(
                hasCert ? R.string.delete_installed_cert : R.string.install_certificate));
    }

    /**
     * True with all-files access on API 30 and above, and always below API 23, where permissions
     * are granted at install time; otherwise the runtime storage permission decides.
     */
    public final boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager())
            return true;
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                PermissionHelper.checkStoragePermission(this) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        rootScroll      = findViewById(R.id.svRoot);
        rootLayout      = findViewById(R.id.rlRoot);
        menuButton      = findViewById(R.id.btnMenu);
        portInfo                  = findViewById(R.id.tvPortInfo);
        redirectCheckBox          = findViewById(R.id.cbRedirectToIndex);
        foldersCheckBox           = findViewById(R.id.cbRenderFolders);
        editingCheckBox = findViewById(R.id.cbAllowFileEditing);
        rootFolderInfo       = findViewById(R.id.tvRootFolderInfo);
        localIpInfo          = findViewById(R.id.tvLocalIPInfo);
        localIpList          = findViewById(R.id.llLocalIPs);
        statusInfo            = findViewById(R.id.tvStatusInfo);
        certHint              = findViewById(R.id.tvCertHint);
        restrictInterfacesCheckBox = findViewById(R.id.cbRestrictNetworkInterfaces);
        whiteIpsCheckBox           = findViewById(R.id.cbWhiteIPsList);
        basicAuthCheckBox                     = findViewById(R.id.cbUseBasicAuth);
        usernameField         = findViewById(R.id.etUsername);
        passwordField         = findViewById(R.id.etPassword);
        tlsCheckBox          = findViewById(R.id.cbUseTLSEncryption);
        tlsSettings        = findViewById(R.id.llTLSSettings);
        autostartCheckBox = findViewById(R.id.cbAutostartOnBoot);
        headersCheckBox    = findViewById(R.id.cbCustomizeHeaders);
        authDetails = findViewById(R.id.llAuthDetails);
        startStopButton                       = findViewById(R.id.btnStartStop);
        logsButton          = findViewById(R.id.btnLogs);
        installCertButton = findViewById(R.id.btnInstallCertificate);

        // Restart the service if it was left in the running state
        if (ServerService.instance == null && settings.prefs.getBoolean("running_state", false)) {
            Intent serviceIntent = new Intent(this, ServerService.class);
            // API 26 and above start the service through NotificationHelper; older versions call
            // startService directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.startHttpServiceFromActivity(this, serviceIntent);
            } else {
                startService(serviceIntent);
            }
        }

        // Views now vanish at once while appearing views still animate. getLayoutTransition
        // returns null unless the layout declares a transition, so both containers need one for
        // these calls to work.
        rootScroll.getLayoutTransition().disableTransitionType(LayoutTransition.DISAPPEARING);
        rootScroll.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        rootLayout.getLayoutTransition().disableTransitionType(LayoutTransition.DISAPPEARING);
        rootLayout.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);

        menuButton.setOnClickListener(new MainClickListener(this, 1));
        portInfo.setText(Html.fromHtml("<p><u>" + settings.getPort() + "</u></p>"));

        showLocalIps();

        updateRootInfo();

        // Every checkbox and text field is filled before its listener is attached, so restoring
        // saved state here does not fire the change handlers. A missing preference defaults to
        // true for redirect and folder rendering, and to false for auth, TLS and autostart.
        redirectCheckBox.setChecked(settings.prefs.getBoolean("redirect_to_index", true));
        foldersCheckBox.setChecked(settings.prefs.getBoolean("render_folders", true));
        editingCheckBox.setChecked(settings.isFileEditingAllowed());
        editingCheckBox.setVisibility(settings.prefs.getBoolean("render_folders", true) ? View.VISIBLE : View.GONE);
        rootFolderInfo.setOnClickListener(new MainClickListener(this, 2));
        startStopButton.setOnClickListener(new MainClickListener(this, 3));
        redirectCheckBox.setOnCheckedChangeListener(new MainCheckedChangeListener(this, 2));
        foldersCheckBox.setOnCheckedChangeListener(new MainCheckedChangeListener(this, 3));
        editingCheckBox.setOnCheckedChangeListener(new MainCheckedChangeListener(this, 4));
        portInfo.setOnClickListener(new MainClickListener(this, 4));
        logsButton.setOnClickListener(new MainClickListener(this, 5));

        String[] iface = settings.getAllowedInterfaces();
        // Restriction counts as on whenever an allowed-interfaces array is stored, even an empty
        // one; only null means off.
        restrictInterfacesCheckBox.setChecked(iface != null);
        restrictInterfacesCheckBox.setOnCheckedChangeListener(new MainCheckedChangeListener(this, 5));

        HashSet<String> whiteList = settings.getWhiteListIps();
        // Ticked only when at least one address is stored; the headers checkbox below follows the
        // same rule for a non-empty string.
        whiteIpsCheckBox.setChecked(!whiteList.isEmpty());
        whiteIpsCheckBox.setOnCheckedChangeListener(new MainCheckedChangeListener(this, 6));

        basicAuthCheckBox.setChecked(settings.prefs.getBoolean("use_basic_auth", false));
        authDetails.setVisibility(settings.prefs.getBoolean("use_basic_auth", false) ? View.VISIBLE : View.GONE);
        basicAuthCheckBox.setOnCheckedChangeListener(new MainCheckedChangeListener(this, 7));

        usernameField.setText(settings.prefs.getString("username", ""));
        passwordField.setText(settings.getPassword());

        usernameField.addTextChangedListener(new CredentialsWatcher(this, 0));
        passwordField.addTextChangedListener(new CredentialsWatcher(this, 1));

        tlsCheckBox.setChecked(settings.prefs.getBoolean("use_tls", false));
        tlsSettings.setVisibility(settings.prefs.getBoolean("use_tls", false) ? View.VISIBLE : View.GONE);

        updateCertUi();

        tlsCheckBox.setOnCheckedChangeListener(new MainCheckedChangeListener(this, 8));
        installCertButton.setOnClickListener(new MainClickListener(this, 0));

        autostartCheckBox.setChecked(settings.prefs.getBoolean("autostart", false));
        autostartCheckBox.setOnCheckedChangeListener(new MainCheckedChangeListener(this, 0));

        String headers = settings.prefs.getString("custom_headers", "");
        headersCheckBox.setChecked(!headers.isEmpty());
        headersCheckBox.setOnCheckedChangeListener(new MainCheckedChangeListener(this, 1));

        // The logcat service is looked up by name at run time. When the class is absent, the
        // ClassNotFoundException is swallowed and nothing is started.
        try {
            Class<?> logcatService = Class.forName("com.sylador.logcat.LogcatService");
            startService(new Intent(this, logcatService));
        } catch (ClassNotFoundException ignored) {
        }

        // The checker is constructed and called through reflection, with the four runnables passed
        // in the order allowed, denied, error, retry. Any failure, from a missing constructor to
        // an exception thrown inside checkLicense, is printed and leaves the screen usable. If
        // construction itself fails, licenseChecker stays null.
        try {
            licenseChecker = SimpleLicenseCheckerWrapper.class.getConstructor(
                    Context.class,
                    Runnable.class, Runnable.class, Runnable.class, Runnable.class)
                    .newInstance(this, licenseAllowed, licenseDenied, licenseError, licenseRetry);
            licenseChecker.getClass().getMethod("checkLicense").invoke(licenseChecker);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When this is the last activity in its task, finishAfterTransition closes it and plays any
     * exit transition; otherwise default back handling applies.
     */
    @Override
    public final void onBackPressed() {
        if (isTaskRoot())
            finishAfterTransition();
        else
            super.onBackPressed();
    }

    @Override
    public final void onDestroy() {
        // Skipped when the checker was never created; reflective failures here are only printed,
        // so destruction carries on.
        if (licenseChecker != null) {
            try {
                licenseChecker.getClass().getMethod("onDestroy").invoke(licenseChecker);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // While paused, ServerService holds no state-change callback from this activity; onResume
        // puts it back and refreshes the status to catch any change made in between.
        ServerService.startCallback = null;
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 3 is answered by retrying toggleServer with the start/stop button when granted, or
        // by a toast about the notification permission when refused; other codes get default
        // handling.
        if (requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                toggleServer(startStopButton);
            } else {
                Toast.makeText(this, R.string.notification_permission_denied, Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 10 is handled here. rootStore and certificateStore mark which picker is
        // pending; whichever is set is cleared afterwards so a later result is not misrouted.
        if (requestCode != 10) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // A result other than OK still clears the pending store below.
        if (FilePickerActivity.rootStore != null) {
            if (resultCode == RESULT_OK) {
                // A "path" extra is used as given. Without one, on API 30 and above, the returned
                // tree URI gets a persistable grant limited to the read and write bits the result
                // carried, so access to the folder lasts beyond this session.
                if (data != null && data.getExtras() != null && data.getExtras().containsKey("path")) {
                    ((MainActivity) FilePickerActivity.rootStore).setRootDir(data.getExtras().getString("path"));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && data != null) {
                    Uri treeUri = data.getData();
                    int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    try {
                        getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                    } catch (SecurityException e) {
                        // If the grant fails, the root is left unchanged and the store is cleared
                        // before returning.
                        e.printStackTrace();
                        Toast.makeText(this, R.string.file_picker_persistable_permissions_error, Toast.LENGTH_SHORT).show();
                        FilePickerActivity.rootStore = null;
                        return;
                    }
                    ((MainActivity) FilePickerActivity.rootStore).setRootDir(treeUri.toString());
                }
            }
            FilePickerActivity.rootStore = null;
        } else if (FilePickerActivity.certificateStore != null) {
            if (resultCode == RESULT_OK) {
                // A "path" extra is opened as a plain file; a missing file shows the error toast
                // and no dialog.
                if (data != null && data.getExtras() != null && data.getExtras().containsKey("path")) {
                    String path = data.getExtras().getString("path");
                    File file = new File(path);
                    try {
                        FileInputStream fis = new FileInputStream(file);
                        ((MainActivity) FilePickerActivity.certificateStore).promptPasswordAndExtract(fis);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
                    }
                } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && data != null) {
                    // Without a path extra, above API 29, the picked content URI is read through
                    // the content resolver. A null URI clears the store and returns, and any
                    // failure while opening shows the error toast.
                    Uri uri = data.getData();
                    if (uri == null) {
                        FilePickerActivity.certificateStore = null;
                        return;
                    }
                    ContentResolver cr = getContentResolver();
                    Cursor cursor = cr.query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                            null, null, null);
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst())
                                cursor.getString(0);
                        } finally {
                            cursor.close();
                        }
                    }
                    try {
                        InputStream is = cr.openInputStream(uri);
                        ((MainActivity) FilePickerActivity.certificateStore).promptPasswordAndExtract(is);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            FilePickerActivity.certificateStore = null;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Hands ServerService the onServerStateChanged runnable while this screen is visible;
        // updateServerStatus then syncs the UI with whether the service is running right now.
        ServerService.startCallback = onServerStateChanged;
        updateServerStatus();
    }
}
