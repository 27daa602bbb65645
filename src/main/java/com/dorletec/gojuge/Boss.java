/*
 * Holds one boss timer: its name, map, refresh interval, a yanchi value, and flags for a running
 * timer and for auto mode. startTimer marks the timer as running and sets the next refresh time to
 * now plus the interval. timeOver only clears the running flag, so the stored next refresh time
 * stays as it was.
 */
package com.dorletec.gojuge;

import java.io.Serializable;

public class Boss implements Serializable{
    private String name;
    private long nextRefreshTime;
    private boolean isTimerStarted;
    private long refreshInterval;//刷新间隔
    private long yanchi;
    private boolean isAutoMode;//是否自动轮轴,

    public String getMap() {
        return map;
    }

    public void setMap(String map) {
        this.map = map;
    }

    private String map;

    public long getYanchi() {
        return yanchi;
    }

    public void setYanchi(long yanchi) {
        this.yanchi = yanchi;
    }

    public boolean isAutoMode() {
        return isAutoMode;
    }

    public void setAutoMode(boolean autoMode) {
        isAutoMode = autoMode;
    }

    public Boss(String name, long nextRefreshTime, boolean isTimerStarted, long refreshInterval, boolean autoMode) {
        this.name = name;
        this.refreshInterval = refreshInterval;
        this.nextRefreshTime = nextRefreshTime;
        this.isTimerStarted = isTimerStarted;
        this.isAutoMode=autoMode;

    }

    public String getName() {
        return name;
    }

    public long getNextRefreshTime() {
        return nextRefreshTime;
    }

    public boolean isTimerStarted() {
        return isTimerStarted;
    }

    public void timeOver() {
        isTimerStarted = false;
    }

    public void startTimer() {
        this.isTimerStarted = true;
        updateNextRefreshTime();
    }

    /**
     * The interval is added to epoch milliseconds, so it is counted in milliseconds: 600000 puts
     * the next refresh ten minutes ahead.
     */
    public void updateNextRefreshTime() {
        nextRefreshTime = System.currentTimeMillis() + refreshInterval;
    }
}
