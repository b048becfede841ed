package tzone.btlogger.Model;

import com.TZONE.Bluetooth.Temperature.Model.Device;
import com.TZONE.Bluetooth.Utils.DateUtil;

import java.util.Date;

/**
 * One reading of a report: the logger's record time (UTC), the time the app received it, and the
 * values (-1000 when absent).
 */
public class ReportData {
    public Date RecordTime;
    public Date ServerTime;
    public double Temperature = -1000.0;
    public double Humidity = -1000.0;

    public ReportData() {
    }

    public ReportData(Device device) {
        RecordTime = device.UTCTime;
        ServerTime = DateUtil.GetUTCTime();
        Temperature = device.Temperature;
        Humidity = device.Humidity;
    }
}
