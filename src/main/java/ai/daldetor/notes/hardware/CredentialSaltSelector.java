/*
 * Maps a credential id to its enrolled 32-byte salt, looking it up in a map keyed by the id's
 * unpadded URL-safe Base64 form.
 */
package ai.daldetor.notes.hardware;

import java.util.Base64;
import java.util.Map;

/** Pure credential-ID to salt lookup with URL-safe Base64 identifiers. */
public final class CredentialSaltSelector {
    private CredentialSaltSelector() {}

    /**
     * For example, the bytes 0xFB 0xFF encode as -_8.
     */
    public static String id(byte[] credential_id) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(credential_id);
    }

    public static byte[] select(Map<String, ?> salts_by_credential, byte[] credential_id) {
        Object encoded_salt = credential_id == null ? null :
                salts_by_credential.get(id(credential_id));
        // A null id or a missing or non-string entry throws with the exact message
        // KeyFailureMessage matches to explain an unenrolled key.
        if (!(encoded_salt instanceof String)) {
            throw new IllegalArgumentException("Key is not enrolled for this account");
        }
        byte[] salt = Base64.getUrlDecoder().decode((String) encoded_salt);
        if (salt.length != 32) throw new IllegalArgumentException("Invalid credential salt");
        return salt;
    }
}
