/*
 * Thin wrappers over platform thumbnail calls. loadThumbnail asks the content resolver for a
 * thumbnail of a content URI, and the other two build image or video thumbnails from a file. Each
 * works at the requested size with no cancellation signal.
 */
package app.thumbnail;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.Size;

import java.io.File;
import java.io.IOException;

public abstract class ThumbnailFactory {

    public static Bitmap loadThumbnail(ContentResolver contentResolver, Uri uri, Size size) throws IOException {
        return contentResolver.loadThumbnail(uri, size, null);
    }

    public static Bitmap createImageThumbnail(File file, Size size) throws IOException {
        return ThumbnailUtils.createImageThumbnail(file, size, null);
    }

    public static Bitmap createVideoThumbnail(File file, Size size) throws IOException {
        return ThumbnailUtils.createVideoThumbnail(file, size, null);
    }
}
