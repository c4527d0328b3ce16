/*
 * Filter behind the log search box. performFiltering builds the matching list on the framework's
 * worker thread. publishResults then copies it into the adapter's filteredItems, records the
 * search text for highlighting and refreshes the list.
 */
package logs;

import android.widget.Filter;

import app.logs.LogEntry;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class LogFilter extends Filter {
    public final LogAdapter adapter;

    public LogFilter(LogAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    @Override // android.widget.Filter
    public final Filter.FilterResults performFiltering(CharSequence constraint) {
        List items;
        Filter.FilterResults results = new Filter.FilterResults();
        if (constraint == null || constraint.length() == 0) {
            // An empty search returns allItems itself. publishResults copies from it, so the two
            // lists stay separate objects.
            items = this.adapter.allItems;
        } else {
            items = new LinkedList();
            // The lock on allItems is held while scanning, so a writer that locks the same list
            // cannot change it mid-iteration.
            synchronized (this.adapter.allItems) {
                Iterator<LogEntry> it = this.adapter.allItems.iterator();
                while (it.hasNext()) {
                    LogEntry entry = it.next();
                    if (LogAdapter.matches(entry, constraint.toString())) {
                        items.add(entry);
                    }
                }
            }
        }
        results.values = items;
        results.count = items.size();
        return results;
    }

    @Override // android.widget.Filter
    public final void publishResults(CharSequence constraint, Filter.FilterResults results) {
        this.adapter.filteredItems.clear();
        this.adapter.filteredItems.addAll((LinkedList) results.values);
        // filterText is set before notifyDataSetChanged so that redrawn rows pick up the new
        // highlight.
        this.adapter.filterText = constraint.toString();
        this.adapter.notifyDataSetChanged();
    }
}
