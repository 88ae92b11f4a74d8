/*
 * RecyclerView adapter that shows a list of labelled icon buttons, one TextView per entry, built
 * from the parallel labels and icons arrays. Each bound view shows its label with its icon drawn
 * below the text, and a click passes the bound position to the FeedBackCallback through
 * onModeChanged.
 */
package net.torlevia.tcc.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.torlevia.tcc.FeedBackCallback;
import net.torlevia.tcc.R;

public class SmartControlsAdapter extends RecyclerView.Adapter<SmartControlsAdapter.SmartControlsViewHolder> {

    private int[] icons;
    private String[] labels;

    private FeedBackCallback listener;

    public SmartControlsAdapter(String[] labels, int[] icons, FeedBackCallback listener) {
        this.labels = labels;
        this.icons = icons;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The count comes from icons alone, so labels must be at least as long, or binding a later
        // position throws ArrayIndexOutOfBoundsException.
        return icons.length;
    }

    @Override
    public void onBindViewHolder(SmartControlsViewHolder holder, final int position) {

        holder.label.setText(labels[position]);

        // The arguments are left, top, right and bottom, so the icon sits below the text; 0 leaves
        // a side empty.
        holder.label.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, icons[position]);

        // A new listener is set on every bind, replacing the one from the holder's previous
        // position, so a click reports the position the view shows now.
        holder.label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onModeChanged(position);
            }
        });
    }

    @Override
    public SmartControlsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout root must be a TextView, since it is cast directly and becomes the holder's
        // only view.
        TextView btn = (TextView) LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.list_item_smart_controls, parent, false);

        SmartControlsViewHolder smartControlsViewHolder = new SmartControlsViewHolder(btn);

        return smartControlsViewHolder;
    }

    public static class SmartControlsViewHolder extends RecyclerView.ViewHolder {

        public TextView label;

        public SmartControlsViewHolder(TextView label) {
            super(label);

            this.label = label;
        }
    }
}
