/*
 * Simulates TZONE temperature loggers inside Robolectric's Bluetooth: add registers a Logger under
 * a generated MAC address and starts one daemon thread that, about every 300 ms, posts a single
 * Advertise to the main looper, which hands each installed logger's raw advert to the active LE
 * scans and LeScanCallbacks. A GATT connection to such a device gets a Link, which takes the app's
 * callback's place, answers reads and writes from the Logger's fields and passes every answer on
 * later through the main looper unless the connection was closed. Enabling notifications on the
 * data characteristic streams the packets built by Packets, one per looper turn, and DropAfter can
 * cut the link partway. All state is static and is cleared when the default adapter changes, which
 * marks a new test.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.TZONE.Bluetooth.Temperature.Model.CharacteristicHandle;
import com.TZONE.Bluetooth.Temperature.Model.CharacteristicType;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Stand-in for the loggers themselves (devices): each Logger advertises into Robolectric's
 * Bluetooth about every 300 ms of real time (on the main looper, to every running scan) and
 * answers GATT as the wire format at the top of com.TZONE.Bluetooth.Temperature.ConfigService
 * says: it refuses a wrong token, keeps written settings, streams its records in the asked
 * mode and range and takes a firmware image that checks out. Loggers.add installs one for the current test.
 */
public class Loggers
{
    /** One stored reading; times are UTC. */
    public static class Record
    {
        public Date Time;
        public double Temperature;
        public double Humidity;
    }

    public static class Logger
    {
        public String SN;
        public String Name;
        public String Model;
        public String Firmware;
        public String Token = "000000";
        public String MacAddress;
        // advert values
        public double Temperature = 21.5;
        public double Humidity = 50;
        public int Battery = 90;
        public int RSSI = -60;
        // settings (the Config, Name, Notes and Description characteristics)
        public int Interval = 1000;
        public int TransmitPower = 0;
        public int MeasuredPower = -59;
        public int SamplingInterval = 60;
        public int SaveInterval = 60;
        public int SaveInterval2 = 30;
        public boolean IsSaveOverwrite = false;
        public double LT = -20;
        public double HT = 40;
        public int TripStatus = 0;
        public int LDOPower = 0;
        public double LDOVoltage = -1000;
        public double LDOTemp = -1000;
        public String Notes = "";
        public String Description = "";
        /** How often OpenLight reached it. */
        public int LightCount = 0;
        /** The link drops before record packet DropAfter (once), as when the logger goes out of range; -1 never. */
        public int DropAfter = -1;
        public final List<Record> Records = new ArrayList<Record>();

        /** Adds readings from firstUtc on, one every intervalSeconds; hums may be null (-1000). */
        public Logger AddRecords(Date firstUtc, int intervalSeconds, double[] temps, double[] hums)
        {
            for (int i = 0; i < temps.length; i++)
            {
                Record r = new Record();
                r.Time = new Date(firstUtc.getTime() / 1000 * 1000 + i * intervalSeconds * 1000L);
                r.Temperature = temps[i];
                r.Humidity = hums == null ? -1000 : hums[i];
                Records.add(r);
            }
            return this;
        }

        /** Frames its records (SyncActivity's model/firmware thresholds for mode 1). */
        public boolean IsNewFirmware()
        {
            int fw = Integer.parseInt(Firmware);
            return Model.equals("3A01") && fw >= 12 || Model.equals("3901") && fw >= 25
                    || Model.equals("3C01") && fw >= 26 || Model.equals("3A04") && fw >= 13;
        }

