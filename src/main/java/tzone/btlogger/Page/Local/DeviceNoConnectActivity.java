/*
 * Shows one logger's live values from its Bluetooth advertisements without ever connecting to it.
 * onCreate reads the target SN from the intent, starts a BroadcastService scan, shows a cancelable
 * progress dialog and arms a 30-second timeout. Each advert is parsed into a Device off the UI
 * thread, and adverts with another SN are dropped. Matching ones post a label refresh to the UI
 * thread, and the first match clears the dialog and the timeout. IsRunning and _IsFound are shared
 * by the callbacks, the timeout and onDestroy, so late events do nothing after a find or after
 * teardown.
 */
package tzone.btlogger.Page.Local;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.TZONE.Bluetooth.BLE;
import com.TZONE.Bluetooth.ILocalBluetoothCallBack;
import com.TZONE.Bluetooth.Temperature.BroadcastService;
import com.TZONE.Bluetooth.Temperature.Model.Device;
import com.TZONE.Bluetooth.Utils.StringUtil;
import com.TZONE.Bluetooth.Utils.TemperatureUnitUtil;

import tzone.btlogger.AppConfig;
import tzone.btlogger.R;

/**
 * Shows a logger's values from its advert, without connecting; refreshed with each advert.
 */
public class DeviceNoConnectActivity extends Activity {

    private ImageView btnBack;
    private TextView labSN2;
    private TextView labName2;
    private TextView labProductType2;
    private TextView labFirmware2;
    private TextView labTemperature2;
    private TextView labHumidity2;
    private TextView labBattery2;
    private TextView labRSSI2;
    private TextView labMacAddress2;

    /**
     * This is the target serial number; a null or empty value closes the screen before any scan
     * starts.
     */
    private String SN = "";
    /**
     * Set true only once the scan has started and false in onDestroy. UI updates posted from scan
     * callbacks check it, so none touch the views after teardown begins.
     */
    public boolean IsRunning = false;
    /**
     * Becomes true on the first matching advert and stays true, so the dialog is dismissed and the
     * timeout removed only once.
     */
    private boolean _IsFound = false;
    private BroadcastService _BroadcastService;
    private ProgressDialog _ProgressDialog;
    private Handler _Handler = new Handler();

    //扫描超时 (as SyncActivity's scan: 30 s)
    private Runnable _ScanTimeout = new Runnable() {
        @Override
        public void run() {
            // The dialog is cancelled rather than dismissed, so its OnCancelListener runs: a
            // toast, then finish. If the logger was found or the dialog is gone, the checks make
            // this a no-op.
            if (IsRunning && !_IsFound && _ProgressDialog != null && _ProgressDialog.isShowing())
                _ProgressDialog.cancel();
        }
    };

