/*
 * Supplies a list view with rows that each stack a title above its description, both taken from
 * the two arrays at the same position. The row count follows titles alone.
 */
package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Rows of a title over its description, paired by position.
 */
public final class AccessOptionsAdapter extends BaseAdapter {
    public final Context context;
    public final String[] titles;
    public final String[] descriptions;

    public AccessOptionsAdapter(Context context, String[] titles, String[] descriptions) {
        this.context = context;
        this.titles = titles;
        this.descriptions = descriptions;
    }

    @Override
    public int getCount() {
        // descriptions needs at least as many entries as titles, or getView throws for the
        // positions it lacks.
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call builds a new row.
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        // Converts 12 density-independent pixels to pixels: at density 2.0 the padding is 24.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(context);
        title.setText(titles[position]);
        title.setTextSize(18);
        TextView description = new TextView(context);
        description.setText(descriptions[position]);
        row.addView(title);
        row.addView(description);
        return row;
    }
}
