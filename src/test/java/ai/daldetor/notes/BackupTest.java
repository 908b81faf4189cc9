package ai.daldetor.notes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class BackupTest extends AppTest {
    File backUp(String kind) throws Exception {
        tap("More");
        choose("Back up all notes");
        choose(kind);
        if (kind.equals("Password")) password(PASSWORD, PASSWORD);
        File file = File.createTempFile("backup", ".bin");
        pick(10, file);
        assertEquals("Backup saved", toast());
        return file;
    }

    long secretNote(String title, String body) throws Exception {
        ContentValues v = new ContentValues();
        v.put("secret", 1);
        long id = app.db.insert("notes", null, v);
        v.put("body", app.secretCipher.encrypt(id, new JSONObject().put("title", title).put("body", body).put("kind", 0).toString()));
        app.db.update("notes", v, "id=" + id, null);
        return id;
    }

    @Test public void passwordBackupRestoresSecretsStillSecret() throws Exception {
        NotesJobsTest.insert("Alpha", "one", 0, 1, 0);
        NotesJobsTest.insert("Beta", "two", 1, 2, 0);
        launch();
        secretNote("Diary", "dear diary");
        screenLock(true);
        tap("More");
        choose("Back up all notes");
        assertEquals(List.of("Password", "YubiKey"), items());
        choose("Password");
        assertFalse(dialog().isShowing());
        SecretNotesTest.unlock();
        password("elevenchars", "elevenchars");
        assertEquals("Use at least 12 characters and match both passwords", toast());
        password(PASSWORD, PASSWORD + "!");
        assertTrue(dialog().isShowing());
        controller.pause().resume();
        password(PASSWORD, PASSWORD);
        await(() -> "Could not unlock or prepare this backup. Check its password and file.".equals(toast()));
        tap("More");
        choose("Back up all notes");
        choose("Password");
        SecretNotesTest.unlock();
        password(PASSWORD, PASSWORD);
        File file = File.createTempFile("backup", ".wwnotes");
        pick(10, file);
        assertEquals("Backup saved", toast());
        byte[] sealed = Files.readAllBytes(file.toPath());
        assertTrue(BackupEnvelope.isEncrypted(sealed));
        assertFalse(new String(sealed, StandardCharsets.ISO_8859_1).contains("Alpha"));

        app.db.delete("notes", null, null);
        restore(file);
        password("wrong password", null);
        await(() -> "Could not unlock or prepare this backup. Check its password and file.".equals(toast()));
        assertEquals(0, count("1"));
        restore(file);
        password(PASSWORD, null);
        confirmRestore(3);
        assertEquals("Alpha", one("SELECT title FROM notes WHERE body='one' AND pinned=0"));
        assertEquals("", one("SELECT title FROM notes WHERE secret=1"));
        long id = Long.parseLong(one("SELECT id FROM notes WHERE secret=1"));
        assertEquals("dear diary", new JSONObject(app.secretCipher.decrypt(id, one("SELECT body FROM notes WHERE id=" + id))).getString("body"));
    }

    @Test public void plainJsonRoundTripsEveryField() throws Exception {
        launch();
        app.db.execSQL("INSERT INTO notes (title, body, pinned, deleted, updated, kind) VALUES ('Alpha', '[ ] eggs', 1, 0, 5, 1), ('Beta', 'two', 0, 1, 7, 0)");
        File file = backUp("Plain JSON");
        assertEquals("daldetor-notes-v1", new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getString("format"));
        restore(file);
        confirmRestore(2);
        assertEquals("2", one("SELECT count(*) FROM notes WHERE title='Alpha' AND body='[ ] eggs' AND pinned=1 AND deleted=0 AND updated=5 AND kind=1"));
        assertEquals("2", one("SELECT count(*) FROM notes WHERE title='Beta' AND pinned=0 AND deleted=1 AND updated=7 AND kind=0"));
    }

    @Test public void unreadableFilesAddNothing() throws Exception {
        launch();
        File file = File.createTempFile("backup", ".json");
        for (String content : new String[] {"not a backup",
                "{\"format\":\"daldetor-notes-v1\",\"notes\":[{\"title\":\"t\",\"body\":\"b\",\"pinned\":0,\"deleted\":0,\"updated\":1,\"secret\":true}]}"}) {
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
            restore(file);
            assertEquals("Could not read this backup", toast());
        }
        assertEquals(0, count("1"));
    }

    @Test public void envelopeRefusesAChangedByteOrAWrongPassword() throws Exception {
        byte[] plain = "{\"notes\":[]}".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = BackupEnvelope.encrypt(plain, PASSWORD.toCharArray());
        assertArrayEquals(plain, BackupEnvelope.decrypt(sealed, PASSWORD.toCharArray()));
        assertThrows(Exception.class, () -> BackupEnvelope.decrypt(sealed, "wrong password".toCharArray()));
        for (int index : new int[] {12, sealed.length - 1}) {
            byte[] changed = sealed.clone();
            changed[index] ^= 1;
            assertThrows(Exception.class, () -> BackupEnvelope.decrypt(changed, PASSWORD.toCharArray()));
        }
    }
}
