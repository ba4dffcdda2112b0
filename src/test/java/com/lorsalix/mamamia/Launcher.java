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
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsalix.mamamia.act.GuideAct;
import com.lorsalix.mamamia.act.LoadingAct;
import com.lorsalix.mamamia.service.ReminderService;
import com.lorsalix.mamamia.service.TickerRemindService;
import com.lorsalix.mamamia.service.TimeTickerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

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
        serveBinds();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LoadingAct.class);
        Activity screen = follow(open(launch));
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
        Application app = RuntimeEnvironment.getApplication();
        List<Service> services = new ArrayList<>();
        for (Class<? extends Service> cls : Arrays.asList(TimeTickerService.class, ReminderService.class, TickerRemindService.class)) {
            Intent intent = new Intent(app, cls);
            Service service = Robolectric.buildService(cls, intent).get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
            services.add(service);
        }
        for (Service service : services)
            service.onCreate();
    }

    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new WeakHashMap<>();

    /**
     * Creates the activity of the intent and, unless it finished in onCreate, brings it to the
     * front as the system would.
     */
    public static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
        if (!controller.get().isFinishing())
            controller.start().postCreate(null).resume().visible();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Takes an activity that open() made through the rest of its life, as the system does once it has finished. */
    public static void close(Activity activity) {
        ActivityController<? extends Activity> controller = controllers.remove(activity);
        if (activity.getWindow().getDecorView().isAttachedToWindow())
            controller.pause().stop();
        controller.destroy();
    }

    /** The next activity started since the last call, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens what the activity starts, in turn, pressing GuideAct's join button; returns the last open screen. */
    public static Activity follow(Activity activity) throws ClassNotFoundException {
        for (int hop = 0; hop < 20; hop++) {
            if (activity instanceof GuideAct && !activity.isFinishing())
                activity.findViewById(R.id.join).performClick();
            Intent next = nextStarted();
            if (next == null)
                return activity;
            if (next.getComponent() == null) {
                System.out.println("(outside the app, left to the system: " + next + ")");
                continue;
            }
            System.out.println("-> " + next.getComponent().getShortClassName());
            if (activity.isFinishing())
                close(activity);
            activity = open(next);
        }
        throw new IllegalStateException("the start keeps opening screens; last: " + activity);
    }

    /** Adds the texts of the TextViews that show on screen, not hidden or covered by a later view with a background. */
    private static void visibleTexts(View view, List<Rect> covers, List<String> texts) {
        Rect rect = new Rect();
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(rect))
            return;
        for (Rect cover : covers)
            if (cover.contains(rect))
                return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        ViewGroup group = view instanceof ViewGroup ? (ViewGroup) view : null;
        for (int i = 0; group != null && i < group.getChildCount(); i++) {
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
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
