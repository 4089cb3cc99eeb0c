/*
 * Abstract callbacks that receive an angle together with the KnobView it belongs to.
 */
package pro.alnono.usuraknob.callback;

import pro.alnono.usuraknob.KnobView;

public abstract class AngleListener {
	public abstract void onAngleChanged(float angle,KnobView knob);
	
	public abstract void onAngleSettled(float angle,KnobView knob);
}
