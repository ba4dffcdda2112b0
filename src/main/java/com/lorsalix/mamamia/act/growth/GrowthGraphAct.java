/*
 * Shows a child's growth records on a line chart against a normal band that is read from a local
 * SQLite database, downloading that database first when its file is absent. onCreate opens or
 * fetches the database, and queryStandards then reads the standard rows and the explanation rows
 * on a worker thread and hands them back through postTask. showRecordType builds weekly chart data
 * for the selected measure, and refreshChart turns it into monthly data when the month option is
 * chosen. loadRecordEntries averages stored records into one point per week or month and sets
 * currentIndex, the child's present age in periods, which highlightRecord uses to fill the three
 * explanation texts.
 */
package com.lorsalix.mamamia.act.growth;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.HandlerAct;
import com.lorsalix.mamamia.http.RequestThread;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.sync.FileUtils;
import com.lorsalix.mamamia.uiCustomVs.view.loadView.LoadingDialog;
import com.lorsalix.mamamia.uiCustomVs.view.other.UIRadioGroup;
import com.lorsalix.mamamia.util.ThemeDrawables;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Every result produced on a worker thread, whether download progress or query output, is brought
 * back through HandlerAct's postTask before any view or field is touched.
 */
public class GrowthGraphAct extends HandlerAct
{
    /**
     * Filled by highlightRecord and formatValueText; explainBabyView is also written by
     * buildLineData when the child has no records.
     */
    private TextView    explainTitleView, explainBabyView, explainTextView;
    /**
     * Null until the first successful query; row i is week i of the standard and matches x = i on
     * the weekly chart.
     */
    private ArrayList<GrowthStandard>   standards;
    /**
     * Read by position: weekly mode uses currentIndex directly, and monthly mode uses currentIndex
     * * 4, clamped near the end.
     */
    private ArrayList<TimeExplain>      explains;

    /**
     * Selects the grouping length in loadRecordEntries, the axis label suffix, and which branch
     * refreshChart takes.
     */
    private Period  period = Period.WEEKS;
    /**
     * Set by showRecordType from the measure and read when axis labels are drawn and the
     * explanation title is built.
     */
    private Unit    unit = Unit.CM;

    /**
     * Opened once by openGrowthDb and closed in onDestroy; queryStandards reads it from a worker
     * thread.
     */
    private SQLiteDatabase database;

    /**
     * A string resource id that also serves as the key for the selected measure: the switches in
     * showRecordType, highlightRecord and formatCell compare it, and loadRecordEntries maps it to
     * a record type.
     */
    private int recordTitleId;
    /**
     * Its dayCounts become the LIMIT and optional OFFSET of both queries in queryStandards.
     */
    private RangeType range = RangeType.THREE;

    /**
     * Theme colours that initViews reads; they stay 0 until then, so chart data must not be built
     * earlier.
     */
    private int mainColor, normalMinColor, normalMaxColor;

    /**
     * Must be set before queryStandards runs, because a sex of -1 makes the query look up this
     * baby's gender.
     */
    private String babyId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Height is the measure shown when the screen first opens.
        recordTitleId = R.string.record_height;

        setContentView(R.layout.act_growth_curve);
        initTitleBar();

