/*
 * Drives the hardware-key backup flows through dialogs: managing the list of registered keys,
 * creating key-encrypted backups and restoring them. Hardware round trips go through Transport,
 * and key-list reads and writes go through Store. state() reloads from the store on each call
 * rather than caching. Each hardware operation takes a fresh value of the shared generation
 * counter before calling the transport. Its callback acts only if that value is still current and
 * the host is resumed, so stop(), dispose() or a newer operation silently cancels older results.
 * Registering, renaming, removing and remembering keys all pass through authorizeKeys, which
 * demands a verified response from an already registered key once any exist.
 */
package ai.daldetor.notes;

import ai.daldetor.notes.hardware.YubiKeyUnlock;

import android.app.AlertDialog;
import android.widget.EditText;

import java.util.Arrays;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** FIDO2 backup key workflow: key registration, YubiKey backups and restores. */
public final class HardwareBackupUi {

  /**
   * Persistence seam for the key-list JSON; the public constructor backs it with BackupKeyStore,
   * while the package-private constructor accepts any implementation.
   */
  interface Store {
    JSONObject load() throws Exception;

    void save(JSONObject state) throws Exception;
  }

  /**
   * Hardware seam: enroll and unlock report asynchronously through the callback, and the other
   * methods pass lifecycle events on to the device layer.
   */
  interface Transport {
    void enroll(JSONArray publicKeys, YubiKeyUnlock.Callback callback);

    void unlock(JSONArray publicKeys, YubiKeyUnlock.Callback callback);

    boolean pauseForUsbPermission();

    void resume();

    void stop();

    void dispose();
  }

  final MainActivity host;
  final Store store;
  final Transport transport;
  /**
   * Bumped at the start of each hardware operation and by stop() and dispose(); callbacks compare
   * it with the value they captured so that stale results are discarded.
   */
  long generation;

  /**
   * Lets other code in the package supply its own Store and Transport.
   */
  HardwareBackupUi(MainActivity host, Store store, Transport transport) {
    this.host = host;
    this.store = store;
    this.transport = transport;
  }

  /**
   * Wires the store to a BackupKeyStore and the transport to a YubiKeyUnlock, both bound to the
   * host; Transport.unlock maps to unlockChoices.
   */
  public HardwareBackupUi(MainActivity host) {
    this(
        host,
        new Store() {
          final BackupKeyStore disk = new BackupKeyStore(host);

          @Override
          public JSONObject load() throws Exception {
            return disk.load();
          }

          @Override
          public void save(JSONObject state) throws Exception {
            disk.save(state);
          }
        },
        new Transport() {
          final YubiKeyUnlock hardware = new YubiKeyUnlock(host);

          @Override
          public void enroll(JSONArray publicKeys, YubiKeyUnlock.Callback callback) {
            hardware.enroll(publicKeys, callback);
          }

          @Override
          public void unlock(JSONArray publicKeys, YubiKeyUnlock.Callback callback) {
            hardware.unlockChoices(publicKeys, callback);
          }

          @Override
          public boolean pauseForUsbPermission() {
            return hardware.pauseForUsbPermission();
          }

          @Override
          public void dispose() {
            hardware.dispose();
          }

          @Override
          public void resume() {
            hardware.resume();
          }

          @Override
          public void stop() {
            hardware.stop();
          }
        });
  }

  boolean pauseForUsbPermission() {
    return transport.pauseForUsbPermission();
  }

  void resume() {
    transport.resume();
  }

  void stop() {
    // Raising generation before stopping makes any callback still in flight see a mismatched token
    // and do nothing.
    generation++;
    transport.stop();
  }

  void dispose() {
    generation++;
    transport.dispose();
  }

  /**
   * Each action therefore sees the latest saved list as returned by BackupKeyRegistry.valid; any
   * load or validation exception propagates to the caller's error toast.
   */
  JSONObject state() throws Exception {
    return BackupKeyRegistry.valid(store.load());
  }

