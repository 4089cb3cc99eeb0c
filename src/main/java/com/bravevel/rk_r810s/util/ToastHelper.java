/*
 * Reuses one Toast object for every message instead of creating a new one per call. Its view is
 * borrowed from a stock Toast.makeText toast.
 */
package com.bravevel.rk_r810s.util;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

public class ToastHelper {
    Toast toast;
    View toastView;


    public ToastHelper(Context context) {
        // The view comes from makeText because Toast.setText looks for the message text view
        // inside it, and a view built any other way would make showMessage throw.
        toastView = Toast.makeText(context, "", Toast.LENGTH_SHORT).getView();
        toast = new Toast(context);
        toast.setView(toastView);
        toast.setDuration(Toast.LENGTH_SHORT);

    }

    public void showMessage(CharSequence msg) {

        toast.setText(msg);
        toast.show();
    }
}
