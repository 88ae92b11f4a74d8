/*
 * RecyclerView adapter that shows feedback records as rows of submit date, subject, status and
 * remark. A tap on a row passes its record to a FeedBackCallback through onFeedBackSubmitted. The
 * remark line uses the record's own remarks first, then a fault report remark, then a dash. Rows
 * whose getRemarkAble is true get an alert icon on the serial number view.
 */
package net.torlevia.tcc.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.torlevia.tcc.FeedBackCallback;
import net.torlevia.tcc.R;
import net.torlevia.tcc.model.FaultReportRemark;
import net.torlevia.tcc.model.FeedBack;

public class FeedbackAdapter extends RecyclerView.Adapter<FeedbackAdapter.FeedbackViewHolder> {

    private List<FeedBack> feedbacks;

    private FeedBackCallback listener;

    public FeedbackAdapter(List<FeedBack> feedbacks,FeedBackCallback listener) {
        this.feedbacks = feedbacks;
        this.listener = listener;
    }

    @Override
    public FeedbackAdapter.FeedbackViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_feedback, viewGroup, false);

        return new FeedbackViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return feedbacks.size();
    }

    @Override
    public void onBindViewHolder(FeedbackAdapter.FeedbackViewHolder holder, int position) {
        FeedBack show = feedbacks.get(position);
        Date date = new Date( feedbacks.get(position).getCreatedDate());
        // The pattern dd/MM/yy uses the device's default locale and time zone.
        String reportDate = new SimpleDateFormat("dd/MM/yy").format(date);
       // The labels have no space after the colon, so subject "Leak" shows "Subject :Leak".
       holder.submitDateView.setText( String.format("Submitted Date :%s" , reportDate ));
       holder.subjectView.setText(String.format("Subject :%s" , feedbacks.get(position).getSubject()));
       holder.statusView.setText(String.format("Status :%s" , feedbacks.get(position).getStatusDesc()));

       if(feedbacks.get(position).getRemarks() != null ){
           holder.remarkView.setText(String.format("Remark :%s" , feedbacks.get(position).getRemarks()));
       }else
       if(feedbacks.get(position).getFaultReportRemark()!= null ){
           // The cast throws ClassCastException if the stored object is not a FaultReportRemark.
           FaultReportRemark remarkobj = (FaultReportRemark) feedbacks.get(position).getFaultReportRemark();
           holder.remarkView.setText(String.format("Remark :%s" , remarkobj.getRemark()));
       }else {
           // With neither kind of remark the row reads "Remark : - ".
           holder.remarkView.setText(String.format("Remark :%s" , " - " ));
       }

        holder.mainContentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                    // The record is looked up by the position captured at bind, so this depends on
                    // the row being rebound whenever the list shifts.
                    listener.onFeedBackSubmitted(feedbacks.get(position));

            }
        });

        //showing alert for edit further remarks

        if(feedbacks.get(position).getRemarkAble()){
            // Arguments are left, top, right and bottom; the alert drawable goes at the right and
            // any other compound drawables are removed.
            holder.serialNumberView.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.alert, 0);

        }
    }

    public static class FeedbackViewHolder extends RecyclerView.ViewHolder {
        public TextView serialNumberView;
        public TextView subjectView;
        public TextView submitDateView;
        public TextView statusView;
        public TextView remarkView;
        public LinearLayout mainContentLayout;


        public FeedbackViewHolder(View itemView) {
            super(itemView);
            this.serialNumberView = (TextView) itemView.findViewById(R.id.serial_number);
            this.subjectView = (TextView) itemView.findViewById(R.id.subject);
            this.submitDateView = (TextView) itemView.findViewById(R.id.submit_date);
            this.statusView = (TextView) itemView.findViewById(R.id.status);
            this.remarkView = (TextView) itemView.findViewById(R.id.remark);
            mainContentLayout = (LinearLayout) itemView.findViewById(R.id.main_content);
        }
    }
}
