package standin;

import android.graphics.Bitmap;

import com.zxing.activity.CaptureActivity;

/**
 * Stand-in for the phone's camera: the capture screen sees the picture the run or test shows it.
 */
public class Camera {
    public static void show(final Bitmap picture) {
        CaptureActivity.Camera = new CaptureActivity.FrameSource() {
            @Override
            public Bitmap GetFrame() {
                return picture;
            }
        };
    }
}
