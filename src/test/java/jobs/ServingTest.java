/*
 * Runs real HTTP requests against a server started from the main screen and checks what comes
 * back. File answers are checked for type, length, byte ranges, conditional requests, downloads
 * and errors, and an unreadable request must get no answer. The redirect, folder, header and root
 * controls must change the running server and be stored in preferences. Requests must be logged
 * newest first, and a port already in use must leave the service stopped with an error shown.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.sylador.simpleserver.activity.main.MainActivity;
import com.sylador.simpleserver.plus.R;
import com.sylador.simpleserver.service.ServerService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;

import app.logs.LogEntry;
import core.AppState;
import host.Host;

public class ServingTest extends Host {
    /**
     * Preferences such as rot_dir must be stored before this is called, because createServer
     * copies the stored root and headers into the server as it is created.
     */
    private MainActivity running() throws Exception {
        MainActivity main = startMain();
        toggle(main);
        return main;
    }

    @Test
    public void filesAnswerWithTypeLengthDatesRangesAndErrors() throws Exception {
        File root = folder(app.getFilesDir(), "site", "page.html", "<p>hello</p>", "notes.txt", "0123456789");
        prefs().edit().putString("rot_dir", root.getAbsolutePath()).apply();
        running();

        HttpURLConnection get = request("GET", "/notes.txt");
        assertEquals(200, get.getResponseCode());
        assertEquals("text/plain", get.getContentType());
        // The ten characters of notes.txt give a Content-Length of 10.
        assertEquals(10, get.getContentLengthLong());
        assertEquals("bytes", get.getHeaderField("Accept-Ranges"));
        assertEquals("0123456789", read(get.getInputStream()));
        assertEquals("text/html", request("GET", "/page.html").getContentType());

        HttpURLConnection head = request("HEAD", "/notes.txt");
        assertEquals(200, head.getResponseCode());
        assertEquals(10, head.getContentLengthLong());

        // Both ends are included, so 2-5 gives ByteRange length 5 - 2 + 1 = 4, the body "2345" and
        // "bytes 2-5/10" out of the ten bytes.
        HttpURLConnection range = request("GET", "/notes.txt", "Range", "bytes=2-5");
        assertEquals(206, range.getResponseCode());
        assertEquals("bytes 2-5/10", range.getHeaderField("Content-Range"));
        assertEquals("2345", read(range.getInputStream()));
        // A suffix range counts from the end: start = max(0, 10 - 3) = 7 and end = 9, giving
        // "789".
        HttpURLConnection suffix = request("GET", "/notes.txt", "Range", "bytes=-3");
        assertEquals("789", read(suffix.getInputStream()));
        // Start 20 is not below size 10, so parseRanges throws; the test expects the whole file
        // with 200 rather than an error status.
        HttpURLConnection past = request("GET", "/notes.txt", "Range", "bytes=20-");
        assertEquals(200, past.getResponseCode());
        assertEquals("0123456789", read(past.getInputStream()));

        String lastModified = get.getHeaderField("Last-Modified");
        // Sending back the file's own Last-Modified must give 304, while the much older epoch date
        // must give the full 200 answer.
        assertEquals(304, request("GET", "/notes.txt", "If-Modified-Since", lastModified).getResponseCode());
        assertEquals(200, request("GET", "/notes.txt", "If-Modified-Since", "Thu, 01 Jan 1970 00:00:00 GMT").getResponseCode());

        assertEquals("attachment; filename=\"notes.txt\"", request("GET", "/notes.txt?download").getHeaderField("Content-Disposition"));
        assertEquals(404, request("GET", "/missing.txt").getResponseCode());
        HttpURLConnection delete = request("DELETE", "/notes.txt");
        // Only GET and HEAD are accepted for a file, and the 405 answer lists them in Allow.
        assertEquals(405, delete.getResponseCode());
        assertEquals("GET, HEAD", delete.getHeaderField("Allow"));
    }

    @Test
    public void anUnreadableRequestGetsNoAnswer() throws Exception {
        running();
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // The line has no method and path, so the server must close the connection without
            // writing a byte, and read returns -1.
            socket.getOutputStream().write("NONSENSE\r\n\r\n".getBytes());
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    @Test
    public void redirectToIndexFollowsItsCheckboxLive() throws Exception {
        File root = folder(app.getFilesDir(), "site");
        folder(root, "docs", "index.html", "<h1>docs</h1>", "a.txt", "a");
        prefs().edit().putString("rot_dir", root.getAbsolutePath()).apply();
        MainActivity main = running();

        // A folder asked for without its trailing slash is sent with a 301 to the slash form
        // before its index is served.
        HttpURLConnection redirect = request("GET", "/docs");
        assertEquals(301, redirect.getResponseCode());
        assertEquals("/docs/", redirect.getHeaderField("Location"));
        assertEquals("<h1>docs</h1>", read(request("GET", "/docs/").getInputStream()));

        // Each checkbox changes the running handler without a restart: with no redirect the folder
        // page lists a.txt, and with folder pages off the folder answers 404.
        main.redirectCheckBox.setChecked(false);
        assertTrue(read(request("GET", "/docs/").getInputStream()).contains("a.txt"));
        main.foldersCheckBox.setChecked(false);
        assertEquals(404, request("GET", "/docs/").getResponseCode());
        assertEquals(false, prefs().getBoolean("redirect_to_index", true));
    }

    @Test
    public void customHeadersAreStoredAndAddedToEveryAnswer() throws Exception {
        MainActivity main = running();
        main.headersCheckBox.setChecked(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("X-Test: one\nno header here\nCache-Control: no-store");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();

        HttpURLConnection get = request("GET", "/");
        assertEquals("one", get.getHeaderField("X-Test"));
        assertEquals("no-store", get.getHeaderField("Cache-Control"));
        // Toggling twice makes a new server, which reads custom_headers from preferences again, so
        // the header must survive the restart.
        toggle(main);
        toggle(main);
        assertEquals("one", request("GET", "/").getHeaderField("X-Test"));

        main.headersCheckBox.setChecked(false);
        main.headersCheckBox.setChecked(true);
        // Cancelling the reopened dialog must clear the stored headers and uncheck the box.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pump();
        assertNull(request("GET", "/").getHeaderField("X-Test"));
        assertEquals("", prefs().getString("custom_headers", ""));
        assertEquals(false, main.headersCheckBox.isChecked());
    }

    @Test
    public void aNewRootIsServedAtOnce() throws Exception {
        MainActivity main = running();
        File other = folder(app.getFilesDir(), "other", "b.txt", "bee");
        assertEquals(404, request("GET", "/b.txt").getResponseCode());
        // The new root reaches the running server at once and is stored as a plain path without
        // the file scheme.
        main.setRootDir("file://" + other.getAbsolutePath());
        assertEquals("bee", read(request("GET", "/b.txt").getInputStream()));
        assertEquals(other.getAbsolutePath(), prefs().getString("rot_dir", null));
    }

    @Test
    public void everyRequestIsLoggedNewestFirst() throws Exception {
        running();
        request("GET", "/one?x=1").getResponseCode();
        request("GET", "/two").getResponseCode();
        // The query is split off the uri, and the second request, logged last, sits at the head of
        // the history.
        LogEntry newest = (LogEntry) AppState.getInstance().requestLogger.history.getFirst();
        assertEquals("/two", newest.request.uri);
        assertEquals(404, newest.response.statusCode);
        assertEquals("x=1", ((LogEntry) AppState.getInstance().requestLogger.history.get(1)).request.query);
    }

    @Test
    public void aTakenPortShowsTheErrorAndStopsTheService() throws Exception {
        // Holding the port open makes the server's socket fail to open when the service starts.
        try (ServerSocket taken = new ServerSocket(port)) {
            MainActivity main = startMain();
            main.findViewById(R.id.btnStartStop).performClick();
            shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
            // Granting the notification permission lets the start continue; the two pumps let the
            // queued start and the failure report run before the checks.
            main.onRequestPermissionsResult(3, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, new int[]{0});
            pump();
            pump();
            assertNull(ServerService.instance);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
            assertEquals("Not running", main.statusInfo.getText().toString());
        }
    }
}
