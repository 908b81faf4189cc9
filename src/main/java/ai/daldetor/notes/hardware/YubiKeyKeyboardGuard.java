/*
 * Wraps a window's callback in a dynamic proxy that swallows key events from an input device
 * identified as a security key and forwards every other callback call unchanged. install reads the
 * current callback, skips it when absent or already guarded, and replaces it with the proxy from
 * wrap.
 */
package ai.daldetor.notes.hardware;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Window;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.function.Predicate;

/** Keeps direct YubiKey keystrokes out of a window while passing ordinary keyboards through. */
public final class YubiKeyKeyboardGuard {
    private YubiKeyKeyboardGuard() {}

    static boolean isYubiKey(int vendor_id, String device_name) {
        // Root-locale lowercasing keeps name matching independent of the device language; apart
        // from vendor id 0x1050, only vendor id 0 with a matching name counts.
        String name = device_name == null ? "" : device_name.toLowerCase(Locale.ROOT);
        return vendor_id == 0x1050 || (vendor_id == 0
                && (name.contains("yubico") || name.contains("yubikey")));
    }

    private static boolean block(KeyEvent event) {
        if (event == null) return false;
        InputDevice device = event.getDevice();
        return device != null && isYubiKey(device.getVendorId(), device.getName());
    }

    public static void install(Window window) {
        if (window == null) return;
        Window.Callback current = window.getCallback();
        // Checking for an existing Guard handler keeps repeated installs from stacking proxies.
        if (current == null || (Proxy.isProxyClass(current.getClass())
                && Proxy.getInvocationHandler(current) instanceof Guard)) return;
        window.setCallback(wrap(current, YubiKeyKeyboardGuard::block));
    }

    static Window.Callback wrap(Window.Callback original, Predicate<KeyEvent> block) {
        return (Window.Callback)Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[] { Window.Callback.class }, new Guard(original, block));
    }

    private static final class Guard implements InvocationHandler {
        private final Window.Callback original;
        private final Predicate<KeyEvent> block;

        Guard(Window.Callback original, Predicate<KeyEvent> block) {
            this.original = original;
            this.block = block;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Returning true marks the key event as handled, so the original callback never sees
            // it.
            if ((method.getName().equals("dispatchKeyEvent")
                    || method.getName().equals("dispatchKeyShortcutEvent"))
                    && block.test((KeyEvent)args[0])) return true;
            try { return method.invoke(original, args); }
            catch (InvocationTargetException error) { throw error.getCause(); }
        }
    }
}
