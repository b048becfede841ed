/*
 * Checks that the home screen's scan button fills txtSearch from a QR code. Camera.show sets the
 * picture the capture screen sees, scan starts the app, types text, opens the capture screen and
 * returns its result home. A coded picture replaces the field's text; a picture with no code
 * leaves the typed text as it was.
 */
package tzone.btlogger;

import static org.junit.Assert.assertEquals;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Camera;
import standin.Phone;
import tzone.btlogger.Page.Local.SNActivity;

/** The home screen's scan button reads a QR code into the SN field. */
@RunWith(RobolectricTestRunner.class)
public class QrScanTest {
    @Before
    public void setUp() {
        Phone.prepare();
    }

    @Test
    public void qrCodeFillsSearch() throws Exception {
        Camera.show(qr("80001234"));
        assertEquals("80001234", scan("").getText().toString());
    }

    @Test
    public void pictureWithoutCodeChangesNothing() throws Exception {
        // A new ARGB_8888 bitmap is all zero, fully transparent, so it holds no code and the typed
        // SN must stay.
        Camera.show(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        assertEquals("80005678", scan("80005678").getText().toString());
    }

    /** Starts the app, types text, scans, and hands the capture screen's result back home. */
    private TextView scan(String typed) {
        SNActivity sn = Phone.start();
        TextView txtSearch = sn.findViewById(R.id.txtSearch);
        txtSearch.setText(typed);
        sn.findViewById(R.id.layoutScan).performClick();
        Activity capture = Phone.next(sn);
        // The home screen receives the capture screen's result as if it had finished, which is
        // what writes the field.
        Phone.returnResult(sn, capture);
        return txtSearch;
    }

    private static Bitmap qr(String text) throws Exception {
        // The encoder gives a 200×200 module matrix; the loop copies each module into a bitmap
        // pixel, black when set and white otherwise.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        return b;
    }
}
