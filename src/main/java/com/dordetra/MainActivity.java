/*
 * Scans for Bluetooth Low Energy devices and shows the named ones in a list that can be tapped to
 * open DeviceInfoActivity with the chosen entry. onCreate first runs checkPermissions, which can
 * finish the activity, and then setupBluetoothScan, which creates the scanner, the list adapter
 * and the scan button's handler. onStart and onStop start and stop the scan, and the button
 * switches between the two through toggleScan, with the scanning flag recording which state is
 * current. Each scan result is handled on a new thread that appends it to the shared scannedList
 * under that list's lock. A UI-thread task then hands the adapter a deduplicated copy of the list.
 */
package com.dordetra;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordetra.Module.Enitiy.ScannedData;

import recycler.ScannedListAdapter;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

public class MainActivity extends AppCompatActivity {

    public BluetoothLeScanner bleScanner = null;
    public boolean scanning=false;
    /**
     * Evaluates to "MainActivityMy" and is shared by every log call in this class.
     */
    public final static String TAG = MainActivity.class.getSimpleName() + "My";
    /**
     * The default adapter is null on a device without Bluetooth, and checkPermissions finishes the
     * activity in that case.
     */
    public BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    public ScannedListAdapter adapter;

    public ArrayList<ScannedData> scannedList = new ArrayList<ScannedData>();
    /**
     * Registered in a field initializer, so the launcher exists before the activity starts, which
     * registerForActivityResult needs. An accepted request shows nothing; only a null or cancelled
     * result shows a toast.
     */
    public ActivityResultLauncher<Intent> enableBluetoothLauncher = registerForActivityResult(new StartActivityForResult(),new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result == null) {
                Toast.makeText(MainActivity.this,"open failed",Toast.LENGTH_SHORT).show();
            } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
                Toast.makeText(MainActivity.this, "用戶取消", Toast.LENGTH_SHORT).show();
            }
        }
    });
    public ScanCallback scanCallback = new ScanCallback() {

        // The list passed in is a fresh copy from distinctScannedList, so the adapter gets a new
        // list on every update.
        private void updateAdapter(ArrayList<ScannedData> distinctDevices){
            adapter.setItems(distinctDevices);
        }

        private void handleScanResult(ScanResult result){
            Log.d(TAG,"Main 6");
            String name="";
            String rssi="";
            String scanRecord;
            String deviceAddr;

            // Results from devices with no advertised name are dropped and never reach the list.
            if (result.getDevice().getName()!=null){
                name= result.getDevice().getName();
                // The signal strength is kept as a decimal string, in dBm as ScanResult reports
                // it.
                rssi = String.valueOf(result.getRssi());
                scanRecord = bytesToHex(result.getScanRecord().getBytes());
                deviceAddr = result.getDevice().getAddress();
                // Every named result is appended, so scannedList holds all results since the last
                // clear and is deduplicated into a copy on each update. Worker threads append at
                // once, so scannedList is only changed and read under its own lock.
                synchronized (scannedList) {
                    scannedList.add(new ScannedData(name,rssi,scanRecord,deviceAddr));
                }

                // This runs on a worker thread, so the adapter update is posted to the UI thread.
                // The copy is made when the update runs, so an update posted before a clear shows
                // the list as it is now. It is a fresh list, so the adapter never holds scannedList
                // itself.
                MainActivity.this.runOnUiThread(()->{
                    synchronized (scannedList) {
                        updateAdapter(distinctScannedList(scannedList));
                    }
                });
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Only logs the error; scanning stays true and the button still reads as a running
            // scan.
            Log.d("BLE","error");
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Each result is processed on its own worker thread
            new Thread(()->handleScanResult(result)).start();
        }
    };

    public ScannedListAdapter.OnItemClickListener itemClickListener = new ScannedListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(ScannedData scannedData) {
            Log.d(TAG,"Main 10");
            Intent intent = new Intent(MainActivity.this,DeviceInfoActivity.class);
            // This putExtra overload only compiles if ScannedData is Parcelable or Serializable,
            // and DeviceInfoActivity reads it back under the "GET_DEVICE" key.
            intent.putExtra("GET_DEVICE",scannedData);
            MainActivity.this.startActivity(intent);
        }

    };

    /**
     * Each byte becomes two uppercase hex digits, so the result is twice as long as the input. For
     * example, bytes {0x0A, -1} give "0AFF", because the formatter adds 256 to a negative byte. A
     * null array returns null rather than an empty string.
     */
    public static String bytesToHex(byte[] bytes){
        Log.d(TAG,"Main 9");
        if(bytes == null){
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length*2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }

        return sb.toString();
    }

    /**
     * Stopping keeps both scannedList and the shown items, so the last results stay visible.
     * Starting clears the list under its lock before startScan, so no result from the new scan is
     * lost to the clear.
     */
    private void toggleScan(Button scanBtn, View view){
        if (scanning) {
            scanning = false;
            scanBtn.setText("開始掃描");
            bleScanner.stopScan(scanCallback);

        } else {
            scanning = true;
            scanBtn.setText("停止掃描");
            synchronized (scannedList) {
                scannedList.clear();
            }
            bleScanner.startScan(scanCallback);
            adapter.clearItems();
        }
    }

    public static void onWarningOkClicked(DialogInterface dialog, int which){

    }

    public static void onAboutOkClicked(DialogInterface dialog, int which){

    }

    public final void setupBluetoothScan() {
        Log.d(TAG,"Main 3");

        // A missing GPS provider only shows a dialog here; setup goes on either way.
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            showAlert("位置服務","　　「GPS 定位服務」，需要開啟 !!","gps");
        }

        // Returning here leaves bleScanner and adapter null, which onStart, onStop and onCreate
        // check for.
        if(!bluetoothAdapter.isEnabled()) {
            Toast.makeText(MainActivity.this,"藍牙尚未開啟",Toast.LENGTH_SHORT).show();
            return;
        } else {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            // The adapter is fetched again from BluetoothManager and replaces the one taken from
            // getDefaultAdapter.
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bleScanner = bluetoothAdapter.getBluetoothLeScanner();
            bleScanner.startScan(scanCallback);
        } else {
            Toast.makeText(MainActivity.this, "軟體不支援 Android 6.0 以下版本", Toast.LENGTH_SHORT).show();
            return;
        }
        // Set only once a scan has really started, so the early returns above leave scanning
        // false.
        scanning = true;

        RecyclerView recyclerView = findViewById(R.id.recyclerView_ScannedList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is created only now, so scan results handled earlier have nothing to update.
        adapter = new ScannedListAdapter(this);
        recyclerView.setAdapter(adapter);

        final Button scanBtn=findViewById(R.id.button_Scan);
        scanBtn.setOnClickListener((view)->toggleScan(scanBtn,view));
    }

    /**
     * Runs before setupBluetoothScan and decides whether the activity goes on. It either finishes
     * the activity, for missing BLE, missing Bluetooth or an old Android version, or it returns
     * normally.
     */
    public final void checkPermissions() {
        Log.d(TAG,"Main 2");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The request is asynchronous and this method goes on at once. The answer arrives
                // in onRequestPermissionsResult under the same code 102.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 102);
            }
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(MainActivity.this, "當前手機不支持藍牙BLE", Toast.LENGTH_SHORT).show();
                // finish() does not end this method, so it returns here, and onCreate sets up no
                // scan.
                finish();
                return;
            }

            if(bluetoothAdapter != null && !bluetoothAdapter.isEnabled()){
                // From Android 12 on, the adapter is switched on directly. Older versions ask the
                // user through the system dialog, whose result goes to enableBluetoothLauncher.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    bluetoothAdapter.enable();
                } else {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    enableBluetoothLauncher.launch(intent);
                }
            }

            if (bluetoothAdapter == null) {
                Toast.makeText(MainActivity.this, "當前手機不支持藍牙", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // Opening the location settings does not finish the activity, so onCreate still goes
            // on to setupBluetoothScan after this return.
            if (!gpsEnabled) {
                Toast.makeText(MainActivity.this, "請開啟「GPS 定位服務」", Toast.LENGTH_SHORT).show();
                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(i);
                return;
            }

        } else{
            Toast.makeText(MainActivity.this,"軟體不支援 Android 6.0 以下版本",Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Returns the first index whose entry's string form contains the target's string form, or -1
     * if none does. This is a substring match, so it can match an entry whose string only includes
     * the target's string as a part.
     */
    public final int indexOfMatching(ArrayList<ScannedData> list, Object target){
        Log.d(TAG,"Main 8");
        for(int i= 0; i<list.size(); i++){
            if(list.get(i).toString().contains(target.toString())) {
                return i;
            }
        }
        return -1;
    }

    // Keeps one entry per device, replacing an earlier entry with the newer one
    public final ArrayList<ScannedData> distinctScannedList(ArrayList<ScannedData> scannedList){
        Log.d(TAG,"Main 7");
        ArrayList<ScannedData> cleanedList = new ArrayList<ScannedData>();

        // The scan callback's update holds scannedList's lock while it calls this, so worker
        // threads do not append to it while this loop iterates it. If a list is changed anyway,
        // the loop stops and the entries gathered so far are returned.
        try {
            // Keeps the position where an entry first appears but the data of the latest one. If
            // entries A1 and A2 compare equal, the list A1, B, A2 yields A2, B.
            for (ScannedData data:scannedList){
                if(!cleanedList.contains(data)){
                    cleanedList.add(data);
                }else{
                    cleanedList.set(indexOfMatching(cleanedList,data),data);
                }
            }
        }catch (ConcurrentModificationException e){
            return cleanedList;
        }

        return cleanedList;
    }

    /**
     * The icon is chosen by imageName among "warn", "info", "bluetooth" and "gps", and any other
     * value shows no icon. In this class only setupBluetoothScan calls it, with "gps".
     */
    public final void showAlert(String title, String content, String imageName){

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        if (imageName.equals("warn")) {
            builder.setIcon(R.drawable.ic_warn);
        }
        if (imageName.equals("info")) {
            builder.setIcon(R.drawable.ic_info);
        }
        if (imageName.equals("bluetooth")) {
            builder.setIcon(R.drawable.ic_bluetooth);
        }
        if (imageName.equals("gps")) {
            builder.setIcon(R.drawable.ic_location);
        }
        builder.setTitle(title);
        builder.setMessage(content);
        builder.setPositiveButton("確定", (dialog,which)->onWarningOkClicked(dialog,which));
        builder.create().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"Main 1");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        checkPermissions();
        // checkPermissions calls finish() for an unsupported device or an old Android version;
        // stopping here keeps setupBluetoothScan from running.
        if (isFinishing()) {
            return;
        }
        setupBluetoothScan();
        // The adapter only exists after setupBluetoothScan, so the listener is attached
        // afterwards; with Bluetooth off there is none.
        if (adapter != null) {
            adapter.setOnItemClickListener(itemClickListener);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.menu_aboutUs:
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                LayoutInflater layoutInflater = getLayoutInflater();
                // The layout is inflated with no parent, because the dialog sets its own container
                // when setView adds it.
                View root = layoutInflater.inflate(R.layout.dialog_about,null);
                builder.setView(root);
                builder.setPositiveButton("確定", (dialog,which)->onAboutOkClicked(dialog,which));
                builder.create().show();
                return true;

            // Shows fixed usage instructions: Bluetooth and location must be on, and the module's
            // SET button is held for one second to enter setting mode.
            case R.id.menu_set:
                AlertDialog.Builder dialogSet = new AlertDialog.Builder(MainActivity.this);
                dialogSet.setTitle("操作設定");
                dialogSet.setMessage("1.「藍牙」及「定位」需要開啟." +
                        "\n\n2. 按壓模組「SET」按鈕１秒鐘，進入參數設定模式.");
                dialogSet.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                dialogSet.show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A scan started before location was granted finds nothing, so a running scan starts
        // again.
        if (requestCode == 102 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && scanning) {
            bleScanner.stopScan(scanCallback);
            bleScanner.startScan(scanCallback);
        }
    }

    @Override
    public void onStart() {
        Log.d(TAG,"Main 4");
        super.onStart();
        // With Bluetooth off at onCreate, there is no scanner to start.
        if (bleScanner == null) {
            return;
        }
        final Button scanBtn=findViewById(R.id.button_Scan);
        scanning = true;
        scanBtn.setText("停止掃描");
        synchronized (scannedList) {
            scannedList.clear();
        }
        // The list is cleared before startScan so that results from the new scan are not removed
        // by the clear.
        bleScanner.startScan(scanCallback);
        adapter.clearItems();
    }

    @Override
    public void onStop() {
        Log.d(TAG,"Main 5");
        super.onStop();
        if (bleScanner == null) {
            return;
        }
        final Button scanBtn=findViewById(R.id.button_Scan);
        // The scan stops whenever the activity is no longer visible, but scannedList keeps its
        // entries until the next onStart.
        scanning = false;
        scanBtn.setText("開始掃描");
        bleScanner.stopScan(scanCallback);

    }
}
