/*
 * Shows one row per schedule config group, with its day name and an enabled toggle. Toggling a row
 * sets the group's enabled flag in place and then passes the group to a DayToggleListener, the
 * adapter's own one-method callback.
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

public class ScheduleDayAdapter extends RecyclerView.Adapter<ScheduleDayAdapter.ScheduleDayViewHolder> {
	private List<SmartThingsScheduleConfigGroup> groups;
	private DayToggleListener listener;

	/**
	 * Called after the group's flag has been changed, so the receiver sees the new state.
	 */
	public interface DayToggleListener {
		void onDayChanged(SmartThingsScheduleConfigGroup group);
	}

	public ScheduleDayAdapter(Context context, List<SmartThingsScheduleConfigGroup> groups, DayToggleListener listener) {
		this.groups = groups;
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		// The count comes straight from the list, which must be non-null.
		return groups.size();
	}

	public static class ScheduleDayViewHolder extends RecyclerView.ViewHolder {
		public TextView dayView;
		public ToggleButton enabledToggle;

		// Provide a reference to the views for each data item
		// Complex data items may need more than one view per item, and
		// you provide access to all the views for a data item in a view holder
		public ScheduleDayViewHolder(View v) {
			super(v);
			dayView = (TextView) v.findViewById(R.id.tvDay);
			TextView editView = (TextView) v.findViewById(R.id.tvEdit);
			enabledToggle = (ToggleButton) v.findViewById(R.id.btnDay);
		}
	}

	@Override
	public void onBindViewHolder(ScheduleDayViewHolder holder, final int position) {
		final SmartThingsScheduleConfigGroup group = groups.get(position);
		new GsonBuilder().create();
		if (group != null) {
			// capitalize upper-cases only the first character, so "monday" becomes "Monday"; a
			// null day stays null.
			holder.dayView.setText(org.apache.commons.lang3.StringUtils.capitalize(group.getDayOfWeek()));
			// The old listener is removed before setChecked. This keeps restoring a recycled row's
			// state from firing onDayChanged, either for the group bound to it before or for this
			// one.
			holder.enabledToggle.setOnCheckedChangeListener(null);
			holder.enabledToggle.setChecked(group.isEnabled());
			// Attached only after the state is restored, so only a user's toggle reaches the
			// listener.
			holder.enabledToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					group.setEnabled(isChecked);
					listener.onDayChanged(group);
				}
			});
		}
	}

	@Override
	public ScheduleDayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
								.inflate(R.layout.list_item_day, parent, false);
		ScheduleDayViewHolder vh = new ScheduleDayViewHolder(v);
		return vh;
	}
}
