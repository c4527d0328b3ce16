/*
 * Applies the text typed into the port dialog (index 0) or the custom headers dialog (any other
 * index). A valid port is written to preferences and shown in the activity. Headers are parsed;
 * text that yields none clears them. Either result is saved in settings and pushed into the
 * running server.
 */
package ui.actions;

import android.content.DialogInterface;
import android.text.Html;
import android.widget.EditText;
import android.widget.Toast;

import com.sylador.simpleserver.activity.main.MainActivity;
import com.sylador.simpleserver.plus.R;
import com.sylador.simpleserver.service.ServerService;

import app.util.HttpDates;
import app.server.HttpServer;

import java.util.HashMap;

public final class TextInputDialogListener implements DialogInterface.OnClickListener {
  private final int index;
  private final EditText textField;
  private final MainActivity activity;

  public TextInputDialogListener(MainActivity activity, EditText textField, int index) {
    this.index = index;
    this.activity = activity;
    this.textField = textField;
  }

  public final void onClick(DialogInterface dialog, int which) {
    switch (index) {
      case 0:
        try {
          // parseInt throws on empty text, decimals such as "80.5" and values outside int range,
          // and a number outside 1-65535 throws too. The catch then shows an error and the stored
          // port stays unchanged.
          int newPort = Integer.parseInt(textField.getText().toString());
          if (newPort < 1 || newPort > 65535) throw new NumberFormatException("port " + newPort);
          // Only the preference changes, and a running server keeps its old port, hence the
          // restart toast.
          activity.settings.prefs.edit().putInt("port", newPort).apply();
          // The port is shown underlined through HTML markup.
          activity.portInfo.setText(Html.fromHtml("<p><u>" + newPort + "</u></p>"));
          if (ServerService.instance != null)
            Toast.makeText(activity, R.string.need_restart, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
          e.printStackTrace();
          Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
        }
        break;
      default:
        String headers = textField.getText().toString();
        HashMap<String, String> parsedHeaders = HttpDates.parseHeaders(headers);
        HttpServer srv = activity.appState.server;
        // Text that parses to no headers counts as clearing them, both in settings and on the live
        // server.
        if (parsedHeaders.isEmpty()) {
          activity.settings.setCustomHeaders(null);
          if (srv != null) {
            srv.extraHeaders = null;
          }
        } else {
          // Settings keep the raw text while the running server gets the parsed map, so new
          // headers apply without a restart.
          activity.settings.setCustomHeaders(headers);
          if (srv != null) {
            srv.extraHeaders = parsedHeaders;
          }
        }
        // The checkbox follows the parse result, so text that yields no headers leaves it
        // unchecked.
        activity.headersCheckBox.setChecked(!parsedHeaders.isEmpty());
        break;
    }
  }
}