        /** The raw advert: flags, local name, manufacturer data "TZ" + 16 bytes. */
        public byte[] Advert()
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes(new byte[]{2, 1, 6});
            byte[] name = Name.getBytes(StandardCharsets.UTF_8);
            out.write(name.length + 1);
            out.write(0x09);
            out.writeBytes(name);
            out.write(19);
            out.write(0xFF);
            out.writeBytes(new byte[]{0x54, 0x5A});
            out.writeBytes(SN.getBytes(StandardCharsets.US_ASCII));
            out.write(Integer.parseInt(Model.substring(0, 2), 16));
            out.write(Integer.parseInt(Model.substring(2, 4), 16));
            out.write(Integer.parseInt(Firmware));
            out.writeBytes(S16(Temperature, 10));
            out.writeBytes(S16(Humidity, 10));
            out.write(Battery == 1000 ? 0xFF : Battery);
            return out.toByteArray();
        }
    }

    private static final CharacteristicHandle Handle = new CharacteristicHandle();
    private static final List<Logger> Installed = new ArrayList<Logger>();
    private static BluetoothAdapter Adapter;
    private static Handler Main;
    private static Thread Ticker;
    private static volatile boolean Pending = false;

    /** Installs one logger into this test's Bluetooth and makes it advertise. */
    public static synchronized Logger add(String sn, String name, String model, String firmware)
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != Adapter)
        {
            Installed.clear();
            Adapter = adapter;
            Pending = false;
        }
        Logger logger = new Logger();
        logger.SN = sn;
        logger.Name = name;
        logger.Model = model;
        logger.Firmware = firmware;
        logger.MacAddress = String.format("C0:4C:00:00:%02X:%02X", Installed.size() / 256, Installed.size() % 256 + 1);
        BluetoothDevice device = adapter.getRemoteDevice(logger.MacAddress);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(gatt -> new Link(logger, gatt));
        Installed.add(logger);
        if (Ticker == null)
        {
            Main = new Handler(Looper.getMainLooper());
            Ticker = new Thread(Loggers::Tick, "logger-adverts");
            Ticker.setDaemon(true);
            Ticker.start();
        }
        return logger;
    }

    /** Every 300 ms: one advert of each logger, delivered on the main looper (one post at a time). */
    private static void Tick()
    {
        while (true)
        {
            try
            {
                Thread.sleep(300);
            }
            catch (InterruptedException e)
            {
                return;
            }
            synchronized (Loggers.class)
            {
                if (Installed.isEmpty() || Pending)
                {
                    continue;
                }
                Pending = true;
            }
            Main.post(Loggers::Advertise);
        }
    }

    private static synchronized void Advertise()
    {
        Pending = false;
        BluetoothAdapter adapter = null;
        try
        {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
        catch (IllegalStateException e)
        {
            // posted before a test ended, run while the next one sets its application up
        }
        if (adapter != Adapter)
        {
            // a later test: its own add() installs again
            Installed.clear();
            return;
        }
        for (Logger logger : new ArrayList<Logger>(Installed))
        {
            BluetoothDevice device = adapter.getRemoteDevice(logger.MacAddress);
            byte[] raw = logger.Advert();
            ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
            for (ShadowBluetoothLeScanner.ScanParams p : new ArrayList<>(scanner.getActiveScans()))
            {
                ScanCallback callback = p.scanCallback();
                if (callback != null && scanner.getActiveScans().contains(p))
                {
                    callback.onScanResult(ScanSettingsAll(), new ScanResult(device, ScanRecord.parseFromBytes(raw), logger.RSSI, SystemClock.elapsedRealtimeNanos()));
                }
            }
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
            {
                callback.onLeScan(device, logger.RSSI, raw);
            }
        }
    }

    private static int ScanSettingsAll()
    {
        return android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
    }

    /**
     * One GATT connection to a logger: it sits between Robolectric's BluetoothGatt and the app's
     * callback, answers as the logger, and hands every answer to the app later on the main looper.
     */
    static class Link extends BluetoothGattCallback
    {
        final Logger Logger;
        final BluetoothGatt Gatt;
        final ShadowBluetoothGatt Shadow;
        final BluetoothGattCallback App;
        final BluetoothGattCharacteristic DataChar;
        /** A logger still on the default token needs no check. */
        boolean Authorized;
        int Mode;
        long From = Long.MIN_VALUE;
        long To = Long.MAX_VALUE;
        /** The firmware image pieces received so far. */
        final ByteArrayOutputStream Image = new ByteArrayOutputStream();

        Link(Logger logger, BluetoothGatt gatt)
        {
            Logger = logger;
            Gatt = gatt;
            Shadow = shadowOf(gatt);
            App = Shadow.getGattCallback();
            Authorized = logger.Token.equals("000000");
            Mode = logger.IsNewFirmware() ? 1 : 0;
            BluetoothGattService service = new BluetoothGattService(Handle.GetServiceUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic data = null;
            for (CharacteristicType type : CharacteristicType.values())
            {
                int props = type == CharacteristicType.Data ? BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ
                        : BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
                BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(Handle.GetCharacteristicUUID(type), props,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                c.setValue(new byte[]{0});
                if (type == CharacteristicType.Data)
                {
                    c.addDescriptor(new BluetoothGattDescriptor(CharacteristicHandle.ClientConfigUUID,
                            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                    data = c;
                }
                service.addCharacteristic(c);
            }
            DataChar = data;
            Shadow.setGattCallback(this);
            Shadow.addDiscoverableService(service);
            Shadow.allowCharacteristicNotification(data);
            Shadow.notifyConnection(logger.MacAddress);
        }

        /** Hands r to the app later, unless the app closed this connection by then. */
        void Later(Runnable r)
        {
            Main.post(() ->
            {
                if (!Shadow.isClosed())
                {
                    r.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            Later(() -> App.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            Later(() -> App.onServicesDiscovered(gatt, status));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status)
        {
            int result = Write(Handle.GetCharacteristicType(c.getUuid()), c.getValue());
            Later(() -> App.onCharacteristicWrite(gatt, c, result));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status)
        {
            Answer(gatt, c);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status)
        {
            Answer(gatt, c);
        }

        @SuppressWarnings("deprecation")
        void Answer(BluetoothGatt gatt, BluetoothGattCharacteristic c)
        {
            byte[] value = Authorized ? Read(Handle.GetCharacteristicType(c.getUuid())) : null;
            int status = value != null ? BluetoothGatt.GATT_SUCCESS
                    : Authorized ? BluetoothGatt.GATT_READ_NOT_PERMITTED : BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION;
            byte[] v = value != null ? value : new byte[0];
            Later(() ->
            {
                c.setValue(v);
                App.onCharacteristicRead(gatt, c, v, status);
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status)
        {
            boolean on = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            int result = Authorized ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION;
            Later(() -> App.onDescriptorWrite(gatt, d, result));
            if (on && Authorized && d.getCharacteristic() == DataChar)
            {
                Send(Packets(), 0);
            }
        }

        /** The status a write of value to type gets; a kept write changes the logger. */
        int Write(CharacteristicType type, byte[] v)
        {
            if (type == CharacteristicType.Token)
            {
                Authorized = new String(v, StandardCharsets.US_ASCII).equals(Logger.Token);
                return Authorized ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION;
            }
            if (!Authorized)
            {
                return BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION;
            }
            switch (type)
            {
                case SyncMode:
                    Mode = v[0];
                    int choice = v[1];
                    long now = System.currentTimeMillis() / 1000;
                    long[] days = {0, 1, 7, 30, 90};
                    From = choice == 0 ? Long.MIN_VALUE : choice == 5 ? U(v, 2, 4) : now - days[choice] * 86400;
                    To = choice == 5 ? U(v, 6, 4) : Long.MAX_VALUE;
                    return BluetoothGatt.GATT_SUCCESS;
                case Config:
                    ApplyConfig(v);
                    return BluetoothGatt.GATT_SUCCESS;
                case Name:
                    Logger.Name = new String(v, StandardCharsets.UTF_8);
                    return BluetoothGatt.GATT_SUCCESS;
                case Notes:
                    Logger.Notes = new String(v, StandardCharsets.UTF_8);
                    return BluetoothGatt.GATT_SUCCESS;
                case Description:
                    Logger.Description = new String(v, StandardCharsets.UTF_8);
                    return BluetoothGatt.GATT_SUCCESS;
                case ChangeToken:
                    Logger.Token = new String(v, StandardCharsets.US_ASCII);
                    return BluetoothGatt.GATT_SUCCESS;
                case Light:
                    Logger.LightCount++;
                    return BluetoothGatt.GATT_SUCCESS;
                case Firmware:
                    return Flash(v);
                default:
                    return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
            }
        }

        /** What a read of type gives; null if it cannot be read. */
        byte[] Read(CharacteristicType type)
        {
            switch (type)
            {
                case SN:
                    return Logger.SN.getBytes(StandardCharsets.US_ASCII);
                case Name:
                    return Logger.Name.getBytes(StandardCharsets.UTF_8);
                case Notes:
                    return Logger.Notes.getBytes(StandardCharsets.UTF_8);
                case Description:
                    return Logger.Description.getBytes(StandardCharsets.UTF_8);
                case Time:
                    return B(System.currentTimeMillis() / 1000, 4);
                case Config:
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    out.writeBytes(B(Logger.Interval, 2));
                    out.write(Logger.TransmitPower);
                    out.write(Logger.MeasuredPower == -1000 ? 0x80 : Logger.MeasuredPower);
                    out.writeBytes(B(Logger.SamplingInterval, 4));
                    out.writeBytes(B(Logger.SaveInterval, 2));
                    out.writeBytes(B(Logger.SaveInterval2, 2));
                    out.writeBytes(B(Logger.Records.size(), 2));
                    out.write(Logger.IsSaveOverwrite ? 1 : 0);
                    out.writeBytes(S16(Logger.LT, 10));
                    out.writeBytes(S16(Logger.HT, 10));
                    out.write(Logger.TripStatus);
                    out.write(Logger.LDOPower);
                    out.writeBytes(S16(Logger.LDOVoltage, 100));
                    out.writeBytes(S16(Logger.LDOTemp, 10));
                    return out.toByteArray();
                default:
                    return null;
            }
        }

        /** A firmware piece: a whole image is checked and, if right, its version taken. */
        int Flash(byte[] v)
        {
            Image.writeBytes(v);
            byte[] image = Image.toByteArray();
            if (image.length < 7 || image.length < 7 + U(image, 5, 2) + 4)
            {
                return BluetoothGatt.GATT_SUCCESS;
            }
            Image.reset();
            CRC32 crc = new CRC32();
            crc.update(image, 0, image.length - 4);
            if (image[0] != 0x54 || image[1] != 0x5A || !String.format("%02X%02X", image[2], image[3]).equals(Logger.Model)
                    || crc.getValue() != U(image, image.length - 4, 4))
            {
                return BluetoothGatt.GATT_FAILURE;
            }
            Logger.Firmware = "" + (image[4] & 0xFF);
            return BluetoothGatt.GATT_SUCCESS;
        }

        /** A Config write: every value not left at its marker is kept. */
        void ApplyConfig(byte[] v)
        {
            if (U(v, 0, 2) != 0xFFFF) Logger.Interval = (int) U(v, 0, 2);
            if (v[2] != (byte) 0x80) Logger.TransmitPower = v[2];
            if (v[3] != (byte) 0x80) Logger.MeasuredPower = v[3];
            if (U(v, 4, 4) != 0xFFFFFFFFL) Logger.SamplingInterval = (int) U(v, 4, 4);
            if (U(v, 8, 2) != 0xFFFF) Logger.SaveInterval = (int) U(v, 8, 2);
            if (U(v, 10, 2) != 0xFFFF) Logger.SaveInterval2 = (int) U(v, 10, 2);
            Logger.IsSaveOverwrite = v[14] != 0;
            if (U(v, 15, 2) != 0x8000) Logger.LT = (short) U(v, 15, 2) / 10.0;
            if (U(v, 17, 2) != 0x8000) Logger.HT = (short) U(v, 17, 2) / 10.0;
            if (v[19] != (byte) 0xFF) Logger.TripStatus = v[19];
            if (v[20] != (byte) 0xFF) Logger.LDOPower = v[20];
            if (U(v, 21, 2) != 0x8000) Logger.LDOVoltage = (short) U(v, 21, 2) / 100.0;
            if (U(v, 23, 2) != 0x8000) Logger.LDOTemp = (short) U(v, 23, 2) / 10.0;
        }

        /** The record stream for the asked mode and range (see ConfigService's format). */
        List<byte[]> Packets()
        {
            List<Record> records = new ArrayList<Record>();
            for (Record r : Logger.Records)
            {
                long t = r.Time.getTime() / 1000;
                if (!Logger.IsNewFirmware() || t >= From && t <= To)
                {
                    records.add(r);
                }
            }
            records.sort(Comparator.comparing(r -> r.Time));
            List<byte[]> packets = new ArrayList<byte[]>();
            int n = records.size();
            if (!Logger.IsNewFirmware())
            {
                for (int i = 0; i < n; i += 2)
                {
                    ByteArrayOutputStream p = new ByteArrayOutputStream();
                    for (int k = i; k < Math.min(n, i + 2); k++)
                    {
                        p.writeBytes(Timed(records.get(k)));
                    }
                    packets.add(p.toByteArray());
                }
                return packets;
            }
            if (Mode == 0)
            {
                packets.add(new byte[]{0x2A, (byte) (n >> 8), (byte) n, 0x23});
                for (int i = 0; i < n; i += 2)
                {
                    ByteArrayOutputStream p = new ByteArrayOutputStream();
                    for (int k = i; k < Math.min(n, i + 2); k++)
                    {
                        p.writeBytes(Timed(records.get(k)));
                    }
                    p.writeBytes(B(packets.size(), 2));
                    p.write(0x23);
                    packets.add(p.toByteArray());
                }
                packets.add(new byte[]{0x24, (byte) (n >> 8), (byte) n, 0x23});
                return packets;
            }
            packets.add(Cat(Header(2, 0), B(n, 2)));
            int i = 0;
            while (i < n)
            {
                // a run of records evenly spaced: one type-1 packet, then type-0 packets
                long start = records.get(i).Time.getTime() / 1000;
                long interval = i + 1 < n ? records.get(i + 1).Time.getTime() / 1000 - start : 0;
                int j = i + 1;
                while (j < n && records.get(j).Time.getTime() / 1000 - records.get(j - 1).Time.getTime() / 1000 == interval)
                {
                    j++;
                }
                int k = i;
                ByteArrayOutputStream p = new ByteArrayOutputStream();
                p.writeBytes(Cat(Header(1, packets.size()), B(start, 4), B(interval, 4)));
                for (; k < Math.min(j, i + 2); k++)
                {
                    p.writeBytes(Reading(records.get(k)));
                }
                packets.add(p.toByteArray());
                while (k < j)
                {
                    p = new ByteArrayOutputStream();
                    p.writeBytes(Header(0, packets.size()));
                    for (int m = k; k < Math.min(j, m + 4); k++)
                    {
                        p.writeBytes(Reading(records.get(k)));
                    }
                    packets.add(p.toByteArray());
                }
                i = j;
            }
            packets.add(Cat(Header(3, packets.size()), B(n, 2), new byte[]{0, 0}));
            return packets;
        }

        /** Notifies packets[i..] one per main-looper turn, while the connection stays open. */
        void Send(List<byte[]> packets, int i)
        {
            if (i >= packets.size())
            {
                return;
            }
            Later(() ->
            {
                if (i == Logger.DropAfter)
                {
                    Logger.DropAfter = -1;
                    Shadow.notifyDisconnection(Logger.MacAddress);
                    return;
                }
                byte[] p = packets.get(i);
                DataChar.setValue(p);
                App.onCharacteristicChanged(Gatt, DataChar, p);
                Send(packets, i + 1);
            });
        }
    }

    static byte[] Header(int type, int serial)
    {
        return new byte[]{(byte) ((type << 5) | ((serial >> 8) & 0x1F)), (byte) serial};
    }

    static byte[] Reading(Record r)
    {
        return Cat(S16(r.Temperature, 10), S16(r.Humidity, 10));
    }

    static byte[] Timed(Record r)
    {
        return Cat(B(r.Time.getTime() / 1000, 4), Reading(r));
    }

    static byte[] S16(double value, int scale)
    {
        return B(value == -1000 ? 0x8000 : Math.round(value * scale), 2);
    }

    static byte[] B(long value, int length)
    {
        byte[] b = new byte[length];
        for (int i = length - 1; i >= 0; i--)
        {
            b[i] = (byte) value;
            value >>= 8;
        }
        return b;
    }

    static long U(byte[] v, int at, int length)
    {
        long value = 0;
        for (int i = 0; i < length; i++)
        {
            value = (value << 8) | (v[at + i] & 0xFF);
        }
        return value;
    }

    static byte[] Cat(byte[]... parts)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
        {
            out.writeBytes(p);
        }
        return out.toByteArray();
    }
}
