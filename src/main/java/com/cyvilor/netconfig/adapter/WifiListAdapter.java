/*
 * Shows Wi-Fi scan results in a RecyclerView, one item_wifi row per ScanResult with its SSID, and
 * reports taps to the Callback given to setCallback. The list is read by reference, so the
 * adapter's notify calls are needed after it changes for the rows to match.
 */
package com.cyvilor.netconfig.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvilor.netconfig.R;
import com.cyvilor.netconfig.common.Callback;

import java.util.List;

/**
 * One row per network, showing its SSID. A tap reports the network and its position.
 */
public class WifiListAdapter extends RecyclerView.Adapter<WifiListAdapter.Holder> {
    private final Context context;
    private final List<ScanResult> scanResults;
    /**
     * May stay null, and taps are then ignored.
     */
    private Callback<ScanResult> callback;

    public WifiListAdapter(Context context, List<ScanResult> scanResults) {
        this.context = context;
        this.scanResults = scanResults;
    }

    public void setCallback(Callback<ScanResult> callback) {
        this.callback = callback;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_wifi, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ScanResult result = scanResults.get(position);
        holder.ssidTv.setText(result.SSID);
        // The listener is replaced on every bind, so a recycled row reports the result it shows
        // now.
        holder.itemView.setOnClickListener(v -> {
            if (callback != null) {
                // getAdapterPosition is read at tap time, so it reflects moves since the bind, and
                // it is RecyclerView.NO_POSITION while the row is being removed.
                callback.onResult(result, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return scanResults.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView ssidTv;

        Holder(View itemView) {
            super(itemView);
            ssidTv = itemView.findViewById(R.id.tv_ssid);
        }
    }
}