  void authorizeKeys(Runnable action) {
    try {
      JSONObject current = state();
      JSONArray keys = current.getJSONArray("keys");
      // With no registered keys there is nothing to authenticate against, so the change runs
      // immediately, as it does for the first registration.
      if (keys.length() == 0) {
        action.run();
        return;
      }
      // The captured token ties this dialog's callback to this request; any later operation or
      // stop() makes it stale.
      long token = ++generation;
      new AlertDialog.Builder(host)
          .setTitle("Authorize key-list change")
          .setMessage(
              "First authenticate with a currently registered YubiKey. To add a key, you will then"
                  + " connect the new one.")
          .setNegativeButton("Cancel", null)
          .setPositiveButton(
              "Continue",
              (dialog, which) ->
                  transport.unlock(
                      keys,
                      new YubiKeyUnlock.Callback() {
                        @Override
                        public void complete(JSONObject response) {
                          byte[] secret = null;
                          try {
                            // Decoding comes before the staleness check, so the finally block
                            // wipes the 32 bytes and removes the field even when the result is
                            // then dropped.
                            secret = KeyBackupEnvelope.bytes(response.getString("response"), 32);
                            response.remove("response");
                            // Stale or backgrounded results end here without running the action or
                            // showing any toast.
                            if (token != generation || !host.resumed) {
                              return;
                            }
                            // The action runs only if the response maps to a registered key and
                            // verifies against that registration; any failure, including an
                            // unknown key, lands in the single authentication-failed toast.
                            JSONObject selected = selected(keys, response);
                            KeyBackupEnvelope.verifyResponse(selected, secret);
                            action.run();
                          } catch (Exception e) {
                            host.toast("Key list unchanged: authentication failed");
                          } finally {
                            if (secret != null) { Arrays.fill(secret, (byte) 0); }
                            response.remove("response");
                          }
                        }

                        @Override
                        public void failed(String message) {
                          // Failure messages appear only for the current operation while the host
                          // is resumed.
                          if (token == generation && host.resumed) {
                            host.toast(message);
                          }
                        }
                      }))
          .show();
      } catch (Exception e) {
      host.toast("Could not authorize key-list change");
    }
  }

  public void manage() { showManager(); }

  void showManager() {
    try {
      // Example with two keys: labels becomes [first label, second label, "+ Register YubiKey"],
      // and tapping index 2 starts register().
      JSONArray keys = state().getJSONArray("keys");
      String[] labels = new String[keys.length() + 1];
      for (int index = 0; index < keys.length(); index++) {
        labels[index] = keys.getJSONObject(index).getString("label");
      }
      // The extra last row stays even at four keys, where tapping it only reports the limit.
      labels[keys.length()] =
          keys.length() < 4
              ? "+ Register YubiKey"
              : "Four keys registered";
      new AlertDialog.Builder(host)
          .setTitle("Backup YubiKeys · " + keys.length() + " of 4")
          .setItems(
              labels,
              (dialog, which) -> {
                if (which == keys.length()) {
                  if (keys.length() < 4) { register(); }
                  else host.toast("Four keys are already registered");
                } else {
                  try { keyOptions(keys.getJSONObject(which)); }
                  catch (Exception e) { host.toast("Could not read key registration"); }
                }
              })
          .setNegativeButton("Close", null)
          .show();
    } catch (Exception e) {
      host.toast("Could not read backup key registrations. Existing backups are unchanged.");
    }
  }

