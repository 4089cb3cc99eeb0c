package com.bravevel.rk_r810s.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravevel.rk_r810s.R;

/**
 * Shows a message and, once setProgress has been called, a 0..100 progress. Values set before
 * the view exists are kept and shown when it is created.
 */
public class LoadingDialog extends DialogFragment {
    private String message = "";
    // Below zero means no progress reported yet; the bar then runs indeterminate.
    private int progress = -1;
    private TextView messageView;
    private ProgressBar progressBar;
    private TextView progressView;

    public LoadingDialog() {
    }

    /**
     * The context is not kept; the dialog works with its activity once shown.
     */
    public LoadingDialog(Context context) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.dialog_loading, container, false);
        messageView = (TextView) contentView.findViewById(R.id.tv_loading_message);
        progressBar = (ProgressBar) contentView.findViewById(R.id.pb_loading_progress);
        progressView = (TextView) contentView.findViewById(R.id.tv_loading_percent);
        refresh();
        return contentView;
    }

    /**
     * The views are dropped with the layout. Later setMessage or setProgress calls then only store
     * their values, and onCreateView shows them again.
     */
    @Override
    public void onDestroyView() {
        messageView = null;
        progressBar = null;
        progressView = null;
        super.onDestroyView();
    }

    public void setMessage(String message) {
        this.message = message;
        refresh();
    }

    /**
     * A negative value puts the bar back to indeterminate and hides the percent text.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        refresh();
    }

    /**
     * Puts the stored message and progress on the views; does nothing before they exist.
     */
    public void refresh() {
        // messageView stands for all three views: they are set together in onCreateView and
        // cleared together in onDestroyView.
        if (messageView == null) {
            return;
        }
        messageView.setText(message);
        if (progress < 0) {
            progressBar.setIndeterminate(true);
            progressView.setVisibility(View.GONE);
        } else {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(progress);
            // Example: 42 shows as "42%"; %% writes a literal percent sign.
            progressView.setText(String.format("%d%%", progress));
            progressView.setVisibility(View.VISIBLE);
        }
    }
}
