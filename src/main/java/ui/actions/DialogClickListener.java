/*
 * Handles dialog button clicks, chosen by the index given at construction. The actions are: resync
 * the whitelist checkbox, clear the allowed interfaces or the custom headers, request notification
 * permission, finish the activity, or retry the license check. Clearing headers updates both the
 * settings and a running server.
 */
package ui.actions;

import android.Manifest;
import android.content.DialogInterface;

import com.sylador.simpleserver.activity.main.MainActivity;

import app.callbacks.PermissionHelper;
import app.server.HttpServer;

import java.lang.reflect.Method;

public final class DialogClickListener implements DialogInterface.OnClickListener {
  private final int index;
  private final MainActivity activity;

  public DialogClickListener(MainActivity activity, int index) {
    this.index = index;
    this.activity = activity;
  }

  public final void onClick(DialogInterface dialog, int which) {
    switch (index) {
      case 0:
        activity.whiteIpsCheckBox.setChecked(!activity.settings.getWhiteListIps().isEmpty());
        break;
      case 1:
        // This is the "allow all" button: the stored interfaces and the activity's copy are both
        // cleared before the shown IPs are refreshed.
        activity.settings.setAllowedInterfaces(null);
        activity.restrictInterfacesCheckBox.setChecked(false);
        activity.showLocalIps();
        activity.setAllowedInterfaces(null);
        break;
      case 2:
        PermissionHelper.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS});
        break;
      case 3:
        activity.settings.setCustomHeaders(null);
        HttpServer srv = activity.appState.server;
        if (srv != null) {
          // Clearing the live server's headers makes the change apply without a restart.
          srv.extraHeaders = null;
        }
        activity.headersCheckBox.setChecked(false);
        break;
      case 4:
        activity.finish();
        break;
      case 5:
        activity.finish();
        break;
      default:
        // Index 6, the retry button, lands here and calls checkLicense by reflection on whatever
        // licenseChecker holds; a missing method or a failure is only logged.
        try {
          Class clazz = activity.licenseChecker.getClass();
          Method m = clazz.getMethod("checkLicense");
          m.invoke(activity.licenseChecker);
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
    }
  }
}
