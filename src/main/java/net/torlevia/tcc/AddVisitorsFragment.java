/*
 * Lets the user pick phone contacts as visitors for one event and sends the new ones to the server
 * as invitations. The event is read from a content provider through a cursor loader started while
 * the view is built. Contact-picker results append Invitation objects to a shared list, which the
 * RecyclerView adapter shows and edits. Sending compares that list with the event's stored
 * invitations and posts only new mobile numbers. When contacts permission is denied, a message
 * goes through InviteHandler to show a retry or settings dialog; the event must be loaded before
 * edit, preview or send, since each reads it.
 */
package net.torlevia.tcc;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.ArraySet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import nl.qbusict.cupboard.CupboardFactory;
import net.torlevia.tcc.adapter.InvitationAdapter;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.model.Event;
import net.torlevia.tcc.model.Invitation;
import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.model.ViewFormat;
import net.torlevia.tcc.util.ActionCallback;
import net.torlevia.tcc.util.DateUtils;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as click listener for every button and as loader callback for the single event cursor, so
 * the loader and click paths both read and write the fields below.
 */
public class AddVisitorsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,View.OnClickListener {
    /**
     * Used by every contacts permission request here and matched in onRequestPermissionsResult;
     * 600, 601 and 603 are the picker request codes and the handler message code.
     */
    private static final int CONTACT_PERMISSIONS_REQUEST_CODE = 602;
    private static final String TAG = AddVisitorsFragment.class.getName();
    /**
     * Stays null when newInstance got no id; the loader then binds the string "null" as its
     * selection argument.
     */
    Long eventId;
    boolean editMode;
    /**
     * Null until onLoadFinished runs; sendInvites, the edit button and previewInvite all
     * dereference it.
     */
    Event event;
    InvitationAdapter visitorAdapter;

    FragmentCallback callback;

    private TextView editButton;
    private TextView addVisitorButton;
    private TextView addMoreButton;
    private TextView sendInvitesButton;
    private TextView cancelButton;
    private RecyclerView visitorsList;
    private ProgressDialog progressDialog;
    /**
     * Null until the first contact is picked; created lazily in onActivityResult and shrunk by
     * removeVisitor.
     */
    List<Invitation> invitations;
    APIService apiService = ApiClient.create(APIService.class);
    /**
     * Built at field initialisation, so its Handler binds to the looper of the thread that creates
     * the fragment.
     */
    InviteHandler inviteHandler = new InviteHandler(AddVisitorsFragment.this);

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement FragmentCallback; otherwise a ClassCastException naming
        // the activity is rethrown, failing the attach.
        super.onAttach(activity);