    /**
     * Entered and updated adverts are handled the same way. A logger already in range when the
     * scan starts is shown, then refreshed with each later advert; exit and scan-complete events
     * are ignored.
     */
    public ILocalBluetoothCallBack _LocalBluetoothCallBack = new ILocalBluetoothCallBack() {
        @Override
        public void OnEntered(BLE datas) {
            Show(datas);
        }

        @Override
        public void OnUpdate(BLE datas) {
            Show(datas);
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
        setContentView(R.layout.activity_device_no_connect);

        btnBack = (ImageView) findViewById(R.id.btnBack);
        labSN2 = (TextView) findViewById(R.id.labSN2);
        labName2 = (TextView) findViewById(R.id.labName2);
        labProductType2 = (TextView) findViewById(R.id.labProductType2);
        labFirmware2 = (TextView) findViewById(R.id.labFirmware2);
        labTemperature2 = (TextView) findViewById(R.id.labTemperature2);
        labHumidity2 = (TextView) findViewById(R.id.labHumidity2);
        labBattery2 = (TextView) findViewById(R.id.labBattery2);
        labRSSI2 = (TextView) findViewById(R.id.labRSSI2);
        labMacAddress2 = (TextView) findViewById(R.id.labMacAddress2);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceNoConnectActivity.this.finish();
            }
        });

        // If the intent carries no extras, the chained call throws, and the catch turns that into
        // a null SN.
        try {
            //获取传递来的参数
            SN = this.getIntent().getExtras().getString("SN");
        }
        catch (Exception ex) {
            SN = null;
        }
        if (SN == null || SN.isEmpty()) {
            Toast.makeText(this, getString(R.string.lan_111), Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }
        labSN2.setText(getString(R.string.lan_300) + ": " + SN);

        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        _BroadcastService = new BroadcastService();
        // Init registers the callback that receives every advert event; StartScan runs only when
        // Init succeeds.
        if (!_BroadcastService.Init(adapter, _LocalBluetoothCallBack)) {
            Toast.makeText(this, getString(R.string.lan_7), Toast.LENGTH_SHORT).show();
            return;
        }
        IsRunning = true;
        _BroadcastService.StartScan();

        // The back key cancels this dialog and takes the same path as the timeout: a toast, then
        // finish.
        _ProgressDialog = ProgressDialog.show(this, "", getString(R.string.lan_99), true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Toast.makeText(DeviceNoConnectActivity.this, getString(R.string.lan_100), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        // The timeout is armed after the dialog exists, because the timeout only acts on a dialog
        // that is showing.
        _Handler.postDelayed(_ScanTimeout, 30 * 1000);
    }

    //显示广播数据
    private void Show(BLE datas) {
        final Device device = new Device();
        // This runs on the scan callback thread. Adverts that fail to parse, lack an SN or carry
        // another SN stop here, before anything is posted to the UI thread.
        if (!device.fromScanData(datas) || device.SN == null || !device.SN.equals(SN))
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stops an update queued before onDestroy from writing to the views after it.
                if (!IsRunning)
                    return;
                if (!_IsFound) {
                    _IsFound = true;
                    _Handler.removeCallbacks(_ScanTimeout);
                    if (_ProgressDialog != null && _ProgressDialog.isShowing())
                        _ProgressDialog.dismiss();
                }
                labSN2.setText(getString(R.string.lan_300) + ": " + device.SN);
                // A missing or empty name shows as --.
                labName2.setText(getString(R.string.lan_301) + ": " + (device.Name == null || device.Name.equals("") ? "--" : device.Name));
                labProductType2.setText(getString(R.string.lan_302) + ": " + GetProductType(device.HardwareModel));
                labFirmware2.setText(getString(R.string.lan_303) + ": " + device.Firmware);
                // -1000 marks a missing value, as in ReportData. Temperature is formatted in the
                // unit chosen in AppConfig, and humidity to one decimal with a percent sign.
                labTemperature2.setText(getString(R.string.lan_126) + ": "
                        + (device.Temperature != -1000 ? new TemperatureUnitUtil(device.Temperature).GetStringTemperature(AppConfig.TemperatureUnit) : "--"));
                labHumidity2.setText(getString(R.string.lan_127) + ": "
                        + (device.Humidity != -1000 ? StringUtil.ToString(device.Humidity, 1) + " %" : "--"));
                labBattery2.setText(getString(R.string.lan_304) + ": " + (device.Battery != 1000 ? device.Battery + " %" : "--"));
                labRSSI2.setText(getString(R.string.lan_305) + ": " + device.RSSI + " dBm");
                labMacAddress2.setText(getString(R.string.lan_306) + ": " + device.MacAddress);
            }
        });
    }

    //设备类型 (as SyncActivity.Connect names it)
    private String GetProductType(String hardwareModel) {
        // Maps the advert's hardware model code to a model name. An unknown code is shown raw
        // inside BT(...), so "3B02" gives "BT(3B02)" and a null code gives "BT(null)".
        if ("3901".equals(hardwareModel))
            return "BT04";
        else if ("3C01".equals(hardwareModel))
            return "BT04B";
        else if ("3A01".equals(hardwareModel))
            return "BT05";
        else if ("3A04".equals(hardwareModel))
            return "BT05B";
        return "BT(" + hardwareModel + ")";
    }

    @Override
    protected void onDestroy() {
        // The flag is cleared first, so any UI update already posted finds it off; then the
        // timeout, dialog and scan are torn down. The dialog and service are null-checked because
        // onCreate may have returned before creating them.
        IsRunning = false;
        _Handler.removeCallbacks(_ScanTimeout);
        if (_ProgressDialog != null && _ProgressDialog.isShowing())
            _ProgressDialog.dismiss();
        if (_BroadcastService != null)
            _BroadcastService.StopScan();
        super.onDestroy();
    }
}
