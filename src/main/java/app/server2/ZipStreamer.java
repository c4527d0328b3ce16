/*
 * Builds a ZIP archive of chosen files and folders under a root and writes it into a piped output
 * stream, so another thread can read it from the matching piped input. Each listed path is
 * resolved against the root, directories are added recursively, and entry names are relative to
 * the root.
 */
package app.server2;

import app.server.DirectoryListingHandler;
import app.compat.HttpUtils;
import app.util.HttpDates;
import app.files.FileEntry;
import app.paths.PathList;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipStreamer {

    public final FileEntry root;

    public final PathList paths;

    public final DirectoryListingHandler logger;

    /**
     * Read end of the pipe, with a 1048576-byte (1 MiB) buffer. The writer blocks whenever this
     * buffer is full until the reader drains it.
     */
    public final PipedInputStream input;

    public Thread thread;

    public PipedOutputStream output;

    // Adds a file, or every file below a directory, under its path relative to the root
    public static void writeEntry(FileEntry root, FileEntry entry, ZipOutputStream zipOutputStream) throws IOException {
        if (entry.isDirectory()) {
            for (FileEntry child : entry.listFiles()) {
                writeEntry(root, child, zipOutputStream);
            }
            return;
        }
        // Files with no relative path from the root are skipped without error. Backslashes become
        // slashes and a leading slash is removed, so entries are named like dir/file.txt.
        String relativePath = root.relativePathTo(entry);
        if (relativePath == null) {
            return;
        }
        relativePath = relativePath.replace('\\', '/');
        if (relativePath.startsWith("/")) {
            relativePath = relativePath.substring(1);
        }
        InputStream in = entry.openInputStream();
        try {
            zipOutputStream.putNextEntry(new ZipEntry(relativePath));
            HttpDates.copy(in, zipOutputStream);
            zipOutputStream.closeEntry();
        } catch (Throwable th) {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
            }
            throw th;
        }
        in.close();
    }

    public final void writeZip(PipedOutputStream pipedOutputStream) throws IOException {
        ZipOutputStream zipOutputStream = new ZipOutputStream(pipedOutputStream);
        int i = 0;
        while (true) {
            // A list path containing .. anywhere stops the archive with SecurityException. Paths
            // that resolve to nothing are skipped.
            if (i < paths.entries.size()) {
                String path = paths.get(i);
                if (!path.contains("..")) {
                    FileEntry entry = HttpUtils.findNode(root, path);
                    if (entry != null) {
                        writeEntry(root, entry, zipOutputStream);
                    }
                    i++;
                } else {
                    throw new SecurityException("Invalid file name: ".concat(path));
                }
            } else {
                // Closing the ZIP stream writes the central directory and closes the pipe, which
                // ends the reader's stream.
                zipOutputStream.close();
                return;
            }
        }
    }

    public ZipStreamer(FileEntry root, PathList paths) {
        this.logger = HttpDates.loggers.getLogger(getClass().getSimpleName());
        this.input = new PipedInputStream(1048576);
        this.root = root;
        this.paths = paths;
    }
}
