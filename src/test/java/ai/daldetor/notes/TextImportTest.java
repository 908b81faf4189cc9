/*
 * Tests bringing shared or pasted text into a new note through TextImportActivity, and the
 * ImportedText rules it applies. share() builds the activity from an ACTION_SEND intent carrying a
 * fixed subject. save() taps Save, checks that the activity finishes and starts MainActivity, then
 * passes that intent to the running app with controller.newIntent. The new note therefore opens in
 * the same app instance. importedTextLimits calls ImportedText directly to pin its size limits and
 * line-ending handling.
 */
package ai.daldetor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TextImportTest extends AppTest {
    TextImportActivity screen;

    void share(String type, String text) {
        // EXTRA_SUBJECT fills the title field; EXTRA_TEXT fills the text and its preview.
        Intent intent = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, "Shared title");
        screen = Robolectric.buildActivity(TextImportActivity.class, intent).setup().get();
    }

    /** Taps Save and hands the started MainActivity intent to the running app. */
    void save() {
        screen.save.performClick();
        idle();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Robolectric only records started activities, so the intent is handed to the existing
        // MainActivity as a new intent.
        controller.newIntent(open);
        idle();
    }

    @Test public void sharedTextBecomesANoteThatOpens() {
        launch();
        share("text/plain", "Call the bank");
        assertEquals("Shared title", screen.title.getText().toString());
        assertEquals("Call the bank", screen.preview.getText().toString());
        save();
        assertEquals("0", one("SELECT kind FROM notes WHERE title='Shared title' AND body='Call the bank' AND secret=0"));
        assertEquals("Call the bank", app.body.getText().toString());
    }

    @Test public void checklistPreviewAndSave() {
        launch();
        share("text/markdown", "- [x] eggs\n* milk\n3) bread");
        screen.list.setChecked(true);
        // With the list box ticked, "- [x] ", "* " and "3) " lines all become items in the
        // preview, shown with ☑ or ☐.
        assertEquals("☑ eggs\n☐ milk\n☐ bread", screen.preview.getText().toString());
        save();
        // Saved as "[x] " and "[ ] " lines with kind 1, and the app opens it in checklist mode.
        assertEquals("1", one("SELECT kind FROM notes WHERE body='[x] eggs\n[ ] milk\n[ ] bread'"));
        assertTrue(app.checklistMode);
        assertEquals(3, fields(app.checklist).size());
    }

    @Test public void moreOpensImportAndPasteTakesTheClipboard() {
        launch();
        tap("More");
        choose("Import text");
        Intent started = shadowOf(app).getNextStartedActivity();
        screen = Robolectric.buildActivity(TextImportActivity.class, started).setup().get();
        // The clipboard is filled after the activity is created, so Paste reads it at tap time.
        screen.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("reply", "From the clipboard"));
        find(screen.getWindow().getDecorView(), "Paste text").performClick();
        assertEquals("From the clipboard", screen.text.getText().toString());
    }

    @Test public void emptyOrNonPlainTextCannotBeSaved() {
        share("text/plain", "  ");
        // Text that is only whitespace shows a hint in the preview and disables Save.
        assertEquals("Add some text before saving", screen.preview.getText().toString());
        assertFalse(screen.save.isEnabled());
        share("text/html", "<b>bold</b>");
        // Non-plain types such as text/html are refused with a toast, and the text field stays
        // empty.
        assertEquals("Share plain text to import it into Notes", toast());
        assertEquals("", screen.text.getText().toString());
    }

    @Test public void importedTextLimits() {
        String big = "x".repeat(ImportedText.MAX_TEXT);
        // Exactly MAX_TEXT characters pass unchanged; one more throws.
        assertEquals(big, ImportedText.body(big, false));
        assertThrows(IllegalArgumentException.class, () -> ImportedText.body(big + "x", false));
        String items = "a\n".repeat(ImportedText.MAX_ITEMS);
        // MAX_ITEMS lines give exactly that many items; the trailing newline adds none. One more
        // item throws.
        assertEquals(ImportedText.MAX_ITEMS, ImportedText.body(items, true).split("\n").length);
        assertThrows(IllegalArgumentException.class, () -> ImportedText.body(items + "b", true));
        // A checklist made only of empty markers and a blank line is rejected.
        assertThrows(IllegalArgumentException.class, () -> ImportedText.body("[ ]\n\n☐", true));
        assertEquals("t".repeat(200), ImportedText.title(" " + "t".repeat(200) + " ", false));
        assertThrows(IllegalArgumentException.class, () -> ImportedText.title("t".repeat(201), false));
        // Titles are trimmed and may hold up to 200 characters; a blank checklist title becomes
        // "Imported checklist".
        assertEquals("Imported checklist", ImportedText.title(" ", true));
        // CRLF and lone CR line endings both become LF.
        assertEquals("a\nb\nc", ImportedText.body("a\r\nb\rc", false));
    }
}
