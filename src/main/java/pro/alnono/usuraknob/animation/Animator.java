/*
 * Contract for knob turns started toward a target angle, cancellable and queryable while running.
 */
package pro.alnono.usuraknob.animation;

import pro.alnono.usuraknob.KnobView;

public abstract class Animator {
	protected boolean running;

	public abstract void start(KnobView knob, float targetAngle);

	public abstract void cancel();

	public abstract boolean isRunning();

}
