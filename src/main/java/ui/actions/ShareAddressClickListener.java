/*
 * Offers the server's URL to a chooser so the user can pick an app to open it with.
 */
package ui.actions;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.sylador.simpleserver.activity.main.MainActivity;
import com.sylador.simpleserver.plus.R;

import core.ServerSettings;

public final class ShareAddressClickListener implements View.OnClickListener {
  private final MainActivity activity;
  private final String address;

  public ShareAddressClickListener(MainActivity activity, String address) {
    this.activity = activity;
    this.address = address;
  }

  public final void onClick(View view) {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    ServerSettings settings = activity.settings;
    String scheme = settings.prefs.getBoolean("use_tls", false) ? "https" : "http";
    intent.setData(Uri.parse(scheme + "://" + address + ":" + settings.getPort()));
    activity.startActivity(Intent.createChooser(intent, activity.getResources().getText(R.string.send_to)));
  }
}
