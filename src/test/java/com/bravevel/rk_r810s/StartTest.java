package com.bravevel.rk_r810s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bravevel.rk_r810s.music.AudioPlayService;
import com.bravevel.rk_r810s.service.BTService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsPlayerPageWithFiveInputTabs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BTService bt = Robolectric.buildService(BTService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BTService.class), new ComponentName(app, BTService.class), bt.onBind(null));
        AudioPlayService audio = Robolectric.buildService(AudioPlayService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioPlayService.class), new ComponentName(app, AudioPlayService.class), audio.onBind(null));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_titlebar).getVisibility());
        assertTrue(activity.findViewById(R.id.btn_dev_connect).isShown());
        assertTrue(activity.findViewById(R.id.layout_musicplayer_all).isShown());
        String[] inputs = activity.getResources().getStringArray(R.array.input_mode);
        int[] tabs = {R.id.tv_tab_1, R.id.tv_tab_2, R.id.tv_tab_3, R.id.tv_tab_4, R.id.tv_tab_5};
        for (int i = 0; i < tabs.length; i++) {
            TextView tab = activity.findViewById(tabs[i]);
            assertTrue(tab.isShown());
            assertEquals(inputs[i], tab.getText().toString());
        }
        assertTrue(activity.findViewById(R.id.tv_tab_1).isSelected());
        assertTrue(!activity.findViewById(R.id.tv_vol_main).isShown());
    }
}
