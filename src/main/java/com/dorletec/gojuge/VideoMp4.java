package com.dorletec.gojuge;

/**
 * One drift bottle as the bottle server lists it.
 */
public class VideoMp4 {
    public String id;
    public String content;
    public String wx;
    public String gender;
    public String publishtime;
}
