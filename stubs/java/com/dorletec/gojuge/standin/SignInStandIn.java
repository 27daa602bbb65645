package com.dorletec.gojuge.standin;

import android.content.Context;
import android.widget.Toast;

import com.dorletec.gojuge.UserData;

/**
 * Stand-in for the WeChat sign-in service, which cannot be reached here: it signs a stand-in user
 * in ("isLogin" = "1") and grants no membership.
 */
public class SignInStandIn {
    public static void signIn(Context context) {
        new UserData(context).saveDate("isLogin", "1");
        Toast.makeText(context, "已登录（体验账号）", Toast.LENGTH_SHORT).show();
    }
}
