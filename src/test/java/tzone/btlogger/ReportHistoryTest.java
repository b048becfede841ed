/*
 * Covers the saved-report history from three sides: the list screen opened from the home menu, the
 * screen of one saved report, and ReportHelper.GetReport with a time range. Every report is
 * written through report(), which builds readings from T0 and saves them with ReportHelper.Add, so
 * the screens read what the helper stored in folder. openHistory sets the default zone to GMT+2
 * before starting the app, and tearDown resets the zone and reloads AppConfig so later tests see
 * neither change.
 */
package tzone.btlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.TZONE.Bluetooth.Utils.TemperatureUnitUtil;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import standin.Phone;
import tzone.btlogger.Core.ReportHelper;
import tzone.btlogger.Model.Report;
import tzone.btlogger.Model.ReportData;
import tzone.btlogger.Page.Local.ReportActivity;
import tzone.btlogger.Page.Local.ReportListActivity;
import tzone.btlogger.Page.Local.SNActivity;

/** The history of reports, a saved report, and the ReportHelper rules under them. */
@RunWith(RobolectricTestRunner.class)
public class ReportHistoryTest {
    private static final long T0 = 1704067200000L; // 2024-01-01 00:00:00 UTC
    private static final long MIN = 60000L;
    /**
     * Where the helper's files land: Report.dat holds one line per report, and each report also
     * has its own <ReportID>.dat file.
     */
    private final File folder = new File(Phone.SdCard, "TZ_BTLogger/Report");
    private final ReportHelper helper = new ReportHelper();

    @Before
    public void setUp() {
        Phone.prepare();
    }

    /** Puts back the phone's zone and the statics this test changed in memory only. */
    @After
    public void tearDown() {
        TimeZone.setDefault(null);
        AppConfig.InitConfig();
    }

    /** A report created at T0 + minutes, with readings one minute apart. */
    private Report report(String id, int minutes, int status, double... temps) {
        Report r = new Report();
        r.ReportID = id;
        r.Token = "TK" + id;
        r.CreateTime = new Date(T0 + minutes * MIN);
        r.Status = status;
        // The SN is 8000 plus the ID's last four characters: 20240101000000002 gives 80000002.
        r.SN = "8000" + id.substring(id.length() - 4);
        r.SamplingInterval = 60;
        r.LT = 2;
        r.HT = 8;
        // Reading i is at T0 + i minutes whatever the creation time, with humidity 50 + i.
        for (int i = 0; i < temps.length; i++) {
            ReportData d = new ReportData();
            d.RecordTime = new Date(T0 + i * MIN);
            d.Temperature = temps[i];
            d.Humidity = 50 + i;
            r.Data.add(d);
            r.MaxTemp = Math.max(r.MaxTemp, temps[i]);
        }
        r.DataCount = temps.length;
        r.BeginTime = new Date(T0);
        // For three temperatures EndTime is T0 + 2 minutes, shown as 02:02:00 in GMT+2.
        r.EndTime = new Date(T0 + (temps.length - 1) * MIN);
        // Fails the test at once if the helper could not save the report.
        assertTrue(helper.Add(r));
        return r;
    }

