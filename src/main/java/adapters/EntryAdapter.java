/*
 * Backs one of two lists, chosen by the constructor: the file picker's current folder, or a
 * checklist of network interfaces. The field selected is shared by both modes, and its type
 * depends on the mode. In picker mode, setEntry replaces the items and the shown folder together.
 * In checklist mode, the check boxes edit the set held in selected directly.
 */
package adapters;

import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.sylador.simpleserver.activity.FilePickerActivity;
import com.sylador.simpleserver.plus.R;

import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.callbacks.FileComparator;
import app.callbacks.FileItemView;
import app.files.FileEntry;

/**
 * Two lists: the picker's folder, whose selected is the folder shown, and the interface
 * checklist, whose selected holds the checked interface indexes.
 */
public final class EntryAdapter extends BaseAdapter {
    public final FilePickerActivity activity;
    public final List<NetworkInterface> interfaces;
    /**
     * A FileEntry in picker mode and a HashSet of index strings in checklist mode. getView casts
     * it according to whether interfaces is null.
     */
    public Object selected;
    public FileEntry[] items = new FileEntry[0];

    public EntryAdapter(FilePickerActivity activity, FileEntry entry) {
        this.activity = activity;
        this.interfaces = null;
        setEntry(entry);
    }

    public EntryAdapter(List<NetworkInterface> interfaces, String[] allowed) {
        this.activity = null;
        this.interfaces = interfaces;
        // A null allowed array starts with nothing checked.
        this.selected = allowed == null ? new HashSet<String>() : new HashSet<>(Arrays.asList(allowed));
    }

    /** Shows this folder's entries, folders first. */
    public void setEntry(FileEntry entry) {
        selected = entry;
        FileEntry[] children = entry.listFiles();
        // A folder that can't be listed shows as empty rather than failing.
        items = children == null ? new FileEntry[0] : children;
        Arrays.sort(items, new FileComparator(1, 3));
    }

    @Override
    public int getCount() {
        // A non-null interfaces list means checklist mode. Every branch below tests that field.
        return interfaces != null ? interfaces.size() : items.length;
    }

    @Override
    public Object getItem(int position) {
        return interfaces != null ? interfaces.get(position) : items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (interfaces != null) {
            NetworkInterface networkInterface = interfaces.get(position);
            // The index is kept as a string, so it matches the strings stored from allowed.
            String index = Integer.toString(networkInterface.getIndex());
            HashSet<String> checked = (HashSet<String>) selected;
            CheckBox box = new CheckBox(parent.getContext());
            box.setText(networkInterface.getDisplayName());
            box.setChecked(checked.contains(index));
            // Checking or unchecking changes the shared set at once, so selected always reflects
            // the boxes.
            box.setOnCheckedChangeListener((button, isChecked) -> {
                if (isChecked) {
                    checked.add(index);
                } else {
                    checked.remove(index);
                }
            });
            return box;
        }
        FileEntry file = items[position];
        // Only folder rows reuse convertView. Checklist rows are built new each time.
        FileItemView view = convertView != null ? (FileItemView) convertView : new FileItemView(activity, parent.getContext());
        view.file = file;
        view.nameView.setText(file.getName());
        // A folder shows an empty size cell instead of a byte count.
        view.sizeView.setText(file.isDirectory() ? "" : Formatter.formatShortFileSize(parent.getContext(), file.getSize()));
        view.iconView.setImageResource(file.isDirectory() ? R.drawable.ic_folder_24 : R.drawable.ic_file_24);
        return view;
    }
}
