package ai.daldetor.notes;

import org.json.JSONObject;

/** The backup key registrations, kept as one JSON value in the app's private storage. */
final class BackupKeyStore {
    private final JsonPreference stored;

    BackupKeyStore(MainActivity host) { stored = new JsonPreference(host, "backup-keys", "state"); }

    /** Null while nothing is saved. */
    JSONObject load() throws Exception { return stored.load(); }

    void save(JSONObject state) throws Exception { stored.save(state); }
}
