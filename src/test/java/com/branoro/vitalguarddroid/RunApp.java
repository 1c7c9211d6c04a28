package com.branoro.vitalguarddroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.branoro.vitalguarddroid.setting.PrefKey;
import com.branoro.vitalsign.db.VTDbMgr;
import com.branoro.vitalsign.limit.LimitEditor;
import com.branoro.vitalsign.register.Ant;
import com.branoro.vitalsign.ui.InfoRegion;
import com.branoro.vitalsign.ui.ParamRegion;
import com.branoro.vitalsign.view.ADTMgrDlg;
import com.branoro.vitalsign.view.NSCallDlg;
import com.branoro.vitalsign.view.WardBedSelector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Args;
import standin.CentralMonitor;
import standin.RfReceiver;
import standin.UsbReceiver;

/**
 * Not a test: the host for the README's start command, run by name only
 * ({@code mvn -q test -Dtest=RunApp -Dapp="--seconds 20 --hr 72 ..."}). It starts the stand-ins
 * (RF receiver, central monitor, and with --usb the USB receiver) on this machine, launches the manifest's launcher activity (or
 * IndexActivity with --index) on a landscape tablet screen, runs the main looper for --seconds of
 * real time while the stand-ins feed it, writes target/screen.png (index.png) and prints the app's
 * log. As the device would, it creates the bound services, gives each SurfaceView a surface and
 * has shared storage. Before the start, --login user/password logs in through LoginDialogFrag,
 * and --central switches the central monitor (and cloud book) on and names the responsible bed
 * (--resp ward,bed), --usb gives the first antenna port 0 and --leads 7 picks the seven-lead
 * screen, as the settings pages would. While it runs, "--at seconds action" does what a user
 * does on the patient screen (see act).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = RunApp.ScreenSurface.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        List<String> words = new ArrayList<>();
        Matcher m = Pattern.compile("'([^']*)'|(\\S+)").matcher(System.getProperty("app", ""));
        while (m.find()) words.add(m.group(1) != null ? m.group(1) : m.group(2));
        Args a = new Args(words.toArray(new String[0]));
        ShadowLog.stream = System.out;

        RfReceiver rf = new RfReceiver(a).start();
        CentralMonitor central = new CentralMonitor(a).start();
        UsbReceiver usb = a.has("--usb") ? new UsbReceiver(a).start() : null;

        Application app = RuntimeEnvironment.getApplication();
        // Settings point every address the app uses at this machine
        PreferenceUtils.saveString(app, PrefKey.CENT_IP, "127.0.0.1");
        PreferenceUtils.saveString(app, PrefKey.CLOUD_UPLOAD_IP, "127.0.0.1");
        PreferenceUtils.saveString(app, PrefKey.INDEX_URL, "ws://127.0.0.1:" + a.getInt("--list-port", 3002));
        if (a.has("--central")) {
            String[] resp = a.get("--resp", "A,01").split(",");
            PreferenceUtils.saveBoolean(app, PrefKey.CENT_ENABLE, true);
            PreferenceUtils.saveBoolean(app, PrefKey.CLOUD_ENABLE, true);
            app.getSharedPreferences("vtguard_reg", 0).edit()
                    .putString("Resp_Ward", resp[0]).putString("Resp_Bed", resp[1]).apply();
        }
        if (a.getInt("--leads", 1) == 7) {
            // the ECG lead page's "multiple": the seven-lead screen, which stands upright
            PreferenceUtils.saveString(app, PrefKey.ECG_LEAD_MODE, "multiple");
            RuntimeEnvironment.setQualifiers("w800dp-h1280dp-port");
        }
        if (a.has("--usb")) {
            // the Installation page's port 0 for the first antenna: its receiver is on USB
            VTDbMgr db = new VTDbMgr(app);
            db.open();
            Ant ant0 = db.getAnts().get(0);
            db.updateAntIpPort(ant0.antUID, ant0.net.ip, 0);
            db.close();
        }
        // bindService creates and binds the app's own services, as the system would
        System.setProperty("robolectric.bindRealServices", "true");
        // the device's shared storage
        ShadowEnvironment.addExternalDir("sdcard");
        if (a.has("--login")) logIn(a.get("--login", "").split("/", 2));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // --index: the bed overview's own launcher entry
        for (android.content.pm.ResolveInfo r : app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0))
            if (a.has("--index") && r.activityInfo.name.equals(IndexActivity.class.getName()))
                launch = new Intent(launch).setClassName(app, r.activityInfo.name);
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
        Activity activity = controller.get();

        long start = System.currentTimeMillis(), last = start;
        long end = start + 1000L * a.getInt("--seconds", 20);
        View decor = activity.getWindow().getDecorView();
        List<String[]> actions = actions(words);
        while (System.currentTimeMillis() < end) {
            if (!actions.isEmpty() && System.currentTimeMillis() - start >= 1000 * Long.parseLong(actions.get(0)[0])) {
                String[] act = actions.remove(0);
                File shot = screen(decor, "screen-" + act[0] + "s.png");
                System.out.println("[user] at " + act[0] + " s (screen before it: " + shot + "): " + act[1]
                        + (act.length > 2 ? " " + act[2] : ""));
                act(activity, act[1], act.length > 2 ? act[2] : "");
            }
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            for (SurfaceView v : surfaceViews(decor, new ArrayList<>())) {
                ((ScreenSurface) Shadow.extract(v)).holder.create(v.getWidth(), v.getHeight());
            }
        }

        File png = screen(decor, a.has("--index") ? "index.png" : "screen.png");
        System.out.println("Screen written to " + png.getAbsolutePath());
        controller.pause().stop().destroy();
        rf.stop();
        central.stop();
        if (usb != null) usb.stop();
    }

    /** The screen as shown, with each SurfaceView's surface where it lies, into target/name. */
    private static File screen(View decor, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas screen = new Canvas(bitmap);
        decor.draw(screen);
        for (SurfaceView v : surfaceViews(decor, new ArrayList<>())) {
            int[] at = new int[2];
            v.getLocationInWindow(at);
            ((ScreenSurface) Shadow.extract(v)).holder.drawOn(screen, at[0], at[1]);
        }
        File png = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    /** Each "--at seconds action [argument]" of the command line, in order of time. */
    private static List<String[]> actions(List<String> words) {
        List<String[]> actions = new ArrayList<>();
        for (int i = 0; i + 2 < words.size(); i++) {
            if (!words.get(i).equals("--at")) continue;
            String act = words.get(i + 2);
            boolean arg = act.equals("admit") || act.equals("transfer") || act.equals("limit");
            actions.add(arg ? new String[]{words.get(i + 1), act, words.get(i + 3)} : new String[]{words.get(i + 1), act});
        }
        actions.sort(java.util.Comparator.comparingLong(x -> Long.parseLong(x[0])));
        return actions;
    }

    /**
     * What a user does on the patient screen: "admit id[,name]", "discharge" and
     * "transfer ward,bed" through the ADT dialog that a touch on the info strip opens,
     * "clear-call" through the dialog of the nurse-call mark, "limit HR|RR|TP,upper" through the
     * limit dialog of the parameter block.
     */
    private static void act(Activity activity, String what, String arg) throws Exception {
        View v = activity.findViewById(R.id.patnview);
        if (v == null || !v.isShown()) v = activity.findViewById(R.id.multipatnview);
        Object margin = field(v, v.getClass(), "mMargin");
        InfoRegion info = field(margin, margin.getClass(), "infoRegion");
        ParamRegion param = field(margin, margin.getClass(), "paramRegion");
        String[] args = arg.split(",");
        switch (what) {
            case "admit":
                tap(v, info.margin);
                Dialog adt = ShadowDialog.getLatestDialog();
                ((EditText) field(adt, ADTMgrDlg.class, "_txtPatient")).setText(args[0]);
                ((EditText) field(adt, ADTMgrDlg.class, "_txtName")).setText(args.length > 1 ? args[1] : "");
                click(ADTMgrDlg.class, "_btnAdmit", "_btnAdmitConfirm");
                break;
            case "discharge":
                tap(v, info.margin);
                click(ADTMgrDlg.class, "_btnDischarge", "_btnDischargeConfirm");
                break;
            case "transfer":
                tap(v, info.margin);
                WardBedSelector bed = field(ShadowDialog.getLatestDialog(), ADTMgrDlg.class, "_wardBedSelector");
                Rect ward = field(bed, WardBedSelector.class, "_rcWard");
                for (int i = 0; i < 50 && !(args[0].equals(bed.getWardName()) && args[1].equals(bed.getBedLabel())); i++) {
                    tap(bed, new Rect(ward.right - 3, ward.bottom - 3, ward.right - 1, ward.bottom - 1));   // next
                }
                click(ADTMgrDlg.class, "_btnShift", "_btnShiftConfirm");
                break;
            case "clear-call":
                tap(v, info.nsCallRect);
                click(NSCallDlg.class, "btnOk");
                break;
            case "limit":
                tap(v, args[0].equals("HR") ? param.hrRect : args[0].equals("RR") ? param.rrRect : param.btRect);
                View root = ((FragmentActivity) activity).getSupportFragmentManager()
                        .findFragmentByTag("vital_limit_dialog").requireView();
                ViewGroup editors = root.findViewById(R.id.editor_container);
                LimitEditor editor = (LimitEditor) editors.getChildAt(editors.getChildCount() - 1);
                int w = editor.getWidth(), h = editor.getHeight(), dw = (int) (Math.min(w / 12, h / 3) * 0.75);
                tap(editor, new Rect(w - 6 - dw / 2, h / 2 - 1, w - 4 - dw / 2, h / 2 + 1));   // the upper limit's ones
                float upper = Float.parseFloat(args[1]);
                for (int i = 0; i < 500 && editor.getLimitUp() > upper; i++) root.findViewById(R.id.btn_dec).performClick();
                for (int i = 0; i < 500 && editor.getLimitUp() < upper; i++) root.findViewById(R.id.btn_inc).performClick();
                root.findViewById(R.id.btn_ok).performClick();
                break;
            default:
                System.out.println("[user] no such action: " + what);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View v, Rect r) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the shown dialog's buttons, one after the other. */
    private static void click(Class<?> dialog, String... buttons) throws Exception {
        for (String b : buttons) {
            Dialog d = ShadowDialog.getLatestDialog();
            if (!dialog.isInstance(d)) {
                System.out.println("[user] no " + dialog.getSimpleName() + " shown");
                return;
            }
            ((View) field(d, dialog, b)).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, Class<?> c, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /** A user logs in through LoginDialogFrag, as at an earlier start: the app keeps the login. */
    private static void logIn(String[] user) {
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
        LoginDialogFrag login = new LoginDialogFrag();
        login.show(c.get().getSupportFragmentManager(), "login");
        shadowOf(Looper.getMainLooper()).idle();
        View v = login.requireView();
        ((EditText) v.findViewById(R.id.etUsername)).setText(user[0]);
        ((EditText) v.findViewById(R.id.etPassword)).setText(user[1]);
        v.findViewById(R.id.btnLogin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        c.pause().stop().destroy();
    }

    private static List<SurfaceView> surfaceViews(View v, List<SurfaceView> found) {
        if (v instanceof SurfaceView && v.isShown()) found.add((SurfaceView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                surfaceViews(((ViewGroup) v).getChildAt(i), found);
            }
        }
        return found;
    }

    /** The display's side of a SurfaceView: a surface the size of the view, shown where it lies. */
    @Implements(SurfaceView.class)
    public static class ScreenSurface extends ShadowSurfaceView {
        final Surface holder = new Surface();

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    static class Surface implements SurfaceHolder {
        private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        private final ReentrantLock lock = new ReentrantLock();
        private volatile Bitmap bitmap;

        /** Once the view has its size: the surface exists, and its callbacks are told so. */
        void create(int w, int h) {
            if (bitmap != null || w == 0 || h == 0) return;
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            for (Callback c : callbacks) c.surfaceCreated(this);
            for (Callback c : callbacks) c.surfaceChanged(this, PixelFormat.RGBA_8888, w, h);
        }

        void drawOn(Canvas screen, int x, int y) {
            if (bitmap == null) return;
            lock.lock();
            try {
                screen.drawBitmap(bitmap, x, y, null);
            } finally {
                lock.unlock();
            }
        }

        @Override public void addCallback(Callback c) { callbacks.add(c); }
        @Override public void removeCallback(Callback c) { callbacks.remove(c); }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int w, int h) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean on) { }
        @Override public Canvas lockCanvas() { return lockCanvas(null); }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            if (bitmap == null) return null;
            lock.lock();
            Canvas c = new Canvas(bitmap);
            if (dirty != null) c.clipRect(dirty);
            return c;
        }

        @Override public void unlockCanvasAndPost(Canvas c) { lock.unlock(); }
        @Override public Rect getSurfaceFrame() { return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
        @Override public android.view.Surface getSurface() { return null; }
    }
}
