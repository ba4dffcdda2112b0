/*
 * Lets the user choose which record types (basic filter) and which tags per type (advanced filter)
 * are shown, keeping both in PreferenceStore as string sets: one set of record ids under
 * selectedIdsKey and one set of tag labels per type under advancedFilterKey. The
 * RESET_RECORD_FILTER_AT_REOPEN switch decides the flow. When it is off, selections are reset to
 * everything on entry and on exit, and any saved filter time is removed. When it is on,
 * initContentView snapshots the saved time range and selections, and onBackPressed compares them
 * with the current ones: it finishes without a result if nothing changed, or else returns the
 * range as day boundaries. The check handlers keep the basic and advanced sets in step with each
 * other.
 */
package com.lorsalix.mamamia.act.record;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.RecordFilterBaseAct;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.uiCustomVs.view.other.UIFadeTextView;
import com.lorsalix.mamamia.uiCustomVs.view.other.UISwitchCheckBox;
import com.lorsalix.mamamia.util.ThemeDrawables;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class RecordFilterAct extends RecordFilterBaseAct{
    /**
     * Preference key of the basic selection; each member is String.valueOf of an int taken from
     * CommonUtils.recordNames, so membership tests must use that same string form.
     */
    public final static String selectedIdsKey = "KEY_SELECTED_BASIC_FILTER_RECORD_STR_IDS";

    private ScrollView filterScrollView;
    /**
     * Kept in a field so onDestroy can unregister the exact listener added in initOptionViews.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    //进入页面时的筛选项，返回时用于对比
    List<CommonUtils.RecordType> selectedFilters;
    /**
     * Entry snapshot from loadSelectedAdvanced, so it only holds types whose tag set was
     * non-empty; it stays null unless a filter time was saved.
     */
    Map<CommonUtils.RecordType, ArrayList<String>> selectedRecordsByFilter;

    //进入页面时的筛选时间，以及是否存在已保存的筛选时间
    long startTime2;
    /**
     * startTime2 and endTime back up the inherited startTime and stopTime as set on entry, so
     * onBackPressed can see whether the range was edited.
     */
    long endTime;
    /**
     * True only when RECORD_FILTER_TIME held a value at entry; onBackPressed reads the snapshots
     * only under this flag.
     */
    boolean hasSavedFilter;

    @Override
    public void initContentView(){

        //未开启reopen筛选时重置筛选数据
        boolean filterOnReopen = PreferenceStore.getInstance().getBoolean("RESET_RECORD_FILTER_AT_REOPEN", false);
        // With the switch off, every basic type and every tag of the current baby is selected
        // again, before any saved time is read.
        if(!filterOnReopen) resetFilterPrefs();

        //获取筛选时间
        String filterTimeStr = PreferenceStore.getInstance().getString("RECORD_FILTER_TIME", "-1");
        // The stored value has the form "start-end" in milliseconds, and "-1" means no saved
        // range.
        if(!filterTimeStr.equals("-1")) {
            String[] times = filterTimeStr.split("-");
            long startTimeTemp = Long.parseLong(times[0]);
            // The stored end is the exclusive start of the following day, as written back by
            // onBackPressed, so one day is taken off to get the last included day; an end at
            // midnight of the 11th becomes midnight of the 10th.
            long endTimeTemp = Long.parseLong(times[1]) - 1000*60*60*24;

            //备份初始时间，返回时用于对比
            startTime2 = startTime = startTimeTemp;
            endTime = stopTime = endTimeTemp;

            //备份当前筛选项，返回时用于对比
            selectedFilters = loadSelectedBasic();
            selectedRecordsByFilter = loadSelectedAdvanced();
            hasSavedFilter = true;
        }
        setContentView(R.layout.act_record_filter);
        pageName = getClass().getSimpleName();
    }

    /**
     * Selects every entry of recordNames for the basic filter, and for each type in recordTagNames
     * selects all tag labels the user data holds for the current baby; without user data those
     * advanced sets are written empty.
     */
    private void resetFilterPrefs(){
        //reset 基本筛选
        int[] defaults = CommonUtils.recordNames;
        Set<String> selectedRecords = new HashSet<>();
        for(int d : defaults)
            selectedRecords.add(String.valueOf(d));
        PreferenceStore.getInstance().remove(selectedIdsKey);
        PreferenceStore.getInstance().putStringSet(selectedIdsKey, selectedRecords);

        //reset 高级筛选
        int[] recordTypes = CommonUtils.recordTagNames;
        // "-1" is passed on to getRecordTags when no baby id is stored.
        String babyId = PreferenceStore.getInstance().getString("CURRENT_BABY_ID", "-1");
        for (int recordType : recordTypes) {
            List<CommonUtils.RecordTag> tags = new ArrayList<>();
            if (AppMain.getInstance().hasUserData()) {
                tags = AppMain.getInstance().getUserData().getRecordTags(babyId, CommonUtils.recordTypeFromStringId(recordType).getCode());
            }
            Set<String> tagLabels = new HashSet<>();
            for (CommonUtils.RecordTag tag : tags) {
                tagLabels.add(tag.label);
            }
            String key = advancedFilterKey(recordType);
            PreferenceStore.getInstance().remove(key);
            PreferenceStore.getInstance().putStringSet(key, tagLabels);
        }
    }

    @Override
    protected void initTitleBar(){
        ((ImageView)findViewById(R.id.leftIcon)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this,R.drawable.ic_back));
        // Only the back area is wired to this listener, so only that case is handled.
        View.OnClickListener click = new View.OnClickListener(){
            @Override
            public void onClick(View v){
                switch(v.getId()){
                    case R.id.leftLayout:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordFilterAct.Back");
                        Analytics.onEvent(RecordFilterAct.this, "RecordFilterAct_Back");
                        onBackPressed();
                        return;
                }
            }
        };
        findViewById(R.id.leftLayout).setOnClickListener(click);
        ((TextView)findViewById(R.id.captionTitle)).setText(R.string.record_filter);
    }


    /**
     * Decides whether the caller gets a result, and with what range, following the switch state
     * stored in preferences.
     */
    @Override
    public void onBackPressed(){
        Intent intent = new Intent();

        boolean filterOnReopen = PreferenceStore.getInstance().getBoolean("RESET_RECORD_FILTER_AT_REOPEN", false);
        if(filterOnReopen) {

            //筛选时间和筛选项都与进入页面时一致则直接返回
            if(hasSavedFilter) {
                boolean canBackup = false;
                // Any change to the start or end of the range skips the selection checks and
                // leaves canBackup false, so a result is returned.
                if (endTime == stopTime && startTime2 == startTime) {
                    final List<CommonUtils.RecordType> currentFilters = loadSelectedBasic();
                    canBackup = true;
                    // A size check plus containsAll treats the two lists as equal sets, whatever
                    // their order.
                    if (selectedFilters.size() != currentFilters.size()) canBackup = false;
                    else if (!selectedFilters.containsAll(currentFilters)) canBackup = false;

                    if (canBackup) {
                        final Map<CommonUtils.RecordType, ArrayList<String>> currentAdvanced = loadSelectedAdvanced();
                        // Only types that still have tags are walked, so a type whose tags were
                        // all cleared since entry is not seen here; the map sizes are compared
                        // first so that such a change is still caught.
                        if (currentAdvanced.size() != selectedRecordsByFilter.size()) canBackup = false;
                        for (Map.Entry<CommonUtils.RecordType, ArrayList<String>> entry : currentAdvanced.entrySet()) {
                            ArrayList<String> values = entry.getValue();
                            ArrayList<String> oldValues = selectedRecordsByFilter.get(entry.getKey());
                            // A null old list means the type had no selected tags on entry but has
                            // some now.
                            if (oldValues == null || values.size() != oldValues.size()) {
                                canBackup = false;
                                break;
                            }
                            if (!values.containsAll(oldValues)) {
                                canBackup = false;
                                break;
                            }
                        }
                    }
                }

                if (canBackup) {
                    // Finishing without setResult hands the caller the default cancelled result,
                    // so it keeps its current filter.
                    finish();
                    return;
                }
            }

            // Sets hour, minute and second of both ends to zero, then moves the end one day
            // forward so it is exclusive; an end on the 10th at 15:30 becomes the 11th at 00:00.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(startTime);
            c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 0, 0, 0);
            startTime = c.getTimeInMillis();
            c.setTimeInMillis(stopTime);
            c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 0, 0, 0);
            stopTime = c.getTimeInMillis() + 1000 * 60 * 60 * 24;
            long[] time = new long[2];
            time[0] = startTime;
            time[1] = stopTime;
            // The caller receives a long[2] of {start, exclusive end} under "filterTime".
            intent.putExtra("filterTime", time);

        } else{
            // With the switch off, leaving the screen also clears all selections back to
            // "everything" and drops the saved range.
            resetFilterPrefs();

            String filterTimeStr = PreferenceStore.getInstance().getString("RECORD_FILTER_TIME", "-1");
            if(!filterTimeStr.equals("-1")) PreferenceStore.getInstance().remove("RECORD_FILTER_TIME");

            //进入页面时没有筛选时间则不返回结果
            if(!hasSavedFilter) {
                // Nothing was filtered on entry, so there is nothing to undo and no result is set.
                finish();
                return;
            }

        }
        // On the switch-off path this OK result carries no extras; on the switch-on path it
        // carries filterTime.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy(){
        if(null != filterScrollView && null != layoutListener){
            ViewTreeObserver vto = filterScrollView.getViewTreeObserver();
            // removeOnGlobalLayoutListener exists only from API 16; older versions use the
            // deprecated removeGlobalOnLayoutListener.
            if(Build.VERSION.SDK_INT >= 16) vto.removeOnGlobalLayoutListener(layoutListener);
            else vto.removeGlobalOnLayoutListener(layoutListener);
        }
        super.onDestroy();
    }

    @Override
    protected void initOptionViews(){
        // Wires the switch that shows or hides the filter list, stores its state at once, and
        // keeps the list scrolled to the top while it is shown.
        final UIFadeTextView descView = (UIFadeTextView)findViewById(R.id.desc1);

        //reopen
        boolean typeAfterReopen = PreferenceStore.getInstance().getBoolean("RESET_RECORD_FILTER_AT_REOPEN", false);
        if(typeAfterReopen) descView.setText(getResources().getString(R.string.rec_filter_desc_yes));
        else descView.setText(getResources().getString(R.string.rec_filter_desc_no));

        final UISwitchCheckBox box = (UISwitchCheckBox)findViewById(R.id.resetCheck);

        filterScrollView = (ScrollView)findViewById(R.id.filterScrollV);
        box.addListener(new UISwitchCheckBox.ToggleListener() {
            @Override
            public void onToggled(boolean on) {
                // Turning the switch on shows the filter list and asks for a new layout, which
                // also triggers the scroll-to-top listener.
                if(on) {
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Check.RecordFilterAct.OpenFilter");
                    Analytics.onEvent(RecordFilterAct.this,"RecordFilterAct_OpenFilter");
                    descView.setText(getResources().getString(R.string.rec_filter_desc_yes));
                    filterScrollView.setVisibility(View.VISIBLE);
                    filterScrollView.requestLayout();
                }
                else {
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Uncheck.RecordFilterAct.OpenFilter");
                    Analytics.onEvent(RecordFilterAct.this,"RecordFilterAct_OpenFilter_Uncheck");
                    descView.setText(getResources().getString(R.string.rec_filter_desc_no));
                    // INVISIBLE rather than GONE keeps the space of the list in the layout.
                    filterScrollView.setVisibility(View.INVISIBLE);
                }
                // The flag is stored on every toggle, so onBackPressed and the next entry read the
                // latest state.
                PreferenceStore.getInstance().putBoolean("RESET_RECORD_FILTER_AT_REOPEN", on);
            }
        });

        ViewTreeObserver vto = filterScrollView.getViewTreeObserver();
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // This runs on every global layout pass for as long as the listener stays
                // registered, which is until onDestroy.
                if(box.isChecked())
                    filterScrollView.smoothScrollTo(0, 0);
            }
        };
        vto.addOnGlobalLayoutListener(layoutListener);

        ViewGroup backupLayout = (ViewGroup)findViewById(R.id.reopenResetLayout);
        backupLayout.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(), 0x0));

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch(v.getId()) {
                    case R.id.reopenResetLayout:
                        // The whole row acts as a larger touch target for the switch.
                        box.setChecked(!box.isChecked());
                        break;
                }
            }
        };

        //reopen
        if(typeAfterReopen) {
            descView.setText(getResources().getString(R.string.rec_filter_desc_yes));
            filterScrollView.setVisibility(View.VISIBLE);
        }
        else {
            descView.setText(getResources().getString(R.string.rec_filter_desc_no));
            filterScrollView.setVisibility(View.INVISIBLE);
        }
        box.setChecked(typeAfterReopen);

        backupLayout.setOnClickListener(onClickListener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean isQuickChecked(int recordType){
        // Checks membership by the string form of the id, as stored by onQuickItemChecked and
        // resetFilterPrefs.
        Set<String> selectedRecords = PreferenceStore.getInstance().getStringSet(selectedIdsKey, new HashSet<String>());
        return selectedRecords.contains(String.valueOf(recordType));
    }

    @Override
    public boolean isAdvancedChecked(int recordType, String tag){
        Set<String> records = PreferenceStore.getInstance().getStringSet(advancedFilterKey(recordType), new HashSet<String>());
        return records.contains(tag);
    }

    /**
     * Results follow the order of CommonUtils.recordNames, not the order of the stored set.
     */
    public static List<CommonUtils.RecordType> loadSelectedBasic() {
        List<CommonUtils.RecordType> basic = new ArrayList<>();
        for(int r : CommonUtils.recordNames) {
            Set<String> records = PreferenceStore.getInstance().getStringSet(selectedIdsKey, new HashSet<String>());
            if (records.contains(String.valueOf(r))) {
                basic.add(CommonUtils.recordTypeFromStringId(r));
            }
        }

        return basic;
    }

    public static Map<CommonUtils.RecordType, ArrayList<String>> loadSelectedAdvanced() {
        // A TreeMap keeps keys in natural order, and types with an empty or missing tag set are
        // left out.
        Map<CommonUtils.RecordType, ArrayList<String>> selectedRecords = new TreeMap<>();
        for(int r : CommonUtils.recordTagNames) {
            ArrayList<String> tags = new ArrayList<>();
            Set<String> tagsTemp = PreferenceStore.getInstance().getStringSet(advancedFilterKey(r), new HashSet<String>());
            for (String tag : tagsTemp)
                tags.add(tag);
            if(tags.size() > 0)
                selectedRecords.put(CommonUtils.recordTypeFromStringId(r), tags);
        }
        return selectedRecords;
    }

    @Override
    public void onQuickItemChecked(int recordType, boolean checked, boolean autoIncludeAdvanced) {
        // A new set is built from the stored one: the given id is dropped when unchecking and
        // added when checking, so repeated calls are harmless.
        Set<String> recordStrIds = new HashSet<>();
        Set<String> recordsTemp = PreferenceStore.getInstance().getStringSet(selectedIdsKey, new HashSet<String>());
        for(String record : recordsTemp){
            if(record.compareTo(String.valueOf(recordType)) == 0) {
                if (!checked) continue;
            }
            recordStrIds.add(record);
        }
        if(checked) recordStrIds.add(String.valueOf(recordType));
        PreferenceStore.getInstance().putStringSet(selectedIdsKey, recordStrIds);

        // Only when recordType also appears in recordTagNames: checking it selects all of its tags
        // for the current baby, and unchecking removes its advanced key so it reads back as an
        // empty set.
        if(autoIncludeAdvanced){
            int[] recordTypes = CommonUtils.recordTagNames;
            for(int tp : recordTypes){
                if(recordType == tp){
                    //同步到高级中
                    String babyId = PreferenceStore.getInstance().getString("CURRENT_BABY_ID", "-1");
                    List<CommonUtils.RecordTag> tags = new ArrayList<>();
                    if (AppMain.getInstance().hasUserData()) {
                        tags = AppMain.getInstance().getUserData().getRecordTags(babyId, CommonUtils.recordTypeFromStringId(tp).getCode());
                    }
                    Set<String> tagLabels = new HashSet<>();
                    for(CommonUtils.RecordTag tag : tags){
                        tagLabels.add(tag.label);
                    }
                    String advanceKey = advancedFilterKey(recordType);
                    PreferenceStore.getInstance().remove(advanceKey);
                    if(checked) PreferenceStore.getInstance().putStringSet(advanceKey, tagLabels);
                }
            }
        }
    }

    @Override
    public void onAdvancedItemChecked(int recordType, String id, boolean checked, boolean autoIncludeQuick) {
        Set<String> recordTags = new HashSet<>();
        Set<String> tagsTemp = PreferenceStore.getInstance().getStringSet(advancedFilterKey(recordType), new HashSet<String>());
        for(String tag : tagsTemp){
            if(tag.compareTo(String.valueOf(id)) == 0) {
                if (!checked) continue;
            }
            recordTags.add(tag);
        }
        if(checked) recordTags.add(id);
        PreferenceStore.getInstance().putStringSet(advancedFilterKey(recordType), recordTags);

        //取消勾选后，按剩余的高级项同步基础筛选的勾选状态
        if(!checked && autoIncludeQuick){
            if(recordTags.size() > 0 && !isQuickChecked(recordType)) onQuickItemChecked(recordType, true, false);
            if(recordTags.size() == 0 && isQuickChecked(recordType)) onQuickItemChecked(recordType, false, false);
        }
    }

    public static String advancedFilterKey(int r){
        // The key comes from the record type's name, so any ids that map to the same type share
        // one advanced set.
        return "KEY_SELECTED_ADV_FILTER_RECORD_"+CommonUtils.recordTypeFromStringId(r).name();
    }
}
