/*
 * Shows a milestone-progress report in one of two modes, chosen in onCreate by whether the intent
 * carries a non-empty "readPath". Read mode hides the pie chart and opens that PDF straight away.
 * Generate mode fills the pie chart from the current baby's records between the "startTime" and
 * "stopTime" extras, and snapshots it into the static previewBitmap on the first pre-draw. It then
 * asks PdfManager to build the report under this instance's reportId and shows the resulting PDF
 * once the callback arrives. The same reportId is cancelled on back, on destroy and when the
 * folder screen returns RESULT_OK.
 */
package com.lorsalix.mamamia.act.pdfReport;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.HandlerAct;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.util.PdfManager;
import com.lorsalix.mamamia.util.ThemeDrawables;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.itextpdf.text.DocumentException;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ReportingAndReadAct extends HandlerAct
{
    /**
     * Masking to the low 16 bits keeps the code in 0–65535. The value is drawn once when the class
     * loads, so it stays fixed for the life of the process.
     */
    public static final int REQUEST_CODE = UUID.randomUUID().hashCode() & 0xFFFF;

    private PieChart pieChart;
    /**
     * Static so getPreviewBitmap() can hand the chart snapshot to other code without holding this
     * activity. It holds the last snapshot taken, not one per report.
     */
    private static Bitmap previewBitmap;
    /**
     * Random per activity instance and passed to PdfManager, so cancelReport only targets the
     * report this screen started.
     */
    private UUID reportId = UUID.randomUUID();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_reporting_and_read);

        final String readPath = getIntent().getStringExtra("readPath");
        pieChart = (PieChart)findViewById(R.id.piechart);

        // A missing or empty path both fall through to generate mode.
        if(!TextUtils.isEmpty(readPath))
        {
            initReadTitleBar();
            try
            {
                // The chart is hidden before loading, so read mode only shows the PDF. A load
                // failure is only printed, which leaves the screen without a document.
                pieChart.setVisibility(View.GONE);
                loadPdf(new File(readPath));
            }
            catch (DocumentException | IOException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            initGenerateMode();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The folder screen is opened with REQUEST_CODE. Any other result, or a cancel, keeps this
        // screen open with its report running.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK)
        {
            cancelReport();
            finish();
        }
    }

    private void initGenerateMode()
    {
        ((ImageView)findViewById(R.id.leftIcon)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_back));
        View rightLayout = findViewById(R.id.rightLayout);
        View rightIcon = rightLayout.findViewById(R.id.rightIcon);
        rightIcon.setVisibility(View.GONE);
        TextView rightText = (TextView)findViewById(R.id.rightLayout).findViewById(R.id.rightText);
        rightText.setText(getResources().getString(R.string.report_folder));
        rightText.setTextColor(ThemeDrawables.buildThemeTextColorList(true));
        rightText.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE, so the title bar keeps its layout while the folder button
        // can't be tapped. generatePdf makes it visible once the PDF is ready.
        findViewById(R.id.rightLayout).setVisibility(View.INVISIBLE);

        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switch (v.getId())
                {
                    case R.id.leftLayout:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.ReportingAndReadAct.Back");
                        Analytics.onEvent(ReportingAndReadAct.this, "ReportingAndReadAct_Back");

                        cancelReport();
                        finish();
                        break;

                    case R.id.rightLayout:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.ReportingAndReadAct.PDFFolder");
                        Analytics.onEvent(ReportingAndReadAct.this, "ReportingAndReadAct_PDFFolder");

                        Intent intent = new Intent(ReportingAndReadAct.this, ReportFolderAct.class);
                        startActivityForResult(intent, REQUEST_CODE);
                        break;
                }
            }
        };

        findViewById(R.id.leftLayout).setOnClickListener(onClickListener);
        findViewById(R.id.rightLayout).setOnClickListener(onClickListener);
        TextView title = (TextView) findViewById(R.id.captionTitle);
        title.setText(R.string.act_report);

        pieChart.setUsePercentValues(true);
        pieChart.getDescription().setEnabled(false);
        pieChart.setExtraOffsets(10,10, 10, 10);

        pieChart.setDragDecelerationFrictionCoef(0f);
        pieChart.setDrawHoleEnabled(false);
        pieChart.setDrawCenterText(false);
        pieChart.setRotationAngle(0);

        Legend l = pieChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(1f);
        l.setYOffset(30f);
        l.setWordWrapEnabled(true);
        l.setDirection(Legend.LegendDirection.LEFT_TO_RIGHT);
        l.setTextColor(Color.BLACK);
        l.setTextSize(12);
        l.setForm(Legend.LegendForm.CIRCLE);

        pieChart.setEntryLabelColor(Color.BLACK);
        pieChart.setEntryLabelTextSize(16f);

        // With no extras, both bounds default to the current time, giving an empty-length range.
        long startTime = getIntent().getLongExtra("startTime", System.currentTimeMillis());
        long stopTime = getIntent().getLongExtra("stopTime", System.currentTimeMillis());
        // "-1" is the fallback baby id when the preference is unset.
        List<CommonUtils.RecordSummary> summaries = CommonUtils.queryRecords(PreferenceStore.getInstance().getString("CURRENT_BABY_ID", "-1"), startTime, stopTime);
        int totalNum = 0;

        if(summaries != null && !summaries.isEmpty())
        {
            // Each summary visited gets its category filled in. Milestone counts are summed, but
            // once some have been counted, the first non-milestone summary ends the loop, so only
            // the first run of milestones adds up. A milestone summary with count 0 leaves
            // totalNum at 0 and does not start that run.
            for(CommonUtils.RecordSummary recordSummary : summaries)
            {
                recordSummary.category = CommonUtils.getRecordCategory(recordSummary.recordType);

                if (recordSummary.category == CommonUtils.RecordCategory.MILESTONE)
                    totalNum += recordSummary.count;
                else if (totalNum != 0)
                    break;
            }

        }
        // share of completed milestones out of 315, capped at 100%
        float completeRatio = (totalNum * 100) / 315.0f;
        // Example: totalNum 63 gives 6300 / 315 = 20.0. A total of 400 gives about 127 and is
        // capped at 100.
        completeRatio = (completeRatio >= 100.0f) ? 100.0f : completeRatio;

        ArrayList<PieEntry> entries = new ArrayList<PieEntry>();
        // The two slices always sum to 100. With a 20 % ratio, the not-complete slice is 80 and
        // the complete slice is 20.
        entries.add(new PieEntry(100 - completeRatio, getResources().getString(R.string.pdf_not_complete_mail_stone)));
        entries.add(new PieEntry(completeRatio, getResources().getString(R.string.pdf_complete_mile_stone)));

        setChartData(entries);

        pieChart.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                // Removed first, so the snapshot and PDF generation happen once, on the chart's
                // first draw with its data laid out.
                pieChart.getViewTreeObserver().removeOnPreDrawListener(this);

                // The snapshot is taken before generatePdf runs, so previewBitmap is already set
                // when the report starts. The chart is hidden afterwards, which leaves only the
                // progress view and later the PDF.
                pieChart.setDrawingCacheEnabled(true);
                previewBitmap = Bitmap.createBitmap(pieChart.getDrawingCache());
                pieChart.setDrawingCacheEnabled(false);
                pieChart.setVisibility(View.GONE);

                generatePdf();

                // Returning false cancels this drawing pass.
                return false;
            }
        });
    }

    private void initReadTitleBar()
    {
        ((ImageView)findViewById(R.id.leftIcon)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_back));
        findViewById(R.id.rightLayout).setVisibility(View.GONE);

        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switch (v.getId())
                {
                    case R.id.leftLayout:
                        finish();
                        break;
                }
            }
        };

        findViewById(R.id.leftLayout).setOnClickListener(onClickListener);
        TextView title = (TextView) findViewById(R.id.captionTitle);
        title.setText(R.string.act_report);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        cancelReport();
    }


    /**
     * Called on back, on a successful folder result and in onDestroy, including in read mode where
     * no report was started with this id.
     */
    private void cancelReport()
    {
        PdfManager.getInstance().cancelReport(reportId);
    }


    private void generatePdf()
    {
        // These are the same extras and defaults as in initGenerateMode, so the PDF and the chart
        // cover the same range.
        long startTime = getIntent().getLongExtra("startTime", System.currentTimeMillis());
        long stopTime = getIntent().getLongExtra("stopTime", System.currentTimeMillis());

        PdfManager.getInstance().generateReport(this, startTime, stopTime, reportId, new PdfManager.ReportCallback()
        {
            @Override
            public void onComplete(String path)
            {
                // The view work is routed through postTask rather than done inside the PdfManager
                // callback.
                postTask( new CommonUtils.Callback()
                {
                    @Override
                    public void onResult()
                    {
                        try
                        {
                            // The folder button appears only after a report has completed.
                            findViewById(R.id.rightLayout).setVisibility(View.VISIBLE);
                            loadPdf(new File(path));
                        }
                        catch (IOException | DocumentException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });

            }
        });
    }

    private void loadPdf(File file) throws IOException, DocumentException
    {
        FrameLayout layout = (FrameLayout) findViewById(R.id.contentLayout);
        // Drops the progress view that covers the content area before the PDF view is shown.
        layout.removeView(findViewById(R.id.progressLayout));
        PDFView pdfView = (PDFView) findViewById(R.id.pdfView);
        // Converts 10 dp to pixels with rounding. Example: density 3.0 gives 30.5, which the int
        // cast turns into 30.
        float lineHeight = getResources().getDisplayMetrics().density * 10 + 0.5f;
        pdfView.setLineHeight((int)lineHeight);
        pdfView.setVisibility(View.VISIBLE);

        pdfView.fromFile(file)
            .defaultPage(0)
            .onPageChange(new OnPageChangeListener()
            {
                @Override
                public void onPageChanged(int page, int pageCount)
                {
                }
            })
            .enableAnnotationRendering(true)
            .onLoad(new com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener()
            {
                @Override
                public void loadComplete(int page)
                {
                }
            })
            .scrollHandle(new DefaultScrollHandle(this))
            .load();
    }

    private void setChartData(ArrayList<PieEntry> entries)
    {
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);

        ArrayList<Integer> colors = new ArrayList<Integer>();
        colors.add(Color.parseColor("#2E578C"));
        colors.add(Color.parseColor("#5D9648"));
        colors.add(Color.parseColor("#E7A13D"));
        // Colours go to slices in entry order: the not-complete slice gets the first colour and
        // the complete slice the second.
        dataSet.setColors(colors);

        PieData data = new PieData(dataSet);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(12f);
        data.setValueTextColor(Color.BLACK);
        pieChart.setData(data);
        // Clears any highlighted slice before the chart is redrawn with the new data.
        pieChart.highlightValues(null);
        pieChart.invalidate();
    }

    /**
     * Returns null until a generate-mode screen in this process has taken a snapshot. After that,
     * it keeps returning the most recent one.
     */
    public static Bitmap getPreviewBitmap()
    {
        return previewBitmap;
    }
}
