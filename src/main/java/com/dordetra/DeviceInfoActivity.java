/*
 * Shows one scanned BLE module's connection state and lets the user read, edit, validate and write
 * its network and Modbus parameters. onCreate takes the ScannedData extra, binds
 * BluetoothLeService and registers gattUpdateReceiver. The service connection then connects to the
 * scanned address, and the receiver turns GATT broadcasts into status text and passes reply bytes
 * to parseResponse. Each command is sent by setting the static BluetoothLeService.pendingCommand
 * and characteristicUuid, then calling logGattServices, which enables notification on the matching
 * characteristic. Actions that talk to the module first require the status text that parseResponse
 * sets only after a firmware version reply equal to firmwareVersion.
 */
package com.dordetra;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dordetra.Module.Enitiy.ScannedData;
import com.dordetra.Module.Service.BluetoothLeService;

import java.util.List;

public class DeviceInfoActivity extends AppCompatActivity {

    /**
     * Log tag: the class's simple name with My appended, so DeviceInfoActivityMy.
     */
    public static final String TAG = DeviceInfoActivity.class.getSimpleName() + "My";

    /**
     * parseResponse compares the version in a VER+OK reply with this string by exact equality. Any
     * other version leaves the status on an unsupported-version message, which keeps every
     * connected-only action blocked.
     */
    public String firmwareVersion = "1.3.1.0";
    /**
     * UUID text that logGattServices compares with each characteristic's UUID.toString().
     * UUID.toString() gives lowercase hex, so values stored here must be lowercase to match. It is
     * empty until services are discovered.
     */
    public String characteristicUuid = "";
    /**
     * Device passed in the GET_DEVICE extra. Its address is shown in findViews and used for every
     * connect call, so it must be set before findViews and registerBLEreceiver run.
     */
    public ScannedData scannedData;

    /**
     * Null until onServiceConnected runs. disconnectService uses that null to skip the disconnect
     * and unbind, and registerBLEreceiver uses it to choose between connecting directly and
     * waiting for the connection callback.
     */
    public BluetoothLeService bleService;

    public TextView deviceAddress;
    public TextView connectionState;

    public EditText editWifiSsid;
    public EditText editWifiPw;
    public CheckBox checkDHCP;
    public EditText editIP;
    public EditText editGateway;
    public EditText editMask;
    public EditText editDns1;
    public EditText editDns2;
    public EditText editHttpPort;
    public EditText etStation;
    public Spinner spModbusSpeed;
    public Spinner spModbusData;
    public Spinner spModbusParity;
    public EditText editSendAddr;
    public EditText editCommAddr;
    public EditText editKeyAddr;
    public EditText editKeyLen;
    public EditText editMsgAddr;
    public EditText editMsgLen;
    public EditText editImgAddr;
    public EditText editImgLen;
    public EditText editChatAddr;
    public EditText editChatLen;
    public EditText editKeyNoAddr;
    public EditText editMsgNoAddr;

    public TextView textKeyNoAddr;
    public TextView textMsgNoAddr;
    public Button buttonKey;
    public Button buttonMsg;
    public TextView textKey_addr;
    public TextView textKey_len;
    public TextView textMsg_addr;
    public TextView textMsg_len;
    public TextView textImg_addr;
    public TextView textImg_len;
    public TextView textChat_addr;
    public TextView textChat_len;

    public RadioGroup radioGroup;
    public RadioButton radio0;
    public RadioButton radio1;

    /**
     * Both address sets from the last READ+OK reply. btnDHCP copies one set into the IP, gateway
     * and mask fields according to the DHCP box, so toggling the box swaps the shown values
     * without reading the module again.
     */
    public String DhcpIp;
    public String DhcpGateway;
    public String DhcpMask;
    public String StaticIp;
    public String StaticGateway;
    public String StaticMask;



