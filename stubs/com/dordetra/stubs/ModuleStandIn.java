/*
 * Stand-in for the Wi-Fi/Modbus gateway module, a Bluetooth LE device, under Robolectric. It is
 * not the module's firmware: it advertises to the app's scan, offers the module's GATT service,
 * and answers the AT commands the app writes with the replies the app parses, keeping what was
 * written so that a later read gives it back.
 */
package com.dordetra.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class ModuleStandIn {
    public static final UUID SERVICE = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    public static final UUID NOTIFY = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    public static final UUID WRITE = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
    public static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final String NET_DEFAULT = ",,1,0.0.0.0,0.0.0.0,0.0.0.0,192.168.1.100,192.168.1.1,255.255.255.0,8.8.8.8,8.8.4.4,80";
    public static final String MODBUS_DEFAULT = "1,4,8,n,40001,40002,40011,20,40031,50,40081,50,40131,10,0,40003,40004";
    public static final String ADV_DEFAULT = "5,3,2,10,20";

    public final String name;
    public final String address;
    public String firmware = "1.3.1.0";
    public final List<String> received = new ArrayList<>();

    /** ssid, password, dhcp, the DHCP set, the static set, dns1, dns2, port. */
    public String[] net;
    /** The AT+MODBUS fields: ..., chat length, mode, key-no address, msg-no address. */
    public String[] modbus;
    public String advanced = ADV_DEFAULT;
    public final String[] keys = new String[10];
    public final String[] messages = new String[100];

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ModuleStandIn(String name, String address) {
        this.name = name;
        this.address = address;
        reset();
        Arrays.fill(keys, "");
        Arrays.fill(messages, "");
    }

    private void reset() {
        net = NET_DEFAULT.split(",", -1);
        modbus = MODBUS_DEFAULT.split(",", -1);
    }

    /** Advertises to scans started from now on, and accepts each new GATT to this address. */
    public void advertise(BluetoothAdapter adapter, int rssi) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(scanResult(device, rssi));
    }

    /** Sends one more advertisement to the scans running now. */
    public void advertiseAgain(BluetoothAdapter adapter, int rssi) {
        ScanResult result = scanResult(adapter.getRemoteDevice(address), rssi);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private ScanResult scanResult(BluetoothDevice device, int rssi) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[nameBytes.length + 2];
        record[0] = (byte) (nameBytes.length + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(nameBytes, 0, record, 2, nameBytes.length);
        return new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, System.nanoTime());
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyCharacteristic = characteristic(service, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattCharacteristic write = characteristic(service, WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyCharacteristic);
        shadow.allowCharacteristicNotification(write);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        handler.post(() -> shadow.notifyConnection(address));
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** Drops the link, as a module that is switched off. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    /** What the module hears of the app's GATT calls: everything goes on to the app's callback. */
    private class Link extends BluetoothGattCallback {
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            app.onConnectionStateChange(g, status, state);
        }

        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(g, characteristic, status);
            String command = new String(shadowOf(g).getLatestWrittenBytes(), StandardCharsets.UTF_8);
            received.add(command);
            String reply = answer(command);
            if (reply != null) {
                handler.post(() -> notifyApp(reply));
            }
        }
    }

    private void notifyApp(String reply) {
        byte[] config = notifyCharacteristic.getDescriptor(CONFIG).getValue();
        if (Arrays.equals(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            notifyCharacteristic.setValue(reply.getBytes(StandardCharsets.UTF_8));
            app.onCharacteristicChanged(gatt, notifyCharacteristic);
        }
    }

    private static final Pattern SLOT = Pattern.compile("AT\\+(KEY|MSG)(\\d+)(\\?|=(.*))");

    /** The reply to one command, or null where the module does not know it. */
    private String answer(String command) {
        String[] lines = command.split("\r\n");
        switch (lines[0]) {
            case "AT+VER":
                return "VER+OK\r\n" + firmware + "\r\n";
            case "AT+LIST":
                List<String> list = new ArrayList<>(Arrays.asList(net));
                list.addAll(Arrays.asList(modbus).subList(0, 14));
                list.add(modbus[15]);
                list.add(modbus[16]);
                list.add(modbus[14]);
                return "READ+OK\r\n" + String.join(",", list) + "\r\n";
            case "AT+NET":
                String[] written = lines[1].split(",", -1);
                System.arraycopy(written, 0, net, 0, 3);
                if (written[2].equals("0")) {
                    System.arraycopy(written, 3, net, 6, 3);
                }
                System.arraycopy(written, 6, net, 9, 3);
                modbus = lines[3].split(",", -1);
                return "SET+OK\r\n";
            case "AT+RST":
                reset();
                return "RST+OK\r\n";
            case "AT+LISTADV":
                return "LISTADV+OK\r\n" + advanced + "\r\n";
            case "AT+SETADV":
                advanced = lines[1];
                return "SETADV+OK\r\n";
            case "AT+RSTADV":
                advanced = ADV_DEFAULT;
                return "RSTADV+OK\r\n";
        }
        if (lines[0].startsWith("AT+TEST=")) {
            return "TEST+OK\r\n";
        }
        Matcher slot = SLOT.matcher(lines[0]);
        if (!slot.matches()) {
            return null;
        }
        String[] slots = slot.group(1).equals("KEY") ? keys : messages;
        int index = Integer.parseInt(slot.group(2)) - 1;
        if (slot.group(4) == null) {
            return "READ+OK\r\n" + slots[index] + "\r\n";
        }
        slots[index] = slot.group(4);
        return "SET+OK\r\n";
    }
}
