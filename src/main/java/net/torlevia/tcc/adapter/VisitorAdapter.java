/*
 * Lists frequent visitors by full name with an active toggle and an edit link, each reporting to
 * the ActionCallback by an action key. Turning the toggle on sends "reactivate", turning it off
 * sends "suspend", and the edit link sends "editVisitor", each with the visitor and its position.
 * The toggle shows the inverse of the visitor's suspended flag and is hidden for visitors whose
 * pattern matches ADHOC.
 */
package net.torlevia.tcc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.GsonBuilder;

import java.util.List;

import net.torlevia.tcc.R;
import net.torlevia.tcc.model.FrequentVisitor;
import net.torlevia.tcc.model.VisitingPattern;
import net.torlevia.tcc.util.ActionCallback;

public class VisitorAdapter extends RecyclerView.Adapter<VisitorAdapter.VisitorViewHolder>{
	
	private List<FrequentVisitor> visitors;
	private ActionCallback listener;
	
	public VisitorAdapter(Context context, List<FrequentVisitor> visitors, ActionCallback listener) {
		this.visitors = visitors;
		this.listener=listener;
	}
	
	@Override
	public int getItemCount() {
		// A null list and an empty list both give 0, so no row is bound in either case.
		return visitors!=null && visitors.size()>0?visitors.size():0;
	}
	
	public static class VisitorViewHolder extends RecyclerView.ViewHolder {
		public ToggleButton enabledToggle;
		public TextView nameView;
		public TextView editView;
	
		// Provide a reference to the views for each data item
		// Complex data items may need more than one view per item, and
		// you provide access to all the views for a data item in a view holder
		public VisitorViewHolder(View v) {
			super(v);
			enabledToggle = (ToggleButton) v.findViewById(R.id.btnSuspended);
			nameView = (TextView) v.findViewById(R.id.tvName);
			editView = (TextView) v.findViewById(R.id.tvEdit);
		}
	}

	@Override
	public void onBindViewHolder(VisitorViewHolder holder, final int position) {
		final FrequentVisitor visitor = visitors.get(position);
		new GsonBuilder().create();
		if (visitor != null) {
			// First and last name are joined with a single space.
			holder.nameView.setText(visitor.getFirstName()+" "+visitor.getLastName());
			
			// The pattern is compared case-insensitively with the ADHOC constant's string form. A
			// match hides the toggle; any other value, including null, leaves it visible.
			holder.enabledToggle.setVisibility(VisitingPattern.ADHOC.toString().equalsIgnoreCase(visitor.getVisitingPattern())?View.GONE:View.VISIBLE);
			// Clearing the listener first keeps setChecked from sending reactivate or suspend for
			// a state that is only being restored.
			holder.enabledToggle.setOnCheckedChangeListener(null);
			// Checked means active, so a suspended visitor shows as unchecked.
			holder.enabledToggle.setChecked(!visitor.isSuspended());
		}
		
		// The listener is attached after the state is set, so only a user's toggle reaches the
		// callback. The adapter itself leaves the visitor's suspended flag unchanged.
		holder.enabledToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	if(isChecked){
            		listener.onAction("reactivate", visitor, position);
            	}
            	else {
            		listener.onAction("suspend", visitor, position);
            	}
            }
        });
		// The edit link is rebound on each bind so a recycled row edits the visitor it now shows.
		holder.editView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				listener.onAction("editVisitor", visitor, position);
			}
		});
	}

	@Override
	public VisitorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
								.inflate(R.layout.list_item_visitor, parent, false);
		VisitorViewHolder vh = new VisitorViewHolder(v);
		return vh;
	}
}
