package com.dorletec.gojuge;

public class MD5Util {
    public static String Md5(String text) {
        return Utils.calculateMd5(text);
    }
}
