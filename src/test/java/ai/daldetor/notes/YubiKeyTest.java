/*
 * Walks the YubiKey backup-key flows: registering up to four keys, renaming and removing them, and
 * sealing a backup to every registered key so that either one restores it. Two YubiKeyStandIn
 * objects play separate physical keys with the same PIN. plug() changes which one is attached to
 * the activity. answer() plugs a key, types the PIN into the dialog's YubiKeyPinInput and
 * confirms. Once one key is registered, each change to the list must be authorized by a registered
 * key, which authorize() supplies. keys() reads back the stored list through BackupKeyStore and
 * BackupKeyRegistry.valid.
 */
package ai.daldetor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ai.daldetor.notes.hardware.YubiKeyPinInput;
import ai.daldetor.notes.stubs.YubiKeyStandIn;

import android.app.AlertDialog;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class YubiKeyTest extends AppTest {
    static final String PIN = "123456";
    final YubiKeyStandIn first = new YubiKeyStandIn(PIN), second = new YubiKeyStandIn(PIN);
    YubiKeyStandIn plugged;

    /**
     * Ends the activity's lifecycle after each test.
     */
    @After public void leave() { controller.pause().stop().destroy(); }

    void plug(YubiKeyStandIn key) {
        // Only one key is attached at a time; the previous one is unplugged before the next is
        // plugged in.
        if (plugged != null) plugged.unplug(app);
        plugged = key.plugIn(app);
        idle();
    }

    /**
     * The PIN field is the input of the first YubiKeyPinInput in the open dialog.
     */
    EditText pinField() { return views(dialog().getWindow().getDecorView(), YubiKeyPinInput.class).get(0).input; }

    /** Types the PIN into the open YubiKey dialog with this key connected. */
    void answer(YubiKeyStandIn key, String pin) {
        plug(key);
        type(pinField(), pin);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    void manage() {
        tap("More");
        choose("YubiKey backup keys");
    }

    void name(String label) {
        type(fields(dialog().getWindow().getDecorView()).get(0), label);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** Answers "Authorize key-list change" with this registered key. */
    void authorize(YubiKeyStandIn key) throws Exception {
        assertEquals("Authorize key-list change", title());
        press(AlertDialog.BUTTON_POSITIVE);
        answer(key, PIN);
    }

    void register(String label, YubiKeyStandIn authorizer, YubiKeyStandIn key) throws Exception {
        manage();
        choose("+ Register YubiKey");
        name(label);
        // name() confirms the label; this press accepts the dialog that follows it.
        press(AlertDialog.BUTTON_POSITIVE);
        // The first registration passes null: with no registered key there is nobody to authorize,
        // so enrolment starts directly.
        if (authorizer != null) {
            authorize(authorizer);
            await(() -> title().equals("Enroll YubiKey"));
        }
        answer(key, PIN);
        // Waits for a toast with either the key list back or no dialog showing. This covers both a
        // successful enrolment and the duplicate-key rejection.
        await(() -> toast() != null && (title().startsWith("Backup YubiKeys") || !dialog().isShowing()));
    }

    JSONArray keys() throws Exception { return BackupKeyRegistry.valid(new BackupKeyStore(app).load()).getJSONArray("keys"); }

    @Test public void registerKeysOnlyWithARegisteredKeysConsent() throws Exception {
        launch();
        register("Main key", null, first);
        assertEquals("YubiKey registered. Make a new backup to include it.", toast());
        // The title counts registered keys against the limit of four.
        assertEquals("Backup YubiKeys · 1 of 4", title());
        assertEquals(List.of("Main key", "+ Register YubiKey"), items());
        press(AlertDialog.BUTTON_NEGATIVE);
        register("Spare key", first, second);
        assertEquals(List.of("Main key", "Spare key", "+ Register YubiKey"), items());
        press(AlertDialog.BUTTON_NEGATIVE);
        // The second key authorizes its own re-enrolment, which is refused as a duplicate, so the
        // list keeps two keys.
        register("Again", second, second);
        assertEquals("This physical YubiKey is already registered. Use a different key for an independent backup.", toast());
        assertEquals(2, keys().length());
    }

    @Test public void wrongPinShortPinAndEmptyNameAddNothing() throws Exception {
        launch();
        manage();
        choose("+ Register YubiKey");
        name("   ");
        // A name of only spaces gets a field error and the dialog stays open, so the next name()
        // types into the same field.
        assertEquals("Use 1–40 characters", fields(dialog().getWindow().getDecorView()).get(0).getError().toString());
        name("Main key");
        press(AlertDialog.BUTTON_POSITIVE);
        answer(first, "12");
        // A two-character PIN is rejected in the dialog with a field error.
        assertEquals("Enter the key’s PIN (at least 4 characters).", pinField().getError().toString());
        answer(first, "654321");
        await(() -> toast() != null);
        assertTrue(toast(), toast().startsWith("The YubiKey PIN was rejected.") && toast().contains("Attempts remaining on the key: 7."));
        assertEquals(0, keys().length());
    }

    @Test public void renameAndRemoveNeedARegisteredKey() throws Exception {
        launch();
        register("Main key", null, first);
        choose("Main key");
        choose("Rename");
        name("Daily key");
        authorize(first);
        await(() -> title().startsWith("Backup YubiKeys") && items().contains("Daily key"));
        choose("Daily key");
        choose("Remove from future backups");
        assertEquals("Remove Daily key?", title());
        press(AlertDialog.BUTTON_POSITIVE);
        authorize(first);
        await(() -> title().equals("Backup YubiKeys · 0 of 4"));
        assertEquals(0, keys().length());
    }

    @Test public void noRowPastFourKeys() throws Exception {
        launch();
        JSONArray four = new JSONArray();
        for (int i = 0; i < 4; i++) {
            four.put(BackupKeyRegistryTest.key("Key " + i));
        }
        // Writes four keys straight into the store, bypassing registration.
        new BackupKeyStore(app).save(new JSONObject().put("revision", 4).put("keys", four));
        manage();
        assertEquals("Backup YubiKeys · 4 of 4", title());
        // The fifth row (index 4) replaces "+ Register YubiKey"; choosing it only shows a toast.
        assertEquals("Four keys registered", items().get(4));
        choose("Four keys registered");
        assertEquals("Four keys are already registered", toast());
    }

    @Test public void backupSealedToEveryKeyRestoresWithEither() throws Exception {
        NotesJobsTest.insert("Alpha", "one", 0, 1, 0);
        launch();
        register("Main key", null, first);
        press(AlertDialog.BUTTON_NEGATIVE);
        register("Spare key", first, second);
        tap("More");
        choose("Back up all notes");
        choose("YubiKey");
        answer(first, PIN);
        File file = File.createTempFile("backup", ".wwnotes");
        pick(10, file);
        byte[] sealed = Files.readAllBytes(file.toPath());
        // The file lists two recipients, one for each registered key.
        assertEquals(2, KeyBackupEnvelope.recipients(sealed).length());

        // Leaves only the first key on the phone, so the backup's second recipient is unknown
        // here. That is what leads to "Remember these backup keys?" after the restore.
        new BackupKeyStore(app).save(new JSONObject().put("revision", 3).put("keys", new JSONArray().put(keys().get(0))));
        restore(file);
        // The second key restores the backup although the phone no longer lists it; the file
        // carries its own recipients.
        answer(second, PIN);
        confirmRestore(1);
        // The restored Alpha is added beside the existing one, giving two rows.
        assertEquals("2", one("SELECT count(*) FROM notes WHERE title='Alpha'"));
        assertEquals("Remember these backup keys?", title());
        press(AlertDialog.BUTTON_POSITIVE);
        // Remembering the backup's keys changes the list, so a registered key (the first) must
        // authorize it.
        authorize(first);
        await(() -> "Backup keys remembered".equals(toast()));
        assertEquals(2, keys().length());
    }
}
