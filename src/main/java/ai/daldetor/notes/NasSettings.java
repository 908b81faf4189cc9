package ai.daldetor.notes;

import android.content.Context;

import org.json.JSONObject;

/**
 * The NAS form's six fields (host, share, folder, user, domain, password), kept as one JSON value
 * in the app's private storage.
 */
final class NasSettings {
    private final JsonPreference stored;

    NasSettings(Context context) { stored = new JsonPreference(context, "nas", "settings"); }

    /** Null while nothing is saved. */
    JSONObject load() throws Exception { return stored.load(); }

    void save(JSONObject settings) throws Exception { stored.save(settings); }
}
