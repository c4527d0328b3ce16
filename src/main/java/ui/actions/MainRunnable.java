/*
 * Runs one of several tasks chosen by index. Indexes 0 and 1 repost themselves to the activity's
 * mainHandler as 3 and 4, which build the license-failure dialogs on that handler's thread. Index
 * 2 refreshes the server status. Any other index treats the payload as a ZipStreamer and writes
 * its archive to its output.
 */
package ui.actions;

import android.app.AlertDialog;

import com.sylador.simpleserver.activity.main.MainActivity;
import com.sylador.simpleserver.plus.R;

import app.server.DirectoryListingHandler;
import app.server2.ZipStreamer;

import java.io.IOException;

public final class MainRunnable implements Runnable {
  private final int index;
  private final Object payload;

  public MainRunnable(Object payload, int index) {
    this.index = index;
    this.payload = payload;
  }

  public final void run() {
    switch (index) {
      case 0:
        MainActivity activity = (MainActivity) payload;
        // Posting defers building the dialog to mainHandler's thread, so this runnable can be
        // started from elsewhere.
        activity.mainHandler.post(new MainRunnable(activity, 3));
        return;
      case 1:
        activity = (MainActivity) payload;
        activity.mainHandler.post(new MainRunnable(activity, 4));
        return;
      case 2:
        ((MainActivity) payload).updateServerStatus();
        return;
      case 3:
        activity = (MainActivity) payload;

        new AlertDialog.Builder(activity)
                .setTitle(R.string.license_check_failed)
                .setMessage(R.string.license_check_failed_message)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogClickListener(activity, 4))
                .show();
        return;
      case 4:
        activity = (MainActivity) payload;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.license_check_failed)
                .setMessage(R.string.license_check_failed_retry_message)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogClickListener(activity, 5))
                .setNegativeButton(R.string.retry, new DialogClickListener(activity, 6))
                .show();
        return;
    }

    // Reached for any index outside 0 to 4, including negative ones, and the payload must then be
    // a ZipStreamer.
    ZipStreamer streamerTask = (ZipStreamer) payload;
    DirectoryListingHandler logger = streamerTask.logger;
    try {
      streamerTask.writeZip(streamerTask.output);
    } catch (Exception e) {
      logger.logError("Error generating data", e);
    } finally {
      try {
        streamerTask.output.close();
      } catch (IOException e) {
        logger.logError("Error closing pipe", e);
      }
    }
  }
}
