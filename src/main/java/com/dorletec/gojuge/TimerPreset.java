/*
 * Serializable model of a game-clock preset, holding an id, a display name, a timing method
 * (absolute, byo-yomi or Fischer increment) and durations in milliseconds. The three short
 * constructors fix the method and zero the fields it does not use, while the full constructor and
 * the setters accept any combination unchecked. formatMillisToMinSec, getDescription and
 * getDisplayString turn the durations into readable text, and getMethodName supplies the method
 * label. Equality and hashing depend only on the id.
 */
package com.dorletec.gojuge;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * 预设计时方案模型类
 */
public class TimerPreset implements Serializable {

    /**
     * TimerListActivity persists these names via name(), so renaming a constant changes stored
     * preference values.
     */
    public enum TimingMethod {
        ABSOLUTE, BYOYOMI, FISCHER
    }

    /**
     * The sole basis for equals and hashCode, and the value saved as the selected preset.
     */
    private String id;
    private String name;
    private TimingMethod timingMethod;
    /**
     * All durations are milliseconds; byoyomiPeriods is a count used only with BYOYOMI.
     */
    private long mainTimeMillis;
    private int byoyomiPeriods;
    private long byoyomiTimeMillis;
    private long incrementMillis;

    // 构造函数
    public TimerPreset() {
    }

    // 包干制
    public TimerPreset(String id, String name, long mainTimeMillis) {
        // Absolute time uses only the main time, and the remaining fields are set to 0 so saved
        // preferences hold zeros.
        this.id = id;
        this.name = name;
        this.timingMethod = TimingMethod.ABSOLUTE;
        this.mainTimeMillis = mainTimeMillis;
        this.byoyomiPeriods = 0;
        this.byoyomiTimeMillis = 0;
        this.incrementMillis = 0;
    }

    // 读秒制
    public TimerPreset(String id, String name, long mainTimeMillis, int byoyomiPeriods, long byoyomiTimeMillis) {
        // Chosen by the five-argument form (long, int, long): main time, number of periods and the
        // length of each period.
        this.id = id;
        this.name = name;
        this.timingMethod = TimingMethod.BYOYOMI;
        this.mainTimeMillis = mainTimeMillis;
        this.byoyomiPeriods = byoyomiPeriods;
        this.byoyomiTimeMillis = byoyomiTimeMillis;
        this.incrementMillis = 0;
    }

    // 加秒制
    public TimerPreset(String id, String name, long mainTimeMillis, long incrementMillis) {
        // The four-argument form (long, long) selects FISCHER, with incrementMillis added per
        // move.
        this.id = id;
        this.name = name;
        this.timingMethod = TimingMethod.FISCHER;
        this.mainTimeMillis = mainTimeMillis;
        this.incrementMillis = incrementMillis;
        this.byoyomiPeriods = 0;
        this.byoyomiTimeMillis = 0;
    }

    // 完整构造函数
    public TimerPreset(String id, String name, TimingMethod timingMethod, long mainTimeMillis, int byoyomiPeriods, long byoyomiTimeMillis, long incrementMillis) {
        // No check ties the fields to the method, so a BYOYOMI preset built here may carry a
        // nonzero increment.
        this.id = id;
        this.name = name;
        this.timingMethod = timingMethod;
        this.mainTimeMillis = mainTimeMillis;
        this.byoyomiPeriods = byoyomiPeriods;
        this.byoyomiTimeMillis = byoyomiTimeMillis;
        this.incrementMillis = incrementMillis;
    }

    // Getters
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public TimingMethod getTimingMethod() {
        return timingMethod;
    }

    public long getMainTimeMillis() {
        return mainTimeMillis;
    }

    public int getByoyomiPeriods() {
        return byoyomiPeriods;
    }

    public long getByoyomiTimeMillis() {
        return byoyomiTimeMillis;
    }

    public long getIncrementMillis() {
        return incrementMillis;
    }

    // Setters
    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTimingMethod(TimingMethod timingMethod) {
        this.timingMethod = timingMethod;
    }

    public void setMainTimeMillis(long mainTimeMillis) {
        this.mainTimeMillis = mainTimeMillis;
    }

    public void setByoyomiPeriods(int byoyomiPeriods) {
        this.byoyomiPeriods = byoyomiPeriods;
    }

    public void setByoyomiTimeMillis(long byoyomiTimeMillis) {
        this.byoyomiTimeMillis = byoyomiTimeMillis;
    }

