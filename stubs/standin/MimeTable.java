// Stands in for android.webkit.MimeTypeMap, which is empty under Robolectric: the provider
// stand-ins in this package name types from the app's own table of common extensions. It also
// holds the helpers those stand-ins share: free names and the folder each one serves.
package standin;

import android.content.Context;

import java.io.File;
import java.util.Map;

import app.compat.SharedState;

final class MimeTable {
	static final String DEFAULT = "application/octet-stream";

	private MimeTable() {
	}

	/** The MIME type for a file name's extension, or application/octet-stream. */
	static String mimeFor(String name) {
		String type = SharedState.instance.mimeTypeForName(name);
		return type == null ? DEFAULT : type;
	}

	/** The first extension of a MIME type in the table, or null when it has none there. */
	static String extensionFor(String mimeType) {
		for (Map.Entry<String, String> type : SharedState.instance.types.entrySet()) {
			if (type.getValue().equalsIgnoreCase(String.valueOf(mimeType))) return type.getKey();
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

	/** The folder a provider serves: dir, or the app's files/name when dir is null; made when missing. */
	static File folder(File dir, Context context, String name) {
		if (dir == null) dir = new File(context.getFilesDir(), name);
		if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
			throw new IllegalStateException("Cannot create " + dir);
		}
		return dir;
	}

	/** base + " (n)" + extension, for the n-th try at a free name; n = 0 gives the name itself. */
	static String numbered(String name, int n) {
		if (n == 0) return name;
		int dot = name.lastIndexOf('.');
		if (dot <= 0) return name + " (" + n + ")";
		return name.substring(0, dot) + " (" + n + ")" + name.substring(dot);
	}
}
