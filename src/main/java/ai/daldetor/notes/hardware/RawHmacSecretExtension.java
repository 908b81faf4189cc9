/*
 * Adds hmac-secret support to the yubikit FIDO client for both credential creation and assertion.
 * On creation it requests the extension only when hmacCreateSecret is TRUE and reports whether the
 * authenticator confirmed it. On assertion it runs PIN-protocol key agreement first, then encrypts
 * and authenticates a 32-byte salt for the credential the key uses, and decrypts the 32-byte
 * output from the response. Salts come either from a saltByCredential map, resolved through
 * CredentialSaltSelector, or from a single salt1 value.
 */
package ai.daldetor.notes.hardware;

import com.yubico.yubikit.core.internal.codec.Base64;
import com.yubico.yubikit.core.util.Pair;
import com.yubico.yubikit.fido.client.extensions.Extension;
import com.yubico.yubikit.fido.ctap.ClientPin;
import com.yubico.yubikit.fido.ctap.Ctap2Session;
import com.yubico.yubikit.fido.ctap.PinUvAuthProtocol;
import com.yubico.yubikit.fido.webauthn.AuthenticatorData;
import com.yubico.yubikit.fido.webauthn.PublicKeyCredentialCreationOptions;
import com.yubico.yubikit.fido.webauthn.PublicKeyCredentialRequestOptions;
import com.yubico.yubikit.fido.webauthn.SerializationType;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** hmac-secret extension taking raw 32-byte salts, optionally chosen per credential. */
public final class RawHmacSecretExtension extends Extension {
    public RawHmacSecretExtension() { super("hmac-secret"); }

    @Override public RegistrationProcessor makeCredential(Ctap2Session ctap,
            PublicKeyCredentialCreationOptions options, PinUvAuthProtocol protocol) {
        // Returning null leaves the extension out when the key lacks it or the caller did not ask
        // for it.
        if (!isSupported(ctap) || options.getExtensions() == null
                || !Boolean.TRUE.equals(options.getExtensions().get("hmacCreateSecret"))) return null;
        return new RegistrationProcessor(input ->
                Collections.singletonMap(name, true), (attestation, unused) -> client -> {
                    // The output is true only when the authenticator's own extension outputs carry
                    // TRUE under hmac-secret.
                    Map<String, ?> outputs = attestation.getAuthenticatorData().getExtensions();
                    return Collections.singletonMap("hmacCreateSecret",
                            outputs != null && Boolean.TRUE.equals(outputs.get(name)));
                });
    }

    @Override public AuthenticationProcessor getAssertion(Ctap2Session ctap,
            PublicKeyCredentialRequestOptions options, PinUvAuthProtocol protocol) {
        if (!isSupported(ctap) || options.getExtensions() == null) return null;
        Map<String, ?> request = (Map<String, ?>)options.getExtensions().get("hmacGetSecret");
        if (request == null) return null;
        @SuppressWarnings("unchecked")
        Map<String, String> by_credential = (Map<String, String>)request.get("saltByCredential");
        // When a per-credential map is present, salt1 is never read; otherwise salt1 is decoded
        // from URL-safe Base64 and must be exactly 32 bytes.
        final byte[] default_salt = by_credential == null ? Base64.fromUrlSafeString(
                (String)request.get("salt1")) : null;
        if (default_salt != null && default_salt.length != 32) {
            throw new IllegalArgumentException("Expected raw 32-byte salt");
        }
        final Pair<?, byte[]> shared;
        try {
            // The shared secret is agreed once here, before any credential is known, and both
            // processors below use it; any failure becomes an IllegalStateException.
            shared = new ClientPin(ctap, protocol).getSharedSecret();
        } catch (Exception exception) {
            throw new IllegalStateException("Key agreement failed");
        }
        return new AuthenticationProcessor((credential, unused) -> {
            byte[] salt = default_salt;
            if (by_credential != null) {
                // The credential id reported by the key picks the salt, so a key that is not
                // enrolled fails here.
                salt = CredentialSaltSelector.select(by_credential,
                        credential == null ? null : credential.getId());
            }
            byte[] encrypted_salt = protocol.encrypt(shared.second, salt);
            Map<Integer, Object> hmac = new HashMap<>();
            // The integer keys carry the key agreement, the encrypted salt, its authentication tag
            // and the protocol version.
            hmac.put(1, shared.first);
            hmac.put(2, encrypted_salt);
            hmac.put(3, protocol.authenticate(shared.second, encrypted_salt));
            hmac.put(4, protocol.getVersion());
            return Collections.singletonMap(name, hmac);
        }, (response, unused) -> {
            AuthenticatorData data = AuthenticatorData.parseFrom(ByteBuffer.wrap(
                    response.getAuthenticatorData()));
            Map<String, ?> outputs = data.getExtensions();
            if (outputs == null || !(outputs.get(name) instanceof byte[])) {
                throw new IllegalStateException("Missing hmac-secret output");
            }
            byte[] output = protocol.decrypt(shared.second, (byte[])outputs.get(name));
            // The shared secret is zeroed as soon as the output is decrypted, before the length
            // check.
            Arrays.fill(shared.second, (byte)0);
            if (output.length != 32) throw new IllegalStateException("Invalid hmac-secret output length");
            // Non-CBOR clients receive the output as URL-safe Base64 text, while CBOR clients get
            // the raw bytes.
            return client -> Collections.singletonMap("hmacGetSecret", Collections.singletonMap(
                    "output1", client != SerializationType.CBOR ?
                            Base64.toUrlSafeString(output) : output));
        });
    }
}
