/*
 * Wraps a Context to read and write string values in one private shared preferences file, which is
 * opened in the constructor.
 */
package app.net.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

public class PreferenceContext extends ContextWrapper {
    private SharedPreferences prefs;

    public PreferenceContext(Context base) {
        super(base);
        prefs = PreferenceContext.this.getSharedPreferences("comelit.preferences", Context.MODE_PRIVATE);
    }

    public String getPreference(String key, String def) {
        String out = "";
        // A missing key returns an empty string, not def.
        if (prefs.contains(key)) {
            out = prefs.getString(key, def);
        }
        return out;
    }

    public void setPreference(String key, String val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, val);
        // commit writes the change synchronously on the calling thread.
        editor.commit();
    }

}
