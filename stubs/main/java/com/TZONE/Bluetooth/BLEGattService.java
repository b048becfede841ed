package com.TZONE.Bluetooth;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stands for the logger SDK's BLEGattService: one GATT service found on a connected logger and
 * the characteristics it holds. Written from its callers.
 */
public class BLEGattService
{
    public UUID ServiceUUID;
    public List<UUID> CharacteristicUUIDs = new ArrayList<UUID>();
}
