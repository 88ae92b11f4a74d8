/*
 * Shows the assignment-of-rights screen as a static inflated layout inside a host activity that
 * must implement FragmentCallback. onAttach stores the host as the callback, and onResume then
 * uses it each time the screen returns to the foreground to show navigation and the back control,
 * set the title and header image, and select navigation item 4.
 */
package net.torlevia.tcc;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class AssignmentOfRightsFragment extends Fragment {
    FragmentCallback callback;
    public static AssignmentOfRightsFragment newInstance() {
        AssignmentOfRightsFragment fragment = new AssignmentOfRightsFragment();
        return fragment;
    }

    public AssignmentOfRightsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast runs before any lifecycle method that uses callback, so onResume can call
            // it without a null check; a host that does not implement FragmentCallback fails here
            // with a message naming the activity.
            callback = (FragmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_assignment_of_rights, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        callback.setNavigationVisible(true);
        callback.setTitle(getString(R.string.assignmentOfRights));
        callback.setBackVisible(true);
        callback.setHeaderImage(R.drawable.more_header);
        callback.setNavigationItem(4);
    }
}
