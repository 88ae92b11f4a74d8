/*
 * RecyclerView adapter that lists DeviceInfo entries by name inside a NearbyAccessDialog. Tapping
 * a row's lock layout passes that device to the OnItemActionListener as type 0 with an empty
 * action, then dismisses the dialog. The list may be null, which counts as zero rows, and
 * setDevices can swap it later.
 */
package net.torlevia.tcc.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.torlevia.tcc.R;
import net.torlevia.tcc.chooser.NearbyAccessDialog;
import net.torlevia.tcc.model.DeviceInfo;

public class EstimodeBeaconAdapter extends RecyclerView.Adapter<EstimodeBeaconAdapter.EstimodeBeaconViewHolder> {

    private List<DeviceInfo> devices;

    private OnItemActionListener listener;

    private NearbyAccessDialog dialog;

    public EstimodeBeaconAdapter(NearbyAccessDialog dialog, List<DeviceInfo> devices, OnItemActionListener listener) {
        this.devices = devices;
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public EstimodeBeaconAdapter.EstimodeBeaconViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_estimode_becon, viewGroup, false);

        return new EstimodeBeaconAdapter.EstimodeBeaconViewHolder(itemView);
    }


    /**
     * Only the reference changes; rows refresh only after the caller notifies the adapter.
     */
    public void setDevices(List<DeviceInfo> devices) {
        this.devices = devices;
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so onBindViewHolder is not called while it is null.
        return devices != null ? devices.size() : 0;
    }

    @Override
    public void onBindViewHolder(EstimodeBeaconViewHolder holder, int position) {
        // Guards the index lookup, though a count of zero already stops binding for a null or
        // empty list.
        if (devices != null && devices.size() > 0) {
            final DeviceInfo device = devices.get(position);
            // A null device leaves the text and click listener from the row's previous binding.
            if (device != null) {
                holder.doorLockView.setText(device.getName());
                holder.lockLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                            // The selection is delivered first, then the dialog closes.
                            listener.onItemAction("", 0, device);
                            dialog.dismiss();


                    }
                });
            }
        }

    }

    public static class EstimodeBeaconViewHolder extends RecyclerView.ViewHolder {
        public TextView doorLockView;

        public LinearLayout lockLayout;

        public EstimodeBeaconViewHolder(View itemView) {
            super(itemView);
            this.doorLockView = (TextView) itemView.findViewById(R.id.tvDoorLock);
            this.lockLayout = (LinearLayout) itemView.findViewById(R.id.lockLayout);
        }
    }
}
