package com.TZONE.Bluetooth.Temperature;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.TZONE.Bluetooth.BLEGattService;
import com.TZONE.Bluetooth.IConfigCallBack;
import com.TZONE.Bluetooth.Temperature.Model.CharacteristicHandle;
import com.TZONE.Bluetooth.Temperature.Model.CharacteristicType;
import com.TZONE.Bluetooth.Temperature.Model.Device;
import com.TZONE.Bluetooth.Utils.BinaryUtil;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Stands for the logger SDK's ConfigService: one GATT connection to a logger (token check, sync
 * mode, settings, record download). Written from its callers over Android's BluetoothGatt; every
 * callback reaches IConfigCallBack on the main thread.
 *
 * Wire format (all numbers big-endian; "absent" markers read back as -1000):
 *
 * Advert (scan record): a local-name AD (type 0x09, the name, UTF-8) and a manufacturer AD
 * (type 0xFF) of 2+16 bytes: "TZ" (54 5A), SN (8 ASCII), model (2 bytes, 3A 01 = "3A01"),
 * firmware (1 byte, 12 = "12"), temperature and humidity (int16 tenths each, 0x8000 absent),
 * battery % (1 byte, 0xFF absent).
 *
 * GATT service and characteristics: CharacteristicHandle's UUIDs.
 *   Token (write)      6 ASCII digits. Write status 0 = accepted; anything else refused. Until a
 *                      token is accepted a logger whose token is not 000000 refuses every other
 *                      read and write.
 *   SyncMode (write)   [mode, choice]; choice 0-4 = all, last 24 h, 7, 30, 90 days (SyncActivity's
 *                      list), or [mode, 5, begin UTC s (4), end UTC s (4)] for a range (inclusive).
 *   SN (read)          8 ASCII.
 *   Name, Notes, Description (read/write)   UTF-8 text (name up to 7 bytes, the others up to 20).
 *   Time (read)        the logger's clock, UTC seconds (4).
 *   Config (read/write) 25 bytes: Interval ms (u16), TransmitPower dBm (s8), MeasuredPower dBm
 *                      (s8, 0x80 absent), SamplingInterval s (u32), SaveInterval s (u16),
 *                      SaveInterval2 s (u16), SavaCount = records held (u16, read only),
 *                      IsSaveOverwrite (1), LT, HT (s16 tenths), TripStatus (1), LDOPower (1),
 *                      LDOVoltage (s16 hundredths), LDOTemp (s16 tenths). In a write, a marker
 *                      (0xFFFF.. for unsigned, 0x80/0x8000 for signed) leaves that value as it is.
 *   ChangeToken (write) 6 ASCII digits: the new token.
 *   Light (write)      [1]: flash the LED (3A04).
 *   Firmware (write)   a firmware image in pieces of up to 20 bytes, in order, each sent after
 *                      the answer to the one before. Image: "TZ" (54 5A), model (2), firmware (1),
 *                      body length (u16), body, CRC-32 of all the bytes before it (4). Pieces are
 *                      answered 0 until the image is whole; the last is answered 0 if the mark, the
 *                      model (the logger's own) and the CRC are right, and the logger then runs
 *                      that firmware (its adverts show it), else non-0 and the image is dropped.
 *   Data (notify)      enabling notifications (2902 = 01 00) starts the record stream:
 *     A record is a reading: temperature, humidity (s16 tenths each, 0x8000 absent); with its
 *     time in front (UTC seconds, 4) it is the 8 bytes Device.fromNotificationData reads.
 *     Old firmware (below SyncActivity's model/firmware thresholds), mode 0: packets of whole
 *       8-byte records; the app stops after the Config's SavaCount records.
 *     New firmware, mode 0: 2A cc cc 23 (count), packets of 8-byte records followed by a serial
 *       (u16) and 23, then 24 cc cc 23 (end).
 *     New firmware, mode 1: the top 3 bits of byte 0 are the packet type, the other 13 bits of
 *       bytes 0-1 a serial counting from 0. Type 2 head [hdr, count (2)]; type 1 [hdr, first
 *       record's UTC s (4), interval s (4), readings...]; type 0 [hdr, readings...] go on from the
 *       last time by the interval; type 3 tail [hdr, count (2), 00 00]. Only the records inside
 *       the asked range are sent.
 */
public class ConfigService
{
    public boolean IsConnected = false;

    private final IConfigCallBack _CallBack;
    private final CharacteristicHandle _Handle = new CharacteristicHandle();
    private final Handler _Handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt _Gatt;
    private boolean _IsDisposed = false;
    /** Reads or writes of ReadConfig_* / WriteConfig_* still to do; null when none runs. */
    private LinkedList<CharacteristicType> _ReadQueue;
    private HashMap<String, byte[]> _ReadValues;
    private LinkedList<Object[]> _WriteQueue;

    private final BluetoothGattCallback _GattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState)
        {
            Post(new Runnable()
            {
                public void run()
                {
                    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS)
                    {
                        IsConnected = true;
                        _CallBack.OnConnected();
                        gatt.discoverServices();
                    }
                    else if (newState == BluetoothProfile.STATE_DISCONNECTED)
                    {
                        IsConnected = false;
                        gatt.close();
                        _CallBack.OnDisConnected();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status)
        {
            Post(new Runnable()
            {
                public void run()
                {
                    List<BLEGattService> list = new ArrayList<BLEGattService>();
                    for (BluetoothGattService service : gatt.getServices())
                    {
                        BLEGattService s = new BLEGattService();
                        s.ServiceUUID = service.getUuid();
                        for (BluetoothGattCharacteristic c : service.getCharacteristics())
                        {
                            s.CharacteristicUUIDs.add(c.getUuid());
                        }
                        list.add(s);
                    }
                    _CallBack.OnServicesed(list);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status)
        {
            Post(new Runnable()
            {
                public void run()
                {
                    Written(characteristic.getUuid(), status == BluetoothGatt.GATT_SUCCESS);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status)
        {
            Read(characteristic.getUuid(), value, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            Read(characteristic.getUuid(), characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value)
        {
            Changed(characteristic.getUuid(), value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            Changed(characteristic.getUuid(), characteristic.getValue());
        }
    };

    /** Connects at once; timeout (ms) is left to the callers' own watchdogs. */
    public ConfigService(BluetoothAdapter adapter, Context context, String mac, int timeout, IConfigCallBack callBack)
    {
        _CallBack = callBack;
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        _Gatt = device.connectGatt(context, false, _GattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    /** Disconnects; nothing is reported after this. */
    public void Dispose()
    {
        _IsDisposed = true;
        IsConnected = false;
        if (_Gatt != null)
        {
            _Gatt.disconnect();
            _Gatt.close();
        }
    }

    public void CheckToken(String token)
    {
        Write(CharacteristicType.Token, Ascii(token));
    }

    /** choice 0-4: all, last 24 h, 7, 30, 90 days. */
    public void SetSyncDateTimeMode(int mode, int choice)
    {
        Write(CharacteristicType.SyncMode, new byte[]{(byte) mode, (byte) choice});
    }

    public void SetSyncDateTime(int mode, Date begin, Date end)
    {
        byte[] v = new byte[10];
        v[0] = (byte) mode;
        v[1] = 5;
        Put(v, 2, begin.getTime() / 1000L, 4);
        Put(v, 6, end.getTime() / 1000L, 4);
        Write(CharacteristicType.SyncMode, v);
    }

    public void ReadConfig_BT04(String firmware)
    {
        ReadConfig("3901", firmware);
    }

    public void ReadConfig_BT04B(String firmware)
    {
        ReadConfig("3C01", firmware);
    }

    public void ReadConfig_BT05(String firmware)
    {
        ReadConfig("3A01", firmware);
    }

    public void ReadConfig_BT05B(String firmware)
    {
        ReadConfig("3A04", firmware);
    }

    public void WriteConfig_BT04(Device device)
    {
        WriteConfig(device);
    }

    public void WriteConfig_BT04B(Device device)
    {
        WriteConfig(device);
    }

    public void WriteConfig_BT05(Device device)
    {
        WriteConfig(device);
    }

    public void WriteConfig_BT05B(Device device)
    {
        WriteConfig(device);
    }

    /** The settings a ReadConfig_* gave (OnReadConfigCallBack's values). */
    public Device GetCofing(HashMap<String, byte[]> values)
    {
        Device device = new Device();
        byte[] v = values.get(Key(CharacteristicType.SN));
        if (v != null)
        {
            device.SN = new String(v, Charset.forName("US-ASCII"));
        }
        v = values.get(Key(CharacteristicType.Name));
        if (v != null)
        {
            device.Name = new String(v, Charset.forName("UTF-8"));
        }
        v = values.get(Key(CharacteristicType.Notes));
        if (v != null)
        {
            device.Notes = new String(v, Charset.forName("UTF-8"));
        }
        v = values.get(Key(CharacteristicType.Description));
        if (v != null)
        {
            device.Description = new String(v, Charset.forName("UTF-8"));
        }
        v = values.get(Key(CharacteristicType.Time));
        if (v != null && v.length >= 4)
        {
            device.UTCTime = new Date(Get(v, 0, 4) * 1000L);
        }
        v = values.get(Key(CharacteristicType.Config));
        if (v != null && v.length >= 25)
        {
            device.Interval = (int) Get(v, 0, 2);
            device.TransmitPower = v[2];
            device.MeasuredPower = v[3] == (byte) 0x80 ? -1000 : v[3];
            device.SamplingInterval = (int) Get(v, 4, 4);
            device.SaveInterval = (int) Get(v, 8, 2);
            device.SaveInterval2 = (int) Get(v, 10, 2);
            device.SavaCount = (int) Get(v, 12, 2);
            device.IsSaveOverwrite = v[14] != 0;
            device.LT = Signed(v, 15, 10);
            device.HT = Signed(v, 17, 10);
            device.TripStatus = v[19] & 0xFF;
            device.LDOPower = v[20] & 0xFF;
            device.LDOVoltage = Signed(v, 21, 100);
            device.LDOTemp = Signed(v, 23, 10);
        }
        return device;
    }

    /** true starts the record stream (each packet reaches OnReceiveCallBack), false stops it. */
    @SuppressWarnings("deprecation")
    public void Sync(boolean on)
    {
        BluetoothGattCharacteristic c = Characteristic(CharacteristicType.Data);
        if (c == null)
        {
            return;
        }
        _Gatt.setCharacteristicNotification(c, on);
        BluetoothGattDescriptor d = c.getDescriptor(CharacteristicHandle.ClientConfigUUID);
        if (d != null)
        {
            d.setValue(on ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            _Gatt.writeDescriptor(d);
        }
    }

    /** Cuts one Data packet into record items (see the format above); none for framing packets. */
    public List<byte[]> GetDataBytes(byte[] packet, String model, String firmware, int mode)
    {
        List<byte[]> items = new ArrayList<byte[]>();
        int from = 0;
        int to = packet.length;
        int size = 8;
        boolean framed = IsFramed(model, firmware);
        if (framed && mode == 1)
        {
            int type = (packet[0] & 0xFF) >> 5;
            size = 4;
            if (type == 1 && packet.length >= 10)
            {
                from = 10;
            }
            else if (type == 0)
            {
                from = 2;
            }
            else
            {
                return items;
            }
        }
        else if (framed)
        {
            if (packet.length == 4 && (packet[0] == 0x2A || packet[0] == 0x24) && packet[3] == 0x23)
            {
                return items;
            }
            to = packet.length - 3;
        }
        for (int i = from; i + size <= to; i += size)
        {
            byte[] item = new byte[size];
            System.arraycopy(packet, i, item, 0, size);
            items.add(item);
        }
        return items;
    }

    /** Flashes the logger's LED (3A04 only). */
    public void OpenLight()
    {
        Write(CharacteristicType.Light, new byte[]{1});
    }

    /** Sends a firmware image (see the format above); OnWriteConfigCallBack tells whether the logger took it. */
    public void WriteFirmware(byte[] image)
    {
        _WriteQueue = new LinkedList<Object[]>();
        for (int i = 0; i < image.length; i += 20)
        {
            _WriteQueue.add(new Object[]{CharacteristicType.Firmware, BinaryUtil.CloneRange(image, i, Math.min(20, image.length - i))});
        }
        WriteNext();
    }

    /** New firmware frames its records (SyncActivity's thresholds). */
    private static boolean IsFramed(String model, String firmware)
    {
        try
        {
            int fw = Integer.parseInt(firmware);
            return model.equals("3A01") && fw >= 12 || model.equals("3901") && fw >= 25
                    || model.equals("3C01") && fw >= 26 || model.equals("3A04") && fw >= 13;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /** Reads SN and Config, plus the clock and the texts where the model/firmware has them. */
    private void ReadConfig(String model, String firmware)
    {
        int fw = 0;
        try
        {
            fw = Integer.parseInt(firmware);
        }
        catch (Exception ex)
        {
        }
        _ReadQueue = new LinkedList<CharacteristicType>();
        _ReadValues = new HashMap<String, byte[]>();
        _ReadQueue.add(CharacteristicType.SN);
        _ReadQueue.add(CharacteristicType.Config);
        if (model.equals("3901") && fw >= 20 || model.equals("3C01") && fw >= 26
                || model.equals("3A01") && fw >= 7 || model.equals("3A04") && fw >= 13)
        {
            _ReadQueue.add(CharacteristicType.Time);
        }
        if (model.equals("3901") && fw >= 17 || model.equals("3C01") && fw >= 26
                || model.equals("3A01") && fw >= 5 || model.equals("3A04") && fw >= 13)
        {
            _ReadQueue.add(CharacteristicType.Name);
            _ReadQueue.add(CharacteristicType.Notes);
            _ReadQueue.add(CharacteristicType.Description);
        }
        ReadNext();
    }

    @SuppressWarnings("deprecation")
    private void ReadNext()
    {
        if (_ReadQueue.isEmpty())
        {
            _ReadQueue = null;
            _CallBack.OnReadConfigCallBack(true, _ReadValues);
            return;
        }
        BluetoothGattCharacteristic c = Characteristic(_ReadQueue.peek());
        if (c == null || !_Gatt.readCharacteristic(c))
        {
            _ReadQueue = null;
            Post(new Runnable()
            {
                public void run()
                {
                    _CallBack.OnReadConfigCallBack(false, _ReadValues);
                }
            });
        }
    }

    private void Read(final UUID uuid, final byte[] value, final int status)
    {
        Post(new Runnable()
        {
            public void run()
            {
                if (_ReadQueue == null)
                {
                    _CallBack.OnReadCallBack(uuid, value);
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS || value == null)
                {
                    _ReadQueue = null;
                    _CallBack.OnReadConfigCallBack(false, _ReadValues);
                    return;
                }
                _ReadValues.put(uuid.toString().toLowerCase(), value);
                _ReadQueue.poll();
                ReadNext();
            }
        });
    }

    /** Config block, then the texts the caller filled, then a new token if one was given. */
    private void WriteConfig(Device device)
    {
        byte[] v = new byte[25];
        Put(v, 0, device.Interval < 0 ? 0xFFFF : device.Interval, 2);
        v[2] = (byte) (device.TransmitPower == -1000 ? 0x80 : device.TransmitPower);
        v[3] = (byte) (device.MeasuredPower == -1000 ? 0x80 : device.MeasuredPower);
        Put(v, 4, device.SamplingInterval < 0 ? 0xFFFFFFFFL : device.SamplingInterval, 4);
        Put(v, 8, device.SaveInterval < 0 ? 0xFFFF : device.SaveInterval, 2);
        Put(v, 10, device.SaveInterval2 < 0 ? 0xFFFF : device.SaveInterval2, 2);
        Put(v, 12, 0xFFFF, 2);
        v[14] = (byte) (device.IsSaveOverwrite ? 1 : 0);
        PutSigned(v, 15, device.LT, 10);
        PutSigned(v, 17, device.HT, 10);
        v[19] = (byte) (device.TripStatus < 0 ? 0xFF : device.TripStatus);
        v[20] = (byte) (device.LDOPower < 0 ? 0xFF : device.LDOPower);
        PutSigned(v, 21, device.LDOVoltage, 100);
        PutSigned(v, 23, device.LDOTemp, 10);
        _WriteQueue = new LinkedList<Object[]>();
        _WriteQueue.add(new Object[]{CharacteristicType.Config, v});
        if (device.Name != null)
        {
            _WriteQueue.add(new Object[]{CharacteristicType.Name, device.Name.getBytes(Charset.forName("UTF-8"))});
        }
        if (device.Notes != null)
        {
            _WriteQueue.add(new Object[]{CharacteristicType.Notes, device.Notes.getBytes(Charset.forName("UTF-8"))});
        }
        if (device.Description != null)
        {
            _WriteQueue.add(new Object[]{CharacteristicType.Description, device.Description.getBytes(Charset.forName("UTF-8"))});
        }
        if (device.Token != null && !device.Token.isEmpty())
        {
            _WriteQueue.add(new Object[]{CharacteristicType.ChangeToken, Ascii(device.Token)});
        }
        WriteNext();
    }

    private void WriteNext()
    {
        if (_WriteQueue.isEmpty())
        {
            _WriteQueue = null;
            _CallBack.OnWriteConfigCallBack(true);
            return;
        }
        Object[] next = _WriteQueue.peek();
        Write((CharacteristicType) next[0], (byte[]) next[1]);
    }

    @SuppressWarnings("deprecation")
    private void Write(CharacteristicType type, byte[] value)
    {
        BluetoothGattCharacteristic c = Characteristic(type);
        if (c != null)
        {
            c.setValue(value);
            c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
        if (c == null || !_Gatt.writeCharacteristic(c))
        {
            final UUID uuid = _Handle.GetCharacteristicUUID(type);
            Post(new Runnable()
            {
                public void run()
                {
                    Written(uuid, false);
                }
            });
        }
    }

    private void Written(UUID uuid, boolean ok)
    {
        if (_WriteQueue == null)
        {
            _CallBack.OnWriteCallBack(uuid, ok);
            return;
        }
        if (!ok)
        {
            _WriteQueue = null;
            _CallBack.OnWriteConfigCallBack(false);
            return;
        }
        _WriteQueue.poll();
        WriteNext();
    }

    private void Changed(final UUID uuid, final byte[] value)
    {
        Post(new Runnable()
        {
            public void run()
            {
                _CallBack.OnReceiveCallBack(uuid, value);
            }
        });
    }

    /** Runs r on the main thread unless this service was disposed by then. */
    private void Post(final Runnable r)
    {
        _Handler.post(new Runnable()
        {
            public void run()
            {
                if (!_IsDisposed)
                {
                    r.run();
                }
            }
        });
    }

    private BluetoothGattCharacteristic Characteristic(CharacteristicType type)
    {
        if (_Gatt == null)
        {
            return null;
        }
        BluetoothGattService service = _Gatt.getService(_Handle.GetServiceUUID());
        return service == null ? null : service.getCharacteristic(_Handle.GetCharacteristicUUID(type));
    }

    private String Key(CharacteristicType type)
    {
        return _Handle.GetCharacteristicUUID(type).toString().toLowerCase();
    }

    private static byte[] Ascii(String s)
    {
        return s == null ? new byte[0] : s.getBytes(Charset.forName("US-ASCII"));
    }

    private static void Put(byte[] v, int at, long value, int length)
    {
        for (int i = length - 1; i >= 0; i--)
        {
            v[at + i] = (byte) value;
            value >>= 8;
        }
    }

    private static long Get(byte[] v, int at, int length)
    {
        long value = 0;
        for (int i = 0; i < length; i++)
        {
            value = (value << 8) | (v[at + i] & 0xFF);
        }
        return value;
    }

    /** A signed 16-bit value in 1/scale units; -1000 is the 0x8000 marker. */
    private static void PutSigned(byte[] v, int at, double value, int scale)
    {
        Put(v, at, value == -1000 ? 0x8000 : Math.round(value * scale), 2);
    }

    private static double Signed(byte[] v, int at, int scale)
    {
        int raw = (short) Get(v, at, 2);
        return raw == Short.MIN_VALUE ? -1000 : (double) raw / scale;
    }
}
