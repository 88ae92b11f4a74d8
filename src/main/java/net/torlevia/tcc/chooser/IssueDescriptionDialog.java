/*
 * Full-screen dialog that asks for a written description of an issue before a booking is released.
 * It shows itself from the constructor. The close icon only dismisses, while the release label
 * checks that the text is non-empty and then passes it to the listener as the action string.
 */
package net.torlevia.tcc.chooser;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import net.torlevia.tcc.R;
import net.torlevia.tcc.util.OnItemActionListener;

public class IssueDescriptionDialog extends Dialog {

    private EditText descriptionInput;
    private TextView releaseButton;
    private ImageView closeButton;

    public IssueDescriptionDialog(Context context, final OnItemActionListener listener) {

        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bicycle_describe_issue);
        setCancelable(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // show() runs before the view lookups and click wiring, so the dialog is already on screen
        // while they are set up.
        show();

        descriptionInput = findViewById(R.id.etDescription);
        closeButton = findViewById(R.id.imgClose);
        releaseButton = findViewById(R.id.tvReleaseBooking);

        /*
         * Dialog action listeners.
         */
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        releaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an exactly empty string is rejected; a description made only of spaces
                // passes. On rejection the field shows an inline error and the dialog stays open.
                if(descriptionInput.getText().toString().equals("")){
                        descriptionInput.setError("Description of the issue is required.");
                } else {
                    // The text goes in the first argument, and the two zeros fill the remaining
                    // listener slots.
                    listener.onItemAction(descriptionInput.getText().toString(),0, 0);
                    dismiss();
                }
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
