package tzone.btlogger.Utils;

import static org.junit.Assert.assertEquals;

import com.TZONE.Bluetooth.Utils.DateUtil;
import com.TZONE.Bluetooth.Utils.TemperatureUnitUtil;

import org.junit.After;
import org.junit.Test;

import java.util.Date;
import java.util.TimeZone;

/** Rules of the logger SDK's utility replacements that the app's arithmetic relies on. */
public class UtilsTest {
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restore() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void datesAreFormattedAndParsedInUtcWhateverThePhoneZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        Date d = DateUtil.ToData("2024-03-01 23:30:00", "yyyy-MM-dd HH:mm:ss");
        assertEquals(1709335800000L, d.getTime());
        assertEquals("2024-03-01 23:30:00", DateUtil.ToString(d));
        assertEquals("2024-03-02 07:30:00", DateUtil.ToString(DateUtil.DateAddHours(d, 8.0)));
        assertEquals(480, DateUtil.GetTimeZone());
    }

    @Test
    public void timeSpanShowsDaysAndClock() {
        Date begin = new Date(0);
        assertEquals("00:05:07", DateUtil.TimeSpanString(new Date(307000), begin));
        assertEquals("2 d 03:00:01", DateUtil.TimeSpanString(new Date((2 * 86400 + 3 * 3600 + 1) * 1000L), begin));
    }

    @Test
    public void temperatureUnitsConvertBothWays() {
        double[] shown = {25.0, 77.0, 298.15, 536.67, 20.0};
        String[] text = {"25.0°C", "77.0°F", "298.2K", "536.7°R", "20.0°Ré"};
        for (int unit = 0; unit <= 4; unit++) {
            assertEquals(shown[unit], new TemperatureUnitUtil(25.0).GetTemperature(unit), 1e-9);
            assertEquals(text[unit], new TemperatureUnitUtil(25.0).GetStringTemperature(unit));
            assertEquals(25.0, new TemperatureUnitUtil().GetTemperature(unit, shown[unit]), 1e-9);
        }
        assertEquals(-13.0, new TemperatureUnitUtil(-25.0).GetTemperature(1), 1e-9);
    }
}
