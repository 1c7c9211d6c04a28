package com.branoro.vitalguarddroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Args;
import standin.CentralMonitor;
import standin.RfReceiver;

/**
 * Not a test: the host for the README's start command, run by name only
 * ({@code mvn -q test -Dtest=RunApp -Dapp="--seconds 20 --hr 72 ..."}). It starts the stand-ins
 * (RF receiver, central monitor) on this machine, launches the manifest's launcher activity (or
 * IndexActivity with --index) on a landscape tablet screen, runs the main looper for --seconds of
 * real time while the stand-ins feed it, writes target/screen.png and prints the app's log.
 * --central switches the central monitor on and names the responsible bed (--resp ward,bed), as
 * the settings pages would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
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

        Application app = RuntimeEnvironment.getApplication();
        if (a.has("--central")) {
            String[] resp = a.get("--resp", "A,01").split(",");
            PreferenceUtils.saveBoolean(app, "central_monitor_enabled", true);
            PreferenceUtils.saveBoolean(app, "cloud_enabled", true);
            app.getSharedPreferences("vtguard_reg", 0).edit()
                    .putString("Resp_Ward", resp[0]).putString("Resp_Bed", resp[1]).apply();
        }
        // bindService creates and binds the app's own services, as the system would
        System.setProperty("robolectric.bindRealServices", "true");

        Intent launch = a.has("--index") ? new Intent(app, IndexActivity.class)
                : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();

        long start = System.currentTimeMillis(), last = start;
        long end = start + 1000L * a.getInt("--seconds", 20);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target", a.has("--index") ? "index.png" : "screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
        rf.stop();
        central.stop();
    }
}
