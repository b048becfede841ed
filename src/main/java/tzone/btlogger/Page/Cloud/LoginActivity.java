/*
 * Runs the cloud login form. Login checks both fields, then posts them as a JSON object and
 * handles the reply asynchronously on the handler's callbacks. A progress dialog opened in onStart
 * is closed by whichever outcome callback runs. On result 1, the session ID, display name and
 * email go into AppSession's static fields and SetUserSessionID is called. The activity then
 * returns RESULT_OK to its caller. Any other result, unreadable JSON or a network failure shows an
 * alert instead.
 */
package tzone.btlogger.Page.Cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import tzone.btlogger.AppSession;
import tzone.btlogger.R;

/**
 * Cloud login: logs in with email and password and keeps the session (AppSession).
 */
public class LoginActivity extends Activity
{
    private EditText txtEmail;
    private EditText txtPassword;
    private Button btnLogin;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        txtEmail = (EditText)findViewById(R.id.txtEmail);
        txtPassword = (EditText)findViewById(R.id.txtPassword);
        btnLogin = (Button)findViewById(R.id.btnLogin);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Login();
            }
        });
    }

    public void Login()
    {
        // Only the email is trimmed, and emptiness is tested after trimming. An email of only
        // spaces is rejected, while the password is kept exactly as typed.
        final String email = txtEmail.getText().toString().trim();
        String password = txtPassword.getText().toString();
        if (email.isEmpty() || password.isEmpty())
        {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.lan_362, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        String url = "https://cloud.logger.example/ajax/iapp.ashx?M=Login";

        AsyncHttpClient client = new AsyncHttpClient();
        client.setConnectTimeout(10000); //设置链接超时
        try
        {
            JSONObject json = new JSONObject();
            json.put("Email", email);
            json.put("Password", password);
            // The request body, its declared content type and the response handler all use gb2312,
            // so text is encoded and decoded with the same charset.
            StringEntity reqentity = new StringEntity(json.toString(), "gb2312");
            client.post(this, url, reqentity, "application/json;charset=gb2312", new JsonHttpResponseHandler("gb2312")
            {
                @Override
                public void onStart()
                {
                    // The dialog is indeterminate and not cancelable, so it blocks the form until
                    // a success or failure callback dismisses it.
                    dialog = ProgressDialog.show(LoginActivity.this, null, getString(R.string.lan_363), true, false);
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    try
                    {
                        // A reply missing the result, session or name key throws JSONException,
                        // which the catch below turns into the generic error alert.
                        if (response.getInt("result") == 1)
                        {
                            AppSession.UserSessionID = response.getString("session");
                            AppSession.UserName = response.getString("name");
                            // The stored email is the trimmed value captured before the request,
                            // not re-read from the field.
                            AppSession.Email = email;
                            AppSession.SetUserSessionID();
                            Toast toast = Toast.makeText(getApplicationContext(), R.string.lan_257, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            setResult(RESULT_OK);
                            finish();
                        }
                        else
                        {
                            alertDialogShow(response.getString("err"));
                        }
                    }
                    catch (JSONException e)
                    {
                        alertDialogShow(getString(R.string.lan_258));
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
                {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    alertDialogShow(getString(R.string.lan_130));
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                {
                    // A non-JSON reply goes to the JSON failure overload with a null body, so both
                    // failure paths close the dialog and show the same alert.
                    onFailure(statusCode, headers, throwable, (JSONObject) null); // not JSON: a server error page
                }
            });
        }
        catch (Exception ex)
        {
        }
    }

    public void alertDialogShow(String message)
    {
        new AlertDialog.Builder(this).setTitle(R.string.lan_2).setMessage(message).
                setPositiveButton(R.string.lan_79, null).show();
    }
}
