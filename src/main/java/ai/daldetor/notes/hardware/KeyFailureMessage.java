/*
 * Turns a failure from a security-key operation into a user-facing message by walking the
 * exception and its causes from the outermost inward. The first node that matches a rule decides
 * the text: a PIN rejection, one of several listed CTAP codes, the unenrolled-key error from
 * CredentialSaltSelector, or an IOException each return at once. A CTAP error that matches none of
 * those is remembered, and its hex code is appended to the generic fallback together with the
 * support code.
 */
package ai.daldetor.notes.hardware;

import com.yubico.yubikit.core.fido.CtapException;
import com.yubico.yubikit.fido.client.AuthInvalidClientError;

import java.io.IOException;
import java.util.Locale;

final class KeyFailureMessage {
    private KeyFailureMessage() {}

    static String describe(Throwable failure, String support_code) {
        String support = "";
        for (Throwable current = failure; current != null; current = current.getCause()) {
            if (current instanceof AuthInvalidClientError) {
                // A negative retry count is treated as unknown and leaves the attempts sentence
                // out.
                int retries = ((AuthInvalidClientError)current).retries;
                return "The YubiKey PIN was rejected. This attempt stopped; the app will not retry it automatically."
                        + (retries >= 0 ? " Attempts remaining on the key: " + retries + "." : "")
                        + " Check the PIN before trying again.";
            }
            if (current instanceof CtapException) {
                // Masking to 0-255 before formatting makes a negative byte such as -1 print as FF
                // instead of a sign-extended value.
                int code = ((CtapException)current).getCtapError() & 0xff;
                support = " / CTAP " + String.format(Locale.ROOT, "%02X", code);
                if (code == 0x31) return "The YubiKey PIN was rejected. This attempt stopped without an automatic retry. Check the PIN before trying again.";
                if (code == 0x32) return "The key's FIDO2 PIN is blocked. Stop trying PINs and use another enrolled key or an alternative unlock method.";
                if (code == 0x34) return "The key has temporarily blocked PIN authentication. Remove and reconnect it before trying a known correct PIN.";
                if (code == 0x19) return "This physical YubiKey is already registered. Use a different key for an independent backup.";
                if (code == 0x2E) return "This YubiKey is not enrolled for this Notes backup. Use an enrolled key or an alternative unlock method.";
            }
            if (current instanceof IllegalArgumentException
                    && "Key is not enrolled for this account".equals(current.getMessage())) {
                return "This YubiKey is not enrolled for this Notes backup. Use an enrolled key or an alternative unlock method.";
            }
            if (current instanceof IOException) {
                return "The connection to the YubiKey failed. Reconnect USB-C or hold the key steadily at the NFC reader, then try again. Existing notes and backups was kept. Support code: "
                        + support_code + ".";
            }
        }
        // Reached only when no cause matched; support holds the last unmatched CTAP code seen, or
        // stays empty.
        return "YubiKey authentication did not complete. Existing notes and backups was kept. Support code: "
                + support_code + support + ". Check the connection and retry explicitly; the app does not retry PINs automatically.";
    }
}
