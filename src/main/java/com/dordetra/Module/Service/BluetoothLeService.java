/*
 * Keeps one GATT connection open for every screen that binds it and relays its events as
 * broadcasts. After connect, the callbacks run in a chain: connected, then requestMtu, then
 * onMtuChanged, then discoverServices, then the services-discovered broadcast, so getServices has
 * content only after that last broadcast. A command takes two GATT steps: setNotify writes the
 * notification descriptor, and onDescriptorWrite then writes pendingCommand to the same
 * characteristic. Replies come back through onCharacteristicChanged as ACTION_DATA_AVAILABLE. The
 * static pendingCommand and readInProgress are shared between the screens and these callbacks.
 */
package com.dordetra.Module.Service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * The bound service that all screens share. It holds the GATT connection to one module, announces
 * its state with the broadcasts that the screens' IntentFilters name, and writes the command that
 * a screen stages in pendingCommand once notification on the target characteristic is enabled.
 */
public class BluetoothLeService extends Service {

    public static final String TAG = BluetoothLeService.class.getSimpleName() + "My";

    /**
     * Receivers match these action strings exactly, so a screen's IntentFilter must use these
     * constants.
     */
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    /**
     * broadcastUpdate stores the raw notification bytes under this key; the three state actions
     * carry no extra.
     */
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    /**
     * The standard Client Characteristic Configuration descriptor, which setNotify writes to
     * switch notifications on or off at the module.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * A message slot holds at most 199 UTF-8 bytes, so "READ+OK\r\n", a message and "\r\n" fit one
     * notification of this MTU.
     */
    public static final int MTU = 247;

    /**
     * The command that the next completed descriptor write sends; empty sends nothing.
     */
    public static String pendingCommand = "";

    /**
     * True from setNotify until that command's GATT writes are done.
     */
    public static volatile boolean readInProgress;

    /**
     * initialize sets this and connect dereferences it, so initialize must succeed before connect
     * is called.
     */
    public BluetoothAdapter bluetoothAdapter;
    /**
     * This is the address of the last new connection; connect compares against it to decide
     * whether to reuse bluetoothGatt.
     */
    public String deviceAddress;
    public BluetoothGatt bluetoothGatt;

    public final IBinder binder = new LocalBinder();

    /**
     * A same-process binder: a screen casts the IBinder it gets in onServiceConnected to this
     * class and calls getService, as SendTestActivity does.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "狀態 " + newState);
            // Only the connected and disconnected states broadcast; the connecting and
            // disconnecting states pass without effect.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED, null);
                // Service discovery waits for the MTU exchange, so it is started from onMtuChanged
                // and not here.
                gatt.requestMtu(MTU);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate(ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // Discovery starts whatever the status or granted MTU, so a refused MTU request still
            // leads on to discovery.
            gatt.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast, so screens waiting on
            // ACTION_GATT_SERVICES_DISCOVERED keep waiting.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // With no command staged, the descriptor write was the whole job, so the busy flag is
            // cleared here instead of in onCharacteristicWrite.
            if (pendingCommand.isEmpty()) {
                readInProgress = false;
                return;
            }
            // The command goes to the characteristic that owns the written descriptor, which is
            // the one passed to setNotify. pendingCommand is not reset here, so it is sent again
            // on the next descriptor write unless a screen stages a new value first.
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            characteristic.setValue(pendingCommand.getBytes(StandardCharsets.UTF_8));
            gatt.writeCharacteristic(characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The busy flag is cleared whatever the status, so a failed write also ends the
            // command.
            readInProgress = false;
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The notification bytes are forwarded as they are, with no decoding here.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.getValue());
        }
    };

    /**
     * With null data no EXTRA_DATA is attached; the three state actions are sent this way.
     */
    public final void broadcastUpdate(String action, byte[] data) {
        Intent intent = new Intent(action);
        if (data != null) {
            intent.putExtra(EXTRA_DATA, data);
        }
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Returns false when the system has no Bluetooth manager or no adapter; SendTestActivity
     * closes itself on false.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null;
    }

    /**
     * Connects to the module at this address; where the same address is already held, its GATT
     * connects again.
     */
    public boolean connect(String address) {
        // When the address matches and a GATT object already exists, that object reconnects
        // instead of a new one being made. A null address throws here.
        if (address.equals(deviceAddress) && bluetoothGatt != null) {
            return bluetoothGatt.connect();
        }
        // With autoConnect false this is a direct attempt whose result arrives later in
        // onConnectionStateChange, so true only means the attempt was started.
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        deviceAddress = address;
        return true;
    }

    public void disconnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    /**
     * Valid only after connect; the list is filled once onServicesDiscovered has succeeded.
     */
    public List<BluetoothGattService> getServices() {
        return bluetoothGatt.getServices();
    }

    /**
     * Enables or disables notification on the characteristic and writes its client configuration
     * descriptor; onDescriptorWrite then sends pendingCommand.
     */
    public void setNotify(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // The flag is set before the write so that it is already true when a screen checks it
        // right after this call.
        readInProgress = true;
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        // The characteristic must carry the configuration descriptor, because a null result would
        // throw on setValue.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // This write completes asynchronously in onDescriptorWrite, which then continues with
        // pendingCommand.
        bluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Bit i of properties maps to names[i], in the order of the BluetoothGattCharacteristic
     * PROPERTY constants. For example, 0x12 has bits 1 and 4 set and gives "READ NOTIFY". Bits
     * above 7 are ignored, and 0 gives an empty string.
     */
    public String describeProperties(int properties) {
        String[] names = {"BROADCAST", "READ", "WRITE_NO_RESPONSE", "WRITE", "NOTIFY", "INDICATE", "SIGNED_WRITE", "EXTENDED_PROPS"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            if ((properties & (1 << i)) != 0) {
                sb.append(sb.length() > 0 ? " " : "").append(names[i]);
            }
        }
        return sb.toString();
    }
}