        // If the database file is already present it is opened at once; otherwise it is downloaded
        // to a temp path and renamed into place when complete.
        File dbFile = new File(MamaMiaCommon.growNormalDbPath);
        if(!dbFile.exists())
        {
            // If the parent directory cannot be created, onCreate returns before initViews, so the
            // screen shows only its title bar.
            if(!dbFile.getParentFile().exists())
            {
                if(!dbFile.getParentFile().mkdirs())
                    return;
            }

            // With no network the standards cannot be fetched, so the screen closes after a toast.
            if(!RequestThread.isNetworkAvailable(this))
            {
                Toast.makeText(this, getString(R.string.internet_exception), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            final LoadingDialog dialog = new LoadingDialog(this);
            dialog.show();
            // The "%1$s" appended to the resource text lets every progress update substitute a new
            // percentage into the same message.
            final String loadingText = getResources().getString(R.string.growth_normal_loading) + "%1$s";
            dialog.setMessage(String.format(loadingText, "0%"));
            dialog.setContentBackgroundColor(Color.TRANSPARENT);

            MamaMiaCommon.DownloadProgressListener progressListener = new MamaMiaCommon.DownloadProgressListener()
            {
                @Override
                public boolean onProgress(final long refreshSize, final long totalSize)
                {
                    // Takes the two digits after the decimal point of the fraction: 0.37 formats
                    // to "0.37", which gives "37%"; 0.05 gives "05%", and the next step strips the
                    // leading zero to "5%".
                    String progress = String.format("%.2f", (float)refreshSize / totalSize).substring(2, 4) + "%";
                    if (progress.substring(0, 1).equals("0")) progress = progress.substring(1);

                    final String finalProgress = progress;

                    // The dialog is only touched inside the posted callback, never on the download
                    // thread.
                    postTask(new CommonUtils.Callback() {
                        @Override
                        public void onResult() {

                            dialog.setMessage(String.format(loadingText, finalProgress));
                            // Equal sizes mark completion. The temp file must be renamed before
                            // openGrowthDb, because openGrowthDb opens growNormalDbPath.
                            if (refreshSize == totalSize)
                            {
                                FileUtils.renameFile(MamaMiaCommon.growNormalTempPath, MamaMiaCommon.growNormalDbPath);
                                dialog.dismiss();
                                openGrowthDb();
                                // babyId is read before queryStandards, which needs it to resolve
                                // the gender.
                                babyId = PreferenceStore.getInstance().getString("CURRENT_BABY_ID", "-1");
                                queryStandards(-1, range.dayCounts, new DataCallback() {
                                    @Override
                                    public void onDataLoaded(ArrayList<GrowthStandard> standards,
                                                             ArrayList<TimeExplain> explains, boolean isSuccess) {
                                        if (isSuccess) {
                                            // Clears the lists already held before replacing them
                                            // with the new results; the same steps run in the
                                            // branch that skips the download.
                                            if (GrowthGraphAct.this.standards != null &&
                                                    GrowthGraphAct.this.standards.size() > 0)
                                            {
                                                GrowthGraphAct.this.standards.clear();
                                                GrowthGraphAct.this.explains.clear();
                                            }

                                            GrowthGraphAct.this.standards = standards;
                                            GrowthGraphAct.this.explains = explains;
                                            showRecordType(recordTitleId);
                                        }
                                    }
                                });
                            }
                        }
                    });
                    return true;
                }

                @Override
                public void onDownloadFailed(int errcode)
                {
                    // On failure the dialog is dismissed if it is still showing, and the screen
                    // closes, since there is no standard to draw.
                    postTask(new CommonUtils.Callback() {
                        @Override
                        public void onResult() {
                            if (dialog.isShowing()) dialog.dismiss();
                            Toast.makeText(GrowthGraphAct.this,
                                    getResources().getString(R.string.growth_normal_load_fail),
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            };

            // The download runs on its own thread; its progress and failure reach the UI only
            // through progressListener.
            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        MamaMiaCommon.downloadFile("http://downloads.example/product/res/datas/grow_normal.db", false,
                                MamaMiaCommon.growNormalTempPath, progressListener, 2);
                    }
                    catch (Exception e) { }
                }
            }.start();
        }
        else
        {
            // The file already exists, so the query starts at once, with the same callback as the
            // download path.
            openGrowthDb();
            babyId = PreferenceStore.getInstance().getString("CURRENT_BABY_ID", "-1");
            queryStandards(-1, range.dayCounts, new DataCallback() {
                @Override
                public void onDataLoaded(ArrayList<GrowthStandard> standards,
                                         ArrayList<TimeExplain> explains, boolean isSuccess) {
                    if (isSuccess) {
                        if (GrowthGraphAct.this.standards != null &&
                                GrowthGraphAct.this.standards.size() > 0)
                        {
                            GrowthGraphAct.this.standards.clear();
                            GrowthGraphAct.this.explains.clear();
                        }

                        GrowthGraphAct.this.standards = standards;
                        GrowthGraphAct.this.explains = explains;
                        showRecordType(recordTitleId);
                    }
                }
            });
        }

        // The views and colours set here must be in place before the data callback calls
        // showRecordType, because buildLineData writes to explainBabyView and uses mainColor and
        // the normal-band colours.
        initViews();
    }

    /**
     * Returns RESULT_OK with no data, just like the title bar back button.
     */
    @Override
    public void onBackPressed()
    {
        setResult(RESULT_OK, null);
        finish();
    }

    /**
     * Wires the back button, hides the right icon and sets the caption; only leftLayout gets the
     * click listener.
     */
    private void initTitleBar()
    {
        ImageView leftIcon = (ImageView) findViewById(R.id.leftIcon);
        leftIcon.setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_back));
        View.OnClickListener clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switch (v.getId())
                {
                    case R.id.leftLayout:
                    {
                        // Logs the click to both the local stats store and Analytics before
                        // closing.
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.GrowthGraphAct.Back");
                        Analytics.onEvent(GrowthGraphAct.this, "GrowthGraphAct_Back");

                        setResult(RESULT_OK, null);
                        finish();
                        break;
                    }

                    default:
                        break;
                }
            }
        };

        findViewById(R.id.leftLayout).setOnClickListener(clickListener);
        findViewById(R.id.rightIcon).setVisibility(View.INVISIBLE);

