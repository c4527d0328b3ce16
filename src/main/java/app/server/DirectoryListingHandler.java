/*
 * Serves one of several request kinds, chosen by the kind field: a fixed test text, JSON directory
 * listings under the configured root, POST edits of files and folders, or a streamed zip of chosen
 * paths. Listing, editing and zipping all resolve request paths through findNode, starting from
 * the root held in the shared app settings. Uploads pass through two stages. First, upload parses
 * the multipart body and buffers each file part in memory through openOutputStream, which records
 * the part in the session's tags. Then the same method writes each buffered part into the target
 * folder. Kind 7 also changes clone, equals, hashCode and toString so the object acts as a null
 * object.
 */
package app.server;

import app.compat.HttpUtils;
import core.AppState;
import core.ServerSettings;
import json.JsonArray;
import json.JsonObject;
import app.logs.RequestHandler;
import app.logs.Router;
import app.response.HttpResponse;
import app.response.TextResponse;
import app.session.ClientSession;
import app.session.HttpConnection;
import app.session.PendingData;
import app.callbacks.FileComparator;
import app.files.FileEntry;

import android.content.Context;
import android.net.Uri;

import app.compat.SharedState;
import app.http.HtmlBuilder;
import app.paths.PathList;
import app.server2.ZipStreamer;
import ui.actions.MainRunnable;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class DirectoryListingHandler implements RequestHandler {

    // 0 answers with a fixed test text, 1 edits files, 2 sends a zip of several paths,
    // 7 acts as a null object, other values serve directory listings
    public final int kind;

    // The main screen's options, read by the server on every request
    public volatile boolean redirectToIndex;
    public volatile boolean renderFolders;
    /**
     * edit refuses every request with 403 while this is false.
     */
    public volatile boolean allowEditing;

    public DirectoryListingHandler(int kind) {
        this.kind = kind;
    }

    /**
     * The name is not stored; kind 6 falls to the directory-listing branch of handle.
     */
    public DirectoryListingHandler(String name) {
        kind = 6;
    }

    private void logTrace(String message) {
    }

    private void logNotice(String message) {
    }

    private void logRequest(String message) {
    }

    private void logFailure(String message, Exception e) {
    }

    private void logStatus(String message) {
    }

    private void logCritical(String message, Exception e) {
    }

    private void logMessage(String message) {
    }

    private void logFine(String message) {
    }

    private void logCaught(Exception e) {
    }

    private void logIgnored(Exception e) {
    }

    private void logFiner(String message) {
    }

    private void logFinest(String message) {
    }

    public void logDebug(String message) {
    }

    public void logInfo(String message) {
    }

    public void logError(String message, Exception e) {
    }

    public void logWarning(String message) {
    }

    public void logException(Exception e) {
    }

    public void logVerbose(String message) {
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Kind 7 hands back itself instead of a copy, so every clone of the null object is the
        // same instance.
        switch (kind) {
            case 7:
                return this;
            default:
                return super.clone();
        }
    }

    @Override
    public boolean equals(Object o) {
        // For kind 7, a null argument or this instance counts as equal, and nothing else does.
        switch (kind) {
            case 7:
                return o == null || o == this;
            default:
                return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        // Kind 7 always hashes to 0, which stays consistent with its equals.
        switch (kind) {
            case 7:
                return 0;
            default:
                return super.hashCode();
        }
    }

    @Override
    public String toString() {
        // Kind 7 prints as the word null.
        switch (kind) {
            case 7:
                return "null";
            default:
                return super.toString();
        }
    }

    public OutputStream openOutputStream(ClientSession session, String originalFilename, String contentType, String partHeadersAsString, HashMap formFields) throws FileNotFoundException {
        // The whole part is kept in memory until upload copies this buffer into the created file
        // after parsing ends.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        PendingData pendingData = new PendingData();
        pendingData.path = originalFilename;
        pendingData.bos = outputStream;
        // The tags list is the hand-off to upload, which casts every tag back to PendingData.
        session.tags.add(pendingData);
        return outputStream;
    }

    @Override
    public HttpResponse handle(Router router, ClientSession session, HttpConnection connection) {
        switch (kind) {
            case 0:
                // The simple name is concatenated without a space, giving
                // DirectoryListingHandlerworking!.
                return new TextResponse(DirectoryListingHandler.class.getSimpleName().concat("working!"));
            case 1:
                return edit(session);
            case 2:
                return zip(session);
            default:
                // Listings accept only GET; any other method gets 405 naming GET as allowed.
                if (!session.method.equals("GET")) {
                    return HttpUtils.methodNotAllowed(new String[]{"GET"});
                }

                // Path and sort options come from the query parameters under these exact keys.
                HashMap<String, String> params = session.params;
                String path = params.get("path");
                String sort = params.get("sort");
                String sortReversed = params.get("sort-reversed");
                JsonArray directoryListing = listDirectory(path, sort, sortReversed);
                // A null listing means the path was not found or is not a directory, and both
                // cases are answered as 404.
                if (directoryListing == null) {
                    return HttpUtils.notFound();
                }
                return new TextResponse(directoryListing.toString(), "application/json");
        }
    }

    /**
     * Returns null when the path does not resolve to a directory; otherwise returns one JSON
     * object per entry with name, directory, length and modified.
     */
    public static JsonArray listDirectory(String path, String sort, String sortReversed) {
        AppState appState = AppState.getInstance();
        ServerSettings serverSettings = appState.settings;
        int sortDirection;
        if (sort == null) {
            sort = "default";
        }
        // Only the exact text "true" reverses the order; "True" or "1" keep direction 1.
        boolean reverse = "true".equals(sortReversed);
        if (reverse) {
            sortDirection = -1;
        } else {
            sortDirection = 1;
        }
        FileEntry root = serverSettings.getRoot();
        FileEntry requested = HttpUtils.findNode(root, path);
        if (requested == null || !requested.isDirectory()) {
            return null;
        }
        FileEntry[] children = requested.listFiles();
        JsonArray jsonArray = new JsonArray();
        // The parent entry is added before sorting, so it stays first. It is left out at the root,
        // and its length is the number 0 while other entries carry a formatted string.
        if (!requested.equals(root)) {
            JsonObject objectJson = new JsonObject();
            objectJson.put("name", "..");
            objectJson.put("directory", Boolean.TRUE);
            objectJson.put("length", 0);
            // The parent entry shows the current folder's own modification time.
            objectJson.put("modified", requested.getLastModified());
            jsonArray.add(objectJson);
        }
        ArrayList namedChildren = new ArrayList(children.length);
        for (FileEntry child : children) {
            // Children without a name are dropped before sorting and never listed.
            if (child.getName() != null) {
                namedChildren.add(child);
            }
        }
        FileEntry[] arr = new FileEntry[namedChildren.size()];
        namedChildren.toArray(arr);
        FileComparator comparator;
        // Maps the sort key to a comparator mode: modified 1, gallery 0, size 2, and any other
        // key, including default, 3.
        switch (sort) {
            case "modified":
                comparator = new FileComparator(sortDirection, 1);
                break;
            case "gallery":
                comparator = new FileComparator(sortDirection, 0);
                break;
            case "size":
                comparator = new FileComparator(sortDirection, 2);
                break;
            default:
                comparator = new FileComparator(sortDirection, 3);
        }
        Arrays.sort(arr, comparator);
        for (FileEntry entry : arr) {
            JsonObject entryJson = new JsonObject();
            entryJson.put("name", entry.getName());
            entryJson.put("directory", entry.isDirectory());
            long length = entry.getSize();
            // The unit index is the whole part of log base 1024 of the size. For example, 1536
            // gives 1.058, so index 1 and 1536/1024 = "1.5 KB". 500 gives index 0, "500.0 B".
            // Sizes of 0 or less become "0 B".
            entryJson.put("length", length <= 0 ? "0 B" : String.format(Locale.US, "%.1f %s", Double.valueOf(((double) length) / Math.pow(1024.0d, (int) (Math.log10((double) length) / Math.log10((double) 1024)))), new String[]{"B", "KB", "MB", "GB", "TB"}[(int) (Math.log10((double) length) / Math.log10((double) 1024))]));
            entryJson.put("modified", entry.getLastModified());
            jsonArray.add(entryJson);
        }
        return jsonArray;
    }

    /**
     * Upload (multipart), mkdir, delete, rename, move and copy below the root, each a POST with
     * the action and the path; the other fields are name (mkdir, rename) and to (move, copy).
     * Success answers 303 back to the folder page.
     */
    public HttpResponse edit(ClientSession session) {
        // Checked before the method and the path, so with editing off every request gets 403.
        if (!allowEditing) {
            return new TextResponse(HttpURLConnection.HTTP_FORBIDDEN, "Forbidden", "File editing is off");
        }
        if (!session.method.equals("POST")) {
            return HttpUtils.methodNotAllowed(new String[]{"POST"});
        }
        HashMap<String, String> params = session.params;
        String action = params.get("action");
        String path = params.get("path");
        FileEntry root = AppState.getInstance().settings.getRoot();
        // A missing path is answered as 404 without a lookup.
        FileEntry entry = path == null ? null : HttpUtils.findNode(root, path);
        if (entry == null) {
            return HttpUtils.notFound();
        }
        // upload and mkdir act inside entry, so entry must be a folder. The other actions act on
        // entry itself and refuse the root entry, so deleting "/" gives 400.
        boolean inFolder = "upload".equals(action) || "mkdir".equals(action);
        if (inFolder ? !entry.isDirectory() : entry == root) {
            return HttpUtils.badRequest();
        }
        boolean done;
        try {
            // String.valueOf turns a missing action into "null", which falls to the default branch
            // and gives 400 instead of an exception from switching on null.
            switch (String.valueOf(action)) {
                case "upload":
                    done = upload(session, entry);
                    break;
                case "mkdir":
                    done = entry.createChildDirectory(params.get("name")) != null;
                    break;
                case "delete":
                    done = entry.delete();
                    break;
                case "rename":
                    done = entry.rename(params.get("name"));
                    break;
                case "move":
                case "copy":
                    // The target must exist and be a folder; then the action name picks moveTo or
                    // copyTo.
                    FileEntry to = HttpUtils.findNode(root, String.valueOf(params.get("to")));
                    done = to != null && to.isDirectory() && (action.equals("move") ? entry.moveTo(to) : entry.copyTo(to));
                    break;
                default:
                    return HttpUtils.badRequest();
            }
        } catch (IOException e) {
            logException(e);
            done = false;
        }
        if (!done) {
            return new TextResponse(HttpURLConnection.HTTP_CONFLICT, "Conflict", "Could not " + action + " " + path);
        }
        HttpResponse response = new HttpResponse(HttpURLConnection.HTTP_SEE_OTHER, "See Other");
        // Uploads and mkdir return to the folder itself; other actions return to the parent. For
        // example, "/a/b.txt" cuts at the last slash to "/a/". A path without a slash gives "".
        response.headers.put("Location", HtmlBuilder.href(inFolder ? path : path.substring(0, path.lastIndexOf('/') + 1)));
        return response;
    }

    /**
     * Each file part of the multipart body is buffered through openOutputStream, then written
     * into the folder through createFile.
     */
    public boolean upload(ClientSession session, FileEntry folder) throws IOException {
        String type = session.headers.get("Content-Type");
        // The boundary starts 9 characters after "boundary=", with quotes removed. For example,
        // boundary="xyz" gives the delimiter CRLF followed by "--xyz".
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0 || session.request == null) {
            return false;
        }
        byte[] body = ((ByteArrayOutputStream) session.request.data).toByteArray();
        // ISO_8859_1 maps each character to one byte, so pattern offsets line up with body bytes.
        byte[] delimiter = ("\r\n--" + type.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        // the first delimiter has no line break before it
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0) - 2;
        HashMap<String, String> fields = new HashMap<>();
        // pos marks where a delimiter's leading CRLF would start. If the first delimiter is
        // absent, indexOf gives -1 and pos is -3, so the loop never runs. If it sits at 0, pos is
        // -2 and start becomes -2+7+2 = 7, just past "--xyz" and its CRLF.
        while (pos >= -2) {
            // Skips the delimiter and the CRLF after it. Later parts start from next, the position
            // of the delimiter's own CRLF.
            int start = pos + delimiter.length + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headerEnd < 0 ? -1 : indexOf(body, delimiter, headerEnd + 4);
            // A part counts only when both its blank line and a following delimiter exist. The
            // closing delimiter, with no header block after it, normally ends the loop here.
            if (next < 0) {
                break;
            }
            String partHeaders = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            HashMap<String, String> disposition = new HashMap<>();
            // For name="f"; filename="a.txt" this yields name=f and filename=a.txt. Items without
            // '=', such as "Content-Disposition: form-data", are skipped.
            for (String item : partHeaders.split("[;\\r\\n]")) {
                int eq = item.indexOf('=');
                if (eq > 0) {
                    disposition.put(item.substring(0, eq).trim(), item.substring(eq + 1).trim().replace("\"", ""));
                }
            }
            String filename = disposition.get("filename");
            // Parts with a non-empty filename are buffered as files; other named parts become text
            // fields.
            if (filename != null && !filename.isEmpty()) {
                openOutputStream(session, filename, null, partHeaders, fields).write(body, headerEnd + 4, next - headerEnd - 4);
            } else if (disposition.containsKey("name")) {
                fields.put(disposition.get("name"), new String(body, headerEnd + 4, next - headerEnd - 4, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        Context context = (Context) AppState.getInstance().assets.context;
        boolean done = false;
        for (Object tag : session.tags) {
            PendingData pending = (PendingData) tag;
            // Only the text after the last slash is kept, so "dir/a.txt" becomes "a.txt".
            String name = pending.path.substring(pending.path.lastIndexOf('/') + 1);
            String mime = SharedState.instance.mimeTypeForName(name);
            // Types that cannot be looked up fall back to application/octet-stream.
            FileEntry file = folder.createFile(mime == null ? "application/octet-stream" : mime, name);
            // Returns false at the first file that cannot be created; files already written stay
            // in place.
            if (file == null) {
                return false;
            }
            // Mode "wt" opens for writing and truncates, replacing any earlier content of the
            // created file.
            try (OutputStream out = context.getContentResolver().openOutputStream(Uri.parse(file.getUriString()), "wt")) {
                pending.bos.writeTo(out);
            }
            done = true;
        }
        // Stays false when the body held no file part, which edit answers with 409.
        return done;
    }

    /**
     * Returns the first index at or after from (a negative from is treated as 0) where pattern
     * matches byte for byte, or -1 when no match exists. The scan is a plain one over every start
     * position.
     */
    public static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The paths (one per line, each starting with "/") below the folder given by path come back
     * as one zip, written on its own thread while the answer is read.
     */
    public HttpResponse zip(ClientSession session) {
        if (!session.method.equals("GET")) {
            return HttpUtils.methodNotAllowed(new String[]{"GET"});
        }
        String path = session.params.get("path");
        String paths = session.params.get("paths");
        // A missing path means the root "/".
        FileEntry folder = HttpUtils.findNode(AppState.getInstance().settings.getRoot(), path == null ? "/" : path);
        if (folder == null || !folder.isDirectory()) {
            return HttpUtils.notFound();
        }
        // Without the paths list there is nothing to zip, so the request is answered as 400.
        if (paths == null) {
            return HttpUtils.badRequest();
        }
        ZipStreamer streamer = new ZipStreamer(folder, new PathList(paths));
        try {
            // The pipe is connected before the thread starts, so the writer has an open sink and
            // the response reads what the thread writes.
            streamer.output = new PipedOutputStream(streamer.input);
        } catch (IOException e) {
            logException(e);
            return new HttpResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, "Internal Server Error");
        }
        streamer.thread = new Thread(new MainRunnable(streamer, 5));
        streamer.thread.start();
        // Length -1 marks a body of unknown size, read from the pipe until the writer closes it.
        HttpResponse response = new HttpResponse("application/zip", -1, streamer.input);
        // The root or a missing path gives "files.zip"; any other folder gives its name plus
        // ".zip".
        response.headers.put("Content-Disposition", "attachment; filename=\"" + (path == null || path.equals("/") ? "files" : folder.getName()) + ".zip\"");
        return response;
    }
}
