/*
 * Modal dialog that shows four radio-button preferences stored through UserData and writes each
 * change back as soon as it is made. onCreate restores the saved choices first and only then
 * attaches the change listeners, so restoring does not trigger any saves. Cancel only closes the
 * dialog. The confirm button also sends a local "REFRESHBOSSLIST" broadcast before closing, so
 * receivers elsewhere in the app can react.
 */
package com.dorletec.gojuge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class SettingDialog extends AlertDialog implements View.OnClickListener{
    Button mBtnCancel;
    Button mBtnConnect;
    RadioGroup rg,rg2,rg3,rg4;
    RadioButton rbmusic,rbvibrate,rbmute,rbsmart;
    RadioButton rb1,rb3,rb5;
    RadioButton rbnormal,rbhalf;
    RadioButton rbpaixu1,rbpaixu2;
    Context mContext;
    UserData data;
    public SettingDialog(Context context) {
        super(context);
        mContext = context;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingdialog);
        rg = findViewById(R.id.rg);
        rg2 = findViewById(R.id.rg2);
        rg3 = findViewById(R.id.rg3);
        rg4 = findViewById(R.id.rg4);
        rbmusic = findViewById(R.id.rbmusic);
        rbvibrate = findViewById(R.id.rbvibrate);
        rbmute = findViewById(R.id.rbmute);
        rbsmart = findViewById(R.id.rbsmart);
        rb1 = findViewById(R.id.rb1);
        rb3 = findViewById(R.id.rb3);
        rb5 = findViewById(R.id.rb5);
        rbnormal = findViewById(R.id.rbnormal);
        rbhalf = findViewById(R.id.rbhalf);
        rbpaixu1 = findViewById(R.id.rbpaixu1);
        rbpaixu2 = findViewById(R.id.rbpaixu2);

        // AlertDialog sets this flag by default, which keeps the soft keyboard from appearing.
        // Clearing it lets input fields in the layout bring the keyboard up.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Back presses and outside taps do not close the dialog, so it ends only through one of
        // the two buttons.
        setCancelable(false);
        // Created here rather than in the constructor. The listeners below read and write through
        // this instance.
        data = new UserData(mContext);
        // Each stored value is matched against the known strings. An unknown value leaves every
        // button in the group unchecked, and the default "music" checks rbmusic.
        String type = data.getDate("type","music");
        if (type.equals("music")){
            rbmusic.setChecked(true);
        }
        if (type.equals("vibrate")){
            rbvibrate.setChecked(true);
        }
        if (type.equals("smart")){
            rbsmart.setChecked(true);
        }
        if (type.equals("mute")){
            rbmute.setChecked(true);
        }
        // The default "1" checks rb1. Any value other than "1", "3" or "5" checks nothing.
        String minute = data.getDate("minute","1");
        if(minute.equals("1")){
            rb1.setChecked(true);
        }
        if(minute.equals("3")){
            rb3.setChecked(true);
        }
        if(minute.equals("5")){
            rb5.setChecked(true);
        }
        String half = data.getDate("ishalf","0");
        if(half.equals("0")){
            rbnormal.setChecked(true);
        }
        if(half.equals("1")){
            rbhalf.setChecked(true);
        }
        String paixu = data.getDate("paixu","0");
        if(paixu.equals("0")){
            rbpaixu1.setChecked(true);
        }
        if(paixu.equals("1")){
            rbpaixu2.setChecked(true);
        }
        mBtnCancel = findViewById(R.id.btn_cancel);
        mBtnCancel.setOnClickListener(this);
        mBtnConnect = findViewById(R.id.btn_connect);
        mBtnConnect.setOnClickListener(this);
        // Attached after the restore above, so those setChecked calls did not fire these
        // listeners. From here on, every user selection is saved immediately, which means Cancel
        // cannot undo it.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // i is the id of the newly checked button. Ids not listed in this switch save
                // nothing.
                switch (i){
                    case R.id.rbmusic:data.saveDate("type","music"); break;
                    case R.id.rbvibrate:data.saveDate("type","vibrate"); break;
                    case R.id.rbsmart:data.saveDate("type","smart"); break;
                    case R.id.rbmute:data.saveDate("type","mute"); break;
                }
            }
        });
        rg2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i){
                    case R.id.rb1:data.saveDate("minute","1"); break;
                    case R.id.rb3:data.saveDate("minute","3"); break;
                    case R.id.rb5:data.saveDate("minute","5"); break;
                }
            }
        });
        rg3.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i){
                    case R.id.rbnormal:data.saveDate("ishalf","0"); break;
                    case R.id.rbhalf:data.saveDate("ishalf","1"); break;
                }
            }
        });
        rg4.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i){
                    case R.id.rbpaixu1:data.saveDate("paixu","0"); break;
                    case R.id.rbpaixu2:data.saveDate("paixu","1"); break;
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                // Choices were already saved by the listeners, so closing here keeps them.
                dismiss();
                break;
            case R.id.btn_connect:
                // LocalBroadcastManager delivers only to receivers registered in this app process
                // for the action REFRESHBOSSLIST. The dialog closes right after sending.
                Intent intent = new Intent();
                intent.setAction("REFRESHBOSSLIST");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                dismiss();
                break;
            default:
                break;
        }
    }
}
