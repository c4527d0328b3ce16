/*
 * Runs the log filter on each change to the search box. It passes the whole current text, not only
 * the changed span.
 */
package logs;

import android.text.Editable;
import android.text.TextWatcher;

import com.sylador.simpleserver.activity.logs.LogsActivity;

public final class LogSearchWatcher implements TextWatcher {
    public final LogsActivity activity;

    public LogSearchWatcher(LogsActivity activity) {
        this.activity = activity;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable s) {
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        LogAdapter adapter = this.activity.adapter;
        // Edits made before the activity creates its adapter are ignored.
        if (adapter != null) {
            adapter.filter.filter(s);
        }
    }
}
