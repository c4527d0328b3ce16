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
    MainActivity b = activity;
    String a = address;

    Intent int_b = new Intent();
    int_b.setAction(Intent.ACTION_VIEW);
    ServerSettings settings = b.settings;
    String scheme = settings.prefs.getBoolean("use_tls", false) ? "https" : "http";
    int_b.setData(Uri.parse(scheme + "://" + a + ":" + settings.getPort()));
    // The user picks which app opens the address.
    b.startActivity(Intent.createChooser(int_b, b.getResources().getText(R.string.send_to)));
  }
}