    // 處理使用者切換，勾選選項時要做的工作
    public RadioGroup.OnCheckedChangeListener CheckedListener = new RadioGroup.OnCheckedChangeListener() {
        // Switches the register rows between two layouts. The radioRCP0 choice shows the address
        // and length pairs for key, message, image and chat, and hides the two number-address rows
        // with their buttons; radioRCP1 does the reverse. isModbusValid checks only the rows of
        // the chosen layout.
        public void onCheckedChanged(RadioGroup rg, int checkedId) {

            // Reads the group's current selection rather than checkedId. Any id other than the two
            // listed, such as -1 after a clear, leaves visibility unchanged.
            switch (rg.getCheckedRadioButtonId()) {
                case R.id.radioRCP0:
                    textKeyNoAddr.setVisibility(View.GONE);
                    editKeyNoAddr.setVisibility(View.GONE);
                    buttonKey.setVisibility(View.GONE);
                    textMsgNoAddr.setVisibility(View.GONE);
                    editMsgNoAddr.setVisibility(View.GONE);
                    buttonMsg.setVisibility(View.GONE);
                    textKey_addr.setVisibility(View.VISIBLE);
                    editKeyAddr.setVisibility(View.VISIBLE);
                    textKey_len.setVisibility(View.VISIBLE);
                    editKeyLen.setVisibility(View.VISIBLE);
                    textMsg_addr.setVisibility(View.VISIBLE);
                    editMsgAddr.setVisibility(View.VISIBLE);
                    textMsg_len.setVisibility(View.VISIBLE);
                    editMsgLen.setVisibility(View.VISIBLE);
                    textImg_addr.setVisibility(View.VISIBLE);
                    editImgAddr.setVisibility(View.VISIBLE);
                    textImg_len.setVisibility(View.VISIBLE);
                    editImgLen.setVisibility(View.VISIBLE);
                    textChat_addr.setVisibility(View.VISIBLE);
                    editChatAddr.setVisibility(View.VISIBLE);
                    textChat_len.setVisibility(View.VISIBLE);
                    editChatLen.setVisibility(View.VISIBLE);
                    break;
                case R.id.radioRCP1:
                    textKeyNoAddr.setVisibility(View.VISIBLE);
                    editKeyNoAddr.setVisibility(View.VISIBLE);
                    buttonKey.setVisibility(View.VISIBLE);
                    textMsgNoAddr.setVisibility(View.VISIBLE);
                    editMsgNoAddr.setVisibility(View.VISIBLE);
                    buttonMsg.setVisibility(View.VISIBLE);
                    textKey_addr.setVisibility(View.GONE);
                    editKeyAddr.setVisibility(View.GONE);
                    textKey_len.setVisibility(View.GONE);
                    editKeyLen.setVisibility(View.GONE);
                    textMsg_addr.setVisibility(View.GONE);
                    editMsgAddr.setVisibility(View.GONE);
                    textMsg_len.setVisibility(View.GONE);
                    editMsgLen.setVisibility(View.GONE);
                    textImg_addr.setVisibility(View.GONE);
                    editImgAddr.setVisibility(View.GONE);
                    textImg_len.setVisibility(View.GONE);
                    editImgLen.setVisibility(View.GONE);
                    textChat_addr.setVisibility(View.GONE);
                    editChatAddr.setVisibility(View.GONE);
                    textChat_len.setVisibility(View.GONE);
                    editChatLen.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Shared by bindService in registerBLEreceiver and unbindService in disconnectService; the
     * same instance must be passed to both for the unbind to match the bind.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {

        // Runs after the bind in registerBLEreceiver completes. It stores the service and starts
        // the GATT connection, whose progress arrives later as broadcasts to gattUpdateReceiver.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.d(TAG, "Device 4");
            bleService = ((BluetoothLeService.LocalBinder)service).getService();

            // When initialize reports failure, the activity is asked to finish. The connect call
            // below uses the address taken from the GET_DEVICE extra.
            if (!bleService.initialize()) {
                finish();
            }

            // Connect
            bleService.connect(scannedData.getAddress());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the connection to the service is lost, not on unbindService. bleService
            // was already set by onServiceConnected before this can run.
            Log.d(TAG, "Device 5");
            bleService.disconnect();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "Device 1");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_control);

        /*Toolbar*/
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//後退
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);//標題

        final Intent intent = getIntent();
        // Cast to ScannedData. The extra must hold a ScannedData, because findViews reads its
        // address right away.
        scannedData = (ScannedData)intent.getSerializableExtra("GET_DEVICE");

        // findViews must come before registerBLEreceiver, because the receiver and service
        // callbacks write into connectionState. findViews in turn needs scannedData, which is
        // assigned just above.
        findViews();
        registerBLEreceiver();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.device_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // recreate destroys this instance, and onDestroy disconnects and unbinds, so the new
            // instance binds from scratch.
            case R.id.menu_refresh:
                recreate();

                return true;

            case R.id.menu_delete:
                // Clears the form locally only; nothing is sent to the module.
                delete();
                return true;

            case R.id.menu_aboutUs:
                // The positive button's listener is empty; the dialog's own button handling closes
                // it.
                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceInfoActivity.this);
                builder.setView(getLayoutInflater().inflate(R.layout.dialog_about, null));
                builder.setPositiveButton("確定", (dialog, which) -> {

                });
                builder.show();

                return true;
            case R.id.menu_test:
                // Compares with the status text parseResponse sets after a matching firmware
                // version reply. In any other state, including while connecting or after a
                // disconnect, only a short toast is shown.
                if (connectionState.getText().equals("已連線")) {
                    Intent intent = new Intent();
                    intent.setClass(DeviceInfoActivity.this, SendTestActivity.class);
                    startActivity(intent);
                }else
                    Toast.makeText(DeviceInfoActivity.this, "裝置尚未連線 !!", Toast.LENGTH_SHORT).show();
                return true;

            case R.id.menu_advance:
                if (connectionState.getText().equals("已連線")) {
                    Intent intent = new Intent();
                    intent.setClass(DeviceInfoActivity.this, AdvanceActivity.class);
                    startActivity(intent);
                }else
                    Toast.makeText(DeviceInfoActivity.this, "裝置尚未連線 !!", Toast.LENGTH_SHORT).show();

                return true;

            // The toolbar up arrow enabled in onCreate closes this activity.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Puts the form back to its empty state: text fields cleared, spinners at position 0 and the
     * first register layout chosen. It is called from the menu and after an RST+OK reply.
     */
    public final void delete() {

        editWifiSsid.setText("");
        editWifiPw.setText("");

        // Setting the box in code does not go through btnDHCP, so the IP, gateway and mask fields
        // are re-enabled explicitly below.
        checkDHCP.setChecked(false);

        editIP.setText("");
        editIP.setEnabled(true);

        editGateway.setText("");
        editGateway.setEnabled(true);

        editMask.setText("");
        editMask.setEnabled(true);

        editDns1.setText("");
        editDns2.setText("");
        editHttpPort.setText("");

        etStation.setText("");

        spModbusSpeed.setSelection(0);
        spModbusData.setSelection(0);
        spModbusParity.setSelection(0);


        editSendAddr.setText("");
        editCommAddr.setText("");
        editKeyAddr.setText("");
        editKeyLen.setText("");
        editMsgAddr.setText("");
        editMsgLen.setText("");
        editImgAddr.setText("");
        editImgLen.setText("");
        editChatAddr.setText("");
        editChatLen.setText("");
        editKeyNoAddr.setText("");
        editMsgNoAddr.setText("");

        // Checking radio0 fires CheckedListener, which shows the address and length rows again. If
        // radio0 was already checked, the layout is already in that state.
        radio0.setChecked(true);
        radio1.setChecked(false);

    }

