/*
 * Lists invitations by first name, each row with an edit control that sends a "remove" request to
 * the caller's ActionCallback. The list given at construction is read by reference, and the
 * adapter never changes it. Removing the entry and refreshing the view are left to whoever handles
 * the callback, which receives the invitation and its row position.
 */
package net.torlevia.tcc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.GsonBuilder;

import java.util.List;

import net.torlevia.tcc.R;
import net.torlevia.tcc.model.Invitation;
import net.torlevia.tcc.util.ActionCallback;

public class InvitationAdapter extends RecyclerView.Adapter<InvitationAdapter.InvitationViewHolder> {
	private List<Invitation> invitations;
	private ActionCallback listener;

	public InvitationAdapter(Context context, List<Invitation> invitations, ActionCallback listener) {
		this.invitations = invitations;
		this.listener=listener;
	}

	@Override
	public int getItemCount() {
		// The count is read straight from the list, so the list must be non-null before the view
		// is shown.
		return invitations.size();
	}

	public static class InvitationViewHolder extends RecyclerView.ViewHolder {
		public TextView nameView;
		public TextView editView;

		// Provide a reference to the views for each data item
		// Complex data items may need more than one view per item, and
		// you provide access to all the views for a data item in a view holder
		public InvitationViewHolder(View v) {
			super(v);
			nameView = (TextView) v.findViewById(R.id.tvName);
			editView = (TextView) v.findViewById(R.id.tvEdit);
		}
	}

	@Override
	public void onBindViewHolder(InvitationViewHolder holder, final int position) {
		final Invitation invitation = invitations.get(position);
		new GsonBuilder().create();
		if (invitation != null) {
			holder.nameView.setText(invitation.getFirstName());

			// A new listener is set on every bind, so a recycled row reports the invitation now
			// bound to it rather than its earlier one.
			holder.editView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The callback must match the key "remove". The invitation and the position
					// captured at bind time are sent with it.
					listener.onAction("remove", invitation, position);
				}
			});
		}
	}

	@Override
	public InvitationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
								.inflate(R.layout.list_item_invitation, parent, false);
		InvitationViewHolder vh = new InvitationViewHolder(v);
		return vh;
	}
}
