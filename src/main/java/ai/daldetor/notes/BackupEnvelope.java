package ai.daldetor.notes;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The password-sealed .wwnotes file: the magic, a random PBKDF2 salt and a GCM nonce form the
 * header, followed by the AES-256-GCM ciphertext and tag. The header is the associated data, so a
 * changed byte anywhere, like a wrong password, makes decryption throw.
 */
public final class BackupEnvelope {
    static final byte[] MAGIC = "WWNOTES2\n".getBytes(StandardCharsets.US_ASCII);

    private static final int ITERATIONS = 600_000;
    private static final int SALT_LENGTH = 16;
    private static final int NONCE_LENGTH = 12;
    private static final int GCM_TAG_BITS = 128;
    private static final int HEADER = MAGIC.length + SALT_LENGTH + NONCE_LENGTH;

    private BackupEnvelope() {}

    public static boolean isEncrypted(byte[] data) {
        // Only the magic prefix is checked; decrypt does the rest.
        return data.length >= MAGIC.length && Arrays.equals(MAGIC, Arrays.copyOf(data, MAGIC.length));
    }

    static byte[] key(char[] password, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
    }

    public static byte[] encrypt(byte[] plaintext, char[] password) throws Exception {
        if (plaintext.length > KeyBackupEnvelope.MAX_FILE) {
            throw new GeneralSecurityException("Oversized backup");
        }
        byte[] salt = KeyBackupEnvelope.random(SALT_LENGTH);
        byte[] nonce = KeyBackupEnvelope.random(NONCE_LENGTH);
        byte[] header = ByteBuffer.allocate(HEADER).put(MAGIC).put(salt).put(nonce).array();
        byte[] key = key(password, salt);
        try {
            byte[] sealed = KeyBackupEnvelope.crypt(Cipher.ENCRYPT_MODE, key, nonce, header, plaintext);
            byte[] out = ByteBuffer.allocate(HEADER + sealed.length).put(header).put(sealed).array();
            // The 16-byte tag and the header can push a plaintext under the cap over it.
            if (out.length > KeyBackupEnvelope.MAX_FILE) {
                throw new GeneralSecurityException("Backup too large");
            }
            return out;
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    public static byte[] decrypt(byte[] data, char[] password) throws Exception {
        if (!isEncrypted(data) || data.length < HEADER + GCM_TAG_BITS / 8 || data.length > KeyBackupEnvelope.MAX_FILE) {
            throw new GeneralSecurityException("Invalid backup");
        }
        byte[] key = key(password, Arrays.copyOfRange(data, MAGIC.length, MAGIC.length + SALT_LENGTH));
        try {
            return KeyBackupEnvelope.crypt(Cipher.DECRYPT_MODE, key,
                    Arrays.copyOfRange(data, MAGIC.length + SALT_LENGTH, HEADER),
                    Arrays.copyOf(data, HEADER), Arrays.copyOfRange(data, HEADER, data.length));
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }
}
