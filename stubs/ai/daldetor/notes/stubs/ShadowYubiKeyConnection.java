/*
 * Stand-in for the USB wire to a stand-in YubiKey: a Robolectric shadow of UsbDeviceConnection
 * (registered in robolectric.properties) whose transfers reach the YubiKeyStandIn plugged in as
 * the connection's device. Control transfers answer the HID descriptor requests; interrupt
 * transfers carry the 64-byte CTAPHID reports both ways, which Robolectric's own shadow cannot
 * read back from an IN endpoint.
 */
package ai.daldetor.notes.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowYubiKeyConnection {
    @RealObject private UsbDeviceConnection real;

    private YubiKeyStandIn key() {
        UsbDevice device = ReflectionHelpers.getField(real, "mDevice");
        return YubiKeyStandIn.PLUGGED.get(device.getDeviceName());
    }

    @Implementation protected boolean claimInterface(UsbInterface intf, boolean force) { return key() != null; }

    @Implementation protected boolean releaseInterface(UsbInterface intf) { return true; }

    @Implementation protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    @Implementation protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        if (key() == null || request != 0x06) return -1;
        byte[] descriptor = YubiKeyStandIn.descriptor(value >> 8);
        int n = Math.min(length, descriptor.length);
        System.arraycopy(descriptor, 0, buffer, offset, n);
        return n;
    }

    @Implementation protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        YubiKeyStandIn key = key();
        if (key == null) return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            key.write(java.util.Arrays.copyOfRange(buffer, offset, offset + length));
            return length;
        }
        byte[] report = key.read();
        if (report == null) return -1;
        System.arraycopy(report, 0, buffer, offset, Math.min(length, report.length));
        return Math.min(length, report.length);
    }
}
