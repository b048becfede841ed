package com.TZONE.Bluetooth.Temperature.Model;

/**
 * Stands for the logger SDK's CharacteristicType: the logger's GATT characteristics. Their
 * contents are described at the top of ConfigService.
 */
public enum CharacteristicType
{
    Token,
    SyncMode,
    SN,
    Name,
    Config,
    Time,
    Notes,
    Description,
    ChangeToken,
    Data,
    Light,
    Firmware
}
