/*
 * Exercises MessageActivity, the screen for the module's 100 message slots, opened from
 * DeviceInfoActivity with radioRCP1 chosen. One test checks the 200-byte UTF-8 limit on a write,
 * then export to Download/GTE-MBS/Message.txt, delete, and import. The other checks that a full
 * read of all 100 slots can be paused and resumed by repeated upload clicks without skipping a
 * slot.
 */
package com.dordetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.dordetra.stubs.ModuleStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

    /**
     * Both tests need the same route: connect, pick radioRCP1, press the message button, then take
     * the child activity that this starts.
     */
    private static ActivityController<MessageActivity> open(ModuleStandIn module) {
        ActivityController<DeviceInfoActivity> info = Host.connected(module);
        Host.click(info.get(), R.id.radioRCP1);
        Host.click(info.get(), R.id.buttonMsg);
        return Host.child(info, MessageActivity.class);
    }

    @Test
    public void messagesWriteExportDeleteImport() throws Exception {
        ModuleStandIn module = Host.phone();
        ActivityController<MessageActivity> controller = open(module);
        MessageActivity activity = controller.get();

        // "訊" is 3 bytes in UTF-8, so 67 copies make 201 bytes and are refused; the last command
        // is still the AT+VER sent earlier, so nothing was written. 66 copies make 198 bytes and
        // reach the module.
        Host.writeRow(activity, 1, String.join("", Collections.nCopies(67, "訊")));
        assertEquals("寫入訊息: 　　訊息轉 UTF-8 不可以超出 200 個字元，請減少訊息字數 !!", Host.dialog());
        assertEquals("AT+VER\r\n", Host.last(module));
        Host.writeRow(activity, 1, String.join("", Collections.nCopies(66, "訊")));
        assertEquals(198, module.messages[1].getBytes(StandardCharsets.UTF_8).length);
        Host.writeRow(activity, 1, "溫度過高");
        assertEquals("AT+MSG2=溫度過高\r\n", Host.last(module));
        assertEquals("寫入訊息: 　　訊息，寫入完畢 !!", Host.dialog());

        Host.menu(activity, R.id.menu_import);
        assertEquals("沒有發現檔案", ShadowToast.getTextOfLatestToast());
        Host.menu(activity, R.id.menu_export);
        assertEquals("/Download/GTE-MBS/Message.txt 匯出完成", ShadowToast.getTextOfLatestToast());
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GTE-MBS/Message.txt");
        // Slot 1 is empty, slot 2 holds the text and 98 more slots are empty, giving 100 lines
        // that each end in a newline.
        assertEquals("\n溫度過高\n" + String.join("", Collections.nCopies(98, "\n")),
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        Host.menu(activity, R.id.menu_delete);
        activity = controller.get();
        assertEquals(String.join("", Collections.nCopies(100, ",")), Host.rows(activity));
        Host.menu(activity, R.id.menu_import);
        assertTrue(Host.rows(activity).startsWith(",溫度過高,,"));

        // The file has 101 lines ("last", 99 × "x", then a blank line); only the start of the rows
        // is checked.
        Files.write(file.toPath(), ("last\n" + String.join("", Collections.nCopies(99, "x\n")) + "\n").getBytes(StandardCharsets.UTF_8));
        Host.menu(activity, R.id.menu_import);
        assertEquals("/Download/GTE-MBS/Message.txt 匯入完成", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.rows(activity).startsWith("last,x,"));

        String rows = Host.rows(activity);
        // Replies that arrive with no pending command must leave the rows unchanged.
        activity.handleResponse("OK\r\n");
        activity.handleResponse("ERROR!\r\n");
        assertEquals(rows, Host.rows(activity));
    }

    @Test
    public void readingAllHundredPausesAndResumesWithoutLosingOne() {
        ModuleStandIn module = Host.phone();
        StringBuilder expected = new StringBuilder();
        for (int i = 0; i < 100; i++) {
            module.messages[i] = "m" + (i + 1);
            expected.append("m").append(i + 1).append(',');
        }
        MessageActivity activity = open(module).get();
        // The second upload click pauses the running read; the count of received commands taken
        // after a short wait must stay the same over the next 2 s.
        Host.menu(activity, R.id.menu_upload);
        Host.idle(300);
        Host.menu(activity, R.id.menu_upload);
        Host.idle(200);
        int paused = module.received.size();
        Host.idle(2000);
        assertEquals(paused, module.received.size());
        assertTrue(Host.rows(activity).startsWith("m1,m2,m3,"));

        // The third click resumes the read. It must end at AT+MSG100? with every slot m1 to m100
        // in order, so none was lost or repeated across the pause.
        Host.menu(activity, R.id.menu_upload);
        Host.idle(10000);
        assertEquals("AT+MSG100?\r\n", Host.last(module));
        assertEquals(expected.toString(), Host.rows(activity));
        assertEquals("讀出訊息: 　　訊息讀取完畢 !!", Host.dialog());
    }
}
