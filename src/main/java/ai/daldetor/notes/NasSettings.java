package ai.daldetor.notes;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import org.json.JSONObject;

/**
 * The NAS form's six fields (host, share, folder, user, domain, password), kept as one JSON value
 * in the app's private storage.
 */
final class NasSettings {
    private final SharedPreferences preferences;

    NasSettings(Context context) {
        preferences = context.getSharedPreferences("nas", Context.MODE_PRIVATE);
    }

    /** Null while nothing is saved. */
    JSONObject load() throws Exception {
        String saved = preferences.getString("settings", null);
        return saved == null ? null : new JSONObject(saved);
    }

    void save(JSONObject settings) throws Exception {
        if (!preferences.edit().putString("settings", settings.toString()).commit()) {
            throw new IOException("NAS settings not saved");
        }
    }
}
