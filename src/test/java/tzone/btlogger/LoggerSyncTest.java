/*
 * Drives SNActivity to SyncActivity and ConfigActivity under Robolectric, using loggers from
 * Loggers that are given an SN, a name, a model, firmware and records. Each test types an SN into
 * txtSearch, taps a button and answers the token prompt. For newer firmware it also picks from the
 * sync-mode list. It then waits on labDataCount2 or a form field and reads the saved report back
 * through ReportHelper. home is set by each test after Phone.start and used by the Open helpers.
 * Dialogs are found as the latest AlertDialog and told apart by their view type or list.
 */
package tzone.btlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.TZONE.Bluetooth.IConfigCallBack;
import com.TZONE.Bluetooth.Utils.DateUtil;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Date;
import java.util.UUID;

import standin.Loggers;
import standin.Phone;
import tzone.btlogger.Core.ReportHelper;
import tzone.btlogger.Model.Report;
import tzone.btlogger.Page.Local.ConfigActivity;
import tzone.btlogger.Page.Local.SNActivity;
import tzone.btlogger.Page.Local.SyncActivity;

/** Syncing a logger, editing its report, and the sync rules: SN typed on the home screen, synced from the logger stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoggerSyncTest
{
    /**
     * Ten hours back, with the milliseconds dropped, so that the records lie in the past and
     * BeginTime can be compared with it for equality.
     */
    private static final Date FIRST = new Date(System.currentTimeMillis() / 1000 * 1000 - 10 * 3600 * 1000L);

    /**
     * Set by each test after Phone.start. Open types into it and clicks its buttons.
     */
    private SNActivity home;

    @Before
    public void setUp()
    {
        Phone.prepare();
    }

    /** An old-firmware logger (mode 0, token 000000 tried first) and a new one (mode 1, all records). */
    @Test
    public void syncsOldAndNewFirmwareLoggers() throws Exception
    {
        Loggers.Logger old = Loggers.add("10000001", "Fridge", "3A01", "8").AddRecords(FIRST, 600, new double[]{5.2, 3.1, 7.0}, null);
        old.Token = "123456";
        Loggers.add("10000002", "Truck", "3A01", "12").AddRecords(FIRST, 300, new double[]{4.0, 4.5, -1.5, 2.0, 6.1}, new double[]{50, 52.5, 55, 51, 49});
        home = Phone.start();

        // Firmware 8 brings up no sync-mode list, so no Choose follows. This logger's own token,
        // 123456, is the one typed.
        SyncActivity sync = Open("10000001", "123456");
        Report report = Synced(sync, 3);
        assertEquals(7.0, report.MaxTemp, 0);
        assertEquals(3.1, report.MinTemp, 0);
        // (5.2 + 3.1 + 7.0) / 3 = 15.3 / 3 = 5.1.
        assertEquals(5.1, report.AvgTemp, 0);
        // No humidity was given for this logger, and the report then holds -1000 as its
        // MaxHumidity.
        assertEquals(-1000.0, report.MaxHumidity, 0);
        assertEquals(FIRST, report.BeginTime);
        // Three records 600 s apart, so the last one is 2 × 600 = 1200 s after the first.
        assertEquals(new Date(FIRST.getTime() + 1200 * 1000L), report.EndTime);
        // The chart has one entry per record.
        assertEquals(3, ChartPoints(sync));

        // No token was set on this logger, and 000000 opens it.
        sync = Open("10000002", "000000");
        // Firmware 12 brings up the sync-mode list, and its first entry is picked.
        Choose(0);
        report = Synced(sync, 5);
        assertEquals(6.1, report.MaxTemp, 0);
        assertEquals(-1.5, report.MinTemp, 0);
        // (4.0 + 4.5 − 1.5 + 2.0 + 6.1) / 5 = 15.1 / 5 = 3.02, which is checked as 3.0, so the
        // report keeps its average to one decimal place.
        assertEquals(3.0, report.AvgTemp, 0);
        assertEquals(55.0, report.MaxHumidity, 0);
        assertEquals(49.0, report.MinHumidity, 0);
        // (50 + 52.5 + 55 + 51 + 49) / 5 = 257.5 / 5 = 51.5.
        assertEquals(51.5, report.AvgHumidity, 0);
        assertEquals(FIRST, report.BeginTime);
        // Five records 300 s apart also end 4 × 300 = 1200 s after the first.
        assertEquals(new Date(FIRST.getTime() + 1200 * 1000L), report.EndTime);
        assertEquals("5", ((TextView) sync.findViewById(R.id.labDataCount2)).getText().toString());
        assertEquals(5, ChartPoints(sync));
    }

    /** The edited name, notes and description reach the saved report and Report.dat. */
    @Test
    public void editedReportIsSaved() throws Exception
    {
        Loggers.Logger logger = Loggers.add("10000003", "Box", "3A01", "12").AddRecords(FIRST, 60, new double[]{1, 2}, null);
        logger.Notes = "from logger";
        home = Phone.start();
        SyncActivity sync = Open("10000003", "000000");
        Choose(0);
        Report report = Synced(sync, 2);
        // Before any edit, the report takes its notes from the logger.
        assertEquals("from logger", report.Notes);

        ((EditText) sync.findViewById(R.id.txtReportName)).setText("Shipment 7");
        ((EditText) sync.findViewById(R.id.txtReportNotes)).setText("Checked");
        ((EditText) sync.findViewById(R.id.txtReportDescription)).setText("Frozen fish");
        // btnUpdate saves the three edited fields, which are then read back from storage, not from
        // the screen.
        sync.findViewById(R.id.btnUpdate).performClick();

        report = new ReportHelper().GetReport(report.ReportID);
        assertEquals("Shipment 7", report.Name);
        assertEquals("Checked", report.Notes);
        assertEquals("Frozen fish", report.Description);
        // Report.dat is read as UTF-8 text. The line for the renamed report must end with its new
        // name after the last |.
        String index = new String(Files.readAllBytes(new File(Phone.SdCard, "TZ_BTLogger/Report/Report.dat").toPath()), "UTF-8");
        assertTrue(index, index.trim().endsWith("|Shipment 7"));
    }

    /** A wrong token ends the screen with lan_168 and nothing is read. */
    @Test
    public void wrongTokenEndsTheScreen()
    {
        Loggers.add("10000004", "Box", "3A01", "12").Token = "654321";
        home = Phone.start();
        SyncActivity sync = Open("10000004", "111111");
        Choose(0);
        assertTrue(Phone.waitFor(sync::isFinishing, 10000));
        assertEquals(sync.getString(R.string.lan_168), ShadowToast.getTextOfLatestToast());
        // GetReportList gives null when no report was ever saved.
        assertEquals(null, new ReportHelper().GetReportList());
    }

    /** With the token prompt off an old 3A01 is read at once (no 000000 check left unanswered). */
    @Test
    public void syncsAnOldLoggerWithThePromptOff()
    {
        Loggers.add("10000007", "Box", "3A01", "9").AddRecords(FIRST, 60, new double[]{8, 9}, null);
        home = Phone.start();
        // This is set after Phone.start because the start loads IsShowToken from the saved
        // settings.
        AppConfig.IsShowToken = false;
        // A null token means no prompt is answered. A count of 2 shows the old 3A01 was read
        // straight away.
        Synced(Open(R.id.btnSubmit, "10000007", null), 2);
    }

    /** On a phone the SDK answers writes on a Bluetooth thread: the sync-mode answer still goes on to read the logger. */
    @Test
    public void syncModeAnswerOnABluetoothThreadGoesOnToRead()
    {
        Loggers.add("10000008", "Box", "3A01", "12").AddRecords(FIRST, 60, new double[]{1, 2}, null);
        home = Phone.start();
        SyncActivity sync = Open("10000008", "000000");
        // The screen's own callback is kept, and a dynamic proxy is put in its place. Every call
        // passes through to it except OnWriteCallBack, which is run on a new thread so the answer
        // arrives off the main thread.
        IConfigCallBack app = sync._IConfigCallBack;
        Throwable[] crash = new Throwable[1];
        sync._IConfigCallBack = (IConfigCallBack) Proxy.newProxyInstance(IConfigCallBack.class.getClassLoader(), new Class<?>[]{IConfigCallBack.class}, (proxy, method, args) -> {
            if (!method.getName().equals("OnWriteCallBack"))
                return method.invoke(app, args);
            Thread binder = new Thread(() -> app.OnWriteCallBack((UUID) args[0], (Boolean) args[1]));
            // Any exception on that thread is stored in crash rather than lost, and crash is
            // checked last.
            binder.setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
            binder.start();
            // join keeps the proxied call blocking, so the callbacks stay in the same order as
            // they would without the proxy.
            binder.join();
            return null;
        });
        Choose(0);
        Synced(sync, 2);
        assertNull("an exception on the Bluetooth thread ends the app", crash[0]);
    }

    /** The link drops mid-download: Retry connects again and syncs every record. */
    @Test
    public void retryAfterALostLinkSyncsEverything()
    {
        // The link is set to drop partway through the eight records. Syncing all 8 afterwards
        // shows that the retry reads everything again.
        Loggers.add("10000010", "Van", "3A01", "12").AddRecords(FIRST, 60, new double[]{1, 2, 3, 4, 5, 6, 7, 8}, null).DropAfter = 2;
        home = Phone.start();
        SyncActivity sync = Open("10000010", "000000");
        Choose(0);
        // Waits for a showing dialog whose positive button reads lan_198, then taps that button.
        assertTrue(Phone.waitFor(() -> Latest() != null && Latest().isShowing() && sync.getString(R.string.lan_198).contentEquals(Latest().getButton(DialogInterface.BUTTON_POSITIVE).getText()), 10000));
        Latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Synced(sync, 8);
    }

    /** Back while the retry waits: no retry dialog comes up over the closed screen (on a phone, a crash). */
    @Test
    public void leavingWhileTheRetryWaitsShowsNoDialog()
    {
        Loggers.add("10000011", "Van", "3A01", "12").AddRecords(FIRST, 60, new double[]{1, 2, 3, 4}, null).DropAfter = 1;
        home = Phone.start();
        SyncActivity sync = Open("10000011", "000000");
        Choose(0);
        // Once IsRunning is false, the broken download has stopped and the retry is pending.
        assertTrue(Phone.waitFor(() -> !sync.IsRunning, 10000));
        AlertDialog before = Latest();
        sync.findViewById(R.id.btnBack).performClick();
        // The idle gives a retry time to raise its dialog. The latest dialog must still be the one
        // from before Back was pressed.
        Phone.idle(4000);
        assertSame(before, Latest());
    }

    /** A custom time range (UTC, as typed) syncs only the records inside it, also with the token prompt off. */
    @Test
    public void customRangeSyncsOnlyRecordsInside() throws Exception
    {
        Loggers.add("10000005", "Box", "3A04", "13").AddRecords(FIRST, 600, new double[]{1, 2, 3, 4, 5, 6}, null);
        home = Phone.start();
        AppConfig.IsShowToken = false;
        SyncActivity sync = Open(R.id.btnSubmit, "10000005", null);
        // The sixth entry of the sync-mode list brings up the range dialog that is awaited next.
        Choose(5);
        AlertDialog range = WithView(LinearLayout.class);
        // The range view is a LinearLayout of rows, and child 1 of each row is the EditText. The
        // from value is FIRST + 600 s and the to value is FIRST + 1800 s, both typed through
        // DateUtil.ToString.
        LinearLayout rows = (LinearLayout) shadowOf(range).getView();
        ((EditText) ((LinearLayout) rows.getChildAt(0)).getChildAt(1)).setText(DateUtil.ToString(new Date(FIRST.getTime() + 600 * 1000L)));
        ((EditText) ((LinearLayout) rows.getChildAt(1)).getChildAt(1)).setText(DateUtil.ToString(new Date(FIRST.getTime() + 1800 * 1000L)));
        range.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The records lie at 0, 600, …, 3000 s and carry the values 1 to 6. Those at 600, 1200 and
        // 1800 s carry 2, 3 and 4, which gives 3 records with a minimum of 2 and a maximum of 4,
        // so both ends of the range are included.
        Report report = Synced(sync, 3);
        assertEquals(2.0, report.MinTemp, 0);
        assertEquals(4.0, report.MaxTemp, 0);
        assertEquals(new Date(FIRST.getTime() + 600 * 1000L), report.BeginTime);
    }

    /** The settings are read into the form; a bad save interval is refused, a good one kept. */
    @Test
    public void configuresALogger()
    {
        Loggers.Logger logger = Loggers.add("10000006", "Cellar", "3A01", "12");
        logger.Notes = "Room 4";
        logger.IsSaveOverwrite = true;
        home = Phone.start();
        // Open with btnConfig returns the ConfigActivity that the click started.
        ConfigActivity config = Open(R.id.btnConfig, "10000006", "000000");
        EditText save = config.findViewById(R.id.txtSaveInterval);
        // A value of 60 in txtSaveInterval marks the form as filled from the logger.
        assertTrue(Phone.waitFor(() -> save.getText().toString().equals("60"), 15000));
        assertEquals("10000006", ((EditText) config.findViewById(R.id.txtSN)).getText().toString());
        assertEquals("Cellar", ((EditText) config.findViewById(R.id.txtDeviceName)).getText().toString());
        assertEquals("Room 4", ((EditText) config.findViewById(R.id.txtNotes)).getText().toString());
        // LT was never set on this logger. The form shows -20.0, and after saving the logger holds
        // -20.0 as well.
        assertEquals("-20.0", ((EditText) config.findViewById(R.id.txtLT)).getText().toString());

        save.setText("5");
        config.findViewById(R.id.btnSubmit).performClick();
        // 5 lies outside [10,3600], so lan_107 and the range are shown and nothing is written,
        // leaving SaveInterval at 60.
        assertEquals(config.getString(R.string.lan_107) + " [10,3600]", shadowOf(Latest()).getMessage().toString());
        assertEquals(60, logger.SaveInterval);

        save.setText("120");
        config.findViewById(R.id.btnSubmit).performClick();
        // lan_112 in the latest dialog marks the write to the logger as finished.
        assertTrue(Phone.waitFor(() -> config.getString(R.string.lan_112).equals("" + shadowOf(Latest()).getMessage()), 10000));
        assertEquals(120, logger.SaveInterval);
        assertEquals(-20.0, logger.LT, 0);
        assertEquals("Room 4", logger.Notes);
        assertTrue("a setting the form does not change stays", logger.IsSaveOverwrite);
    }

    /** Configuring with the token prompt off: an old 3A01 is read at once, as in a sync. */
    @Test
    public void configuresAnOldLoggerWithThePromptOff()
    {
        Loggers.add("10000009", "Shelf", "3A01", "9");
        home = Phone.start();
        AppConfig.IsShowToken = false;
        ConfigActivity config = Open(R.id.btnConfig, "10000009", null);
        EditText name = config.findViewById(R.id.txtDeviceName);
        assertTrue(Phone.waitFor(() -> name.getText().toString().equals("Shelf"), 15000));
    }

    /** With the unit in Fahrenheit, Default then Submit writes the model's defaults in Celsius. */
    @Test
    public void defaultsAreWrittenInCelsiusWhateverTheUnit()
    {
        Loggers.Logger logger = Loggers.add("10000007", "Freezer", "3A04", "13");
        logger.LT = -10;
        home = Phone.start();
        // This is set after Phone.start so that the loaded settings do not replace it.
        AppConfig.TemperatureUnit = 1;
        ConfigActivity config = Open(R.id.btnConfig, "10000007", "000000");
        EditText lt = config.findViewById(R.id.txtLT);
        // -10 °C shown in °F is -10 × 9 / 5 + 32 = 14.0.
        assertTrue(Phone.waitFor(() -> lt.getText().toString().equals("14.0"), 15000));

        config.findViewById(R.id.btnDefault).performClick();
        // Confirms the prompt that btnDefault raises before it fills in the defaults.
        Latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditText ht = config.findViewById(R.id.txtHT);
        assertTrue(Phone.waitFor(() -> ht.getText().toString().equals("176.0"), 2000)); // 80 °C shown in °F
        config.findViewById(R.id.btnSubmit).performClick();
        assertTrue(Phone.waitFor(() -> config.getString(R.string.lan_112).equals("" + shadowOf(Latest()).getMessage()), 10000));
        // The logger receives -40 and 80 in Celsius, even though the form showed Fahrenheit.
        assertEquals(-40.0, logger.LT, 0);
        assertEquals(80.0, logger.HT, 0);
    }

    private SyncActivity Open(String sn, String token)
    {
        // btnSubmit is the button that opens SyncActivity.
        return Open(R.id.btnSubmit, sn, token);
    }

    /** Types the SN, taps the button and answers the token prompt (none when token is null). */
    private <T extends Activity> T Open(int button, String sn, String token)
    {
        ((TextView) home.findViewById(R.id.txtSearch)).setText(sn);
        // T is taken from the caller: btnSubmit leads to SyncActivity and btnConfig leads to
        // ConfigActivity.
        home.findViewById(button).performClick();
        T sync = Phone.next(home);
        if (token != null)
        {
            // The token prompt is the dialog whose view is an EditText.
            AlertDialog prompt = WithView(EditText.class);
            ((EditText) shadowOf(prompt).getView()).setText(token);
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        return sync;
    }

    /** Waits for the sync-mode list (newer firmware) and picks an entry. */
    private void Choose(int which)
    {
        // The list dialog is the one whose getListView is not null, which sets it apart from the
        // token prompt.
        assertTrue(Phone.waitFor(() -> Latest() != null && Latest().getListView() != null, 10000));
        AlertDialog list = Latest();
        // clickOnItem selects the entry, and the positive button then confirms it.
        shadowOf(list).clickOnItem(which);
        list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Waits for the shown count, then returns the saved report. */
    private Report Synced(SyncActivity sync, int count)
    {
        TextView label = sync.findViewById(R.id.labDataCount2);
        // The limit of 15000 allows time for reading the records before the count must show.
        assertTrue(Phone.waitFor(() -> label.getText().toString().equals("" + count), 15000));
        // The first entry of the list is the new report, since none existed before. It is then
        // loaded by its ID with GetReport, and both DataCount and Data must equal count.
        Report report = new ReportHelper().GetReportList().get(0);
        report = new ReportHelper().GetReport(report.ReportID);
        assertNotNull(report);
        assertEquals(count, report.DataCount);
        assertEquals(count, report.Data.size());
        return report;
    }

    private static int ChartPoints(SyncActivity sync) throws Exception
    {
        // Reflection reads the chart's Data field, and the entries of the first data set are
        // counted.
        Field data = LineChart.class.getDeclaredField("Data");
        data.setAccessible(true);
        return ((LineData) data.get(sync.findViewById(R.id.chart))).getDataSets().get(0).getEntries().size();
    }

    /** Waits for the latest dialog to be one with a view of that type (the token prompt, the range). */
    private static AlertDialog WithView(Class<?> type)
    {
        // isInstance tells the token prompt (an EditText) from the range dialog (a LinearLayout).
        assertTrue(Phone.waitFor(() -> Latest() != null && type.isInstance(shadowOf(Latest()).getView()), 10000));
        return Latest();
    }

    private static AlertDialog Latest()
    {
        // Returns null when no dialog has been shown yet.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }
}
