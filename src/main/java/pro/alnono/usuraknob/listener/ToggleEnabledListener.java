/*
 * Flips the knob's enabled state on every change, whether isChecked is true or false.
 */
package pro.alnono.usuraknob.listener;

import pro.alnono.usuraknob.KnobView;

public class ToggleEnabledListener implements ChangeListener {

	private KnobView knob;

	public ToggleEnabledListener(KnobView knob) {
		this.knob = knob;
	}

	@Override
	public void onChanged(boolean isChecked) {
		this.knob.setKnobEnabled(!this.knob.isKnobEnabled());
	}

}
