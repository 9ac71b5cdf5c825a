/*
 * Stages an AT+TEST command from the text box and sends it through the shared BluetoothLeService.
 * btnSend_click fills pendingCommand, then calls setNotify on the matching characteristic, and the
 * service writes the command once notification is enabled.
 */
package com.dordetra;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.dordetra.Module.Service.BluetoothLeService;

/**
 * Sends a test message with AT+TEST; DeviceInfoActivity, underneath this dialog, shows the reply.
 */
public class SendTestActivity extends AppCompatActivity {
    public EditText testEdit;
    public BluetoothLeService bluetoothService;
    public String TAG = "SendTestActivity";

    /**
     * Stores the service from the local binder, and closes the screen when initialize finds no
     * Bluetooth adapter.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName data, IBinder binder) {
            Log.d(TAG, "Test 2");
            bluetoothService = ((BluetoothLeService.LocalBinder) binder).getService();
            if (!bluetoothService.initialize()) {
                finish();
            }
        }

        public void onServiceDisconnected(ComponentName data) {
            Log.d(TAG, "Test 3");
        }
    };

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_test);
        testEdit = findViewById(R.id.editTest);
        // Binding is asynchronous, so bluetoothService stays null until onServiceConnected runs;
        // btnSend_click checks for that.
        bindService(new Intent(this, BluetoothLeService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    @Override public void onDestroy() {
        unbindService(serviceConnection);
        super.onDestroy();
    }

    // (按鈕)發送訊息
    public void btnSend_click(View view) {
        // Until the binding completes there is no service to send through.
        if (bluetoothService == null) return;
        // This is staged before setNotify because onDescriptorWrite reads it. For example, " hello
        // " becomes "AT+TEST=hello\r\n".
        BluetoothLeService.pendingCommand = "AT+TEST=" + testEdit.getText().toString().trim() + "\r\n";
        // Every characteristic with this UUID gets setNotify. If none matches, nothing is written,
        // but pendingCommand stays staged in the service.
        for (BluetoothGattService gattService : bluetoothService.getServices()) {
            for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                if (characteristic.getUuid().toString().equals("49535343-8841-43f4-a8d4-ecbe34729bb3"))
                    bluetoothService.setNotify(characteristic, true);
            }
        }
        // The screen closes without waiting for the GATT writes, which carry on in the service.
        finish();
    }
}
