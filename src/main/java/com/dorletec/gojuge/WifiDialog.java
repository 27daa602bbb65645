/*
 * Collects a bottle's text, contact id and gender, posts them to the bottle server on a worker
 * thread, and handles the reply back on the main thread. Validation stops at the first empty field
 * with a toast. Only a non-empty reply sets the "throw" flag in UserData, takes one from "coins"
 * when "isneedcoin" is "1" or unset, and dismisses the dialog. Any failure leaves the dialog open
 * and the stored values unchanged.
 */
package com.dorletec.gojuge;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.net.URLEncoder;

/**
 * Dialog that posts a new bottle (text, WeChat id, gender) and, when coins are needed, spends one.
 */
public class WifiDialog extends AlertDialog implements View.OnClickListener {
    Button mBtnCancel, mBtnConnect;
    EditText et_content, et_wx;
    RadioGroup rg_gender;
    RadioButton rb_boy, rb_girl;

    Context mContext;

    public WifiDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifidialog);
        et_content = findViewById(R.id.et_content);
        et_wx = findViewById(R.id.et_wx);
        rg_gender = findViewById(R.id.rg_gender);
        rb_boy = findViewById(R.id.rb_boy);
        rb_girl = findViewById(R.id.rb_girl);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);//让输入框可以弹出输入法
        // Back presses and outside touches don't close it, so only the cancel button or a
        // successful post ends the dialog.
        setCancelable(false);
        mBtnCancel = findViewById(R.id.btn_cancel);
        mBtnCancel.setOnClickListener(this);

        mBtnConnect = findViewById(R.id.btn_connect);
        mBtnConnect.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                WifiDialog.this.dismiss();
                break;
            case R.id.btn_connect:
                // Text is read on the main thread before the worker starts; these final copies are
                // what the anonymous Runnable captures.
                final String content = et_content.getText().toString();
                final String wx = et_wx.getText().toString();
                if (TextUtils.isEmpty(content)) {
                    Toast.makeText(mContext, "内容不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(wx)) {
                    Toast.makeText(mContext, "微信号不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Any state other than rb_girl checked, including no choice at all, sends "1".
                final String gender = rg_gender.getCheckedRadioButtonId() == R.id.rb_girl ? "2" : "1";
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Stays empty if the post throws, and the main-thread step treats empty as
                        // failure.
                        String result = "";
                        try {
                            // The same millisecond string goes out as the timestamp and into the
                            // MD5 sign, so the two fields always agree.
                            String time = System.currentTimeMillis() + "";
                            String sign = Utils.calculateMd5(time + "YOUR_SIGN_KEY");
                            // Content and wx are URL-encoded so characters like & or % stay inside
                            // their own fields; gender and time are plain digits and go as they
                            // are.
                            result = HttpToolkit.post("http://notes.example/nfc/zhitiaobiji/addbiji.php",
                                    "content=" + URLEncoder.encode(content, "UTF-8")
                                            + "&wx=" + URLEncoder.encode(wx, "UTF-8")
                                            + "&gender=" + gender + "&timestamp=" + time + "&sign=" + sign);
                            System.out.println("result=" + result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        final String res = result;
                        // Toasts and dismiss must run on the main thread, so the result is posted
                        // to the main looper's queue.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The reply body isn't parsed: any non-empty text counts as
                                // success.
                                if (TextUtils.isEmpty(res)) {
                                    Toast.makeText(mContext, "丢瓶子失败，请检查网络", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                UserData data = new UserData(mContext);
                                data.saveInt("throw", 1);
                                // With "isneedcoin" unset and 1 coin, a successful throw leaves 0;
                                // with "0" the count is left alone.
                                if (data.getDate("isneedcoin", "1").equals("1")) {
                                    int coin = data.getInt("coins", 0);
                                    coin--;
                                    data.saveInt("coins", coin);
                                }
                                Toast.makeText(mContext, "漂流瓶已丢出", Toast.LENGTH_SHORT).show();
                                WifiDialog.this.dismiss();
                            }
                        });
                    }
                }).start();
                break;
        }
    }

}
