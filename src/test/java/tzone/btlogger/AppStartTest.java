package tzone.btlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

import standin.Phone;
import tzone.btlogger.Page.Local.SNActivity;

/** J1: the app starts from its launcher with its saved settings, and the side menu opens and closes. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    @Before
    public void setUp()
    {
        Phone.prepare();
    }

    @Test
    public void startsWithSavedSettingsAndTogglesTheMenu() throws Exception
    {
        File folder = new File(Phone.SdCard, "TZ_BTLogger");
        assertTrue("the app's start makes its folder", folder.isDirectory());
        AppConfig.SaveFile(new File(folder, "AppConfig.dat").getPath(), "8.0\n0\nRP58|00:11:22:33:44:55|1\nqa@example.com\n1\n45\n1|5\n");

        SNActivity home = Phone.start();

        assertFalse(AppConfig.IsShowToken);
        assertEquals("RP58", AppConfig.DefaultPrinter.Name);
        assertEquals("qa@example.com", AppConfig.ReviceMail);
        assertEquals(1, AppConfig.TemperatureUnit);
        assertEquals(45000, AppConfig.ConnectTimeout);
        assertTrue(AppConfig.AutoSync);
        assertEquals(5, AppConfig.AutoSyncInterval);

        Field field = SNActivity.class.getDeclaredField("menu");
        field.setAccessible(true);
        SlidingMenu menu = (SlidingMenu) field.get(home);
        assertFalse(menu.isMenuShowing());
        home.findViewById(R.id.btnOptions).performClick();
        Phone.idle(300);
        assertTrue(menu.isMenuShowing());
        assertEquals(View.VISIBLE, home.findViewById(R.id.txtHistoryReport).getVisibility());
        home.findViewById(R.id.txtBTLogger).performClick();
        Phone.idle(300);
        assertFalse(menu.isMenuShowing());
    }
}
