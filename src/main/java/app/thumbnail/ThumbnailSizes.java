/*
 * Gives the platform's size for mini-kind image thumbnails.
 */
package app.thumbnail;

import android.provider.MediaStore;
import android.util.Size;

public abstract class ThumbnailSizes {

    public static Size thumbnailSize() {
        return MediaStore.Images.Thumbnails.getKindSize(MediaStore.Images.Thumbnails.MINI_KIND);
    }
}
