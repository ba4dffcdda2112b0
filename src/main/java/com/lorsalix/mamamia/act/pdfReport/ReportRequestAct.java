/*
 * A screen where the user picks options for a PDF report: style, photo size, whether each entry
 * shows its time, sort order, and which record types and tag labels to include. Each choice is
 * written to PreferenceStore right away, and the static getters let other code read the filter
 * choices back. Before a report starts or the report folder opens, the screen makes sure two fonts
 * and two native libraries are present, downloading them on background threads behind a progress
 * dialog. After each download finishes, proceedAfterLibsCheck runs again, so the checks repeat
 * until everything is in place. The pendingFolderOpen flag records whether that chain should end
 * in the folder screen or the report screen.
 */
package com.lorsalix.mamamia.act.pdfReport;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.RecordFilterBaseAct;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.sync.FileUtils;
import com.lorsalix.mamamia.uiCustomVs.view.loadView.LoadingDialog;
import com.lorsalix.mamamia.uiCustomVs.view.other.UIRadioGroup;
import com.lorsalix.mamamia.uiCustomVs.view.other.UISwitchCheckBox;
import com.lorsalix.mamamia.util.AppDialogs;
import com.lorsalix.mamamia.util.ThemeDrawables;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Filter state lives only in PreferenceStore under the keys below. Quick checks are basic record
 * types, kept as a set of string ids; advanced checks are tag labels, kept as one set per record
 * type.
 */
public class ReportRequestAct extends RecordFilterBaseAct {

    /**
     * Holds the string ids of the selected basic record types, e.g. an id of 7 is stored as "7".
     */
    public static final  String selectedFilterIdsKey = "KEY_REPORT_SELECTED_BASIC_FILTER_RECORD_STR_IDS";
    public static final  String addTimeEntryKey      = "KEY_REPORT_ADD_TIME_FOR_EACH_ENTRY";
    public static final  String latestFirstKey       = "KEY_REPORT_LATEST_TO_EARILEST";
    /**
     * Stored values: 0 for the light style, 1 for the colorful style, which is the default when
     * unset.
     */
    public static final  String styleKey             = "KEY_REPORT_STYLE";
    /**
     * Stored values: -1 for no photos, 0 for small photos (the default), 1 for big photos.
     */
    public static final  String photosKey            = "KEY_REPORT_PHOTOS";
    /**
     * Set when the folder button triggers a library download, so the next successful check opens
     * the folder instead of the report.
     */
    private              boolean pendingFolderOpen;

    @Override
    public void initContentView() {
        // Runs before the layout is set, so each time the screen opens it starts with every basic
        // type and every current tag label selected, not with the last session's filters.
        resetSelectedFilters();
        setContentView(R.layout.act_report_request);
        pageName = getClass().getSimpleName();
    }

    @Override
    public void onBackPressed() {
        // Both back paths return RESULT_OK with no data, so the caller cannot tell a back press
        // from any other exit.
        setResult(Activity.RESULT_OK, null);
        finish();
    }

