/*
 * Shows a screen for reading, writing and resetting five serial-link parameters on a Bluetooth LE
 * module. onCreate binds BluetoothLeService and registers a broadcast receiver. Each button puts
 * an AT command string in the service's static pendingCommand field, sets characteristicUuid, and
 * has enableNotifications turn on notification for the matching characteristic. Replies arrive as
 * ACTION_DATA_AVAILABLE broadcasts, are decoded to strings and passed to handleResponse.
 * handleResponse fills or clears the five fields and shows a result dialog.
 */
package com.dordetra;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dordetra.Module.Service.BluetoothLeService;

import java.util.List;

public class AdvanceActivity extends AppCompatActivity {
    public EditText delayEdit;     // 串口通訊命令延遲時間
    public EditText timeoutEdit;   // 串口通訊愈時
    public EditText retryEdit;     // 串口通訊重試次數
    public EditText commTimeEdit;  // 連線狀態時間
    public EditText msgTimeoutEdit; // 發送訊息愈時
    /**
     * Empty until a button handler sets it, so enableNotifications matches no characteristic
     * before then. It is compared with UUID.toString(), which gives lowercase hyphenated text, so
     * the value must be written in that form.
     */
    public String characteristicUuid = "";
    public BluetoothLeService bluetoothService;
    public String TAG = "AdvanceActivity";

