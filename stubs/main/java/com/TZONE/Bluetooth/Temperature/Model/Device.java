package com.TZONE.Bluetooth.Temperature.Model;

import com.TZONE.Bluetooth.BLE;

import java.util.Date;

/**
 * Stands for the logger SDK's Device: one logger's advert values, settings or one record.
 * -1000 marks an absent value (1000 for Battery, SaveInterval and SavaCount), as the callers test.
 * The advert and record formats are described at the top of ConfigService.
 */
public class Device
{
    public String SN;
    public String Name;
    public String MacAddress;
    public String HardwareModel;
    public String Firmware;
    public double Temperature = -1000;
    public double Humidity = -1000;
    public int Battery = 1000;
    public int RSSI = -1000;
    public int Interval = -1000;
    public int TransmitPower = -1000;
    public int MeasuredPower = -1000;
    public int SamplingInterval = -1000;
    public int SaveInterval = 1000;
    public int SaveInterval2 = -1000;
    public int SavaCount = 1000;
    public boolean IsSaveOverwrite = false;
    public double LT = -1000;
    public double HT = -1000;
    public int TripStatus = -1000;
    public Date UTCTime;
    public int LDOPower = -1000;
    public double LDOVoltage = -1000;
    public double LDOTemp = -1000;
    public String Token;
    public String Notes;
    public String Description;

    /** Manufacturer data (AD type 0xFF) of a logger starts with these two bytes ("TZ"). */
    public static final byte[] AdvertMark = {0x54, 0x5A};

    /**
     * Reads a logger's advert; false for any other advert. The name comes from the advert's
     * local name, else from what the phone knows.
     */
    public boolean fromScanData(BLE ble)
    {
        try
        {
            byte[] d = ble.ScanData;
            byte[] data = null;
            String name = null;
            int i = 0;
            while (d != null && i < d.length && d[i] != 0)
            {
                int len = d[i] & 0xFF;
                int type = d[i + 1] & 0xFF;
                if (type == 0x09 || type == 0x08)
                {
                    name = new String(d, i + 2, len - 1, "UTF-8");
                }
                if (type == 0xFF && len - 1 >= 18 && d[i + 2] == AdvertMark[0] && d[i + 3] == AdvertMark[1])
                {
                    data = new byte[len - 1 - 2];
                    System.arraycopy(d, i + 4, data, 0, data.length);
                }
                i += len + 1;
            }
            if (data == null)
            {
                return false;
            }
            SN = new String(data, 0, 8, "US-ASCII");
            HardwareModel = String.format("%02X%02X", data[8], data[9]);
            Firmware = "" + (data[10] & 0xFF);
            Temperature = Tenths(data, 11);
            Humidity = Tenths(data, 13);
            Battery = (data[15] & 0xFF) == 0xFF ? 1000 : (data[15] & 0xFF);
            Name = name != null ? name : ble.Name;
            MacAddress = ble.MacAddress;
            RSSI = ble.RSSI;
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Reads one record: 4-byte big-endian UTC seconds, then temperature and humidity. UTCTime stays
     * null when the bytes hold no time (too short, or 0).
     */
    public void fromNotificationData(byte[] datas)
    {
        if (datas == null || datas.length < 8)
        {
            return;
        }
        long seconds = ((long) (datas[0] & 0xFF) << 24) | ((datas[1] & 0xFF) << 16) | ((datas[2] & 0xFF) << 8) | (datas[3] & 0xFF);
        if (seconds != 0)
        {
            UTCTime = new Date(seconds * 1000L);
        }
        Temperature = Tenths(datas, 4);
        Humidity = Tenths(datas, 6);
    }

    /** A signed 16-bit big-endian value in tenths; 0x8000 is absent (-1000). */
    private static double Tenths(byte[] d, int at)
    {
        int v = (short) (((d[at] & 0xFF) << 8) | (d[at + 1] & 0xFF));
        return v == Short.MIN_VALUE ? -1000 : v / 10.0;
    }
}
