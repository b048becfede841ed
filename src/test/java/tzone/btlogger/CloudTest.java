/*
 * Exercises the cloud paths of the app under Robolectric against CloudServer, which is started
 * before each test and stopped after it. Tests inspect the server through its requests, sessions,
 * pings and reports lists. Logins go through LoginActivity, and the result reaches SNActivity
 * through Phone.returnResult. A saved login is made by writing the session file directly, and the
 * start then checks it with an IsLoggedIn request. Answers from the server are awaited with
 * Phone.waitFor, and alerts are read from the latest AlertDialog.
 */
package tzone.btlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import standin.CloudServer;
import standin.Loggers;
import standin.Phone;
import tzone.btlogger.Core.ReportHelper;
import tzone.btlogger.Model.Report;
import tzone.btlogger.Page.Cloud.LoginActivity;
import tzone.btlogger.Page.Cloud.UserActivity;
import tzone.btlogger.Page.Local.SNActivity;
import tzone.btlogger.Page.Local.SyncActivity;

/** Cloud login and logout, auto sync's Ping, report upload, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest
{
    /**
     * The email and name that CloudServer's demo account is expected to give back. SaveSession
     * also writes them into the session file.
     */
    private static final String EMAIL = "demo@cloud.example";
    private static final String NAME = "Demo User";

    @Before
    public void setUp() throws Exception
    {
        Phone.prepare();
        CloudServer.start();
    }

    @After
    public void tearDown()
    {
        CloudServer.stop();
    }

    /** An empty field and a wrong password are refused, the right one logs in; the user page logs out. */
    @Test
    public void logsInShowsTheUserAndLogsOut()
    {
        SNActivity home = Phone.start();
        TextView name = home.findViewById(R.id.txtUserName);
        // Before any login, txtUserName shows the lan_255 text. The same text is expected again
        // after logout.
        assertEquals(home.getString(R.string.lan_255), name.getText().toString());

        home.findViewById(R.id.LayoutUserName).performClick();
        LoginActivity login = Phone.next(home);
        ((EditText) login.findViewById(R.id.txtEmail)).setText(EMAIL);
        login.findViewById(R.id.btnLogin).performClick();
        // With the password empty, the check on the phone answers with a toast, and no request
        // reaches the server, as the request list below confirms.
        assertEquals(login.getString(R.string.lan_362), ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.txtPassword)).setText("wrong");
        login.findViewById(R.id.btnLogin).performClick();
        // A wrong password comes back as CloudServer.ERR_LOGIN in an alert, leaving no session on
        // either side.
        assertTrue(Phone.waitFor(() -> CloudServer.ERR_LOGIN.equals(LatestAlert()), 10000));
        assertNull(AppSession.UserSessionID);
        assertTrue(CloudServer.sessions.isEmpty());
        // Only the wrong-password attempt was sent. Requests are logged as name and session, so it
        // shows as Login null because no session existed yet.
        assertEquals(Arrays.asList("Login null"), CloudServer.requests);

        LogIn(home, login);
        // The session the app now holds must map to EMAIL on the server.
        assertEquals(EMAIL, CloudServer.sessions.get(AppSession.UserSessionID));
        // ReadFile returns the session file's lines in this order: session id, name, email.
        // SaveSession writes the same order.
        assertEquals(Arrays.asList(AppSession.UserSessionID, NAME, EMAIL), AppSession.ReadFile(SessionFile().getPath()));
        assertEquals(NAME, name.getText().toString());

        home.findViewById(R.id.LayoutUserName).performClick();
        UserActivity user = Phone.next(home);
        assertEquals(NAME, ((TextView) user.findViewById(R.id.labUserName)).getText().toString());
        assertEquals(EMAIL, ((TextView) user.findViewById(R.id.labEmail)).getText().toString());
        // Logout finishes UserActivity, clears UserSessionID and deletes the session file, as the
        // three checks below show.
        user.findViewById(R.id.btnLogout).performClick();
        assertTrue(user.isFinishing());
        assertNull(AppSession.UserSessionID);
        assertFalse(SessionFile().exists());
        // The result is handed back to home by hand, and home then shows the logged-out text
        // again.
        Phone.returnResult(home, user);
        assertEquals(home.getString(R.string.lan_255), name.getText().toString());
    }

    /** A saved session is checked with the server at start and its name shown. */
    @Test
    public void checksASavedSessionAtStart()
    {
        // A real server session is made first, so the IsLoggedIn check at start succeeds.
        String session = CloudServer.newSession(EMAIL);
        SaveSession(session);
        SNActivity home = Phone.start();
        TextView name = home.findViewById(R.id.txtUserName);
        assertTrue(Phone.waitFor(() -> NAME.equals(name.getText().toString()), 10000));
        assertEquals(home.getString(R.string.lan_257), ShadowToast.getTextOfLatestToast());
        // The check at start is the only request made, and it carries the saved session.
        assertEquals(Arrays.asList("IsLoggedIn " + session), CloudServer.requests);
    }

    /** A saved session the server no longer knows is logged out with the server's err. */
    @Test
    public void logsOutASessionTheServerNoLongerKnows()
    {
        // "expired" is not a session CloudServer created, so the IsLoggedIn check fails with
        // ERR_SESSION.
        SaveSession("expired");
        SNActivity home = Phone.start();
        assertTrue(Phone.waitFor(() -> CloudServer.ERR_SESSION.equals(LatestAlert()), 10000));
        assertNull(AppSession.UserSessionID);
        assertFalse(SessionFile().exists());
        assertEquals(home.getString(R.string.lan_255), ((TextView) home.findViewById(R.id.txtUserName)).getText().toString());
    }

    /** A server answering with an error page ends the session check with lan_130, the home screen free. */
    @Test
    public void errorPageEndsTheSessionCheck()
    {
        SaveSession(CloudServer.newSession(EMAIL));
        // With down set, CloudServer answers with an error page. The alert must then show lan_130.
        CloudServer.down = true;
        SNActivity home = Phone.start();
        assertTrue(Phone.waitFor(() -> home.getString(R.string.lan_130).equals(LatestAlert()), 10000));
    }

    /** With a login, btnCloud turns auto sync on and the server receives a Ping of the loggers nearby. */
    @Test
    public void autoSyncPingsTheLoggersNearby()
    {
        Loggers.add("80000001", "Cold room", "3A01", "12");
        Loggers.add("80000002", "Truck", "3A04", "9");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.5);
        here.setLongitude(114.25);
        // The shadow LocationManager reports this fix, so the Ping's LatLng becomes "22.5,114.25".
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        SNActivity home = Phone.start();
        home.findViewById(R.id.LayoutUserName).performClick();
        LogIn(home, Phone.next(home));

        home.findViewById(R.id.btnCloud).performClick();
        assertTrue(home.IsAutoSync);
        assertTrue(Phone.waitFor(() -> !CloudServer.pings.isEmpty(), 10000));
        // Index 0 holds the login request, so the Ping is the second request.
        assertEquals("Ping " + AppSession.UserSessionID, CloudServer.requests.get(1));
        assertEquals("22.5,114.25", CloudServer.pings.get(0).getString("LatLng"));
        // The loggers are keyed by SN so that the checks do not depend on the order of the List.
        Map<String, JSONObject> listed = new HashMap<>();
        JSONArray list = CloudServer.pings.get(0).getJSONArray("List");
        for (int i = 0; i < list.size(); i++)
            listed.put(list.getJSONObject(i).getString("SN"), list.getJSONObject(i));
        assertEquals(2, listed.size());
        assertEquals("Cold room", listed.get("80000001").getString("Name"));
        assertEquals("Truck", listed.get("80000002").getString("Name"));
        assertEquals("3A04", listed.get("80000002").getString("HardwareModel"));
        assertEquals("9", listed.get("80000002").getString("Firmware"));
    }

    /** Without a login, btnCloud asks for one and nothing is sent. */
    @Test
    public void autoSyncNeedsALogin()
    {
        Loggers.add("80000001", "Cold room", "3A01", "12");
        SNActivity home = Phone.start();
        home.findViewById(R.id.btnCloud).performClick();
        assertEquals(home.getString(R.string.lan_246), ShadowToast.getTextOfLatestToast());
        assertFalse(home.IsAutoSync);
        // Idling 1500 gives any stray request time to reach the server before the list is checked
        // as empty.
        Phone.idle(1500);
        assertTrue(CloudServer.requests.isEmpty());
    }

    /** A synced report goes up with btnUp; the server holds it, times shifted by the phone's zone. */
    @Test
    public void uploadsASyncedReport()
    {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is global to the JVM, so it is swapped here and restored in finally,
        // where the other tests in the run would otherwise see it.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try
        {
            // now / 1000 * 1000 drops the milliseconds, so 12345 becomes 12000, and then one hour
            // is subtracted. The three records, 600 s apart, end 1200 s after this, still in the
            // past.
            Date first = new Date(System.currentTimeMillis() / 1000 * 1000 - 3600 * 1000L);
            Loggers.add("80000003", "Fridge", "3A01", "8").AddRecords(first, 600, new double[]{5.2, 3.1, 7.0}, null);
            // AppConfig.dat is rewritten with only these two lines. In AppStartTest a second line
            // of 0 came with IsShowToken false, and this test opens SyncActivity without answering
            // a token prompt.
            AppConfig.SaveFile(AppConfig.FilePath + "AppConfig.dat", "8.0\n0\n");
            String session = CloudServer.newSession(EMAIL);
            SaveSession(session);
            SNActivity home = Phone.start();
            ((TextView) home.findViewById(R.id.txtSearch)).setText("80000003");
            home.findViewById(R.id.btnSubmit).performClick();
            SyncActivity sync = Phone.next(home);
            View up = sync.findViewById(R.id.btnUp);
            // btnUp becoming visible is taken as the sync having finished. The limit of 15000
            // allows time to read the records.
            assertTrue(Phone.waitFor(() -> up.getVisibility() == View.VISIBLE, 15000));
            // The report as stored on the phone is read before upload, so the uploaded copy can be
            // compared with it.
            Report saved = new ReportHelper().GetReport(new ReportHelper().GetReportList().get(0).ReportID);

            up.performClick();
            assertTrue(Phone.waitFor(() -> up.getVisibility() == View.GONE, 10000));
            assertEquals(sync.getString(R.string.lan_248), LatestAlert());
            // The upload is sent as a single FullSync request, after the IsLoggedIn check made at
            // start.
            assertEquals(Arrays.asList("IsLoggedIn " + session, "FullSync " + session), CloudServer.requests);
            JSONObject report = CloudServer.reports.get(0);
            // Asia/Shanghai is 8 hours ahead of UTC and has no daylight saving, so each time on
            // the server should be the stored time plus 8 × 3600 × 1000 = 28800000 ms.
            long shift = 8 * 3600 * 1000L;
            assertEquals(saved.ReportID, report.getString("ReportID"));
            assertEquals(saved.BeginTime.getTime() + shift, report.getLongValue("BeginTime"));
            assertEquals(saved.EndTime.getTime() + shift, report.getLongValue("EndTime"));
            JSONArray data = report.getJSONArray("Data");
            assertEquals(3, data.size());
            for (int i = 0; i < 3; i++)
            {
                assertEquals(saved.Data.get(i).RecordTime.getTime() + shift, data.getJSONObject(i).getLongValue("RecordTime"));
                assertEquals(saved.Data.get(i).Temperature, data.getJSONObject(i).getDoubleValue("Temperature"), 0);
            }
            sync.findViewById(R.id.btnUpdate).performClick();
            // btnUpdate saves the report again. Reading it back shows that the shift applied for
            // the upload did not change the stored BeginTime.
            assertEquals("the report itself keeps its UTC times", saved.BeginTime, new ReportHelper().GetReport(saved.ReportID).BeginTime);
        }
        finally
        {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Fills in the demo account, taps login, waits for LoginActivity to end, and delivers its
     * result to home.
     */
    private static void LogIn(SNActivity home, LoginActivity login)
    {
        ((EditText) login.findViewById(R.id.txtEmail)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.txtPassword)).setText("demo123");
        login.findViewById(R.id.btnLogin).performClick();
        // A successful login finishes LoginActivity, so waiting on isFinishing covers the round
        // trip to the server.
        assertTrue(Phone.waitFor(login::isFinishing, 10000));
        // Without this step, home would not receive the login result and txtUserName would not
        // change.
        Phone.returnResult(home, login);
    }

    private static File SessionFile()
    {
        return new File(AppSession.TempFolderPath + "UserSession.dat");
    }

    private static void SaveSession(String session)
    {
        // Writes the three lines that ReadFile returns (session, name, email), so the next start
        // finds a saved login.
        AppSession.SaveFile(SessionFile().getPath(), session + "\n" + NAME + "\n" + EMAIL);
    }

    private static String LatestAlert()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null while no dialog has been shown. The message is turned into a String so that
        // equals can compare it with the server's error strings.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
