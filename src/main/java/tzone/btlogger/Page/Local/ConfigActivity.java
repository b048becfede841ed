/*
 * Configures one BLE temperature logger, the one whose serial arrives as the intent extra 'SN'.
 * When AppConfig.IsShowToken is set it first asks for a six-digit token. It then scans adverts
 * until one parses to a Device with that SN, connects through ConfigService, checks the token or
 * reads at once, and fills the form from the config read back. Submit turns the form into a new
 * Device and sends it with the call for that model; success locks the screen. Each stage sets a
 * busy flag and starts a one-second watchdog thread that gives up after a fixed count, and
 * IsRunning, _IsSaved and the other flags make late callbacks return early.
 */
package tzone.btlogger.Page.Local;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableRow;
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
import com.TZONE.Bluetooth.Utils.DateUtil;
import com.TZONE.Bluetooth.Utils.TemperatureUnitUtil;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import tzone.btlogger.AppConfig;
import tzone.btlogger.R;

/**
 * Watchdog threads read and write the flags below and touch _ProgressDialog directly. The BLE
 * callbacks pass their view work back through runOnUiThread.
 */
public class ConfigActivity extends Activity {
    private ImageView btnBack;
    private ImageView btnLight;
    private EditText txtDeviceName;
    private EditText txtSN;
    /**
     * Form copy of the token. WriteConfig sends this field's text, not the Token field, as the
     * device token.
     */
    private EditText txtToken;
    /**
     * Spinners whose positions index into Interval_Int and TransmitPower_Int. GetInterval and
     * GetTransmitPower turn a position into the value that is written.
     */
    private Spinner txtInterval;
    private Spinner txtTransmitPower;
    /**
     * Sampling interval typed as plain seconds. InitControl hides its row and ShowConfig shows it
     * only for 3901 with firmware up to 10, yet WriteConfig parses it on every write that gets
     * that far.
     */
    private EditText txtSamplingInterval;
    private EditText txtSaveInterval;
    private EditText txtSaveInterval2;
    /**
     * Read-only: InitControl disables it and ShowConfig fills it, but WriteConfig still parses it
     * back, so it must hold an integer.
     */
    private EditText txtSavaCount;
    private Switch swIsSaveOverwrite;
    private EditText txtLT;
    private EditText txtHT;
    /**
     * ShowConfig switches this label between two strings depending on the model.
     */
    private TextView labTrip;
    private Switch swTrip;
    private EditText txtTime;
    private EditText txtNotes;
    private EditText txtDescription;
    private Switch swLDOPower;
    private EditText txtLDOVoltage;
    private EditText txtLDOTemp;
    private Button btnDefault;
    private Button btnSubmit;

    /////////////Row
    private TableRow trDeviceName;
    private TableRow trInterval;
    private TableRow trSaveInterval;
    private TableRow trSamplingInterval;
    private TableRow trSavaCount;
    private TableRow trTrip;
    private TableRow trAlarm;
    private TableRow trTime;
    private TableRow trToken;
    private TableRow trNotes;
    private TableRow trDescription;
    private TableRow trLDO;

    /**
     * Target serial from the intent extra 'SN'. Only an advert whose parsed SN equals it leads to
     * a connection.
     */
    private String SN = "";    //Device SN

    /**
     * Set by OnEntered on the matching advert. isRetry offers a reconnect only when this is
     * non-null.
     */
    private Device _Device=null;
    /**
     * Token sent to CheckToken. It starts as six zeros and InputToken replaces it with the typed
     * text.
     */
    private String Token="000000";
    /**
     * Model and firmware strings taken from the advert in Connect. Every model branch in
     * ReadConfig, ShowConfig, WriteConfig and DefaultSetting compares them, and most checks parse
     * Firmware as a decimal integer.
     */
    private String HardwareModel="3A01";
    private String Firmware="";

    /**
     * Holds only the latest alert. Each new alert overwrites the reference without dismissing the
     * one before.
     */
    private Dialog _AlertDialog;
    /**
     * One progress dialog at a time: each stage dismisses the old one before it shows its own. The
     * watchdogs cancel it so that the stage's cancel listener runs.
     */
    private ProgressDialog _ProgressDialog;
    private BluetoothAdapter _BluetoothAdapter;

    private BroadcastService _BroadcastService;
    private ConfigService _ConfigService;

    /**
     * Cleared by isRetry and onDestroy. While it is false, Scan, Connect, ReadConfig and
     * WriteConfig return at once, and the watchdog loops stop within a second.
     */
    public boolean IsRunning = false;
    /**
     * Result of the last BroadcastService.Init call in Scan.
     */
    private boolean _IsInit = false;
    /**
     * Set in OnEntered for model 3A01 with firmware below 10. OnServicesed then checks the token
     * 000000 first, and OnWriteCallBack retries once with Token if that check fails.
     */
    private boolean _IsNeedEmptyPassword=false;
    /**
     * One busy flag per stage. Each guards its stage against re-entry and is also the stop
     * condition of that stage's watchdog thread.
     */
    private boolean _IsScanning = false;
    private boolean _IsConnecting = false;
    private boolean _IsReading = false;
    private boolean _IsWriting = false;
    /**
     * Set when a config read succeeds. From then on a disconnect ends the screen instead of
     * offering a retry.
     */
    private boolean _IsReaded=false;
    /**
     * Set after a successful write. From then on every callback returns at its first check, so the
     * disconnect that follows raises no dialog.
     */
    private boolean _IsSaved=false;

