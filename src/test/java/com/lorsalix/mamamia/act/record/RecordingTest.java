/*
 * Drives the recording screens under Robolectric: the type grid, the record editor, timers and
 * their tick services, the overdue popup, tags, the order list, the filter and the measurement
 * pickers. The helpers keep a stack of open screens themselves. next() and cover() pause the
 * screen below and note what it sits on and its request code in the two maps. done() ends a
 * finished screen, brings back the one below, hands it the result and recurses if that one
 * finished too. Every screen opened through next() or cover() must be ended through done() or
 * back() so the maps stay matched. The service tests wait in real time for the one-second ticks.
 */
package com.lorsalix.mamamia.act.record;

import static com.lorsalix.mamamia.Launcher.babyId;
import static com.lorsalix.mamamia.Launcher.db;
import static com.lorsalix.mamamia.Launcher.idle;
import static com.lorsalix.mamamia.Launcher.layout;
import static com.lorsalix.mamamia.Launcher.menuEntry;
import static com.lorsalix.mamamia.Launcher.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.CommonUtils.Record;
import com.lorsalix.mamamia.Launcher;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.MainAct;
import com.lorsalix.mamamia.act.settings.SettingsMeasAct;
import com.lorsalix.mamamia.uiCustomVs.view.picker.UIPickerView;
import com.lorsalix.mamamia.util.TagManager;
import com.lorsalix.mamamia.act.settings.SettingsTickRemindAct;
import com.lorsalix.mamamia.service.TickerRemindService;
import com.lorsalix.mamamia.service.TimeTickerService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /**
     * The main screen opened in setUp. It sits at the bottom of the stack, and popups are opened
     * over it.
     */
    private MainAct main;
    /** The screen each open screen covers, and the request it was started with. */
    private final Map<Activity, Activity> under = new HashMap<>();
    /**
     * The request code each screen was started with, or -1 for a plain start. done() delivers a
     * result only when the code is 0 or more.
     */
    private final Map<Activity, Integer> requests = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        Launcher.resetServiceState();
        Launcher.serveBinds();
        main = Launcher.startMain();
    }

    /** Opens the screen the activity started last over it and checks its class. */
    private <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
        // The queue is only peeked at first, so the class can be asserted before anything is
        // consumed.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " not started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The for-result entry counts only when it is the very same intent object; otherwise the
        // start is treated as a plain one with request -1.
        ShadowActivity.IntentForResult forResult = shadowOf(from).getNextStartedActivityForResult();
        // Both Launcher's queue and the shadow's queue are advanced past this start, so later
        // peeks see the next one.
        Launcher.nextStarted();
        shadowOf(from).getNextStartedActivity();
        return cls.cast(cover(from, intent, forResult != null && forResult.intent == intent ? forResult.requestCode : -1));
    }

    /** Pauses and stops the screen, as the system does when another opens over it, and opens that one. */
    private Activity cover(Activity from, Intent intent, int request) throws Exception {
        Instrumentation in = ShadowInstrumentation.getInstrumentation();
        // A screen that has already finished is not paused or stopped here; done() ends it later.
        if (!from.isFinishing()) {
            in.callActivityOnPause(from);
            in.callActivityOnStop(from);
        }
        Activity screen = Launcher.open(intent);
        under.put(screen, from);
        requests.put(screen, request);
        return screen;
    }

    /** Ends a finished screen as the system does; the screen below gets its result and comes back (and ends in turn if it finished). */
    private void done(Activity screen) {
        // Pending work is run first, so that a finish posted to the looper has happened before
        // isFinishing is checked.
        idle();
        assertTrue(screen + " not finished", screen.isFinishing());
        Launcher.close(screen);
        Activity below = under.remove(screen);
        // Unboxing fails with a NullPointerException if the screen was not opened through cover(),
        // so every screen passed here must come from next() or popped().
        int request = requests.remove(screen);
        Instrumentation in = ShadowInstrumentation.getInstrumentation();
        // Restart and start come first, then the result, then resume, so the screen below handles
        // onActivityResult before it resumes.
        in.callActivityOnRestart(below);
        in.callActivityOnStart(below);
        if (request >= 0)
            shadowOf(below).callOnActivityResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        in.callActivityOnResume(below);
        idle();
        // The screen below may finish while handling the result; it is then ended too, and the
        // recursion continues down the stack.
        if (below.isFinishing()) done(below);
    }

    private RecordListAct openGrid() throws Exception {
        // The main screen's right caption button opens the grid of record types.
        main.findViewById(R.id.rightLayout).performClick();
        return next(main, RecordListAct.class);
    }

    private RecordEditAct openEditor(int titleStrId) throws Exception {
        RecordListAct list = openGrid();
        GridView grid = (GridView) list.findViewById(R.id.gridView);
        // The grid position of the wanted type is used both as the position and as the id of the
        // item click.
        int position = indexOf(grid, titleStrId);
        grid.performItemClick(null, position, position);
        Intent intent = shadowOf(list).peekNextStartedActivity();
        // The extra is checked before the editor opens, so a wrong type fails here rather than
        // later inside the editor.
        assertEquals(titleStrId, intent.getIntExtra("titleStrId", 0));
        return next(list, RecordEditAct.class);
    }

    private static int indexOf(GridView grid, int strId) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (Integer.valueOf(strId).equals(grid.getAdapter().getItem(i))) return i;
        throw new AssertionError("not in grid: " + strId);
    }

    private static List<Record> records() {
        return new ArrayList<>(db().getRecords(babyId()));
    }

    private static void touch(View view, int action, float x, float y) {
        // The down time and the event time are the same uptime stamp, and the event is recycled
        // once it has been dispatched.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void gridOpensEditorAndDragReorderIsSaved() throws Exception {
        RecordListAct list = openGrid();
        layout(list);
        GridView grid = (GridView) list.findViewById(R.id.gridView);
        // The grid lays out three columns, so child 4 is the middle cell of the second row.
        assertEquals(3, grid.getNumColumns());
        int first = (Integer) grid.getAdapter().getItem(0);
        View a = grid.getChildAt(0), b = grid.getChildAt(4);
        touch(grid, MotionEvent.ACTION_DOWN, a.getLeft() + 5, a.getTop() + 5);
        // Advancing the main looper by a second lets the held press pass the long-press delay
        // before the move.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        touch(grid, MotionEvent.ACTION_MOVE, b.getLeft() + 5, b.getTop() + 5);
        touch(grid, MotionEvent.ACTION_UP, b.getLeft() + 5, b.getTop() + 5);
        // The type that was first is dragged onto cell 4, and the saved order must then hold it at
        // index 4.
        assertEquals(first, RecordOrderAct.loadTypeOrder()[4]);

        RecordEditAct editor = openEditor(R.string.record_diaper);
        // The grid opens the editor with the tapped type's title in its caption.
        assertEquals(list.getString(R.string.record_diaper), ((android.widget.TextView) editor.findViewById(R.id.captionTitle)).getText().toString());
    }

    /** Lets the services' one-second ticks arrive. */
    private static void tick() throws InterruptedException {
        // The services tick on their own threads in real time, so the test waits just over a
        // second and then runs whatever they posted to the main looper.
        Thread.sleep(1200);
        idle();
    }

    /** Presses the screen's back button; the screen ends and the ones below come back. */
    private void back(Activity screen) {
        // leftLayout is the caption's back button. done() then asserts that pressing it finished
        // the screen.
        screen.findViewById(R.id.leftLayout).performClick();
        done(screen);
    }

    /** Taps the first entry of the given group of the list dialog shown last. */
    private static void pickInListDialog(int group) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ListViews are taken in the order views() finds them in the dialog's decor view, and the
        // group selects one of them.
        List<ListView> lists = views(dialog.getWindow().getDecorView(), ListView.class);
        lists.get(group).performItemClick(null, 0, 0);
        idle();
    }

    private static Record saved(CommonUtils.RecordType type) {
        // Returns the first stored record of the type for the current baby, or null when there is
        // none.
        for (Record r : records()) if (r.type == type) return r;
        return null;
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void sleepTimerTicksAutosavesAndStops() throws Exception {
        RecordEditAct editor = openEditor(R.string.record_sleep);
        layout(editor);
        // The right caption view is visible for a new sleep record.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.rightLayoutFlow).getVisibility());
        // BroadcastUtil: the minute tick refreshes the clock of a new timed record.
        ((TextView) editor.findViewById(R.id.dateAndTimeI)).setText("");
        editor.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        assertTrue(text(editor, R.id.dateAndTimeI).length() > 0);

        // Starting the timer saves an unfinished record at once and adds the sleep type's name to
        // the preference set of running types.
        editor.findViewById(R.id.timerBtn).performClick();
        idle();
        Record running = saved(CommonUtils.RecordType.RECORD_SLEEP);
        assertNotNull(running);
        assertTrue(!running.isDone);
        assertTrue(PreferenceStore.getInstance().getStringSet(RecordEditAct.GOING_RECORD_TYPE_KEY, null)
                .contains(editor.getString(R.string.record_sleep)));
        ((EditText) editor.findViewById(R.id.note)).setText("nap");
        idle();
        assertEquals("nap", saved(CommonUtils.RecordType.RECORD_SLEEP).note);

        // After one tick, the cenTime3 field reads "01" and exactly one notification is posted.
        tick();
        assertEquals("01", text(editor, R.id.cenTime3));
        NotificationManager nm = (NotificationManager) editor.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        // Stopping the timer shows a list dialog; picking its first entry finishes the record with
        // at least 1000 ms between start and end.
        editor.findViewById(R.id.timerBtn).performClick();
        pickInListDialog(0);
        Record done = saved(CommonUtils.RecordType.RECORD_SLEEP);
        assertTrue(done.isDone);
        assertTrue(done.endTime >= done.startTime + 1000);
        // A freshly built service returns null slots both for an empty id and for the finished
        // record's id.
        TimeTickerService service = Robolectric.buildService(TimeTickerService.class).get();
        assertEquals(null, service.getSlots(""));
        assertEquals(null, service.getSlots(done.recordId));
        // After one more tick the notification is gone.
        tick();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    /** The timer and overdue services stop ticking when the system destroys them. */
    @Test
    public void tickServicesStopTickingWhenDestroyed() throws Exception {
        for (Class<? extends Service> cls : Arrays.asList(TimeTickerService.class, TickerRemindService.class)) {
            // Both services are expected to start threads with this same name, so the count is
            // taken again for each class.
            int before = tickThreads();
            ServiceController<? extends Service> service = Robolectric.buildService(cls).create();
            assertEquals(before + 1, tickThreads());
            service.destroy();
            // Polls up to 50 times at 100 ms each, 5 seconds in all, for the thread to end after
            // destroy.
            for (int i = 0; i < 50 && tickThreads() > before; i++)
                Thread.sleep(100);
            assertEquals(cls.getSimpleName(), before, tickThreads());
        }
    }

    private static int tickThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("TimeTickerService_Thread")) count++;
        return count;
    }

    @Test
    public void nursingTimersFinishedFromTheOverduePopup() throws Exception {
        RecordEditAct editor = openEditor(R.string.record_nursing);
        layout(editor);
        // The left and the right timer each run for at least one tick, so both sides gain at least
        // 1000 ms.
        editor.findViewById(R.id.leftTimerBtn).performClick();
        idle();
        tick();
        editor.findViewById(R.id.rightTimerBtn).performClick();
        idle();
        tick();
        back(editor);
        // The right side was started last, and getLastNursingSide reports 1.
        assertEquals(1, editor.getLastNursingSide());
        Record running = saved(CommonUtils.RecordType.RECORD_NURSING);
        assertTrue(!running.isDone);
        // The start is moved 10 minutes (600000 ms) earlier and stored, so the remind service now
        // finds the record overdue.
        running.startTime -= 10 * 60000L;
        db().updateRecord(running);

        // The editor is gone, so the overdue check runs again.
        Activity pop = popped();
        // The popup's first action starts MainAct, which carries the record on to be finished.
        pop.findViewById(R.id.action1).performClick();
        Intent toMain = shadowOf(pop).getNextStartedActivity();
        assertEquals(MainAct.class.getName(), toMain.getComponent().getClassName());
        // MainAct is singleTask: the running one gets the intent.
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(main, toMain);
        // Ending the popup brings main back, and main then starts the editor for the running
        // record.
        done(pop);
        RecordEditAct finish = next(main, RecordEditAct.class);
        layout(finish);
        // 300 ms of looper time lets the editor's dialog appear before its first entry is picked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        pickInListDialog(0);
        back(finish);
        Record done = saved(CommonUtils.RecordType.RECORD_NURSING);
        assertTrue(done.isDone);
        // lrDuration holds the left and right durations separated by "#", and both must be at
        // least 1000 ms.
        String[] sides = done.lrDuration.split("#");
        assertTrue(done.lrDuration, Long.parseLong(sides[0]) >= 1000 && Long.parseLong(sides[1]) >= 1000);
        assertEquals(null, Robolectric.buildService(TimeTickerService.class).get().getSlots(done.recordId));

        // A new nursing record names the side used last.
        RecordEditAct again = openEditor(R.string.record_nursing);
        // A new nursing editor starts on the side used last, which is side 1 again.
        assertEquals(1, again.getLastNursingSide());
    }

    /** Lets the remind service check the running records; returns the popup it opened over the main screen. */
    private Activity popped() throws Exception {
        Intent popIntent = null;
        // looked for in steps shorter than a tick, so the popup opens (and holds the ticks) before the next one, as on a device
        for (int i = 0; i < 30 && popIntent == null; i++) {
            Thread.sleep(200);
            idle();
            popIntent = Launcher.nextStarted();
        }
        assertNotNull("no popup", popIntent);
        assertEquals(RecordTickPopAct.class.getName(), popIntent.getComponent().getClassName());
        // The popup is a plain start, so it is covered with request -1 and done() hands it no
        // result.
        return cover(main, popIntent, -1);
    }

    /** Starts a timer of the type in the editor and leaves it running. */
    private Record startTimer(int titleStrId, CommonUtils.RecordType type) throws Exception {
        RecordEditAct editor = openEditor(titleStrId);
        layout(editor);
        editor.findViewById(R.id.timerBtn).performClick();
        // Going back leaves the timer running, and its unfinished record is returned.
        back(editor);
        return saved(type);
    }

    private static void pickInPopupMenu(Activity pop, int item) {
        // action2 opens the popup menu; the item is run by its id, and choosing it must finish the
        // popup.
        pop.findViewById(R.id.action2).performClick();
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        assertTrue(pop.isFinishing());
    }

    @Test
    public void overdueSwitchIsKeptPerTypeAndPopupPostponesOrStops() throws Exception {
        // The left caption button opens the side menu, and the entry whose text matches the
        // tick-remind setting is tapped.
        main.findViewById(R.id.leftLayout).performClick();
        ViewGroup menu = (ViewGroup) main.findViewById(R.id.menuList);
        for (int i = 0; i < menu.getChildCount(); i++)
            if (((TextView) menu.getChildAt(i)).getText().toString().equals(main.getString(R.string.settings_tick_remind)))
                menu.getChildAt(i).performClick();
        SettingsTickRemindAct settings = next(main, SettingsTickRemindAct.class);
        layout(settings);
        ListView list = (ListView) settings.findViewById(R.id.listView);
        View first = list.getChildAt(0).findViewById(R.id.checkMark);
        // Tapping the first row's check mark turns off exactly one of the four timed types.
        first.performClick();
        int off = 0;
        for (CommonUtils.RecordType type : new CommonUtils.RecordType[]{CommonUtils.RecordType.RECORD_NURSING,
                CommonUtils.RecordType.RECORD_PUMPING, CommonUtils.RecordType.RECORD_SLEEP, CommonUtils.RecordType.RECORD_ACTIVITY})
            if (!TickerRemindService.isEnabled(type)) off++;
        assertEquals(1, off);

        back(settings);

        // Both timers are overdue; the one started last pops first and is put off for 15 minutes.
        // They are set back 3 h and 1 h together, so no tick sees one overdue without the other.
        Record sleep = startTimer(R.string.record_sleep, CommonUtils.RecordType.RECORD_SLEEP);
        Record play = startTimer(R.string.record_activity, CommonUtils.RecordType.RECORD_ACTIVITY);
        sleep.startTime -= 180 * 60000L;
        play.startTime -= 60 * 60000L;
        db().updateRecord(sleep);
        db().updateRecord(play);
        Activity pop = popped();
        // Sleep is 3 h over and play 1 h over, yet play, the timer started last, pops first.
        assertEquals(play.recordId, ((Record) pop.getIntent().getSerializableExtra("record")).recordId);
        pickInPopupMenu(pop, R.id.min_15_later);
        done(pop);
        long next = TickerRemindService.getNextTime(play) - System.currentTimeMillis();
        // Delaying by 15 minutes puts the next check between 14 and 15 minutes from now, allowing
        // for the time the test took since the tap.
        assertTrue(next > 14 * 60000L && next <= 15 * 60000L);
        // Then the other pops, and "no more" stops its reminders.
        pop = popped();
        assertEquals(sleep.recordId, ((Record) pop.getIntent().getSerializableExtra("record")).recordId);
        pickInPopupMenu(pop, R.id.min_no_more);
        done(pop);
        // "No more" stores -1 as the next time for sleep.
        assertEquals(-1L, TickerRemindService.getNextTime(sleep));
        tick();
        // The queue of started intents is drained after one more tick, and none of them may be
        // another popup.
        for (Intent started; (started = Launcher.nextStarted()) != null; )
            assertTrue(!RecordTickPopAct.class.getName().equals(started.getComponent() == null ? null : started.getComponent().getClassName()));
    }

    @Test
    public void customTagAddedPickedAndSavedWithNoteThenEditedAndDeleted() throws Exception {
        RecordEditAct editor = openEditor(R.string.record_diaper);
        layout(editor);
        editor.findViewById(R.id.tagEdit).performClick();
        RecordTagAct tags = next(editor, RecordTagAct.class);
        layout(tags);
        ((EditText) tags.findViewById(R.id.edit)).setText("Blue");
        tags.findViewById(R.id.add).performClick();
        layout(tags);
        // Chips are matched with contains, since a chip's text may wrap the label, as the stored
        // "[ Blue ]" form below shows.
        List<TextView> chips = views(tags.findViewById(R.id.flowLayout), TextView.class);
        TextView blue = null;
        for (TextView chip : chips) if (chip.getText().toString().contains("Blue")) blue = chip;
        assertNotNull(blue);
        blue.performClick();
        // Tapping a chip finishes the tag screen, and done() hands the choice back to the editor.
        done(tags);
        ((EditText) editor.findViewById(R.id.note)).setText("wet");
        back(editor);
        Record diaper = saved(CommonUtils.RecordType.RECORD_DIAPER);
        assertEquals("wet", diaper.note);
        // The record keeps a tag id, and TagManager turns it back into the label.
        assertTrue(com.lorsalix.mamamia.util.TagManager.getInstance().getTagText(diaper.type, diaper.tag).contains("Blue"));

        // The timeline opens the saved record; a changed note is saved on back, then the record is deleted.
        RecordEditAct edit = openFromTimeline();
        assertEquals("wet", text(edit, R.id.note));
        ((EditText) edit.findViewById(R.id.note)).setText("dry");
        back(edit);
        assertEquals("dry", saved(CommonUtils.RecordType.RECORD_DIAPER).note);
        assertEquals(1, records().size());
        RecordEditAct delete = openFromTimeline();
        // The editor's right caption button asks for confirmation; choosing yes deletes the record
        // and finishes the editor.
        delete.findViewById(R.id.rightLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_normal_yes).performClick();
        done(delete);
        assertEquals(0, records().size());
        // The timeline no longer shows a row for the deleted record.
        assertEquals(0, timelineRows().size());
    }

    /** The record rows the main screen's timeline shows. */
    private List<View> timelineRows() {
        layout(main);
        List<View> rows = new ArrayList<>();
        // Only views with the content_view id are counted as record rows.
        for (View row : views(main.findViewById(R.id.listView), View.class))
            if (row.getId() == R.id.content_view) rows.add(row);
        return rows;
    }

    /** Taps the first record of the timeline, which opens it in the editor. */
    private RecordEditAct openFromTimeline() throws Exception {
        // The first row is the newest record, since each call here runs right after a single save
        // or edit.
        timelineRows().get(0).performClick();
        RecordEditAct edit = next(main, RecordEditAct.class);
        layout(edit);
        return edit;
    }

    /** Types the amount into the picker dialog shown last, as a user may instead of scrolling, and applies. */
    private static void typeInPicker(int editId, String amount) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Pending work from opening the dialog runs before the amount is typed.
        idle();
        ((EditText) dialog.findViewById(editId)).setText(amount);
        dialog.findViewById(R.id.apply).performClick();
        idle();
    }

    private static View row(View list, String text) {
        List<TextView> views = views(list, TextView.class);
        for (TextView view : views)
            if (view.getText().toString().equals(text)) {
                View row = view;
                while (row.getParent() != list) row = (View) row.getParent();
                return row;
            }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void orderListDragIsSavedAndHandedBack() throws Exception {
        RecordListAct list = openGrid();
        list.findViewById(R.id.rightLayout).performClick();
        RecordOrderAct order = next(list, RecordOrderAct.class);
        layout(order);
        layout(order);
        ListView rows = (ListView) order.findViewById(R.id.listView);
        // Records the title id of the type in row 0 before the drag.
        int first = CommonUtils.findTitleIdInRecords(order, (String) rows.getAdapter().getItem(0));
        View a = rows.getChildAt(0), b = rows.getChildAt(2);
        // The press is held 5 px in from the row's right edge and moved down to the middle of row
        // 2.
        touch(rows, MotionEvent.ACTION_DOWN, a.getRight() - 5, a.getTop() + a.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        touch(rows, MotionEvent.ACTION_MOVE, a.getRight() - 5, b.getTop() + b.getHeight() / 2f);
        touch(rows, MotionEvent.ACTION_UP, a.getRight() - 5, b.getTop() + b.getHeight() / 2f);
        // The right caption button saves the new order, which must put the first type at index 2.
        order.findViewById(R.id.rightLayout).performClick();
        assertEquals(first, RecordOrderAct.loadTypeOrder()[2]);
        done(order);
        // After done() hands the result back, the grid already shows the type at position 2.
        assertEquals(first, ((GridView) list.findViewById(R.id.gridView)).getAdapter().getItem(2));
    }

    @Test
    public void pumpingSidesKeepTheirAmounts() throws Exception {
        RecordEditAct editor = openEditor(R.string.record_pumping);
        layout(editor);
        editor.findViewById(R.id.leftTimerBtn).performClick();
        idle();
        editor.findViewById(R.id.right_fl_value).performClick();
        // The right amount is set to 80 through the first edit field of the picker.
        typeInPicker(R.id.meas_picker_editor_et1, "80");
        editor.findViewById(R.id.stop).performClick();
        pickInListDialog(0);
        back(editor);
        Record done = saved(CommonUtils.RecordType.RECORD_PUMPING);
        assertTrue(done.isDone);
        // The left side keeps its 50 and the right side gets 80, so value holds their sum: 50 + 80
        // = 130.
        assertEquals("50.0#80.0", done.lrValue);
        assertEquals(130f, done.value, 0.01f);
        // A new pumping record starts from the amounts used last.
        RecordEditAct again = openEditor(R.string.record_pumping);
        // A new pumping editor shows the right amount used last.
        assertTrue(text(again, R.id.right_fl_value), text(again, R.id.right_fl_value).contains("80"));
    }

    @Test
    public void finishedNursingEnteredByHandKeepsTheTwoHourLimit() throws Exception {
        RecordEditAct editor = openEditor(R.string.record_nursing);
        layout(editor);
        // The right caption view switches the editor to entering a finished record, which adds the
        // total-time view.
        editor.findViewById(R.id.rightLayoutFlow).performClick();
        layout(editor);
        assertNotNull(editor.findViewById(R.id.done_time_sum));
        TextView begin = (TextView) editor.findViewById(R.id.dateAndTimeI);
        ((ViewGroup) begin.getParent().getParent()).getChildAt(0).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        idle();
        // Dragging the first wheel down moves the start earlier.
        Launcher.dragDown((UIPickerView) picker.findViewById(R.id.pickerViewI), 1, 1);
        picker.findViewById(R.id.apply).performClick();
        idle();
        back(editor);
        Record done = saved(CommonUtils.RecordType.RECORD_NURSING);
        assertTrue(done.isDone);
        // The start ends up more than 20 h in the past, yet the duration is 2 h within a minute,
        // so the end is held at start + 2 h.
        assertTrue(done.startTime < System.currentTimeMillis() - 20 * 3600000L);
        assertEquals(2 * 3600000L, done.endTime - done.startTime, 60000L);
    }

    @Test
    public void weightPickedInPoundsIsShownInKilograms() throws Exception {
        RecordEditAct editor = openEditor(R.string.record_weight);
        layout(editor);
        View value = ((ViewGroup) editor.findViewById(R.id.value).getParent()).getChildAt(0);
        value.performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.meas_picker_editor_meas2).performClick();
        // The unit button in the picker starts the measure settings for REQUEST_MEASURE, so done()
        // later hands the result back to the editor.
        assertEquals(RecordEditAct.REQUEST_MEASURE, shadowOf(editor).peekNextStartedActivityForResult().requestCode);
        SettingsMeasAct meas = next(editor, SettingsMeasAct.class);
        layout(meas);
        View weightRow = row(meas.findViewById(R.id.listView), meas.getString(R.string.meas_weight));
        ((ViewGroup) weightRow.findViewById(R.id.radioGroup)).getChildAt(1).performClick();
        back(meas);
        // The editor reopens the picker, now in pounds.
        typeInPicker(R.id.meas_picker_editor_et2, "11");
        back(editor);
        Record weight = saved(CommonUtils.RecordType.RECORD_WEIGHT);
        // 11 lb is stored as kilograms: 11 × 0.4536 ≈ 4.99.
        assertEquals(4.99f, weight.value, 0.01f);

        // The weight unit is set back to 0, so the timeline opens the record in kilograms.
        PreferenceStore.getInstance().putInt("KEY_WEIGHT_MEAS", 0);
        RecordEditAct shown = openFromTimeline();
        // The stored 4.99 is shown starting with "5", followed by the kilogram unit.
        assertTrue(text(shown, R.id.value), text(shown, R.id.value).startsWith("5"));
        assertTrue(text(shown, R.id.value), text(shown, R.id.value).contains(shown.getString(R.string.meas_unit_weight_kg)));
    }

    /** The picker keeps a typed head size, chest size and weight, whole or with a decimal; each is saved and shown. */
    @Test
    public void typedMeasurementsAreSavedAndShownOnTheTimeline() throws Exception {
        Object[][] typed = {{CommonUtils.RecordType.RECORD_HEAD_SIZE, "45"}, {CommonUtils.RecordType.RECORD_CHEST_SIZE, "41.5"},
                {CommonUtils.RecordType.RECORD_WEIGHT, "4.2"}};
        // Each type is typed in the second edit field, which takes whole and decimal values alike,
        // and the stored value must equal the typed text parsed as a float.
        for (Object[] measure : typed) {
            CommonUtils.RecordType type = (CommonUtils.RecordType) measure[0];
            RecordEditAct editor = openEditor(type.getNameResId());
            layout(editor);
            ((ViewGroup) editor.findViewById(R.id.value).getParent()).getChildAt(0).performClick();
            typeInPicker(R.id.meas_picker_editor_et2, (String) measure[1]);
            back(editor);
            assertEquals(Float.parseFloat((String) measure[1]), saved(type).value, 0.001f);
        }
        StringBuilder shown = new StringBuilder();
        // The texts of every row are joined with "|", and each typed value must appear followed by
        // a space.
        for (View row : timelineRows())
            for (TextView text : views(row, TextView.class))
                shown.append(text.getText()).append('|');
        for (Object[] measure : typed)
            assertTrue(shown.toString(), shown.toString().contains(measure[1] + " "));
    }

    @Test
    public void bottleAmountIsRemembered() throws Exception {
        RecordEditAct editor = openEditor(R.string.record_bottle);
        layout(editor);
        ((ViewGroup) editor.findViewById(R.id.value).getParent()).getChildAt(0).performClick();
        // 120 is typed in the first edit field; the new editor opened next starts from that
        // amount.
        typeInPicker(R.id.meas_picker_editor_et1, "120");
        back(editor);
        assertEquals(120f, saved(CommonUtils.RecordType.RECORD_BOTTLE).value, 0.01f);
        RecordEditAct again = openEditor(R.string.record_bottle);
        assertTrue(text(again, R.id.value), text(again, R.id.value).startsWith("120"));
    }

    @Test
    public void builtInTagPickedThenCustomTagDeletedAndDefaultsRestored() throws Exception {
        RecordEditAct editor = openEditor(R.string.record_diaper);
        layout(editor);
        editor.findViewById(R.id.tagEdit).performClick();
        RecordTagAct tags = next(editor, RecordTagAct.class);
        layout(tags);
        TextView dirty = null;
        for (TextView chip : views(tags.findViewById(R.id.flowLayout), TextView.class))
            if (chip.getText().toString().equals(editor.getString(R.string.record_tag_diaper_2))) dirty = chip;
        assertNotNull("built-in tag not offered", dirty);
        dirty.performClick();
        done(tags);
        editor.findViewById(R.id.tagEdit).performClick();
        tags = next(editor, RecordTagAct.class);
        // The second "Red" is refused, so only one Red chip appears below.
        for (String label : new String[]{"Blue", "Red", "Red"}) { // the second "Red" is refused
            ((EditText) tags.findViewById(R.id.edit)).setText(label);
            tags.findViewById(R.id.add).performClick();
        }
        layout(tags);
        String baby = babyId();
        TagManager manager = TagManager.getInstance();
        // The right caption button is visible once custom tags exist.
        assertEquals(View.VISIBLE, tags.findViewById(R.id.rightLayout).getVisibility());
        List<TextView> chips = views(tags.findViewById(R.id.flowLayout), TextView.class);
        assertEquals(1, chips.stream().filter(chip -> chip.getText().toString().contains("Red")).count());
        // A long click on the Blue chip asks for confirmation, and the first entry of that dialog
        // deletes it.
        for (TextView chip : chips) if (chip.getText().toString().contains("Blue")) chip.performLongClick();
        pickInListDialog(0);
        List<String> stored = Arrays.asList(manager.loadTagLabels(baby, CommonUtils.RecordType.RECORD_DIAPER, false));
        assertTrue(stored.toString(), !stored.contains("[ Blue ]") && stored.contains("[ Red ]"));

        // The right caption button asks to restore the defaults; after confirming, containsAllTags
        // is false for the diaper type and the button is hidden.
        tags.findViewById(R.id.rightLayout).performClick();
        pickInListDialog(0);
        assertTrue(!manager.containsAllTags(baby, CommonUtils.RecordType.RECORD_DIAPER));
        assertEquals(View.INVISIBLE, tags.findViewById(R.id.rightLayout).getVisibility());
        back(tags);
        back(editor);
        Record diaper = saved(CommonUtils.RecordType.RECORD_DIAPER);
        // The record keeps the built-in tag's id, picked before the custom tags were added and
        // removed.
        assertEquals(String.valueOf(TagManager.TagEnums.TagDiaper.RECORD_TAG_DIAPER_2.getId()), diaper.tag);
    }

    /** Saves a new record with the note through the editor; a tag, if given, is picked on the tag screen after adding the new ones. */
    private Record saveNew(int titleStrId, String note, String tag, String... newTags) throws Exception {
        RecordEditAct editor = openEditor(titleStrId);
        layout(editor);
        if (tag != null) {
            editor.findViewById(R.id.tagEdit).performClick();
            RecordTagAct tags = next(editor, RecordTagAct.class);
            layout(tags);
            for (String label : newTags) {
                ((EditText) tags.findViewById(R.id.edit)).setText(label);
                tags.findViewById(R.id.add).performClick();
            }
            layout(tags);
            // Every chip whose text contains the tag is tapped.
            for (TextView chip : views(tags.findViewById(R.id.flowLayout), TextView.class))
                if (chip.getText().toString().contains(tag)) chip.performClick();
            done(tags);
        }
        ((EditText) editor.findViewById(R.id.note)).setText(note);
        back(editor);
        // The note is used as the key to find the saved record, so each call must pass a distinct
        // note.
        for (Record r : records()) if (note.equals(r.note)) return r;
        throw new AssertionError("not saved: " + note);
    }

    @Test
    public void filterKeptAfterReopenHidesByDateTypeAndTag() throws Exception {
        Record pink = saveNew(R.string.record_diaper, "pink", "Pink", "Pink", "Gray");
        Record gray = saveNew(R.string.record_diaper, "gray", "Gray");
        Record old = saveNew(R.string.record_diaper, "old", null);
        // "old" is saved without picking a tag, yet it carries gray's tag, so the editor keeps the
        // tag used last.
        assertEquals(gray.tag, old.tag);
        // old is moved 150 days (150 × 86400000 ms) back so that the date filter leaves it out.
        old.startTime -= 150 * 86400000L;
        db().updateRecord(old);
        saveNew(R.string.record_note, "memo", null);

        main.findViewById(R.id.rightLayoutI).performClick();
        RecordFilterAct filter = next(main, RecordFilterAct.class);
        layout(filter);
        // The reset option is tapped first, then the start date is opened.
        filter.findViewById(R.id.reopenResetLayout).performClick();
        filter.findViewById(R.id.start).performClick();
        idle();
        String from = text(filter, R.id.startTimeTxt);
        List<UIPickerView> pickers = views(filter.getWindow().getDecorView(), UIPickerView.class);
        layout(filter);
        Launcher.dragDown(pickers.get(0), 1, 1);
        String start = text(filter, R.id.startTimeTxt);
        // The start text must now be earlier than it was, compared as strings.
        assertTrue(start + " from " + from, start.compareTo(from) < 0);
        // Tapping the note row in the quick list unchecks the note type.
        row(filter.findViewById(R.id.listView), filter.getString(R.string.record_note)).performClick();
        // Advanced: the diaper's tags (the type wheel starts on it); "Pink" is unchecked.
        filter.findViewById(R.id.radioII).performClick();
        ListView tagRows = (ListView) filter.findViewById(R.id.listView);
        for (int i = 0; i < tagRows.getAdapter().getCount(); i++) {
            View row = tagRows.getAdapter().getView(i, null, tagRows);
            if (text(row, R.id.name).equals("Pink*")) row.performClick();
        }
        back(filter);

        List<String> shown = new ArrayList<>();
        for (View row : timelineRows()) shown.add(text(row, R.id.desc));
        // Only gray is left: pink is hidden by its tag, old by the date, and memo by its type.
        assertEquals(Arrays.asList("gray"), shown);

        main.findViewById(R.id.rightLayoutI).performClick();
        RecordFilterAct again = next(main, RecordFilterAct.class);
        // Reopening the filter restores the start date and both quick and advanced checks.
        assertEquals(start, text(again, R.id.startTimeTxt));
        assertTrue(!again.isQuickChecked(R.string.record_note) && again.isQuickChecked(R.string.record_diaper));
        assertTrue(!again.isAdvancedChecked(R.string.record_diaper, pink.tag) && again.isAdvancedChecked(R.string.record_diaper, gray.tag));
    }

    @Test
    public void latestUpdatesListRecordsWithRoleAndTime() throws Exception {
        // One diaper record is saved by leaving a new diaper editor.
        back(openEditor(R.string.record_diaper));
        main.findViewById(R.id.leftLayout).performClick();
        menuEntry(main, R.string.record_latest_updates).performClick();
        LatestUpdatesAct latest = next(main, LatestUpdatesAct.class);
        layout(latest);
        View row = ((ListView) latest.findViewById(R.id.listView)).getChildAt(0);
        // The first row names the record type, the mother role and today's date.
        assertEquals(main.getString(R.string.record_diaper), text(row, R.id.name));
        assertEquals(main.getString(R.string.role_mother), text(row, R.id.role));
        assertTrue(text(row, R.id.time).contains(CommonUtils.formatDateYmd(latest, System.currentTimeMillis())));
    }
}
