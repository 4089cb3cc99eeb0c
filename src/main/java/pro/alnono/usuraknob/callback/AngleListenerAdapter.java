/*
 * Implements both AngleListener callbacks as no-ops, so subclasses override only the one they
 * need.
 */
package pro.alnono.usuraknob.callback;

import pro.alnono.usuraknob.KnobView;

public class AngleListenerAdapter extends AngleListener{

	@Override
	public void onAngleChanged(float angle, KnobView knob) {
	}

	@Override
	public void onAngleSettled(float angle, KnobView knob) {		
	}
}
