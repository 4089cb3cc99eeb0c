/*
 * Checks the KnobView widget from the usuraknob library under Robolectric, using a 100 by 100 knob
 * that is built fresh before each test. A listener copies every angle reported while the knob
 * turns into changed and every angle reported at rest into settled. The tests compare these lists
 * with the knob's current angle. Animated turns move forward only when the main looper is idled
 * for a set time, and drags are simulated by dispatching touch events at view coordinates. The
 * reset and enable-toggle listeners are driven directly through their onChanged methods.
 */
package com.bravevel.rk_r810s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pro.alnono.usuraknob.KnobView;
import pro.alnono.usuraknob.callback.AngleListener;
import pro.alnono.usuraknob.listener.ResetAngleListener;
import pro.alnono.usuraknob.listener.ToggleEnabledListener;

@RunWith(RobolectricTestRunner.class)
public class KnobLibraryTest {
    /**
     * Angles from onAngleChanged, in the order they arrive; JUnit 4 builds a new test instance per
     * test method, so each test starts with empty lists.
     */
    private final List<Float> changed = new ArrayList<>();
    private final List<Float> settled = new ArrayList<>();
    private KnobView knob;

    @Before
    public void knobOf100By100() {
        // The AttributeSet is null, so the knob runs with whatever defaults its constructor sets,
        // such as the starting angle the reset test compares against.
        knob = new KnobView(RuntimeEnvironment.getApplication(), null);
        knob.setListener(new AngleListener() {
            @Override
            public void onAngleChanged(float angle, KnobView k) {
                changed.add(angle);
            }

            @Override
            public void onAngleSettled(float angle, KnobView k) {
                settled.add(angle);
            }
        });
        // Measuring and laying out at exactly 100 px gives the view real bounds with its centre at
        // (50, 50), which the drag test's coordinates are placed around.
        knob.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        knob.layout(0, 0, 100, 100);
    }

    /**
     * Moves Robolectric's main-looper clock forward by ms and runs every posted step due in that
     * window; animated turns make no progress without it.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Sends one event whose down time and event time are both now, with meta state 0, and returns
     * whether the knob consumed it; the event is recycled once dispatch has returned.
     */
    private boolean touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        boolean handled = knob.dispatchTouchEvent(e);
        e.recycle();
        return handled;
    }

    @Test
    public void resetListenerTurnsBackToStartOnlyWhenChecked() {
        // setCurrentAngle jumps straight to 90, so the angle that onChanged(false) must leave
        // alone is already in place before the listener runs; 2000 ms is ample for any reset
        // animation to finish.
        knob.setCurrentAngle(90);
        new ResetAngleListener(knob).onChanged(false);
        idle(2000);
        assertEquals(90f, knob.getCurrentAngle(), 0f);

        new ResetAngleListener(knob).onChanged(true);
        idle(2000);
        assertEquals(knob.getStartingAngle(), knob.getCurrentAngle(), 0f);
    }

    @Test
    public void setAngleTurnsStepByStepAndANewTurnReplacesTheOldOne() {
        // setAngle animates rather than jumping, so 100 ms in, several steps have been reported
        // but the knob still lies between -135 and -45, short of the new target -45.
        knob.setAngle(90);
        idle(100);
        float partWay = knob.getCurrentAngle();
        assertTrue(changed.size() > 1);
        assertTrue(partWay > -135f && partWay < -45f);

        knob.setAngle(-45);
        idle(2000);
        assertEquals(-45f, knob.getCurrentAngle(), 0f);
        // The 0.001 slack lets float rounding between steps pass without letting a real backwards
        // step or overshoot through.
        for (int i = 1; i < changed.size(); i++) {
            // the old turn towards 90 is gone: steady climb, never past -45
            assertTrue(changed.get(i) >= changed.get(i - 1) - 0.001f);
            assertTrue(changed.get(i) <= -45f + 0.001f);
        }
        assertEquals(-45f, changed.get(changed.size() - 1), 0f);
    }

    @Test
    public void dragReportsAnglesAndSettlesOnReleaseUnlessDisabled() {
        // With the centre at (50, 50), angles run clockwise from the top: (100, 50) reads 90 and
        // (50, 0) reads 0, and (40, 100) lies just left of the bottom, beyond the stop, so it is
        // clamped to -135.
        assertTrue(touch(MotionEvent.ACTION_DOWN, 100, 50)); // right of centre
        assertTrue(touch(MotionEvent.ACTION_MOVE, 50, 0));   // top
        assertTrue(touch(MotionEvent.ACTION_MOVE, 40, 100)); // past the anticlockwise stop
        assertTrue(touch(MotionEvent.ACTION_UP, 40, 100));
        // DOWN and each MOVE report one changed angle, while UP only reports the settled angle,
        // giving three changed entries and one settled entry.
        assertEquals(List.of(90f, 0f, -135f), changed);
        assertEquals(List.of(-135f), settled);

        ToggleEnabledListener toggle = new ToggleEnabledListener(knob);
        // Once disabled, the knob turns down touches, so its angle and both lists stay exactly as
        // the drag left them.
        toggle.onChanged(true);
        assertFalse(knob.isKnobEnabled());
        assertFalse(touch(MotionEvent.ACTION_DOWN, 100, 50));
        assertFalse(touch(MotionEvent.ACTION_UP, 100, 50));
        assertEquals(-135f, knob.getCurrentAngle(), 0f);
        assertEquals(3, changed.size());
        assertEquals(1, settled.size());

        toggle.onChanged(true); // flips back whatever the argument
        assertTrue(knob.isKnobEnabled());
    }
}