  void labelDialog(String title, String current, Consumer<String> action) {
    EditText input = new EditText(host);
    input.setSingleLine();
    input.setHint("Key name, for example Spare key");
    input.setText(current);
    AlertDialog dialog =
        new AlertDialog.Builder(host)
            .setTitle(title)
            .setView(input)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Save", null)
            .create();
    // The Save listener is installed after the dialog is shown so that invalid input can keep it
    // open; a positive listener set on the builder would dismiss the dialog on every click.
    dialog.setOnShowListener(
        shown ->
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                ignored -> {
                  String value = input.getText().toString().trim();
                  // Length is checked after trimming, so "  Spare  " is saved as "Spare" and a
                  // blank entry is rejected.
                  if (value.isEmpty() || value.length() > 40) {
                    input.setError("Use 1–40 characters");
                    return;
                  }
                  dialog.dismiss();
                  action.accept(value);
                }));
    dialog.show();
  }

  void register() {
    try {
      // This snapshot, including its revision, is carried through the name and confirmation
      // dialogs into enroll().
      JSONObject current = state();
      if (current.getJSONArray("keys").length() >= 4) {
        host.toast("Four keys are already registered");
        return;
      }
      labelDialog("Name this YubiKey", "", label ->
          new AlertDialog.Builder(host)
              .setTitle("Register a backup YubiKey?")
              .setMessage(
                  "Use a different physical key for each slot. Enter its FIDO2 PIN, connect USB-C"
                      + " or hold it at the NFC reader, and follow the prompts. NFC registration"
                      + " uses two taps, with removal and PIN entry between them. Notes creates a"
                      + " separate credential; Vault enrollments remain unchanged. Make a new"
                      + " backup after adding a key so it can restore that backup.")
              .setNegativeButton("Cancel", null)
              .setPositiveButton("Register", (dialog, which) -> authorizeKeys(() -> enroll(label, current)))
              .show());
    } catch (Exception e) { host.toast("Could not prepare key registration"); }
  }

  /**
   * Enrolls a new device credential against the keys in the snapshot, then saves the registration
   * only if the stored list has not changed since that snapshot.
   */
  void enroll(String label, JSONObject snapshot) {
    try {
      JSONArray keys = snapshot.getJSONArray("keys");
      int revision = snapshot.getInt("revision");
      long token = ++generation;
      transport.enroll(keys, new YubiKeyUnlock.Callback() {
        @Override public void complete(JSONObject response) {
          byte[] secret = null;
          try {
            secret = KeyBackupEnvelope.bytes(response.getString("response"), 32);
            response.remove("response");
            if (token != generation || !host.resumed) return;
            JSONObject latest = state();
            // If another change saved a different revision meanwhile, for example snapshot 3
            // against stored 4, the throw abandons the enrollment with the try-again toast instead
            // of extending a list the user did not see.
            if (latest.getInt("revision") != revision) throw new IllegalStateException();
            // The registration is built from the label, the credential and salt returned by the
            // device, and the secret; it is added to the freshly loaded state, not to the
            // snapshot.
            JSONObject registration = KeyBackupEnvelope.registration(
                label, response.getString("credential"), response.getString("salt"), secret);
            store.save(BackupKeyRegistry.add(latest, registration));
            host.toast("YubiKey registered. Make a new backup to include it.");
            showManager();
          } catch (Exception e) {
            host.toast("No key was added. The key list may have changed; try again.");
          } finally {
            if (secret != null) Arrays.fill(secret, (byte) 0);
            response.remove("response");
          }
        }
        @Override public void failed(String message) {
          if (token == generation && host.resumed) host.toast(message);
        }
      });
      } catch (Exception e) { host.toast("Could not start YubiKey registration"); }
  }

  /**
   * Offers rename or removal for one registration, identified by its id; both changes are
   * authorized first, then applied to a freshly loaded state, and the manager reopens afterwards.
   */
  void keyOptions(JSONObject key) throws Exception {
    String id = key.getString("id");
    String label = key.getString("label");
    new AlertDialog.Builder(host)
        .setTitle(label)
        .setItems(
            new String[] {"Rename", "Remove from future backups"},
            (dialog, option) -> {
              // Index 0 is Rename; the only other item is removal.
              if (option == 0) {
                labelDialog("Rename YubiKey", label, newLabel -> authorizeKeys(() -> {
                  try { store.save(BackupKeyRegistry.rename(state(), id, newLabel)); showManager(); }
                  catch (Exception e) { host.toast("Could not rename key"); }
                }));
              } else {
                new AlertDialog.Builder(host)
                    .setTitle("Remove " + label + "?")
                    .setMessage(
                        "New backups will no longer include this key. Older backups still accept"
                            + " their original keys. This does not erase or reset the physical"
                            + " YubiKey.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Remove", (confirm, selected) -> authorizeKeys(() -> {
                      try { store.save(BackupKeyRegistry.remove(state(), id)); showManager(); }
                      catch (Exception e) { host.toast("Could not remove key registration"); }
                    }))
                    .show();
              }
            })
        .show();
  }

  /**
   * Maps a hardware response to a registration: the response's request field is itself a JSON
   * string whose id and credential must both match one entry, otherwise a SecurityException is
   * thrown.
   */
  JSONObject selected(JSONArray keys, JSONObject response) throws Exception {
    JSONObject request = new JSONObject(response.getString("request"));
    String id = request.getString("id");
    for (int index = 0; index < keys.length(); index++) {
      JSONObject key = keys.getJSONObject(index);
      if (key.getString("id").equals(id)
          && key.getString("credential").equals(request.getString("credential"))) {
        return key;
      }
    }
    throw new SecurityException("Unknown key response");
  }

  public void createBackup(boolean toNas) {
    try {
      JSONArray keys = state().getJSONArray("keys");
      // With no keys there is nothing to encrypt to, so the user is steered to registration
      // instead.
      if (keys.length() == 0) {
        new AlertDialog.Builder(host)
            .setTitle("Register a YubiKey first")
            .setMessage("Register up to four keys for encrypted backups. Password backups remain available.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Register keys", (dialog, which) -> manage())
            .show();
        return;
      }
      long token = ++generation;
      transport.unlock(keys, new YubiKeyUnlock.Callback() {
        @Override public void complete(JSONObject response) {
          byte[] secret = null;
          try {
            secret = KeyBackupEnvelope.bytes(response.getString("response"), 32);
            response.remove("response");
            if (token != generation || !host.resumed) return;
            // The touch only proves possession of a registered key; encrypt then receives the
            // whole keys array, not just the key that answered.
            KeyBackupEnvelope.verifyResponse(selected(keys, response), secret);
            host.runBackupTask(
                () -> host.protectedBackup(data -> KeyBackupEnvelope.encrypt(data, keys)),
                backup -> {
                  // Backups that finish after cancellation or while the host is paused are zeroed
                  // instead of delivered.
                  if (token == generation && host.resumed) {
                    host.deliverBackup(backup, toNas, true);
                  } else {
                    Arrays.fill(backup, (byte) 0);
                  }
                });
          } catch (Exception e) {
            host.toast("Could not create a YubiKey backup. No unencrypted backup was written.");
          } finally {
            if (secret != null) Arrays.fill(secret, (byte) 0);
            response.remove("response");
          }
        }
        @Override public void failed(String message) {
          if (token == generation && host.resumed) host.toast(message);
        }
      });
      } catch (Exception e) { host.toast("Could not read backup keys"); }
  }

  public void restore(byte[] file) {
    try {
      // The acceptable keys come from the backup file itself rather than the local registry, so
      // restore does not read the store at all.
      JSONArray recipients = KeyBackupEnvelope.recipients(file);
      long token = ++generation;
      transport.unlock(recipients, new YubiKeyUnlock.Callback() {
        @Override public void complete(JSONObject response) {
          byte[] secret = null;
          try {
            secret = KeyBackupEnvelope.bytes(response.getString("response"), 32);
            response.remove("response");
            if (token != generation || !host.resumed) return;
            JSONObject selected = selected(recipients, response);
            // The lambda needs an effectively final reference; nulling secret below keeps the
            // outer finally block from zeroing bytes the task still reads.
            byte[] key = secret;
            // The backup task owns the secret from here and wipes it when done.
            secret = null;
            host.runBackupTask(
                () -> {
                  try { return KeyBackupEnvelope.decrypt(file, selected.getString("id"), key); }
                  finally { Arrays.fill(key, (byte) 0); }
                },
                restored -> {
                  if (token == generation && host.resumed) {
                    // Once the restore is offered, the callback lets the user keep this backup's
                    // keys locally.
                    host.offerRestore(restored, true, () -> remember(recipients));
                  } else {
                    Arrays.fill(restored, (byte) 0);
                  }
                });
          } catch (Exception e) {
            host.toast("Could not unlock this YubiKey backup");
          } finally {
            if (secret != null) Arrays.fill(secret, (byte) 0);
            response.remove("response");
          }
        }
        @Override public void failed(String message) {
          if (token == generation && host.resumed) host.toast(message);
        }
      });
    } catch (Exception e) { host.toast("Invalid or unsupported YubiKey backup"); }
  }

  void remember(JSONArray recipients) {
    new AlertDialog.Builder(host)
        .setTitle("Remember these backup keys?")
        .setMessage(
            "Keep the public registrations from this backup so you can use these keys for new"
                + " backups on this phone. No YubiKey PIN or private encryption key is stored. Up"
                + " to four keys total.")
        .setNegativeButton("Not now", null)
        // Like any other key-list change, this first asks a registered key when one exists.
        .setPositiveButton("Remember", (dialog, which) -> authorizeKeys(() -> {
          try {
            JSONObject current = state();
            // Any exception from loading, merging or saving ends in the unchanged-list toast.
            JSONObject merged = BackupKeyRegistry.merge(current, recipients);
            store.save(merged);
            host.toast("Backup keys remembered");
          } catch (Exception e) {
            host.toast(
                "Key list was not changed. There may be more than four keys or a conflicting"
                    + " registration.");
          }
        }))
        .show();
  }
}
