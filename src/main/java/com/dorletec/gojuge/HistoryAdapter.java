/*
 * Binds a list of History records to item_collection rows, showing the formatted time and the
 * title, and forwards row taps to an OnHistoryClickListener. The list is held by reference, and
 * updateList swaps it and rebinds every row.
 */
package com.dorletec.gojuge;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {
    private Context context;
    private List<History> historyList;
    private OnHistoryClickListener listener;

    public interface OnHistoryClickListener {
        void onHistoryClick(History history, int position);
    }

    public HistoryAdapter(Context context, List<History> historyList, OnHistoryClickListener listener) {
        this.context = context;
        this.historyList = historyList;
        this.listener = listener;
    }
    public void updateList(List<History> list) {
        this.historyList = list;
        notifyDataSetChanged();
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_collection,
                parent, false);
        return new HistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        // position is captured when the row is bound and passed unchanged to the listener on tap.
        History history = historyList.get(position);
        holder.title.setText(Utils.formatFriendly(history.getTime()));
        holder.title2.setText(history.getTitle());
        // A new click lambda is set on every bind and replaces the one left on a recycled row;
        // with a null listener, taps do nothing.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onHistoryClick(history, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Dereferences historyList, so the constructor and updateList need a non-null list.
        return historyList.size();
    }

    static class HistoryViewHolder extends RecyclerView.ViewHolder {
        TextView title,title2,title3;

        HistoryViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            title2 = itemView.findViewById(R.id.title2);
            title3 = itemView.findViewById(R.id.title3);
        }
    }
}
