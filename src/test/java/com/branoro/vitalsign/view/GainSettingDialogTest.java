/*
 * Draws a PatnView with one registered user and six cached packets and finds the highest row of
 * wave green. It then taps the lead's gain box, picks option 2 in the GainSettingDialog that
 * opens, and checks that the gain mode is doubled, the dialog has closed and the wave now reaches
 * higher. The drawing, pixel counting and packet building come from PatnViewTest.
 */
package com.branoro.vitalsign.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;

import com.branoro.vitalguarddroid.R;
import com.branoro.vitalsign.data.GainMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GainSettingDialogTest {

    /** Topmost row of the wave area (left of the sweep's front) holding wave green. */
    static int waveTop(Bitmap b) {
        // Scans rows 80..639 between x 100 and 560 for any wave green; 640 means none was found.
        for (int y = 80; y < 640; y++)
            if (PatnViewTest.count(b, Color.rgb(0, 255, 0), 100, y, 560, y + 1) > 0) return y;
        return 640;
    }

    @Test
    public void gainChosenInDialogScalesTheWave() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PatnView v = new PatnView(activity, null);
        v.addUser("W3-12", "P0042", "Chen", 3, 1, 7);
        for (int n = 0; n < 6; n++)
            v.cacheData(PatnViewTest.packet(n, 72, 18, 36.5f, 0, 0));
        int top = waveTop(PatnViewTest.draw(v, 1280, 640, null));

        // A touch on the lead's gain box opens the dialog; option 2 doubles the gain.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, 100, 0));
        ShadowLooper.idleMainLooper();
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg instanceof GainSettingDialog);
        dlg.findViewById(R.id.gain_option_2).performClick();

        assertEquals(GainMode.GAIN_DOUBLE, v.mDrawData.gainMode);
        assertTrue(!dlg.isShowing());
        int doubled = waveTop(PatnViewTest.draw(v, 1280, 640, null));
        // Heights are measured above y = 360; with the first top at 300 (60 above), the doubled
        // wave must rise past 90 above, so its top must be below 270.
        assertTrue(top + " -> " + doubled, 360 - doubled > (360 - top) * 3 / 2);
    }
}
