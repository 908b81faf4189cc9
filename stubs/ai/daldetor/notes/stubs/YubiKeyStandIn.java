/*
 * Stand-in for a YubiKey, a device: a software FIDO2 authenticator plugged into Robolectric's USB
 * host as a Yubico (vendor 0x1050) device with one HID interface and interrupt IN and OUT
 * endpoints. ShadowYubiKeyConnection hands it the 64-byte CTAPHID reports that yubikit writes and
 * hands back its answers. It speaks CTAPHID INIT, CBOR and CANCEL, and CTAP 2.0 getInfo,
 * clientPIN (PIN protocol 1), makeCredential and getAssertion with hmac-secret, all computed for
 * real: each instance has its own credentials, PIN, retries and keys, so two are two keys. A
 * user's touch is taken as given, after a keep-alive that asks for it.
 */
package ai.daldetor.notes.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;

import com.yubico.yubikit.fido.Cbor;
import com.yubico.yubikit.fido.ctap.PinUvAuthProtocolV1;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class YubiKeyStandIn {
    static final Map<String, YubiKeyStandIn> PLUGGED = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT = new AtomicInteger(1);
    private static final int PACKET = 64;
    private static final int BROADCAST = 0xffffffff;
    private static final byte INIT = (byte) 0x86, CBOR = (byte) 0x90, CANCEL = (byte) 0x91;
    private static final byte KEEPALIVE = (byte) 0xbb, ERROR = (byte) 0xbf;
    private static final byte OK = 0x00, INVALID_COMMAND = 0x01, INVALID_PARAMETER = 0x02;
    private static final byte CREDENTIAL_EXCLUDED = 0x19, UNSUPPORTED_ALGORITHM = 0x26;
    private static final byte KEEPALIVE_CANCEL = 0x2d, NO_CREDENTIALS = 0x2e;
    private static final byte PIN_INVALID = 0x31, PIN_BLOCKED = 0x32, PIN_AUTH_INVALID = 0x33;
    private static final byte PIN_REQUIRED = 0x36, INVALID_SUBCOMMAND = 0x3e;
    private static final PinUvAuthProtocolV1 PIN_PROTOCOL = new PinUvAuthProtocolV1();

    /** One credential made by this key: its signing key, its hmac-secret random and its RP. */
    private static final class Credential {
        final KeyPair pair;
        final byte[] random;
        final byte[] rpIdHash;

        Credential(KeyPair pair, byte[] random, byte[] rpIdHash) {
            this.pair = pair;
            this.random = random;
            this.rpIdHash = rpIdHash;
        }
    }

    final UsbDevice device;
    private final byte[] aaguid = random(16);
    private final byte[] pinHash;
    private final byte[] pinToken = random(32);
    private final Map<String, Credential> credentials = new HashMap<>();
    private final Queue<byte[]> outgoing = new ArrayDeque<>();
    private KeyPair keyAgreement = ecKeyPair();
    private int retries = 8;
    private int counter;
    private int channel;
    private ByteArrayOutputStream message;
    private int messageChannel, messageLength, sequence;
    private byte messageCommand;

    public YubiKeyStandIn(String pin) {
        String serial = String.valueOf(NEXT.getAndIncrement());
        pinHash = Arrays.copyOf(sha256(pin.getBytes(StandardCharsets.UTF_8)), 16);
        UsbInterface hid = new UsbInterface(0, 0, "FIDO", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new UsbEndpoint[] {
            new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, PACKET, 5),
            new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, PACKET, 5)});
        UsbConfiguration configuration = new UsbConfiguration(1, "FIDO", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {hid});
        device = new UsbDevice.Builder("/dev/bus/usb/001/" + serial, 0x1050, 0x0402, 0, 0, 0,
                "Yubico", "YubiKey FIDO", "5.4", new UsbConfiguration[] {configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return serial; }
                });
    }

    /** Plugs the key in, with the user's permission already given, as the system announces it. */
    public YubiKeyStandIn plugIn(Context context) {
        PLUGGED.put(device.getDeviceName(), this);
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return this;
    }

    public void unplug(Context context) {
        PLUGGED.remove(device.getDeviceName());
        shadowOf(context.getSystemService(UsbManager.class)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** The HID class descriptor (report descriptor length 34) and the FIDO report descriptor. */
    static byte[] descriptor(int type) {
        if (type == 0x21) return new byte[] {9, 0x21, 0x11, 0x01, 0, 1, 0x22, 34, 0};
        return new byte[] {0x06, (byte) 0xd0, (byte) 0xf1, 0x09, 0x01, (byte) 0xa1, 0x01, 0x09, 0x20, 0x15, 0x00,
            0x26, (byte) 0xff, 0x00, 0x75, 0x08, (byte) 0x95, 0x40, (byte) 0x81, 0x02, 0x09, 0x21, 0x15, 0x00,
            0x26, (byte) 0xff, 0x00, 0x75, 0x08, (byte) 0x95, 0x40, (byte) 0x91, 0x02, (byte) 0xc0};
    }

    /** A report from the host: a CTAPHID initialization or continuation packet. */
    synchronized void write(byte[] report) {
        ByteBuffer packet = ByteBuffer.wrap(report);
        int cid = packet.getInt();
        byte first = packet.get();
        if ((first & 0x80) != 0) {
            if (first == CANCEL) {
                cancel();
                return;
            }
            messageChannel = cid;
            messageCommand = first;
            messageLength = packet.getShort() & 0xffff;
            message = new ByteArrayOutputStream();
            sequence = 0;
        } else if (message == null || cid != messageChannel || first != sequence++) {
            return;
        }
        message.write(report, packet.position(), Math.min(packet.remaining(), messageLength - message.size()));
        if (message.size() == messageLength) {
            byte[] data = message.toByteArray();
            message = null;
            handle(cid, messageCommand, data);
        }
    }

    /** The next report for the host, or null while the key has nothing to say. */
    synchronized byte[] read() { return outgoing.poll(); }

    private void handle(int cid, byte command, byte[] data) {
        if (command == INIT && data.length == 8) {
            // Only one channel is held: each broadcast INIT replaces it, so a CBOR request on an
            // earlier channel gets INVALID_COMMAND at the branch below, whereas a real CTAPHID
            // device keeps several allocated channels usable at once.
            if (cid == BROADCAST) channel = new SecureRandom().nextInt() & 0x7fffffff;
            send(cid, INIT, ByteBuffer.allocate(17).put(data).putInt(channel == 0 ? cid : channel)
                    .put((byte) 2).put((byte) 5).put((byte) 4).put((byte) 3).put((byte) 0x0c).array());
        } else if (command == CBOR && cid == channel && data.length > 0) {
            send(cid, CBOR, ctap(data[0], data.length > 1 ? (Map<?, ?>) Cbor.decode(data, 1, data.length - 1) : Map.of()));
        } else {
            send(cid, ERROR, new byte[] {INVALID_COMMAND});
        }
    }

    /** A cancel turns an answer still waiting to be read into KEEPALIVE_CANCEL. */
    private void cancel() {
        if (outgoing.isEmpty()) return;
        int cid = ByteBuffer.wrap(outgoing.peek()).getInt();
        outgoing.clear();
        send(cid, CBOR, new byte[] {KEEPALIVE_CANCEL});
    }

    private void send(int cid, byte command, byte[] data) {
        ByteBuffer payload = ByteBuffer.wrap(data);
        ByteBuffer packet = ByteBuffer.allocate(PACKET).putInt(cid).put(command).putShort((short) data.length);
        byte seq = 0;
        do {
            int n = Math.min(payload.remaining(), packet.remaining());
            payload.get(packet.array(), packet.position(), n);
            outgoing.add(packet.array());
            packet = ByteBuffer.allocate(PACKET).putInt(cid).put(seq++);
        } while (payload.hasRemaining());
    }

    private byte[] ctap(byte command, Map<?, ?> request) {
        try {
            Map<Integer, Object> response = new LinkedHashMap<>();
            byte status;
            switch (command) {
                case 0x04: status = info(response); break;
                case 0x06: status = clientPin(request, response); break;
                case 0x01: status = makeCredential(request, response); break;
                case 0x02: status = getAssertion(request, response); break;
                // Only getInfo, clientPIN, makeCredential and getAssertion are served here; reset
                // and getNextAssertion, which CTAP 2.0 defines and a real YubiKey answers, get
                // INVALID_COMMAND.
                default: status = INVALID_COMMAND;
            }
            if (status != OK) return new byte[] {status};
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(OK);
            out.writeBytes(Cbor.encode(response));
            return out.toByteArray();
        } catch (ClassCastException | NullPointerException | GeneralSecurityException e) {
            return new byte[] {INVALID_PARAMETER};
        }
    }

    private byte info(Map<Integer, Object> response) {
        response.put(1, List.of("FIDO_2_0"));
        response.put(2, List.of("hmac-secret"));
        response.put(3, aaguid);
        // Resident keys are advertised as unsupported and are never stored, so a getAssertion with
        // no allow list ends in NO_CREDENTIALS, where a real key holding discoverable credentials
        // would return one of them.
        response.put(4, Map.of("rk", false, "up", true, "plat", false, "clientPin", true));
        response.put(5, 1200);
        response.put(6, List.of(1));
        return OK;
    }

    private byte clientPin(Map<?, ?> request, Map<Integer, Object> response) throws GeneralSecurityException {
        if (!Integer.valueOf(1).equals(request.get(1))) return INVALID_PARAMETER;
        switch ((Integer) request.get(2)) {
            case 1:
                response.put(3, retries);
                return OK;
            case 2:
                response.put(1, cose((ECPublicKey) keyAgreement.getPublic(), -25));
                return OK;
            case 5:
                if (retries == 0) return PIN_BLOCKED;
                byte[] shared = sharedSecret((Map<?, ?>) request.get(3));
                if (!MessageDigest.isEqual(pinHash, PIN_PROTOCOL.decrypt(shared, (byte[]) request.get(6)))) {
                    retries--;
                    keyAgreement = ecKeyPair();
                    return retries == 0 ? PIN_BLOCKED : PIN_INVALID;
                }
                retries = 8;
                response.put(2, PIN_PROTOCOL.encrypt(shared, pinToken));
                return OK;
            // setPIN and changePIN are not served and get INVALID_SUBCOMMAND, so the PIN stays the
            // one given to the constructor, unlike a real key, whose PIN the client sets and
            // changes.
            default:
                return INVALID_SUBCOMMAND;
        }
    }

    /** Checks pinAuth over the client-data hash: null when it matches, else the error status. */
    private Byte verifyPin(byte[] clientDataHash, Object pinAuth, Object protocol) {
        if (pinAuth == null) return PIN_REQUIRED;
        if (!Integer.valueOf(1).equals(protocol)) return INVALID_PARAMETER;
        return MessageDigest.isEqual(PIN_PROTOCOL.authenticate(pinToken, clientDataHash), (byte[]) pinAuth) ? null : PIN_AUTH_INVALID;
    }

    private byte makeCredential(Map<?, ?> request, Map<Integer, Object> response) throws GeneralSecurityException {
        byte[] clientDataHash = (byte[]) request.get(1);
        byte[] rpIdHash = sha256(((String) ((Map<?, ?>) request.get(2)).get("id")).getBytes(StandardCharsets.UTF_8));
        if (((List<?>) request.get(4)).stream().noneMatch(p -> Integer.valueOf(-7).equals(((Map<?, ?>) p).get("alg")))) {
            return UNSUPPORTED_ALGORITHM;
        }
        Byte pin = verifyPin(clientDataHash, request.get(8), request.get(9));
        if (pin != null) return pin;
        if (request.get(5) != null && own((List<?>) request.get(5), rpIdHash) != null) return CREDENTIAL_EXCLUDED;
        keepAlive();
        byte[] id = random(32);
        Credential credential = new Credential(ecKeyPair(), random(32), rpIdHash);
        credentials.put(Base64.getEncoder().encodeToString(id), credential);
        Map<?, ?> extensions = (Map<?, ?>) request.get(6);
        boolean hmac = extensions != null && Boolean.TRUE.equals(extensions.get("hmac-secret"));
        byte[] cose = Cbor.encode(cose((ECPublicKey) credential.pair.getPublic(), -7));
        ByteBuffer attested = ByteBuffer.allocate(18 + id.length + cose.length).put(aaguid).putShort((short) id.length).put(id).put(cose);
        // The attestation format is none with an empty statement, where a real YubiKey returns a
        // packed statement signed with its attestation key.
        response.put(1, "none");
        response.put(2, authData(rpIdHash, 0x45 | (hmac ? 0x80 : 0), attested.array(), hmac ? Map.of("hmac-secret", true) : null));
        response.put(3, Map.of());
        return OK;
    }

    private byte getAssertion(Map<?, ?> request, Map<Integer, Object> response) throws GeneralSecurityException {
        byte[] rpIdHash = sha256(((String) request.get(1)).getBytes(StandardCharsets.UTF_8));
        byte[] clientDataHash = (byte[]) request.get(2);
        Map<?, ?> options = (Map<?, ?>) request.get(5);
        boolean up = options == null || !Boolean.FALSE.equals(options.get("up"));
        Byte pin = request.get(6) == null ? null : verifyPin(clientDataHash, request.get(6), request.get(7));
        if (pin != null) return pin;
        byte[] id = request.get(3) == null ? null : own((List<?>) request.get(3), rpIdHash);
        if (id == null) return NO_CREDENTIALS;
        Credential credential = credentials.get(Base64.getEncoder().encodeToString(id));
        Map<String, Object> outputs = null;
        Map<?, ?> extensions = (Map<?, ?>) request.get(4);
        if (extensions != null && extensions.get("hmac-secret") instanceof Map) {
            Map<?, ?> hmac = (Map<?, ?>) extensions.get("hmac-secret");
            byte[] shared = sharedSecret((Map<?, ?>) hmac.get(1));
            byte[] saltEnc = (byte[]) hmac.get(2);
            if (!MessageDigest.isEqual(PIN_PROTOCOL.authenticate(shared, saltEnc), (byte[]) hmac.get(3))) return PIN_AUTH_INVALID;
            byte[] salts = PIN_PROTOCOL.decrypt(shared, saltEnc);
            if (salts.length != 32 && salts.length != 64) return INVALID_PARAMETER;
            ByteArrayOutputStream secret = new ByteArrayOutputStream();
            for (int i = 0; i < salts.length; i += 32) secret.writeBytes(hmacSha256(credential.random, Arrays.copyOfRange(salts, i, i + 32)));
            outputs = Map.of("hmac-secret", PIN_PROTOCOL.encrypt(shared, secret.toByteArray()));
        }
        if (up) keepAlive();
        byte[] authData = authData(rpIdHash, (up ? 0x01 : 0) | (request.get(6) != null ? 0x04 : 0) | (outputs != null ? 0x80 : 0), new byte[0], outputs);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign((PrivateKey) credential.pair.getPrivate());
        signer.update(authData);
        signer.update(clientDataHash);
        response.put(1, Map.of("type", "public-key", "id", id));
        response.put(2, authData);
        response.put(3, signer.sign());
        return OK;
    }

    /** The first listed credential id that this key made for this RP, or null. */
    private byte[] own(List<?> descriptors, byte[] rpIdHash) {
        for (Object descriptor : descriptors) {
            byte[] id = (byte[]) ((Map<?, ?>) descriptor).get("id");
            Credential credential = credentials.get(Base64.getEncoder().encodeToString(id));
            if (credential != null && Arrays.equals(credential.rpIdHash, rpIdHash)) return id;
        }
        return null;
    }

    /** Status 2, the key waiting for a touch, before the answer that the touch releases. */
    private void keepAlive() { send(channel, KEEPALIVE, new byte[] {2}); }

    private byte[] authData(byte[] rpIdHash, int flags, byte[] attested, Map<String, Object> extensions) {
        byte[] encoded = extensions == null ? new byte[0] : Cbor.encode(extensions);
        return ByteBuffer.allocate(37 + attested.length + encoded.length).put(rpIdHash).put((byte) flags)
                .putInt(++counter).put(attested).put(encoded).array();
    }

    /** SHA-256 of the ECDH x-coordinate with the platform's key, as PIN protocol 1 defines. */
    private byte[] sharedSecret(Map<?, ?> platform) throws GeneralSecurityException {
        ECPublicKey own = (ECPublicKey) keyAgreement.getPublic();
        ECPoint point = new ECPoint(new BigInteger(1, (byte[]) platform.get(-2)), new BigInteger(1, (byte[]) platform.get(-3)));
        KeyAgreement ecdh = KeyAgreement.getInstance("ECDH");
        ecdh.init(keyAgreement.getPrivate());
        ecdh.doPhase(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, own.getParams())), true);
        return PIN_PROTOCOL.kdf(ecdh.generateSecret());
    }

    private static Map<Integer, Object> cose(ECPublicKey key, int algorithm) {
        Map<Integer, Object> cose = new HashMap<>();
        cose.put(1, 2);
        cose.put(3, algorithm);
        cose.put(-1, 1);
        cose.put(-2, coordinate(key.getW().getAffineX()));
        cose.put(-3, coordinate(key.getW().getAffineY()));
        return cose;
    }

    private static byte[] coordinate(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[32];
        int n = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - n, out, 32 - n, n);
        return out;
    }

    private static KeyPair ecKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmacSha256(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] random(int length) {
        byte[] value = new byte[length];
        new SecureRandom().nextBytes(value);
        return value;
    }
}
