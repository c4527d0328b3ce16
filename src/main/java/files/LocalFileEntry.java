/*
 * Implements FileEntry over java.io.File, with each entry holding its File and the entry it was
 * listed or created from. Copying and moving only work into another local entry. Copying and
 * deleting walk folders recursively through listFiles. Names that callers supply pass through
 * child, so creating or renaming can't leave the folder. Failures come back as false or null;
 * openInputStream is the only method that throws.
 */
package files;

import androidx.annotation.NonNull;

import app.files.FileEntry;
import app.util.HttpDates;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Entry backed by a file on the device's file system.
 */
public final class LocalFileEntry extends FileEntry {
    public final File file;

    public LocalFileEntry(FileEntry parent, File file) {
        super(parent);
        this.file = file;
    }

    // A name is one path segment, so nothing is created outside its folder
    private static File child(File dir, String name) {
        // For example, "../x" and "a/b" give null, and callers turn that null into a failed
        // result.
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..") || name.contains("/")) {
            return null;
        }
        return new File(dir, name);
    }

    @Override
    public boolean copyTo(@NonNull FileEntry destination) {
        // Other entry kinds have no File to write into, so the copy is refused.
        if (!(destination instanceof LocalFileEntry)) {
            return false;
        }
        // The copy keeps this entry's name inside the destination folder.
        File to = new File(((LocalFileEntry) destination).file, file.getName());
        if (isDirectory()) {
            // An existing folder at the target is merged into rather than treated as a failure.
            if (!to.isDirectory() && !to.mkdir()) {
                return false;
            }
            boolean allSuccess = true;
            for (FileEntry from : listFiles()) {
                // Each child copies into the new folder, wrapped as a local entry; &= keeps going
                // after a failure and returns false if any child failed.
                allSuccess &= from.copyTo(new LocalFileEntry(destination, to));
            }
            return allSuccess;
        }
        // Both streams close even when the copy throws; an existing file at the target is
        // overwritten.
        try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(to)) {
            HttpDates.copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public FileEntry createChildDirectory(@NonNull String name) {
        File dir = child(file, name);
        return dir != null && dir.mkdir() ? new LocalFileEntry(this, dir) : null;
    }

    @Override
    public FileEntry createFile(@NonNull String mimeType, @NonNull String name) {
        File created = child(file, name);
        try {
            // An existing file counts as created, so asking twice for the same name gives the same
            // file instead of null.
            return created != null && (created.isFile() || created.createNewFile()) ? new LocalFileEntry(this, created) : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean delete() {
        if (isDirectory()) {
            // File.delete can only remove an empty folder, so children go first; their results
            // aren't checked, and only the folder's own delete is reported.
            for (FileEntry child : listFiles()) {
                child.delete();
            }
        }
        return file.delete();
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public String getContentType() {
        return null;
    }

    @Override
    public String getUriString() {
        return "file://" + file.getAbsolutePath();
    }

    @Override
    public String getDisplayPath() {
        return file.getAbsolutePath();
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public long getLastModified() {
        return file.lastModified();
    }

    @Override
    public long getSize() {
        // Folders report 0 rather than whatever File.length returns for a directory.
        return file.isDirectory() ? 0 : file.length();
    }

    @Override
    public boolean canRead() {
        return file.canRead();
    }

    @Override
    public FileEntry[] listFiles() {
        File[] files = file.listFiles();
        // File.listFiles gives null for something that isn't a folder or can't be read, and that
        // null is passed on.
        if (files == null) {
            return null;
        }
        FileEntry[] entries = new FileEntry[files.length];
        for (int i = 0; i < files.length; i++) {
            entries[i] = new LocalFileEntry(this, files[i]);
        }
        return entries;
    }

    @Override
    public boolean moveTo(@NonNull FileEntry parent) {
        // A move is a rename into the other folder under the same name, so it only works between
        // local entries.
        return parent instanceof LocalFileEntry && file.renameTo(new File(((LocalFileEntry) parent).file, file.getName()));
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public boolean rename(@NonNull String name) {
        // The new name stays in the same parent folder, and child refuses names that would leave
        // it.
        File to = child(file.getParentFile(), name);
        return to != null && file.renameTo(to);
    }

    @Override
    public boolean setLastModified(long millis) {
        return file.setLastModified(millis);
    }
}
