/*
 * Drives a Bluetooth receipt printer through the PrinterInstance SDK to print temperature and
 * humidity reports, and formats a shorter report summary as plain text. The constructor resolves
 * the target device from its address and takes a snapshot of the bonded devices into
 * PairedDevices. Connect opens the SDK connection, but IsConnected only turns true when the SDK
 * posts message 101 to _Handler. Callers must wait for that before calling Print or PrintReport,
 * which both return false while the flag is false. Disconnect closes and drops the
 * PrinterInstance. Within this class, only _Handler changes IsConnected.
 */
package tzone.btlogger.Core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.TZONE.Bluetooth.Utils.DateUtil;
import com.TZONE.Bluetooth.Utils.StringUtil;
import com.TZONE.Bluetooth.Utils.TemperatureUnitUtil;
import com.android.print.sdk.PrinterInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import tzone.btlogger.AppConfig;
import tzone.btlogger.Model.Printer;
import tzone.btlogger.Model.Report;
import tzone.btlogger.Model.ReportData;

public class PrintHelper {
    private static final String TAG = "PrintHelper";

    private Context _Context = null;
    private String _DeviceAddress = null;
    /**
     * Fetched once per instance; every Bluetooth lookup in this class goes through it.
     */
    private BluetoothAdapter _BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothDevice _Device = null;
    /**
     * Created anew by each Connect that finds the device bonded, and set to null by Disconnect.
     * Print and PrintReport use it only after IsConnected has become true.
     */
    private PrinterInstance _Printer;

    /**
     * Set true by message 101 and false by 102 or 103 in _Handler. A true result from Connect does
     * not set it.
     */
    public boolean IsConnected = false;
    /**
     * Filled once by the constructor and not refreshed when bonds change later.
     */
    public List<Printer> PairedDevices = new ArrayList<>();

    /**
     * getRemoteDevice throws IllegalArgumentException for a malformed address. It is not caught
     * here, so it propagates out of the constructor.
     */
    public PrintHelper(Context context, String deviceAddress) {
        _Context = context;
        _DeviceAddress = deviceAddress;

        _Device = _BluetoothAdapter.getRemoteDevice(_DeviceAddress);

        GetPairedDevice();
    }

