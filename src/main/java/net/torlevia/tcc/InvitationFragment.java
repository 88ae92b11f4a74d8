/*
 * Shows one event and one guest's invitation as read-only text. A caller builds the screen with
 * newInstance, which stores both objects in the arguments Bundle. onCreate reads them back, and
 * onCreateView fills the text views from whichever of the two is non-null. onAttach requires the
 * host activity to implement FragmentCallback, and onResume then uses that callback to set the
 * host's title, header and navigation.
 */
package net.torlevia.tcc;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Date;

import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.util.DateUtils;
import net.torlevia.tcc.model.Event;
import net.torlevia.tcc.model.Invitation;

public class InvitationFragment extends Fragment {
	private Event event;
	private Invitation invitation;
	private TextView eventNameView;
	private TextView eventDateView;
	private TextView eventTimeView;
	private TextView venueView;
	private TextView statusView;
	private TextView messageView;
	private TextView detailsView;

	/**
	 * Set in onAttach and used in onResume, so it is non-null by the time onResume runs.
	 */
	FragmentCallback callback;

	public InvitationFragment() {
		APIService service = ApiClient.create(APIService.class);
	}
	
	/**
	 * The "EVENT" and "INVITATION" keys must match those read in onCreate; arguments are kept when
	 * the system re-creates the fragment, which a constructor parameter would not be.
	 */
	public static InvitationFragment newInstance(Event event, Invitation invitation){
		InvitationFragment myFragment = new InvitationFragment();

		Bundle args = new Bundle();
        args.putSerializable("EVENT", event);
        args.putSerializable("INVITATION", invitation);
        myFragment.setArguments(args);

        return myFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host without FragmentCallback fails here with a message naming that host, rather
			// than later in onResume.
			callback = (FragmentCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement FragmentCallback");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs arguments set by newInstance; a fragment built with the bare constructor has none.
		event = (Event) getArguments().getSerializable("EVENT");
		invitation = (Invitation) getArguments().getSerializable("INVITATION");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_invitation,
				container, false);

		eventNameView = (TextView) rootView.findViewById(R.id.tvEventName);
        eventDateView = (TextView) rootView.findViewById(R.id.tvEventDate);
        eventTimeView = (TextView) rootView.findViewById(R.id.tvEventTime);
        venueView = (TextView) rootView.findViewById(R.id.tvVenue);
        statusView = (TextView) rootView.findViewById(R.id.tvStatus);
        messageView = (TextView) rootView.findViewById(R.id.tvMessage);
        detailsView = (TextView) rootView.findViewById(R.id.tvDetails);
        
        if (event != null) {
        	// A null or empty event name falls back to the host name plus " Event", so a host
        	// named "Block A" shows "Block A Event".
        	eventNameView.setText(org.apache.commons.lang3.StringUtils.isNotEmpty(event.getName()) ? event.getName()
        			: event.getHostName() + " Event");
        	// getFrom is passed to Date as epoch milliseconds; the same instant gives both the
        	// day/month/year line and the 12-hour time line.
        	eventDateView.setText(DateUtils.format(new Date(event.getFrom()), "dd/MM/yy"));
        	eventTimeView.setText(DateUtils.format(new Date(event.getFrom()), "hh:mm a"));
        	venueView.setText(event.getVenue());
        }
        
        if (invitation != null) {
        	// A missing last name becomes "" so the status string never shows the text "null".
        	String lastName = org.apache.commons.lang3.StringUtils.isNotEmpty(invitation.getLastName()) ? invitation
					.getLastName() : "";

        	statusView.setText(getString(R.string.invitation_status, invitation.getFirstName(), lastName, invitation.getStatus()));
        	
        	// The message row is hidden entirely when there is no reply text, rather than shown
        	// empty.
        	if (org.apache.commons.lang3.StringUtils.isNotEmpty(invitation.getReplyMessage())) {
        		messageView.setVisibility(View.VISIBLE);
        		messageView.setText(getString(R.string.message, invitation.getReplyMessage()));
        	} else {
        		messageView.setVisibility(View.GONE);
        	}
        	
        	// Details appear only for an invitation that is accepted and not declined; each blank
        	// count, vehicle or reference is shown as "-".
        	if (!invitation.isDeclined() && invitation.isAccepted()) {
        		detailsView.setText(getString(R.string.invitation_details, org.apache.commons.lang3.StringUtils.isNotEmpty(invitation.getNoOfAdult()) ? invitation.getNoOfAdult() : "-", org.apache.commons.lang3.StringUtils.isNotEmpty(invitation.getNoOfChild()) ? invitation.getNoOfChild(): "-", org.apache.commons.lang3.StringUtils.isNotEmpty(invitation.getVehicleNo()) ? invitation.getVehicleNo() : "-", org.apache.commons.lang3.StringUtils.isNotEmpty(invitation.getReference()) ? invitation.getReference() : "-"));
        	}
        }
		
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the foreground, so the host's chrome is reset to this screen
		// even after another fragment changed it.
		callback.setNavigationVisible(true);
		callback.setTitle(getString(R.string.manageInvites));
		callback.setBackVisible(true);
		callback.setHeaderImage(R.drawable.mycondo_header);
		callback.setNavigationItem(2);
	}
}
