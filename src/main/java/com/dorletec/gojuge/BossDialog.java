/*
 * Dialog that builds a new Collection record from the map, boss, position and interval fields and
 * stores it through RealmHelper. Whether the interval is in minutes or seconds comes from the
 * stored timetype value, which the radio group writes as soon as the choice changes. A stored
 * ishalf flag halves the interval. After the insert it sends a local REFRESHBOSSLIST broadcast and
 * closes.
 */
package com.dorletec.gojuge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.text.SimpleDateFormat;

public class BossDialog extends AlertDialog implements View.OnClickListener {
	Button mBtnCancel, mBtnConnect;
    EditText et_map,et_boss,et_time,et_postion;
    RadioGroup radioGroup;
    RadioButton rbminute,rbsecond;
    /**
     * 1 means minutes and 2 means seconds; onCreate loads it from UserData, with 1 as the default.
     */
    int timetype=1;

	Context mContext;
    UserData data;

    public BossDialog(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addboss);
        et_map=findViewById(R.id.et_map);
        et_boss=findViewById(R.id.et_boss);
        et_time=findViewById(R.id.et_time);
        et_postion=findViewById(R.id.et_position);
        radioGroup=findViewById(R.id.rgjiange);
        rbminute=findViewById(R.id.rbminute);
        rbsecond=findViewById(R.id.rbsecond);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);//让输入框可以弹出输入法
		// Set as not cancelable, so only the two buttons close the dialog.
		setCancelable(false);
		mBtnCancel = findViewById(R.id.btn_cancel);
		mBtnCancel.setOnClickListener(this);

		mBtnConnect = findViewById(R.id.btn_connect);
		mBtnConnect.setOnClickListener(this);
        data=new UserData(mContext);

        // Any stored value other than 1 checks the seconds button.
        timetype=data.getInt("timetype",1);
        if (timetype==1){
            rbminute.setChecked(true);
        }else{
            rbsecond.setChecked(true);
        }

        // The choice is saved at once, so it stays even if the dialog is then cancelled; onClick
        // reads the unit back from UserData, not from the buttons.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (R.id.rbminute==i){
                    data.saveInt("timetype",1);
                }
                if (R.id.rbsecond==i){
                    data.saveInt("timetype",2);
                }
            }
        });
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.btn_cancel:
				BossDialog.this.dismiss();

				break;
			case R.id.btn_connect:
                // The checks run in this order: map, boss, interval. Each stops with its own
                // toast, and the position field may stay empty.
                if (TextUtils.isEmpty(et_map.getText().toString())){
                    Toast.makeText(mContext,"地图名称不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(et_boss.getText().toString())){
                    Toast.makeText(mContext,"BOSS名字不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }

                if (TextUtils.isEmpty((et_time.getText().toString()))){
                    Toast.makeText(mContext,"刷新间隔时间不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }

                int refreshMin;
                try {
                    refreshMin=Integer.valueOf(et_time.getText().toString());
                } catch (NumberFormatException e) {
                    refreshMin=0; // too large for an int: reported as a wrong interval below
                }
                // Zero, negative numbers and anything that failed to parse are all refused here.
                if (refreshMin<=0){
                    Toast.makeText(mContext,"刷新间隔设置错误",Toast.LENGTH_SHORT).show();
                    return;
                }

				Collection collection = new Collection();

                // The primary key comes from RealmHelper.getNextId before the insert.
                int nextId = RealmHelper.getInstance().getNextId();
                collection.setId(nextId);
                collection.setMapName(et_map.getText().toString());
                collection.setBossName(et_boss.getText().toString());
                collection.setBosspostion(et_postion.getText().toString());
                long refreshTime;
                int timetype=data.getInt("timetype",1);

				// With ishalf set to "1" the interval is halved: 5 minutes gives 5 / 2.0 * 60 =
				// 150 s, or 150000 ms, while 5 seconds gives 2.5, which the long cast cuts to 2 s.
				String half = data.getDate("ishalf", "0");
				if (half.equals("1")) {
					if (timetype==1){
						refreshTime = System.currentTimeMillis() + (long) (refreshMin / 2.0 * 60) * 1000;
					}else{
						refreshTime = System.currentTimeMillis() + (long)  (refreshMin / 2.0)* 1000;
					}
				} else {
                    // Without halving, 5 minutes gives a due time 300000 ms from now and 5 seconds
                    // gives 5000 ms.
                    if (timetype==1){
                        refreshTime = System.currentTimeMillis() + refreshMin*60 * 1000;
                    }else{
                        refreshTime = System.currentTimeMillis() + refreshMin * 1000;
                    }

				}
				collection.setRefreshTime(refreshTime);
				// liveTime keeps only the HH:mm clock time of the due moment, in the device time
				// zone.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
				collection.setLiveTime(simpleDateFormat.format(refreshTime));
                // The number is stored as entered, next to its unit, so refreshMinute holds
                // seconds when timeType is 2.
                collection.setRefreshMinute(refreshMin);
                collection.setTimeType(data.getInt("timetype",1));
                collection.setTime(System.currentTimeMillis());
                // Records made here start in mode 0, which the adapter labels as the LED mode.
                collection.setRefreshmode(0);

                RealmHelper.getInstance().insertCollection(collection);
                //刷新列表
                Intent intent = new Intent();
                intent.setAction("REFRESHBOSSLIST");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

              BossDialog.this.dismiss();


				break;
		}
	}

}
