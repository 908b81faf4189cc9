package ai.daldetor.notes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import ai.daldetor.notes.hardware.YubiKeyPinInput;
import ai.daldetor.notes.stubs.YubiKeyStandIn;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class YubiKeyTest extends AppTest {
    String title() { return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()); }

    void pin(String pin) {
        type(views(dialog().getWindow().getDecorView(), YubiKeyPinInput.class).get(0).input, pin);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test public void registerAKey() throws Exception {
        launch();
        new YubiKeyStandIn("123456").plugIn(app);
        idle();
        tap("More");
        choose("YubiKey backup keys");
        assertEquals("Backup YubiKeys · 0 of 4", title());
        choose("+ Register YubiKey");
        type(fields(dialog().getWindow().getDecorView()).get(0), "Main key");
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        pin("123456");
        await(() -> title().startsWith("Backup YubiKeys · 1"));
        assertEquals("YubiKey registered. Make a new backup to include it.", toast());
    }
}