    public void setIncrementMillis(long incrementMillis) {
        this.incrementMillis = incrementMillis;
    }

    /**
     * 将毫秒数格式化为 "X分钟" 或 "X秒" 或 "X分钟Y秒" 的形式
     *
     * @param millis 毫秒数
     * @return 格式化后的字符串
     */
    public static String formatMillisToMinSec(long millis) {
        // toSeconds truncates, so 1500 ms counts as 1 s. For 90000 ms the result is 90 s, which is
        // 1 min 30 s and gives "1分钟30秒"; 180000 gives "3分钟"; any value under 1000 gives "0秒".
        long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(millis);
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;

        if (minutes > 0 && seconds > 0) {
            return String.format(Locale.getDefault(), "%d分钟%d秒", minutes, seconds);
        } else if (minutes > 0) {
            return String.format(Locale.getDefault(), "%d分钟", minutes);
        } else {
            return String.format(Locale.getDefault(), "%d秒", seconds);
        }
    }

    /**
     * 获取用户友好的方案描述字符串
     *
     * @return 方案描述
     */
    public String getDescription() {
        String mainTimeStr = formatMillisToMinSec(this.mainTimeMillis); // 使用通用格式化方法
        // The same main time is printed on both sides because a preset gives both players one
        // shared main time.
        String desc = String.format(Locale.getDefault(), "%s vs %s", mainTimeStr, mainTimeStr);

        switch (timingMethod) {
            case BYOYOMI:
                String byoyomiStr = formatMillisToMinSec(this.byoyomiTimeMillis); // 使用通用格式化方法
                // byo_1m_3x20s yields "1分钟 vs 1分钟 | 读秒 3 次 20秒".
                desc += String.format(Locale.getDefault(), " | 读秒 %d 次 %s", byoyomiPeriods, byoyomiStr);
                break;
            case FISCHER:
                // The increment is truncated to whole seconds, so 2500 ms shows as 2s.
                long incSecs = TimeUnit.MILLISECONDS.toSeconds(incrementMillis);
                desc += String.format(Locale.getDefault(), " | 加秒 %ds", incSecs); // 显示实际的加秒值
                break;
            case ABSOLUTE:

                break;
        }
        return desc;
    }

    // 用于显示的完整方案字符串
    public String getDisplayString() {

        // 构建表达式
        String timeMethod = getMethodName(); // 例如 "读秒制"
        String description = "";

        long totalMainSec = TimeUnit.MILLISECONDS.toSeconds(this.mainTimeMillis);
        long mainMins = totalMainSec / 60;
        long mainSecs = totalMainSec % 60;

        // Minutes are not wrapped at 60, so 25 minutes gives "25:00" and 90 minutes gives "90:00".
        String mainTimeStr = String.format(Locale.getDefault(), "%02d:%02d", mainMins, mainSecs);
        description = mainTimeStr; // 起始部分

        switch (this.timingMethod) {
            case BYOYOMI:
                long byoSecsTotal = TimeUnit.MILLISECONDS.toSeconds(this.byoyomiTimeMillis);
                // Period length is shown in seconds only: byo_20m_3x1m adds " + 3x60s".
                description += String.format(Locale.getDefault(), " + %dx%ds",
                        this.byoyomiPeriods, byoSecsTotal);
                break;
            case FISCHER:
                long incSecs = TimeUnit.MILLISECONDS.toSeconds(this.incrementMillis);
                description += String.format(Locale.getDefault(), " + %ds/move", incSecs);
                break;
            case ABSOLUTE:
                // 包干制没有额外描述
                break;
        }
        // fischer_3m_3s renders as "加秒制 (加秒制 - 03:00 + 3s/move)", because its name equals the
        // method label.
        return this.name + " (" + timeMethod + " - " + description + ")";
    }

    /**
     * 获取计时方法的中文名称。
     */
    public String getMethodName() {
        // The three cases cover every current constant, so the default branch is reached by none
        // of them.
        switch (this.timingMethod) {
            case BYOYOMI:
                return "读秒制";
            case FISCHER:
                return "加秒制";
            case ABSOLUTE:
                return "包干制";
            default:
                return "未知";
        }
    }

    // equals() and hashCode() - 基于 id
    @Override
    public boolean equals(Object o) {
        // Two presets with the same id are equal even when their times differ, and two presets
        // whose ids are both null are equal too.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimerPreset that = (TimerPreset) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Hashes only the id, which keeps it consistent with equals.
        return Objects.hash(id);
    }
}
