/*
 * Builds the NFC reader configuration, skipping the NDEF check and using a 15000 timeout.
 */
package ai.daldetor.notes.hardware;

import com.yubico.yubikit.android.transport.nfc.NfcConfiguration;

final class NfcReaderSettings {
    private NfcReaderSettings() {}

    static NfcConfiguration create() {
        return new NfcConfiguration().skipNdefCheck(true).timeout(15_000);
    }
}
