/*
 * Signals that no thumbnail can be made; AssetHandler maps it to 415.
 */
package app.thumbnail;

import java.io.IOException;

public final class ThumbnailException extends IOException {
    public ThumbnailException(String message) {
        super(message);
    }
}
