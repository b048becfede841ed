/*
 * Drives SNActivity's scan list and info screen under Robolectric, using loggers registered
 * through Loggers. Changing a field on a returned logger shows up in its later adverts. Each test
 * starts the app with Phone.start, presses a button, takes the screen it opened with Phone.next,
 * and polls the views with Phone.waitFor, because rows and labels only fill in as adverts arrive.
 */
package tzone.btlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.TZONE.Bluetooth.Utils.TemperatureUnitUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.Loggers;
import standin.Phone;
import tzone.btlogger.Page.Local.ConfigActivity;
import tzone.btlogger.Page.Local.DeviceNoConnectActivity;
import tzone.btlogger.Page.Local.SNActivity;
import tzone.btlogger.Page.Local.SyncActivity;

/** Picking a logger from the scan list, and a logger's advert values without connecting. */
@RunWith(RobolectricTestRunner.class)
public class ScanDeviceTest {
    @Before
    public void setUp() {
        Phone.prepare();
    }

    /** Puts back the statics this test changed in memory only. */
    @After
    public void tearDown() {
        // InitConfig rereads the saved settings, so a unit set only in memory, as in
        // infoShowsTheAdvertValues, does not carry into the next test.
        AppConfig.InitConfig();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Finds the laid-out row whose txtSN reads sn, or returns -1 when none does; rows without
     * views are not seen, so callers wait for the rows first.
     */
    private static int rowOf(ListView lv, String sn) {
        for (int i = 0; i < lv.getChildCount(); i++)
            if (((TextView) lv.getChildAt(i).findViewById(R.id.txtSN)).getText().toString().equals(sn))
                return i;
        return -1;
    }

    @Test
    public void eachTypeOpensItsScreenWithTheTappedLogger() {
        Loggers.add("80001111", "Fridge", "3A01", "12");
        Loggers.Logger van = Loggers.add("80002222", "Van", "3901", "25");
        // buttons[i], the Type extra i + 1 and pages[i] go together: submit opens as Type 1 and
        // leads to SyncActivity, config as 2, info as 3.
        int[] buttons = {R.id.btnSubmit, R.id.btnConfig, R.id.btnInfo};
        Class<?>[] pages = {SyncActivity.class, ConfigActivity.class, DeviceNoConnectActivity.class};

        SNActivity sn = Phone.start();
        for (int i = 0; i < 3; i++) {
            sn.findViewById(buttons[i]).performClick();
            Activity scan = Phone.next(sn);
            assertEquals("" + (i + 1), scan.getIntent().getStringExtra("Type"));
            ListView lv = scan.findViewById(R.id.listDevice);
            // Both loggers must be rows before a row is looked up or tapped.
            assertTrue(Phone.waitFor(() -> lv.getChildCount() == 2 && rowOf(lv, "80002222") >= 0, 5000));

            if (i == 0) {
                // rows follow the adverts
                van.Temperature = 30.5;
                // The expected text is built by the same TemperatureUnitUtil with the current
                // unit, so the check holds whatever AppConfig.TemperatureUnit is.
                String shown = new TemperatureUnitUtil(30.5).GetStringTemperature(AppConfig.TemperatureUnit);
                assertTrue(Phone.waitFor(() -> ((TextView) lv.getChildAt(rowOf(lv, "80002222"))
                        .findViewById(R.id.txtTemperature)).getText().toString().equals(shown), 5000));
                // Still two rows: a later advert from a known address updates its row instead of
                // adding one.
                assertEquals(2, lv.getCount());
            }

            int pos = rowOf(lv, "80002222");
            // The position doubles as the item id; the Van row is tapped wherever it sits in the
            // list.
            lv.performItemClick(lv.getChildAt(pos), pos, pos);
            Intent next = shadowOf(scan).getNextStartedActivity();
            assertEquals(pages[i].getName(), next.getComponent().getClassName());
            // The SN extra carries the tapped logger's serial to the next page.
            assertEquals("80002222", next.getStringExtra("SN"));
        }
    }

    @Test
    public void infoShowsTheAdvertValues() {
        Loggers.Logger logger = Loggers.add("80003333", "Cold room", "3C01", "26");
        logger.Temperature = -5.5;
        logger.Humidity = 61.2;
        logger.Battery = 77;
        logger.RSSI = -71;

        SNActivity sn = Phone.start();
        // Set after Phone.start, because starting the app rereads the saved settings and would put
        // the unit back; 1 makes the labels Fahrenheit.
        AppConfig.TemperatureUnit = 1;
        ((TextView) sn.findViewById(R.id.txtSearch)).setText("80003333");
        sn.findViewById(R.id.btnInfo).performClick();
        Activity info = Phone.next(sn);
        // The MAC label ending in the logger's address shows the first advert was applied, and the
        // loading dialog must be gone by then.
        assertTrue(Phone.waitFor(() -> text(info, R.id.labMacAddress2).endsWith(logger.MacAddress), 5000));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        assertEquals(info.getString(R.string.lan_300) + ": 80003333", text(info, R.id.labSN2));
        assertEquals(info.getString(R.string.lan_301) + ": Cold room", text(info, R.id.labName2));
        // Model 3C01 is shown as BT04B, and the firmware label shows the advert's firmware text.
        assertEquals(info.getString(R.string.lan_302) + ": BT04B", text(info, R.id.labProductType2));
        assertEquals(info.getString(R.string.lan_303) + ": 26", text(info, R.id.labFirmware2));
        // -5.5 °C in Fahrenheit is -5.5 × 9 / 5 + 32 = 22.1.
        assertEquals(info.getString(R.string.lan_126) + ": 22.1°F", text(info, R.id.labTemperature2));
        assertEquals(info.getString(R.string.lan_127) + ": 61.2 %", text(info, R.id.labHumidity2));
        assertEquals(info.getString(R.string.lan_304) + ": 77 %", text(info, R.id.labBattery2));
        assertEquals(info.getString(R.string.lan_305) + ": -71 dBm", text(info, R.id.labRSSI2));

        // refreshed with each advert
        logger.Humidity = 40;
        // Once a later advert carries humidity 40, it is shown with one decimal as 40.0 %.
        assertTrue(Phone.waitFor(() -> text(info, R.id.labHumidity2).endsWith(": 40.0 %"), 5000));
    }

    @Test
    public void unseenLoggerGivesAMessage() {
        SNActivity sn = Phone.start();
        ((TextView) sn.findViewById(R.id.txtSearch)).setText("80009999");
        sn.findViewById(R.id.btnInfo).performClick();
        Activity info = Phone.next(sn);
        // No advert for 80009999 ever comes; moving the main looper's clock 31 seconds ahead lets
        // the info screen give up, show lan_100 and close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(info.getString(R.string.lan_100), ShadowToast.getTextOfLatestToast());
        assertTrue(info.isFinishing());
    }
}
