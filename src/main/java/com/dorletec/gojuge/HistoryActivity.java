/*
 * Lists saved History records and hands the one that was tapped back to the calling activity.
 * onCreate loads the list from RealmHelper into a HistoryAdapter. Its click callback sets
 * RESULT_OK with that record and finishes. The menu's action_save item deletes all stored history
 * and empties the shown list, and the up button just finishes.
 */
package com.dorletec.gojuge;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class HistoryActivity extends AppCompatActivity {
    TextView tip;
    private RecyclerView recycleView;
    List<History> mList;
    HistoryAdapter adapter;
    String url,title,type;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);
        Toolbar toolbar = findViewById(R.id.toolbar_history);
        setSupportActionBar(toolbar);
        /** 设置返回按钮监听*/
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("历史记录");//设置标题
        recycleView = findViewById(R.id.recyclerView_history);
        // The adapter keeps this same list object, so clearing it below also empties what the
        // adapter reads.
        mList = RealmHelper.getInstance().getHistoryList();
        adapter = new HistoryAdapter(HistoryActivity.this, mList, new HistoryAdapter.OnHistoryClickListener() {
            @Override
            public void onHistoryClick(History history, int position) {
                Intent intent = new Intent();
                // The score extra carries the title and the json extra carries the stored score
                // field; a caller must read them under these keys.
                intent.putExtra("score",history.getTitle());
                intent.putExtra("json",history.getScore());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        recycleView.setLayoutManager(new LinearLayoutManager(this));
        recycleView.setAdapter(adapter);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.collection_main, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        if (item.getItemId() == R.id.action_save) {
            // Storage is cleared first, then the in-memory list, and updateList then rebinds every
            // row against the now-empty list.
            RealmHelper.getInstance().deleteAllHistory();
            mList.clear();
            adapter.updateList(mList);
            return true;
        }
        //如果都不满足则不拦截
        return super.onOptionsItemSelected(item);
    }
    private void displayFailure(){
        Toast.makeText(getApplicationContext(), "操作失败,请确定照片中有人物存在", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
