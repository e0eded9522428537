package com.bravetor.kiden;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.bravetor.kiden.stubs.Backend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Runs the app as its host would: the backend replacement up, the main looper going, started screens opened. */
public class AppRun {

    static { Backend.start(); }

    /** Starts the LAUNCHER activity that the manifest names. */
    public static Activity launch() throws Exception {
        clearFileProviderRoots();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        return open(main.setClassName(info.activityInfo.packageName, info.activityInfo.name));
    }

    /** Stores a seed user's login as the app keeps it, runs the start (Welcome) until it has started its next screen. */
    public static void signIn(String usercode) throws Exception {
        java.lang.reflect.Field user = com.bravetor.kiden.bean.UserBean.class.getDeclaredField("uniqueInstance");
        user.setAccessible(true);
        user.set(null, null); // a new process: the singleton is made anew by the start
        Application app = RuntimeEnvironment.getApplication();
        com.bravetor.kiden.utils.SpUtils.set(app, "userinfo", "usercode", usercode);
        com.bravetor.kiden.utils.SpUtils.set(app, "userinfo", "password", "123456");
        launch();
        if (!runUntil(10000, () -> shadowOf(app).peekNextStartedActivity() != null)) {
            throw new AssertionError("the start opened nothing");
        }
    }

    /** FileProvider keeps each authority's roots in a static map, while each test gets its own storage dir. */
    public static void clearFileProviderRoots() throws Exception {
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** Creates, starts and shows the activity that an intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws Exception {
        // the device's player knows each clip's length (Robolectric's needs to be told)
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the next activity the app started, or returns null. */
    public static Activity next() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : open(intent);
    }

    /** Lets the main looper and the app's worker threads run until the condition holds (or the time is up). */
    public static boolean runUntil(long millis, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (done.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Writes a PNG of the activity's window under target/screens/. */
    public static File screen(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    // Services: Robolectric only records startService/stopService/bindService; the host runs them.
    static final Map<String, ServiceController<Service>> services = new HashMap<>();

    /**
     * Destroys each service the app asked to stop, creates and starts each one it asked to start and answers binds
     * with its binder; returns those started.
     */
    @SuppressWarnings("unchecked")
    public static List<Service> services() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<Service> c = services.remove(app.getPackageManager().resolveService(i, 0).serviceInfo.name);
            if (c != null && c.get().getApplication() == app) c.destroy();
        }
        List<Service> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = app.getPackageManager().resolveService(i, 0).serviceInfo.name;
            ServiceController<Service> c = services.get(name);
            if (c == null || c.get().getApplication() != app)
                services.put(name, c = Robolectric.buildService((Class<Service>) Class.forName(name), i).create());
            started.add(c.withIntent(i).startCommand(0, 1).get());
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, name), c.get().onBind(i));
        }
        return started;
    }
}
