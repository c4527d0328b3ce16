/*
 * Handles the main popup menu: the FAQ item opens a help web page in a viewing app.
 */
package ui.actions;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.sylador.simpleserver.activity.main.MainActivity;
import com.sylador.simpleserver.plus.R;

public final class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener  {
  private final MainActivity activity;

  public MenuItemClickListener(MainActivity activity) {
    this.activity = activity;
  }

  public final boolean onMenuItemClick(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_faq:
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/faq/")));
        return true;
    }

    // Any other item is reported as not handled.
    return false;
  }
}
