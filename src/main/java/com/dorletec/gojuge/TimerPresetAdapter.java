package com.dorletec.gojuge;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * 计时方案列表适配器，选中项显示勾选标记
 */
public class TimerPresetAdapter extends RecyclerView.Adapter<TimerPresetAdapter.PresetViewHolder> {
    private Context context;
    private List<TimerPreset> presetList;
    private OnPresetClickListener listener;
    private int selectedPosition = RecyclerView.NO_POSITION;

    public interface OnPresetClickListener {
        void onPresetClick(TimerPreset preset, int position);
    }

    public TimerPresetAdapter(Context context, List<TimerPreset> presetList, OnPresetClickListener listener) {
        this.context = context;
        this.presetList = presetList;
        this.listener = listener;
    }

    public void updateList(List<TimerPreset> list) {
        this.presetList = list;
        notifyDataSetChanged();
    }

    public int findPositionById(String id) {
        if (id == null || presetList == null) {
            return -1;
        }
        for (int i = 0; i < presetList.size(); i++) {
            if (id.equals(presetList.get(i).getId())) {
                return i;
            }
        }
        return -1;
    }

    public void setSelectedPosition(int position) {
        int oldPosition = selectedPosition;
        selectedPosition = position;
        if (oldPosition != RecyclerView.NO_POSITION) {
            notifyItemChanged(oldPosition);
        }
        if (position != RecyclerView.NO_POSITION) {
            notifyItemChanged(position);
        }
    }

    @Override
    public PresetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_timer_preset,
                parent, false);
        return new PresetViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PresetViewHolder holder, int position) {
        TimerPreset preset = presetList.get(position);
        holder.name.setText(preset.getName());
        holder.desc.setText(preset.getDescription());
        holder.selected.setVisibility(position == selectedPosition ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION) {
                listener.onPresetClick(presetList.get(pos), pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return presetList == null ? 0 : presetList.size();
    }

    static class PresetViewHolder extends RecyclerView.ViewHolder {
        TextView name, desc;
        ImageView selected;

        PresetViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_preset_name);
            desc = itemView.findViewById(R.id.tv_preset_desc);
            selected = itemView.findViewById(R.id.iv_selected);
        }
    }
}
