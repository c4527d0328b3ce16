package app.server;

import app.compat.HttpUtils;
import config.AppState;
import config.ServerSettings;
import json.JsonArray;
import json.JsonObject;
import app.logs.RequestHandler;
import app.logs.Router;
import app.response.HttpResponse;
import app.response.TextResponse;
import app.session.ClientSession;
import app.session.HttpConnection;
import app.session.PendingData;
import sorting.FileComparator;
import storage.FileEntry;
import util.MemoryOutputStream;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class DirectoryListingHandler implements RequestHandler {

    // 0 answers with a fixed test text, 7 acts as a null object,
    // other values serve directory listings
    public final int kind;

    public DirectoryListingHandler(int kind) {
        this.kind = kind;
    }

    /**
     * The name is ignored; kind 6 serves directory listings.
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
        int kind = this.kind;
    }

    public void logInfo(String message) {
        int kind = this.kind;
    }

    public void logError(String message, Exception e) {
        int kind = this.kind;
    }

    public void logWarning(String message) {
        int kind = this.kind;
    }

    public void logException(Exception e) {
        int kind = this.kind;
    }

    public void logVerbose(String message) {
        int kind = this.kind;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        switch (kind) {
            // Kind 7 is a shared null object: clone returns the same instance.
            case 7:
                return this;
            default:
                return super.clone();
        }
    }

    @Override
    public boolean equals(Object o) {
        switch (kind) {
            case 7:
                // Kind 7 equals only null and itself; hashCode 0 keeps equal objects' hashes
                // equal.
                return o == null || o == this;
            default:
                return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        switch (kind) {
            case 7:
                return 0;
            default:
                return super.hashCode();
        }
    }

    @Override
    public String toString() {
        switch (kind) {
            case 7:
                return "null";
            default:
                return super.toString();
        }
    }

    /**
     * The upload is buffered in memory and tracked in the session tags; the caller writes into the
     * returned stream.
     */
    public OutputStream openOutputStream(ClientSession session, String originalFilename, String contentType, String partHeadersAsString, HashMap formFields) throws FileNotFoundException {
        MemoryOutputStream outputStream = new MemoryOutputStream();
        PendingData pendingData = new PendingData();
        pendingData.path = contentType;
        pendingData.buffer = outputStream;
        session.tags.add(pendingData);
        return outputStream;
    }

    @Override
    public HttpResponse handle(Router router, ClientSession session, HttpConnection connection) {
        switch (kind) {
            case 0:
                return new TextResponse(DirectoryListingHandler.class.getSimpleName().concat("working!"));
            default:
                // Only GET is accepted; any other method gets a 405 naming GET.
                if (!session.method.equals("GET")) {
                    return HttpUtils.methodNotAllowed(new String[]{"GET"});
                }

                // Path and sort options come from the header map under these exact keys.
                HashMap headers = session.headers;
                String path = (String) headers.get("path");
                String sort = (String) headers.get("sort");
                String sortReversed = (String) headers.get("sort-reversed");
                JsonArray directoryListing = listDirectory(path, sort, sortReversed);
                if (directoryListing == null) {
                    return HttpUtils.notFound();
                }
                return new TextResponse(directoryListing.toString(), "application/json");
        }
    }

    public static JsonArray listDirectory(String path, String sort, String sortReversed) {
        AppState appState = AppState.getInstance();
        ServerSettings serverSettings = appState.settings;
        int sortDirection;
        // A switch on a null String throws, so null becomes "default" before the switch below.
        if (sort == null) {
            sort = "default";
        }
        // Only the exact string "true" reverses; null or anything else sorts ascending.
        boolean reverse = "true".equals(sortReversed);
        if (reverse) {
            sortDirection = -1;
        } else {
            sortDirection = 1;
        }
        FileEntry root = serverSettings.getRootDirectory();
        FileEntry requested = HttpUtils.findNode(root, path);
        // Null means the path did not resolve or is not a directory; the caller answers 404.
        if (requested == null || !requested.isDirectory()) {
            return null;
        }
        FileEntry[] children = requested.listFiles();
        JsonArray jsonArray = new JsonArray();
        // The ".." entry is added outside the root only, stays first because it is not sorted, and
        // carries the current directory's time.
        if (!requested.equals(root)) {
            JsonObject objectJson = new JsonObject();
            objectJson.put("name", "..");
            objectJson.put("directory", Boolean.TRUE);
            objectJson.put("length", 0);
            objectJson.put("modified", requested.lastModified());
            jsonArray.add(objectJson);
        }
        ArrayList namedChildren = new ArrayList(children.length);
        for (FileEntry child : children) {
            // Entries without a name are dropped before sorting.
            if (child.getName() != null) {
                namedChildren.add(child);
            }
        }
        FileEntry[] arr = new FileEntry[namedChildren.size()];
        namedChildren.toArray(arr);
        FileComparator comparator;
        // Unknown sort values fall through to the same comparator as "default".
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
            long length = entry.length();
            // Unit index is floor(log1024(length)); 1536 gives index 1 and "1.5 KB", 1023 gives
            // "1023.0 B". Locale.US keeps the dot decimal.
            entryJson.put("length", length <= 0 ? "0 B" : String.format(Locale.US, "%.1f %s", Double.valueOf(((double) length) / Math.pow(1024.0d, (int) (Math.log10((double) length) / Math.log10((double) 1024)))), new String[]{"B", "KB", "MB", "GB", "TB"}[(int) (Math.log10((double) length) / Math.log10((double) 1024))]));
            entryJson.put("modified", entry.lastModified());
            jsonArray.add(entryJson);
        }
        return jsonArray;
    }
}
