// Stands in for android.webkit.MimeTypeMap, which is empty under Robolectric: a small table of
// common extensions and MIME types shared by the provider stand-ins in this package.
package standin;

import java.util.Locale;

final class MimeTable {
	/** Pairs of MIME type and extension; the first pair for a MIME type gives its extension. */
	private static final String[][] TYPES = {
		{"text/plain", "txt"},
		{"text/html", "html"},
		{"text/html", "htm"},
		{"text/css", "css"},
		{"text/csv", "csv"},
		{"text/xml", "xml"},
		{"application/javascript", "js"},
		{"application/json", "json"},
		{"application/pdf", "pdf"},
		{"application/zip", "zip"},
		{"image/png", "png"},
		{"image/jpeg", "jpg"},
		{"image/jpeg", "jpeg"},
		{"image/gif", "gif"},
		{"image/webp", "webp"},
		{"audio/mpeg", "mp3"},
		{"video/mp4", "mp4"},
	};

	static final String DEFAULT = "application/octet-stream";

	private MimeTable() {
	}

	/** The MIME type for a file name's extension, or application/octet-stream. */
	static String mimeFor(String name) {
		int dot = name.lastIndexOf('.');
		if (dot < 0) return DEFAULT;
		String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
		for (String[] type : TYPES) {
			if (type[1].equals(ext)) return type[0];
		}
		return DEFAULT;
	}

	/** The extension for a MIME type, or null when it has none here (application/octet-stream). */
	static String extensionFor(String mimeType) {
		if (mimeType == null) return null;
		String mime = mimeType.toLowerCase(Locale.ROOT);
		for (String[] type : TYPES) {
			if (type[0].equals(mime)) return type[1];
		}
		return null;
	}

	/**
	 * The display name a provider keeps for a new file of this MIME type: an extension that
	 * already maps to the type stays; otherwise the type's extension is added.
	 * For example ("report", "application/pdf") gives "report.pdf", and ("a.png", "image/jpeg")
	 * gives "a.png.jpg".
	 */
	static String withExtension(String name, String mimeType) {
		String ext = extensionFor(mimeType);
		if (ext == null || mimeFor(name).equalsIgnoreCase(mimeType)) return name;
		return name + "." + ext;
	}

	/** base + " (n)" + extension, for the n-th try at a free name; n = 0 gives the name itself. */
	static String numbered(String name, int n) {
		if (n == 0) return name;
		int dot = name.lastIndexOf('.');
		if (dot <= 0) return name + " (" + n + ")";
		return name.substring(0, dot) + " (" + n + ")" + name.substring(dot);
	}
}
