/*
 * Checks MainActivity's Bluetooth LE scan screen under Robolectric, with Host.phone() setting up
 * the device and its module. The tests start the activity and follow the scan: it begins at setup,
 * lists only the named module, and keeps one row per address with the newest RSSI. A stop and
 * restart empties the list, and a permission grant or a row tap moves the flow on. Rows are read
 * by forcing a layout of the RecyclerView, and asynchronous results are awaited by polling. Other
 * tests cover the about and help menus, the GPS-off warning, and the static helpers
 * distinctScannedList and bytesToHex.
 */
package com.dordetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dordetra.Module.Enitiy.ScannedData;
import com.dordetra.stubs.ModuleStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Polls up to 200 times, sleeping 10 ms and calling Host.idle(10) between checks, so scan
     * callbacks delivered on other threads or posted to the looper get a chance to land. The final
     * assertTrue makes a condition still false after about 2 s fail the test instead of passing
     * silently.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            Host.idle(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The text of the scanned list's rows, laid out as the screen shows them. */
    private static String rows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView_ScannedList);
        // A RecyclerView creates its child row views only during layout, so without this measure
        // and layout pass getChildCount stays 0 and every check would see an empty list.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row becomes "name address rssi;", for example "GTE-MBS 00:11:22:33:44:55 RSSI:
            // -60;", so an empty list gives "".
            text.append(((TextView) row.findViewById(R.id.textView_DeviceName)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.textView_Address)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.textView_Rssi)).getText()).append(';');
        }
        return text.toString();
    }

    @Test
    public void startsScanningWithAnEmptyListAndItsMenu() {
        Host.phone();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The scan runs as soon as setup finishes, so the button already shows the label that the
        // next click would flip, and the activity's callback is registered with the scanner.
        assertTrue(activity.scanning);
        assertEquals("停止掃描", ((Button) activity.findViewById(R.id.button_Scan)).getText().toString());
        assertTrue(shadowOf(activity.bleScanner).getScanCallbacks().contains(activity.scanCallback));
        assertEquals("", rows(activity));
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.menu_aboutUs));
        assertNotNull(menu.findItem(R.id.menu_set));
    }

    @Test
    public void scanListsNamedModulesOnceWithTheNewestResult() throws Exception {
        ModuleStandIn module = Host.phone();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The second result, from another address, never appears in the rows awaited below, which
        // hold only the module's row.
        module.advertise(adapter, -60);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice("66:77:88:99:AA:BB"),
                ScanRecord.parseFromBytes(new byte[] {2, 1, 6}), -50, 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> rows(activity).equals("GTE-MBS 00:11:22:33:44:55 RSSI: -60;"));

        // Only the scan that is already running hears this result; the list still has one row for
        // the address, now with -42 in place of -60.
        module.advertiseAgain(adapter, -42);
        waitFor(() -> rows(activity).equals("GTE-MBS 00:11:22:33:44:55 RSSI: -42;"));

        // Stopping unregisters the callback and restarting clears the rows. The restarted scan
        // then hears the advertised result again with its first RSSI, -60, not the later -42.
        Button scan = activity.findViewById(R.id.button_Scan);
        scan.performClick();
        assertEquals("開始掃描", scan.getText().toString());
        assertFalse(shadowOf(activity.bleScanner).getScanCallbacks().contains(activity.scanCallback));
        scan.performClick();
        assertEquals("停止掃描", scan.getText().toString());
        assertEquals("", rows(activity));
        waitFor(() -> rows(activity).equals("GTE-MBS 00:11:22:33:44:55 RSSI: -60;"));
    }

    @Test
    public void scanStartsAgainOnceLocationIsGranted() throws Exception {
        ModuleStandIn module = Host.phone();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fine location was denied, so setup asks for it with code 102, the same code passed back
        // below.
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A scan started without location hears nothing; a scan started later hears the module.
        module.advertise(BluetoothAdapter.getDefaultAdapter(), -60);
        // Calls the result method directly, as the system would after the user grants the
        // permission, which should start a scan that now hears the module.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(102, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        waitFor(() -> rows(activity).equals("GTE-MBS 00:11:22:33:44:55 RSSI: -60;"));
    }

    @Test
    public void tappingARowOpensThatModule() throws Exception {
        Host.phone().advertise(BluetoothAdapter.getDefaultAdapter(), -60);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking child 0 needs at least one laid-out row, so the test waits for the list to be
        // non-empty first.
        waitFor(() -> !rows(activity).isEmpty());
        ((RecyclerView) activity.findViewById(R.id.recyclerView_ScannedList)).getChildAt(0).performClick();

        // The started intent must carry the tapped row's address, which is shown by building
        // DeviceInfoActivity from that very intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceInfoActivity.class.getName(), intent.getComponent().getClassName());
        DeviceInfoActivity info = Robolectric.buildActivity(DeviceInfoActivity.class, intent).setup().get();
        assertEquals(Host.ADDRESS, ((TextView) info.findViewById(R.id.device_address)).getText().toString());
    }

    @Test
    public void menusShowAboutAndHelpAndGpsOffWarns() {
        Host.phone();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.menu(activity, R.id.menu_aboutUs);
        ArrayList<View> about = new ArrayList<>();
        // The about dialog counts as shown when exactly one view in its window holds the app name.
        ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewsWithText(about, activity.getString(R.string.app_name), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, about.size());
        Host.menu(activity, R.id.menu_set);
        assertTrue(Host.dialog().startsWith("操作設定: 1.「藍牙」及「定位」需要開啟."));

        // GPS is switched off before a second activity is built, so only that one warns at
        // creation, with a dialog and a toast, and opens the location settings.
        shadowOf((LocationManager) activity.getSystemService(MainActivity.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity gpsOff = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("位置服務: 　　「GPS 定位服務」，需要開啟 !!", Host.dialog());
        assertEquals("請開啟「GPS 定位服務」", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(gpsOff).getNextStartedActivity().getAction());
    }

    @Test
    public void oneEntryPerDeviceKeepsTheNewestAndBytesBecomeHex() {
        Host.phone();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Same address twice: the newer entry replaces the first but keeps its position, so the
        // result is A with -40 at index 0 and B at index 1.
        ScannedData first = new ScannedData("A", "-70", "", "00:00:00:00:00:01");
        ScannedData other = new ScannedData("B", "-60", "", "00:00:00:00:00:02");
        ScannedData newer = new ScannedData("A", "-40", "", "00:00:00:00:00:01");
        ArrayList<ScannedData> list = activity.distinctScannedList(new ArrayList<>(Arrays.asList(first, other, newer)));
        assertEquals(2, list.size());
        assertEquals("-40", list.get(0).getRssi());
        assertEquals("B", list.get(1).getDeviceName());

        // Each byte becomes two uppercase hex digits, so 0x0A, 0xFF and 0 give "0A", "FF" and
        // "00"; an empty array gives "" and null gives null.
        assertEquals("0AFF00", MainActivity.bytesToHex(new byte[] {0x0A, (byte) 0xFF, 0}));
        assertEquals("", MainActivity.bytesToHex(new byte[0]));
        assertNull(MainActivity.bytesToHex(null));
    }
}
