/*
 * RecyclerView adapter showing bicycle rack bookings, each row with rack number, start date and a
 * duration that updates every second. Taps on the two text buttons go to an OnItemActionListener
 * as types 7 and 6 with the booking and an empty action. Each bind builds a Runnable that
 * refreshes the duration and reposts itself on the holder's Handler while the row is attached. The
 * bind, recycle, attach and detach hooks stop and restart that Runnable through the holder's timer
 * field, so one loop at most runs per holder.
 */
package net.torlevia.tcc.util;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.torlevia.tcc.R;
import net.torlevia.tcc.model.BicycleRackBooking;

public class BicycleRackBookingAdapter extends RecyclerView.Adapter<BicycleRackBookingAdapter.BicycleRackViewHolder> {

    private List<BicycleRackBooking> bookings;

    private OnItemActionListener listener;

    public BicycleRackBookingAdapter(List<BicycleRackBooking> bookings, OnItemActionListener listener) {
        this.bookings = bookings;
        this.listener = listener;
    }

    @Override
    public BicycleRackBookingAdapter.BicycleRackViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_bicycle_rack, viewGroup, false);

        return new BicycleRackBookingAdapter.BicycleRackViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return bookings.size();
    }

    /**
     * removeCallbacks drops every pending post of this runnable; a null timer means no loop was
     * queued for this holder.
     */
    private void stopTimer(BicycleRackViewHolder holder) {
        if (holder.timer != null) {
            holder.timerHandler.removeCallbacks(holder.timer);
        }
    }

    @Override
    public void onViewRecycled(BicycleRackViewHolder holder) {
        super.onViewRecycled(holder);
        stopTimer(holder);
        // Clearing the reference keeps a later attach from restarting the loop of the booking this
        // holder showed before.
        holder.timer = null;
    }

    @Override
    public void onViewAttachedToWindow(BicycleRackViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Stopping first means a reattach never leaves two copies of the loop queued.
        stopTimer(holder);
        if (holder.timer != null) {
            holder.timerHandler.post(holder.timer);
        }
    }

    @Override
    public void onViewDetachedFromWindow(BicycleRackViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        stopTimer(holder);
    }

    /**
     * Formats epoch milliseconds as dd/MM/yyyy in the device's default time zone.
     */
    public String formatDate(long milisecound) {
        Date d = new Date(milisecound);
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        // format the date in your timezone
        return formatter.format(d);
    }

    @Override
    public void onBindViewHolder(BicycleRackViewHolder holder, int position) {
        BicycleRackBooking booking = bookings.get(position);
        // The holder may still run the previous booking's loop, so it is removed before this row
        // is rebound.
        stopTimer(holder);
        holder.timer = null;


        if (booking != null) {
            // getBicycleRack must not return null here; a null rack number leaves the text from
            // the row's previous binding.
            if (booking.getBicycleRack().getRackNo() != null) {
                holder.rackNoView.setText(booking.getBicycleRack().getRackNo());
            }

            holder.problemUnlockView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                        // Type 7 with the booking; the listener tells this apart from type 6
                        // below.
                        listener.onItemAction("",7,booking);


                }
            });

                holder.reUnlockButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                            // Type 6 with the booking, sent when the re-unlock text is tapped.
                            listener.onItemAction("",6,booking);

                    }
                });



            // A null or 0 start time leaves the date view's old text in place.
            if(booking.getFrom() != null && booking.getFrom() != 0) {
                holder.dateView.setText(formatDate(booking.getFrom()));
            }

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (booking.getFrom() != null) {
                        TimeZone tzInSingapore = TimeZone.getTimeZone("Asia/Singapore");
                        Calendar now = Calendar.getInstance(tzInSingapore);
                        // Elapsed whole seconds since the booking start; the time zone does not
                        // change getTimeInMillis, only calendar fields. Integer division rounds
                        // toward zero, so a start up to 999 ms ahead gives 0 and shows 00 : 00 :
                        // 00.
                        long totalSeconds = ((now.getTimeInMillis() - (booking.getFrom())) / 1000);

                        if (totalSeconds >= 0) {

                            // 3725 s gives 1 h, 2 min, 5 s, shown as "01 : 02 : 05"; hours do not
                            // wrap, so 90000 s shows 25.
                            long hours = totalSeconds / 3600;
                            long minutes = (totalSeconds % 3600) / 60;
                            long seconds = (totalSeconds % 3600) % 60;


                            holder.durationView.setText(String.format("%02d", hours) + " : " + String.format("%02d", minutes) + " : " + String.format("%02d", seconds));

                        } else {
                            // The start lies ahead, so the text counts down as unpadded minutes
                            // and seconds: 125 s shows "0:2:5", and minutes are not capped at 59.
                            Calendar nowc = Calendar.getInstance(tzInSingapore);
                            long totalSecondsc = ((booking.getFrom()) - nowc.getTimeInMillis()) / 1000;

                            if (totalSecondsc >= 0) {

                                long minutes = totalSecondsc / 60; // minutes, without and remainder
                                long seconds = totalSecondsc % 60; // remaining seconds, always < 60
                                holder.durationView.setText("0:" + minutes + ":" + seconds);
                            }
                        }
                    }
                    // The runnable reschedules itself on the holder's Handler, so it keeps running
                    // after the first post while its row is attached. A new bind, recycle or detach removes it.
                    if (holder.itemView.isAttachedToWindow()) {
                        holder.timerHandler.postDelayed(this, 1000);
                    }
                }
            };

            // Stored on the holder so stopTimer and the attach hook can find and cancel or restart
            // this loop.
            holder.timer = runnable;
            holder.timerHandler.post(runnable);
        }


    }

    public static class BicycleRackViewHolder extends RecyclerView.ViewHolder {
        public TextView problemUnlockView;
        public TextView reUnlockButton;
        public TextView rackNoView;
        public TextView durationView;
        public TextView dateView;
        /**
         * The no-argument Handler uses the Looper of the thread that creates the holder, so the
         * timer's text updates run on that thread.
         */
        public final Handler timerHandler = new Handler();
        public Runnable timer;

        public BicycleRackViewHolder(View itemView) {
            super(itemView);
            this.problemUnlockView = (TextView) itemView.findViewById(R.id.tvProblemUnlocking);
            this.reUnlockButton = (TextView) itemView.findViewById(R.id.txtReUnlockRack);
            TextView priceView = (TextView) itemView.findViewById(R.id.tvPrice);
            this.rackNoView = (TextView) itemView.findViewById(R.id.tvRackNo);
            this.durationView = (TextView) itemView.findViewById(R.id.tvDuration);
            this.dateView = (TextView) itemView.findViewById(R.id.tvDate);
        }
    }
}
