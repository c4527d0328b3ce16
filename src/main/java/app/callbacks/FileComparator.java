package app.callbacks;

import java.util.Comparator;

import files.FileEntry;

public final class FileComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        FileEntry f = (FileEntry) obj;
        FileEntry f2 = (FileEntry) obj2;
        // Arguments are reversed so directories sort first. Ties are ordered by name, ignoring
        // case.
        int result = Boolean.compare(f2.isDirectory(), f.isDirectory());
        return result == 0 ? f.getName().compareToIgnoreCase(f2.getName()) : result;
    }
}
