/*
 * Static helpers: a relative-time label for an epoch-millisecond timestamp, an expiry check on the
 * "vipExpire" value stored through UserData, and the lowercase hex MD5 that WifiDialog uses to
 * sign its request.
 */
package com.dorletec.gojuge;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * 刚刚, N分钟前, N小时前, N天前 within a month, else the date.
     */
    public static String formatFriendly(long time) {
        long diff = System.currentTimeMillis() - time;
        if (diff < MINUTE) {
            return "刚刚";
        } else if (diff < HOUR) {
            // Each unit truncates by integer division, so 90 minutes ago gives 1小时前 and 29.9 days
            // ago gives 29天前.
            return diff / MINUTE + "分钟前";
        } else if (diff < DAY) {
            return diff / HOUR + "小时前";
        } else if (diff < 30 * DAY) {
            return diff / DAY + "天前";
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(time));
    }

    /**
     * True while the membership bought last is running. Only a completed payment sets "vipExpire".
     */
    public static boolean isNotExpired(Context context) {
        // The value is an epoch-millisecond string; the default "0" makes a never-saved key read
        // as expired, and a non-numeric value makes parseLong throw.
        long expire = Long.parseLong(new UserData(context).getDate("vipExpire", "0"));
        return expire > System.currentTimeMillis();
    }

    /**
     * Lowercase hex MD5 of the UTF-8 bytes.
     */
    public static String calculateMd5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns each signed byte into 0–255 so %02x prints exactly two
                // digits (-1 becomes "ff"); the 16-byte digest yields 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
