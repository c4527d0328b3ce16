/*
 * Checks a PKCS12 certificate that the user picked by loading it with the password typed in the
 * dialog. The certificate bytes are stored only after both the keystore load and the key manager
 * setup succeed. An encrypted copy of the password is then saved in preferences. Any failure
 * before storing shows the error in a toast and leaves the stored settings unchanged.
 */
package ui.actions;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Toast;

import com.sylador.simpleserver.activity.main.MainActivity;
import com.sylador.simpleserver.plus.R;
import com.sylador.simpleserver.service.ServerService;

import core.ServerSettings;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;

public final class CertPasswordDialogListener implements DialogInterface.OnClickListener {
  private final MainActivity activity;
  private final EditText passwordField;
  private final byte[] certBytes;

  public CertPasswordDialogListener(MainActivity activity, EditText passwordField, byte[] certBytes) {
    this.activity = activity;
    this.passwordField = passwordField;
    this.certBytes = certBytes;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    ServerSettings settings = activity.settings;
    String certPass = passwordField.getText().toString();
    try {
      KeyStore keystore = KeyStore.getInstance("PKCS12");
      // load throws when the password is wrong or the bytes are not PKCS12, and everything up to
      // the outer catch is then skipped.
      keystore.load(new ByteArrayInputStream(certBytes), certPass.toCharArray());
      KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      // Initialising the factory with the same password also requires the key entries to open, not
      // only the store itself.
      keyManagerFactory.init(keystore, certPass.toCharArray());

      settings.setCertBytes(certBytes);
      SharedPreferences prefs = settings.prefs;
      // An encryption failure is only logged, and the certificate bytes are already stored by
      // then, so the certificate stays saved without a saved password.
      try {
        String encryptedPassword = settings.cipher.encrypt(certPass, "config_tls_cert_pass");
        prefs.edit().putString("tls_cert_pass", encryptedPassword).apply();
      } catch (Exception e) {
        e.printStackTrace();
      }
      activity.updateCertUi();

      // A running service keeps the TLS setup it started with, so the user is told to restart.
      if (ServerService.instance != null) {
        Toast.makeText(activity, R.string.need_restart, Toast.LENGTH_SHORT).show();
      }
    } catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(activity, activity.getString(R.string.errorf, e), Toast.LENGTH_SHORT).show();
    }

  }
}
