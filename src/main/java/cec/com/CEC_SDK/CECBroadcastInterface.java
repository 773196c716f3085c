/*
 * Lets Android apps coordinate over a shared USB device by exchanging broadcasts with
 * ACTION_USB_SIGN_STATUS. The constructor records the context's class name as this side's package
 * name and stores the vid, pid and module lists it will announce. USBDeviceSignRequest broadcasts
 * those lists with status 6. The app's receiver passes incoming broadcasts to
 * USBDeviceSignReceive, which replies with status 8 when a status-6 request matches the vid/pid or
 * module set through the setters, and stores any other status in usbSignStatus. "DeviceEmpty"
 * marks an unset value and disables matching.
 */
package cec.com.CEC_SDK;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.File;
import java.util.Arrays;

public class CECBroadcastInterface {
    public static final String ACTION_USB_SIGN_STATUS = "com.USBDevice.SignStatus";
    public static final String EXTRA_USB_PACKAGE = "USBSignPackage";
    public static final String EXTRA_USB_SIGN_STATUS = "USBSignStatus";
    public static final String EXTRA_USB_SIGN_ID_VID = "USBSignIDVID";
    public static final String EXTRA_USB_SIGN_ID_PID = "USBSignIDPID";
    public static final String EXTRA_USB_SIGN_ID_MODULE = "USBSignIDModule";
    public static String SIGN_USB_PACKAGE = "usb.sign.package";
    public static String ACTION_USB_PERMISSION_ACCE = "USBAccessoryDevice";
    public static String ACTION_USB_PERMISSION_HOST = "USBHostDevice";
    private static final String ACCESSORY_DEVICE_NAME = "USBAccessoryDevice";
    private static final String HOST_DEVICE_NAME = "USBHostDevice";
    public byte usbSignStatus = 1;
    private String[] vidList = {"DeviceEmpty"};
    private String[] pidList = {"DeviceEmpty"};
    private String[] moduleList = {"DeviceEmpty"};
    private String pid = "DeviceEmpty";
    private String vid = "DeviceEmpty";
    private String module = "DeviceEmpty";

    public CECBroadcastInterface(Context context, String[] vids, String[] pids, String[] modules) {
        // These fields are static, so the most recently constructed instance decides the package
        // name used by every instance, including by the static sendStatusBroadcast.
        CECBroadcastInterface.SIGN_USB_PACKAGE = context.getClass().getName();
        CECBroadcastInterface.ACTION_USB_PERMISSION_ACCE = context.getClass().getName() + "." + CECBroadcastInterface.ACCESSORY_DEVICE_NAME;
        CECBroadcastInterface.ACTION_USB_PERMISSION_HOST = context.getClass().getName() + "." + CECBroadcastInterface.HOST_DEVICE_NAME;
        // A null or empty array keeps the default {"DeviceEmpty"}, which makes the matching check
        // for that kind of id always fail.
        if (vids != null && vids.length != 0) {
            this.vidList = vids;
        }
        if (pids != null && pids.length != 0) {
            this.pidList = pids;
        }
        if (modules != null && modules.length != 0) {
            this.moduleList = modules;
        }
    }

    public void setPID(String pid) {
        this.pid = pid;
    }

