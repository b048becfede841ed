package com.TZONE.Bluetooth;

/**
 * Stands for the logger SDK's BLE class: one advert as a scan saw it. Written from its callers.
 */
public class BLE
{
    /** The advertiser's MAC address, upper case. */
    public String MacAddress;
    /** The device name the phone knows, or null. */
    public String Name;
    /** Signal strength of this advert, dBm. */
    public int RSSI;
    /** The raw advert (AD structures), as the scan record gives it. */
    public byte[] ScanData;

    public BLE(String macAddress, String name, int rssi, byte[] scanData)
    {
        MacAddress = macAddress;
        Name = name;
        RSSI = rssi;
        ScanData = scanData;
    }
}
