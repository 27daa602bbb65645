package com.dorletec.gojuge.standin;

import android.content.Context;
import android.widget.Toast;

import com.dorletec.gojuge.UserData;

/**
 * Stand-in for the payment service: every payment ends unpaid. Only a test's own call to
 * setPaidForTest makes the next payments succeed, each adding 30 days of membership ("vipExpire").
 */
public class BillingStandIn {
    private static boolean paid = false;

    public static void setPaidForTest(boolean paidForTest) {
        paid = paidForTest;
    }

    public static void pay(Context context) {
        if (!paid) {
            Toast.makeText(context, "支付未完成", Toast.LENGTH_SHORT).show();
            return;
        }
        UserData data = new UserData(context);
        long from = Math.max(System.currentTimeMillis(), Long.parseLong(data.getDate("vipExpire", "0")));
        data.saveDate("vipExpire", String.valueOf(from + 30L * 24 * 60 * 60 * 1000));
        Toast.makeText(context, "会员开通成功", Toast.LENGTH_SHORT).show();
    }
}
