package tzone.btlogger.Model;

import com.TZONE.Bluetooth.Utils.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A synced report: the logger's settings, the readings and their statistics. Stored as JSON by
 * ReportHelper. -1000 marks a statistic with no readings.
 */
public class Report {
    public String ReportID;
    public String Token;
    public Date CreateTime;
    /** 0 new, 1 sent by mail */
    public int Status = 0;
    public String Name;
    public String SN;
    public String ProductType;
    public String FirmwareVersion;
    public int Battery;
    public int SamplingInterval;
    public double LT;
    public double HT;
    public String Notes;
    public String Description;
    public String ReviceMail;
    public Date BeginTime;
    public Date EndTime;
    public int DataCount;
    public List<ReportData> Data = new ArrayList<>();
    public double MaxTemp = -1000.0;
    public double MinTemp = -1000.0;
    public double AvgTemp = -1000.0;
    public double MaxHumidity = -1000.0;
    public double MinHumidity = -1000.0;
    public double AvgHumidity = -1000.0;

    /**
     * Gives a new report its ID (UTC creation time to the millisecond, also its file name), a
     * random Token and CreateTime.
     */
    public void Generate() {
        CreateTime = DateUtil.GetUTCTime();
        ReportID = DateUtil.ToString(CreateTime, "yyyyMMddHHmmssSSS");
        Token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    /**
     * Mean kinetic temperature in Celsius of the temperature readings, with dH/R = 83.144 kJ/mol /
     * 8.3144 J/mol/K = 10000 K; -1000.0 when there are none.
     */
    public double GetMKT() {
        double sum = 0;
        int count = 0;
        if (Data != null) {
            for (ReportData d : Data) {
                if (d.Temperature != -1000.0) {
                    sum += Math.exp(-10000.0 / (d.Temperature + 273.15));
                    count++;
                }
            }
        }
        if (count == 0)
            return -1000.0;
        return 10000.0 / -Math.log(sum / count) - 273.15;
    }
}
