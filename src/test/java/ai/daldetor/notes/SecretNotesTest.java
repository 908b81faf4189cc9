/*
 * Covers turning a note secret and back, unlocking it through the biometric prompt, and locking it
 * on demand or when the activity pauses. Robolectric's ShadowBiometricPrompt plays the user
 * passing or cancelling the prompt, and screenLock(true) provides the device lock the feature
 * needs. A secret row keeps an empty title, kind -1 and an encrypted body. app.secretCipher
 * decrypts that body to a JSON object of the note's fields, given the row id (1 in these tests).
 */
package ai.daldetor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.hardware.biometrics.BiometricPrompt;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;

public class SecretNotesTest extends AppTest {
    /**
     * Completes the open prompt, then idles so the app's callback runs before the next step.
     */
    static void unlock() { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); idle(); }

    void makeSecret() {
        tap("Options");
        choose("Make secret");
        // Confirming the dialog is not enough on its own; a biometric prompt still follows.
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** Opens a public note "Diary" and makes it secret. */
    void secretDiary() {
        NotesJobsTest.insert("Diary", "dear diary", 0, 1, 0);
        launch();
        screenLock(true);
        tap("Diary");
        makeSecret();
        unlock();
    }

    @Test public void makeSecretEncryptsUnderThePhoneKey() throws Exception {
        secretDiary();
        assertEquals("Secret note saved. Tap it to unlock.", toast());
        // The title is cleared in the row; it lives only inside the encrypted body.
        assertEquals("", one("SELECT title FROM notes"));
        assertEquals("-1", one("SELECT kind FROM notes WHERE secret=1"));
        String body = one("SELECT body FROM notes");
        assertFalse(body.contains("dear diary"));
        assertEquals("dear diary", new JSONObject(app.secretCipher.decrypt(1, body)).getString("body"));
        assertTrue(screen().contains("🔒 Secret note"));
    }

    @Test public void makeSecretNeedsAScreenLockAndAPassedPrompt() {
        NotesJobsTest.insert("Diary", "dear diary", 0, 1, 0);
        launch();
        tap("Diary");
        makeSecret();
        // Without a screen lock the request is refused with this toast and no prompt appears.
        assertTrue(toast().startsWith("Secret notes need Android 11 or later and a phone PIN"));
        screenLock(true);
        makeSecret();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        idle();
        assertEquals("0", one("SELECT secret FROM notes"));
        // A cancelled prompt leaves the row public with its plain body untouched.
        assertEquals("dear diary", one("SELECT body FROM notes"));
    }

    @Test public void unlockEditLockAndConcealOnLeaving() throws Exception {
        secretDiary();
        tap("🔒 Secret note");
        // app.title stays null until the prompt is passed, so no editor exists while locked.
        assertNull(app.title);
        unlock();
        assertEquals("Diary", app.title.getText().toString());
        assertEquals("dear diary", app.body.getText().toString());
        type(app.body, "new words");
        // Edits to an unlocked secret note are saved encrypted after the same 400 ms delay as
        // plain notes.
        later(400);
        String body = one("SELECT body FROM notes");
        assertFalse(body.contains("new words"));
        assertEquals("new words", new JSONObject(app.secretCipher.decrypt(1, body)).getString("body"));
        tap("Options");
        choose("Lock now");
        assertNull(app.title);
        assertFalse(screen().contains("new words"));

        tap("🔒 Secret note");
        unlock();
        assertEquals("new words", app.body.getText().toString());
        controller.pause();
        // Pausing the activity locks the note again and removes its text from the screen.
        assertNull(app.title);
        assertFalse(screen().contains("new words"));
        controller.resume();
        tap("🔒 Secret note");
        // After resuming, opening the note asks for the prompt again instead of showing the
        // editor.
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertNull(app.title);
    }

    @Test public void makePublicWritesPlaintextBack() {
        secretDiary();
        tap("🔒 Secret note");
        unlock();
        tap("Options");
        choose("Make public");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("0", one("SELECT secret FROM notes"));
        // Making the note public writes the title and plain body back into the row.
        assertEquals("Diary", one("SELECT title FROM notes"));
        app.onBackPressed();
        tap("Diary");
        assertEquals("dear diary", app.body.getText().toString());
    }

    @Test public void aBodyMovedToAnotherRowDoesNotDecrypt() {
        secretDiary();
        // Copies row 1's encrypted body into a new secret row whose updated value (9e12) makes it
        // the newest secret card. Decrypting it under the new row's id fails, which gives the
        // toast below.
        app.db.execSQL("INSERT INTO notes (title, body, secret, updated) SELECT '', body, 1, 9e12 FROM notes WHERE id=1");
        // The row was inserted behind the app's back, so the list is redrawn to show it.
        app.renderNotes();
        tap("🔒 Secret note");
        unlock();
        assertTrue(toast().startsWith("Could not unlock this secret note."));
        assertNull(app.title);
    }
}
