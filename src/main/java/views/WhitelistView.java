/*
 * Builds the whitelist dialog's form from the current settings: two mode check boxes and an
 * address field, stacked vertically. getWhiteList and getWhiteListMode read the form back in the
 * shapes that the ServerSettings setters take. The view itself stores nothing.
 */
package views;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.sylador.simpleserver.plus.R;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import core.ServerSettings;
import core.WhitelistMode;

/**
 * The whitelist dialog's content: its two modes and the addresses, one per line.
 */
public final class WhitelistView extends LinearLayout {
    public final CheckBox predefinedBox;
    public final CheckBox askBox;
    public final EditText ipsField;

    public WhitelistView(Context context, ServerSettings settings) {
        super(context);
        setOrientation(VERTICAL);
        // 16 dp in pixels, for example 32 px at density 2.0; there is no bottom padding.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, 0);
        Set<WhitelistMode> modes = settings.getWhitelistModes();
        predefinedBox = new CheckBox(context);
        predefinedBox.setText(R.string.whitelist_predefined);
        predefinedBox.setChecked(modes.contains(WhitelistMode.PREDEFINED));
        askBox = new CheckBox(context);
        askBox.setText(R.string.whitelist_ask_at_runtime);
        askBox.setChecked(modes.contains(WhitelistMode.ASK_AT_RUNTIME));
        ipsField = new EditText(context);
        ipsField.setHint(R.string.whitelist_ips_hint);
        // HashSet order means the addresses can appear in a different order each time the dialog
        // opens.
        ipsField.setText(String.join("\n", settings.getWhiteListIps()));
        addView(predefinedBox);
        addView(askBox);
        addView(ipsField);
    }

    public HashSet<String> getWhiteList() {
        HashSet<String> ips = new HashSet<>();
        for (String line : ipsField.getText().toString().split("[\\s,]+")) {
            if (!line.isEmpty()) {
                ips.add(line);
            }
        }
        return ips;
    }

    public Set<WhitelistMode> getWhiteListMode() {
        Set<WhitelistMode> modes = EnumSet.noneOf(WhitelistMode.class);
        if (predefinedBox.isChecked()) {
            modes.add(WhitelistMode.PREDEFINED);
        }
        if (askBox.isChecked()) {
            modes.add(WhitelistMode.ASK_AT_RUNTIME);
        }
        return modes;
    }
}
