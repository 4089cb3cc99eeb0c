package com.bravevel.rk_r810s.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravevel.rk_r810s.R;

/**
 * A message with OK and Cancel; the listener gets the type with true for OK, false for Cancel.
 * A message set before the view exists is shown when it is created.
 */
public class MessageDialog extends DialogFragment {
    /**
     * This is handed back to the listener unchanged, so one listener can tell several dialogs
     * apart.
     */
    private int type;
    private String message = "";
    private MessageDialogListener listener;
    private TextView messageView;
    private Button okButton;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both buttons share this listener, and any view other than okButton counts as Cancel.
            // A listener must be set first, and the dialog is not dismissed here.
            listener.onDialogResult(type, v == okButton);
        }
    };

    public MessageDialog() {
    }

    /**
     * The context is not kept; the dialog works with its activity once shown.
     */
    public MessageDialog(Context context) {
    }

    public void setListener(MessageDialogListener listener) {
        this.listener = listener;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setMessage(String message) {
        this.message = message;
        // Before onCreateView or after onDestroyView only the field changes; onCreateView shows it
        // later.
        if (messageView != null) {
            messageView.setText(this.message);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.dialog_message, container, false);
        messageView = (TextView) contentView.findViewById(R.id.tv_message_text);
        messageView.setText(message);
        okButton = (Button) contentView.findViewById(R.id.btn_message_ok);
        okButton.setOnClickListener(clickListener);
        Button cancelButton = (Button) contentView.findViewById(R.id.btn_message_cancel);
        cancelButton.setOnClickListener(clickListener);
        return contentView;
    }

    @Override
    public void onDestroyView() {
        // Cleared so the fragment holds no views from a destroyed layout.
        messageView = null;
        okButton = null;
        super.onDestroyView();
    }
}
