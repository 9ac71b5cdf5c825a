/*
 * Shows ten editable token rows and moves them between the screen, a BLE device reached through
 * BluetoothLeService, and a Token.txt file under the public Downloads folder. onCreate fills the
 * shared tokens list with ten empty strings, binds the service, registers gattReceiver and asks
 * for storage permission. Every device request is an AT command placed in
 * BluetoothLeService.pendingCommand just before notifications are enabled on one fixed
 * characteristic. A row's Write button sends AT+KEYn=value. The upload menu item starts a read
 * loop in which readKeyRunnable asks for keys 1 to 10 one at a time, and each READ+OK reply
 * reaching gattReceiver reposts the runnable.
 */
package com.dordetra;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dordetra.Module.Service.BluetoothLeService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class KeyActivity extends AppCompatActivity {

    /**
     * Binds each position of the shared tokens list to one row. Edits are written back into that
     * same list, so import, export and the read loop all see what the user typed.
     */
    public class TokenAdapter extends BaseAdapter {
        Context context;
        List<Object> tokens;
        private LayoutInflater inflater;

        public TokenAdapter(Context context, List<Object> tokens) {
            this.context = context;
            this.tokens = tokens;
        }

        @Override
        public int getCount() {
            return tokens.size();
        }

        /**
         * Returns the position itself, not the token at that position.
         */
        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call and the recycled view argument is ignored. Each
            // returned row therefore gets its own holder, watcher and click listener.
            ViewHolder holder = new ViewHolder();
            inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // 將item_key.xml檔案實體化成View物件
            View v = inflater.inflate(R.layout.item_key, null);
            //要設定顯示的內容
            holder.idText = v.findViewById(R.id.TxtID);
            holder.keyEdit = v.findViewById(R.id.EditKey);
            holder.keyEdit.setTag(i);
            holder.keyEdit.setText(tokens.get(i).toString());
            holder.writeButton = v.findViewById(R.id.buttonWrite);
            holder.writeButton.setTag(i);
            v.setTag(holder);

            // Gives a two-digit, 1-based label: position 0 shows "01", 8 shows "09" and 9 shows
            // "10".
            holder.idText.setText(((i < 9) ? "0" : "") + (i+1));

            final int pos = (int)holder.keyEdit.getTag();
            // The row position becomes the EditText's view id, and both listeners below read the
            // position back from getId.
            holder.keyEdit.setId(pos);
            holder.keyEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    int num = holder.keyEdit.getId();
                    // Stores the Editable itself rather than a String, which is why the list holds
                    // Object and readers call toString.
                    tokens.set(num, holder.keyEdit.getText());
                }
            });

            holder.writeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Until the binding completes there is no service to send through.
                    if (bleService == null) return;
                    // Every device command in this activity goes through this one characteristic
                    // UUID.
                    targetUuid = "49535343-8841-43f4-a8d4-ecbe34729bb3";
                    // Device key numbers are 1-based, so row 0 with text abc produces AT+KEY1=abc
                    // followed by CRLF.
                    String id = String.valueOf(holder.keyEdit.getId()+1);
                    String value = holder.keyEdit.getText().toString();
                    BluetoothLeService.pendingCommand = "AT+KEY" + id + "=" + value + "\r\n" ;
                    List<BluetoothGattService> gattServices = bleService.getServices();
                    enableCharacteristicNotify(gattServices);
                }
            });

            return v;
        }
    }

    private class ViewHolder {
        TextView idText;
        EditText keyEdit;
        Button writeButton;
    }

    private List<Object> tokens;
    private ListView listView;
    private TokenAdapter adapter;
    private BluetoothLeService bleService;
    private String logTag = "keyActivity";

    private boolean permissionGranted = false;
    TextView keyNoText;

    Handler handler = new Handler();

    /**
     * Keeps the service instance once binding completes, and closes the activity if the service
     * fails to initialize.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(logTag, "Key 2");
            bleService = ((BluetoothLeService.LocalBinder)service).getService();
            if (!bleService.initialize()) {
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(logTag, "Key 3");
            bleService.disconnect();
            Toast.makeText(KeyActivity.this, "藍芽已斷開", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Both the binding and the receiver are released in onDestroy. onReceive tests against
     * BluetoothLeService constants, so these action strings must equal those constants for its
     * branches to run.
     */
    private void connectBleService() {
        Log.d(logTag, "Key 1");
        Intent intent = new Intent(this, BluetoothLeService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        registerReceiver(gattReceiver, filter);
    }

    /**
     * Only the disconnect and data-available actions are handled. Connected and
     * services-discovered broadcasts are logged and otherwise ignored.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTag, "Key 4");
            String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                Log.d(logTag, "藍芽已斷開");
                Toast.makeText(KeyActivity.this, "藍芽已斷開", Toast.LENGTH_SHORT).show();
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)){
                Log.d(logTag, "接收到藍芽資訊");
                byte[] data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                // Decodes the reply bytes with the platform default charset.
                String value = new String(data);

                // Wait until the service is no longer busy
                do {
                    // Polls every 10 ms and always sleeps at least once, even if the flag is
                    // already clear. A receiver registered without a handler runs on the main
                    // thread, so the UI is blocked while this loop waits.
                    SystemClock.sleep(10);
                } while (BluetoothLeService.readInProgress);

                parseResponse(value);
            }
        }
    };

    /**
     * Empty replies are ignored. Both prefixes include the CRLF, so a bare SET+OK without it
     * matches neither branch.
     */
    private void parseResponse(String value){
        if (value.length() > 0) {
            if (value.startsWith("SET+OK\r\n")) {
                // 顯示提示訊息
                showAlert("寫入權杖", "　　權杖，寫入完畢 !!", "info");
            } else if (value.startsWith("READ+OK\r\n")) {
                // Removes the 9-character prefix and the trailing CRLF. For example, READ+OK CRLF
                // ABC CRLF is 14 characters, so substring(9, 12) gives ABC. A reply shorter than
                // 11 characters makes the end fall below the start, and substring then throws.
                readValue = value.substring(9, value.length() - 2);
                // The runnable that stores this value and sends the next request runs 50 ms later.
                handler.postDelayed(readKeyRunnable, 50);
            }
        }
    }

    /**
     * Enables notifications on every characteristic, across all services, whose UUID string equals
     * targetUuid. If nothing matches, nothing is enabled. UUID.toString gives lowercase hex, so
     * the target must be written in lowercase.
     */
    private void enableCharacteristicNotify(List<BluetoothGattService> gattServices) {
        Log.d(logTag, "Key 5");
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                if (gattCharacteristic.getUuid().toString().equals(targetUuid)) {
                    bleService.setNotify(gattCharacteristic, true); // 接收通知
                }
            }
        }
    }


    /**
     * Stays empty until a Write click or the read loop sets it.
     */
    private String targetUuid = "";
    private String readValue = "";
    /**
     * A value of 0 means the next run starts a read pass. Values 1 to 10 give the key number most
     * recently requested.
     */
    private int keyIndex = 0;

    /**
     * Each run first stores the previous reply and then requests the next key. The first run, at
     * keyIndex 0, stores nothing, moves to 1 and sends AT+KEY1?. After the reply for key 10, the
     * run stores it in row 9, reaches 11, shows the completion dialog and resets.
     */
    private final Runnable readKeyRunnable = new Runnable() {
        @Override
        public void run() {
            if (keyIndex > 0) {
                // 設定權杖
                tokens.set(keyIndex-1, readValue);
                adapter.notifyDataSetChanged();
            }

            keyIndex++;

            // The limit of 11 means exactly the keys 1 to 10 are requested, one per row.
            if(keyIndex < 11) {
                targetUuid = "49535343-8841-43f4-a8d4-ecbe34729bb3";

                keyNoText.setText("權杖 " + String.valueOf(keyIndex));
                BluetoothLeService.pendingCommand = "AT+KEY" + String.valueOf(keyIndex) + "?\r\n";
                List<BluetoothGattService> gattServices = bleService.getServices();
                enableCharacteristicNotify(gattServices);
            } else {
                showAlert("讀出權杖", "　　權杖讀取完畢 !!", "info");
                readValue = "";
                keyIndex = 0;
                keyNoText.setText("權杖");
            }
        }
    };

    /**
     * Writes the first ten tokens, one per line, in the default charset, and replaces any existing
     * Token.txt. The result of mkdirs is not checked, so a folder that cannot be created shows up
     * as FileNotFoundException when the file is opened.
     */
    public void exportTokens() {
        if (!permissionGranted) {
            Toast.makeText(this, "你沒有權限！！", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            String path = downloadDirectory.getAbsolutePath() + "/GTE-MBS";
            File dir = new File(path);
            String logText;

            if (!dir.exists()) {
                dir.mkdirs();
                logText = "建立資料夾";
            } else {
                logText = "資料夾已存在";
            }
            Log.d("TAG", logText);

            final File file = new File(path + "/Token.txt");
            final FileOutputStream outputStream = new FileOutputStream(file);

            // Depends on the list holding exactly ten entries, as set up in onCreate.
            for (int i = 0; i < 10; i++) {
                outputStream.write((tokens.get(i).toString() + "\n").getBytes());
            }

            outputStream.close();

            Toast.makeText(getApplicationContext(), "/Download/GTE-MBS/Token.txt 匯出完成", Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException fileNotFoundException) {
            Toast.makeText(getApplicationContext(), "檔案建立失敗", Toast.LENGTH_SHORT).show();
            fileNotFoundException.printStackTrace();
        } catch (IOException ioException) {
            Toast.makeText(getApplicationContext(), "匯出失敗", Toast.LENGTH_SHORT).show();
            ioException.printStackTrace();
        }
    }

    /**
     * Before API level M, storage permission is granted at install time. Otherwise the outcome
     * arrives later in onRequestPermissionsResult under request code 100, and permissionGranted
     * stays false until then.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            } else {
                permissionGranted = true;
            }
        } else {
            permissionGranted = true;
        }
    }

    /**
     * Copies file lines into rows in order. With fewer lines, the remaining rows keep their
     * current text. With more, the extra lines are ignored. An empty file changes nothing but
     * still reports success.
     */
    public void importTokens() {
        if (!permissionGranted) {
            Toast.makeText(this, "你沒有權限！！", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            String path = downloadDirectory.getAbsolutePath();
            File file = new File(path, "GTE-MBS/Token.txt");
            BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
            String str;
            int index = 0;
            // Lines beyond the tenth row are not read.
            while (index < tokens.size() && (str = bufferedReader.readLine()) != null) {
                tokens.set(index, str);
                index ++;
            }
            bufferedReader.close();
            // The rows are rebuilt from the list, so the EditTexts show the imported text.
            adapter.notifyDataSetChanged();

            Toast.makeText(getApplicationContext(), "/Download/GTE-MBS/Token.txt 匯入完成", Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException fileNotFoundException) {
            Toast.makeText(getApplicationContext(), "沒有發現檔案", Toast.LENGTH_SHORT).show();
            fileNotFoundException.printStackTrace();
        } catch (IOException ioException) {
            Toast.makeText(getApplicationContext(), "匯入失敗", Toast.LENGTH_SHORT).show();
            ioException.printStackTrace();
        }
    }

    /**
     * Only "warn" and "info" set an icon. Any other value gives a dialog without one.
     */
    private void showAlert(String title, String message, String icon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (icon.equals("warn")) { builder.setIcon(R.drawable.ic_warn); };
        if (icon.equals("info")) { builder.setIcon(R.drawable.ic_info); };
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton("確定", (dialog, id) -> {
                });
        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key);

        keyNoText = findViewById(R.id.textKeyno);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // Initialize tokens list with 10 entries
        tokens = new ArrayList<>();

        listView = findViewById(R.id.ListView);
        listView.setItemsCanFocus(true); //使 listView內建立之EditText可被點擊

        // The adapter, export, upload and read loop all assume exactly ten entries.
        for (int i = 0 ; i < 10; i++) {
            tokens.add("");
        }

        // Initialize adapter with the tokens list
        adapter = new TokenAdapter(this, tokens);
        listView.setAdapter(adapter);
        connectBleService();

        requestStoragePermission();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.item_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_aboutUs:
                showAlert("操作說明", "　　目前最多支援10組權杖 !!", "info");
                return true;
            case R.id.menu_import:
                importTokens();
                return true;
            case R.id.menu_export:
                exportTokens();
                return true;
            case R.id.menu_delete:
                // Clears every row by rebuilding the activity. onDestroy unbinds and unregisters,
                // and the new onCreate binds, registers and requests permission again.
                recreate();
                return true;
            case R.id.menu_upload:
                // Until the binding completes there is no service to send through.
                if (bleService == null) return true;
                // Rows are blanked before reading, so any row the device never answers stays
                // empty.
                for (int i = 0 ; i < 10 ; i++) {
                        tokens.set(i, "");
                }
                adapter.notifyDataSetChanged();
                keyIndex = 0;
                // Posted rather than called directly. The first run only sends the request for key
                // 1.
                handler.post(readKeyRunnable);

                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Drops any pending read step so it cannot touch views or the service after the activity
        // is gone.
        handler.removeCallbacks(readKeyRunnable);
        // The receiver is registered and the service bound once in onCreate, so both are
        // released here
        unregisterReceiver(gattReceiver);
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true;
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, "拒絕後，將無法匯入/匯出檔案！", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
