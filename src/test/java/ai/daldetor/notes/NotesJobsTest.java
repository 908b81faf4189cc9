/*
 * Drives the main notes screen end to end: list order, search, autosave, checklists, pinning,
 * sharing, trash and the About dialog. insert() writes rows straight into the notes table, and the
 * NAS, secret-note and YubiKey tests reuse it to seed data. Rows inserted before launch() appear
 * at start-up; the first test calls launch() again after inserting so the list shows them. cards()
 * cuts the visible texts down to the note titles used here, so list order can be compared as a
 * plain list.
 */
package ai.daldetor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class NotesJobsTest extends AppTest {
    /**
     * pinned and secret are 0/1 flags, and updated is the timestamp the home list sorts on, newest
     * first after pinned notes. Each call opens and closes its own database connection.
     */
    static void insert(String title, String body, int pinned, long updated, int secret) {
        ContentValues v = new ContentValues();
        v.put("title", title); v.put("body", body); v.put("pinned", pinned); v.put("updated", updated); v.put("secret", secret);
        try (android.database.sqlite.SQLiteDatabase db = NotesDatabase.open(RuntimeEnvironment.getApplication())) { db.insert("notes", null, v); }
    }

    List<String> cards() {
        // Only these exact titles count as cards, optionally prefixed by "★  " for pinned notes;
        // headers, hints and other screen text are dropped. "🔒 Secret note" is how a secret row is
        // shown.
        return screen().stream().filter(t -> t.matches("(★  )?(Alpha|Beta|Gamma|Buy Milk|Shopping|100% sure|🔒 Secret note|Groceries)")).collect(Collectors.toList());
    }

    void newNote(String kind) { tap("+ New note"); choose(kind); }

    void options(String item) { tap("Options"); choose(item); }

    @Test public void homeListsPinnedThenNewestAndOpensCards() {
        launch();
        assertTrue(screen().containsAll(List.of("Daldetor Notes", "A little space for your thoughts.", "+ New note", "More",
                "Your first note starts here.\nTap + New note to begin.")));
        insert("Alpha", "first", 0, 1000, 0);
        insert("Beta", "pinned", 1, 500, 0);
        insert("Gamma", "newest", 0, 2000, 0);
        launch();
        // Beta is pinned and listed first despite the oldest timestamp (500); then Gamma (2000)
        // comes before Alpha (1000).
        assertEquals(List.of("★  Beta", "Gamma", "Alpha"), cards());
        tap("Gamma");
        assertEquals("Gamma", app.title.getText().toString());
        assertEquals("newest", app.body.getText().toString());
    }

    @Test public void searchMatchesSubstringsOnlyOfPublicNotes() {
        insert("Buy Milk", "", 0, 1, 0);
        insert("Shopping", "oat milk", 0, 2, 0);
        insert("100% sure", "bread", 0, 3, 0);
        // A secret row with an empty title: it counts among the four cards, but its body "sealed"
        // is never searched.
        insert("", "sealed", 0, 4, 1);
        launch();
        EditText search = fields(app.getWindow().getDecorView()).get(0);
        assertEquals(4, cards().size());
        type(search, "milk");
        // Matching ignores case and looks at bodies too. Shopping matches through "oat milk" and
        // Buy Milk through its title, and Shopping (updated 2) precedes Buy Milk (1).
        assertEquals(List.of("Shopping", "Buy Milk"), cards());
        // "%" and "_" are matched literally, not as SQL LIKE wildcards. "%" finds only "100%
        // sure", and "_" finds nothing.
        type(search, "%");
        assertEquals(List.of("100% sure"), cards());
        type(search, "_");
        assertTrue(screen().contains("No matching notes."));
        type(search, "zzz");
        assertTrue(screen().contains("No matching notes."));
    }

    @Test public void writingAutosavesAndBackGoesHome() {
        launch();
        newNote("Note");
        type(app.title, "Groceries");
        type(app.body, "eggs");
        // No row exists 399 ms after typing; one more millisecond brings the saved row, so the
        // save delay this test pins is 400 ms.
        later(399);
        assertEquals(0, count("1"));
        later(1);
        assertEquals("eggs", one("SELECT body FROM notes WHERE title='Groceries'"));
        assertTrue(screen().contains("Saved on this phone"));
        app.onBackPressed();
        assertEquals(List.of("Groceries"), cards());
        // A new note left without any text is not stored, so the count stays at one.
        newNote("Note");
        app.onBackPressed();
        assertEquals(1, count("1"));
        assertTrue(screen().contains("A little space for your thoughts."));
    }

    @Test public void checklistItemsTickAddRemoveAndConvert() {
        launch();
        newNote("Checklist");
        // A new checklist starts with one unchecked, empty item, stored as "[ ] ".
        assertEquals("[ ] ", one("SELECT body FROM notes"));
        CheckBox box = views(app.checklist, CheckBox.class).get(0);
        box.performClick();
        idle();
        assertEquals("[x] ", one("SELECT body FROM notes"));
        type(fields(app.checklist).get(0), "eggs");
        tap("+ Add item");
        type(fields(app.checklist).get(1), "milk");
        later(400);
        // Checklist bodies hold one item per line, each with a "[x] " or "[ ] " prefix.
        assertEquals("[x] eggs\n[ ] milk", one("SELECT body FROM notes"));
        // The first × removes "eggs", leaving only the milk item.
        tap("×");
        assertEquals("[ ] milk", one("SELECT body FROM notes"));

        app.onBackPressed();
        newNote("Note");
        type(app.body, "eggs\n[x] milk");
        options("Checklist / plain text");
        // Converting to a checklist gives unmarked lines "[ ] " and keeps the tick already on "[x]
        // milk"; kind goes from 0 to 1.
        assertEquals("[ ] eggs\n[x] milk", one("SELECT body FROM notes WHERE kind=1"));
        assertEquals(2, fields(app.checklist).size());
        options("Checklist / plain text");
        // Converting back strips the markers and the ticks with them; kind returns to 0.
        assertEquals("eggs\nmilk", one("SELECT body FROM notes WHERE kind=0"));
    }

    @Test public void pinMovesTheCardFirstAndBack() {
        insert("Alpha", "", 0, 1, 0);
        insert("Beta", "", 0, 2, 0);
        launch();
        tap("Alpha");
        options("Pin / unpin");
        app.onBackPressed();
        // Alpha stays ahead of Beta after unpinning although it was inserted with the older
        // timestamp, so toggling the pin refreshes its place in the newest-first order.
        assertEquals(List.of("★  Alpha", "Beta"), cards());
        tap("★  Alpha");
        options("Pin / unpin");
        app.onBackPressed();
        assertEquals(List.of("Alpha", "Beta"), cards());
    }

    @Test public void shareOffersTitleAndBody() {
        insert("Alpha", "some text", 0, 1, 0);
        launch();
        tap("Alpha");
        options("Share text");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text is the title, a blank line, then the body.
        assertEquals("Alpha\n\nsome text", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void trashRestoresAndDeletesForever() {
        insert("Alpha", "", 0, 1, 0);
        launch();
        tap("Alpha");
        options("Move to trash");
        assertTrue(cards().isEmpty());
        tap("More");
        choose("Open trash");
        assertEquals(List.of("Alpha"), cards());
        tap("Alpha");
        choose("Restore note");
        assertTrue(screen().contains("Your trash is empty."));
        tap("Back to notes");
        assertEquals(List.of("Alpha"), cards());

        tap("Alpha");
        options("Move to trash");
        tap("More");
        choose("Open trash");
        tap("Alpha");
        choose("Delete forever");
        assertEquals("Delete this note forever?", title());
        // Moving to trash and choosing Delete forever still leave the row in place; only
        // confirming the dialog removes it.
        assertEquals(1, count("1"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, count("1"));
        assertFalse(cards().contains("Alpha"));
    }

    @Test public void aboutShowsNameAndVersion() {
        launch();
        tap("More");
        choose("About");
        assertEquals("Daldetor Notes", title());
        // The About message ends with a blank line followed by the version "1.0".
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("\n\n1.0"));
    }
}
