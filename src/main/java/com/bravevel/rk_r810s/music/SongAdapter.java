/*
 * Binds each SongListItem's title and display artist to a row inflated from item_song and
 * highlights one selected position. The list is the caller's own object, so addItem changes it as
 * well. Every change calls notifyDataSetChanged, which rebinds all visible rows.
 */
package com.bravevel.rk_r810s.music;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravevel.rk_r810s.R;

import java.util.List;

/**
 * Rows of the local play list; the selected row gets a highlighted background.
 */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> {

    private static final int SELECTED_COLOR = 0x6633B5E5;

    public interface OnSongClickListener {
        void onSongClick(int position);
    }

    private Context context;
    private List<SongListItem> items;
    /**
     * -1 means no highlight, since no row position equals it.
     */
    private int selected = -1;
    private OnSongClickListener listener;

    public SongAdapter(Context context, List<SongListItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Inserting shifts later positions, but selected is not adjusted, so the highlight stays on
     * the same index rather than the same song.
     */
    public void addItem(int position, SongListItem item) {
        items.add(position, item);
        notifyDataSetChanged();
    }

    public void setSelected(int position) {
        selected = position;
        notifyDataSetChanged();
    }

    public void setOnSongClickListener(OnSongClickListener listener) {
        this.listener = listener;
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_song, parent, false);
        return new SongViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SongViewHolder holder, final int position) {
        // 行会被复用，每次都要重新设置
        Song song = items.get(position).getSong();
        holder.titleView.setText(song.getTitle());
        holder.artistView.setText(song.getArtistName());
        holder.itemView.setBackgroundColor(position == selected ? SELECTED_COLOR : Color.TRANSPARENT);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured at bind time and stays current because every change
                // rebinds all rows.
                listener.onSongClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Views are looked up once per inflated row, so binding does not search the view tree again.
     */
    static class SongViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView artistView;

        SongViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_song_title);
            artistView = (TextView) itemView.findViewById(R.id.tv_song_artist);
        }
    }
}
