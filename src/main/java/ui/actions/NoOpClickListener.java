/*
 * Dialog click listener that does nothing, for buttons or lists that need a listener but no
 * action.
 */
package ui.actions;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {

  @Override
  public final void onClick(DialogInterface dialog, int which) {
  }
}
