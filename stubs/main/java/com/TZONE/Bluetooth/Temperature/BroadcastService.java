package com.TZONE.Bluetooth.Temperature;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.TZONE.Bluetooth.BLE;
import com.TZONE.Bluetooth.ILocalBluetoothCallBack;

import java.util.HashSet;
import java.util.Set;

/**
 * Stands for the logger SDK's BroadcastService: an LE scan whose adverts reach the callback as
 * BLE objects, OnEntered for the first advert of a MAC address in a scan, OnUpdate after that.
 * Written from its callers over Android's BluetoothLeScanner.
 */
public class BroadcastService
{
    private BluetoothAdapter _Adapter;
    private ILocalBluetoothCallBack _CallBack;
    private BluetoothLeScanner _Scanner;
    private boolean _IsScanning = false;
    private final Set<String> _Seen = new HashSet<String>();

    private final ScanCallback _ScanCallback = new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            if (!_IsScanning || result.getScanRecord() == null)
            {
                return;
            }
            String mac = result.getDevice().getAddress().toUpperCase();
            String name = null;
            try
            {
                name = result.getDevice().getName();
            }
            catch (SecurityException ex)
            {
            }
            BLE ble = new BLE(mac, name, result.getRssi(), result.getScanRecord().getBytes());
            if (_Seen.add(mac))
            {
                _CallBack.OnEntered(ble);
            }
            else
            {
                _CallBack.OnUpdate(ble);
            }
        }
    };

    /** False without an adapter that is on and can scan. */
    public boolean Init(BluetoothAdapter adapter, ILocalBluetoothCallBack callBack)
    {
        try
        {
            if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null)
            {
                return false;
            }
            _Adapter = adapter;
            _Scanner = adapter.getBluetoothLeScanner();
            _CallBack = callBack;
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /** Starts a fresh scan (every address is new again); a running scan is restarted. */
    public void StartScan()
    {
        if (_Scanner == null)
        {
            return;
        }
        if (_IsScanning)
        {
            _Scanner.stopScan(_ScanCallback);
        }
        _Seen.clear();
        _IsScanning = true;
        _Scanner.startScan(_ScanCallback);
    }

    public void StopScan()
    {
        if (_Scanner == null || !_IsScanning)
        {
            return;
        }
        _IsScanning = false;
        _Scanner.stopScan(_ScanCallback);
        _CallBack.OnScanComplete();
    }
}
