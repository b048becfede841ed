/*
 * Checks whether a logger, found by the SN typed in, runs older firmware than the cloud lists for
 * its model; if so, it writes the newer image over Bluetooth. Check goes through GetServerVersion,
 * Scan, then ShowVersion for the first matching advert. Upgrade goes through InputToken when the
 * token prompt is on, then Download, Connect, the token check in OnServicesed and OnWriteCallBack,
 * and finally Upgrade. Each run opens with Begin and closes with End, usually through ShowResult.
 * _IsDone and _Step are shared by the HTTP handlers, Bluetooth callbacks and watchdog threads, and
 * they make late results from an ended or replaced step do nothing.
 */
package tzone.btlogger.Page;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.TZONE.Bluetooth.BLE;
import com.TZONE.Bluetooth.BLEGattService;
import com.TZONE.Bluetooth.IConfigCallBack;
import com.TZONE.Bluetooth.ILocalBluetoothCallBack;
import com.TZONE.Bluetooth.Temperature.BroadcastService;
import com.TZONE.Bluetooth.Temperature.ConfigService;
import com.TZONE.Bluetooth.Temperature.Model.CharacteristicHandle;
import com.TZONE.Bluetooth.Temperature.Model.CharacteristicType;
import com.TZONE.Bluetooth.Temperature.Model.Device;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import tzone.btlogger.AppConfig;
import tzone.btlogger.R;

/**
 * Firmware upgrade (固件升级). Check: the latest firmware of each model from the cloud into
 * AppConfig.SERVER_OTA_VERSION ("model|version"), then a scan for the SN typed in; its advert's
 * model and firmware tell whether an upgrade exists. Upgrade: token prompt, the image downloaded
 * from the cloud, connect and token check as ConfigActivity does, then ConfigService.WriteFirmware.
 */
public class OTAActivity extends Activity {
    private ImageView btnBack;
    private EditText txtSN;
    private Button btnSearch;
    private TextView labInfo;
    private Button btnUpgrade;

    /**
     * The SN from the last Check; OnEntered accepts only adverts whose SN equals it exactly.
     */
    private String SN = "";
    /**
     * Pre-filled in the token prompt and replaced by whatever the user confirms there.
     */
    private String Token = "000000";
    /**
     * The logger found by the last check, and its model's latest firmware on the server.
     */
    private Device _Device = null;
    /**
     * This is null when the server lists no entry for the logger's model. Upgrade is then never
     * offered.
     */
    private String ServerVersion = null;
    /**
     * The image bytes as downloaded, handed unchanged to WriteFirmware in Upgrade.
     */
    private byte[] _Image = null;
    /**
     * As in ConfigActivity: 3A01 below firmware 10 tries "000000" first, then Token.
     */
    private boolean _IsNeedEmptyPassword = false;
    /**
     * Set while no step runs; later callbacks and adverts are then ignored.
     */
    private boolean _IsDone = true;
    /**
     * Counts the steps; a watchdog gives up only if its step is still the current one.
     */
    private int _Step = 0;

