/*
 * Shows one row per daily schedule group, with the day label, an enabled toggle and an edit
 * button. Toggling writes the new state straight into the group object and then reports "update".
 * Tapping edit reports "edit". Both report the group and its position to the ActionCallback.
 * Because the group is changed in place, the caller's list already holds the new value when the
 * callback runs.
 */
package net.torlevia.tcc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.GsonBuilder;

import java.util.List;

import net.torlevia.tcc.R;
import net.torlevia.tcc.model.SmartThingsScheduleConfigGroup;
import net.torlevia.tcc.util.ActionCallback;

public class ScheduleConfigAdapter extends RecyclerView.Adapter<ScheduleConfigAdapter.ScheduleConfigViewHolder> {

    private ActionCallback listener;
    private List<SmartThingsScheduleConfigGroup> scheduleGroups;

    public ScheduleConfigAdapter(Context context, List<SmartThingsScheduleConfigGroup> data, ActionCallback listener) {
        this.scheduleGroups = data;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return scheduleGroups.size();
    }

    @Override
    public void onBindViewHolder(ScheduleConfigAdapter.ScheduleConfigViewHolder holder, final int position) {
        final SmartThingsScheduleConfigGroup group = scheduleGroups.get(position);
        new GsonBuilder().create();

        if (group != null) {
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onAction("edit", group, position);
                }
            });

            // capitalize uppercases only the first character, e.g. "monday" becomes "Monday".
            holder.dayLabel.setText(org.apache.commons.lang3.StringUtils.capitalize(group.getDayOfWeek()));
            // Detaching the listener before setChecked stops a recycled row's old listener from
            // firing and sending a spurious update for the group that row showed before.
            holder.enabledToggle.setOnCheckedChangeListener(null);
            holder.enabledToggle.setChecked(group.isEnabled());
            holder.enabledToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The shared group is updated before the callback, so the listener sees the
                    // new state.
                    group.setEnabled(isChecked);

                    listener.onAction("update", group, position);
                }
            });
        }
    }

    @Override
    public ScheduleConfigAdapter.ScheduleConfigViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_day, parent, false);

        return new ScheduleConfigAdapter.ScheduleConfigViewHolder(view);
    }

    public static class ScheduleConfigViewHolder extends RecyclerView.ViewHolder {

        public TextView dayLabel;
        public ToggleButton enabledToggle;
        public TextView editButton;

        public ScheduleConfigViewHolder(View itemView) {
            super(itemView);

            dayLabel = (TextView) itemView.findViewById(R.id.tvDay);
            editButton = (TextView) itemView.findViewById(R.id.tvEdit);
            enabledToggle = (ToggleButton) itemView.findViewById(R.id.btnDay);
        }
    }
}
