package T;

final class I {
    public static int backgroundColor = 0x1FFFF80;
    public static int scrollDelay = 0x1001964;
    public static byte lightFlags = (byte) 3;
    public static byte hyphenation = (byte) 1;
    public static byte vibrate = (byte) 0;
    public static byte displayFlags = (byte) 65;
    public static byte scrollFlags = (byte) 64;
    public static short fullScreen = (short) 256;
    public static String registeredTo = "";
}
