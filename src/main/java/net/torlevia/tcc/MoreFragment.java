/*
 * Shows the settings menu: profile, change password, device management, assignment of rights,
 * licenses, terms and logout. Four entries replace the content of R.id.container with a new
 * fragment and push it onto the back stack under its class name. Licenses, terms and logout are
 * passed to the host's FragmentCallback methods. Change password opens only when the stored
 * profile's trusted device is primary; otherwise an alert appears. The same test greys that entry
 * when the view is built.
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

import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.util.SecurePrefs;

public class MoreFragment extends Fragment implements  View.OnClickListener {
    TextView profileText;
    TextView changePasswordText;
    TextView deviceMgmtText;
    TextView assignRightsText;
    TextView licensesText;
    TextView termsText;
    TextView logoutButton;

    /**
     * Set in onAttach and used in onCreateView, onClick and onResume, so it must be non-null
     * before the view is created.
     */
    FragmentCallback host;

    public MoreFragment() {
        // Required empty public constructor
    }

    public static MoreFragment newInstance() {
        MoreFragment fragment = new MoreFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            host = (FragmentCallback) activity;
        } catch (ClassCastException e) {
            // Rewraps the failed cast with a message naming the activity that lacks
            // FragmentCallback.
            throw new ClassCastException(activity.toString() + " must implement FragmentCallback");
        }
    }

    @Override
    public void onClick(View v) {
        FragmentTransaction transaction;
        switch (v.getId()) {
            case R.id.tvProfile:
                // The fragment's class name serves both as its tag and as the back-stack entry
                // name, so Back returns to this menu.
                transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.container,
                        ResidentProfileFragment.newInstance(),
                        ResidentProfileFragment.class.getName());
                transaction.addToBackStack(ResidentProfileFragment.class.getName());
                transaction.commit();
                break;
            case R.id.tvChgPwd:
                // The profile is re-read on every tap rather than taken from onCreateView. A
                // missing profile, a missing trusted device, or a non-primary device shows the
                // alert instead. The cast requires the host to be MainActivity.
                UserProfile user = SecurePrefs.getUserProfile(getActivity());

                if (user != null && user.getTrustedDevice() != null && user.getTrustedDevice().isPrimaryDeivce()) {
                    transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container,
                            ChangePasswordFragment.newInstance(),
                            ChangePasswordFragment.class.getName());
                    transaction.addToBackStack(ChangePasswordFragment.class.getName());
                    transaction.commit();
                } else {
                    ((MainActivity) getActivity()).showAlertDialog(getString(R.string.unauthorized),
                            getString(R.string.msg_no_permission_primary_phone),
                            false,
                            getString(R.string.ok),
                            null, null, null);
                }
                break;
            case R.id.tvDeviceMng:
                transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.container,
                        DeviceManagementFragment.newInstance("deviceNickName"),
                        DeviceManagementFragment.class.getName());
                transaction.addToBackStack(DeviceManagementFragment.class.getName());
                transaction.commit();
                break;
            case R.id.tvAssignRights:
                transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.container,
                        AssignmentOfRightsFragment.newInstance(),
                        AssignmentOfRightsFragment.class.getName());
                transaction.addToBackStack(AssignmentOfRightsFragment.class.getName());
                transaction.commit();
                break;
            case R.id.tvLicenses:
                // Licenses come from an HTML file bundled in the app's assets. Terms come from the
                // URL held in a string resource.
                host.openHelp(getText(R.string.licenses).toString(), "file:///android_asset/html/licenses.html");
                break;
            case R.id.tvTerms:
                host.openHelp(getText(R.string.termsAndCond).toString(), getString(R.string.termsAndCon_url));
                break;
            case R.id.btnLogout:
                // Do the logout
                host.logout();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses getActivity() and host, so the fragment must already be attached to its activity.
        TextView tvUnitno = (TextView) getActivity().findViewById(R.id.tvUnitno);
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        // The bottom sheet is hidden as soon as the view is built, and hidden again in onResume.
        host.setBottomSheetVisible(false, false);
        profileText = (TextView) view.findViewById(R.id.tvProfile);
        profileText.setOnClickListener(this);

        changePasswordText = (TextView) view.findViewById(R.id.tvChgPwd);
        changePasswordText.setOnClickListener(this);
        deviceMgmtText = (TextView) view.findViewById(R.id.tvDeviceMng);
        deviceMgmtText.setOnClickListener(this);
        assignRightsText = (TextView) view.findViewById(R.id.tvAssignRights);
        assignRightsText.setOnClickListener(this);
        logoutButton = (TextView) view.findViewById(R.id.btnLogout);
        logoutButton.setOnClickListener(this);
        licensesText = (TextView) view.findViewById(R.id.tvLicenses);
        licensesText.setOnClickListener(this);
        termsText = (TextView) view.findViewById(R.id.tvTerms);
        termsText.setOnClickListener(this);

        UserProfile user = SecurePrefs.getUserProfile(getActivity());

        // A non-primary device only greys the text and leaves it clickable. onClick repeats the
        // same check and shows the alert.
        if (user != null && user.getTrustedDevice() != null && user.getTrustedDevice().isPrimaryDeivce()) {
            changePasswordText.setTextColor(getResources().getColor(R.color.black));
        } else {
            changePasswordText.setTextColor(getResources().getColor(R.color.light_grey));
        }
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Update the toolbar title
        host.setNavigationVisible(true);
        host.setTitle(getString(R.string.more));
        host.setBackVisible(false);
        host.setHeaderImage(R.drawable.more_header);
        host.setNavigationItem(4);
        // Clears the bottom sheet content with an empty title and null before hiding it.
        host.showBottomSheetContent("",null);
        host.setBottomSheetVisible(false,false);

        // Reports the screen to analytics, using the menu_more string as both the screen name and
        // the class override.
        TccApplication.getInstance().getAnalytics().setCurrentScreen(getActivity(), getString(R.string.menu_more), getString(R.string.menu_more));

    }
}
