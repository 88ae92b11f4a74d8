/*
 * Shows one stored notification, looked up by id in the local notification content provider with a
 * CursorLoader and mapped to a Notification with Cupboard. The id travels as a string argument
 * from newInstance to onCreate, where it is parsed back into a Long. onResume configures the host
 * and restarts the loader, and onLoadFinished fills the subject, date and message views. Several
 * lifecycle methods tell the host to hide its bottom sheet. For an ASSOCIATION_CODE notification,
 * a tap on the screen opens device management.
 */
package net.torlevia.tcc;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;


import java.util.Calendar;
import java.util.Date;

import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.Notification;
import net.torlevia.tcc.util.DateUtils;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.loader.content.CursorLoader;
import nl.qbusict.cupboard.CupboardFactory;

public class NotificationDetailFragment  extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>  {

    TextView subjectView;
    TextView dateView;
    TextView messageView;
    TextView backButton;


    /**
     * Stays null when no id argument was given; String.valueOf then yields "null", and the loader
     * queries for that string.
     */
    Long notificationId;

    /**
     * Holds the last row loaded. The root click listener also reads it to decide whether to open
     * device management.
     */
    Notification notification;

    FragmentCallback callback;

    public NotificationDetailFragment() {

    }

    /**
     * A null id leaves the key out, so onCreate skips parsing. Arguments are set in both cases, so
     * getArguments() in onCreate is not null for instances made here.
     */
    public static NotificationDetailFragment newInstance(Long notificationId) {
        NotificationDetailFragment fragment = new NotificationDetailFragment();
        Bundle args = new Bundle();

        if ( notificationId != null) {

            args.putString("NOTIFICATION_ID", String.valueOf(notificationId));
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * restartLoader with id 0 drops any earlier result and queries again, so each resume reloads
     * the row. It returns early while no activity is attached.
     */
    private void loadNotification() {


        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        getLoaderManager().restartLoader(0,null,this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Matches rows whose id column equals notificationId, passed as a bound selection
        // argument.
        return new CursorLoader(getActivity(), KeppelAppProviderContract.NOTIFICATION_URI, null, "id=?",
                new String[]{String.valueOf(notificationId)}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // If the mapping yields null, the views keep whatever text they already had.
        this.notification = CupboardFactory.cupboard().withCursor(data).get(Notification.class);

        if ( this.notification != null) {
            subjectView.setText(notification.getSubject());

            // today and yesterday are truncated with DateUtils in the same way as the created
            // date, so a notification from the previous calendar day reads like "Yesterday, 09:15
            // AM".
            Date today = DateUtils.truncateToDay(new Date(System.currentTimeMillis()));

            // Calendar.add steps back one day and rolls over month and year boundaries.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            c.add(Calendar.DAY_OF_MONTH, -1);

            Date yesterday = DateUtils.truncateToDay(c.getTime());



            Date createdDate = DateUtils.truncateToDay(new Date(notification.getCreatedDate()));

            // Show "Today" or "Yesterday" instead of the date where it applies
            String prefix;

            if (createdDate.compareTo(today) == 0) {


                prefix = "Today, ";

            } else if (createdDate.compareTo(yesterday) == 0) {

                prefix = "Yesterday, ";

            } else {

                // Notifications older than yesterday show their day in dd/MM/yy form before the
                // time.
                prefix = DateUtils.format(new Date(notification.getCreatedDate()), "dd/MM/yy") + ", ";
            }

            dateView.setText(prefix + DateUtils.format(new Date(notification.getCreatedDate()), "hh:mm a"));

            messageView.setText(notification.getMessage());
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The callback is stored before use, so the calls below and the later lifecycle methods
        // all reach the same host.
        try {
            callback = (FragmentCallback) activity;
            // Clears any bottom sheet content and bar left by the previous screen as soon as this
            // fragment attaches.
            callback.showBottomSheetContent("",null);
            callback.setBottomSheetVisible(false,false);
        } catch(ClassCastException e) {
            throw  new ClassCastException(activity.toString() + " must implement FragmentCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // An absent or empty id leaves notificationId null. Otherwise the string written by
        // newInstance is parsed back into a Long.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(getArguments().getString("NOTIFICATION_ID"))) {
            notificationId =   Long.parseLong(getArguments().getString("NOTIFICATION_ID"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.fragment_notification, container, false);


        subjectView = (TextView)rootView.findViewById(R.id.tvSubject);
        dateView = (TextView)rootView.findViewById(R.id.tvDate);
        messageView = (TextView)rootView.findViewById(R.id.tvMessage);
        backButton = (TextView)rootView.findViewById(R.id.btnBack);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the back stack at once, returning to the screen that added this fragment.
                getFragmentManager().popBackStackImmediate();
            }
        });

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The type is compared case-insensitively. A match replaces the container with
                // DeviceManagementFragment opened with "authentication". Adding it to the back
                // stack lets Back return here.
                if (notification != null && "ASSOCIATION_CODE".equalsIgnoreCase(notification.getPushMessageType())) {
                    androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.container, DeviceManagementFragment.newInstance("authentication"), DeviceManagementFragment.class.getName());
                    ft.addToBackStack(DeviceManagementFragment.class.getName());
                    ft.commit();
                }
            }
        });


        // onAttach runs before onCreateView, so callback is already set at this point.
        callback.setBottomSheetVisible(false,false);


        return  rootView;
    }

    /**
     * onDestroyView and onDetach hide the bottom sheet again, keeping it hidden while this
     * fragment leaves.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();


        callback.setBottomSheetVisible(false,false);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        callback.setBottomSheetVisible(false,false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Sets up the host for the notifications section, with item 0 and a back button, then reloads
     * the row. The views already exist here, so onLoadFinished can write into them.
     */
    @Override
    public void onResume() {
        super.onResume();


        callback.setNavigationVisible(true);
        callback.setTitle(getString(R.string.notifications));
        callback.setBackVisible(true);
        callback.setHeaderImage(R.drawable.noticification_header);
        callback.setNavigationItem(0);
        callback.showBottomSheetContent("",null);
        callback.setBottomSheetVisible(false,false);

        loadNotification();
    }

    /**
     * Hides navigation and the back button, clears the title and hides the bottom sheet when the
     * fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();

        callback.setNavigationVisible(false);
        callback.setTitle(null);
        callback.setBackVisible(false);
        callback.setBottomSheetVisible(false,false);
    }
}