    @Override
    protected void initTitleBar() {
        ImageView ivBack    = (ImageView) findViewById(R.id.leftIcon);
        ivBack.setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_back));

        findViewById(R.id.rightLayout).findViewById(R.id.rightIcon).setVisibility(View.GONE);
        TextView tvRight   = (TextView)(findViewById(R.id.rightLayout).findViewById(R.id.rightText));
        TextView tvCaption = (TextView)findViewById(R.id.captionTitle);
        tvRight.setText(getResources().getString(R.string.record_begin));
        tvRight.setTextColor(ThemeDrawables.buildThemeTextColorList(true));
        tvRight.setVisibility(View.VISIBLE);
        tvCaption.setText(R.string.act_report);
        tvCaption.setTextColor(ThemeDrawables.buildThemeTextColorList(true));

        // The folder label shows pdfDir with the externalRoot prefix replaced by "sdcard/", e.g.
        // externalRoot + "pdf" is shown as "sdcard/pdf".
        findViewById(R.id.folder).setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getSenaryColor(), 0));
        TextView tvFolder = (TextView)findViewById(R.id.folderTxt);
        tvFolder.setText(MamaMiaCommon.pdfDir.replace(MamaMiaCommon.externalRoot, "sdcard/"));

        // One listener serves the back button, the begin button and the folder row, and switches
        // on the clicked view's id.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.leftLayout: {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.ReportRequestAct.Back");
                        Analytics.onEvent(ReportRequestAct.this, "ReportRequestAct_Back");
                        setResult(Activity.RESULT_OK, null);
                        ReportRequestAct.this.finish();
                    }
                    break;
                    // Begin checks the two fonts first, then the native libraries through
                    // proceedAfterLibsCheck, and only then opens the report screen.
                    case R.id.rightLayout: {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.ReportRequestAct.Begin");
                        Analytics.onEvent(ReportRequestAct.this, "ReportRequestAct_Begin");

                        // check font
                        final File droidFontFile = new File(MamaMiaCommon.droidFontPath);
                        final File huakangFontFile = new File(MamaMiaCommon.huakangFontPath);
                        if (!droidFontFile.getParentFile().exists()) {
                            boolean res = droidFontFile.getParentFile().mkdirs();
                            // If the font directory cannot be created, break leaves the switch, so
                            // the click only logs an error and nothing else happens.
                            if (!res) {
                                Logger.error("", "Create font file error");
                                break;
                            }
                        }
                        // Temp files left by an earlier interrupted download are deleted so a new
                        // download starts from an empty file.
                        File tmp = new File(MamaMiaCommon.droidFontTempPath);
                        if (tmp.exists())
                            tmp.delete();
                        tmp = new File(MamaMiaCommon.huakangFontTempPath);
                        if (tmp.exists())
                            tmp.delete();

                        // If either font is missing, the user is asked before downloading;
                        // cancelling only records the choice and stops the flow.
                        if (!droidFontFile.exists() || !huakangFontFile.exists()) {
                            AppDialogs.showNormalDialog(false, ReportRequestAct.this, new AppDialogs.ChoiceCallback() {
                                @Override
                                public void onPrimary() {
                                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ReportRequestAct.DownloadPDFFontDialog.OK");
                                    Analytics.onEvent(ReportRequestAct.this, "ReportRequestAct_DownloadPDFFontDialog_OK");
                                    // Slot 0 is the 1-based index of the download shown in the
                                    // dialog, slot 1 says which font is missing (1 for the first,
                                    // 2 for the second; with both missing it ends as 2), and slot
                                    // 2 counts finished downloads.
                                    final int[] downloadInfo = {1, 0, 0}; // [loading idx, the last need to download font, dwonload finish number]
                                    int downloadNum = 0;
                                    if (!droidFontFile.exists()) {
                                        ++downloadNum;
                                        downloadInfo[1] = 1;
                                    }
                                    if (!huakangFontFile.exists()) {
                                        ++downloadNum;
                                        downloadInfo[1] = 2;
                                    }
                                    // downloadNum is 1 or 2 here, since the dialog only opens when
                                    // at least one font is missing; the zero case shows nothing.
                                    if (downloadNum > 0) {
                                        final LoadingDialog dialog = new LoadingDialog(ReportRequestAct.this);
                                        dialog.show();
                                        dialog.setMessage("(" + downloadInfo[0] + "/" + downloadNum + ") 0%");
                                        dialog.setLoadingProgress(0);
                                        final int origDownloadNum = downloadNum;
                                        final MamaMiaCommon.DownloadProgressListener listener = new MamaMiaCommon.DownloadProgressListener() {
                                            @Override
                                            public boolean onProgress(final long current, final long total) {
                                                // The ratio is formatted to two decimals and its
                                                // fraction digits are kept. For example, 45 of 100
                                                // gives "0.45", then "45%"; 5 of 100 gives "05%",
                                                // and the leading zero is dropped to make "5%".
                                                String percent = String.format("%.2f", (float)(current) / total).substring(2, 4) + "%";
                                                if (percent.substring(0,1).equals("0"))
                                                    percent = percent.substring(1);
                                                final String fPercent = percent;
                                                // The dialog update and the rename go through
                                                // postTask instead of running on the download thread
                                                // that calls onProgress.
                                                postTask(new CommonUtils.Callback() {
                                                    @Override
                                                    public void onResult() {
                                                        dialog.setMessage("(" + downloadInfo[0] + "/" + origDownloadNum + ") " + fPercent);
                                                        // Completion is detected when current reaches total.
                                                        // The finished temp file is then renamed to its
                                                        // final path, so a partial download never sits at
                                                        // the real font path.
                                                        if (current == total) {
                                                            ++downloadInfo[2];
                                                            // With two downloads, the thread fetches the first
                                                            // font and then the second, so the first completion
                                                            // is renamed as the first font and the second
                                                            // completion as the other one.
                                                            if (origDownloadNum == 2) {
                                                                if (downloadInfo[2] == 1)  // droid
                                                                    FileUtils.renameFile(MamaMiaCommon.droidFontTempPath, MamaMiaCommon.droidFontPath);
                                                                else if (downloadInfo[2] == 2)  // huakang
                                                                    FileUtils.renameFile(MamaMiaCommon.huakangFontTempPath, MamaMiaCommon.huakangFontPath);
                                                            } else {
                                                                // With one download, slot 1 says which of the two
                                                                // fonts it was.
                                                                if (downloadInfo[1] == 1)
                                                                    FileUtils.renameFile(MamaMiaCommon.droidFontTempPath, MamaMiaCommon.droidFontPath);
                                                                else if (downloadInfo[1] == 2)
                                                                    FileUtils.renameFile(MamaMiaCommon.huakangFontTempPath, MamaMiaCommon.huakangFontPath);
                                                            }

                                                            // Only after every needed font has finished does the
                                                            // flow move on to the library check.
                                                            if (downloadInfo[2] == origDownloadNum) {
                                                                dialog.dismiss();
                                                                proceedAfterLibsCheck();
                                                            }
                                                        }
                                                    }
                                                });
                                                return true;
                                            }

                                            @Override
                                            public void onDownloadFailed(int errorCode) {
                                                // A failure closes the dialog and shows a toast;
                                                // downloadInfo is not reset, because a retry builds
                                                // a new array.
                                                postTask(new CommonUtils.Callback() {
                                                    @Override
                                                    public void onResult() {
                                                        if (dialog.isShowing())
                                                            dialog.dismiss();
                                                        Toast.makeText(ReportRequestAct.this, getResources().getString(R.string.download_fail), Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        };

                                        new Thread() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // The index in slot 0 becomes 2 once the first
                                                    // downloadFile call returns, so progress from the
                                                    // second download is labelled "(2/2)".
                                                    if (origDownloadNum == 2) {

                                                        MamaMiaCommon.downloadFile("http://cdn.example/product/MyBaby/res/fonts/DroidSansFallbackLegacy.ttf", false,
                                                                MamaMiaCommon.droidFontTempPath, listener, 1);
                                                        downloadInfo[0] = 2;

                                                        MamaMiaCommon.downloadFile("http://cdn.example/product/MyBaby/res/fonts/huakangwawati.ttf", false,
                                                                MamaMiaCommon.huakangFontTempPath, listener, 1);
                                                        downloadInfo[0] = 3;
                                                    } else if ((origDownloadNum == 1)) {
                                                        if (downloadInfo[1] == 1)
                                                            MamaMiaCommon.downloadFile("http://cdn.example/product/MyBaby/res/fonts/DroidSansFallbackLegacy.ttf", false,
                                                                    MamaMiaCommon.droidFontTempPath, listener, 1);
                                                        else if (downloadInfo[1] == 2)
                                                            MamaMiaCommon.downloadFile("http://cdn.example/product/MyBaby/res/fonts/huakangwawati.ttf", false,
                                                                    MamaMiaCommon.huakangFontTempPath, listener, 1);
                                                    }

                                                } catch (Exception e) {

                                                }
                                            }
                                        }.start();
                                    }
                                }

                                @Override
                                public void onSecondary() {
                                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ReportRequestAct.DownloadPDFFontDialog.Cancel");
                                    Analytics.onEvent(ReportRequestAct.this, "ReportRequestAct_DownloadPDFFontDialog_Cancel");
                                }
                            }, getResources().getString(R.string.pdf_font_lack_and_download), null);
                        } else {
                            proceedAfterLibsCheck();
                        }
                    }
                    break;
                    case R.id.folder: {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.ReportRequestAct.Folder");
                        Analytics.onEvent(ReportRequestAct.this, "ReportRequestAct_Folder");

                        // The folder screen also needs the libraries. If any are missing, the flag
                        // is set and the download starts; proceedAfterLibsCheck then opens the
                        // folder once they arrive.
                        Pair<Boolean, String[]> statusPair = checkPdfLibs();
                        if (statusPair.first)
                            startActivity(new Intent(ReportRequestAct.this, ReportFolderAct.class));
                        else {
                            pendingFolderOpen = true;
                            downloadPdfLibs(statusPair.second);
                        }
                    }
                }
            }
        };

        findViewById(R.id.leftLayout).setOnClickListener(clickListener);
        findViewById(R.id.rightLayout).setOnClickListener(clickListener);
        findViewById(R.id.folder).setOnClickListener(clickListener);
    }

    /**
     * Runs after the fonts are ready and again after each library download finishes. checkPdfLibs
     * copies any downloaded libraries into place, so a finished download counts as present here.
     */
    private void proceedAfterLibsCheck() {
        Pair<Boolean, String[]> statusPair = checkPdfLibs();
        if (statusPair.first) // libs lack check
        {
            // The flag is cleared before use, so one folder request opens the folder only once and
            // later checks go to the report.
            if (pendingFolderOpen) {
                pendingFolderOpen = false;
                startActivity(new Intent(ReportRequestAct.this, ReportFolderAct.class));
            } else {
                openReportingAct();
            }
        } else {
            downloadPdfLibs(statusPair.second);
        }
    }

    /**
     * Only whether each entry of downloadUrls is null matters: entry 0 stands for the jni library
     * and entry 1 for the mod library, and the fetched addresses are fixed below.
     */
    private void downloadPdfLibs(final String[] downloadUrls) {
        // check jni lib
        AppDialogs.showNormalDialog(false, this, new AppDialogs.ChoiceCallback() {
            @Override
            public void onPrimary() {
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ReportRequestAct.DownloadPDFJniDialog.OK");

                // A single dialog shows the combined progress of both libraries as a plain
                // percentage.
                final LoadingDialog dialog = new LoadingDialog(ReportRequestAct.this);
                dialog.show();
                dialog.setMessage("0%");
                dialog.setLoadingProgress(0);

                new Thread() {   // download jni lib
                    @Override
                    public void run() {
                        try {
                            boolean res;

                            // The library folder must exist before downloading into it; if it
                            // cannot be created, nothing is downloaded.
                            File jniFolder = new File(MamaMiaCommon.libDir);
                            if (!jniFolder.exists())
                                res = jniFolder.mkdirs();
                            else
                                res = true;

                            if (res) {
                                // A library that is not needed starts at 0 for both its total and
                                // its current length, so it adds nothing to the sums. A needed one
                                // starts at -1 until its first progress report, which keeps
                                // updateProgress waiting.
                                long[] totalLen = new long[]{downloadUrls[0] == null ? 0 : -1, downloadUrls[1] == null ? 0 : -1};
                                long[] currentLen = new long[]{downloadUrls[0] == null ? 0 : -1, downloadUrls[1] == null ? 0 : -1};
                                // The libraries are fetched one after the other on this thread,
                                // both sharing the two length arrays.
                                for (int i = 0; i < downloadUrls.length; ++i) {
                                    if (downloadUrls[i] == null)
                                        continue;
                                    if (i == 0)
                                        MamaMiaCommon.downloadFile("http://cdn.example/product/MyBaby/res/jniLibs/libjniPdfium.so", false,
                                                MamaMiaCommon.jniPdfiumPath + ".temp", new ProgressDownloadListener(dialog) {
                                                    @Override
                                                    public boolean onProgress(long current, long total) {
                                                        // The total is recorded from the first progress call
                                                        // only; later calls just update the current length.
                                                        if (totalLen[0] == -1)
                                                            totalLen[0] = total;
                                                        currentLen[0] = current;
                                                        // The file is renamed from its .temp name once it is
                                                        // complete, so checkPdfLibs only ever copies a
                                                        // finished library.
                                                        if (current == total)
                                                            FileUtils.renameFile(MamaMiaCommon.jniPdfiumPath + ".temp", MamaMiaCommon.jniPdfiumPath);
                                                        updateProgress(totalLen, currentLen);
                                                        return true;
                                                    }
                                                }, -1);
                                    else
                                        MamaMiaCommon.downloadFile("http://cdn.example/product/MyBaby/res/jniLibs/libmodpdfium.so", false,
                                                MamaMiaCommon.modPdfiumPath + ".temp", new ProgressDownloadListener(dialog) {
                                                    @Override
                                                    public boolean onProgress(long current, long total) {
                                                        if (totalLen[1] == -1)
                                                            totalLen[1] = total;
                                                        currentLen[1] = current;
                                                        if (current == total)
                                                            FileUtils.renameFile(MamaMiaCommon.modPdfiumPath + ".temp", MamaMiaCommon.modPdfiumPath);
                                                        updateProgress(totalLen, currentLen);
                                                        return true;
                                                    }
                                                }, -1);
                                }
                            } else
                                Toast.makeText(ReportRequestAct.this, getResources().getString(R.string.download_fail), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {

                        }
                    }
                }.start();
            }

            @Override
            public void onSecondary() {
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ReportRequestAct.DownloadPDFJniDialog.Cancel");
            }
        }, getResources().getString(R.string.pdf_jnilib_lack_and_download), null);
    }

    // returns true if both libs are usable; the array holds the download urls of the missing libs (null for usable ones)
    private Pair<Boolean, String[]> checkPdfLibs() {
        // Stale .temp files are deleted here as well, because a library download cut short leaves
        // one behind.
        boolean statusAllCorrect = true;
        // clean the temp files
        File tmp = new File(MamaMiaCommon.jniPdfiumPath + ".temp");
        File tmpMod = new File(MamaMiaCommon.modPdfiumPath + ".temp");
        if (tmp.exists())
            tmp.delete();
        if (tmpMod.exists())
            tmpMod.delete();

        // The libraries are copied into the app's private "libs" directory, which is separate from
        // the downloaded copies at jniPdfiumPath and modPdfiumPath.
        File sysLibDir = AppMain.getInstance().getDir("libs", MODE_PRIVATE);
        boolean[] isLibExistInSys = new boolean[]{false, false};
        String[] downloadUrls = new String[]{null, null};

        // A library already found by hasSystemLib needs no copy and no download.
        isLibExistInSys[0] = MamaMiaCommon.hasSystemLib("libjniPdfium.so");
        isLibExistInSys[1] = MamaMiaCommon.hasSystemLib("libmodpdfium.so");

        // For a missing library, an existing downloaded copy is copied into place. A failed copy
        // or a missing file leaves a download address in its slot, and any non-null slot makes the
        // result false.
        if (!isLibExistInSys[0]) {
            // jni lib
            File jniPath = new File(MamaMiaCommon.jniPdfiumPath);
            if (jniPath.exists()) {
                boolean res = MamaMiaCommon.copyFile(jniPath.getAbsolutePath(), sysLibDir.getAbsolutePath() + "/libjniPdfium.so");
                if (!res)
                    downloadUrls[0] = "http://cdn.example/product/MyBaby/res/jniLibs/libjniPdfium.so";
            } else {
                downloadUrls[0] = "http://cdn.example/product/MyBaby/res/jniLibs/libjniPdfium.so";
            }
        }
        if (!isLibExistInSys[1]) {
            // mod lib
            File modPath = new File(MamaMiaCommon.modPdfiumPath);
            if (modPath.exists()) {
                boolean res = MamaMiaCommon.copyFile(modPath.getAbsolutePath(), sysLibDir.getAbsolutePath() + "/libmodpdfium.so");
                if (!res)
                    downloadUrls[1] = "http://cdn.example/product/MyBaby/res/jniLibs/libmodpdfium.so";
            } else {
                downloadUrls[1] = "http://cdn.example/product/MyBaby/res/jniLibs/libmodpdfium.so";
            }
        }

        // if one of the lib is not good, return false
        statusAllCorrect = downloadUrls[0] == null && downloadUrls[1] == null;

        return new Pair<>(statusAllCorrect, downloadUrls);
    }

    /**
     * Both ends of the chosen range are widened to whole days before the report screen opens.
     */
    private void openReportingAct() {
        Intent intent = new Intent(ReportRequestAct.this, ReportingAndReadAct.class);

        // get the start and stop time
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime);
        // Hour, minute and second are set to zero, so a start time of 15:30 on some day becomes
        // 00:00:00 that day.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
        startTime = calendar.getTimeInMillis();
        calendar.setTimeInMillis(stopTime);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
        // The stop time is moved to the start of the next day by adding 86,400,000 ms: a stop time
        // of 09:00 on day E becomes 00:00 of day E+1, so day E is fully included.
        stopTime = calendar.getTimeInMillis() + 24*3600*1000;

        intent.putExtra("startTime", startTime);
        intent.putExtra("stopTime", stopTime);
        startActivity(intent);
    }

    @Override
    protected void initOptionViews() {
        // init ui
        UIRadioGroup styleGroup = (UIRadioGroup)findViewById(R.id.styleRGroup);
        // The stored value, or the default of 1, is written back, so a first visit saves the
        // default. Any value other than 0 or 1 leaves both options unchecked.
        int theme = PreferenceStore.getInstance().getInt(styleKey, 1);
        switch (theme) {
            case 0:
                styleGroup.check(R.id.light);
                PreferenceStore.getInstance().putInt(styleKey, 0);
                break;
            case 1:
                styleGroup.check(R.id.colorful);
                PreferenceStore.getInstance().putInt(styleKey, 1);
                break;
        }

        // Each selection writes its option's value at once, so nothing needs saving when the
        // screen closes.
        styleGroup.setOptionalCount(2);
        styleGroup.setOnSelectionListener(new UIRadioGroup.OnSelectionListener() {
            @Override
            public void onSelected(int id) {
                switch (id) {
                    case R.id.light:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ReportRequestAct.Light");
                        PreferenceStore.getInstance().putInt(styleKey, 0);
                        break;
                    case R.id.colorful:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ReportRequestAct.Colorful");
                        PreferenceStore.getInstance().putInt(styleKey, 1);
                        break;
                }
            }
        });

        UIRadioGroup photosGroup = (UIRadioGroup)findViewById(R.id.photosRGroup);
        photosGroup.setOptionalCount(3);
        // As with the style, the default of 0 (small) is written back on first use. Values other
        // than -1, 0 or 1 leave no option checked.
        int photosType = PreferenceStore.getInstance().getInt(photosKey, 0);
        switch (photosType) {
            case -1:
                photosGroup.check(R.id.notInclude);
                PreferenceStore.getInstance().putInt(photosKey, -1);
                break;
            case 0:
                photosGroup.check(R.id.small);
                PreferenceStore.getInstance().putInt(photosKey, 0);
                break;
            case 1:
                photosGroup.check(R.id.big);
                PreferenceStore.getInstance().putInt(photosKey, 1);
                break;
        }

        photosGroup.setOnSelectionListener(new UIRadioGroup.OnSelectionListener() {
            @Override
            public void onSelected(int id) {
                switch (id) {
                    case R.id.notInclude:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ReportRequestAct.Not");
                        PreferenceStore.getInstance().putInt(photosKey, -1);
                        break;
                    case R.id.small:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ReportRequestAct.Small");
                        PreferenceStore.getInstance().putInt(photosKey, 0);
                        break;
                    case R.id.big:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ReportRequestAct.Big");
                        PreferenceStore.getInstance().putInt(photosKey, 1);
                        break;
                }
            }
        });

        final UISwitchCheckBox addTimeSBox = (UISwitchCheckBox) findViewById(R.id.addTimeSBox);
        final UISwitchCheckBox l2eSortSBox = (UISwitchCheckBox) findViewById(R.id.l2earSBox);
        addTimeSBox.addListener(new UISwitchCheckBox.ToggleListener() {
            @Override
            public void onToggled(boolean isChecked) {
                PreferenceStore.getInstance().putBoolean(addTimeEntryKey, isChecked);
                if (isChecked)
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Check.ReportRequestAct.AddEntryTime");
                else
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Uncheck.ReportRequestAct.AddEntryTime");
            }
        });
        l2eSortSBox.addListener(new UISwitchCheckBox.ToggleListener() {
            @Override
            public void onToggled(boolean isChecked) {
                PreferenceStore.getInstance().putBoolean(latestFirstKey, isChecked);
                if (isChecked) {
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Check.ReportRequestAct.Order");
                    Analytics.onEvent(ReportRequestAct.this, "ReportRequestAct_Order");
                } else {
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Uncheck.ReportRequestAct.Order");
                    Analytics.onEvent(ReportRequestAct.this, "ReportRequestAct_Order_Uncheck");
                }
            }
        });
        // Both switches default to on when nothing is stored. Their listeners are attached first,
        // then the stored or default value is applied.
        addTimeSBox.setChecked(PreferenceStore.getInstance().getBoolean(addTimeEntryKey, true));
        l2eSortSBox.setChecked(PreferenceStore.getInstance().getBoolean(latestFirstKey, true));
    }

    @Override
    public boolean isQuickChecked(int basicStrId) {
        // A basic type counts as checked when its string id is in the stored set. An empty set is
        // used when the key is missing.
        return PreferenceStore.getInstance().getStringSet(selectedFilterIdsKey, new HashSet<String>()).contains(String.valueOf(basicStrId));
    }

    @Override
    public boolean isAdvancedChecked(int basicStrId, String activeItem) {
        // Each basic type has its own label set, found through advFilterKey.
        return PreferenceStore.getInstance().getStringSet(advFilterKey(basicStrId), new HashSet<String>()).contains(activeItem);
    }

    /**
     * Static, so it can be read from preferences without this screen.
     */
    public static List<CommonUtils.RecordType> getSelectedBasicFilters() {
        List<CommonUtils.RecordType> selectedBasicFilters = new ArrayList<>();
        // Results follow the order of CommonUtils.recordNames, not the order of the stored set.
        for (int i : CommonUtils.recordNames) {
            if (PreferenceStore.getInstance().getStringSet(selectedFilterIdsKey, new HashSet<String>()).contains(String.valueOf(i))) {
                selectedBasicFilters.add(CommonUtils.recordTypeFromStringId(i));
            }
        }
        return selectedBasicFilters;
    }

    public static Map<CommonUtils.RecordType, ArrayList<String>> getSelectedAdvFilters() {
        // The TreeMap orders its entries by the natural order of the record type keys.
        Map<CommonUtils.RecordType, ArrayList<String>> selectedAdvFilters = new TreeMap<>();
        for (int id : CommonUtils.recordTagNames) {
            ArrayList<String> selList = new ArrayList<>();
            for (String s : PreferenceStore.getInstance().getStringSet(advFilterKey(id), new HashSet<String>()))
                selList.add(s);
            // Types with no selected labels are left out of the map rather than given an empty
            // list.
            if (selList.size() > 0)
                selectedAdvFilters.put(CommonUtils.recordTypeFromStringId(id), selList);
        }

        return selectedAdvFilters;
    }

    @Override
    public void onQuickItemChecked(int basicStrId, final boolean isChecked, boolean needToAutoSelectSubItem) {
        // A new set is built from the stored one, leaving out basicStrId when unchecking; adding
        // it when checking has no effect on an id already present.
        Set<String> selectedFilters = new HashSet<>();
        for (String s : PreferenceStore.getInstance().getStringSet(selectedFilterIdsKey, new HashSet<String>())) {
            if (s.compareTo(String.valueOf(basicStrId)) == 0 && !isChecked)
                continue;
            selectedFilters.add(s);
        }

        if (isChecked)
            selectedFilters.add(String.valueOf(basicStrId));

        PreferenceStore.getInstance().putStringSet(selectedFilterIdsKey, selectedFilters);
        // The cascade applies only to types that have tag labels. Checking such a type selects
        // every label the current baby has for it, and unchecking clears its label set.
        if (needToAutoSelectSubItem) {
            for (int id : CommonUtils.recordTagNames) {
                if (basicStrId == id) { // check adv filter
                    List<CommonUtils.RecordTag> advFilterList = new ArrayList<>();
                    // "-1" is used when no baby id is stored. Without user data the label list
                    // stays empty, so checking stores an empty label set.
                    String bid = PreferenceStore.getInstance().getString("CURRENT_BABY_ID", "-1");
                    if (AppMain.getInstance().hasUserData())
                        advFilterList = AppMain.getInstance().getUserData().getRecordTags(bid, CommonUtils.recordTypeFromStringId(basicStrId).getCode());
                    Set<String> allLabels = new HashSet<>();
                    for (CommonUtils.RecordTag l : advFilterList)
                        allLabels.add(l.label);

                    String key = advFilterKey(id);
                    // The old set is removed even when checking, so labels no longer in the user's
                    // tags do not carry over.
                    PreferenceStore.getInstance().remove(key);
                    if (isChecked) {
                        PreferenceStore.getInstance().putStringSet(key, allLabels);
                    }
                }
            }
        }
    }

    @Override
    public void onAdvancedItemChecked(int baasicStrId, String item, boolean isChecked, boolean needToAutoSelectSubItem) {
        Set<String> selectedFilters = new HashSet<>();
        // Same toggle as for basic types, applied to this type's label set: the item is dropped
        // when unchecking and added when checking.
        for (String s : PreferenceStore.getInstance().getStringSet(advFilterKey(baasicStrId), new HashSet<String>())) {
            if (s.compareTo(String.valueOf(item)) == 0 && !isChecked)
                continue;
            selectedFilters.add(s);
        }

        if (isChecked)
            selectedFilters.add(item);

        PreferenceStore.getInstance().putStringSet(advFilterKey(baasicStrId), selectedFilters);

        // This sync runs only when a label is unchecked: the basic type is kept checked while any
        // label remains and unchecked once none do.
        if (needToAutoSelectSubItem && !isChecked) {
            // Passing false stops onQuickItemChecked from replacing the label set with all labels,
            // which would undo the user's unchecking.
            if (selectedFilters.size() > 0 && !isQuickChecked(baasicStrId))
                onQuickItemChecked(baasicStrId, true, false);
            if (selectedFilters.size() == 0 && isQuickChecked(baasicStrId))
                onQuickItemChecked(baasicStrId, false, false);
        }
    }

    private void resetSelectedFilters() {
        int[] allBasicFilterIds = CommonUtils.recordNames;
        Set<String> newSelectedFilters = new HashSet<>();
        for (int i : allBasicFilterIds)
            newSelectedFilters.add(String.valueOf(i));
        // Every basic type id goes back into the selected set, replacing the stored one.
        PreferenceStore.getInstance().remove(selectedFilterIdsKey);
        PreferenceStore.getInstance().putStringSet(selectedFilterIdsKey, newSelectedFilters);

        int[] allAdvFilterIds = CommonUtils.recordTagNames;
        // Every tagged type gets all of the current baby's labels as its selected set, or an empty
        // set when there is no user data.
        String bid = PreferenceStore.getInstance().getString("CURRENT_BABY_ID", "-1");
        for (int id : allAdvFilterIds) {
            List<CommonUtils.RecordTag> advFilters = new ArrayList<>();
            if (AppMain.getInstance().hasUserData())
                advFilters = AppMain.getInstance().getUserData().getRecordTags(bid, CommonUtils.recordTypeFromStringId(id).getCode());
            Set<String> activeFilters = new HashSet<>();
            for (CommonUtils.RecordTag l : advFilters)
                activeFilters.add(l.label);
            Set<String> selectedFilters = activeFilters;
            PreferenceStore.getInstance().remove(advFilterKey(id));
            PreferenceStore.getInstance().putStringSet(advFilterKey(id), selectedFilters);
        }
    }

    /**
     * The key is built from the record type's name, e.g. a type named X gives
     * "KEY_REPORT_SELECTED_ADV_FILTER_RECORD_X". It is static so the static getters can use it.
     */
    public static String advFilterKey(int basicStrId) {
        return "KEY_REPORT_SELECTED_ADV_FILTER_RECORD_" + CommonUtils.recordTypeFromStringId(basicStrId).name();
    }

    /**
     * Shared base for the two library listeners: subclasses supply onProgress, and this class
     * supplies the combined dialog update and the failure handling.
     */
    private abstract class ProgressDownloadListener extends MamaMiaCommon.DownloadProgressListener {
        LoadingDialog progressDialog;

        ProgressDownloadListener(LoadingDialog dialog) {
            progressDialog = dialog;
        }

        public void updateProgress(long[] totalLen, long[] currentLen) {
            boolean ready = true;
            // No progress is shown until every needed library has reported a total and a current
            // length; only unneeded libraries start at 0.
            for (long l : totalLen) if (l == -1) ready = false;
            if (ready)
                for (long l : currentLen) if (l == -1) ready = false;

            if (ready) {
                float current = 0;
                float total = 0;

                for (long l : currentLen)
                    current += l;
                for (long l : totalLen)
                    total += l;

                // The ratio uses the summed lengths. For example, 100 of 100 bytes plus 0 of 300
                // bytes gives 100 / 400 = 0.25, which the formatting below shows as "25%".
                final float ratio = current / total;
                postTask(new CommonUtils.Callback() {
                    @Override
                    public void onResult() {
                        // Once both libraries are fully downloaded, the dialog closes and the
                        // checks run again, which copies the files into place and continues the
                        // pending action.
                        if (ratio == 1) {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                            proceedAfterLibsCheck();
                        } else {
                            // Same two-decimal trick as for the fonts: "0.07" becomes "07%", then
                            // "7%".
                            String percent = String.format("%.2f", ratio).substring(2, 4) + "%";
                            if (percent.substring(0,1).equals("0"))
                                percent = percent.substring(1);
                            progressDialog.setMessage(percent);
                        }
                    }
                });
            }
        }

        @Override
        public void onDownloadFailed(int i) {
            postTask(new CommonUtils.Callback() {
                @Override
                public void onResult() {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    Toast.makeText(ReportRequestAct.this, getResources().getString(R.string.download_fail), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