    /**
     * Binding runs asynchronously, so this callback comes some time after bindService in
     * registerReceivers returns.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName data, IBinder binder) {
            Log.d(TAG, "Advance 2");
            // bluetoothService stays null until this callback runs; the button handlers do nothing
            // until then, and onServiceDisconnected assumes it is already set.
            bluetoothService = ((BluetoothLeService.LocalBinder) binder).getService();
            // If the service cannot initialize, the screen closes instead of waiting for a
            // connection.
            if (!bluetoothService.initialize()) {
                finish();
            }
        }
        public void onServiceDisconnected(ComponentName data) {
            Log.d(TAG, "Advance 3");
            bluetoothService.disconnect();
            Toast.makeText(AdvanceActivity.this, "藍芽已斷開", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Registered for four actions but reacts to only two; connected and services-discovered
     * broadcasts are just logged.
     */
    public final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Advance 4");
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.d(TAG, "藍芽已斷開");
                Toast.makeText(AdvanceActivity.this, "藍芽已斷開", Toast.LENGTH_SHORT).show();
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.d(TAG, "接收到藍芽資訊");
                byte[] packet = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                // Decodes the notification bytes with the platform default charset.
                String response = new String(packet);
                handleResponse(response);
            }
        }
    };

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advance);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // 設定 ActionBar 顯示項目
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // bindViews must run before registerReceivers, because a reply broadcast writes into the
        // EditText fields.
        bindViews();
        registerReceivers();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.about_menu, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Clears only the on-screen fields; nothing is sent to the module.
            case R.id.menu_delete:
                clearFields();
                return true;
            case R.id.menu_aboutUs:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(getLayoutInflater().inflate(R.layout.dialog_about, null));
                builder.setPositiveButton("確定", AdvanceActivity::onAboutOk).create().show();
                return true;
            case  android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override public void onDestroy() {
        // Pairs with registerReceiver and bindService in onCreate, and unregistering a receiver
        // that was never registered throws IllegalArgumentException.
        unregisterReceiver(gattReceiver);
        unbindService(serviceConnection);
        super.onDestroy();
    }

    /**
     * Adds nothing beyond the superclass; the receiver and binding stay active until onDestroy.
     */
    @Override public void onStop() {
        super.onStop();
    }

    // 提醒視窗的確定按鈕，不做任何事
    public static void onDialogOk(DialogInterface dialog, int which) {
    }

    // 關於視窗的確定按鈕，不做任何事
    public static void onAboutOk(DialogInterface dialog, int which) {
    }

    // 回應訊息
    public final void handleResponse(String response) {
        // Empty replies are ignored. Each prefix includes the trailing CRLF, so a header without
        // it matches no branch.
        if (response.length() > 0) {
            if (response.startsWith("RSTADV+OK\r\n")) {
                showDialog("出廠預設值","　　完成，模組請重新開機 !!","info");
                // After a reset the fields are emptied, so the screen shows no values for the
                // module.
                clearFields();
            } else if (response.startsWith("SETADV+OK\r\n")) {
                showDialog("寫入進階參數","　　參數，寫入完畢 !!","info");
            } else if (response.startsWith("LISTADV+OK\r\n")) {
                // The header "LISTADV+OK\r\n" is 12 characters, and the last 2 characters (the
                // closing CRLF) are also dropped. For example, "LISTADV+OK\r\n5,10,3,20,30\r\n"
                // becomes "5,10,3,20,30", split into delay, timeout, retry, commTime and
                // msgTimeout in that order. A reply with fewer than five values throws when an
                // index past the array's end is read.
                String[] allData = response.substring(12,response.length()-2).split(",");
                delayEdit.setText(allData[0]);
                timeoutEdit.setText(allData[1]);
                retryEdit.setText(allData[2]);
                commTimeEdit.setText(allData[3]);
                msgTimeoutEdit.setText(allData[4]);
                showDialog("讀出參數","　　參數讀取完畢 !!","info");
            }
        }
    }

    // (按鈕)恢復出廠預設值
    public void btnDefault_click(View view) {
        // Until the binding completes there is no service to send through.
        if (bluetoothService == null) return;
        // The dialog is not cancelable, so the user must press a button. The neutral "確認" button
        // performs the reset and the positive "取消" button only dismisses.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setIcon(R.drawable.ic_info);
        builder.setTitle("恢復出廠預設值");
        builder.setMessage("　　完成後，模組請重新開機 !!");
        builder.setNeutralButton("確認", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                characteristicUuid = "49535343-8841-43f4-a8d4-ecbe34729bb3";
                // The reset command carries no arguments, unlike SETADV.
                BluetoothLeService.pendingCommand = "AT+RSTADV\r\n";
                List<BluetoothGattService> gattServices = bluetoothService.getServices();
                enableNotifications(gattServices);
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    // (按鈕)讀出進階參數
    public void btnRead_click(View view) {
        // Until the binding completes there is no service to send through.
        if (bluetoothService == null) return;
        // Reading needs no confirmation and issues AT+LISTADV right away. The reply is handled by
        // the LISTADV branch of handleResponse.
        characteristicUuid = "49535343-8841-43f4-a8d4-ecbe34729bb3";
        BluetoothLeService.pendingCommand = "AT+LISTADV\r\n";
        List<BluetoothGattService> gattServices = bluetoothService.getServices();
        enableNotifications(gattServices);
    }

    // (按鈕)寫入進階參數
    public void btnWrite_click(View view) {
        // Until the binding completes there is no service to send through.
        if (bluetoothService == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setIcon(R.drawable.ic_info);
        builder.setTitle("寫入參數");
        builder.setMessage("　　參數寫入模組 !!");
        builder.setNeutralButton("確認", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // 檢查參數設定是否正確
                if (!AdvanceActivity.this.validateInputs()) return;

                // Builds the command in the same field order that handleResponse parses from
                // LISTADV. For example, values 5, 10, 3, 20 and 30 give
                // "AT+SETADV\r\n5,10,3,20,30\r\n".
                BluetoothLeService.pendingCommand = "AT+SETADV\r\n";
                BluetoothLeService.pendingCommand += delayEdit.getText().toString().trim() + ",";
                BluetoothLeService.pendingCommand += timeoutEdit.getText().toString().trim() + ",";
                BluetoothLeService.pendingCommand += retryEdit.getText().toString().trim() + ",";
                BluetoothLeService.pendingCommand += commTimeEdit.getText().toString().trim() + ",";
                BluetoothLeService.pendingCommand += msgTimeoutEdit.getText().toString().trim();
                BluetoothLeService.pendingCommand += "\r\n";
                // The same characteristic UUID is set in all three handlers, each time before
                // enableNotifications walks the services.
                characteristicUuid = "49535343-8841-43f4-a8d4-ecbe34729bb3";
                List<BluetoothGattService> gattServices = bluetoothService.getServices();
                enableNotifications(gattServices);
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    // 檢查參數設定是否正確
    public final boolean validateInputs() {
        // 串口通訊命令延遲時間
        if (delayEdit.getText().toString().trim().equals("")) {
            showDialog("寫入進階參數","　　「串口通訊命令延遲時間」不可以空白 !!","warn");
            delayEdit.requestFocus();
            return false;
        } else {
            int inputDelay = DeviceInfoActivity.parseNumber(delayEdit.getText().toString().trim());
            if (inputDelay > 99 || inputDelay < 0) {
                showDialog("寫入進階參數","　　「串口通訊命令延遲時間」輸入範圍 0~99 !!","warn");
                delayEdit.requestFocus();
                return false;
            }
        }

        // 串口通訊愈時
        if (timeoutEdit.getText().toString().trim().equals("")) {
            showDialog("寫入進階參數","　　「串口通訊愈時」不可以空白 !!","warn");
            timeoutEdit.requestFocus();
            return false;
        } else {
            int inputTimeout = DeviceInfoActivity.parseNumber(timeoutEdit.getText().toString().trim());
            if (inputTimeout > 99 || inputTimeout < 1) {
                showDialog("寫入進階參數","　　「串口通訊愈時」輸入範圍 1~99 !!","warn");
                timeoutEdit.requestFocus();
                return false;
            }
        }

        // 串口通訊重試次數
        if (retryEdit.getText().toString().trim().equals("")) {
            showDialog("寫入進階參數","　　「串口通訊重試次數」不可以空白 !!","warn");
            retryEdit.requestFocus();
            return false;
        } else {
            int inputRetry =  DeviceInfoActivity.parseNumber(retryEdit.getText().toString().trim());
            if (inputRetry > 9 || inputRetry < 0) {
                showDialog("寫入進階參數","　　「串口通訊重試次數」輸入範圍 0~9 !!","warn");
                retryEdit.requestFocus();
                return false;
            }
        }

        // 連線狀態時間
        if (commTimeEdit.getText().toString().trim().equals("")) {
            showDialog("寫入進階參數","　　「連線狀態時間」不可以空白 !!","warn");
            commTimeEdit.requestFocus();
            return false;
        } else {
            int inputCommTime =  DeviceInfoActivity.parseNumber(commTimeEdit.getText().toString().trim());
            if (inputCommTime > 99 || inputCommTime < 0) {
                showDialog("寫入進階參數","　　「連線狀態時間」輸入範圍 0~99 !!","warn");
                commTimeEdit.requestFocus();
                return false;
            }
        }

        // 發送訊息愈時
        if (msgTimeoutEdit.getText().toString().trim().equals("")) {
            showDialog("寫入進階參數","　　「發送訊息愈時」不可以空白 !!","warn");
            msgTimeoutEdit.requestFocus();
            return false;
        } else {
            int inputMsgTimeout = DeviceInfoActivity.parseNumber(msgTimeoutEdit.getText().toString().trim());
            if (inputMsgTimeout > 99 || inputMsgTimeout < 1) {
                showDialog("寫入進階參數","　　「發送訊息愈時」輸入範圍 1~99 !!","warn");
                msgTimeoutEdit.requestFocus();
                return false;
            }
        }

        // Reached only when all five fields are non-blank and inside their ranges.
        return true;
    }

    // 清除參數底欄內容
    public final void clearFields() {
        delayEdit.setText("");
        timeoutEdit.setText("");
        retryEdit.setText("");
        commTimeEdit.setText("");
        msgTimeoutEdit.setText("");
    }

    // 對符合 UUID 的特徵值開啟通知
    public final void enableNotifications(List<BluetoothGattService> gattServices) {
        Log.d(TAG, "Advance 5");
        // Walks every characteristic of every discovered service and calls setNotify for each one
        // whose UUID text equals characteristicUuid. If none match, nothing is enabled and the
        // command is not acted on here.
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                String uuid = characteristic.getUuid().toString();
                if (uuid.equals(characteristicUuid))
                    bluetoothService.setNotify(characteristic, true);
            }
        }
    }

    // 綁定藍芽服務並註冊廣播
    public final void registerReceivers() {
        Log.d(TAG, "Advance 1");
        Intent bindIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The matching unbindService is
        // in onDestroy.
        bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        // The action strings must match the ones the service broadcasts, or gattReceiver never
        // fires.
        registerReceiver(gattReceiver, filter);
    }

    /**
     * Uses findViewById, so it must run after setContentView in onCreate.
     */
    public final void bindViews() {
        delayEdit = findViewById(R.id.editRS_Delay);
        timeoutEdit = findViewById(R.id.editRS_Timeout);
        retryEdit = findViewById(R.id.editRS_Retry);
        commTimeEdit = findViewById(R.id.editComm_Time);
        msgTimeoutEdit = findViewById(R.id.editMsg_Timeout);
    }

    public final void showDialog(String title, String msg, String type){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Any type other than "warn" or "info" gives a dialog with no icon.
        if (type.equals("warn")) {
            builder.setIcon(R.drawable.ic_warn);
        }
        if (type.equals("info")) {
            builder.setIcon(R.drawable.ic_info);
        }
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("確定", AdvanceActivity::onDialogOk).create().show();
    }

}
