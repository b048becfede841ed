/*
 * Opens the self-check screen twice from SNActivity's checker link on a phone set up by
 * Phone.prepare. On the first run every result row reads lan_79. With external storage removed and
 * the Bluetooth adapter disabled, the SD card and Bluetooth rows read lan_359, while the BLE row
 * still reads lan_79.
 */
package tzone.btlogger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import standin.Phone;
import tzone.btlogger.Page.AppCheckerActivity;
import tzone.btlogger.Page.Local.SNActivity;

/** The app's self-check. */
@RunWith(RobolectricTestRunner.class)
public class AppCheckerTest {
    /**
     * These five result labels must all read lan_79 on the prepared phone.
     */
    private static final int[] ROWS = {R.id.labBluetooth2, R.id.labBLE2, R.id.labLocation2, R.id.labSDCard2, R.id.labReadWrite2};

    @Before
    public void setUp() {
        Phone.prepare();
    }

    private static String result(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void checksPassOnAPreparedPhoneAndShowFailures() {
        SNActivity sn = Phone.start();
        sn.findViewById(R.id.txtChecker).performClick();
        AppCheckerActivity checker = Phone.next(sn);
        // Texts are compared with string resources rather than fixed words, so the check holds for
        // whatever the resources contain.
        for (int id : ROWS)
            assertEquals(checker.getString(R.string.lan_79), result(checker, id));

        // Both changes are made before the second click, so the newly opened checker reads the
        // changed state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        sn.findViewById(R.id.txtChecker).performClick();
        checker = Phone.next(sn);
        String failed = checker.getString(R.string.lan_359);
        assertEquals(failed, result(checker, R.id.labSDCard2));
        assertEquals(failed, result(checker, R.id.labBluetooth2));
        assertEquals(checker.getString(R.string.lan_79), result(checker, R.id.labBLE2));
    }
}
