/*
 * Creates and opens encrypted backup files that up to four registered key holders can each decrypt
 * with a 32-byte challenge response. Each response is turned into an X25519 key pair through HKDF,
 * and the public half is stored in a registration record. `encrypt` picks a random data key and
 * wraps it for every record through an ephemeral X25519 agreement, HKDF and AES-GCM. It then seals
 * the plaintext under that data key, authenticating the magic bytes, the length and the JSON
 * header. `decrypt` reverses the path for one record id, so both sides must build the same context
 * bytes, key derivations and file layout.
 */
package ai.daldetor.notes;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.math.ec.rfc7748.X25519;
import org.json.JSONArray;
import org.json.JSONObject;

public final class KeyBackupEnvelope {
    static final String FORMAT = "daldetor-notes-yubikey-v1";
    static final byte[] MAGIC = "WWNOTES3\n".getBytes(StandardCharsets.US_ASCII);

    private static final int GCM_TAG_BITS = 128;
    private static final int MAX_KEYS = 4;
    private static final int MAX_METADATA = 4096;
    /**
     * Header JSON is capped at 32768 bytes and the whole file, in either direction, at 20971520
     * bytes.
     */
    static final int MAX_HEADER = 32 * 1024;
    static final int MAX_FILE = 20 * 1024 * 1024;
    private static final String INFO = "X25519 recovery key";
    private static final String PRIVATE_SALT = "daldetor-notes-backup-private-v1";
    private static final String WRAP_PREFIX = "WWNOTES3-WRAP\n";
    /**
     * A wrapped data key is 32 key bytes plus a 16-byte GCM tag, so 48 bytes.
     */
    private static final int WRAPPED_LENGTH = 32 + GCM_TAG_BITS / 8;

    /**
     * A new SecureRandom is made on each call, and it serves backup ids, data keys, ephemeral
     * private keys and nonces.
     */
    static byte[] random(int length) {
        byte[] value = new byte[length];
        new SecureRandom().nextBytes(value);
        return value;
    }

    static String b64(byte[] value) {
        return Base64.getEncoder().encodeToString(value);
    }

    /**
     * Decodes standard Base64 after capping the text at 4096 chars. An expected length of 0
     * accepts any decoded size, and malformed Base64 makes the JDK decoder throw
     * IllegalArgumentException.
     */
    static byte[] bytes(String text, int expected) throws Exception {
        if (text.length() > MAX_METADATA) {
            throw new GeneralSecurityException("Field too large");
        }
        byte[] value = Base64.getDecoder().decode(text);
        if (expected > 0 && value.length != expected) {
            throw new GeneralSecurityException("Invalid field length");
        }
        return value;
    }

