package T;

final class I {
    public static int backgroundColor = 0x1FFFF80;
    public static int textColor = 0x1001964;
    public static byte lightFlags = (byte) 3;
    public static byte searchMode = (byte) 1;
    public static byte vibrate = (byte) 0;
    public static byte displayFlags = (byte) 65;
    public static byte extraFlags = (byte) 64;
    public static short blockSize = (short) 256;
    public static String registeredTo = "";
}
