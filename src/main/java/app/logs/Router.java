/*
 * A request handler whose behaviour depends on type and on what data holds. Type 0 keeps routes
 * sorted longest prefix first and dispatches to the first whose prefix and method match, recording
 * the unstripped URI in the request router's map. In handle, every other type treats data as a
 * FileEntry root and serves GET and HEAD with conditional, ranged and download responses, index
 * redirects and folder listings. Type 2 supplies the per-request HashMap, type 1 prints a
 * ByteArrayOutputStream, and onConnectionEvent expects data to be the AppState.
 */
package app.logs;

import android.content.Context;
import android.net.Uri;

import com.sylador.simpleserver.service.ServerService;

import app.compat.HttpUtils;
import app.compat.MimeTypeResolver;
import app.compat.SharedState;
import core.AppState;
import core.WhitelistMode;
import app.files.FileEntry;
import app.http.ByteRange;
import app.util.HttpDates;
import app.response.ContentResponse;
import app.response.HttpResponse;
import app.server.DirectoryListingHandler;
import app.server.ServerTask;
import app.session.ClientSession;
import app.session.HttpConnection;
import app.thumbnail.AppContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Router implements RequestHandler {
    /**
     * Selects the branch taken by the constructor, handle and toString.
     */
    public final int type;
    /**
     * Holds a route list, map, FileEntry, byte stream or AppState depending on type; callers cast
     * it.
     */
    public Object data;

    /**
     * Only valid when data is a route list. Sorting after every add keeps dispatch order
     * longest-first, and because Collections.sort is stable, prefixes of equal length keep their
     * insertion order.
     */
    public void addRoute(String prefix, HashSet methods, RequestHandler handler) {
        ArrayList routes = (ArrayList) data;
        routes.add(new Route(prefix, methods, handler));
        Collections.sort(routes, new PathLengthComparator());
    }

    public Router(Object obj, int type) {
        this.type = type;
        this.data = obj;
    }

    /**
     * Type 1 leaves data null, so its toString needs data set through the other constructor.
     */
    public Router(int type) {
        this.type = type;

        switch (type) {
            case 1:
                break;
            case 2:
                this.data = new HashMap<String, Object>();
                break;
            default:
                this.data = new ArrayList<Route>();
                break;
        }
    }

    @Override
    public HttpResponse handle(Router r, ClientSession session, HttpConnection c) throws IOException, InterruptedException {
        // type 0 dispatches to the longest matching route, the other types serve files below a FileEntry root
        switch (type) {
            case 0: {
                ArrayList routes = (ArrayList) data;
                for (int i = 0; i < routes.size(); i++) {
                    Route route = (Route) routes.get(i);
                    Set methods = route.methods;

                    // With prefix "/files" and URI "/files/a.txt", the handler sees "/a.txt" and
                    // original_path holds "/files/a.txt". The prefixes "" and "/" leave the URI
                    // untouched.
                    if (session.uri.startsWith(route.prefix) &&
                            (methods == null || methods.contains(session.method))) {
                        if (!route.prefix.isEmpty() && !route.prefix.equals("/")) {
                            String originalUri = session.uri;
                            session.uri = originalUri.substring(route.prefix.length());
                            ((HashMap) r.data).put("original_path", originalUri);
                        }

                        // A URI equal to the prefix, such as "/files", becomes "" and is turned
                        // into "/".
                        if (session.uri.isEmpty()) {
                            session.uri = "/";
                        }

                        return route.handler.handle(r, session, c);
                    }
                }
                // No route matched; the caller must handle the null.
                return null;
            }

            default: {
                FileEntry entryToServe = (FileEntry) data;

                boolean isHead = session.method.equals("HEAD");
                HttpResponse response = null;

                if (session.method.equals("GET") || isHead) {
                    // A "path" query parameter takes precedence over the URI.
                    String pp = session.params.get("path");
                    if (pp == null) {
                        pp = session.uri;
                    }

                    FileEntry f = HttpUtils.findNode(entryToServe, pp);
                    // The main screen's options are read per request, so changes apply at once
                    DirectoryListingHandler options = AppState.getInstance().handler;
                    // Keeps the looked-up node, because f may be replaced by its index.html in the
                    // next condition.
                    FileEntry folder = f;

                    if (f == null) {
                        response = HttpUtils.notFound();
                    } else if (f.isDirectory() && options.redirectToIndex && (f = f.findChild("index.html")) != null && !pp.endsWith("/")) {
                        // With redirect to index on, a directory is served by its index.html; without a trailing slash redirect to it first,
                        // putting back the prefix that a route below "/" stripped from the URI
                        pp += '/';
                        response = new HttpResponse(301, "Moved Permanently");
                        String originalUri = (String) ((HashMap) r.data).get("original_path");
                        // With original_path "/files/docs", URI "/docs" and pp "/docs/", the last
                        // 5 characters are cut to give "/files", so Location is "/files/docs/".
                        response.headers.put("Location", originalUri == null ? pp : originalUri.substring(0, originalUri.length() - session.uri.length()) + pp);
                    } else if (f != null && !f.isDirectory()) {
                        final String ifModifiedSince = session.headers.get("If-Modified-Since");
                        if (ifModifiedSince != null) {
                            Date ifModifiedSinceDate = null;
                            try {
                                // An unparsable date leaves the value null, and the file is served
                                // normally.
                                ifModifiedSinceDate = HttpDates.dateFormat().parse(ifModifiedSince);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Both times are compared in whole seconds, so file time 1500 ms and
                            // header time 1000 ms both give 1 and produce a 304.
                            if (ifModifiedSinceDate != null && (f.getLastModified() / 1000 <= ifModifiedSinceDate.getTime() / 1000)) {
                                return new HttpResponse(304, "Not Modified");
                            }
                        }
                        String mime;
                        // A content type stored on the entry wins over one derived from the
                        // extension.
                        if (f.getContentType() != null) {
                            mime = f.getContentType();
                        } else {
                            MimeTypeResolver mimeTypes = SharedState.instance;
                            String name = f.getUriString();
                            String extension = null;
                            if (name != null) {
                                // strip fragment, query and directories before taking the extension
                                int hashIndex = name.lastIndexOf('#');
                                if (hashIndex > 0) {
                                    name = name.substring(0, hashIndex);
                                }
                                int queryIndex = name.lastIndexOf('?');
                                if (queryIndex > 0) {
                                    name = name.substring(0, queryIndex);
                                }
                                int slashIndex = name.lastIndexOf('/');
                                if (slashIndex >= 0) {
                                    name = name.substring(slashIndex + 1);
                                }
                                if (!name.isEmpty()) {
                                    int dotIndex = name.lastIndexOf('.');
                                    if (dotIndex >= 0) {
                                        extension = name.substring(dotIndex + 1);
                                    }
                                }
                            }
                            if (extension != null) {
                                mime = mimeTypes.mimeTypeForExtension(extension);
                                if (mime == null) {
                                    mime = "application/octet-stream";
                                }
                            } else {
                                mime = "application/octet-stream";
                            }
                        }

                        if (isHead) {
                            // HEAD reports the type and size but passes no body stream.
                            response = new HttpResponse(mime, f.getSize(), null);
                        } else {
                            String range = session.headers.get("Range");
                            List ranges = null;
                            if (range != null) {
                                try {
                                    ranges = HttpDates.parseRanges(range, f.getSize());
                                } catch (Exception e) {
                                    // an unparsable Range header is served as a full response
                                }
                            }

                            AppContext appContext = AppState.getInstance().assets;
                            if (ranges != null) {
                                // Only the first range sets the length and the Content-Range
                                // header; for start 0, end 99 and size 1000 the header is "bytes
                                // 0-99/1000". The whole list is then stored as the content.
                                long length = ((ByteRange) ranges.get(0)).length;
                                // Files are read through the Android content resolver from the
                                // entry's URI string.
                                InputStream stream = ((Context) appContext.context).getContentResolver()
                                        .openInputStream(Uri.parse(f.getUriString()));
                                response = new ContentResponse(mime, length, stream);
                                response.statusCode = 206;
                                response.statusMessage = "Partial Content";
                                response.headers.put("Content-Range", "bytes " + ((ByteRange) ranges.get(0)).start + "-" + ((ByteRange) ranges.get(0)).end + "/" + f.getSize());
                                ((ContentResponse) response).content = ranges;
                            } else {
                                long size = f.getSize();
                                InputStream stream = ((Context) appContext.context).getContentResolver()
                                        .openInputStream(Uri.parse(f.getUriString()));
                                response = new HttpResponse(mime, size, new BufferedInputStream(stream));
                            }
                            // The mere presence of "download", whatever its value, makes the
                            // browser save the file under the entry's name.
                            if (session.params.containsKey("download")) {
                                response.headers.put("Content-Disposition", "attachment; filename=\"" + f.getName() + '"');
                            }
                        }

                        // Added for both GET and HEAD file responses, using the same date format
                        // that If-Modified-Since is parsed with.
                        response.headers.put("Accept-Ranges", "bytes");
                        response.headers.put("Last-Modified", HttpDates.dateFormat().format(new Date(f.getLastModified())));
                    } else if (folder.isDirectory() && options.renderFolders) {
                        response = new ContentResponse(pp, folder);
                    }
                } else {
                    // Any other method gets 405, which names GET and HEAD as allowed.
                    response = HttpUtils.methodNotAllowed(new String[]{"GET", "HEAD"});
                }
                return response;
            }
        }
    }

    /**
     * data must be the AppState. Its router exists only while the service runs and wraps the
     * ServerService. On event 1 with runtime asking enabled, the client IP is posted as a
     * ServerTask to the service's main-thread handler.
     */
    public void onConnectionEvent(Socket socket, int event) {
        Router serviceRouter = ((AppState) data).router;
        if (serviceRouter != null && event == 1) {
            ServerService service = (ServerService) serviceRouter.data;
            if (service.settings.getWhitelistModes().contains(WhitelistMode.ASK_AT_RUNTIME)) {
                InetAddress iAddr = socket.getInetAddress();
                if (iAddr != null) {
                    String ip = iAddr.getHostAddress();
                    if (ip != null) {
                        service.handler.post(new ServerTask(serviceRouter, ip, 3));
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        // Only type 1 prints its buffered bytes; every other type uses Object's form.
        switch (type) {
            case 1:
                return ((ByteArrayOutputStream) data).toString();
            default:
                return super.toString();
        }
    }
}
