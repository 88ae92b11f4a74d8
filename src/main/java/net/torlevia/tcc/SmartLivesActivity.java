/*
 * Starts the portal fragment once and handles that fragment's dialog and navigation requests
 * through AlertDialogHost. Both dialog methods build a MessageDialogFragment, apply cancelability
 * on the fragment, and wrap each given Runnable so the dialog closes before it runs. They show the
 * dialog under the same tag. setNavigationItem only overwrites menuIndex.
 */
package net.torlevia.tcc;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.torlevia.tcc.views.MessageDialogFragment;

/**
 * Hosts the lifestyle web portal (SmartLivesFragment) in its own screen. The portal opens further
 * pages as fragments in R.id.container; back pops them and then returns to the main screen.
 */
public class SmartLivesActivity extends AppCompatActivity implements AlertDialogHost {

    /**
     * Intent extra holding the page to open; onCreate passes its value, which may be null, to
     * SmartLivesFragment.newInstance.
     */
    public static final String ARG_URL = "net.torlevia.tcc.SmartLivesActivity.ARG_URL";
    public static final String ARG_MENU_INDEX = "menuIndex";

    /**
     * The bottom navigation item this screen stands for (3 = lifestyle), as passed by the caller
     * and then set by the portal fragment.
     */
    int menuIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_lives);
        menuIndex = getIntent().getIntExtra(ARG_MENU_INDEX, 3);

        // On recreation the fragment manager restores the fragment itself, so replacing it here
        // would swap in a fresh fragment and lose the restored one's state.
        if (savedInstanceState == null) {
            // A missing URL makes the fragment load the portal's main page.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, SmartLivesFragment.newInstance(getIntent().getStringExtra(ARG_URL)),
                            SmartLivesFragment.class.getName())
                    .commit();
        }
    }

    /**
     * As a static method it builds a listener with no hidden reference to the activity; the
     * listener dismisses the dialog before it runs the runnable.
     */
    private static DialogInterface.OnClickListener runOnClick(final Runnable runnable) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                runnable.run();
            }
        };
    }

    @Override
    public void showAlertDialog(String title, String message, boolean cancelable, String positiveLabel,
                                String negativeLabel, Runnable positiveRunnable, Runnable negativeRunnable) {
        // The negative label goes in the last slot, where showConfirmDialog puts the neutral
        // label, and its runnable goes to the same cancel listener that the neutral runnable uses
        // there.
        MessageDialogFragment dialog = MessageDialogFragment.newInstance(title, message, false, positiveLabel, null, negativeLabel);
        // Cancelability is set on the fragment here; the boolean passed to newInstance is false in
        // both dialog methods.
        dialog.setCancelable(cancelable);
        // A null runnable leaves that listener unset.
        if (positiveRunnable != null) {
            dialog.setYesListener(runOnClick(positiveRunnable));
        }
        if (negativeRunnable != null) {
            dialog.setCancelListener(runOnClick(negativeRunnable));
        }
        // Both dialog methods show their dialog under the same tag.
        dialog.show(getSupportFragmentManager(), MessageDialogFragment.class.getName());
    }

    @Override
    public void showConfirmDialog(String title, String message, boolean cancelable, String positiveLabel,
                                  String negativeLabel, String neutralLabel, Runnable positiveRunnable,
                                  Runnable negativeRunnable, Runnable neutralRunnable) {
        MessageDialogFragment dialog = MessageDialogFragment.newInstance(title, message, false, positiveLabel, negativeLabel, neutralLabel);
        dialog.setCancelable(cancelable);
        if (positiveRunnable != null) {
            dialog.setYesListener(runOnClick(positiveRunnable));
        }
        if (negativeRunnable != null) {
            dialog.setNoListener(runOnClick(negativeRunnable));
        }
        if (neutralRunnable != null) {
            dialog.setCancelListener(runOnClick(neutralRunnable));
        }
        dialog.show(getSupportFragmentManager(), MessageDialogFragment.class.getName());
    }

    @Override
    public void setNavigationItem(int intAction) {
        // Only stores the index; nothing in this class updates the navigation view.
        menuIndex = intAction;
    }
}
