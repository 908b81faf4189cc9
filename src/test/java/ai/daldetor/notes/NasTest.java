/*
 * Tests NAS backup through the app's menus against a Samba share, reading the written files
 * straight from the local SHARE directory. settings() opens the NAS settings dialog and fills its
 * text fields by position. backUp() runs the save flow and returns the result dialog's message,
 * which holds the UNC path of the new file. JUnit makes a new instance for each test method, so
 * each test gets its own folder name from System.nanoTime(). That keeps one test's files apart
 * from the others'.
 */
package ai.daldetor.notes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Needs the Samba server that .ci/samba starts on 127.0.0.1. */
public class NasTest extends AppTest {
    /**
     * Local directory the tests read as the root of the "backups" share; a backup lands under
     * SHARE/folder.
     */
    static final File SHARE = new File("/tmp/daldetor-nas/share");
    /**
     * A fresh folder per test, so the file count of 2 in backupsLandOnTheShareAsNewFiles sees only
     * that test's backups.
     */
    final String folder = "daldetor/run-" + System.nanoTime();

    void settings(String... values) {
        tap("More");
        choose("NAS settings");
        List<EditText> fields = fields(dialog().getWindow().getDecorView());
        // The tests pass values in this order: address, share, folder, username, workgroup,
        // password. Passing fewer values leaves the later fields as they are.
        for (int i = 0; i < values.length; i++) type(fields.get(i), values[i]);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    String backUp(String kind) throws Exception {
        tap("More");
        choose("Save backup to NAS");
        choose(kind);
        // Only the Password kind asks for a password; the same value goes into both arguments.
        if (kind.equals("Password")) password(PASSWORD, PASSWORD);
        // The wait also ends on "NAS backup failed", so a failed upload makes the assert below
        // fail at once instead of timing out.
        await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title().startsWith("NAS backup"));
        assertEquals("NAS backup saved", title());
        // The message is the UNC path of the written file; callers take the text after the last
        // backslash as the file name.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test public void settingsAreRequiredAndComeBack() {
        launch();
        // The empty address gets this input rejected, and the dialog stays open for correction,
        // which is why it is dismissed with the negative button.
        settings("", "backups", "", "notesnas");
        assertEquals("Enter address, share and username", toast());
        assertTrue(dialog().isShowing());
        press(AlertDialog.BUTTON_NEGATIVE);
        settings("127.0.0.1", "backups", folder, "notesnas", "WORKGROUP", "nas-password-1");
        assertEquals("NAS settings saved on this phone", toast());
        tap("More");
        choose("NAS settings");
        // Reopening the dialog shows every saved value, password included, in the same field
        // order.
        assertEquals(List.of("127.0.0.1", "backups", folder, "notesnas", "WORKGROUP", "nas-password-1"),
                fields(dialog().getWindow().getDecorView()).stream().map(f -> f.getText().toString()).collect(Collectors.toList()));
    }

    @Test public void backupsLandOnTheShareAsNewFiles() throws Exception {
        NotesJobsTest.insert("Alpha", "one", 0, 1, 0);
        launch();
        tap("More");
        choose("Save backup to NAS");
        choose("Plain JSON");
        // With no saved settings, the backup attempt ends in the settings dialog instead of
        // uploading.
        assertEquals("Save your NAS settings first, then create the backup again", toast());
        assertEquals("NAS settings", title());
        press(AlertDialog.BUTTON_NEGATIVE);
        // The workgroup is left empty here, and the backups below still succeed.
        settings("127.0.0.1", "backups", folder, "notesnas", "", "nas-password-1");

        String first = backUp("Plain JSON");
        assertTrue(first, first.matches("\\\\\\\\127\\.0\\.0\\.1\\\\backups\\\\daldetor\\\\run-\\d+\\\\daldetor-notes-backup-[-\\d]+\\.json"));
        File json = new File(SHARE, folder + "/" + first.substring(first.lastIndexOf('\\') + 1));
        assertEquals("Alpha", new JSONObject(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("notes").getJSONObject(0).getString("title"));
        String second = backUp("Password");
        assertTrue(second, second.endsWith(".wwnotes"));
        byte[] sealed = Files.readAllBytes(new File(SHARE, folder + "/" + second.substring(second.lastIndexOf('\\') + 1)).toPath());
        // The sealed file decrypts to exactly the bytes of the plain JSON backup, so both backups
        // hold the same export.
        assertArrayEquals(Files.readAllBytes(json.toPath()), BackupEnvelope.decrypt(sealed, PASSWORD.toCharArray()));
        // Exactly two files: the second backup made a new file and did not overwrite the first.
        assertEquals(2, new File(SHARE, folder).list().length);
    }

    @Test public void aWrongNasPasswordFails() throws Exception {
        launch();
        settings("127.0.0.1", "backups", folder, "notesnas", "", "not-the-password");
        tap("More");
        choose("Save backup to NAS");
        choose("Plain JSON");
        await(() -> "NAS backup failed".equals(title()));
    }
}
