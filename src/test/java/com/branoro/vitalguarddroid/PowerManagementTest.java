/*
 * Exercises the battery-optimisation prompts MainActivity shows and the periodic wake-up that
 * SignalService schedules through AlarmManager. The service is built with the intent MainActivity
 * would send and registered for binding before the activity starts, so both share one instance. A
 * wake-up is driven by firing the next scheduled alarm, collecting the service intent this causes
 * and replaying it into the service. Screen state is faked with PowerManager's interactive flag
 * and read back as the keyguard's locked state. The screen-off tests first make the admin receiver
 * the active device admin.
 */
package com.branoro.vitalguarddroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.branoro.vitalguarddroid.setting.PrefKey;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PowerManagementTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Either controller may stay null, because some tests never start the activity.
     */
    private ServiceController<SignalService> service;
    private ActivityController<MainActivity> activity;

    @After
    public void tearDown() {
        if (activity != null) activity.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The service as MainActivity starts it (sockets on loopback), bound to MainActivity when it starts. */
    private void startService() {
        Intent i = new Intent(app, SignalService.class)
                .putExtra("signal_source", SignalSource.LOCAL_TCP)
                .putExtra("local_tcp_ip", "127.0.0.1").putExtra("local_tcp_port", 1);
        // Runs create and a first start command with start id 1, which is when the first wake-up
        // alarm gets scheduled.
        service = Robolectric.buildService(SignalService.class, i).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SignalService.class), service.get().onBind(i));
    }

    private MainActivity startActivity() {
        PreferenceUtils.saveString(app, PrefKey.CENT_IP, "127.0.0.1");
        ShadowEnvironment.addExternalDir("sdcard"); // checkStoragePermission reads the first one
        // setup() runs the activity from create through resume and makes it visible.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        return activity.get();
    }

    /** Fires the scheduled wake-up alarm as AlarmManager does (a repeating one stays scheduled). */
    private void fireAlarm(boolean screenOn) {
        // The interactive flag decides whether the wake-up goes ahead: with the screen on it is
        // skipped.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(screenOn);
        // Clears earlier service starts, so the next one popped is the one caused by this alarm.
        shadowOf(app).clearStartedServices();
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fires the scheduled wake-up alarm with the screen off and hands WakeupReceiver's intent to the service. */
    private void periodicWakeup() throws Exception {
        fireAlarm(false);
        Intent wake = shadowOf(app).getNextStartedService();
        assertEquals(SignalService.ACTION_PERIODIC_WAKEUP, wake.getAction());
        // Replayed with start id 2, after the service's first start.
        service.withIntent(wake).startCommand(0, 2);
    }

    private boolean locked() {
        return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    /** Presses the positive button of the shown dialog that carries it. */
    private static void press(String label) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only showing dialogs of the AndroidX AppCompat kind are searched; the first one
            // whose positive button text matches is pressed, and the test fails with the label if
            // none matches.
            if (!(d instanceof androidx.appcompat.app.AlertDialog) || !d.isShowing()) continue;
            Button b = ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE);
            if (label.contentEquals(b.getText())) {
                b.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail(label);
    }

    /** Refuses the battery exemption that the started MainActivity asks for; returns the guidance shown then. */
    private AlertDialog refuseExemption(MainActivity a) {
        Intent exemption = null;
        boolean adminAsked = false;
        // Drains every activity the start requested; the last exemption request is kept and the
        // device-admin request is only noted.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(i.getAction())) exemption = i;
            adminAsked |= DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(i.getAction());
        }
        assertTrue(adminAsked);
        // Cancelling the exemption request is what brings up the guidance dialog.
        shadowOf(a).receiveResult(exemption, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment guidance = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("battery_optimization");
        return (AlertDialog) guidance.getDialog();
    }

    @Test
    public void refusedExemptionShowsGuidanceWhoseButtonRequestsTheExemption() {
        startService();
        MainActivity a = startActivity();
        // The positive button asks for the exemption again, for this package.
        refuseExemption(a).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.getAction());
        assertEquals("package:" + a.getPackageName(), started.getDataString());
    }

    @Test
    public void guidanceHelpOpensTheAppSettings() {
        startService();
        MainActivity a = startActivity();
        refuseExemption(a).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the guidance closes, its fragment is gone
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:" + a.getPackageName(), started.getDataString());
    }

    @Test
    public void periodicWakeupSchedulesNextAlarmAndTurnsScreenOffAgain() throws Exception {
        startService();
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, ScreenOffAdminReceiver.class));
        periodicWakeup();
        // After a wake-up, the next alarm is already scheduled in the future.
        assertTrue(alarms().peekNextScheduledAlarm().triggerAtTime > System.currentTimeMillis());
        assertFalse(locked());
        // The screen stays on right after the wake-up and is locked again once 30 seconds of
        // main-looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(locked());
    }

    @Test
    public void wakeupSkippedWithScreenOnLeavesTheNextAlarmSet() {
        startService();
        long first = alarms().peekNextScheduledAlarm().triggerAtTime;
        fireAlarm(true);
        // With the screen on, no service intent is started, yet a later alarm replaces the one
        // just fired.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(alarms().peekNextScheduledAlarm().triggerAtTime > first);
    }

    @Test
    public void touchCancelsTheScreenOff() throws Exception {
        startService();
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, ScreenOffAdminReceiver.class));
        MainActivity a = startActivity();
        periodicWakeup();
        long t = SystemClock.uptimeMillis();
        // A touch during the wake-up cancels the pending screen-off, so the screen is still
        // unlocked 31 seconds later.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(locked());
    }

    @Test
    public void xiaomiAutoStartOpensMiuiPermissionCentre() {
        startService();
        MainActivity a = startActivity();
        // The manufacturer is set after start, so only the prompts reached from here see it.
        ShadowBuild.setManufacturer("Xiaomi");
        ComponentName miui = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.MainAcitivty");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(miui);
        // With checks on, starting a component that is not installed fails, so only the registered
        // settings screen can open.
        shadowOf(app).checkActivities(true); // screens that are not installed cannot be started
        // Drains the activities requested at start.
        while (shadowOf(a).getNextStartedActivity() != null) { }
        press("Continue");
        press("AutoStart Settings");
        // The auto-start button opens that manufacturer-specific component.
        assertEquals(miui, shadowOf(a).getNextStartedActivity().getComponent());
    }
}
