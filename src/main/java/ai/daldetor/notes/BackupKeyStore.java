package ai.daldetor.notes;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import org.json.JSONObject;

/** The backup key registrations, kept as one JSON value in the app's private storage. */
final class BackupKeyStore {
    private final SharedPreferences preferences;

    BackupKeyStore(MainActivity host) {
        preferences = host.getSharedPreferences("backup-keys", Context.MODE_PRIVATE);
    }

    /** Null while nothing is saved. */
    JSONObject load() throws Exception {
        String saved = preferences.getString("state", null);
        return saved == null ? null : new JSONObject(saved);
    }

    void save(JSONObject state) throws Exception {
        if (!preferences.edit().putString("state", state.toString()).commit()) {
            throw new IOException("Backup keys not saved");
        }
    }
}
