/*
 * Lists the PDF files in MamaMiaCommon.pdfDir, newest first, and lets the user open, select,
 * delete, rename, share or refresh them. reloadFiles scans the folder on a background thread into
 * a new sorted set. It then swaps that set into reportFiles on the UI thread and gives the adapter
 * a list of the same CheckedFile objects. Because both hold the same objects, toggling a row's
 * checked flag is seen by the adapter and by the counts taken over reportFiles.
 * updateSelectionMode turns those flags into toolbar visibility and header text. Every delete or
 * rename ends with a reload, and Back clears an active selection before it finishes the activity.
 */
package com.lorsalix.mamamia.act.pdfReport;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.HandlerAct;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.util.AppDialogs;
import com.lorsalix.mamamia.util.ThemeDrawables;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

public class ReportFolderAct extends HandlerAct {

    /**
     * Pairs a report file with its selection flag; the flag is mutated in place by row clicks,
     * select-all and updateSelectionMode, so the same instance must be shared by reportFiles and
     * the adapter's list.
     */
    private static class CheckedFile {
        boolean checked;
        File f;

        CheckedFile(boolean v, File file) {
            this.checked = v;
            this.f = file;
        }
    }

    /**
     * Thread started by the latest reloadFiles call; set to null by stopLoadingAndClear after
     * interrupting it.
     */
    private Thread loadThread;
    // Newest files first
    private TreeSet<CheckedFile> reportFiles = new TreeSet<>(new Comparator() {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByModified((CheckedFile) lhs, (CheckedFile) rhs);
        }

        // Orders by last-modified time descending and breaks ties by absolute path, so 0 comes
        // back only for the same path with the same time, and the TreeSet drops such duplicates.
        // Example: lhs modified at 2000 and rhs at 1000 gives ret 1000, which is positive, so -1
        // is returned and lhs sorts first.
        public int compareByModified(CheckedFile lhs, CheckedFile rhs) {
            long ret = lhs.f.lastModified() - rhs.f.lastModified();
            if (ret == 0L) return lhs.f.getAbsolutePath().compareTo(rhs.f.getAbsolutePath());
            // The long difference is collapsed to -1 or 1 instead of being cast to int, so large
            // time gaps cannot wrap and flip the sign.
            return ret > 0L ? -1 : 1;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_report_list);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Interrupts a load still running for this activity and empties the set before the
        // activity goes away.
        stopLoadingAndClear();
    }

    @Override
    public void onBackPressed() {
        // Routed through the same logic as the header back button, so hardware Back clears a
        // selection first.
        onBackOrClearSelection();
    }

    private void stopLoadingAndClear() {
        if (loadThread != null) {
            loadThread.interrupt();
            loadThread = null;
        }
        reportFiles.clear();
    }

