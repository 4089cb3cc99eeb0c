package pro.alnono.usuraknob;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import pro.alnono.usuraknob.animation.AngleAnimator;
import pro.alnono.usuraknob.animation.Animator;
import pro.alnono.usuraknob.callback.AngleListener;

/**
 * Angles are in degrees, 0 = pointer straight up, positive = clockwise.
 */
public class KnobView extends View {
	/**
	 * The usable range is 270 degrees, which leaves a 90-degree dead zone centred at the bottom.
	 */
	private static final float MIN_ANGLE = -135f;
	private static final float MAX_ANGLE = 135f;

	private Paint bodyPaint;
	private Paint pointerPaint;
	private AngleListener listener;
	private Animator animator;
	/**
	 * Starts at the left end, -135, the same as getStartingAngle.
	 */
	private float currentAngle = MIN_ANGLE;
	private boolean knobEnabled = true;

	public KnobView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		bodyPaint = new Paint();
		bodyPaint.setAntiAlias(true);
		bodyPaint.setColor(Color.parseColor("#FF404040"));
		pointerPaint = new Paint();
		pointerPaint.setAntiAlias(true);
		pointerPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	/**
	 * Example: 150 becomes 135, and -170 becomes -135.
	 */
	private float clamp(float angle) {
		return Math.max(MIN_ANGLE, Math.min(MAX_ANGLE, angle));
	}

	public void setListener(AngleListener listener) {
		this.listener = listener;
	}

	public float getMinAngle() {
		return MIN_ANGLE;
	}

	public float getMaxAngle() {
		return MAX_ANGLE;
	}

	public float getStartingAngle() {
		return MIN_ANGLE;
	}

	public float getCurrentAngle() {
		return currentAngle;
	}

	/**
	 * Moves the pointer without calling the listener.
	 */
	public void setCurrentAngle(float angle) {
		currentAngle = clamp(angle);
		invalidate();
	}

	/**
	 * Moves the pointer and reports the new angle to the listener.
	 */
	public void setRotorAngle(float angle) {
		currentAngle = clamp(angle);
		invalidate();
		if(listener != null) {
			listener.onAngleChanged(currentAngle, this);
		}
	}

	/**
	 * Turns the knob to angle step by step, replacing any turn still in progress.
	 */
	public void setAngle(float angle) {
		// Cancelling first keeps two animators from driving the angle at once.
		if(animator != null && animator.isRunning()) {
			animator.cancel();
		}
		animator = new AngleAnimator();
		animator.start(this, clamp(angle));
	}

	public boolean isKnobEnabled() {
		return knobEnabled;
	}

	public void setKnobEnabled(boolean enabled) {
		knobEnabled = enabled;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Centre and radius follow the view size on every draw; a zero width or height draws
		// nothing.
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		if(radius <= 0) {
			return;
		}
		canvas.drawCircle(centerX, centerY, radius, bodyPaint);

		double radians = Math.toRadians(currentAngle);
		float length = radius * 0.8f;
		// sin for x and minus cos for y match the angle rule. Example: at 90, endX = centerX +
		// length and endY = centerY.
		float endX = centerX + length * (float) Math.sin(radians);
		float endY = centerY - length * (float) Math.cos(radians);
		pointerPaint.setColor(Color.parseColor(knobEnabled ? "#FFf9b82c" : "#C0808080"));
		// The stroke is a tenth of the radius, e.g. 5 px for a 100 px wide view.
		pointerPaint.setStrokeWidth(radius / 10f);
		canvas.drawLine(centerX, centerY, endX, endY, pointerPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves a disabled knob's touches to other views.
		if(!knobEnabled) {
			return false;
		}
		switch(event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// A touch takes over from any turn still in progress.
				if(animator != null && animator.isRunning()) {
					animator.cancel();
				}
				float dx = event.getX() - getWidth() / 2f;
				float dy = event.getY() - getHeight() / 2f;
				// Screen y grows downwards, so -dy points up; atan2(dx, -dy) is 0 straight up,
				// positive to the right and within -180..180. Clamping sends a touch in the dead
				// zone at the bottom to the nearer end.
				float angle = (float) Math.toDegrees(Math.atan2(dx, -dy));
				setRotorAngle(angle);
				// Returning true on down keeps the rest of the gesture coming to this view.
				return true;
			// onAngleSettled comes once per gesture, at lift, with the last angle. ACTION_CANCEL
			// falls to default and reports nothing.
			case MotionEvent.ACTION_UP:
				if(listener != null) {
					listener.onAngleSettled(currentAngle, this);
				}
				return true;
			default:
				return true;
		}
	}

}
