/*
 * Handles a choice in the picker's storage-root popup. The index given at construction picks a
 * directory, wraps it with FileEntry.fromFile and passes it to the activity's pushEntry. Indices
 * match the order in which PickerMenuListener adds items: 0 is internal app files, 1 is
 * app-specific external files, 2 is the shared storage root, and 3 to 5 are the DCIM, Downloads
 * and Documents public folders.
 */
package app.callbacks;

import android.os.Environment;
import android.view.MenuItem;
import android.widget.Toast;

import com.sylador.simpleserver.activity.FilePickerActivity;
import com.sylador.simpleserver.plus.R;

import app.files.FileEntry;

import java.io.File;

public final class StorageMenuListener implements MenuItem.OnMenuItemClickListener {
    public final int action;
    public final FilePickerActivity activity;

    public StorageMenuListener(FilePickerActivity activity, int index) {
        this.action = index;
        this.activity = activity;
    }

    @Override // android.view.MenuItem.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem menuItem) {
        switch (this.action) {
            case 0:
                activity.pushEntry(FileEntry.fromFile(activity.getFilesDir()));
                // Returning true marks the click as handled, so the menu does not pass it on.
                return true;
            case 1:
                File externalFilesDir = activity.getExternalFilesDir(null);
                // getExternalFilesDir returns null when shared storage is unavailable. In that
                // case a generic error toast is shown and nothing is pushed.
                if (externalFilesDir != null) {
                    activity.pushEntry(FileEntry.fromFile(externalFilesDir));
                } else {
                    Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
                }
                return true;
            case 2:
                activity.pushEntry(FileEntry.fromFile(Environment.getExternalStorageDirectory()));
                return true;
            case 3:
                activity.pushEntry(FileEntry.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)));
                return true;
            case 4:
                activity.pushEntry(FileEntry.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)));
                return true;
            // Index 5, and any index above it, opens Documents.
            default:
                activity.pushEntry(FileEntry.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)));
                return true;
        }
    }
}
