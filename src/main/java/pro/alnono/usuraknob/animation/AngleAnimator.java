/*
 * Animates a KnobView's rotor toward a target angle with a Handler: start derives a step count and
 * step angle, each posted runnable adds one step and reposts itself, and the final run sets the
 * exact target.
 */
package pro.alnono.usuraknob.animation;

import android.os.Handler;

import pro.alnono.usuraknob.KnobView;

public class AngleAnimator extends Animator {
	private Handler handler = new Handler();
	protected KnobView knob;
	private int stepsPerTurn = 1024;
	private int minSteps = 128;
	private int remainingSteps = 0;
	private float stepAngle;
	private float targetAngle;
	
	private Runnable createStepRunnable() {
		return new Runnable() {
			
			@Override
			public void run() {
				if(remainingSteps > 0) {
					knob.setRotorAngle(knob.getCurrentAngle() + stepAngle);
					remainingSteps -= 1;
					handler.postDelayed(createStepRunnable(), 16L);
				} 
				else {
					// Setting targetAngle directly removes float drift left by the repeated
					// additions.
					knob.setRotorAngle(targetAngle);
					running = false;
					knob = null;
				}
			}
		};
	}

	@Override
	public void cancel() {
		handler.removeCallbacksAndMessages(null);
		running = false;
	}

	@Override
	public void start(KnobView knob, float targetAngle) {
		this.knob = knob;
		this.targetAngle = targetAngle;
		float deltaAngle = (targetAngle - knob.getCurrentAngle()) % 360f;
		// the rotation is split into equal steps, one every 16 ms
		int steps = Math.round((Math.abs(deltaAngle) / 360f) * stepsPerTurn);
		// For example, a 90° delta gives round(0.25*1024)=256, divided by 16 gives 16 steps of
		// 5.625°; deltas below about 45° hit the 128 floor, giving 8 steps.
		remainingSteps = Math.max(minSteps, steps) / 16;
		stepAngle = deltaAngle / remainingSteps;
		handler.postDelayed(createStepRunnable() , 16L);
		running = true;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

}
