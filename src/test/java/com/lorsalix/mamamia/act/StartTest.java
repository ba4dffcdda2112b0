/*
 * Runs the app in Robolectric from the launcher icon and checks where it leads. The first test
 * serves the config download from a local CloudServer, then walks through the guide to the main
 * screen and checks that a later launch goes straight to main. The second test parses the manifest
 * and opens every listed activity in turn, giving each one the extras it reads. For each screen it
 * checks that the visible caption icons are the ones named in that screen's source. Failures are
 * collected into one string, so a single run reports every broken screen rather than stopping at
 * the first.
 */
package com.lorsalix.mamamia.act;

import static com.lorsalix.mamamia.Launcher.launcherIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.Launcher;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.photo.PhotoListAct;
import com.lorsalix.mamamia.act.photo.PhotoViewAct;
import com.lorsalix.mamamia.act.record.RecordOrderAct;
import com.lorsalix.mamamia.server.CloudServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        Launcher.serveBinds();
    }

    /** The next of the app's own activities started, skipping the system's (permission requests). */
    private static String next() {
        Intent intent = Launcher.nextStarted();
        while (intent != null && intent.getComponent() == null)
            intent = Launcher.nextStarted();
        // Intents without a component are skipped by the loop, so null here means nothing else was
        // started.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void firstRunGoesThroughTheGuideAndLaterRunsOpenMain() throws Exception {
        // The server is stopped in the finally block, so it shuts down even when the open call,
        // the assertion or the await throws.
        CloudServer server = CloudServer.start(new File(RuntimeEnvironment.getApplication().getCacheDir(), "cloud"), MamaMiaCommon.SERVER_PORT, 0);
        try {
            // The entry screen finishes at once after starting the next screen, which is why
            // isFinishing is already true here.
            assertTrue(Launcher.open(launcherIntent()).isFinishing());
            // the config download goes on after the entry screen has closed
            Launcher.await("config.json", () -> new File(MamaMiaCommon.appDir, "config.json").exists());
        } finally {
            server.stop();
        }
        // The first start that was queued must be the guide, and next() then confirms that no
        // other screen of the app's own was started alongside it.
        Intent guideIntent = Launcher.nextStarted();
        assertEquals(GuideAct.class.getName(), guideIntent.getComponent().getClassName());
        assertNull(next());

        // Tapping join finishes the guide and starts MainAct, which is then opened in turn.
        Activity guide = Launcher.open(guideIntent);
        guide.findViewById(R.id.join).performClick();
        assertTrue(guide.isFinishing());
        Intent mainIntent = Launcher.nextStarted();
        assertEquals(MainAct.class.getName(), mainIntent.getComponent().getClassName());
        Launcher.open(mainIntent);
        // The next launch (AppMain made anew) knows the first one's placeholder baby by its id.
        AppMain.getInstance().onCreate();
        assertEquals(MamaMiaCommon.launchTime, Launcher.db().getBabies().get(0).id);

        // A second launch from the icon skips the guide and leads directly to MainAct, because the
        // first run has completed.
        Launcher.open(launcherIntent());
        assertEquals(MainAct.class.getName(), next());
    }

    /** A crash takes the app's windows with it, so the failed screen is laid out no more. */
    private static void dropWindows() {
        // The window views are copied into a new list first, so removing them does not change the
        // list being iterated.
        for (View window : new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews()))
            WindowManagerGlobal.getInstance().removeView(window, true);
        // Up to three idle passes are tried, and the first one that completes returns. If all
        // three throw, the method gives up quietly and the caller goes on to the next activity.
        for (int i = 0; i < 3; i++) {
            try {
                Launcher.idle();
                return;
            } catch (Throwable again) {
                // the failed screen's last layout, before its window goes
            }
        }
    }

    @Test
    public void everyManifestActivityOpens() throws Exception {
        // The main screen is started and a baby is saved, so that screens which read the current
        // baby have one.
        Launcher.startMain();
        CommonUtils.Baby baby = Launcher.saveBaby();

        // Shared fixtures: an image file, one photo item in folder r1, a sleep record started an
        // hour (3600000 ms) ago and not yet done, and a diaper reminder set for now.
        File image = Launcher.image(new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png"));
        PhotoListAct.PhotoItem photo = new PhotoListAct.PhotoItem();
        photo.photo = new CommonUtils.Attachment(image.getPath());
        photo.folderId = "r1";
        ArrayList<PhotoListAct.PhotoItem> photos = new ArrayList<>();
        photos.add(photo);
        CommonUtils.Record record = new CommonUtils.Record(baby.id, "r1", CommonUtils.RecordType.RECORD_SLEEP,
                System.currentTimeMillis() - 3600000L, 0);
        record.isDone = false;
        CommonUtils.Reminder reminder = new CommonUtils.Reminder();
        reminder.title = "m1";
        reminder.babyId = baby.id;
        reminder.recordType = CommonUtils.RecordType.RECORD_DIAPER;
        reminder.time = System.currentTimeMillis();

        // The manifest is read by a relative path, so the test must run with the module directory
        // as its working directory.
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("activity");
        StringBuilder failures = new StringBuilder();
        for (int i = 0; i < nodes.getLength(); i++) {
            String name = ((Element) nodes.item(i)).getAttribute("android:name");
            // A relative name such as ".act.MainAct" is prefixed with the package, giving
            // com.lorsalix.mamamia.act.MainAct.
            if (name.startsWith("."))
                name = "com.lorsalix.mamamia" + name;
            Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
            // The switch is keyed on the simple class name. Each case adds the extras that screen
            // reads, and any other screen gets a bare intent.
            switch (name.substring(name.lastIndexOf('.') + 1)) {
                case "RecordOrderAct": intent.putExtra("ITEMS_STR_IDS", RecordOrderAct.loadTypeOrder()); break;
                case "DailyGraphAct": intent.putExtra("ids", CommonUtils.recordNames); break;
                case "RecordEditAct": case "RecordTagAct": intent.putExtra("titleStrId", R.string.record_diaper); break;
                case "ReminderEditAct": intent.putExtra("strId", R.string.record_diaper); break;
                case "RecordTickPopAct": intent.putExtra("record", record); break;
                case "LatestUpdatesAct": intent.putExtra("records", new ArrayList<>(Collections.singletonList(record))); break;
                case "ReminderNotifyAct": intent.putExtra("reminder", reminder); break;
                case "PhotoPreViewAct": intent.putExtra("imagePath", image.getPath()); break;
                case "PhotoTrashListAct": intent.putExtra("attrs", photos); break;
                case "PhotoViewAct":
                    intent.putExtra("attrList", photos).putExtra("attr", photo).putExtra("mode",
                            (Serializable) Class.forName(PhotoViewAct.class.getName() + "$ViewMode").getEnumConstants()[0]);
                    break;
                default:
            }
            try {
                Activity screen = Launcher.open(intent);
                // the caption shows only the icons its screen's code uses
                String code = new String(Files.readAllBytes(Paths.get("src/main/java/" + name.replace('.', '/') + ".java")), "UTF-8");
                for (String icon : new String[]{"rightLayoutI", "rightLayoutII", "rightLayoutIII"}) {
                    // The view is null when the screen's layout has no such id, and in that case
                    // the icon is not checked.
                    View view = screen.findViewById(screen.getResources().getIdentifier(icon, "id", screen.getPackageName()));
                    if (view != null && view.getVisibility() == View.VISIBLE && !code.matches("(?s).*\\b" + icon + "\\b.*"))
                        failures.append(name).append(" shows ").append(icon).append('\n');
                }
                Launcher.close(screen);
            } catch (Throwable e) {
                e.printStackTrace();
                dropWindows();
                // The innermost cause is reported, together with its first stack frame from the
                // app's package when there is one.
                Throwable cause = e;
                while (cause.getCause() != null)
                    cause = cause.getCause();
                failures.append(name).append(": ").append(cause);
                for (StackTraceElement frame : cause.getStackTrace())
                    if (frame.getClassName().startsWith("com.lorsalix")) {
                        failures.append(" at ").append(frame);
                        break;
                    }
                failures.append('\n');
            }
        }
        // The count check guards against a parse that finds few or no activity tags, which would
        // let the loop pass without checking anything.
        assertTrue(nodes.getLength() + " activities in the manifest", nodes.getLength() > 40);
        // Comparing against an empty string makes a failure print every broken screen, one per
        // line.
        assertEquals("", failures.toString());
    }
}
