/*
 * Static helpers for converting between hex strings, byte arrays, integers and chars, plus DES key
 * adjustments, byte and char array comparison and Calendar formatting. The methods share no state
 * and can be called in any order. Most multi-byte conversions are big-endian; the offset-based
 * BytesToInt is the one little-endian exception. Parsing methods report bad input with
 * ToolsException, except HexToBytes_NoEx, which returns null.
 */
package de.zaltevik.mw.util.tlv;

import java.util.Calendar;

public class MBTools {

    // constants for various string format representations of a date
    public final static int TEXTFORMAT_DATE = 0;
    public final static int TEXTFORMAT_DATEANDTIME = 1;

    /**
     * convert 2-Key-DES key into 3-Key-DES key
     * 
     * @param DES2Key 16-byte 2 key DES key.
     *            Is returned unaltered if key is 24 bytes long.
     * @return Equivalent 3 key DES key, or null if the given key is shorter than 16 bytes.
     */
    public static byte[] DES2toDES3(byte[] DES2Key) {
        // Any key of 16 to 23 bytes, or longer than 24, is treated as two-key: the first 16 bytes
        // are kept and the first 8 repeated, giving K1 K2 K1.
        if (DES2Key.length < 16) {
            return null;
        }
        if (DES2Key.length == 24) {
            return DES2Key;
        }
        byte[] result = new byte[24];
        System.arraycopy(DES2Key, 0, result, 0, 16);
        System.arraycopy(DES2Key, 0, result, 16, 8);

        return result;
    }

    /**
     * Each character pair becomes one byte, high nibble first, in either case, so "0aFF" gives
     * {0x0A, 0xFF}. With an odd length the last character is never read, because the array holds
     * length/2 bytes and the loop stops at length-1. Any other character throws, and the message
     * contains the whole input.
     */
    public static byte[] HexToBytes(String s) throws ToolsException {
        byte[] Result = new byte[s.length() / 2];

        for (int i = 0; i < s.length() - 1; i += 2) {
            int k = 0;
            int j = s.charAt(i);
            if (j >= 'A' && j <= 'F') {
                j = j + 10 - 'A';
            } else if (j >= 'a' && j <= 'f') {
                j = j + 10 - 'a';
            } else if (j >= '0' && j <= '9') {
                j -= '0';
            } else {
                throw new ToolsException(
                        "toBytes(String):\"" + s + "\" is not valid");
            }
            k = j << 4;

            j = s.charAt(i + 1);
            if (j >= 'A' && j <= 'F') {
                j = j + 10 - 'A';
            } else if (j >= 'a' && j <= 'f') {
                j = j + 10 - 'a';
            } else if (j >= '0' && j <= '9') {
                j -= '0';
            } else {
                throw new ToolsException(
                        "toBytes(String):\"" + s + "\" is not valid");
            }
            k |= j;

            Result[i / 2] = (byte) k;
        }
        return Result;
    }

    /**
     * Catches every Throwable, prints its stack trace and returns null, so callers must check for
     * null instead of catching.
     */
    public static byte[] HexToBytes_NoEx(String string) {
        try {
            return HexToBytes(string);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Uppercase output, two characters per byte. The shift is masked with 0xf, so sign extension
     * of negative bytes is dropped: (byte)0xA5 gives "A5".
     */
    public static String BytesToHex(byte[] data) {
        String s = new String();

        for (int i = 0; i < data.length; i++) {
            int j;
            j = (data[i] >> 4) & 0xf;
            if (j < 10) {
                j += '0';
            } else {
                j = j - 10 + 'A';
            }
            s += (char) j;

            j = (data[i]) & 0xf;
            if (j < 10) {
                j += '0';
            } else {
                j = j - 10 + 'A';
            }
            s += (char) j;
        }

        return s;
    }

    /**
     * Same encoding over nLen bytes starting at offset; only the array's own bounds are checked.
     */
    public static String BytesToHex(byte[] data, int offset, int nLen) {
        String s = new String();

        for (int i = 0; i < nLen; i++) {
            int j;
            j = (data[i + offset] >> 4) & 0xf;
            if (j < 10) {
                j += '0';
            } else {
                j = j - 10 + 'A';
            }
            s += (char) j;

            j = (data[i + offset]) & 0xf;
            if (j < 10) {
                j += '0';
            } else {
                j = j - 10 + 'A';
            }
            s += (char) j;
        }

        return s;
    }

    /**
     * Big-endian: {0x01, 0x02} gives 258. The & 0xFF stops each byte being sign-extended. A full
     * 8-byte input starting with 0x80 or more gives a negative long, and an empty array gives 0.
     */
    public static long BytesToLong(byte[] data) throws ToolsException {
        long l = 0;

        if (data.length > 8) {
            throw new ToolsException("toLong(byte[]): input array too big!");
        }

        for (int i = 0; i < data.length; i++) {
            l <<= 8;
            l |= (data[i]) & 0xFF;
        }

        return l;
    }

    /**
     * Same big-endian scheme for up to four bytes.
     */
    public static int BytesToInt(byte[] data) throws ToolsException {
        int l = 0;
        /* assume: an int has 4 bytes */

        if (data.length > 4) {
            throw new ToolsException("toInt(byte[]): input array too big!");
        }

        for (int i = 0; i < data.length; i++) {
            l <<= 8;
            l |= (data[i]) & 0xFF;
        }

        return l;
    }

    /**
     * Unlike the overload above, this reads exactly four bytes little-endian: {0x01, 0x00, 0x00,
     * 0x00} gives 1.
     */
    public static int BytesToInt(final byte[] b, final int offset) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int shift = i * 8;
            value += (b[i + offset] & 0xFF) << shift;
        }
        return value;
    }

