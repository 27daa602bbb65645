package com.dorletec.gojuge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The boss page: the stored bosses, filtered by name (a tap opens the floating window), and their
 * refresh countdowns, rebound every second while the page shows.
 */
public class BossFragment extends Fragment {
    private EditText etFilter;
    private ListView lvBoss;
    private BossAdapter bossAdapter;
    private FloatBossAdapter floatBossAdapter;
    private final List<Boss> bosses = new ArrayList<>();
    // Keeps each countdown, started or in auto mode, across reloads.
    private final Map<Integer, Boss> bossById = new HashMap<>();
    private final Handler handler = new Handler();
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            floatBossAdapter.notifyDataSetChanged();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_boss, container, false);
        etFilter = view.findViewById(R.id.et_filter);
        lvBoss = view.findViewById(R.id.lv_boss);
        ListView lvCountdown = view.findViewById(R.id.lv_countdown);
        floatBossAdapter = new FloatBossAdapter(bosses, getContext());
        lvCountdown.setAdapter(floatBossAdapter);
        lvBoss.setOnItemClickListener((parent, row, position, id) ->
                showFloatingWindow((Collection) bossAdapter.getItem(position)));
        etFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                bossAdapter.getFilter().filter(s);
            }
        });
        reload();
        return view;
    }

    /**
     * Reads the stored bosses again, in the order the "paixu" setting asks for.
     */
    public void reload() {
        List<Collection> collections = RealmHelper.getInstance().getCollectionList();
        // A new adapter, since BossAdapter filters the list it was made with.
        bossAdapter = new BossAdapter(collections, getContext());
        lvBoss.setAdapter(bossAdapter);
        bossAdapter.getFilter().filter(etFilter.getText());
        bosses.clear();
        for (Collection collection : collections) {
            Boss boss = bossById.get(collection.getId());
            if (boss == null) {
                long unit = collection.getTimeType() == 1 ? 60 * 1000L : 1000L;
                boss = new Boss(collection.getBossName(), collection.getRefreshTime(),
                        collection.getRefreshTime() > System.currentTimeMillis(),
                        collection.getRefreshMinute() * unit, false);
                boss.setMap(collection.getMapName());
                bossById.put(collection.getId(), boss);
            }
            bosses.add(boss);
        }
        if (new UserData(getContext()).getDate("paixu", "0").equals("1")) {
            Collections.sort(bosses, (b1, b2) -> Long.compare(b1.getNextRefreshTime(), b2.getNextRefreshTime()));
        }
        floatBossAdapter.notifyDataSetChanged();
    }

    private void showFloatingWindow(Collection collection) {
        Context context = getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            Toast.makeText(context, "请允许显示悬浮窗", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName())));
            return;
        }
        Intent intent = new Intent(context, FloatingWindowService.class);
        intent.putExtra("nr", collection.getMapName() + " " + collection.getBossName() + " " + collection.getLiveTime());
        intent.putExtra("wzys", "#ffffff");
        intent.putExtra("dx", 16);
        context.startService(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!isHidden()) {
            handler.post(tick);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        handler.removeCallbacks(tick);
        if (!hidden) {
            handler.post(tick);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacks(tick);
    }
}
