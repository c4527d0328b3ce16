/*
 * Shows the request log newest-first while the server service is running. onResume builds a
 * LogAdapter over the shared requestLogger history, registers this activity as
 * ServerService.logsActivity and applies the current filter text. onRequestLogged then pushes each
 * new entry onto the adapter's front, and onPause unregisters. If no service exists on resume, the
 * screen closes.
 */
package com.sylador.simpleserver.activity.logs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sylador.simpleserver.AndroidApp;
import com.sylador.simpleserver.plus.R;
import com.sylador.simpleserver.service.ServerService;

import core.AppState;

import app.logs.LogEntry;
import app.logs.LogListener;

import logs.LogAdapter;
import logs.LogSearchWatcher;

public class LogsActivity extends Activity implements LogListener {
    /**
     * Read once when the activity object is constructed, so AndroidApp.instance must already be
     * set by then.
     */
    public final AppState appState = AndroidApp.instance.appState;
    public LogAdapter adapter;
    public ListView logList;
    public TextView placeholder;
    public EditText filterField;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);
        logList = findViewById(R.id.lvList);
        placeholder = findViewById(R.id.tvPlaceholder);
        filterField = findViewById(R.id.etFilter);
        filterField.addTextChangedListener(new LogSearchWatcher(this));
    }

    @Override
    public final void onPause() {
        ServerService srv = ServerService.instance;
        // adapter is null only when onResume finished early, and in that case this activity was
        // never registered.
        if (srv != null && adapter != null) {
            srv.logsActivity = null;
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        ServerService srv = ServerService.instance;
        if (srv == null) {
            finish();
            return;
        }
        // The adapter must exist before registering as listener, since onRequestLogged uses it
        // without a null check. The fresh adapter takes the filter still shown in the field.
        adapter = new LogAdapter(appState.requestLogger.history);
        srv.logsActivity = this;
        logList.setAdapter(adapter);
        adapter.filter.filter(filterField.getText());
        // Locks the history list while checking it; when it is empty, the placeholder is shown in
        // place of both the list and the filter field.
        synchronized (appState.requestLogger.history) {
            boolean empty = appState.requestLogger.history.isEmpty();
            logList.setVisibility(empty ? View.GONE : View.VISIBLE);
            filterField.setVisibility(empty ? View.GONE : View.VISIBLE);
            placeholder.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public final void onRequestLogged(LogEntry entry) {
        // A first entry arriving while the placeholder is shown switches the screen over to the
        // list.
        logList.setVisibility(View.VISIBLE);
        filterField.setVisibility(View.VISIBLE);
        placeholder.setVisibility(View.GONE);
        // Both lists are prepended so the newest entry sits on top. filteredItems only gets the
        // entry when the filter is blank or matches, and the list is redrawn only in that case.
        adapter.allItems.addFirst(entry);
        if (adapter.filterText.isEmpty() || LogAdapter.matches(entry, adapter.filterText)) {
            adapter.filteredItems.addFirst(entry);
            adapter.notifyDataSetChanged();
        }
    }
}
