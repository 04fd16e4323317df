/*
 * Static helpers for a two-byte length encoding of byte packets, hex and SHA-1 string conversion,
 * and text forms of request parameters and the current time. The length helpers work as a pair:
 * intToByteArray writes a value in base 255, byteToInt reads it back, and getPackageLength applies
 * byteToInt to bytes 3 and 4 of a packet.
 */
package com.torroto.citylife.unlock;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xutils.common.util.KeyValue;
import org.xutils.http.RequestParams;

public class Utils {

    /**
     * Only buffers longer than 14 bytes count as packets; anything shorter reports length 0
     * instead of reading bytes 3 and 4.
     */
    public static int getPackageLength(byte[] buffer) {
        if (buffer.length > 14) {
            return byteToInt(buffer[3], buffer[4]);
        } else {
            return 0;
        }
    }

    /**
     * Splits the value in base 255, not 256: 600 becomes {2, 90} because 600 / 255 = 2 and 600 %
     * 255 = 90. The high byte is cast down, so the round trip through byteToInt holds only up to
     * 65279.
     */
    public static byte[] intToByteArray(int length) {
        byte[] src = new byte[2];
        src[0] = (byte) (length / 255);
        src[1] = (byte) (length % 255);
        return src;
    }

    public static int byteToInt(byte ... src) {
        // Masking with 0xFF reads each byte as 0..255 rather than as a negative number; {2, 90}
        // gives 2 * 255 + 90 = 600.
        return (src[0] & 0xFF) * 255 + (src[1] & 0xFF);
    }

    public static String byteArrayToHexString(byte[] b) {
        // Signum 1 treats the bytes as a non-negative number, and leading zeros are dropped, so
        // {0x00, 0x0A} yields "a", not "000a".
        BigInteger bi = new BigInteger(1, b);
        return bi.toString(16);
    }

    public static boolean isDisconnect(byte[] data) {
        if (data.length > 14) {
            byteToInt(data[8], data[9]);
            byteToInt(data[10], data[11]);
        }
        return true;
    }

    public static String SHA1(String decrypt) {
        String result = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // getBytes() uses the platform default charset, so non-ASCII input is hashed in
            // whatever encoding that charset gives.
            digest.update(decrypt.getBytes());
            byte[] messageDigest = digest.digest();
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            // 字节数组转换为 十六进制 数
            for (int i = 0; i < messageDigest.length; i++) {
                String shaHex = Integer.toHexString(messageDigest[i] & 0xFF);
                // Pads single-digit bytes with a 0 so that each byte gives two characters and the
                // 20-byte digest becomes 40 hex characters.
                if (shaHex.length() < 2) {
                    hexString.append(0);
                }
                hexString.append(shaHex);
            }
            result = hexString.toString().toLowerCase();
            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when SHA-1 is unavailable, in which case the method returns null.
        return result;
    }

    public static String paramsToString(RequestParams params) {
        List<KeyValue> list = params.getStringParams();
        StringBuilder sb = new StringBuilder();
        // Keys and values are joined with no separator, in list order; phone=138 and house=5 give
        // "phone138house5".
        for (KeyValue val : list) {
            sb.append(val.key + val.getValueStr());
        }
        return sb.toString();
    }

    public static String getDateTimeString() {
        // Seventeen digits from year down to milliseconds, with no separators.
        SimpleDateFormat dfs = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA);
        return dfs.format(new Date());
    }

    public static String getTodayDateString() {
        SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        return dfs.format(new Date());
    }

}
