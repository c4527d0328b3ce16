/*
 * Returns the message of an image decode failure.
 */
package app.thumbnail;

import android.graphics.ImageDecoder;

public abstract class DecodeErrors {

    public static String messageOf(ImageDecoder.DecodeException decodeException) {
        return decodeException.getMessage();
    }
}
