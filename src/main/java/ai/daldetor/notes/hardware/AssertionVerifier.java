package ai.daldetor.notes.hardware;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;

/** Pure assertion checks without Android dependencies. */
public final class AssertionVerifier {
    private AssertionVerifier() {}

    /**
     * Returns normally only when every check passes; any mismatch throws. The key must answer with
     * the credential id that was matched and a 32-byte hmac-secret output. Authenticator data needs
     * at least 37 bytes: a 32-byte relying party hash, a flags byte at offset 32 (both 0x01 and
     * 0x04 must be set), and a 4-byte counter.
     */
    public static void verify(PublicKey public_key, byte[] credential_id, byte[] returned_credential_id,
            String relying_party, byte[] client_data, byte[] returned_client_data,
            byte[] authenticator_data, byte[] signature, byte[] secret)
            throws GeneralSecurityException {
        if (!MessageDigest.isEqual(credential_id, returned_credential_id)
                || !MessageDigest.isEqual(client_data, returned_client_data)
                || authenticator_data.length < 37
                || (authenticator_data[32] & 0x05) != 0x05
                || secret == null || secret.length != 32) {
            throw new GeneralSecurityException("Incomplete or mismatched key assertion");
        }
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        byte[] expected_relying_party = sha256.digest(relying_party.getBytes(StandardCharsets.UTF_8));
        byte[] received_relying_party = Arrays.copyOf(authenticator_data, 32);
        if (!MessageDigest.isEqual(expected_relying_party, received_relying_party)) {
            throw new GeneralSecurityException("Wrong relying party");
        }
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(public_key);
        // The signature covers authenticator data followed by SHA-256 of the client data, as
        // WebAuthn defines.
        verifier.update(authenticator_data);
        verifier.update(sha256.digest(returned_client_data));
        if (!verifier.verify(signature)) {
            throw new GeneralSecurityException("Invalid key signature");
        }
    }
}
