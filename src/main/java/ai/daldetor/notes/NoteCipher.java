package ai.daldetor.notes;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM under the phone key. The cipher picks a fresh 12-byte IV for every encryption, and the
 * row id is the associated data, so a body copied into another row does not decrypt. The stored
 * form is one Base64 string of the IV followed by the ciphertext and its tag.
 */
final class NoteCipher {
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private final PhoneSecrets secrets;

    NoteCipher(PhoneSecrets secrets) { this.secrets = secrets; }

    String encrypt(long id, String plaintext) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secrets.key());
        cipher.updateAAD(rowId(id));
        byte[] sealed = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        byte[] stored = ByteBuffer.allocate(IV_LENGTH + sealed.length).put(cipher.getIV()).put(sealed).array();
        return Base64.encodeToString(stored, Base64.NO_WRAP);
    }

    String decrypt(long id, String stored) throws Exception {
        byte[] data = Base64.decode(stored, Base64.NO_WRAP);
        if (data.length < IV_LENGTH + TAG_BITS / 8) {
            throw new IllegalArgumentException("Not an encrypted note");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secrets.key(),
                new GCMParameterSpec(TAG_BITS, Arrays.copyOf(data, IV_LENGTH)));
        cipher.updateAAD(rowId(id));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static byte[] rowId(long id) {
        return ByteBuffer.allocate(8).putLong(id).array();
    }
}
