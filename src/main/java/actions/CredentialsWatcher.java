package actions;

import android.text.Editable;
import android.text.TextWatcher;

import com.sylador.simpleserver.activity.main.MainActivity;

/**
 * Field 0 is the user name, 1 the password: each change is stored and applied to the running
 * server's basic auth at once.
 */
public final class CredentialsWatcher implements TextWatcher {
    public final MainActivity activity;
    public final int field;

    public CredentialsWatcher(MainActivity activity, int field) {
        this.activity = activity;
        this.field = field;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String value = s.toString();
        activity.settings.prefs.edit().putString(field == 0 ? "username" : "password", value).apply();
        if (field == 0) {
            activity.appState.authHandler.user = value;
        } else {
            activity.appState.authHandler.password = value;
        }
    }
}
