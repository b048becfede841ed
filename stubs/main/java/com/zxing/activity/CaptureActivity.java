// Replacement for the QR scan screen of the app's scanner library (com.zxing.activity.CaptureActivity),
// written from its caller SNActivity: it decodes a QR code in the camera's frame with zxing core
// and returns RESULT_OK with extra "result", or RESULT_CANCELED when the frame holds no code.
// The camera is reached through the Camera hook; a camera stand-in sets it.
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class CaptureActivity extends Activity {
    /** The camera: gives its current frame, or null when it has none. */
    public interface FrameSource {
        Bitmap GetFrame();
    }

    public static FrameSource Camera;

    @Override
    protected void onResume() {
        super.onResume();
        String text = Decode(Camera == null ? null : Camera.GetFrame());
        if (text == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putExtra("result", text);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    /** The QR code's text, or null when there is none. */
    private static String Decode(Bitmap frame) {
        if (frame == null) return null;
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            return new QRCodeReader().decode(bitmap).getText();
        } catch (ReaderException ex) {
            return null;
        }
    }
}
