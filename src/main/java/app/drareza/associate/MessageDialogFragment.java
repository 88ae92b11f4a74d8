/*
 * Builds a themed message dialog from six arguments: a title, a message (plain or HTML), and up to
 * three buttons, each shown only when its label argument is non-null. Button taps go through the
 * single onClick, which calls the matching listener if one was set and otherwise just dismisses.
 * The listeners are plain fields, not arguments, so they must be set on the instance before it is
 * shown.
 */
package app.drareza.associate;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.R;

public class MessageDialogFragment extends DialogFragment implements View.OnClickListener {

    private TextView okButton;
    private TextView noButton;
    private TextView cancelButton;
    private TextView titleView;
    private TextView messageView;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * When one of these listeners is set, its button no longer dismisses the dialog by itself, so
     * the listener must call dismiss if the dialog should close.
     */
    private DialogInterface.OnClickListener okListener;
    private DialogInterface.OnClickListener noListener;
    private DialogInterface.OnClickListener cancelListener;

    public MessageDialogFragment() {

    }


    /**
     * Every value goes into the argument bundle, so it survives re-creation; passing null for yes,
     * no or cancel hides that button.
     */
    public static MessageDialogFragment newInstance(String title, String errormsg,
                                                    boolean isHtmlMessage, String yes, String no, String cancel) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("errormsg", errormsg);
        args.putBoolean("isHtmlMessage", isHtmlMessage);
        args.putString("yes", yes);
        args.putString("no", no);
        args.putString("cancel", cancel);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs onCreateView to have run first, since messageView is assigned there; links in the HTML
     * become clickable.
     */
    public void setHtmlMessage(String html) {
        messageView.setText(Html.fromHtml(html));
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setNoListener(DialogInterface.OnClickListener noListener) {
        this.noListener = noListener;
    }
    public void setOkListener(DialogInterface.OnClickListener okListener) {
        this.okListener = okListener;
    }

    public void setCancelListener(DialogInterface.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }
    @Override
    public void onClick(View v) {
        // Buttons are told apart by identity against the views found in onCreateView.
        if (v == okButton) {
            if (okListener != null) {
                // With a listener set, the dialog stays open; the listener decides whether to
                // dismiss it.
                okListener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
            } else {
                dismiss();
            }
        } else if (v == cancelButton) {
            if (cancelListener != null) {
                cancelListener.onClick(getDialog(), DialogInterface.BUTTON_NEGATIVE);
            } else {
                dismiss();
            }
        } else if (v == noButton) {
            if (noListener != null) {
                // The no button reports BUTTON_NEUTRAL and the cancel button reports
                // BUTTON_NEGATIVE, so listeners that check the which value must use these
                // constants.
                noListener.onClick(getDialog(), DialogInterface.BUTTON_NEUTRAL);
            } else {
                dismiss();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(0, R.style.AppTheme_Dialog_NoTitle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_dialog_layout, container, false);
        this.okButton = view.findViewById(R.id.tvDialogOk);
        this.noButton = view.findViewById(R.id.tvDialogNo);
        this.cancelButton = view.findViewById(R.id.tvDialogCancel);
        this.titleView = view.findViewById(R.id.tvDialogTitle);
        this.messageView = view.findViewById(R.id.tvErrorMsg);
        // Expects a fragment built by newInstance; with the bare constructor the arguments are
        // never set.
        Bundle bundle = getArguments();

        if (bundle.getString("title") != null) {
            this.titleView.setText(bundle.getString("title"));
            this.titleView.setAllCaps(true);
        }

        if (bundle.getBoolean("isHtmlMessage")) {
            setHtmlMessage(bundle.getString("errormsg"));
            this.messageView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            setMessage(bundle.getString("errormsg"));
        }


        if (bundle.getString("yes") != null) {
            // The click listener is attached only to buttons that have a label and are made
            // visible.
            this.okButton.setOnClickListener(this);
            this.okButton.setVisibility(View.VISIBLE);
            this.okButton.setText(bundle.getString("yes"));
        } else {
            this.okButton.setVisibility(View.GONE);
        }

        if (bundle.getString("no") != null) {
            this.noButton.setOnClickListener(this);
            this.noButton.setVisibility(View.VISIBLE);
            this.noButton.setText(bundle.getString("no"));
        } else {
            this.noButton.setVisibility(View.GONE);
        }

        if (bundle.getString("cancel") != null) {
            this.cancelButton.setOnClickListener(this);
            this.cancelButton.setVisibility(View.VISIBLE);
            this.cancelButton.setText(bundle.getString("cancel"));
        } else {
            this.cancelButton.setVisibility(View.GONE);
        }

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.
                Color.TRANSPARENT));
        // Unlike DrarezaAuthFragment, a tap outside cancels this dialog.
        getDialog().setCanceledOnTouchOutside(true);
        return view;
    }

    /**
     * Like setHtmlMessage, valid only after onCreateView. It replaces the text but keeps any
     * movement method set earlier.
     */
    public void setMessage(String message) {
        this.messageView.setText(message);

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Forwards the dismissal to dismissListener after the base class has handled it.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }

}
