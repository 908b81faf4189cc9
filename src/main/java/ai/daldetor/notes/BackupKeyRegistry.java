package ai.daldetor.notes;

import java.security.GeneralSecurityException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The rules of the stored key list, {"revision": n, "keys": [...]}. Every method returns a new
 * state and leaves its argument alone; each change raises the revision by one, and every key list
 * passes KeyBackupEnvelope.records, which limits it to four distinct, well-formed keys.
 */
final class BackupKeyRegistry {
    private BackupKeyRegistry() {}

    /** Nothing saved yet is revision 0 with no keys. */
    static JSONObject valid(JSONObject state) throws Exception {
        if (state == null) {
            return new JSONObject().put("revision", 0).put("keys", new JSONArray());
        }
        int revision = state.getInt("revision");
        if (revision < 0) {
            throw new GeneralSecurityException("Invalid revision");
        }
        return new JSONObject()
                .put("revision", revision)
                .put("keys", KeyBackupEnvelope.records(state.getJSONArray("keys")));
    }

    static JSONObject add(JSONObject state, JSONObject registration) throws Exception {
        JSONObject current = valid(state);
        return next(current, current.getJSONArray("keys").put(registration));
    }

    static JSONObject rename(JSONObject state, String id, String label) throws Exception {
        JSONObject current = valid(state);
        JSONArray keys = current.getJSONArray("keys");
        keys.getJSONObject(index(keys, id)).put("label", label);
        return next(current, keys);
    }

    static JSONObject remove(JSONObject state, String id) throws Exception {
        JSONObject current = valid(state);
        JSONArray keys = current.getJSONArray("keys");
        keys.remove(index(keys, id));
        return next(current, keys);
    }

    /**
     * Adds the recipients that the list lacks. A held id must carry the same credential, salt and
     * public key; its label stays as it is. With nothing to add the state comes back unchanged.
     */
    static JSONObject merge(JSONObject state, JSONArray recipients) throws Exception {
        JSONObject current = valid(state);
        JSONArray keys = current.getJSONArray("keys");
        boolean added = false;
        JSONArray incoming = KeyBackupEnvelope.records(recipients);
        for (int i = 0; i < incoming.length(); i++) {
            JSONObject recipient = incoming.getJSONObject(i);
            int position = position(keys, recipient.getString("id"));
            if (position < 0) {
                keys.put(recipient);
                added = true;
            } else {
                JSONObject held = keys.getJSONObject(position);
                for (String field : new String[] {"credential", "salt", "public"}) {
                    if (!held.getString(field).equals(recipient.getString(field))) {
                        throw new GeneralSecurityException("Conflicting key registration");
                    }
                }
            }
        }
        return added ? next(current, keys) : current;
    }

    /** The key's position in the list, or -1. */
    private static int position(JSONArray keys, String id) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            if (keys.getJSONObject(i).getString("id").equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private static int index(JSONArray keys, String id) throws Exception {
        int position = position(keys, id);
        if (position < 0) {
            throw new GeneralSecurityException("Unknown key");
        }
        return position;
    }

    private static JSONObject next(JSONObject current, JSONArray keys) throws Exception {
        return new JSONObject()
                .put("revision", current.getInt("revision") + 1)
                .put("keys", KeyBackupEnvelope.records(keys));
    }
}
