/*
 * Shows a list of folders and tracks in a RecyclerView backed by PlaylistAdapter and hands every
 * user action to a PlayControlListener supplied by the host. Adapter taps and the back and refresh
 * buttons are turned into listener calls, while the host drives the list back through the public
 * update, select, clear and scroll methods. The views and adapter exist only after onCreateView
 * has run setupViews. The listener must be set with setListener before any tap arrives, and it is
 * cleared again in onDestroyView.
 */
package com.bravevel.rk_r810s.dsp;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravevel.rk_r810s.R;
import com.bravevel.rk_r810s.adapter.PlaylistAdapter;

import java.util.ArrayList;

public class UsbPlayFragment extends Fragment {


    private PlaylistAdapter adapter;
    private RecyclerView recyclerView;
    private ArrayList<String> folderNames;
    private ArrayList<Integer> trackIds;
    private Button backButton;
    private Button refreshButton;
    private TextView titleView;
    private TextView trackInfoView;

    private PlayControlListener listener;

    /**
     * Forwards the tapped folder position unchanged; this needs listener to be non-null when the
     * adapter reports the tap.
     */
    PlaylistAdapter.FolderClickListener folderListener = new PlaylistAdapter.FolderClickListener() {
        @Override
        public void onClick(int position) {
            listener.onFolderClick(position);
        }
    };

    PlaylistAdapter.TrackClickListener trackListener = new PlaylistAdapter.TrackClickListener() {
        @Override
        public void onClick(int position) {
            listener.onTrackClick(position);
        }
    };


    /**
     * One handler serves both buttons and tells them apart by identity against the fields that
     * setupViews assigned.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ( v == backButton) {
                listener.onBack();
            } else if ( v == refreshButton) {
                listener.onRefresh();
            }
        }
    };





    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_usb_play, container, false);
        setupViews(contentView);
        return contentView;
    }

    /**
     * Builds the whole view state in order: it finds the widgets, creates the adapter over two new
     * empty lists, configures the RecyclerView, and only then attaches the adapter click
     * listeners.
     */
    private void setupViews(View contentView) {
        backButton = (Button) contentView.findViewById(R.id.btn_playlist_back);
        backButton.setOnClickListener(clickListener);
        titleView = (TextView) contentView.findViewById(R.id.tv_playlist_title);
        // The title starts as the folder-list label, and showFolder later replaces it with a
        // folder name.
        titleView.setText(getResources().getString(R.string.folder_list));
        trackInfoView  = (TextView) contentView.findViewById(R.id.tv_track_info);
        refreshButton = (Button) contentView.findViewById(R.id.btn_refresh);
        refreshButton.setOnClickListener(clickListener);

        // New lists are made on each view creation, so a recreated view starts with an empty
        // adapter.
        folderNames = new ArrayList<String>();
        trackIds = new ArrayList<Integer>();
        recyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerview_usb_play);
        adapter = new PlaylistAdapter(getContext(), folderNames, trackIds);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Draws a vertical divider between rows using the playlist divider shape instead of the
        // default drawable.
        DividerItemDecoration divider = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.shape_playlist_divider));
        recyclerView.addItemDecoration(divider);

        adapter.setFolderClickListener(folderListener);
        adapter.setTrackClickListener(trackListener);

    }

    @Override
    public void onDestroyView() {
        // After this, clicks are not forwarded until setListener is called again, because
        // onCreateView does not restore the listener.
        listener = null;
        super.onDestroyView();
    }

    public void setListener(PlayControlListener l) {
      listener = l;
    }

    /**
     * The null check makes this a no-op if it is called before onCreateView has created the
     * adapter.
     */
    public void clearItems() {
        if ( adapter != null) {
            adapter.clearItems();
        }
    }

    /**
     * Unlike the guarded methods, this uses adapter and titleView directly, so the view must
     * already have been created.
     */
    public void showFolder(int id, String folderName) {
        adapter.deselectItem(id);
        titleView.setText(folderName);
    }

    /**
     * Needs the view to exist, because trackInfoView is assigned only in setupViews.
     */
    public void setTrackInfo(String info) {
        trackInfoView.setText(info);
    }

    public void refreshList() {
        if ( adapter != null) {
            adapter.refreshList();
        }
    }

    public void selectItem(int id) {
        if ( adapter != null) {
            adapter.selectItem(id);
        }
    }

    /**
     * Passes both the list position id and longId through to the adapter, and does nothing before
     * the view exists.
     */
    public void updateItem(int id, int longId, String name) {

        if ( adapter != null) {
            adapter.updateItem(id, longId, name);
        }
    }



    public void updateFolder(int id, String name) {

        if ( adapter != null) {
            adapter.updateFolder(id, name);
        }
    }

    /**
     * Needs the view to exist, because recyclerView is assigned only in setupViews.
     */
    public void scrollToPosition(int id) {
        recyclerView.scrollToPosition(id);
    }
}
