/*
 * Loads the native katago library when the class loads, and declares its native init and analyze
 * methods.
 */
package com.dorletec.gojuge;

public class KataGoWrapper {
    static {
        System.loadLibrary("katago");
    }

    public native boolean init(String modelPath, String configPath);

    public native String analyze(String paramUrlJson);

}
