/*
 * Exercises the screens around the server through their widgets: the main screen's port, root
 * label, address list, menu and check boxes, the root chooser with its three options, the folder
 * and file picker, the logs screen, and the notification channels with autostart. answer fills a
 * text dialog, openPicker opens the picker for one root option, and tap taps a picker row by its
 * name. Activities are built with Robolectric, and results are handed back with receiveResult or
 * deliverResult.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sylador.simpleserver.activity.FilePickerActivity;
import com.sylador.simpleserver.activity.logs.LogsActivity;
import com.sylador.simpleserver.activity.main.MainActivity;
import com.sylador.simpleserver.plus.R;
import com.sylador.simpleserver.receiver.AppReplaceReceiver;
import com.sylador.simpleserver.service.ServerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.callbacks.FileItemView;
import app.files.FileEntry;
import host.Host;
import logs.LogItemView;
import standin.FolderDocumentsProvider;

public class ScreensTest extends Host {
    private void answer(String text) {
        // The latest dialog's view is a single EditText, which is filled in before the positive
        // button is pressed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
    }

    private FilePickerActivity openPicker(MainActivity main, int option) {
        main.rootFolderInfo.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        // peek reads the started intent without taking it off the queue.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        // Builds the picker from that intent and takes it through setup.
        return Robolectric.buildActivity(FilePickerActivity.class, intent).setup().get();
    }

    private void tap(FilePickerActivity picker, String name) {
        // Rows are made through the adapter's getView and matched by their name text. The click
        // then goes to the picker's own item handler, as a list tap would.
        for (int i = 0; i < picker.adapter.getCount(); i++) {
            View row = picker.adapter.getView(i, null, picker.listView);
            if (((FileItemView) row).nameView.getText().toString().equals(name)) {
                picker.onItemClick(picker.listView, row, i, i);
                return;
            }
        }
        throw new AssertionError("No row " + name);
    }

    @Test
    public void thePortDialogTakesOnlyNumbers() {
        MainActivity main = startMain();
        main.portInfo.performClick();
        // 80.5 is not a whole number, so an error toast shows and the port stays at the value the
        // test started with.
        answer("80.5");
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertEquals(port, prefs().getInt("port", 0));
        main.portInfo.performClick();
        answer("9191");
        assertEquals(9191, prefs().getInt("port", 0));
        assertEquals("9191", main.portInfo.getText().toString().trim());
    }

    @Test
    public void theRootLabelNamesPrivateLongAndMediaRoots() {
        MainActivity main = startMain();
        assertEquals(app.getString(R.string.applications_private_folder), main.rootFolderInfo.getText().toString().trim());
        // A path well over 50 characters long, under the app's data folder.
        File deep = new File(app.getFilesDir().getParentFile(), "a-rather-long-folder-name/with/more/levels/below/it");
        deep.mkdirs();
        main.setRootDir("file://" + deep.getAbsolutePath());
        String path = deep.getAbsolutePath();
        // Long paths are cut to their last 50 characters behind an ellipsis: a path of length L
        // shows "..." followed by characters L-50 to L.
        assertEquals("..." + path.substring(path.length() - 50), main.rootFolderInfo.getText().toString().trim());
        main.setRootDir("mediastore://");
        assertEquals(app.getString(R.string.media_store), main.rootFolderInfo.getText().toString().trim());
    }

    @Test
    public void addressesOpenAChooserOrAreCopiedAndTheMenuOpensTheFaq() {
        MainActivity main = startMain();
        TextView address = (TextView) main.localIpList.getChildAt(0);
        address.performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri opened = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
        assertEquals("http://" + address.getText() + ":" + port, opened.toString());
        // A long click copies the same URL to the clipboard and confirms with a toast.
        address.performLongClick();
        assertEquals(opened.toString(), app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.address_copied_msg), ShadowToast.getTextOfLatestToast());

        main.menuButton.performClick();
        android.widget.PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the FAQ item, which opens a view intent.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_faq));
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void everyCheckboxIsShownAgainAtTheNextStart() {
        MainActivity main = startMain();
        main.redirectCheckBox.setChecked(false);
        main.foldersCheckBox.setChecked(false);
        main.autostartCheckBox.setChecked(true);
        main.basicAuthCheckBox.setChecked(true);
        main.tlsCheckBox.setChecked(true);
        // Closes the screen so the next startMain builds a new one from the stored settings.
        main.finish();
        MainActivity again = startMain();
        assertEquals(false, again.redirectCheckBox.isChecked());
        assertEquals(false, again.foldersCheckBox.isChecked());
        // With folders off the editing box is hidden, and with auth and TLS on their settings
        // panels show.
        assertEquals(View.GONE, again.editingCheckBox.getVisibility());
        assertEquals(true, again.autostartCheckBox.isChecked());
        assertEquals(View.VISIBLE, again.authDetails.getVisibility());
        assertEquals(View.VISIBLE, again.tlsSettings.getVisibility());
    }

    @Test
    public void theSystemChooserMakesADocumentTreeTheRoot() {
        MainActivity main = startMain();
        main.rootFolderInfo.performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // The root chooser offers three options, and item 0 opens the system tree chooser.
        assertEquals(3, options.getListView().getAdapter().getCount());
        shadowOf(options).clickOnItem(0);
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, chooser.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "root");
        // The result carries read and write grants, which the screen persists for the tree.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertEquals(tree.toString(), prefs().getString("rot_dir", null));
        assertEquals(tree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    @Test
    public void theAppsPickerBrowsesAndItsChoiceBecomesTheRoot() throws Exception {
        MainActivity main = startMain();
        File start = app.getFilesDir();
        // The picker opens at the app's files folder, where photos/p.jpg is created.
        File photos = folder(start, "photos", "p.jpg", "p");
        FilePickerActivity picker = openPicker(main, 1);
        // Option 1 first asks for all-files access, and accepting opens the system settings page
        // for it.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.file_manager_permissions_required), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        Intent settings = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", settings.getAction());
        // Access is granted through AppOps before the settings result comes back, so the picker
        // can then list files.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(picker).receiveResult(settings, Activity.RESULT_OK, null);

        assertEquals(start.getAbsolutePath(), picker.pathView.getText().toString());
        // Tapping a folder enters it, leaving one entry, p.jpg. Tapping that file leaves the path
        // unchanged, and back returns to the start.
        tap(picker, "photos");
        assertEquals(1, picker.adapter.getCount());
        tap(picker, "p.jpg");
        assertEquals(photos.getAbsolutePath(), picker.pathView.getText().toString());
        picker.onBackPressed();
        assertEquals(start.getAbsolutePath(), picker.pathView.getText().toString());
        // Pushing an entry for a folder that does not exist shows the error toast.
        picker.pushEntry(FileEntry.fromFile(new File(start, "missing")));
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());

        picker.pathView.performClick();
        // The path label opens a popup, and choosing item id 0 leaves two entries in the history.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(0, 0);
        assertEquals(2, picker.history.size());
        tap(picker, "photos");
        // Choose returns the current folder, and its absolute path becomes rot_dir.
        picker.chooseButton.performClick();
        deliverResult(main, picker);
        assertEquals(photos.getAbsolutePath(), prefs().getString("rot_dir", null));
        assertTrue(main.rootFolderInfo.getText().toString().trim().endsWith("/photos"));
    }

    @Test
    public void thePickerReturnsAFileInFileModeAndBrowsesTheMediaStore() throws Exception {
        File dir = folder(app.getFilesDir(), "certs", "server.p12", "x");
        // Read permission is granted in advance so the file-mode picker can list files without
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        FilePickerActivity files = Robolectric.buildActivity(FilePickerActivity.class, new Intent(app, FilePickerActivity.class)
                .putExtra("path", dir.getAbsolutePath()).putExtra("type", "file")).setup().get();
        assertEquals(View.GONE, files.chooseButton.getVisibility());
        tap(files, "server.p12");
        assertEquals("file://" + new File(dir, "server.p12").getAbsolutePath(), shadowOf(files).getResultIntent().getStringExtra("path"));

        MainActivity main = startMain();
        FilePickerActivity media = openPicker(main, 2);
        // The MediaStore picker asks for permissions when it opens. They are granted and the
        // answer is fed back with request code 1 and three results of 0, the granted value.
        String[] asked = shadowOf(media).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        media.onRequestPermissionsResult(1, asked, new int[]{0, 0, 0});
        // Download becomes the path, and choosing it stores a mediastore: root whose name is
        // Download.
        tap(media, "Download");
        assertEquals("Download", media.pathView.getText().toString());
        media.chooseButton.performClick();
        deliverResult(main, media);
        assertTrue(prefs().getString("rot_dir", "").startsWith("mediastore:"));
        assertEquals("Download", main.settings.getRoot().getName());
    }

    @Test
    public void theLogsScreenListsFiltersAndFollowsRequests() throws Exception {
        MainActivity main = startMain();
        toggle(main);
        main.logsButton.performClick();
        ActivityController<LogsActivity> screen = Robolectric.buildActivity(LogsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        LogsActivity logs = screen.get();
        // With no requests logged yet, only the placeholder shows.
        assertEquals(View.VISIBLE, logs.placeholder.getVisibility());

        // A request for a missing file with a query, then one for the root. pump lets the log list
        // update.
        request("GET", "/a.txt?q=1").getResponseCode();
        request("GET", "/").getResponseCode();
        pump();
        assertEquals(View.GONE, logs.placeholder.getVisibility());
        // Newest entries come first: row 0 is / with a green answer, and row 1 is the earlier
        // request with a red one, its ipView showing the query.
        LogItemView newest = (LogItemView) logs.adapter.getView(0, null, logs.logList);
        assertEquals("/", newest.pathView.getText().toString());
        assertEquals(0xff00ff00, newest.answerView.getCurrentTextColor());
        LogItemView missing = (LogItemView) logs.adapter.getView(1, null, logs.logList);
        assertEquals("q=1", missing.ipView.getText().toString());
        assertEquals(0xffff0000, missing.answerView.getCurrentTextColor());

        logs.filterField.setText("a.t");
        // The filter keeps rows whose path contains the text, and the wait allows for the result
        // arriving later.
        await(() -> logs.adapter.getCount() == 1, 3000);
        assertEquals("/a.txt", ((LogItemView) logs.adapter.getView(0, null, logs.logList)).pathView.getText().toString());
        // back on the screen, the filter still shown still applies
        screen.pause().resume();
        assertTrue(await(() -> logs.adapter.getCount() == 1 && logs.adapter.filterText.equals("a.t"), 3000));

        // Once the server is stopped, the logs screen finishes as soon as it opens.
        toggle(main);
        LogsActivity closed = Robolectric.buildActivity(LogsActivity.class).setup().get();
        assertTrue(closed.isFinishing());
    }

    @Test
    public void notificationChannelsForegroundAndAutostart() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("http_service"));
        assertNotNull(notifications.getNotificationChannel("new_connections"));

        // With autostart and the stored running state both set, the package-replaced broadcast
        // starts the service in the foreground.
        prefs().edit().putBoolean("autostart", true).putBoolean("running_state", true).apply();
        new AppReplaceReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        pump();
        assertNotNull(ServerService.instance);
        assertNotNull(shadowOf(ServerService.instance).getLastForegroundNotification());
        service.destroy();

        // After the service is destroyed, setting running_state again and opening the main screen
        // brings the service back.
        prefs().edit().putBoolean("running_state", true).apply();
        startMain();
        assertNotNull(ServerService.instance);
    }
}
