/*
 * Realm-stored record of one past result, with public fields and bean-style accessors; the empty
 * constructor lets Realm and deserialization create instances.
 */
package com.dorletec.gojuge;

import io.realm.RealmObject;

import java.io.Serializable;

public class History extends RealmObject implements Serializable{
    String id;
    /**
     * HistoryAdapter passes this value to Utils.formatFriendly for the row's first line.
     */
    long time; //时间戳

    public String moreUrl;
    public String title;
    public String pic;
    public String airTime;
    /**
     * HistoryActivity returns this string under the json extra and getTitle under the score extra.
     */
    public String score; //打分结果
    public History(){

    }

    public String getMoreUrl() {
        return moreUrl;
    }

    public void setMoreUrl(String moreUrl) {
        this.moreUrl = moreUrl;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getAirTime() {
        return airTime;
    }

    public void setAirTime(String airTime) {
        this.airTime = airTime;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }
}
