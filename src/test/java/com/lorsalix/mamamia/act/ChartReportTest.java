/*
 * Robolectric tests that drive the app's chart and PDF report screens through their views. Each
 * test starts a local CloudServer, launches MainAct, saves a baby and stores its id as the current
 * one. It then seeds records in the database and opens a screen from MainAct's drawer. Helpers
 * open each started intent with Launcher, click pickers, list rows and dialogs, and poll with
 * await until background work shows up. Chart checks read MPAndroidChart data sets, and report
 * checks read the generated PDFs with iText and count the pages inside PDFView. tearDown stops
 * whichever server instance is current.
 */
package com.lorsalix.mamamia.act;

import static com.lorsalix.mamamia.Launcher.await;
import static com.lorsalix.mamamia.Launcher.db;
import static com.lorsalix.mamamia.Launcher.layout;
import static com.lorsalix.mamamia.Launcher.menuEntry;
import static com.lorsalix.mamamia.Launcher.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.Launcher;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.dailyGraph.DailyGraphAct;
import com.lorsalix.mamamia.act.growth.GrowthGraphAct;
import com.lorsalix.mamamia.act.pdfReport.ReportFolderAct;
import com.lorsalix.mamamia.act.pdfReport.ReportRequestAct;
import com.lorsalix.mamamia.act.pdfReport.ReportingAndReadAct;
import com.lorsalix.mamamia.act.record.RecordOrderAct;
import com.lorsalix.mamamia.act.summaryChart.SummaryChartListAct;
import com.lorsalix.mamamia.server.CloudServer;
import com.lorsalix.mamamia.uiCustomVs.view.picker.UIPickerView;
import com.github.barteksc.pdfviewer.PDFView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChartReportTest {

    /**
     * Milliseconds in one day (24 * 60 * 60 * 1000). Used to place records relative to now or to
     * the birthday.
     */
    private static final long DAY = 86400000L;
    /**
     * Replaced in some tests by a server started with port 0. tearDown stops this field, so it
     * always stops the latest instance.
     */
    private CloudServer server;
    private MainAct main;
    private CommonUtils.Baby baby;

    @Before
    public void setUp() throws Exception {
        // Started on MamaMiaCommon.SERVER_PORT before MainAct. The growth tests show the screens
        // fetch their reference data from this server, because restarting it with port 0 makes
        // that fetch fail.
        server = CloudServer.start(new File(RuntimeEnvironment.getApplication().getCacheDir(), "cloud"),
                MamaMiaCommon.SERVER_PORT, 0);
        Launcher.serveBinds();
        main = Launcher.startMain();
        // The birthday is 40 days before now. The growth records at days 14, 21 and 35 therefore
        // all fall between birth and today.
        baby = new CommonUtils.Baby(CommonUtils.generateRandomId(), "Mia", null, CommonUtils.Gender.FEMALE, CommonUtils.BloodType.A,
                System.currentTimeMillis() - 40 * DAY, "");
        db().saveBaby(baby);
        // The screens read the current baby from this preference.
        // growthChartOfAMissingBabyStillTakesAMeasure overwrites it with an unknown id.
        PreferenceStore.getInstance().putString("CURRENT_BABY_ID", baby.id);
    }

    @After
    public void tearDown() {
        // Null when setUp failed before the server was assigned.
        if (server != null) server.stop();
    }

    /**
     * Start and end are the same instant. A value of -1 is used for records without a measurement,
     * and the report's temperature range leaves those out. The record is inserted at once and
     * returned so callers can add a photo or tag and then call updateRecord.
     */
    private CommonUtils.Record record(CommonUtils.RecordType type, long start, float value, String note) {
        CommonUtils.Record r = new CommonUtils.Record(baby.id, CommonUtils.generateRandomId(), type, start, start);
        r.value = value;
        r.note = note;
        db().insertRecord(r);
        return r;
    }

    /** Clicks the drawer entry of the screen and opens what MainAct starts. */
    private Activity openFromMenu(Class<?> screen) throws Exception {
        // MainAct opens screens with startActivityForResult, so the intent is read from the
        // for-result queue. The class check proves the clicked caption belongs to the wanted
        // screen.
        menuEntry(main, menuCaption(screen)).performClick();
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Launcher.open(next);
    }

    /**
     * Any class not listed, ReportRequestAct included, maps to the report caption.
     */
    private static int menuCaption(Class<?> screen) {
        if (screen == DailyGraphAct.class) return R.string.act_graph_of_the_day;
        if (screen == GrowthGraphAct.class) return R.string.act_growth_graph;
        if (screen == SummaryChartListAct.class) return R.string.main_menu_summary_chart;
        return R.string.act_report;
    }

    /**
     * Counts the views two levels inside PDFView's first child. The tests compare this count with
     * PdfReader's page count, so they rely on one view per page.
     */
    private static int pdfPages(Activity act) {
        PDFView view = act.findViewById(R.id.pdfView);
        return ((ViewGroup) ((ViewGroup) view.getChildAt(0)).getChildAt(0)).getChildCount();
    }

    /**
     * Chart keeps its data in a non-public field named "data", so it is read by reflection. This
     * works for every chart type, and the caller casts the result to the data class it expects.
     */
    private static Object chartData(Chart<?> chart) throws Exception {
        java.lang.reflect.Field data = Chart.class.getDeclaredField("data");
        data.setAccessible(true);
        return data.get(chart);
    }

    /**
     * getColor(0) is the colour of a whole data set, so each set is either taken entirely or
     * skipped. The points of all matching sets are merged into one list.
     */
    private static List<Entry> sleepPoints(ScatterChart chart, int color) throws Exception {
        List<Entry> points = new ArrayList<>();
        for (IScatterDataSet s : ((ScatterData) chartData(chart)).getDataSets()) {
            ScatterDataSet set = (ScatterDataSet) s;
            for (int i = 0; i < set.getEntryCount(); i++)
                if (set.getColor(0) == color) points.add(set.getEntryForIndex(i));
        }
        return points;
    }

    @Test
    public void dailyGraphShowsSleepInItsHoursAndSavesTheToggles() throws Exception {
        // Midnight on the 1st of the current month, then 14 h and 30 min are added, which gives
        // 14:30. Seconds and milliseconds keep the values they had when the Calendar was created.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.HOUR_OF_DAY, 14);
        c.add(Calendar.MINUTE, 30);
        record(CommonUtils.RecordType.RECORD_SLEEP, c.getTimeInMillis(), -1, "");
        // the first run shows the first five types; sleep, ticked, shows in its hour
        final Activity graph = openGraph();
        // Sleep is not among the types ticked on a first run, so none of its points are drawn yet.
        assertTrue(sleepPoints(graph).isEmpty());
        // Ticking the sleep cell adds its data set. layout lets the list rebuild its chart before
        // the points are read.
        sleepCell(graph).performClick();
        layout(graph);
        List<Entry> sleep = sleepPoints(graph);
        assertEquals(1, sleep.size());
        // X is the hour of day as a fraction, 14 + 30/60 = 14.5. Y is a fixed 1 for a sleep mark.
        assertEquals(14.5f, sleep.get(0).getX(), 0.01f);
        assertEquals(1f, sleep.get(0).getY(), 0f);
        // The selection is saved as the string form of each type's resource id.
        assertTrue(PreferenceStore.getInstance().getStringSet(DailyGraphAct.SELECTED_FILTER_IDS_KEY, null)
                .contains(String.valueOf(R.string.record_sleep)));
        // unticked, it stays so when the graph is opened again
        sleepCell(graph).performClick();
        // Sleep was unticked just before closing. The reopened graph must read that choice back
        // from the preference store and draw no sleep points.
        Launcher.close(graph);
        assertTrue(sleepPoints(openGraph()).isEmpty());
    }

    private Activity openGraph() throws Exception {
        final Activity graph = openFromMenu(DailyGraphAct.class);
        // Re-lays out the graph on each poll until the list holds a ScatterChart, because the
        // charts are added only after loading finishes.
        await(() -> {
            layout(graph);
            return !views(graph.findViewById(R.id.listView), ScatterChart.class).isEmpty();
        });
        return graph;
    }

    private static List<Entry> sleepPoints(Activity graph) throws Exception {
        // Uses the first ScatterChart in the list and the integer colour this test expects for
        // sleep data sets.
        return sleepPoints(views(graph.findViewById(R.id.listView), ScatterChart.class).get(0), -12003341);
    }

    /**
     * Matches a cell by the text of its name TextView. Only children already laid out are
     * searched, so null means the sleep cell is not on screen.
     */
    private static View sleepCell(Activity graph) {
        GridView grid = graph.findViewById(R.id.gridView);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (graph.getString(R.string.record_sleep).equals(((TextView) grid.getChildAt(i).findViewById(R.id.name)).getText().toString()))
                return grid.getChildAt(i);
        return null;
    }

    @Test
    public void growthChartPlotsTheWeightsAgainstTheReferenceDownloadedOnce() throws Exception {
        // Days 14 and 35 after birth become x 2 and 5 on the weekly axis (14 / 7 and 35 / 7). The
        // head size at day 21 becomes x 3.
        record(CommonUtils.RecordType.RECORD_WEIGHT, baby.birthday + 14 * DAY, 3.9f, "");
        record(CommonUtils.RecordType.RECORD_WEIGHT, baby.birthday + 35 * DAY, 4.6f, "");
        record(CommonUtils.RecordType.RECORD_HEAD_SIZE, baby.birthday + 21 * DAY, 37.5f, "");
        final Activity growth = openFromMenu(GrowthGraphAct.class);
        final LineChart chart = growth.findViewById(R.id.chart1);
        // Chart data appears only after the reference has been fetched and saved at
        // growNormalDbPath, so the file must exist by then.
        await(() -> chart.getLineData() != null);
        assertTrue(new File(MamaMiaCommon.growNormalDbPath).isFile());

        pickMeasure(growth, 2); // head size
        ILineDataSet head = chart.getLineData().getDataSetByIndex(0);
        assertEquals(Arrays.asList(3f, 37.5f), Arrays.asList(head.getEntryForIndex(0).getX(), head.getEntryForIndex(0).getY()));
        pickMeasure(growth, 0); // weight
        List<ILineDataSet> sets = chart.getLineData().getDataSets();
        // The baby's own weights come first, then two reference curves. The sixth entries of the
        // lower and upper curves must bracket the 4.6 weight.
        assertEquals(3, sets.size());
        assertEquals(2, sets.get(0).getEntryCount());
        assertEquals(Arrays.asList(2f, 3.9f, 5f, 4.6f), Arrays.asList(sets.get(0).getEntryForIndex(0).getX(),
                sets.get(0).getEntryForIndex(0).getY(), sets.get(0).getEntryForIndex(1).getX(), sets.get(0).getEntryForIndex(1).getY()));
        Entry min = sets.get(1).getEntryForIndex(5), max = sets.get(2).getEntryForIndex(5);
        assertTrue(min.getY() < 4.6f && 4.6f < max.getY());
        // radioII switches the x axis, and the same two weights then sit at x 1 and 2.
        growth.findViewById(R.id.radioII).performClick();
        ILineDataSet months = chart.getLineData().getDataSetByIndex(0);
        assertEquals(Arrays.asList(1f, 2f), Arrays.asList(months.getEntryForIndex(0).getX(), months.getEntryForIndex(1).getX()));

        // The moved server cannot serve the reference, but the file saved earlier is reused. The
        // reopened screen loads its data and does not finish.
        server.stop();
        server = CloudServer.start(new File(RuntimeEnvironment.getApplication().getCacheDir(), "cloud"), 0, 0);
        final Activity again = openFromMenu(GrowthGraphAct.class);
        await(() -> ((LineChart) again.findViewById(R.id.chart1)).getLineData() != null);
        assertFalse(again.isFinishing());
    }

    @Test
    public void growthChartOfAMissingBabyStillTakesAMeasure() throws Exception {
        // the current baby is gone: no reference is loaded, picking a measure shows its name without a crash
        PreferenceStore.getInstance().putString("CURRENT_BABY_ID", "gone");
        // With no matching baby there is no chart data to wait for, so the test waits for the
        // saved reference file instead.
        final Activity growth = openFromMenu(GrowthGraphAct.class);
        await(() -> new File(MamaMiaCommon.growNormalDbPath).isFile());
        pickMeasure(growth, 2);
        // The name view shows the measure picked from the list, even though there is no baby to
        // plot.
        assertEquals(growth.getString(R.string.record_head_size), ((TextView) growth.findViewById(R.id.name)).getText().toString());
    }

    /** Opens GrowthListAct from the graph's measure button, clicks a row and hands its result back. */
    private static void pickMeasure(Activity growth, int row) throws Exception {
        ((View) growth.findViewById(R.id.name).getParent()).performClick();
        // The list screen opens for a result. The row index assumes that row is already laid out
        // as a child of the ListView.
        Activity list = Launcher.open(shadowOf(growth).getNextStartedActivityForResult().intent);
        layout(list);
        ((ListView) list.findViewById(R.id.listView)).getChildAt(row).performClick();
        // Robolectric does not pass results between activities by itself. The list's result code
        // and intent are handed to the graph by hand.
        shadowOf(growth).receiveResult(new Intent(growth, list.getClass()), shadowOf(list).getResultCode(),
                shadowOf(list).getResultIntent());
    }

    @Test
    public void growthChartClosesWhenTheReferenceCannotBeFetched() throws Exception {
        // The port 0 server cannot serve the reference. The screen must finish with the
        // load-failure toast and leave no reference file behind.
        server.stop();
        server = CloudServer.start(new File(RuntimeEnvironment.getApplication().getCacheDir(), "cloud"), 0, 0);
        final Activity growth = openFromMenu(GrowthGraphAct.class);
        await(growth::isFinishing);
        assertEquals(growth.getString(R.string.growth_normal_load_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(MamaMiaCommon.growNormalDbPath).exists());
    }

    @Test
    public void summaryChartListReturnsTheTypeAndMainShowsIt() throws Exception {
        // Dated one minute ago so it counts among today's records on MainAct.
        record(CommonUtils.RecordType.RECORD_DIAPER, System.currentTimeMillis() - 60000L, -1, "");
        Activity list = openFromMenu(SummaryChartListAct.class);
        layout(list);
        int position = -1;
        // The list rows follow the stored type order, so diaper's row index comes from that order.
        // It stays -1 if diaper is missing, and the row lookup then fails.
        int[] ids = RecordOrderAct.loadTypeOrder();
        for (int i = 0; i < ids.length; i++)
            if (ids[i] == R.string.record_diaper) position = i;
        ListView rows = list.findViewById(R.id.listView);
        // Scrolls so the diaper row is laid out. Its child index is its position minus the first
        // visible position.
        rows.setSelection(position);
        layout(list);
        rows.getChildAt(position - rows.getFirstVisiblePosition()).performClick();
        Intent result = shadowOf(list).getResultIntent();
        // The chosen type travels as its string resource id under "recordStrId".
        assertEquals(R.string.record_diaper, result.getIntExtra("recordStrId", -1));

        // The result is delivered to MainAct by hand. onResume is protected on Activity, so it is
        // invoked by reflection to make MainAct refresh its summary.
        shadowOf(main).receiveResult(new Intent(main, SummaryChartListAct.class), Activity.RESULT_OK, result);
        java.lang.reflect.Method resume = MainAct.class.getDeclaredMethod("onResume");
        resume.setAccessible(true);
        resume.invoke(main);
        TextView summary = main.findViewById(R.id.summaryText);
        assertEquals(View.VISIBLE, summary.getVisibility());
        // The expected text is the diaper label with a count of 1, the one record seeded above.
        assertEquals(String.format(main.getString(R.string.main_summary_today_fmt),
                CommonUtils.RecordType.RECORD_DIAPER.getLabel(main), 1), summary.getText().toString());
    }

    /** Waits for a yes/no offer other than the given dialog and accepts it. */
    private static void accept(Dialog previous) throws Exception {
        // A one-element array lets the lambda store the dialog it found. With previous null, any
        // showing dialog that has a yes button is accepted.
        final Dialog[] offer = new Dialog[1];
        await(() -> (offer[0] = ShadowDialog.getLatestDialog()) != previous && offer[0].isShowing()
                && offer[0].findViewById(R.id.dialog_normal_yes) != null);
        offer[0].findViewById(R.id.dialog_normal_yes).performClick();
    }

    /** Waits until the activity starts the screen (earlier started intents are passed over). */
    private static Intent awaitStarted(Activity activity, Class<?> screen) throws Exception {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so earlier started screens are
        // consumed until the wanted class appears.
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(screen.getName()));
        return next[0];
    }

    /**
     * Finds the TextView with the exact text and climbs its parents until it reaches the direct
     * child of the list. It throws when no row shows that text.
     */
    private static View row(ListView list, String text) {
        for (TextView view : views(list, TextView.class))
            if (view.getText().toString().equals(text)) {
                View row = view;
                while (row.getParent() != list) row = (View) row.getParent();
                return row;
            }
        throw new AssertionError("no row " + text);
    }

    /** Opens ReportRequestAct, sets the options through its views, begins: the missing fonts are fetched and the report screen is started. */
    private Intent requestReport(long start) throws Exception {
        // Every option is set through the screen's own views before the report is started.
        final Activity request = openFromMenu(ReportRequestAct.class);
        layout(request);
        request.findViewById(R.id.l2earSBox).performClick(); // oldest first
        // The finished report leaves out mood records, so this click turns the mood type off.
        row(request.findViewById(R.id.listView), request.getString(R.string.record_mood)).performClick();
        request.findViewById(R.id.radioII).performClick(); // the tags of diapers
        layout(request); // pick diapers on the type wheel: its animated preset doesn't settle under Robolectric
        // The type wheel is the sibling placed right after radioGroup in the same parent.
        ViewGroup types = (ViewGroup) request.findViewById(R.id.radioGroup).getParent();
        ((UIPickerView) types.getChildAt(types.indexOfChild(request.findViewById(R.id.radioGroup)) + 1))
                .selectValues(new String[]{request.getString(R.string.record_diaper)}, new boolean[1]);
        layout(request);
        // The finished report leaves out drydiaper, so this click turns the dry tag off.
        row(request.findViewById(R.id.listView), "dry*").performClick();

        // Clicking the start field shows its time wheel, the next sibling in the same box.
        View from = request.findViewById(R.id.start);
        from.performClick();
        layout(request);
        ViewGroup box = (ViewGroup) from.getParent();
        ((UIPickerView) box.getChildAt(box.indexOfChild(from) + 1)).setPickedTime(start, false); // the wheel settles on the day
        // The start field must show the picked day in the app's year-month-day format.
        assertEquals(CommonUtils.formatDateYmd(request, start), ((TextView) request.findViewById(R.id.startTimeTxt)).getText().toString());

        // Begin asks first about the fonts. accept then waits for the second offer, which is for
        // the PDF libraries.
        request.findViewById(R.id.rightLayout).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.dialog_normal_yes).performClick();
        accept(ask); // the PDF engine's libraries
        Intent next = awaitStarted(request, ReportingAndReadAct.class);
        // After both offers, both PDF libraries are present and both font files are non-empty.
        assertTrue(MamaMiaCommon.hasSystemLib("libjniPdfium.so") && MamaMiaCommon.hasSystemLib("libmodpdfium.so"));
        assertTrue(new File(MamaMiaCommon.droidFontPath).length() > 0);
        assertTrue(new File(MamaMiaCommon.huakangFontPath).length() > 0);
        return next;
    }

    @Test
    public void reportOfAWeekHoldsTheRecordsAndOpensInTheViewer() throws Exception {
        long now = System.currentTimeMillis();
        // Writes an image file and attaches it to a note two days old. The report should list this
        // note after the older records.
        File photo = Launcher.image(new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png"));
        CommonUtils.Record withPhoto = record(CommonUtils.RecordType.RECORD_NOTE, now - 2 * DAY, -1, "firstsmile");
        withPhoto.photoAttachments.put(new CommonUtils.Attachment(photo.getPath()), -1L);
        db().updateRecord(withPhoto);
        // Two tags of the baby for diapers. Each diaper note is the tag's letters 2 to 4 plus
        // "diaper", so "[ wet ]" gives "wetdiaper" and "[ dry ]" gives "drydiaper".
        for (String tag : new String[]{"[ wet ]", "[ dry ]"}) {
            CommonUtils.RecordTag t = new CommonUtils.RecordTag();
            t.tagCode = baby.id;
            t.recordType = CommonUtils.RecordType.RECORD_DIAPER;
            t.label = tag;
            db().insertTag(t);
            CommonUtils.Record diaper = record(CommonUtils.RecordType.RECORD_DIAPER, now - 3 * DAY, -1, tag.substring(2, 5) + "diaper");
            diaper.tag = tag;
            db().updateRecord(diaper);
        }
        // Two of the four temperatures have no value (-1). Only 37.2 and 38.5 should make up the
        // range.
        record(CommonUtils.RecordType.RECORD_TEMPERATURE, now - 6 * DAY, -1, "");
        record(CommonUtils.RecordType.RECORD_TEMPERATURE, now - 5 * DAY, 37.2f, "lowfever");
        record(CommonUtils.RecordType.RECORD_TEMPERATURE, now - 4 * DAY, 38.5f, "");
        record(CommonUtils.RecordType.RECORD_TEMPERATURE, now - 3 * DAY, -1, "");
        record(CommonUtils.RecordType.RECORD_MOOD, now - 4 * DAY, -1, "fussymood");
        record(CommonUtils.RecordType.RECORD_NOTE, now - 1 * DAY, -1, "宝宝洗澡");
        // Thirty days old, so it falls before the seven-day range and must not appear.
        record(CommonUtils.RecordType.RECORD_NOTE, now - 30 * DAY, -1, "oldentry");

        // The report covers the last seven days, oldest first, without moods and without dry
        // diapers.
        final Activity reader = Launcher.open(requestReport(now - 7 * DAY));
        layout(reader);
        final File[] pdfs = new File[1];
        // Done when pdfDir holds exactly one file and the reader's rightLayout is shown.
        await(() -> {
            File[] files = new File(MamaMiaCommon.pdfDir).listFiles();
            pdfs[0] = files != null && files.length == 1 ? files[0] : null;
            return pdfs[0] != null && reader.findViewById(R.id.rightLayout).getVisibility() == View.VISIBLE;
        });
        PdfReader pdf = new PdfReader(pdfs[0].getPath());
        StringBuilder text = new StringBuilder();
        // iText numbers pages from 1. The text of every page is joined so ordering can be checked
        // across pages.
        for (int page = 1; page <= pdf.getNumberOfPages(); page++)
            text.append(PdfTextExtractor.getTextFromPage(pdf, page));
        // cover, index, overview with graph and table (2 pages), details, closing page
        assertEquals(6, pdf.getNumberOfPages());
        // The cover page shows the first four characters of the baby's id in upper case.
        assertTrue(PdfTextExtractor.getTextFromPage(pdf, 1).contains(baby.id.substring(0, 4).toUpperCase()));
        assertTrue(PdfTextExtractor.getTextFromPage(pdf, 2).contains(reader.getString(R.string.report_baby_record_graph)));
        assertTrue(PdfTextExtractor.getTextFromPage(pdf, 6).contains(reader.getString(R.string.report_thanks)));
        String all = text.toString();
        // oldest first; the mood type, the dry tag and the entry before the range are left out
        assertTrue(all, all.indexOf("lowfever") < all.indexOf("wetdiaper") && all.indexOf("wetdiaper") < all.indexOf("firstsmile"));
        // A position above 0 also proves the note is present, since indexOf returns -1 when it is
        // absent.
        assertTrue(all.indexOf("lowfever") > 0 && all.contains("37.2"));
        // the temperature range leaves out the entries without a value
        assertTrue(all, all.contains("37.2 - 38.5"));
        assertFalse(all, all.contains("drydiaper") || all.contains("fussymood") || all.contains("oldentry"));
        // The note in non-Latin characters must come through into the extracted text.
        assertTrue(all, all.contains("宝宝洗澡"));
        // The viewer must show as many pages as the file holds.
        assertEquals(pdf.getNumberOfPages(), pdfPages(reader));
        // the pages fill the room under the title bar, one under another
        layout(reader);
        View view = reader.findViewById(R.id.pdfView);
        ViewGroup pages = (ViewGroup) ((ViewGroup) ((ViewGroup) view).getChildAt(0)).getChildAt(0);
        View content = reader.findViewById(R.id.contentLayout);
        // The content area ends at the bottom of its parent and the PDF view fills it.
        assertEquals(((View) content.getParent()).getHeight(), content.getBottom());
        assertTrue(view.getHeight() > 0 && view.getHeight() == content.getHeight());
        // Each page after the first has a height and starts at or below the bottom of the page
        // before it.
        for (int i = 1; i < pages.getChildCount(); i++)
            assertTrue(pages.getChildAt(i).getHeight() > 0 && pages.getChildAt(i).getTop() >= pages.getChildAt(i - 1).getBottom());
    }

    @Test
    public void reportStartsWhenOnlyOnePdfLibraryIsMissing() throws Exception {
        // one library of the PDF engine is in place: the other alone is fetched, then the report starts
        Files.write(new File(RuntimeEnvironment.getApplication().getDir("libs", 0), "libjniPdfium.so").toPath(), new byte[]{1});
        final Activity request = openFromMenu(ReportRequestAct.class);
        request.findViewById(R.id.rightLayout).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.dialog_normal_yes).performClick(); // the fonts
        accept(ask);
        awaitStarted(request, ReportingAndReadAct.class);
        assertTrue(MamaMiaCommon.hasSystemLib("libmodpdfium.so"));
    }

    /**
     * Writes a PDF with iText into pdfDir, one paragraph per page. The folder test expects the
     * two-page file to open with 2 pages.
     */
    private static File writePdf(String name, int pages) throws Exception {
        File file = new File(MamaMiaCommon.pdfDir, name);
        Document doc = new Document();
        PdfWriter.getInstance(doc, new FileOutputStream(file));
        doc.open();
        for (int i = 0; i < pages; i++) {
            doc.newPage();
            doc.add(new Paragraph("page " + i));
        }
        doc.close();
        return file;
    }

    @Test
    public void reportFolderOpensRenamesDeletesAndRefreshes() throws Exception {
        // two reports saved in the same second are both listed
        writePdf("a.pdf", 2).setLastModified(1700000000000L);
        // Both files get the same modification time, and the folder must still list two rows.
        writePdf("b.pdf", 1).setLastModified(1700000000000L);
        final Activity request = openFromMenu(ReportRequestAct.class);
        // The folder button shows a yes/no offer first. accept(null) takes the first one shown.
        request.findViewById(R.id.folder).performClick();
        accept(null);
        final Activity folder = Launcher.open(awaitStarted(request, ReportFolderAct.class));
        final ListView rows = folder.findViewById(R.id.listView);
        // The folder lists its files asynchronously, so it is laid out again until both rows
        // appear.
        await(() -> {
            layout(folder);
            return rows.getChildCount() == 2;
        });
        View a = null;
        // The row order is not fixed here, so a.pdf is found by its title.
        for (int i = 0; i < 2; i++)
            if (((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString().equals("a.pdf"))
                a = rows.getChildAt(i);
        a.performClick();
        Intent open = shadowOf(folder).getNextStartedActivity();
        // The folder opens the viewer with the file's path in the "readPath" extra.
        assertTrue(open.getStringExtra("readPath").endsWith("a.pdf"));
        assertEquals(2, pdfPages(Launcher.open(open)));

        assertEquals(View.VISIBLE, folder.findViewById(R.id.rightLayoutIII).getVisibility());
        // A long click starts selection, which shows rightLayoutI.
        a.performLongClick();
        assertEquals(View.VISIBLE, folder.findViewById(R.id.rightLayoutI).getVisibility());
        folder.findViewById(R.id.rightLayoutIII).performClick();
        // rename through the one-selection menu
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.findViewById(R.id.menu1).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editText)).setText("c.pdf");
        rename.findViewById(R.id.confirm).performClick();
        // The file is renamed on disk, with no a.pdf left beside c.pdf.
        assertTrue(new File(MamaMiaCommon.pdfDir, "c.pdf").isFile());
        assertFalse(new File(MamaMiaCommon.pdfDir, "a.pdf").exists());

        // refresh lists a file that appeared
        writePdf("d.pdf", 1);
        // menu1 of this popup now lists the new file, so three rows are awaited.
        folder.findViewById(R.id.rightLayoutIII).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu1).performClick();
        await(() -> {
            layout(folder);
            return rows.getChildCount() == 3;
        });

        // select all, delete
        rows.getChildAt(0).performLongClick();
        folder.findViewById(R.id.rightLayoutII).performClick();
        folder.findViewById(R.id.rightLayoutI).performClick();
        Dialog delete = ShadowDialog.getLatestDialog();
        ListView choices = views(delete.getWindow().getDecorView(), ListView.class).get(0);
        // Picks the first choice of the delete dialog's list.
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        await(() -> {
            layout(folder);
            return rows.getChildCount() == 0;
        });
        // Every listed file is removed from pdfDir, not only from the list.
        assertEquals(0, new File(MamaMiaCommon.pdfDir).listFiles().length);
    }
}
