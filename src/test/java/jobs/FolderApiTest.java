/*
 * Serves a small folder tree and checks the server's HTTP answers: the HTML folder page, the JSON
 * listing and its sorting, image thumbnails, bundled static files, zip downloads, and the edit API
 * for uploads, new folders, renames, copies, moves and deletes. running builds a plain folder,
 * writes it to the rot_dir preference before startMain, sets the editing box and then starts the
 * server. The last two tests build a document-tree root and a MediaStore root instead and repeat
 * the serving and editing checks there. Successful edit and upload calls answer 303.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.sylador.simpleserver.activity.main.MainActivity;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import host.Host;
import standin.FolderDocumentsProvider;

public class FolderApiTest extends Host {
    /**
     * The folder built by running: b.txt (4 bytes), a.txt (1 byte) and sub/c.txt, with a.txt given
     * a fixed old timestamp.
     */
    private File root;

    private MainActivity running(boolean editing) throws Exception {
        // Arguments after the folder name come in name/content pairs, as the sizes checked below
        // confirm: b.txt holds "bbbb" and a.txt holds "a".
        root = folder(app.getFilesDir(), "site", "b.txt", "bbbb", "a.txt", "a");
        folder(root, "sub", "c.txt", "c");
        // 1_000_000_000_000 ms after the epoch puts a.txt far earlier than the other files, which
        // carry the current time. The date sort below relies on this.
        new File(root, "a.txt").setLastModified(1_000_000_000_000L);
        prefs().edit().putString("rot_dir", root.getAbsolutePath()).apply();
        MainActivity main = startMain();
        // Editing is set before the server starts. Two tests later change it while the server is
        // running.
        main.editingCheckBox.setChecked(editing);
        toggle(main);
        return main;
    }

    private int edit(String fields) throws Exception {
        // Posts form fields to the edit endpoint. The string must already be URL-encoded, for
        // example action=mkdir&path=/&name=made.
        return post("/api/edit", "application/x-www-form-urlencoded", fields.getBytes("UTF-8")).getResponseCode();
    }

    private int upload(String path, String name, String content) throws Exception {
        // Builds a single multipart part named file, delimited by the boundary XyZ and closed by
        // --XyZ--. The action and the target folder go in the query string.
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n"
                + "Content-Type: text/plain\r\n\r\n" + content + "\r\n--XyZ--\r\n";
        return post("/api/edit?action=upload&path=" + path, "multipart/form-data; boundary=XyZ", body.getBytes("UTF-8")).getResponseCode();
    }

    @Test
    public void theFolderPageListsFoldersFirstWithLinksAndForms() throws Exception {
        MainActivity main = running(false);
        String page = read(request("GET", "/").getInputStream());
        // Folders come first, then files in name order: sub, then a.txt, then b.txt, even though
        // b.txt was created first.
        assertTrue(page.indexOf("href=\"/sub/\"") < page.indexOf("href=\"/a.txt\""));
        assertTrue(page.indexOf("href=\"/a.txt\"") < page.indexOf("href=\"/b.txt\""));
        // Each file also gets a download link.
        assertTrue(page.contains("href=\"/b.txt?download\""));
        assertTrue(page.contains("/static/style.css"));
        // Without editing the page has no edit form. Ticking the box while the server runs adds
        // delete controls to the next page served.
        assertFalse(page.contains("action=\"/api/edit\""));
        // A subfolder page links back to its parent.
        assertTrue(read(request("GET", "/sub/").getInputStream()).contains("href=\"/\">..</a>"));
        main.editingCheckBox.setChecked(true);
        assertTrue(read(request("GET", "/").getInputStream()).contains("value=\"delete\""));
    }

    @Test
    public void theJsonListingSortsAndKnowsItsParent() throws Exception {
        running(false);
        // Sizes are formatted text: a folder shows 0 B and files show one decimal, so 1 byte is
        // 1.0 B and 4 bytes is 4.0 B. modified is in epoch milliseconds, and the default order
        // matches the HTML page.
        assertEquals("[{\"name\":\"sub\",\"directory\":true,\"length\":\"0 B\",\"modified\":" + new File(root, "sub").lastModified() + "},"
                        + "{\"name\":\"a.txt\",\"directory\":false,\"length\":\"1.0 B\",\"modified\":1000000000000},"
                        + "{\"name\":\"b.txt\",\"directory\":false,\"length\":\"4.0 B\",\"modified\":" + new File(root, "b.txt").lastModified() + "}]",
                read(request("GET", "/api/list?path=/").getInputStream()));
        // Size order, reversed, puts b.txt (4 B) ahead of a.txt (1 B).
        String bySize = read(request("GET", "/api/list?path=/&sort=size&sort-reversed=true").getInputStream());
        assertTrue(bySize.indexOf("b.txt") < bySize.indexOf("a.txt"));
        // Ascending date order puts a.txt, with its fixed old timestamp, ahead of b.txt.
        String byDate = read(request("GET", "/api/list?path=/&sort=modified").getInputStream());
        assertTrue(byDate.indexOf("a.txt") < byDate.indexOf("b.txt"));
        // Below the root, the listing opens with a .. entry for the parent.
        assertTrue(read(request("GET", "/api/list?path=/sub").getInputStream()).startsWith("[{\"name\":\"..\""));
        // Asking to list a file rather than a folder gives 404.
        assertEquals(404, request("GET", "/api/list?path=/a.txt").getResponseCode());
    }

    @Test
    public void thumbnailsComeForImagesOnly() throws Exception {
        running(false);
        // A solid 64x48 PNG is written into the root.
        Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(new File(root, "pic.png"))) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        HttpURLConnection thumbnail = request("GET", "/api/thumbnail?path=/pic.png");
        assertEquals(200, thumbnail.getResponseCode());
        assertEquals("image/jpeg", thumbnail.getContentType());
        byte[] jpeg = thumbnail.getInputStream().readAllBytes();
        // The body starts with the JPEG marker bytes FF D8.
        assertEquals((byte) 0xff, jpeg[0]);
        assertEquals((byte) 0xd8, jpeg[1]);
        // Sending the Last-Modified value back as If-Modified-Since yields 304.
        assertEquals(304, request("GET", "/api/thumbnail?path=/pic.png", "If-Modified-Since", thumbnail.getHeaderField("Last-Modified")).getResponseCode());
        // Non-images get 415, while a folder or a missing file gets 404.
        assertEquals(415, request("GET", "/api/thumbnail?path=/a.txt").getResponseCode());
        assertEquals(404, request("GET", "/api/thumbnail?path=/sub").getResponseCode());
        assertEquals(404, request("GET", "/api/thumbnail?path=/none.png").getResponseCode());
    }

    @Test
    public void staticAssetsAreServedAndDotDotRefused() throws Exception {
        running(false);
        HttpURLConnection css = request("GET", "/static/style.css");
        assertEquals(200, css.getResponseCode());
        assertEquals("text/css", css.getContentType());
        // The bundled stylesheet is served from /static with the text/css type.
        assertTrue(read(css.getInputStream()).contains("body"));
        // A path that climbs out of the static folder is refused with 403. A missing asset gets
        // 404.
        assertEquals(403, request("GET", "/static/x/../../secret").getResponseCode());
        assertEquals(404, request("GET", "/static/none.css").getResponseCode());
    }

    @Test
    public void aZipHoldsTheChosenPaths() throws Exception {
        running(false);
        // path is the base that entry names are made relative to, and each paths value adds a file
        // or a whole folder.
        HttpURLConnection zip = request("GET", "/api/zip?path=/&paths=/a.txt&paths=/sub");
        assertEquals("application/zip", zip.getContentType());
        ArrayList<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(zip.getInputStream())) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName() + "=" + read(in));
            }
        }
        // The folder sub contributes sub/c.txt, and no separate entry appears for the folder
        // itself.
        assertEquals("[a.txt=a, sub/c.txt=c]", names.toString());
        // A path leading outside the root yields a readable archive with no entries rather than an
        // error.
        try (ZipInputStream in = new ZipInputStream(request("GET", "/api/zip?paths=/../site").getInputStream())) {
            assertEquals(null, in.getNextEntry());
        }
    }

    @Test
    public void filesAreEditedOnlyWhileEditingIsAllowed() throws Exception {
        MainActivity main = running(true);
        // An upload into a subfolder answers 303, and the file is served right afterwards.
        assertEquals(303, upload("/sub", "up.txt", "uploaded"));
        assertEquals("uploaded", read(request("GET", "/sub/up.txt").getInputStream()));
        assertEquals(303, edit("action=mkdir&path=/&name=made"));
        assertTrue(new File(root, "made").isDirectory());
        assertEquals(303, edit("action=rename&path=/a.txt&name=renamed.txt"));
        assertEquals(303, edit("action=copy&path=/renamed.txt&to=/made"));
        // copy leaves renamed.txt at the root, while move takes b.txt away from it, as the checks
        // below show.
        assertEquals(303, edit("action=move&path=/b.txt&to=/made"));
        assertTrue(new File(root, "made/renamed.txt").exists() && new File(root, "made/b.txt").exists());
        assertTrue(new File(root, "renamed.txt").exists());
        assertFalse(new File(root, "b.txt").exists());
        // Deleting a folder removes it together with its contents, c.txt and the uploaded up.txt.
        assertEquals(303, edit("action=delete&path=/sub"));
        assertFalse(new File(root, "sub").exists());
        // A missing target gets 404, and a folder named .. is refused with 409.
        assertEquals(404, edit("action=delete&path=/none"));
        assertEquals(409, edit("action=mkdir&path=/&name=.."));

        // Clearing the box while the server runs takes effect at once: the upload gets 403 and
        // writes nothing.
        main.editingCheckBox.setChecked(false);
        assertEquals(403, upload("/", "late.txt", "x"));
        assertFalse(new File(root, "late.txt").exists());
    }

    @Test
    public void aDocumentTreeRootServesListsAndTakesUploads() throws Exception {
        // The provider's folder holds d.txt, and the tree URI itself, not a file path, is stored
        // as rot_dir.
        File documents = folder(app.getFilesDir(), "tree", "d.txt", "doc");
        FolderDocumentsProvider.folder = documents;
        Uri tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "root");
        prefs().edit().putString("rot_dir", tree.toString()).apply();
        MainActivity main = startMain();
        main.editingCheckBox.setChecked(true);
        toggle(main);
        // Reads, listings, uploads and the HTML page all go through the document provider.
        assertEquals("doc", read(request("GET", "/d.txt").getInputStream()));
        assertTrue(read(request("GET", "/api/list?path=/").getInputStream()).contains("\"d.txt\""));
        assertEquals(303, upload("/", "new.txt", "fresh"));
        assertEquals("fresh", read(request("GET", "/new.txt").getInputStream()));
        assertTrue(read(request("GET", "/").getInputStream()).contains("new.txt"));
        // A name containing a dot still makes a folder of exactly that name on disk.
        assertEquals(303, edit("action=mkdir&path=/&name=v1.2"));
        assertTrue(new File(documents, "v1.2").isDirectory());
    }

    @Test
    public void theMediaStoreRootServesListsAndTakesUploads() throws Exception {
        // The MediaStore root is stored as a mediastore: URI with Download as its path.
        prefs().edit().putString("rot_dir", "mediastore:///Download").apply();
        MainActivity main = startMain();
        main.editingCheckBox.setChecked(true);
        toggle(main);
        assertEquals(303, upload("/", "m.txt", "media"));
        assertEquals("media", read(request("GET", "/m.txt").getInputStream()));
        long now = System.currentTimeMillis();
        // The uploaded file reports a Last-Modified within a minute of now.
        assertTrue(Math.abs(request("GET", "/m.txt").getLastModified() - now) < 60_000);
        // A date an hour earlier is older than the file, so the full body comes back with 200
        // rather than 304.
        String hourAgo = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).minusHours(1));
        assertEquals(200, request("GET", "/m.txt", "If-Modified-Since", hourAgo).getResponseCode());
        assertTrue(read(request("GET", "/api/list?path=/").getInputStream()).contains("\"m.txt\""));
        assertTrue(read(request("GET", "/").getInputStream()).contains("m.txt"));
        // A folder made in the MediaStore root appears in the listing and accepts uploads.
        assertEquals(303, edit("action=mkdir&path=/&name=made"));
        assertTrue(read(request("GET", "/api/list?path=/").getInputStream()).contains("\"made\""));
        assertEquals(303, upload("/made", "in.txt", "inside"));
        assertEquals("inside", read(request("GET", "/made/in.txt").getInputStream()));

        // a folder that holds only a folder, and a sibling whose name starts with another's
        assertEquals(303, edit("action=mkdir&path=/&name=outer"));
        // outer holds only the folder inner until top.txt is uploaded, and inner holds only
        // deep.txt.
        assertEquals(303, edit("action=mkdir&path=/outer&name=inner"));
        assertEquals(303, upload("/outer/inner", "deep.txt", "deep"));
        assertEquals(303, upload("/outer", "top.txt", "top"));
        assertEquals("top", read(request("GET", "/outer/top.txt").getInputStream()));
        assertEquals(303, edit("action=mkdir&path=/&name=made2"));
        assertEquals(303, upload("/made2", "keep.txt", "kept"));
        // Deleting made removes its file but leaves made2, whose name merely begins with made.
        assertEquals(303, edit("action=delete&path=/made"));
        assertEquals(404, request("GET", "/made/in.txt").getResponseCode());
        assertEquals("kept", read(request("GET", "/made2/keep.txt").getInputStream()));
    }
}
