package ai.daldetor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import ai.daldetor.notes.stubs.AndroidKeyStoreStandIn;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives the app as a user would: taps, dialog items, typing, and reading what shows. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ActivityController<MainActivity> controller;
    MainActivity app;

    @Before public void installStandIns() { AndroidKeyStoreStandIn.install(); }

    MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return app = controller.get();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void later(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /** Waits for a worker thread's result to reach the main looper. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) { Thread.sleep(10); idle(); }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    static String toast() { return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString(); }

    /** Every text, hint and label in the view tree, in order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            out.add(t.getText().length() == 0 && t.getHint() != null ? t.getHint().toString() : t.getText().toString());
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    static View find(View root, String text) {
        for (TextView t : views(root, TextView.class))
            if (t.isShown() && text.equals(t.getText().toString())) return t;
        return null;
    }

    void screenLock(boolean set) { shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(set); }

    List<String> screen(Activity activity) { return texts(activity.getWindow().getDecorView()); }

    List<String> screen() { return screen(app); }

    /** Taps the view showing this text, on the open dialog or else on the screen. */
    void tap(String text) {
        Dialog d = dialog();
        View v = d != null && d.isShowing() ? find(d.getWindow().getDecorView(), text) : null;
        if (v == null) v = find(app.getWindow().getDecorView(), text);
        assertNotNull(text + " not shown", v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    static String title() { return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()); }

    static List<String> items() { return Arrays.stream(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).map(String::valueOf).toList(); }

    /** Chooses an item of the latest list dialog. */
    static void choose(String item) {
        int index = items().indexOf(item);
        if (index < 0) throw new AssertionError(item + " not among " + items());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    static void press(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        idle();
    }

    static List<EditText> fields(View root) { return views(root, EditText.class); }

    static void type(EditText field, String text) { field.setText(text); idle(); }

    String one(String sql, String... args) {
        try (Cursor c = app.db.rawQuery(sql, args)) { return c.moveToFirst() ? c.getString(0) : null; }
    }

    int count(String where) { return Integer.parseInt(one("SELECT count(*) FROM notes WHERE " + where)); }

    static final String PASSWORD = "correct horse";

    /** Answers the picker that the app started with request code `request` with this file. */
    void pick(int request, File file) throws Exception {
        await(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(request, started.requestCode);
        shadowOf(app).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    void password(String first, String second) {
        List<EditText> fields = fields(dialog().getWindow().getDecorView());
        type(fields.get(0), first);
        if (fields.size() > 1) type(fields.get(1), second);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    void restore(File file) throws Exception {
        tap("More");
        choose("Restore backup");
        pick(11, file);
    }

    static void confirmRestore(int notes) throws Exception {
        await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ("Restore " + notes + " notes?").equals(title()));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Notes restored", toast());
    }
}
