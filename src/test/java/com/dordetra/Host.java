package com.dordetra;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dordetra.Module.Enitiy.ScannedData;
import com.dordetra.Module.Service.BluetoothLeService;
import com.dordetra.stubs.ModuleStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The phone's part, as the app finds it on a phone, and the steps a user takes. */
final class Host {
    static final String ADDRESS = "00:11:22:33:44:55";

    /** Bluetooth on, BLE, GPS on, permissions granted, the service bound; the module switched on. */
    static ModuleStandIn phone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        return new ModuleStandIn("GTE-MBS", ADDRESS);
    }

    /** The module's screen, opened as a row tap opens it, once the firmware check is done. */
    static ActivityController<DeviceInfoActivity> connected(ModuleStandIn module) {
        module.advertise(BluetoothAdapter.getDefaultAdapter(), -60);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceInfoActivity.class)
                .putExtra("GET_DEVICE", new ScannedData(module.name, "-60", "", module.address));
        ActivityController<DeviceInfoActivity> controller = Robolectric.buildActivity(DeviceInfoActivity.class, intent).setup();
        idle(1000);
        return controller;
    }

    /** The screen that the parent just started, with the parent stopped beneath it as on a phone. */
    static <T extends Activity> ActivityController<T> child(ActivityController<? extends Activity> parent, Class<T> type) {
        Intent intent = shadowOf(parent.get()).getNextStartedActivity();
        parent.pause().stop();
        return Robolectric.buildActivity(type, intent).setup();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(100);
    }

    static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle(100);
    }

    static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The confirm button of the dialog on top. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(100);
    }

    /** "title: message" of the dialog on top. */
    static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        return title.getText() + ": " + message.getText();
    }

    /** The row texts of a token or message list; the adapter gives each row's field its position as id. */
    static String rows(Activity activity) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < ((ListView) activity.findViewById(R.id.ListView)).getCount(); i++) {
            text.append(((TextView) row(activity, i).findViewById(i)).getText()).append(',');
        }
        return text.toString();
    }

    static View row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.ListView);
        return list.getAdapter().getView(position, null, list);
    }

    /** Types into a row of a token or message list and presses its write button. */
    static void writeRow(Activity activity, int position, String text) {
        View row = row(activity, position);
        ((TextView) row.findViewById(position)).setText(text);
        row.findViewById(R.id.buttonWrite).performClick();
        idle(100);
    }

    static String last(ModuleStandIn module) {
        return module.received.get(module.received.size() - 1);
    }
}
