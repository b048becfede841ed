/*
 * Scans for logger adverts and lists each logger once by MAC address, refreshing its temperature
 * and humidity as more adverts arrive. A tapped row closes this screen and opens the page chosen
 * by the Type extra, passing that row's SN. The scan callback runs AddOrUpdate, which decodes the
 * advert on the callback's thread. It then changes DeviceList and the adapter's status rows on the
 * UI thread. Scanning starts at the end of onCreate, but only if BroadcastService.Init succeeds,
 * and it stops in onDestroy.
 */
package tzone.btlogger.Page.Local;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.TZONE.Bluetooth.BLE;
import com.TZONE.Bluetooth.ILocalBluetoothCallBack;
import com.TZONE.Bluetooth.Temperature.BroadcastService;
import com.TZONE.Bluetooth.Temperature.Model.Device;

import java.util.ArrayList;
import java.util.List;

import tzone.btlogger.R;

/**
 * Lists the loggers found by a scan. A tap opens SyncActivity (Type "1"), ConfigActivity ("2") or
 * DeviceNoConnectActivity ("3") with the logger's SN, as SNActivity's buttons do with a typed SN.
 */
public class ScanDeviceActivity extends Activity {

    private ImageView btnBack;
    private ListView listDevice;

    /**
     * Any value other than "2" or "3" opens SyncActivity, so "1" and unknown values behave the
     * same.
     */
    private String Type = "1";
    /**
     * Rows are kept in arrival order, and the adapter shows this same list. A row's position
     * therefore equals its index here, which the click handler's DeviceList.get(position) relies
     * on.
     */
    public List<Device> DeviceList = new ArrayList<Device>();
    private ListView_SyncDeviceListAdapter _Adapter;

    /**
     * True only after Init succeeded and the scan started; onDestroy sets it back to false.
     */
    public boolean IsRunning = false;
    private BroadcastService _BroadcastService;

    /**
     * Entered and updated adverts both go to AddOrUpdate. Exits and scan completion do nothing, so
     * a row stays listed while the screen is open even after its logger goes quiet.
     */
    public ILocalBluetoothCallBack _LocalBluetoothCallBack = new ILocalBluetoothCallBack() {
        @Override
        public void OnEntered(BLE datas) {
            AddOrUpdate(datas);
        }

        @Override
        public void OnUpdate(BLE datas) {
            AddOrUpdate(datas);
        }

        @Override
        public void OnExited(BLE datas) {

        }

        @Override
        public void OnScanComplete() {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_scan_device);

        btnBack = (ImageView) findViewById(R.id.btnBack);
        listDevice = (ListView) findViewById(R.id.listDevice);

        // getExtras() returns null when no extras were sent, so the call throws; the screen then
        // shows lan_96 and finishes.
        try {
            //获取传递来的参数
            Type = this.getIntent().getExtras().getString("Type");
        }
        catch (Exception ex){
            Toast.makeText(this, getString(R.string.lan_96), Toast.LENGTH_SHORT).show();
            this.finish();
        }

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScanDeviceActivity.this.finish();
            }
        });

        _Adapter = new ListView_SyncDeviceListAdapter(this, DeviceList);
        listDevice.setAdapter(_Adapter);
        listDevice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Open(DeviceList.get(position).SN);
            }
        });

        //开始扫描
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        _BroadcastService = new BroadcastService();
        // If Init fails, lan_7 is shown and no scan starts; the list stays empty and IsRunning
        // stays false.
        if (!_BroadcastService.Init(adapter, _LocalBluetoothCallBack)) {
            Toast.makeText(this, getString(R.string.lan_7), Toast.LENGTH_SHORT).show();
            return;
        }
        IsRunning = true;
        _BroadcastService.StartScan();
    }

    //打开所选类型的页面
    private void Open(String sn) {
        // The Type decides the page: "2" opens ConfigActivity, "3" opens DeviceNoConnectActivity,
        // and "1" or anything else opens SyncActivity.
        Class<?> page = SyncActivity.class;
        if ("2".equals(Type))
            page = ConfigActivity.class;
        else if ("3".equals(Type))
            page = DeviceNoConnectActivity.class;

        // Finishing first keeps this list off the back stack, so Back on the opened page does not
        // return here.
        finish();
        Intent intent = new Intent(ScanDeviceActivity.this, page);
        Bundle bundle = new Bundle();
        bundle.putString("SN", sn);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 根据广播扫描添加或更新设备信息 (SN of 8 characters, one row per MAC)
     */
    private void AddOrUpdate(BLE datas) {
        final Device model = new Device();
        // Adverts that fail to decode, or whose SN is not exactly 8 characters, are dropped before
        // anything is posted to the UI thread. For example, a 7-character SN such as "1234567" is
        // skipped.
        if (!model.fromScanData(datas))
            return;
        if (model.SN == null || model.SN.length() != 8)
            return;

        // The list and its status rows are changed only on the UI thread, where the adapter reads
        // them. This keeps scan callbacks from altering the list while it is being drawn.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean hasItem = false;
                    for (int i = 0; i < DeviceList.size(); i++) {
                        Device temp = DeviceList.get(i);
                        // Rows are matched by MAC, not SN. A known MAC only updates temperature
                        // and humidity, so the row keeps its place and its status entry.
                        if (temp.MacAddress.equals(model.MacAddress)) {
                            temp.Temperature = model.Temperature;
                            temp.Humidity = model.Humidity;
                            hasItem = true;
                            break;
                        }
                    }
                    if (!hasItem) {
                        DeviceList.add(model);
                        // The adapter's status list must stay parallel to the device list.
                        _Adapter._DeviceList_Status.add(new String[]{model.MacAddress, "0", "0"});
                    }
                    _Adapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    Log.e("ScanDeviceActivity", "AddOrUpdate => " + ex.toString());
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stopping the scan here ends the callbacks that would otherwise keep posting row updates
        // to this closed screen.
        IsRunning = false;
        if (_BroadcastService != null)
            _BroadcastService.StopScan();
        super.onDestroy();
    }
}