    // Single-block HKDF-SHA256: extract with the salt, then one expand step.
    static byte[] hkdf(byte[] ikm, byte[] salt, byte[] info) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        byte[] prk = mac.doFinal(ikm);
        try {
            mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            mac.update(info);
            mac.update((byte) 1);
            return mac.doFinal();
        } finally {
            Arrays.fill(prk, (byte) 0);
        }
    }

    /**
     * The same 32-byte response always yields the same private scalar, because the salt and info
     * are fixed, so a key holder can rebuild the key for any backup.
     */
    static byte[] privateKey(byte[] challenge) throws Exception {
        if (challenge.length != 32) {
            throw new GeneralSecurityException("Invalid key response");
        }
        return hkdf(challenge, PRIVATE_SALT.getBytes(StandardCharsets.UTF_8), INFO.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The private scalar is wiped before returning, even if the multiplication throws, so only the
     * public key leaves this method.
     */
    public static byte[] publicKey(byte[] challenge) throws Exception {
        byte[] privateKey = privateKey(challenge);
        byte[] publicKey = new byte[32];
        try {
            X25519.scalarMultBase(privateKey, 0, publicKey, 0);
        } finally {
            Arrays.fill(privateKey, (byte) 0);
        }
        return publicKey;
    }

    /**
     * The credential must decode to 20 to 2048 bytes. Its id is the 64-char lowercase hex SHA-256
     * of those raw bytes, formatted with Locale.ROOT so the output does not depend on the default
     * locale.
     */
    static String id(String credential) throws Exception {
        byte[] raw = bytes(credential, 0);
        if (raw.length < 20 || raw.length > 2048) {
            throw new GeneralSecurityException("Invalid credential");
        }
        StringBuilder builder = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(raw)) {
            builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return builder.toString();
    }

    /**
     * Builds a record from a fresh response and then passes it through `record`, so a new
     * registration meets the same checks as a stored one.
     */
    public static JSONObject registration(String label, String credential, String salt, byte[] challenge) throws Exception {
        return record(new JSONObject()
                .put("id", id(credential))
                .put("label", label)
                .put("credential", credential)
                .put("salt", salt)
                .put("public", b64(publicKey(challenge))));
    }

    /**
     * Returns a canonical copy with exactly five fields and a trimmed label. Extra fields such as
     * ephemeral, iv or wrapped are dropped, so a label of "  Desk  " comes back as "Desk". The
     * stored id must equal the recomputed id, and the label must be 1 to 40 chars after trimming.
     */
    public static JSONObject record(JSONObject value) throws Exception {
        String credential = value.getString("credential");
        String id = id(credential);
        String label = value.getString("label").trim();
        if (!id.equals(value.getString("id")) || label.isEmpty() || label.length() > 40) {
            throw new GeneralSecurityException("Invalid registration");
        }
        byte[] publicKey = bytes(value.getString("public"), 32);
        // The salt is only checked to decode to 32 bytes, and the original string is kept.
        bytes(value.getString("salt"), 32);
        // Reject an all-zero public key.
        int nonzero = 0;
        for (byte item : publicKey) {
            nonzero |= item;
        }
        if (nonzero == 0) {
            throw new GeneralSecurityException("Invalid public key");
        }
        return new JSONObject()
                .put("id", id)
                .put("label", label)
                .put("credential", credential)
                .put("salt", value.getString("salt"))
                .put("public", value.getString("public"));
    }

    /**
     * An empty array passes here; callers reject it themselves. Ids must be unique, and because
     * each id is a hash of the credential, the same credential cannot appear twice.
     */
    public static JSONArray records(JSONArray values) throws Exception {
        if (values.length() > MAX_KEYS) {
            throw new GeneralSecurityException("Maximum four keys");
        }
        JSONArray out = new JSONArray();
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < values.length(); i++) {
            JSONObject record = record(values.getJSONObject(i));
            if (!ids.add(record.getString("id"))) {
                throw new GeneralSecurityException("Duplicate key");
            }
            out.put(record);
        }
        return out;
    }

    /**
     * Rebuilds the public key from the response and compares it with MessageDigest.isEqual, so a
     * wrong key fails here with a clear message instead of at GCM tag checking.
     */
    public static void verifyResponse(JSONObject record, byte[] challenge) throws Exception {
        if (!MessageDigest.isEqual(publicKey(challenge), bytes(record.getString("public"), 32))) {
            throw new GeneralSecurityException("Key response mismatch");
        }
    }

    /**
     * Only the magic prefix is checked; `header` does the full validation.
     */
    public static boolean isEncrypted(byte[] data) {
        return data.length >= MAGIC.length && Arrays.equals(MAGIC, Arrays.copyOf(data, MAGIC.length));
    }

    /**
     * These newline-joined bytes serve both as HKDF info and as GCM AAD for one wrapped key. They
     * bind the backup id, every record field and the ephemeral key, so changing any of them in the
     * header makes unwrapping fail. Encrypt and decrypt must build them in the same order.
     */
    static byte[] context(String backupId, JSONObject record, String ephemeral) throws Exception {
        return (WRAP_PREFIX
                + backupId + "\n"
                + record.getString("id") + "\n"
                + record.getString("credential") + "\n"
                + record.getString("salt") + "\n"
                + record.getString("public") + "\n"
                + ephemeral).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * On encryption the output is data plus a 16-byte tag. On decryption a bad tag or altered AAD
     * makes doFinal throw.
     */
    static byte[] crypt(int mode, byte[] key, byte[] nonce, byte[] aad, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(GCM_TAG_BITS, nonce));
        cipher.updateAAD(aad);
        return cipher.doFinal(data);
    }

    /**
     * Recipients are validated before the size check, so malformed records fail first. The file
     * layout is magic, a 4-byte big-endian header length, the header, a 12-byte nonce, then
     * ciphertext with its tag.
     */
    public static byte[] encrypt(byte[] plaintext, JSONArray recipients) throws Exception {
        JSONArray keys = records(recipients);
        if (keys.length() == 0 || plaintext.length > MAX_FILE) {
            throw new GeneralSecurityException("Missing keys or oversized backup");
        }
        byte[] backupId = random(32);
        byte[] dek = random(32);
        JSONArray wrapped = new JSONArray();
        try {
            for (int i = 0; i < keys.length(); i++) {
                JSONObject record = keys.getJSONObject(i);
                // Each recipient gets its own ephemeral key pair and IV, so no two wrapped copies
                // share a derived key.
                byte[] ephemeralPrivate = random(32);
                byte[] ephemeralPublic = new byte[32];
                byte[] shared = new byte[32];
                byte[] wrapKey = null;
                try {
                    X25519.scalarMultBase(ephemeralPrivate, 0, ephemeralPublic, 0);
                    byte[] peer = bytes(record.getString("public"), 32);
                    // A false return means the agreement produced no usable secret, and the backup
                    // is aborted.
                    if (!X25519.calculateAgreement(ephemeralPrivate, 0, peer, 0, shared, 0)) {
                        throw new GeneralSecurityException("Invalid recipient key");
                    }
                    String ephemeral = b64(ephemeralPublic);
                    byte[] aad = context(b64(backupId), record, ephemeral);
                    // The random backup id is the HKDF salt, so the same pair of keys gives
                    // different wrap keys in different backups.
                    wrapKey = hkdf(shared, backupId, aad);
                    byte[] iv = random(12);
                    // The record is copied through its JSON text before the wrap fields are added,
                    // which leaves the validated `keys` entry unchanged.
                    wrapped.put(new JSONObject(record.toString())
                            .put("ephemeral", ephemeral)
                            .put("iv", b64(iv))
                            .put("wrapped", b64(crypt(Cipher.ENCRYPT_MODE, wrapKey, iv, aad, dek))));
                } finally {
                    Arrays.fill(ephemeralPrivate, (byte) 0);
                    Arrays.fill(shared, (byte) 0);
                    if (wrapKey != null) {
                        Arrays.fill(wrapKey, (byte) 0);
                    }
                }
            }
            JSONObject header = new JSONObject()
                    .put("format", FORMAT)
                    .put("backupId", b64(backupId))
                    .put("keys", wrapped);
            byte[] headerBytes = header.toString().getBytes(StandardCharsets.UTF_8);
            if (headerBytes.length > MAX_HEADER) {
                throw new GeneralSecurityException("Header too large");
            }
            // Everything before the nonce is the body AAD. With a 300-byte header that is 9 + 4 +
            // 300 = 313 bytes.
            byte[] aad = ByteBuffer.allocate(MAGIC.length + 4 + headerBytes.length)
                    .put(MAGIC)
                    .putInt(headerBytes.length)
                    .put(headerBytes)
                    .array();
            byte[] nonce = random(12);
            byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, dek, nonce, aad, plaintext);
            byte[] out = ByteBuffer.allocate(aad.length + nonce.length + encrypted.length)
                    .put(aad)
                    .put(nonce)
                    .put(encrypted)
                    .array();
            // Plaintext under the limit can still overflow it once the header, nonce and tag are
            // added.
            if (out.length > MAX_FILE) {
                throw new GeneralSecurityException("Backup too large");
            }
            return out;
        } finally {
            Arrays.fill(dek, (byte) 0);
        }
    }

    static JSONObject header(byte[] data) throws Exception {
        // The smallest acceptable file is 9 magic + 4 length + 12 nonce + 16 tag = 41 bytes.
        if (!isEncrypted(data) || data.length < MAGIC.length + 4 + 12 + 16 || data.length > MAX_FILE) {
            throw new GeneralSecurityException("Invalid backup");
        }
        int length = ByteBuffer.wrap(data, MAGIC.length, 4).getInt();
        // A minimum of 2 allows "{}". The upper bound leaves room for the nonce and tag after the
        // header, so the later slicing in `decrypt` stays in range.
        if (length < 2 || length > MAX_HEADER || length > data.length - MAGIC.length - 4 - 12 - 16) {
            throw new GeneralSecurityException("Invalid backup header");
        }
        JSONObject header = new JSONObject(new String(data, MAGIC.length + 4, length, StandardCharsets.UTF_8));
        if (!FORMAT.equals(header.getString("format"))) {
            throw new GeneralSecurityException("Unsupported format");
        }
        bytes(header.getString("backupId"), 32);
        JSONArray keys = header.getJSONArray("keys");
        if (keys.length() == 0) {
            throw new GeneralSecurityException("No recipients");
        }
        // Used only for its checks (count, id match, label, duplicates); the canonical copy it
        // returns is discarded.
        records(keys);
        for (int i = 0; i < keys.length(); i++) {
            JSONObject key = keys.getJSONObject(i);
            bytes(key.getString("ephemeral"), 32);
            bytes(key.getString("iv"), 12);
            bytes(key.getString("wrapped"), WRAPPED_LENGTH);
        }
        // The parsed header is returned with its wrap fields, which `decrypt` needs.
        return header;
    }

    /**
     * Because `records` strips the wrap fields, callers get plain registration records.
     */
    public static JSONArray recipients(byte[] data) throws Exception {
        return records(header(data).getJSONArray("keys"));
    }

    public static byte[] decrypt(byte[] data, String id, byte[] challenge) throws Exception {
        JSONObject header = header(data);
        JSONArray keys = header.getJSONArray("keys");
        JSONObject record = null;
        // Duplicate ids were already rejected by `header`, so at most one entry can match.
        for (int i = 0; i < keys.length(); i++) {
            if (keys.getJSONObject(i).getString("id").equals(id)) {
                record = keys.getJSONObject(i);
            }
        }
        if (record == null) {
            throw new GeneralSecurityException("Key not in this backup");
        }
        verifyResponse(record, challenge);
        // The private key is derived only after the response has been checked against the stored
        // public key.
        byte[] privateKey = privateKey(challenge);
        byte[] shared = new byte[32];
        byte[] wrapKey = null;
        byte[] dek = null;
        try {
            byte[] peer = bytes(record.getString("ephemeral"), 32);
            if (!X25519.calculateAgreement(privateKey, 0, peer, 0, shared, 0)) {
                throw new GeneralSecurityException("Invalid ephemeral key");
            }
            byte[] aad = context(header.getString("backupId"), record, record.getString("ephemeral"));
            // The backup id string is decoded back to its 32 bytes, so the HKDF salt matches the
            // one used in `encrypt`.
            wrapKey = hkdf(shared, bytes(header.getString("backupId"), 32), aad);
            dek = crypt(Cipher.DECRYPT_MODE, wrapKey,
                    bytes(record.getString("iv"), 12), aad, bytes(record.getString("wrapped"), WRAPPED_LENGTH));
            if (dek.length != 32) {
                throw new GeneralSecurityException("Invalid data key");
            }
            // Reading the length again is safe because `header` already bounded it. The body nonce
            // starts right after the header.
            int start = MAGIC.length + 4 + ByteBuffer.wrap(data, MAGIC.length, 4).getInt();
            // The AAD is the exact prefix written by `encrypt`. The last slice holds both the
            // ciphertext and its 16-byte tag.
            return crypt(Cipher.DECRYPT_MODE, dek, Arrays.copyOfRange(data, start, start + 12),
                    Arrays.copyOf(data, start), Arrays.copyOfRange(data, start + 12, data.length));
        } finally {
            // The private key, shared secret, wrap key and data key are wiped on success and on
            // every exception.
            Arrays.fill(privateKey, (byte) 0);
            Arrays.fill(shared, (byte) 0);
            if (wrapKey != null) {
                Arrays.fill(wrapKey, (byte) 0);
            }
            if (dek != null) {
                Arrays.fill(dek, (byte) 0);
            }
        }
    }
}
