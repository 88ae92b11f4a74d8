/*
 * Lists scenes by name, each with an activate control that sends "runScene" with the scene and its
 * position to the ActionCallback. getItemCount treats a null list as empty. setScenes replaces the
 * list and redraws every row.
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
import net.torlevia.tcc.model.SmartThingsScene;
import net.torlevia.tcc.util.ActionCallback;

public class SceneAdapter extends RecyclerView.Adapter<SceneAdapter.SceneViewHolder> {
	private List<SmartThingsScene> scenes;
	private ActionCallback listener;

	public SceneAdapter(Context context, List<SmartThingsScene> scenes, ActionCallback listener) {
		this.scenes = scenes;
		this.listener=listener;
	}

	@Override
	public int getItemCount() {
		// A null list and an empty list both give 0, so the view then binds no rows and never
		// indexes into the list.
		return scenes!=null && scenes.size()>0?scenes.size():0;
	}

	public static class SceneViewHolder extends RecyclerView.ViewHolder {
		public TextView sceneView;
		public TextView activateView;

		// Provide a reference to the views for each data item
		// Complex data items may need more than one view per item, and
		// you provide access to all the views for a data item in a view holder
		public SceneViewHolder(View v) {
			super(v);
			sceneView = (TextView) v.findViewById(R.id.tvScene);
			activateView = (TextView) v.findViewById(R.id.tvActivate);
		}
	}

	@Override
	public void onBindViewHolder(SceneViewHolder holder, final int position) {
		final SmartThingsScene  scene = scenes.get(position);
		new GsonBuilder().create();
		if (scene != null) {
			if (scene != null) {
				holder.sceneView.setText(scene.getSceneName());
			}
			// The click listener is set again on each bind so a recycled row runs the scene it now
			// shows.
			holder.activateView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The scene object is passed as it is. Running it is left entirely to the
					// callback.
					listener.onAction("runScene", scene, position);
				}
			});
		}
	}

	@Override
	public SceneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
								.inflate(R.layout.list_item_scene, parent, false);
		SceneViewHolder vh = new SceneViewHolder(v);
		return vh;
	}

	public void setScenes(List<SmartThingsScene> scenes) {
		// The new list may be null, and the count then drops to zero on the redraw.
		this.scenes=scenes;
		this.notifyDataSetChanged();
	}
}
