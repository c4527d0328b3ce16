/*
 * Handles the choice in a dialog that asks how to open storage. Choice 0 starts the system
 * folder-tree chooser. Choices 1 and 2 launch the picker for the given entry in the first or
 * second DocumentType. Any other choice does nothing.
 */
package app.callbacks;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.sylador.simpleserver.activity.FilePickerActivity;
import com.sylador.simpleserver.plus.R;

import app.files.FileEntry;

public final class StorageDialogListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final int requestCode;
    public final FileEntry entry;

    public StorageDialogListener(Activity activity, FileEntry entry, RootStore item) {
        this.activity = activity;
        // The tree chooser's result returns to the activity under request code 10.
        this.requestCode = 10;
        this.entry = entry;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        // Option 0 opens the system folder chooser, options 1 and 2 open the picker in that mode.
        if (which != 0) {
            int mode = 1;
            if (which != 1) {
                mode = 2;
                if (which != 2) {
                    return;
                }
            }
            // Example: which = 2 gives mode 2, and zeroBased(2) = 1, so the second DocumentType is
            // used.
            FilePickerActivity.launch(activity, entry, FilePickerActivity.DocumentType.values()[SwitchUtil.zeroBased(mode)]);
        } else {
            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
            try {
                activity.startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, R.string.err_not_supported_on_this_system, Toast.LENGTH_SHORT).show();
                // When no folder chooser exists, the shared rootStore is cleared and the dialog
                // result is dropped.
                FilePickerActivity.rootStore = null;
            }
        }
    }
}
