/*
 * ArrayAdapter for spinners that shows each item's toString() in the tvLabel TextView of
 * spinner_item. It reuses recycled views by keeping a view holder in the view's tag.
 */
package net.torlevia.tcc.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.torlevia.tcc.R;

public class SpinnerItemAdapter extends ArrayAdapter {

    LayoutInflater inflater;
    List items;

    public SpinnerItemAdapter(Context context, List items) {
        super(context, R.layout.spinner_item, items);
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SpinnerItemViewHolder holder;
        if(convertView == null) {
            // Inflating with a null parent means the layout params declared on the spinner_item
            // root are not applied.
            convertView = inflater.inflate(R.layout.spinner_item, null);
            holder = new SpinnerItemViewHolder();
            holder.label = convertView.findViewById(R.id.tvLabel);
            convertView.setTag(holder);
        } else {
            // The tag set when the view was created lets a recycled view skip findViewById.
            holder = (SpinnerItemViewHolder) convertView.getTag();
        }

        // items is the same list passed to the super constructor; a null item would throw when
        // toString is called.
        Object item = items.get(position);
        holder.label.setText(item.toString());

        return convertView;
    }

    private static class SpinnerItemViewHolder {
        TextView label;
    }
}
