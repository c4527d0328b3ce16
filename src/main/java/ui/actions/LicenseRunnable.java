/*
 * Runnable whose index 0 does nothing and any other index logs an error under the "LicenseChecker"
 * tag.
 */
package ui.actions;

import android.util.Log;

public final class LicenseRunnable implements Runnable {
  private final int index;

  public LicenseRunnable(int index) {
    this.index = index;
  }

  public final void run() {
    switch (this.index) {
      case 0:
        break;
      default:
        Log.e("LicenseChecker", "Application error");
        break;
    }
  }
}
