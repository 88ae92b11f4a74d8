package net.torlevia.tcc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.GsonBuilder;

import net.torlevia.tcc.R;
import net.torlevia.tcc.util.ActionCallback;

/**
 * Shows one swatch per entry of colors; a tap reports the matching entry of hues as a hex string.
 * colors and hues are read by the same position, so hues must be at least as long as colors.
 */
public class HueColorAdapter extends RecyclerView.Adapter<HueColorAdapter.HueViewHolder> {
	private ActionCallback listener;
	int[] colors,hues;

	public HueColorAdapter(Context context, int[] colors, int[] hues, ActionCallback listener) {
		this.colors = colors;
		this.hues = hues;
		this.listener=listener;
	}

	@Override
	public int getItemCount() {
		// A null or empty colors array gives an empty list instead of throwing.
		return (this.colors!=null && this.colors.length>0)? this.colors.length:0;
	}

	public static class HueViewHolder extends RecyclerView.ViewHolder {
		public ImageView image;

		// Provide a reference to the views for each data item
		// Complex data items may need more than one view per item, and
		// you provide access to all the views for a data item in a view holder
		public HueViewHolder(View v) {
			super(v);
			image = (ImageView) v.findViewById(R.id.ivHueColor);
		}
	}

	@Override
	public void onBindViewHolder(HueViewHolder holder, final int position) {
		new GsonBuilder().create();
		// Each entry of colors is used as an image resource id, not as a colour value.
		holder.image.setImageResource(colors[position]);
		holder.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Keeps the low 24 bits, dropping any alpha, and pads to six upper-case digits,
				// e.g. 0xFF3366CC gives "3366CC" and 0xFF gives "0000FF".
				String hex=String.format("%06X", (0xFFFFFF & hues[position]));
				listener.onAction(hex, colors[position], position);
			}
		});
	}

	@Override
	public HueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
								.inflate(R.layout.list_item_hue_color, parent, false);
		HueViewHolder vh = new HueViewHolder(v);
		return vh;
	}
}
