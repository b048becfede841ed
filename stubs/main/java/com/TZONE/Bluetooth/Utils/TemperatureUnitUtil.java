// Replacement for the logger maker's SDK utility (com.TZONE.Bluetooth.Utils.TemperatureUnitUtil),
// written from the app's callers. Temperatures are stored in Celsius; AppConfig.TemperatureUnit
// (0-4) picks the display unit: 0 Celsius, 1 Fahrenheit, 2 Kelvin, 3 Rankine, 4 Reaumur.
package com.TZONE.Bluetooth.Utils;

public class TemperatureUnitUtil {
    private static final String[] Symbols = {"°C", "°F", "K", "°R", "°Ré"};
    private double Celsius;

    public TemperatureUnitUtil() {
    }

    public TemperatureUnitUtil(double celsius) {
        Celsius = celsius;
    }

    /** The stored value in the unit, to 2 decimals. */
    public double GetTemperature(int unit) {
        double v;
        switch (unit) {
            case 1: v = Celsius * 1.8 + 32; break;
            case 2: v = Celsius + 273.15; break;
            case 3: v = (Celsius + 273.15) * 1.8; break;
            case 4: v = Celsius * 0.8; break;
            default: v = Celsius;
        }
        return Round(v);
    }

    /** The value in the unit with one decimal and the unit's symbol, e.g. "25.3°C". */
    public String GetStringTemperature(int unit) {
        return StringUtil.ToString(GetTemperature(unit), 1) + Symbols[unit >= 1 && unit <= 4 ? unit : 0];
    }

    /** A value given in the unit, back in Celsius, to 2 decimals. */
    public double GetTemperature(int unit, double value) {
        double c;
        switch (unit) {
            case 1: c = (value - 32) / 1.8; break;
            case 2: c = value - 273.15; break;
            case 3: c = value / 1.8 - 273.15; break;
            case 4: c = value / 0.8; break;
            default: c = value;
        }
        return Round(c);
    }

    private static double Round(double v) {
        return Math.round(v * 100.0) / 100.0;
    }
}