    /**
     * Binds the views, reads the SN extra and wires the buttons, then starts the flow: InputToken
     * first when AppConfig.IsShowToken is set, otherwise Scan directly. IsRunning must be set
     * before that call, because Scan returns at once while it is false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_config);

        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnLight = (ImageView) findViewById(R.id.btnLight);
        txtDeviceName = (EditText) findViewById(R.id.txtDeviceName);
        txtSN = (EditText) findViewById(R.id.txtSN);
        txtToken = (EditText) findViewById(R.id.txtToken);
        txtInterval = (Spinner) findViewById(R.id.txtInterval);
        txtTransmitPower = (Spinner) findViewById(R.id.txtTransmitPower);
        txtSamplingInterval = (EditText) findViewById(R.id.txtSamplingInterval);
        txtSaveInterval = (EditText) findViewById(R.id.txtSaveInterval);
        txtSaveInterval2 = (EditText) findViewById(R.id.txtSaveInterval2);
        txtSavaCount = (EditText) findViewById(R.id.txtSavaCount);
        swIsSaveOverwrite = (Switch) findViewById(R.id.swIsSaveOverwrite);
        txtLT = (EditText) findViewById(R.id.txtLT);
        txtHT = (EditText) findViewById(R.id.txtHT);
        labTrip= (TextView) findViewById(R.id.labTrip);
        swTrip = (Switch) findViewById(R.id.swTrip);
        txtTime = (EditText) findViewById(R.id.txtTime);
        txtNotes = (EditText) findViewById(R.id.txtNotes);
        txtDescription = (EditText) findViewById(R.id.txtDescription);
        swLDOPower = (Switch) findViewById(R.id.swLDOPower);
        txtLDOVoltage = (EditText) findViewById(R.id.txtLDOVoltage);
        txtLDOTemp = (EditText) findViewById(R.id.txtLDOTemp);
        btnDefault = (Button) findViewById(R.id.btnDefault);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);

        /////////////Row
        trDeviceName = (TableRow) findViewById(R.id.trDeviceName);
        trInterval = (TableRow) findViewById(R.id.trInterval);
        trSaveInterval = (TableRow) findViewById(R.id.trSaveInterval);
        trSamplingInterval = (TableRow) findViewById(R.id.trSamplingInterval);
        trSavaCount = (TableRow) findViewById(R.id.trSavaCount);
        trTrip = (TableRow) findViewById(R.id.trTrip);
        trAlarm = (TableRow) findViewById(R.id.trAlarm);
        trTime = (TableRow) findViewById(R.id.trTime);
        trToken = (TableRow) findViewById(R.id.trToken);
        trNotes = (TableRow) findViewById(R.id.trNotes);
        trDescription = (TableRow) findViewById(R.id.trDescription);
        trLDO = (TableRow) findViewById(R.id.trLDO);

        //get SN
        try {
            // With no extras getExtras returns null, and with no 'SN' key getString returns null.
            // Either way the isEmpty call throws NullPointerException, which the catch turns into
            // a toast and finish. An empty string takes the first branch instead.
            Bundle bundle = getIntent().getExtras();
            SN = bundle.getString("SN");
            if (SN.isEmpty()) {
                Toast.makeText(this, getString(R.string.lan_111), Toast.LENGTH_SHORT).show();
                // finish only marks the activity to close and does not leave onCreate, so
                // InitControl and the start of the flow below still run.
                this.finish();
            }
        }
        catch(Exception ex)
        {
            Toast.makeText(this, getString(R.string.lan_96), Toast.LENGTH_SHORT).show();
            this.finish();
        }

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfigActivity.this.finish();
            }
        });

        btnLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              OpenLight();
            }
        });

        btnDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Asks for confirmation before DefaultSetting. That call only refills the form;
                // nothing reaches the device until Submit.
                new AlertDialog.Builder(ConfigActivity.this)
                        .setTitle(R.string.lan_2)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(R.string.lan_183)
                        .setPositiveButton(R.string.lan_79, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                             DefaultSetting();
                            }
                        })
                        .setNegativeButton(R.string.lan_5, null)
                        .show();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // WriteConfig validates the form and sends it. The button stays disabled until
                // OnConnected enables it.
                WriteConfig();
            }
        });

        InitControl();
        IsRunning = true;
        if(AppConfig.IsShowToken) {
            InputToken();
        }
        else
        {
            Scan();
        }
    }
    /**
     * Sets the form's starting state before any device is known: most rows hidden, SN read-only
     * and Submit disabled until OnConnected. ShowConfig later reveals rows by model and firmware.
     * Any exception here closes the screen.
     */
    protected void InitControl()
    {
        try{
            btnLight.setVisibility(View.GONE);
            txtToken.setText("000000");
            // The adapters keep the order of Interval_Str and TransmitPower_Str, so a spinner
            // position is also an index into Interval_Int and TransmitPower_Int.
            adapter_Interval=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,Interval_Str);
            // 不想用以下的內建Layout，可以改用自行定義的Layout
            adapter_Interval.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            txtInterval.setAdapter(adapter_Interval);

            adapter_TransmitPower=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,TransmitPower_Str);
            // 不想用以下的內建Layout，可以改用自行定義的Layout
            adapter_TransmitPower.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            txtTransmitPower.setAdapter(adapter_TransmitPower);

