/*
 * Lists timer presets in a RecyclerView, and the list holds custom presets read as JSON from the
 * "customPresets" preference, followed by seven built-in ones. Tapping a preset writes its id and
 * every timing field into the GoTimerPrefs preferences under the public key constants, sets
 * RESULT_OK with an empty intent and finishes, so callers read the choice from preferences rather
 * than from the result. On start, the last saved preset id is looked up, highlighted and scrolled
 * to. The floating button opens AddEditPresetActivity for a result, and on an OK return the list
 * is rebuilt and the returned preset id, if present, is selected.
 */
package com.dorletec.gojuge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 时钟列表界面 - 允许用户选择预设计时方案
 */
public class TimerListActivity extends AppCompatActivity {

    /**
     * Request codes let onActivityResult tell which launched screen is returning.
     */
    private static final int REQUEST_CODE_ADD_PRESET = 1;
    private static final int REQUEST_CODE_EDIT_PRESET = 2;
    // SharedPreferences 相关常量
    public static final String PREFS_NAME = "GoTimerPrefs";
    /**
     * Stored with Enum.name(), so readers must map it back with the same constant names; renaming
     * a TimingMethod constant would orphan saved values.
     */
    public static final String PREF_TIMING_METHOD = "timingMethod"; // Stores enum name
    public static final String PREF_MAIN_TIME = "mainTime";       // Stores main time in millis
    public static final String PREF_BYOYOMI_PERIODS = "byoyomiPeriods";
    public static final String PREF_BYOYOMI_TIME = "byoyomiTime";   // Stores byoyomi time in millis
    public static final String PREF_INCREMENT_TIME = "incrementTime"; // Stores increment time in millis
    /**
     * Read in onCreate to restore the highlighted row.
     */
    public static final String PREF_SELECTED_PRESET_ID = "selectedPresetId"; // 存储当前选中的预设ID

