/*
 * Seeds two loggers with three records each, starting an hour ago, before the app starts; Collect
 * walks only shown views, depth first, so hidden branches add no text, and the server is stopped
 * even when a step throws.
 */
package standin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

/**
 * The start command of the README (not a test): the stand-in phone with stand-in loggers, a paired
 * printer and the cloud server, the app started from its launcher, the home screen's visible text
 * printed and its picture saved as target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher
{
    @Test
    public void start() throws Exception
    {
        Phone.prepare();
        Date first = new Date(System.currentTimeMillis() - 3600 * 1000L);
        Loggers.add("80000001", "Cold room", "3A01", "12").AddRecords(first, 600, new double[]{4.1, 4.3, 4.0}, new double[]{55, 56, 54});
        Loggers.add("80000002", "Truck", "3A04", "9").AddRecords(first, 600, new double[]{6.5, 6.9, 7.2}, new double[]{60, 61, 62});
        PrinterStandIn.install("RP58", "00:11:22:33:44:55");
        CloudServer.start();
        try
        {
            Activity home = Phone.start();
            Phone.idle(1000);
            View root = home.getWindow().getDecorView();
            StringBuilder text = new StringBuilder();
            Collect(root, text);
            System.out.println("Home screen:\n" + text);
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File file = new File("target", "home.png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file))
            {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + file.getAbsolutePath());
        }
        finally
        {
            CloudServer.stop();
        }
    }

    private static void Collect(View view, StringBuilder text)
    {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                Collect(((ViewGroup) view).getChildAt(i), text);
    }
}
