/*
 * Turns bytes into upper-case hex text and reads the angle from the start of such text.
 */
package com.mitabex.fongool.utils;

public class BufChangeHex {

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(byteToHex(b));
        }
        return sb.toString();
    }

    public static String byteToHex(byte b) {
        // Masking gives 0 to 255, so each byte is exactly two digits: -1 becomes FF.
        return String.format("%02X", b & 0xFF);
    }

    /**
     * The appendix starts with the device's angle in degrees as two bytes, high byte first, as
     * the control link sends it: "010A" is 266.
     */
    public static float getAngle(String hex) {
        if (hex == null || hex.length() < 2) {
            return 0f;
        }
        // Two or three digits are parsed as they are, so "0A" gives 10. Non-hex text throws
        // NumberFormatException.
        return Integer.parseInt(hex.substring(0, Math.min(4, hex.length())), 16);
    }
}
