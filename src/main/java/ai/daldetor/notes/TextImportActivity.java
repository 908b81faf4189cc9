/*
 * Lets the user review text shared from another app or pasted from the clipboard, then store it as
 * one new note or checklist row. onCreate builds the whole layout in code, then fills the editor
 * from saved instance state or, on a fresh ACTION_SEND launch, from the incoming intent. Every
 * edit or change of kind reruns refreshPreview, which formats the text through ImportedText and
 * enables Save only when that succeeds. saveImport inserts a row into the notes table, hands the
 * new row id to MainActivity and closes this screen, and the saving flag keeps one tap from
 * inserting twice.
 */
package ai.daldetor.notes;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public final class TextImportActivity extends Activity {
    EditText title;
    EditText text;
    RadioGroup kind;
    RadioButton note;
    RadioButton list;
    TextView preview;
    Button save;
    /**
     * Set once an insert begins so repeated taps are ignored; it is cleared only when the save
     * fails, and refreshPreview checks it before enabling Save.
     */
    boolean saving;

    /**
     * Converts density-independent pixels to whole pixels by truncation, e.g. 20 at density 2.75
     * gives 55.
     */
    int dp(int value) { return (int)(value * getResources().getDisplayMetrics().density); }
    TextView label(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value); view.setTextSize(size); view.setTextColor(0xFF1E312B);
        view.setPadding(0, dp(8), 0, dp(8));
        return view;
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(12), dp(20), dp(12));
        root.setBackgroundColor(0xFFF5F3ED);
        // Padding is recomputed from the base values plus the system bar insets each time, not
        // added to the current padding, so repeated inset dispatches do not accumulate.
        root.setOnApplyWindowInsetsListener((value, insets) -> {
            root.setPadding(dp(20), dp(12) + insets.getSystemWindowInsetTop(),
                    dp(20), dp(12) + insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(root);
        root.addView(label("Save shared text", 28));
        root.addView(label("Review the text, then choose how to save it. Nothing is saved until you tap Save.", 15));

        ScrollView scroll = new ScrollView(this);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(form);
        // Height 0 with weight 1 gives the scroll area the space left between the heading and the
        // action row, keeping Cancel and Save on screen.
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        title = new EditText(this);
        title.setHint("Title (optional)");
        title.setSingleLine();
        // Caps the typed title at ImportedText.MAX_TITLE; receive applies the same bound to a
        // shared subject.
        title.setFilters(new InputFilter[] { new InputFilter.LengthFilter(ImportedText.MAX_TITLE) });
        form.addView(title);

        kind = new RadioGroup(this); kind.setOrientation(LinearLayout.HORIZONTAL);
        // Each radio button gets a generated id, which RadioGroup needs to keep a single choice
        // checked and report changes.
        note = new RadioButton(this); note.setId(View.generateViewId());
        note.setText("Note");
        list = new RadioButton(this); list.setId(View.generateViewId());
        list.setText("Checklist");
        kind.addView(note); kind.addView(list); note.setChecked(true);
        form.addView(kind);
        form.addView(label("For a checklist, put one item on each line. You can correct handwriting or remove ChatGPT’s extra commentary here.", 14));

        Button paste = new Button(this); paste.setAllCaps(false);
        paste.setText("Paste text");
        paste.setOnClickListener(value -> paste());
        form.addView(paste);
        text = new EditText(this);
        text.setHint("Share text here, or paste a ChatGPT reply");
        text.setGravity(Gravity.TOP);
        text.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        text.setMinLines(5); text.setMaxLines(12);
        form.addView(text, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        form.addView(label("Preview", 18)); preview = label("", 16); form.addView(preview);
        form.addView(label("This creates a new non-secret note or checklist on this phone. Existing notes are unchanged. You can make it secret afterward in Options.", 14));

        LinearLayout actions = new LinearLayout(this);
        Button cancel = new Button(this); cancel.setText("Cancel");
        cancel.setAllCaps(false); cancel.setOnClickListener(value -> finish());
        actions.addView(cancel);
        save = new Button(this); save.setText("Save"); save.setAllCaps(false);
        save.setOnClickListener(value -> saveImport());
        actions.addView(save);
        root.addView(actions);

        // Saved state takes precedence over the intent, so a recreated screen keeps the user's
        // edits instead of reloading the shared text.
        if (saved != null) {
            title.setText(saved.getString("importTitle", ""));
            text.setText(saved.getString("importText", ""));
            if (saved.getBoolean("checklist")) list.setChecked(true);
        } else if (Intent.ACTION_SEND.equals(getIntent().getAction())) receive(getIntent());
        // Listeners are attached only after the initial text and kind are set, and refreshPreview
        // then runs once explicitly, so restoring does not fire a preview per change.
        kind.setOnCheckedChangeListener((radio, checked) -> refreshPreview());
        text.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { refreshPreview(); }
            public void afterTextChanged(Editable s) {}
        });
        refreshPreview();
        // Keeps the keyboard closed on entry and resizes the window when it opens, so the weighted
        // scroll area shrinks instead of being covered.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    void receive(Intent intent) {
        String type = intent.getType();
        // Only text/plain and text/markdown are accepted; any other type shows a message and
        // leaves the fields unchanged.
        if (!"text/plain".equals(type) && !"text/markdown".equals(type)) {
            message("Share plain text to import it into Notes"); return;
        }
        CharSequence shared = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        // Text longer than ImportedText.MAX_TEXT is rejected whole rather than cut, while a
        // missing EXTRA_TEXT just leaves the editor empty and still lets a subject fill the title.
        if (shared != null && shared.length() > ImportedText.MAX_TEXT) {
            message("This text is too large. Share a shorter passage."); return;
        }
        if (shared != null) this.text.setText(shared.toString());
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        // A subject longer than the title limit is dropped rather than truncated.
        if (subject != null && subject.length() <= ImportedText.MAX_TITLE) title.setText(subject);
    }

    void paste() {
        ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        ClipData data = clipboard.getPrimaryClip();
        if (data == null || data.getItemCount() == 0) {
            message("Copy the text in ChatGPT first"); return;
        }
        // Only the first clip item is read; getText returns null for an item that holds no text,
        // such as a bare URI, which gets its own message.
        CharSequence value = data.getItemAt(0).getText();
        if (value == null) { message("The clipboard does not contain plain text"); return; }
        if (value.length() > ImportedText.MAX_TEXT) {
            message("This text is too large. Copy a shorter passage."); return;
        }
        text.setText(value);
    }

    void refreshPreview() {
        try {
            String body = ImportedText.body(text.getText().toString(), list.isChecked());
            // A limit of -1 keeps trailing empty strings, so text ending in a newline yields a
            // final empty line that is shown and counted toward the eight.
            String[] lines = body.split("\n", -1);
            StringBuilder visible = new StringBuilder();
            for (int i = 0; i < Math.min(lines.length, 8); i++) {
                if (i > 0) visible.append('\n');
                String line = lines[i];
                if (list.isChecked()) {
                    // In checklist mode the first four characters of each line are replaced by a
                    // ticked box when they are "[x] " and by an empty box otherwise, so each body
                    // line is read as starting with a four-character marker.
                    line = (line.startsWith("[x] ") ? "☑ " : "☐ ") + line.substring(4);
                }
                // Long lines are cut to 180 characters plus an ellipsis, e.g. a 200-character line
                // shows as 181 characters.
                if (line.length() > 180) line = line.substring(0, 180) + "…";
                visible.append(line);
            }
            // With 11 lines, eight are shown followed by "… 3 more lines".
            if (lines.length > 8) visible.append("\n… ").append(lines.length - 8).append(" more lines");
            preview.setText(visible);
            // Save is re-enabled here only while no insert is running, which is how a failed save
            // becomes retryable.
            save.setEnabled(!saving);
        } catch (IllegalArgumentException invalid) {
            // An IllegalArgumentException from ImportedText replaces the preview with its message
            // and keeps Save disabled until the text is corrected.
            preview.setText(invalid.getMessage());
            save.setEnabled(false);
        }
    }

    void saveImport() {
        if (saving) return;
        try {
            // Body and title are built before saving is set, so a validation failure reaches the
            // catch with the flag still clear and the screen usable.
            boolean checklist = list.isChecked();
            String body = ImportedText.body(text.getText().toString(), checklist);
            String noteTitle = ImportedText.title(title.getText().toString(), checklist);
            saving = true;
            save.setEnabled(false);
            SQLiteDatabase database = NotesDatabase.open(this);
            long id;
            try {
                ContentValues values = new ContentValues();
                values.put("title", noteTitle);
                values.put("body", body);
                // The row starts unpinned, not deleted and not secret, with kind 1 for a checklist
                // and 0 for a note.
                values.put("pinned", 0);
                values.put("deleted", 0);
                values.put("updated", System.currentTimeMillis());
                values.put("secret", 0);
                values.put("kind", checklist ? 1 : 0);
                // insertOrThrow raises an exception instead of returning -1, so a failed insert
                // reaches the outer catch; the database is still closed by the finally block.
                id = database.insertOrThrow("notes", null, values);
            } finally {
                database.close();
            }
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and drops screens above it,
            // passing the new row id under open_imported_note.
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("open_imported_note", id));
            finish();
        } catch (Exception failure) {
            // Clearing the flag before refreshPreview lets it re-enable Save when the text is
            // still valid; validation messages are shown as they are, and any other failure gets a
            // generic retry message.
            saving = false;
            refreshPreview();
            message(failure instanceof IllegalArgumentException
                    ? failure.getMessage() : "Could not save. Your text is still here; try again.");
        }
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // These keys match the ones read back in onCreate.
        state.putString("importTitle", title.getText().toString());
        state.putString("importText", text.getText().toString());
        state.putBoolean("checklist", list.isChecked());
        super.onSaveInstanceState(state);
    }

    void message(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }
}
