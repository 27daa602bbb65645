/*
 * Binds a list of VideoMp4 records to swipeable cards inflated from card_item, and each card shows
 * a gender-based head image, the publish time, the content, and two action buttons. Whether the
 * "open" action is allowed depends on values in UserData: "throw" must be 1. When "isneedcoin" is
 * "1", each reveal of a record's wx value also costs one stored coin and posts a read report on a
 * background thread. With no coins left, both actions send the local "ZANZHU" broadcast instead.
 * The "throw" action opens a WifiDialog under the same coin check but spends nothing, and refresh
 * swaps the list and triggers a rebind.
 */
package com.dorletec.gojuge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class SwipeDeckAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private MainActivity activity;
    /**
     * Indexed directly by adapter position in every getView call and click handler; refresh
     * replaces the reference as given.
     */
    private List<VideoMp4> data;
    /**
     * Holds the most recent WifiDialog opened by a throw click; each click creates a new one and
     * overwrites this field.
     */
    private WifiDialog mDialog;

    public SwipeDeckAdapter(List<VideoMp4> data, MainActivity context) {
        this.data = data;
        this.activity = context;
        // Fetched once from the activity and reused for every card inflated in getView.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * notifyDataSetChanged makes the host view query getCount and getView again, so the new list
     * is shown from the next layout pass.
     */
    public void refresh(List<VideoMp4> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // IDs are plain positions, so after refresh the same ID can point to a different record;
        // for example, ID 3 is whatever sits at index 3.
        return position;
    }

    MediaPlayer player;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Inflates only when no recycled view is offered; the holder is stored in the view's tag
        // so the findViewById lookups run once per inflated card.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.card_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Only the exact string "1" shows the boy image; any other value, including "0" or "2",
        // falls to the girl image.
        if (data.get(position).gender.equals("1")) {
            holder.imghead.setImageResource(R.mipmap.boy);
        } else {
            holder.imghead.setImageResource(R.mipmap.girl);
        }
        //调整顶部小图标大小
        Drawable[] drawables_open = holder.txtopen.getCompoundDrawables();
        Rect rect_open = new Rect(0, 0, drawables_open[1].getMinimumWidth() / 2,
                drawables_open[1].getMinimumHeight() / 2);
        drawables_open[1].setBounds(rect_open);

        Drawable[] drawables_throw = holder.txtthrow.getCompoundDrawables();
        Rect rect_throw = new Rect(0, 0, drawables_throw[1].getMinimumWidth() / 2,
                drawables_throw[1].getMinimumHeight() / 2);
        drawables_throw[1].setBounds(rect_throw);


        // setCompoundDrawables keeps the bounds set just above, and only the top slot is filled,
        // so the left, right and bottom drawables are cleared.
        holder.txtopen.setCompoundDrawables(null, drawables_open[1], null, null);
        holder.txtthrow.setCompoundDrawables(null, drawables_throw[1], null, null);

        // The publish time is shown in the view named txtcity.
        String time = data.get(position).publishtime;
        holder.txtcity.setText(time);
        holder.txtcontent.setText(data.get(position).content);
        // The listener is rebuilt on each bind and captures the final position, so on click it
        // reads whatever record is at that index in the current list.
        holder.txtopen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //如果已经丢了漂流瓶
                if (new UserData(activity).getInt("throw", 0) == 1) {
                    // The default "1" means coin mode applies when the setting was never saved.
                    if (new UserData(activity).getDate("isneedcoin", "1").equals("1")) {
                        int coin = new UserData(activity).getInt("coins", 0);
                        // With 1 coin, the dialog shows, the report is posted and coins is saved
                        // as 0, so the next click sends the ZANZHU broadcast instead.
                        if (coin > 0) {


                            new AlertDialog.Builder(activity)
                                    .setMessage("Ta的微信号:" + data.get(position).wx)
                                    .setPositiveButton("复制", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SystemUtil.copyToClipBoard(activity, data.get(position).wx);
                                            Toast.makeText(activity, "已成功复制！", Toast.LENGTH_SHORT).show();
                                        }
                                    }).setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                            // The network call runs off the main thread, since Android rejects
                            // network access on the UI thread. The sign is the MD5 of the
                            // timestamp string followed by the id: with time "1000" and id "42" it
                            // hashes "100042". Failures are only printed.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String time = System.currentTimeMillis() + "";
                                        String sign = Utils.calculateMd5(time + data.get(position).id);
                                        String result = HttpToolkit.post("http://notes.example/nfc/zhitiaobiji/readbiji.php", "id=" + data.get(position).id + "&timestamp=" + time + "&sign=" + sign);
                                        System.out.println("result=" + result);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();


                            // The coin is deducted right after the dialog and the thread start,
                            // whatever the POST result turns out to be.
                            coin--;
                            new UserData(activity).saveInt("coins", coin);
                        } else {
                            // The broadcast goes through LocalBroadcastManager, so only receivers
                            // registered inside this app's process for "ZANZHU" react.
                            Intent intent = new Intent();
                            intent.setAction("ZANZHU");
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

                        }
                    } else {
                        // Free mode shows the same dialog but posts no read report and leaves
                        // coins untouched.
                        new AlertDialog.Builder(activity)
                                .setMessage("Ta的微信号:" + data.get(position).wx)
                                .setPositiveButton("复制", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SystemUtil.copyToClipBoard(activity, data.get(position).wx);
                                        Toast.makeText(activity, "已成功复制！", Toast.LENGTH_SHORT).show();
                                    }
                                }).setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();

                    }
                } else {
                    Toast.makeText(activity, "为了保证体验,请先丢一个漂流瓶！", Toast.LENGTH_SHORT).show();
                }
            }
        });
        holder.txtthrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same coin check as the open action, but a throw never decrements the coin count
                // here.
                if (new UserData(activity).getDate("isneedcoin", "1").equals("1")) {
                    int coin = new UserData(activity).getInt("coins", 0);
                    if (coin > 0) {
                        // A fresh dialog is created per click rather than reusing mDialog.
                        mDialog = new WifiDialog(activity);
                        mDialog.show();
                    } else {
                        Intent intent = new Intent();
                        intent.setAction("ZANZHU");
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

                    }
                } else {
                    mDialog = new WifiDialog(activity);
                    mDialog.show();
                }

            }
        });


        // Setting any click listener makes the card clickable, so taps on the card itself are
        // consumed here and do nothing.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return convertView;
    }

    /**
     * Caches one card's child views, and one instance is created per inflated view in getView.
     */
    static class ViewHolder {
        ImageView imghead;
        CardView cardView;
        TextView txtcity, txtcontent, txtthrow, txtopen,txtwx;

        ViewHolder(View view) {
            imghead = view.findViewById(R.id.imghead);
            cardView = view.findViewById(R.id.card_view);
            txtcity = view.findViewById(R.id.txtcity);
            txtcontent = view.findViewById(R.id.txtcontent);
            txtthrow = view.findViewById(R.id.txtthrow);
            txtopen = view.findViewById(R.id.txtopen);

        }
    }
}
