package com.branoro.vitalsign.limit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.branoro.vitalguarddroid.R;
import com.branoro.vitalsign.data.AdjustableRange;
import com.branoro.vitalsign.data.LimitAdjInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VitalLimitDialogTest {

    @Test
    public void raisingRRUpperLimitReportsIt() {
        FragmentActivity act = Robolectric.setupActivity(FragmentActivity.class);
        VitalLimitDialog dlg = VitalLimitDialog.newInstance(11, 0, 0, 0);
        dlg.setLimit(30, 8);
        dlg.setAdjustableRange(new AdjustableRange(60, 15, 15, 3));
        LimitAdjInfo[] got = new LimitAdjInfo[1];
        dlg.setLimitUpdatedHandler(new LimitEventHandler() {
            public void onLimitUpdated(LimitAdjInfo info, float value, int t) { got[0] = info; }
            public void onLimitTypeSelected(int a, int b, int c) { }
        });
        dlg.show(act.getSupportFragmentManager(), "d");
        ShadowLooper.idleMainLooper();
        View root = dlg.getView();
        ViewGroup editors = root.findViewById(R.id.editor_container);
        View editor = editors.getChildAt(editors.getChildCount() - 1);
        int w = editor.getWidth(), h = editor.getHeight();
        int dw = (int) (Math.min(w / 12, h / 3) * 0.75);
        tap(editor, w - 5 - dw / 2, h / 2);        // upper limit, ones digit
        root.findViewById(R.id.btn_inc).performClick();
        root.findViewById(R.id.btn_ok).performClick();
        assertNotNull(got[0]);
        assertEquals(11, got[0].limit.type);
        assertEquals(31f, got[0].limit.upper, 0f);
        assertEquals(8f, got[0].limit.lower, 0f);
    }

    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
