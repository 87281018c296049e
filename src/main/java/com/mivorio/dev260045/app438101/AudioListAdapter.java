package com.mivorio.dev260045.app438101;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's station list, one per item of a {@link Playlist}, each laid out from the
 * row layout the screen gives. The current track's row shows the now-playing mark. A tap on a row
 * goes to the {@link TrackClickListener}, a long press builds the row's context menu through the
 * {@link TrackMenuListener}; both get the row's index in the playlist.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {
	public interface TrackClickListener {
		void onTrackClick(int index);
	}

	public interface TrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	private final int rowLayoutId;
	private Playlist playlist;

	public AudioListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	/** Shows another playlist (or the same one changed). */
	public void updatePlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole list is redrawn, so the now-playing mark also follows a changed current index.
		notifyDataSetChanged();
	}

	/** The playlist's item at the index, or null. */
	public AudioItem getItem(int index) {
		// Null when there is no playlist.
		return playlist != null ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		AudioItem item = getItem(position);
		// Each view is optional: findViewById gave null when the row layout lacks that id.
		if(holder.name != null) {
			holder.name.setText(item != null ? item.title : "");
		}
		if(holder.description != null) {
			holder.description.setText(item != null ? item.description : "");
		}
		if(holder.nowPlaying != null) {
			// playlist is never null here: without one getItemCount is 0 and nothing is bound.
			// INVISIBLE, not GONE, keeps the mark's space, so the row doesn't shift.
			holder.nowPlaying.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Not static, so the holder reaches the adapter's listeners.
	 */
	class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView name;
		final TextView description;
		final View nowPlaying;

		TrackHolder(View row) {
			super(row);
			name = (TextView) row.findViewById(R.id.track_name);
			description = (TextView) row.findViewById(R.id.track_description);
			nowPlaying = row.findViewById(R.id.now_playing);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			if(clickListener != null) {
				// getAdapterPosition is RecyclerView.NO_POSITION (-1) while the list is being
				// updated; the listener gets it unchanged.
				clickListener.onTrackClick(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			if(menuListener != null) {
				// May also pass RecyclerView.NO_POSITION, as in onClick.
				menuListener.onCreateTrackMenu(menu, getAdapterPosition());
			}
		}
	}
}
