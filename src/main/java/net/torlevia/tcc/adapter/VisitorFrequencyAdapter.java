/*
 * Lists days of the week as checkboxes, each tied to a DayOfWeekFrequency and labelled like "every
 * Monday". Checking or unchecking a box stores the new state in that frequency object. The change
 * is then reported to the ActionCallback with an empty action name and the row position.
 */
package net.torlevia.tcc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.GsonBuilder;

import java.util.List;

import net.torlevia.tcc.R;
import net.torlevia.tcc.model.DayOfWeekFrequency;
import net.torlevia.tcc.util.ActionCallback;
import net.torlevia.tcc.util.DebugLog;

public class VisitorFrequencyAdapter extends RecyclerView.Adapter<VisitorFrequencyAdapter.VisitorFrequencyViewHolder> {

    private ActionCallback listener;
    private List<DayOfWeekFrequency> frequencies;

    public VisitorFrequencyAdapter(Context context, List<DayOfWeekFrequency> data, ActionCallback listener) {
        this.frequencies = data;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return frequencies.size();
    }

    @Override
    public void onBindViewHolder(VisitorFrequencyViewHolder holder, final int position) {
        final DayOfWeekFrequency frequency = frequencies.get(position);
        new GsonBuilder().create();

        if (frequency != null) {
            // Detaching the listener first keeps setChecked during binding from reaching the
            // previous item's listener on a recycled row.
            holder.checkBox.setOnCheckedChangeListener(null);
            // capitalize only uppercases the first letter, e.g. "friday" gives the label "every
            // Friday".
            holder.checkBox.setText("every " + org.apache.commons.lang3.StringUtils.capitalize(frequency.getDayOfWeek()));
            holder.checkBox.setChecked(frequency.isChecked());
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    DebugLog.logDebug("Corals", "onCheckedChanged " + isChecked);
                    // Updates the list item in place before notifying, so the caller's data
                    // already matches the checkbox.
                    frequency.setChecked(isChecked);

                    listener.onAction("", frequency, position);
                }
            });
        }
    }

    @Override
    public VisitorFrequencyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_visitor_frequency, parent, false);

        return new VisitorFrequencyViewHolder(view);
    }

    public static class VisitorFrequencyViewHolder extends RecyclerView.ViewHolder {

        public CheckBox checkBox;

        public VisitorFrequencyViewHolder(View itemView) {
            super(itemView);

            checkBox = (CheckBox) itemView.findViewById(R.id.cbDayOfWeek);
        }
    }
}
