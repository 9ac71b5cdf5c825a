/*
 * Drives the token screen of KeyActivity from start to finish against a ModuleStandIn. It connects
 * through DeviceInfoActivity with radioRCP1 chosen and opens KeyActivity from there. It then
 * writes one token, reads all ten slots back, exports them to Download/GTE-MBS/Token.txt, clears
 * the rows and imports them again. Each step checks the last AT command the module received, the
 * row texts, and the dialog or toast shown. Destroying the activity at the end must release one
 * bound service connection.
 */
package com.dordetra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.dordetra.stubs.ModuleStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class KeyActivityTest {

    @Test
    public void tokensWriteReadExportDeleteImport() throws Exception {
        ModuleStandIn module = Host.phone();
        ActivityController<DeviceInfoActivity> info = Host.connected(module);
        Host.click(info.get(), R.id.radioRCP1);
        Host.click(info.get(), R.id.buttonkey);
        ActivityController<KeyActivity> controller = Host.child(info, KeyActivity.class);
        KeyActivity activity = controller.get();
        // Counted before any step so that the final check can prove closing KeyActivity unbinds
        // exactly one service connection.
        int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();

        Host.writeRow(activity, 0, "tokenA");
        assertEquals("AT+KEY1=tokenA\r\n", Host.last(module));
        assertEquals("寫入權杖: 　　權杖，寫入完畢 !!", Host.dialog());

        Host.menu(activity, R.id.menu_import);
        assertEquals("沒有發現檔案", ShadowToast.getTextOfLatestToast());

        // Set only on the module, so slot 10 can reach the rows only through the upload read,
        // which ends with AT+KEY10?, the tenth slot.
        module.keys[9] = "tokenJ";
        Host.menu(activity, R.id.menu_upload);
        Host.idle(2000);
        assertEquals("AT+KEY10?\r\n", Host.last(module));
        assertEquals("tokenA,,,,,,,,,tokenJ,", Host.rows(activity));
        assertEquals("讀出權杖: 　　權杖讀取完畢 !!", Host.dialog());

        Host.menu(activity, R.id.menu_export);
        assertEquals("/Download/GTE-MBS/Token.txt 匯出完成", ShadowToast.getTextOfLatestToast());
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GTE-MBS/Token.txt");
        assertEquals("tokenA\n\n\n\n\n\n\n\n\ntokenJ\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        Host.menu(activity, R.id.menu_delete);
        activity = controller.get();
        assertEquals(",,,,,,,,,,", Host.rows(activity));
        // The file exported above still holds tokenA and tokenJ, so this import restores the rows
        // that delete cleared.
        Host.menu(activity, R.id.menu_import);
        assertEquals("tokenA,,,,,,,,,tokenJ,", Host.rows(activity));

        // Eleven lines for ten rows: the rows end at 10, so the eleventh line is not used.
        Files.write(file.toPath(), "1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n".getBytes(StandardCharsets.UTF_8));
        Host.menu(activity, R.id.menu_import);
        assertEquals("/Download/GTE-MBS/Token.txt 匯入完成", ShadowToast.getTextOfLatestToast());
        assertEquals("1,2,3,4,5,6,7,8,9,10,", Host.rows(activity));

        controller.pause().stop().destroy();
        assertEquals(bound - 1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }
}
