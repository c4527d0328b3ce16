/*
 * Drives the server through its access controls from the main screen and checks the outcome over
 * real sockets. It covers basic authentication and its failure limit, the IP whitelist with its
 * connection prompt, the interface restriction, and TLS with a certificate installed from a
 * document provider. Each test changes settings by ticking main-screen boxes and pressing buttons
 * in the dialogs they open, then calls pump so the queued work finishes before the server is
 * asked. Results are read back from the preferences returned by prefs, and statusFrom sends a bare
 * request from a chosen loopback address so the server sees that address as the client.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.EditText;

import com.sylador.simpleserver.activity.main.MainActivity;
import com.sylador.simpleserver.plus.R;
import com.sylador.simpleserver.service.ServerService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import adapters.EntryAdapter;
import core.AppState;
import host.Host;
import standin.FolderDocumentsProvider;
import views.WhitelistView;

public class AccessTest extends Host {
    /**
     * Opens the main screen and starts the server with one toggle. The TLS test calls startMain
     * alone instead, so the certificate is installed before the server starts.
     */
    private MainActivity running() throws Exception {
        MainActivity main = startMain();
        toggle(main);
        return main;
    }

    /** The status of a GET / from this local address, or -1 when the connection is closed unanswered. */
    private int statusFrom(String address) throws Exception {
        try (Socket socket = new Socket()) {
            // Port 0 lets the system choose a free local port. Binding to the given address first
            // makes it the source the server sees, which is how these tests act as different
            // clients.
            socket.bind(new InetSocketAddress(address, 0));
            socket.connect(new InetSocketAddress("127.0.0.1", port));
            // The request is written by hand because HttpURLConnection cannot choose its local
            // address. HTTP/1.1 requires the Host header, and its value here is arbitrary.
            socket.getOutputStream().write("GET / HTTP/1.1\r\nHost: x\r\n\r\n".getBytes());
            String answer = read(socket.getInputStream());
            // The status code is cut from the status line: in "HTTP/1.1 200 OK", characters 9 to
            // 11 are "200". An empty answer means the server closed the socket without replying,
            // which is how a refused address shows up.
            return answer.isEmpty() ? -1 : Integer.parseInt(answer.substring(9, 12));
        }
    }

    private void saveWhitelist(MainActivity main, boolean predefined, boolean ask, String ips) {
        // Flipping the box, whichever way it stands, fires its change listener, and that listener
        // opens the whitelist dialog fetched on the next line.
        main.whiteIpsCheckBox.setChecked(!main.whiteIpsCheckBox.isChecked());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        WhitelistView view = (WhitelistView) shadowOf(dialog).getView();
        view.predefinedBox.setChecked(predefined);
        view.askBox.setChecked(ask);
        view.ipsField.setText(ips);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's click handler and any work it posts finish before the caller checks
        // preferences or the server.
        pump();
    }

    @Test
    public void basicAuthAsksForTheStoredCredentials() throws Exception {
        MainActivity main = running();
        main.basicAuthCheckBox.setChecked(true);
        main.usernameField.setText("ann");
        main.passwordField.setText("s3cret");
        // The password is stored as typed, and the requests below show the credentials take effect
        // without a restart.
        assertEquals("s3cret", prefs().getString("password", null));

        // A request with no Authorization header gets 401 and a Basic challenge, a wrong password
        // also gets 401, and only the stored pair is let in.
        HttpURLConnection none = request("GET", "/");
        assertEquals(401, none.getResponseCode());
        assertTrue(none.getHeaderField("WWW-Authenticate").startsWith("Basic realm="));
        // Basic credentials are the Base64 of user:password, prefixed with the scheme name.
        String wrong = "Basic " + Base64.getEncoder().encodeToString("ann:nope".getBytes());
        assertEquals(401, request("GET", "/", "Authorization", wrong).getResponseCode());
        String right = "Basic " + Base64.getEncoder().encodeToString("ann:s3cret".getBytes());
        assertEquals(200, request("GET", "/", "Authorization", right).getResponseCode());

        // past the limit of failures no credentials are taken
        AppState.getInstance().authHandler.failedAttempts.set(10);
        // The correct pair is refused here only because of the raised failure counter.
        assertEquals(401, request("GET", "/", "Authorization", right).getResponseCode());
        // Turning authentication off lets a request with no header through, even though the
        // counter still stands at 10.
        main.basicAuthCheckBox.setChecked(false);
        assertEquals(200, request("GET", "/").getResponseCode());
    }

    @Test
    public void theWhitelistAdmitsOnlyItsAddressesAndSurvivesARestart() throws Exception {
        MainActivity main = running();
        saveWhitelist(main, true, false, "127.0.0.1");
        assertEquals(200, statusFrom("127.0.0.1"));
        assertEquals(-1, statusFrom("127.0.0.2"));
        // With the whitelist on, the auth handler's maxAttempts reads -1.
        assertEquals(-1L, AppState.getInstance().authHandler.maxAttempts);
        assertEquals("[127.0.0.1]", prefs().getStringSet("white_ips", null).toString());

        // Two toggles stop the server and start it again. The refusal and the ticked box
        // afterwards show that the whitelist is restored from preferences.
        toggle(main);
        toggle(main);
        assertEquals(-1, statusFrom("127.0.0.2"));
        assertTrue(main.whiteIpsCheckBox.isChecked());

        // Cancel puts the box back
        main.whiteIpsCheckBox.setChecked(false);
        // The neutral button is the dialog's Cancel. pump lets its handler run before the box is
        // read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        pump();
        assertTrue(main.whiteIpsCheckBox.isChecked());
    }

    @Test
    public void theConnectionPromptAllowsDeniesAndWhitelists() throws Exception {
        MainActivity main = running();
        // Ask mode only, with an empty address list, so each new address raises a prompt instead
        // of being let in.
        saveWhitelist(main, false, true, "");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        // The first attempt from a new address is closed unanswered while the prompt is posted.
        // The wait allows up to 3 seconds for the prompt to appear next to the one notification
        // already shown.
        assertEquals(-1, statusFrom("127.0.0.2"));
        await(() -> shadowOf(notifications).size() == 2, 3000);
        Notification prompt = shadowOf(notifications).getNotification(100);
        // Action 0 allows the address, action 1 denies it and action 2 whitelists it, as the three
        // rounds below show.
        assertEquals(3, prompt.actions.length);
        fireAction(prompt, 0);
        assertEquals(200, statusFrom("127.0.0.2"));
        assertNull(shadowOf(notifications).getNotification(100));

        assertEquals(-1, statusFrom("127.0.0.3"));
        await(() -> shadowOf(notifications).getNotification(101) != null, 3000);
        fireAction(shadowOf(notifications).getNotification(101), 1);
        // A denied address stays refused on its next attempt.
        assertEquals(-1, statusFrom("127.0.0.3"));
        pump();
        // The second attempt from the denied address raised no new prompt: id 102, the next one in
        // line, is still free.
        assertNull(shadowOf(notifications).getNotification(102));
        assertTrue(ServerService.instance.deniedIps.contains("127.0.0.3"));

        assertEquals(-1, statusFrom("127.0.0.4"));
        await(() -> shadowOf(notifications).getNotification(102) != null, 3000);
        fireAction(shadowOf(notifications).getNotification(102), 2);
        assertEquals(200, statusFrom("127.0.0.4"));
        // Whitelisting from the prompt stores the address and also switches predefined mode on.
        assertTrue(prefs().getStringSet("white_ips", null).contains("127.0.0.4"));
        assertTrue(prefs().getStringSet("whitelist_modes", null).contains("PREDEFINED"));
    }

    @Test
    public void connectionsComeInOnlyOnAllowedInterfaces() throws Exception {
        MainActivity main = running();
        // The index of the loopback interface, looked up by its name "lo".
        int loopback = NetworkInterface.getByName("lo").getIndex();
        // Ticking the box opens a list dialog of interfaces, and the test writes its choice
        // straight into the adapter's selected set.
        main.restrictInterfacesCheckBox.setChecked(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EntryAdapter adapter = (EntryAdapter) dialog.getListView().getAdapter();
        ((HashSet<String>) adapter.selected).add("99999");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        assertEquals("[99999]", prefs().getStringSet("allowed_interfaces", null).toString());
        assertEquals("Unknown", main.localIpInfo.getText().toString());
        assertEquals(-1, statusFrom("127.0.0.1"));

        main.restrictInterfacesCheckBox.setChecked(false);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((HashSet<String>) ((EntryAdapter) dialog.getListView().getAdapter()).selected).add(Integer.toString(loopback));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        assertEquals(200, statusFrom("127.0.0.1"));

        // Here the negative button removes the restriction entirely: the preference is deleted and
        // the box stays clear.
        main.restrictInterfacesCheckBox.setChecked(false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pump();
        assertFalse(prefs().contains("allowed_interfaces"));
        assertFalse(main.restrictInterfacesCheckBox.isChecked());
    }

    private void install(MainActivity main, File certificate, String password) throws Exception {
        // FolderDocumentsProvider serves files from this folder, so the certificate can be picked
        // as the document root/<name>.
        FolderDocumentsProvider.folder = certificate.getParentFile();
        main.findViewById(R.id.btnInstallCertificate).performClick();
        // Pressing install starts a GET_CONTENT chooser for a result, and the document URI is
        // handed back as if the user had picked it.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        Uri picked = DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, "root/" + certificate.getName());
        shadowOf(main).receiveResult(chooser, MainActivity.RESULT_OK, new Intent().setData(picked));
        // The result opens a password dialog whose view is a single EditText.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
    }

    @Test
    public void tlsServesWithTheInstalledCertificate() throws Exception {
        File certificate = new File(folder(app.getFilesDir(), "certs"), "server.p12");
        // Runs keytool from the current JDK to write a PKCS12 store. The store holds one 2048-bit
        // RSA key pair for CN=localhost, valid for 2 days, with the store and the key under the
        // same password.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", certificate.getAbsolutePath(), "-storepass", "pa55word", "-keypass", "pa55word").inheritIO().start();
        // An exit code of 0 means the store was written.
        assertEquals(0, keytool.waitFor());
        MainActivity main = startMain();

        // A wrong password cannot open the store, so the result is an error toast and no tls_cert
        // preference.
        install(main, certificate, "wrong");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        assertFalse(prefs().contains("tls_cert"));

        install(main, certificate, "pa55word");
        assertEquals("Delete installed certificate", main.installCertButton.getText().toString());
        // The default value contains the password, so this check fails both when the key is
        // missing and when the password is stored as typed.
        assertFalse(prefs().getString("tls_cert_pass", "pa55word").contains("pa55word"));
        main.tlsCheckBox.setChecked(true);
        // The server starts only now, after TLS is switched on, so it comes up serving HTTPS.
        toggle(main);

        // This SSL context accepts any server chain, because the keytool certificate is
        // self-signed.
        SSLContext trustAll = SSLContext.getInstance("TLS");
        trustAll.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String type) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        HttpsURLConnection https = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/").openConnection();
        https.setSSLSocketFactory(trustAll.getSocketFactory());
        https.setHostnameVerifier((host, session) -> true);
        assertEquals(200, https.getResponseCode());
        // Checks that the server presents the generated certificate by reading its subject.
        assertEquals("CN=localhost", ((X509Certificate) https.getServerCertificates()[0]).getSubjectX500Principal().getName());

        // Once a certificate is installed, the same button deletes it.
        main.installCertButton.performClick();
        assertFalse(prefs().contains("tls_cert"));
    }
}
