/*
 * Checks that the back key asks for confirmation before leaving: Cancel keeps MainActivity open
 * and OK finishes it.
 */
package com.bravevel.rk_r810s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.bravevel.rk_r810s.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BackKeyTest {

    /**
     * Requires onKeyDown to consume the back key instead of letting the system finish the
     * activity. It then idles so the dialog gets shown, and checks that the newest AlertDialog is
     * showing with the exit_warn text.
     */
    private static AlertDialog pressBack(MainActivity a) {
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AppHarness.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(a.getString(R.string.exit_warn), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void backAsksBeforeExitCancelStaysOkFinishes() throws Exception {
        MainActivity a = new AppHarness().launch();

        AlertDialog dialog = pressBack(a);
        assertFalse(a.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.idle();
        assertFalse(dialog.isShowing());
        assertFalse(a.isFinishing());

        // After a cancel, a second back press must raise the dialog again.
        dialog = pressBack(a);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        assertFalse(dialog.isShowing());
        assertTrue(a.isFinishing());
    }
}