    // Manage Service lifecycle.
    public final void disconnectService() {
        // Returns early when the service never connected, without unbinding. Otherwise it
        // disconnects the device and unbinds. onStop does not call this; onDestroy does.
        Log.d(TAG, "Device 8");
        if (bleService == null)
            return;
        bleService.disconnect();
        unbindService(serviceConnection);
    }

    /**
     * Pairs with onRestart. The receiver is registered by registerBLEreceiver from onCreate and
     * onRestart and removed here, so it is registered only while the activity is started. Status
     * changes that occur while stopped are not shown.
     */
    @Override
    public void onStop() {
        Log.d(TAG, "Device 9");
        super.onStop();

        // Unregisters the BroadcastReceiver registered in registerBLEreceiver().
        unregisterReceiver(gattUpdateReceiver);


    }

    @Override
    public void onDestroy() {
        // Runs after onStop, so by now the receiver is already unregistered and only the service
        // binding remains to release.
        disconnectService();
        super.onDestroy();
    }

    @Override
    public void onRestart() {
        Log.d(TAG, "Device 10");
        super.onRestart();
        // Binds the service again and re-registers the receiver removed in onStop. When bleService
        // was set on an earlier pass, registerBLEreceiver also calls connect directly.
        registerBLEreceiver();

    }

    public final void registerBLEreceiver() {
        Log.d(TAG, "Device 2");
        // Register BLE receiver
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service if needed. onServiceConnected runs later, so on the
        // first call from onCreate bleService is still null at the check below.
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);

