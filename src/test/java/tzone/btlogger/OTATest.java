/*
 * Drives a firmware upgrade through the app's own screens against CloudServer. setUp starts the
 * server after Phone.prepare and tearDown stops it, so each test gets a fresh server and firmware
 * table. Open walks from the home screen's menu item to the upgrade screen, types a serial number
 * and presses Check. Says and Latest read the newest alert dialog, which is how every outcome is
 * observed. The first test upgrades and then checks again; the second corrupts the server's image
 * and expects the logger to keep its firmware.
 */
package tzone.btlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import standin.CloudServer;
import standin.Loggers;
import standin.Phone;
import tzone.btlogger.Page.Local.SNActivity;
import tzone.btlogger.Page.OTAActivity;

/** Firmware upgrade from the cloud stand-in's image, through the side menu's txtOTA. */
@RunWith(RobolectricTestRunner.class)
public class OTATest
{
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

    /** An older logger is upgraded to the server's version (its advert then shows it); a second check says up to date. */
    @Test
    public void upgradesAnOlderLoggerThenItIsUpToDate()
    {
        // The third and fourth arguments come back as the type and current version in lan_404's
        // text; the fourth is also what logger.Firmware holds, as the second test checks.
        Loggers.Logger logger = Loggers.add("30000001", "OTA", "3A01", "12");
        // Matches what is typed into the upgrade prompt below; the second test leaves the token
        // unset and submits the prompt as it is.
        logger.Token = "246810";
        OTAActivity ota = Open("30000001");
        TextView info = ota.findViewById(R.id.labInfo);
        Button upgrade = ota.findViewById(R.id.btnUpgrade);
        // Waiting on the button waits for the check started by Open; the last assertion shows it
        // stays disabled once the versions match.
        assertTrue(Phone.waitFor(upgrade::isEnabled, 10000));
        // The server lists versions as type|version, so 3A01 is offered 13 against the logger's
        // 12.
        assertTrue(Arrays.asList(AppConfig.SERVER_OTA_VERSION).contains("3A01|13"));
        assertEquals(ota.getString(R.string.lan_404, "3A01", "12", "13"), info.getText().toString());

        upgrade.performClick();
        AlertDialog prompt = Latest();
        ((EditText) shadowOf(prompt).getView()).setText("246810");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The upgrade gets a longer wait than the check before its result dialog must show.
        assertTrue(Phone.waitFor(() -> Says(ota, R.string.lan_409), 15000));

        // A second check must now read 13 back from the logger, so both versions in lan_404's text
        // are 13.
        ota.findViewById(R.id.btnSearch).performClick();
        assertTrue(Phone.waitFor(() -> Says(ota, R.string.lan_405), 10000));
        assertEquals(ota.getString(R.string.lan_404, "3A01", "13", "13"), info.getText().toString());
        assertFalse(upgrade.isEnabled());
    }

    /** A broken image from the server is refused by the logger, which keeps its firmware. */
    @Test
    public void brokenImageIsRefused()
    {
        Loggers.Logger logger = Loggers.add("30000002", "OTA", "3901", "20");
        // Flipping the low bit of byte 20 corrupts the image the server hands out for type 3901
        // without changing its size.
        CloudServer.firmware.get("3901")[20] ^= 1;
        OTAActivity ota = Open("30000002");
        Button upgrade = ota.findViewById(R.id.btnUpgrade);
        assertTrue(Phone.waitFor(upgrade::isEnabled, 10000));

        upgrade.performClick();
        Latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // token 000000
        assertTrue(Phone.waitFor(() -> Says(ota, R.string.lan_410), 15000));
        // The logger still reports 20, so the refused image was not applied.
        assertEquals("20", logger.Firmware);
    }

    /** From the app's start: the menu's txtOTA, the SN typed in, Check. */
    private static OTAActivity Open(String sn)
    {
        SNActivity home = Phone.start();
        home.findViewById(R.id.txtOTA).performClick();
        OTAActivity ota = Phone.next(home);
        ((EditText) ota.findViewById(R.id.txtSN)).setText(sn);
        ota.findViewById(R.id.btnSearch).performClick();
        return ota;
    }

    /**
     * True only while the newest dialog is still showing with exactly this message; false while no
     * dialog has been shown yet.
     */
    private static boolean Says(OTAActivity ota, int msg)
    {
        AlertDialog d = Latest();
        return d != null && d.isShowing() && ota.getString(msg).contentEquals(shadowOf(d).getMessage());
    }

    private static AlertDialog Latest()
    {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }
}
