/*
 * Shows a news feed for one publication inside the host activity, nesting an article list and
 * article detail fragments in its own container. On create it drops a stored acknowledged email
 * that no longer matches the profile email, and on every resume it hides the activity's navigation
 * and bottom sheet and calls showNewsFeed. showNewsFeed may first show a one-time email consent
 * dialog whose two buttons both call showNewsFeed again, then builds the feed configuration from
 * stored JSON, and only then adds the list. Back presses, from the on-screen button or the
 * hardware key, unwind the child back stack before passing back to the activity.
 */
package net.torlevia.tcc.news;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;

import app.news.manager.SphConfigHolder;
import app.news.manager.SphManager;
import app.news.model.Article;
import app.news.model.SphConfig;
import app.news.ui.ArticleDetailFragment;
import app.news.ui.ArticleListFragment;
import app.news.ui.NewsViewModel;

import net.torlevia.tcc.FragmentCallback;
import net.torlevia.tcc.R;
import net.torlevia.tcc.TccApplication;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;
import net.torlevia.tcc.views.EmailDialogFragment;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements ArticleSelectListener so the list fragment it creates reports taps back here.
 */
public class NewsHostFragment extends Fragment implements ArticleListFragment.ArticleSelectListener {

    private static final String TAG = "SphNewsHostFragment";
    private static final String ARGS_TYPE = "SphNewsHostFragment.ARGS_TYPE";

    /**
     * Set in onAttach; onResume and the config error dialog rely on it being non-null.
     */
    private FragmentCallback callback;
    private ViewGroup frameContainer;
    /**
     * The consent dialog currently shown, or null; both dialog buttons clear it.
     */
    EmailDialogFragment emailDialog;

    private TextView titleView;
    private ImageView backButton;

    /**
     * Static, so it is shared by every instance in the process: once the dialog has been shown,
     * later instances skip it even if the user declined, until the process restarts.
     */
    private static boolean promptShown;

    private void syncSharedEmail() {
        String sharedEmail = SecurePrefs.getSphAcknowledgeEmail(getContext());
        if (StringUtils.isEmpty(sharedEmail)) {
            DebugLog.logInfo(TAG, "email is not shared before. Nothing to sync");
            return;
        }

        UserProfile resident = SecurePrefs.getUserProfile(getContext());
        try {
            String residentEmail = resident.getResident().getPersonDetails().getEmailAddress();
            if (!sharedEmail.equalsIgnoreCase(residentEmail)) {
                DebugLog.logInfo(TAG, "Email is changed from previously sent email.");
                SecurePrefs.saveSphAcknowledgeEmail(getContext(), null);
            }
        } catch (Exception e) {
            DebugLog.logErrorException(TAG, "Failed to get resident email", e);
        }
    }

    /**
     * The stored email, which may be null or blank if the user declined, becomes the manager's
     * user id before initialize is called.
     */
    private void loadFeedConfig() {
        final String email = SecurePrefs.getSphAcknowledgeEmail(getContext());
        String configJson = SecurePrefs.getSphConfiguration(getContext());
        Gson gson = new Gson();
        SphConfig config = gson.fromJson(configJson, SphConfig.class);

        SphManager sphManager = SphManager.getInstance();

        // A null parse result or a missing URL only logs, leaving the manager untouched so
        // showNewsFeed's holder check decides what happens.
        if (config == null || config.getSphUrl() == null || config.getSphUrl().isEmpty()) {
            DebugLog.logError(TAG, "Configuration is empty");
        } else {
            final SphConfigHolder configHolder = new SphConfigHolder(config);
            sphManager.setUserId(email);

            sphManager.initialize(getContext(), configHolder);
        }
    }

