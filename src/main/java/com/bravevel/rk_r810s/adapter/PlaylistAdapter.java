package com.bravevel.rk_r810s.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravevel.rk_r810s.R;

import java.util.ArrayList;

/**
 * USB folder/track rows over the name and id lists handed in by the caller. A click on a row goes
 * to the FolderClickListener, a touch-down to the TrackClickListener; both get the row position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ItemHolder> {
    /**
     * ARGB colour with alpha 0x66, so the row stays visible under the highlight of the playing
     * row.
     */
    private static final int SELECTED_COLOR = 0x6633B5E5;

    private final Context context;
    /**
     * Both lists belong to the caller and are changed in place here. They stay the same length, so
     * ids.get(i) always goes with names.get(i).
     */
    private final ArrayList<String> names;
    private final ArrayList<Integer> ids;
    // Row marked as playing, -1 for none.
    private int selectedPosition = -1;
    private FolderClickListener folderClickListener;
    private TrackClickListener trackClickListener;

    public interface FolderClickListener {
        void onClick(int position);
    }

    public interface TrackClickListener {
        void onClick(int position);
    }

    public PlaylistAdapter(Context context, ArrayList<String> names, ArrayList<Integer> ids) {
        this.context = context;
        this.names = names;
        this.ids = ids;
    }

    public void setFolderClickListener(FolderClickListener listener) {
        folderClickListener = listener;
    }

    public void setTrackClickListener(TrackClickListener listener) {
        trackClickListener = listener;
    }

    /**
     * This clears the caller's own lists too, because they are shared, and also drops the playing
     * mark.
     */
    public void clearItems() {
        names.clear();
        ids.clear();
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    public void deselectItem(int position) {
        refreshList();
    }

    public void refreshList() {
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    public void selectItem(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public void updateItem(int row, int id, String name) {
        setRow(row, id, name);
        notifyDataSetChanged();
    }

    /**
     * Folders have no track id; the row index is stored so both lists stay the same length.
     */
    public void updateFolder(int row, String name) {
        setRow(row, row, name);
        notifyDataSetChanged();
    }

    /**
     * Adds the row at the end or replaces it; rows skipped on the way get empty placeholders so
     * every index stays right.
     */
    private void setRow(int row, int id, String name) {
        // Example: with 2 rows, setRow(4, ...) adds placeholders at 2 and 3 and then appends at 4.
        // Placeholders have an empty name and id -1.
        while (names.size() < row) {
            names.add("");
            ids.add(-1);
        }
        // A negative row fails in List.set with IndexOutOfBoundsException.
        if (row == names.size()) {
            names.add(name);
            ids.add(id);
        } else {
            names.set(row, name);
            ids.set(row, id);
        }
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_playlist, parent, false);
        return new ItemHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, final int position) {
        holder.nameView.setText(names.get(position));
        // This is set on every bind because a recycled row keeps the background from its last use.
        holder.itemView.setBackgroundColor(position == selectedPosition ? SELECTED_COLOR : Color.TRANSPARENT);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener must be set before rows can be tapped. position is the bound one;
                // every change calls notifyDataSetChanged, so it stays current.
                folderClickListener.onClick(position);
            }
        });
        // Returns false so the same touch still ends in a click.
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the down event reports, so a move or up in the same gesture does not call
                // the listener again.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    trackClickListener.onClick(position);
                }
                return false;
            }
        });
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final TextView nameView;

        ItemHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_playlist_name);
        }
    }
}
