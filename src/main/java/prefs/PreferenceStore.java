package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.vending.licensing.AESObfuscator;

/**
 * Shared preferences, stored as they are or, with an obfuscator, obfuscated under their key.
 */
public final class PreferenceStore {
    public final SharedPreferences prefs;
    public final AESObfuscator obfuscator;
    private SharedPreferences.Editor editor;

    /** The settings screen's preferences. */
    public PreferenceStore(Context context) {
        this(context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE), null);
    }

    public PreferenceStore(SharedPreferences prefs, AESObfuscator obfuscator) {
        this.prefs = prefs;
        this.obfuscator = obfuscator;
    }

    /** The stored value, or defValue when there is none or it can't be read back. */
    public String getString(String key, String defValue) {
        String value = prefs.getString(key, null);
        if (value == null || obfuscator == null) {
            return value == null ? defValue : value;
        }
        try {
            return obfuscator.unobfuscate(value, key);
        } catch (Exception e) {
            return defValue;
        }
    }

    public void putString(String key, String value) {
        if (editor == null) {
            editor = prefs.edit();
        }
        editor.putString(key, obfuscator == null ? value : obfuscator.obfuscate(value, key));
    }

    public void commit() {
        if (editor != null) {
            editor.commit();
            editor = null;
        }
    }
}
