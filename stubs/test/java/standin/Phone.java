package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import tzone.btlogger.AppSession;

/**
 * Stand-in for the phone the app runs on (the host's part under Robolectric): its storage, its
 * Bluetooth switch, the permissions a user grants, and the launcher that starts the app. Before
 * each test's application is created, external storage is mounted at one fixed folder, emptied,
 * so that the app's static file paths stay valid from test to test.
 */
public class Phone implements TestEnvironmentLifecyclePlugin
{
    public static final File SdCard = new File(System.getProperty("java.io.tmpdir"), "sdcard");
    private static final int ConnectTimeout = com.TZONE.Bluetooth.AppConfig.ConnectTimeout;
    /** The activities this launcher started in the current test. */
    private static final List<ActivityController<? extends Activity>> Started = new ArrayList<>();

    @Override
    public void onSetupApplicationState()
    {
        Delete(SdCard);
        SdCard.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(SdCard.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Started.clear();
        // the support library's FileProvider keeps its paths for the life of the process
        try
        {
            Field cache = Class.forName("android.support.v4.content.FileProvider").getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        }
        catch (Exception ignored)
        {
        }
        // a fresh phone has no login and the SDK's own timeout in memory either
        com.TZONE.Bluetooth.AppConfig.ConnectTimeout = ConnectTimeout;
        AppSession.UserSessionID = null;
        AppSession.UserName = null;
        AppSession.Email = null;
    }

    /** Bluetooth on, BLE present, every permission the manifest asks granted. */
    public static void prepare()
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET, Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Starts the app as its launcher icon does: the application's start, then the MAIN/LAUNCHER activity. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start()
    {
        Application app = RuntimeEnvironment.getApplication();
        app.onCreate();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return (T) Build(launch);
    }

    /** Starts the activity that {@code from} asked for last; null when it asked for none. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from)
    {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : (T) Build(intent);
    }

    /** Hands the result that {@code child} finished with to {@code parent}'s onActivityResult. */
    public static void returnResult(Activity parent, Activity child)
    {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Runs the main looper in small steps, its clock kept with the wall clock, until cond holds. */
    public static boolean waitFor(BooleanSupplier cond, long ms)
    {
        long end = System.currentTimeMillis() + ms;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Destroy();
            if (cond.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    public static void idle(long ms)
    {
        waitFor(() -> false, ms);
    }

    private static Activity Build(Intent intent)
    {
        try
        {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            Started.add(controller);
            return controller.get();
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** As Android does soon after an activity finishes: its onDestroy ends the work it still has going. */
    private static void Destroy()
    {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(Started))
        {
            if (controller.get().isFinishing())
            {
                Started.remove(controller);
                controller.pause().stop().destroy();
            }
        }
    }

    private static void Delete(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                Delete(child);
        file.delete();
    }
}
