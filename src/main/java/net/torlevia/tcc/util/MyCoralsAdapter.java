/*
 * RecyclerView adapter showing one row per icon; each row is a TextView with its label and its
 * drawable below the text, and a tap reports the row index to a FeedBackCallback through
 * onTabChanged.
 */
package net.torlevia.tcc.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.torlevia.tcc.FeedBackCallback;
import net.torlevia.tcc.R;

public class MyCoralsAdapter extends RecyclerView.Adapter<MyCoralsAdapter.MyCoralsViewHolder> {

    private String[] labels;
    private int[] icons;

    FeedBackCallback listener;

    public MyCoralsAdapter(String[] labels, int[] icons, FeedBackCallback call) {
        this.labels = labels;
        this.icons = icons;
        this.listener = call;
    }

    @Override
    public MyCoralsAdapter.MyCoralsViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {

        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_my_corals, viewGroup, false);

        // The root of the inflated layout must itself be a TextView, or this cast throws
        // ClassCastException.
        return new MyCoralsViewHolder((TextView) itemView);
    }

    @Override
    public int getItemCount() {
        // The count comes from icons, so labels must have at least as many entries or binding
        // throws ArrayIndexOutOfBoundsException.
        return icons.length;
    }

    @Override
    public void onBindViewHolder(MyCoralsAdapter.MyCoralsViewHolder holder, int position) {
        holder.labelView.setText(labels[position]);
        // Arguments are left, top, right and bottom, so the icon sits under the label text.
        holder.labelView.setCompoundDrawablesWithIntrinsicBounds(0,0, 0, icons[position]);

       holder.labelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                    // Sends the index captured at bind time.
                    listener.onTabChanged(position);


            }
        });
    }

    public static class MyCoralsViewHolder extends RecyclerView.ViewHolder {
        public TextView labelView;

        public MyCoralsViewHolder(TextView v) {
            super(v);
            this.labelView = v;
        }
    }
}
