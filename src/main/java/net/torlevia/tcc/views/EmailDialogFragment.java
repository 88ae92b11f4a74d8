/*
 * Dialog that asks for an email address, prefilled from the value given to newInstance, and checks
 * it before passing the OK click on. The OK button rejects empty text, then text that
 * DateUtils.isValidEmail refuses, and shows the matching error on the field. The yes and no
 * listeners take over from dismissal: the fragment dismisses itself only when no listener is set.
 * Callers read the entered text through getEmail.
 */
package net.torlevia.tcc.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import net.torlevia.tcc.R;
import net.torlevia.tcc.util.DateUtils;

public class EmailDialogFragment extends DialogFragment
        implements android.view.View.OnClickListener {

    /**
     * This is null until onCreateView has run.
     */
    private EditText emailInput;
    private DialogInterface.OnClickListener yesListener;
    private DialogInterface.OnClickListener noListener;

    public static EmailDialogFragment newInstance(String email) {
        EmailDialogFragment f = new EmailDialogFragment();

        // Supply the email input as an argument.
        Bundle args = new Bundle();
        args.putString("email", email);
        f.setArguments(args);

        return f;
    }

    /**
     * Returns null both for an empty field and before the view exists, never an empty string.
     */
    public String getEmail() {
        if (emailInput != null && emailInput.getText().length() > 0) {
            return emailInput.getText().toString();
        }
        return null;
    }

    public void setNoListener(DialogInterface.OnClickListener noListener) {
        this.noListener = noListener;
    }

    public void setYesListener(DialogInterface.OnClickListener yesListener) {
        this.yesListener = yesListener;
    }

    @Override
    public void onClick(View v) {
        // Clicks are routed by view id. Both buttons in the inflated layout use this fragment as
        // their listener.
        switch (v.getId()) {
            case R.id.tvDialogOk:
                // Empty input is checked first so it gets its own message. Only non-empty text
                // reaches the format check.
                if (emailInput.getText().length() == 0) {
                    emailInput.setError(getString(R.string.email_required));
                    return;
                } else if (!DateUtils.isValidEmail(emailInput.getText().toString())) {
                    emailInput.setError(getString(R.string.invalid_email));
                    return;
                }

                if (yesListener != null) {
                    // The listener gets the dialog but the fragment does not dismiss it. A
                    // listener that wants the dialog closed must do so itself.
                    yesListener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
                } else {
                    dismiss();
                }

                break;

            case R.id.tvDialogNo:
                if (noListener != null) {
                    noListener.onClick(getDialog(), DialogInterface.BUTTON_NEGATIVE);
                } else {
                    dismiss();
                }

                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_Dialog_NoTitle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_sph_user_agreement, container, false);

        TextView yesBtn = v.findViewById(R.id.tvDialogOk);
        TextView noBtn = v.findViewById(R.id.tvDialogNo);
        yesBtn.setOnClickListener(this);
        noBtn.setOnClickListener(this);

        emailInput = v.findViewById(R.id.etEmailAddress);

        // Prefill only on first creation. After recreation the EditText restores what the user
        // typed, and setting the argument again would overwrite it.
        if (savedInstanceState == null) {
            Bundle bundle = this.getArguments();
            // This relies on newInstance having set the arguments.
            String email = bundle.getString("email");
            emailInput.setText(email);
        }

        // A transparent window background leaves only the layout's own background visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        return dialog;
    }

}
