package core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.compat.HttpUtils;
import app.files.FileEntry;
import app.media.DocumentTreeFile;
import app.media.MediaStoreFile;
import app.server2.AssetHandler;
import app.thumbnail.AppContext;
import prefs.PreferenceStore;

/**
 * The settings screen's stored values, read live from the preferences.
 */
public final class ServerSettings {
    public final Context context;
    /**
     * The store's underlying preferences, used directly, so entries are kept as plain values.
     */
    public final SharedPreferences prefs;
    // Encrypts the stored certificate password with a key of the device key store
    public final AssetHandler cipher;

    public ServerSettings(Context context, PreferenceStore preferences) {
        this.context = context;
        this.prefs = preferences.prefs;
        this.cipher = new AssetHandler(new AppContext(context));
    }

    /** The stored "rot_dir": a plain path, a content:// tree URI or a mediastore:// path. */
    public String getRootDir() {
        return prefs.getString("rot_dir", null);
    }

    public FileEntry getRoot() {
        String dir = getRootDir();
        if (dir.startsWith("content://")) {
            Uri tree = Uri.parse(dir);
            // A tree URI names a tree, not a document, so the document URI is built from the
            // tree's own document id, which gives the tree's root folder.
            return new DocumentTreeFile(null, context, DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree)));
        }
        if (dir.startsWith("mediastore://")) {
            Uri uri = Uri.parse(dir);
            String path = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/", "");
            return new MediaStoreFile(context, null, uri, path.isEmpty() ? "MediaStore" : uri.getLastPathSegment(), path.isEmpty() ? "/" : path);
        }
        return FileEntry.fromFile(new File(dir));
    }

    public int getPort() {
        // 8080 until a port has been stored.
        return prefs.getInt("port", 8080);
    }

    public String getPassword() {
        return prefs.getString("password", "");
    }

    public boolean isFileEditingAllowed() {
        // Editing stays off until the user turns it on.
        return prefs.getBoolean("allow_editing", false);
    }

    /** Allowed interface indexes, or null for all. */
    public String[] getAllowedInterfaces() {
        Set<String> set = prefs.getStringSet("allowed_interfaces", null);
        // A missing key maps to null, meaning all interfaces, while an empty stored set gives an
        // empty array, so the two cases stay distinct.
        return set == null ? null : set.toArray(new String[0]);
    }

    public void setAllowedInterfaces(String[] interfaces) {
        // Null removes the key, which getAllowedInterfaces then reports as null; duplicates in the
        // array collapse into the set.
        if (interfaces == null) {
            prefs.edit().remove("allowed_interfaces").apply();
        } else {
            prefs.edit().putStringSet("allowed_interfaces", new HashSet<>(Arrays.asList(interfaces))).apply();
        }
    }

    public HashSet<String> getWhiteListIps() {
        // Copied because the set returned by getStringSet must not be modified.
        return new HashSet<>(prefs.getStringSet("white_ips", new HashSet<>()));
    }

    public void setWhiteList(Set<String> ips) {
        // A copy is stored so that later changes to the caller's set don't reach the preferences;
        // ips must not be null.
        prefs.edit().putStringSet("white_ips", new HashSet<>(ips)).apply();
    }

    public HashSet<WhitelistMode> getWhitelistModes() {
        HashSet<WhitelistMode> modes = new HashSet<>();
        for (String name : prefs.getStringSet("whitelist_modes", new HashSet<>())) {
            // valueOf throws IllegalArgumentException for a stored name that matches no constant.
            modes.add(WhitelistMode.valueOf(name));
        }
        return modes;
    }

    public void setWhitelistModes(Set<WhitelistMode> modes) {
        HashSet<String> names = new HashSet<>();
        for (WhitelistMode mode : modes) {
            // Stored by name, the form that getWhitelistModes turns back with valueOf.
            names.add(mode.name());
        }
        prefs.edit().putStringSet("whitelist_modes", names).apply();
    }

    public byte[] getCertBytes() {
        String cert = prefs.getString("tls_cert", null);
        // Preferences can't hold byte arrays, so the certificate is kept as Base64 text; the
        // result is null when none is stored.
        return cert == null ? null : HttpUtils.decodeBase64(cert);
    }

    public void setCertBytes(byte[] cert) {
        if (cert == null) {
            // Clearing the certificate also removes its password entry; setting a new certificate
            // leaves that entry as it is.
            prefs.edit().remove("tls_cert").remove("tls_cert_pass").apply();
        } else {
            prefs.edit().putString("tls_cert", HttpUtils.encodeBase64(cert)).apply();
        }
    }

    public void setCustomHeaders(String headers) {
        if (headers == null) {
            // Null removes the key rather than storing an empty value.
            prefs.edit().remove("custom_headers").apply();
        } else {
            prefs.edit().putString("custom_headers", headers).apply();
        }
    }
}
