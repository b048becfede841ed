package tzone.btlogger.Model;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;

import org.junit.Test;

import java.util.Date;

/** Report's MKT and the JSON form ReportHelper stores. */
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
        assertEquals(26.26, r.GetMKT(), 0.005);
    }

    @Test
    public void jsonRoundTrip() {
        Report r = new Report();
        r.Generate();
        r.Name = "Room";
        r.LT = -5.5;
        r.Status = 1;
        r.Data.add(reading(60000, 21.5, 40.0));
        Report back = JSON.parseObject(JSON.toJSONString(r), Report.class);
        assertEquals(r.ReportID, back.ReportID);
        assertEquals(r.Token, back.Token);
        assertEquals(r.CreateTime, back.CreateTime);
        assertEquals("Room", back.Name);
        assertEquals(-5.5, back.LT, 0);
        assertEquals(1, back.Status);
        assertEquals(-1000.0, back.MaxTemp, 0);
        assertEquals(new Date(60000), back.Data.get(0).RecordTime);
        assertEquals(21.5, back.Data.get(0).Temperature, 0);
    }
}
