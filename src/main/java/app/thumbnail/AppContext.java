package app.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.util.HashSet;

import app.compat.SharedState;
import app.server2.AssetHandler;

/**
 * The Android context the server's handlers work with: thumbnails, the device key store and the
 * app's assets.
 */
public final class AppContext {
    public final Context context;

    public AppContext(Context context) {
        this.context = context;
    }

    /** The device key store that keeps the settings' encryption key. */
    public KeyStore getStore() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return keyStore;
        } catch (Exception e) {
            throw new IllegalStateException("No device key store", e);
        }
    }

    /**
     * A JPEG thumbnail of the image or video at uri: an AssetHandler(3) whose primary is the bytes
     * and secondary the content type. ThumbnailException when it has none.
     */
    public AssetHandler load(String uri) throws IOException {
        Uri parsed = Uri.parse(uri);
        Bitmap bitmap;
        try {
            if ("file".equals(parsed.getScheme())) {
                File file = new File(parsed.getPath());
                if (!file.isFile()) {
                    throw new FileNotFoundException(uri);
                }
                String name = file.getName();
                String type = SharedState.instance.mimeTypeForName(name);
                if (type != null && type.startsWith("image/")) {
                    bitmap = ThumbnailFactory.createImageThumbnail(file, ThumbnailSizes.thumbnailSize());
                } else if (type != null && type.startsWith("video/")) {
                    bitmap = ThumbnailFactory.createVideoThumbnail(file, ThumbnailSizes.thumbnailSize());
                } else {
                    throw new ThumbnailException("No thumbnail for " + name);
                }
            } else {
                bitmap = ThumbnailFactory.loadThumbnail(context.getContentResolver(), parsed, ThumbnailSizes.thumbnailSize());
            }
        } catch (ImageDecoder.DecodeException e) {
            throw new ThumbnailException(DecodeErrors.messageOf(e));
        }
        if (bitmap == null) {
            throw new ThumbnailException("No thumbnail for " + uri);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bytes);
        AssetHandler thumbnail = new AssetHandler(3);
        thumbnail.primary = bytes.toByteArray();
        thumbnail.secondary = "image/jpeg";
        return thumbnail;
    }

    /** Interface indexes such as "3", or null for no restriction. */
    public static HashSet<Integer> parseInterfaces(String[] interfaces) {
        if (interfaces == null) {
            return null;
        }
        HashSet<Integer> indexes = new HashSet<>();
        for (String index : interfaces) {
            indexes.add(Integer.parseInt(index));
        }
        return indexes;
    }
}
