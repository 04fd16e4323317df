/*
 * Static, stateless helpers: a two-byte base-255 length codec and a packet-length reader built on
 * it, hex conversion, SHA-1 hex digests, flattening xUtils request parameters into one string, and
 * timestamp strings.
 */
package com.torroto.citylife.unlock2;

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
     * Header size in bytes; a packet must be longer than this before header fields are read from
     * it.
     */
    private static int headLength = 14;

    /**
     * Reads the length from bytes 3 and 4 with byteToInt; for data of 14 bytes or fewer it returns
     * 0 instead of reading past a short header.
     */
    public static int getPackageLength(byte[] data) {
        int packageLength = 0;
        if (data.length > 14) {
            packageLength = byteToInt(data[3], data[4]);
        }
        return packageLength;
    }

    /*
   *   int转两个字节
   *    1.高位为除以255的商，低位为除以255的余数
   *    2.以两个byte的方式返回
   */
    public static byte[] intToByteArray(int data) {
        byte[] bytes = new byte[2];
        // Base 255, not 256: for 600 the high byte is 600 / 255 = 2 and the low byte is 600 % 255
        // = 90, giving {2, 90}.
        bytes[0] = (byte) (data / 255);
        bytes[1] = (byte) (data % 255);
        return bytes;
    }

    public static int byteToInt(byte... data) {
        int intVal = 0;
        // Inverse of intToByteArray: masking with 0xFF reads each byte as 0 to 255, so {2, 90}
        // gives 2 * 255 + 90 = 600.
        intVal = (data[0] & 0xFF) * 255 + (data[1] & 0xFF);
        return intVal;
    }

    public static String byteArrayToHexString(byte[] data) {
        // Signum 1 reads the bytes as an unsigned number; leading zeros are dropped, so {0x00,
        // 0x0A} becomes "a", not "000a".
        String hex = new BigInteger(1, data).toString(16);
        return hex;
    }

    public static boolean isDisconnect(byte[] data) {
        if (data.length > headLength) {
            int port = byteToInt(data[8], data[9]);
            int received = byteToInt(data[10], data[11]);
        }

        return true;
    }

    /**
     * @param decrypt 需加密字符串.
     * @return SHA-1加密.
     */
    public static String SHA1(String decrypt) {
        String outPutStr = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(decrypt.getBytes());
            byte messageDigest[] = digest.digest();
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            // 字节数组转换为 十六进制 数
            for (byte aMessageDigest : messageDigest) {
                // Masking gives 0 to 255, and one-digit results get a leading zero, so byte 0x0A
                // becomes "0a" and the result is always 40 hex characters.
                String shaHex = Integer.toHexString(aMessageDigest & 0xFF);
                if (shaHex.length() < 2) {
                    hexString.append(0);
                }
                hexString.append(shaHex);
            }
            // If SHA-1 is unavailable, the exception is only printed and the method returns null.
            outPutStr = hexString.toString().toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return outPutStr;
    }


    /**
     * 依次拼接参数(name+value)返回
     *
     * @param params .
     * @return .
     */
    public static String paramsToString(RequestParams params) {
        List<KeyValue> stringParams = params.getStringParams();
        StringBuilder sb = new StringBuilder();
        for (KeyValue val : stringParams) {
            // Keys and values are joined with no separators, in list order: a=1, b=2 gives "a1b2".
            sb.append(val.key + val.getValueStr());
        }

        return sb.toString();
    }


    public static String getDateTimeString() {
        // 17 digits down to milliseconds, in the device's default time zone.
        SimpleDateFormat dfs = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA);
        return dfs.format(new Date());
    }

    public static String getTodayDateString() {
        SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        return dfs.format(new Date());
    }

}
