package net.torlevia.tcc;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Shows one dashboard tile per imageIds entry. smallIconIds is read at the same positions, so it
 * must be at least as long. An ID of 0 means no image.
 */
public class LifestyleDashboardAdapter extends RecyclerView.Adapter<LifestyleDashboardAdapter.DashboardViewHolder> {

    private int[] imageIds;
    private int[] smallIconIds;

    private OnDashboardClickListener listener;

    LifestyleDashboardAdapter(OnDashboardClickListener listener, int[] imageIds, int[] smallIconIds) {
        this.imageIds = imageIds;
        this.smallIconIds = smallIconIds;
        this.listener = listener;
    }

    // This is the size of our data.
    @Override
    public int getItemCount() {
        return imageIds.length;
    }

    @Override
    public void onBindViewHolder(DashboardViewHolder holder, final int position) {
        // check image for large icon
        if (imageIds[position] == 0) {
            // Clearing the image keeps a recycled holder from showing the previous tile's picture.
            Picasso.get().cancelRequest(holder.largeImage);
            holder.largeImage.setImageResource(0); // clear image
        } else {
            RequestCreator requestCreator = Picasso.get().load(imageIds[position]);
            requestCreator.fit();
            requestCreator.centerCrop(Gravity.CENTER);
            requestCreator.into(holder.largeImage);
        }

        // check small icon
        if (smallIconIds[position] == 0) {
            // INVISIBLE rather than GONE keeps the tile layout the same size whether or not it has
            // an icon.
            holder.smallImage.setVisibility(View.INVISIBLE);
        } else {
            holder.smallImage.setVisibility(View.VISIBLE);
            holder.smallImage.setImageResource(smallIconIds[position]);
        }

        // The listener gets which 0 for the large image and 1 for the small icon. Listeners are
        // set again on every bind, so the captured position matches the current row.
        holder.largeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(position, 0);
            }
        });

        holder.smallImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(position, 1);
            }
        });
    }

    // Usually involves inflating a layout from XML and returning the ViewHolder.
    @Override
    public DashboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return DashboardViewHolder.create(parent);
    }

    interface OnDashboardClickListener {
        void onItemClick(int position, int which);
    }

    // Provide a reference to the views for each data item.
    // Complex data items can and will need more than one view per item, and
    // you provide access to all the views for a data item in a view holder.

    static class DashboardViewHolder extends RecyclerView.ViewHolder {

        ImageView largeImage;

        ImageView smallImage;

        public DashboardViewHolder(View itemView) {
            super(itemView);

            largeImage = (ImageView) itemView.findViewById(R.id.img_bg_large);
            smallImage = (ImageView) itemView.findViewById(R.id.img_bottom_small);
        }

        public static DashboardViewHolder create(ViewGroup parent) {

            LayoutInflater layoutInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return new DashboardViewHolder(layoutInflater.inflate(R.layout.view_lifestyle_dashboard, parent, false));
        }
    }
}
