/*
 * Shows the details of one feedback report passed in the fragment arguments, with a rectified
 * section when the open/closed flag is not 0. newInstance stores the FeedBack and the flag;
 * onCreateView reads both, saves the flag to shared preferences and fills the labelled text fields
 * and photos, with Picasso loading the images. The host activity must implement FragmentCallback,
 * which onAttach checks and onResume uses to set the title, header and navigation item.
 */
package net.torlevia.tcc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.model.Event;
import net.torlevia.tcc.model.FaultReportRemark;
import net.torlevia.tcc.model.FeedBack;

public class FeedbackDetailFragment extends Fragment {

    FragmentCallback callback;

    TextView submitDateView;
    TextView serialNumberView;
    TextView statusView;
    TextView remarkView;
    TextView subjectView;
    TextView locationView;
    TextView detailsView;
    ImageView photoView;
    TextView noPhotoView;

    Event event;

    LinearLayout rectifiedLayout;
    TextView reportedView;
    ImageView rectifiedImageView;
    TextView noRectifiedPhotoView;
    TextView rectifiedTextView;

    WeakReference<FeedbackDetailFragment> mHandler = new WeakReference<FeedbackDetailFragment>(this);
    APIService service = ApiClient.create(APIService.class);

    /**
     * putSerializable boxes the int flag as an Integer; onCreateView casts it back.
     */
    public static FeedbackDetailFragment newInstance(FeedBack feedBack, int closeSta_openSta) {
        FeedbackDetailFragment fbFragment = new FeedbackDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("feedback", feedBack);
        args.putSerializable("closeSta_openSta", closeSta_openSta);
        fbFragment.setArguments(args);
        return fbFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callback = (FragmentCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement FragmentCallback");
        }
    }

    /**
     * An "EVENT" argument that is missing or has no id is replaced by a new empty Event.
     */
    @Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        Bundle arguments = getArguments();
        event = (Event) arguments.getSerializable("EVENT");
        if (event == null || event.getId() == null) {
            event = new Event();
        } else {
            event.getId();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detail_feedback, container, false);
        Bundle bundle = this.getArguments();
        FeedBack feedback = (FeedBack) bundle.getSerializable("feedback");
        // Unboxing needs the flag argument to be present, as newInstance puts it.
        int closeSta_openSta = (Integer) bundle.getSerializable("closeSta_openSta");


        // Writes the flag as "tabsSelected" in the "MyTabsV" preferences, opened with mode 0
        // (private); apply writes it in the background.
        SharedPreferences.Editor editorTab = getActivity().getSharedPreferences("MyTabsV", 0).edit();
        editorTab.putInt("tabsSelected", closeSta_openSta);
        editorTab.apply();

        rectifiedLayout = (LinearLayout) rootView.findViewById(R.id.rectifiedView);
        reportedView = (TextView) rootView.findViewById(R.id.reported_v);
        rectifiedImageView = (ImageView) rootView.findViewById(R.id.image_rectified);
        noRectifiedPhotoView = (TextView) rootView.findViewById(R.id.no_image_avai_rectified);
        rectifiedTextView = (TextView) rootView.findViewById(R.id.rectified_text);

        serialNumberView = (TextView) rootView.findViewById(R.id.serial_number);
        submitDateView = (TextView) rootView.findViewById(R.id.submitDate);
        statusView = (TextView) rootView.findViewById(R.id.Status);
        remarkView = (TextView) rootView.findViewById(R.id.Remark);
        subjectView = (TextView) rootView.findViewById(R.id.Subject);
        locationView = (TextView) rootView.findViewById(R.id.Location);
        detailsView = (TextView) rootView.findViewById(R.id.Details);
        noPhotoView = (TextView) rootView.findViewById(R.id.no_image_avai);
        photoView = (ImageView) rootView.findViewById(R.id.image);

        // A flag of 0 hides the rectified section and the reported label; any other value shows
        // both.
        if (closeSta_openSta == 0) {
            rectifiedLayout.setVisibility(View.GONE);
            reportedView.setVisibility(View.GONE);

        } else {
            rectifiedLayout.setVisibility(View.VISIBLE);
            reportedView.setVisibility(View.VISIBLE);
        }

        Log.e("Date", "" + feedback.getCreatedDate());
        // createdDate is read as epoch milliseconds and shown as day, short month name and
        // four-digit year in the device's default time zone.
        Date mDate = new Date(feedback.getCreatedDate());
        SimpleDateFormat serverDateFormat = new SimpleDateFormat("dd MMM yyyy");
        String createdDate = serverDateFormat.format(mDate);
        submitDateView.setText(createdDate);

        serialNumberView.setText(feedback.getSerialNo());
        statusView.setText(String.format("Status :%s", feedback.getStatusDesc()));
        // The remark comes from the report's own remarks first, then from the attached
        // FaultReportRemark, and otherwise shows "Remark : - ".
        if (feedback.getRemarks() != null) {
            remarkView.setText(String.format("Remark :%s", feedback.getRemarks()));
        } else if (feedback.getFaultReportRemark() != null) {
            FaultReportRemark faultReportRemark = (FaultReportRemark) feedback.getFaultReportRemark();
            remarkView.setText(String.format("Remark :%s", faultReportRemark.getRemark()));
        } else {
            remarkView.setText(String.format("Remark :%s", " - "));
        }
        // The rectified text is set only when the report has remarks; otherwise it keeps its
        // layout text.
        if (feedback.getRemarks() != null) {
            rectifiedTextView.setText(feedback.getRemarks());
        }

        // Without a closed-photo path, the image is shrunk to 50 pixels high and the no-photo
        // label is shown; the main photo below follows the same rule.
        if (feedback.getClosedFilePath() != null) {
            Picasso.get()
                    .load(feedback.getClosedFilePath().toString())
                    .into(rectifiedImageView);
        } else {
            rectifiedImageView.getLayoutParams().height = 50;
            noRectifiedPhotoView.setVisibility(View.VISIBLE);
        }

        subjectView.setText(String.format("Subject :%s", feedback.getSubject()));
        locationView.setText(String.format("Location :%s", feedback.getLocation()));
        detailsView.setText(String.format("Details :%s", feedback.getDescription()));
        if (feedback.getFilePath() != null) {
            Picasso.get()
                    .load(feedback.getFilePath())
                    .into(photoView);
        } else {
            photoView.getLayoutParams().height = 50;
            noPhotoView.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    /**
     * The title is padded with three leading spaces before the common-area string.
     */
    @Override
    public void onResume() {
        super.onResume();
        callback.setNavigationVisible(true);
        callback.setTitle("   " + getString(R.string.common_area));
        callback.setNavigationVisible(true);
        callback.setHeaderImage(R.drawable.mycondo_header);
        callback.setNavigationItem(2);
    }

}
