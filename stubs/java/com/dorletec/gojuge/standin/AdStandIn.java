package com.dorletec.gojuge.standin;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for the rewarded-ad service: there is never an ad, so the reward ("isRewardValid") is
 * never granted.
 */
public class AdStandIn {
    public static void show(Context context) {
        Toast.makeText(context, "暂无可播放的广告", Toast.LENGTH_SHORT).show();
    }
}
