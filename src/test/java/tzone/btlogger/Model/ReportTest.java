/*
 * Checks Report.GetMKT: an empty report gives -1000, and readings whose temperature is -1000 must
 * be left out of the mean.
 */
package tzone.btlogger.Model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Date;

/** Report's MKT. */
public class ReportTest {
    private static ReportData reading(long time, double t, double h) {
        ReportData d = new ReportData();
        d.RecordTime = new Date(time);
        d.Temperature = t;
        d.Humidity = h;
        return d;
    }

    @Test
    public void mktOfTheTemperatureReadings() {
        Report r = new Report();
        assertEquals(-1000.0, r.GetMKT(), 0);
        r.Data.add(reading(0, 20.0, -1000.0));
        r.Data.add(reading(1000, -1000.0, 50.0));
        r.Data.add(reading(2000, 30.0, -1000.0));
        // Only 20 and 30 count: exp(-10000/293.15) and exp(-10000/303.15) average to exp(-33.399),
        // and 10000/33.399 - 273.15 ≈ 26.26.
        assertEquals(26.26, r.GetMKT(), 0.005);
    }
}
