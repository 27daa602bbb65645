package com.dorletec.gojuge;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Adapter over the caller's Boss list, which it keeps by reference, so sorting here reorders that
 * list. Binding a row also sends alert broadcasts and may restart or end a boss timer.
 */
public class FloatBossAdapter extends BaseAdapter {
    private List<Boss> bossList;
    private Context context;

    public FloatBossAdapter(List<Boss> bossList, Context context) {
        this.bossList = bossList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return bossList.size();
    }

    @Override
    public Object getItem(int position) {
        return bossList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so it points at a different boss after a sort.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.boss_item, parent, false);
            holder = new ViewHolder();
            holder.bossName = convertView.findViewById(R.id.tv_boss_name);
            holder.countdown = convertView.findViewById(R.id.tv_boss_countdown);
            holder.refreshTime = convertView.findViewById(R.id.tv_boss_refresh_time);
            holder.startButton = convertView.findViewById(R.id.btn_start_timer);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Boss boss = bossList.get(position);
        holder.bossName.setText(boss.getName());

        // The listener is set again on every bind because rows are recycled. It reads the list at
        // click time, so it takes whichever boss holds this position then.
        holder.countdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dialogIntent = new Intent("SHOW_EDIT_DIALOG");
                dialogIntent.putExtra("boss", bossList.get(position));
                LocalBroadcastManager.getInstance(context).sendBroadcast(dialogIntent);

            }
        });

        if (boss.isTimerStarted()) {
            long timeLeftMillis = boss.getNextRefreshTime() - System.currentTimeMillis();
            if (timeLeftMillis > 0) {

                // Alert type defaults to "music" and lead time to "1" minute when nothing is
                // saved.
                String alertType = new UserData(context).getDate("type", "music");
                String min = new UserData(context).getDate("minute", "1");

                int leadSeconds = 60;
                // The default label shares the "1" case, so any unexpected value gives a 60-second
                // lead time.
                switch (min) {
                    default:
                    case "1":
                        leadSeconds = 1 * 60;
                        break;
                    case "3":
                        leadSeconds = 3 * 60;
                        break;
                    case "5":
                        leadSeconds = 5 * 60;
                        break;


                }
                String timeLeftFormatted = formatTimeLeft(timeLeftMillis);
                holder.countdown.setText(timeLeftFormatted);
                holder.refreshTime.setText(formatRefreshTime(boss.getNextRefreshTime()));
                // 60000 ms or less turns the countdown red; anything more resets it to white,
                // which a recycled row needs.
                if (timeLeftMillis <= TimeUnit.MINUTES.toMillis(1)) {
                    // Set the countdown text color to red if less than or equal to 1 minute
                    holder.countdown.setTextColor(Color.parseColor("#FF4B13"));
                } else {
                    // Set the countdown text color to white otherwise
                    holder.countdown.setTextColor(Color.WHITE);
                }

                // The alert fires only when the whole seconds left equal the lead time. With "3",
                // leadSeconds is 180, so any bind while 180000 to 180999 ms remain sends it. Every
                // bind in that second sends it again, and none is sent if no bind falls in it.
                if ((int) (timeLeftMillis / 1000) == leadSeconds) {
                    switch (alertType) {
                        case "smart":
                            Intent smartIntent = new Intent();
                            // The message uses the saved minute string, not leadSeconds.
                            String text = boss.getName() + "还有" + min + "分钟刷新";
                            // The bundled data, this sentence uses the string format
                            smartIntent.putExtra("text", text);
                            smartIntent.setAction("smart");
                            // Send broadcast
                            LocalBroadcastManager.getInstance(context).sendBroadcast(smartIntent);
                            break;

                        case "music":
                            // This mirrors the mapping for leadSeconds, so unknown values also send 1.
                            int minute = 1;
                            if (min.equals("1")) {
                                minute = 1;
                            }
                            if (min.equals("3")) {
                                minute = 3;
                            }
                            if (min.equals("5")) {
                                minute = 5;
                            }
                            Intent musicIntent = new Intent();
                            // The bundled data, this sentence uses int format
                            musicIntent.putExtra("value", minute);
                            musicIntent.setAction("playmusic");
                            // Send broadcast
                            LocalBroadcastManager.getInstance(context).sendBroadcast(musicIntent);
                            break;
                        case "vibrate":
                            Intent vibrateIntent = new Intent();
                            vibrateIntent.setAction("vibrate");
                            // Send broadcast
                            LocalBroadcastManager.getInstance(context).sendBroadcast(vibrateIntent);
                            break;
                    }
                }
            } else {
                // Expiry branch: time left is zero or negative. Its alert is sent before the timer
                // is restarted or ended.
                String alertType = new UserData(context).getDate("type", "music");
                switch (alertType) {
                    case "smart":
                        String text = boss.getName() + "已经刷新";
                        Intent smartIntent = new Intent();
                        // The bundled data, this sentence uses the string format
                        smartIntent.putExtra("text", text);
                        smartIntent.setAction("smart");
                        // Send broadcast
                        // LocalBroadcastManager broadcasts can only be received in the same process
                        LocalBroadcastManager.getInstance(context).sendBroadcast(smartIntent);
                        break;
                    case "music":
                        Intent musicIntent = new Intent();
                        // The bundled data, this time the int format is used
                        musicIntent.putExtra("value", 0);
                        musicIntent.setAction("playmusic");
                        // Send broadcast
                        LocalBroadcastManager.getInstance(context).sendBroadcast(musicIntent);
                        break;
                    case "vibrate":
                        Intent vibrateIntent = new Intent();
                        vibrateIntent.setAction("vibrate");
                        // Send broadcast
                        LocalBroadcastManager.getInstance(context).sendBroadcast(vibrateIntent);
                        break;
                }

                if (boss.isAutoMode()) {
                    boss.startTimer();
                } else {
                    boss.timeOver();

                }
            }
        } else {
            // A row without a running timer shows fixed text in both fields. The colour is reset
            // because a recycled row may still be red.
            holder.countdown.setText("已刷新");
            holder.countdown.setTextColor(Color.WHITE);
            holder.refreshTime.setText("已刷新");
        }

        // The listener keeps the boss from this bind. Sorting and then notifyDataSetChanged
        // rebinds every row in the new order.
        holder.startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boss.startTimer();
                // After starting the timer to put the boss into the top, then sort and refresh the boss list
                sortBossList();
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    static class ViewHolder {
        TextView bossName;
        TextView countdown;
        TextView refreshTime;
        ImageView startButton;
    }

    private String formatTimeLeft(long millis) {
        // Minutes are not wrapped at 60, so 3725000 ms gives "62:05".
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }
    private String formatRefreshTime(long refreshTimeInMillis) {
        // Default locale and time zone, hours and minutes only, so a refresh on another day looks
        // like one today.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        Date refreshDate = new Date(refreshTimeInMillis);
        return dateFormat.format(refreshDate);
    }


    /**
     * Running timers come first, soonest first. Collections.sort is stable, so bosses without a
     * timer keep their relative order.
     */
    private void sortBossList() {
        Collections.sort(bossList, new Comparator<Boss>() {
            @Override
            public int compare(Boss b1, Boss b2) {
                if (b1.isTimerStarted() && b2.isTimerStarted()) {
                    // Sort by remaining time when two boss timers have been started
                    return Long.compare(b1.getNextRefreshTime() - System.currentTimeMillis(),
                            b2.getNextRefreshTime() - System.currentTimeMillis());
                } else if (b1.isTimerStarted()) {
                    // The b1 timer has been started, b1 comes before b2
                    return -1;
                } else if (b2.isTimerStarted()) {
                    // Timer b2 has started, b2 comes before b1
                    return 1;
                } else {
                    // When both boss timers have not started, the order remains unchanged
                    return 0;
                }
            }
        });
    }

    /**
     * Orders by remaining time whatever the timer state, so it matches the order of next refresh
     * time.
     */
    private void sortBossListByRemainingTime() {
        Collections.sort(bossList, new Comparator<Boss>() {
            @Override
            public int compare(Boss b1, Boss b2) {
                long time1 = b1.getNextRefreshTime() - System.currentTimeMillis();
                long time2 = b2.getNextRefreshTime() - System.currentTimeMillis();
                return Long.compare(time1, time2);
            }
        });
    }

    private void sortBossListByRefreshTime() {
        Collections.sort(bossList, new Comparator<Boss>() {
            @Override
            public int compare(Boss b1, Boss b2) {
                return Long.compare(b1.getNextRefreshTime(), b2.getNextRefreshTime());
            }
        });
    }

}
