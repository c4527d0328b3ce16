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

  public final void onClick(DialogInterface p1, int p2) {
    switch (index) {
      case 0:
        EditText input = textField;
        MainActivity b = activity;
        try {
          // parseInt throws on empty text, decimals such as "80.5" and values outside int range,
          // and a number outside 1-65535 throws too. The catch then shows an error and the stored
          // port stays unchanged.
          int newPort = Integer.parseInt(input.getText().toString());
          if (newPort < 1 || newPort > 65535) throw new NumberFormatException("port " + newPort);
          b.settings.prefs.edit().putInt("port", newPort).apply();
          b.portInfo.setText(Html.fromHtml("<p><u>" + newPort + "</u></p>"));
          // A running server uses the new port only after a restart.
          if (ServerService.instance != null)
            Toast.makeText(b, R.string.need_restart, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
          e.printStackTrace();
          Toast.makeText(b, R.string.error, Toast.LENGTH_SHORT).show();
        }
        break;
      default:
        b = activity;
        input = textField;
        String headers = input.getText().toString();
        HashMap<String, String> headers_map = HttpDates.parseHeaders(headers);
        HttpServer srv = b.serverController.server;
        // Text that parses to no headers counts as clearing, so null is stored and the live
        // headers are removed.
        if (headers_map.isEmpty()) {
          b.settings.setCustomHeaders(null);
          if (srv != null) {
            srv.extraHeaders = null;
          }
        } else {
          b.settings.setCustomHeaders(headers);
          if (srv != null) {
            srv.extraHeaders = headers_map;
          }
        }
        // The checkbox follows the parsed result, so text with no valid headers leaves it
        // unchecked.
        b.headersCheckBox.setChecked(!headers_map.isEmpty());
        break;
    }
  }
}