    private ListView openHistory(Activity[] list) {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00")); // the phone's zone: times are shown 2 h after UTC
        SNActivity sn = Phone.start();
        sn.findViewById(R.id.txtHistoryReport).performClick();
        list[0] = Phone.next(sn);
        assertTrue(list[0] instanceof ReportListActivity);
        ListView lv = list[0].findViewById(R.id.listReport);
        // The result is not checked; with no reports the count is 0 and the condition holds at
        // once.
        Phone.waitFor(() -> lv.getChildCount() == lv.getCount(), 2000);
        return lv;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String row(ListView lv, int pos, int id) {
        return ((TextView) lv.getChildAt(pos).findViewById(id)).getText().toString();
    }

    @Test
    public void historyListsNewestFirstOpensAndDeletes() throws Exception {
        Report older = report("20240101000000001", 0, 0, 5);
        // Created 90 minutes after the first, so it is the newest and must be listed first; status
        // 1 against the other's 0 covers both status texts.
        report("20240101000000002", 90, 1, 6);
        older.Name = "Cold room";
        // Update must rewrite the older report's index line with its name, which is checked at the
        // end.
        helper.Update(older);

        Activity[] list = new Activity[1];
        ListView lv = openHistory(list);
        assertEquals(2, lv.getChildCount());
        assertEquals("20240101000000002", row(lv, 0, R.id.txtName));
        // T0 + 90 min is 01:30 UTC, shown two hours later as 03:30.
        assertEquals("2024-01-01 03:30:00", row(lv, 0, R.id.txtCreateTime));
        assertEquals(list[0].getString(R.string.lan_160), row(lv, 0, R.id.txtStatus));
        // A named report shows its name where an unnamed one shows its ID.
        assertEquals("Cold room", row(lv, 1, R.id.txtName));
        assertEquals(list[0].getString(R.string.lan_308), row(lv, 1, R.id.txtStatus));

        // Opens the older report at position 1; the report screen gets its ID as the ID extra.
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        Activity opened = Phone.next(list[0]);
        assertTrue(opened instanceof ReportActivity);
        assertEquals("20240101000000001", opened.getIntent().getStringExtra("ID"));

        // Calls the long-click listener directly on row 0, the newer report, and confirms with the
        // dialog's positive button, which deletes it.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Phone.waitFor(() -> lv.getChildCount() == 1, 2000));
        assertEquals("Cold room", row(lv, 0, R.id.txtName));
        assertFalse(new File(folder, "20240101000000002.dat").exists());
        // Each index line is ID|token|creation time in ms|status|name; the older report's line has
        // T0 and the name set by Update.
        List<String> index = Files.readAllLines(new File(folder, "Report.dat").toPath());
        assertEquals(1, index.size());
        assertEquals("20240101000000001|TK20240101000000001|" + T0 + "|0|Cold room", index.get(0));
    }

    @Test
    public void emptyHistoryShowsMessage() {
        Activity[] list = new Activity[1];
        openHistory(list);
        // No report is saved in this test, so the list is empty and the message view is shown.
        assertEquals(android.view.View.VISIBLE, list[0].findViewById(R.id.labMessage).getVisibility());
    }

    @Test
    public void savedReportShowsFieldsMktAndChart() throws Exception {
        report("20240101000000003", 0, 0, 20, 25, 30);
        Activity[] list = new Activity[1];
        ListView lv = openHistory(list);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        Activity page = Phone.next(list[0]);
        assertTrue(Phone.waitFor(() -> text(page, R.id.labReportID2).length() > 0, 5000));

        assertEquals("TK20240101000000003", text(page, R.id.labToken2));
        // Created at T0, 00:00 UTC, so it is shown as 02:00 in GMT+2.
        assertEquals("2024-01-01 02:00:00", text(page, R.id.labCreateTime2));
        assertEquals("80000003", text(page, R.id.labSN2));
        assertEquals("3", text(page, R.id.labDataCount2));
        // Expected texts go through TemperatureUnitUtil, so unit and rounding match what the
        // screen shows.
        assertEquals(new TemperatureUnitUtil(30).GetStringTemperature(0), text(page, R.id.labTempMax2));
        // MKT = 10000 / -ln(mean of exp(-10000 / K)) - 273.15, with K = t + 273.15, over all three
        // readings.
        double sum = 0;
        for (double t : new double[]{20, 25, 30})
            sum += Math.exp(-10000.0 / (t + 273.15));
        double mkt = 10000.0 / -Math.log(sum / 3) - 273.15;
        assertEquals(new TemperatureUnitUtil(mkt).GetStringTemperature(0), text(page, R.id.labTempMkt2));
        assertEquals("2024-01-01 02:02:00", text(page, R.id.labEndTime2));
        // the chart keeps its data private: read the temperature line it was given
        Field data = LineChart.class.getDeclaredField("Data");
        data.setAccessible(true);
        // The first dataset is the temperature line, with one entry per reading.
        List<Entry> points = ((LineData) data.get(page.findViewById(R.id.chart))).getDataSets().get(0).getEntries();
        assertEquals(3, points.size());
    }

    @Test
    public void timeRangeKeepsBoundsAndRecomputesStats() {
        report("20240101000000004", 0, 0, 10, 30, 20, 40);
        // The bounds T0+1 min and T0+2 min keep the readings 30 and 20, so both ends are
        // inclusive.
        Report r = helper.GetReport("20240101000000004", new Date(T0 + MIN), new Date(T0 + 2 * MIN));
        assertEquals(2, r.Data.size());
        assertEquals(2, r.DataCount);
        // The stats are recomputed from the two kept readings: average temperature (30+20)/2 = 25,
        // humidity (51+52)/2 = 51.5.
        assertEquals(30, r.MaxTemp, 0.001);
        assertEquals(20, r.MinTemp, 0.001);
        assertEquals(25, r.AvgTemp, 0.001);
        assertEquals(51.5, r.AvgHumidity, 0.001);
        // BeginTime and EndTime become the bounds that were given.
        assertEquals(T0 + MIN, r.BeginTime.getTime());
        assertEquals(T0 + 2 * MIN, r.EndTime.getTime());
        // Null bounds return all four readings.
        assertEquals(4, helper.GetReport("20240101000000004", null, null).Data.size());
    }
}
