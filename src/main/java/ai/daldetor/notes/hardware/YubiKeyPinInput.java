package ai.daldetor.notes.hardware;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

/** The PIN row of the YubiKey dialog: one password field for the key's FIDO2 PIN. */
public final class YubiKeyPinInput extends LinearLayout {
    public final EditText input;

    public YubiKeyPinInput(Context context) {
        super(context);
        input = new EditText(context);
        input.setHint("YubiKey FIDO2 PIN");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
