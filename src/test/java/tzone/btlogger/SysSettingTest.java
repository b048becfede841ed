/*
 * Tests the settings screen reached from SNActivity, and AppConfig's reading and writing of
 * AppConfig.dat. Screen tests change fields, submit through the confirmation dialog, then check
 * both the AppConfig statics and the file's lines. The other tests call InitConfig on a missing, a
 * short and a bad file, and call SubmitChange directly to pin the one-setting-per-line format. All
 * tests share the statics and the file, so the SDK's ConnectTimeout is saved before each test and
 * restored after it.
 */
package tzone.btlogger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.TZONE.Bluetooth.Utils.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import standin.Phone;
import tzone.btlogger.Core.ReportHelper;
import tzone.btlogger.Model.Printer;
import tzone.btlogger.Model.Report;
import tzone.btlogger.Model.ReportData;
import tzone.btlogger.Page.Local.ReportActivity;
import tzone.btlogger.Page.Local.SNActivity;
import tzone.btlogger.Page.SysSettingActivity;

/** Settings, and AppConfig's own rules for AppConfig.dat. */
@RunWith(RobolectricTestRunner.class)
public class SysSettingTest {
    /**
     * This file holds seven lines: time zone, token switch, printer as Name|Mac|IsPair, mail,
     * temperature unit, connect timeout in seconds, and AutoSync|interval.
     */
    private final File file = new File(AppConfig.FilePath + "AppConfig.dat");
    private int timeout;

    @Before
    public void setUp() {
        Phone.prepare();
        // Kept because tests set ConnectTimeout to 45000 and 60000 ms; tearDown puts it back.
        timeout = AppConfig.ConnectTimeout;
    }

    @After
    public void tearDown() {
        AppConfig.ConnectTimeout = timeout;
    }

    private List<String> lines() throws Exception {
        return Files.readAllLines(file.toPath());
    }

    private SysSettingActivity openSettings() {
        SNActivity sn = Phone.start();
        sn.findViewById(R.id.btnSetting).performClick();
        return Phone.next(sn);
    }

    /**
     * Presses submit, keeps the message of the dialog that appears, presses its positive button
     * and runs the main looper. The message is lan_112 when the settings were taken, and lan_347
     * or lan_346 when the interval or the connect timeout was refused.
     */
    private String submit(Activity s) {
        s.findViewById(R.id.btnSubmit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(0);
        return message;
    }

    @Test
    public void savedSettingsAreReadBackAndUsed() throws Exception {
        SysSettingActivity s = openSettings();
        Switch token = s.findViewById(R.id.swIsShowToken);
        Spinner unit = s.findViewById(R.id.spTemperatureUnit);
        EditText connect = s.findViewById(R.id.txtConnectTimeout);
        // These are the screen's defaults: token shown, first unit, the SDK timeout in seconds and
        // an interval of 10.
        assertTrue(token.isChecked());
        assertEquals(0, unit.getSelectedItemPosition());
        assertEquals("" + timeout / 1000, connect.getText().toString()); // shown in seconds
        assertEquals("10", ((EditText) s.findViewById(R.id.txtAutoSyncInterval)).getText().toString());

        token.setChecked(false);
        unit.setSelection(1); // Fahrenheit
        ((Switch) s.findViewById(R.id.swAutoSync)).setChecked(true);
        ((EditText) s.findViewById(R.id.txtAutoSyncInterval)).setText("5");
        assertEquals(s.getString(R.string.lan_112), submit(s)); // the SDK's short default timeout kept as it is
        assertTrue(s.isFinishing());
        // The time-zone line is skipped; the rest read token 0, no printer, no mail, unit 1, the
        // unchanged timeout in seconds, and AutoSync 1 with interval 5.
        assertEquals(Arrays.asList("0", "", "", "1", "" + timeout / 1000, "1|5"), lines().subList(1, 7));

        // the app's next start reads them back
        AppConfig.IsShowToken = true;
        AppConfig.TemperatureUnit = 0;
        AppConfig.AutoSync = false;
        // One stored report with a single 25 °C reading, so its maximum can be checked in the unit
        // just read back.
        Report r = new Report();
        r.Generate();
        r.SN = "80001234";
        r.LT = 0;
        r.HT = 30;
        ReportData d = new ReportData();
        d.RecordTime = r.BeginTime = r.EndTime = new Date();
        d.Temperature = 25;
        d.Humidity = 50;
        r.Data.add(d);
        r.MaxTemp = r.MinTemp = r.AvgTemp = 25;
        r.DataCount = 1;
        assertTrue(new ReportHelper().Add(r));

        SNActivity sn = Phone.start();
        assertFalse(AppConfig.IsShowToken);
        assertEquals(1, AppConfig.TemperatureUnit);
        assertTrue(AppConfig.AutoSync);
        assertEquals(5, AppConfig.AutoSyncInterval);
        sn.findViewById(R.id.txtHistoryReport).performClick();
        Activity list = Phone.next(sn);
        ListView lv = list.findViewById(R.id.listReport);
        // The wait result is not asserted; clicking child 0 below needs the row to exist.
        Phone.waitFor(() -> lv.getChildCount() == 1, 2000);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        ReportActivity report = Phone.next(list);
        TextView max = report.findViewById(R.id.labTempMax2);
        assertTrue(Phone.waitFor(() -> max.getText().length() > 0, 5000));
        // 25 °C with unit 1 is 25 × 9 / 5 + 32 = 77, shown with one decimal.
        assertEquals("77.0°F", max.getText().toString());
    }

    @Test
    public void badNumbersAreRefusedAndNothingChanges() throws Exception {
        SysSettingActivity s = openSettings();
        // The file's bytes are kept to prove that a refused submit writes nothing.
        byte[] before = Files.readAllBytes(file.toPath());
        ((Spinner) s.findViewById(R.id.spTemperatureUnit)).setSelection(2);
        EditText interval = s.findViewById(R.id.txtAutoSyncInterval);
        EditText connect = s.findViewById(R.id.txtConnectTimeout);
        // Empty, non-numeric and zero intervals are each refused with lan_347, even though unit 2
        // is selected.
        for (String bad : new String[]{"", "abc", "0"}) {
            interval.setText(bad);
            assertEquals(s.getString(R.string.lan_347), submit(s));
        }
        interval.setText("5");
        connect.setText("20"); // InitConfig would not read it back
        // With a valid interval in place, the connect timeout is checked next and 20 is refused
        // with lan_346.
        assertEquals(s.getString(R.string.lan_346), submit(s));
        assertFalse(s.isFinishing());
        // The screen stays open and nothing changed in memory: unit still 0, interval 10, timeout
        // as before.
        assertEquals(0, AppConfig.TemperatureUnit);
        assertEquals(10, AppConfig.AutoSyncInterval);
        assertEquals(timeout, AppConfig.ConnectTimeout);
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));

