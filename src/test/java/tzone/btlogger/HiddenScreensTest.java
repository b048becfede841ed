/*
 * Starts MultiSyncActivity and RestoreFactorySettingsActivity straight from their intents through
 * Robolectric, since no button on the home screen leads to them. The multi-sync test steps through
 * each SyncActivity that MultiSyncActivity opens in turn, returns each one's result, and then
 * reads the status of every row. The restore test changes a logger's settings, runs the restore
 * through ConfigActivity, and checks the defaults that were written. Phone.prepare runs before
 * each test.
 */
package tzone.btlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import standin.Loggers;
import standin.Phone;
import tzone.btlogger.Page.Local.MultiSyncActivity;
import tzone.btlogger.Page.Local.SyncActivity;
import tzone.btlogger.Page.RestoreFactorySettingsActivity;

/** The two screens SNActivity keeps hidden, each started from its own intent. */
@RunWith(RobolectricTestRunner.class)
public class HiddenScreensTest
{
    /**
     * Five hours back, so records spaced 600 s apart all lie in the past.
     */
    private static final Date FIRST = new Date(System.currentTimeMillis() - 5 * 3600 * 1000L);

    @Before
    public void setUp()
    {
        Phone.prepare();
    }

    /** The loggers found are synced in turn through SyncActivity; rows with a new report are done, the others failed. */
    @Test
    public void multiSyncSyncsEachLoggerInTurn()
    {
        Loggers.add("20000001", "A", "3A01", "11").AddRecords(FIRST, 600, new double[]{5, 6}, null);
        Loggers.add("20000002", "B", "3A01", "11").AddRecords(FIRST, 600, new double[]{7, 8, 9}, null);
        // C has no records, and its token is not 000000, so its sync cannot succeed.
        Loggers.add("20000003", "C", "3A01", "11").Token = "654321";
        MultiSyncActivity multi = Start(MultiSyncActivity.class);
        // MultiSyncActivity finds the loggers while it runs, so the test waits for all three
        // before tapping Submit.
        assertTrue(Phone.waitFor(() -> multi.DeviceList.size() == 3, 5000));
        multi.findViewById(R.id.btnSubmit).performClick();

        for (int i = 0; i < 3; i++)
        {
            SyncActivity sync = Phone.next(multi);
            // The screens open in the order of DeviceList, and each one carries that row's SN.
            assertEquals(multi.DeviceList.get(i).SN, sync.getIntent().getStringExtra("SN"));
            Latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // token 000000
            if (i < 2)
            {
                TextView count = sync.findViewById(R.id.labDataCount2);
                // Logger i has i + 2 records: A has 2 and B has 3.
                String expected = "" + (i + 2);
                assertTrue(Phone.waitFor(() -> count.getText().toString().equals(expected), 15000));
                // For A and B the screen is closed by hand, while for C the test waits for it to
                // end on its own.
                sync.finish();
            }
            else
            {
                assertTrue(Phone.waitFor(sync::isFinishing, 10000));
            }
            Phone.returnResult(multi, sync);
        }
        // After the third screen, no further screen is started.
        assertEquals(null, Phone.next(multi));
        assertEquals("2", multi.Adapter._DeviceList_Status.get(0)[1]);
        assertEquals("2", multi.Adapter._DeviceList_Status.get(1)[1]);
        // Rows that produced a report hold status "2", and C's row holds "1".
        assertEquals("1", multi.Adapter._DeviceList_Status.get(2)[1]);
    }

    /** A logger's changed settings and token are back to ConfigActivity's defaults after a restore. */
    @Test
    public void restoreWritesTheDefaults()
    {
        Loggers.Logger logger = Loggers.add("20000004", "D", "3A04", "13");
        logger.Token = "123456";
        logger.SamplingInterval = 600;
        logger.TransmitPower = 4;
        logger.SaveInterval = 300;
        logger.SaveInterval2 = 120;
        logger.LT = -10;
        logger.HT = 30;
        logger.Notes = "moved";
        RestoreFactorySettingsActivity restore = Start(RestoreFactorySettingsActivity.class);

        restore.findViewById(R.id.btnSubmit).performClick();
        // Submitting with no SN typed only shows a toast, and no screen opens.
        assertEquals(restore.getString(R.string.lan_111), ShadowToast.getTextOfLatestToast());

        ((EditText) restore.findViewById(R.id.txtSN)).setText("20000004");
        restore.findViewById(R.id.btnSubmit).performClick();
        Activity config = Phone.next(restore);
        AlertDialog prompt = Latest();
        ((EditText) shadowOf(prompt).getView()).setText("123456");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String saved = config.getString(R.string.lan_112);
        // Latest() != prompt makes sure the lan_112 message comes from a newer dialog, not from
        // the token prompt.
        assertTrue(Phone.waitFor(() -> Latest() != prompt && saved.contentEquals(shadowOf(Latest()).getMessage()), 10000));

        assertEquals("000000", logger.Token);
        assertEquals(5, logger.SamplingInterval);
        assertEquals(-4, logger.TransmitPower);
        assertEquals(60, logger.SaveInterval);
        assertEquals(30, logger.SaveInterval2);
        assertEquals(-40.0, logger.LT, 0);
        assertEquals(80.0, logger.HT, 0);
        // Every field changed above is back to its default; the restore empties Notes.
        assertEquals("", logger.Notes);
        // The restore leaves the name as it was.
        assertEquals("D", logger.Name);
    }

    private static <T extends Activity> T Start(Class<T> cls)
    {
        // setup takes the activity through its start-up lifecycle, so it is on screen and ready
        // for clicks.
        return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    private static AlertDialog Latest()
    {
        // Returns null when no dialog has been shown. Otherwise the result is cast to AlertDialog
        // so its buttons can be reached.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }
}
