package com.TZONE.Bluetooth;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Stands for the logger SDK's connection callback: ConfigService reports through it, always on
 * the main thread.
 */
public interface IConfigCallBack
{
    void OnConnected();

    void OnDisConnected();

    void OnServicesed(List<BLEGattService> services);

    void OnReadCallBack(UUID uuid, byte[] datas);

    void OnWriteCallBack(UUID uuid, boolean isSuccess);

    void OnWriteConfigCallBack(boolean isSuccess);

    /** values: characteristic UUID (lower-case text) -> the bytes read. */
    void OnReadConfigCallBack(boolean isSuccess, HashMap<String, byte[]> values);

    void OnReceiveCallBack(UUID uuid, byte[] datas);
}
