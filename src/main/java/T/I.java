/*
 * Mutable static settings shared across the program: ML's settings form shows and rewrites them,
 * and SF reads the bold bit when choosing a font.
 */
package T;

final class I {
    public static int backgroundColor = 0x1FFFF80;
    public static int scrollDelay = 0x1001964;
    public static byte lightFlags = 3;
    public static byte hyphenation = 1;
    public static byte vibrate = 0;
    public static byte displayFlags = 65;
    public static byte scrollFlags = 64;
    public static short fullScreen = 256;
    public static String registeredTo = "";
}