        TextView captionTitle = (TextView) findViewById(R.id.captionTitle);
        captionTitle.setText(R.string.act_growth_graph);
    }

    /**
     * Looks up the explanation views, wires the week/month selector and the measure picker, reads
     * the theme colours and then configures the chart.
     */
    private void initViews()
    {
        ImageView icon = (ImageView) findViewById(R.id.icon);
        icon.setImageDrawable(new ThemeDrawables.TintedBitmapDrawable(getResources(), R.drawable.ic_filter_drop_down,
                ThemeDrawables.ThemeColors.getBaseColor()));

        explainBabyView = (TextView) findViewById(R.id.explain_baby);
        explainTitleView = (TextView) findViewById(R.id.explain_title);
        explainTextView = (TextView) findViewById(R.id.explain_txt);

        UIRadioGroup radioGroup = (UIRadioGroup) findViewById(R.id.radioGroup);
        // The selector holds two options, weeks and months.
        radioGroup.setOptionalCount(2);
        radioGroup.setOnSelectionListener(new UIRadioGroup.OnSelectionListener() {
            @Override
            public void onSelected(int viewId) {

                // Each case changes period and then calls refreshChart: months downsample the
                // weekly chart, and weeks rebuild it through showRecordType.
                switch (viewId)
                {
                    case R.id.radioI:
                    {   period = Period.WEEKS;
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.GrowthGraphAct.Week");
                        Analytics.onEvent(GrowthGraphAct.this, "GrowthGraphAct_Week");
                        refreshChart();
                        break;
                    }

                    case R.id.radioII:
                    {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.GrowthGraphAct.Month");
                        Analytics.onEvent(GrowthGraphAct.this, "GrowthGraphAct_Month");
                        period = Period.MONTHS;
                        refreshChart();
                        break;
                    }

                    default:
                        break;
                }
            }
        });

        // The parent of the name label is the tap target; it opens GrowthListAct with request code
        // 0, and onActivityResult handles the reply.
        ViewGroup recordType = (ViewGroup) findViewById(R.id.name).getParent();
        recordType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppMain.getInstance().getStatDb().recordEvent("UI.Click.GrowthGraphAct.Name");
                Analytics.onEvent(GrowthGraphAct.this, "GrowthGraphAct_Name");
                Intent intent = new Intent(GrowthGraphAct.this, GrowthListAct.class);
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.in_from_bottom, R.anim.stay);
            }
        });

        // The theme id stored in preferences picks the style, with AppThemeBlue as the fallback;
        // any attribute that is missing falls back to the given default colour.
        TypedArray ta = obtainStyledAttributes(PreferenceStore.getInstance().getInt("THEME_ID",
                R.style.AppThemeBlue), R.styleable.ThemeAttrs);
        mainColor = ta.getColor(5, 0x12000000);
        normalMinColor = ta.getColor(28, 0x12000000);
        normalMaxColor = ta.getColor(0, 0x12000000);
        // The TypedArray is recycled once the three colours have been read.
        ta.recycle();

        // setupChart uses mainColor for its axis text, so it must run after the colours are read.
        setupChart();
    }

    /**
     * Data sets are added in a fixed order: the child's line first when present, then the minimum
     * line, then the maximum line. Other methods rely on a count of 3 meaning the child's line is
     * at index 0.
     */
    private LineData buildLineData(List<Entry> myBabyValues, List<Entry> normalMinValues,
                                   List<Entry> normalMaxValues)
    {
        List<ILineDataSet> dataSets = new ArrayList<>();

        // Null means the child has no records of this measure. In that case no child line is added
        // and a red "no data" message naming the period is shown instead.
        if (myBabyValues != null)
        {
            explainBabyView.setText("");
            LineDataSet myBaby = new LineDataSet(myBabyValues, getResources().getString(R.string.graph_data_my_baby));
            myBaby.disableDashedLine();
            myBaby.enableDashedHighlightLine(10f, 5f, 0f);
            myBaby.setColor(mainColor);
            myBaby.setCircleColor(mainColor);
            myBaby.setLineWidth(1f);
            myBaby.setHighLightColor(mainColor);
            myBaby.setCircleRadius(3f);
            myBaby.setDrawCircleHole(false);
            myBaby.setValueTextSize(9f);
            myBaby.setValueTextColor(mainColor);
            myBaby.setDrawFilled(false);
            myBaby.setMode(LineDataSet.Mode.LINEAR);

            dataSets.add(myBaby);
        }
        else
        {
            explainBabyView.setText(String.format(
                    getString(R.string.graph_no_data_alter),
                    period.getLabel(this)));
            explainBabyView.setTextColor(Color.RED);
        }

        // The lower edge of the normal band is drawn as a smooth curve with no circles or values.
        LineDataSet minLine = new LineDataSet(normalMinValues, getResources().getString(R.string.graph_normal_value_min));
        minLine.disableDashedLine();
        minLine.enableDashedHighlightLine(10f, 5f, 0f);
        minLine.setColor(normalMinColor);
        minLine.setCircleColor(normalMinColor);
        minLine.setLineWidth(1f);
        minLine.setHighLightColor(normalMinColor);
        minLine.setDrawCircles(false);
        minLine.setDrawValues(false);
        minLine.setDrawFilled(false);
        minLine.setFillColor(normalMinColor);
        minLine.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        dataSets.add(minLine);

        LineDataSet maxLine = new LineDataSet(normalMaxValues, getResources().getString(R.string.graph_normal_value_max));
        maxLine.disableDashedLine();
        maxLine.enableDashedHighlightLine(10f, 5f, 0f);
        maxLine.setColor(normalMaxColor);
        maxLine.setCircleColor(normalMaxColor);
        maxLine.setLineWidth(1f);
        maxLine.setHighLightColor(normalMaxColor);
        maxLine.setDrawCircles(false);
        maxLine.setDrawValues(false);
        // Only the maximum line is filled, which shades the area under the upper edge of the band.
        maxLine.setDrawFilled(true);
        maxLine.setFillColor(normalMaxColor);
        maxLine.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        dataSets.add(maxLine);

        // create a data object with the datasets
        return new LineData(dataSets);
    }

    /**
     * Month mode derives monthly lines from the weekly lines currently on the chart. It depends on
     * the chart holding weekly data, which showRecordType sets just before calling here.
     */
    private void refreshChart()
    {
        if (period == Period.MONTHS)
        {
            LineChart chart = (LineChart) findViewById(R.id.chart1);
            LineData data = chart.getLineData();
            // With nothing on the chart there is nothing to downsample, so the chart is cleared
            // and redrawn empty.
            if (data == null)
            {
                chart.clear();
                chart.postInvalidate();
            }
            else
            {
                List<ILineDataSet> dataSets = data.getDataSets();

                List<Entry> normalMinValues, normalMaxValues, normalMinValuesNew, normalMaxValuesNew;

                List<Entry> myBabyValues;

                // Three data sets mean the child's line occupies index 0 and the normal lines are
                // shifted up by one.
                if (dataSets.size() == 3)
                {
                    normalMinValues = ((LineDataSet) dataSets.get(1)).getValues();
                    normalMaxValues = ((LineDataSet) dataSets.get(2)).getValues();
                }
                else
                {
                    normalMinValues = ((LineDataSet) dataSets.get(0)).getValues();
                    normalMaxValues = ((LineDataSet) dataSets.get(1)).getValues();
                }

                // Because period is MONTHS, this groups records by 30 days and resets currentIndex
                // to the child's age in months.
                myBabyValues = loadRecordEntries();
                normalMinValuesNew = new ArrayList<>();
                normalMaxValuesNew = new ArrayList<>();

                // every fourth weekly value becomes one monthly value
                int length = normalMinValues.size();
                // Keeps the first week of each block of four, with x renumbered: for 10 weekly
                // entries, i = 0, 4, 8 gives monthly x 0, 1, 2.
                for (int i = 0; i < length; i += 4)
                {
                    Entry entry = normalMinValues.get(i);
                    Entry newEntry = new Entry(i / 4, entry.getY());
                    normalMinValuesNew.add(newEntry);
                }

                length = normalMaxValues.size();

                Entry newEntry;
                Entry entry1, entry2, entry3, entry4;
                // For each block of four, the value kept is the last one before the first zero Y.
                // With 10 entries at i = 8, entry3 and entry4 do not exist and count as zero, so
                // the value taken is entry2, which is week 9.
                for (int i = 0; i < length; i += 4)
                {
                    entry1 = normalMaxValues.get(i);

                    entry2 = length > i + 1 ? normalMaxValues.get(i + 1) : new Entry(0, 0);
                    entry3 = length > i + 2 ? normalMaxValues.get(i + 2) : new Entry(0, 0);
                    entry4 = length > i + 3 ? normalMaxValues.get(i + 3) : new Entry(0, 0);

                    newEntry = new Entry(i / 4,
                            entry2.getY() == 0 ? entry1.getY()
                                               : entry3.getY() == 0 ? entry2.getY()
                                                                    : entry4.getY() == 0 ?
                                                                                    entry3.getY()
                                                                                  : entry4.getY());

                    normalMaxValuesNew.add(newEntry);
                }

                // The weekly data is replaced with the monthly lines plus the child's monthly
                // averages.
                chart.clear();
                chart.setData(buildLineData(myBabyValues, normalMinValuesNew, normalMaxValuesNew));
                chart.setVisibleXRangeMinimum(10f);
                chart.postInvalidate();
                data = chart.getLineData();
                dataSets = data.getDataSets();
                // Uses the month-based currentIndex that loadRecordEntries just set.
                highlightRecord(currentIndex, data);

                // If the child's age falls past the end of the normal band, the child's point
                // whose x equals currentIndex is highlighted. Otherwise the entry at that position
                // in data set 1 is highlighted; position and x are equal there because x = i / 4.
                if (currentIndex >= dataSets.get(1).getEntryCount())
                {
                    List<Entry> myBabyList = ((LineDataSet)data.getDataSetByIndex(0)).getValues();
                    for (Entry myBabyEntry : myBabyList)
                    {
                        if ((int)myBabyEntry.getX() != currentIndex) continue;
                        chart.highlightValue(myBabyEntry.getX(), myBabyEntry.getY(), 0);
                        break;
                    }
                }
                else
                {
                    Entry entryForIndex = dataSets.get(1).getEntryForIndex(currentIndex);
                    chart.highlightValue(entryForIndex.getX(), entryForIndex.getY(), 1);
                }
            }
        }
        else
        {
            // The week view is rebuilt from standards rather than derived from the chart.
            showRecordType(recordTitleId);
        }
    }

    /**
     * Applies the theme colours, limits zooming to the horizontal axis and installs formatters and
     * a selection listener that fills the explanation texts.
     */
    private void setupChart()
    {
        final LineChart chart = (LineChart) findViewById(R.id.chart1);

        TypedArray ta = obtainStyledAttributes(PreferenceStore.getInstance().getInt("THEME_ID",
                R.style.AppThemeBlue), R.styleable.ThemeAttrs);
        int blockTextColor = ta.getColor(5, 0);
        int bgColor = ta.getColor(2, 0);
        ta.recycle();

        chart.setNoDataTextColor(blockTextColor);
        chart.setDescription(null);
        chart.setNoDataText(getResources().getString(R.string.graph_no_data));
        chart.setDrawGridBackground(false);
        chart.setScaleXEnabled(true);
        chart.setScaleYEnabled(false);
        // Values are drawn on points only while fewer than 30 are visible.
        chart.setMaxVisibleValueCount(30);
        chart.setBackgroundColor(bgColor);
        chart.setDoubleTapToZoomEnabled(false);
        chart.animateXY(800, 1600);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(mainColor);
        xAxis.setLabelCount(10);
        xAxis.setGranularity(1f);
        xAxis.setLabelRotationAngle(4f);
        // The formatter reads period each time a label is drawn, so labels follow the selected
        // option without being re-registered; for example, 3 becomes "3" plus the short week or
        // month label.
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return (int) value + period.getShortLabel(GrowthGraphAct.this);
            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextColor(mainColor);
        // Reads unit at draw time in the same way, so switching measures changes the suffix after
        // the next redraw.
        leftAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return (int) value + unit.getLabel(GrowthGraphAct.this);
            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });
        leftAxis.setSpaceTop(20f);

        YAxis rightAxis = chart.getAxisRight();
        // Only the left axis is shown.
        rightAxis.setEnabled(false);

        Legend l = chart.getLegend();
        l.setFormSize(18f);
        l.setTextColor(blockTextColor);
        l.setForm(Legend.LegendForm.LINE);

        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry entry, Highlight highlight) {

                // Fills the explanations for the tapped x; the currentIndex field is left
                // unchanged, because highlightRecord takes its index as a parameter.
                highlightRecord((int)entry.getX(), chart.getLineData());
            }

            @Override
            public void onNothingSelected() {

            }
        });
    }

    /**
     * The currentIndex parameter hides the field of the same name, so callers choose which period
     * is described. The method relies on the data set layout set by buildLineData.
     */
    private void highlightRecord(int currentIndex, LineData data)
    {
        List<ILineDataSet> dataSets = data.getDataSets();

        List<Entry> normalMinValues, normalMaxValues, myBabyValues = null;
        if (dataSets.size() == 3)
        {
            myBabyValues = ((LineDataSet) dataSets.get(0)).getValues();
            normalMinValues = ((LineDataSet) dataSets.get(1)).getValues();
            normalMaxValues = ((LineDataSet) dataSets.get(2)).getValues();
        }
        else
        {
            normalMinValues = ((LineDataSet) dataSets.get(0)).getValues();
            normalMaxValues = ((LineDataSet) dataSets.get(1)).getValues();
        }

        String normalRange = "";
        String brief = "";
        String explain = "";
        int index;

        if (period == Period.MONTHS)
        {
            // The monthly range comes from the chart's own lines, for example "45.5-52.3".
            if (currentIndex < normalMinValues.size()) normalRange = normalMinValues.get(currentIndex).getY() + "-" +
                    normalMaxValues.get(currentIndex).getY();

            // Maps a month to a weekly explanation row. With 10 rows (indices 0 to 9), month 3
            // gives 12, and since 12 - 9 = 3 < 4 it is clamped to row 9; month 4 gives 16 - 9 = 7,
            // so it stays 16 and falls outside the rows.
            if (currentIndex * 4 < explains.size()) index = currentIndex * 4;
            else if (currentIndex * 4 - (explains.size() - 1) < 4) index = explains.size() - 1;
            else index = currentIndex * 4;

            if (index < explains.size())
            {
                brief = String.valueOf(currentIndex) + period.getLabel(this);
                // Month mode shows the row's monthLabel rather than its title.
                explain = explains.get(index).monthLabel;
            }
        }
        else
        {
            // Week mode uses the same index for the explanation row and the standards row; both
            // lists come from queries with the same LIMIT and OFFSET.
            index = currentIndex;
            if (currentIndex < explains.size())
            {
                brief = String.valueOf(currentIndex) + period.getLabel(this);
                explain = explains.get(currentIndex).title;

                // Only the three known measures have a range; any other leaves normalRange empty,
                // which blanks the title.
                switch (recordTitleId)
                {
                    case R.string.record_weight:
                    {
                        normalRange = standards.get(currentIndex).weightRange;
                        break;
                    }

                    case R.string.record_height:
                    {
                        normalRange = standards.get(currentIndex).heightRange;
                        break;
                    }

                    case R.string.record_head_size:
                    {
                        normalRange = standards.get(currentIndex).headRange;
                        break;
                    }

                    default:
                        break;
                }
            }
        }

        // An index outside the explanation rows clears all three texts.
        if (index < explains.size())
        {
            if (normalRange.equals("")) explainTitleView.setText("");
            else explainTitleView.setText(brief + "\r\n" +
                        getString(R.string.graph_normal_value) + normalRange + unit.getLabel(this));
            explainTextView.setText(explain);

            String myBabyExplain = "";

            // The child's comparison text is computed only while the index lies inside the normal
            // lines.
            if (currentIndex < normalMinValues.size()) myBabyExplain =
                    formatValueText(currentIndex, myBabyValues,
                    normalMinValues.get(currentIndex), normalMaxValues.get(currentIndex), index);

            explainBabyView.setText(myBabyExplain);
        }
        else
        {
            explainTitleView.setText("");
            explainTextView.setText("");
            explainBabyView.setText("");
        }
    }

    /**
     * Finds the child's average at x equal to index and returns the explanation text for below,
     * within or above the band. It also colours explainBabyView: red when there is no value and a
     * fixed hex colour when there is one.
     */
    private String formatValueText(int index, List<Entry> myBabyValues,
                                   Entry minEntry, Entry maxEntry, int explainIndex)
    {
        String result = "";
        // The -1 value marks that no entry at this x was found.
        float myBabyValue = -1;

        if (myBabyValues != null)
        {
            for (Entry entry : myBabyValues)
            {
                if (entry.getX() != index) continue;
                myBabyValue = entry.getY();
                break;
            }

            if (myBabyValue == -1)
            {
                result = String.format(
                        getString(R.string.graph_no_data_alter),
                        period.getLabel(this));
                explainBabyView.setTextColor(Color.RED);
                return result;
            }
            else explainBabyView.setTextColor(Color.parseColor("#2FAB4D"));
        }
        else
        {
            result = String.format(
                    getString(R.string.graph_no_data_alter),
                    period.getLabel(this));
            explainBabyView.setTextColor(Color.RED);
            return result;
        }

        // explainIndex is currentIndex in week mode, or the clamped currentIndex * 4 in month
        // mode.
        TimeExplain timeExplain = explains.get(explainIndex);

        // The comparisons are strict, so a value exactly on either bound counts as within the
        // band.
        if (myBabyValue < minEntry.getY())
        {
            result = formatCell(timeExplain, -1);
        }
        else if (myBabyValue > maxEntry.getY())
        {
            result = formatCell(timeExplain, 1);
        }
        else
        {
            result = formatCell(timeExplain, 0);
        }

        return result;
    }

    /**
     * The child's age in whole periods at the current time. loadRecordEntries sets it, and the
     * highlight code in refreshChart and showRecordType reads it after the data builders run.
     */
    private int currentIndex;

    /**
     * Returns an empty list when user data is not loaded or the baby is missing, and null when the
     * baby has no records of this measure. Otherwise it returns one Entry per period index,
     * holding the average of that period's records.
     */
    private ArrayList<Entry> loadRecordEntries()
    {
        ArrayList<Entry> entries = new ArrayList<>();

        String babyId = PreferenceStore.getInstance().getString("CURRENT_BABY_ID", "-1");

        if (!AppMain.getInstance().isUserDataLoaded()) return entries;
        CommonUtils.Baby baby = AppMain.getInstance().getUserData().getBaby(babyId);
        if (baby == null) return entries;

        int dayCount;
        TreeMap<Integer, ArrayList<CommonUtils.Record>> groups = new TreeMap<>();
        // Weeks group by 7 days and months by 30.
        dayCount = period == Period.WEEKS ? 7 : 30;
        // day numbers counted in UTC+8
        long startDay = (baby.birthday + 28800000L) / 86400000L;
        long currentDay = (System.currentTimeMillis() + 28800000L) / 86400000L;

        int surplus, span;
        span = (int)(currentDay - startDay);
        // Span in days is rounded up to whole periods: with 7-day periods a span of 10 days gives
        // 1 + 1 = 2, and a span of 14 gives exactly 2.
        if (span == 0) this.currentIndex = 0;
        else
        {
            surplus = (int) span % dayCount;
            currentIndex = span / dayCount + (surplus > 0 ? 1 : 0);
        }

        List<CommonUtils.Record> records;
        CommonUtils.RecordType type = CommonUtils.recordTypeFromStringId(recordTitleId);

        if (!AppMain.getInstance().isUserDataLoaded()) return entries;

        records = AppMain.getInstance().getUserData().getRecords(babyId, type.getCode());
        if(records.size() == 0) return null;

        // The order comes from Record's own comparison; grouping below depends on it, because a
        // record can only join the group under lastKey.
        Collections.sort(records);
        Collections.reverse(records);

        long index;

        for (CommonUtils.Record record : records)
        {
            if (groups.size() == 0)
            {
                ArrayList<CommonUtils.Record> group = new ArrayList<>();
                group.add(record);
                // Each record gets the same rounded-up period index as currentIndex, counted from
                // the birthday's day number.
                span = (int)(((record.startTime + 28800000L)
                        / 86400000L) -
                        ((baby.birthday + 28800000L)
                                / 86400000L));
                index = span / dayCount;
                groups.put((int)(index + (span % dayCount == 0 ? 0 : 1)), group);
            }
            else
            {
                span = (int)(((record.startTime + 28800000L)
                        / 86400000L) -
                        ((baby.birthday + 28800000L)
                        / 86400000L));

                index = span / dayCount;
                index += span % dayCount == 0 ? 0 : 1;

                // lastKey is the greatest index stored so far. A record joins that group when its
                // index matches; otherwise a new single-record list is put under its index,
                // replacing any list already stored there.
                if ((int)index == groups.lastKey())
                {
                    ArrayList<CommonUtils.Record> group = groups.get(groups.lastKey());
                    group.add(record);
                    groups.put(groups.lastKey(), group);
                }
                else
                {
                    ArrayList<CommonUtils.Record> group = new ArrayList<>();
                    group.add(record);
                    groups.put((int)index, group);
                }
            }
        }

        ArrayList<CommonUtils.Record> group;
        float value, average;
        int length;
        // TreeMap iterates in ascending key order, so the entries come out sorted by x.
        Iterator<Map.Entry<Integer, ArrayList<CommonUtils.Record>>> ite = groups.entrySet().iterator();
        Map.Entry<Integer, ArrayList<CommonUtils.Record>> node;
        while (ite.hasNext())
        {
            node = ite.next();
            group = node.getValue();
            length = group.size();
            value = 0;
            for (CommonUtils.Record record : group) value += record.value;
            // Every group is created with one record, so length is never zero here.
            average = value / length;

            entries.add(new Entry(node.getKey(), average));
        }

        return entries;
    }

    /**
     * Each standards row holds a "min-max" height string that is split at "-" into the band's two
     * lines at x = row position; for example "45.2-55.0" gives 45.2 and 55.0. Callers must check
     * that standards is non-null.
     */
    private LineData buildHeightData()
    {
        ArrayList<Entry> myBabyData = loadRecordEntries();
        ArrayList<Entry> normalMin = new ArrayList<>();
        ArrayList<Entry> normalMax = new ArrayList<>();

        String[] ranges;
        Entry entry;
        float minValue, maxValue;

        for (int i=0; i<standards.size(); i++)
        {
            ranges = standards.get(i).heightRange.split("-");
            minValue = Float.parseFloat(ranges[0]);
            maxValue = Float.parseFloat(ranges[1]);

            entry = new Entry(i, minValue);
            normalMin.add(entry);

            entry = new Entry(i, maxValue);
            normalMax.add(entry);
        }

        return buildLineData(myBabyData, normalMin, normalMax);
    }

    /**
     * Same construction as for height, using each row's weight range.
     */
    private LineData buildWeightData()
    {
        ArrayList<Entry> myBabyData = loadRecordEntries();
        ArrayList<Entry> normalMin = new ArrayList<>();
        ArrayList<Entry> normalMax = new ArrayList<>();

        String[] ranges;
        Entry entry;
        float minValue, maxValue;

        for(int i=0; i<standards.size(); i++)
        {
            ranges = standards.get(i).weightRange.split("-");
            minValue = Float.parseFloat(ranges[0]);
            maxValue = Float.parseFloat(ranges[1]);

            entry = new Entry(i, minValue);
            normalMin.add(entry);

            entry = new Entry(i, maxValue);
            normalMax.add(entry);
        }

        return buildLineData(myBabyData, normalMin, normalMax);
    }

    /**
     * Same construction as for height, using each row's head-size range.
     */
    private LineData buildHeadData()
    {
        ArrayList<Entry> myBabyData = loadRecordEntries();
        ArrayList<Entry> normalMin = new ArrayList<>();
        ArrayList<Entry> normalMax = new ArrayList<>();

        String[] ranges;
        Entry entry;
        float minValue, maxValue;

        for(int i=0; i<standards.size(); i++)
        {
            ranges = standards.get(i).headRange.split("-");
            minValue = Float.parseFloat(ranges[0]);
            maxValue = Float.parseFloat(ranges[1]);

            entry = new Entry(i, minValue);
            normalMin.add(entry);

            entry = new Entry(i, maxValue);
            normalMax.add(entry);
        }

        return buildLineData(myBabyData, normalMin, normalMax);
    }

    /**
     * The label is set even while standards is still null, so a choice made before the query
     * returns is shown, and it is drawn once the callback calls here again.
     */
    private void showRecordType(int recordType)
    {
        ((TextView)findViewById(R.id.name)).setText(recordType);
        if (standards == null) return;

        LineChart chart = (LineChart) findViewById(R.id.chart1);
        chart.clear();
        LineData data = null;

        // The unit is set before the data is built so that the axis labels and explanation title
        // use the right suffix; any other id leaves data null and the chart cleared.
        switch (recordType)
        {
            case R.string.record_weight:
            {
                unit = Unit.KG;
                data = buildWeightData();
                break;
            }

            case R.string.record_height:
            {
                unit = Unit.CM;
                data = buildHeightData();
                break;
            }

            case R.string.record_head_size:
            {
                unit = Unit.CM;
                data = buildHeadData();
                break;
            }
        }

        if (data == null) return;

        chart.setData(data);

        // Month mode first builds the weekly data and then lets refreshChart downsample it from
        // the chart.
        if (period == Period.MONTHS)
        {
            refreshChart();
        }
        else
        {
            // The data builder has already called loadRecordEntries, so currentIndex is in weeks
            // here.
            highlightRecord(currentIndex, data);
            chart.setVisibleXRangeMinimum(10f);
            chart.postInvalidate();

            // Data set 1 is a normal line in both layouts, and both normal lines hold one entry
            // per standards row, so its entry count is the length of the standard.
            ILineDataSet set = data.getDataSetByIndex(1);

            if (currentIndex >= set.getEntryCount())
            {
                List<Entry> myBabyList = ((LineDataSet)data.getDataSetByIndex(0)).getValues();
                for (Entry myBabyEntry : myBabyList)
                {
                    if ((int)myBabyEntry.getX() != currentIndex) continue;
                    chart.highlightValue(myBabyEntry.getX(), myBabyEntry.getY(), 0);
                    break;
                }
            }
            else
            {
                Entry entry = set.getEntryForIndex(currentIndex);
                chart.highlightValue(entry.getX(), entry.getY(), 1);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 0 is the measure picker. A missing id (-1) or the measure already shown is
        // ignored; otherwise the measure is stored and the chart is rebuilt.
        if (requestCode == 0 &&  resultCode == RESULT_OK)
        {
            int recordStrId = data.getIntExtra("recordStrId", -1);
            if (recordStrId == -1 || recordStrId == recordTitleId) return;
            ((TextView)findViewById(R.id.name)).setText(recordStrId);
            recordTitleId = recordStrId;
            showRecordType(recordStrId);
        }
    }

    /**
     * Runs both queries on a new thread and delivers the results through postTask. A sex of -1
     * means using babyId's gender; if user data or the baby is missing, the thread returns without
     * ever calling the callback.
     */
    public void queryStandards(final int sex, final int[] dayCounts, final DataCallback callback)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    int targetSex = sex;

                    if (targetSex == -1)
                    {
                        if (!AppMain.getInstance().isUserDataLoaded()) return;
                        CommonUtils.Baby baby = AppMain.getInstance().getUserData().getBaby(babyId);
                        if (baby == null) return;
                        targetSex = baby.gender.getCode();
                    }

                    StringBuilder builder = new StringBuilder();
                    StringBuilder builder2 = new StringBuilder();

                    // With dayCounts {n} this gives "SELECT * FROM grow_normal WHERE sex = s LIMIT
                    // n;", and with {a, b} it gives "... LIMIT a OFFSET b;". Only integers are
                    // appended.
                    builder.append("SELECT * FROM grow_normal WHERE sex = ");
                    builder2.append("SELECT * FROM time_explain LIMIT ");

                    builder.append(targetSex);
                    builder.append(" LIMIT ");
                    builder.append(dayCounts[0]);

                    builder2.append(dayCounts[0]);
                    builder2.append(" OFFSET ");

                    if (dayCounts.length == 2)
                    {
                        builder.append(" OFFSET ");
                        builder.append(dayCounts[1]);

                        builder2.append(dayCounts[1]);
                    }
                    else
                    {
                        // drop the trailing " OFFSET "
                        builder2.delete(builder2.length() - 8, builder2.length());
                    }

                    builder.append(';');
                    builder2.append(';');

                    String sql = builder.toString();
                    String sql2 = builder2.toString();

                    // Columns are read by position, so the table's column order must match the
                    // fields assigned.
                    Cursor cursor = database.rawQuery(sql, null);
                    GrowthStandard model;
                    final ArrayList<GrowthStandard> standards = new ArrayList<>();

                    while (cursor != null && cursor.moveToNext())
                    {
                        model = new GrowthStandard();
                        model.key = cursor.getString(0);
                        model.sex = cursor.getInt(1);
                        model.label = cursor.getString(2);
                        model.heightRange = cursor.getString(3);
                        model.heightValue = cursor.getFloat(4);
                        model.weightRange = cursor.getString(5);
                        model.weightValue = cursor.getFloat(6);
                        model.headRange = cursor.getString(7);
                        model.headValue = cursor.getFloat(8);
                        standards.add(model);
                    }
                    if(cursor != null) cursor.close();

                    TimeExplain timeExplain;
                    final ArrayList<TimeExplain> explains = new ArrayList<>();

                    cursor = database.rawQuery(sql2, null);
                    while (cursor != null && cursor.moveToNext())
                    {
                        timeExplain = new TimeExplain();
                        timeExplain.key = cursor.getString(0);
                        timeExplain.title = cursor.getString(1);
                        timeExplain.text = cursor.getString(2);
                        timeExplain.heightUpperText = cursor.getString(3);
                        timeExplain.heightLowerText = cursor.getString(4);
                        timeExplain.weightUpperText = cursor.getString(5);
                        timeExplain.weightLowerText = cursor.getString(6);
                        timeExplain.headUpperText = cursor.getString(7);
                        timeExplain.headLowerText = cursor.getString(8);
                        timeExplain.monthLabel = cursor.getString(9);

                        explains.add(timeExplain);
                    }
                    if(cursor != null) cursor.close();

                    // Both lists reach the callback together on success; any exception reports
                    // null lists with isSuccess false, and the callers in onCreate then leave
                    // their fields unchanged.
                    postTask(new CommonUtils.Callback() {
                        @Override
                        public void onResult()
                        {
                            callback.onDataLoaded(standards, explains, true);
                        }
                    });
                }
                catch (Exception e)
                {
                    postTask(new CommonUtils.Callback() {
                        @Override
                        public void onResult()
                        {
                            callback.onDataLoaded(null, null, false);
                        }
                    });
                }

                super.run();
            }
        }.start();
    }

    /**
     * Each constant's array feeds queryStandards: one value is used as LIMIT, and two values are
     * used as LIMIT then OFFSET.
     */
    private enum RangeType
    {
        THREE(new int[]{145}),
        SIX(new int[]{289}),
        THREE_TO_SIX(new int[]{144, 145});

        private int[] dayCounts;

        RangeType(int[] dayCounts)
        {
            this.dayCounts = dayCounts;
        }

        public int[] getDayCounts()
        {
            return dayCounts;
        }
    }

    /**
     * One row of grow_normal. The three range strings hold "min-max" pairs: the data builders
     * parse them into the band, and week mode shows them as text.
     */
    private class GrowthStandard
    {
        String key;
        int sex;
        String label;
        String heightRange;
        String weightRange;
        String headRange;
        float heightValue;
        float weightValue;
        float headValue;
    }

    /**
     * One row of time_explain: title labels a week, monthLabel labels a month, text describes an
     * in-band value, and the upper and lower texts describe values above or below the band for
     * each measure.
     */
    private class TimeExplain
    {
        String key;
        String title;
        String text;
        String heightUpperText;
        String heightLowerText;
        String weightUpperText;
        String weightLowerText;
        String headUpperText;
        String headLowerText;
        String monthLabel;
    }

    /**
     * status -1 means below the band, 0 within and 1 above. Any other status or a null cell
     * returns "", as does a non-zero status for a measure not listed.
     */
    private String formatCell(TimeExplain cell, int status)
    {
        String result = "";

        if (status < -1 || status > 1 || cell == null) return result;
        if (status == 0)
        {
            result = cell.text;
        }
        else
        {
            switch (recordTitleId)
            {
                case R.string.record_head_size:
                {
                    result = status == -1 ? cell.headLowerText : cell.headUpperText;
                    break;
                }

                case R.string.record_height:
                {
                    result = status == -1 ? cell.heightLowerText : cell.heightUpperText;
                    break;
                }

                case R.string.record_weight:
                {
                    result = status == -1 ? cell.weightLowerText : cell.weightUpperText;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * isSuccess is false with both lists null when a query fails.
     */
    interface DataCallback
    {
        void onDataLoaded(ArrayList<GrowthStandard> standards,
                          ArrayList<TimeExplain> explains, boolean isSuccess);
    }

    /**
     * The database is opened only once; later calls reuse the open handle, with localized collator
     * setup disabled.
     */
    public void openGrowthDb()
    {
        if (database == null)
            database = SQLiteDatabase.openDatabase(MamaMiaCommon.growNormalDbPath, null,
                    SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    /**
     * Closes the handle when one was opened and returns true in every case.
     */
    public boolean closeGrowthDb()
    {
        if (database != null) database.close();
        return true;
    }

    @Override
    protected void onDestroy()
    {
        // The database is closed before the activity is torn down.
        closeGrowthDb();
        super.onDestroy();
    }

    /**
     * days decides which label is returned: 7 gives the week strings and any other value gives the
     * month strings.
     */
    private enum Period
    {
        WEEKS(7),
        MONTHS(30);

        private int days;

        Period(int days)
        {
            this.days = days;
        }

        String getLabel(Context context)
        {
            return days == 7 ? context.getResources().getString(R.string.weekday) : context.getResources().getString(R.string.month);
        }

        String getShortLabel(Context context)
        {
            return days == 7 ? context.getResources().getString(R.string.weekday_short) : context.getResources().getString(R.string.month_short);
        }
    }

    /**
     * code 0 gives the centimetre label and any other code gives the kilogram label.
     */
    private enum Unit
    {
        CM(0), KG(1);

        int code;

        Unit(int code)
        {
            this.code = code;
        }

        String getLabel(Context context)
        {
            return code == 0 ? context.getResources().getString(R.string.meas_unit_height_cm) : context.getResources().getString(R.string.meas_unit_weight_kg);
        }
    }
}
