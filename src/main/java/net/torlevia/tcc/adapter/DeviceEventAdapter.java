/*
 * Shows device events as rows, each with a time and a description text, in a RecyclerView. The
 * list passed in is kept by reference and read on every bind. setEvents swaps in a new list and
 * has the view redraw every row. The constructor keeps neither the context nor the callback, so
 * rows take no clicks.
 */
package net.torlevia.tcc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.List;

import net.torlevia.tcc.R;
import net.torlevia.tcc.model.SmartThingsDeviceEvent;
import net.torlevia.tcc.util.ActionCallback;
import net.torlevia.tcc.util.DateUtils;

public class DeviceEventAdapter extends RecyclerView.Adapter<DeviceEventAdapter.DeviceEventViewHolder> {
	private List<SmartThingsDeviceEvent> events;

	public DeviceEventAdapter(Context context, List<SmartThingsDeviceEvent> events, ActionCallback listener) {
		this.events = events;
	}

	@Override
	public int getItemCount() {
		// The count comes straight from the held list, so the list must be non-null before the
		// view asks for it.
		return events.size();
	}

	public static class DeviceEventViewHolder extends RecyclerView.ViewHolder {
		public TextView timeView;
		public TextView eventView;

		public DeviceEventViewHolder(View v) {
			super(v);
			timeView = (TextView) v.findViewById(R.id.tvTime);
			eventView = (TextView) v.findViewById(R.id.tvEvent);
		}
	}

	@Override
	public void onBindViewHolder(DeviceEventViewHolder holder, final int position) {
		final SmartThingsDeviceEvent event = events.get(position);
		new GsonBuilder().create();
		// If an entry is null, the recycled row keeps the text it showed for its earlier item.
		if (event != null) {
			// getEventDate is taken as epoch milliseconds, and the pattern gives a 12-hour clock
			// with an AM/PM marker; for example, 14:05 shows as 02:05 PM.
			holder.timeView.setText(DateUtils.formatDate(new Date(event.getEventDate()), "hh:mm a"));
			holder.eventView.setText(event.getDescriptionText());
		}
	}

	@Override
	public DeviceEventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
								.inflate(R.layout.list_item_smart_things_device_event, parent, false);
		DeviceEventViewHolder vh = new DeviceEventViewHolder(v);
		return vh;
	}

	public void setEvents(List<SmartThingsDeviceEvent> events) {
		// The whole list is replaced and all rows are redrawn, with no per-item change reported.
		this.events=events;
		this.notifyDataSetChanged();
	}
}
