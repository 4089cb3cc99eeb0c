/*
 * Title bar with a device connect toggle and a page toggle whose clicks go to a TitleBarListener
 * as an id plus the new checked state. The owner sets the connect toggle back with setConnected,
 * and the listener must be set before clicks arrive.
 */
package com.bravevel.rk_r810s.dsp;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravevel.rk_r810s.R;

public class TitleBarFragment extends Fragment {

    /**
     * Mirrors the last setConnected value, not user clicks on the toggle.
     */
    private boolean connected = false;
    private TextView titleText;
    private ToggleButton deviceToggle;
    private ToggleButton pageToggle;
    private TitleBarListener listener;
    /**
     * Sends id 0 for the device toggle and 1 for the page toggle; the checked state is already
     * flipped when onClick runs, so it is the new state.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v==deviceToggle){
                listener.onToggle(0,deviceToggle.isChecked());
            }else if(v==pageToggle){
                listener.onToggle(1,pageToggle.isChecked());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_title_bar, container, false);
        titleText = (TextView)v.findViewById(R.id.tv_titlebar);
        deviceToggle = (ToggleButton)v.findViewById(R.id.btn_dev_connect);
        deviceToggle.setOnClickListener(clickListener);
        pageToggle = (ToggleButton)v.findViewById(R.id.btn_page);
        pageToggle.setOnClickListener(clickListener);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setListener(TitleBarListener listener){
        this.listener = listener;
    }

    /**
     * setChecked does not call the click listener, so no onToggle is sent from here.
     */
    public void setConnected(boolean isConnecting){
        connected = isConnecting;
        deviceToggle.setChecked(connected);
    }

    public boolean isConnected(){
        return connected;
    }

    /**
     * The listener is dropped with the view; setListener must be called again for a new view.
     */
    @Override
    public void onDestroyView() {
        listener = null;
        super.onDestroyView();
    }
}