    /**
     * Big-endian pair at offset: {0x12, 0x34} gives 0x1234. Values of 0x8000 and above become
     * negative shorts.
     */
    public static short BytesToShort(byte[] data, int offset) throws ToolsException {
        int l = 0;

        if (data.length - offset < 2) {
            throw new ToolsException("toShort(byte[], int): input array too small!");
        }

        for (int i = 0; i < 2; i++) {
            l <<= 8;
            l |= (data[offset + i]) & 0xFF;
        }

        return ((short) l);
    }

    /**
     * Combined with the too-small check in the called overload, only arrays of exactly two bytes
     * pass.
     */
    public static short BytesToShort(byte[] data) throws ToolsException {
        if (data.length > 2) {
            throw new ToolsException("toShort(byte[]): input array too big!");
        }

        return BytesToShort(data, 0);
    }

    /*
     * copies a short into a 2-byte array starting at offset
     */
    public static void ShortToBytes(short s, byte[] data, int offset) {
        // High byte first, the inverse of BytesToShort(data, offset).
        data[offset] = ((byte) ((s >> 8) & 0xFF));
        data[offset + 1] = ((byte) ((s) & 0xFF));
    }

    /**
     * Big-endian: the most significant byte goes to index 0.
     */
    public static byte[] LongToBytes(long l) {
        byte[] Result = new byte[8];

        for (int i = 7; i >= 0; i--) {
            Result[7 - i] = (byte) (l >> (i * 8));
        }

        return Result;
    }

    public static boolean IsEqual(byte[] a1, byte[] a2) {
        if (a1 == null && a2 == null) {
            return true;
        }
        if ((a1 == null) || (a2 == null)) {
            return false;
        }
        if (a1.length != a2.length) {
            return false;
        }

        for (int i = 0; i < a1.length; i++) {
            if (a1[i] != a2[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Fixes bit 0 of each byte so the whole byte has an odd number of set bits. Bits 7 to 1 are
     * counted; bit 0 is cleared if that count is odd and set if it is even. So 0x00 becomes 0x01
     * and 0x03 becomes 0x02. A new array is returned, and null passes through.
     */
    public static byte[] setDESParity(byte[] inData) {
        if (inData == null) {
            return null;
        }
        byte[] outData = new byte[inData.length];

        for (int i = 0; i < inData.length; i++) {
            int bitCount = 0;
            for (int j = 7; j > 0; j--) {
                if ((inData[i] & (1 << j)) != 0) {
                    bitCount++;
                }
            }

            if ((bitCount % 2) != 0) {
                outData[i] = (byte) (inData[i] & 0xFE);
            } else {
                outData[i] = (byte) (inData[i] | 0x01);
            }
        }
        return outData;
    }

    @SuppressWarnings("boxing")
    public static String CalendarToString(Calendar c, int textformat, boolean withTimezone) {
        // Any textformat other than the two constants returns null. Every format field uses
        // argument index 1, so all fields are taken from the single Calendar. Output is
        // zero-padded year-month-day, optionally followed by hour:minute:second, and withTimezone
        // appends the zone's display name after a space.
        String formatString = null;
        // Attention: the '%1$td' in the date format strings refers to the
        // day-of-month of the first argument of String.format(...)
        switch (textformat) {
            case TEXTFORMAT_DATE: {
                formatString = "%1$tY-%1$tm-%1$td";
            }
                break;
            case TEXTFORMAT_DATEANDTIME: {
                formatString = "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS";
            }
                break;
            default: {
                return null;
            }
        }

        if (withTimezone) {
            formatString += " "
                    + c.getTimeZone().getDisplayName();
        }

        return String.format(formatString, c);
    }

    public static boolean IsEqual(char[] c1, char[] c2) {
        if ((c1 == null) && (c2 == null)) {
            return true;
        }
        if (c1 == null) {
            return false;
        }
        if (c2 == null) {
            return false;
        }
        if (c1.length != c2.length) {
            return false;
        }

        for (int i = 0; i < c1.length; i++) {
            if (c1[i] != c2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps only the low 8 bits of each char, so characters above 0xFF lose their high bits.
     */
    public static byte[] CharsToBytes(char[] c) {
        byte[] b = new byte[c.length];
        for (int i = 0; i < c.length; i++) {
            b[i] = (byte) c[i];
        }
        return b;
    }

    /**
     * Left-pads with zeros, or keeps only the rightmost bytes. For example, {1,2,3} at size 5
     * gives {0,0,1,2,3}, and at size 2 gives {2,3}. The pad loop mainly advances outOff to where
     * the copy begins; when the input is longer its bound is negative, so it does not run.
     */
    public static byte[] fixArraySize(byte[] in, int size) {
        byte[] out = new byte[size];

        int inOff = 0, outOff = 0, copyLen = 0;

        // Pad
        for (int i = 0; i < out.length - in.length; i++) {
            out[outOff++] = 0;
        }

        // Check if input is too long
        if (in.length > out.length) {
            inOff = in.length - out.length;
            copyLen = out.length;
        } else {
            copyLen = in.length;
        }

        // Copy
        System.arraycopy(in, inOff, out, outOff, copyLen);

        return out;
    }

}