        IntentFilter intentFilter = new IntentFilter();
        // These four action strings must equal the ones gattUpdateReceiver compares against. An
        // action left out here never reaches the receiver.
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        registerReceiver(gattUpdateReceiver, intentFilter);
        // True only after an earlier bind has delivered the service, as on onRestart; otherwise
        // the first connect happens in onServiceConnected.
        if (bleService != null) {
            bleService.connect(scannedData.getAddress());
        }
    }


    public final void findViews() {
        Log.d(TAG, "Device 3");

        deviceAddress = findViewById(R.id.device_address);
        connectionState = findViewById(R.id.connection_state);

        // Shows the scanned address and the initial connecting status. The status later changes
        // through gattUpdateReceiver and parseResponse.
        deviceAddress.setText(scannedData.getAddress());
        connectionState.setText("連線中...");


        editWifiSsid = findViewById(R.id.editWiFi_SSID);
        editWifiPw = findViewById(R.id.editWiFi_PW);
        checkDHCP = findViewById(R.id.checkDHCP);
        editIP = findViewById(R.id.editIP);
        editGateway = findViewById(R.id.editGateway);
        editMask = findViewById(R.id.editMask);
        editDns1 = findViewById(R.id.editDNS1);
        editDns2 = findViewById(R.id.editDNS2);
        editHttpPort = findViewById(R.id.editHttp_port);
        etStation = findViewById(R.id.editStation);
        spModbusSpeed = findViewById(R.id.spinnerModbus_Speed);
        spModbusData = findViewById(R.id.spinnerModbus_Data);
        spModbusParity = findViewById(R.id.spinnerModbus_Parity);

        // RCP command
        textKeyNoAddr = findViewById(R.id.textKeyNo_addr);
        editKeyNoAddr = findViewById(R.id.editKeyNo_addr);
        buttonKey = findViewById(R.id.buttonkey);

        textMsgNoAddr = findViewById(R.id.textMsgNo_addr);
        editMsgNoAddr = findViewById(R.id.editMsgNo_addr);
        buttonMsg = findViewById(R.id.buttonMsg);

        editSendAddr = findViewById(R.id.editSend_addr);

        editCommAddr = findViewById(R.id.editComm_addr);

        textKey_addr = findViewById(R.id.textKey_addr);
        editKeyAddr = findViewById(R.id.editKey_addr);

        textKey_len = findViewById(R.id.textKey_len);
        editKeyLen = findViewById(R.id.editKey_len);

        textMsg_addr = findViewById(R.id.textMsg_addr);
        editMsgAddr = findViewById(R.id.editMsg_addr);

        textMsg_len = findViewById(R.id.textMsg_len);
        editMsgLen = findViewById(R.id.editMsg_len);

        textImg_addr = findViewById(R.id.textImg_addr);
        editImgAddr = findViewById(R.id.editImg_addr);

        textImg_len = findViewById(R.id.textImg_len);
        editImgLen = findViewById(R.id.editImg_len);

        textChat_addr = findViewById(R.id.textChat_addr);
        editChatAddr = findViewById(R.id.editChat_addr);

        textChat_len = findViewById(R.id.textChat_len);
        editChatLen = findViewById(R.id.editChat_len);


        radioGroup = findViewById(R.id.radioRCP);
        radio0 = findViewById(R.id.radioRCP0);
        radio1 = findViewById(R.id.radioRCP1);
        // The listener is attached before radio0 is checked, so the check can apply the layout.
        // The six rows are still hidden explicitly below, because checking an already-checked
        // button fires no change event.
        radioGroup.setOnCheckedChangeListener(CheckedListener);
        radio0.setChecked(true);
        textKeyNoAddr.setVisibility(View.GONE);
        editKeyNoAddr.setVisibility(View.GONE);
        buttonKey.setVisibility(View.GONE);
        textMsgNoAddr.setVisibility(View.GONE);
        editMsgNoAddr.setVisibility(View.GONE);
        buttonMsg.setVisibility(View.GONE);


        // Spinner click listener
        spModbusSpeed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Empty handlers: the selected speed is read only when btnWrite_click builds the write
            // command.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    // Handles various events fired by the Service.
    public final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Device 6");
            // Each branch matches one of the four actions registered in registerBLEreceiver; an
            // intent with any other action does nothing.
            final String action = intent.getAction();

            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                Log.d(TAG, "藍芽已連線");
                // GATT connected is not yet the final state. The connected label that unlocks the
                // buttons comes only from a matching VER+OK reply.
                connectionState.setText("檢查模組版本...");
                connectionState.setTextColor(0xFF008000);

            }
            else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.d(TAG, "藍芽已斷開");
                connectionState.setText("藍芽已斷開");
                connectionState.setTextColor(Color.BLUE);

            }
            else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

                Log.d(TAG, "已搜尋到 GATT 服務");

                // First pass after discovery. Notification is enabled on this characteristic while
                // pendingCommand is empty, so no command text is queued.
                characteristicUuid = "49535343-1e4d-4bd9-ba61-23c647249616";
                BluetoothLeService.pendingCommand = "";

                // The service list is captured once here and reused by the delayed runnable below.
                final List<BluetoothGattService> services = bleService.getServices();
                logGattServices(services);

                // Ask for the firmware version one second later
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // One second later, the second characteristic gets notification with
                        // AT+VER queued, and the VER+OK reply reaches parseResponse through
                        // ACTION_DATA_AVAILABLE. The Handler made with no Looper uses the looper
                        // of the thread running onReceive.
                        characteristicUuid = "49535343-8841-43f4-a8d4-ecbe34729bb3";
                        BluetoothLeService.pendingCommand = "AT+VER\r\n";

                        logGattServices(services);
                    }
                }, 1000);

            }
            else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.d(TAG, "接收到藍芽資訊");
                // The reply bytes are decoded with the platform default charset. Each broadcast is
                // parsed on its own, with no buffering between calls.
                byte[] txValue = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                String data = new String(txValue);
                parseResponse(data);
            }
        }
    };

    // Handles a reply received from the module
    public final void parseResponse(String responseStr) {

        // Read data processing
        if(responseStr.length() > 0){

            // Each prefix is matched with startsWith, so a reply shorter than the prefix matches
            // none.
            if(responseStr.startsWith("VER+OK\r\n")) {
                String version = responseStr.substring(8, responseStr.length()-2);

                if(version.equals(firmwareVersion)) {
                    connectionState.setText("已連線");
                    connectionState.setTextColor(Color.RED);
                }else {
                    connectionState.setText("目前的硬體版本 "+ version +" 不支援 !!");
                    connectionState.setTextColor(Color.RED);
                }
                return;
            }

            // After the factory-reset reply, the local form is also cleared with delete().
            if (responseStr.startsWith("RST+OK\r\n")) {
                showDialog("出廠預設值", "　　完成，模組請重新開機 !!", "info");
                delete();
                return;
            }

            // Write confirmation; the form keeps what was entered.
            if (responseStr.startsWith("SET+OK\r\n")) {
                showDialog("寫入參數", "　　參數，寫入完畢 !!", "info");
                return;
            }

            if (responseStr.startsWith("READ+OK\r\n")) {
                // The prefix READ+OK\r\n is 9 characters, and the last two characters are dropped.
                // The rest is a comma-separated list that must hold at least 29 fields, indexed 0
                // to 28 below.
                String getValue = responseStr.substring(9, responseStr.length()-2);


                String[] getData = getValue.split(",");

                // fill the fields with the parameters read from the device
                editWifiSsid.setText(getData[0]);
                editWifiPw.setText(getData[1]);

                // DHCP flag: only the text 1 checks the box, and any other value clears it.
                if(getData[2].equals("1"))
                    checkDHCP.setChecked(true);
                else
                    checkDHCP.setChecked(false);

                // Fields 3 to 5 are the DHCP address set and 6 to 8 the static set. btnDHCP(null)
                // then shows whichever set the flag just chose; null is passed because btnDHCP
                // ignores its parameter.
                DhcpIp = getData[3];
                DhcpGateway = getData[4];
                DhcpMask = getData[5];
                StaticIp = getData[6];
                StaticGateway = getData[7];
                StaticMask = getData[8];
                btnDHCP(null);

                editDns1.setText(getData[9]);
                editDns2.setText(getData[10]);
                editHttpPort.setText(getData[11]);

                etStation.setText(getData[12]);
                // The module's speed code starts at 1, so code 4 selects position 3. The write
                // path sends code 4 for the text 9600, so the two sides agree only if the spinner
                // lists 1200 to 115200 in ascending order.
                spModbusSpeed.setSelection(Integer.parseInt(getData[13]) - 1);
                // Data bits 7 and 8 map to positions 0 and 1.
                spModbusData.setSelection(Integer.parseInt(getData[14]) - 7);

                // Parity n, o and e select positions 0, 1 and 2. The write path maps by the item
                // texts None, Odd and Even, so a round trip needs the spinner in that order. Any
                // other letter leaves the selection unchanged.
                switch (getData[15]) {
                    case "n":
                        spModbusParity.setSelection(0);
                        break;
                    case "o":
                        spModbusParity.setSelection(1);
                        break;
                    case "e":
                        spModbusParity.setSelection(2);
                        break;
                }

                // Fields 16 to 27 fill the register fields in the same order the write command
                // sends them. The one difference is the layout flag, which the reply carries last
                // at index 28.
                editSendAddr.setText(getData[16]);
                editCommAddr.setText(getData[17]);
                editKeyAddr.setText(getData[18]);
                editKeyLen.setText(getData[19]);
                editMsgAddr.setText(getData[20]);
                editMsgLen.setText(getData[21]);
                editImgAddr.setText(getData[22]);
                editImgLen.setText(getData[23]);
                editChatAddr.setText(getData[24]);
                editChatLen.setText(getData[25]);
                editKeyNoAddr.setText(getData[26]);
                editMsgNoAddr.setText(getData[27]);


                // Flag 0 chooses the first register layout, and any other value chooses the
                // second. Checking a button fires CheckedListener, which updates row visibility.
                if(getData[28].equals("0")) {
                    radio0.setChecked(true);
                    radio1.setChecked(false);
                }else {
                    radio0.setChecked(false);
                    radio1.setChecked(true);
                }


                showDialog("讀出參數", "　　參數讀取完畢 !!", "info");
            }

            // Not chained with else, so this check also runs after a READ+OK reply, but such a
            // reply cannot start with this prefix.
            if (responseStr.startsWith("TEST+OK\r\n"))
                showDialog("發送訊息", "　　訊息，傳送完成 !!", "info");
        }


    }

    /**
     * Reloads the IP, gateway and mask from the stored DHCP or static set, and locks the fields
     * while DHCP is on. The view argument is unused.
     */
    public void btnDHCP(View view) {

        if (checkDHCP.isChecked()) {
            editIP.setText(DhcpIp);
            editGateway.setText(DhcpGateway);
            editMask.setText(DhcpMask);
            editIP.setEnabled(false);
            editGateway.setEnabled(false);
            editMask.setEnabled(false);
        } else {
            editIP.setText(StaticIp);
            editGateway.setText(StaticGateway);
            editMask.setText(StaticMask);
            editIP.setEnabled(true);
            editGateway.setEnabled(true);
            editMask.setEnabled(true);
        }
    }
    /**
     * Queues AT+LIST for the same characteristic used by AT+VER. The reply comes back as READ+OK
     * and fills the form in parseResponse.
     */
    public void btnRead_click(View view) {

        if (connectionState.getText().equals("已連線")) {

            characteristicUuid = "49535343-8841-43f4-a8d4-ecbe34729bb3";
            BluetoothLeService.pendingCommand = "AT+LIST\r\n";

            final List<BluetoothGattService> services = bleService.getServices();
            logGattServices(services);

        }else
            Toast.makeText(DeviceInfoActivity.this, "裝置尚未連線 !!", Toast.LENGTH_SHORT).show();

    }

    /**
     * Opens KeyActivity only when connected; nothing from this form is put in the intent.
     */
    public void btnKey_click(View view) {

        if (connectionState.getText().equals("已連線")) {

            Intent intent = new Intent();
            intent.setClass(DeviceInfoActivity.this, KeyActivity.class);
            startActivity(intent);

        }else
            Toast.makeText(DeviceInfoActivity.this, "裝置尚未連線 !!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Same connection gate as btnKey_click, opening MessageActivity.
     */
    public void btnMsg_click(View view) {

        if (connectionState.getText().equals("已連線")) {

            Intent intent = new Intent();
            intent.setClass(DeviceInfoActivity.this, MessageActivity.class);
            startActivity(intent);

        }else
            Toast.makeText(DeviceInfoActivity.this, "裝置尚未連線 !!", Toast.LENGTH_SHORT).show();

    }

    /**
     * Asks for confirmation first; the confirm button queues AT+RST, and its RST+OK reply makes
     * parseResponse clear the form. setCancelable(false) keeps back or an outside tap from closing
     * the dialog.
     */
    public void btnDefault_click(View view) {

        if (connectionState.getText().equals("已連線")) {

            AlertDialog.Builder ab = new AlertDialog.Builder(DeviceInfoActivity.this)
                    .setCancelable(false)
                    .setIcon(R.drawable.ic_info)
                    .setTitle("恢復出廠預設值")
                    .setMessage("　　完成後，模組請重新開機 !!")
                    .setNeutralButton("確認", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            characteristicUuid = "49535343-8841-43f4-a8d4-ecbe34729bb3";
                            BluetoothLeService.pendingCommand = "AT+RST\r\n";
                            final List<BluetoothGattService> services = bleService.getServices();
                            logGattServices(services);
                            dialog.dismiss();

                        }
                    }).setPositiveButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            ab.show();

        }else
            Toast.makeText(DeviceInfoActivity.this, "裝置尚未連線 !!", Toast.LENGTH_SHORT).show();

    }

    public void btnWrite_click(View view) {

        if (connectionState.getText().equals("已連線")) {

            // On confirmation, validates the form and, if it passes, queues one string holding two
            // commands, AT+NET and AT+MODBUS. Each command is followed by its comma-separated
            // values and a CRLF.
            AlertDialog.Builder ab = new AlertDialog.Builder(DeviceInfoActivity.this)
                    .setCancelable(false)
                    .setIcon(R.drawable.ic_info)
                    .setTitle("寫入參數")
                    .setMessage("　　參數寫入模組 !!")
                    .setNeutralButton("確認", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // On a failed check, the dialog closes through its own button
                            // handling, the warning dialog stays shown and nothing is queued.
                            if (!isNetworkValid() || !isModbusValid())
                                return;


                            // Network line order: SSID, password, DHCP flag 1 or 0, IP, gateway,
                            // mask, DNS1, DNS2, HTTP port. Only the IP, gateway and mask currently
                            // shown are sent, so with DHCP on those are the DHCP values from the
                            // last read.
                            String netinfo ="AT+NET\r\n";

                            /*WIFI Settings*/
                            netinfo += editWifiSsid.getText().toString().trim() + ",";
                            netinfo += editWifiPw.getText().toString().trim() + ",";
                            if (checkDHCP.isChecked())
                                netinfo += "1,";
                            else
                                netinfo += "0,";
                            netinfo += editIP.getText().toString().trim() + ",";
                            netinfo += editGateway.getText().toString().trim() + ",";
                            netinfo += editMask.getText().toString().trim() + ",";
                            netinfo += editDns1.getText().toString().trim()+ ",";
                            netinfo += editDns2.getText().toString().trim() + ",";
                            netinfo += editHttpPort.getText().toString().trim() + "\r\n";

                            // Modbus line order: station, speed code, data bits, parity letter,
                            // ten register fields, layout flag 0 or 1, then the two number
                            // addresses. All register fields are sent whatever layout is chosen,
                            // including hidden rows.
                            netinfo += "AT+MODBUS\r\n";

                            netinfo += etStation.getText().toString().trim() + ",";


                            // Modbus serial settings
                            switch (spModbusSpeed.getSelectedItem().toString()) {
                                // Speed codes count from 1 in ascending rate, so 1200 gives 1 and
                                // 115200 gives 8. An item text not listed appends nothing.
                                case "1200":
                                    netinfo += "1,";
                                    break;
                                case "2400":
                                    netinfo += "2,";
                                    break;
                                case "4800":
                                    netinfo += "3,";
                                    break;
                                case "9600":
                                    netinfo += "4,";
                                    break;
                                case "19200":
                                    netinfo += "5,";
                                    break;
                                case "38400":
                                    netinfo += "6,";
                                    break;
                                case "57600":
                                    netinfo += "7,";
                                    break;
                                case "115200":
                                    netinfo += "8,";
                                    break;
                            }
                            switch (spModbusData.getSelectedItem().toString()) {
                                case "7":
                                    netinfo += "7,";
                                    break;
                                case "8":
                                    netinfo += "8,";
                                    break;
                            }

                            // Parity is sent as its lowercase first letter: None gives n, Even
                            // gives e, Odd gives o.
                            switch (spModbusParity.getSelectedItem().toString()) {
                                case "None":
                                    netinfo += "n,";
                                    break;
                                case "Even":
                                    netinfo += "e,";
                                    break;
                                case "Odd":
                                    netinfo += "o,";
                                    break;
                            }


                            // Register addresses and lengths
                            netinfo += editSendAddr.getText().toString().trim() + ",";
                            netinfo += editCommAddr.getText().toString().trim() + ",";
                            netinfo += editKeyAddr.getText().toString().trim() + ",";
                            netinfo += editKeyLen.getText().toString().trim() + ",";
                            netinfo += editMsgAddr.getText().toString().trim() + ",";
                            netinfo += editMsgLen.getText().toString().trim() + ",";
                            netinfo += editImgAddr.getText().toString().trim() + ",";
                            netinfo += editImgLen.getText().toString().trim() + ",";
                            netinfo += editChatAddr.getText().toString().trim() + ",";
                            netinfo += editChatLen.getText().toString().trim() + ",";
                            // Flag 0 for the first register layout and 1 for the second, matching
                            // index 28 of a READ+OK reply.
                            if(radio0.isChecked())
                                netinfo += "0,";
                            if(radio1.isChecked())
                                netinfo += "1,";

                            netinfo += editKeyNoAddr.getText().toString().trim() + ",";
                            netinfo += editMsgNoAddr.getText().toString().trim() + "\r\n";


                            // pendingCommand and characteristicUuid are both set before
                            // logGattServices enables notification, as in the other command paths
                            // here.
                            BluetoothLeService.pendingCommand = netinfo;
                            characteristicUuid = "49535343-8841-43f4-a8d4-ecbe34729bb3";
                            final List<BluetoothGattService> services = bleService.getServices();
                            logGattServices(services);
                            dialog.dismiss();

                        }
                    }).setPositiveButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            ab.show();

        }else
            Toast.makeText(DeviceInfoActivity.this, "裝置尚未連線 !!", Toast.LENGTH_SHORT).show();
    }

    /**
     * A field's number for the range checks. Text that is no int, such as more digits than an int
     * holds, gives -1, which every range check refuses.
     */
    public static int parseNumber(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // [Network setup] Check network parameter values of the input format whether valid or not
    public final boolean isNetworkValid() {

        // Checks run in a fixed order and stop at the first failure, which shows a warning and
        // moves focus to that field.
        String regex = null;
        // With DHCP on, the IP, mask and gateway are not checked, since those fields are disabled
        // and hold the DHCP values.
        if (!checkDHCP.isChecked()) {

            // IP Format
            if (editIP.getText().toString().trim().equals("")) {
                showDialog("寫入網路參數", "　　「IP 位址」不可以空白 !!", "warn");
                editIP.requestFocus();
                return false;
            }else {
                regex = "^([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}$";
                if (!editIP.getText().toString().trim().matches(regex)) {
                    showDialog("寫入網路參數", "　　「IP 位址」輸入格式不正確 !!", "warn");
                    editIP.requestFocus();
                    return false;
                }
            }

            // Mask Format
            if (editMask.getText().toString().trim().equals("")) {
                showDialog("寫入網路參數", "　　「子網路遮罩」不可以空白 !!", "warn");
                editMask.requestFocus();
                return false;
            }else {
                regex = "^([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}$";
                if (!editMask.getText().toString().trim().matches(regex)) {
                    showDialog("寫入網路參數", "　　「子網路遮罩」輸入格式不正確 !!", "warn");
                    editMask.requestFocus();
                    return false;
                }
            }

            // Gateway Format
            if (editGateway.getText().toString().trim().equals("")) {
                showDialog("寫入網路參數", "　　「預設閘道」不可以空白 !!", "warn");
                editGateway.requestFocus();
                return false;
            }else {
                regex = "^([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}$";
                if (!editGateway.getText().toString().matches(regex)) {
                    showDialog("寫入網路參數", "　　「預設閘道」輸入格式不正確 !!", "warn");
                    editGateway.requestFocus();
                    return false;
                }
            }
        }

        // DNS1 Format
        if (editDns1.getText().toString().trim().equals("")) {
            showDialog("寫入網路參數", "　　「慣用 DNS 伺服器」不可以空白 !!", "warn");
            editDns1.requestFocus();
            return false;
        }else {
            // Same dotted-address pattern. DNS1 and DNS2 are checked whether or not DHCP is on.
            regex = "^([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}$";
            if (!editDns1.getText().toString().matches(regex)) {
                showDialog("寫入網路參數", "　　「慣用 DNS 伺服器」輸入格式不正確 !!", "warn");
                editDns1.requestFocus();
                return false;
            }
        }

        // DNS2 Format
        if (editDns2.getText().toString().trim().equals("")) {
            showDialog("寫入網路參數", "　　「其他 DNS 伺服器」不可以空白 !!", "warn");
            editDns2.requestFocus();
            return false;
        }else {
            regex = "^([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}$";
            if (!editDns2.getText().toString().matches(regex)) {
                showDialog("寫入網路參數", "　　「其他 DNS 伺服器」輸入格式不正確 !!", "warn");
                editDns2.requestFocus();
                return false;
            }
        }

        // HTTPPort Format
        if (editHttpPort.getText().toString().trim().equals("")) {
            showDialog("寫入網路參數", "　　「網頁通訊埠」不可以空白 !!", "warn");
            editHttpPort.requestFocus();
            return false;
        }else {
            // parseNumber turns text such as 080 into 80, which passes. Text that is not an int
            // gives -1 and fails the range.
            int number = parseNumber(editHttpPort.getText().toString().trim());
            if ((number > 65535) || (number < 1)) {
                showDialog("寫入網路參數", "　　「網頁通訊埠」輸入範圍 1~65535 !!", "warn");
                editHttpPort.requestFocus();
                return false;
            }
        }

        return true;
    }

    // MODBUS Format
    public final boolean isModbusValid() {

        // Station Format
        if (etStation.getText().toString().trim().equals("")) {
            showDialog("寫入 Modbus 參數", "　　「站號」不可以空白 !!", "warn");
            etStation.requestFocus();
            return false;
        }else {
            // Station numbers must be in the range 1 to 255.
            int number = parseNumber(etStation.getText().toString().trim());
            if ((number > 255) || (number < 1)) {
                showDialog("寫入 Modbus 參數", "　　「站號」輸入範圍 1~255 !!", "warn");
                etStation.requestFocus();
                return false;
            }
        }

        // SendAddr Format
        if (editSendAddr.getText().toString().trim().equals("")) {
            showDialog("寫入 Modbus 參數", "　　「發送訊息 暫存器位址」不可以空白 !!", "warn");
            editSendAddr.requestFocus();
            return false;
        }else {
            // Every register address field uses the range 40001 to 49999; for example, 40001
            // passes and 50000 fails.
            int number = parseNumber(editSendAddr.getText().toString().trim());
            if ((number > 49999) || (number < 40001)) {
                showDialog("寫入 Modbus 參數", "　　「發送訊息 暫存器位址」輸入範圍 40001~49999 !!", "warn");
                editSendAddr.requestFocus();
                return false;
            }
        }

        // CommAddr Format
        if (editCommAddr.getText().toString().trim().equals("")) {
            showDialog("寫入 Modbus 參數", "　　「連線狀態 暫存器位址」不可以空白 !!", "warn");
            editCommAddr.requestFocus();
            return false;
        }else {
            int number = parseNumber(editCommAddr.getText().toString().trim());
            if ((number > 49999) || (number < 40001)) {
                showDialog("寫入 Modbus 參數", "　　「連線狀態 暫存器位址」輸入範圍 40001~49999 !!", "warn");
                editCommAddr.requestFocus();
                return false;
            }
        }

        // Only the rows of the chosen layout are checked. Rows hidden by CheckedListener are
        // skipped here but are still sent by btnWrite_click.
        if (radio0.isChecked()) {
            // EditKeyAddr Format
            if (editKeyAddr.getText().toString().trim().equals("")) {
                showDialog("寫入 Modbus 參數", "　　「權杖 暫存器位址」不可以空白 !!", "warn");
                editKeyAddr.requestFocus();
                return false;
            }else {
                int number = parseNumber(editKeyAddr.getText().toString().trim());
                if ((number > 49999) || (number < 40001)) {
                    showDialog("寫入 Modbus 參數", "　　「權杖 暫存器位址」輸入範圍 40001~49999 !!", "warn");
                    editKeyAddr.requestFocus();
                    return false;
                }
            }

            // EditKeyLen Format
            if (editKeyLen.getText().toString().trim().equals("")) {
                showDialog("寫入 Modbus 參數", "　　「權杖 總字數」不可以空白 !!", "warn");
                editKeyLen.requestFocus();
                return false;
            }else {
                int number = parseNumber(editKeyLen.getText().toString().trim());
                // Every length field uses the range 1 to 99.
                if ((number > 99) || (number < 1)) {
                    showDialog("寫入 Modbus 參數", "　　「權杖 總字數」輸入範圍 1~99 !!", "warn");
                    editKeyLen.requestFocus();
                    return false;
                }
            }

            // EditMsgAddr Format
            if (editMsgAddr.getText().toString().trim().equals("")) {
                showDialog("寫入 Modbus 參數", "　　「訊息內容 暫存器位址」不可以空白 !!", "warn");
                editMsgAddr.requestFocus();
                return false;
            }else {
                int number = parseNumber(editMsgAddr.getText().toString().trim());
                if ((number > 49999) || (number < 40001)) {
                    showDialog("寫入 Modbus 參數", "　　「訊息內容 暫存器位址」輸入範圍 40001~49999 !!", "warn");
                    editMsgAddr.requestFocus();
                    return false;
                }
            }

            // EditMsgLen Format
            if (editMsgLen.getText().toString().trim().equals("")) {
                showDialog("寫入 Modbus 參數", "　　「訊息內容 總字數」不可以空白 !!", "warn");
                editMsgLen.requestFocus();
                return false;
            }else {
                int number = parseNumber(editMsgLen.getText().toString().trim());
                if ((number > 99) || (number < 1)) {
                    showDialog("寫入 Modbus 參數", "　　「訊息內容 總字數」輸入範圍 1~99 !!", "warn");
                    editMsgLen.requestFocus();
                    return false;
                }
            }

            // EditImgAddr Format
            if (editImgAddr.getText().toString().trim().equals("")) {
                showDialog("寫入 Modbus 參數", "　　「圖片網址 暫存器位址」不可以空白 !!", "warn");
                editImgAddr.requestFocus();
                return false;
            }else {
                int number = parseNumber(editImgAddr.getText().toString().trim());
                if ((number > 49999) || (number < 40001)) {
                    showDialog("寫入 Modbus 參數", "　　「圖片網址 暫存器位址」輸入範圍 40001~49999 !!", "warn");
                    editImgAddr.requestFocus();
                    return false;
                }
            }

            // EditImgLen Format
            if (editImgLen.getText().toString().trim().equals("")) {
                showDialog("寫入 Modbus 參數", "　　「圖片網址 總字數」不可以空白 !!", "warn");
                editImgLen.requestFocus();
                return false;
            }else {
                int number = parseNumber(editImgLen.getText().toString().trim());
                if ((number > 99) || (number < 1)) {
                    showDialog("寫入 Modbus 參數", "　　「圖片網址 總字數」輸入範圍 1~99 !!", "warn");
                    editImgLen.requestFocus();
                    return false;
                }
            }

            // EditChatAddr Format
            if (editChatAddr.getText().toString().trim().equals("")) {
                showDialog("寫入 Modbus 參數", "　　「Telegram Chat ID 暫存器位址」不可以空白 !!", "warn");
                editChatAddr.requestFocus();
                return false;
            }else {
                int number = parseNumber(editChatAddr.getText().toString().trim());
                if ((number > 49999) || (number < 40001)) {
                    showDialog("寫入 Modbus 參數", "　　「Telegram Chat ID 暫存器位址」輸入範圍 40001~49999 !!", "warn");
                    editChatAddr.requestFocus();
                    return false;
                }
            }

            // EditChatLen Format
            if (editChatLen.getText().toString().trim().equals("")) {
                showDialog("寫入 Modbus 參數", "　　「Telegram Chat ID 總字數」不可以空白 !!", "warn");
                editChatLen.requestFocus();
                return false;
            }else {
                int number = parseNumber(editChatLen.getText().toString().trim());
                if ((number > 99) || (number < 1)) {
                    showDialog("寫入 Modbus 參數", "　　「Telegram Chat ID 總字數」輸入範圍 1~99 !!", "warn");
                    editChatLen.requestFocus();
                    return false;
                }
            }
        }
        // Second layout: only the two number-address fields are checked, with the same register
        // range.
        if (radio1.isChecked()) {
            // EditKeyNoAddr Format
            if (editKeyNoAddr.getText().toString().trim().equals("")) {
                showDialog("寫入 Modbus 參數", "　　「權杖編號 暫存器位址」不可以空白 !!", "warn");
                editKeyNoAddr.requestFocus();
                return false;
            }else {
                int number = parseNumber(editKeyNoAddr.getText().toString().trim());
                if ((number > 49999) || (number < 40001)) {
                    showDialog("寫入 Modbus 參數", "　　「權杖編號 暫存器位址」輸入範圍 40001~49999 !!", "warn");
                    editKeyNoAddr.requestFocus();
                    return false;
                }
            }

            // EditMsgNoAddr Format
            if (editMsgNoAddr.getText().toString().trim().equals("")) {
                showDialog("寫入 Modbus 參數", "　　「訊息編號 暫存器位址」不可以空白 !!", "warn");
                editMsgNoAddr.requestFocus();
                return false;
            }else {
                int number = parseNumber(editMsgNoAddr.getText().toString().trim());
                if ((number > 49999) || (number < 40001)) {
                    showDialog("寫入 Modbus 參數", "　　「訊息編號 暫存器位址」輸入範圍 40001~49999 !!", "warn");
                    editMsgNoAddr.requestFocus();
                    return false;
                }
            }
        }

        // Reached only when every check for the chosen layout passed.
        return true;
    }

    /**
     * A type of warn or info picks the icon; any other value shows the dialog with no icon.
     */
    public final void showDialog(String title, String message, String type) {

        AlertDialog.Builder ab = new AlertDialog.Builder(DeviceInfoActivity.this);
        if (type.equals("warn"))
            ab.setIcon(R.drawable.ic_warn);
        if (type.equals("info"))
            ab.setIcon(R.drawable.ic_info);

        ab.setTitle(title)
                .setMessage(message)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    // Empty listener; the dialog closes through its default button handling.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        ab.show();
    }

    // Logs the GATT services, characteristics and descriptors, and enables
    // notification on the characteristic whose UUID equals characteristicUuid.
    public final void logGattServices(List<BluetoothGattService> gattServices) {
        // Walks every service, characteristic and descriptor and logs each UUID. Callers pass
        // bleService.getServices(), and describeProperties and setNotify are called on bleService,
        // so it must be set.
        Log.d(TAG, "Device 7");

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            Log.d(TAG, "Service: " + gattService.getUuid().toString());
            final List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                Log.d(TAG, "\tCharacteristic: " + gattCharacteristic.getUuid().toString() + " ,Properties: " + bleService.describeProperties(gattCharacteristic.getProperties()));
                // setNotify is called for each characteristic whose UUID string equals
                // characteristicUuid, so an empty characteristicUuid matches none.
                if (gattCharacteristic.getUuid().toString().equals(characteristicUuid))
                    bleService.setNotify(gattCharacteristic, true);

                final List<BluetoothGattDescriptor> gattDescriptors = gattCharacteristic.getDescriptors();
                for (BluetoothGattDescriptor descriptor : gattDescriptors) {
                    Log.d(TAG, "\t\tDescriptor: " + descriptor.getUuid().toString());
                }
            }
        }
    }




}
