package net.torlevia.tcc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.torlevia.tcc.R;
import net.torlevia.tcc.model.Notification;
import net.torlevia.tcc.util.ActionCallback;
import net.torlevia.tcc.util.DateUtils;

/**
 * Lists notifications with a day-prefixed time, and shows the unread icon until a notification is
 * acknowledged.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {
	private List<Notification> notifications;
	private ActionCallback listener;

	public NotificationAdapter(Context context, List<Notification> notifications, ActionCallback listener) {
		this.notifications = notifications;
		this.listener=listener;
	}

	@Override
	public int getItemCount() {
		// A null or empty list yields zero rows.
		return notifications!=null && notifications.size()>0?notifications.size():0;
	}

	public static class NotificationViewHolder extends RecyclerView.ViewHolder {
		private RelativeLayout itemLayout;
		public TextView dateView;
		public TextView subjectView;
		public TextView messageView;
		public ImageView notifyIcon;

		// Provide a reference to the views for each data item
		// Complex data items may need more than one view per item, and
		// you provide access to all the views for a data item in a view holder
		public NotificationViewHolder(View v) {
			super(v);
			itemLayout = (RelativeLayout) v.findViewById(R.id.itemLayout);
			dateView = (TextView) v.findViewById(R.id.tvDate);
			subjectView = (TextView) v.findViewById(R.id.tvSubject);
			messageView = (TextView) v.findViewById(R.id.tvMessage);
			notifyIcon = (ImageView) v.findViewById(R.id.ivNotify);
		}
	}

	@Override
	public void onBindViewHolder(NotificationViewHolder holder, final int position) {
		final Notification notification = notifications.get(position);

		if (notification != null) {
			holder.subjectView.setText(notification.getSubject());
			// The creation time is cut to its day so it can be compared with today's day
			// regardless of the hour.
			Date today=DateUtils.truncateToDay(new Date(notification.getCreatedDate()));
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			cal.add(Calendar.DATE, -1);
			Date yesterday = DateUtils.truncateToDay(cal.getTime());
			// A notification created on the current day gets "Today, " and one from the day before
			// "Yesterday, ". Otherwise the prefix is the day itself as dd/MM/yy.
			String today_bkk=today.compareTo(DateUtils.truncateToDay(new Date()))==0?"Today, ":(today.compareTo(yesterday)==0?"Yesterday, ":DateUtils.formatDate(new Date(notification.getCreatedDate()), "dd/MM/yy")+", ");

			// 12-hour time with an AM/PM marker, e.g. "Today, 09:05 PM".
			holder.dateView.setText(today_bkk+DateUtils.formatDate(new Date(notification.getCreatedDate()), "hh:mm a"));
			holder.messageView.setText(notification.getMessage());
			// INVISIBLE, not GONE, so the row keeps its layout whether or not the icon shows.
			holder.notifyIcon.setVisibility(notification.isAcknowledge()?View.INVISIBLE:View.VISIBLE);

			holder.itemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// No action name is sent; the callback tells rows apart by the notification
					// object.
					listener.onAction("", notification, position);
				}
			});
		}
	}

	@Override
	public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
								.inflate(R.layout.list_item_notification, parent, false);
		NotificationViewHolder vh = new NotificationViewHolder(v);
		return vh;
	}
}
