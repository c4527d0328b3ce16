/*
 * List adapter for the request log. It keeps every entry in allItems and the visible subset in
 * filteredItems. LogFilter rebuilds filteredItems and sets filterText, and getView then draws each
 * visible row. Each row highlights the first match of filterText in the method, URI, query and
 * status text, and colors the status by its class.
 */
package logs;

import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.logs.LogEntry;
import app.response.HttpResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

public final class LogAdapter extends BaseAdapter {
    /**
     * Full log. LogFilter reads it under its own lock.
     */
    public final LinkedList allItems;
    public final LogFilter filter;
    /**
     * Rows currently shown. Positions passed to getItem and getView index into this list.
     */
    public final LinkedList filteredItems;
    /**
     * Last text applied by the filter. An empty value means no highlighting.
     */
    public String filterText;

    public LogAdapter(LinkedList list) {
        LinkedList linkedList = new LinkedList();
        this.allItems = linkedList;
        this.filteredItems = new LinkedList();
        this.filterText = "";
        this.filter = new LogFilter(this);
        // Both lists start with every entry from the given list, so all rows show before any
        // filtering.
        linkedList.addAll(list);
        this.filteredItems.addAll(list);
    }

    /**
     * Case-insensitive substring search over the method, URI, query, status message and status
     * code. A query such as "40" matches code 404.
     */
    public static boolean matches(LogEntry item, String searchText) {
        String textLower = searchText.toLowerCase();
        if (item.request.uri.toLowerCase().contains(textLower)) {
            return true;
        }
        if (item.request.query.toLowerCase().contains(textLower)) {
            return true;
        }
        if (item.request.method.toLowerCase().contains(textLower)) {
            return true;
        }
        HttpResponse response = item.response;
        if (response == null) {
            // An entry without a response is treated as 404 "Not found", the same as getView
            // shows.
            response = new HttpResponse(404, "Not found");
        }
        if (response.statusMessage.toLowerCase().contains(textLower)) {
            return true;
        }
        if (String.valueOf(response.statusCode).contains(textLower)) {
            return true;
        }
        return false;
    }

    @Override // android.widget.BaseAdapter
    public final int getCount() {
        return this.filteredItems.size();
    }

    @Override // android.widget.BaseAdapter
    public final Object getItem(int position) {
        return this.filteredItems.get(position);
    }

    @Override // android.widget.BaseAdapter
    public final long getItemId(int position) {
        // The position serves as the id, so ids change whenever the filter changes the list.
        return (long) position;
    }

    @Override // android.widget.BaseAdapter
    public final View getView(int position, View convertView, ViewGroup parent) {
        LogEntry item = (LogEntry) this.filteredItems.get(position);
        // Recycled rows are reused as they are, since every row this adapter creates is a
        // LogItemView.
        LogItemView view = convertView != null ? (LogItemView) convertView : new LogItemView(parent.getContext());
        String searchText = this.filterText.toLowerCase();
        String method = item.request.method;
        // The match is split into three pieces, and each piece is HTML-escaped separately so that
        // request text cannot add markup. Example: method "GET" with search "et" gives start 1,
        // rendered as G, then ET in red, then nothing.
        if (!searchText.isEmpty() && method.toLowerCase().contains(searchText)) {
            int start = method.toLowerCase().indexOf(searchText);
            method = TextUtils.htmlEncode(method.substring(0, start)) + "<font color='#ff4433'>" + TextUtils.htmlEncode(method.substring(start, searchText.length() + start)) + "</font>" + TextUtils.htmlEncode(method.substring(searchText.length() + start));
        } else {
            method = TextUtils.htmlEncode(method);
        }
        view.methodView.setText(Html.fromHtml(method));
        String path = item.request.uri;
        if (!searchText.isEmpty() && path.toLowerCase().contains(searchText)) {
            int start2 = path.toLowerCase().indexOf(searchText);
            path = TextUtils.htmlEncode(path.substring(0, start2)) + "<font color='#ff4433'>" + TextUtils.htmlEncode(path.substring(start2, searchText.length() + start2)) + "</font>" + TextUtils.htmlEncode(path.substring(searchText.length() + start2));
        } else {
            path = TextUtils.htmlEncode(path);
        }
        view.pathView.setText(Html.fromHtml(path));
        // The query string is shown in the view named ipView.
        String ip = item.request.query;
        if (!searchText.isEmpty() && ip.toLowerCase().contains(searchText)) {
            int start3 = ip.toLowerCase().indexOf(searchText);
            ip = TextUtils.htmlEncode(ip.substring(0, start3)) + "<font color='#ff4433'>" + TextUtils.htmlEncode(ip.substring(start3, searchText.length() + start3)) + "</font>" + TextUtils.htmlEncode(ip.substring(searchText.length() + start3));
        } else {
            ip = TextUtils.htmlEncode(ip);
        }
        view.ipView.setText(Html.fromHtml(ip));
        HttpResponse response = item.response;
        if (response == null) {
            response = new HttpResponse(404, "Not found");
        }
        String answer = response.statusCode + " " + response.statusMessage;
        if (!searchText.isEmpty() && answer.toLowerCase().contains(searchText)) {
            int start4 = answer.toLowerCase().indexOf(searchText);
            // The status match is underlined rather than colored, because the whole status line is
            // tinted below.
            answer = TextUtils.htmlEncode(answer.substring(0, start4)) + "<u>" + TextUtils.htmlEncode(answer.substring(start4, searchText.length() + start4)) + "</u>" + TextUtils.htmlEncode(answer.substring(searchText.length() + start4));
        } else {
            answer = TextUtils.htmlEncode(answer);
        }
        view.answerView.setText(Html.fromHtml(answer));
        // Statuses 2xx are green, 3xx yellow and 400 or above red. Codes below 200 stay white.
        int color = Color.parseColor("#ffffff");
        if (response.statusCode >= 200 && response.statusCode < 300) {
            color = Color.parseColor("#00ff00");
        } else if (response.statusCode >= 300 && response.statusCode < 400) {
            color = Color.parseColor("#ffff00");
        } else if (response.statusCode >= 400) {
            color = Color.parseColor("#ff0000");
        }
        view.answerView.setTextColor(color);
        // lastAccess is read as epoch milliseconds and shown as a local time of day.
        view.timeView.setText(new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(item.request.lastAccess)));
        return view;
    }
}
