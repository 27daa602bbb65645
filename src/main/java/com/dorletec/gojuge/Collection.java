/*
 * Realm-stored record of one boss timer entry, holding its map, boss, position, interval settings
 * and due time, with id as the primary key. Its fields can be read directly within the package and
 * also through getters and setters.
 */
package com.dorletec.gojuge;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;

public class Collection extends RealmObject implements Serializable {
	@PrimaryKey
	int id;
	public String mapName;
	public String bossName;
	/**
	 * The number as entered: it counts minutes when timeType is 1 and seconds otherwise, as
	 * BossDialog computes it.
	 */
	public int refreshMinute;
	public int leftMinute;
	public long deathTime;
	/**
	 * The due time in epoch milliseconds; liveTime holds it as HH:mm text.
	 */
	public long refreshTime;
	public String liveTime;
	/**
	 * The creation time in epoch milliseconds, which BossAdapter shows as the row date.
	 */
	long time;

	public String bossStatus;
    /**
     * 1 for minutes and 2 for seconds, copied from the stored timetype setting.
     */
    public int timeType;

    public String bosspostion;
    public    int refreshmode;//模式，0LED模式，1悬浮窗模式

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMapName() {
		return mapName;
	}

	public void setMapName(String mapName) {
		this.mapName = mapName;
	}

	public String getBossName() {
		return bossName;
	}

	public void setBossName(String bossName) {
		this.bossName = bossName;
	}

	public int getRefreshMinute() {
		return refreshMinute;
	}

	public void setRefreshMinute(int refreshMinute) {
		this.refreshMinute = refreshMinute;
	}

	public int getLeftMinute() {
		return leftMinute;
	}

	public void setLeftMinute(int leftMinute) {
		this.leftMinute = leftMinute;
	}

	public long getDeathTime() {
		return deathTime;
	}

	public void setDeathTime(long deathTime) {
		this.deathTime = deathTime;
	}

	public long getRefreshTime() {
		return refreshTime;
	}

	public void setRefreshTime(long refreshTime) {
		this.refreshTime = refreshTime;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getBossStatus() {
		return bossStatus;
	}

	public void setBossStatus(String bossStatus) {
		this.bossStatus = bossStatus;
	}

	public String getLiveTime() {
		return liveTime;
	}

	public void setLiveTime(String liveTime) {
		this.liveTime = liveTime;
	}

    public int getTimeType() {
        return timeType;
    }

    public void setTimeType(int timeType) {
        this.timeType = timeType;
    }

    public String getBosspostion() {
        return bosspostion;
    }

    public void setBosspostion(String bosspostion) {
        this.bosspostion = bosspostion;
    }

    public int getRefreshmode() {
        return refreshmode;
    }

    public void setRefreshmode(int refreshmode) {
        this.refreshmode = refreshmode;
    }
}
