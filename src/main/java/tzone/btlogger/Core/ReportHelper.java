/*
 * Stores reports as files in a fixed folder on external storage. Each report is serialized with
 * fastjson into <ReportID>.dat, and an index file Report.dat holds one '|'-separated line per
 * report. Add writes both files; Update and Delete rewrite the whole index. GetReportList reads
 * only the index, while GetReport loads the full JSON and can narrow the readings to a time range
 * and recompute the statistics. The index and the JSON files stay in step only when changes go
 * through these methods.
 */
package tzone.btlogger.Core;

import android.os.Environment;
import android.util.Log;

import com.TZONE.Bluetooth.Utils.StringUtil;
import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.util.EncodingUtils;

import tzone.btlogger.Model.Report;
import tzone.btlogger.Model.ReportData;

public class ReportHelper {
    /**
     * Ends with a separator, so file names are concatenated directly onto it.
     */
    private final String FilePath = Environment.getExternalStorageDirectory() + File.separator + "TZ_BTLogger" + File.separator + "Report" + File.separator;

    /**
     * Returns false when external storage is not mounted or any write throws. mkdir creates only
     * the final Report folder, not missing parents.
     */
    public boolean Add(Report report) {
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File FileFolder =new File(FilePath);
                if(!FileFolder.exists()){
                    FileFolder.mkdir();
                }
                String filepath = FilePath + report.ReportID + ".dat";
                String json = JSON.toJSONString(report);
                // Append mode is false, so an existing JSON file for the same ReportID is
                // overwritten.
                FileOutputStream outputStream = new FileOutputStream(filepath, false);
                OutputStreamWriter outputWriter = new OutputStreamWriter(outputStream, "UTF-8");
                outputWriter.write(json);
                outputWriter.flush();
                outputWriter.close();
                outputStream.close();

                filepath = FilePath + "Report.dat";
                // The index line has four fields: ID, Token, CreateTime in epoch milliseconds and
                // Status, for example "ID|T|123|0". Name is added as a fifth field only by Update.
                // Duplicates are not checked, so adding the same ID twice leaves two lines; Update
                // later replaces both and Delete removes both.
                String list = report.ReportID + "|" + report.Token + "|" + report.CreateTime.getTime() + "|" + report.Status;
                list = list + "\n";
                outputStream = new FileOutputStream(filepath, true);
                outputWriter = new OutputStreamWriter(outputStream, "UTF-8");
                outputWriter.write(list);
                outputWriter.flush();
                outputWriter.close();
                outputStream.close();

                return true;
            } else
                return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Rewrites the report file, then the whole index. Every line whose first field equals ReportID
     * is replaced by a five-field line that includes Name. A failure is logged and thrown on to the
     * caller, whose catch shows it.
     */
    public void Update(Report report) throws Exception {
        try {
            String filepath = FilePath + report.ReportID + ".dat";
            String json = JSON.toJSONString(report);
            FileOutputStream outputStream = new FileOutputStream(filepath, false);
            OutputStreamWriter outputWriter = new OutputStreamWriter(outputStream, "UTF-8");
            outputWriter.write(json);
            outputWriter.flush();
            outputWriter.close();
            outputStream.close();

            filepath = FilePath + "Report.dat";
            FileInputStream inputStream = new FileInputStream(filepath);
            // The buffer is sized by available() and filled by a single read, and the result is
            // treated as the whole file.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            String dataString = EncodingUtils.getString(buffer, "UTF-8");
            inputStream.close();
            // split drops trailing empty strings, so the final newline leaves no blank entry. An
            // empty index yields one empty string, which is written back as a lone newline.
            String[] array = dataString.split("\\n");
            String tempString = "";
            for (int i = 0; i < array.length; i++) {
                try {
                    // Only the first field is compared. A Name containing '|' or a newline would
                    // change how GetReportList splits this line when it is read back.
                    if (array[i].split("\\|")[0].equals(report.ReportID))
                        tempString = tempString + report.ReportID + "|" + report.Token + "|" + report.CreateTime.getTime() + "|" + report.Status + "|" + (report.Name == null ? "" : report.Name) + "\n";
                    else
                        tempString = tempString + array[i] + "\n";
                } catch (Exception ex) {
                }
            }
            // The rebuilt index replaces the old file rather than being appended to it.
            outputStream = new FileOutputStream(filepath, false);
            outputWriter = new OutputStreamWriter(outputStream, "UTF-8");
            outputWriter.write(tempString);
            outputWriter.flush();
            outputWriter.close();
            outputStream.close();
        } catch (Exception ex) {
            Log.e("ReportHelper", "Update ex:" + ex.toString());
            throw ex;
        }
    }

    /**
     * If the report file can't be loaded, GetReport returns null, the exception from setting
     * Status is swallowed, and nothing is written. Failures inside Update are logged there but not
     * reported to the caller.
     */
    public void UpdateStatus(String reportID, int status) {
        try {
            Report report = GetReport(reportID);
            report.Status = status;
            Update(report);
        } catch (Exception ignored) {
        }
    }

