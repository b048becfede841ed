package com.TZONE.Bluetooth;

/**
 * Stands for the logger SDK's settings class (com.TZONE.Bluetooth.AppConfig); the app's
 * tzone.btlogger.AppConfig extends it. Written from its callers.
 */
public class AppConfig
{
    /**
     * How long a connection may take, in milliseconds (the screens' watchdogs wait this long).
     */
    public static int ConnectTimeout = 10000;
}
