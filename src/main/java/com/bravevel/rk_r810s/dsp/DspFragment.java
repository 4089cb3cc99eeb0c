/*
 * Shows eight DSP mode tiles and a main volume knob, and passes taps and knob changes to a
 * DspListener. The selected mode is a 1-based int, and refreshModes redraws every tile from it. A
 * knob change is shifted by 40 when non-zero, encoded with RateTables.encodeScaled and sent once
 * for each id in UsbCommands.secondId. refreshVolume reads the first id back from BTService and
 * reverses those steps. setDspListener and setBtService must be called before taps or refresh, and
 * refresh, setMode and refreshModes need the view to exist.
 */
package com.bravevel.rk_r810s.dsp;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravevel.rk_r810s.R;
import com.bravevel.rk_r810s.constants.UsbCommands;
import com.bravevel.rk_r810s.util.DebugLog;
import com.bravevel.rk_r810s.util.RateTables;
import com.bravevel.rk_r810s.service.BTService;

public class DspFragment extends Fragment {
    /**
     * The mode is 1-based, from 1 to 8; any other value leaves every tile deselected.
     */
    private int selectedMode = 1;

    /**
     * This calls refreshModes, which reads modeIcons, so it only works after onCreateView.
     */
    public void setMode(int mode) {
        selectedMode = mode;
        refreshModes();
    }

    /**
     * Index i of these three parallel arrays belongs to mode i+1, and the loops below expect
     * exactly 8 entries in each.
     */
    private static final int[] modeLayoutIds = new int[] {
            R.id.layout_dsp_mode_1,
            R.id.layout_dsp_mode_2,
            R.id.layout_dsp_mode_3,
            R.id.layout_dsp_mode_4,
            R.id.layout_dsp_mode_5,
            R.id.layout_dsp_mode_6,
            R.id.layout_dsp_mode_7,
            R.id.layout_dsp_mode_8
    };

    private static final int[] modeNormalIcons = new int[] {
            R.drawable.dsp_mode_1_normal,
            R.drawable.dsp_mode_2_normal,
            R.drawable.dsp_mode_3_normal,
            R.drawable.dsp_mode_4_normal,
            R.drawable.dsp_mode_5_normal,
            R.drawable.dsp_mode_6_normal,
            R.drawable.dsp_mode_7_normal,
            R.drawable.dsp_mode_8_normal,
    };

    private static final int[] modeSelectedIcons = new int[] {
            R.drawable.dsp_mode_1_selected,
            R.drawable.dsp_mode_2_selected,
            R.drawable.dsp_mode_3_selected,
            R.drawable.dsp_mode_4_selected,
            R.drawable.dsp_mode_5_selected,
            R.drawable.dsp_mode_6_selected,
            R.drawable.dsp_mode_7_selected,
            R.drawable.dsp_mode_8_selected,
    };

    private DspListener listener;
    private LinearLayout modeLayouts[];
    private ImageView modeIcons[];
    private TextView modeLabels[];
    private KnobFragment knobFragment;
    private TextView mainVolText;
    private BTService btService;

    /**
     * A tap only reports the mode to the listener and does not redraw the highlight; the highlight
     * changes when setMode or refresh runs.
     */
    private View.OnClickListener modeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // A tap on the icon or on the label of tile i picks the same mode, for example tile
            // index 2 gives mode 3.
            for (int i=0; i<8; ++i) {
                if ((v==modeIcons[i]) || (v==modeLabels[i])) {
                    selectedMode=i+1;
                    listener.onModeChanged(selectedMode);
                    break;
                }
            }
        }
    };

    VolumeListener volumeListener = new VolumeListener() {
        @Override
        public void onVolumeChanged(int vol) {
            mainVolText.setText(getResources().getString(R.string.main_vol)+String.format("%d", vol));

            // non-zero volumes are shifted up by 40 before being sent
            if (vol>0) vol+=40;

            DebugLog.logInfo("DSPFragment", "Main-Vol: "+vol);

            // Each channel id gets the same encoded value, so all channels track the one knob.
            for (int i=0; i<UsbCommands.secondId.length; ++i) {
                int value=RateTables.encodeScaled(false, vol);
                listener.setChannelVolume(UsbCommands.secondId[i], value);
            }
        }
    };

    private void setupViews(View layout) {
        modeLayouts=new LinearLayout[8];
        modeIcons=new ImageView[8];
        modeLabels=new TextView[8];

        // Each tile's icon and label come from inside its own layout, and the label text is entry
        // i of R.array.dsp_mode, which needs at least 8 entries.
        for (int i=0; i<8;++i) {
            modeLayouts[i] = (LinearLayout) layout.findViewById(modeLayoutIds[i]);
            modeIcons[i] = (ImageView) modeLayouts[i].findViewById(R.id.iv_dsp_mode);
            modeIcons[i].setOnClickListener(modeClickListener);
            modeLabels[i] = (TextView) modeLayouts[i].findViewById(R.id.tv_dsp_mode);
            modeLabels[i].setOnClickListener(modeClickListener);
            modeLabels[i].setText(getResources().getStringArray(R.array.dsp_mode)[i]);
        }

        refreshModes();

        mainVolText=(TextView) layout.findViewById(R.id.tv_vol_main);
        knobFragment=new KnobFragment();
        knobFragment.setVolumeListener(volumeListener);
        // The knob is added as a child fragment, and its views only exist once the transaction has
        // run, so knobFragment.setValue must not be called before that.
        getChildFragmentManager().beginTransaction().add(R.id.layout_knob, knobFragment).commit();
    }

    private void refreshVolume() {
        // Only the first channel is read back, because every channel is written with the same
        // value.
        int vol=RateTables.decodeScaled(btService.getFileSlotValue(UsbCommands.secondId[0]));
        // undo the offset of 40 applied when sending
        if (vol>40) vol-=40;
        knobFragment.setValue(vol);
        mainVolText.setText(getResources().getString(R.string.main_vol)+String.format("%d", vol));
    }

    /**
     * This holds the backgrounds chosen by selectMode and deselectMode until refreshModes applies
     * them all in one pass.
     */
    private int modeBackgrounds[] = new int[8];

    /**
     * For example, with selectedMode 3, index 2 gets its selected icon and the other seven get
     * their normal icons.
     */
    private void refreshModes() {
        for (int i=0; i<8; ++i) deselectMode(i);
        if (selectedMode>0 && selectedMode<=8) selectMode(selectedMode-1);
        for (int i=0; i<8; ++i) {
            modeIcons[i].setBackgroundResource(modeBackgrounds[i]);
        }
    }

    private void deselectMode(int mode) {
        modeLayouts[mode].setSelected(false);
        modeBackgrounds[mode] = modeNormalIcons[mode];
    }

    private void selectMode(int mode) {
        modeLayouts[mode].setSelected(true);
        modeBackgrounds[mode] = modeSelectedIcons[mode];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout=inflater.inflate(R.layout.fragment_dsp, container, false);

        setupViews(layout);
        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setDspListener(DspListener listener) {
        this.listener=listener;
    }

    public void setBtService(BTService btService) {
        this.btService=btService;
    }

    public void refresh() {
        refreshModes();
        refreshVolume();
    }

    @Override
    public void onDestroyView() {
        // The listener reference is dropped, so setDspListener must be called again before a
        // recreated view is used.
        listener=null;
        super.onDestroyView();
    }
}
