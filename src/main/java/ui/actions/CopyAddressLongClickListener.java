/*
 * Copies the server address, built as a plain-text http URL with the configured port, to the
 * clipboard on a long press and confirms with a toast.
 */
package ui.actions;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    ClipData clip = ClipData.newPlainText(activity.getString(R.string.address), "http://" + address + ":" + activity.settings.getPort());
    clipboard.setPrimaryClip(clip);
    Toast.makeText(activity, activity.getString(R.string.address_copied_msg), Toast.LENGTH_SHORT).show();
    // Returning true consumes the long press.
    return true;
  }
}