    public void setVID(String vid) {
        this.vid = vid;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public void clearPID() {
        this.pid = "DeviceEmpty";
    }

    public void clearVID() {
        this.vid = "DeviceEmpty";
    }

    public void clearModule() {
        this.module = "DeviceEmpty";
    }

    /**
     * Each list is sent as one joined string, for example {"1234","5678"} becomes "1234" +
     * File.pathSeparator + "5678". After sending, usbSignStatus is reset to 1.
     */
    public void USBDeviceSignRequest(Context context) {
        Intent intent = new Intent(ACTION_USB_SIGN_STATUS);
        intent.putExtra(EXTRA_USB_PACKAGE, SIGN_USB_PACKAGE);
        intent.putExtra(EXTRA_USB_SIGN_STATUS, (byte) 6);
        intent.putExtra(EXTRA_USB_SIGN_ID_VID, joinValues(vidList));
        intent.putExtra(EXTRA_USB_SIGN_ID_PID, joinValues(pidList));
        intent.putExtra(EXTRA_USB_SIGN_ID_MODULE, joinValues(moduleList));
        context.sendBroadcast(intent);
        usbSignStatus = 1;
    }

    public void USBDeviceSignReceive(Context context, Intent intent, boolean isuniquedevice) {
        String sign_package_name = intent.getStringExtra(EXTRA_USB_PACKAGE);
        // If the broadcast carries no status, it is treated as 8.
        byte sign_status = intent.getByteExtra(EXTRA_USB_SIGN_STATUS, (byte) 0x08);
        // A broadcast carrying our own package name is ignored, so this side never answers or
        // records its own requests.
        if (!sign_package_name.equals(SIGN_USB_PACKAGE)) {
            if (sign_status == 6) {
                String vidValues = this.vid;
                String pidValues = this.pid;
                String moduleValues = this.module;
                // A missing or empty extra falls back to this instance's currently set value, so
                // the comparison then runs against its own id.
                if (!TextUtils.isEmpty(intent.getStringExtra(EXTRA_USB_SIGN_ID_VID))) {
                    vidValues = intent.getStringExtra(EXTRA_USB_SIGN_ID_VID);
                }
                if (!TextUtils.isEmpty(intent.getStringExtra(EXTRA_USB_SIGN_ID_PID))) {
                    pidValues = intent.getStringExtra(EXTRA_USB_SIGN_ID_PID);
                }
                if (!TextUtils.isEmpty(intent.getStringExtra(EXTRA_USB_SIGN_ID_MODULE))) {
                    moduleValues = intent.getStringExtra(EXTRA_USB_SIGN_ID_MODULE);
                }
                // A request matches if its split vid and pid lists contain the set vid and pid, or
                // if its module list contains the set module. For example, a received vid
                // "1234:5678" with vid set to "5678" passes the vid part.
                if (matchesVidPid(pidValues, vidValues) || matchesModule(moduleValues)) {
                    sendStatusBroadcast(context, isuniquedevice);
                }
            }
            // Every status other than 6 is stored, including the default 8 used when no status was
            // sent.
            if (sign_status != 6) {
                setUsbSignStatus(sign_status);
            }
        }
    }

    private static void sendStatusBroadcast(Context context, boolean isuniquedevice) {
        Intent rspIntent = new Intent(ACTION_USB_SIGN_STATUS);
        rspIntent.putExtra(EXTRA_USB_PACKAGE, SIGN_USB_PACKAGE);

        // A reply is built but sent only for a unique device; otherwise nothing is broadcast.
        if (isuniquedevice) {
            rspIntent.putExtra(EXTRA_USB_SIGN_STATUS, (byte) 8);
            context.sendBroadcast(rspIntent);
        }
    }

    private void setUsbSignStatus(byte sign_status) {
        usbSignStatus = sign_status;
    }

    private boolean matchesVidPid(String pidValues, String vidValues) {
        // Arrays.asList on a single String checks whether the whole joined string equals
        // "DeviceEmpty", not whether one entry does. The split lists are what get checked for each
        // id.
        if (!Arrays.asList(vidList).contains("DeviceEmpty") && !Arrays.asList(pidList).contains("DeviceEmpty") && !Arrays.asList(pidValues).contains("DeviceEmpty") && !Arrays.asList(vidValues).contains("DeviceEmpty") && Arrays.asList(splitValues(pidValues)).contains(pid) && Arrays.asList(splitValues(vidValues)).contains(vid)) {
            return true;
        }
        return false;
    }

    private boolean matchesModule(String moduleValues) {
        if (!Arrays.asList(moduleList).contains("DeviceEmpty") && !Arrays.asList(moduleValues).contains("DeviceEmpty") && Arrays.asList(splitValues(moduleValues)).contains(module)) {
            return true;
        }
        return false;
    }

    private static String joinValues(String[] values) {
        // Reads values[0], so the array must be non-empty. The constructor ensures this for the
        // stored lists.
        StringBuffer stringBuffer = new StringBuffer(values[0]);
        for (int i = 1; i < values.length; i++) {
            stringBuffer.append(File.pathSeparator + values[i]);
        }
        return stringBuffer.toString();
    }

    /**
     * Reverses joinValues. An entry that itself contains the separator would split into several
     * values.
     */
    private static String[] splitValues(String values) {
        return values.split(File.pathSeparator);
    }

}
