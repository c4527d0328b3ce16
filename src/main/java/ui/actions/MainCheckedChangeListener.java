/*
 * Reacts to the main screen's checkboxes, chosen by index. Plain toggles are written to
 * SharedPreferences and, where a live handler exists, copied into it so they apply at once. The
 * headers, interfaces and IP whitelist toggles open dialogs instead. The listeners in this package
 * store each dialog's result and set the checkbox back to match. A dialog opens only when the new
 * checked state differs from what is stored, so setChecked calls that already match storage do not
 * reopen it.
 */
package ui.actions;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Build;
import android.transition.TransitionManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.sylador.simpleserver.activity.main.MainActivity;
import com.sylador.simpleserver.plus.R;
import com.sylador.simpleserver.service.ServerService;

import app.callbacks.PermissionHelper;
import core.ServerSettings;
import app.server.ServerTask;
import adapters.EntryAdapter;
import views.WhitelistView;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class MainCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
  private final int index;
  private final MainActivity activity;

  public MainCheckedChangeListener(MainActivity activity, int index) {
    this.index = index;
    this.activity = activity;
  }

  @Override
  public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
    switch (index) {
      case 0:
        activity.settings.prefs.edit().putBoolean("autostart", isChecked).apply();
        break;
      case 1:
        ServerSettings settings = activity.settings;
        boolean hasHeaders = !settings.prefs.getString("custom_headers", "").isEmpty();
        // For example, unchecking while headers are stored gives false != true, so the dialog
        // opens with the stored text, offering Clear or Save. Checking while none are stored opens
        // it with empty text.
        if (isChecked != hasHeaders) {
          final EditText input = new EditText(activity);
          input.setText(settings.prefs.getString("custom_headers", ""));
          input.setSingleLine(false);
          input.setMinLines(2);
          input.setHint(R.string.custom_headers_hint);
          new AlertDialog.Builder(activity)
                  .setTitle(R.string.customize_headers)
                  .setView(input)
                  .setCancelable(true)
                  .setNegativeButton(R.string.clear, new DialogClickListener(activity, 3))
                  .setPositiveButton(R.string.save, new TextInputDialogListener(activity, input, 1))
                  .setOnCancelListener(new DialogCancelListener(activity, 1))
                  .show();
        }
        break;
      case 2:
        activity.settings.prefs.edit().putBoolean("redirect_to_index", isChecked).apply();
        activity.appState.handler.redirectToIndex = isChecked;
        break;
      case 3:
        activity.settings.prefs.edit().putBoolean("render_folders", isChecked).apply();
        // The editing checkbox is shown only while folder listing is on.
        activity.editingCheckBox.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        activity.appState.handler.renderFolders = isChecked;
        break;
      case 4:
        activity.settings.prefs.edit().putBoolean("allow_editing", isChecked).apply();
        activity.appState.handler.allowEditing = isChecked;
        // Legacy write permission is requested only on API 23 to 29, and only when the root is
        // outside private storage and the permission is not yet held.
        if (isChecked && !activity.isPrivateRoot() && !activity.hasStoragePermission() && Build.VERSION.SDK_INT < Build.VERSION_CODES.R && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          PermissionHelper.requestLegacyStorage(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }
        break;
      case 5:
        settings = activity.settings;
        String[] allowedInterfaces = settings.getAllowedInterfaces();
        // A stored null means every interface is allowed, so the dialog opens when the checkbox
        // and that null check disagree.
        if (isChecked != (allowedInterfaces != null)) {
          //show dialog with list of interfaces
          final List<NetworkInterface> interfaces = new ArrayList<>();
          try {
            {
              // Virtual interfaces are skipped. Any exception while enumerating is only logged,
              // and the dialog then lists whatever was collected, possibly nothing.
              for (final Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                final NetworkInterface intf = (NetworkInterface) en.nextElement();
                if (intf.isVirtual()) continue;
                interfaces.add(intf);
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          // The adapter receives the stored selection along with the interface list.
          final EntryAdapter adapter = new EntryAdapter(interfaces, allowedInterfaces);
          final AlertDialog dialog = new AlertDialog.Builder(activity)
                  .setTitle(R.string.set_allowed_network_inerfaces)
                  .setAdapter(adapter, new NoOpClickListener())
                  .setPositiveButton(R.string.save, new DialogConfirmListener(activity, adapter, 1))
                  .setNeutralButton(android.R.string.cancel, new NoOpClickListener())
                  .setNegativeButton(R.string.allow_all, new DialogClickListener(activity, 1))
                  .setCancelable(true)
                  .create();
          // Lets focusable views inside list rows take focus.
          dialog.getListView().setItemsCanFocus(true);
          dialog.show();
          activity.restrictInterfacesCheckBox.post(new ServerTask(activity, allowedInterfaces, 1));
        }
        break;
      case 6:
        settings = activity.settings;
        boolean hasIps = !settings.getWhiteListIps().isEmpty();

        // The same mismatch rule applies to the stored IP list. Both the cancel button and a
        // cancel by dismissal resync the checkbox from that list.
        if (isChecked != hasIps) {
          WhitelistView listView = new WhitelistView(activity, settings);
          new AlertDialog.Builder(activity)
                  .setCancelable(true)
                  .setTitle(R.string.white_list_of_clients_ips)
                  .setView(listView)
                  .setPositiveButton(R.string.save, new DialogConfirmListener(activity, listView, 0))
                  .setNeutralButton(android.R.string.cancel, new DialogClickListener(activity, 0))
                  .setOnCancelListener(new DialogCancelListener(activity, 0))
                  .show();
        }

        break;
      case 7:
        // Starting the transition before the visibility change animates the layout change.
        TransitionManager.beginDelayedTransition(activity.rootLayout);
        activity.settings.prefs.edit().putBoolean("use_basic_auth", isChecked).apply();
        activity.authDetails.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        activity.appState.authHandler.authEnabled = isChecked;
        break;
      default: // 8
        TransitionManager.beginDelayedTransition(activity.rootLayout);
        activity.settings.prefs.edit().putBoolean("use_tls", isChecked).apply();
        activity.tlsSettings.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        // TLS takes effect only when the server starts, so a running service prompts a restart.
        if (ServerService.instance != null) Toast.makeText(activity, R.string.need_restart, Toast.LENGTH_SHORT).show();
        break;
    }
  }
}
