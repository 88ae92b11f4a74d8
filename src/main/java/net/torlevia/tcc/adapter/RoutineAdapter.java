/*
 * Edits a list of schedule configs in place. Each row has a toggle for enabled, a spinner for "on"
 * or "off", and a time label that opens a clock picker. Changes are written straight into the
 * bound SmartThingsScheduleConfig objects rather than sent to a callback, so the caller reads the
 * same list objects back. During bind, the row's time is taken from scheduleTime, or else copied
 * into it from scheduleOn or scheduleOff.
 */
package net.torlevia.tcc.adapter;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.torlevia.tcc.R;
import net.torlevia.tcc.model.SmartThingsScheduleConfig;
import net.torlevia.tcc.util.ActionCallback;
import net.torlevia.tcc.util.DateUtils;

public class RoutineAdapter extends RecyclerView.Adapter<RoutineAdapter.RoutineViewHolder> {
	private Context context;
	/**
	 * The order of the spinner choices sets their index: "on" is item 0 and "off" is item 1, and
	 * setSelection relies on this.
	 */
	final String[] actions = new String[]{"on", "off"};

	private List<SmartThingsScheduleConfig> routines;


	public RoutineAdapter(Context context, List<SmartThingsScheduleConfig> routines, ActionCallback listener) {
		this.routines = routines;
		this.context=context;
	}

	@Override
	public int getItemCount() {
		return routines.size();
	}

	public static class RoutineViewHolder extends RecyclerView.ViewHolder {
		public ToggleButton enabledToggle;
		public Spinner actionSpinner;
		public TextView timeView;

		// Provide a reference to the views for each data item
		// Complex data items may need more than one view per item, and
		// you provide access to all the views for a data item in a view holder
		public RoutineViewHolder(View v) {
			super(v);
			enabledToggle = (ToggleButton) v.findViewById(R.id.btnRoutine);
			actionSpinner = (Spinner) v.findViewById(R.id.spAction);
			timeView = (TextView) v.findViewById(R.id.tvTime);
		}
	}

	@Override
	public void onBindViewHolder(final RoutineViewHolder holder, int position) {
		final SmartThingsScheduleConfig config = routines.get(position);
		new GsonBuilder().create();
		if (config != null) {
			// Listeners are attached before the row's values are set at the end of bind.
			// setChecked there calls this listener with the config's own enabled value, so the
			// value stays the same.
			holder.enabledToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					config.setEnabled(isChecked);
				}
			});

			holder.actionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent,
								View view,
								int selectedItemPosition,
								long id) {
					// The spinner's selected text, "on" or "off", is stored as the config's action
					// string.
					config.setAction(holder.actionSpinner.getSelectedItem().toString());
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
			// A new spinner adapter is built on every bind, so the selection is chosen afresh by
			// setSelection below.
			ArrayAdapter adapter = new ArrayAdapter(context, R.layout.spinner_item, new ArrayList());
			adapter.addAll(Arrays.asList(actions));
			holder.actionSpinner.setAdapter(adapter);

			holder.timeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					// The picker opens at the stored time if there is one, otherwise at the
					// current time.
					Calendar cal = Calendar.getInstance();
					if (config.getScheduleTime() != null) {
						cal.setTimeInMillis(config.getScheduleTime());
					}
					// create a clock dialog for hour and minute inputs
					new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
							// Only hour and minute are set on a fresh calendar, so the stored
							// value keeps today's date and the current seconds and milliseconds.
							// For example, picking 7:30 PM stores today at 19:30 plus the seconds
							// at the moment of picking.
							Calendar cal = Calendar.getInstance();

							cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
							cal.set(Calendar.MINUTE, minute);
							// The config is changed in place and the tapped label is updated
							// directly, without notifying the adapter.
							config.setScheduleTime(cal.getTimeInMillis());
							((TextView) view).setText(DateUtils.formatDate(cal.getTime(), "hh:mm a"));
						}
					}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false).show();

				}
			});

			String action = "";
			String time = "";
			// A time already in scheduleTime is shown with the config's action. Otherwise scheduleOn
			// wins when both are set. The chosen value is copied into scheduleTime so
			// the picker and a later save use it.
			if (config.getScheduleTime() != null) {
				time = DateUtils.formatDate(new Date(config.getScheduleTime()), "hh:mm a");
				action = config.getAction() != null ? config.getAction() : "";
			} else if (config.getScheduleOn() != null) {
				config.setScheduleTime(config.getScheduleOn());
				time = DateUtils.formatDate(new Date(config.getScheduleOn()), "hh:mm a");
				action = "on";
			} else if (config.getScheduleOff() != null) {
				config.setScheduleTime(config.getScheduleOff());
				time = DateUtils.formatDate(new Date(config.getScheduleOff()), "hh:mm a");
				action = "off";
			}

			// indexOf maps the action to its spinner item: "on" gives 0 and "off" gives 1.
			holder.actionSpinner.setSelection(Arrays.asList(actions).indexOf(action));
			holder.timeView.setText(time);
			// Set after the listener above, so this call also writes the same enabled value back
			// into the config.
			holder.enabledToggle.setChecked(config.isEnabled());
		}
	}

	@Override
	public RoutineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
								.inflate(R.layout.list_item_routine, parent, false);
		RoutineViewHolder vh = new RoutineViewHolder(v);
		return vh;
	}
}
