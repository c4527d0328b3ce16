/*
 * Orders file entries for a listing. Directories always come before files. Within each group,
 * entries are ordered by the chosen key, and ties fall back to a case-insensitive name order. The
 * direction sign is applied to that result.
 */
package app.callbacks;

import java.util.Comparator;

import app.files.FileEntry;

public final class FileComparator implements Comparator {
    // 1 ascending, -1 descending; directories stay first either way
    public final int direction;
    // 0 gallery (newest first), 1 modified, 2 size, 3 default (by name)
    public final int kind;

    public FileComparator(int direction, int kind) {
        this.direction = direction;
        this.kind = kind;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        FileEntry f = (FileEntry) obj;
        FileEntry f2 = (FileEntry) obj2;
        // The arguments are swapped so that a directory sorts before a file. For example, a
        // directory f against a plain file f2 gives compare(false, true) = -1.
        int result = Boolean.compare(f2.isDirectory(), f.isDirectory());
        if (result != 0) {
            return result;
        }
        // Kind 3, or any unlisted kind, leaves result at 0, so the order falls through to names.
        switch (kind) {
            case 0:
                result = Long.compare(f2.getLastModified(), f.getLastModified());
                break;
            case 1:
                result = Long.compare(f.getLastModified(), f2.getLastModified());
                break;
            case 2:
                result = Long.compare(f.getSize(), f2.getSize());
                break;
        }
        // Example: kind 2, sizes 10 and 20, direction -1: Long.compare gives -1, and -1 times -1
        // is 1, so the larger entry comes first.
        return direction * (result == 0 ? f.getName().compareToIgnoreCase(f2.getName()) : result);
    }
}
