package com.lorsalix.mamamia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.mamamia.act.GuideAct;
import com.lorsalix.mamamia.http.RequestThread;
import com.lorsalix.mamamia.act.LoadingAct;
import com.lorsalix.mamamia.act.MainAct;
import com.lorsalix.mamamia.service.ReminderService;
import com.lorsalix.mamamia.service.TickerRemindService;
import com.lorsalix.mamamia.service.TimeTickerService;
import com.lorsalix.mamamia.uiCustomVs.view.picker.UIPickerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the app under Robolectric as a launcher and the system would: {@code mvn -q test -Dtest=Launcher}.
 * Robolectric creates AppMain, then LoadingAct gets the launcher intent; the activities it starts
 * are followed (GuideAct's join button is pressed on a first run) and the screen that results is
 * printed and drawn to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        // The binders must be registered before any activity opens, or its bindService calls get a
        // null binder.
        serveBinds();
        Activity screen = follow(open(launcherIntent()));
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
        View root = screen.getWindow().getDecorView();
        File png = new File("target", "start.png");
        draw(root, png);
        List<String> texts = new ArrayList<>();
        visibleTexts(root, new ArrayList<Rect>(), texts);
        for (String text : texts)
            System.out.println("  " + text);
        System.out.println("PNG: " + png.getAbsolutePath());
    }

    /**
     * Does the system's part in bindService for the app's bound services: creates each service
     * and hands its binder to whoever binds it (Robolectric alone hands over a null binder).
     */
    public static void serveBinds() {
        // The overdue service a previous test made ticks on with no end (its process would be gone): its handler lets go of it.
        for (Service old : served)
            if (old instanceof TickerRemindService)
                ReflectionHelpers.<WeakReference<?>>getField(ReflectionHelpers.getField(old, "handler"), "serviceRef").clear();
        // Cleared only after the earlier ticker's handler has been released.
        served.clear();
        Application app = RuntimeEnvironment.getApplication();
        List<Service> services = served;
        for (Class<? extends Service> cls : Arrays.asList(TimeTickerService.class, ReminderService.class, TickerRemindService.class)) {
            Intent intent = new Intent(app, cls);
            // get() does not call onCreate. All binders are registered first, so a service that
            // binds another from onCreate already finds it.
            Service service = Robolectric.buildService(cls, intent).get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
            services.add(service);
        }
        // Created only once every binder is registered.
        for (Service service : services)
            service.onCreate();
    }

    /**
     * Clears what the services keep in static fields from one test to the next in this JVM, as a new
     * process starts without it: the overdue popups shown and their pause, the ticker's slots, the
     * reminder queue, the ringing state, the player, the wake lock and the cached preferences.
     */
    public static void resetServiceState() {
        TickerRemindService.shownTypes.clear();
        TickerRemindService.busyCount.set(0);
        TickerRemindService.paused = false;
        // Set to null so the preferences are read again from this test's application.
        ReflectionHelpers.setStaticField(TickerRemindService.class, "prefs", null);
        for (String slots : Arrays.asList("refreshers", "slotListeners", "slotGroups", "slotStates"))
            ReflectionHelpers.<Map<?, ?>>getStaticField(TimeTickerService.class, slots).clear();
        ReflectionHelpers.<AtomicInteger>getStaticField(TimeTickerService.class, "activeCount").set(0);
        for (String queue : Arrays.asList("notifiedMap", "pendingIntents"))
            ReflectionHelpers.<Map<?, ?>>getStaticField(ReminderService.class, queue).clear();
        ReflectionHelpers.setStaticField(ReminderService.class, "vibrating", false);
        ReflectionHelpers.<AtomicBoolean>getStaticField(ReminderService.class, "playing").set(false);
        ReflectionHelpers.setStaticField(ReminderService.class, "mediaPlayer", null);
        ReflectionHelpers.setStaticField(ReminderService.class, "wakeLock", null);
    }

    /**
     * Weak keys let activities a test drops be collected. Each entry lives until close() removes
     * it.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new WeakHashMap<>();
    /**
     * Static so the next serveBinds can release the services this one made.
     */
    private static final List<Service> served = new ArrayList<>();

    /**
     * Creates the activity of the intent and, unless it finished in onCreate, brings it to the
     * front as the system would.
     */
    public static Activity open(Intent intent) throws ClassNotFoundException {
        // The intent has to name its component. follow() never passes one without it.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
        // An activity that finished in onCreate stays only created; the system never starts or
        // resumes it.
        if (!controller.get().isFinishing())
            controller.start().postCreate(null).resume().visible();
        // Stored even when it is finishing, so close() can still destroy it.
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Takes an activity that open() made through the rest of its life, as the system does once it has finished. */
    public static void close(Activity activity) {
        // Only for activities open() returned; for any other the controller is null.
        ActivityController<? extends Activity> controller = controllers.remove(activity);
        // A window is attached only to an activity that was made visible. One left only created
        // goes straight to destroy and is never paused first.
        if (activity.getWindow().getDecorView().isAttachedToWindow())
            controller.pause().stop();
        controller.destroy();
    }

    /** The next activity started since the last call, or null. */
    public static Intent nextStarted() {
        // Each call consumes the intent it returns.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens what the activity starts, in turn, pressing GuideAct's join button; returns the last open screen. */
    public static Activity follow(Activity activity) throws ClassNotFoundException {
        // At most 20 screens; a start that keeps redirecting throws instead of looping forever.
        for (int hop = 0; hop < 20; hop++) {
            // The join button is pressed only while GuideAct is still live; a GuideAct that has
            // finished is passed by.
            if (activity instanceof GuideAct && !activity.isFinishing())
                activity.findViewById(R.id.join).performClick();
            Intent next = nextStarted();
            if (next == null)
                return activity;
            if (next.getComponent() == null) {
                System.out.println("(outside the app, left to the system: " + next + ")");
                // Intents with no component are skipped, but each still counts as a hop.
                continue;
            }
            System.out.println("-> " + next.getComponent().getShortClassName());
            // A screen that did not finish stays open beneath the new one.
            if (activity.isFinishing())
                close(activity);
            activity = open(next);
        }
        throw new IllegalStateException("the start keeps opening screens; last: " + activity);
    }

    /** The intent the launcher starts the app with. */
    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LoadingAct.class);
    }

    /** Launches the app as the launcher does (screens started before passed over) and follows it to MainAct. */
    public static MainAct startMain() throws ClassNotFoundException {
        while (nextStarted() != null) ;
        // The earlier started intents have been drained above, so follow() opens only what this
        // launch starts.
        MainAct main = (MainAct) follow(open(launcherIntent()));
        // Runs what the opened screens posted after resuming.
        idle();
        return main;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background threads post their results). */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // The condition is checked before any wait, so a condition already true returns at once.
        // Each round sleeps 10 ms of real time for background threads and advances the looper by
        // 20 ms. The deadline is 40 s of real time.
        for (long end = System.currentTimeMillis() + 40000; !condition.call(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out: " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        await("", condition);
    }

    /** The entry of MainAct's drawer with this caption. */
    public static View menuEntry(Activity main, int caption) {
        ViewGroup menu = main.findViewById(R.id.menuList);
        // Matches the first child whose text equals the string. Every child must be a TextView.
        for (int i = 0; i < menu.getChildCount(); i++)
            if (((TextView) menu.getChildAt(i)).getText().toString().equals(main.getString(caption)))
                return menu.getChildAt(i);
        throw new AssertionError("no menu entry " + main.getString(caption));
    }

    /** Lays the screen out as the window would, so views have a place and size. */
    public static void layout(Activity activity) {
        // Idling first applies pending posts; idling again after layout runs what layout posted.
        idle();
        View root = activity.getWindow().getDecorView();
        DisplayMetrics dm = root.getResources().getDisplayMetrics();
        // EXACTLY at the display size, so the decor view fills the whole screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, dm.widthPixels, dm.heightPixels);
        idle();
    }

    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The view and its descendants that are of the class, in layout order. */
    public static <T> List<T> views(View view, Class<T> cls) {
        List<T> out = new ArrayList<>();
        if (cls.isInstance(view))
            out.add(cls.cast(view));
        // Views that are not groups skip the loop. The order is depth-first, parent before
        // children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            out.addAll(views(((ViewGroup) view).getChildAt(i), cls));
        return out;
    }

    /** Writes a small picture to the file. */
    public static File image(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // A blank 40x30 picture. PNG is lossless, so the quality of 100 has no effect.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public static Database db() {
        return AppMain.getInstance().getUserData();
    }

    public static String babyId() {
        // "-1" when no baby is current.
        return PreferenceStore.getInstance().getString("CURRENT_BABY_ID", "-1");
    }

    /** Saves baby b1, 40 days old, and makes it current. */
    public static CommonUtils.Baby saveBaby() {
        // Written with long literals: 40 days is 3,456,000,000 ms, more than an int holds.
        CommonUtils.Baby baby = new CommonUtils.Baby("b1", "Mia", null, CommonUtils.Gender.FEMALE,
                CommonUtils.BloodType.A, System.currentTimeMillis() - 40L * 86400000L, "");
        db().saveBaby(baby);
        PreferenceStore.getInstance().putString("CURRENT_BABY_ID", baby.id);
        return baby;
    }

    /** Adds the texts of the TextViews that show on screen, not hidden or covered by a later view with a background. */
    private static void visibleTexts(View view, List<Rect> covers, List<String> texts) {
        Rect rect = new Rect();
        // getGlobalVisibleRect is false for a view that is clipped away or off screen.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(rect))
            return;
        for (Rect cover : covers)
            if (cover.contains(rect))
                return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        ViewGroup group = view instanceof ViewGroup ? (ViewGroup) view : null;
        for (int i = 0; group != null && i < group.getChildCount(); i++) {
            // Each child gets its own copy. Only the siblings after it, which draw on top, and
            // only those with a background, can cover it.
            List<Rect> above = new ArrayList<>(covers);
            for (int j = i + 1; j < group.getChildCount(); j++) {
                View later = group.getChildAt(j);
                Rect laterRect = new Rect();
                if (later.getVisibility() == View.VISIBLE && later.getBackground() != null && later.getGlobalVisibleRect(laterRect))
                    above.add(laterRect);
            }
            visibleTexts(group.getChildAt(i), above, texts);
        }
    }

    private static void draw(View root, File png) throws Exception {
        idle();
        // The root must be laid out first; a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Calls the server as the client does and returns the decrypted reply. */
    public static JSONObject api(String url, String json, String token) throws Exception {
        final String[] reply = {"{}"};
        TreeMap<String, String> headers = new TreeMap<>();
        // "-1" stands in when there is no token.
        headers.put("ExtC_token", token == null ? "-1" : token);
        // run() is called on this thread, so the reply is set before it returns. If onResponse is
        // never called, the result is an empty JSON object.
        new RequestThread(url, json, headers, 1, new RequestThread.ResponseListener() {
            public boolean onStreamReceived(InputStream in, int length) {
                return false;
            }

            public boolean onResponse(String response) {
                reply[0] = response;
                return false;
            }

            public boolean onError(String error) {
                return false;
            }
        }).run();
        return new JSONObject(reply[0]);
    }

    /** What is printed while the console is watched: the replacement server prints the SMS codes it sends. */
    public static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private static PrintStream console;

    public static void watchConsole() {
        console = System.out;
        // Every byte goes to both the buffer and the real console. printed is never cleared, so it
        // builds up across calls.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                printed.write(b);
                console.write(b);
            }
        }, true));
    }

    public static void unwatchConsole() {
        System.setOut(console);
    }

    /** The last SMS code the server printed for the phone. */
    public static String smsCode(final String phone) throws Exception {
        final String[] code = {null};
        await("SMS code for " + phone, new Callable<Boolean>() {
            public Boolean call() {
                // The phone is used in the pattern as it is, and digits match themselves.
                Matcher m = Pattern.compile(phone + ": (\\d{6})").matcher(printed.toString());
                // Keeps the last match, because a newer code for the same phone replaces older
                // ones.
                while (m.find())
                    code[0] = m.group(1);
                return code[0] != null;
            }
        });
        return code[0];
    }

    /** Drags a wheel of the picker down by whole rows, to earlier values, and lets it settle. */
    public static void dragDown(UIPickerView picker, int column, int rows) {
        ListView wheel = (ListView) picker.getChildAt(column);
        // The drag starts a quarter of the way down, and each step is one row's height.
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 4f, step = wheel.getChildAt(0).getHeight();
        // The slop is added to every point, so the first move already counts as a drag.
        float slop = ViewConfiguration.get(wheel.getContext()).getScaledTouchSlop();
        long down = SystemClock.uptimeMillis();
        List<MotionEvent> events = new ArrayList<>();
        events.add(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves per row, 50 ms apart: 2 rows make 8 moves over 400 ms and end 2 rows lower.
        for (int i = 1; i <= rows * 4; i++)
            events.add(MotionEvent.obtain(down, down + i * 50, MotionEvent.ACTION_MOVE, x, y + slop + step * i / 4f, 0));
        // Held still for 500 ms after the last move (rows*200 ms), so the speed on release is near
        // zero and the wheel does not fling past the target.
        events.add(MotionEvent.obtain(down, down + rows * 200 + 500, MotionEvent.ACTION_MOVE, x, y + slop + step * rows, 0));
        events.add(MotionEvent.obtain(down, down + rows * 200 + 600, MotionEvent.ACTION_UP, x, y + slop + step * rows, 0));
        for (MotionEvent event : events)
            wheel.dispatchTouchEvent(event);
        // Three seconds of looper time lets the wheel snap to a row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}
