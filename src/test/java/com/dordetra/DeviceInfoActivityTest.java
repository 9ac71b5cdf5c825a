/*
 * Robolectric tests of DeviceInfoActivity against a ModuleStandIn, with Host preparing the phone
 * and the connected screen. They cover the connection and firmware-check status lines, how a read
 * response fills the form, the checks before a write and the two commands it sends, reset, the
 * DHCP and mode helpers, and a test message sent through SendTestActivity. form and status turn
 * the screen into strings, so each step is checked with one assertion.
 */
package com.dordetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dordetra.Module.Enitiy.ScannedData;
import com.dordetra.stubs.ModuleStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoActivityTest {

    /**
     * This order fixes the order of form's output; the mode radio comes last.
     */
    private static final int[] FIELDS = {R.id.editWiFi_SSID, R.id.editWiFi_PW, R.id.checkDHCP, R.id.editIP,
            R.id.editGateway, R.id.editMask, R.id.editDNS1, R.id.editDNS2, R.id.editHttp_port, R.id.editStation,
            R.id.spinnerModbus_Speed, R.id.spinnerModbus_Data, R.id.spinnerModbus_Parity, R.id.editSend_addr,
            R.id.editComm_addr, R.id.editKey_addr, R.id.editKey_len, R.id.editMsg_addr, R.id.editMsg_len,
            R.id.editImg_addr, R.id.editImg_len, R.id.editChat_addr, R.id.editChat_len, R.id.editKeyNo_addr,
            R.id.editMsgNo_addr, R.id.radioRCP1};

    /** The form as the screen shows it: texts, the DHCP box, spinner labels and mode 1. */
    private static String form(DeviceInfoActivity activity) {
        StringBuilder text = new StringBuilder();
        for (int id : FIELDS) {
            View view = activity.findViewById(id);
            // Spinners give their selected label, check boxes and radios give true or false, and
            // other views give their text. Each value is followed by a comma, so the string ends
            // in one.
            text.append(view instanceof Spinner ? ((Spinner) view).getSelectedItem()
                    : view instanceof CompoundButton ? ((CompoundButton) view).isChecked() : ((TextView) view).getText()).append(',');
        }
        return text.toString();
    }

    private static String status(DeviceInfoActivity activity) {
        return ((TextView) activity.findViewById(R.id.connection_state)).getText().toString();
    }

    @Test
    public void connectsAndChecksTheFirmware() {
        ModuleStandIn module = Host.phone();
        module.advertise(BluetoothAdapter.getDefaultAdapter(), -60);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceInfoActivity.class)
                .putExtra("GET_DEVICE", new ScannedData("GTE-MBS", "-60", "", Host.ADDRESS));
        // The screen is only created here, so the status still shows the connecting text.
        ActivityController<DeviceInfoActivity> controller = Robolectric.buildActivity(DeviceInfoActivity.class, intent).create();
        DeviceInfoActivity activity = controller.get();
        assertEquals("連線中...", status(activity));
        controller.start().resume().visible();
        Host.idle(10);
        assertEquals("檢查模組版本...", status(activity));
        // During the firmware check, a read is refused with a toast and nothing reaches the
        // module.
        Host.click(activity, R.id.buttonRead);
        assertEquals("裝置尚未連線 !!", ShadowToast.getTextOfLatestToast());
        assertTrue(module.received.isEmpty());

        Host.idle(1000);
        assertEquals("已連線", status(activity));
        assertEquals("AT+VER\r\n", Host.last(module));

        // Dropping the link switches the status to the disconnected text.
        module.drop();
        Host.idle(10);
        assertEquals("藍芽已斷開", status(activity));

        module.firmware = "1.2.0.0";
        Host.menu(activity, R.id.menu_refresh);
        Host.idle(1000);
        assertEquals("目前的硬體版本 1.2.0.0 不支援 !!", status(controller.get()));
        Host.menu(controller.get(), R.id.menu_advance);
        assertEquals("裝置尚未連線 !!", ShadowToast.getTextOfLatestToast());

        Host.menu(controller.get(), android.R.id.home);
        controller.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void readFillsEveryField() {
        ModuleStandIn module = Host.phone();
        // There are twelve network values. DHCP 0 is followed by two address triples, 10.0.0.x and
        // then 192.168.5.x, then two DNS servers and the port; with DHCP off the form shows the
        // second triple.
        module.net = "home,secret,0,10.0.0.50,10.0.0.1,255.255.0.0,192.168.5.20,192.168.5.1,255.255.255.0,1.1.1.1,9.9.9.9,8080".split(",");
        // There are seventeen Modbus values: station 12, speed code 8, data 7, parity o, ten
        // address and length values, mode 1, then two more addresses.
        module.modbus = "12,8,7,o,40101,40102,40111,21,40131,51,40181,52,40231,11,1,40103,40104".split(",");
        DeviceInfoActivity activity = Host.connected(module).get();
        Host.click(activity, R.id.buttonRead);
        assertEquals("AT+LIST\r\n", Host.last(module));
        assertEquals("讀出參數: 　　參數讀取完畢 !!", Host.dialog());
        // Speed 8 shows as 115200 and o shows as Odd. The mode value 1 has no text field of its
        // own; it checks radioRCP1, which ends the string as true.
        assertEquals("home,secret,false,192.168.5.20,192.168.5.1,255.255.255.0,1.1.1.1,9.9.9.9,8080,12,115200,7,Odd,"
                + "40101,40102,40111,21,40131,51,40181,52,40231,11,40103,40104,true,", form(activity));
        // Mode 1 shows the key-number address and hides the key address.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editKeyNo_addr).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.editKey_addr).getVisibility());
    }

    @Test
    public void readMapsDhcpSpeedParityAndMode() {
        DeviceInfoActivity activity = Host.connected(Host.phone()).get();
        // DHCP 1 shows the first triple and disables the address fields. Speed 1 shows 1200, e
        // shows Even, and mode 0 leaves radioRCP1 unchecked.
        activity.parseResponse("READ+OK\r\na,b,1,10.0.0.5,10.0.0.1,255.0.0.0,192.168.1.5,192.168.1.1,255.255.255.0,"
                + "8.8.8.8,8.8.4.4,80,1,1,8,e,40001,40002,40003,1,40004,2,40005,3,40006,4,40007,40008,0\r\n");
        assertEquals("a,b,true,10.0.0.5,10.0.0.1,255.0.0.0,8.8.8.8,8.8.4.4,80,1,1200,8,Even,"
                + "40001,40002,40003,1,40004,2,40005,3,40006,4,40007,40008,false,", form(activity));
        assertFalse(activity.findViewById(R.id.editIP).isEnabled());
        activity.parseResponse("READ+OK\r\na,b,0,10.0.0.5,10.0.0.1,255.0.0.0,192.168.1.5,192.168.1.1,255.255.255.0,"
                + "8.8.8.8,8.8.4.4,80,1,8,7,x,40001,40002,40003,1,40004,2,40005,3,40006,4,40007,40008,1\r\n");
        // DHCP 0 switches to the second triple and enables editIP. With parity x the spinner still
        // shows Even.
        assertTrue(form(activity).startsWith("a,b,false,192.168.1.5,192.168.1.1,255.255.255.0,8.8.8.8,8.8.4.4,80,1,115200,7,Even,"));
        assertTrue(activity.findViewById(R.id.editIP).isEnabled());

        String form = form(activity);
        // Replies without the READ+OK header leave the form as it was.
        activity.parseResponse("OK\r\n");
        activity.parseResponse("ERROR!\r\n");
        assertEquals(form, form(activity));
    }

    @Test
    public void writeChecksTheFieldsThenSendsBothCommands() {
        ModuleStandIn module = Host.phone();
        DeviceInfoActivity activity = Host.connected(module).get();
        Host.click(activity, R.id.buttonRead);
        // After the read, this click turns DHCP off, which is why the IP can be cleared and why
        // the written line carries 0.
        Host.click(activity, R.id.checkDHCP);
        Host.setText(activity, R.id.editIP, "");
        Host.click(activity, R.id.buttonWrite);
        Host.confirm();
        assertEquals("寫入網路參數: 　　「IP 位址」不可以空白 !!", Host.dialog());
        Host.setText(activity, R.id.editIP, "192.168.1.20");
        // Eleven digits overflow an int and must still yield the port range message.
        Host.setText(activity, R.id.editHttp_port, "99999999999");
        Host.click(activity, R.id.buttonWrite);
        Host.confirm();
        assertEquals("寫入網路參數: 　　「網頁通訊埠」輸入範圍 1~65535 !!", Host.dialog());
        Host.setText(activity, R.id.editHttp_port, "80");
        Host.setText(activity, R.id.editStation, "0");
        Host.click(activity, R.id.buttonWrite);
        Host.confirm();
        assertEquals("寫入 Modbus 參數: 　　「站號」輸入範圍 1~255 !!", Host.dialog());
        // None of the three failed writes reached the module.
        assertEquals("AT+LIST\r\n", Host.last(module));

        Host.setText(activity, R.id.editStation, "7");
        Host.setText(activity, R.id.editWiFi_SSID, "office");
        Host.click(activity, R.id.radioRCP1);
        Host.click(activity, R.id.buttonWrite);
        Host.confirm();
        // Both commands reach the module as one entry. Spinner choices are sent as codes, speed 4
        // and parity n, and mode 1 is sent as the 1 before the last two addresses.
        assertEquals("AT+NET\r\noffice,,0,192.168.1.20,192.168.1.1,255.255.255.0,8.8.8.8,8.8.4.4,80\r\n"
                + "AT+MODBUS\r\n7,4,8,n,40001,40002,40011,20,40031,50,40081,50,40131,10,1,40003,40004\r\n", Host.last(module));
        assertEquals("寫入參數: 　　參數，寫入完畢 !!", Host.dialog());

        // Clearing and then reading back restores the same form, so the module stored what was
        // written.
        String written = form(activity);
        Host.menu(activity, R.id.menu_delete);
        Host.click(activity, R.id.buttonRead);
        assertEquals(written, form(activity));
    }

    @Test
    public void resetConfirmsThenClearsTheForm() {
        ModuleStandIn module = Host.phone();
        module.advanced = "1,1,1,1,1";
        DeviceInfoActivity activity = Host.connected(module).get();
        Host.click(activity, R.id.buttonRead);
        Host.click(activity, R.id.buttonReset);
        // Reset asks for confirmation first; only the confirm sends AT+RST.
        assertEquals("恢復出廠預設值: 　　完成後，模組請重新開機 !!", Host.dialog());
        Host.confirm();
        assertEquals("AT+RST\r\n", Host.last(module));
        assertEquals("出廠預設值: 　　完成，模組請重新開機 !!", Host.dialog());
        // The cleared form has empty texts and both boxes unchecked, and the spinners show 1200, 7
        // and None.
        assertEquals(",,false,,,,,,,,1200,7,None,,,,,,,,,,,,,false,", form(activity));
    }

    @Test
    public void formHelpersSwapAddressesRowsAndReconnect() {
        ModuleStandIn module = Host.phone();
        ActivityController<DeviceInfoActivity> controller = Host.connected(module);
        DeviceInfoActivity activity = controller.get();
        Host.click(activity, R.id.buttonRead);
        // The read leaves DHCP on and shows 0.0.0.0. The first click turns DHCP off and shows the
        // other stored triple with its fields enabled; the second click turns it back on and
        // disables them.
        assertEquals("0.0.0.0", ((TextView) activity.findViewById(R.id.editIP)).getText().toString());
        Host.click(activity, R.id.checkDHCP);
        assertEquals("192.168.1.100", ((TextView) activity.findViewById(R.id.editIP)).getText().toString());
        assertTrue(activity.findViewById(R.id.editMask).isEnabled());
        Host.click(activity, R.id.checkDHCP);
        assertEquals("0.0.0.0", ((TextView) activity.findViewById(R.id.editGateway)).getText().toString());
        assertFalse(activity.findViewById(R.id.editGateway).isEnabled());

        // Mode 1 shows the key button and hides the chat length label; mode 0 hides the message
        // button and shows the image address.
        Host.click(activity, R.id.radioRCP1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonkey).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textChat_len).getVisibility());
        Host.click(activity, R.id.radioRCP0);
        assertEquals(View.GONE, activity.findViewById(R.id.buttonMsg).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editImg_addr).getVisibility());

        // Delete clears the form to the same state as a reset and enables the address fields.
        Host.menu(activity, R.id.menu_delete);
        assertEquals(",,false,,,,,,,,1200,7,None,,,,,,,,,,,,,false,", form(activity));
        assertTrue(activity.findViewById(R.id.editIP).isEnabled());

        Host.menu(activity, R.id.menu_refresh);
        Host.idle(1000);
        assertEquals("已連線", status(controller.get()));
        // Refresh reconnects and repeats the firmware check, so AT+VER has now been sent twice.
        assertEquals(2, module.received.stream().filter("AT+VER\r\n"::equals).count());
    }

    @Test
    public void testSendShowsTheModulesReply() {
        ModuleStandIn module = Host.phone();
        ActivityController<DeviceInfoActivity> controller = Host.connected(module);
        Host.menu(controller.get(), R.id.menu_test);
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        // The send screen is built from the intent that the menu started, and setup runs it
        // through resume so that its binding is made.
        SendTestActivity send = Robolectric.buildActivity(SendTestActivity.class, intent).setup().get();
        Host.setText(send, R.id.editTest, " hello ");
        Host.click(send, R.id.buttonSend);
        // The padded text is sent trimmed. The send screen closes at once, while
        // DeviceInfoActivity shows the completion dialog.
        assertEquals("AT+TEST=hello\r\n", Host.last(module));
        assertTrue(send.isFinishing());
        assertEquals("發送訊息: 　　訊息，傳送完成 !!", Host.dialog());
    }
}