            adapter_SamplingInterval=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,SamplingInterval_Str);
            // 不想用以下的內建Layout，可以改用自行定義的Layout
            adapter_SamplingInterval.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Placeholder of 60 seconds until ShowConfig writes the device's own value.
            txtSamplingInterval.setText("60");
            swIsSaveOverwrite.setEnabled(false);
            txtSavaCount.setEnabled(false);

            txtTime.setEnabled(false);
            swTrip.setChecked(false);
            txtLDOTemp.setEnabled(false);
            trDeviceName.setVisibility(View.GONE);
            trNotes.setVisibility(View.GONE);
            trDescription.setVisibility(View.GONE);

            txtSN.setEnabled(false);

            trInterval.setVisibility(View.GONE);
            trSamplingInterval.setVisibility(View.GONE);
            trSavaCount.setVisibility(View.GONE);
            trTime.setVisibility(View.GONE);
            trLDO.setVisibility(View.GONE);
            // The token row stays visible only when the token dialog flow is on.
            if (!AppConfig.IsShowToken) {
                trToken.setVisibility(View.GONE);
            }
            btnSubmit.setEnabled(false);
        }
        catch (Exception e)
        {
            Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
            this.finish();
        }

    }
    /**
     * Shows a dialog titled with the SN that holds an editable copy of Token. OK stores the typed
     * text as Token and starts Scan; cancelling the dialog closes the screen. The text is not
     * checked here. Only WriteConfig checks the form's token for six digits.
     */
    public void InputToken()
    {

        // Local EditText that shadows the field of the same name, so the form's token field is
        // left as it is.
        final EditText txtToken = new EditText(this);
        txtToken.setText("" + Token);
        new AlertDialog.Builder(this).setTitle("SN("+ SN + ")" + getString(R.string.lan_97)).setView(txtToken)
                .setPositiveButton(getString(R.string.lan_79), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        try {
                            Token = txtToken.getText().toString();
                        } catch (Exception e) {
                            _AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
                                    .setTitle(getString(R.string.lan_2))
                                    .setMessage(getString(R.string.lan_98))
                                    .setPositiveButton(getString(R.string.lan_79), null)
                                    .show();
                        }
                        // The click already runs on the UI thread, so runOnUiThread runs Scan at
                        // once.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Scan();
                            }
                        });
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface arg0) {
                        ConfigActivity.this.finish();
                    }
                })
                .show();

    }
    /**
     * Inits BroadcastService with the adapter and _LocalBluetoothCallBack, starts a scan and shows
     * a cancellable progress dialog. OnEntered ends the scan by calling Connect once an advert's
     * SN matches. If Init fails, a toast is shown and the method returns, leaving the screen open
     * with no scan running.
     */
    protected void Scan()
    {
        try {
            if (!IsRunning) {
                return;
            }

            //Check parameter
            if (SN == null || SN.equals("")) {
                Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
                this.finish();
            }

            // The service is created once and reused, but Init runs again on every call.
            if (_BroadcastService == null) {
                _BroadcastService = new BroadcastService();
            }

            _BluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            if (!_BroadcastService.Init(_BluetoothAdapter, _LocalBluetoothCallBack)) {
                _IsInit = false;
                Toast.makeText(this, getString(R.string.lan_7), Toast.LENGTH_SHORT).show();
                return;
            }
            else
            {
                _IsInit = true;
            }
            // A second call while a scan runs stops here, after Init, so no second dialog or
            // watchdog is started.
            if (_IsScanning) return;
            _IsScanning = true;
            _BroadcastService.StartScan();

            if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
                _ProgressDialog.dismiss();
            }
            // Cancellable: a back press and the watchdog's cancel both end in this listener, which
            // closes the screen.
            _ProgressDialog = ProgressDialog.show(this, "", getString(R.string.lan_99), true, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Toast.makeText(ConfigActivity.this, getString(R.string.lan_100), Toast.LENGTH_SHORT).show();
                    ConfigActivity.this.finish();
                }
            });
            // Watchdog: it ticks once a second while the scan runs, and the condition i <= 30
            // allows 31 ticks, about 31 seconds. If _IsScanning is still set after that, no
            // matching advert came, so it stops the scan and cancels the dialog; the dialog's
            // listener then toasts and finishes. Connect clears _IsScanning, which ends the loop
            // quietly.
            new Thread(new Runnable() {
                public void run() {
                    int i = 0;
                    try {
                        while (IsRunning && _IsScanning && i <= 30) {
                            i++;
                            Thread.sleep(1000);
                        }
                        if (_IsScanning) {
                            _BroadcastService.StopScan();
                            _IsScanning = false;
                            // Skipped once onDestroy or isRetry has cleared IsRunning, so no
                            // listener fires on a screen that is closing.
                            if (IsRunning) {
                                if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
                                    _ProgressDialog.cancel();
                                }

                            }

                        }
                    } catch (Exception e) {
                        Log.e("ConfigActivity", e.toString());
                    }
                }
            }).start();
        }
        catch(Exception ex)
        {
            _IsInit = false;
            _IsScanning = false;
            Toast.makeText(this, getString(R.string.lan_100) + " ex:" + ex.toString(), Toast.LENGTH_SHORT).show();
            this.finish();
        }

    }
    /**
     * Stops the scan, records HardwareModel and Firmware from the advert and opens a new
     * ConfigService to device.MacAddress. From then on the service reports through
     * _IConfigCallBack. _IsConnecting stops repeated adverts from starting more connections and
     * stays set until ReadConfig clears it, so the token check counts toward the connect timeout.
     */
    protected void Connect(Device device)
    {
        try {
            if (!IsRunning) {
                return;
            }
            if (_IsConnecting) return;
            // Clearing _IsScanning ends Scan's watchdog without it cancelling the scan dialog,
            // whose listener would close the screen.
            _BroadcastService.StopScan();
            _IsScanning = false;
            HardwareModel = device.HardwareModel;
            Firmware = device.Firmware;
            _IsConnecting = true;
            // A retry from isRetry reaches here with the previous service still set, and that
            // service is disposed before it is replaced.
            if(_ConfigService!=null)
            {_ConfigService.Dispose();}
            // ConnectTimeout goes to the service too, and the watchdog below derives its tick
            // count from the same value.
            _ConfigService = new ConfigService(_BluetoothAdapter, this, device.MacAddress, com.TZONE.Bluetooth.AppConfig.ConnectTimeout, _IConfigCallBack);

            if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
                _ProgressDialog.dismiss();
            }
            // The user cannot cancel this dialog, but the watchdog's cancel still runs the
            // listener, which turns a timeout into isRetry.
            _ProgressDialog = ProgressDialog.show(this, "", getString(R.string.lan_101), true, false, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isRetry(getString(R.string.lan_102));
                        }
                    });
                }
            });
            // Watchdog: ConnectTimeout is in milliseconds, so ConnectTimeout / 1000 gives whole
            // seconds; at 10000 the loop allows 11 one-second ticks. If _IsConnecting is still set
            // after that, the flow never reached ReadConfig, so it disposes the service and
            // cancels the dialog.
            new Thread(new Runnable() {
                public void run() {
                    int i = 0;
                    try {
                        while (IsRunning && _IsConnecting && i <= com.TZONE.Bluetooth.AppConfig.ConnectTimeout / 1000) {
                            i++;
                            Thread.sleep(1000);
                        }
                        if (_IsConnecting) {
                            _IsConnecting = false;
                            _ConfigService.Dispose();
                            if (IsRunning) {
                                if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
                                    _ProgressDialog.cancel();
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("ConfigActivity", e.toString());
                    }
                }
            }).start();
        }
        catch(Exception ex)
        {
            _IsConnecting = false;
            Toast.makeText(this, getString(R.string.lan_102) + " ex:" + ex.toString(), Toast.LENGTH_SHORT).show();
            this.finish();
        }

    }
    /**
     * Starts the read for this model; the result comes back in OnReadConfigCallBack, which calls
     * ShowConfig. Clearing _IsConnecting here ends Connect's watchdog without it disposing the
     * service. Model 3901 uses the BT04 read, 3C01 the BT04B read and 3A04 the BT05B read. Any
     * other model, including the default 3A01, uses the BT05 read.
     */
    protected void ReadConfig()
    {try {
        if (!IsRunning) {
            return;
        }

        if (_IsReading) return;
        _IsConnecting = false;
        _IsReading = true;

        if (HardwareModel.equals("3901")) {
            _ConfigService.ReadConfig_BT04(Firmware);
        }
        else if(HardwareModel.equals("3C01"))
        {
            _ConfigService.ReadConfig_BT04B(Firmware);
        }
        else if(HardwareModel.equals("3A04"))
        {
            _ConfigService.ReadConfig_BT05B(Firmware);
        }
        else {
            _ConfigService.ReadConfig_BT05(Firmware);
        }
        if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
            _ProgressDialog.dismiss();
        }

        // Only the watchdog below fires this listener, which closes the screen with a read-failed
        // toast.
        _ProgressDialog = ProgressDialog.show(this, "", getString(R.string.lan_103), true, false, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Toast.makeText(ConfigActivity.this, getString(R.string.lan_104), Toast.LENGTH_SHORT).show();
                ConfigActivity.this.finish();
            }
        });
        // Watchdog: i <= 15 allows 16 ticks, about 16 seconds. ShowConfig clears _IsReading on
        // success, which ends the loop.
        new Thread(new Runnable() {
            public void run() {
                int i = 0;
                try {
                    while (IsRunning && _IsReading && i <= 15) {
                        i++;
                        Thread.sleep(1000);
                    }
                    if (_IsReading) {
                        _IsReading = false;
                        if (IsRunning) {
                            if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
                                _ProgressDialog.cancel();
                            }

                        }

                    }
                } catch (Exception e) {
                    Log.e("ConfigActivity", e.toString());
                }
            }
        }).start();
    }
    catch(Exception ex)
    {
        _IsReading = false;
        Toast.makeText(this, getString(R.string.lan_104) + " ex:" + ex.toString(), Toast.LENGTH_SHORT).show();
        ConfigActivity.this.finish();
    }}
    /**
     * Fills the form from the parsed Device, converting temperatures and time for display. It then
     * shows the name, notes and description rows on firmware that has them. A null device leaves
     * the form as it was.
     */
    protected void ShowConfig(Device device)
    {
        try {
            // Clearing _IsReading first ends the read watchdog, even if the parsing below throws.
            _IsReading = false;
            if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
                _ProgressDialog.dismiss();
            }
            if (device != null) {
                if (device.SN != null) {
                    txtSN.setText("" + device.SN);
                }
                // Maps the device values to the nearest spinner entries. GetIntervalIndex and
                // GetTransmitPowerIndex decide how a value between two entries is rounded.
                txtInterval.setSelection(GetIntervalIndex(device.Interval));
                txtTransmitPower.setSelection(GetTransmitPowerIndex(device.TransmitPower));
                txtSamplingInterval.setText("" + device.SamplingInterval);
                // The form shows the token that passed CheckToken, not a value read from the
                // device.
                txtToken.setText(Token);
                txtSaveInterval.setText("" + device.SaveInterval);
                txtSaveInterval2.setText("" + device.SaveInterval2);

                if(device.IsSaveOverwrite)
                {swIsSaveOverwrite.setChecked(true);}
                else
                {swIsSaveOverwrite.setChecked(false);}
                txtSavaCount.setText("" + device.SavaCount);
                // Stored temperatures are converted to AppConfig.TemperatureUnit for display, and
                // WriteConfig converts them back.
                txtLT.setText("" + new TemperatureUnitUtil(device.LT).GetTemperature(AppConfig.TemperatureUnit));
                txtHT.setText("" + new TemperatureUnitUtil(device.HT).GetTemperature(AppConfig.TemperatureUnit));

                // Models 3901 and 3C01 use the switch for TripStatus, and any non-zero value shows
                // as on. Other models get another label and always start unchecked.
                if (HardwareModel.equals("3901")|| HardwareModel.equals("3C01")) {
                    labTrip.setText(R.string.lan_142);
                    if (device.TripStatus==0) {
                        swTrip.setChecked(false);
                    } else {
                        swTrip.setChecked(true);
                    }
                }
                else
                {
                    swTrip.setChecked(false);
                    labTrip.setText(R.string.lan_37);

                }

                // Time is shown only from these firmware levels on, shifted by AppConfig.Timezone
                // hours from UTC; 3A01 with firmware 6, for example, leaves the field empty.
                // Firmware is parsed without a check, so a non-numeric string throws and the outer
                // catch closes the screen.
                if (device.UTCTime != null) {
                    if(HardwareModel.equals("3901") && Integer.parseInt(Firmware)>=20 )
                    {txtTime.setText(DateUtil.ToString(DateUtil.DateAddHours(device.UTCTime, AppConfig.Timezone)));}
                    else if (HardwareModel.equals("3C01") && Integer.parseInt(Firmware)>=26)
                    {txtTime.setText(DateUtil.ToString(DateUtil.DateAddHours(device.UTCTime, AppConfig.Timezone)));}
                    else if (HardwareModel.equals("3A01") && Integer.parseInt(Firmware)>=7)
                    {txtTime.setText(DateUtil.ToString(DateUtil.DateAddHours(device.UTCTime, AppConfig.Timezone)));}
                    else if(HardwareModel.equals("3A04") && Integer.parseInt(Firmware)>=13)
                    {txtTime.setText(DateUtil.ToString(DateUtil.DateAddHours(device.UTCTime, AppConfig.Timezone)));}
                }

                // LDO power always starts off. A stored value of -1000 leaves the voltage or
                // temperature field as it was.
                swLDOPower.setChecked(false);
                if (device.LDOVoltage != -1000) {
                    txtLDOVoltage.setText("" + device.LDOVoltage);
                }
                if (device.LDOTemp != -1000) {
                    txtLDOTemp.setText("" + device.LDOTemp);
                }

                // These model/firmware thresholds must match the ones in WriteConfig. Otherwise
                // fields would be shown but not written, or written but hidden.
                if (Firmware!=null && !Firmware.equals("")) {
                    if((HardwareModel.equals("3901") && Integer.parseInt(Firmware)>=17)||
                            (HardwareModel.equals("3C01") && Integer.parseInt(Firmware)>=26)||
                            (HardwareModel.equals("3A01") && Integer.parseInt(Firmware)>=5)||
                            (HardwareModel.equals("3A04") && Integer.parseInt(Firmware)>=13)
                            )
                    {
                        trDeviceName.setVisibility(View.VISIBLE);
                        trNotes.setVisibility(View.VISIBLE);
                        trDescription.setVisibility(View.VISIBLE);

                        // Filled only behind this firmware gate, so on older devices the hidden
                        // rows keep the text they had.
                        txtDeviceName.setText(device.Name);
                        txtNotes.setText(device.Notes);
                        txtDescription.setText(device.Description);
                    }
                }
                if (Firmware!=null && !Firmware.equals("")) {
                    // 3901 up to firmware 10 gets no save, trip or alarm rows; only sampling
                    // interval and interval are shown. WriteConfig relaxes the save interval check
                    // for the same devices.
                    if (HardwareModel.equals("3901") && Integer.parseInt(Firmware)<=10) {
                        trSavaCount.setVisibility(View.GONE);
                        trTrip.setVisibility(View.GONE);
                        trAlarm.setVisibility(View.GONE);
                        trSaveInterval.setVisibility(View.GONE);
                        trSamplingInterval.setVisibility(View.VISIBLE); //取樣間格
                        trInterval.setVisibility(View.VISIBLE);  //週期
                    }

                }
                // 恢复出厂设置: RestoreFactorySettingsActivity opens this screen to write the defaults at once
                if (getIntent().getBooleanExtra("Restore", false)) {
                    // DefaultSetting overwrites the fields just filled, and WriteConfig then runs
                    // its usual checks on them, as a Submit click would.
                    DefaultSetting();
                    WriteConfig();
                }
            }
        }
        catch(Exception ex)
        {
            Toast.makeText(this,getString(R.string.lan_105) + " ex:" + ex.toString(), Toast.LENGTH_SHORT).show();
            ConfigActivity.this.finish();
        }
    }
    /**
     * Builds a new Device from the form and sends it with the write call for this model. Each
     * failed check shows an alert and returns before _IsWriting is set, so the user can correct
     * the form and try again. The outcome arrives in OnWriteConfigCallBack, and a 16-second
     * watchdog re-enables Submit if it never does.
     */
    protected void WriteConfig()
    {
        try {
            if (!IsRunning) {
                return;
            }
            // A lost connection disables Submit; only a new OnConnected enables it again.
            if(!_ConfigService.IsConnected) {
                Toast.makeText(this, getString(R.string.lan_151), Toast.LENGTH_SHORT).show();
                btnSubmit.setEnabled(false);
                return;
            }
            // Stops a second tap while a write is pending.
            if (_IsWriting) return;

            Device device = new Device();
            device.HardwareModel=HardwareModel;
            device.Firmware=Firmware;
            // SN comes from the read-only field, so it is the value ShowConfig read from the
            // device.
            device.SN =  txtSN.getText().toString();
            if(device.SN==null && !device.SN.isEmpty() && device.SN.length()!=8)
            {
                _AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
                        .setTitle(getString(R.string.lan_2))
                        .setMessage(getString(R.string.lan_96))
                        .setPositiveButton(getString(R.string.lan_79), null)
                        .show();
                return;
            }

            // Starting values; the spinners below replace Interval and TransmitPower, while
            // MeasuredPower is sent as -1000.
            device.MeasuredPower = -1000;
            device.Interval = -1;
            device.TransmitPower = -1000;
            device.Token = Token;
            device.Token =  txtToken.getText().toString();
            // An empty token passes; any other must be exactly six characters, all digits. '12345'
            // fails on length, '12a456' fails on the pattern and '012345' passes.
            if (device.Token != null && !device.Token.isEmpty() && (device.Token.length() != 6 || !Pattern.matches("\\d+",device.Token))) {

                _AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
                        .setTitle(getString(R.string.lan_2))
                        .setMessage("Password is error. Length of 6 characters [0-9]")
                        .setPositiveButton(getString(R.string.lan_79), null)
                        .show();
                return;
            }

            // Positions map straight to the parallel value arrays. With nothing selected the
            // position is -1, and the getters fall back to 500 ms and -20 dBm.
            device.Interval = GetInterval(txtInterval.getSelectedItemPosition());
            device.TransmitPower = GetTransmitPower(txtTransmitPower.getSelectedItemPosition());

            try {
                device.SamplingInterval = Integer.parseInt(txtSamplingInterval.getText().toString());//second
            } catch (Exception e) {
                _AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
                        .setTitle(getString(R.string.lan_2))
                        .setMessage(getString(R.string.lan_106))
                        .setPositiveButton(getString(R.string.lan_79), null)
                        .show();
                return;
            }
            try {
                device.SaveInterval = Integer.parseInt(txtSaveInterval.getText().toString());
                device.SaveInterval2 = Integer.parseInt(txtSaveInterval2.getText().toString());

                // Both save intervals must lie in [10,3600]. For 3901 with firmware up to 10,
                // whose save rows ShowConfig hides, a pair out of range is sent as 0 and 0
                // instead. So 5 and 30 becomes 0 and 0 on such a device but raises an alert on
                // 3A01.
                if (device.SaveInterval < 10 || device.SaveInterval > 3600 || device.SaveInterval2 < 10 || device.SaveInterval2 > 3600) {
                    if (Firmware!=null && !Firmware.equals("") && HardwareModel.equals("3901") && Integer.parseInt(Firmware) <= 10) {
                        device.SaveInterval = 0;
                        device.SaveInterval2 = 0;
                    }
                    else
                    {
                        _AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
                                .setTitle(getString(R.string.lan_2))
                                .setMessage(getString(R.string.lan_107)+" [10,3600]")
                                .setPositiveButton(getString(R.string.lan_79), null)
                                .show();
                        return;
                    }
                }
            } catch (Exception e) {
                _AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
                        .setTitle(getString(R.string.lan_2))
                        .setMessage(getString(R.string.lan_107))
                        .setPositiveButton(getString(R.string.lan_79), null)
                        .show();
                return;
            }

            if (swIsSaveOverwrite.isChecked()) {
                device.IsSaveOverwrite = true;
            } else {
                device.IsSaveOverwrite = false;
            }

            try {
                // SavaCount is read-only on the form but is still parsed, so an empty field fails
                // here.
                device.SavaCount = Integer.parseInt(txtSavaCount.getText().toString());
            } catch (Exception e) {
                _AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
                        .setTitle(getString(R.string.lan_2))
                        .setMessage(getString(R.string.lan_108))
                        .setPositiveButton(getString(R.string.lan_79), null)
                        .show();
                return;
            }
            try
            {
                // LT and HT are typed in the display unit. Each model's limits, given in the
                // stored unit, are converted to the display unit before the comparison, and both
                // values must fall inside the same [low, high].
                double LT = Double.parseDouble(txtLT.getText().toString());
                double HT = Double.parseDouble(txtHT.getText().toString());
                double low, high;
                if (HardwareModel.equals("3A04")) {
                    low = new TemperatureUnitUtil(-40.0).GetTemperature(AppConfig.TemperatureUnit);
                    high = new TemperatureUnitUtil(80.0).GetTemperature(AppConfig.TemperatureUnit);
                    if (LT < low || LT > high || HT < low || HT > high) {
                        _AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
                                .setTitle(getString(R.string.lan_2))
                                .setMessage(getString(R.string.lan_109) + " [" + low + "," + high + "]")
                                .setPositiveButton(getString(R.string.lan_79), null)
                                .show();
                        return;
                    }
                } else if (HardwareModel.equals("3901")|| HardwareModel.equals("3C01")) {
                    // old 3901 firmware (<=10) has no range check
                    if (!HardwareModel.equals("3901") || Integer.parseInt(Firmware) > 10) {
                        low = new TemperatureUnitUtil(-25.0).GetTemperature(AppConfig.TemperatureUnit);
                        high = new TemperatureUnitUtil(100.0).GetTemperature(AppConfig.TemperatureUnit);
                        if (LT < low || LT > high || HT < low || HT > high) {
                            _AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
                                    .setTitle(getString(R.string.lan_2))
                                    .setMessage(getString(R.string.lan_109) + " [" + low + "," + high + "]")
                                    .setPositiveButton(getString(R.string.lan_79), null)
                                    .show();
                            return;
                        }
                    }
                } else {
                    low = new TemperatureUnitUtil(-25.0).GetTemperature(AppConfig.TemperatureUnit);
                    high = new TemperatureUnitUtil(60.0).GetTemperature(AppConfig.TemperatureUnit);
                    if (LT < low || LT > high || HT < low || HT > high) {
                        _AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
                                .setTitle(getString(R.string.lan_2))
                                .setMessage(getString(R.string.lan_109) + " [" + low + "," + high + "]")
                                .setPositiveButton(getString(R.string.lan_79), null)
                                .show();
                        return;
                    }
                }
                // Converted back to the stored unit before the order check. Equal LT and HT pass;
                // only LT above HT is refused.
                device.LT=new TemperatureUnitUtil().GetTemperature(AppConfig.TemperatureUnit,LT);
                device.HT=new TemperatureUnitUtil().GetTemperature(AppConfig.TemperatureUnit,HT);
                if(device.LT>device.HT)
                {
                    _AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
                            .setTitle(getString(R.string.lan_2))
                            .setMessage(getString(R.string.lan_109))
                            .setPositiveButton(getString(R.string.lan_79), null)
                            .show();
                    return;
                }

            }
            catch (Exception e) {
                _AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
                        .setTitle(getString(R.string.lan_2))
                        .setMessage(getString(R.string.lan_109))
                        .setPositiveButton(getString(R.string.lan_79), null)
                        .show();
                return;
            }

            // TripStatus is taken from the switch for every model, even where ShowConfig gives the
            // switch another label.
            if (swTrip.isChecked()) {
                device.TripStatus=1;
            } else {
                device.TripStatus=0;
            }

            // With LDO on but a voltage that cannot be parsed, LDOPower falls back to 0 without an
            // alert, and LDOVoltage keeps whatever the new Device holds.
            if (swLDOPower.isChecked()) {
                device.LDOPower=1;
                try {
                    device.LDOVoltage = Double.parseDouble(txtLDOVoltage.getText().toString());
                } catch (Exception e) {
                    device.LDOPower=0;
                }
            } else {
                device.LDOPower=0;
            }

            // Same model and firmware gate as in ShowConfig. On older firmware, Name, Notes and
            // Description keep whatever the new Device holds.
            if (Firmware!=null && !Firmware.equals("")) {
                if((HardwareModel.equals("3901") && Integer.parseInt(Firmware)>=17)||
                        (HardwareModel.equals("3C01") && Integer.parseInt(Firmware)>=26)||
                        (HardwareModel.equals("3A01") && Integer.parseInt(Firmware)>=5)||
                        (HardwareModel.equals("3A04") && Integer.parseInt(Firmware)>=13)
                        ) {
                    device.Name =  txtDeviceName.getText().toString();
                    device.Notes =  txtNotes.getText().toString();
                    device.Description =  txtDescription.getText().toString();

                    // The limit counts UTF-8 bytes, not characters: 'Freezer' is 7 bytes and
                    // passes, 'Freezer1' is 8 and fails, and three CJK characters already take 9.
                    // An empty name passes.
                    if((device.Name!=null &&!device.Name.equals("") && device.Name.getBytes("UTF-8").length>7))
                    {
                        _AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
                                .setTitle(getString(R.string.lan_2))
                                .setMessage("Deivce name is not empty and length of no more than 7 bytes")
                                .setPositiveButton(getString(R.string.lan_79), null)
                                .show();
                        return;
                    }
                    // Notes and Description each have their own 20-byte UTF-8 limit.
                    if(device.Notes.getBytes("UTF-8").length>20||device.Description.getBytes("UTF-8").length>20)
                    {
                        _AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
                                .setTitle(getString(R.string.lan_2))
                                .setMessage("Notes or Description length of no more than 20 bytes")
                                .setPositiveButton(getString(R.string.lan_79), null)
                                .show();
                        return;
                    }
                }

            }

            // From here the write is committed: the flag blocks re-entry and tells
            // OnWriteConfigCallBack that a result is expected.
            _IsWriting = true;
            btnSubmit.setEnabled(false);

            if (HardwareModel.equals("3901")) {
                _ConfigService.WriteConfig_BT04(device);
            }
            else if(HardwareModel.equals("3C01"))
            {
                _ConfigService.WriteConfig_BT04B(device);
            }
            else if(HardwareModel.equals("3A04"))
            {
                _ConfigService.WriteConfig_BT05B(device);
            }
            else
            {
                _ConfigService.WriteConfig_BT05(device);
            }
            if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
                _ProgressDialog.dismiss();
            }

            // Not cancellable and has no listener; only OnWriteConfigCallBack or the watchdog
            // dismisses it.
            _ProgressDialog = ProgressDialog.show(this, "", getString(R.string.lan_110), true, false, null);
            // Watchdog: about 16 seconds. On timeout it dismisses the dialog and re-enables Submit
            // on the UI thread, then clears _IsWriting so that a late OnWriteConfigCallBack is
            // ignored.
            new Thread(new Runnable() {
                public void run() {
                    int i = 0;
                    try {
                        while (IsRunning && _IsWriting && i <= 15) {
                            i++;
                            Thread.sleep(1000);
                        }
                        if (_IsWriting) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    _ProgressDialog.dismiss();
                                    btnSubmit.setEnabled(true);
                                }
                            });
                            _IsWriting=false;
                        }
                    } catch (Exception e) {
                        Log.e("ConfigActivity", e.toString());
                    }
                }
            }).start();

        }
        catch (Exception e)
        {
            // Any exception not caught by the checks above ends here. Submit is re-enabled and
            // _IsWriting cleared, so another attempt can start.
            Log.e("ConfigActivity", "WriteConfig:" + e.toString());
            _AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
                    .setTitle(getString(R.string.lan_2))
                    .setMessage(getString(R.string.lan_111))
                    .setPositiveButton(getString(R.string.lan_79), null)
                    .show();
            btnSubmit.setEnabled(true);
            _IsWriting = false;
        }

    }
    /**
     * Refills the form with default values and clears notes and description. The interval spinner,
     * name and SN keep their current values. Exceptions are swallowed.
     */
    protected void DefaultSetting()
    {try
    {
        txtToken.setText("000000");
        txtSamplingInterval.setText("5");
        // GetTransmitPowerIndex(-4) picks the '-4dBm' entry, index 2.
        txtTransmitPower.setSelection(GetTransmitPowerIndex(-4));
        // 60 and 30 both lie inside the [10,3600] range that WriteConfig requires.
        txtSaveInterval.setText("60");
        txtSaveInterval2.setText("30");
        // Base range first; the model checks below overwrite it for 3A04, 3901 and 3C01.
        txtLT.setText("" + new TemperatureUnitUtil(-25.0).GetTemperature(AppConfig.TemperatureUnit));
        txtHT.setText("" + new TemperatureUnitUtil(60.0).GetTemperature(AppConfig.TemperatureUnit));

        // These temperature defaults follow the per-model limits checked in WriteConfig.
        if(HardwareModel.equals("3A04"))
        {
            txtLT.setText("" + new TemperatureUnitUtil(-40.0).GetTemperature(AppConfig.TemperatureUnit));
            txtHT.setText("" + new TemperatureUnitUtil(80.0).GetTemperature(AppConfig.TemperatureUnit));
        }
        if (HardwareModel.equals("3901")|| HardwareModel.equals("3C01")) {
            txtLT.setText("" + new TemperatureUnitUtil(-25.0).GetTemperature(AppConfig.TemperatureUnit));
            txtHT.setText("" + new TemperatureUnitUtil(100.0).GetTemperature(AppConfig.TemperatureUnit));
        }
        txtNotes.setText("");
        txtDescription.setText("");
    }
    catch (Exception ex){}
    }
    /**
     * Sends the light command while connected and does nothing for other models. With no
     * connection it disables Submit, as WriteConfig does. Exceptions are dropped.
     */
    protected void OpenLight()
    {
        try
        {//only 3A04
           if (_ConfigService == null || !_ConfigService.IsConnected) {
               Toast.makeText(this, getString(R.string.lan_151), Toast.LENGTH_SHORT).show();
               btnSubmit.setEnabled(false);
               return;
           }

           if (HardwareModel.equals("3A04")) {
                 _ConfigService.OpenLight();
           }
        }
        catch (Exception ex){}
    }
    /**
     * Inflates menu_config into the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_config, menu);
        return true;
    }

    /**
     * The settings item is consumed without any action; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Stops every stage by clearing IsRunning and closes the progress dialog. If no device has
     * been found yet, it shows a final alert that closes the screen. Otherwise a thread waits 3
     * seconds, sets IsRunning again and offers to reconnect to _Device or leave. The wait is
     * longer than one watchdog tick, so loops still running see IsRunning false and end first.
     */
    protected void isRetry(final String msg)
    {
        try
        {
            IsRunning = false;
            if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
                _ProgressDialog.dismiss();
            }
            if(_Device==null) {
                _AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
                        .setTitle(R.string.lan_2)
                        .setMessage(msg)
                        .setPositiveButton(R.string.lan_79, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ConfigActivity.this.finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
            else {

                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(3000);
                            IsRunning=true;

                            ConfigActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // left in the meantime: no dialog on a closed screen
                                    if (isFinishing()) return;
                                    String tip = getResources().getString(R.string.lan_273);
                                    _AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
                                            .setTitle(R.string.lan_1)
                                            .setMessage(msg + tip)
                                            .setPositiveButton(R.string.lan_198, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ConfigActivity.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Cleared so that Connect's re-entry guard does not
                                                            // block the retry.
                                                            _IsConnecting=false;
                                                            Connect(_Device);
                                                        }

                                                    });
                                                }
                                            })
                                            .setNegativeButton(R.string.lan_199, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ConfigActivity.this.finish();
                                                }
                                            })
                                            .setCancelable(false)
                                            .show();

                                }

                            });
                        } catch (Exception ex) {}
                    }
                }).start();
            }

        }
        catch (Exception ex){}
    }
    /**
     * After IsRunning is cleared, this stops the scan and disposes the connection. Errors are
     * logged, so super.onDestroy still runs.
     */
    @Override
    protected void onDestroy() {
        try
        {
            IsRunning=false;
            if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
                _ProgressDialog.dismiss();
            }
            if(_BroadcastService!=null)
            {
                _BroadcastService.StopScan();
            }
            if(_ConfigService!=null)
            {
                _ConfigService.Dispose();
            }
        }
        catch (Exception e)
        {
            Log.e("ConfigActivity", e.toString());
        }
        super.onDestroy();
    }
    /**
     * Scan callbacks from BroadcastService; only OnEntered does anything.
     */
    public ILocalBluetoothCallBack _LocalBluetoothCallBack = new ILocalBluetoothCallBack() {
        @Override
        public void OnUpdate(BLE device) {

        }

        @Override
        public void OnExited(BLE device) {

        }

        @Override
        public void OnScanComplete() {

        }

        @Override
        public void OnEntered(BLE ble) {
            // After a successful save, no advert starts a new connection.
            if(_IsSaved) return;
            final Device device = new Device();
            // Adverts that do not parse as this Device type are ignored.
            if (!device.fromScanData(ble)) {
                return;
            }

            if (device.SN == null || !device.SN.equals(SN)) {
                return;
            }

            // Stored before connecting so that isRetry can reconnect to it.
            _Device=device;
            ConfigActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                      try {
                          // Firmware is parsed as an integer. A non-numeric value is logged, and
                          // the device is then connected without the empty-token step.
                          if(device.HardwareModel.equals("3A01") && Integer.parseInt(device.Firmware)<10)
                          {_IsNeedEmptyPassword=true;}
                      }
                      catch (Exception e)
                      {
                        Log.e("ConfigActivity", e.toString());
                      }
                    Connect(device);

                }

            });

        }

    };

    /**
     * Connection callbacks from ConfigService that drive the chain of connect, token check, read
     * and write.
     */
    public IConfigCallBack _IConfigCallBack = new IConfigCallBack() {
        @Override
        public void OnReadCallBack(UUID uuid, byte[] result) {

        }

        // Acts only with the token flow on, and only for writes to the Token characteristic,
        // compared as lower-case UUID strings. Success starts ReadConfig. Failure either retries
        // once with Token, when the empty-token attempt was active, or closes the screen. Writes
        // during a config write and after a save are ignored.
        @Override
        public void OnWriteCallBack(UUID uuid, final boolean status) {
            if(AppConfig.IsShowToken) {
                if (uuid.toString().toLowerCase().equals(new CharacteristicHandle().GetCharacteristicUUID(CharacteristicType.Token).toString().toLowerCase())) {
                    ConfigActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                if (_IsSaved) return;
                                if (_IsWriting) return;
                                if(status)
                                {
                                    ReadConfig();
                                }
                                else
                                {
                                    // Only one fallback: the flag is cleared before
                                    // CheckToken(Token), so a second failure closes the screen.
                                    if(_IsNeedEmptyPassword)
                                    {_IsNeedEmptyPassword=false;
                                        _ConfigService.CheckToken(Token);
                                    }
                                    else {
                                        Toast.makeText(ConfigActivity.this, getString(R.string.lan_168), Toast.LENGTH_SHORT).show();
                                        ConfigActivity.this.finish();
                                    }
                                }
                            }
                            catch (Exception ex){Log.e("ConfigActivity",ex.toString());}
                        }

                    });

                }
            }
        }

        @Override
        public void OnReceiveCallBack(UUID uuid, byte[] result) {

        }

        // Enables Submit as soon as the link is up, before the token check or the read has
        // finished.
        @Override
        public void OnConnected() {
            ConfigActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnSubmit.setEnabled(true);
                }

            });

        }

        // Ignored after a save. Before the first successful read, a disconnect goes to isRetry,
        // which can reconnect; after that read the screen offers only to close.
        @Override
        public void OnDisConnected() {
            ConfigActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_IsSaved) return;
                    if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
                        _ProgressDialog.dismiss();
                    }
                    btnSubmit.setEnabled(false);

                    if(_IsReaded)
                    {

                        _AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
                                .setTitle(R.string.lan_2)
                                .setMessage(R.string.lan_151)
                                .setPositiveButton(R.string.lan_79, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ConfigActivity.this.finish();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }
                    else {
                        isRetry(getString(R.string.lan_151));
                    }
                }

            });

        }

        // Fires once services are discovered and picks the next step: token 000000 in the
        // empty-token case, else Token when the token flow is on, else a direct read. Token
        // results come back in OnWriteCallBack.
        @Override
        public void OnServicesed(List<BLEGattService> gattServices) {
            ConfigActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (_IsSaved) return;
                        if(_IsNeedEmptyPassword && AppConfig.IsShowToken)
                        {
                            _ConfigService.CheckToken("000000");
                        }
                        else {
                            if (AppConfig.IsShowToken) {
                                _ConfigService.CheckToken(Token);
                            } else {
                                ReadConfig();
                            }
                        }
                    }
                    catch (Exception ex){Log.e("ConfigActivity",ex.toString());
                    }
                }
            });
        }

        // _IsReaded is set before the view work is posted, so a disconnect handled after it ends
        // the screen instead of retrying.
        @Override
        public void OnReadConfigCallBack(boolean isSuccess, final HashMap<String, byte[]> data) {
            if (_IsSaved) return;
            if (isSuccess) {
                _IsReaded=true;
                ConfigActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // GetCofing turns the raw characteristic map into a Device. This runs on
                        // the UI thread because ShowConfig updates views.
                        Device device = _ConfigService.GetCofing(data);
                        ShowConfig(device);
                    }

                });

            }
            else
            {
                ConfigActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
                                .setTitle(getString(R.string.lan_2))
                                .setMessage(getString(R.string.lan_104))
                                .setPositiveButton(getString(R.string.lan_79), new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int i) {
                                        ConfigActivity.this.finish();
                                    }
                                })
                                .setCancelable(false)
                                .show();

                    }

                });

            }
        }

        // Acts only while _IsWriting is set, so a result that comes after the watchdog timeout is
        // dropped. On success it marks the screen saved, disposes the service and closes on OK. On
        // failure it shows an alert and re-enables Submit only if the link is still up.
        @Override
        public void OnWriteConfigCallBack(final boolean isSuccess) {

            ConfigActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        if (_IsSaved) return;
                        if (_IsWriting) {
                            if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
                                _ProgressDialog.dismiss();
                            }

                            _IsWriting = false;

                            if (isSuccess) {
                                btnSubmit.setEnabled(false);
                                btnSubmit.setText(R.string.lan_152);
                                _IsSaved = true;
                                // _IsSaved is already set, so the disconnect callback that may
                                // follow this Dispose returns early.
                                _ConfigService.Dispose();

                                _AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
                                        .setTitle(getString(R.string.lan_2))
                                        .setMessage(getString(R.string.lan_112))
                                        .setPositiveButton(getString(R.string.lan_79), new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int i) {
                                                ConfigActivity.this.finish();
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();
                            } else {
                                _AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
                                        .setTitle(getString(R.string.lan_2))
                                        .setMessage(getString(R.string.lan_113))
                                        .setPositiveButton(getString(R.string.lan_79), null)
                                        .show();
                                // IsConnected is checked so that Submit is not re-enabled on a
                                // dropped link.
                                if (_ConfigService.IsConnected) {
                                    btnSubmit.setEnabled(true);
                                    btnSubmit.setText(R.string.lan_38);
                                }
                            }
                        }
                    }catch (Exception ex){ Log.e("ConfigActivity", ex.toString());}

                }

            });
        }
    };

    /**
     * Parallel arrays: entry i of Interval_Str labels Interval_Int[i] in milliseconds, so index 3
     * is '1s' and 1000. The two orders must match, and GetIntervalIndex relies on the values
     * rising.
     */
    public String[] Interval_Str={"0.1s","0.3s","0.5s","1s","2s","3s","5s","10s","20s","30s"};
    public String[] Interval_Int={"100","300","500","1000","2000","3000","5000","10000","20000","30000"};
    private ArrayAdapter<String> adapter_Interval;
    /**
     * Transmit power labels and dBm values in falling order, which GetTransmitPowerIndex relies
     * on.
     */
    public String[] TransmitPower_Str={"4dBm","0dBm","-4dBm","-8dBm","-12dBm","-16dBm","-20dBm","-30dBm"};
    public String[] TransmitPower_Int={"4","0","-4","-8","-12","-16","-20","-30"};
    private ArrayAdapter<String> adapter_TransmitPower;
    /**
     * Sampling intervals in seconds, rising; '1day' is 86400.
     */
    public String[] SamplingInterval_Str={"1min","30min","1h","3h","5h","1day"};
    public String[] SamplingInterval_Int={"60","1800","3600","10800","18000","86400"};
    private ArrayAdapter<String> adapter_SamplingInterval;
    /**
     * Returns the first index whose power is at or below the value, that is, the nearest entry not
     * above it. For -6 the loop passes 4, 0 and -4 and stops at -8, index 3; for 2 it returns 1
     * ('0dBm'). A value below -30 matches nothing and falls back to 0, the '4dBm' entry.
     */
    public int GetTransmitPowerIndex(int TransmitValue)
    {
        int result=0;
        try
        {
            for(int i=0;i<TransmitPower_Int.length;i++) {
                if(TransmitValue>=Integer.parseInt(TransmitPower_Int[i]))
                {
                    result=i;
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("GetTransmitPowerIndex",ex.toString());
        }

        return result;
    }
    /**
     * An index outside the array, such as -1 from an empty spinner, throws and yields -20.
     */
    public int GetTransmitPower(int Index)
    {
        int result=0;
        try
        {
            result =  Integer.parseInt(TransmitPower_Int[Index]);
        }
        catch (Exception ex)
        {
            Log.e("GetTransmitPower",ex.toString());
            result=-20;
        }

        return result;
    }
    /**
     * Returns the first entry at or above the value, so it rounds up: 750 gives index 3 ('1s') and
     * 100 gives 0. Anything above 30000 matches nothing and returns 0, the shortest interval.
     */
    public int GetIntervalIndex(int IntervalValue)
    {
        int result=0;
        try
        {
            for(int i=0;i<Interval_Int.length;i++) {
                if(IntervalValue<=Integer.parseInt(Interval_Int[i]))
                {
                    result=i;
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("IntervalConfig", "GetIntervalIndex" + ex.toString());
        }

        return result;
    }
    /**
     * An index outside the array yields 500, the '0.5s' value.
     */
    public int GetInterval(int Index)
    {
        int result=0;
        try
        {
            result =  Integer.parseInt(Interval_Int[Index]);
        }
        catch (Exception ex)
        {
            Log.e("IntervalConfig","GetInterval"+ex.toString());
            result=500;
        }

        return result;
    }

    /**
     * Rounds up like GetIntervalIndex, but a value above 86400 falls back to the last index,
     * '1day'. For example, 100 seconds fails 60 and passes 1800, giving index 1 ('30min').
     */
    public int GetSamplingIntervalIndex(int SamplingIntervalValue)
    {
        int result=SamplingInterval_Int.length-1;
        try
        {
            for(int i=0;i<SamplingInterval_Int.length;i++) {
                if(SamplingIntervalValue<=Integer.parseInt(SamplingInterval_Int[i]))
                {
                    result=i;
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("SamplingInterval", "GetSamplingIntervalIndex" + ex.toString());
            result=SamplingInterval_Int.length-1;
        }

        return result;
    }
    /**
     * An index outside the array yields the first entry, 60 seconds.
     */
    public int GetSamplingInterval(int Index)
    {
        int result=0;
        try
        {
            result =  Integer.parseInt(SamplingInterval_Int[Index]);
        }
        catch (Exception ex)
        {
            Log.e("SamplingInterval","GetSamplingInterval"+ex.toString());
            result=Integer.parseInt(SamplingInterval_Int[0]);
        }

        return result;
    }
    /**
     * Parses a decimal integer and returns -1 for null or text that cannot be parsed, so a real
     * '-1' gives the same result as bad input.
     */
    private int GetStringToInt(String Value)
    {
       int result=-1;
        try
        {
            result = Integer.parseInt(Value);
        }
        catch (Exception ex)
        {

            result=-1;
        }
        return result;
    }

}
