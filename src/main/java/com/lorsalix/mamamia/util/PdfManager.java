/*
 * Builds a baby's PDF record report with iText on a background thread, one job per UUID.
 * generateReport resolves the current baby and starts a worker thread. The worker runs
 * loadRecords, which filters the baby's records in the time range by the report request screen's
 * selections and stores them in the static records map under the job's UUID. It then runs
 * buildReport, which reads that map, lays the report out twice and passes the file path to the
 * ReportCallback. cancelReport interrupts a job's thread and drops its records, and loadRecords
 * rewrites the babyId, baby and teeth fields on every run.
 */
package com.lorsalix.mamamia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.pdfReport.ReportRequestAct;
import com.lorsalix.mamamia.act.pdfReport.ReportingAndReadAct;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.CommonUtils.Baby;
import com.lorsalix.mamamia.CommonUtils.Record;
import com.lorsalix.mamamia.CommonUtils.RecordCategory;
import com.lorsalix.mamamia.CommonUtils.RecordSummary;
import com.lorsalix.mamamia.CommonUtils.RecordType;
import com.lorsalix.mamamia.uiCustomVs.view.other.UITeethView;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.DottedLineSeparator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class PdfManager {

    /**
     * Created on the first call to getInstance and returned by every later call.
     */
    private static PdfManager instance;
    /**
     * Worker threads keyed by job UUID. generateReport adds entries, and in this class only
     * cancelReport removes them.
     */
    private static TreeMap<UUID, Thread> threads = new TreeMap<>();
    /**
     * Filtered records per job UUID, each inner map keyed by recordId. loadRecords writes an
     * entry, buildReport reads it, and cancelReport removes it.
     */
    private static TreeMap<UUID, TreeMap<String, Record>> records = new TreeMap<>();

    /**
     * Current baby id from preferences, "-1" when none is stored. generateReport and loadRecords
     * both reassign it before each use.
     */
    private String babyId;
    /**
     * Baby resolved from babyId. buildReport reads its birthday, name, id, avatar path, gender and
     * blood type.
     */
    private Baby baby;
    /**
     * Twenty tooth templates, indices 0 to 19, paired with icons ic_teeth_1 to ic_teeth_20. babyId
     * has not been assigned yet when this initializer runs, so every entry gets null for it.
     * loadRecords swaps in stored teeth but carries these icons over, and toothScale measures all
     * of them.
     */
    private final UITeethView.ToothEntry[] teeth = new UITeethView.ToothEntry[]{
            new UITeethView.ToothEntry(babyId, 0, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_1), -1, -1),
            new UITeethView.ToothEntry(babyId, 1, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_2), -1, -1),
            new UITeethView.ToothEntry(babyId, 2, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_3), -1, -1),
            new UITeethView.ToothEntry(babyId, 3, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_4), -1, -1),
            new UITeethView.ToothEntry(babyId, 4, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_5), -1, -1),
            new UITeethView.ToothEntry(babyId, 5, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_6), -1, -1),
            new UITeethView.ToothEntry(babyId, 6, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_7), -1, -1),
            new UITeethView.ToothEntry(babyId, 7, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_8), -1, -1),
            new UITeethView.ToothEntry(babyId, 8, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_9), -1, -1),
            new UITeethView.ToothEntry(babyId, 9, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_10), -1, -1),
            new UITeethView.ToothEntry(babyId, 10, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_11), -1, -1),
            new UITeethView.ToothEntry(babyId, 11, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_12), -1, -1),
            new UITeethView.ToothEntry(babyId, 12, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_13), -1, -1),
            new UITeethView.ToothEntry(babyId, 13, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_14), -1, -1),
            new UITeethView.ToothEntry(babyId, 14, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_15), -1, -1),
            new UITeethView.ToothEntry(babyId, 15, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_16), -1, -1),
            new UITeethView.ToothEntry(babyId, 16, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_17), -1, -1),
            new UITeethView.ToothEntry(babyId, 17, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_18), -1, -1),
            new UITeethView.ToothEntry(babyId, 18, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_19), -1, -1),
            new UITeethView.ToothEntry(babyId, 19, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_20), -1, -1)

    };

    /**
     * Returns the shared instance, creating it only when none exists yet.
     */
    public static PdfManager getInstance() {
        if (instance == null) {
            instance = new PdfManager();
        }
        return instance;
    }

    /**
     * Starts a background job that loads the records for the current baby, builds the PDF and
     * passes its path to the callback. Nothing starts and the callback is never called when there
     * is no user data or the stored baby id matches no baby; the callback is not called either
     * when the PDF fails to write. The uuid is the key used by
     * cancelReport and by the per-job record map.
     */
    public void generateReport(final Context context, final long startTime, final long endTime, final UUID uuid, final ReportCallback callback) {
        this.babyId = PreferenceStore.getInstance().getString("CURRENT_BABY_ID", "-1");             //宝宝编号
        if (AppMain.getInstance().hasUserData()) {
            // This lookup only decides whether a job starts. loadRecords repeats it on the worker
            // thread, and the baby found there is the one that gets reported.
            baby = AppMain.getInstance().getUserData().getBaby(this.babyId);

            if (baby == null) return;
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    // 加载数据
                    loadRecords(startTime, endTime, uuid);

                    String path = buildReport(uuid, context, startTime, endTime);

                    // Runs on this worker thread, not on the caller's. A null path from a failed
                    // write skips the callback.
                    if (path != null)
                        callback.onComplete(path);
                }
            }, "PdfManager_RunTask" + uuid.hashCode()) {
                public void interrupt() {
                    super.interrupt();
                }
            };
            // Registered before start, so cancelReport can find the thread as soon as this method
            // returns.
            threads.put(uuid, thread);
            thread.start();
        }
    }

    /**
     * Stops a job by UUID. An unknown or already cancelled UUID does nothing, because remove
     * returns null. Thread.interrupt only sets the thread's interrupt flag; it does not by itself
     * end run().
     */
    public void cancelReport(UUID uuid) {
        Thread thread = threads.remove(uuid);
        if (thread != null) {
            thread.interrupt();
            // If buildReport has not yet read records.get(uuid), it finds no entry after this and
            // writes section 2 with no month tables.
            removeRecords(uuid);
        }
    }

    /**
     * Builds the report in two passes. The first pass lays out the body into memory and only
     * records the page each heading lands on. The second pass writes the cover, an index that uses
     * those page numbers, the same body again and a closing page to a file. The file is named
     * after the current second. If that file already exists nothing is written, and the existing
     * path is still returned. When writing the file fails, it is deleted and null is returned.
     */
    private String buildReport(final UUID uuid, Context context, long startTime, long endTime) {
        PreferenceStore store = PreferenceStore.getInstance();
        // Stored sort direction: true, the default, lists the newest first and false the oldest
        // first. It picks the month comparator and decides whether the sorted records are
        // reversed.
        boolean isLatestToEarilest = store.getBoolean("KEY_REPORT_LATEST_TO_EARILEST", true);
        // Style 0 uses the alternate theme colour for cover text and the secondary colour for the
        // cover fill. Style 1 uses the accent and tertiary colours. Any other value uses the
        // accent and secondary colours.
        final int reportStyle = store.getInt("KEY_REPORT_STYLE", 0);
        int reportShowPhotos = store.getInt("KEY_REPORT_PHOTOS", 0);
        SimpleDateFormat dfDir = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

        // 准备文档资源资源
        Font font = FontFactory.getFont(MamaMiaCommon.droidFontPath, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
        Calendar calendar = Calendar.getInstance();
        // The newest-first comparator orders month keys descending, and the other is plain
        // ascending. Example: keys 200 and 100 give -1 under the first comparator, so 200 comes
        // first.
        Comparator<Long> comparator = isLatestToEarilest ? new Comparator<Long>() {
            @Override
            public int compare(Long lhs, Long rhs) {
                long leftValue = lhs;
                long rightValue = rhs;
                if (leftValue > rightValue) return -1;
                if (lhs.compareTo(rhs) == 0) return 0;
                return 1;
            }
        } : new Comparator<Long>() {
            @Override
            public int compare(Long lhs, Long rhs) {
                long leftValue = lhs;
                long rightValue = rhs;
                if (leftValue > rightValue) return 1;
                if (lhs.compareTo(rhs) == 0) return 0;
                return -1;
            }
        };
        // Maps each month key to that month's records. Both passes iterate it in the comparator's
        // order.
        TreeMap<Long, ArrayList<Record>> recordDay = new TreeMap<>(comparator);

        // Gets one summary per record type during the first pass, after that pass's table is
        // already built. Only the second pass's table reads real summaries from it.
        List<RecordSummary> tableRecords = new ArrayList<>();
        // Heading titles paired with the body page counter at the moment each was added. The
        // second pass prints these as the index.
        List<IndexEntry> indexs = new ArrayList<>();
        // Built in the first pass, and the same object is added again in the second.
        com.itextpdf.text.Image chartImage = null;      // 给后面用的
        // 创建最初的PDF文件。这里的目的是为了得到一些初始信息。

        int reportMonthIndex = 0;
        // 计算所有资源
        try {
            // Same A4 size and margins as the second pass, so both pass break pages in the same
            // places and the recorded page numbers stay valid.
            Document doc = new Document(PageSize.A4, 70, 70, 65, 65);
            // Output goes to an in-memory buffer that is never read. This pass only measures
            // layout and collects data.
            PdfWriter pdfWriter = PdfWriter.getInstance(doc, new ByteArrayOutputStream());
            // A one-element array, so the anonymous page event can increment it. It counts pages
            // started, so the first body page is 1, matching the body-relative numbers the second
            // pass prints.
            final int[] pageNumber = {0};
            pdfWriter.setPageEvent(new PdfPageEventHelper() {
                @Override
                public void onStartPage(PdfWriter writer, Document document) {
                    pageNumber[0]++;
                }
            });
            doc.open();

            font.setSize(18);                       // 18号字体
            font.setStyle(Font.BOLD);               // 粗体
            String firstTitle = "1. " + context.getResources().getString(R.string.report_baby_record_status);

            doc.add(new Paragraph(firstTitle, font));
            // Read after the add, so the page stored is the one current once the heading is
            // placed.
            indexs.add(new IndexEntry(firstTitle, pageNumber[0]));

            font.setSize(14);
            font.setStyle(Font.NORMAL);
            String secondTitle = "1.1. " + context.getResources().getString(R.string.report_baby_record_graph);

            doc.add(new Paragraph(secondTitle, font));
            indexs.add(new IndexEntry(secondTitle, pageNumber[0]));

            // Converts the preview bitmap held by ReportingAndReadAct into PNG bytes that iText
            // can embed.
            chartImage = Image.getInstance(ImageUtils.toPngBytes(ReportingAndReadAct.getPreviewBitmap()));
            // 图像缩放
            chartImage.scaleAbsolute(250f, 250f);
            // 图像水平居中
            chartImage.setAlignment(Image.MIDDLE);
            // 图像下方预留空间
            chartImage.setSpacingAfter(20f);
            // 加入创建图像
            doc.add(chartImage);

            String thirdTitle = "1.2. " + context.getResources().getString(R.string.report_baby_record_table);
            Paragraph thirdTitleParagraph = new Paragraph(thirdTitle, font);
            thirdTitleParagraph.setSpacingAfter(20);
            doc.add(thirdTitleParagraph);

            indexs.add(new IndexEntry(thirdTitle, pageNumber[0]));
            // Five columns with relative widths 2:2:3:2:2, so the middle column gets 3/11 of the
            // text width.
            PdfPTable table = new PdfPTable(5);
            table.setWidths(new int[]{2, 2, 3, 2, 2});
            table.setWidthPercentage(100);
            table.getDefaultCell().setPadding(60);
            table.getDefaultCell().setBorderWidth(20f);
            table.getDefaultCell().setBorderColor(BaseColor.GRAY);
            BaseColor gray = new BaseColor(195, 195, 195);
            BaseColor lightGray = new BaseColor(215, 215, 215);
            font.setSize(10);


            // 添加标题行
            int index = 0;
            // In the header row the first cell keeps only its left, top and bottom borders and the
            // last its right, top and bottom. Cells in between keep top and bottom only, so the
            // row reads as one band.
            for (int headerIndex : CommonUtils.reportHeaders) {
                String label = context.getResources().getString(headerIndex);
                PdfPCell cell = new PdfPCell(new Phrase(label, font));
                cell.setUseAscender(true);
                cell.setHorizontalAlignment(Phrase.ALIGN_CENTER);
                cell.setVerticalAlignment(Phrase.ALIGN_MIDDLE);
                cell.setBackgroundColor(gray);
                cell.setMinimumHeight(22f);
                cell.setBorderColor(gray);
                if (index == 0) {
                    cell.setBorder(Rectangle.LEFT | Rectangle.TOP | Rectangle.BOTTOM);
                } else if (index == (CommonUtils.reportHeaders.length - 1)) {
                    cell.setBorder(Rectangle.RIGHT | Rectangle.TOP | Rectangle.BOTTOM);
                } else {
                    cell.setBorder(Rectangle.TOP | Rectangle.BOTTOM);
                }
                table.addCell(cell);

                index++;
            }

            int rowNumber = 0;
            int totalIndex = 0;
            BaseColor backGround = null;
            BaseColor textColor = new BaseColor(195, 195, 195);
            // tableRecords is still empty here, so every row falls back to a placeholder summary.
            // The cell text differs from the second pass, but the same grid of rows is laid out
            // for page measurement.
            for (RecordCategory group : CommonUtils.recordCategories) {
                font.setColor(BaseColor.BLACK);
                String label = group.getLabel(context);
                RecordType[] items = group.getTypes();
                PdfPCell cell = new PdfPCell(new Phrase(label, font));
                cell.setUseAscender(true);
                // The category cell spans one row per type. Each type row therefore adds only four
                // cells, filling columns two to five beside it.
                cell.setRowspan(items.length);
                cell.setHorizontalAlignment(Phrase.ALIGN_CENTER);
                cell.setVerticalAlignment(Phrase.ALIGN_MIDDLE);
                cell.setBackgroundColor(lightGray);
                cell.setMinimumHeight(22f);
                cell.setBorderColor(gray);
                table.addCell(cell);

                font.setColor(textColor);
                for (RecordType childGroup : items) {
                    rowNumber++;

                    // Rows are numbered across all categories without restarting. Even rows get
                    // light gray and odd rows no fill.
                    backGround = (rowNumber % 2) == 0 ? lightGray : null;

                    RecordSummary summary = null;
                    // Summaries are matched to rows by position. This holds because tableRecords
                    // is filled by walking recordCategories and their types in the same order.
                    if (totalIndex < tableRecords.size()) {
                        summary = tableRecords.get(totalIndex);
                    } else {
                        summary = new RecordSummary();
                        summary.recordType = childGroup;
                        summary.count = -1;
                        summary.category = group;
                        summary.percent = -1;
                        summary.lastTime = -1;
                    }
                    totalIndex++;

                    String entryString = summary.recordType.getLabel(context);
                    PdfPCell tempCell = new PdfPCell(new Phrase(entryString, font));
                    tempCell.setUseAscender(true);
                    tempCell.setHorizontalAlignment(Phrase.ALIGN_CENTER);
                    tempCell.setVerticalAlignment(Phrase.ALIGN_MIDDLE);
                    if (backGround != null) {
                        tempCell.setBackgroundColor(backGround);
                    }
                    tempCell.setMinimumHeight(22f);
                    tempCell.setBorderColor(gray);
                    table.addCell(tempCell);

                    // 次数
                    if (summary.count < 0) summary.count = 0;
                    // Three types carry a target: procedure 15, vaccine 30, milestone 9 × 35 =
                    // 315. Example: 12 vaccine records give "12/30(" + the mission text formatted
                    // with 18 + ")", while 30 or more give "n/30". Other types show the bare
                    // count, with -1 shown as 0.
                    int requiredCount = 0;
                    if(summary.recordType == RecordType.RECORD_PROCEDURE) requiredCount = 15;
                    else if(summary.recordType == RecordType.RECORD_VACCINE) requiredCount = 30;
                    else if(summary.recordType == RecordType.RECORD_MILESTONE_EVENT) requiredCount = 9 * 35;

                    String content = "";
                    if(requiredCount != 0) {
                        String format = context.getResources().getString(R.string.report_baby_record_mission_times);
                        if(summary.count < requiredCount) {
                            content += summary.count + "/" + requiredCount + "(" + String.format(format, requiredCount - summary.count) + ")";
                        } else {
                            content += summary.count + "/" + requiredCount;
                        }
                    } else {
                        content += summary.count;
                    }

                    tempCell = new PdfPCell(new Phrase(content, font));
                    tempCell.setUseAscender(true);
                    tempCell.setHorizontalAlignment(Phrase.ALIGN_CENTER);
                    tempCell.setVerticalAlignment(Phrase.ALIGN_MIDDLE);
                    if (backGround != null) {
                        tempCell.setBackgroundColor(backGround);
                    }
                    tempCell.setMinimumHeight(22f);
                    tempCell.setBorderColor(gray);
                    table.addCell(tempCell);

                    // 分布
                    entryString = summary.percent <= 0 || summary.recordType == RecordType.RECORD_USUAL_CARE ? "-" :
                            MeasureUtils.formatRecordRange(context, summary.recordType, summary.percent, summary.total, summary.average);

                    // The distribution text set above is "-" when percent is zero or less, or when
                    // the type is usual care. Otherwise MeasureUtils formats it from percent,
                    // total and average.
                    tempCell = new PdfPCell(new Phrase(entryString, font));
                    tempCell.setUseAscender(true);
                    tempCell.setHorizontalAlignment(Phrase.ALIGN_CENTER);
                    tempCell.setVerticalAlignment(Phrase.ALIGN_MIDDLE);
                    if (backGround != null) {
                        tempCell.setBackgroundColor(backGround);
                    }
                    tempCell.setMinimumHeight(22f);
                    tempCell.setBorderColor(gray);
                    table.addCell(tempCell);

                    // 上一次
                    tempCell = new PdfPCell(new Phrase("-", font));
                    // In this pass the last column is always "-". Only the second pass formats
                    // lastTime.
                    tempCell.setUseAscender(true);
                    tempCell.setHorizontalAlignment(Phrase.ALIGN_CENTER);
                    tempCell.setVerticalAlignment(Phrase.ALIGN_MIDDLE);
                    if (backGround != null) {
                        tempCell.setBackgroundColor(backGround);
                    }
                    tempCell.setMinimumHeight(22f);
                    tempCell.setBorderColor(gray);
                    table.addCell(tempCell);
                }
            }
            doc.add(table);

            // Section 2 starts on a fresh page in both passes, so its page numbers line up.
            doc.newPage();
            font.setSize(18);                       // 18号字体
            font.setStyle(Font.BOLD);               // 粗体

            String secondTile = "2. " + context.getResources().getString(R.string.report_record_details);
            doc.add(new Paragraph(secondTile, font));
            indexs.add(new IndexEntry(secondTile, pageNumber[0]));

            // 从所有的记录之中查找
            ArrayList<Record> arrayRecords = new ArrayList<>();
            // A job that was cancelled, or that failed in loadRecords, has no entry here. The list
            // stays empty and section 2 gets only its heading.
            if (records.get(uuid) != null) {
                for (Map.Entry<String, Record> entry : records.get(uuid).entrySet()) {
                    arrayRecords.add(entry.getValue());
                }
            }

            // Uses Record's natural ordering, kept for newest-first and reversed for oldest-first.
            // Within a month, records keep this order.
            Collections.sort(arrayRecords);

            if (!isLatestToEarilest) {
                Collections.reverse(arrayRecords);
            }

            calendar = Calendar.getInstance();
            // Each record's time is moved to the 1st of its month at 01:01:01.001 in the default
            // calendar, so all records of a month share one key. Example: records on the 3rd at
            // 08:00 and the 17th at 20:45 of one month land under the same key.
            for (Record record : arrayRecords) {
                calendar.setTimeInMillis(record.startTime);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 1);
                calendar.set(Calendar.MINUTE, 1);
                calendar.set(Calendar.SECOND, 1);
                calendar.set(Calendar.MILLISECOND, 1);
                long month = calendar.getTimeInMillis();
                if (recordDay.containsKey(month)) {
                    recordDay.get(month).add(record);
                } else {
                    ArrayList<Record> list = new ArrayList<>();
                    list.add(record);
                    recordDay.put(month, list);
                }
            }

            // 生成表格数据
            for (RecordCategory group : CommonUtils.recordCategories) {
                for (RecordType childGroup : group.getTypes()) {
                    RecordSummary summary = new RecordSummary();
                    summary.category = group;
                    summary.recordType = CommonUtils.recordTypeFromCode(childGroup.getCode());

                    int leftCount = arrayRecords.size();
                    // After a removal, i and leftCount both drop by one, so the element that
                    // shifted into slot i is still checked.
                    for (int i = 0; i < leftCount; ++i) {
                        Record record = arrayRecords.get(i);
                        if (childGroup == record.type) {
                            arrayRecords.remove(record);
                            i--;
                            leftCount--;
                            // -1 marks a field as unset and a record value of -1 as no value.
                            // total keeps the smallest real value, average the largest value and
                            // percent the sum of real values. lastTime sums end minus start where
                            // end is later. Example, with fields at -1 and values 3, 5 and -1:
                            // count 3, total 3, average 5, percent 8.
                            if (summary.count == -1) {
                                summary.count = 1;
                            } else {
                                summary.count += 1;
                            }
                            if (record.value != -1 && (summary.total == -1 || summary.total > record.value)) summary.total = record.value;
                            if (summary.average == -1 || summary.average < record.value) summary.average = record.value;
                            if (record.value != -1) {
                                if (summary.percent == -1) {
                                    summary.percent = record.value;
                                } else {
                                    summary.percent += record.value;
                                }
                            }
                            if (record.endTime > record.startTime) {
                                if (summary.lastTime == -1) {
                                    summary.lastTime = record.endTime - record.startTime;
                                } else {
                                    summary.lastTime += record.endTime - record.startTime;
                                }
                            }
                        }

                    }

                    // Appended in category-then-type order, the order both table loops use to look
                    // summaries up by position.
                    tableRecords.add(summary);
                }
            }

            // 生成记录
            font.setStyle(Font.NORMAL);

            // One numbered subsection per month, 2.1, 2.2 and so on in map order. Each title holds
            // the formatted month and the baby's age in months at that month's key.
            for (Map.Entry<Long, ArrayList<Record>> entry : recordDay.entrySet()) {
                long time = entry.getKey();

                Calendar temp = Calendar.getInstance();
                temp.setTimeInMillis(time);

                font.setSize(14);
                String yearMonth = CommonUtils.formatYearMonth(time);
                reportMonthIndex++;
                String monthString = "2." + reportMonthIndex + ". " + yearMonth + " (" + context.getResources().getString(R.string.report_baby_month_age) + ":" + CommonUtils.monthsBetween(baby.birthday, time)+")";
                Paragraph paragraph = new Paragraph(monthString, font);
                paragraph.setSpacingBefore(20);
                paragraph.setSpacingAfter(20);
                doc.add(paragraph);

                indexs.add(new IndexEntry(monthString, pageNumber[0]));

                ArrayList<Record> list = entry.getValue();

                // Four columns (time, type, value, note) with widths 2:2:6:7, so the note gets
                // 7/17 of the width.
                PdfPTable recordTable = new PdfPTable(4);               // 分别显示：时间（日期）、类别（标签），填写值和备注。
                recordTable.setWidths(new int[]{2, 2, 6, 7});
                recordTable.setWidthPercentage(100);
                recordTable.getDefaultCell().setPadding(60);
                recordTable.getDefaultCell().setBorderWidth(20f);
                recordTable.getDefaultCell().setBorderColor(BaseColor.GRAY);

                font.setSize(10);
                // 0 matches no day of month, so the first record of every month opens with a date
                // row.
                int days = 0;
                BaseColor grey = new BaseColor(195, 195, 195);
                for (Record entity : list) {
                    temp.setTimeInMillis(entity.startTime);
                    PdfPCell cell;
                    // A gray full-width date row, with the weekday name appended, is inserted
                    // whenever the day differs from the previous record's. Comparing only the day
                    // is enough because every record in this table belongs to the same month.
                    if (temp.get(Calendar.DAY_OF_MONTH) != days) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        String date = simpleDateFormat.format(new Date(entity.startTime));
                        date += "(" + CommonUtils.getWeekdayName(temp.get(Calendar.DAY_OF_WEEK)) + ")";
                        cell = new PdfPCell(new Phrase(date, font));

                        cell.setColspan(4);
                        cell.setUseAscender(true);
                        cell.setHorizontalAlignment(Phrase.ALIGN_CENTER);
                        cell.setVerticalAlignment(Phrase.ALIGN_MIDDLE);
                        cell.setBackgroundColor(grey);
                        cell.setMinimumHeight(22f);
                        cell.setBorderColor(grey);
                        recordTable.addCell(cell);

                        days = temp.get(Calendar.DAY_OF_MONTH);
                    }

                    cell = new PdfPCell(new Phrase(CommonUtils.formatTimeHm(context, entity.startTime), font));
                    cell.setUseAscender(true);
                    cell.setHorizontalAlignment(Phrase.ALIGN_CENTER);
                    cell.setVerticalAlignment(Phrase.ALIGN_MIDDLE);
                    cell.setBorderColor(grey);
                    cell.setMinimumHeight(22f);
                    recordTable.addCell(cell);

                    cell = new PdfPCell(new Phrase(entity.type.getLabel(context), font));
                    cell.setUseAscender(true);
                    cell.setHorizontalAlignment(Phrase.ALIGN_CENTER);
                    cell.setVerticalAlignment(Phrase.ALIGN_MIDDLE);
                    cell.setBorderColor(grey);
                    cell.setMinimumHeight(22f);
                    recordTable.addCell(cell);

                    // A timed record (endTime not -1) shows a duration: from the lrDuration pair
                    // unless it is "0#0", otherwise from start to end. The formatted value follows
                    // when it is not -1, then the ticker form of lrDuration in parentheses. An
                    // untimed record shows its value, or "/" when it is -1.
                    StringBuilder builder = new StringBuilder();
                    if (entity.endTime != -1) {

                        if (!entity.lrDuration.equals("0#0")) {
                            builder.append(CommonUtils.formatDurationPair(context, entity.lrDuration));

                        } else {
                            builder.append(CommonUtils.formatDurationBetween(context, entity.startTime, entity.endTime));
                        }
                        if (entity.value != -1) {
                            builder.append(" "); 
                            builder.append(MeasureUtils.formatRecordEntry(context, entity));
                        }
                        if (!entity.lrDuration.equals("0#0")) { 
                            builder.append("(");
                            builder.append(CommonUtils.formatTickerDuration(context, entity.lrDuration));
                            builder.append(")");
                        }
                    } else {
                        if (entity.value != -1) {
                            builder.append(MeasureUtils.formatRecordEntry(context, entity));
                        } else {
                            builder.append("/");
                        }
                    }
                    cell = new PdfPCell(new Phrase(builder.toString(), font));
                    cell.setUseAscender(true);
                    cell.setHorizontalAlignment(Phrase.ALIGN_CENTER);
                    cell.setVerticalAlignment(Phrase.ALIGN_MIDDLE);
                    cell.setBorderColor(grey);
                    cell.setMinimumHeight(22f);
                    recordTable.addCell(cell);

                    cell = new PdfPCell(new Phrase(entity.note, font));
                    cell.setUseAscender(true);
                    cell.setHorizontalAlignment(Phrase.ALIGN_CENTER);
                    cell.setVerticalAlignment(Phrase.ALIGN_MIDDLE);
                    cell.setBorderColor(grey);
                    cell.setMinimumHeight(22f);
                    recordTable.addCell(cell);

                }
                doc.add(recordTable);
            }


            // Closing ends the last measured page. The index entries, summaries and month groups
            // collected along the way are all this pass leaves behind.
            doc.close();

        } catch (Exception e) {
            e.printStackTrace();
        }


        // Flags live in one-element arrays so the page event reads the values this method sets
        // later. isCoverPage starts true, is cleared by the event once the cover ends, and is set
        // again before close for the closing page.
        final boolean[] isCoverPage = new boolean[1];
        isCoverPage[0] = true;
        // While isIndex is true, each started page adds one to lastPosition[0], which ends as the
        // count of cover and index pages. lastPosition[1] is 0 on those pages and 1 once body
        // pages start, choosing absolute or body-relative numbering.
        final boolean[] isIndex = new boolean[1];
        isIndex[0] = true;
        final int[] lastPosition = new int[2];

        // 生成PDF文档
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        Date now = new Date();
        // Named by the current time to the second in the yyyyMMdd_HHmmss pattern, under
        // MamaMiaCommon.pdfDir.
        String filePath = MamaMiaCommon.pdfDir + df.format(now) + ".pdf";
        File file = new File(filePath);
        Font itemFont;

        if (!file.exists()) {
            try {
                file.createNewFile();

                // A second embedded font used for the author and thanks lines. It takes the same
                // colour as the main font.
                itemFont = FontFactory.getFont(MamaMiaCommon.huakangFontPath, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
                Paragraph paragraph;
                Document document = new Document();
                // Matches the measuring pass's margins. Document() defaults to A4, so the page
                // size matches as well.
                document.setMargins(70, 70, 65, 65);
                PdfWriter pdfWriter = PdfWriter.getInstance(document, new FileOutputStream(file));
                final String reportFormat = context.getResources().getString(R.string.report_title_report);
                pdfWriter.setPageEvent(new PdfPageEventHelper() {
                    @Override
                    public void onStartPage(PdfWriter writer, Document document) {
                        // Front pages also reset the numbering mode to absolute. The first page
                        // started after isIndex clears switches it to body-relative.
                        if (isIndex[0]) {
                            lastPosition[0]++;
                            lastPosition[1] = 0;
                        } else {
                            lastPosition[1] = 1;
                        }
                    }

                    @Override
                    public void onEndPage(PdfWriter writer, Document document) {
                        // Draws with the shared font and restores its size, style and colour at
                        // the end. This runs in the middle of body layout, which keeps using the
                        // same Font object.
                        PdfContentByte canvas, canvasUnder;
                        canvas = writer.getDirectContent();
                        float currentSize = font.getSize();
                        int currentStyle = font.getStyle();
                        BaseColor currentColor = font.getColor();
                        font.setSize(10);
                        font.setColor(new BaseColor(192, 192, 192));

                        int currentPage = writer.getPageNumber();
                        // A cover-style page gets a full-page colour fill under its content and a
                        // row of 16 white 15pt dots near the top, with no header, footer or
                        // number. The dots sit at x = 20, 56, 92 … 560 and y = page height − 30.
                        // Drawing errors are swallowed so the page still ends.
                        if (isCoverPage[0]) {
                            isCoverPage[0] = false;

                            int gingerColor = reportStyle == 1 ? ThemeDrawables.ThemeColors.getTertiaryColor() : ThemeDrawables.ThemeColors.getSecondaryColor();

                            canvasUnder = writer.getDirectContentUnder();
                            Rectangle rect = document.getPageSize();
                            // Splits the Android colour int into channels for iText's BaseColor,
                            // alpha included.
                            canvasUnder.setColorFill(new BaseColor(Color.red(gingerColor), Color.green(gingerColor), Color.blue(gingerColor), Color.alpha(gingerColor)));
                            canvasUnder.rectangle(rect.getLeft(), rect.getBottom(), rect.getWidth(), rect.getHeight());
                            canvasUnder.fill();

                            try {
                                Bitmap background = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
                                Canvas canvas1 = new Canvas(background);
                                canvas1.drawColor(Color.WHITE);

                                // A radius of 80 on the 160-pixel square yields a full white
                                // circle.
                                background = ImageUtils.toCircleWithBorder(background, false, 0, 80);

                                Image image = Image.getInstance(ImageUtils.toPngBytes(background));
                                image.scaleAbsolute(15f, 15f);
                                float left = 0;
                                float top = document.getPageSize().getHeight() - 30f;

                                for (int i = 0; i < 16; ++i) {
                                    if (i == 0) left = 20;
                                    else left = left + 36;
                                    image.setAbsolutePosition(left, top);
                                    canvas.addImage(image);
                                }

                            } catch (Exception e) {
                            }
                        } else {
                            // Header and footer both show the report title formatted with the
                            // baby's name. They are centred on the text area (half its width plus
                            // the left margin), 18pt above the top margin and 33pt below the
                            // bottom margin.
                            ColumnText.showTextAligned(canvas,
                                    Element.ALIGN_CENTER, new Phrase(String.format(reportFormat, baby.name), font),
                                    (document.right() - document.left()) / 2 + document.leftMargin(),
                                    document.top() + 18, 0);

                            ColumnText.showTextAligned(canvas,
                                    Element.ALIGN_CENTER, new Phrase(String.format(reportFormat, baby.name), font),
                                    (document.right() - document.left()) / 2 + document.leftMargin(),
                                    document.bottom() - 33, 0);
                            font.setColor(BaseColor.BLACK);
                            // Front pages show the writer's page number, and body pages subtract
                            // the front page count. Example: one cover and one index page make
                            // lastPosition[0] 2, so physical page 3 shows 1, matching the index
                            // entries.
                            ColumnText.showTextAligned(canvas,
                                    Element.ALIGN_RIGHT,
                                    lastPosition[1] == 0 ? new Phrase(currentPage + "", font) : new Phrase((currentPage - lastPosition[0]) + "", font),
                                    document.right(),
                                    document.bottom() - 33, 0);
                        }

                        font.setSize(currentSize);
                        font.setStyle(currentStyle);
                        font.setColor(currentColor);
                    }
                });

                int themeColor = ThemeDrawables.ThemeColors.getAccentColor();
                int ginger = ThemeDrawables.ThemeColors.getAlternateColor();
                // Cover text colour: style 0 takes the alternate colour, and any other style takes
                // the accent colour.
                themeColor = reportStyle == 0 ? ginger : themeColor;
                BaseColor color = new BaseColor(Color.red(themeColor), Color.green(themeColor), Color.blue(themeColor), Color.alpha(themeColor));

                font.setColor(color);
                itemFont.setColor(color);

                // The cover is the first page started, and isIndex is already true then, so the
                // cover counts in lastPosition[0].
                document.open();
                // 封面

                // 幼儿编号
                font.setSize(14);
                // Requires an id of at least 8 characters. A shorter one throws, and the outer
                // catch then deletes the file and returns null. Example: "abcd1234xyz" prints as
                // ABCD-1234.
                StringBuilder idString = new StringBuilder(baby.id.substring(0, 4));
                idString.append("-");
                idString.append(baby.id.substring(4, 8));
                paragraph = new Paragraph(idString.toString().toUpperCase(), font);
                paragraph.setSpacingAfter(20.5f);
                document.add(paragraph);
                font.setSize(24);
                String stringTemp = context.getResources().getString(R.string.report_title_report);
                paragraph = new Paragraph(String.format(stringTemp, baby.name), font);
                // Spacing is one fifteenth of the page height, about 56pt for A4's 842pt.
                paragraph.setSpacingAfter(document.getPageSize().getHeight() / 15f);
                paragraph.setAlignment(Paragraph.ALIGN_CENTER);
                document.add(paragraph);

                // 显示头像
                try {
                    Bitmap background;
                    // Uses the avatar file only when its path is non-empty and the file exists;
                    // otherwise the launcher icon is used.
                    if (!TextUtils.isEmpty(baby.avatarPath) && new File(baby.avatarPath).exists()) {
                        background = BitmapFactory.decodeFile(baby.avatarPath);
                    } else {
                        background = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
                    }
                    // If decoding returns null, getWidth throws a NullPointerException. The catch
                    // below absorbs it and the cover is written without a picture.
                    int width = background.getWidth();
                    int height = background.getHeight();
                    // The radius is half the shorter side, so a 300×200 bitmap gets a 100-pixel
                    // circle.
                    background = ImageUtils.toCircleWithBorder(background, false, 0, width > height ? (height / 2) : (width / 2));

                    Image image = Image.getInstance(ImageUtils.toPngBytes(background));
                    image.scaleAbsolute(170f, 170f);
                    image.setAlignment(Image.MIDDLE);
                    document.add(image);
                } catch (NullPointerException e) {
                }

                // 显示名称和性别
                font.setSize(20);
                paragraph = new Paragraph(baby.name + " (" + baby.gender.getLabel(context) + ")", font);
                paragraph.setSpacingBefore(document.getPageSize().getHeight() / 20f);
                paragraph.setAlignment(Paragraph.ALIGN_CENTER);
                document.add(paragraph);

                // 显示生日
                font.setSize(14);
                paragraph = new Paragraph(context.getResources().getString(R.string.base_info_born) + ": " + CommonUtils.formatDateTime(context, baby.birthday), font);
                paragraph.setAlignment(Paragraph.ALIGN_CENTER);
                paragraph.setSpacingBefore(30f);
                document.add(paragraph);

                // 血型
                paragraph = new Paragraph(context.getResources().getString(R.string.base_info_blood_type) + ": " + baby.bloodType.getLabel(context), font);
                paragraph.setAlignment(Paragraph.ALIGN_CENTER);
                document.add(paragraph);

                SimpleDateFormat messageDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                paragraph = new Paragraph(context.getResources().getString(R.string.record_date) + ": " + messageDateTimeFormat.format(new Date(System.currentTimeMillis())), font);
                paragraph.setSpacingBefore(20f);
                paragraph.setAlignment(Paragraph.ALIGN_CENTER);
                // This replaces the 20pt set two lines above, so 144pt is what takes effect.
                paragraph.setSpacingBefore(144f);
                document.add(paragraph);

                itemFont.setSize(14);
                paragraph = new Paragraph(context.getResources().getString(R.string.report_author), itemFont);
                paragraph.setAlignment(Paragraph.ALIGN_CENTER);
                document.add(paragraph);

                // Already true from the start. Setting it here keeps every page begun before the
                // flag clears counted as a front page.
                isIndex[0] = true;
                font.setColor(BaseColor.BLACK);
                // 新建目录
                document.newPage();
                // 添加目录
                font.setSize(24);
                paragraph = new Paragraph(context.getResources().getString(R.string.report_document_index), font);
                paragraph.setSpacingAfter(20f);
                document.add(paragraph);
                // 添加各个目录
                for (IndexEntry entry : indexs) {
                    boolean createChunk = true;
                    String key = entry.title;
                    if (CommonUtils.countOccurrences(entry.title, ".") == 1) {
                        font.setSize(14);
                        createChunk = false;
                    }
                    if (CommonUtils.countOccurrences(entry.title, ".") == 2) {
                        key = "    " + key;
                        font.setSize(10);
                    }
                    if (CommonUtils.countOccurrences(entry.title, ".") == 3) {
                        key = "\t\t" + key;
                        font.setSize(8);
                    }
                    Paragraph p = new Paragraph(key, font);

                    if (createChunk) {
                        Chunk yId = new Chunk(new DottedLineSeparator());
                        Chunk xId = new Chunk(entry.page + "");
                        xId.setLocalGoto(entry.title);
                        Chunk idx = new Chunk(xId);
                        p.add(yId);
                        p.add(idx);
                    }
                    p.setSpacingAfter(10f);
                    document.add(p);
                }

                // Cleared before the new page starts, so body pages number from 1 while the index
                // pages keep their absolute numbers.
                isIndex[0] = false;
                document.newPage();
                // 生成表格
                font.setSize(18);                       // 18号字体
                font.setStyle(Font.BOLD);               // 粗体

                String firstTitle = "1. " + context.getResources().getString(R.string.report_baby_record_status);
                document.add(new Paragraph(firstTitle, font));
                font.setStyle(Font.NORMAL);

                font.setSize(14);
                font.setStyle(Font.NORMAL);
                String secondTitle = "1.1. " + context.getResources().getString(R.string.report_baby_record_graph);
                document.add(new Paragraph(secondTitle, font));

                // The chart image from the measuring pass is added again instead of being rebuilt.
                document.add(chartImage);

                String thirdTitle = "1.2. " + context.getResources().getString(R.string.report_baby_record_table);
                Paragraph thirdTitleParagraph = new Paragraph(thirdTitle, font);
                thirdTitleParagraph.setSpacingAfter(20);
                document.add(thirdTitleParagraph);

                // Same grid as the measuring table, but this time the summaries come from
                // tableRecords, which the first pass filled.
                PdfPTable table = new PdfPTable(5);
                table.setWidths(new int[]{2, 2, 3, 2, 2});
                table.setWidthPercentage(100);
                table.getDefaultCell().setPadding(60);
                table.getDefaultCell().setBorderWidth(20f);
                table.getDefaultCell().setBorderColor(BaseColor.GRAY);
                BaseColor gray = new BaseColor(195, 195, 195);
                BaseColor lightGray = new BaseColor(215, 215, 215);
                font.setSize(10);
                font.setColor(BaseColor.BLACK);

                // 添加标题行
                int index = 0;
                for (int headerIndex : CommonUtils.reportHeaders) {
                    String label = context.getResources().getString(headerIndex);
                    PdfPCell cell = new PdfPCell(new Phrase(label, font));
                    cell.setUseAscender(true);
                    cell.setHorizontalAlignment(Phrase.ALIGN_CENTER);
                    cell.setVerticalAlignment(Phrase.ALIGN_MIDDLE);
                    cell.setBackgroundColor(gray);
                    cell.setMinimumHeight(22f);
                    cell.setBorderColor(gray);
                    if (index == 0) {
                        cell.setBorder(Rectangle.LEFT | Rectangle.TOP | Rectangle.BOTTOM);
                    } else if (index == (CommonUtils.reportHeaders.length - 1)) {
                        cell.setBorder(Rectangle.RIGHT | Rectangle.TOP | Rectangle.BOTTOM);
                    } else {
                        cell.setBorder(Rectangle.TOP | Rectangle.BOTTOM);
                    }
                    table.addCell(cell);

                    index++;
                }

                int rowNumber = 0;
                int totalIndex = 0;
                BaseColor backGround = null;
                for (RecordCategory group : CommonUtils.recordCategories) {
                    font.setColor(BaseColor.BLACK);
                    String label = group.getLabel(context);
                    RecordType[] items = group.getTypes();
                    PdfPCell cell = new PdfPCell(new Phrase(label, font));
                    cell.setUseAscender(true);
                    cell.setRowspan(items.length);
                    cell.setHorizontalAlignment(Phrase.ALIGN_CENTER);
                    cell.setVerticalAlignment(Phrase.ALIGN_MIDDLE);
                    cell.setBackgroundColor(lightGray);
                    cell.setMinimumHeight(22f);
                    cell.setBorderColor(gray);
                    table.addCell(cell);

                    for (RecordType childGroup : items) {
                        rowNumber++;

                        backGround = (rowNumber % 2) == 0 ? lightGray : null;

                        RecordSummary summary = null;
                        if (totalIndex < tableRecords.size()) {
                            summary = tableRecords.get(totalIndex);
                        } else {
                            summary = new RecordSummary();
                            summary.recordType = childGroup;
                            summary.count = -1;
                            summary.category = group;
                            summary.percent = -1;
                            summary.lastTime = -1;
                        }
                        totalIndex++;

                        String entryString = summary.recordType.getLabel(context);
                        PdfPCell tempCell = new PdfPCell(new Phrase(entryString, font));
                        tempCell.setUseAscender(true);
                        tempCell.setHorizontalAlignment(Phrase.ALIGN_CENTER);
                        tempCell.setVerticalAlignment(Phrase.ALIGN_MIDDLE);
                        if (backGround != null) {
                            tempCell.setBackgroundColor(backGround);
                        }
                        tempCell.setMinimumHeight(22f);
                        tempCell.setBorderColor(gray);
                        table.addCell(tempCell);

                        // 次数
                        if (summary.count < 0) summary.count = 0;
                        int requiredCount = 0;
                        if(summary.recordType == RecordType.RECORD_PROCEDURE) requiredCount = 15;
                        else if(summary.recordType == RecordType.RECORD_VACCINE) requiredCount = 30;
                        else if(summary.recordType == RecordType.RECORD_MILESTONE_EVENT) requiredCount =  9 * 35;

                        String content = "";
                        if(requiredCount != 0) {
                            String format = context.getResources().getString(R.string.report_baby_record_mission_times);
                            if(summary.count < requiredCount) {
                                content += summary.count + "/" + requiredCount + "(" + String.format(format, requiredCount - summary.count) + ")";
                            } else {
                                content += summary.count + "/" + requiredCount;
                            }
                        } else {
                            content += summary.count;
                        }

                        tempCell = new PdfPCell(new Phrase(content, font));
                        tempCell.setUseAscender(true);
                        tempCell.setHorizontalAlignment(Phrase.ALIGN_CENTER);
                        tempCell.setVerticalAlignment(Phrase.ALIGN_MIDDLE);
                        if (backGround != null) {
                            tempCell.setBackgroundColor(backGround);
                        }
                        tempCell.setMinimumHeight(22f);
                        tempCell.setBorderColor(gray);
                        table.addCell(tempCell);

                        // 分布
                        entryString = summary.percent <= 0 || summary.recordType == RecordType.RECORD_USUAL_CARE ? "-" :
                                MeasureUtils.formatRecordRange(context, summary.recordType, summary.percent, summary.total, summary.average);

                        tempCell = new PdfPCell(new Phrase(entryString, font));
                        tempCell.setUseAscender(true);
                        tempCell.setHorizontalAlignment(Phrase.ALIGN_CENTER);
                        tempCell.setVerticalAlignment(Phrase.ALIGN_MIDDLE);
                        if (backGround != null) {
                            tempCell.setBackgroundColor(backGround);
                        }
                        tempCell.setMinimumHeight(22f);
                        tempCell.setBorderColor(gray);
                        table.addCell(tempCell);

                        // 上一次
                        entryString = summary.lastTime > 0 ? CommonUtils.formatShortDuration(context, summary.lastTime) : "-";

                        // The last column now shows the summed durations through
                        // formatShortDuration, or "-" when lastTime is not positive.
                        tempCell = new PdfPCell(new Phrase(entryString, font));
                        tempCell.setUseAscender(true);
                        tempCell.setHorizontalAlignment(Phrase.ALIGN_CENTER);
                        tempCell.setVerticalAlignment(Phrase.ALIGN_MIDDLE);
                        if (backGround != null) {
                            tempCell.setBackgroundColor(backGround);
                        }
                        tempCell.setMinimumHeight(22f);
                        tempCell.setBorderColor(gray);
                        table.addCell(tempCell);
                    }
                }
                document.add(table);

                document.newPage();
                font.setColor(BaseColor.BLACK);
                font.setSize(18);                       // 18号字体
                font.setStyle(Font.BOLD);               // 粗体

                String secondTile = "2. " + context.getResources().getString(R.string.report_record_details);

                document.add(new Paragraph(secondTile, font));

                font.setStyle(Font.NORMAL);

                // Reset so month numbering restarts at 2.1, matching the titles printed in the
                // index.
                reportMonthIndex = 0;
                for (Map.Entry<Long, ArrayList<Record>> entry : recordDay.entrySet()) {
                    long time = entry.getKey();

                    font.setSize(14);
                    Calendar temp = Calendar.getInstance();
                    temp.setTimeInMillis(time);

                    String yearMonth = CommonUtils.formatYearMonth(time);
                    reportMonthIndex++;
                    String monthString = "2." + reportMonthIndex + ". " + yearMonth + " (" + context.getResources().getString(R.string.report_baby_month_age) + ":" + CommonUtils.monthsBetween(baby.birthday, time)+")";
                    paragraph = new Paragraph(monthString, font);
                    paragraph.setSpacingBefore(20);
                    paragraph.setSpacingAfter(20);
                    document.add(paragraph);

                    ArrayList<Record> list = entry.getValue();

                    PdfPTable recordTable = new PdfPTable(4);               // 分别显示：时间（日期）、类别（标签），填写值和备注。
                    recordTable.setWidths(new int[]{2, 2, 6, 7});
                    recordTable.setWidthPercentage(100);
                    recordTable.getDefaultCell().setPadding(60);
                    recordTable.getDefaultCell().setBorderWidth(20f);
                    recordTable.getDefaultCell().setBorderColor(BaseColor.GRAY);

                    font.setSize(10);
                    int days = 0;
                    BaseColor grey = new BaseColor(195, 195, 195);
                    for (Record entity : list) {
                        temp.setTimeInMillis(entity.startTime);
                        PdfPCell cell;
                        if (temp.get(Calendar.DAY_OF_MONTH) != days) {
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                            String date = simpleDateFormat.format(new Date(entity.startTime));
                            date += "(" + CommonUtils.getWeekdayName(temp.get(Calendar.DAY_OF_WEEK)) + ")";
                            cell = new PdfPCell(new Phrase(date, font));

                            cell.setColspan(4);
                            cell.setUseAscender(true);
                            cell.setHorizontalAlignment(Phrase.ALIGN_CENTER);
                            cell.setVerticalAlignment(Phrase.ALIGN_MIDDLE);
                            cell.setBackgroundColor(grey);
                            cell.setMinimumHeight(22f);
                            cell.setBorderColor(grey);
                            recordTable.addCell(cell);

                            days = temp.get(Calendar.DAY_OF_MONTH);
                        }

                        cell = new PdfPCell(new Phrase(CommonUtils.formatTimeHm(context, entity.startTime), font));
                        cell.setUseAscender(true);
                        cell.setHorizontalAlignment(Phrase.ALIGN_CENTER);
                        cell.setVerticalAlignment(Phrase.ALIGN_MIDDLE);
                        cell.setBorderColor(grey);
                        cell.setMinimumHeight(22f);
                        recordTable.addCell(cell);

                        cell = new PdfPCell(new Phrase(entity.type.getLabel(context), font));
                        cell.setUseAscender(true);
                        cell.setHorizontalAlignment(Phrase.ALIGN_CENTER);
                        cell.setVerticalAlignment(Phrase.ALIGN_MIDDLE);
                        cell.setBorderColor(grey);
                        cell.setMinimumHeight(22f);
                        recordTable.addCell(cell);

                        StringBuilder builder = new StringBuilder();
                        if (entity.endTime != -1) {

                            if (!entity.lrDuration.equals("0#0")) {
                                builder.append(CommonUtils.formatDurationPair(context, entity.lrDuration));

                            } else {
                                builder.append(CommonUtils.formatDurationBetween(context, entity.startTime, entity.endTime));
                            }
                            if (entity.value != -1) {
                                builder.append(" "); 
                                builder.append(MeasureUtils.formatRecordEntry(context, entity));
                            }
                            if (!entity.lrDuration.equals("0#0")) { 
                                builder.append("(");
                                builder.append(CommonUtils.formatTickerDuration(context, entity.lrDuration));
                                builder.append(")");
                            }
                        } else {
                            if (entity.value != -1) {
                                builder.append(MeasureUtils.formatRecordEntry(context, entity));
                            } else {
                                builder.append("/");
                            }
                        }
                        cell = new PdfPCell(new Phrase(builder.toString(), font));
                        cell.setUseAscender(true);
                        cell.setHorizontalAlignment(Phrase.ALIGN_CENTER);
                        cell.setVerticalAlignment(Phrase.ALIGN_MIDDLE);
                        cell.setBorderColor(grey);
                        cell.setMinimumHeight(22f);
                        recordTable.addCell(cell);

                        cell = new PdfPCell(new Phrase(entity.note, font));
                        cell.setUseAscender(true);
                        cell.setHorizontalAlignment(Phrase.ALIGN_CENTER);
                        cell.setVerticalAlignment(Phrase.ALIGN_MIDDLE);
                        cell.setBorderColor(grey);
                        cell.setMinimumHeight(22f);
                        recordTable.addCell(cell);

                    }
                    document.add(recordTable);
                }

                // 最后一页的过程。
                document.newPage();

                // The closing page reuses the cover's text colour, recomputed from reportStyle the
                // same way.
                themeColor = ThemeDrawables.ThemeColors.getAccentColor();
                ginger = ThemeDrawables.ThemeColors.getAlternateColor();
                themeColor = reportStyle == 0 ? ginger : themeColor;
                color = new BaseColor(Color.red(themeColor), Color.green(themeColor), Color.blue(themeColor), Color.alpha(themeColor));
                font.setColor(color);
                itemFont.setColor(color);

                Paragraph space = new Paragraph(" ", font);
                space.setSpacingAfter(23f);
                document.add(space);

                try {
                    // If the bundled image fails to decode, the resulting NullPointerException is
                    // caught and the page goes on without it.
                    Bitmap background = BitmapFactory.decodeResource(context.getResources(), R.drawable.mybaby_qrcode);
                    Image image = Image.getInstance(ImageUtils.toJpegBytes(background));
                    image.scaleAbsolute(155f, 155f);
                    image.setAlignment(Image.MIDDLE);
                    document.add(image);
                } catch (NullPointerException e) {
                }

                itemFont.setSize(18);

                paragraph = new Paragraph(context.getResources().getString(R.string.report_author), itemFont);
                paragraph.setAlignment(Paragraph.ALIGN_CENTER);
                paragraph.setSpacingBefore(35f);
                document.add(paragraph);

                paragraph = new Paragraph(context.getResources().getString(R.string.report_thanks), itemFont);
                paragraph.setAlignment(Paragraph.ALIGN_CENTER);
                paragraph.setSpacingBefore(23f);
                document.add(paragraph);

                font.setSize(18);

                paragraph = new Paragraph(context.getResources().getString(R.string.report_company), font);
                paragraph.setAlignment(Paragraph.ALIGN_CENTER);
                // A third of the page height plus 40pt, about 321pt on A4, which pushes this line
                // toward the bottom.
                paragraph.setSpacingBefore(document.getPageSize().getHeight() / 3f + 40f);
                document.add(paragraph);

                // Set before close because the closing page ends during close. It then gets the
                // cover fill and dots instead of a header, footer and number.
                isCoverPage[0] = true;


                document.close();
            } catch (Exception e) {
                e.printStackTrace();
                // A report that failed to write is not handed on.
                file.delete();
                return null;
            }
        }

        return file.getAbsolutePath();
    }

    /**
     * Scales a tooth icon against the largest icon in teeth, using the longer of each icon's
     * intrinsic width and height, so the largest maps to 62. Example: largest 120 and this tooth
     * 90 give 90 / 120 × 62 = 46.5.
     */
    private float toothScale(UITeethView.ToothEntry tooth) {
        float maxSize = 0;
        for (UITeethView.ToothEntry entry : teeth) {
            int size = Math.max(entry.icon.getIntrinsicWidth(), entry.icon.getIntrinsicHeight());
            if (maxSize < size) maxSize = size;
        }
        int size = Math.max(tooth.icon.getIntrinsicWidth(), tooth.icon.getIntrinsicHeight());
        return (size / maxSize) * 62f;
    }

    /**
     * Draws a template half a page wide holding a tooth's grow and draw dates beside a bent leader
     * line. Its height is 50 plus an amount chosen by mirrored index groups, and the quadrant
     * decides the text alignment and the corner the line starts from. Example: index 7 is in
     * quadrant 2 with 90 extra, so the height is 140 and the middle is 70. The text is
     * left-aligned at x 0 with baselines 74 and 58, and the line runs from (150, 0) up to y 70,
     * then left to x 0.
     */
    private PdfTemplate drawToothTemplate(Context context, PdfWriter writer, Font font, UITeethView.ToothEntry entity) throws IOException, DocumentException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        long growTime = entity.growTime;
        long drawTime = entity.drawTime;
        int oneTimeSize = 0;
        // Indices 0–4 are quadrant 1, 5–9 quadrant 2, 10–14 quadrant 3 and 15–19 quadrant 4.
        int qudrant = entity.toothIndex <= 4 ? 1 : entity.toothIndex <= 9 ? 2 : entity.toothIndex <= 14 ? 3 : 4;
        // Groups mirror across the quadrants: 0, 9, 10, 19 get 40; 1, 8, 11, 18 get 50; 2, 7, 12,
        // 17 get 90; 3, 6, 13, 16 get 140; 4, 5, 14, 15 get 190. An index outside 0–19 keeps 0,
        // giving a 50pt template.
        switch (entity.toothIndex) {
            case 0:
            case 9:
            case 10:
            case 19:
                oneTimeSize = 40;
                break;
            case 1:
            case 8:
            case 11:
            case 18:
                oneTimeSize = 50;
                break;
            case 2:
            case 7:
            case 12:
            case 17:
                oneTimeSize = 90;
                break;
            case 3:
            case 6:
            case 13:
            case 16:
                oneTimeSize = 140;
                break;
            case 4:
            case 5:
            case 14:
            case 15:
                oneTimeSize = 190;
                break;
        }

        // Half the page width. The text and lines use only x from 0 to 150.
        float width = writer.getPageSize().getWidth() / 2;
        float heigh = 50 + oneTimeSize;
        PdfTemplate pdfTemplate = PdfTemplate.createTemplate(writer, width, heigh);
        pdfTemplate.beginText();
        pdfTemplate.setFontAndSize(font.getBaseFont(), 12.0f);
        pdfTemplate.setColorFill(font.getColor());
        pdfTemplate.setColorStroke(font.getColor());
        // The grow line's baseline sits 4pt above the middle and the draw line's 12pt below it, so
        // the two do not overlap at 12pt type.
        float itemHeight = pdfTemplate.getHeight();
        switch (qudrant) {
            case 1:
                if (growTime > 0) {
                    pdfTemplate.showTextAligned(Element.ALIGN_RIGHT,
                            context.getResources().getString(R.string.teeth_status_grow) + "    " + dateFormat.format(new Date(growTime)),
                            150, (itemHeight / 2f) + 4, 0);
                }
                if (drawTime > 0) {
                    pdfTemplate.showTextAligned(Element.ALIGN_RIGHT,
                            context.getResources().getString(R.string.teeth_status_draw) + "    " + dateFormat.format(new Date(drawTime)),
                            150, (itemHeight / 2f) - 12, 0);
                }
                // Ends the text object before building the path, since PDF path operators are not
                // allowed inside a text object.
                pdfTemplate.endText();
                // 指向右边
                if (growTime > 0 || drawTime > 0) {
                    // The line is drawn only when at least one date is set. It rises from the
                    // bottom-left corner to the middle, then runs right to x 150, under
                    // right-aligned text.
                    pdfTemplate.moveTo(0, 0);
                    pdfTemplate.lineTo(0, itemHeight / 2);
                    pdfTemplate.lineTo(150, itemHeight / 2);
                    pdfTemplate.stroke();
                }
                break;
            case 2:
                if (growTime > 0) {
                    pdfTemplate.showTextAligned(Element.ALIGN_LEFT,
                            context.getResources().getString(R.string.teeth_status_grow) + "    " + dateFormat.format(new Date(growTime)),
                            0, (itemHeight / 2f) + 4, 0);
                }
                if (drawTime > 0) {
                    pdfTemplate.showTextAligned(Element.ALIGN_LEFT,
                            context.getResources().getString(R.string.teeth_status_draw) + "    " + dateFormat.format(new Date(drawTime)),
                            0, (itemHeight / 2f) - 12, 0);
                }
                pdfTemplate.endText();
                // 指向左边
                if (growTime > 0 || drawTime > 0) {
                    // Rises from the bottom at x 150 to the middle, then runs left to x 0, under
                    // left-aligned text.
                    pdfTemplate.moveTo(150, 0);
                    pdfTemplate.lineTo(150, itemHeight / 2);
                    pdfTemplate.lineTo(0, itemHeight / 2);
                    pdfTemplate.stroke();
                }
                break;
            case 3:
                if (growTime > 0) {
                    pdfTemplate.showTextAligned(Element.ALIGN_LEFT,
                            context.getResources().getString(R.string.teeth_status_grow) + "    " + dateFormat.format(new Date(growTime)),
                            0, (itemHeight / 2f) + 4, 0);
                }
                if (drawTime > 0) {
                    pdfTemplate.showTextAligned(Element.ALIGN_LEFT,
                            context.getResources().getString(R.string.teeth_status_draw) + "    " + dateFormat.format(new Date(drawTime)),
                            0, (itemHeight / 2f) - 12, 0);
                }
                pdfTemplate.endText();
                // 指向左边
                if (growTime > 0 || drawTime > 0) {
                    // Drops from the top at x 150 to the middle, then runs left to x 0.
                    pdfTemplate.moveTo(150, itemHeight);
                    pdfTemplate.lineTo(150, itemHeight / 2);
                    pdfTemplate.lineTo(0, itemHeight / 2);
                    pdfTemplate.stroke();
                }
                break;
            case 4:
                if (growTime > 0) {
                    pdfTemplate.showTextAligned(Element.ALIGN_RIGHT,
                            context.getResources().getString(R.string.teeth_status_grow) + "    " + dateFormat.format(new Date(growTime)),
                            150, (itemHeight / 2f) + 4, 0);
                }
                if (drawTime > 0) {
                    pdfTemplate.showTextAligned(Element.ALIGN_RIGHT,
                            context.getResources().getString(R.string.teeth_status_draw) + "    " + dateFormat.format(new Date(drawTime)),
                            150, (itemHeight / 2f) - 12, 0);
                }
                pdfTemplate.endText();
                // 指向右边
                if (growTime > 0 || drawTime > 0) {
                    // Drops from the top at x 0 to the middle, then runs right to x 150.
                    pdfTemplate.moveTo(0, itemHeight);
                    pdfTemplate.lineTo(0, itemHeight / 2);
                    pdfTemplate.lineTo(150, itemHeight / 2);
                    pdfTemplate.stroke();
                }
                break;
        }
        return pdfTemplate;
    }

    /**
     * Discards a job's filtered records. A missing UUID does nothing.
     */
    private void removeRecords(UUID uuid) {
        records.remove(uuid);
    }

    /**
     * Reloads the current baby and its stored teeth, keeps the records in the time range that pass
     * the report filters, and stores them under the job's uuid. Any exception is logged and leaves
     * no entry for the uuid, which buildReport treats as no records.
     */
    private void loadRecords(long startTime, long endTime, UUID uuid) {
        this.babyId = PreferenceStore.getInstance().getString("CURRENT_BABY_ID", "-1");             //宝宝编号
        try {
            if (AppMain.getInstance().hasUserData()) {
                this.baby = AppMain.getInstance().getUserData().getBaby(this.babyId);
            }

            // Without user data, baby keeps its earlier value. The method stops here only when
            // that value is null, in which case no records are stored.
            if (baby == null) return;

            // A stored tooth replaces the template at its index but takes over the template's
            // icon.
            for (int index = 0; index <= 19; ++index) {
                UITeethView.ToothEntry entry = null;
                if (AppMain.getInstance().hasUserData()) {
                    entry = AppMain.getInstance().getUserData().getTooth(this.babyId, index);
                }

                if (entry != null) {
                    entry.icon = teeth[index].icon;
                    teeth[index] = entry;
                }
            }

            TreeMap<String, Record> recordMap = new TreeMap<>();

            // Filter selections are read from ReportRequestAct's static accessors at the moment
            // this runs.
            List<RecordType> childList = ReportRequestAct.getSelectedBasicFilters();
            Map<RecordType, ArrayList<String>> advLists = ReportRequestAct.getSelectedAdvFilters();

            List<Record> recordLists = new ArrayList<>();
            if (AppMain.getInstance().hasUserData()) {
                recordLists = AppMain.getInstance().getUserData().getRecords(babyId, startTime, endTime);
            }

            ArrayList<String> advList = null;
            // A record is kept when its type is among the selected basic types and either its type
            // has no tag list or that list contains its tag. Example: for a selected type with tag
            // list [a, b], a record tagged c is dropped.
            for (Record record : recordLists) {
                if (childList.contains(record.type)) {
                    advList = advLists.get(record.type);
                    // 没有设置
                    if (advList == null) {
                        // Keyed by recordId, so if an id repeats only the last record with it is
                        // kept.
                        recordMap.put(record.recordId, record);
                    } else {
                        if (advList.contains(record.tag)) {
                            recordMap.put(record.recordId, record);
                        }
                    }
                }
            }

            // Published only after filtering finishes, so buildReport sees either the whole
            // filtered set or no entry.
            records.put(uuid, recordMap);

        } catch (Exception e) {
            Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + e.getMessage());
        }
    }


    /**
     * Receives the absolute path of the written PDF. It is called on the job's worker thread.
     */
    public interface ReportCallback {
        public void onComplete(String filePath);
    }

    /**
     * A heading title paired with the body-relative page the measuring pass reached when the
     * heading was added.
     */
    private class IndexEntry {
        public String title;
        public int page;

        public IndexEntry(String title, int page) {
            this.title = title;
            this.page = page;
        }
    }

}
