package ai.daldetor.notes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The app's SQLite database with its one notes table, created on first use. Every call opens a
 * new connection that belongs to its caller. Inserts may leave out pinned, deleted, secret and
 * kind, which then take their defaults.
 */
final class NotesDatabase {
    private NotesDatabase() {}

    static SQLiteDatabase open(Context context) {
        SQLiteDatabase db = context.openOrCreateDatabase("notes.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS notes (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " title TEXT NOT NULL DEFAULT '', body TEXT NOT NULL DEFAULT '',"
                + " pinned INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0,"
                + " secret INTEGER NOT NULL DEFAULT 0, updated INTEGER NOT NULL DEFAULT 0,"
                + " kind INTEGER NOT NULL DEFAULT -1)");
        return db;
    }
}
