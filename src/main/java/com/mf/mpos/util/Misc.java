/*
 * Formats bytes as uppercase hexadecimal text, two digits per byte.
 */
package com.mf.mpos.util;

public class Misc
{
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String hex2asc(byte[] data)
    {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking after the shift drops sign extension, so byte -1 gives FF.
            sb.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }
}
