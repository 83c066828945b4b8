/*
 * Shows a list of Track rows in a RecyclerView, backed by the adapter's own list. submit replaces
 * the whole list, and append adds to the end with a range-insert notice so existing rows stay
 * bound. Each row shows the title, the artist with the album, the duration, the quality label and
 * a cover. The cover comes from ImageLoader, with a letter shown as fallback. Clicks go to
 * OnSongClick with the track and its current position.
 */
package com.quanotra.miyintv;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SongAdapter extends RecyclerView.Adapter<SongAdapter.VH> {
    public interface OnSongClick { void onSong(Track song, int position); }
    private final List<Track> items = new ArrayList<>();
    private final OnSongClick listener;

    public SongAdapter(OnSongClick l) { listener = l; }

    /**
     * The list passed in is copied into the internal list, so a null argument simply empties the
     * adapter.
     */
    public void submit(List<Track> songs) {
        items.clear();
        if (songs != null) items.addAll(songs);
        notifyDataSetChanged();
    }

    public void append(List<Track> songs) {
        // A null or empty batch returns early without any notification.
        if (songs == null || songs.isEmpty()) return;
        int s = items.size();
        items.addAll(songs);
        // For example, with 20 rows an append of 10 reports an insert at positions 20 to 29.
        notifyItemRangeInserted(s, songs.size());
    }

    public Track get(int i) { return items.get(i); }
    /**
     * Returns a copy, so callers can change it without touching the adapter's list.
     */
    public List<Track> all() { return new ArrayList<>(items); }
    public int size() { return items.size(); }

    @Override public VH onCreateViewHolder(ViewGroup parent, int type) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false);
        return new VH(v);
    }

    @Override public void onBindViewHolder(VH h, int pos) {
        Track s = items.get(pos);
        Context ctx = h.itemView.getContext();
        h.title.setText(s.title);
        String artist = s.displayArtist();
        // A non-empty album is joined after the artist with a spaced dot, for example "Artist  ·
        // Album".
        if (!TextUtils.isEmpty(s.displayAlbum())) artist += "  ·  " + s.displayAlbum();
        h.artist.setText(artist);
        h.duration.setText(s.durationLabel());
        h.quality.setText(s.qualityLabel());
        // The first character of the title fills the letter placeholder, and an empty title gets a
        // note symbol.
        h.letter.setText(TextUtils.isEmpty(s.title) ? "♪" : s.title.substring(0, 1));
        // A cover URL at size 160 is built only when hasCover is set; otherwise null goes to
        // ImageLoader.
        String cover = s.hasCover ? OfficialApi.coverUrl(ctx, s.coverId, 160) : null;
        ImageLoader.load(cover, h.cover, h.letter);
        h.itemView.setOnClickListener(v -> {
            // The position is read when the click happens, because the pos bound earlier can go
            // stale after appends; NO_POSITION clicks are ignored.
            int idx = h.getAdapterPosition();
            if (idx != RecyclerView.NO_POSITION && listener != null) listener.onSong(items.get(idx), idx);
        });
    }

    @Override public int getItemCount() { return items.size(); }

    static class VH extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView letter;
        final TextView title;
        final TextView artist;
        final TextView quality;
        final TextView duration;
        VH(View v) {
            super(v);
            cover = v.findViewById(R.id.cover);
            letter = v.findViewById(R.id.coverLetter);
            title = v.findViewById(R.id.title);
            artist = v.findViewById(R.id.artist);
            quality = v.findViewById(R.id.quality);
            duration = v.findViewById(R.id.duration);
        }
    }
}
