package tzone.btlogger.Model;

/**
 * A Bluetooth printer: name, upper-case MAC address and whether it is paired.
 */
public class Printer {
    public String Name;
    public String MacAddress;
    public boolean IsPair;
}
