/*
 * Shows a grid of tiles in a RecyclerView. Each Tile is an immutable value with a title, a
 * subtitle, a seed for Art decoration, an index and an optional image URL and id. onBindViewHolder
 * decorates the cover box from the seed and loads the image if one is set. It scales a tile up
 * while it has focus and reports clicks through OnTileClick.
 */
package com.quanotra.miyintv;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class TileAdapter extends RecyclerView.Adapter<TileAdapter.VH> {
    public static class Tile {
        public final String title;
        public final String sub;
        public final String seed;
        public final int index;
        public final String imageUrl;
        public final String id;

        /**
         * This shorter constructor leaves imageUrl and id null, so such tiles show only the
         * decorated letter.
         */
        public Tile(String title, String sub, String seed, int index) {
            this(title, sub, seed, index, null, null);
        }
        public Tile(String title, String sub, String seed, int index, String imageUrl, String id) {
            this.title = title;
            this.sub = sub;
            this.seed = seed;
            this.index = index;
            this.imageUrl = imageUrl;
            this.id = id;
        }
    }

    public interface OnTileClick { void onTileClick(Tile tile, int position); }
    private final List<Tile> items = new ArrayList<>();
    private final OnTileClick listener;

    /**
     * The initial list is copied; null starts the adapter empty.
     */
    public TileAdapter(List<Tile> initial, OnTileClick l) {
        if (initial != null) items.addAll(initial);
        listener = l;
    }

    public void submit(List<Tile> next) {
        items.clear();
        if (next != null) items.addAll(next);
        notifyDataSetChanged();
    }

    @Override public VH onCreateViewHolder(ViewGroup parent, int type) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tile, parent, false);
        return new VH(v);
    }

    @Override public void onBindViewHolder(VH holder, int position) {
        Tile tile = items.get(position);
        holder.title.setText(tile.title);
        holder.sub.setText(tile.sub == null ? "" : tile.sub);
        // When seed is null the title is used instead, so the decoration still depends on the
        // tile's text.
        Art.decorate(holder.coverBox, holder.letter, tile.seed == null ? tile.title : tile.seed, 12f);
        // The else branch clears the drawable because holders are recycled; without it a tile with
        // no URL could keep an earlier tile's image.
        if (tile.imageUrl != null && !tile.imageUrl.isEmpty()) {
            ImageLoader.load(tile.imageUrl, holder.cover, holder.letter);
        } else {
            holder.cover.setImageDrawable(null);
            holder.letter.setVisibility(View.VISIBLE);
        }

        // A focused tile animates to 1.06 scale over 140 ms and back to 1.0 when focus leaves; the
        // title color changes with it.
        holder.itemView.setOnFocusChangeListener((v, focused) -> {
            float s = focused ? 1.06f : 1.0f;
            v.animate().scaleX(s).scaleY(s).setDuration(140).start();
            holder.title.setTextColor(focused ? 0xFFFFFFFF : 0xFFEDF2FB);
        });
        // The tile is captured at bind time, but the position passed on is read at click time and
        // can be RecyclerView.NO_POSITION.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onTileClick(tile, holder.getAdapterPosition());
        });
    }

    @Override public int getItemCount() { return items.size(); }

    static class VH extends RecyclerView.ViewHolder {
        final FrameLayout coverBox;
        final ImageView cover;
        final TextView letter;
        final TextView title;
        final TextView sub;
        VH(View v) {
            super(v);
            coverBox = v.findViewById(R.id.coverBox);
            letter = v.findViewById(R.id.coverLetter);
            title = v.findViewById(R.id.title);
            sub = v.findViewById(R.id.sub);
            cover = v.findViewById(R.id.cover);
        }
    }
}
