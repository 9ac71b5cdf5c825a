/*
 * Drives AdvanceActivity against a ModuleStandIn through Host. The test opens the screen from
 * DeviceInfoActivity's menu, then checks reading, the range checks on writing, clearing the form,
 * factory reset, and that destroying the screen drops its service binding. The module's received
 * list shows which command each step sent.
 */
package com.dordetra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.dordetra.stubs.ModuleStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdvanceActivityTest {

    /**
     * Joins the five fields in the order of module.advanced, so "7,8,3,30,40" reads back as the
     * same string.
     */
    private static String fields(AdvanceActivity activity) {
        List<CharSequence> texts = new ArrayList<>();
        for (int id : new int[] {R.id.editRS_Delay, R.id.editRS_Timeout, R.id.editRS_Retry, R.id.editComm_Time, R.id.editMsg_Timeout}) {
            texts.add(((TextView) activity.findViewById(id)).getText());
        }
        return String.join(",", texts);
    }

    @Test
    public void serialParametersReadWriteResetAndDelete() {
        ModuleStandIn module = Host.phone();
        module.advanced = "7,8,3,30,40";
        ActivityController<DeviceInfoActivity> info = Host.connected(module);
        Host.menu(info.get(), R.id.menu_advance);
        Intent intent = shadowOf(info.get()).getNextStartedActivity();
        info.pause().stop();
        ActivityController<AdvanceActivity> controller = Robolectric.buildActivity(AdvanceActivity.class, intent).create();
        AdvanceActivity activity = controller.get();
        // The screen is only created here, so this read sends nothing; the last command is still
        // the AT+VER from the connection check.
        activity.findViewById(R.id.buttonRead).performClick();
        assertEquals("AT+VER\r\n", Host.last(module));
        controller.start().resume().visible();
        // The bindings are counted once the screen is running, so the check after destroy sees
        // exactly this screen's binding released.
        int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();

        Host.click(activity, R.id.buttonRead);
        assertEquals("AT+LISTADV\r\n", Host.last(module));
        assertEquals("7,8,3,30,40", fields(activity));
        assertEquals("讀出參數: 　　參數讀取完畢 !!", Host.dialog());

        // Eleven digits overflow an int, and the write must still end in the 0~99 range message
        // rather than an exception.
        Host.setText(activity, R.id.editRS_Delay, "12345678901");
        Host.click(activity, R.id.buttonWrite);
        Host.confirm();
        assertEquals("寫入進階參數: 　　「串口通訊命令延遲時間」輸入範圍 0~99 !!", Host.dialog());
        // Each later case fixes the field that failed and breaks the next one, so each message
        // comes from a single field.
        Host.setText(activity, R.id.editRS_Delay, "7");
        Host.setText(activity, R.id.editRS_Retry, "10");
        Host.click(activity, R.id.buttonWrite);
        Host.confirm();
        assertEquals("寫入進階參數: 　　「串口通訊重試次數」輸入範圍 0~9 !!", Host.dialog());
        Host.setText(activity, R.id.editRS_Timeout, "0");
        Host.setText(activity, R.id.editRS_Retry, "9");
        Host.click(activity, R.id.buttonWrite);
        Host.confirm();
        assertEquals("寫入進階參數: 　　「串口通訊愈時」輸入範圍 1~99 !!", Host.dialog());
        // Padded input is accepted and sent trimmed, which is why the written line carries 1.
        Host.setText(activity, R.id.editRS_Timeout, " 1 ");
        Host.click(activity, R.id.buttonWrite);
        Host.confirm();
        assertEquals("AT+SETADV\r\n7,1,9,30,40\r\n", Host.last(module));
        assertEquals("寫入進階參數: 　　參數，寫入完畢 !!", Host.dialog());

        // Delete clears only the screen; the read that follows gets the written values back from
        // the module.
        Host.menu(activity, R.id.menu_delete);
        assertEquals(",,,,", fields(activity));
        Host.click(activity, R.id.buttonRead);
        assertEquals("7,1,9,30,40", fields(activity));

        Host.click(activity, R.id.buttonReset);
        Host.confirm();
        assertEquals("AT+RSTADV\r\n", Host.last(module));
        assertEquals("出廠預設值: 　　完成，模組請重新開機 !!", Host.dialog());
        assertEquals(",,,,", fields(activity));
        // After the reset the module answers a read with its defaults.
        Host.click(activity, R.id.buttonRead);
        assertEquals(ModuleStandIn.ADV_DEFAULT, fields(activity));

        controller.pause().stop().destroy();
        assertEquals(bound - 1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }
}
