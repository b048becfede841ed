package tzone.btlogger.Page.Local;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.TZONE.Bluetooth.BLE;
import com.TZONE.Bluetooth.ILocalBluetoothCallBack;
import com.TZONE.Bluetooth.Temperature.BroadcastService;
import com.TZONE.Bluetooth.Temperature.Model.Device;

import java.util.ArrayList;
import java.util.List;

import tzone.btlogger.Core.ReportHelper;
import tzone.btlogger.Model.Report;
import tzone.btlogger.R;

/**
 * Syncs several loggers in turn (多机同步). A scan lists the nearby loggers; Submit opens
 * SyncActivity for each SN, the next one when the previous returns. A row is marked done when a
 * new report for its SN was saved meanwhile, failed otherwise.
 */
public class MultiSyncActivity extends Activity {
    private ImageView btnBack;
    private ListView lvDevice;
    private Button btnSubmit;

    public List<Device> DeviceList = new ArrayList<Device>();
    public ListView_SyncDeviceListAdapter Adapter;
    private BroadcastService _BroadcastService;
    /**
     * Index of the logger being synced; -1 until Submit, which also stops adding rows.
     */
    private int _SyncIndex = -1;
    /**
     * Report IDs that existed before the current SyncActivity opened.
     */
    private List<String> _ReportIDs = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_multi_sync);

        btnBack = (ImageView) findViewById(R.id.btnBack);
        lvDevice = (ListView) findViewById(R.id.lvDevice);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiSyncActivity.this.finish();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_SyncIndex >= 0 || DeviceList.size() == 0) return;
                if (_BroadcastService != null) {
                    _BroadcastService.StopScan();
                }
                btnSubmit.setEnabled(false);
                SyncNext(0);
            }
        });

        Adapter = new ListView_SyncDeviceListAdapter(this, DeviceList);
        lvDevice.setAdapter(Adapter);

        _BroadcastService = new BroadcastService();
        if (!_BroadcastService.Init(((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter(), _LocalBluetoothCallBack)) {
            Toast.makeText(this, getString(R.string.lan_7), Toast.LENGTH_SHORT).show();
            return;
        }
        _BroadcastService.StartScan();
    }

    /**
     * Adds a logger with an 8-character SN once (by MAC). The adapter keeps a status row per
     * device made in its constructor, so it is made again for the longer list.
     */
    private void AddDevice(BLE ble) {
        if (_SyncIndex >= 0) return;
        Device device = new Device();
        if (!device.fromScanData(ble) || device.SN == null || device.SN.length() != 8) return;
        for (Device d : DeviceList) {
            if (d.MacAddress.equals(device.MacAddress)) return;
        }
        DeviceList.add(device);
        Adapter = new ListView_SyncDeviceListAdapter(this, DeviceList);
        lvDevice.setAdapter(Adapter);
    }

    /**
     * Opens SyncActivity for the logger at index; past the end all are done.
     */
    private void SyncNext(int index) {
        _SyncIndex = index;
        if (index >= DeviceList.size()) return;
        _ReportIDs = GetReportIDs();
        Intent intent = new Intent(this, SyncActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("SN", DeviceList.get(index).SN);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 1 || _SyncIndex < 0 || _SyncIndex >= DeviceList.size()) return;
        Device device = DeviceList.get(_SyncIndex);
        if (IsNewReport(device.SN)) {
            Adapter.UpdateStatus(device.MacAddress, 2, 100);
        } else {
            Adapter.UpdateStatus(device.MacAddress, 1, 0);
        }
        Adapter.notifyDataSetChanged();
        SyncNext(_SyncIndex + 1);
    }

    private List<String> GetReportIDs() {
        List<String> ids = new ArrayList<String>();
        List<Report> list = new ReportHelper().GetReportList();
        if (list != null) {
            for (Report r : list) ids.add(r.ReportID);
        }
        return ids;
    }

    /**
     * True when a report not in _ReportIDs belongs to this SN.
     */
    private boolean IsNewReport(String sn) {
        ReportHelper helper = new ReportHelper();
        for (String id : GetReportIDs()) {
            if (_ReportIDs.contains(id)) continue;
            Report report = helper.GetReport(id);
            if (report != null && sn.equals(report.SN)) return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        try {
            if (_BroadcastService != null) {
                _BroadcastService.StopScan();
            }
        } catch (Exception ex) {
            Log.e("MultiSyncActivity", ex.toString());
        }
        super.onDestroy();
    }

    public ILocalBluetoothCallBack _LocalBluetoothCallBack = new ILocalBluetoothCallBack() {
        @Override
        public void OnEntered(final BLE ble) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AddDevice(ble);
                }
            });
        }

        @Override
        public void OnUpdate(BLE ble) {
        }

        @Override
        public void OnExited(BLE ble) {
        }

        @Override
        public void OnScanComplete() {
        }
    };
}
