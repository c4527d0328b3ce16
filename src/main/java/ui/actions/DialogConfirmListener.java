/*
 * Saves what a confirmed dialog produced. Index 0 takes the whitelist view's IPs and modes; any
 * other index takes an interface adapter's selection. Both go into settings and the activity. The
 * whitelist is also pushed into a running service and its server. Each branch ends by setting its
 * checkbox to match what was stored.
 */
package ui.actions;

import android.content.DialogInterface;

import com.sylador.simpleserver.activity.main.MainActivity;
import com.sylador.simpleserver.service.ServerService;

import core.AppState;
import core.WhitelistMode;
import adapters.EntryAdapter;
import views.WhitelistView;

import java.util.HashSet;
import java.util.Set;

public final class DialogConfirmListener implements DialogInterface.OnClickListener {
  private final int index;
  private final MainActivity activity;
  private final Object data;

  public DialogConfirmListener(MainActivity activity, Object data, int index) {
    this.index = index;
    this.activity = activity;
    this.data = data;
  }

  public final void onClick(DialogInterface dialog, int which) {
    switch (this.index) {
      case 0:
        WhitelistView listView = (WhitelistView) data;

        HashSet<String> list = listView.getWhiteList();
        Set<WhitelistMode> mode = listView.getWhiteListMode();

        // The modes and the list are stored before the live server is updated, so settings and
        // server end up agreeing.
        activity.settings.setWhitelistModes(mode);
        activity.settings.setWhiteList(list);
        ServerService service = ServerService.instance;
        if (service != null) {
          // Pending and denied client IPs gathered under the old whitelist are discarded once a
          // new one is saved.
          service.pendingIps.clear();
          service.deniedIps.clear();
          if (service.server != null) {
            // The server's allowed set is rebuilt from both the modes and the list through
            // AppState.whitelist.
            service.server.allowedIps = AppState.whitelist(mode, list);
            // Failed logins are capped at 10 when no whitelist mode is set; -1 means no limit.
            AppState.getInstance().authHandler.maxAttempts = mode.isEmpty() ? 10L : -1L;
          }
        }

        // The checkbox follows the stored IP list, as at start and on cancel, so its change
        // listener doesn't open the dialog again.
        activity.whiteIpsCheckBox.setChecked(!list.isEmpty());
        break;
      default:
        // the adapter's selection holds interface indexes
        HashSet<String> selected = (HashSet<String>) ((EntryAdapter) data).selected;

        // An empty selection is stored as null rather than an empty array, which the interface
        // checkbox listener reads as no restriction.
        if (selected.isEmpty()) {
          activity.settings.setAllowedInterfaces(null);
          activity.setAllowedInterfaces(null);
        } else {
          String[] interfaces = selected.toArray(new String[0]);
          activity.settings.setAllowedInterfaces(interfaces);
          activity.setAllowedInterfaces(interfaces);
        }
        // Settings are written first, so the checkbox listener sees the stored state equal to the
        // new checked state and does not reopen the dialog.
        activity.restrictInterfacesCheckBox.setChecked(selected.size() > 0);
        activity.showLocalIps();
        break;
    }

  }
}
