/*
 * Checks under Robolectric that SNActivity, the home screen, starts with the settings and login
 * saved on the phone's storage. The first test writes AppConfig.dat by hand before Phone.start,
 * reads the loaded AppConfig fields back, and opens and closes the SlidingMenu, which it reaches
 * by reflection. The second test saves non-ASCII text through SubmitChange and SetUserSessionID,
 * starts the app, and waits until the name shows.
 */
package tzone.btlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

import standin.CloudServer;
import standin.Phone;
import tzone.btlogger.Model.Printer;
import tzone.btlogger.Page.Local.SNActivity;

/** The app starts from its launcher with its saved settings and login, and the side menu opens and closes. */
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
        // The folder must already exist after Phone.prepare, since AppConfig.dat is written into
        // it before any start.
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

        // menu is a private field of SNActivity, so reflection is used to read it and ask whether
        // the menu is showing.
        Field field = SNActivity.class.getDeclaredField("menu");
        field.setAccessible(true);
        SlidingMenu menu = (SlidingMenu) field.get(home);
        assertFalse(menu.isMenuShowing());
        home.findViewById(R.id.btnOptions).performClick();
        // Idling 300 after each click lets the menu's open or close take effect before
        // isMenuShowing is asked.
        Phone.idle(300);
        assertTrue(menu.isMenuShowing());
        assertEquals(View.VISIBLE, home.findViewById(R.id.txtHistoryReport).getVisibility());
        home.findViewById(R.id.txtBTLogger).performClick();
        Phone.idle(300);
        assertFalse(menu.isMenuShowing());
    }

    /** Names outside ASCII come back from a restart as saved, and so do the settings after them. */
    @Test
    public void nonAsciiNamesSurviveARestart() throws Exception
    {
        CloudServer.start();
        try
        {
            AppConfig.DefaultPrinter = new Printer();
            AppConfig.DefaultPrinter.Name = "Küchen-Drucker 打印机";
            AppConfig.DefaultPrinter.MacAddress = "00:11:22:33:44:55";
            AppConfig.TemperatureUnit = 1;
            AppConfig.AutoSync = true;
            AppConfig.SubmitChange();
            // The start asks CloudServer about a saved session, as CloudTest shows, so the session
            // is created there first. The name shows only after that answer arrives, which is why
            // the check below waits.
            AppSession.UserSessionID = CloudServer.newSession("li@cloud.example");
            AppSession.UserName = "李明";
            AppSession.Email = "li@cloud.example";
            AppSession.SetUserSessionID();

            SNActivity home = Phone.start();
            TextView name = home.findViewById(R.id.txtUserName);
            assertTrue(Phone.waitFor(() -> "李明".equals(name.getText().toString()), 10000));
            assertEquals("Küchen-Drucker 打印机", AppConfig.DefaultPrinter.Name);
            assertEquals("00:11:22:33:44:55", AppConfig.DefaultPrinter.MacAddress);
            assertEquals(1, AppConfig.TemperatureUnit);
            assertTrue(AppConfig.AutoSync);
        }
        finally
        {
            // Stopping the server in finally keeps a failed assertion from leaving it running for
            // later tests.
            CloudServer.stop();
        }
    }
}