    private Dialog _AlertDialog;
    private ProgressDialog _ProgressDialog;
    /**
     * Set in Scan and reused by Connect. The Upgrade button is only enabled after a Check has run
     * Scan, so this is already set when Connect needs it.
     */
    private BluetoothAdapter _BluetoothAdapter;
    private BroadcastService _BroadcastService;
    private ConfigService _ConfigService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ota);

        btnBack = (ImageView) findViewById(R.id.btnBack);
        txtSN = (EditText) findViewById(R.id.txtSN);
        btnSearch = (Button) findViewById(R.id.btnSearch);
        labInfo = (TextView) findViewById(R.id.labInfo);
        btnUpgrade = (Button) findViewById(R.id.btnUpgrade);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OTAActivity.this.finish();
            }
        });

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SN = txtSN.getText().toString().trim();
                if (SN.isEmpty()) {
                    Toast.makeText(OTAActivity.this, getString(R.string.lan_111), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Begin clears _IsDone before the request so its reply is not dropped. _Device is
                // cleared so OnEntered accepts a new matching advert.
                Begin();
                _Device = null;
                labInfo.setText("");
                GetServerVersion();
            }
        });

        btnUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is enabled only after ShowVersion found a newer version, or after a
                // cancelled token prompt. In both cases _Device is set when Download reads its
                // model.
                Begin();
                if (AppConfig.IsShowToken) {
                    InputToken();
                } else {
                    Download();
                }
            }
        });
    }

    /**
     * The latest firmware of each model, as the cloud gives it, into AppConfig.SERVER_OTA_VERSION.
     */
    protected void GetServerVersion() {
        String url = "http://cloud.logger.example/ajax/iapp.ashx?M=OTAVersion";
        AsyncHttpClient client = new AsyncHttpClient();
        client.setConnectTimeout(10000);
        // The reply is decoded as gb2312. It must carry result 1 and a "versions" array of
        // "model|version" strings; any other result shows the server's "err" text instead.
        client.get(url, new JsonHttpResponseHandler("gb2312") {
            @Override
            public void onStart() {
                ShowProgress(R.string.lan_403);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A reply that arrives after the progress dialog was cancelled is ignored.
                if (_IsDone) return;
                try {
                    if (response.getInt("result") != 1) {
                        ShowResult(response.getString("err"));
                        return;
                    }
                    JSONArray versions = response.getJSONArray("versions");
                    // The whole array is replaced on each check and kept for ShowVersion, e.g.
                    // ["3A01|12", "3B02|5"].
                    AppConfig.SERVER_OTA_VERSION = new String[versions.length()];
                    for (int i = 0; i < versions.length(); i++) {
                        AppConfig.SERVER_OTA_VERSION[i] = versions.getString(i);
                    }
                    Scan();
                } catch (Exception e) {
                    ShowResult(getString(R.string.lan_258));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Network and HTTP errors end with lan_130. ShowResult ignores this if the step
                // already ended.
                ShowResult(getString(R.string.lan_130));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null); // not JSON: a server error page
            }
        });
    }

    /**
     * Scans for SN; about 30 s without its advert ends the check.
     */
    protected void Scan() {
        // One BroadcastService is kept across checks, and Init is run again each time with the
        // current adapter.
        if (_BroadcastService == null) {
            _BroadcastService = new BroadcastService();
        }
        _BluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (!_BroadcastService.Init(_BluetoothAdapter, _LocalBluetoothCallBack)) {
            ShowResult(getString(R.string.lan_7));
            return;
        }
        _BroadcastService.StartScan();
        ShowProgress(R.string.lan_99);
        // If no matching advert arrives within about 30 s, lan_100 ends the check. ShowVersion's
        // End moves _Step on, so once a logger is found this watchdog stays silent.
        Watch(30, R.string.lan_100);
    }

    /**
     * The logger's model and firmware against the server's; Upgrade is offered for an older one.
     */
    protected void ShowVersion(Device device) {
        _Device = device;
        ServerVersion = null;
        // There is no break, so the last entry for the model wins. With ["3A01|12", "3B02|5"] and
        // model "3A01", ServerVersion becomes "12".
        for (String v : AppConfig.SERVER_OTA_VERSION) {
            if (v.split("\\|")[0].equals(device.HardwareModel)) {
                ServerVersion = v.split("\\|")[1];
            }
        }
        labInfo.setText(getString(R.string.lan_404, device.HardwareModel, device.Firmware, ServerVersion == null ? "-" : ServerVersion));
        if (ServerVersion == null) {
            ShowResult(getString(R.string.lan_406));
        } else if (Integer.parseInt(ServerVersion) <= Integer.parseInt(device.Firmware)) {
            ShowResult(getString(R.string.lan_405));
        } else {
            // End stops the scan and re-enables Check. Upgrade is enabled after End, because End
            // only re-enables Check.
            End();
            btnUpgrade.setEnabled(true);
        }
    }

    /**
     * Asks for the token as ConfigActivity does; cancelling ends the upgrade.
     */
    public void InputToken() {
        final EditText txtToken = new EditText(this);
        txtToken.setText("" + Token);
        new AlertDialog.Builder(this).setTitle("SN(" + SN + ")" + getString(R.string.lan_97)).setView(txtToken)
                .setPositiveButton(getString(R.string.lan_79), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        // Kept for the check in OnServicesed and for the retry after a failed
                        // "000000" in OnWriteCallBack.
                        Token = txtToken.getText().toString();
                        Download();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling ends the step but keeps _Device, so Upgrade can be pressed again
                    // for the same logger.
                    public void onCancel(DialogInterface arg0) {
                        End();
                        btnUpgrade.setEnabled(true);
                    }
                })
                .show();
    }

    /**
     * Downloads the image for the logger's model from the cloud, then connects.
     */
    protected void Download() {
        // The image is chosen by the model that the last Check's advert reported.
        String url = "http://cloud.logger.example/ajax/iapp.ashx?M=OTAFile&model=" + _Device.HardwareModel;
        AsyncHttpClient client = new AsyncHttpClient();
        client.setConnectTimeout(10000);
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                ShowProgress(R.string.lan_407);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                // A download that completes after a cancel is dropped, so no connection is opened.
                if (_IsDone) return;
                _Image = body;
                Connect();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                ShowResult(getString(R.string.lan_130));
            }
        });
    }

    protected void Connect() {
        try {
            // For example, model "3A01" with firmware "9" needs "000000" first. "3A01" with "12",
            // another model, or a firmware string that is not a number does not.
            _IsNeedEmptyPassword = _Device.HardwareModel.equals("3A01") && Integer.parseInt(_Device.Firmware) < 10;
        } catch (Exception e) {
            _IsNeedEmptyPassword = false;
        }
        // The connection's progress arrives through _IConfigCallBack: OnServicesed when the link
        // is ready, or OnDisConnected.
        _ConfigService = new ConfigService(_BluetoothAdapter, this, _Device.MacAddress, com.TZONE.Bluetooth.AppConfig.ConnectTimeout, _IConfigCallBack);
        ShowProgress(R.string.lan_101);
        // The SDK timeout is in ms, e.g. 30000 gives 30 s. The step fails with lan_102 unless
        // OnServicesed moves _Step on first.
        Watch(com.TZONE.Bluetooth.AppConfig.ConnectTimeout / 1000, R.string.lan_102);
    }

    /**
     * Sends the image; OnWriteConfigCallBack tells whether the logger took it.
     */
    protected void Upgrade() {
        // From here no watchdog runs, since OnServicesed already moved _Step past the connect
        // watchdog. Only OnWriteConfigCallBack, OnDisConnected or cancelling the progress dialog
        // ends this step.
        _ConfigService.WriteFirmware(_Image);
        ShowProgress(R.string.lan_408);
    }

    /**
     * A new step starts: both buttons wait for it.
     */
    private void Begin() {
        // Moving _Step here makes any watchdog left from a previous step stale.
        _IsDone = false;
        _Step++;
        btnSearch.setEnabled(false);
        btnUpgrade.setEnabled(false);
    }

    /**
     * Ends the running step after seconds if it is still running, with msg.
     */
    private void Watch(final int seconds, final int msg) {
        // The pre-increment gives this watchdog its own number. Any later Begin, End, Watch or
        // OnServicesed makes it stale.
        final int step = ++_Step;
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Polls once a second and stops early when its step is replaced or done. It
                    // sleeps up to seconds + 1 times, so Watch(30, …) waits about 31 s.
                    for (int i = 0; i <= seconds && step == _Step && !_IsDone; i++) {
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                    // An interrupted sleep is only logged; the current-step check below still
                    // decides whether to fail the step.
                    Log.e("OTAActivity", e.toString());
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a step that is still current fails. End moved _Step on, so a step
                        // that ended normally shows nothing here.
                        if (step == _Step) {
                            ShowResult(getString(msg));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * A cancelled progress dialog ends the step.
     */
    private void ShowProgress(int msg) {
        // Only one progress dialog is kept; each new step message replaces the previous dialog.
        if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
            _ProgressDialog.dismiss();
        }
        // The dialog is cancelable, so Back or a tap outside ends the step through End, which also
        // stops the scan and the link.
        _ProgressDialog = ProgressDialog.show(this, "", getString(msg), true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                End();
            }
        });
    }

    /**
     * Ends the running step and tells msg.
     */
    private void ShowResult(String msg) {
        // Once a step has ended, later failures such as a late HTTP reply or a disconnect report
        // open no second dialog.
        if (_IsDone) return;
        End();
        _AlertDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.lan_2))
                .setMessage(msg)
                .setPositiveButton(getString(R.string.lan_79), null)
                .show();
    }

    /**
     * No step runs any more: no progress, no scan, no link; Check can be used again.
     */
    private void End() {
        // Setting _IsDone makes pending handlers return. Moving _Step makes every running watchdog
        // stale.
        _IsDone = true;
        _Step++;
        if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
            _ProgressDialog.dismiss();
        }
        // Errors while stopping are only logged, so the Check button is still re-enabled below.
        try {
            if (_BroadcastService != null) {
                _BroadcastService.StopScan();
            }
            if (_ConfigService != null) {
                _ConfigService.Dispose();
            }
        } catch (Exception ex) {
            Log.e("OTAActivity", ex.toString());
        }
        // Only Check comes back; callers that offer Upgrade enable that button themselves after
        // End.
        btnSearch.setEnabled(true);
    }

    @Override
    protected void onDestroy() {
        // Closing the screen stops any scan or link that is still running.
        End();
        super.onDestroy();
    }

    public ILocalBluetoothCallBack _LocalBluetoothCallBack = new ILocalBluetoothCallBack() {
        @Override
        public void OnEntered(BLE ble) {
            final Device device = new Device();
            // The advert is decoded on the callback's thread, and only an exact SN match is posted
            // to the UI thread.
            if (!device.fromScanData(ble) || device.SN == null || !device.SN.equals(SN)) return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the first matching advert while a check runs is used. Later adverts,
                    // and those arriving after End, are ignored.
                    if (_IsDone || _Device != null) return;
                    ShowVersion(device);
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

    public IConfigCallBack _IConfigCallBack = new IConfigCallBack() {
        @Override
        public void OnConnected() {
        }

        @Override
        public void OnDisConnected() {
            // A lost link during a running step ends it with lan_151; after End this is ignored by
            // ShowResult.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShowResult(getString(R.string.lan_151));
                }
            });
        }

        // The token check follows ConfigActivity's rules; without the token prompt there is none.
        @Override
        public void OnServicesed(List<BLEGattService> gattServices) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_IsDone) return;
                    // This makes the connect watchdog stale. No timeout covers the token check or
                    // the firmware write after this point.
                    _Step++;
                    if (_IsNeedEmptyPassword) {
                        _ConfigService.CheckToken("000000");
                    } else if (AppConfig.IsShowToken) {
                        _ConfigService.CheckToken(Token);
                    } else {
                        Upgrade();
                    }
                }
            });
        }

        @Override
        public void OnReadCallBack(UUID uuid, byte[] result) {
        }

        // The token check's result: upgrade, try Token after a failed "000000", or stop.
        @Override
        public void OnWriteCallBack(UUID uuid, final boolean status) {
            // Only writes to the token characteristic are CheckToken results; other writes are
            // ignored here.
            if (!uuid.equals(new CharacteristicHandle().GetCharacteristicUUID(CharacteristicType.Token))) return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_IsDone) return;
                    if (status) {
                        Upgrade();
                    } else if (_IsNeedEmptyPassword) {
                        _IsNeedEmptyPassword = false;
                        _ConfigService.CheckToken(Token);
                    } else {
                        ShowResult(getString(R.string.lan_168));
                    }
                }
            });
        }

        @Override
        public void OnReadConfigCallBack(boolean isSuccess, HashMap<String, byte[]> data) {
        }

        @Override
        public void OnWriteConfigCallBack(final boolean isSuccess) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The firmware write's result ends the step, and ShowResult's End disposes the
                    // link.
                    ShowResult(getString(isSuccess ? R.string.lan_409 : R.string.lan_410));
                }
            });
        }

        @Override
        public void OnReceiveCallBack(UUID uuid, byte[] result) {
        }
    };
}
