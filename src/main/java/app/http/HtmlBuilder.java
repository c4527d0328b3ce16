/*
 * Builds the folder page by copying a template and putting a value in place of each placeholder.
 * appendTo copies any span of the template. Each placeholder is filled on first use, by fill or
 * rows, and stored in cache, so a repeated placeholder and later calls reuse that value. The
 * listed folder is the last entry of root, so root must hold at least one entry before the rows
 * placeholder is reached. The editing option is read when a placeholder is first filled, and the
 * cached value keeps that state.
 */
package app.http;

import android.net.Uri;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import app.callbacks.FileComparator;
import app.compat.SharedState;
import app.files.FileEntry;
import core.AppState;

/**
 * The folder page: source is the page's template, whose {{name}} parts are filled from the
 * folder on top of root; cache keeps each filled part while the page is written.
 */
public final class HtmlBuilder {
    /**
     * Always ends with "/", so child paths and the parent link can be built by plain
     * concatenation.
     */
    public final String path;
    public final ArrayList<FileEntry> root = new ArrayList<>();
    /**
     * "title" appears twice in source: the second copy is served from here without being filled
     * again.
     */
    public final HashMap<String, String> cache = new HashMap<>();
    public final String source = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>{{title}}</title>"
            + "<link rel=\"stylesheet\" href=\"/static/style.css\"></head><body><h1>{{title}}</h1>"
            + "<form id=\"zip\" method=\"get\" action=\"/api/zip\"><input type=\"hidden\" name=\"path\" value=\"{{path}}\">"
            + "<button>Download selected as zip</button></form>{{edit}}"
            + "<table><tr><th></th><th></th><th>Name</th><th>Size</th><th>Modified</th><th></th>{{actions}}</tr>"
            + "{{parent}}{{rows}}</table></body></html>";

    public HtmlBuilder(String path) {
        this.path = path.endsWith("/") ? path : path + "/";
    }

    /** Writes source from start to end, both included. */
    public void appendTo(StringBuilder out, int start, int end) {
        // Writing the whole page is appendTo(out, 0, source.length() - 1). A placeholder whose
        // "{{" lies inside the span is written whole, and i then moves past its "}}".
        int i = start;
        while (i <= end) {
            int open = source.indexOf("{{", i);
            // No placeholder remains before end: the rest of the span, end included, is copied and
            // the loop stops.
            if (open < 0 || open > end) {
                out.append(source, i, end + 1);
                return;
            }
            int close = source.indexOf("}}", open);
            out.append(source, i, open);
            String name = source.substring(open + 2, close);
            String value = cache.get(name);
            if (value == null) {
                value = fill(name);
                cache.put(name, value);
            }
            out.append(value);
            i = close + 2;
        }
    }

    /** A path as a link target, each segment encoded. */
    public static String href(String path) {
        // Slashes stay as they are and everything else is encoded, so "/my docs/a#b" becomes
        // "/my%20docs/a%23b".
        return Uri.encode(path, "/");
    }

    private String fill(String name) {
        boolean editing = AppState.getInstance().handler.allowEditing;
        switch (name) {
            case "title":
            case "path":
                return TextUtils.htmlEncode(path);
            case "actions":
                return editing ? "<th></th>" : "";
            case "parent":
                // Cuts back to the previous slash: for "/a/b/", lastIndexOf('/', 4) is 2, which
                // gives "/a/". For "/a/" the result is "/". The root gets no ".." row.
                return path.equals("/") ? "" : "<tr><td></td><td></td><td><a href=\"" + href(path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1)) + "\">..</a></td></tr>";
            case "edit":
                return !editing ? "" : "<form method=\"post\" enctype=\"multipart/form-data\" action=\"/api/edit?action=upload&amp;path=" + Uri.encode(path) + "\">"
                        + "<input type=\"file\" name=\"file\" multiple><button>Upload</button></form>"
                        + "<form method=\"post\" action=\"/api/edit\"><input type=\"hidden\" name=\"action\" value=\"mkdir\">"
                        + "<input type=\"hidden\" name=\"path\" value=\"" + TextUtils.htmlEncode(path) + "\">"
                        + "<input name=\"name\" placeholder=\"New folder\"><button>Create folder</button></form>";
            // Any other name, which in source is only "rows", gets the table body.
            default:
                return rows(editing);
        }
    }

    private String rows(boolean editing) {
        // A folder that can't be listed gives an empty table body.
        FileEntry[] children = root.get(root.size() - 1).listFiles();
        if (children == null) {
            return "";
        }
        Arrays.sort(children, new FileComparator(1, 3));
        // Built per call, since the format instance isn't shared.
        SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        StringBuilder rows = new StringBuilder();
        for (FileEntry child : children) {
            // With path "/a/" and a child "b.txt" this is "/a/b.txt". Folder links get a trailing
            // slash.
            String childPath = path + child.getName();
            String link = href(childPath) + (child.isDirectory() ? "/" : "");
            String name = TextUtils.htmlEncode(child.getName());
            // A thumbnail is offered only when the name's extension maps to an image type.
            String type = SharedState.instance.mimeTypeForName(child.getName());
            // The checkbox belongs to the zip form by its form attribute and holds "/" plus the
            // name, relative to the path that form carries. A size of 1234567 prints as
            // "1,234,567". A modified time of 0 or less leaves the date cell blank.
            rows.append("<tr><td><input type=\"checkbox\" form=\"zip\" name=\"paths\" value=\"/").append(name).append("\"></td><td>")
                    .append(type != null && type.startsWith("image/") ? "<img src=\"/api/thumbnail?path=" + Uri.encode(childPath) + "\" alt=\"\">" : "")
                    .append("</td><td><a href=\"").append(link).append("\">").append(name).append(child.isDirectory() ? "/" : "").append("</a></td><td>")
                    .append(child.isDirectory() ? "" : String.format(Locale.US, "%,d", child.getSize())).append("</td><td>")
                    .append(child.getLastModified() > 0 ? dates.format(new Date(child.getLastModified())) : "").append("</td><td>")
                    .append(child.isDirectory() ? "" : "<a href=\"" + link + "?download\">download</a>").append("</td>");
            // Adds the action cell only when editing, which matches the extra header cell that
            // "actions" gives.
            if (editing) {
                rows.append("<td><form method=\"post\" action=\"/api/edit\"><input type=\"hidden\" name=\"path\" value=\"")
                        .append(TextUtils.htmlEncode(childPath)).append("\"><input name=\"name\" placeholder=\"New name\">")
                        .append("<button name=\"action\" value=\"rename\">Rename</button><input name=\"to\" placeholder=\"Folder, such as /docs\">")
                        .append("<button name=\"action\" value=\"move\">Move</button><button name=\"action\" value=\"copy\">Copy</button>")
                        .append("<button name=\"action\" value=\"delete\">Delete</button></form></td>");
            }
            rows.append("</tr>");
        }
        return rows.toString();
    }
}
