/*
 * On a dialog cancel, sets a checkbox back to match what is stored, so the box does not stay in a
 * state that was never saved.
 */
package ui.actions;

import android.content.DialogInterface;

import com.sylador.simpleserver.activity.main.MainActivity;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
  private final int index;
  private final MainActivity activity;

  public DialogCancelListener(MainActivity activity, int index) {
    this.index = index;
    this.activity = activity;
  }

  public final void onCancel(DialogInterface dialog) {
    // Index 0 is the IP whitelist dialog; any other index is the custom headers dialog, which is
    // created with 1.
    switch (this.index) {
      case 0:
        activity.whiteIpsCheckBox.setChecked(!activity.settings.getWhiteListIps().isEmpty());
        break;
      default:
        activity.headersCheckBox.setChecked(!activity.settings.prefs.getString("custom_headers", "").isEmpty());
        break;
    }
  }
}
