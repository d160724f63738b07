/*
 * Binds each AudioItem's title into a row inflated from R.layout.track_row, and turns taps and
 * long presses back into that row's AudioItem for the Listener. setTracks replaces the tracks list
 * whole, and both binding and the click lookup read that list, so a row maps to the list current
 * at click time.
 */
package com.draratro.djnofinasiaremix.offline;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * Shows the titles of a playlist's tracks, one row each, and hands a tapped or long-pressed
 * track to the listener.
 */
final class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.Row> {
    /**
     * Gets the track of a row that was tapped or long-pressed.
     */
    interface Listener {
        void onTrackClick(AudioItem item);

        void onTrackLongClick(AudioItem item);
    }

    /**
     * A row: the track's title.
     */
    final class Row extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        Row(View view) {
            super(view);
            // Listeners are set once when the row is made; later binding changes only the text.
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Looks up the position at tap time, not bind time, so a row moved since binding still
            // gives its current track.
            listener.onTrackClick(tracks.get(getAdapterPosition()));
        }

        @Override
        public boolean onLongClick(View view) {
            listener.onTrackLongClick(tracks.get(getAdapterPosition()));
            // Returning true consumes the long press, so no tap follows it.
            return true;
        }
    }

    private final Listener listener;
    /**
     * Empty until setTracks, so the list shows no rows at first.
     */
    private List<AudioItem> tracks = Collections.emptyList();

    TrackListAdapter(Listener listener) {
        this.listener = listener;
    }

    void setTracks(List<AudioItem> tracks) {
        // The given list is kept as is, not copied; changes to it show only after another
        // setTracks.
        this.tracks = tracks;
        notifyDataSetChanged();
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        return new Row(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_row, parent, false));
    }

    /**
     * The root view of track_row must be a TextView, since its text is set straight to the title.
     */
    @Override
    public void onBindViewHolder(Row row, int position) {
        ((TextView) row.itemView).setText(tracks.get(position).title);
    }

    @Override
    public int getItemCount() {
        // Counts rows from the same list the click lookup reads.
        return tracks.size();
    }
}