    /**
     * Returns early in two cases: while the consent dialog is up, where its buttons re-enter this
     * method, and when no configuration holder exists.
     */
    private void showNewsFeed() {
        if (promptEmailConsent()) {
            DebugLog.logInfo(TAG, "Prompt shown to user.");
            return;
        }

        loadFeedConfig();
        SphManager sphManager = SphManager.getInstance();

        if (sphManager.getConfigHolder() == null) {
            // The OK action leaves this screen through popBackStack, since there is no feed to
            // show.
            callback.showAlertDialog(
                    getString(R.string.error), getString(R.string.fail_to_load_config), false,
                    getString(R.string.ok), null, new Runnable() {
                        @Override
                        public void run() {
                            popBackStack();
                        }
                    }, null);
            return;
        }

        // Later resumes find the list, or a detail on top of it, already in the container and add
        // nothing more.
        if (frameContainer.getChildCount() == 0) {
            Bundle args = getArguments();

            NewsViewModel.Publication type = (NewsViewModel.Publication) args.getSerializable(ARGS_TYPE);

            ArticleListFragment fragment = ArticleListFragment.newInstance(type);
            fragment.setSelectListener(this);

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.frag_container, fragment);
            // commitNow applies the replace before returning, so the container is filled by the
            // time the next resume checks it.
            transaction.commitNow();
        }
    }

    /**
     * The publication type stored here is read again in onCreateView for the title and in
     * showNewsFeed for the list.
     */
    public static NewsHostFragment newInstance(NewsViewModel.Publication type) {
        Bundle args = new Bundle();
        args.putSerializable(ARGS_TYPE, type);

        NewsHostFragment fragment = new NewsHostFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Pops an article detail if one is on the child stack; otherwise the whole screen is left
     * through the activity.
     */
    private void popBackStack() {
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStackImmediate();
        } else {
            getActivity().onBackPressed();
        }
    }

    /**
     * Returns true only when it has just shown the dialog; the caller must stop then, because the
     * dialog's buttons continue the flow.
     */
    private boolean promptEmailConsent() {
        if (promptShown) {
            DebugLog.logInfo(TAG, "User had be prompted before");
            return false;
        }

        String sharedEmail = SecurePrefs.getSphAcknowledgeEmail(getContext());
        if (StringUtils.isNotBlank(sharedEmail)) {
            DebugLog.logInfo(TAG, "User agreed to send email before");
            return false;
        }

        // Set before showing, so the showNewsFeed call made by either button gets false here and
        // goes on to load the feed.
        promptShown = true;
        // Create and show the dialog.
        if (emailDialog != null) {
            emailDialog.dismiss();
            emailDialog = null;
        }

        // sharedEmail is blank at this point; the profile email replaces it when it can be read.
        String email = sharedEmail;
        UserProfile resident = SecurePrefs.getUserProfile(getContext());
        try {
            email = resident.getResident().getPersonDetails().getEmailAddress();
        } catch (Exception e) {
            DebugLog.logErrorException(TAG, "Failed to get resident email", e);
        }
        emailDialog = EmailDialogFragment.newInstance(email);
        emailDialog.setYesListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The dialog may hold an edited address, and the saved value is what
                // syncSharedEmail later compares with the profile.
                String email = emailDialog.getEmail();
                SecurePrefs.saveSphAcknowledgeEmail(getContext(), email);
                emailDialog = null;

                showNewsFeed();
            }
        });

        emailDialog.setNoListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Declining stores nothing, so a later process will prompt again.
                emailDialog = null;
                showNewsFeed();
            }
        });
        // Not cancelable, so one of the two buttons must be pressed and showNewsFeed always
        // resumes.
        emailDialog.setCancelable(false);
        emailDialog.show(getFragmentManager(), EmailDialogFragment.class.toString());
        return true;
    }

    @Override
    public void onArticleSelected(ArticleDetailFragment frag, Article article) {
        try {
            if (article.getType() == 0) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.add(R.id.frag_container, frag);
                transaction.addToBackStack(ArticleDetailFragment.class.getCanonicalName());
                transaction.commit();
            } else {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(article.getArticleUrl()));
                startActivity(i);
            }
        } catch (Exception e) {
            DebugLog.logErrorException(TAG, "Failed to show details", e);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The activity must implement FragmentCallback; otherwise attaching fails with a
            // ClassCastException.
            callback = (FragmentCallback) activity;
            callback.setTitle("");
            callback.setBottomSheetVisible(false, false);
        } catch (ClassCastException e) {
            // The hosting activity does not implement FragmentCallback
            throw new ClassCastException(activity.toString() + " must implement FragmentCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        syncSharedEmail();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sph_news_host, container, false);

        frameContainer = (ViewGroup) view.findViewById(R.id.frag_container);
        titleView = (TextView) view.findViewById(R.id.tvNewsTitle);
        backButton = (ImageView) view.findViewById(R.id.ivBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popBackStack();
            }
        });

        // The root view takes focus so that its key listener receives the hardware back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                DebugLog.logDebug(TAG, "keyCode: " + keyCode);
                // Acting only on ACTION_UP makes one press pop once, because the key-down event
                // for the same press is ignored.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    popBackStack();
                    return true;
                }
                return false;
            }
        });

        Bundle args = getArguments();
        NewsViewModel.Publication type = (NewsViewModel.Publication) args.getSerializable(ARGS_TYPE);
        // Publications other than st and bt leave the title as inflated.
        switch (type) {
            case st:
                titleView.setText(R.string.strait_times);
                break;

            case bt:
                titleView.setText(R.string.business_times);
                break;

            default:
                break;
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the activity's chrome is reset each time this screen returns to
        // the front.
        callback.setNavigationVisible(false);
        callback.setNavigationItem(7);
        callback.setTitle("");
        callback.setBottomSheetVisible(false, false);

        TccApplication app = (TccApplication) getActivity().getApplication();
        app.getAnalytics().setCurrentScreen(getActivity(), getString(R.string.menu_sph_news), getString(R.string.menu_sph_news));

        showNewsFeed();
    }
}
