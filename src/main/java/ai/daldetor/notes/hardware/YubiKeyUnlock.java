/*
 * Runs a PIN-protected FIDO2 ceremony against a YubiKey over USB or NFC. It can register a new
 * ES256 credential with the hmac-secret extension, or assert one of up to four enrolled
 * credentials to obtain that extension's output. begin builds the dialog and starts USB and NFC
 * discovery. A detected device and a submitted PIN both feed a per-attempt readiness object, and
 * connect starts once both are present. CTAP work then runs on a single background worker, and its
 * result is posted back to the main thread for the callback. Only the Attempt held in current may
 * act; every asynchronous step re-checks this and the cancelled flag, and steps are parked in
 * pending while the activity is not in the foreground.
 */
package ai.daldetor.notes.hardware;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yubico.yubikit.android.YubiKitManager;
import com.yubico.yubikit.android.transport.nfc.NfcNotAvailable;
import com.yubico.yubikit.android.transport.nfc.NfcYubiKeyDevice;
import com.yubico.yubikit.android.transport.usb.UsbConfiguration;
import com.yubico.yubikit.android.transport.usb.UsbYubiKeyDevice;
import com.yubico.yubikit.core.Transport;
import com.yubico.yubikit.core.YubiKeyConnection;
import com.yubico.yubikit.core.YubiKeyDevice;
import com.yubico.yubikit.core.application.CommandState;
import com.yubico.yubikit.core.fido.FidoConnection;
import com.yubico.yubikit.core.smartcard.SmartCardConnection;
import com.yubico.yubikit.fido.Cbor;
import com.yubico.yubikit.fido.client.Ctap2Client;
import com.yubico.yubikit.fido.client.clientdata.ClientDataProvider;
import com.yubico.yubikit.fido.client.MultipleAssertionsAvailable;
import com.yubico.yubikit.fido.ctap.Ctap2Session;
import com.yubico.yubikit.fido.webauthn.AttestedCredentialData;
import com.yubico.yubikit.fido.webauthn.AuthenticatorAssertionResponse;
import com.yubico.yubikit.fido.webauthn.AuthenticatorAttestationResponse;
import com.yubico.yubikit.fido.webauthn.AuthenticatorSelectionCriteria;
import com.yubico.yubikit.fido.webauthn.Extensions;
import com.yubico.yubikit.fido.webauthn.PublicKeyCredential;
import com.yubico.yubikit.fido.webauthn.PublicKeyCredentialCreationOptions;
import com.yubico.yubikit.fido.webauthn.PublicKeyCredentialDescriptor;
import com.yubico.yubikit.fido.webauthn.PublicKeyCredentialParameters;
import com.yubico.yubikit.fido.webauthn.PublicKeyCredentialRequestOptions;
import com.yubico.yubikit.fido.webauthn.PublicKeyCredentialRpEntity;
import com.yubico.yubikit.fido.webauthn.PublicKeyCredentialUserEntity;
import com.yubico.yubikit.fido.webauthn.SerializationType;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class YubiKeyUnlock {
    /**
     * Used as the relying-party id for creation and assertion, as the host of the client-data
     * origin, and as the input whose SHA-256 must match the first 32 bytes of the authenticator
     * data.
     */
    public static final String RP_ID = "quillpad.example";
    /**
     * Receives each attempt's outcome on the main thread. An attempt that is replaced by begin or
     * closed through cancel or stop gets neither call, because every delivery path first checks
     * that the attempt is still current.
     */
    public interface Callback { void complete(JSONObject result); void failed(String message); }
    /**
     * Holds the state of one attempt: the request, the mode, the callback, the chosen device, the
     * dialog widgets, the discovery manager, the timeout and the USB permission bookkeeping.
     */
    private final class Attempt {
        final JSONObject request; final boolean enroll; final Callback done; YubiKeyDevice device; AlertDialog dialog; TextView note; YubiKitManager manager;
        /**
         * connect is only started when deviceDetected or pinSubmitted returns true, so whichever
         * of the two events arrives second triggers the connection.
         */
        private final KeyReadiness readiness = new KeyReadiness();
        /**
         * Holds the PIN characters between the Continue click and the worker's copy; close and the
         * worker's finally block both clear it.
         */
        private final PinBuffer pinBuffer = new PinBuffer();
        /**
         * Tracks the open connection, so that close on the main thread can shut a connection the
         * worker opened.
         */
        private final SessionOwner<YubiKeyConnection> connectionOwner = new SessionOwner<>();
        /**
         * claimed is set once by connect, and once it is set later detections are ignored and a
         * USB disconnect becomes a failure. The volatile fields are read on the worker thread.
         * stage names the current step for error messages, and pending is one deferred step that
         * runs on resume.
         */
        private final AtomicBoolean claimed = new AtomicBoolean(); volatile boolean cancelled; Runnable timeout; boolean nfcStarted; BroadcastReceiver permissionReceiver; boolean permissionPending; Runnable pending; volatile boolean nfc; byte[] selectedCredential; volatile String stage = "DISCOVERY";
        /**
         * Passed to makeCredential and getAssertion, and close cancels it. Keep-alive statuses
         * arrive on the worker thread, so the UI change is posted to the main thread.
         */
        private final CommandState command = new CommandState() { @Override public void onKeepAliveStatus(byte status) {
            // Status 2: the key is waiting for a touch.
            if (status == 2) ui.post(() -> {
            // Re-checks on the main thread because the attempt may have ended after the post. The
            // NFC case is skipped because the touch prompt does not apply to NFC taps.
            if (current == Attempt.this && !cancelled && note != null && !nfc) {
                dialog.setTitle("Touch your YubiKey now");
                note.setTextSize(22);
                note.setTypeface(null, Typeface.BOLD);
                // progress sets stage to VERIFY-NEW just before the USB enrollment's verification
                // assertion, which needs a second touch.
                note.setText(stage.equals("VERIFY-NEW") ? "Touch the gold contact again now to verify the new key." : "The key is ready. Touch its flashing gold contact to continue.");
            } }); } };
        Attempt(JSONObject r, boolean e, Callback c) { request = r; enroll = e; done = c; }
        /**
         * unregisterReceiver throws IllegalArgumentException for a receiver that is not
         * registered; that exception is ignored and the field is nulled, so this can run
         * repeatedly.
         */
        void unregisterPermission() { if (permissionReceiver != null) { try { activity.unregisterReceiver(permissionReceiver); } catch (IllegalArgumentException ignored) {} permissionReceiver = null; } }
        /**
         * Tears the attempt down. retainNfc true hands a running NFC discovery to nfcLease instead
         * of stopping it, and the lease's stop action, given in the constructor, calls
         * stopNfcDiscovery later.
         */
        void close(boolean retainNfc) {
            // cancelled is set first so the worker's checks see it. The PIN is wiped and the
            // connection closed before discovery stops, and pending is dropped so that resume will
            // not revive the attempt.
            cancelled = true; readiness.cancel(); command.cancel(); pinBuffer.clear(); try { connectionOwner.close(); } catch (Exception ignored) {} device = null; permissionPending = false; pending = null; unregisterPermission();
            if (timeout != null) ui.removeCallbacks(timeout);
            if (manager != null) { if (nfcStarted) { if (retainNfc) nfcLease.retain(manager); else try { manager.stopNfcDiscovery(activity); } catch (RuntimeException ignored) {} }
                try { manager.stopUsbDiscovery(); } catch (RuntimeException ignored) {} }
            if (dialog != null) dialog.dismiss(); }
    }
    /**
     * foreground is false only between pauseForUsbPermission and resume. current is volatile
     * because the worker reads it through the attempt's checks. The single-thread executor runs
     * one hardware operation at a time.
     */
    private final Activity activity; private final Handler ui = new Handler(Looper.getMainLooper()); private final ExecutorService hardwareWorker = Executors.newSingleThreadExecutor(); private final ForegroundNfcLease<YubiKitManager> nfcLease; private boolean foreground = true; private volatile Attempt current;
    public YubiKeyUnlock(Activity activity) { this.activity = activity; nfcLease = new ForegroundNfcLease<>(manager -> { try { manager.stopNfcDiscovery(activity); } catch (RuntimeException ignored) {} }); }
    /**
     * Returns false, leaving foreground unchanged, unless a USB permission request of the current
     * attempt is outstanding.
     */
    public boolean pauseForUsbPermission() { if (current == null || !current.permissionPending) return false; foreground = false; return true; }
    /**
     * Runs the parked step once. It is posted, and it only runs if the same attempt is still
     * current at that moment.
     */
    public void resume() { foreground = true; Attempt a = current; if (a != null && a.pending != null) { Runnable r = a.pending; a.pending = null; ui.post(() -> { if (current == a) r.run(); }); } }
    public boolean active() { return current != null; }
    /**
     * Keeps NFC discovery alive through the lease, while stop below also stops it and releases the
     * lease.
     */
    public void cancel() { Attempt a = current; current = null; if (a != null) a.close(true); }
    public void stop() { Attempt a = current; current = null; if (a != null) a.close(false); nfcLease.release(); }
    /**
     * shutdownNow interrupts any running hardware operation; the executor is not usable
     * afterwards.
     */
    public void dispose() { stop(); hardwareWorker.shutdownNow(); }
    public void unlock(JSONObject request, Callback done) { begin(request, false, done); }
    /**
     * The bounds of one to four choices match the limit enforced in assertKeys. The choices are
     * wrapped under "choices", which the unlock branch of connect reads.
     */
    public void unlockChoices(JSONArray choices, Callback done) { if (choices.length() == 0) { done.failed("No YubiKey is enrolled for this account. Use the existing unlock method and enroll a key first."); return; } if (choices.length() > 4) { done.failed("Invalid key enrollment list. Existing data was kept."); return; } try { begin(new JSONObject().put("choices", choices), false, done); } catch (Exception e) { done.failed("Invalid key enrollment list. Existing data was kept."); } }
    public void enroll(Callback done) { enroll(new JSONArray(), done); }
    public void enroll(JSONArray excluded, Callback done) {
        // Refuses when four credentials exist, so at most four can ever be registered. The
        // existing list becomes the exclude list, which stops the same key from being registered
        // twice.
        if (excluded.length() >= 4) { done.failed("Four keys are already registered."); return; }
        try { begin(new JSONObject().put("exclude", excluded), true, done); } catch (Exception e) { done.failed("Invalid existing keys"); }
    }
    private void begin(JSONObject request, boolean enroll, Callback done) {
        // Any previous attempt is cancelled without a callback before the new one becomes current.
        cancel(); Attempt a = new Attempt(request, enroll, done); current = a;
        LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(32, 16, 32, 16);
        a.note = new TextView(activity); a.note.setText("Connect your YubiKey over USB-C or hold it against the NFC reader, and enter its PIN. Either order works. Keep an NFC key in place until the current tap finishes. Registration uses two taps, with removal and PIN entry between them."); layout.addView(a.note);
        YubiKeyPinInput pin = new YubiKeyPinInput(activity); EditText pinField = pin.input; layout.addView(pin);
        // The positive button gets a null listener here and a real one after show, because
        // AlertDialog's default handling would dismiss the dialog on every click.
        a.dialog = new AlertDialog.Builder(activity).setTitle(enroll ? "Enroll YubiKey" : "Unlock with YubiKey").setView(layout).setNegativeButton("Cancel", (d, w) -> fail(a, "YubiKey operation cancelled. Existing unlock methods remain available.")).setPositiveButton("Continue", null).create();
        // FLAG_SECURE keeps the PIN dialog out of screenshots and the recents preview. A
        // back-press cancel ends the attempt through fail.
        a.dialog.setOnCancelListener(d -> fail(a, "YubiKey operation cancelled.")); YubiKeyKeyboardGuard.install(a.dialog.getWindow()); a.dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); a.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); a.dialog.show(); pinField.requestFocus();
        a.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { if (current != a || a.cancelled) return; if (pinField.length() < 4) { pinField.setError("Enter the key’s PIN (at least 4 characters)."); return; }
            // The PIN is copied into a char array rather than a String, and the field is cleared,
            // so that pinBuffer holds the only copy.
            char[] pinChars = new char[pinField.length()]; TextUtils.getChars(pinField.getText(), 0, pinField.length(), pinChars, 0); a.pinBuffer.set(pinChars); pinField.getText().clear();
            // The 60-second timeout only starts once the PIN is submitted. fail ignores it if the
            // attempt has already ended, and close removes it.
            pin.setVisibility(View.GONE); a.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE); a.note.setText("Waiting for your YubiKey. Connect it over USB-C or hold it against the NFC reader. When the key flashes, touch its gold contact. No more on-screen confirmation is needed."); a.timeout = () -> fail(a, "YubiKey authentication timed out. Connect the key or keep it against the NFC reader, then try again."); ui.postDelayed(a.timeout, 60_000);
            // If an NFC tap was recorded while a Yubico USB device is also attached, the NFC
            // device is dropped so that the USB key is used.
            if (a.device != null && a.device.getTransport() == Transport.NFC && usbKeyPresent()) { a.device = null; a.readiness.deviceLost(); }
            if (a.readiness.pinSubmitted()) connect(a, a.device); });
        // handlePermissions(false) leaves USB permission to usbConnect. If USB discovery cannot
        // start, the whole attempt fails.
        try { a.manager = new YubiKitManager(activity); a.manager.startUsbDiscovery(new UsbConfiguration().handlePermissions(false), device -> ui.post(() -> usbConnect(a, device))); } catch (RuntimeException error) { fail(a, "USB key access is unavailable. Check device permissions and retry."); return; }
        // nfcLease.release stops any discovery retained from an earlier attempt before this
        // manager starts its own. Missing NFC only adds a note, and USB keeps working.
        try { nfcLease.release(); a.manager.startNfcDiscovery(NfcReaderSettings.create(), activity, device -> ui.post(() -> keyDetected(a, device))); a.nfcStarted = true; } catch (NfcNotAvailable error) { a.note.append("\nNFC is unavailable or off; USB-C is still available."); }
    }
    private void usbConnect(Attempt a, UsbYubiKeyDevice device) {
        // Before the worker claims the device, unplugging just resets readiness so that a replug
        // can continue. After the claim, unplugging fails the attempt.
        if (current != a || a.cancelled) return; device.setOnClosed(() -> ui.post(() -> { if (current == a && !a.cancelled && a.device == device) { if (a.claimed.get()) fail(a, "The USB key was disconnected during authentication. Reconnect it and start a new attempt."); else { a.device = null; a.readiness.deviceLost(); if (a.note != null) a.note.setText("USB key removed. Reconnect it to continue."); } } }));
        // Each request uses a fresh UUID action, so a stale broadcast from an earlier request
        // cannot match. Only one request per attempt is outstanding at a time. If the activity is
        // in the background, the result is parked in pending.
        if (device.hasPermission()) { keyDetected(a, device); return; } if (a.permissionPending) return; String action = activity.getPackageName() + ".YUBIKEY_PERMISSION." + UUID.randomUUID(); a.permissionReceiver = new BroadcastReceiver() { @Override public void onReceive(Context context, Intent intent) { if (!action.equals(intent.getAction()) || current != a) return; a.permissionPending = false; a.unregisterPermission(); Runnable r = () -> { if (current != a) return; if (device.hasPermission()) keyDetected(a, device); else fail(a, "USB permission was not granted. No key was added. Retry and allow access to the YubiKey."); }; if (foreground) r.run(); else a.pending = r; } };
        // From API 33 a runtime receiver must declare whether it is exported. The intent is
        // explicit to this package, and it is mutable from API 31 because the USB service adds the
        // grant result to it.
        if (Build.VERSION.SDK_INT >= 33) activity.registerReceiver(a.permissionReceiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED); else activity.registerReceiver(a.permissionReceiver, new IntentFilter(action)); a.permissionPending = true; try { int flags = PendingIntent.FLAG_UPDATE_CURRENT; if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE; PendingIntent t = PendingIntent.getBroadcast(activity, 0, new Intent(action).setPackage(activity.getPackageName()), flags); ((UsbManager) activity.getSystemService(Context.USB_SERVICE)).requestPermission(device.getUsbDevice(), t); } catch (RuntimeException error) { a.permissionPending = false; fail(a, "USB permission could not be requested. Existing notes and backups was kept."); }
    }
    // 0x1050 is Yubico's USB vendor id.
    private boolean usbKeyPresent() { for (UsbDevice device : ((UsbManager) activity.getSystemService(Context.USB_SERVICE)).getDeviceList().values()) if (device.getVendorId() == 0x1050) return true; return false; }
    /**
     * An NFC tap is ignored while a Yubico USB device is attached, and any detection is ignored
     * after the claim. Otherwise the device is remembered, and it connects only if the PIN is
     * already in.
     */
    private void keyDetected(Attempt a, YubiKeyDevice device) { if (current != a || a.cancelled || a.claimed.get()) return; if (device.getTransport() == Transport.NFC && usbKeyPresent()) return; a.device = device; if (a.readiness.deviceDetected()) connect(a, device); else if (a.note != null) a.note.setText(device.getTransport() == Transport.NFC ? "NFC key detected. Keep it here and enter its PIN." : "YubiKey connected. Enter its PIN and continue."); }
    /**
     * stage is set right away, on whatever thread calls this, so a later failure message names
     * this step. The text is posted, and NFC always shows the hold-still message instead.
     */
    private void progress(Attempt a, String stage, String text) { a.stage = stage; ui.post(() -> { if (current == a && !a.cancelled && a.note != null) a.note.setText(a.nfc ? "Keep the YubiKey against the phone until the current tap finishes. No gold-contact touch is needed for NFC." : text); }); }
    private void connect(Attempt a, YubiKeyDevice device) {
        // compareAndSet makes connect run at most once per attempt, even if USB and NFC both
        // report a key.
        if (current != a || a.cancelled || !a.claimed.compareAndSet(false, true)) return; a.nfc = device.getTransport() == Transport.NFC; progress(a, "CONNECT", a.nfc ? "NFC key detected. Hold it steadily against the phone until finished." : "Key connected. Reading its FIDO2 application…"); hardwareWorker.execute(() -> {
            // openSession returns null when the connection owner refuses the connection or the
            // attempt was cancelled; the worker then exits and the finally block still wipes the
            // PIN. A key without a FIDO2 PIN is rejected before any credential call.
            char[] pin = null; JSONObject secureResult = null; String error = null; try { Ctap2Session session; Ctap2Client client; byte[] salt; if (a.cancelled) return; pin = a.pinBuffer.copyForOperation(); session = openSession(a, device); if (session == null) return; if (a.cancelled) return; client = new Ctap2Client(session, Collections.singletonList(new RawHmacSecretExtension())); if (!client.isPinConfigured()) throw new GeneralSecurityException("Set the key’s FIDO2 PIN on your computer first."); if (a.cancelled) throw new GeneralSecurityException("Cancelled");
                if (a.enroll) {
                    // Fresh 32-byte challenge. The client-data bytes are kept so the copy echoed
                    // in the attestation can be compared byte for byte.
                    byte[] challenge = random(32); byte[] clientData = clientData("webauthn.create", challenge); List<PublicKeyCredentialDescriptor> exclude = new ArrayList<>(); JSONArray ex = a.request.optJSONArray("exclude");
                    // Each stored credential uses the AAGUID, id length, id and COSE key layout
                    // built below; only the credential ids go into the exclude list.
                    if (ex != null) for (int i = 0; i < ex.length(); i++) { byte[] id = AttestedCredentialData.parseFrom(ByteBuffer.wrap(decode(ex.getJSONObject(i).getString("credential")))).getCredentialId(); exclude.add(new PublicKeyCredentialDescriptor("public-key", id, null)); }
                    // -7 is the COSE algorithm identifier for ES256.
                    PublicKeyCredentialCreationOptions options = new PublicKeyCredentialCreationOptions(new PublicKeyCredentialRpEntity("Quillpad backups", RP_ID), new PublicKeyCredentialUserEntity("Quillpad backup", random(32), "Quillpad backup"), challenge, Collections.singletonList(new PublicKeyCredentialParameters("public-key", -7)), 60_000L, exclude, new AuthenticatorSelectionCriteria("cross-platform", "discouraged", "required"), "none", Extensions.fromMap(Collections.singletonMap("hmacCreateSecret", true)));
                    // The PIN and the shared CommandState go with the request, so keep-alive touch
                    // prompts and cancellation reach this call.
                    progress(a, "CREATE", "Creating the Notes backup credential. Wait for the key to flash, then touch its gold contact."); PublicKeyCredential created = client.makeCredential(ClientDataProvider.fromClientDataJson(clientData), options, RP_ID, pin, null, a.command); AuthenticatorAttestationResponse attestation = (AuthenticatorAttestationResponse) created.getResponse(); byte[] raw = attestation.getAuthenticatorData().getBytes();
                    // Byte 32 holds the flags: user present (0x01) and user verified (0x04) must both be set; the first 32 bytes are the RP id hash.
                    if (!Arrays.equals(clientData, attestation.getClientDataJson()) || (raw[32] & 5) != 5 || !MessageDigest.isEqual(Arrays.copyOf(raw, 32), MessageDigest.getInstance("SHA-256").digest(RP_ID.getBytes(StandardCharsets.UTF_8)))) throw new GeneralSecurityException("Invalid key registration"); Map<String, Object> exts = created.getClientExtensionResults().toMap(SerializationType.CBOR); if (!Boolean.TRUE.equals(exts.get("hmacCreateSecret"))) throw new GeneralSecurityException("Key lacks offline encrypted-backup support"); AttestedCredentialData acd = attestation.getAuthenticatorData().getAttestedCredentialData();
                    // Stored credential: AAGUID, credential id length, credential id, COSE public key.
                    byte[] credential = ByteBuffer.allocate(16 + 2 + acd.getCredentialId().length + Cbor.encode(acd.getCosePublicKey()).length).put(acd.getAaguid()).putShort((short) acd.getCredentialId().length).put(acd.getCredentialId()).put(Cbor.encode(acd.getCosePublicKey())).array(); salt = random(32);
                    // Over USB, the new credential is asserted at once with its fresh salt, and
                    // the output is returned as "response" and then zeroed. Over NFC, only the
                    // credential and salt are returned here; awaitEnrollmentRemoval gets the
                    // response from a second tap.
                    progress(a, "VERIFY-NEW", "Checking the new credential. Keep the key connected; touch again when it flashes."); if (a.nfc) secureResult = new JSONObject().put("credential", b64(credential)).put("salt", b64(salt)); else { byte[] v = assertKey(client, acd, salt, a, pin); try { secureResult = new JSONObject().put("credential", b64(credential)).put("salt", b64(salt)).put("response", b64(v)); } finally { Arrays.fill(v, (byte) 0); } }
                } else {
                    // A plain request that has a credential and a salt, such as the NFC
                    // registration result, is treated as a single choice.
                    JSONArray choices = a.request.optJSONArray("choices"); if (choices == null) choices = new JSONArray().put(a.request);
                    List<AttestedCredentialData> credentials = new ArrayList<>(); Map<String, JSONObject> requestsById = new HashMap<>(); Map<String, Object> salts = new HashMap<>();
                    // Choices are keyed by credential id, and a repeated id is rejected. Salts are
                    // re-encoded as base64url to fit the saltByCredential map used in assertKeys.
                    for (int i = 0; i < choices.length(); i++) { JSONObject choice = choices.getJSONObject(i); AttestedCredentialData credential = AttestedCredentialData.parseFrom(ByteBuffer.wrap(decode(choice.getString("credential")))); String id = CredentialSaltSelector.id(credential.getCredentialId()); if (requestsById.put(id, choice) != null) throw new GeneralSecurityException("Duplicate credential enrollment"); credentials.add(credential); salts.put(id, b64url(decode(choice.getString("salt")))); }
                    // assertKeys records which allowed credential answered, and the result returns
                    // that choice's request JSON so the caller knows which enrollment unlocked.
                    progress(a, "UNLOCK", "Authenticating your enrolled YubiKey. Touch its gold contact when it flashes."); byte[] secret = assertKeys(client, credentials, salts, a, pin); byte[] selectedId = a.selectedCredential; JSONObject requestJson = requestsById.get(CredentialSaltSelector.id(selectedId)); try { secureResult = new JSONObject().put("response", b64(secret)).put("request", requestJson.toString()); } finally { Arrays.fill(secret, (byte) 0); }
                }
            }
            catch (Exception exception) { error = KeyFailureMessage.describe(exception, (a.nfc ? "NFC-" : "USB-") + a.stage); }
            finally
            {
                // The connection is closed on every path. A close error is reported only when no
                // earlier error is already recorded.
                try { a.connectionOwner.close(); } catch (Exception exception) { if (error == null) error = KeyFailureMessage.describe(exception, (a.nfc ? "NFC-" : "USB-") + "CLOSE"); }
                // Wipes the worker's PIN copy and the shared buffer, whether the operation
                // succeeded or failed.
                if (pin != null) Arrays.fill(pin, '\0');
                a.pinBuffer.clear();
            }
            // A successful NFC enrollment goes to the removal prompt instead of completing. Every
            // other outcome closes the attempt and calls back. Either step is parked in pending
            // while the activity is in the background.
            String finalError = error; JSONObject finalResult = secureResult; ui.post(() -> { if (current != a || a.cancelled) return; Runnable r = () -> { if (current != a || a.cancelled) return; current = null; a.close(true); Callback callback = a.done; if (finalError != null) callback.failed(finalError); else callback.complete(finalResult); }; if (finalError == null && a.enroll && a.nfc) { Runnable prompt = () -> awaitEnrollmentRemoval(a, (NfcYubiKeyDevice) device, finalResult); if (foreground) prompt.run(); else a.pending = prompt; } else if (foreground) r.run(); else a.pending = r; });
        });
    }
    private void awaitEnrollmentRemoval(Attempt original, NfcYubiKeyDevice device, JSONObject registration) {
        // Needs the foreground; if the activity is in the background, this attempt stays current
        // with nothing parked.
        if (current != original || original.cancelled || !foreground) return; original.dialog.setTitle("First tap complete"); original.note.setText("Remove the YubiKey from the phone. Next, enter its PIN again and tap the same key to verify it. It is not registered until verification succeeds.");
        // Once the key leaves the field, the first attempt closes without a callback, and an
        // unlock attempt starts with the registration JSON as its request. Its response is copied
        // into the registration, which the original caller then receives. The title and note are
        // set after begin because begin makes the new attempt current.
        device.remove(() -> ui.post(() -> { if (current != original || original.cancelled || !foreground) return; current = null; original.close(false); begin(registration, false, new Callback() { @Override public void complete(JSONObject result) { try { registration.put("response", result.getString("response")); result.remove("response"); original.done.complete(registration); } catch (Exception error) { original.done.failed("The new key could not be verified. No key was added."); } } @Override public void failed(String error) { original.done.failed(error + " No key was added. Start registration again when ready."); } }); if (current != null) { current.dialog.setTitle("Verify new YubiKey · second tap"); current.note.setText("Enter the same key’s PIN again, choose Continue, then tap it against the phone. This final check registers the key."); } }));
    }
    /**
     * USB prefers the FIDO HID interface and falls back to smart card; NFC always uses smart card.
     * The connection is attached to the owner before the session is built, so close can reach it.
     */
    private static Ctap2Session openSession(Attempt attempt, YubiKeyDevice device) throws Exception
    {
        YubiKeyConnection connection;
        if (device instanceof UsbYubiKeyDevice)
        {
            UsbYubiKeyDevice usb = (UsbYubiKeyDevice) device;
            if (usb.supportsConnection(FidoConnection.class)) connection = usb.openConnection(FidoConnection.class);
            else connection = usb.openConnection(SmartCardConnection.class);
        }
        else if (device instanceof NfcYubiKeyDevice) connection = ((NfcYubiKeyDevice) device).openConnection(SmartCardConnection.class);
        else throw new IOException("Unsupported key connection");
        if (!attempt.connectionOwner.attach(connection)) return null;
        if (attempt.cancelled) return null;
        return connection instanceof FidoConnection ? new Ctap2Session((FidoConnection) connection) : new Ctap2Session((SmartCardConnection) connection);
    }
    /**
     * Used for a single credential; its salt must be exactly 32 bytes before the hmac-secret
     * request is built.
     */
    private static byte[] assertKey(Ctap2Client client, AttestedCredentialData credential, byte[] salt, Attempt a, char[] pin) throws Exception
    {
        if (a.cancelled) throw new GeneralSecurityException("Cancelled");
        if (salt.length != 32) throw new GeneralSecurityException("Invalid wrapping salt");
        Map<String, Object> salts = new HashMap<>();
        salts.put(CredentialSaltSelector.id(credential.getCredentialId()), b64url(salt));
        return assertKeys(client, Collections.singletonList(credential), salts, a, pin);
    }
    private static byte[] assertKeys(Ctap2Client client, List<AttestedCredentialData> credentials, Map<String, Object> salts, Attempt a, char[] pin) throws Exception
    {
        // An empty list, more than four credentials, or a cancelled attempt all fail before the
        // key is contacted.
        if (a.cancelled || credentials.isEmpty() || credentials.size() > 4) throw new GeneralSecurityException("Invalid key request");
        List<PublicKeyCredentialDescriptor> allowed = new ArrayList<>();
        for (AttestedCredentialData credential : credentials) allowed.add(new PublicKeyCredentialDescriptor("public-key", credential.getCredentialId(), null));
        byte[] challenge = random(32);
        byte[] clientData = clientData("webauthn.get", challenge);
        Map<String, Object> hmac = new HashMap<>();
        hmac.put("saltByCredential", salts);
        // User verification is required, and hmac-secret is requested with one salt per allowed
        // credential id.
        PublicKeyCredentialRequestOptions options = new PublicKeyCredentialRequestOptions(challenge, 60_000L, RP_ID, allowed, "required", Extensions.fromMap(Collections.singletonMap("hmacGetSecret", hmac)));
        PublicKeyCredential assertion;
        try { assertion = client.getAssertion(ClientDataProvider.fromClientDataJson(clientData), options, RP_ID, pin, a.command); }
        catch (MultipleAssertionsAvailable error) { throw new GeneralSecurityException("Unexpected multiple key assertions"); }
        AuthenticatorAssertionResponse response = (AuthenticatorAssertionResponse) assertion.getResponse();
        Map<?, ?> clientExtension = assertion.getClientExtensionResults().toMap(SerializationType.CBOR);
        Object extensionObject = clientExtension.get("hmacGetSecret");
        // The output is null if the key returned no hmac-secret result; it is still handed to the
        // verifier.
        byte[] secret = extensionObject == null ? null : (byte[]) ((Map<?, ?>) extensionObject).get("output1");
        AttestedCredentialData matched = null;
        // The returned id is matched against the allowed list with MessageDigest.isEqual.
        for (AttestedCredentialData credential : credentials) if (MessageDigest.isEqual(credential.getCredentialId(), assertion.getRawId())) { matched = credential; break; }
        // An id outside the list fails, and any secret is zeroed first.
        if (matched == null) { if (secret != null) Arrays.fill(secret, (byte) 0); throw new GeneralSecurityException("Unknown credential returned"); }
        // Set before verification; connect reads it only after this method returns normally.
        a.selectedCredential = matched.getCredentialId();
        try {
            // A failed verification zeroes the secret before the exception is rethrown, so an
            // unverified secret never leaves this method.
            AssertionVerifier.verify(publicKey(matched.getCosePublicKey()), matched.getCredentialId(), assertion.getRawId(), RP_ID, clientData, response.getClientDataJson(), response.getAuthenticatorData(), response.getSignature(), secret);
        } catch (Exception verificationFailed) {
            if (secret != null) Arrays.fill(secret, (byte) 0);
            throw verificationFailed;
        }
        return secret;
    }
    // Accepts only EC2 (kty 2) keys on P-256 (crv 1) with ES256 (alg -7).
    private static PublicKey publicKey(Map<Integer, ?> cose) throws Exception {
        // COSE labels: 1 is the key type, 3 the algorithm, -1 the curve, and -2 and -3 the x and y
        // coordinates. For example, kty 2 with alg -7 and crv 1 passes.
        if (!Integer.valueOf(2).equals(cose.get(1)) || !Integer.valueOf(-7).equals(cose.get(3)) || !Integer.valueOf(1).equals(cose.get(-1))) throw new GeneralSecurityException("Only ES256 Notes backup credentials are supported");
        // The named-curve parameters supply the ECParameterSpec needed for the public key spec.
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC"); parameters.init(new ECGenParameterSpec("secp256r1"));
        // The sign argument 1 reads the coordinates as unsigned big-endian values.
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(new BigInteger(1, (byte[]) cose.get(-2)), new BigInteger(1, (byte[]) cose.get(-3))), parameters.getParameterSpec(ECParameterSpec.class)));
    }
    /**
     * While in the background, the attempt is closed, including NFC discovery, but it stays
     * current, and the failure is parked so that resume delivers it.
     */
    private void fail(Attempt a, String error) { if (current != a) return; if (!foreground) { a.close(false); a.pending = () -> fail(a, error); return; } current = null; a.close(true); a.done.failed(error); }
    /**
     * Each call uses a new SecureRandom; these bytes serve as challenges, user ids and wrapping
     * salts.
     */
    private static byte[] random(int size) { byte[] value = new byte[size]; new SecureRandom().nextBytes(value); return value; }
    private static byte[] clientData(String type, byte[] challenge) throws Exception { return new JSONObject().put("type", type).put("challenge", b64url(challenge)).put("origin", "https://" + RP_ID).put("crossOrigin", false).toString().getBytes(StandardCharsets.UTF_8); }
    /**
     * Standard base64 without line breaks is used for stored and returned values, and unpadded
     * base64url for challenges and salts. decode expects standard base64.
     */
    public static String b64(byte[] data) { return Base64.encodeToString(data, Base64.NO_WRAP); } private static String b64url(byte[] data) { return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP); } private static byte[] decode(String b64) { return Base64.decode(b64, Base64.DEFAULT); }
}
