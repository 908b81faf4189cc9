/*
 * Unit tests, outside the activity, for the small state holders and helpers behind the YubiKey
 * flow. They cover the readiness gate, the PIN buffer, single-session ownership, the NFC reader
 * lease, per-credential salt lookup, failure messages and YubiKey keyboard detection. Each test
 * drives one class through a set sequence of calls and checks return values, thrown exceptions or
 * recorded side effects. The order of the calls is the behaviour being pinned.
 */
package ai.daldetor.notes.hardware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.yubico.yubikit.core.fido.CtapException;
import com.yubico.yubikit.fido.client.AuthInvalidClientError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class HardwareRulesTest {
    @Test public void readinessStartsOnceAfterPinAndDevice() {
        KeyReadiness readiness = new KeyReadiness();
        // A device alone does not start work. deviceLost clears it, then a PIN with no device
        // gives false. The next detection gives true exactly once, and a repeat gives false.
        // cancel() blocks any start.
        assertFalse(readiness.deviceDetected());
        readiness.deviceLost();
        assertFalse(readiness.pinSubmitted());
        assertTrue(readiness.deviceDetected());
        assertFalse(readiness.deviceDetected());
        KeyReadiness cancelled = new KeyReadiness();
        cancelled.pinSubmitted();
        cancelled.cancel();
        assertFalse(cancelled.deviceDetected());
    }

    @Test public void pinBufferWipesAndCloses() {
        PinBuffer buffer = new PinBuffer();
        char[] typed = "1234".toCharArray();
        buffer.set(typed);
        // set() zeroes the caller's array right away; each copyForOperation() returns a new array
        // holding the PIN.
        assertArrayEquals(new char[4], typed);
        char[] copy = buffer.copyForOperation();
        assertArrayEquals("1234".toCharArray(), copy);
        assertNotSame(copy, buffer.copyForOperation());
        char[] second = "5678".toCharArray();
        // A second set() throws yet still zeroes the rejected array.
        assertThrows(IllegalStateException.class, () -> buffer.set(second));
        assertArrayEquals(new char[4], second);
        buffer.clear();
        // After clear() no copy can be taken.
        assertThrows(IllegalStateException.class, buffer::copyForOperation);
    }

    @Test public void sessionOwnerHoldsOneAndClosesLateComers() throws Exception {
        List<String> closed = new ArrayList<>();
        SessionOwner<AutoCloseable> owner = new SessionOwner<>();
        // Attaching while a session is held throws and closes the rejected one at once, which is
        // why "second" is recorded first. close() closes "first" only once despite two calls. A
        // later attach returns false and closes the late session immediately.
        assertTrue(owner.attach(() -> closed.add("first")));
        assertThrows(IllegalStateException.class, () -> owner.attach(() -> closed.add("second")));
        owner.close();
        owner.close();
        assertFalse(owner.attach(() -> closed.add("late")));
        assertEquals(List.of("second", "first", "late"), closed);
    }

    @Test public void nfcLeaseStopsThePreviousReaderOnce() {
        List<String> stopped = new ArrayList<>();
        ForegroundNfcLease<String> lease = new ForegroundNfcLease<>(stopped::add);
        lease.retain("a");
        lease.retain("a");
        lease.retain("b");
        lease.release();
        lease.release();
        // Retaining the same reader twice stops nothing, and switching to "b" stops "a". The first
        // release stops "b"; the second release does nothing.
        assertEquals(List.of("a", "b"), stopped);
    }

    @Test public void saltsAreChosenByCredential() {
        byte[] id = new byte[32];
        // 32 bytes in unpadded base64url give 43 characters, since 32 × 4 / 3 rounds up to 43.
        assertEquals(43, CredentialSaltSelector.id(id).length());
        String salt = Base64.getUrlEncoder().withoutPadding().encodeToString(new byte[32]);
        // Salts are looked up by the encoded credential id and returned decoded, here 32 zero
        // bytes.
        assertArrayEquals(new byte[32], CredentialSaltSelector.select(Map.of(CredentialSaltSelector.id(id), salt), id));
        assertEquals("Key is not enrolled for this account",
                assertThrows(IllegalArgumentException.class, () -> CredentialSaltSelector.select(Map.of(), id)).getMessage());
        // A short stored value such as "AAAA" is rejected even when the id matches.
        assertThrows(IllegalArgumentException.class, () -> CredentialSaltSelector.select(Map.of(CredentialSaltSelector.id(id), "AAAA"), id));
    }

    @Test public void failureMessagesFollowTheFirstKnownCause() {
        // The retry count carried by AuthInvalidClientError appears in the message.
        assertTrue(KeyFailureMessage.describe(new AuthInvalidClientError(new CtapException((byte) 0x31), AuthInvalidClientError.AuthType.PIN, 3), "USB-UNLOCK")
                .contains("Attempts remaining on the key: 3."));
        assertTrue(KeyFailureMessage.describe(new CtapException((byte) 0x19), "x").startsWith("This physical YubiKey is already registered."));
        // A cause wrapped one level down still selects its specific message.
        assertTrue(KeyFailureMessage.describe(new Exception(new IllegalArgumentException("Key is not enrolled for this account")), "x").startsWith("This YubiKey is not enrolled"));
        String generic = KeyFailureMessage.describe(new Exception(new CtapException((byte) 0x0a)), "USB-CREATE");
        // An unrecognised CTAP code falls back to a generic message whose support code joins the
        // operation label and the code in two uppercase hex digits.
        assertTrue(generic, generic.contains("Support code: USB-CREATE / CTAP 0A."));
        String io = KeyFailureMessage.describe(new CtapException((byte) 0x0a).initCause(new IOException()), "NFC-CONNECT");
        // An IOException cause outweighs the CTAP code of the exception wrapping it, and the
        // support code then shows only the label.
        assertTrue(io, io.startsWith("The connection to the YubiKey failed.") && io.endsWith("Support code: NFC-CONNECT."));
    }

    @Test public void keyboardGuardKnowsYubiKeys() {
        // Either the vendor id alone or, with id 0, the device name is enough. A different nonzero
        // vendor id is rejected even with a matching name.
        assertTrue(YubiKeyKeyboardGuard.isYubiKey(0x1050, null));
        assertTrue(YubiKeyKeyboardGuard.isYubiKey(0, "Yubico YubiKey"));
        assertFalse(YubiKeyKeyboardGuard.isYubiKey(0x046D, "Yubico YubiKey"));
        assertFalse(YubiKeyKeyboardGuard.isYubiKey(0, "Keyboard"));
    }
}
