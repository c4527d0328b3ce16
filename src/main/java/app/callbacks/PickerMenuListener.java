/*
 * Click handler for the picker's two buttons. Action 0 opens a popup of storage roots anchored
 * under the path view, and each item pushes a folder through StorageMenuListener. Any other action
 * returns the selected entry's URI to the caller and closes the picker.
 */
package app.callbacks;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import com.sylador.simpleserver.activity.FilePickerActivity;
import com.sylador.simpleserver.plus.R;

import app.files.FileEntry;

public final class PickerMenuListener implements View.OnClickListener {
    public final int action;
    public final FilePickerActivity activity;

    public PickerMenuListener(FilePickerActivity activity, int mode) {
        this.action = mode;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                PopupMenu popupMenu = new PopupMenu(activity, activity.pathView);
                Menu menu = popupMenu.getMenu();
                // The app's internal files item is always offered because it needs no external
                // storage. Its index 0 matches a case in StorageMenuListener.
                menu.add(activity.getString(R.string.app_files)).setOnMenuItemClickListener(new StorageMenuListener(activity, 0));
                // "mounted" is the value of Environment.MEDIA_MOUNTED. The other five roots appear
                // only while shared storage is available.
                if ("mounted".equals(Environment.getExternalStorageState())) {
                    menu.add(activity.getString(R.string.app_ext_files)).setOnMenuItemClickListener(new StorageMenuListener(activity, 1));
                    menu.add(activity.getString(R.string.external_storage)).setOnMenuItemClickListener(new StorageMenuListener(activity, 2));
                    // Indices 1 to 5 must stay in step with the cases in StorageMenuListener.
                    menu.add("DCIM").setOnMenuItemClickListener(new StorageMenuListener(activity, 3));
                    menu.add(activity.getString(R.string.downloads)).setOnMenuItemClickListener(new StorageMenuListener(activity, 4));
                    menu.add(activity.getString(R.string.documents)).setOnMenuItemClickListener(new StorageMenuListener(activity, 5));
                }
                popupMenu.show();
                return;
            default:
                Intent intent = new Intent();
                // Expects adapter.selected to hold a FileEntry. Its URI string is handed back
                // under the "path" extra.
                intent.putExtra("path", ((FileEntry) activity.adapter.selected).getUriString());
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
                return;
        }
    }
}
