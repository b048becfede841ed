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

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import tzone.btlogger.AppConfig;
import tzone.btlogger.R;

/**
 * Restores a logger's factory settings (恢复出厂设置). For the SN typed in, it scans, connects
 * and checks the token as ConfigActivity does, reads the settings, puts in the values of
 * ConfigActivity.DefaultSetting() and writes them with the WriteConfig for the model.
 */
public class RestoreFactorySettingsActivity extends Activity {
    private ImageView btnBack;
    private EditText txtSN;
    private Button btnSubmit;

    private String SN = "";
    private String Token = "000000";
    private String HardwareModel = "3A01";
    private String Firmware = "";
    /**
     * As in ConfigActivity: 3A01 below firmware 10 tries "000000" first, then Token.
     */
    private boolean _IsNeedEmptyPassword = false;
    private boolean _IsConnecting = false;
    /**
     * Set once a result is shown; later callbacks and adverts are ignored.
     */
    private boolean _IsDone = true;

    private Dialog _AlertDialog;
    private ProgressDialog _ProgressDialog;
    private BluetoothAdapter _BluetoothAdapter;
    private BroadcastService _BroadcastService;
    private ConfigService _ConfigService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_restore_factory_settings);

        btnBack = (ImageView) findViewById(R.id.btnBack);
        txtSN = (EditText) findViewById(R.id.txtSN);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RestoreFactorySettingsActivity.this.finish();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SN = txtSN.getText().toString().trim();
                if (SN.isEmpty()) {
                    Toast.makeText(RestoreFactorySettingsActivity.this, getString(R.string.lan_111), Toast.LENGTH_SHORT).show();
                    return;
                }
                btnSubmit.setEnabled(false);
                _IsDone = false;
                _IsConnecting = false;
                if (AppConfig.IsShowToken) {
                    InputToken();
                } else {
                    Scan();
                }
            }
        });
    }

    /**
     * Asks for the token as ConfigActivity does; cancelling gives the button back.
     */
    public void InputToken() {
        final EditText txtToken = new EditText(this);
        txtToken.setText("" + Token);
        new AlertDialog.Builder(this).setTitle("SN(" + SN + ")" + getString(R.string.lan_97)).setView(txtToken)
                .setPositiveButton(getString(R.string.lan_79), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        Token = txtToken.getText().toString();
                        Scan();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface arg0) {
                        _IsDone = true;
                        btnSubmit.setEnabled(true);
                    }
                })
                .show();
    }

    protected void Scan() {
        if (_BroadcastService == null) {
            _BroadcastService = new BroadcastService();
        }
        _BluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (!_BroadcastService.Init(_BluetoothAdapter, _LocalBluetoothCallBack)) {
            ShowResult(R.string.lan_7);
            return;
        }
        _BroadcastService.StartScan();
        ShowProgress(R.string.lan_99);
    }

    protected void Connect(Device device) {
        if (_IsDone || _IsConnecting) return;
        _IsConnecting = true;
        _BroadcastService.StopScan();
        HardwareModel = device.HardwareModel;
        Firmware = device.Firmware;
        try {
            _IsNeedEmptyPassword = HardwareModel.equals("3A01") && Integer.parseInt(Firmware) < 10;
        } catch (Exception e) {
            _IsNeedEmptyPassword = false;
        }
        _ConfigService = new ConfigService(_BluetoothAdapter, this, device.MacAddress, com.TZONE.Bluetooth.AppConfig.ConnectTimeout, _IConfigCallBack);
        ShowProgress(R.string.lan_101);
    }

    /**
     * Same model dispatch as ConfigActivity.ReadConfig.
     */
    protected void ReadConfig() {
        if (HardwareModel.equals("3901")) {
            _ConfigService.ReadConfig_BT04(Firmware);
        } else if (HardwareModel.equals("3C01")) {
            _ConfigService.ReadConfig_BT04B(Firmware);
        } else if (HardwareModel.equals("3A04")) {
            _ConfigService.ReadConfig_BT05B(Firmware);
        } else {
            _ConfigService.ReadConfig_BT05(Firmware);
        }
        ShowProgress(R.string.lan_103);
    }

    /**
     * Writes the settings read, with ConfigActivity.DefaultSetting()'s values put in, through the
     * same model dispatch as ConfigActivity.WirteConfig; the rest is written back as read.
     */
    protected void WriteDefault(Device device) {
        device.HardwareModel = HardwareModel;
        device.Firmware = Firmware;
        device.Token = "000000";
        device.SamplingInterval = 5;
        device.TransmitPower = -4;
        device.SaveInterval = 60;
        device.SaveInterval2 = 30;
        device.LT = -25;
        device.HT = 60;
        if (HardwareModel.equals("3A04")) {
            device.LT = -40;
            device.HT = 80;
        }
        if (HardwareModel.equals("3901") || HardwareModel.equals("3C01")) {
            device.LT = -25;
            device.HT = 100;
        }
        // Texts only where the model/firmware has them (the read gave them), as ConfigActivity.
        if (device.Notes != null) device.Notes = "";
        if (device.Description != null) device.Description = "";

        if (HardwareModel.equals("3901")) {
            _ConfigService.WriteConfig_BT04(device);
        } else if (HardwareModel.equals("3C01")) {
            _ConfigService.WriteConfig_BT04B(device);
        } else if (HardwareModel.equals("3A04")) {
            _ConfigService.WriteConfig_BT05B(device);
        } else {
            _ConfigService.WriteConfig_BT05(device);
        }
        ShowProgress(R.string.lan_110);
    }

    /**
     * A cancelled progress dialog ends the attempt.
     */
    private void ShowProgress(int msg) {
        if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
            _ProgressDialog.dismiss();
        }
        _ProgressDialog = ProgressDialog.show(this, "", getString(msg), true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ShowResult(R.string.lan_113);
            }
        });
    }

    /**
     * Ends the attempt: stops scan and link, tells msg and gives the button back.
     */
    private void ShowResult(int msg) {
        if (_IsDone) return;
        _IsDone = true;
        if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
            _ProgressDialog.dismiss();
        }
        Stop();
        _AlertDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.lan_2))
                .setMessage(getString(msg))
                .setPositiveButton(getString(R.string.lan_79), null)
                .show();
        btnSubmit.setEnabled(true);
    }

    private void Stop() {
        try {
            if (_BroadcastService != null) {
                _BroadcastService.StopScan();
            }
            if (_ConfigService != null) {
                _ConfigService.Dispose();
            }
        } catch (Exception ex) {
            Log.e("RestoreFactorySettings", ex.toString());
        }
    }

    @Override
    protected void onDestroy() {
        _IsDone = true;
        if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
            _ProgressDialog.dismiss();
        }
        Stop();
        super.onDestroy();
    }

    public ILocalBluetoothCallBack _LocalBluetoothCallBack = new ILocalBluetoothCallBack() {
        @Override
        public void OnEntered(BLE ble) {
            final Device device = new Device();
            if (!device.fromScanData(ble) || device.SN == null || !device.SN.equals(SN)) return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Connect(device);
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
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShowResult(R.string.lan_151);
                }
            });
        }

        @Override
        public void OnServicesed(List<BLEGattService> gattServices) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_IsDone) return;
                    if (_IsNeedEmptyPassword) {
                        _ConfigService.CheckToken("000000");
                    } else if (AppConfig.IsShowToken) {
                        _ConfigService.CheckToken(Token);
                    } else {
                        ReadConfig();
                    }
                }
            });
        }

        @Override
        public void OnReadCallBack(UUID uuid, byte[] result) {
        }

        // The token check's result: go on to read, try Token after a failed "000000", or stop.
        @Override
        public void OnWriteCallBack(UUID uuid, final boolean status) {
            if (!uuid.equals(new CharacteristicHandle().GetCharacteristicUUID(CharacteristicType.Token))) return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_IsDone) return;
                    if (status) {
                        ReadConfig();
                    } else if (_IsNeedEmptyPassword) {
                        _IsNeedEmptyPassword = false;
                        _ConfigService.CheckToken(Token);
                    } else {
                        ShowResult(R.string.lan_168);
                    }
                }
            });
        }

        @Override
        public void OnReadConfigCallBack(final boolean IsSucess, final HashMap<String, byte[]> data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_IsDone) return;
                    Device device = IsSucess ? _ConfigService.GetCofing(data) : null;
                    if (device != null) {
                        WriteDefault(device);
                    } else {
                        ShowResult(R.string.lan_104);
                    }
                }
            });
        }

        @Override
        public void OnWriteConfigCallBack(final boolean IsSucess) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShowResult(IsSucess ? R.string.lan_112 : R.string.lan_113);
                }
            });
        }

        @Override
        public void OnReceiveCallBack(UUID uuid, byte[] result) {
        }
    };
}
