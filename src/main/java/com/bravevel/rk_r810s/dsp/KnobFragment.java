/*
 * Wraps a KnobView in a fragment with a progress bar and a number label. The knob angle maps
 * linearly to a whole number from 0 up to maxValue. When the user turns the knob, the display
 * updates and the value goes to the VolumeListener. setValue works the other way and moves the
 * knob without calling the listener. The angle limits are read from KnobView in onCreateView, so
 * the conversions and setValue depend on the view existing.
 */
package com.bravevel.rk_r810s.dsp;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravevel.rk_r810s.R;
import com.bravevel.rk_r810s.util.DebugLog;
import com.bravevel.rk_r810s.view.ProgressBarView;

import pro.alnono.usuraknob.KnobView;
import pro.alnono.usuraknob.callback.AngleListenerAdapter;

public class KnobFragment extends Fragment {

    private TextView valueText;
    private KnobView knobView;
    private ProgressBarView progressBar;

    private VolumeListener volumeListener;

    private float minAngle;
    private float maxAngle;
    private float currentAngle;
    /**
     * The value is kept in the fragment, so a recreated view starts at the last value and not at
     * 0.
     */
    private int value=0;
    private int maxValue=66;

    /**
     * The result is cut down to a whole number: with limits 0 and 270, an angle of 135 gives
     * 0.5*66 = 33, and 136 also gives 33.
     */
    private int angleToValue(float angle) {
        return (int)((angle-minAngle)/(maxAngle-minAngle)*maxValue);
    }

    /**
     * This is the inverse of angleToValue: with limits 0 and 270, a value of 33 gives an angle of
     * 135.
     */
    private float valueToAngle(int value) {
        return ((float)value/(float)maxValue)*(maxAngle-minAngle)+minAngle;
    }

    private AngleListenerAdapter angleListener=new AngleListenerAdapter() {
        @Override
        public void onAngleChanged(float angle, KnobView knob) {
            DebugLog.logInfo("KnobFragment", "angle: "+angle);
            value=angleToValue(angle);
            progressBar.setProgress(value);
            valueText.setText(String.format("%d", value));
            volumeListener.onVolumeChanged(value);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout=inflater.inflate(R.layout.fragment_knob, container, false);

        valueText=(TextView) layout.findViewById(R.id.tv_knob_value);
        knobView= (KnobView) layout.findViewById(R.id.knob);
        knobView.setListener(angleListener);

        progressBar=(ProgressBarView) layout.findViewById(R.id.progressbar_view);
        // The bar's range matches maxValue, so the bar and the knob show the same scale.
        progressBar.setMax(maxValue);
        progressBar.setProgress(value);

        minAngle=knobView.getMinAngle();
        maxAngle=knobView.getMaxAngle();
        currentAngle=valueToAngle(value);

        knobView.setCurrentAngle(currentAngle);
        valueText.setText(String.format("%d", value));
        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setVolumeListener(VolumeListener volumeListener) {
        this.volumeListener=volumeListener;
    }

    /**
     * This only updates the display and never calls volumeListener, so a value read from the
     * device is not sent back to it.
     */
    public void setValue(int value) {
        this.value=value;
        progressBar.setProgress(value);
        valueText.setText(String.format("%d", value));
        currentAngle=valueToAngle(value);
        knobView.setCurrentAngle(currentAngle);
        // The knob is redrawn here because setting the angle alone does not refresh the drawing.
        knobView.invalidate();
    }

    @Override
    public void onDestroyView() {
        volumeListener=null;
        super.onDestroyView();
    }
}
