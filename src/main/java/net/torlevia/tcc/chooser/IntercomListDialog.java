/*
 * Full-screen, transparent dialog that lists intercom device entries in a vertical RecyclerView
 * and shows itself as soon as it is constructed. ComelitDeviceAdapter handles the items and
 * receives both this dialog and the caller's listener. The cancel label reports a "cancel" action
 * to that same listener, while a tap on the backdrop only closes the dialog.
 */
package net.torlevia.tcc.chooser;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.torlevia.tcc.R;
import net.torlevia.tcc.util.ComelitDeviceAdapter;
import net.torlevia.tcc.util.OnItemActionListener;
import net.torlevia.tcc.views.MyTextView;

public class IntercomListDialog extends Dialog {

    private ComelitDeviceAdapter adapter;
    private RecyclerView deviceList;
    private LinearLayout rootLayout;
    private MyTextView cancelButton;

    public IntercomListDialog(Context context, List<com.bratetix.module.api.DeviceEntry> deviceEntries,
                              final OnItemActionListener listener) {

        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_intercom_list);
        // The back button cannot close it, so it closes only through a dismiss() call such as
        // those wired below.
        setCancelable(false);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        rootLayout = findViewById(R.id.mainLayout);
        deviceList = findViewById(R.id.rvComelitDeviceList);
        cancelButton = findViewById(R.id.tvCancel);

        deviceList.setHasFixedSize(true);
        deviceList.setLayoutManager(new LinearLayoutManager(context,
                LinearLayoutManager.VERTICAL,false));
        // The cast assumes the list's parent in the layout is a LinearLayout; any other parent
        // type throws ClassCastException here.
        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) deviceList.getLayoutParams();
        params.gravity = Gravity.CENTER;

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener hears "cancel" with position 0 and a null item before the dialog
                // closes.
                listener.onItemAction("cancel", 0, null);
                dismiss();
            }
        });

        // Unlike the cancel label, this dismisses without calling the listener, so the caller gets
        // no notice of a backdrop tap.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        adapter = new ComelitDeviceAdapter(this, deviceEntries, listener);
        deviceList.setAdapter(adapter);

        // Shown only after the adapter is attached, so the list has its entries when it first
        // draws.
        show();

    }
}