        connect.setText("45");
        assertEquals(s.getString(R.string.lan_112), submit(s));
        // 45 seconds is stored as 45000 ms and written back as 45 on the timeout line.
        assertEquals(45000, AppConfig.ConnectTimeout);
        assertEquals("45", lines().get(5));
    }

    @Test
    public void initConfigOnMissingShortAndBadFiles() throws Exception {
        // On a missing file, InitConfig resets the statics, here unit 3 back to 0, and writes a
        // default file.
        file.delete();
        AppConfig.TemperatureUnit = 3;
        AppConfig.InitConfig();
        assertEquals(0, AppConfig.TemperatureUnit);
        // The zone text is built the way the file holds it: the time-zone value divided by 60.0.
        String zone = "" + DateUtil.GetTimeZone() / 60.0;
        assertEquals(Arrays.asList(zone, "1", "", "", "0", "" + timeout / 1000, "0|10"), lines());

        // From a two-line file, token 0 is read, the printer stays null and the file is rewritten
        // with all seven lines.
        AppConfig.SaveFile(file.getPath(), "8.0\n0\n");
        AppConfig.InitConfig();
        assertFalse(AppConfig.IsShowToken);
        assertNull(AppConfig.DefaultPrinter);
        assertEquals(7, lines().size());

        // Unit 7 and timeout 20 are not taken, leaving unit 0 and the SDK timeout; the interval x
        // falls back to 10 while AutoSync 1, read before it, is kept.
        AppConfig.SaveFile(file.getPath(), "8.0\n1\n\n\n7\n20\n1|x\n");
        AppConfig.InitConfig();
        assertEquals(0, AppConfig.TemperatureUnit);
        assertEquals(timeout, AppConfig.ConnectTimeout);
        assertTrue(AppConfig.AutoSync); // read before the bad interval
        assertEquals(10, AppConfig.AutoSyncInterval);
    }

    @Test
    public void submitChangeWritesOneSettingPerLine() throws Exception {
        // Every setting gets a non-default value so each line's format shows: IsPair true as 1,
        // 60000 ms as 60, and AutoSync with its interval as 1|15.
        AppConfig.IsShowToken = false;
        AppConfig.DefaultPrinter = new Printer();
        AppConfig.DefaultPrinter.Name = "RP58";
        AppConfig.DefaultPrinter.MacAddress = "00:11:22:33:44:55";
        AppConfig.DefaultPrinter.IsPair = true;
        AppConfig.ReviceMail = "qa@example.com";
        AppConfig.TemperatureUnit = 4;
        AppConfig.ConnectTimeout = 60000;
        AppConfig.AutoSync = true;
        AppConfig.AutoSyncInterval = 15;
        AppConfig.SubmitChange();
        assertEquals(Arrays.asList("" + DateUtil.GetTimeZone() / 60.0, "0", "RP58|00:11:22:33:44:55|1",
                "qa@example.com", "4", "60", "1|15"), lines());
    }
}
