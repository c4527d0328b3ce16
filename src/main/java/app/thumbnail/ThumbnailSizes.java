package app.thumbnail;

import android.provider.MediaStore;
import android.util.Size;

/**
 * Thumbnail dimensions come from the platform rather than a fixed constant.
 */
public abstract class ThumbnailSizes {

    // kind 1 is MediaStore.Images.Thumbnails.MINI_KIND
    public static Size thumbnailSize() {
        return MediaStore.Images.Thumbnails.getKindSize(1);
    }
}
