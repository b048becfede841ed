package com.TZONE.Bluetooth;

/**
 * Stands for the logger SDK's scan callback: BroadcastService reports adverts through it.
 */
public interface ILocalBluetoothCallBack
{
    /** First advert of a MAC address in this scan. */
    void OnEntered(BLE ble);

    /** Every later advert of that address. */
    void OnUpdate(BLE ble);

    /** An address that left (never reported by this replacement: the scan cannot tell). */
    void OnExited(BLE ble);

    /** The scan was stopped. */
    void OnScanComplete();
}
