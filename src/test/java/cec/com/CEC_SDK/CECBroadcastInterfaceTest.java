/*
 * Tests, under Robolectric, the USB sign handshake that CECBroadcastInterface runs over
 * ACTION_USB_SIGN_STATUS broadcasts. Each test builds an instance over the shared application. It
 * then calls USBDeviceSignRequest, or feeds USBDeviceSignReceive an intent built by from, and
 * reads the broadcasts the shadow application recorded. The assertions treat status 6 as a request
 * and 8 as a reply, and a reply goes out only when the boolean passed to the receive call is true.
 */
package cec.com.CEC_SDK;

import static cec.com.CEC_SDK.CECBroadcastInterface.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CECBroadcastInterfaceTest {
    private static final String OTHER = "other.app.MainApplication";
    /**
     * The expected strings use the same join as the sender, so on Unix this is "1a86:0403" and the
     * checks match on any host.
     */
    private static final String VIDS = String.join(File.pathSeparator, "1a86", "0403");
    private static final String PIDS = String.join(File.pathSeparator, "7523", "6001");
    private static final String MODULES = String.join(File.pathSeparator, "CH340", "FT232");
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Offers both adapters but holds only the second one, FT232 with 0403 and 6001; the receive
     * tests reply or stay quiet depending on this held device.
     */
    private CECBroadcastInterface holdingFT232() {
        CECBroadcastInterface cec = new CECBroadcastInterface(app,
                new String[]{"1a86", "0403"}, new String[]{"7523", "6001"}, new String[]{"CH340", "FT232"});
        cec.setVID("0403");
        cec.setPID("6001");
        cec.setModule("FT232");
        return cec;
    }

    /**
     * Status is narrowed to a byte because onlySent reads it back with getByteExtra.
     */
    private static Intent from(String sender, int status, String vids, String pids, String modules) {
        return new Intent(ACTION_USB_SIGN_STATUS).putExtra(EXTRA_USB_PACKAGE, sender)
                .putExtra(EXTRA_USB_SIGN_STATUS, (byte) status).putExtra(EXTRA_USB_SIGN_ID_VID, vids)
                .putExtra(EXTRA_USB_SIGN_ID_PID, pids).putExtra(EXTRA_USB_SIGN_ID_MODULE, modules);
    }

    private List<Intent> sent() {
        return shadowOf(app).getBroadcastIntents();
    }

    /**
     * Fails unless exactly one broadcast went out, sent under this application's class name with
     * the given status, and returns it so its lists can be checked.
     */
    private Intent onlySent(int status) {
        assertEquals(1, sent().size());
        Intent intent = sent().get(0);
        assertEquals(ACTION_USB_SIGN_STATUS, intent.getAction());
        assertEquals(app.getClass().getName(), intent.getStringExtra(EXTRA_USB_PACKAGE));
        assertEquals(status, intent.getByteExtra(EXTRA_USB_SIGN_STATUS, (byte) 0));
        return intent;
    }

    @Test
    public void requestBroadcastsTheAppsListsUnderItsName() {
        CECBroadcastInterface cec = holdingFT232();
        // Set to 8 first so the last assertion proves the request itself resets the status to 1.
        cec.usbSignStatus = 8;
        cec.USBDeviceSignRequest(app);
        Intent request = onlySent(6);
        assertEquals(VIDS, request.getStringExtra(EXTRA_USB_SIGN_ID_VID));
        assertEquals(PIDS, request.getStringExtra(EXTRA_USB_SIGN_ID_PID));
        assertEquals(MODULES, request.getStringExtra(EXTRA_USB_SIGN_ID_MODULE));
        assertEquals(1, cec.usbSignStatus);
    }

    @Test
    public void nullOrEmptyListsGoOutAsDeviceEmpty() {
        // A null array and a zero-length array both go out as the literal DeviceEmpty, not as an
        // empty string.
        new CECBroadcastInterface(app, null, new String[0], null).USBDeviceSignRequest(app);
        Intent request = onlySent(6);
        assertEquals("DeviceEmpty", request.getStringExtra(EXTRA_USB_SIGN_ID_VID));
        assertEquals("DeviceEmpty", request.getStringExtra(EXTRA_USB_SIGN_ID_PID));
        assertEquals("DeviceEmpty", request.getStringExtra(EXTRA_USB_SIGN_ID_MODULE));
    }

    @Test
    public void answersARequestForTheDeviceItHolds() {
        holdingFT232().USBDeviceSignReceive(app, from(OTHER, 6, VIDS, PIDS, "DeviceEmpty"), true);
        onlySent(8);
    }

    @Test
    public void answersWhenOnlyTheModuleMatches() {
        // With no VID or PID lists and none held, the module list alone decides the reply.
        CECBroadcastInterface cec = new CECBroadcastInterface(app, null, null, new String[]{"CH340", "FT232"});
        cec.setModule("FT232");
        cec.USBDeviceSignReceive(app, from(OTHER, 6, "DeviceEmpty", "DeviceEmpty", MODULES), true);
        onlySent(8);
    }

    @Test
    public void emptyListsInTheRequestFallBackToTheDeviceHeld() {
        // Empty strings are not read as lists that match nothing, so the held FT232 still answers.
        holdingFT232().USBDeviceSignReceive(app, from(OTHER, 6, "", "", ""), true);
        onlySent(8);
    }

    @Test
    public void noAnswerWhenNotUniqueOrNothingMatches() {
        CECBroadcastInterface cec = holdingFT232();
        // The false flag suppresses the reply even though every list contains the held device.
        cec.USBDeviceSignReceive(app, from(OTHER, 6, VIDS, PIDS, MODULES), false);
        cec.USBDeviceSignReceive(app, from(OTHER, 6, VIDS, "7523", "CH340"), true);
        // With VID and module cleared, the matching PID 6001 alone does not bring a reply.
        cec.clearVID();
        cec.clearModule();
        cec.USBDeviceSignReceive(app, from(OTHER, 6, VIDS, PIDS, MODULES), true);
        assertTrue(sent().isEmpty());
    }

    @Test
    public void recordsTheStatusOtherAppsBroadcast() {
        CECBroadcastInterface cec = holdingFT232();
        // Non-request statuses are only stored, and a later sender overwrites the earlier value.
        cec.USBDeviceSignReceive(app, from(OTHER, 8, "", "", ""), true);
        assertEquals(8, cec.usbSignStatus);
        cec.USBDeviceSignReceive(app, from("third.app.MainApplication", 3, "", "", ""), true);
        assertEquals(3, cec.usbSignStatus);
        assertTrue(sent().isEmpty());
    }

    @Test
    public void ignoresItsOwnBroadcasts() {
        CECBroadcastInterface cec = holdingFT232();
        String self = app.getClass().getName();
        // Intents sent under this application's own name are dropped, so no reply goes out and the
        // status 8 is never recorded.
        cec.USBDeviceSignReceive(app, from(self, 6, VIDS, PIDS, MODULES), true);
        cec.USBDeviceSignReceive(app, from(self, 8, "", "", ""), true);
        assertTrue(sent().isEmpty());
        assertEquals(1, cec.usbSignStatus);
    }
}
