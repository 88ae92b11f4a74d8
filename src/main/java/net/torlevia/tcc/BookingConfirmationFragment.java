/*
 * Shows the result of a finished facility booking and offers two next steps: inviting guests or
 * managing bookings. The booking arrives serialized in the arguments and is read in onCreate.
 * onCreateView then shows or hides the invite and deposit sections based on the facility group
 * parsed from the facility's JSON. Tapping invite turns the booking into an Event and swaps in
 * SendInvitesFragment; tapping manage swaps in FacilityBookingsFragment, both inside the host's
 * container view. The host activity must implement FragmentCallback, which onResume uses to set
 * the title, header and navigation.
 */
package net.torlevia.tcc;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.torlevia.tcc.model.Event;
import net.torlevia.tcc.model.Facility;
import net.torlevia.tcc.model.FacilityBooking;
import net.torlevia.tcc.model.FacilityGroup;
import net.torlevia.tcc.model.Person;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;

public class BookingConfirmationFragment extends Fragment implements View.OnClickListener {

    /**
     * Set from the arguments in onCreate and read by onCreateView and the invite button; it is
     * null if newInstance was given no booking.
     */
    FacilityBooking booking;

    FragmentCallback callback;
    TextView tvInvite,btnInvite,btnManage,tvDeposit;
    public BookingConfirmationFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the booking under "BOOKING", the key onCreate reads back; arguments are kept when the
     * system recreates the fragment, which a constructor parameter would not be.
     */
    public static BookingConfirmationFragment newInstance(FacilityBooking booking) {
        BookingConfirmationFragment fragment = new BookingConfirmationFragment();
        Bundle args = new Bundle();
        args.putSerializable("BOOKING", booking);


        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Copies the booking's time range into a new Event, builds the venue label, and fills host
     * name and mobile number from the stored user profile. Without a profile, resident or person,
     * the host fields stay unset.
     */
    private Event buildEvent(FacilityBooking booking) {
        Gson gson = new GsonBuilder().create();
        Event event = new Event();
        event.setFrom(booking.getFrom());
        event.setTo(booking.getTo());
        Facility facility =booking.getFacility();
        // A null group from parsing leaves the venue as the facility name alone.
        FacilityGroup group = gson.fromJson(facility.getFacilityGroupJson(), FacilityGroup.class);
        // Example: facility "Court 1" in group "Tennis" gives "Court 1 - Tennis"; a group named
        // "court 1" gives just "Court 1", since the comparison ignores case.
        event.setVenue(facility.getName() + ((group != null && !group.getName().equalsIgnoreCase(facility.getName())) ? " - " + group.getName() : ""));

        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        if (userProfile != null && userProfile.getResident() != null) {
            Person person = userProfile.getResident().getPersonDetails();
            if (person != null) {

                // defaultString turns null names into "" and trim drops the leftover space, so
                // first name "Ann" with no last name yields "Ann", and both missing yields "".
                String hostName = (org.apache.commons.lang3.StringUtils.defaultString(person.getFirstName()) + " " + org.apache.commons.lang3.StringUtils.defaultString(person.getLastName())).trim();
                String mobileNumber = person.getMobileNumber().getNumberWithCountryCode();

                event.setHostName(org.apache.commons.lang3.StringUtils.isNotEmpty(hostName) ? hostName :"");
                event.setHostMobileNumber(org.apache.commons.lang3.StringUtils.isNotEmpty(mobileNumber) ? mobileNumber :"");

            }
        }

        return event;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Kept for onResume; the rethrown exception names the activity, so a host without the
            // interface fails as soon as it attaches.
            callback = (FragmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentCallback");
        }
    }

    @Override
    public void onClick(View v) {
        FragmentTransaction transaction = null;
        switch (v.getId()) {
            case R.id.btnInvite:
                Event event = buildEvent(booking);
                transaction = getFragmentManager().beginTransaction();
                // The transaction is not added to the back stack, so Back does not return to this
                // confirmation.
                transaction.replace(R.id.container, SendInvitesFragment.newInstance(event,false), SendInvitesFragment.class.getName());
                transaction.commit();
                break;
            case R.id.btnManage:
                transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.container, FacilityBookingsFragment.newInstance(), FacilityBookingsFragment.class.getName());
                transaction.commit();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments is non-null when the fragment comes from newInstance, which always sets a
        // bundle.
        booking = (FacilityBooking) getArguments().getSerializable("BOOKING");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_booking_confirmation, container, false);

        tvInvite = (TextView) view.findViewById(R.id.tvInvite);
        tvDeposit = (TextView) view.findViewById(R.id.tvDeposit);
        btnInvite = (TextView) view.findViewById(R.id.btnInvite);
        btnInvite.setOnClickListener(this);
        btnManage = (TextView) view.findViewById(R.id.btnManage);
        btnManage.setOnClickListener(this);

        // With no booking or facility, both sections keep the visibility set in the layout.
        if (booking != null && booking.getFacility() != null) {
            Gson gson = new GsonBuilder().create();
            FacilityGroup group = gson.fromJson(booking.getFacility().getFacilityGroupJson(), FacilityGroup.class);
            DebugLog.logDebug("FacilityGroup " ,""+(group != null ? group.isAllowGathering() : null));
            // A missing group counts as allowing gatherings, so invitations are offered unless a
            // parsed group disallows them.
            if ((group != null && !group.isAllowGathering())) {
                tvInvite.setVisibility(View.GONE);
                btnInvite.setVisibility(View.GONE);
            } else {
                tvInvite.setVisibility(View.VISIBLE);
                btnInvite.setVisibility(View.VISIBLE);
            }

            // Likewise, the deposit note shows unless a parsed group says no deposit is required.
            if (group != null && !group.isDepositRequired()) {
                tvDeposit.setVisibility(View.GONE);
            } else {
                tvDeposit.setVisibility(View.VISIBLE);
            }
        }


        return view;
    }



    @Override
    public void onResume() {
        super.onResume();
        callback.setNavigationVisible(true);
        callback.setTitle(getString(R.string.bookFacilities));
        callback.setBackVisible(true);
        callback.setHeaderImage(R.drawable.mycondo_header);
    }
}
