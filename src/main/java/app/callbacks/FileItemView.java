/*
 * One row in the file list. It inflates its layout into itself and holds its name, size and icon
 * views, the picker activity and the entry it shows, so that code holding the row can fill or read
 * them.
 */
package app.callbacks;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylador.simpleserver.activity.FilePickerActivity;
import com.sylador.simpleserver.plus.R;

import app.files.FileEntry;

public final class FileItemView extends FrameLayout {
    public final TextView nameView;
    public final TextView sizeView;
    public final ImageView iconView;
    public FileEntry file;
    public final FilePickerActivity activity;

    public FileItemView(FilePickerActivity activity, Context context) {
        super(context);
        this.activity = activity;
        // Passing true attaches the inflated layout to this frame, which the findViewById calls
        // below rely on.
        LayoutInflater.from(context).inflate(R.layout.view_file, this, true);
        nameView = findViewById(R.id.tvName);
        sizeView = findViewById(R.id.tvSize);
        iconView = findViewById(R.id.ivIcon);
    }
}
