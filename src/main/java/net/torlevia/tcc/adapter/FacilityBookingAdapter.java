/*
 * Binds facility bookings to rows showing date, facility name, an optional group name, the time
 * slot and the status. The facility and its group are parsed from nested JSON strings. Cancel is
 * enabled only for PENDING bookings whose start is still later than now. Invite is enabled only
 * for bookings that start later than now, aren't cancelled, and either have no group or a group
 * that allows gatherings. Both comparisons with now go through truncatedCompareTo with field 5.
 * Invite and cancel taps report "invite" or "cancel" with the booking and its position to the
 * ActionCallback.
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

import java.util.Date;
import java.util.List;

import net.torlevia.tcc.R;
import net.torlevia.tcc.model.BookingStatus;
import net.torlevia.tcc.model.Facility;
import net.torlevia.tcc.model.FacilityBooking;
import net.torlevia.tcc.model.FacilityGroup;
import net.torlevia.tcc.util.ActionCallback;
import net.torlevia.tcc.util.DateUtils;

public class FacilityBookingAdapter extends RecyclerView.Adapter<FacilityBookingAdapter.FacilityBookingViewHolder> {

    private List<FacilityBooking> bookings;
    private ActionCallback listener;
    private Context context;

    public FacilityBookingAdapter(Context context, List<FacilityBooking> data, ActionCallback listener) {
        this.bookings = data;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both give zero rows.
        return bookings != null && bookings.size() > 0 ? bookings.size() : 0;
    }

    @Override
    public void onBindViewHolder(FacilityBookingViewHolder holder, final int position) {
        final FacilityBooking booking = bookings.get(position);
        Gson gson = new GsonBuilder().create();

        if (booking != null) {
            // Start and end are treated as epoch milliseconds.
            Date from = new Date(booking.getFrom());
            Date to = new Date(booking.getTo());

            holder.dateText.setText(DateUtils.format(from, "dd/MM/yy"));

            Facility facility = gson.fromJson(booking.getFacilityJson(), Facility.class);
            holder.facilityText.setText(facility.getName());

            String fromText = DateUtils.format(from, "hh:mm a");
            String toText = DateUtils.format(to, "hh:mm a");

            holder.statusText.setText(booking.getStatus());
            // Fills the slot format string with both times, e.g. from 09:00 AM to 10:00 AM.
            holder.timeSlotText.setText(context.getString(R.string.time_slot_format, fromText, toText));

            // Cancel is disabled unless the status equals PENDING, ignoring case, and
            // truncatedCompareTo still places the start after now. A booking with any other
            // status, or one already started, can't be cancelled.
            if (!BookingStatus.PENDING.toString().equalsIgnoreCase(booking.getStatus())
                    || net.torlevia.tcc.util.DateUtils.truncatedCompareTo(new Date(booking.getFrom()), new Date(), 5) <= 0) {
                holder.cancelButton.setEnabled(false);

                // Invite's bottom margin becomes 10 px when cancel is disabled and goes back to
                // the layout's own value otherwise. Both branches set it, so a recycled row never
                // keeps the previous booking's margin.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.inviteButton.getLayoutParams();
                params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, 10);
            } else {
                holder.cancelButton.setEnabled(true);

                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.inviteButton.getLayoutParams();
                params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, holder.inviteBottomMargin);
            }
            FacilityGroup group = gson.fromJson(facility.getFacilityGroupJson(), FacilityGroup.class);
            // The group label stays empty when there is no group or when its name equals the
            // facility name, ignoring case.
            holder.facilityTypeText.setText(group == null || group.getName().equalsIgnoreCase(facility.getName()) ? "" : group.getName());

            // Invite needs all three conditions: no group or a group allowing gatherings, a start
            // still later than now, and a status other than CANCELLED.
            if ((group == null || group.isAllowGathering())
                    && net.torlevia.tcc.util.DateUtils.truncatedCompareTo(new Date(booking.getFrom()), new Date(), 5) > 0
                    && !BookingStatus.CANCELLED.toString().equalsIgnoreCase(booking.getStatus())) {
                holder.inviteButton.setEnabled(true);
            } else {
                holder.inviteButton.setEnabled(false);
            }
        }
        holder.inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAction("invite", booking, position);
            }
        });
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAction("cancel", booking, position);
            }
        });
    }

    @Override
    public FacilityBookingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_facility_booking, parent, false);

        return new FacilityBookingViewHolder(view);
    }

    public static class FacilityBookingViewHolder extends RecyclerView.ViewHolder {

        public TextView dateText;
        public TextView facilityTypeText;
        public TextView facilityText;
        public TextView timeSlotText;
        public TextView statusText;
        public TextView inviteButton;
        public TextView cancelButton;
        /**
         * The bottom margin from the inflated layout, kept so binding can restore it after setting
         * the smaller value.
         */
        public int inviteBottomMargin;

        public FacilityBookingViewHolder(View itemView) {
            super(itemView);

            dateText = (TextView) itemView.findViewById(R.id.tvDate);
            facilityTypeText = (TextView) itemView.findViewById(R.id.tvFacilityType);
            facilityText = (TextView) itemView.findViewById(R.id.tvFacility);
            timeSlotText = (TextView) itemView.findViewById(R.id.tvTimeSlot);
            statusText = (TextView) itemView.findViewById(R.id.tvStatus);
            inviteButton = (TextView) itemView.findViewById(R.id.btnInvite);
            cancelButton = (TextView) itemView.findViewById(R.id.btnCancel);
            inviteBottomMargin = ((ViewGroup.MarginLayoutParams) inviteButton.getLayoutParams()).bottomMargin;
        }
    }
}