    private RecyclerView recyclerView;
    private TimerPresetAdapter adapter;
    private List<TimerPreset> presetList;
    private FloatingActionButton fabAddPreset;
    private SharedPreferences sharedPreferences;
    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timerlist);

        Toolbar toolbar = findViewById(R.id.toolbar_timerlist);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle("时钟列表");
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerView = findViewById(R.id.recyclerView_presets);
        fabAddPreset = findViewById(R.id.fab_add_preset);

        sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        gson = new Gson();

        // Must run before the adapter is built, because the adapter is handed presetList.
        loadPresets();

        // setResult is called before finish so the result is delivered; the intent carries no
        // extras, and the chosen preset reaches other screens only through saveSelectedPreset.
        adapter = new TimerPresetAdapter(this, presetList, (preset, position) -> {
            Intent resultIntent = new Intent();
            setResult(Activity.RESULT_OK, resultIntent); // 设置结果为 RESULT_OK
            saveSelectedPreset(preset); // 保存到 SharedPreferences 供其他地方使用
            finish(); // 关闭当前 Activity
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // 从 SharedPreferences 加载上次选中的预设并设置选中状态
        String lastSelectedPresetId = sharedPreferences.getString(TimerListActivity.PREF_SELECTED_PRESET_ID, null);
        // Nothing is selected when the saved id is absent or no longer in the list, which is the
        // -1 case.
        int selectedPosition = adapter.findPositionById(lastSelectedPresetId);
        if (selectedPosition != -1) {
            adapter.setSelectedPosition(selectedPosition);
            recyclerView.scrollToPosition(selectedPosition);
        }

        fabAddPreset.setOnClickListener(v -> {
            Intent addIntent = new Intent(TimerListActivity.this, AddEditPresetActivity.class);
            startActivityForResult(addIntent, REQUEST_CODE_ADD_PRESET);
        });
    }

    /**
     * A new list is built on each call, with custom presets first, so with 2 custom presets the
     * built-ins occupy positions 2 to 8.
     */
    private void loadPresets() {
        presetList = new ArrayList<>();
        List<TimerPreset> customPresets = loadCustomPresetsFromStorage();
        presetList.addAll(customPresets);

        // 添加预定义的默认预设
        // 读秒制
        presetList.add(new TimerPreset("byo_1m_3x20s", "读秒制",
                TimeUnit.MINUTES.toMillis(1), 3, TimeUnit.SECONDS.toMillis(20)));
        // 加秒制
        presetList.add(new TimerPreset("fischer_3m_3s", "加秒制",
                TimeUnit.MINUTES.toMillis(3), TimeUnit.SECONDS.toMillis(3)));
        // 读秒制
        presetList.add(new TimerPreset("byo_5m_3x30s", "读秒制",
                TimeUnit.MINUTES.toMillis(5), 3, TimeUnit.SECONDS.toMillis(30)));
        // 加秒制
        presetList.add(new TimerPreset("fischer_5m_5s", "加秒制",
                TimeUnit.MINUTES.toMillis(5), TimeUnit.SECONDS.toMillis(5)));

        presetList.add(new TimerPreset("fischer_10m_10s", "加秒制",
                TimeUnit.MINUTES.toMillis(10), TimeUnit.SECONDS.toMillis(10)));
        // 读秒制
        presetList.add(new TimerPreset("byo_20m_3x1m", "读秒制",
                TimeUnit.MINUTES.toMillis(20), 3, TimeUnit.MINUTES.toMillis(1)));
        // The three-argument constructor makes this an ABSOLUTE preset with no overtime.
        presetList.add(new TimerPreset("abs_25m", "包干制", TimeUnit.MINUTES.toMillis(25)));
    }

    /**
     * Returns an empty list when the key was never written.
     */
    private List<TimerPreset> loadCustomPresetsFromStorage() {
        String presetsJson = sharedPreferences.getString("customPresets", null);
        if (presetsJson == null) {
            return new ArrayList<>();
        }
        // The TypeToken keeps the generic element type so Gson builds TimerPreset objects instead
        // of generic maps.
        Type type = new TypeToken<ArrayList<TimerPreset>>() {
        }.getType();
        return gson.fromJson(presetsJson, type);
    }

    /**
     * All six keys are written every time, including zeros for fields the method does not use, so
     * values left by a previous preset are overwritten. Picking fischer_3m_3s stores FISCHER,
     * 180000, 0, 0 and 3000.
     */
    private void saveSelectedPreset(TimerPreset preset) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PREF_SELECTED_PRESET_ID, preset.getId());
        editor.putString(PREF_TIMING_METHOD, preset.getTimingMethod().name());
        editor.putLong(PREF_MAIN_TIME, preset.getMainTimeMillis());
        editor.putInt(PREF_BYOYOMI_PERIODS, preset.getByoyomiPeriods());
        editor.putLong(PREF_BYOYOMI_TIME, preset.getByoyomiTimeMillis());
        editor.putLong(PREF_INCREMENT_TIME, preset.getIncrementMillis());
        // apply() saves asynchronously and returns at once; the in-memory preferences already hold
        // the new values.
        editor.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled returns or returns without data change nothing.
        if (resultCode == Activity.RESULT_OK && data != null) {
            String presetName = data.getStringExtra("extraPresetName");

            if (requestCode == REQUEST_CODE_ADD_PRESET) {
                // 新增预设成功，重新加载列表
                loadPresets();
                adapter.updateList(presetList);

                // 如果返回了新预设的ID，则选中该项
                if (data != null && data.hasExtra("extraPresetId")) {
                    String newPresetId = data.getStringExtra("extraPresetId");
                    if (adapter != null) {
                        // -1 means the returned id is not in the rebuilt list, so the current
                        // selection is left as it is.
                        int newItemPosition = adapter.findPositionById(newPresetId);
                        if (newItemPosition != -1) {
                            adapter.setSelectedPosition(newItemPosition);
                            recyclerView.scrollToPosition(newItemPosition);
                        }
                    }
                }

            } else if (requestCode == REQUEST_CODE_EDIT_PRESET) {
                Toast.makeText(this, "Preset '" + presetName + "' updated.", Toast.LENGTH_SHORT).show();
            }
            // 统一刷新列表
            if (adapter != null) {
                // Runs for both request codes, so after an add the adapter receives the same list
                // a second time.
                adapter.updateList(presetList);
            }

        }
    }
}
