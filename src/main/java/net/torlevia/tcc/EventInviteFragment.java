/*
 * Shows one event's invitations and offers buttons to add guests, edit the event, preview the
 * invite page or call off the invites. onCreate reads the event id and edit flag from the
 * arguments and starts an event sync. onResume registers a receiver for the sync result and
 * restarts loader 0, which queries the local event table for that id. onLoadFinished fills the
 * header views, parses the event's invitations JSON and binds it to an adapter whose row actions
 * open a replies screen or prepare an SMS reminder. The loaded event is shared state read by the
 * click handlers, the preview and the SMS code, and the host activity must implement
 * FragmentCallback.
 */
package net.torlevia.tcc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;


import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.torlevia.tcc.adapter.InvitationStatusAdapter;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.model.Event;
import net.torlevia.tcc.model.Invitation;
import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.model.ViewFormat;
import net.torlevia.tcc.service.EventSyncService;
import net.torlevia.tcc.util.ActionCallback;
import net.torlevia.tcc.util.DateUtils;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.loader.content.CursorLoader;
import nl.qbusict.cupboard.CupboardFactory;
import com.google.gson.reflect.TypeToken;

/**
 * Only loader id 0 is used, and this fragment listens for clicks on all four action buttons.
 */
public class EventInviteFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    private static final String TAG = InvitesFragment.class.getName();
    /**
     * Stays null when the arguments carry no EVENT_ID; the loader's selection argument is then the
     * text "null" from String.valueOf.
     */
    Long eventId;
    boolean edit;
    /**
     * Null until loader 0 delivers a matching row; it is replaced on every reload.
     */
    Event event;
    ArrayList<Invitation> invitations;
    InvitationStatusAdapter adapter;
    TextView eventName;
    TextView eventDate;
    TextView eventTime;
    TextView venue;
    /**
     * Collects the ids of invitations for which an SMS reminder was opened during this fragment's
     * life.
     */
    List<Long> invitationIds;
    FragmentCallback callback;
    private TextView previewButton;
    private TextView editButton;
    private TextView addButton;
    private TextView cancelInvitesButton;
    private RecyclerView invitationsList;
    public EventInviteFragment() {
        APIService apiService = ApiClient.create(APIService.class);
    }

    /**
     * Reloads from the local table after the sync reports back.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if(action.equals("net.torlevia.keppelapp.EventSyncService.RESULT")){
                int resultCode = intent.getIntExtra("resultCode",Activity.RESULT_CANCELED);
                DebugLog.logDebug(TAG, "on receive invitations : " + resultCode);
                // The result code is only logged, so the list is re-read from the local table
                // whether the sync succeeded or not.
                restartLoader(0);
            }
        }
    };
    /**
     * Does nothing without a stored user profile; otherwise passes the unit's condo id, the unit
     * id and the EXTPUB view format to the sync service.
     */
    private void syncEvents(){
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        if(userProfile != null){
            DebugLog.logDebug(TAG, "unit no : " + userProfile.getUnit().getId());
            Intent eventSyncIntent = new Intent(getActivity(), EventSyncService.class);
            eventSyncIntent.putExtra("net.torlevia.keppelapp.CONDO_ID", userProfile.getUnit().getCondoId());
            eventSyncIntent.putExtra("net.torlevia.keppelapp.UNIT_ID", userProfile.getUnit().getId());
            eventSyncIntent.putExtra("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());
            EventSyncService.startSync(getContext(), eventSyncIntent);
        }
    }

    /**
     * The id travels as a string so that a null id can simply be left out; onCreate parses it
     * back, for example 42L is stored as "42" and read back as 42L.
     */
    public static EventInviteFragment newInstance(Long eventId, boolean edit) {
        EventInviteFragment fragment = new EventInviteFragment();
        Bundle arguments = new Bundle();
        if(eventId != null) {
            arguments.putString("EVENT_ID", String.valueOf(eventId));
        }
        arguments.putBoolean("EDIT", edit);
        fragment.setArguments(arguments);
        return fragment;
    }
    /**
     * Returns early until loader 0 has set event, then opens the invite page for the event's id in
     * WebViewActivity with a fade transition.
     */
    private void openPreview(){
        if(event == null){
            return;
        }
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_URL","https://www.condo.example/tcc/front/invites/" + event.getId());
        this.startActivity(intent);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Builds the reminder from a string resource and opens the SMS app addressed to the invitee
     * with that body; the message is not sent from here. event is used without a check because
     * this is only reached from the adapter, which is only created once event is loaded. The event
     * name falls back to the host name followed by " Event", and the start time is formatted as
     * day/month/year with a 12-hour clock and a lower-cased am/pm marker.
     */
    private void sendInvitationSms(Invitation invitation){
        Gson gson = new GsonBuilder().create();
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        if(invitation !=null && invitation.getId() != null && userProfile != null){
            String defaultEventDesc = event.getHostName() + " Event";
            String smsContent = getString(R.string.invitation_sms_content, org.apache.commons.lang3.StringUtils.isNotBlank(event.getName())?event.getName():defaultEventDesc,
                    userProfile .getUnit().getCondoName(), new SimpleDateFormat("dd/MM/yyyy, hh:mma").format(event.getFrom()).toLowerCase(),
                    "https://www.condo.example/tcc/front/invites/" + invitation.getReference(), event.getHostName(), event.getHostMobileNumber());
            Intent sendIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("sms:" + invitation.getMobileNumber()));
            sendIntent.putExtra("sms_body", smsContent);
            startActivity(sendIntent);
            // isEmpty is true for both null and an empty list, so the list is recreated before the
            // id is appended.
            if(org.apache.commons.collections4.CollectionUtils.isEmpty(invitationIds)){
                invitationIds = new ArrayList<>();
            }
            invitationIds.add(invitation.getId());
        }
    }
    /**
     * The sync receiver can fire after the fragment has left its activity; without this guard
     * getLoaderManager would be called on a detached fragment.
     */
    private void restartLoader(int loaderId){
        if(getActivity() == null){
            return;
        }
        this.getLoaderManager().restartLoader(loaderId, null, this);
    }
    /**
     * Adding to the back stack lets the back button return to this list, where onResume reloads
     * it.
     */
    private void showReplies(Invitation invitation){
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container, InvitationFragment.newInstance(event, invitation), InvitationFragment.class.getName());
        fragmentTransaction.addToBackStack(InvitationFragment.class.getName());
        fragmentTransaction.commit();
    }
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader 0 selects the event row whose id column equals eventId; any other id yields no
        // loader.
        switch (id) {
            case 0:
                return new CursorLoader(getActivity(), KeppelAppProviderContract.EVENT_URI,
                        null, "id=?",
                        new String[]{String.valueOf(eventId)},
                        null);
            default:
                return null;

        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (FragmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentCallback");
        }
    }

    /**
     * Edit, cancel and preview pass the loaded event, so they depend on loader 0 having delivered;
     * cancel and preview do nothing before then. Add only needs eventId. Unlisted view ids are
     * ignored.
     */
    @Override
    public void onClick(View v) {
        FragmentTransaction fragmentTransaction;
        switch(v.getId()) {
            case R.id.btnAdd:
                 fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.container, AddVisitorsFragment.newInstance(eventId, true), AddVisitorsFragment.class.getName());
                fragmentTransaction.addToBackStack(AddVisitorsFragment.class.getName());
                fragmentTransaction.commit();
                break;
            case R.id.btnCancelInvites:
                if(event == null){
                    return;
                }
                fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.container, CallOffInviteFragment.newInstance(event), CallOffInviteFragment.class.getName());
                fragmentTransaction.addToBackStack(CallOffInviteFragment.class.getName());
                fragmentTransaction.commit();
                break;
            case R.id.btnEdit:
                fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.container, SendInvitesFragment.newInstance(event, true), SendInvitesFragment.class.getName());
                fragmentTransaction.addToBackStack(SendInvitesFragment.class.getName());
                fragmentTransaction.commit();
                break;
            case R.id.btnPreview:
                openPreview();
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.logDebug(TAG, "onCreate");
        invitationIds = new ArrayList<>();
        // isNotEmpty skips the parse when EVENT_ID is missing; newInstance only writes
        // String.valueOf of a Long, so the parse sees a numeric string.
        if(org.apache.commons.lang3.StringUtils.isNotEmpty(getArguments().getString("EVENT_ID"))){
            eventId = Long.parseLong(getArguments().getString("EVENT_ID"));
        }
        edit = getArguments().getBoolean("EDIT");
        // A sync starts once per creation; a result broadcast while the fragment is paused is not
        // received, but onResume restarts the loader anyway.
        syncEvents();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_invite, container, false);
        eventName = (TextView)view.findViewById(R.id.tvEventName);
        eventDate = (TextView)view.findViewById(R.id.tvEventDate);
        // Date, time and venue rows are shown only when managing an existing event (edit true) and
        // stay gone for new invites.
        eventDate.setVisibility(edit?View.VISIBLE:View.GONE);
        eventTime = (TextView)view.findViewById(R.id.tvEventTime);
        eventTime.setVisibility(edit?View.VISIBLE:View.GONE);
        venue = (TextView)view.findViewById(R.id.tvVenue);
        venue.setVisibility(edit?View.VISIBLE:View.GONE);
        invitationsList = (RecyclerView)view.findViewById(R.id.lvInvitations);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        invitationsList.setLayoutManager(mLayoutManager);
        previewButton = (TextView)view.findViewById(R.id.btnPreview);
        previewButton.setOnClickListener(this);
        addButton = (TextView)view.findViewById(R.id.btnAdd);
        addButton.setOnClickListener(this);
        editButton = (TextView)view.findViewById(R.id.btnEdit);
        editButton.setOnClickListener(this);
        cancelInvitesButton = (TextView)view.findViewById(R.id.btnCancelInvites);
        cancelInvitesButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Balances the registration in onResume, so the receiver is active only while the fragment
        // is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        callback.setNavigationVisible(true);
        // The edit flag picks the title between managing and new invites and also decides whether
        // the back control is shown.
        callback.setTitle(getString(edit?R.string.manageInvites:R.string.newInvites));
        callback.setBackVisible(edit);
        callback.setHeaderImage(R.drawable.mycondo_header);
        callback.setNavigationItem(2);
        // The receiver is registered here and unregistered in onPause.
        IntentFilter intentFilter = new IntentFilter("net.torlevia.keppelapp.EventSyncService.RESULT");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, intentFilter);
        // restartLoader rather than initLoader, so every resume re-queries the table instead of
        // reusing the previous cursor.
        restartLoader(0);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Gson gson = new GsonBuilder().create();
        switch (loader.getId()) {
            case 0:
                // Maps the cursor row to an Event, yielding null when there is none, in which case
                // the views keep their previous content.
                event = CupboardFactory.cupboard().withCursor(cursor).get(Event.class);
                if(event != null) {
                    // In edit mode an empty name falls back to the host name plus " event";
                    // outside edit mode the name view is cleared.
                    eventName.setText(edit?(org.apache.commons.lang3.StringUtils.isNotEmpty(event.getName())?event.getName():event.getHostName() + " event"):"");
                    eventDate.setText(DateUtils.formatDate(new Date(event.getFrom()), "dd/MM/yy"));
                    eventTime.setText(DateUtils.formatDate(new Date(event.getFrom()), "hh:mm a"));
                    venue.setText(event.getVenue());
                    // The TypeToken keeps the generic List<Invitation> type so Gson builds
                    // Invitation objects; a null or empty JSON value leaves invitations without
                    // entries.
                    invitations = gson.fromJson(event.getInvitationsJson(), new TypeToken<List<Invitation>>() {
                    }.getType());
                    // With at least one invitation the edit button is hidden and the list shown;
                    // with none the edit button appears and the list's visibility is left as it
                    // was.
                    if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(invitations)) {
                        editButton.setVisibility(View.GONE);
                        // A new adapter is built on every load; only the tags "viewreply" and
                        // "remindInvitation" trigger an action, other tags are ignored.
                        adapter = new InvitationStatusAdapter(getContext(), invitations, new ActionCallback() {
                            @Override
                            public void onAction(String tag, Object object, int position) {
                                if(tag.equals("viewreply")){
                                    showReplies((Invitation)object);
                                }else if(tag.equals("remindInvitation")){
                                    sendInvitationSms((Invitation)object);
                                }
                            }
                        });
                        invitationsList.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        invitationsList.setVisibility(View.VISIBLE);
                    } else {
                        editButton.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
    }

    /**
     * The adapter holds the parsed list rather than the cursor, so there is nothing to release
     * here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
