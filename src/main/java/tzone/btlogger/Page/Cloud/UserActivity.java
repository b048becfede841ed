/*
 * Shows the signed-in account from AppSession's static fields and offers logout. The labels are
 * filled once in onCreate. Logout clears the session, returns RESULT_OK to the caller and closes
 * the screen.
 */
package tzone.btlogger.Page.Cloud;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import tzone.btlogger.AppSession;
import tzone.btlogger.R;

/**
 * Cloud user: shows the logged-in name and email; Logout clears the session.
 */
public class UserActivity extends Activity
{
    private TextView labUserName;
    private TextView labEmail;
    private Button btnLogout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_user);

        labUserName = (TextView)findViewById(R.id.labUserName);
        labEmail = (TextView)findViewById(R.id.labEmail);
        btnLogout = (Button)findViewById(R.id.btnLogout);

        labUserName.setText(AppSession.UserName);
        labEmail.setText(AppSession.Email);

        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The session is cleared before the result is set, so it is already logged out
                // when the caller handles RESULT_OK.
                AppSession.Logout();
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
