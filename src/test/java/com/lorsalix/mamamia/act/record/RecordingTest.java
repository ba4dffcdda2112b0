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
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.app.Dialog;
import android.app.NotificationManager;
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
import org.robolectric.shadows.ShadowDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    private MainAct main;

    @Before
    public void setUp() throws Exception {
        Launcher.serveBinds();
        Robolectric.buildService(TimeTickerService.class).get().clearSlots();
        TickerRemindService.shownTypes.clear();
        main = Launcher.startMain();
    }

    /** Opens the screen the activity started last and checks its class. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " not started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        Launcher.nextStarted();
        shadowOf(from).getNextStartedActivity();
        return cls.cast(Launcher.open(intent));
    }

    private RecordListAct openGrid() throws Exception {
        main.findViewById(R.id.rightLayout).performClick();
        return next(main, RecordListAct.class);
    }

    private RecordEditAct openEditor(int titleStrId) throws Exception {
        RecordListAct list = openGrid();
        GridView grid = (GridView) list.findViewById(R.id.gridView);
        int position = indexOf(grid, titleStrId);
        grid.performItemClick(null, position, position);
        Intent intent = shadowOf(list).peekNextStartedActivity();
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
        assertEquals(3, grid.getNumColumns());
        int first = (Integer) grid.getAdapter().getItem(0);
        View a = grid.getChildAt(0), b = grid.getChildAt(4);
        touch(grid, MotionEvent.ACTION_DOWN, a.getLeft() + 5, a.getTop() + 5);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        touch(grid, MotionEvent.ACTION_MOVE, b.getLeft() + 5, b.getTop() + 5);
        touch(grid, MotionEvent.ACTION_UP, b.getLeft() + 5, b.getTop() + 5);
        assertEquals(first, RecordOrderAct.applyBackgrounds()[4]);

        RecordEditAct editor = openEditor(R.string.record_diaper);
        assertEquals(list.getString(R.string.record_diaper), ((android.widget.TextView) editor.findViewById(R.id.captionTitle)).getText().toString());
    }

    /** Lets the services' one-second ticks arrive. */
    private static void tick() throws InterruptedException {
        Thread.sleep(1200);
        idle();
    }

    private static void back(RecordEditAct editor) {
        editor.findViewById(R.id.leftLayout).performClick();
        idle();
    }

    /** Taps the first entry of the given group of the list dialog shown last. */
    private static void pickInListDialog(int group) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<ListView> lists = views(dialog.getWindow().getDecorView(), ListView.class);
        lists.get(group).performItemClick(null, 0, 0);
        idle();
    }

    private static Record saved(CommonUtils.RecordType type) {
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
        assertEquals(View.VISIBLE, editor.findViewById(R.id.rightLayoutFlow).getVisibility());
        // BroadcastUtil: the minute tick refreshes the clock of a new timed record.
        ((TextView) editor.findViewById(R.id.dateAndTimeI)).setText("");
        editor.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        assertTrue(text(editor, R.id.dateAndTimeI).length() > 0);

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

        tick();
        assertEquals("01", text(editor, R.id.cenTime3));
        NotificationManager nm = (NotificationManager) editor.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        editor.findViewById(R.id.timerBtn).performClick();
        pickInListDialog(0);
        Record done = saved(CommonUtils.RecordType.RECORD_SLEEP);
        assertTrue(done.isDone);
        assertTrue(done.endTime >= done.startTime + 1000);
        TimeTickerService service = Robolectric.buildService(TimeTickerService.class).get();
        assertEquals(null, service.getSlots(""));
        assertEquals(null, service.getSlots(done.recordId));
        tick();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void nursingTimersFinishedFromTheOverduePopup() throws Exception {
        RecordEditAct editor = openEditor(R.string.record_nursing);
        layout(editor);
        editor.findViewById(R.id.leftTimerBtn).performClick();
        idle();
        tick();
        editor.findViewById(R.id.rightTimerBtn).performClick();
        idle();
        tick();
        back(editor);
        assertEquals(1, editor.getLastNursingSide());
        Record running = saved(CommonUtils.RecordType.RECORD_NURSING);
        assertTrue(!running.isDone);
        running.startTime -= 10 * 60000L;
        db().updateRecord(running);

        // The editor is gone, so the overdue check runs again.
        TickerRemindService.paused = false;
        tick();
        Intent popIntent = Launcher.nextStarted();
        assertEquals(RecordTickPopAct.class.getName(), popIntent.getComponent().getClassName());
        Activity pop = Launcher.open(popIntent);
        pop.findViewById(R.id.action1).performClick();
        Intent toMain = shadowOf(pop).getNextStartedActivity();
        assertEquals(MainAct.class.getName(), toMain.getComponent().getClassName());
        MainAct main2 = (MainAct) Launcher.open(toMain);
        RecordEditAct finish = next(main2, RecordEditAct.class);
        layout(finish);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        pickInListDialog(0);
        back(finish);
        Record done = saved(CommonUtils.RecordType.RECORD_NURSING);
        assertTrue(done.isDone);
        String[] sides = done.lrDuration.split("#");
        assertTrue(done.lrDuration, Long.parseLong(sides[0]) >= 1000 && Long.parseLong(sides[1]) >= 1000);
        assertEquals(null, Robolectric.buildService(TimeTickerService.class).get().getSlots(done.recordId));

        // A new nursing record names the side used last.
        RecordEditAct again = openEditor(R.string.record_nursing);
        assertEquals(1, again.getLastNursingSide());
    }

    @Test
    public void overdueSwitchIsKeptPerTypeAndPopupPostpones() throws Exception {
        main.findViewById(R.id.leftLayout).performClick();
        ViewGroup menu = (ViewGroup) main.findViewById(R.id.menuList);
        for (int i = 0; i < menu.getChildCount(); i++)
            if (((TextView) menu.getChildAt(i)).getText().toString().equals(main.getString(R.string.settings_tick_remind)))
                menu.getChildAt(i).performClick();
        SettingsTickRemindAct settings = next(main, SettingsTickRemindAct.class);
        layout(settings);
        ListView list = (ListView) settings.findViewById(R.id.listView);
        View first = list.getChildAt(0).findViewById(R.id.checkMark);
        first.performClick();
        int off = 0;
        for (CommonUtils.RecordType type : new CommonUtils.RecordType[]{CommonUtils.RecordType.RECORD_NURSING,
                CommonUtils.RecordType.RECORD_PUMPING, CommonUtils.RecordType.RECORD_SLEEP, CommonUtils.RecordType.RECORD_ACTIVITY})
            if (!TickerRemindService.isEnabled(type)) off++;
        assertEquals(1, off);

        Record sleep = new Record("b", "r9", CommonUtils.RecordType.RECORD_SLEEP, System.currentTimeMillis() - 3 * 3600000L, -1);
        sleep.isDone = false;
        Activity pop = Launcher.open(new Intent(main, RecordTickPopAct.class).putExtra("record", sleep));
        pop.findViewById(R.id.action2).performClick();
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(R.id.min_15_later, 0);
        long next = TickerRemindService.getNextTime(sleep) - System.currentTimeMillis();
        assertTrue(next > 14 * 60000L && next <= 15 * 60000L);
        assertTrue(pop.isFinishing());
    }

    @Test
    public void customTagAddedPickedAndSavedWithNoteThenEditedAndDeleted() throws Exception {
        RecordEditAct editor = openEditor(R.string.record_diaper);
        layout(editor);
        editor.findViewById(R.id.tagEdit).performClick();
        Intent tagIntent = shadowOf(editor).peekNextStartedActivity();
        RecordTagAct tags = next(editor, RecordTagAct.class);
        layout(tags);
        ((EditText) tags.findViewById(R.id.edit)).setText("Blue");
        tags.findViewById(R.id.add).performClick();
        layout(tags);
        List<TextView> chips = views(tags.findViewById(R.id.flowLayout), TextView.class);
        TextView blue = null;
        for (TextView chip : chips) if (chip.getText().toString().contains("Blue")) blue = chip;
        assertNotNull(blue);
        blue.performClick();
        idle();
        assertTrue(tags.isFinishing());
        shadowOf(editor).receiveResult(tagIntent, Activity.RESULT_OK, shadowOf(tags).getResultIntent());
        idle();
        ((EditText) editor.findViewById(R.id.note)).setText("wet");
        back(editor);
        Record diaper = saved(CommonUtils.RecordType.RECORD_DIAPER);
        assertEquals("wet", diaper.note);
        assertTrue(com.lorsalix.mamamia.util.TagManager.getInstance().getTagText(diaper.type, diaper.tag).contains("Blue"));

        // The timeline opens the saved record; a changed note is saved on back, then the record is deleted.
        MainAct timeline = (MainAct) Launcher.open(new Intent(main, MainAct.class));
        layout(timeline);
        List<View> rows = views(timeline.findViewById(R.id.listView), View.class);
        for (View row : rows) if (row.getId() == R.id.content_view) { row.performClick(); break; }
        RecordEditAct edit = next(timeline, RecordEditAct.class);
        layout(edit);
        assertEquals("wet", text(edit, R.id.note));
        ((EditText) edit.findViewById(R.id.note)).setText("dry");
        back(edit);
        assertEquals("dry", saved(CommonUtils.RecordType.RECORD_DIAPER).note);
        assertEquals(1, records().size());
        RecordEditAct delete = (RecordEditAct) Launcher.open(new Intent(main, RecordEditAct.class)
                .putExtra("titleStrId", R.string.record_diaper).putExtra("record", saved(CommonUtils.RecordType.RECORD_DIAPER)));
        delete.findViewById(R.id.rightLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_normal_yes).performClick();
        idle();
        assertEquals(0, records().size());
        assertTrue(delete.isFinishing());
    }

    /** Types the amount into the picker dialog shown last, as a user may instead of scrolling, and applies. */
    private static void typeInPicker(int editId, String amount) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        idle();
        ((EditText) dialog.findViewById(editId)).setText(amount);
        dialog.findViewById(R.id.apply).performClick();
        idle();
    }

    /** Drags a column of the picker down by the given number of rows, to earlier values, and lets it settle. */
    private static void dragDown(UIPickerView picker, int column, int rows) {
        ListView wheel = (ListView) picker.getChildAt(column);
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 4f, step = wheel.getChildAt(0).getHeight();
        float slop = android.view.ViewConfiguration.get(wheel.getContext()).getScaledTouchSlop();
        long down = SystemClock.uptimeMillis();
        List<MotionEvent> events = new ArrayList<>();
        events.add(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= rows * 4; i++)
            events.add(MotionEvent.obtain(down, down + i * 50, MotionEvent.ACTION_MOVE, x, y + slop + step * i / 4f, 0));
        events.add(MotionEvent.obtain(down, down + rows * 200 + 500, MotionEvent.ACTION_MOVE, x, y + slop + step * rows, 0));
        events.add(MotionEvent.obtain(down, down + rows * 200 + 600, MotionEvent.ACTION_UP, x, y + slop + step * rows, 0));
        for (MotionEvent event : events) {
            wheel.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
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
        Intent orderIntent = shadowOf(list).peekNextStartedActivity();
        RecordOrderAct order = next(list, RecordOrderAct.class);
        layout(order);
        layout(order);
        ListView rows = (ListView) order.findViewById(R.id.listView);
        int first = CommonUtils.findTitleIdInRecords(order, (String) rows.getAdapter().getItem(0));
        View a = rows.getChildAt(0), b = rows.getChildAt(2);
        touch(rows, MotionEvent.ACTION_DOWN, a.getRight() - 5, a.getTop() + a.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        touch(rows, MotionEvent.ACTION_MOVE, a.getRight() - 5, b.getTop() + b.getHeight() / 2f);
        touch(rows, MotionEvent.ACTION_UP, a.getRight() - 5, b.getTop() + b.getHeight() / 2f);
        order.findViewById(R.id.rightLayout).performClick();
        assertEquals(first, RecordOrderAct.applyBackgrounds()[2]);
        shadowOf(list).receiveResult(orderIntent, Activity.RESULT_OK, shadowOf(order).getResultIntent());
        assertEquals(first, ((GridView) list.findViewById(R.id.gridView)).getAdapter().getItem(2));
    }

    @Test
    public void pumpingSidesKeepTheirAmounts() throws Exception {
        RecordEditAct editor = openEditor(R.string.record_pumping);
        layout(editor);
        editor.findViewById(R.id.leftTimerBtn).performClick();
        idle();
        editor.findViewById(R.id.right_fl_value).performClick();
        typeInPicker(R.id.meas_picker_editor_et1, "80");
        editor.findViewById(R.id.stop).performClick();
        pickInListDialog(0);
        back(editor);
        Record done = saved(CommonUtils.RecordType.RECORD_PUMPING);
        assertTrue(done.isDone);
        assertEquals("50.0#80.0", done.lrValue);
        assertEquals(130f, done.value, 0.01f);
        // A new pumping record starts from the amounts used last.
        RecordEditAct again = openEditor(R.string.record_pumping);
        assertTrue(text(again, R.id.right_fl_value), text(again, R.id.right_fl_value).contains("80"));
    }

    @Test
    public void finishedNursingEnteredByHandKeepsTheTwoHourLimit() throws Exception {
        RecordEditAct editor = openEditor(R.string.record_nursing);
        layout(editor);
        editor.findViewById(R.id.rightLayoutFlow).performClick();
        layout(editor);
        assertNotNull(editor.findViewById(R.id.done_time_sum));
        TextView begin = (TextView) editor.findViewById(R.id.dateAndTimeI);
        ((ViewGroup) begin.getParent().getParent()).getChildAt(0).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        idle();
        dragDown((UIPickerView) picker.findViewById(R.id.pickerViewI), 1, 1);
        picker.findViewById(R.id.apply).performClick();
        idle();
        back(editor);
        Record done = saved(CommonUtils.RecordType.RECORD_NURSING);
        assertTrue(done.isDone);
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
        Intent measIntent = shadowOf(editor).peekNextStartedActivity();
        assertEquals(RecordEditAct.REQUEST_CODE_TWO, shadowOf(editor).getNextStartedActivityForResult().requestCode);
        SettingsMeasAct meas = (SettingsMeasAct) Launcher.open(measIntent);
        layout(meas);
        View weightRow = row(meas.findViewById(R.id.listView), meas.getString(R.string.meas_weight));
        ((ViewGroup) weightRow.findViewById(R.id.radioGroup)).getChildAt(1).performClick();
        meas.findViewById(R.id.leftLayout).performClick();
        shadowOf(editor).receiveResult(measIntent, Activity.RESULT_OK, shadowOf(meas).getResultIntent());
        idle();
        // The editor reopens the picker, now in pounds.
        typeInPicker(R.id.meas_picker_editor_et2, "11");
        back(editor);
        Record weight = saved(CommonUtils.RecordType.RECORD_WEIGHT);
        assertEquals(4.99f, weight.value, 0.01f);

        PreferenceStore.getInstance().putInt("KEY_WEIGHT_MEAS", 0);
        RecordEditAct shown = (RecordEditAct) Launcher.open(new Intent(main, RecordEditAct.class)
                .putExtra("titleStrId", R.string.record_weight).putExtra("record", weight));
        assertTrue(text(shown, R.id.value), text(shown, R.id.value).startsWith("5"));
        assertTrue(text(shown, R.id.value), text(shown, R.id.value).contains(shown.getString(R.string.meas_unit_weight_kg)));
    }

    @Test
    public void bottleAmountIsRemembered() throws Exception {
        RecordEditAct editor = openEditor(R.string.record_bottle);
        layout(editor);
        ((ViewGroup) editor.findViewById(R.id.value).getParent()).getChildAt(0).performClick();
        typeInPicker(R.id.meas_picker_editor_et1, "120");
        back(editor);
        assertEquals(120f, saved(CommonUtils.RecordType.RECORD_BOTTLE).value, 0.01f);
        RecordEditAct again = openEditor(R.string.record_bottle);
        assertTrue(text(again, R.id.value), text(again, R.id.value).startsWith("120"));
    }

    @Test
    public void photoChosenFromGalleryIsSavedWithTheRecord() throws Exception {
        File picked = Launcher.image(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png"));
        RecordEditAct editor = openEditor(R.string.record_milestone_event);
        layout(editor);
        editor.findViewById(R.id.newPic).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        List<ListView> lists = views(menu.getWindow().getDecorView(), ListView.class);
        lists.get(0).performItemClick(lists.get(0).getAdapter().getView(1, null, lists.get(0)), 1, 1);
        Intent pick = shadowOf(editor).peekNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.editPic).getVisibility());
        back(editor);
        Record record = saved(CommonUtils.RecordType.RECORD_MILESTONE_EVENT);
        java.util.Map<CommonUtils.Attachment, Long> photos = db().getRecordAttachments(record.recordId);
        assertEquals(1, photos.size());
        File stored = new File(photos.keySet().iterator().next().path);
        assertTrue(stored.getPath(), stored.length() > 0);
    }

    @Test
    public void customTagDeletedAndDefaultsRestored() throws Exception {
        RecordEditAct editor = openEditor(R.string.record_diaper);
        layout(editor);
        editor.findViewById(R.id.tagEdit).performClick();
        RecordTagAct tags = next(editor, RecordTagAct.class);
        for (String label : new String[]{"Blue", "Red"}) {
            ((EditText) tags.findViewById(R.id.edit)).setText(label);
            tags.findViewById(R.id.add).performClick();
        }
        layout(tags);
        String baby = babyId();
        TagManager manager = TagManager.getInstance();
        assertEquals(View.VISIBLE, tags.findViewById(R.id.rightLayout).getVisibility());
        List<TextView> chips = views(tags.findViewById(R.id.flowLayout), TextView.class);
        for (TextView chip : chips) if (chip.getText().toString().contains("Blue")) chip.performLongClick();
        pickInListDialog(0);
        List<String> stored = Arrays.asList(manager.loadTagLabels(baby, CommonUtils.RecordType.RECORD_DIAPER, false));
        assertTrue(stored.toString(), !stored.contains("[ Blue ]") && stored.contains("[ Red ]"));

        tags.findViewById(R.id.rightLayout).performClick();
        pickInListDialog(0);
        assertTrue(!manager.containsAllTags(baby, CommonUtils.RecordType.RECORD_DIAPER));
        assertEquals(View.INVISIBLE, tags.findViewById(R.id.rightLayout).getVisibility());
    }

    @Test
    public void filterKeptAfterReopenHidesAType() throws Exception {
        openEditor(R.string.record_diaper).findViewById(R.id.leftLayout).performClick();
        RecordEditAct memo = openEditor(R.string.record_note);
        ((EditText) memo.findViewById(R.id.note)).setText("memo");
        back(memo);

        main.findViewById(R.id.rightLayoutI).performClick();
        Intent filterIntent = shadowOf(main).peekNextStartedActivity();
        RecordFilterAct filter = next(main, RecordFilterAct.class);
        layout(filter);
        filter.findViewById(R.id.reopenResetLayout).performClick();
        filter.findViewById(R.id.start).performClick();
        idle();
        String from = text(filter, R.id.startTimeTxt);
        List<UIPickerView> pickers = views(filter.getWindow().getDecorView(), UIPickerView.class);
        layout(filter);
        dragDown(pickers.get(0), 1, 1);
        String start = text(filter, R.id.startTimeTxt);
        assertTrue(start + " from " + from, start.compareTo(from) < 0);
        row(filter.findViewById(R.id.listView), filter.getString(R.string.record_diaper)).performClick();
        filter.findViewById(R.id.leftLayout).performClick();
        shadowOf(main).receiveResult(filterIntent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());

        MainAct timeline = (MainAct) Launcher.open(new Intent(main, MainAct.class));
        layout(timeline);
        List<TextView> shown = views(timeline.findViewById(R.id.listView), TextView.class);
        StringBuilder texts = new StringBuilder();
        for (TextView view : shown) texts.append(view.getText()).append('|');
        assertTrue(texts.toString(), texts.indexOf(main.getString(R.string.record_note)) >= 0);
        assertTrue(texts.toString(), texts.indexOf(main.getString(R.string.record_diaper)) < 0);

        RecordFilterAct again = (RecordFilterAct) Launcher.open(new Intent(main, RecordFilterAct.class));
        assertEquals(start, text(again, R.id.startTimeTxt));
        assertTrue(!again.isQuickChecked(R.string.record_diaper) && again.isQuickChecked(R.string.record_note));
    }

    @Test
    public void latestUpdatesListRecordsWithRoleAndTime() throws Exception {
        back(openEditor(R.string.record_diaper));
        main = (MainAct) Launcher.open(new Intent(main, MainAct.class));
        main.findViewById(R.id.leftLayout).performClick();
        menuEntry(main, R.string.record_latest_updates).performClick();
        LatestUpdatesAct latest = next(main, LatestUpdatesAct.class);
        layout(latest);
        View row = ((ListView) latest.findViewById(R.id.listView)).getChildAt(0);
        assertEquals(main.getString(R.string.record_diaper), text(row, R.id.name));
        assertEquals(main.getString(R.string.role_mother), text(row, R.id.role));
        assertTrue(text(row, R.id.time).contains(CommonUtils.formatDateYmd(latest, System.currentTimeMillis())));
    }
}
