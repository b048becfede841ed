package com.TZONE.Bluetooth.Temperature.Model;

import java.util.UUID;

/**
 * Stands for the logger SDK's CharacteristicHandle: the UUIDs of the logger's GATT service and
 * characteristics. All share one base; the 16 bits after "7a6f" tell them apart.
 */
public class CharacteristicHandle
{
    /** The 2902 descriptor that switches notifications on and off. */
    public static final UUID ClientConfigUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public UUID GetServiceUUID()
    {
        return Make(0);
    }

    public UUID GetCharacteristicUUID(CharacteristicType type)
    {
        return Make(type.ordinal() + 1);
    }

    /** The type a UUID stands for, or null for anything else. */
    public CharacteristicType GetCharacteristicType(UUID uuid)
    {
        for (CharacteristicType type : CharacteristicType.values())
        {
            if (GetCharacteristicUUID(type).equals(uuid))
            {
                return type;
            }
        }
        return null;
    }

    private static UUID Make(int n)
    {
        return UUID.fromString(String.format("7a6f%04x-4c6f-6767-6572-424c45303031", n));
    }
}