    /**
     * Two-stage back: when any adapter item is checked, only the selection is cleared; otherwise
     * any load is stopped, RESULT_OK is set and the activity finishes. An adapter with no items
     * counts as nothing checked.
     */
    private void onBackOrClearSelection() {
        ListView listView = (ListView) findViewById(R.id.listView);
        FileListAdapter adapter = (FileListAdapter)listView.getAdapter();
        boolean haveChecked = false;
        if (adapter != null) {
            for (Object item : adapter.items) {
                CheckedFile file = (CheckedFile) item;
                if (file.checked) {
                    haveChecked = true;
                    break;
                }
            }
        }
        if (haveChecked) {
            // Passing true unchecks every file and refreshes the list and toolbar, so the next
            // Back will finish.
            updateSelectionMode(true);
        } else {
            stopLoadingAndClear();
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Sets up toolbar icons and header text, wires the back, delete, select-all and menu buttons
     * plus the list adapter, and finally starts the first folder scan.
     */
    private void initViews() {
        ((ImageView)findViewById(R.id.leftIcon)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_back));
        ((ImageView)findViewById(R.id.rightIconI)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_file_delete));
        ((ImageView)findViewById(R.id.rightIconII)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_file_select_all));
        ((ImageView)findViewById(R.id.rightIconIII)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_file_more));

        ((TextView)findViewById(R.id.leftText)).setText(MamaMiaCommon.pdfDir.replace(MamaMiaCommon.externalRoot, "sdcard/"));
        // Only the header back area uses this listener, so the switch has a single case.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.leftLayout:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.ReportFolderAct.Back");
                        Analytics.onEvent(ReportFolderAct.this, "ReportFolderAct_Back");
                        onBackOrClearSelection();
                        break;
                }
            }
        };

        findViewById(R.id.leftLayout).setOnClickListener(listener);

        final ListView listView = (ListView)findViewById(R.id.listView);
        // The adapter starts empty; rows appear once the background scan started at the end of
        // this method posts its result.
        listView.setAdapter(new FileListAdapter());

        // Shared by the delete and select-all buttons; the checked set is collected from the
        // adapter's current items on every click, before the switch picks the action.
        View.OnClickListener actionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileListAdapter adapter = (FileListAdapter)listView.getAdapter();
                final HashSet checkedSet = new HashSet();
                for (Object aTempOldValue : adapter.items) {
                    CheckedFile item = (CheckedFile) aTempOldValue;
                    if (item.checked) {
                        checkedSet.add(item);
                    }
                }
                int id = v.getId();

                switch (id) {
                    case R.id.rightLayoutI:
                        // Delete does nothing when no file is checked; the button is also hidden
                        // by updateSelectionMode in that case.
                        if (checkedSet.size() > 0) {
                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.ReportFolderAct.Del.Pop");
                            Analytics.onEvent(ReportFolderAct.this, "ReportFolderAct_Del_Pop");
                            // A one-element array lets the item listeners and dismiss listener,
                            // created before showIosListDialog returns, refer to the dialog it
                            // returns.
                            final Dialog[] dialogs = new Dialog[1];
                            dialogs[0] = AppDialogs.showIosListDialog(ReportFolderAct.this,
                                    new int[][]{new int[]{R.string.delete}, new int[]{R.string.cancel}},
                                    new AdapterView.OnItemClickListener[]{
                                            new AdapterView.OnItemClickListener() {
                                                public void onItemClick(AdapterView<?> parent,
                                                                        View view, int position, long id) {
                                                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ReportFolderAct.Del.Pop.Del");
                                                    // Each checked file is deleted independently; a
                                                    // failure does not stop the rest, it only increments
                                                    // failNumber for the toast. Example: three selected
                                                    // with one locked gives a toast starting with 1.
                                                    boolean successful = true;
                                                    int failNumber = 0;
                                                    Iterator iterator = checkedSet.iterator();
                                                    for (; iterator.hasNext(); ) {
                                                        CheckedFile file = (CheckedFile) iterator.next();
                                                        if (!file.f.delete()) {
                                                            successful = false;
                                                            failNumber++;
                                                        }
                                                    }
                                                    if (!successful) {
                                                        Toast.makeText(ReportFolderAct.this, failNumber +
                                                                getResources().getString(R.string.file_mng_rename_error_delete), Toast.LENGTH_SHORT).show();
                                                    }
                                                    dialogs[0].dismiss();
                                                    // The folder is rescanned rather than patching
                                                    // reportFiles, so the list reflects what actually
                                                    // remains on disk.
                                                    reloadFiles();
                                                }
                                            },
                                            new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                    dialogs[0].dismiss();
                                                }
                                            }
                                    }
                            );
                            // Runs for every dismissal, including after a successful delete, so
                            // the selection is always cleared and the toolbar reset once the
                            // dialog closes.
                            dialogs[0].setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ReportFolderAct.Del.Pop.Cancel");
                                    updateSelectionMode(true);
                                }
                            });
                        }
                        break;

                    case R.id.rightLayoutII:
                        ArrayList newItems = new ArrayList();

                        // Select-all toggles: when every row is already checked, all are
                        // unchecked; otherwise all are checked. Example: 5 rows with 2 checked
                        // gives 2 != 5, so all become checked; 5 of 5 gives false, so all are
                        // cleared.
                        int checked = 0;
                        for (Object aTempOldValue : adapter.items) {
                            CheckedFile item = (CheckedFile) aTempOldValue;
                            if (item.checked) {
                                checked++;
                            }
                        }

                        final int counts = adapter.getCount();
                        Iterator it = reportFiles.iterator();
                        for (; it.hasNext(); ) {
                            CheckedFile file = (CheckedFile) it.next();
                            // The flags are set on the objects in reportFiles, which are the same
                            // instances the adapter shows, so both views agree.
                            file.checked = checked != counts;
                        }

                        it = reportFiles.iterator();
                        for (; it.hasNext(); ) {
                            CheckedFile file = (CheckedFile) it.next();
                            newItems.add(file);
                        }

                        // After the toggle every item has the same state, so the first item tells
                        // which analytics event applies.
                        if (((CheckedFile)newItems.get(0)).checked == true) {
                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Check.ReportFolderAct.All");
                            Analytics.onEvent(ReportFolderAct.this, "ReportFolderAct_All");
                        } else {
                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Uncheck.ReportFolderAct.All");
                            Analytics.onEvent(ReportFolderAct.this, "ReportFolderAct_All_Uncheck");
                        }
                        adapter.setItems(newItems);
                        // false keeps the new flags and only refreshes the toolbar and header
                        // count.
                        updateSelectionMode(false);
                        break;
                }
            }
        };

        // Popup row backgrounds use a 3dp corner radius and two theme colors read by index from
        // the ThemeAttrs styleable of the stored theme (default AppThemePurple); the TypedArray is
        // recycled as soon as both are read.
        float r = CommonUtils.dpToPx(this, 3.0F);
        int themeResId = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
        TypedArray a = AppMain.getInstance().obtainStyledAttributes(themeResId, R.styleable.ThemeAttrs);
        int colorNormal = a.getColor(22, 0);
        int colorPressed = a.getColor(23, 0);
        a.recycle();

        // Three row shapes share the same normal and pressed colors but differ in rounded corners:
        // top corners only, bottom corners only, or all four.
        final Drawable shapeTop    = ThemeDrawables.buildStateShape(colorPressed, colorNormal, ThemeDrawables.topRadii(r));
        final Drawable shapeMiddle = ThemeDrawables.buildStateShape(colorPressed, colorNormal, ThemeDrawables.bottomRadii(r));
        final Drawable shapeBottom = ThemeDrawables.buildStateShape(colorPressed, colorNormal, ThemeDrawables.allCornerRadii(r));

        findViewById(R.id.rightLayoutI).setOnClickListener(actionClickListener);
        findViewById(R.id.rightLayoutII).setOnClickListener(actionClickListener);

        findViewById(R.id.rightLayoutIII).setVisibility(View.VISIBLE);
        // The overflow menu depends on how many files are checked: none gives Refresh, exactly one
        // gives Rename and Share, and more than one gives Share only.
        findViewById(R.id.rightLayoutIII).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppMain.getInstance().getStatDb().recordEvent("UI.Click.ReportFolderAct.Menu.Pop");
                Analytics.onEvent(ReportFolderAct.this, "ReportFolderAct_Menu_Pop");
                FileListAdapter adapter = (FileListAdapter)listView.getAdapter();
                final ArrayList items = new ArrayList();
                for (Object aTempOldValue : adapter.items) {
                    CheckedFile item = (CheckedFile) aTempOldValue;
                    if (item.checked) {
                        items.add(item);
                    }
                }

                View contentView;
                final PopupWindow window = new PopupWindow(ReportFolderAct.this);
                window.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_background_mtrl_mult));
                window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

                // With nothing selected, the single menu row refreshes the folder listing.
                if(items.size() == 0) {
                    contentView =  LayoutInflater.from(ReportFolderAct.this).inflate(R.layout.pop_menu_1,null);
                    TextView menu1TV = (TextView)contentView.findViewById(R.id.menu1);
                    menu1TV.setText(getResources().getString(R.string.file_mng_refresh));
                    menu1TV.setBackgroundDrawable(shapeBottom);
                    menu1TV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.ReportFolderAct.Menu.Pop.Refresh");
                            Analytics.onEvent(ReportFolderAct.this, "ReportFolderAct_Menu_Pop_Refresh");
                            reloadFiles();
                            window.dismiss();

                        }
                    });
                }
                else if (items.size() == 1) {
                    contentView =  LayoutInflater.from(ReportFolderAct.this).inflate(R.layout.pop_menu_2,null);
                    TextView rename = (TextView)contentView.findViewById(R.id.menu1);
                    TextView share = (TextView)contentView.findViewById(R.id.menu2);
                    rename.setText(getResources().getString(R.string.file_mng_rename));
                    share.setText(getResources().getString(R.string.file_mng_share));

                    // Rename sits on top with top-rounded corners and Share below with
                    // bottom-rounded corners, so the two rows form one rounded block.
                    rename.setBackgroundDrawable(shapeTop);
                    share.setBackgroundDrawable(shapeMiddle);

                    View.OnClickListener menuClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch(v.getId()) {
                                case R.id.menu1:
                                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ReportFolderAct.Menu.Pop.ReName.Dialog");
                                    Analytics.onEvent(ReportFolderAct.this, "ReportFolderAct_Menu_Pop_ReName_Dialog");
                                    final CheckedFile item = (CheckedFile) items.get(0);
                                    final Dialog[] dialogs = new Dialog[1];
                                    // The dialog is prefilled with the file name with any pdfDir
                                    // text removed; the one-element array again lets the callbacks
                                    // reach the dialog that this call returns.
                                    dialogs[0] = AppDialogs.showRenameDialog(ReportFolderAct.this,
                                            item.f.getName().replace(MamaMiaCommon.pdfDir, ""),
                                            new AppDialogs.RenameCallback() {
                                                @Override
                                                public void onConfirm(String newName) {
                                                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ReportFolderAct.Menu.Pop.ReName.Dialog.Apply");

                                                    // Confirming an unchanged name closes the dialog
                                                    // without touching the file; the dismiss listener
                                                    // still clears the selection and reloads.
                                                    if (item.f.getName().compareTo(newName) == 0) {
                                                        dialogs[0].dismiss();
                                                        return;
                                                    }
                                                    // An invalid name shows an error and leaves the
                                                    // dialog open so the user can correct it.
                                                    if (!isValidPdfName(newName)) {
                                                        Toast.makeText(ReportFolderAct.this, getResources().getString(R.string.file_mng_rename_error_spell), Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        // The new file is placed in pdfDir, so rename never
                                                        // moves a report to another folder; a failed
                                                        // renameTo reuses the spelling error message and
                                                        // still closes the dialog.
                                                        if (!item.f.renameTo(new File(MamaMiaCommon.pdfDir + "" + newName))) {
                                                            Toast.makeText(ReportFolderAct.this, getResources().getString(R.string.file_mng_rename_error_spell), Toast.LENGTH_SHORT).show();
                                                        }
                                                        dialogs[0].dismiss();
                                                        return;
                                                    }
                                                }

                                                @Override
                                                public void onCancel() {
                                                    dialogs[0].dismiss();
                                                }
                                            });
                                    // Every close of the rename dialog, whether confirm, cancel or
                                    // unchanged name, clears the selection and rescans so the
                                    // renamed file shows with its new name and position.
                                    dialogs[0].setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ReportFolderAct.Menu.Pop.ReName.Dialog.Cancel");
                                            updateSelectionMode(true);
                                            reloadFiles();
                                        }
                                    });
                                    break;
                                case R.id.menu2:
                                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ReportFolderAct.Menu.Pop.Share");
                                    Analytics.onEvent(ReportFolderAct.this, "ReportFolderAct_Menu_Pop_Share");
                                    // The selection is cleared before sharing, but items was
                                    // captured when the popup opened, so the chosen file is still
                                    // shared.
                                    updateSelectionMode(true);
                                    shareFiles(items);
                                    break;
                            }
                            // Dismissed after either row is handled; the rename dialog opened
                            // above lives on independently of this popup.
                            window.dismiss();
                        }
                    };

                    rename.setOnClickListener(menuClickListener);
                    share.setOnClickListener(menuClickListener);
                }
                else{
                    // Two or more selected files cannot be renamed together, so only Share is
                    // offered.
                    contentView =  LayoutInflater.from(ReportFolderAct.this).inflate(R.layout.pop_menu_1,null);
                    TextView menu1TV = (TextView)contentView.findViewById(R.id.menu1);
                    menu1TV.setText(getResources().getString(R.string.file_mng_share));
                    menu1TV.setBackgroundDrawable(shapeBottom);
                    menu1TV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.ReportFolderAct.Menu.Pop.Share");
                            Analytics.onEvent(ReportFolderAct.this, "ReportFolderAct_Menu_Pop_Share");
                            updateSelectionMode(true);
                            shareFiles(items);
                            window.dismiss();
                        }
                    });
                }

                window.setContentView(contentView);
                window.setFocusable(true);
                window.setOutsideTouchable(true);
                // Horizontal offset is the button width minus the menu width minus 10px; vertical
                // offset is minus the header height plus 10px, which raises the popup above the
                // button's bottom edge.
                window.showAsDropDown(findViewById(R.id.rightLayoutIII),
                        (findViewById(R.id.rightLayoutIII).getWidth() - getResources().getDimensionPixelOffset(R.dimen.dialog_menu_width) - 10),
                        (-findViewById(R.id.leftLayout).getHeight() + 10));
            }
        });

        // The first scan is started only after the adapter and listeners are in place, since its
        // UI-thread callback reads the list's adapter.
        reloadFiles();
    }

    /**
     * A name is valid only when it ends in exactly .pdf or .PDF and consists of ASCII letters,
     * digits, underscores, dots and characters in a CJK ideograph range. Example: report_1.pdf
     * passes, my report.pdf fails on the space, and a.Pdf fails on the extension's case.
     */
    private boolean isValidPdfName(String name) {
        String refreshName = name;
        if ((!refreshName.endsWith(".pdf")) && (!refreshName.endsWith(".PDF"))) {
            return false;
        }
        if (!refreshName.matches("^[a-zA-Z0-9_.\u4e00-\u9fa5]+$")) {
            return false;
        }
        return true;
    }

    /**
     * Replaces the listing with a fresh scan of pdfDir. Any earlier load is interrupted and the
     * current set cleared first. The new set is built off the UI thread with the same comparator,
     * so the ordering matches.
     */
    private void reloadFiles() {
        final ListView listView = (ListView) findViewById(R.id.listView);

        stopLoadingAndClear();

        loadThread = new Thread("SettingReportListAct_GetPdfFileThd") {
            @Override
            public void run() {
                super.run();
                File[] reports;
                // A local set with the field's comparator; the field itself is replaced only on
                // the UI thread, so UI code iterating reportFiles never sees a partly built set.
                final TreeSet<CheckedFile> reportFiles = new TreeSet<>(ReportFolderAct.this.reportFiles.comparator());
                try {
                    reports = new File(MamaMiaCommon.pdfDir).listFiles();
                    for (final File f : reports) {
                        // Only names ending in .pdf or .PDF are listed; other files and other case
                        // mixes are ignored.
                        if ((f.getAbsolutePath().endsWith(".pdf")) || (f.getAbsolutePath().endsWith(".PDF"))) {
                            boolean exist = false;
                            Iterator iterator = reportFiles.iterator();
                            for (; iterator.hasNext(); ) {
                                CheckedFile file = (CheckedFile) iterator.next();
                                // A scanned file whose name matches an entry already in the set,
                                // but is a different File object, replaces that entry with a new
                                // unchecked one instead of adding a second entry.
                                if (file.f.getName().compareTo(f.getName()) == 0 && file.f != f) {
                                    exist = true;
                                    reportFiles.remove(file);
                                    reportFiles.add(new CheckedFile(false, f));
                                }
                            }

                            if (!exist) {
                                // Every entry starts unchecked, so a reload always drops any
                                // existing selection.
                                reportFiles.add(new CheckedFile(false, f));
                            }
                        }
                    }

                    // The adapter gets its own ArrayList, in comparator order, built from the same
                    // CheckedFile objects as the set.
                    final ArrayList newItems = new ArrayList();
                    Iterator it = reportFiles.iterator();
                    for (; it.hasNext(); ) {
                        CheckedFile file = (CheckedFile) it.next();
                        newItems.add(file);
                    }

                    runOnUiThread(new CommonUtils.Callback() {
                        @Override
                        public void onResult() {
                            FileListAdapter a = (FileListAdapter) listView.getAdapter();
                            // Swapping the field and handing the list to the adapter together on
                            // the UI thread keeps reportFiles and the adapter's rows in step.
                            ReportFolderAct.this.reportFiles = reportFiles;
                            a.setItems(newItems);
                        }
                    });
                } catch (final Exception e) {
                }
            }

            @Override
            public void interrupt() {
                super.interrupt();
            }
        };
        loadThread.start();
    }

    public void shareFiles(ArrayList<CheckedFile> items) {
        ArrayList<Uri> uriList = new ArrayList<>();
        for (CheckedFile file : items) {
            uriList.add(Uri.fromFile(file.f));
        }

        boolean multi = uriList.size() > 1;

        Intent intent = new Intent(multi ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        if (multi) {
            intent.setType("*/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        } else {
            // The single-file branch reads index 0; callers reach it only from menus shown when at
            // least one file is selected.
            Uri uri = uriList.get(0);
            String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (mime == null)
                mime = "*/*";
            intent.setType(mime);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.file_mng_share_chooser)));
    }

    /**
     * With change true, every file is unchecked and the adapter is given a fresh list so rows
     * redraw. Either way, the checked count then drives the toolbar. With 0 checked, the delete
     * and select-all buttons are hidden and the header shows pdfDir. Otherwise they are shown and
     * the header shows the count, for example "3".
     */
    private void updateSelectionMode(boolean change) {
        if (change) {
            ListView listView = (ListView) findViewById(R.id.listView);
            FileListAdapter adapter = (FileListAdapter) listView.getAdapter();
            ArrayList newItems = new ArrayList();
            Iterator it = reportFiles.iterator();
            for (; it.hasNext(); ) {
                CheckedFile file = (CheckedFile) it.next();
                if (file.checked) {
                    file.checked = false;
                }
                newItems.add(file);
            }
            adapter.setItems(newItems);
        }


        // Counted over reportFiles, which holds the same objects as the adapter's rows, so flags
        // toggled from the list are included.
        int checked = 0;
        Iterator it = reportFiles.iterator();
        for (; it.hasNext();) {
            CheckedFile file = (CheckedFile) it.next();
            if (file.checked) {
                checked++;
            }
        }

        if (checked == 0) {
            findViewById(R.id.rightLayoutI).setVisibility(View.GONE);
            findViewById(R.id.rightLayoutII).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.leftText)).setText(MamaMiaCommon.pdfDir);
        } else {
            findViewById(R.id.rightLayoutI).setVisibility(View.VISIBLE);
            findViewById(R.id.rightLayoutII).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.leftText)).setText(String.valueOf(checked));
        }
    }

    /**
     * Adapts the current list of CheckedFile objects to rows; the list is replaced whole through
     * setItems rather than edited in place.
     */
    private class FileListAdapter extends BaseAdapter {

        ArrayList<CheckedFile> items;
        LayoutInflater inflater;

        FileListAdapter() {
            items = new ArrayList<CheckedFile>();
            inflater = LayoutInflater.from(ReportFolderAct.this);
        }

        /**
         * Keeps the caller's list by reference and triggers a redraw; later changes to the
         * objects' checked flags show on the next notifyDataSetChanged.
         */
        void setItems(ArrayList<CheckedFile> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they change whenever the list is reloaded or reordered.
            return position;
        }

        /**
         * Row views are recycled, so the holder is built only for new views, while text,
         * background and click listeners are rebound on every call to match the current item.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            class ViewHolder {
                ImageView icon;
                TextView title;
                TextView desc;
            }

            ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_setting_report_list, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView)view.findViewById(R.id.icon);
                holder.icon.setImageDrawable(new ThemeDrawables.TintedBitmapDrawable(getResources(), R.drawable.ic_file_pdf, ThemeDrawables.ThemeColors.getAlternateColor()));
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.desc = (TextView) view.findViewById(R.id.desc);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }

            final CheckedFile item = (CheckedFile) getItem(position);
            final File file = item.f;
            // The title is the absolute path with the pdfDir text removed, leaving the name
            // relative to the report folder.
            holder.title.setText(file.getAbsolutePath().replace(MamaMiaCommon.pdfDir, ""));
            // Shows the last-modified time as day, month, two-digit year and 24-hour time in US
            // locale, followed by the size from CommonUtils.formatFileSize.
            DateFormat dateFormat = new SimpleDateFormat("dd MM yy HH:mm:ss", Locale.US);
            String time = dateFormat.format(new Date(file.lastModified()));
            holder.desc.setText(time + "    " + CommonUtils.formatFileSize(file.length(), 2));

            if (!item.checked) {
                view.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(), Color.TRANSPARENT));
            }

            // A tap opens the report in ReportingAndReadAct when no file is selected; once any
            // file is checked, taps toggle selection instead.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.ReportFolderAct.FolderItem");
                    Analytics.onEvent(ReportFolderAct.this, "ReportFolderAct_FolderItem");

                    boolean noChecked = true;
                    // Checked over all of reportFiles, not just this row, so a selection anywhere
                    // switches taps into selection mode.
                    for (Iterator it = reportFiles.iterator(); it.hasNext();) {
                        CheckedFile file = (CheckedFile) it.next();
                        if (file.checked == true) {
                            noChecked = false;
                            break;
                        }
                    }

                    if (noChecked) {
                        Intent intent = new Intent(ReportFolderAct.this, ReportingAndReadAct.class);
                        // The reader receives the file's absolute path under the readPath extra.
                        intent.putExtra("readPath", file.getAbsolutePath());
                        startActivity(intent);
                    } else {
                        item.checked = !item.checked;
                        notifyDataSetChanged();
                        updateSelectionMode(false);
                    }
                }
            });

            // A long press always toggles this row and is how selection mode is entered from an
            // empty selection; returning true consumes the event so the tap handler does not also
            // run.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    AppMain.getInstance().getStatDb().recordEvent("UI.LongClick.ReportFolderAct.FolderItem");
                    Analytics.onEvent(ReportFolderAct.this, "ReportFolderAct_FolderItem_LongClick");

                    item.checked = !item.checked;
                    notifyDataSetChanged();
                    // false keeps the current flags and only refreshes the toolbar and count.
                    updateSelectionMode(false);
                    return true;
                }
            });


            // Applied last on every bind, so the background always matches the item's current
            // state: light gray when checked, transparent otherwise.
            if (item.checked) {
                view.setBackgroundColor(Color.LTGRAY);
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }

            return view;
        }
    }
}
