package ai.daldetor.notes;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import org.json.JSONObject;

/** One JSON value kept in the app's private storage, for NasSettings and BackupKeyStore. */
final class JsonPreference {
    private final SharedPreferences preferences;
    private final String key;

    JsonPreference(Context context, String file, String key) {
        preferences = context.getSharedPreferences(file, Context.MODE_PRIVATE);
        this.key = key;
    }

    /** Null while nothing is saved. */
    JSONObject load() throws Exception {
        String saved = preferences.getString(key, null);
        return saved == null ? null : new JSONObject(saved);
    }

    void save(JSONObject value) throws Exception {
        if (!preferences.edit().putString(key, value.toString()).commit()) {
            throw new IOException("Not saved: " + key);
        }
    }
}
