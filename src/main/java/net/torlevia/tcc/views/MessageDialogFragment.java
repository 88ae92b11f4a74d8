/*
 * Generic dialog with a title, a plain or HTML message and up to three buttons, all set from the
 * arguments that newInstance stores. onCreateView shows a button only when its label argument is
 * non-null and attaches this fragment as that button's click listener. onClick forwards the click
 * to the matching listener or, when none is set, dismisses the dialog. A dismiss listener, if set,
 * runs after the fragment's own dismiss handling.
 */
package net.torlevia.tcc.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import net.torlevia.tcc.R;

public class MessageDialogFragment extends DialogFragment
        implements android.view.View.OnClickListener {

    /**
     * These fields are package-private. The views are null until onCreateView runs, and the
     * listeners are whatever the setters last stored.
     */
    DialogInterface.OnDismissListener dismissListener;
    TextView tvTitle;
    TextView tvBtnOk;
    TextView tvBtnCancel;
    TextView tvBtnNo;
    TextView tvErrorMsg;
    DialogInterface.OnClickListener yesListener;
    DialogInterface.OnClickListener cancelListener;
    DialogInterface.OnClickListener noListener;

    /**
     * Passing null for yes, no or cancel hides that button. A null title leaves the layout's own
     * title text in place.
     */
    public static MessageDialogFragment newInstance(String title, String msg,
                                                    boolean isHtmlMessage, String yes, String no, String cancel) {
        MessageDialogFragment f = new MessageDialogFragment();

        // Supply the dialog texts as arguments.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("errormsg", msg);
        args.putBoolean("isHtmlMessage", isHtmlMessage);
        args.putString("yes", yes);
        args.putString("no", no);
        args.putString("cancel", cancel);
        f.setArguments(args);

        return f;
    }

    /**
     * This needs tvErrorMsg, so it only works once onCreateView has run. LinkMovementMethod makes
     * links in the HTML clickable.
     */
    public void setHtmlMessage(String msg) {
        tvErrorMsg.setText(Html.fromHtml(msg));
        tvErrorMsg.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setMessage(String msg) {
        tvErrorMsg.setText(msg);
    }

    public void setNoListener(DialogInterface.OnClickListener noListener) {
        this.noListener = noListener;
    }

    /**
     * This stores the cancel listener despite the parameter name.
     */
    public void setCancelListener(DialogInterface.OnClickListener noListener) {
        this.cancelListener = noListener;
    }

    public void setYesListener(DialogInterface.OnClickListener yesListener) {
        this.yesListener = yesListener;
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * Buttons are told apart by object identity against the views found in onCreateView.
     */
    @Override
    public void onClick(View v) {
        // Intercept event here
        if (v == tvBtnOk) {
            if (yesListener != null) {
                yesListener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
            } else {
                dismiss();
            }
        } else if (v == tvBtnCancel) {
            if (cancelListener != null) {
                // Cancel reports BUTTON_NEGATIVE and "no" reports BUTTON_NEUTRAL, so listeners
                // shared between buttons can tell them apart by the second argument.
                cancelListener.onClick(getDialog(), DialogInterface.BUTTON_NEGATIVE);
            } else {
                dismiss();
            }
        } else if (v == tvBtnNo) {
            if (noListener != null) {
                // As with the other buttons, the fragment does not dismiss when a listener is
                // present.
                noListener.onClick(getDialog(), DialogInterface.BUTTON_NEUTRAL);
            } else {
                dismiss();
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_Dialog_NoTitle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.my_dialog_layout, container, false);

        tvBtnOk = v.findViewById(R.id.tvDialogOk);
        tvBtnNo = v.findViewById(R.id.tvDialogNo);
        tvBtnCancel = v.findViewById(R.id.tvDialogCancel);
        tvTitle = v.findViewById(R.id.tvDialogTitle);
        tvErrorMsg = v.findViewById(R.id.tvErrorMsg);

        Bundle bundle = this.getArguments();
        // The title is shown in capitals only when one was supplied.
        if (bundle.getString("title") != null) {
            tvTitle.setText(bundle.getString("title"));
            tvTitle.setAllCaps(true);
        }

        // A missing flag reads as false, so the message is then shown as plain text.
        if (bundle.getBoolean("isHtmlMessage")) {
            setHtmlMessage(bundle.getString("errormsg"));
            tvErrorMsg.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            setMessage(bundle.getString("errormsg"));
        }

        // The click listener is attached only to visible buttons, so hidden ones never reach
        // onClick.
        if (bundle.getString("yes") != null) {
            tvBtnOk.setOnClickListener(this);
            tvBtnOk.setVisibility(View.VISIBLE);
            tvBtnOk.setText(bundle.getString("yes"));
        } else {
            tvBtnOk.setVisibility(View.GONE);
        }

        if (bundle.getString("no") != null) {
            tvBtnNo.setOnClickListener(this);
            tvBtnNo.setVisibility(View.VISIBLE);
            tvBtnNo.setText(bundle.getString("no"));
        } else {
            tvBtnNo.setVisibility(View.GONE);
        }

        if (bundle.getString("cancel") != null) {
            tvBtnCancel.setOnClickListener(this);
            tvBtnCancel.setVisibility(View.VISIBLE);
            tvBtnCancel.setText(bundle.getString("cancel"));
        } else {
            tvBtnCancel.setVisibility(View.GONE);
        }

        // A transparent window background leaves only the layout's own background visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The caller's listener runs after the base class has handled the dismissal.
        super.onDismiss(dialog);
        if (dismissListener != null)
            dismissListener.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        return dialog;
    }

}
