/*
 * Builds a self-check screen for what the app needs in order to work. onCreate binds the back
 * button and five result labels, then calls Check once. Check runs each probe in turn and hands
 * its boolean to ShowResult, which writes a pass or fail string into the matching label. Check
 * runs only from onCreate, so the labels keep the state from when the screen opened. Changing a
 * setting and coming back shows the old text until the activity is created again.
 */
package tzone.btlogger.Page;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import tzone.btlogger.AppConfig;
import tzone.btlogger.R;

/**
 * APP自检: runs the checks the app depends on (Bluetooth on, BLE, location permission for
 * scanning, storage present, storage readable and writable) and shows each result.
 */
public class AppCheckerActivity extends Activity {
    private ImageView btnBack;
    private TextView labBluetooth2;
    private TextView labBLE2;
    private TextView labLocation2;
    private TextView labSDCard2;
    private TextView labReadWrite2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_app_checker);

        btnBack = (ImageView) findViewById(R.id.btnBack);
        labBluetooth2 = (TextView) findViewById(R.id.labBluetooth2);
        labBLE2 = (TextView) findViewById(R.id.labBLE2);
        labLocation2 = (TextView) findViewById(R.id.labLocation2);
        labSDCard2 = (TextView) findViewById(R.id.labSDCard2);
        labReadWrite2 = (TextView) findViewById(R.id.labReadWrite2);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppCheckerActivity.this.finish();
            }
        });

        Check();
    }

    /**
     * Runs every check and writes OK or the failure beside it.
     */
    protected void Check() {
        // 蓝牙: present and on
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // With no Bluetooth service or no adapter, this gives null, so the label shows a failure
        // instead of crashing on isEnabled.
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        ShowResult(labBluetooth2, adapter != null && adapter.isEnabled());
        // BLE
        ShowResult(labBLE2, getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
        // 定位权限, as SNActivity.InitGps asks it: fine or coarse
        ShowResult(labLocation2, ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        // 存储
        ShowResult(labSDCard2, AppConfig.IsExistSDCard());
        // Presence and read/write access are reported separately, so the two labels can disagree.
        ShowResult(labReadWrite2, AppConfig.IsReadWritePermission());
    }

    /**
     * Both outcomes come from string resources, so the text follows the app's language.
     */
    private void ShowResult(TextView label, boolean ok) {
        label.setText(ok ? R.string.lan_79 : R.string.lan_359);
    }
}
