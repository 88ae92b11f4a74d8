/*
 * RecyclerView adapter listing device entries by name inside an IntercomListDialog. Tapping a name
 * passes that entry to the OnItemActionListener as type 0 with an empty action, then dismisses the
 * dialog. The list is read directly by index for both the count and each bind, so it must not be
 * null, and changes to it reach the screen only after a notify call on the adapter.
 */
package net.torlevia.tcc.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.torlevia.tcc.R;
import net.torlevia.tcc.chooser.IntercomListDialog;

public class ComelitDeviceAdapter extends RecyclerView.Adapter<ComelitDeviceAdapter.ComelitDeviceViewHolder> {

    private List<com.bratetix.module.api.DeviceEntry> items;
    private OnItemActionListener listener;
    private IntercomListDialog dialog;

    public ComelitDeviceAdapter(IntercomListDialog dialog, List<com.bratetix.module.api.DeviceEntry> items, OnItemActionListener listener) {
        this.items = items;
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public ComelitDeviceAdapter.ComelitDeviceViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_comelit_device, viewGroup, false);

        return new ComelitDeviceAdapter.ComelitDeviceViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ComelitDeviceViewHolder holder, int position) {
        final com.bratetix.module.api.DeviceEntry entry = items.get(position);

        // A null entry leaves the text and click listener from the row's previous binding in
        // place.
        if (entry != null) {
            holder.deviceNameView.setText(entry.getName());
            holder.deviceNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                        // The listener runs before the dismiss, so it gets the choice while the
                        // dialog is still showing.
                        listener.onItemAction("", 0, entry);
                        dialog.dismiss();

                }
            });
        }

    }

    public static class ComelitDeviceViewHolder extends RecyclerView.ViewHolder {
        public TextView deviceNameView;

        public ComelitDeviceViewHolder(View itemView) {
            super(itemView);
            this.deviceNameView = (TextView) itemView.findViewById(R.id.tvComelitDeviceName);
        }
    }
}
