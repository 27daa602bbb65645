package com.dorletec.gojuge;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 添加自定义计时方案
 */
public class AddEditPresetActivity extends AppCompatActivity {

    private EditText etName;
    private RadioGroup rgMethod;
    private EditText etMainMinutes;
    private EditText etByoyomiPeriods;
    private EditText etByoyomiSeconds;
    private EditText etIncrementSeconds;
    private LinearLayout llByoyomi;
    private LinearLayout llIncrement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_preset);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("添加计时方案");
        }

        etName = findViewById(R.id.et_name);
        rgMethod = findViewById(R.id.rg_method);
        etMainMinutes = findViewById(R.id.et_main_minutes);
        etByoyomiPeriods = findViewById(R.id.et_byoyomi_periods);
        etByoyomiSeconds = findViewById(R.id.et_byoyomi_seconds);
        etIncrementSeconds = findViewById(R.id.et_increment_seconds);
        llByoyomi = findViewById(R.id.ll_byoyomi);
        llIncrement = findViewById(R.id.ll_increment);
        Button btnSave = findViewById(R.id.btn_save);

        rgMethod.setOnCheckedChangeListener((group, checkedId) -> updateFieldsVisibility(checkedId));
        updateFieldsVisibility(rgMethod.getCheckedRadioButtonId());

        btnSave.setOnClickListener(v -> savePreset());
    }

    private void updateFieldsVisibility(int checkedId) {
        llByoyomi.setVisibility(checkedId == R.id.rb_byoyomi ? View.VISIBLE : View.GONE);
        llIncrement.setVisibility(checkedId == R.id.rb_fischer ? View.VISIBLE : View.GONE);
    }

    // 空或无法解析时返回 0
    private int parseInt(EditText editText) {
        try {
            return Integer.parseInt(editText.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void savePreset() {
        String name = etName.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(this, "名称不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        int mainMinutes = parseInt(etMainMinutes);
        if (mainMinutes <= 0) {
            Toast.makeText(this, "主时间必须大于0", Toast.LENGTH_SHORT).show();
            return;
        }
        String id = "custom_" + System.currentTimeMillis();
        long mainMillis = TimeUnit.MINUTES.toMillis(mainMinutes);
        TimerPreset preset;
        int checkedId = rgMethod.getCheckedRadioButtonId();
        if (checkedId == R.id.rb_byoyomi) {
            int periods = parseInt(etByoyomiPeriods);
            int seconds = parseInt(etByoyomiSeconds);
            if (periods <= 0 || seconds <= 0) {
                Toast.makeText(this, "读秒次数和时间必须大于0", Toast.LENGTH_SHORT).show();
                return;
            }
            preset = new TimerPreset(id, name, mainMillis, periods, TimeUnit.SECONDS.toMillis(seconds));
        } else if (checkedId == R.id.rb_fischer) {
            int increment = parseInt(etIncrementSeconds);
            if (increment <= 0) {
                Toast.makeText(this, "加秒必须大于0", Toast.LENGTH_SHORT).show();
                return;
            }
            preset = new TimerPreset(id, name, mainMillis, TimeUnit.SECONDS.toMillis(increment));
        } else {
            preset = new TimerPreset(id, name, mainMillis);
        }

        SharedPreferences sharedPreferences = getSharedPreferences(TimerListActivity.PREFS_NAME, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        List<TimerPreset> customPresets = null;
        String presetsJson = sharedPreferences.getString("customPresets", null);
        if (presetsJson != null) {
            Type type = new TypeToken<ArrayList<TimerPreset>>() {
            }.getType();
            customPresets = gson.fromJson(presetsJson, type);
        }
        if (customPresets == null) {
            customPresets = new ArrayList<>();
        }
        customPresets.add(preset);
        sharedPreferences.edit().putString("customPresets", gson.toJson(customPresets)).apply();

        Intent resultIntent = new Intent();
        resultIntent.putExtra("extraPresetId", preset.getId());
        resultIntent.putExtra("extraPresetName", preset.getName());
        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
