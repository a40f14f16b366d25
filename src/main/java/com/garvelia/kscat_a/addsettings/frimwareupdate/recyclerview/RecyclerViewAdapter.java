/*
 * Adapts a list of device name strings for a RecyclerView. Each row shows one name in the
 * item_firmware_update layout, and a tap is passed to the listener set with
 * setOnItemClickListener.
 */
package com.garvelia.kscat_a.addsettings.frimwareupdate.recyclerview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.garvelia.kscat_a.R;

import java.util.List;

/**
 * Lists the device names; a row tap goes to the OnItemClickListener with the row's position.
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {
    private List<String> deviceList;
    private OnItemClickListener mListener;

    public RecyclerViewAdapter(List<String> deviceList) {
        // The list is kept by reference, so changes to it appear on screen only after the adapter
        // is notified.
        this.deviceList = deviceList;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_firmware_update, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        holder.tv_DeviceName.setText(deviceList.get(position));
        holder.itemView.setOnClickListener(v -> {
            if (mListener != null) {
                // The position is read at tap time, not at bind time, so it follows later moves.
                // Taps made before a listener is set are ignored.
                mListener.onItemClick(v, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return deviceList.size();
    }
}
