/*
 * Lists invitations with a name, a status text and one action link whose label and click both
 * depend on whether the invitee has replied. An accepted or declined invitation shows the details
 * label and sends "viewreply". Any other invitation shows the remind label and sends
 * "remindInvitation". Each action goes to the ActionCallback along with the invitation and its
 * position.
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

public class InvitationStatusAdapter extends RecyclerView.Adapter<InvitationStatusAdapter.InvitationStatusViewHolder> {

	private List<Invitation> invitations;
	private ActionCallback listener;
	/**
	 * Kept only to resolve the details and remind string resources during binding.
	 */
	private Context context;

	public InvitationStatusAdapter(Context context, List<Invitation> invitations, ActionCallback listener) {
		this.invitations = invitations;
		this.listener=listener;
		this.context=context;
	}

	@Override
	public int getItemCount() {
		return invitations.size();
	}

	public static class InvitationStatusViewHolder extends RecyclerView.ViewHolder {
		public TextView nameView;
		public TextView statusView;
		public TextView actionView;

		// Provide a reference to the views for each data item
		// Complex data items may need more than one view per item, and
		// you provide access to all the views for a data item in a view holder
		public InvitationStatusViewHolder(View v) {
			super(v);
			nameView = (TextView) v.findViewById(R.id.tvName);
			statusView = (TextView) v.findViewById(R.id.tvStatus);
			actionView = (TextView) v.findViewById(R.id.tvEdit);
		}
	}

	@Override
	public void onBindViewHolder(InvitationStatusViewHolder holder, final int position) {
		final Invitation invitation = invitations.get(position);
		new GsonBuilder().create();
		if (invitation != null) {
			holder.nameView.setText(invitation.getFirstName());
			// getStatus is shown as it is, with no mapping to a resource string.
			holder.statusView.setText(invitation.getStatus());
			// An accepted or declined flag counts as a reply. Any other state is treated as open
			// and gets a reminder link.
			if(invitation.isAccepted() || invitation.isDeclined()) {
				holder.actionView.setText(context.getString(R.string.details));
			}
			else {
				holder.actionView.setText(context.getString(R.string.remind));
			}

			holder.actionView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The test is repeated at click time on the same invitation object. If its
					// accepted or declined flag changes after binding, the action sent follows the
					// new state while the label still shows the old one.
					if(invitation.isAccepted() || invitation.isDeclined()) {
                        listener.onAction("viewreply", invitation, position);

                    }
					else {
                        listener.onAction("remindInvitation", invitation, position);
                    }
				}
			});
		}
	}

	@Override
	public InvitationStatusViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
								.inflate(R.layout.list_item_invitation_w_status, parent, false);
		InvitationStatusViewHolder vh = new InvitationStatusViewHolder(v);
		return vh;
	}
}