    /**
     * The JSON file is removed first. If the index then can't be read, the method returns false
     * although the JSON is already gone. It returns true even when no index line matched.
     */
    public boolean Delete(String reportID) {
        try {
            String filepath = FilePath + reportID + ".dat";
            File file = new File(filepath);
            if (file.isFile() && file.exists()) {
                file.delete();
            }

            filepath = FilePath + "Report.dat";
            FileInputStream inputStream = new FileInputStream(filepath);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            String dataString = EncodingUtils.getString(buffer, "UTF-8");
            inputStream.close();
            String[] array = dataString.split("\\n");
            String tempString = "";
            // Keeps every line whose first field differs, so all duplicate lines for reportID are
            // dropped.
            for (int i = 0; i < array.length; i++) {
                try {
                    if (!array[i].split("\\|")[0].equals(reportID))
                        tempString = tempString + array[i] + "\n";
                } catch (Exception ignored) {
                }
            }
            FileOutputStream outputStream = new FileOutputStream(filepath, false);
            OutputStreamWriter outputWriter = new OutputStreamWriter(outputStream,"UTF-8");
            outputWriter.write(tempString);
            outputWriter.flush();
            outputWriter.close();
            outputStream.close();

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns null when the index is missing or unreadable, and an empty list when no line parses.
     */
    public List<Report> GetReportList() {
        try {
            String filepath = FilePath + "Report.dat";
            FileInputStream inputStream = new FileInputStream(filepath);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            String dataString = EncodingUtils.getString(buffer, "UTF-8");
            inputStream.close();

            List<Report> reportList = new ArrayList<>();

            String[] array = dataString.split("\\n");
            for (int i = 0; i < array.length; i++) {
                try {
                    // A line with fewer than four fields, or with a non-numeric time or status,
                    // throws inside this block and is skipped. Four-field lines written by Add
                    // leave Name unset.
                    Report report = new Report();
                    report.ReportID = array[i].split("\\|")[0];
                    report.Token = array[i].split("\\|")[1];
                    report.CreateTime = new Date(Long.parseLong(array[i].split("\\|")[2]));
                    report.Status = Integer.parseInt(array[i].split("\\|")[3]);
                    if (array[i].split("\\|").length > 4)
                        report.Name = array[i].split("\\|")[4];
                    reportList.add(report);
                } catch (Exception ignored) {
                }
            }
            // Index lines are in write order, so reversing puts the most recently appended report
            // first. Update keeps a line in its original position.
            Collections.reverse(reportList);

            return reportList;
        } catch (Exception ex) {
            Log.e("ReportHelper", "GetReportList ex:" + ex.toString());
            return null;
        }
    }

    /**
     * Returns null when the file is missing or its JSON can't be parsed into a Report.
     */
    public Report GetReport(String reportID) {
        try {
            String filepath = FilePath + reportID + ".dat";
            FileInputStream inputStream = new FileInputStream(filepath);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            String dataString = EncodingUtils.getString(buffer, "UTF-8");
            inputStream.close();
            Report report = JSON.parseObject(dataString, Report.class);
            return report;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * A null bound returns the stored report unchanged. Both bounds are inclusive. For example,
     * in-range temperatures 20.0, 22.5 and 21.0 give MaxTemp 22.5 and MinTemp 20.0, and the
     * average 63.5 / 3 = 21.1666… is passed through StringUtil.ToString(…, 1) and parsed back.
     * Returns null when the report can't be loaded, because the null report then throws.
     */
    public Report GetReport(String reportID, Date beginTime, Date endTime) {
        try {
            Report report = GetReport(reportID);
            if (beginTime == null || endTime == null) return report;
            List<ReportData> data = new ArrayList<>();
            double temperatureSum = 0;
            double humiditySum = 0;
            int temperatureCount = 0;
            int humidityCount = 0;
            // Resetting to -1000.0 keeps a kind of reading marked absent when no reading in range
            // has it.
            report.MaxTemp = report.MinTemp = report.MaxHumidity = report.MinHumidity = -1000.0;
            for (int i = 0; i < report.Data.size(); i++) {
                ReportData d = report.Data.get(i);
                if (d.RecordTime.getTime() >= beginTime.getTime() && d.RecordTime.getTime() <= endTime.getTime()) {
                    if (d.Temperature != -1000.0) {
                        temperatureSum += d.Temperature;
                        temperatureCount++;
                        // Max and min are reset above, so the first reading in range replaces
                        // the -1000.0.
                        if (report.MaxTemp == -1000.0)
                            report.MaxTemp = d.Temperature;
                        if (report.MinTemp == -1000.0)
                            report.MinTemp = d.Temperature;
                        if (d.Temperature > report.MaxTemp)
                            report.MaxTemp = d.Temperature;
                        if (d.Temperature < report.MinTemp)
                            report.MinTemp = d.Temperature;
                    }
                    if (d.Humidity != -1000.0) {
                        humiditySum += d.Humidity;
                        humidityCount++;
                        if (report.MaxHumidity == -1000.0)
                            report.MaxHumidity = d.Humidity;
                        if (report.MinHumidity == -1000.0)
                            report.MinHumidity = d.Humidity;
                        if (d.Humidity > report.MaxHumidity)
                            report.MaxHumidity = d.Humidity;
                        if (d.Humidity < report.MinHumidity)
                            report.MinHumidity = d.Humidity;
                    }
                    data.add(d);
                }
            }
            report.Data = data;
            report.DataCount = data.size();
            // Each average is set only when some reading in range has that kind; otherwise AvgTemp
            // or AvgHumidity keeps its stored value. With an empty range, BeginTime and EndTime
            // also stay unchanged. Begin and end come from the first and last kept readings in
            // list order, so they are the earliest and latest only if Data is time-sorted.
            if (data.size() > 0) {
                if (temperatureCount > 0)
                    report.AvgTemp = Double.parseDouble(StringUtil.ToString(temperatureSum / temperatureCount, 1));
                if (humidityCount > 0)
                    report.AvgHumidity = Double.parseDouble(StringUtil.ToString(humiditySum / humidityCount, 1));
                report.BeginTime = data.get(0).RecordTime;
                report.EndTime = data.get(data.size() - 1).RecordTime;
            }
            return report;
        } catch (Exception ex) {
            return null;
        }
    }
}
