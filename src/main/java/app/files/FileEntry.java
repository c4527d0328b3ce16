package app.files;

import androidx.annotation.NonNull;

import files.LocalFileEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * One file or folder the server serves: a local file, a document-tree document or a media store
 * entry. Children keep their parent, so paths are found by walking up.
 */
public abstract class FileEntry {
    public final FileEntry parent;

    public FileEntry(FileEntry parent) {
        this.parent = parent;
    }

    public static FileEntry fromFile(File file) {
        return new LocalFileEntry(null, file);
    }

    public abstract boolean copyTo(@NonNull FileEntry destination);

    public abstract FileEntry createChildDirectory(@NonNull String name);

    public abstract FileEntry createFile(@NonNull String mimeType, @NonNull String name);

    public abstract boolean delete();

    public abstract boolean exists();

    public abstract String getName();

    /** The MIME type, or null when it follows from the name (or for a folder). */
    public abstract String getContentType();

    public abstract String getUriString();

    public abstract boolean isDirectory();

    public abstract long getLastModified();

    public abstract long getSize();

    public abstract FileEntry[] listFiles();

    public abstract boolean moveTo(@NonNull FileEntry parent);

    public abstract InputStream openInputStream() throws IOException;

    public abstract boolean rename(@NonNull String name);

    public abstract boolean setLastModified(long millis);

    public boolean canRead() {
        return true;
    }

    public String getDisplayPath() {
        return getUriString();
    }

    /** The child with this name, or null; a file has none. */
    public FileEntry findChild(String name) {
        FileEntry[] children = listFiles();
        if (children != null) {
            for (FileEntry child : children) {
                if (name.equals(child.getName())) {
                    return child;
                }
            }
        }
        return null;
    }

    /** The path of other below this folder, such as "/a/b.txt", or null when it isn't below. */
    public String relativePathTo(@NonNull FileEntry other) {
        StringBuilder path = new StringBuilder();
        for (FileEntry entry = other; entry != null; entry = entry.parent) {
            if (entry.equals(this)) {
                return path.toString();
            }
            path.insert(0, "/" + entry.getName());
        }
        return null;
    }
}
