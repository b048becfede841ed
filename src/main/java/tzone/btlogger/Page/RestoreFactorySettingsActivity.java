package tzone.btlogger.Page;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import tzone.btlogger.Page.Local.ConfigActivity;
import tzone.btlogger.R;

/**
 * Restores a logger's factory settings (恢复出厂设置). For the SN typed in it opens ConfigActivity,
 * which finds the logger, connects and checks the token as always, then fills in the values of
 * its DefaultSetting() and writes them at once; its lan_112 or lan_113 tells the result.
 */
public class RestoreFactorySettingsActivity extends Activity {
    private ImageView btnBack;
    private EditText txtSN;
    private Button btnSubmit;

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
                String sn = txtSN.getText().toString().trim();
                if (sn.isEmpty()) {
                    Toast.makeText(RestoreFactorySettingsActivity.this, getString(R.string.lan_111), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(RestoreFactorySettingsActivity.this, ConfigActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("SN", sn);
                bundle.putBoolean("Restore", true);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }
}
