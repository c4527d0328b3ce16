package app.compat;

import android.webkit.MimeTypeMap;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * MIME types by file extension: the common web types, then the platform's table.
 */
public final class MimeTypeResolver {
    // in table order, so the first extension of a type comes first
    public final LinkedHashMap<String, String> types = new LinkedHashMap<>();

    public MimeTypeResolver() {
        String[] pairs = {"html", "text/html", "htm", "text/html", "css", "text/css", "js", "text/javascript",
                "json", "application/json", "txt", "text/plain", "xml", "text/xml", "png", "image/png",
                "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif", "webp", "image/webp",
                "svg", "image/svg+xml", "ico", "image/x-icon", "mp4", "video/mp4", "webm", "video/webm",
                "mp3", "audio/mpeg", "ogg", "audio/ogg", "pdf", "application/pdf", "zip", "application/zip"};
        for (int i = 0; i < pairs.length; i += 2) {
            types.put(pairs[i], pairs[i + 1]);
        }
    }

    /** The type, or null when the extension is unknown. */
    public String mimeTypeForExtension(String extension) {
        String lower = extension.toLowerCase(Locale.ROOT);
        String type = types.get(lower);
        return type != null ? type : MimeTypeMap.getSingleton().getMimeTypeFromExtension(lower);
    }

    /** The type of a file name's extension, or null when it has none or it is unknown. */
    public String mimeTypeForName(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : mimeTypeForExtension(name.substring(dot + 1));
    }
}
