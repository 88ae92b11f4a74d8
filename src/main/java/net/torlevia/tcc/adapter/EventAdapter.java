/*
 * Binds a list of events to rows that show name, date, time, venue and an invitation summary. The
 * summary is parsed from each event's stored invitations JSON. A tap on a row's manage button
 * reports "manageInvite" with the event and its position to the ActionCallback. The list is held
 * by reference, so changes to it need the usual adapter notify calls before the rows reflect them.
 */
package net.torlevia.tcc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.List;

import net.torlevia.tcc.R;
import net.torlevia.tcc.model.Event;
import net.torlevia.tcc.model.Invitation;
import net.torlevia.tcc.util.ActionCallback;
import net.torlevia.tcc.util.DateUtils;

public class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder> {

    private List<Event> events;
    private ActionCallback listener;
    private Context context;

    public EventAdapter(Context context, List<Event> data, ActionCallback listener) {
        this.events = data;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    @Override
    public void onBindViewHolder(EventViewHolder holder, final int position) {
        final Event event = events.get(position);
        Gson gson = new GsonBuilder().create();

        if (event != null) {
            // Falls back to the host name plus " event" when the event has no name, e.g. host
            // "Block A" gives "Block A event".
            holder.nameText.setText(org.apache.commons.lang3.StringUtils.isNotEmpty(event.getName()) ? event.getName() : event.getHostName() + " event");
            // getFrom is treated as epoch milliseconds, and date and time are both formatted from
            // that same instant.
            holder.dateText.setText(DateUtils.format(new Date(event.getFrom()), "dd/MM/yy"));
            holder.timeText.setText(DateUtils.format(new Date(event.getFrom()), "hh:mm a"));
            holder.venueText.setText(event.getVenue());

            // TypeToken gives Gson the generic list type. If the parsed list is null or empty, the
            // row shows the no-visitor status.
            List<Invitation> invitationList = gson.fromJson(event.getInvitationsJson(),
                    new TypeToken<List<Invitation>>() {}.getType());
            if (org.apache.commons.collections4.CollectionUtils.isEmpty(invitationList)) {
                holder.statusText.setText(context.getString(R.string.no_visitor_assigned));
                holder.visitorsText.setText(R.string.lbl_visitors);
            } else {
                holder.statusText.setText(context.getString(R.string.visitor_status));

                // Shows accepted invitations over the total, e.g. 2 accepted out of 5 gives "2/5".
                int acceptedCount = org.apache.commons.collections4.CollectionUtils.countMatches(invitationList, new org.apache.commons.collections4.Predicate<Invitation>() {

                    @Override
                    public boolean evaluate(Invitation object) {
                        return object.isAccepted();
                    }
                });
                holder.visitorsText.setText(acceptedCount + "/" + invitationList.size());
            }
        }
        // The click listener is bound again on every bind, so a recycled row reports the event and
        // position it currently shows.
        holder.manageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAction("manageInvite", event, position);
            }
        });
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_event, parent, false);

        return new EventViewHolder(view);
    }

    /**
     * Looks up the row's views once when the row is created, so binding doesn't repeat the
     * lookups.
     */
    public static class EventViewHolder extends RecyclerView.ViewHolder {

        public TextView nameText;
        public TextView dateText;
        public TextView timeText;
        public TextView venueText;
        public TextView statusText;
        public TextView visitorsText;
        public TextView manageButton;

        public EventViewHolder(View itemView) {
            super(itemView);

            nameText = (TextView) itemView.findViewById(R.id.tvEventName);
            dateText = (TextView) itemView.findViewById(R.id.tvEventDate);
            timeText = (TextView) itemView.findViewById(R.id.tvEventTime);
            venueText = (TextView) itemView.findViewById(R.id.tvVenue);
            statusText = (TextView) itemView.findViewById(R.id.tvStatus);
            visitorsText = (TextView) itemView.findViewById(R.id.tvVisitors);
            manageButton = (TextView) itemView.findViewById(R.id.btnManage);
        }
    }
}
