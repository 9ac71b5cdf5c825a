/*
 * Shows 100 editable message rows and exchanges them with a device through the bound
 * BluetoothLeService, and also saves them to or loads them from a text file in the public
 * Downloads folder. To write one row or request one message, the code sets
 * BluetoothLeService.pendingCommand and then enables notification on the characteristic whose UUID
 * equals targetUuid. Replies arrive as broadcasts in gattReceiver and go to handleResponse. A read
 * reply stores its value and schedules uploadTask, which puts the value into the previous row and
 * requests the next message, until all 100 are read. msgIndex, receivedData and uploadPaused carry
 * this read sequence across those callbacks.
 */
package com.dordetra;

import android.Manifest;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.appcompat.app.ActionBar;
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends AppCompatActivity
{
    public String logTag = "MessageActivity";
    public ListView listView;
    public MessageAdapter adapter;
    /**
     * Raw list with one entry per row, filled with 100 empty strings in onCreate. Entries can be
     * String or the Editable stored by the row's TextWatcher, so readers call toString().
     */
    public List messages;
    public boolean hasStoragePermission = false;
    public BluetoothLeService bleService;
    public Handler handler = new Handler();
    /**
     * Compared with each characteristic's UUID string in enableNotifications. It stays empty, and
     * so matches nothing, until the first write or read sets it.
     */
    public String targetUuid = "";
    /**
     * Value from the latest read reply, which uploadTask copies into row msgIndex - 1.
     */
    public String receivedData = "";
    /**
     * 1-based number of the message last requested in the read sequence. 0 means no sequence is
     * running, and menu_upload uses that to choose between starting and pausing.
     */
    public int msgIndex = 0;
    /**
     * While true, handleResponse keeps the reply but does not schedule the next step. A later menu
     * tap clears it and reposts uploadTask.
     */
    public boolean uploadPaused = false;
    public TextView messageNoText;

    // Manage service lifecycle
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // Get reference to Service
            Log.d(logTag, "Msg 2");
            // bleService is assigned only here. Binding is asynchronous, so the write button and
            // menu_upload check it for null first.
            bleService = ((BluetoothLeService.LocalBinder) service).getService();

            // If the service cannot initialize, the activity closes.
            if(!bleService.initialize())
                finish();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            Log.d(logTag, "Msg 3");
            bleService.disconnect();
            Toast.makeText(MessageActivity.this, "藍芽已斷開", Toast.LENGTH_SHORT).show();
        }
    };

    // Handles events fired by the Service.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_DATA_AVAILABLE: data received from the device.
    public final BroadcastReceiver gattReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            Log.d(logTag, "Msg 4");
            String action = intent.getAction();

            // These action strings must match the ones added to the filter in setupBleService. The
            // other two registered actions fall through and are ignored.
            if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action))
            {
                Log.d(logTag, "藍芽已斷開");
                Toast.makeText(MessageActivity.this, "藍芽已斷開", Toast.LENGTH_SHORT).show();
            }
            else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action))
            {
                Log.d(logTag, "接收到藍芽資訊");
                byte[] response = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                // The bytes are decoded with the platform default charset.
                String r = new String(response);

                // Wait until the service has finished its current read
                do
                {
                    // Checks every 10 ms, and always waits at least once, until the service's
                    // static readInProgress flag is false. Only then is the reply handed to
                    // handleResponse.
                    SystemClock.sleep(10);
                }
                while (BluetoothLeService.readInProgress);

                handleResponse(r);
            }
        }
    };

    /**
     * Each run finishes the previous step and starts the next. The first post, with msgIndex 0,
     * stores nothing and asks for message 1. After reply n it stores row n-1 and asks for n+1.
     * After reply 100, msgIndex becomes 101, which ends the sequence and resets the state.
     */
    public final Runnable uploadTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (msgIndex > 0)
            {
                messages.set(msgIndex - 1, receivedData);
                adapter.notifyDataSetChanged();
            }

            msgIndex++;

            // The bound of 101 means messages 1 to 100 are requested, one for each of the 100
            // rows.
            if (msgIndex < 101)
            {
                targetUuid = "49535343-8841-43f4-a8d4-ecbe34729bb3";
                messageNoText.setText("訊息 " + String.valueOf(msgIndex));
                // For message 7 this builds "AT+MSG7?\r\n".
                BluetoothLeService.pendingCommand = "AT+MSG" + String.valueOf(msgIndex) + "?\r\n";
                List<BluetoothGattService> gattServices = bleService.getServices();
                // pendingCommand is set before notifications are enabled, the same order the write
                // button uses.
                enableNotifications(gattServices);
            }
            else
            {
                showDialog("讀出訊息", "　　訊息讀取完畢 !!", "info");
                receivedData = "";
                msgIndex = 0;
                messageNoText.setText("訊息");
            }
        }
    };

    public final void setupBleService()
    {
        Log.d(logTag, "Msg 1");
        // Get Service and bind it to Activity
        Intent gattServiceIntent = new Intent(MessageActivity.this, BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service if needed. bleService stays null until
        // onServiceConnected runs.
        bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Register Receiver for broadcasts from BluetoothService
        IntentFilter gattFilter = new IntentFilter();
        gattFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        gattFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        gattFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        gattFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        // Registered here and unregistered in onDestroy.
        registerReceiver(gattReceiver, gattFilter);
    }

    // 顯示對話盒
    public final void showDialog(String title, String content, String type)
    {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(MessageActivity.this);

        // "warn" and "info" pick an icon, and any other type shows no icon. The positive button
        // calls onDialogConfirm, which does nothing, so pressing it just closes the dialog.
        if (type.equals("warn")) builder.setIcon(R.drawable.ic_warn);
        if (type.equals("info")) builder.setIcon(R.drawable.ic_info);
        builder.setTitle(title);
        builder.setMessage(content);
        builder.setPositiveButton("確定", (dialog, which) -> onDialogConfirm(dialog, which));
        builder.create().show();
    }

    // 確定
    public static void onDialogConfirm(DialogInterface dialog, int which)
    {
    }

    // Enables notification on every characteristic that matches targetUuid
    public final void enableNotifications(List<BluetoothGattService> gattServices)
    {
        // Every characteristic in every service whose UUID matches gets setNotify(true). If
        // targetUuid is empty or nothing matches, nothing is called.
        Log.d(logTag, "Msg 5");

        // Loop through available GATT Services
        for (BluetoothGattService gattService : gattServices)
        {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

            // Loop through available Characteristics
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics)
            {
                // UUID.toString() yields lowercase hex, so targetUuid must be written in lowercase
                // to match.
                if (gattCharacteristic.getUuid().toString().equals(targetUuid))
                {
                    bleService.setNotify(gattCharacteristic, true);
                }
            }
        }
    }

    public final void handleResponse(String r)
    {
        // Empty replies, and replies that start with neither prefix, such as one shorter than
        // both, are ignored. "READ+OK\r\n" is 9 characters, which sets where the value starts.
        if (r.length() > 0)
        {
            if (r.startsWith("SET+OK\r\n"))
            {
                showDialog("寫入訊息", "　　訊息，寫入完畢 !!",  "info");
            }
            else if (r.startsWith("READ+OK\r\n"))
            {
                // Drops the 9-character prefix and the last two characters. "READ+OK\r\nHello\r\n"
                // has length 16, so substring(9, 14) gives "Hello". The reply needs at least two
                // characters after the prefix for the end index to be valid.
                receivedData = r.substring(9, r.length() - 2);

                // 暫停上傳
                if(uploadPaused)
                {
                    // receivedData is kept, so on resume uploadTask still writes it into row
                    // msgIndex - 1 before asking for the next message.
                    return;
                }

                // The next step runs 50 ms later, through the same handler that onDestroy clears.
                handler.postDelayed(uploadTask, 50);
            }
        }
    }

    // 自定義布局
    public class ViewHolder
    {
        public TextView indexView;
        public EditText messageInput;
        public Button writeButton;
    }

    // 自定義訊息列表適配器
    public class MessageAdapter extends BaseAdapter
    {
        public Context context;
        public List messages;
        public LayoutInflater inflater;

        public MessageAdapter(Context context, List messages) {
            this.context = context;
            this.messages = messages;
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself, not the row text. Callers that need the text read
            // messages.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent)
        {
            // A new row view is inflated on every call and convertView is not reused, so the
            // listeners below are attached to a fresh EditText each time.
            final ViewHolder holder = new ViewHolder();
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_key, null);
            holder.indexView = convertView.findViewById(R.id.TxtID);
            holder.messageInput = convertView.findViewById(R.id.EditKey);
            holder.messageInput.setTag(i);
            holder.messageInput.setText(messages.get(i).toString());
            holder.writeButton = convertView.findViewById(R.id.buttonWrite);
            holder.writeButton.setTag(i);
            convertView.setTag(holder);
            // Pads the 1-based label to two digits: i = 0 gives "01", i = 9 gives "10", and i = 99
            // gives "100".
            holder.indexView.setText((i < 9 ? "0" : "") + (i + 1));

            // 監聽是否已在 EditText 輸入資料
            Integer row = (Integer) holder.messageInput.getTag();
            // The row position becomes the EditText's view id, so the watcher and the button read
            // it back with getId(). Row 0 gets id 0.
            holder.messageInput.setId(row);

            holder.messageInput.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                { }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // Stores the Editable itself rather than a String, which is why other readers
                    // of messages call toString().
                    final int position = holder.messageInput.getId();

                    // 刷新陣列值
                    messages.set(position, holder.messageInput.getText());
                }
            });

            // 監聽寫入按鈕被按下
            holder.writeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Until the binding completes there is no service to send through.
                    if (bleService == null) return;
                    String value = holder.messageInput.getText().toString();
                    // The limit counts UTF-8 bytes, not characters. 66 CJK characters at 3 bytes
                    // each make 198 bytes and pass. 67 make 201 bytes and are refused.
                    int utf8Length = value.getBytes(StandardCharsets.UTF_8).length;

                    if(utf8Length > 199)
                    {
                        showDialog("寫入訊息", "　　訊息轉 UTF-8 不可以超出 200 個字元，請減少訊息字數 !!", "warn");
                    }
                    else
                    {
                        targetUuid = "49535343-8841-43f4-a8d4-ecbe34729bb3";
                        // Row 0 with the text "Hi" gives "AT+MSG1=Hi\r\n". A "SET+OK" reply then
                        // shows a dialog through handleResponse.
                        BluetoothLeService.pendingCommand = "AT+MSG" + String.valueOf(holder.messageInput.getId() + 1) + "=" + holder.messageInput.getText() + "\r\n";

                        List<BluetoothGattService> gattServices = bleService.getServices();
                        enableNotifications(gattServices);
                    }
                }
            });

            return convertView;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        messageNoText = findViewById(R.id.textMsgno);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is not null here because setSupportActionBar was just called.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        // 建立訊息列表
        messages = new ArrayList();

        // 於 Activity 建立 ListView
        listView = this.findViewById(R.id.ListView);

        listView.setItemsCanFocus(true);

        // 預設 100 組空白訊息
        for (int i = 0; i < 100; i++)
        {
            // The uploadTask bound, the clearing loop in menu_upload and the export loop all
            // assume exactly these 100 rows.
            messages.add("");
        }

        // 將 List 綁定到 ListView
        adapter = new MessageAdapter(this, messages);
        listView.setAdapter(adapter);
        // Binding starts before the permission request, and its result arrives later in
        // onServiceConnected.
        setupBleService();

        requestStoragePermission();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.item_menu, menu);
        return true;
    }

    // 解註冊
    @Override
    public void onDestroy() {
        // Drops any pending upload step so it cannot run after destroy. The unregister and unbind
        // pair with registerReceiver and bindService in setupBleService.
        handler.removeCallbacks(uploadTask);
        unregisterReceiver(gattReceiver);
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;

            case R.id.menu_aboutUs:
                showDialog("操作說明", "　　目前最多支援100組訊息 !!", "info");
                return true;

            case R.id.menu_delete:
                // Recreating runs onDestroy and then onCreate again, which rebinds the service and
                // rebuilds 100 empty rows.
                this.recreate();
                return true;

            case R.id.menu_export:
                exportMessages();
                return true;

            case R.id.menu_import:
                importMessages();
                return true;

            // 從裝置讀出訊息，讀取中再按一次可暫停或繼續
            case R.id.menu_upload:
                // Until the binding completes there is no service to send through.
                if (bleService == null) return true;

                // A positive msgIndex means a read sequence is running, so this tap only toggles
                // the pause. Resuming posts uploadTask at once, and it continues from the last
                // stored reply.
                if (msgIndex > 0)
                {
                    if (uploadPaused)
                    {
                        uploadPaused = false;
                        handler.post(uploadTask);
                    }
                    else
                    {
                        uploadPaused = true;
                    }

                    return true;
                }

                // 將全部訊息刪除
                for (int i = 0; i < 100; i++)
                {
                    // Blanks every row before a fresh read.
                    messages.set(i, "");
                    adapter.notifyDataSetChanged();
                }

                msgIndex = 0;
                // Starting from 0 makes the first run store nothing and request message 1.
                handler.post(uploadTask);

                return true;

            // If we got here, the user's action was not recognized.
            // Invoke the superclass to handle it.
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // 取得權限
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 100 is the request code used in requestStoragePermission.
        if (requestCode == 100)
        {
            // Only one permission was requested, so only the first result is checked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                hasStoragePermission = true;
            }
            else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                Toast.makeText(this, "拒絕後，將無法匯入/匯出檔案！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 取得檔案寫入權限
    public final void requestStoragePermission()
    {
        // Below API 23 permissions are granted at install, so the flag is set directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        }
        else
        {
            hasStoragePermission = true;
        }
    }

    public void exportMessages()
    {
        // 判斷無檔案存取權限
        if (!hasStoragePermission)
        {
            Toast.makeText(this, "你沒有權限！！", Toast.LENGTH_SHORT).show();
            return;
        }

        try
        {
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/GTE-MBS";
            File file = new File(path);
            String mesg = "";

            if (!file.exists())
            {
                file.mkdirs();
                mesg = "建立資料夾";
            }
            else
            {
                mesg = "資料夾已存在";
            }

            Log.d("TAG", mesg);

            file = new File(path + "/" + "Message.txt");
            // FileOutputStream replaces any existing file of that name.
            FileOutputStream fOut = new FileOutputStream(file);

            for(int i = 0; i < 100; ++i)
            {
                String stringValue = messages.get(i).toString();
                // Each row is written as its text followed by "\n", encoded with the platform
                // default charset, so one line per row.
                fOut.write((stringValue + "\n").getBytes());
            }

            fOut.close();

            Toast.makeText(getApplicationContext(), "/Download/GTE-MBS/Message.txt 匯出完成", Toast.LENGTH_SHORT).show();
        }
        catch (FileNotFoundException e)
        {
            Toast.makeText(getApplicationContext(), "檔案建立失敗", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        catch (IOException e)
        {
            Toast.makeText(getApplicationContext(), "匯出失敗", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    public void importMessages()
    {
        // 判斷無檔案存取權限
        if (!hasStoragePermission)
        {
            Toast.makeText(this, "你沒有權限！！", Toast.LENGTH_SHORT).show();
            return;
        }

        try
        {
            File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            String entirePath = downloadDirectory.getAbsolutePath();
            // FileReader decodes the file with the platform default charset, the same charset the
            // export writes with.
            BufferedReader br = new BufferedReader(new FileReader(new File(entirePath, "GTE-MBS/Message.txt")));
            String line;
            int count = 0;

            // Lines fill rows from 0 in order. Rows beyond the last line keep their current text,
            // and lines beyond the last row are not read.
            while (count < messages.size() && (line = br.readLine()) != null)
            {
                messages.set(count, line);
                count++;
            }
            br.close();

            adapter.notifyDataSetChanged();
            Toast.makeText(getApplicationContext(), "/Download/GTE-MBS/Message.txt 匯入完成", Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException e) {
            Toast.makeText(getApplicationContext(), "沒有發現檔案", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (IOException e)
        {
            Toast.makeText(getApplicationContext(), "匯入失敗", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }
}
