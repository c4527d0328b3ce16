/*
 * One log row. It inflates the row layout into itself and keeps its method, path, query, status
 * and time text views, which LogAdapter fills on each bind.
 */
package logs;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sylador.simpleserver.plus.R;

public final class LogItemView extends FrameLayout {
    public final TextView answerView;
    public final TextView ipView;
    public final TextView methodView;
    public final TextView pathView;
    public final TextView timeView;

    public LogItemView(Context context) {
        super(context);
        // With a non-null root and no attach flag, inflate attaches the layout to this frame.
        LayoutInflater.from(context).inflate(R.layout.view_log, this);
        this.methodView = (TextView) findViewById(R.id.tvRequestMethod);
        this.pathView = (TextView) findViewById(R.id.tvRequestPath);
        this.ipView = (TextView) findViewById(R.id.tvIPInfo);
        this.answerView = (TextView) findViewById(R.id.tvAnswer);
        this.timeView = (TextView) findViewById(R.id.tvTime);
    }
}
