/*
 * Dispatches main screen clicks by index: adding or removing the certificate, the overflow menu,
 * choosing the root folder, starting or stopping the server, editing the port, and opening the
 * logs. The certificate and root pickers report back to the activity through static fields on
 * FilePickerActivity. For the certificate, the result arrives through an activity result with
 * request code 10.
 */
package ui.actions;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.sylador.simpleserver.activity.FilePickerActivity;
import com.sylador.simpleserver.activity.logs.LogsActivity;
import com.sylador.simpleserver.activity.main.MainActivity;
import com.sylador.simpleserver.plus.R;
import com.sylador.simpleserver.service.ServerService;

import app.callbacks.PermissionHelper;
import app.files.FileEntry;
import app.callbacks.StorageDialogListener;
import app.callbacks.SwitchUtil;
import adapters.AccessOptionsAdapter;

import java.io.File;

public final class MainClickListener implements View.OnClickListener {
  private final int index;
  private final MainActivity activity;

  public MainClickListener(MainActivity activity, int index) {
    this.index = index;
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    switch (index) {
      case 0:
        // The certificate button toggles: when a certificate is stored, a click removes it instead
        // of picking a new one.
        if (activity.settings.getCertBytes() != null) {
          activity.settings.setCertBytes(null);
          activity.updateCertUi();
          if (ServerService.instance != null) Toast.makeText(activity, R.string.need_restart, Toast.LENGTH_SHORT).show();
          return;
        }

        // The static field is set before launching so the picked file can reach this activity; it
        // is cleared again when no chooser app exists.
        FilePickerActivity.certificateStore = activity;
        // Above API 29 the system content chooser is used, with EXTRA_LOCAL_ONLY limiting it to
        // files on the device. Older versions use the app's own picker, opened at the public
        // Documents folder.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
          Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
          intent.setType("*/*");
          intent.addCategory(Intent.CATEGORY_OPENABLE);
          intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
          try {
            activity.startActivityForResult(intent, 10);
          } catch (Exception e) {
            Toast.makeText(activity, activity.getString(R.string.err_not_file_chooser), Toast.LENGTH_SHORT).show();
            FilePickerActivity.certificateStore = null;
          }
        } else {
          Intent intent = new Intent(activity, FilePickerActivity.class);

          String dir = Environment.DIRECTORY_DOCUMENTS;
          // The app's files directory is the fallback when Documents is unavailable.
          String path = activity.getFilesDir().getAbsolutePath();

          File documentsDir = Environment.getExternalStoragePublicDirectory(dir);
          if (documentsDir != null) {
            // mkdir runs only when the folder is missing; if it fails, the fallback path is kept.
            if (documentsDir.exists() || documentsDir.mkdir()) {
              path = documentsDir.getAbsolutePath();
            }
          }
          intent.putExtra("path", path);
          intent.putExtra("type", "file");
          activity.startActivityForResult(intent, 10);
        }
        break;
      case 1:
        PopupMenu menu = new PopupMenu(activity, view);
        menu.getMenuInflater().inflate(R.menu.menu_main, menu.getMenu());
        menu.setOnMenuItemClickListener(new MenuItemClickListener(activity));
        menu.show();
        break;
      case 2:
        FileEntry entry = activity.settings.getRoot();
        FilePickerActivity.rootStore = activity;
        // On API 30 and above the user picks one of three access methods, and
        // StorageDialogListener acts on the choice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          //ask if user wants to use system file picker or app's one
          AlertDialog dialog  = new AlertDialog.Builder(activity)
                  .setTitle(R.string.select_file_access_options)
                  .setAdapter(new AccessOptionsAdapter(activity,
                                  new String[]{activity.getString(R.string.system_file_chooser), activity.getString(R.string.direct_file_chooser), activity.getString(R.string.media_store)},
                                  new String[]{activity.getString(R.string.system_file_chooser_desc), activity.getString(R.string.direct_file_chooser_desc), activity.getString(R.string.read_content_from_media_store)}),
                          new StorageDialogListener(activity, entry, activity)
                  )
                  .show();
        } else {
          FilePickerActivity.launch(activity, entry, FilePickerActivity.DocumentType.values()[SwitchUtil.zeroBased(1)]);
        }

        break;
      case 3:
        // On API 33 and above, posting notifications needs a runtime permission. Without it, the
        // click only requests the permission, with a rationale dialog first when the system asks
        // for one. The server toggles only on a later tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && PermissionHelper.checkPermission(activity) != PackageManager.PERMISSION_GRANTED) {
          if (PermissionHelper.shouldShowRationale(activity)) {
            (new AlertDialog.Builder(activity)).setTitle(R.string.permission_required).setMessage(R.string.notifications_permission_message).setPositiveButton(android.R.string.ok, new DialogClickListener(activity, 2)).setNegativeButton(android.R.string.cancel, null).show();
          } else {
            PermissionHelper.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS});
          }
        } else {
          activity.toggleServer(view);
        }
        break;
      case 4:
        //set port in alert dialog
        final EditText input = new EditText(activity);
        // The decimal flag lets a dot be typed, but TextInputDialogListener rejects anything that
        // is not a whole number.
        input.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setText(Integer.toString(activity.settings.getPort()));
        input.setSingleLine();
        // Nothing changes until OK, so no cancel handling is needed.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.port)
                .setView(input)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new TextInputDialogListener(activity, input, 0))
                .show();
        break;
      default:
        // Any index other than 0 to 4 opens the logs screen.
        activity.startActivity(new Intent(activity, LogsActivity.class));
        break;
    }
  }
}