    /**
     * Each bonded device becomes one Printer marked IsPair, with its address upper-cased, the form
     * getRemoteDevice accepts. An empty bonded set leaves PairedDevices empty.
     */
    private void GetPairedDevice() {
        Set<BluetoothDevice> pairedDevices = _BluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                Printer printer = new Printer();
                printer.Name = device.getName();
                printer.MacAddress = device.getAddress().toUpperCase();
                printer.IsPair = true;

                PairedDevices.add(printer);
            }
        }
    }

    /**
     * Returns true at once when already connected. A connection is opened only for a bonded
     * device; for an unbonded one nothing is opened, yet true is still returned. So true means no
     * exception was thrown, not that a link exists; watch IsConnected for that. Any SDK exception
     * yields false.
     */
    public boolean Connect() {
        if (IsConnected == true) return true;
        try {
            if (_Device.getBondState() == BluetoothDevice.BOND_BONDED) {
                _Printer = new PrinterInstance(_Context, _Device, _Handler);
                _Printer.openConnection();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * A second call returns at once because _Printer is already null. If closeConnection throws,
     * the exception is swallowed and _Printer keeps its value, since the assignment is skipped.
     */
    public void Disconnect() {
        try {
            if (_Printer == null) return;
            _Printer.closeConnection();
            _Printer = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Uses the same init, printText, setPrinter(1, 2) order as PrintReport. Returns false when not
     * connected or when the SDK throws.
     */
    public boolean Print(String text) {
        if (IsConnected == false) return false;
        try {
            _Printer.init();
            _Printer.printText(text);
            _Printer.setPrinter(1, 2);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The header is sent as one string, each reading as its own line, then a footer. The chinese
     * flag only picks the labels; the layout is the same in both branches. ProductType "BT05"
     * selects the temperature-only titles. Any exception returns false, including a null
     * ProductType before anything prints. If a failure happens during the rows, the rows already
     * sent stay printed.
     */
    public boolean PrintReport(Report report, boolean chinese) {
        if (IsConnected == false) return false;
        try {
            if (chinese == true) {
                StringBuilder receipt = new StringBuilder();
                if (report.ProductType.equals("BT05"))
                    receipt.append("      *** 温度数据报告 ***\n\n");
                else
                    receipt.append("      *** 温湿度数据报告 ***\n\n");
                receipt.append("报告生成时间：" + DateUtil.ToString(DateUtil.DateAddHours(report.CreateTime, AppConfig.Timezone)) + "\n");
                receipt.append("单据编号：" + report.ReportID + "\n");
                receipt.append("设备编号：" + report.SN + "\n");
                receipt.append("温度最大值：" + new TemperatureUnitUtil(report.MaxTemp).GetStringTemperature(AppConfig.TemperatureUnit) + "\n");
                receipt.append("温度最小值：" + new TemperatureUnitUtil(report.MinTemp).GetStringTemperature(AppConfig.TemperatureUnit) + "\n");
                receipt.append("温度平均值：" + new TemperatureUnitUtil(report.AvgTemp).GetStringTemperature(AppConfig.TemperatureUnit) + "\n");
                // -1000.0 marks an absent value, so these humidity lines are left out, and a
                // report without humidity prints only temperature statistics. The temperature
                // lines have no such check.
                if (report.MaxHumidity != -1000.0)
                    receipt.append("湿度最大值：" + StringUtil.ToString(report.MaxHumidity, 1) + "%\n");
                if (report.MinHumidity != -1000.0)
                    receipt.append("湿度最小值：" + StringUtil.ToString(report.MinHumidity, 1) + "%\n");
                if (report.AvgHumidity != -1000.0)
                    receipt.append("湿度平均值：" + StringUtil.ToString(report.AvgHumidity, 1) + "%\n");
                receipt.append("起始时间：" + DateUtil.ToString(DateUtil.DateAddHours(report.BeginTime, AppConfig.Timezone)) + "\n");
                receipt.append("结束时间：" + DateUtil.ToString(DateUtil.DateAddHours(report.EndTime, AppConfig.Timezone)) + "\n");
                if (report.ProductType.equals("BT05"))
                    receipt.append("过程温度：\n");
                else
                    receipt.append("过程温湿度：\n");
                // init is sent once before the header and is not repeated before the rows.
                _Printer.init();
                _Printer.printText(receipt.toString());

                // Each row is the formatted RecordTime, then " " plus the temperature, then " "
                // plus the humidity and "%". A reading whose temperature and humidity are both
                // -1000.0 prints the time alone.
                for (int i = 0; i < report.Data.size(); i++) {
                    ReportData data = report.Data.get(i);
                    StringBuilder content = new StringBuilder();
                    content.append(DateUtil.ToString(DateUtil.DateAddHours(data.RecordTime, AppConfig.Timezone)));
                    if (data.Temperature != -1000.0)
                        content.append(" " + new TemperatureUnitUtil(data.Temperature).GetStringTemperature(AppConfig.TemperatureUnit));
                    if (data.Humidity != -1000.0)
                        content.append(" " + StringUtil.ToString(data.Humidity, 1) + "%");
                    content.append("\n");
                    _Printer.printText(content.toString());
                }
                _Printer.printText("      *** 打印完毕 ***\n");
                _Printer.setPrinter(1, 2);
            } else {
                StringBuilder receipt = new StringBuilder();
                if (report.ProductType.equals("BT05"))
                    receipt.append("      *** Temperature Report ***\n\n");
                else
                    receipt.append("      *** Humiture Report ***\n\n");
                receipt.append("Create Time：" + DateUtil.ToString(DateUtil.DateAddHours(report.CreateTime, AppConfig.Timezone)) + "\n");
                receipt.append("No：" + report.ReportID + "\n");
                receipt.append("SN：" + report.SN + "\n");
                receipt.append("Max Temperature：" + new TemperatureUnitUtil(report.MaxTemp).GetStringTemperature(AppConfig.TemperatureUnit) + "\n");
                receipt.append("Min Temperature：" + new TemperatureUnitUtil(report.MinTemp).GetStringTemperature(AppConfig.TemperatureUnit) + "\n");
                receipt.append("Avg Temperature：" + new TemperatureUnitUtil(report.AvgTemp).GetStringTemperature(AppConfig.TemperatureUnit) + "\n");
                if (report.MaxHumidity != -1000.0)
                    receipt.append("Max Humidity：" + StringUtil.ToString(report.MaxHumidity, 1) + "%\n");
                if (report.MinHumidity != -1000.0)
                    receipt.append("Min Humidity：" + StringUtil.ToString(report.MinHumidity, 1) + "%\n");
                if (report.AvgHumidity != -1000.0)
                    receipt.append("Avg Humidity：" + StringUtil.ToString(report.AvgHumidity, 1) + "%\n");
                receipt.append("Start Time：" + DateUtil.ToString(DateUtil.DateAddHours(report.BeginTime, AppConfig.Timezone)) + "\n");
                receipt.append("End Time：" + DateUtil.ToString(DateUtil.DateAddHours(report.EndTime, AppConfig.Timezone)) + "\n");
                // Both branches append the same label, so product type does not change this line
                // in English.
                if (report.ProductType.equals("BT05"))
                    receipt.append("List：\n");
                else
                    receipt.append("List：\n");
                _Printer.init();
                _Printer.printText(receipt.toString());

                // Same row format as the Chinese branch, one printText call per reading.
                for (int i = 0; i < report.Data.size(); i++) {
                    ReportData data = report.Data.get(i);
                    StringBuilder content = new StringBuilder();
                    content.append(DateUtil.ToString(DateUtil.DateAddHours(data.RecordTime, AppConfig.Timezone)));
                    if (data.Temperature != -1000.0)
                        content.append(" " + new TemperatureUnitUtil(data.Temperature).GetStringTemperature(AppConfig.TemperatureUnit));
                    if (data.Humidity != -1000.0)
                        content.append(" " + StringUtil.ToString(data.Humidity, 1) + "%");
                    content.append("\n");

                    _Printer.printText(content.toString());
                }
                _Printer.printText("      *** End ***\n");
                _Printer.setPrinter(1, 2);
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Static and needs no printer connection. It differs from the PrintReport header: there are no
     * averages, and it adds DataCount. Humidity is joined as a raw double instead of going through
     * StringUtil, so 45.0 shows as "45.0%". Any exception, such as a null report, yields "".
     */
    public static String GetPrintInfo(Report report, boolean chinese) {
        try {
            if (chinese == true) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("报告生成时间：" + DateUtil.ToString(DateUtil.DateAddHours(report.CreateTime, AppConfig.Timezone)) + "\n");
                stringBuilder.append("单据编号：" + report.ReportID + "\n");
                stringBuilder.append("设备编号：" + report.SN + "\n");
                stringBuilder.append("温度最大值：" + new TemperatureUnitUtil(report.MaxTemp).GetStringTemperature(AppConfig.TemperatureUnit) + "\n");
                stringBuilder.append("温度最小值：" + new TemperatureUnitUtil(report.MinTemp).GetStringTemperature(AppConfig.TemperatureUnit) + "\n");
                if (report.MaxHumidity != -1000.0)
                    stringBuilder.append("湿度最大值：" + report.MaxHumidity + "%\n");
                if (report.MinHumidity != -1000.0)
                    stringBuilder.append("湿度最小值：" + report.MinHumidity + "%\n");
                stringBuilder.append("数据总数：" + report.DataCount + "\n");
                stringBuilder.append("起始时间：" + DateUtil.ToString(DateUtil.DateAddHours(report.BeginTime, AppConfig.Timezone)) + "\n");
                stringBuilder.append("结束时间：" + DateUtil.ToString(DateUtil.DateAddHours(report.EndTime, AppConfig.Timezone)) + "\n");
                return stringBuilder.toString();
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("Create Time：" + DateUtil.ToString(DateUtil.DateAddHours(report.CreateTime, AppConfig.Timezone)) + "\n");
                stringBuilder.append("No：" + report.ReportID + "\n");
                stringBuilder.append("SN：" + report.SN + "\n");
                stringBuilder.append("Max Temperature：" + new TemperatureUnitUtil(report.MaxTemp).GetStringTemperature(AppConfig.TemperatureUnit) + "\n");
                stringBuilder.append("Min Temperature：" + new TemperatureUnitUtil(report.MinTemp).GetStringTemperature(AppConfig.TemperatureUnit) + "\n");
                if (report.MaxHumidity != -1000.0)
                    stringBuilder.append("Max Humidity：" + report.MaxHumidity + "%\n");
                if (report.MinHumidity != -1000.0)
                    stringBuilder.append("Min Humidity：" + report.MinHumidity + "%\n");
                stringBuilder.append("Data Count：" + report.DataCount + "\n");
                stringBuilder.append("Start Time：" + DateUtil.ToString(DateUtil.DateAddHours(report.BeginTime, AppConfig.Timezone)) + "\n");
                stringBuilder.append("End Time：" + DateUtil.ToString(DateUtil.DateAddHours(report.EndTime, AppConfig.Timezone)) + "\n");
                return stringBuilder.toString();
            }
        } catch (Exception ex) {
            return "";
        }
    }

    // Tracks the connection state reported by the printer SDK
    private Handler _Handler = new Handler() {
        // The no-argument Handler binds to the Looper of the thread that builds this PrintHelper.
        // The instance therefore needs a thread with a Looper, and IsConnected changes are applied
        // there. Although the field is declared after the methods, it is initialized with the
        // other fields before the constructor body runs, so Connect never passes null. Message
        // codes other than 101, 102 and 103 are ignored.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 101:
                    IsConnected = true;
                    break;
                case 102:
                    IsConnected = false;
                    break;
                case 103:
                    IsConnected = false;
                    break;
            }
        }

    };
}
