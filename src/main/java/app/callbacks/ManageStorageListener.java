/*
 * Handles the buttons of a storage-access dialog in the picker. The action fixed at construction
 * decides the outcome: action 0 sends the user to the system all-files-access settings for this
 * package, and any other action cancels the picker.
 */
package app.callbacks;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.sylador.simpleserver.activity.FilePickerActivity;
import com.sylador.simpleserver.plus.R;

public final class ManageStorageListener implements DialogInterface.OnClickListener {
    public final int action;
    public final FilePickerActivity activity;

    public ManageStorageListener(FilePickerActivity activity, int mode) {
        this.action = mode;
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.action) {
            case 0:
                try {
                    // The package URI opens the settings page for this app. The result comes back
                    // to the activity under request code 1.
                    activity.startActivityForResult(new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", Uri.parse("package:" + activity.getPackageName())), 1);
                    return;
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, R.string.err_not_supported_on_this_system, Toast.LENGTH_SHORT).show();
                    // When the settings screen is unavailable, the shared static rootStore is
                    // cleared before leaving the picker.
                    FilePickerActivity.rootStore = null;
                    activity.finish();
                    return;
                }
            default:
                // Returns RESULT_CANCELED to whoever started the picker.
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
                return;
        }
    }
}
