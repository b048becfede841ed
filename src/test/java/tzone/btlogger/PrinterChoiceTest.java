/*
 * Checks the printer screen reached from the home menu's txtPrint. The test seeds the adapter with
 * two bonded devices, opens the screen, and sends a discovery broadcast for one of them to show
 * rows stay one per MAC. It then clicks device B's row and checks the default label and each row's
 * default marker. Clearing AppConfig.DefaultPrinter and calling InitConfig proves the choice was
 * written out and read back, with the pairing flag kept.
 */
package tzone.btlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import standin.Phone;
import tzone.btlogger.Page.Local.PrinterActivity;
import tzone.btlogger.Page.Local.SNActivity;

/** The paired devices listed, one chosen as the default printer and kept across a reload. */
@RunWith(RobolectricTestRunner.class)
public class PrinterChoiceTest {
    @Before
    public void setUp() {
        Phone.prepare();
    }

    /**
     * Takes the adapter's device for the MAC, names it and marks it bonded; the caller's set later
     * becomes the adapter's bonded list.
     */
    private static BluetoothDevice bonded(Set<BluetoothDevice> set, String name, String mac) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        set.add(device);
        return device;
    }

    private static Activity openPrinters() {
        SNActivity sn = Phone.start();
        sn.findViewById(R.id.txtPrint).performClick();
        Activity page = Phone.next(sn);
        assertTrue(page instanceof PrinterActivity);
        ListView lv = page.findViewById(android.R.id.list);
        // Waits until every row exists as a child view, because the test reaches rows through
        // getChildAt.
        Phone.waitFor(() -> lv.getChildCount() == lv.getCount(), 2000);
        return page;
    }

    @Test
    public void chosenPrinterIsSavedAndKept() {
        Set<BluetoothDevice> set = new HashSet<>();
        bonded(set, "Receipt A", "00:11:22:33:44:01");
        BluetoothDevice b = bonded(set, "Receipt B", "00:11:22:33:44:02");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(set);

        Activity page = openPrinters();
        // discovery reports a bonded device again: still one row per MAC
        page.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, b));
        ListView lv = page.findViewById(android.R.id.list);
        // Lets the broadcast be handled before the rows are counted.
        Phone.idle(100);
        assertEquals(2, lv.getCount());

        // The bonded devices come from a HashSet, so row order is not fixed: B's row is found by
        // its MAC.
        int pos = -1;
        for (int i = 0; i < lv.getChildCount(); i++)
            if (((TextView) lv.getChildAt(i).findViewById(R.id.txtMacAddress)).getText().toString().equals("00:11:22:33:44:02"))
                pos = i;
        lv.getChildAt(pos).performClick();
        assertEquals("Receipt B", ((TextView) page.findViewById(R.id.labDefaultPrinter)).getText().toString());
        Phone.idle(50);
        assertEquals(View.VISIBLE, lv.getChildAt(pos).findViewById(R.id.txtDefault).getVisibility());
        // With exactly two rows, 1 - pos is the other row, A's, which must not be marked.
        assertEquals(View.GONE, lv.getChildAt(1 - pos).findViewById(R.id.txtDefault).getVisibility());

        // Cleared first so the values below can only come from what InitConfig reads back.
        AppConfig.DefaultPrinter = null;
        AppConfig.InitConfig();
        assertEquals("Receipt B", AppConfig.DefaultPrinter.Name);
        assertEquals("00:11:22:33:44:02", AppConfig.DefaultPrinter.MacAddress);
        assertTrue(AppConfig.DefaultPrinter.IsPair);
    }
}