        try {
            callback = (FragmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentCallback");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        callback.setNavigationVisible(true);
        // Edit mode means managing an existing event's invites, so it gets a different title than
        // creating new ones.
        callback.setTitle(getString(editMode ? R.string.manageInvites : R.string.newInvites));
        callback.setNavigationVisible(true);
        callback.setHeaderImage(R.drawable.mycondo_header);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // newInstance stores the id as a string and omits it for a null id, so an absent key
        // leaves eventId null; getArguments must be non-null, so the fragment has to be built
        // through newInstance.
        if (StringUtils.isNotEmpty(getArguments().getString("EVENT_ID"))) {
            eventId = Long.parseLong(getArguments().getString("EVENT_ID"));
        }
        editMode = getArguments().getBoolean("EDIT");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_visitors, container, false);

        editButton = view.findViewById(R.id.btnEdit);
        editButton.setOnClickListener(this);
        addVisitorButton = view.findViewById(R.id.btnAddVisitor);
        addVisitorButton.setOnClickListener(this);
        addMoreButton = view.findViewById(R.id.btnAddMore);
        addMoreButton.setOnClickListener(this);
        sendInvitesButton = view.findViewById(R.id.btnSendInvites);
        sendInvitesButton.setOnClickListener(this);
        cancelButton = view.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);
        visitorsList = view.findViewById(R.id.lvVisitors);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        visitorsList.setLayoutManager(layoutManager);
        RelativeLayout inviteDetailsLayout = view.findViewById(R.id.inviteDetailsLayout);
        // The invite details block is only shown when creating, not when editing.
        inviteDetailsLayout.setVisibility(editMode ? View.GONE : View.VISIBLE);
        // Starting the loader here means the event may still be null when the user taps a button
        // right after the view appears.
        loadEventData();
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAddVisitor:
            case R.id.btnAddMore:
                // When permission is missing, checkContactsPermission starts a request and returns
                // false; the picker is then launched from onRequestPermissionsResult instead.
                if (checkContactsPermission()) {
                    launchContactPicker();
                }
                break;
            case R.id.btnPreview:
                previewInvite();
                break;
            case R.id.btnEdit:
                // Replaces this screen with SendInvitesFragment for the loaded event and keeps
                // this one on the back stack so Back returns here.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.container, SendInvitesFragment.newInstance(event,true), SendInvitesFragment.class.getName());
                ft.addToBackStack(SendInvitesFragment.class.getName());
                ft.commit();
                break;
            case R.id.btnSendInvites:
                sendInvites();
                break;
            case R.id.btnCancel:
                callback.goBack();
                break;


        }
    }

    private void sendInvites() {
        // A null or empty visitor list stops the send with an alert, and no progress dialog is
        // shown.
        if (CollectionUtils.isEmpty(invitations)) {
            callback.showAlertDialog(getString(R.string.alert), getString(R.string.visitors_required), false,
                    getString(R.string.ok), null, null, null);
            return ;
        }
        showProgress(getString(R.string.updating));
        Gson gson = new GsonBuilder().create();
        JsonArray dataArray = new JsonArray();
        // Mobile numbers already invited, used to drop repeats from the outgoing batch.
        Set<String> currentVisitors = new ArraySet<>();
        // The event keeps its existing invitations as a JSON string; Gson returns null for a null
        // or empty string, which the isNotEmpty check covers.
        List<Invitation> existingInvites = gson.fromJson(event.getInvitationsJson(), new TypeToken<List<Invitation>>() {
        }.getType());
        if (CollectionUtils.isNotEmpty(existingInvites)) {
            for (Invitation invite : existingInvites) {
                currentVisitors.add(invite.getMobileNumber());
            }
        }
        // Example: existing invites for numbers A and B, picked visitors B and C, so only C goes
        // into dataArray; numbers are compared as exact strings.
        for (Invitation invite : invitations) {
            if (!currentVisitors.contains(invite.getMobileNumber())) {
                dataArray.add(gson.toJsonTree(invite));
            }
        }
        // If every picked visitor was already invited, no request is made and the success dialog
        // is shown straight away.
        if (dataArray.size() > 0) {
            UserProfile user = SecurePrefs.getUserProfile(getActivity());
            DebugLog.logDebug(TAG, "data array : " + dataArray);
            // The batch is posted under the condo and unit of the stored user profile and the
            // current eventId.
            apiService.addInvitations(user.getUnit().getCondoId(), user.getUnit().getId(), eventId, dataArray, ViewFormat.EXTPUB.toString())
                    .enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            // Any exception while handling the response still dismisses the
                            // progress dialog and is only printed.
                            try {
                                hideProgress();
                                DebugLog.logDebug(TAG, "result code: " + response.code());
                                if (response.isSuccessful()) {
                                    DebugLog.logDebug(TAG, "result : " + response.body().toString());
                                    showInvitesSentDialog();
                                } else {
                                    ApiError error = ErrorMapper.fromResponse(response);
                                    // A 401 is not shown to the user here; instead a local
                                    // broadcast with action "401" is sent.
                                    if (HttpURLConnection.HTTP_UNAUTHORIZED == error.getCode()) {
                                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction(String.valueOf(error.getCode())));
                                    } else {
                                        // Other server errors show the mapped message with a
                                        // single OK button whose action does nothing.
                                        callback.showAlertDialog(getString(R.string.alert), error.getMessage(), false,
                                                getString(R.string.ok), null, new Runnable(){
                                                    @Override
                                                    public void run() {

                                                    }
                                                }, null);
                                    }
                                }
                            } catch (Exception e) {
                                hideProgress();
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            // Network failure dismisses the progress dialog and only logs the
                            // message; no dialog tells the user.
                            hideProgress();
                            DebugLog.logDebug(TAG, t.getMessage());
                        }
                    });
        } else {
            hideProgress();
            showInvitesSentDialog();
        }


    }

    private void showProgress(String message) {
        // Dismissing any previous dialog first keeps at most one progress dialog open.
        hideProgress();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private boolean checkContactsPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When shouldShowRequestPermissionRationale is false, an explanatory dialog is shown
            // and its OK action makes the request; when true, the request is made directly.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.READ_CONTACTS)) {

                callback.showAlertDialog(getString(R.string.alert), "You need to allow access to Contacts.", false,
                        getString(R.string.ok), getString(R.string.cancel), new Runnable() {
                            @Override
                            public void run() {
                                requestPermissions(
                                        new String[]{Manifest.permission.READ_CONTACTS},
                                        CONTACT_PERMISSIONS_REQUEST_CODE);
                            }
                        }, null);
            } else {
                requestPermissions(
                        new String[]{Manifest.permission.READ_CONTACTS},
                        CONTACT_PERMISSIONS_REQUEST_CODE);
            }
            // Not granted always returns false here, even after starting a request, because the
            // result arrives asynchronously.
            return false;
        }
        return true;
    }

    private void launchContactPicker() {
        // First tries a custom multi-select picker with request code 600; if starting it throws,
        // such as when no activity handles the action, it falls back to the standard phone-number
        // picker with request code 601.
        try {
            Intent it = new Intent("intent.action.INTERACTION_TOPMENU");
            it.putExtra("additional", "phone-multi");
            startActivityForResult(it, 600);
        } catch (Exception e) {
            Intent pickContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            pickContact.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(pickContact, 601);
        }
    }

    /**
     * The id travels as a string so it can be omitted for null, and onCreate checks for an empty
     * value before parsing.
     */
    public static AddVisitorsFragment newInstance(Long eventId, boolean editMode) {
        AddVisitorsFragment frag = new AddVisitorsFragment();
        Bundle args = new Bundle();
        if (eventId != null) {
            args.putString("EVENT_ID", String.valueOf(eventId));
        }
        args.putBoolean("EDIT", editMode);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Success dialog with two outcomes: view and manage opens the invites list, and do it later
     * leaves for the event or condo screen depending on editMode.
     */
    private void showInvitesSentDialog() {
        callback.showAlertDialog(getString(R.string.invites_sent), getString(R.string.send_invites_success_msg), false,
                getString(R.string.view_and_manage), getString(R.string.do_it_later)
                , new Runnable() {
                    @Override
                    public void run() {
                        // Flag 1 is POP_BACK_STACK_INCLUSIVE, so the MyCondoFragment entry and
                        // everything above it are removed before InvitesFragment is pushed.
                        getFragmentManager().popBackStack(MyCondoFragment.class.getName(), 1);
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.replace(R.id.container, InvitesFragment.newInstance(), InvitesFragment.class.getName());
                        ft.addToBackStack(InvitesFragment.class.getName());
                        ft.commit();
                    }
                }, new Runnable() {

                    @Override
                    public void run() {
                        // In edit mode the user returns to the event's invite screen; otherwise
                        // the stack is unwound to a fresh condo screen.
                        if (editMode) {
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            ft.replace(R.id.container, EventInviteFragment.newInstance(eventId,editMode), EventInviteFragment.class.getName());
                            ft.addToBackStack(EventInviteFragment.class.getName());
                            ft.commit();
                        } else {
                            getFragmentManager().popBackStack(MyCondoFragment.class.getName(), 1);
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            ft.replace(R.id.container, MyCondoFragment.newInstance(false), MyCondoFragment.class.getName());
                            ft.addToBackStack(MyCondoFragment.class.getName());
                            ft.commit();
                        }
                    }
                });
    }

    private void previewInvite() {
        // Skipped when detached; the preview address is built from the loaded event's _id and
        // opened through the host's help viewer.
        if (null != getActivity()) {
            String url = "https://www.condo.example/app/front/invites/" + event.get_id();
            callback.openHelp(null, url);
        }

    }

    private void refreshVisitorList() {
        // A non-empty list gets a new adapter each time; an empty list reuses the old adapter, if
        // any, just to redraw.
        if (invitations != null && invitations.size() > 0) {
            visitorAdapter = new InvitationAdapter(getContext(), invitations, new ActionCallback() {
                @Override
                public void onAction(String action, Object obj, int pos) {
                    // Every adapter action, whatever its action string or position, removes the
                    // given visitor.
                    removeVisitor((Invitation) obj);
                }
            });
            visitorsList.setAdapter(visitorAdapter);
            visitorAdapter.notifyDataSetChanged();
        } else if (visitorAdapter != null) {
            visitorAdapter.notifyDataSetChanged();
        }
        // Exactly one of the add buttons is shown: add visitor while the list is null or empty,
        // add more once it has entries.
        if (CollectionUtils.isEmpty(invitations)) {
            addVisitorButton.setVisibility(View.VISIBLE);
            addMoreButton.setVisibility(View.GONE);
        } else {
            addVisitorButton.setVisibility(View.GONE);
            addMoreButton.setVisibility(View.VISIBLE);
        }
    }

    private void removeVisitor(Invitation o) {
        // List.remove(Object) drops the first element equal to o by Invitation's equals method.
        invitations.remove(o);
        refreshVisitorList();
    }

    public void loadEventData() {
        // Needs an attached activity for the loader manager; when detached, nothing is loaded and
        // event stays null.
        if (getActivity() == null) {
            return;
        }
        // initLoader with id 0 reuses an existing loader of that id, so a rebuilt view gets the
        // cached cursor instead of a new query.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only one loader is used here, so the ID is ignored.
        return new CursorLoader(getActivity(), KeppelAppProviderContract.EVENT_URI,
                null,
                "id=?",
                new String[]{String.valueOf(eventId)},
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Gson gson = new GsonBuilder().create();
        // Cupboard maps the cursor to an Event; each delivery from the loader replaces the field.
        event = CupboardFactory.cupboard().withCursor(cursor).get(Event.class);


    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 601 is the standard picker, which returns one phone-data URI that is queried for
        // its single row.
        if (requestCode == 601) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                Uri contactUri = data.getData();
                DebugLog.logDebug(TAG, contactUri.toString());
                Cursor cursor = getActivity().getContentResolver().query(contactUri, null, null, null, null);

                if (cursor.moveToFirst()) {
                    // isEmpty is true for null too, so the list is created on the first pick.
                    if (CollectionUtils.isEmpty(invitations)) {
                        invitations = new ArrayList<>();
                    }
                    // The row id is only used in the debug log.
                    String idx = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone._ID));
                    String name = cursor.getString(cursor.
                            getColumnIndexOrThrow(ContactsContract.CommonDataKinds.
                                    Phone.DISPLAY_NAME));
                    String phoneNo = cursor.getString(cursor.
                            getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    DebugLog.logDebug(TAG, "hotline : " + idx + " : " + name + " : " + phoneNo);
                    Invitation invite = new Invitation();
                    invite.setFirstName(name);
                    invite.setMobileNumber(phoneNo);
                    invitations.add(invite);
                }
                cursor.close();
                refreshVisitorList();
            }
        } else if (requestCode == 600) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();
                ArrayList<String> result = bundle.getStringArrayList("result");
                int i = 0;
                int numItems = result.size();
                String[] matches = new String[numItems];
                // Only the first ';'-separated field of each entry is kept as a phone row id; for
                // example "12;x" gives "12".
                for (Object arg : result) {
                    String[] split = arg.toString().split(";");
                    matches[i++] = split[0];
                }
                // The IN clause gets numItems placeholders bound to matches, so every picked id is
                // looked up in one query.
                Cursor cursor = getActivity().getContentResolver().
                        query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone._ID + " in (" + DateUtils.placeholders(numItems) + ")",
                                matches, null);

                // Each matching row is appended without checking for duplicates already in the
                // list.
                while (cursor.moveToNext()) {
                    if (CollectionUtils.isEmpty(invitations)) {
                        invitations = new ArrayList<>();
                    }
                    String idx = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone._ID));
                    String name = cursor.getString(cursor.
                            getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String phoneNo = cursor.getString(cursor.
                            getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    DebugLog.logDebug(TAG, "hotline name : " + name + " ; " + idx + " ; " + phoneNo);
                    Invitation invite = new Invitation();
                    invite.setFirstName(name);
                    invite.setMobileNumber(phoneNo);
                    invitations.add(invite);
                }
                cursor.close();
                refreshVisitorList();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        DebugLog.logDebug(TAG, "onRequestPermissionsResult : " + requestCode);

        switch (requestCode) {
            case CONTACT_PERMISSIONS_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchContactPicker();
                } else {
                    // Permission was denied or request was cancelled
                    inviteHandler.sendEmptyMessage(603);


                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * The weak reference keeps a queued message from holding the fragment in memory after it is
     * destroyed.
     */
    static class InviteHandler extends Handler {
        private final WeakReference<AddVisitorsFragment> activityRef;

        InviteHandler(AddVisitorsFragment fragment) {

            activityRef = new WeakReference<AddVisitorsFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final AddVisitorsFragment fragment = activityRef.get();
            // Drops the message if the fragment was collected, detached or removed, since showing
            // a dialog needs its activity and callback.
            if (fragment == null || fragment.getActivity() == null || !fragment.isAdded() ) return;
            switch (msg.what) {
                case 603:
                    // Retry asks for the permission again, the second button opens the app's
                    // system settings, and the third button has no action.
                    fragment.callback.showConfirmDialog(fragment.getString(R.string.alert), fragment.getString(R.string.contact_permission_deny_msg), false,
                            fragment.getString(R.string.reTry), fragment.getString(R.string.open_settings), fragment.getString(R.string.sure),
                            new Runnable() {
                                @Override
                                public void run() {
                                    fragment.requestPermissions(
                                            new String[]{Manifest.permission.READ_CONTACTS},
                                            CONTACT_PERMISSIONS_REQUEST_CODE);
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    DateUtils.openAppSettings(fragment.getContext());
                                }
                            }, null);
                    break;

            }
        }
    }

}
