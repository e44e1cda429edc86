/*
 * Stand-in for the Android device that runs the app, on Robolectric: it launches activities the
 * way the launcher and the activity manager do, delivers started and bound services (HostContext),
 * follows the activities the app starts (and ends those that finish), idles the main looper and
 * waits for AsyncTasks until the screen settles, and reads and drives the screen (text, with the
 * page a WebView was given; clicks, a tap on a list row being the list's item click; typing; a PNG
 * of it), keeps the app's external files directory inside shared storage as a device does, and
 * starts each test as a new process of the app (no singleton left from an earlier test), and
 * has the commands the device has that this machine lacks (ping: stubs/host/ping). Tests and the
 * start use it alike.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import app.vpn.core.CertificateStore;

import com.cytalia.via.common.applicationmanager.ApplicationManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

public class ViaHost {
    private static final long QUIET_MS = 400;
    private static final long SETTLE_LIMIT_MS = 30000;

    public final Application app = RuntimeEnvironment.getApplication();

    static {
        System.setProperty("via.ping", new File("stubs/host/ping").getAbsolutePath());
    }

    public ViaHost() {
        HostContext.reset();
        freshProcess();
        // as on a device, the app's external files directory (.../Android/data/<package>) lies in
        // the shared storage root
        ShadowEnvironment.setExternalStorageDirectory(app.getExternalFilesDir(null).getParentFile().getParentFile().getParentFile().toPath());
    }

    /**
     * Each test is a new process of the app, while Robolectric keeps its classes and their
     * statics: the singletons the app keeps there hold nothing of an earlier test's application
     * (the certificate store, the new UI's screen and context).
     */
    private static void freshProcess() {
        try {
            Field store = CertificateStore.class.getDeclaredField("instance");
            store.setAccessible(true);
            store.set(null, null);
            ApplicationManager manager = ApplicationManager.getInstance();
            manager.onDetachNavigator();
            Field context = ApplicationManager.class.getDeclaredField("mContext");
            context.setAccessible(true);
            context.set(manager, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Settles until the condition holds or the time is up (for work on the app's own threads and the network). */
    public void settleUntil(BooleanSupplier condition, long timeoutMillis) {
        for (long end = System.currentTimeMillis() + timeoutMillis; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            settle();
        }
    }

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** Intents the app started for activities outside it (choosers, browsers, the mail app). */
    public final List<Intent> foreignActivities = new ArrayList<>();

    /** Large screen (tablet) configuration; call before start(). */
    public static void useTabletScreen() {
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land");
    }

    /** Launches the manifest's launcher activity named (simple or full class name), MainActivity if none is. */
    public Activity start(String launcher) {
        if (launcher == null) {
            launcher = "MainActivity";
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            String name = info.activityInfo.name;
            if (name.equals(launcher) || name.endsWith("." + launcher)) {
                return launch(main.setClassName(app.getPackageName(), name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
        throw new IllegalArgumentException("no launcher activity " + launcher);
    }

    /** Starts an activity of the app from this intent, as the activity manager would, and settles. */
    public Activity launch(Intent intent) {
        open(intent);
        settle();
        return current();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> top = stack.peek();
        if (top != null && !top.get().isFinishing()) {
            top.pause();
        }
        stack.push(Robolectric.buildActivity(type, intent).setup());
        if (top != null && !top.get().isFinishing()) {
            top.stop();
        }
    }

    public Activity current() {
        ActivityController<? extends Activity> top = stack.peek();
        return top == null ? null : top.get();
    }

    /**
     * Runs the device's pending work until nothing more happens for a while: the main looper,
     * background tasks posting back to it, started activities, services that stopped themselves,
     * finished activities.
     */
    public void settle() {
        long end = System.currentTimeMillis() + SETTLE_LIMIT_MS;
        long quietSince = System.currentTimeMillis();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (System.currentTimeMillis() - quietSince < QUIET_MS) {
            boolean worked = false;
            if (!main.isIdle()) {
                main.idle();
                worked = true;
            }
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                ComponentName c = started.getComponent();
                if (c != null && app.getPackageName().equals(c.getPackageName())) {
                    open(started);
                } else {
                    foreignActivities.add(started);
                }
                worked = true;
            }
            worked |= dropFinished();
            worked |= stopSelfStopped();
            if (worked || backgroundBusy()) {
                quietSince = System.currentTimeMillis();
            }
            if (!worked) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                return;
            }
        }
    }

    /** AsyncTasks still running or queued: what they post back is yet to come. */
    private static boolean backgroundBusy() {
        if (AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
        }
        return false;
    }

    /** Lets the device's clock run on (timers, delayed posts), then settles. */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    private boolean dropFinished() {
        boolean any = false;
        ActivityController<? extends Activity> top;
        while ((top = stack.peek()) != null && top.get().isFinishing()) {
            stack.pop();
            top.pause().stop().destroy();
            ActivityController<? extends Activity> below = stack.peek();
            if (below != null && !below.get().isFinishing()) {
                below.restart().resume();
            }
            any = true;
        }
        // an activity below the top that finished (one that handed over to the activity it started)
        for (var it = stack.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> below = it.next();
            if (below.get().isFinishing() && !below.get().isDestroyed()) {
                it.remove();
                below.stop().destroy();
                any = true;
            }
        }
        return any;
    }

    private boolean stopSelfStopped() {
        boolean any = false;
        for (var entry : new ArrayList<>(HostContext.running.entrySet())) {
            HostContext.Running r = entry.getValue();
            if (r.started && shadowOf(r.service).isStoppedBySelf()) {
                r.started = false;
                HostContext.stopIfUnused(entry.getKey(), r);
                any = true;
            }
        }
        return any;
    }

    /** The service instance of the app that is running now, or null. */
    public <T> T service(Class<T> type) {
        for (HostContext.Running r : HostContext.running.values()) {
            if (type.isInstance(r.service)) {
                return type.cast(r.service);
            }
        }
        return null;
    }

    /** The root of what the screen shows: a showing dialog over the current activity, else it. */
    public View screenRoot() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        Activity activity = current();
        return activity == null ? null : activity.getWindow().getDecorView();
    }

    /** The text the screen shows, one line a view, with the current activity's name first. */
    public String screenText() {
        StringBuilder out = new StringBuilder();
        Activity activity = current();
        out.append("[").append(activity == null ? "no activity" : activity.getClass().getName()).append("]\n");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (activity != null) {
            collect(activity.getWindow().getDecorView(), out);
        }
        if (dialog != null && dialog.isShowing()) {
            out.append("[dialog]\n");
            collect(dialog.getWindow().getDecorView(), out);
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            out.append("[toast] ").append(toast).append('\n');
        }
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText();
            if (tv.getTransformationMethod() instanceof PasswordTransformationMethod && text.length() > 0) {
                text = "*".repeat(text.length());
            }
            String kind = view instanceof EditText ? "field" : view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? "on" : "off") : view.isClickable() ? "button" : null;
            if (text.length() > 0 || kind != null) {
                out.append(kind == null ? "" : "(" + kind + ") ").append(text).append('\n');
            }
        }
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadData() != null) {
            // Robolectric draws no web page: the page the app loaded stands for it
            out.append("(web) ").append(shadowOf((WebView) view).getLastLoadData().data).append('\n');
        }
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
            out.append("(web) ").append(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Finds a view of the screen (dialog first) by id. */
    public <V extends View> V view(int id) {
        View root = screenRoot();
        V v = root == null ? null : root.findViewById(id);
        if (v == null && current() != null) {
            v = current().findViewById(id);
        }
        if (v == null) {
            throw new IllegalStateException("no view 0x" + Integer.toHexString(id) + " on the screen\n" + screenText());
        }
        return v;
    }

    /** Finds the shown view whose text is this, as a person reads it. */
    public View viewWithText(String text) {
        View found = find(screenRoot(), text);
        if (found == null && current() != null) {
            found = find(current().getWindow().getDecorView(), text);
        }
        if (found == null) {
            throw new IllegalStateException("no \"" + text + "\" on the screen\n" + screenText());
        }
        return found;
    }

    private static View find(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View v = find(group.getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    public void click(int id) {
        click(view(id));
    }

    public void click(View view) {
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) {
            if (target.getParent() instanceof AdapterView) {
                // a list row: the list takes the tap as an item click
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            target = (View) target.getParent();
        }
        target.performClick();
        settle();
    }

    public void type(int id, String text) {
        TextView field = view(id);
        field.requestFocus();
        field.setText(text);
        settle();
    }

    /** Writes a PNG of what the screen shows. */
    public File png(File file) throws IOException {
        View root = screenRoot();
        int width = root.getWidth() > 0 ? root.getWidth() : app.getResources().getDisplayMetrics().widthPixels;
        int height = root.getHeight() > 0 ? root.getHeight() : app.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Activity activity = current();
        Canvas canvas = new Canvas(bitmap);
        if (activity != null && root != activity.getWindow().getDecorView()) {
            activity.getWindow().getDecorView().draw(canvas);
        }
        root.draw(canvas);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
