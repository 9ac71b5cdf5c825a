package com.dordetra.Module.Enitiy;

import java.io.Serializable;

/**
 * One scan result of a named module. Two results are the same device when their addresses are
 * equal, and toString gives the address, so that MainActivity keeps one row per device.
 */
public class ScannedData implements Serializable {

    public String deviceName;
    public String rssi;
    public String deviceByteInfo;
    public String address;

    public ScannedData(String deviceName, String rssi, String deviceByteInfo, String address) {
        this.deviceName = deviceName;
        this.rssi = rssi;
        this.deviceByteInfo = deviceByteInfo;
        this.address = address;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getRssi() {
        return rssi;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ScannedData && address.equals(((ScannedData) other).address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    @Override
    public String toString() {
        return address;
    }
}
