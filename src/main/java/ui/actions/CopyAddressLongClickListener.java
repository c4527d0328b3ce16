package ui.actions;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;
import android.widget.Toast;

import com.sylador.simpleserver.activity.main.MainActivity;
import com.sylador.simpleserver.plus.R;

public final class CopyAddressLongClickListener implements View.OnLongClickListener {
  private final MainActivity activity;
  private final String address;

  public CopyAddressLongClickListener(MainActivity activity, String address) {
    this.activity = activity;
    this.address = address;
  }

  public final boolean onLongClick(View view) {
    MainActivity b = activity;
    String a = address;

    ClipboardManager clipboard = (ClipboardManager) b.getSystemService(b.CLIPBOARD_SERVICE);
    ClipData clip = ClipData.newPlainText(b.getString(R.string.address), "http://" + a + ":" + b.settings.getPort());
    clipboard.setPrimaryClip(clip);
    Toast.makeText(b, b.getString(R.string.address_copied_msg), 0).show();
    // Returning true consumes the long click, so no ordinary click follows.
    return true;
  }
}
