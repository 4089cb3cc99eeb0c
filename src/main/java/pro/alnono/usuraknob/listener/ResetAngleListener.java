/*
 * On a checked change, sets the knob back to its starting angle; an unchecked change does nothing.
 */
package pro.alnono.usuraknob.listener;

import pro.alnono.usuraknob.KnobView;

public class ResetAngleListener implements ChangeListener {

	private KnobView knob;

	public ResetAngleListener(KnobView knob) {
		this.knob = knob;
	}

	@Override
	public void onChanged(boolean isChecked) {
		if(isChecked) {
			knob.setAngle(knob.getStartingAngle());
		}
	}

}
