/*
 * Shows pages of notes fetched over HTTP as a swipeable card deck. getData checks the network,
 * then a background thread requests the current page with a timestamp and an MD5 signature. The
 * thread keeps the reply in the shared json field and posts message 0 or 1 to mHandler. The
 * handler parses the data array into VideoMp4 items and gives the deck a new adapter built from
 * them; on an empty or bad reply it lowers page again. Tapping tvNomore calls nextVideos, which
 * raises page and fetches.
 */
package com.dorletec.gojuge;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.daprlabs.cardstack.SwipeFrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Card1Fragment extends Fragment {
    SwipeDeck swipeDeck;
    MainActivity activity;
    TextView tvNomore;
    SwipeFrameLayout swipeLayout;
    private SwipeDeckAdapter adapter;
    String json = "";
    Message message;
    private List<VideoMp4> videos = new ArrayList<>();
    int page = 1;
    /**
     * page starts at 1, goes up before each fetch in nextVideos and goes down again on any
     * failure; size is the number of items asked for per request.
     */
    int size = 5;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        activity = (MainActivity) getActivity();
        View rootView = inflater.inflate(R.layout.fragment_discover, container, false);
        tvNomore = rootView.findViewById(R.id.tv_nomore);
        swipeLayout = rootView.findViewById(R.id.swipeLayout);
        swipeDeck = rootView.findViewById(R.id.swipe_deck);
        ViewGroup.LayoutParams layoutParams = swipeDeck.getLayoutParams();
        // Integer division: a 1920 px screen gives 1920 / 4 * 3 = 1440 px, and a 1922 px screen
        // gives the same.
        layoutParams.height = ScreenUtil.getScreenHeight(getContext()) / 4 * 3;
        swipeDeck.setLayoutParams(layoutParams);


        swipeDeck.setHardwareAccelerationEnabled(true);
        tvNomore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextVideos();

            }
        });


        swipeDeck.setEventCallback(new SwipeDeck.SwipeEventCallback() {
            @Override
            public void cardSwipedLeft(int position) {

            }

            @Override
            public void cardSwipedRight(int position) {

            }

            @Override
            public void cardsDepleted() {
                // Once every card has been swiped away the deck hides, and tvNomore stays as the
                // way to load more.
                swipeDeck.setVisibility(View.GONE);
            }

            @Override
            public void cardActionDown() {

            }

            @Override
            public void cardActionUp() {

            }
        });


        getData();


        return rootView;
    }

    private void getData() {
        // With no network, no request is made, and a page advanced by nextVideos is given back.
        if (!SystemUtil.isNetworkConnected(activity)) {
            Toast.makeText(activity, "请检查网络连接~", Toast.LENGTH_SHORT).show();
            page--;
            tvNomore.setVisibility(View.VISIBLE);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The sign is the MD5 of the timestamp string followed by the key, and it is sent
                // along with the timestamp.
                String time = System.currentTimeMillis() + "";
                String signtokenKey = "YOUR_SIGN_KEY";
                String md5 = Utils.calculateMd5(time + signtokenKey);
                String url = "http://api.example/nfc/zhitiaobiji/getbijilist.php?page=" + page + "&size=" + size + "&timestamp=" + time + "&sign=" + md5;
                System.out.println("url=" + url);
                // json is written here on the worker thread and read by mHandler after the message
                // arrives.
                json = HttpToolkit.getResult(url);
                System.out.println("json=" + json);
                // An empty or null body is reported as message 0.
                if (TextUtils.isEmpty(json)) {
                    mHandler.sendEmptyMessage(0);

                } else {
                    mHandler.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    /**
     * Built with no Looper argument, so it runs on the thread that constructed the fragment.
     * Message 0 shows the "nothing more" toast, gives back the page and shows tvNomore again for a
     * retry; 1 parses json.
     */
    Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            // The handling runs after the default dispatch, in this override and not in
            // handleMessage.
            super.dispatchMessage(msg);
            JSONObject jsonObject;
            switch (msg.what) {

                case 0:
                    //获取失败
                    Toast.makeText(activity, "没有啦", Toast.LENGTH_SHORT).show();
                    // Example: a first load that fails leaves page at 0, and the next tap raises
                    // it back to 1.
                    page--;
                    tvNomore.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    try {
                        // Each page replaces the items before it, so cards from earlier pages are
                        // dropped.
                        videos.clear();
                        jsonObject = new JSONObject(json);
                        // A missing data array leaves jsonArray null, and the exception this
                        // causes is caught below and sent as message 0.
                        JSONArray jsonArray = jsonObject.optJSONArray("data");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.optJSONObject(i);
                            VideoMp4 videoMp4 = new VideoMp4();

                            videoMp4.id = jsonObject.optString("id");
                            videoMp4.content = jsonObject.optString("content");
                            videoMp4.wx = jsonObject.optString("wx");
                            videoMp4.gender = jsonObject.optString("gender");
                            videoMp4.publishtime = jsonObject.optString("publishtime");


                            videos.add(videoMp4);
                        }
                        // An empty array counts as no more data and is sent back through message
                        // 0.
                        if (videos.size() > 0) {
                            swipeDeck.removeAllViews();
                            adapter = new SwipeDeckAdapter(videos, activity);
                            swipeDeck.setAdapter(adapter);
                            // tvNomore is shown together with the new cards so it can be tapped
                            // for the next page.
                            tvNomore.setVisibility(View.VISIBLE);
                        } else {
                            mHandler.sendEmptyMessage(0);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(0);
                    }


                    break;
            }
        }
    };


    private void nextVideos() {
        swipeDeck.setVisibility(View.VISIBLE);
        tvNomore.setVisibility(View.GONE);
        // The page goes up before the fetch, and a failed fetch lowers it again.
        page++;
        getData();

    }


}
