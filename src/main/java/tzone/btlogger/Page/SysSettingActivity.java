package tzone.btlogger.Page;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;

import tzone.btlogger.AppConfig;
import tzone.btlogger.R;

/**
 * App settings: token prompt, temperature unit, connect timeout, auto sync and its interval.
 * Shows AppConfig's current values; Submit checks the numbers, sets AppConfig and calls
 * SubmitChange. A bad number shows a message and changes nothing.
 */
public class SysSettingActivity extends Activity {
    private ImageView btnBack;
    private Switch swIsShowToken;
    private Spinner spTemperatureUnit;
    private EditText txtConnectTimeout;
    private Switch swAutoSync;
    private EditText txtAutoSyncInterval;
    private Button btnSubmit;

    private Dialog _AlertDialog;

    /**
     * Names of TemperatureUnitUtil's units; the position is the unit number 0-4.
     */
    private int[] TemperatureUnit_Str = {R.string.lan_348, R.string.lan_349, R.string.lan_350, R.string.lan_351, R.string.lan_352};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sys_setting);

        btnBack = (ImageView) findViewById(R.id.btnBack);
        swIsShowToken = (Switch) findViewById(R.id.swIsShowToken);
        spTemperatureUnit = (Spinner) findViewById(R.id.spTemperatureUnit);
        txtConnectTimeout = (EditText) findViewById(R.id.txtConnectTimeout);
        swAutoSync = (Switch) findViewById(R.id.swAutoSync);
        txtAutoSyncInterval = (EditText) findViewById(R.id.txtAutoSyncInterval);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SysSettingActivity.this.finish();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Save();
            }
        });

        String[] units = new String[TemperatureUnit_Str.length];
        for (int i = 0; i < units.length; i++) {
            units[i] = getString(TemperatureUnit_Str[i]);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, units);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spTemperatureUnit.setAdapter(adapter);

        ShowConfig();
    }

    /**
     * Fills the form from AppConfig. ConnectTimeout is kept in ms and shown in seconds.
     */
    protected void ShowConfig() {
        swIsShowToken.setChecked(AppConfig.IsShowToken);
        spTemperatureUnit.setSelection(AppConfig.TemperatureUnit);
        txtConnectTimeout.setText("" + AppConfig.ConnectTimeout / 1000);
        swAutoSync.setChecked(AppConfig.AutoSync);
        txtAutoSyncInterval.setText("" + AppConfig.AutoSyncInterval);
    }

    /**
     * Both numbers are checked before anything is set. The timeout must be over 30 s, the only
     * values AppConfig.InitConfig reads back, unless it is left as it is (the SDK's default is
     * shorter); the interval is a Timer period in SNActivity, so it must be at least 1 minute.
     */
    protected void Save() {
        int timeout;
        try {
            timeout = Integer.parseInt(txtConnectTimeout.getText().toString().trim());
        } catch (Exception e) {
            timeout = -1;
        }
        if (timeout <= 30 && timeout * 1000 != AppConfig.ConnectTimeout) {
            ShowMessage(getString(R.string.lan_346), false);
            return;
        }
        int interval;
        try {
            interval = Integer.parseInt(txtAutoSyncInterval.getText().toString().trim());
        } catch (Exception e) {
            interval = -1;
        }
        if (interval < 1) {
            ShowMessage(getString(R.string.lan_347), false);
            return;
        }

        AppConfig.IsShowToken = swIsShowToken.isChecked();
        AppConfig.TemperatureUnit = spTemperatureUnit.getSelectedItemPosition();
        AppConfig.ConnectTimeout = timeout * 1000;
        AppConfig.AutoSync = swAutoSync.isChecked();
        AppConfig.AutoSyncInterval = interval;
        AppConfig.SubmitChange();

        ShowMessage(getString(R.string.lan_112), true);
    }

    /**
     * A message with OK; after a save, OK ends the screen.
     */
    private void ShowMessage(String message, final boolean close) {
        _AlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.lan_2)
                .setMessage(message)
                .setPositiveButton(R.string.lan_79, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (close) {
                            SysSettingActivity.this.finish();
                        }
                    }
                })
                .show();
    }
}
