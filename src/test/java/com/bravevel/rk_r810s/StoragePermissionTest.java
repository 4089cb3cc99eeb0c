/*
 * Checks that launch asks for storage access and that the song list fills only once a permission
 * result reports storage granted. Two songs are installed through MediaStoreStandIn before launch,
 * while the application itself holds no storage grant yet. The test feeds
 * onRequestPermissionsResult twice with the same permission names but swapped results, and between
 * the two calls it presses the skip and shuffle buttons on the still empty list.
 */
package com.bravevel.rk_r810s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.ListView;

import com.bravevel.rk_r810s.activity.MainActivity;
import com.bravevel.rk_r810s.standin.MediaStoreStandIn;
import com.bravevel.rk_r810s.standin.MediaStoreStandIn.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StoragePermissionTest {

    @Test
    public void startAsksForStorageAndOnlyAGrantLoadsTheSongs() throws Exception {
        MediaStoreStandIn.install(
                new Entry("/sdcard/Music/a.mp3", "A", "X", 1, 60_000),
                new Entry("/sdcard/Music/b.mp3", "B", "Y", 2, 60_000));
        MainActivity a = new AppHarness().launch();
        ListView list = a.findViewById(R.id.recyclerview_audio_play);

        // Launch requests storage with request code 2560, and the list is still empty before any
        // answer.
        PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(2560, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions)
                .contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        assertEquals(0, list.getCount());

        String[] perms = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Results match permissions by index, so this answer grants phone state and denies
        // storage, and no songs load.
        a.onRequestPermissionsResult(2560, perms,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        AppHarness.idle();
        assertEquals(0, list.getCount());
        // with no songs, the local player's skips find nothing to play, shuffled or not
        for (int id : new int[] {R.id.btn_next, R.id.btn_shuffle, R.id.btn_next}) {
            a.findViewById(id).performClick();
            AppHarness.idle();
        }
        assertEquals(0, list.getCount());

        // The shadow application now holds the storage grant and the result array grants storage
        // too, so the activity loads and lists both entries.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(2560, perms,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        AppHarness.idle();
        assertEquals(2, list.getCount());
    }
}
