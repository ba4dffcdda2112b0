/*
 * Shows the current baby's photos as an expandable list of day groups, with three thumbnails per
 * row, plus selection, share, move to trash with undo, permanent delete and a trash folder. A
 * single-thread executor runs buildGroups and the trash, undo and delete work, and each task posts
 * its UI part back through postTask. The adapter reads the shared groups list on the UI thread.
 * checkedCount decides the mode: at zero a tap opens the photo behind a growing overlay, and above
 * zero taps toggle checks. selectedItems holds the last batch moved to trash until the undo bar's
 * timer ends.
 */
package com.lorsalix.mamamia.act.photo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.CommonUtils.Attachment;
import com.lorsalix.mamamia.CommonUtils.Baby;
import com.lorsalix.mamamia.CommonUtils.BottomDialog;
import com.lorsalix.mamamia.CommonUtils.Record;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.HandlerAct;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.uiCustomVs.view.loadView.LoadingDialog;
import com.lorsalix.mamamia.uiCustomVs.view.other.UIThumbGrpTxtV;
import com.lorsalix.mamamia.uiCustomVs.view.other.UIThumbImgV;
import com.lorsalix.mamamia.uiCustomVs.view.stickyHeaderExpandableListView.StickyHeaderAdapter;
import com.lorsalix.mamamia.uiCustomVs.view.stickyHeaderExpandableListView.UIStickyHeaderExpandableListView;
import com.lorsalix.mamamia.util.AppDialogs;
import com.lorsalix.mamamia.util.BitmapCache;
import com.lorsalix.mamamia.util.ThemeDrawables;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The postTask calls inherited from HandlerAct carry each worker result back to the UI thread,
 * where groups and the views are changed.
 */
public class PhotoListAct extends HandlerAct {

    /**
     * Request code for PhotoViewAct. Its result can report that the viewed photo was trashed or
     * deleted, and onActivityResult then rebuilds the list.
     */
    private static final int REQUEST_PHOTO_VIEW = 112;
    /**
     * Request code for PhotoTrashListAct. A result whose isRevert extra is true means photos came
     * back from trash, so the groups are rebuilt.
     */
    private static final int REQUEST_TRASH      = 113;

    /**
     * Created in setupListView after the first load. buildGroups checks it for null because its
     * first run happens before the adapter exists.
     */
    private PhotoListAdapter adapter;

    /**
     * The app-wide bitmap memory cache. Thumbnails are drawn through its display call, and it is
     * cleared when the screen finishes.
     */
    private BitmapCache  imageLoader;
    /**
     * The baby looked up in buildGroups from the CURRENT_BABY_ID preference. Its birthday feeds
     * the age text in every group header.
     */
    private Baby         folder;
    /**
     * Built on the first showUndoDialog call and shown again by later calls.
     */
    private BottomDialog undoDialog;

    /**
     * Number of checked items across all groups. Zero is normal mode, where a tap opens a photo;
     * any positive value is selection mode. It is changed by hand wherever an item's checked flag
     * changes, so the flag and the count must be updated together.
     */
    private AtomicInteger  checkedCount = new AtomicInteger(0);

    /**
     * False while a zoom or grow overlay is animating. Thumbnail taps and scrollToItem are ignored
     * until the overlay is removed.
     */
    private AtomicBoolean clickEnabled = new AtomicBoolean(true);

    /**
     * Three-second timer for the undo bar. It is replaced on each showUndoDialog call and
     * cancelled when the bar is cancelled.
     */
    private CountDownTimer undoTimer;

    /**
     * Single worker thread. buildGroups, trash moves, undo and permanent deletes therefore run one
     * after another and do not overlap.
     */
    private ExecutorService executor;

    /**
     * Day groups, newest day first. Each key is a timestamp from that day and each value the
     * photos shown for it. buildGroups replaces the whole list instead of editing it, while trash,
     * delete and undo edit it in place on the UI thread.
     */
    private ArrayList<Map.Entry<Long, List<PhotoItem>>> groups = new ArrayList<>();
    
    /**
     * Trashed photos deleted fewer than 60 days ago. buildGroups and move to trash fill it, undo
     * trims it, and the trash folder screen receives it as an extra.
     */
    private ArrayList<PhotoItem> trashItems       = new ArrayList<>();
    /**
     * The batch last moved to trash, kept so the undo bar can put it back. It is cleared when the
     * undo timer ends or the undo finishes.
     */
    private ArrayList<PhotoItem> selectedItems    = new ArrayList<>();

    /**
     * 3 dp in pixels. It is the left margin of the second and third cell and the bottom margin of
     * every cell, and it is also subtracted twice from the list width when the row height is
     * computed.
     */
    private final int itemMargin = CommonUtils.dpToPx(AppMain.getInstance(), 3.0F);

    /**
     * A row whose top is above this line (42 dp) is scrolled down before a photo opens or zooms
     * onto it.
     */
    private int topBound;
    private int bottomBound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_photo_list);

        topBound    = CommonUtils.dpToPx(this, 42.0F);
        // For example, a 1920 px screen with a 72 px status bar at density 3 gives 1920 - 72 - 174
        // = 1674, since 58 dp is 174 px.
        bottomBound = CommonUtils.getScreenHeight(this) - CommonUtils.getStatusBarHeight() - CommonUtils.dpToPx(this, 58.0F);

        executor = Executors.newSingleThreadExecutor();
        initAndLoadPhotos();
    }

    /**
     * Back first clears a selection. Only a back press with nothing checked leaves the screen.
     */
    @Override
    public void onBackPressed() {
        onBackOrClearSelection();
    }

    /**
     * With a selection, unchecks every checked item and decrements checkedCount once per item, so
     * the count ends at zero. The thumbnails and header checks are then redrawn with animation.
     * With nothing checked, returns RESULT_OK, clears the shared bitmap cache and finishes.
     */
    private void onBackOrClearSelection(){
        if(checkedCount.get() > 0){
            for(Map.Entry<Long, List<PhotoItem>> group : groups){
                for(PhotoItem item:group.getValue()){
                    if(item.checked){
                        item.checked = false;
                        checkedCount.decrementAndGet();
                    }
                }
            }
            adapter.refreshGroupChecks(true);
            adapter.refreshThumbStates();
            updateHeader();

        }else{
            // RESULT_OK is sent with no Intent, so the caller learns nothing about changes made
            // here.
            setResult(RESULT_OK, null);
            imageLoader.clearCache();
            finish();
        }
    }

    /**
     * Shows a loading dialog and builds the groups on the worker. setupListView runs only in the
     * task posted after buildGroups has posted its own groups swap, so the adapter is created only
     * after that swap has been queued.
     */
    private void initAndLoadPhotos(){
        imageLoader = AppMain.getInstance().getMemoryCache();

        initViews();

        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.show();
        dialog.setLoadingState(LoadingDialog.LoadingState.LOADING);
        // Colour 0 is fully transparent in Android's ARGB colour ints, so the dialog content has
        // no background.
        dialog.setContentBackgroundColor(0);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // buildGroups posts its own task that swaps in the new groups list. The dialog
                // dismissal and list setup below are posted after it.
                buildGroups();

                postTask(new CommonUtils.Callback() {
                    @Override
                    public void onResult() {
                        dialog.dismiss();
                        setupListView();
                    }
                });
            }
        });
    }

    /**
     * Runs on the worker. Each photo attachment of the current baby's records becomes a PhotoItem
     * and is sorted by its map value. A value of -1 sends it to the display groups, a trash time
     * under 60 days old sends it to trashItems, and an older trash time deletes it from the user
     * data. Display photos are merged into one group per day in a TreeMap, and the ordered entries
     * are posted to replace groups. With no stored baby id, an empty list is posted.
     */
    private void buildGroups(){
        final ArrayList<Map.Entry<Long, List<PhotoItem>>> newGroups = new ArrayList<>();
        // Both are reset on the worker because every rebuilt PhotoItem starts unchecked.
        trashItems.clear();
        checkedCount.set(0);

        long curTime = System.currentTimeMillis();
        // The default "-1" means no baby id is stored. In that case nothing below runs, and an
        // empty list is posted.
        String curBabyId = PreferenceStore.getInstance().getString("CURRENT_BABY_ID", "-1");

        if(curBabyId.compareTo("-1") != 0){
            // Orders keys by day, newest first, and returns 0 for two timestamps on the same day,
            // so the TreeMap treats them as one key. Adding 28,800,000 ms before dividing by
            // 86,400,000 ms makes each day run midnight to midnight in UTC+8. For example,
            // 1,000,000 and 60,000,000 give days 0 and 1, so the second sorts first.
            final Comparator<Long> timeComparator = new Comparator<Long>() {
                @Override
                public int compare(Long lhs, Long rhs) {
                    // 按东八区的日期比较
                    long day1 = (lhs + 28800000L) / 86400000L;
                    long day2 = (rhs + 28800000L) / 86400000L;

                    if (day1 < day2) {
                        return 1;
                    } else if (day1 == day2) {
                        return 0;
                    } else {
                        return -1;
                    }
                }

            };

            // A raw TreeMap built with the day comparator. Iteration yields the newest day first,
            // and get or put match any timestamp from the same day.
            Map<Long, List<PhotoItem>> groupsTreeMap = new TreeMap(timeComparator);
            List<PhotoItem> tempItems;

            // When no user data is loaded, folder keeps whatever value it already had. A null
            // folder skips all the work below.
            if(AppMain.getInstance().hasUserData()) {
                folder = AppMain.getInstance().getUserData().getBaby(curBabyId);
            }

            if(folder != null){
                // Starts as an empty list, so missing user data yields no records rather than
                // null.
                List<Record> records = new ArrayList<>();

                if(AppMain.getInstance().hasUserData()) {
                    records = AppMain.getInstance().getUserData().getRecords(curBabyId);
                }

                Map<Attachment, Long> attachments;
                long key;
                for(Record record : records){
                    attachments = record.photoAttachments;
                    // 值为-1表示未移入回收站, 否则为移入回收站的时间
                    if(attachments != null && attachments.size() != 0){
                        // Holds this record's displayable photos. It is merged into a day group
                        // only if it ends up non-empty.
                        tempItems = new ArrayList<>();

                        for (Map.Entry<Attachment, Long> e : attachments.entrySet()) {
                            Attachment attr = e.getKey();

                            // An attachment with an empty path is skipped entirely and appears
                            // neither in the list nor in trash.
                            if (!TextUtils.isEmpty(attr.path)) {
                                PhotoItem photoItem = new PhotoItem();
                                photoItem.photo = attr;
                                // Each photo takes its record's start time, which decides its day
                                // group. folderId keeps the record id that later attachment
                                // updates and deletes need.
                                photoItem.dateMillis = record.startTime;
                                photoItem.folderId = record.recordId;

                                // 处理垃圾
                                if (e.getValue() == -1) {
                                    // 去除路径重复的图片
                                    if(tempItems.size() == 0){
                                        tempItems.add(photoItem);
                                    }else{
                                        // Duplicates are dropped only within this record, by
                                        // comparing paths with the photos kept so far. The same
                                        // path under another record is kept.
                                        boolean hasItem = false;
                                        for(PhotoItem item : tempItems){
                                            if(item.photo.path.equals(attr.path)){
                                                hasItem = true;
                                                break;
                                            }
                                        }

                                        if(!hasItem){
                                            tempItems.add(photoItem);
                                        }
                                    }

                                } else {
                                    long deleteTime = e.getValue();
                                    // 60天后内部自动删除
                                    long curDay = (curTime + 28800000L) / 86400000L;
                                    long deleteDay = (deleteTime + 28800000L) / 86400000L;

                                    // Example: a photo trashed on UTC+8 day 20,000 and checked on
                                    // day 20,060 gives 60, so its attachment is deleted. On day
                                    // 20,059 the difference is 59, and the photo stays in
                                    // trashItems.
                                    if (curDay - deleteDay >= 60) {
                                        try {
                                            if(AppMain.getInstance().hasUserData()) {
                                                AppMain.getInstance().getUserData().deleteAttachment(record.recordId, e.getKey().id);
                                            }

                                        } catch (Exception ex) {
                                            // A failed delete is only printed, and for this run
                                            // the photo is in neither the groups nor trashItems.
                                            ex.printStackTrace();
                                        }
                                    }else{
                                        trashItems.add(photoItem);
                                    }
                                }
                            }
                        }

                        // Merges this record's photos into the day group of its start time. The
                        // loop walks the existing keys. On a same-day key it appends to that list
                        // and keeps that key. If it reaches the last entry without a match, it
                        // takes the record's start time and its own list as a new group.
                        if(tempItems.size() > 0){
                            if(groupsTreeMap.size() == 0){
                                key = record.startTime;
                                groupsTreeMap.put(key, tempItems);
                            }else{
                                int i = 0;
                                key = 0L;
                                List<PhotoItem> values = new ArrayList<>();
                                for (Map.Entry<Long, List<PhotoItem>> entry : groupsTreeMap.entrySet()) {
                                    ++i;
                                    key = entry.getKey();

                                    // The absolute day difference is 0 only when both timestamps
                                    // fall on the same UTC+8 day.
                                    if(Math.abs((key + 28800000L) / 86400000L - (record.startTime + 28800000L) / 86400000L) == 0){
                                        values = groupsTreeMap.get(key);
                                        values.addAll(tempItems);
                                        break;
                                    }else{
                                        if(i == groupsTreeMap.size()){
                                            key = record.startTime;
                                            values = tempItems;
                                        }
                                    }
                                }

                                // Removing and then putting keeps one entry per day. On a same-day
                                // match it re-inserts the existing list, which now holds both
                                // records' photos. Example: records at 09:00 and 18:00 on one day
                                // end up in a single group keyed by the 09:00 time.
                                if(groupsTreeMap.get(key) != null){
                                    groupsTreeMap.remove(key);
                                }
                                groupsTreeMap.put(key, values);
                            }
                        }
                    }
                }

                // The TreeMap is already in descending day order, so the new list is filled newest
                // day first. The entries added are the map's own entries, and their keys are never
                // changed later.
                for (Map.Entry<Long, List<PhotoItem>> group : groupsTreeMap.entrySet()) {
                    newGroups.add(group);
                }
            }
        }

        // The new list replaces groups on the UI thread, where the adapter reads it.
        postTask(new CommonUtils.Callback() {
            @Override
            public void onResult() {
                groups = newGroups;
                // adapter is still null on the first load, because setupListView has not run yet.
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Rebuilds the groups on the worker. On the UI thread it then resets thumbnail and header
     * states, refreshes the list and expands every group. When attr is given, it finally scrolls
     * to that photo and plays the zoom. This UI task is posted after the swap task that
     * buildGroups posts.
     */
    private void reloadAndLocate(final PhotoItem attr){
        final LoadingDialog dialog = new LoadingDialog(PhotoListAct.this);
        dialog.show();
        dialog.setLoadingState(LoadingDialog.LoadingState.LOADING);
        dialog.setContentBackgroundColor(0);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                buildGroups();

                postTask(new CommonUtils.Callback() {
                    @Override
                    public void onResult() {
                        dialog.dismiss();
                        adapter.refreshGroupChecks(true);
                        adapter.refreshThumbStates();
                        updateHeader();

                        final UIStickyHeaderExpandableListView view = (UIStickyHeaderExpandableListView) findViewById(R.id.listView);

                        // A one-shot layout listener redraws the header checks once the list has
                        // laid out the new data, and removes itself on its first call.
                        // removeOnGlobalLayoutListener exists only from API 16, hence the version
                        // branch.
                        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } else {
                                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }

                                adapter.refreshGroupChecks(false);
                            }
                        });

                        adapter.notifyDataSetChanged();

                        // Every group is expanded after each data change, so all rows show and no
                        // collapsed state is kept.
                        for(int i = 0; i < adapter.getGroupCount(); i++){
                            view.expandGroup(i);
                        }

                        if(attr != null){
                            scrollToItem(attr); // 最后scroll
                        }
                    }
                });
            }
        });
    }

    /**
     * Tints the header icons and wires back, share, move to trash and the overflow menu. It builds
     * the pressed-state backgrounds for the popup items and finally sets the header for zero
     * checked items.
     */
    private void initViews(){
        ((ImageView)findViewById(R.id.leftIcon)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_back));

        ((ImageView)findViewById(R.id.rightIconI)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, android.R.drawable.ic_menu_share));
        ((ImageView)findViewById(R.id.rightIconII)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, android.R.drawable.ic_menu_delete));
        ((ImageView)findViewById(R.id.rightIconIII)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_file_more));

        // Handles only the back area on the left of the header.
        final View.OnClickListener clickListener = new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.leftLayout: {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.PhotoListAct.Back");
                        Analytics.onEvent(PhotoListAct.this, "PhotoListAct_Back");

                        onBackOrClearSelection();
                        break;
                    }
                }
            }
        };
        findViewById(R.id.leftLayout).setOnClickListener(clickListener);

        // Shared by the share and move-to-trash buttons. updateHeader shows these buttons only
        // while something is checked.
        final View.OnClickListener clickListenerForPopup = new View.OnClickListener(){
            @Override
            public void onClick(View v){
                switch (v.getId()){
                    case R.id.rightLayoutI:{
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.PhotoListAct.Share");
                        Analytics.onEvent(PhotoListAct.this, "PhotoListAct_Share");

                        shareCheckedPhotos();
                        break;
                    }
                    // Move to trash. On the worker it collects the checked items into
                    // selectedItems and stamps each one with a trash time. The UI then removes
                    // each from its display group, drops any group that becomes empty, resets
                    // the selection and shows the undo bar.
                    case R.id.rightLayoutII:{
                        final LoadingDialog dialog = new LoadingDialog(PhotoListAct.this);
                        dialog.show();
                        dialog.setLoadingState(LoadingDialog.LoadingState.LOADING);
                        dialog.setContentBackgroundColor(0);

                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.PhotoListAct.Move");
                        Analytics.onEvent(PhotoListAct.this, "PhotoListAct_Move");

                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // selectedItems is refilled on the worker from the checked flags,
                                // so it holds exactly this batch for the undo bar.
                                selectedItems.clear();
                                for(Map.Entry<Long, List<PhotoItem>> group: groups){
                                    for(PhotoItem item:group.getValue()){
                                        if(item.checked){
                                            selectedItems.add(item);
                                        }
                                    }
                                }

                                try {
                                    if(selectedItems.size() > 0){
                                        // Each item is unchecked, and its attachment value is set
                                        // to the current time. buildGroups reads any value other
                                        // than -1 as the time the photo was trashed, which starts
                                        // its 60-day count.
                                        for(PhotoItem item : selectedItems){
                                            item.checked = false;
                                            Attachment photo = item.photo;
                                            long curTime = System.currentTimeMillis();

                                            if(AppMain.getInstance().hasUserData()) {
                                                AppMain.getInstance().getUserData().updatePhotoAttachment(item.folderId, photo.id, curTime);
                                            }
                                        }

                                        // The same items join trashItems, so the trash folder
                                        // lists them without a reload.
                                        trashItems.addAll(selectedItems);
                                    }

                                } catch (Exception e) {
                                    // A failure is only logged. The UI part is still posted, so
                                    // the loading dialog is dismissed either way.
                                    Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + e.getMessage());
                                }

                                postTask(new CommonUtils.Callback(){
                                    @Override
                                    public void onResult(){
                                        dialog.dismiss();
                                        // Every checked item was part of this batch, so the
                                        // counter goes straight to zero.
                                        checkedCount.set(0);

                                        // 删除显示列表中的图片
                                        for(PhotoItem item : selectedItems){
                                            // For each moved item, finds the group holding the
                                            // same photo id, removes the item, and drops the group
                                            // if it is now empty. The break right after each
                                            // removal stops both loops before an iterator advances
                                            // over a list that was just changed.
                                            Iterator<Map.Entry<Long, List<PhotoItem>>> it = groups.iterator();

                                            Map.Entry<Long, List<PhotoItem>> group;
                                            boolean br;
                                            while(it.hasNext()){
                                                group = it.next();
                                                br = false;

                                                Iterator<PhotoItem> childIt = group.getValue().iterator();
                                                PhotoItem childAttr;

                                                while(childIt.hasNext()) {
                                                    childAttr = childIt.next();

                                                    if (childAttr.photo.id.equals(item.photo.id)) {
                                                        group.getValue().remove(childAttr);
                                                        br = true;

                                                        if (group.getValue().size() == 0) {
                                                            groups.remove(group);
                                                        }
                                                        break;
                                                    }
                                                }

                                                if(br){
                                                    break;
                                                }
                                            }
                                        }
                                        adapter.refreshGroupChecks(true);
                                        adapter.refreshThumbStates();
                                        updateHeader();

                                        // The list is notified after the states are reset, so
                                        // rebound rows come back in normal mode.
                                        adapter.notifyDataSetChanged();

                                        UIStickyHeaderExpandableListView view = (UIStickyHeaderExpandableListView) findViewById(R.id.listView);
                                        for(int i = 0; i < adapter.getGroupCount(); i++){
                                            view.expandGroup(i);
                                        }

                                        showUndoDialog(); // 最后Undo
                                    }
                                });
                            }
                        });
                        break;
                    }
                }
            }
        };

        // Corner radius of the popup item backgrounds: 3 dp in pixels.
        float r = CommonUtils.dpToPx(this, 3.0F);
        // The theme is the one stored under THEME_ID, or R.style.AppThemePurple when none is
        // stored. Its ThemeAttrs entries at indexes 22 and 23 give the two colours passed to
        // buildStateShape, and the TypedArray is recycled once both are read.
        int themeId = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
        TypedArray a = AppMain.getInstance().obtainStyledAttributes(themeId, R.styleable.ThemeAttrs);
        int pressedND = a.getColor(22, 0);
        int pressedPR = a.getColor(23, 0);
        a.recycle();

        // Three backgrounds with the same state colours: rounded top for the first of two items,
        // rounded bottom for the second, and all corners rounded for a single item.
        Drawable topGd = ThemeDrawables.buildStateShape(pressedPR, pressedND, ThemeDrawables.topRadii(r));
        Drawable bottomGd = ThemeDrawables.buildStateShape(pressedPR, pressedND, ThemeDrawables.bottomRadii(r));
        Drawable allGd = ThemeDrawables.buildStateShape(pressedPR, pressedND, ThemeDrawables.allCornerRadii(r));

        findViewById(R.id.rightLayoutI).setOnClickListener(clickListenerForPopup);
        findViewById(R.id.rightLayoutII).setOnClickListener(clickListenerForPopup);
        // The overflow button is made visible here, and its menu content is chosen at tap time
        // from checkedCount.
        findViewById(R.id.rightLayoutIII).setVisibility(View.VISIBLE);
        findViewById(R.id.rightLayoutIII).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.PhotoListAct.Menu.Pop");
                Analytics.onEvent(PhotoListAct.this, "PhotoListAct_Menu_Pop");

                // A new popup is built on every tap, so its items match the selection at that
                // moment.
                final PopupWindow popupWindow = new PopupWindow(PhotoListAct.this);
                popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_background_mtrl_mult));
                popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

                View contentView;
                // With nothing checked, the menu offers refresh and the trash folder. Otherwise it
                // has a single delete-permanently item.
                if(checkedCount.get() == 0){
                    contentView = LayoutInflater.from(PhotoListAct.this).inflate(R.layout.pop_menu_2, null);

                    TextView menuTrashItem = (TextView)contentView.findViewById(R.id.menu1);
                    TextView menuDescItem  = (TextView)contentView.findViewById(R.id.menu2);

                    menuTrashItem.setText(getResources().getString(R.string.file_mng_refresh));
                    menuDescItem.setText(getResources().getString(R.string.file_mng_trash_folder));

                    menuTrashItem.setBackgroundDrawable(topGd);
                    menuDescItem.setBackgroundDrawable(bottomGd);

                    View.OnClickListener menuClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.menu1:{
                                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.PhotoListAct.Menu.Pop.Refresh");
                                    Analytics.onEvent(PhotoListAct.this, "PhotoListAct_Menu_Pop_Refresh");

                                    // Refresh rebuilds the groups from the user data without
                                    // scrolling to any photo.
                                    reloadAndLocate(null);
                                    break;
                                }

                                case R.id.menu2:{
                                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.PhotoListAct.Menu.Pop.Trash");
                                    Analytics.onEvent(PhotoListAct.this, "PhotoListAct_Menu_Pop_Trash");

                                    Intent intent = new Intent(PhotoListAct.this, PhotoTrashListAct.class);
                                    intent.putExtra("attrs", trashItems);
                                    startActivityForResult(intent, REQUEST_TRASH);
                                    break;
                                }
                            }

                            // The popup closes after either choice.
                            popupWindow.dismiss();
                        }
                    };

                    menuTrashItem.setOnClickListener(menuClickListener);
                    menuDescItem.setOnClickListener(menuClickListener);

                }else{
                    contentView = LayoutInflater.from(PhotoListAct.this).inflate(R.layout.pop_menu_1, null);
                    TextView menuDelTextView = (TextView)contentView.findViewById(R.id.menu1);
                    menuDelTextView.setText(getResources().getString(R.string.file_mng_delete_permanently));
                    menuDelTextView.setBackgroundDrawable(allGd);
                    menuDelTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.PhotoListAct.Menu.Pop.Del.Pop");
                            Analytics.onEvent(PhotoListAct.this, "PhotoListAct_Menu_Pop_Del_Pop");

                            // A one-element array lets the item listeners reach the dialog that
                            // this same call returns.
                            final Dialog[] dialogs = new Dialog[1];
                            dialogs[0] = AppDialogs.showIosListDialog(
                                    PhotoListAct.this,
                                    new int[][]{{R.string.delete}, {R.string.cancel}},
                                    new AdapterView.OnItemClickListener[]{new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.PhotoListAct.Menu.Pop.Del.Pop.Del");
                                            // The list dialog closes before the work starts, so
                                            // only the loading dialog is on screen.
                                            dialogs[0].cancel();

                                            final LoadingDialog dialog = new LoadingDialog(PhotoListAct.this);
                                            dialog.show();
                                            dialog.setLoadingState(LoadingDialog.LoadingState.LOADING);
                                            dialog.setContentBackgroundColor(0);

                                            executor.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Filled on the worker and read by the UI task
                                                    // posted at the end. It is final so the posted
                                                    // callback can capture it.
                                                    final List<Map.Entry<Long, List<PhotoItem>>> dropGroups = new ArrayList<>();
                                                    try {
                                                        List<PhotoItem> tempItemList = new ArrayList<PhotoItem>();
                                                        List<Map.Entry<Long, List<PhotoItem>>> retainGroups = null;

                                                        // Collects the checked items. For each one, its
                                                        // whole group is appended to retainGroups, so a
                                                        // group with three checked items appears there three
                                                        // times.
                                                        for (Map.Entry<Long, List<PhotoItem>> group : groups) {
                                                            for (PhotoItem item : group.getValue()) {
                                                                if (item.checked) {
                                                                    tempItemList.add(item);

                                                                    if (retainGroups == null) {
                                                                        retainGroups = new ArrayList<>();
                                                                    }
                                                                    retainGroups.add(group);
                                                                }
                                                            }
                                                        }

                                                        // For each checked item: remove the attachment from
                                                        // its record's map, delete the file from disk when a
                                                        // path is set, and write the map back with
                                                        // updatePhotoAttachments.
                                                        if (tempItemList.size() > 0) {
                                                            for (PhotoItem item : tempItemList) {
                                                                if (AppMain.getInstance().hasUserData()) {
                                                                    Record record = AppMain.getInstance().getUserData().getRecord(item.folderId);
                                                                    // An empty map is used when the record is missing,
                                                                    // so remove and updatePhotoAttachments still get a
                                                                    // non-null map.
                                                                    Map<Attachment, Long> list = new TreeMap<>();
                                                                    if (record != null) {
                                                                        list = record.photoAttachments;
                                                                    }

                                                                    // Removal looks up the Attachment object itself as
                                                                    // the key, so it depends on how the record's map
                                                                    // matches Attachment keys.
                                                                    list.remove(item.photo);

                                                                    if (!TextUtils.isEmpty(item.photo.path)) {
                                                                        (new File(item.photo.path)).delete();
                                                                    }

                                                                    if (AppMain.getInstance().hasUserData()) {
                                                                        AppMain.getInstance().getUserData().updatePhotoAttachments(item.folderId, list);
                                                                    }

                                                                    // 删除显示列表中的图片
                                                                    if (retainGroups != null) {
                                                                        // dropGroups receives the groups of all checked
                                                                        // items once per deleted item. The UI task then
                                                                        // removes every such group from groups.
                                                                        dropGroups.addAll(retainGroups);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + e.getMessage());
                                                    }

                                                    postTask(new CommonUtils.Callback() {
                                                        @Override
                                                        public void onResult() {
                                                            dialog.dismiss();
                                                            // Each group that held a checked item is removed
                                                            // whole. The groups that remain hold no checked
                                                            // items, so resetting checkedCount to zero matches
                                                            // them.
                                                            groups.removeAll(dropGroups);
                                                            checkedCount.set(0);
                                                            adapter.refreshGroupChecks(true);
                                                            adapter.refreshThumbStates();
                                                            updateHeader();

                                                            adapter.notifyDataSetChanged();

                                                            UIStickyHeaderExpandableListView view = (UIStickyHeaderExpandableListView) findViewById(R.id.listView);
                                                            for (int i = 0; i < adapter.getGroupCount(); i++) {
                                                                view.expandGroup(i);
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    }, new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.PhotoListAct.Menu.Pop.Del.Pop.Cancel");
                                            // Cancel only closes the list dialog, and the
                                            // selection stays as it was.
                                            dialogs[0].cancel();
                                        }
                                    }
                                    });

                            // The popup closes as soon as delete is tapped, and the confirmation
                            // dialog stays open.
                            popupWindow.dismiss();
                        }
                    });
                }

                popupWindow.setContentView(contentView);
                // Focusable together with outside-touchable lets a tap outside the popup or the
                // back key close it.
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);

                // The x offset is the button's width minus the dialog_menu_width dimension minus
                // 10 px, which lines the menu up under the button's right side. The y offset moves
                // the menu up by the left header area's height less 10 px, so it overlaps the
                // header.
                popupWindow.showAsDropDown(findViewById(R.id.rightLayoutIII), findViewById(R.id.rightLayoutIII).getWidth() -
                        getResources().getDimensionPixelOffset(R.dimen.dialog_menu_width) - 10, -findViewById(R.id.leftLayout).getHeight() + 10);
            }
        });

        // Sets the header for the starting state, with nothing checked.
        updateHeader();
    }

    /**
     * Newest first by dateMillis. Used to re-sort a group after undo puts a photo back into it.
     */
    Comparator<PhotoItem> itemComparator = new Comparator<PhotoItem>() {
        @Override
        public int compare(PhotoItem lhs, PhotoItem rhs) {
            if (lhs.dateMillis < rhs.dateMillis) {
                return 1;
            } else if (lhs.dateMillis == rhs.dateMillis) {
                return 0;
            } else {
                return -1;
            }
        }
    };

    /**
     * Orders group entries by their key's UTC+8 day, newest first, matching the TreeMap order from
     * buildGroups. Used after undo appends a new group at the end.
     */
    Comparator<Map.Entry<Long, List<PhotoItem>>> groupComparator = new Comparator<Map.Entry<Long, List<PhotoItem>>>() {
        private long dayMillis = 24L * 60L * 60L * 1000L;

        @Override
        public int compare(Map.Entry<Long, List<PhotoItem>> lhs, Map.Entry<Long, List<PhotoItem>> rhs) {
            // 按东八区的日期比较
            long day1 = (lhs.getKey() + 28800000L) / dayMillis;
            long day2 = (rhs.getKey() + 28800000L) / dayMillis;

            if (day1 < day2) {
                return 1;
            } else if (day1 == day2) {
                return 0;
            } else {
                return -1;
            }
        }
    };

    /**
     * Appends a one-photo group keyed by the photo's own time. The single-entry TreeMap only
     * supplies a Map.Entry for the groups list, and the caller re-sorts groups afterwards.
     */
    private void addNewGroup(PhotoItem attr){
        List<PhotoItem> values = new ArrayList<>();
        values.add(attr);

        Map<Long, List<PhotoItem>> groupsTreeMap = new TreeMap<>();
        groupsTreeMap.put(attr.dateMillis, values);

        for (Map.Entry<Long, List<PhotoItem>> group : groupsTreeMap.entrySet()) {
            groups.add(group);
        }
    }

    /**
     * Shows the bottom undo bar for three seconds. The bar and its undo handler are built on the
     * first call, and each call restarts the timer. When the timer ends, the bar closes and
     * selectedItems is cleared, after which undo has nothing to restore.
     */
    private void showUndoDialog(){
        if(undoDialog == null){
            undoDialog = new BottomDialog(this, android.R.style.Widget_PopupWindow);
            View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_trash_moved, null);

            TextView tv = (TextView) contentView.findViewById(R.id.undo);

            int themeId = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
            TypedArray a = AppMain.getInstance().obtainStyledAttributes(themeId, R.styleable.ThemeAttrs);
            // The undo label's text colours are read from the stored theme's ThemeAttrs at indexes
            // 28 and 7 and turned into a state colour list.
            int defaultND = a.getColor(28, 0);
            int pressedND = a.getColor(7, 0);
            a.recycle();

            tv.setTextColor(ThemeDrawables.buildStateColorList(defaultND, pressedND));

            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.PhotoListAct.Undo");
                    Analytics.onEvent(PhotoListAct.this, "PhotoListAct_Undo");

                    // The bar is cancelled first, which also stops the timer through the cancel
                    // listener set below.
                    undoDialog.cancel();

                    final LoadingDialog dialog = new LoadingDialog(PhotoListAct.this);
                    dialog.show();
                    dialog.setLoadingState(LoadingDialog.LoadingState.LOADING);
                    dialog.setMessage("");
                    dialog.setContentBackgroundColor(0);

                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Copied before the worker clears selectedItems, so the UI task still
                            // knows which photos to put back.
                            final List<PhotoItem> restored = new ArrayList<>(selectedItems);
                            try {
                                if(selectedItems.size() > 0){
                                    for(PhotoItem item : selectedItems){
                                        item.checked = false;
                                        Attachment photo = item.photo;

                                        if(AppMain.getInstance().hasUserData()) {
                                            // Writing -1 marks the attachment as out of trash, the
                                            // value buildGroups treats as displayable.
                                            AppMain.getInstance().getUserData().updatePhotoAttachment(item.folderId, photo.id, -1L);
                                        }
                                    }
                                }

                                // Removes each restored photo from trashItems by photo id. The
                                // break right after remove stops the for-each before it steps over
                                // the changed list.
                                for(PhotoItem selectedItem : selectedItems){
                                    for(PhotoItem item : trashItems){
                                        if(selectedItem.photo.id.equals(item.photo.id)){
                                            trashItems.remove(item);
                                            break;
                                        }
                                    }
                                }

                                selectedItems.clear();

                            } catch (Exception e) {
                                Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + e.getMessage());
                            }

                            postTask(new CommonUtils.Callback() {
                                @Override
                                public void onResult() {
                                    dialog.dismiss();
                                    // Restored items go back into the groups here, on the UI
                                    // thread, where the adapter reads them.
                                    for(PhotoItem item : restored){
                                        // Each restored photo joins the group for its UTC+8 day,
                                        // which is then re-sorted newest first. With no same-day
                                        // group, it becomes a new group at the end and groups is
                                        // re-sorted. Example: a photo whose day group was emptied
                                        // when it was trashed returns as a new one-photo group.
                                        if(groups.size() == 0){
                                            addNewGroup(item);
                                        }else{
                                            for(Map.Entry<Long, List<PhotoItem>> group : groups){
                                                if(Math.abs((group.getKey() + 28800000L) / 86400000L - (item.dateMillis + 28800000L) / 86400000L) == 0){
                                                    List<PhotoItem> values = group.getValue();

                                                    values.add(item);
                                                    Collections.sort(values, itemComparator);
                                                    break;

                                                } else {
                                                    // A new group is made only once the loop reaches the
                                                    // last entry without a same-day match. The break
                                                    // then leaves the loop, whose list the add and sort
                                                    // have just changed.
                                                    if((groups.size() - 1) == groups.indexOf(group)){
                                                        addNewGroup(item);
                                                        Collections.sort(groups, groupComparator);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // The restored items were unchecked on the worker, so
                                    // selection mode ends.
                                    checkedCount.set(0);
                                    adapter.refreshThumbStates();
                                    updateHeader();

                                    final UIStickyHeaderExpandableListView view = (UIStickyHeaderExpandableListView) findViewById(R.id.listView);

                                    view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                            } else {
                                                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                            }

                                            adapter.refreshGroupChecks(true);
                                        }
                                    });

                                    adapter.notifyDataSetChanged();

                                    for(int i = 0; i < adapter.getGroupCount(); i++){
                                        view.expandGroup(i);
                                    }
                                }
                            });
                        }
                    });
                }
            });

            undoDialog.setContentView(contentView);
            undoDialog.setCanceledOnTouchOutside(true);
            undoDialog.show();
            AppDialogs.applyBottomWindow(undoDialog);

        }else{
            undoDialog.show();
        }

        // Any running timer is cancelled first, so the newest move gets the full three seconds.
        if(undoTimer != null){
            undoTimer.cancel();
            undoTimer = null;
        }
        // 3000 ms in total with 1000 ms ticks. onTick does nothing, and only onFinish acts.
        undoTimer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }
            @Override
            public void onFinish() {
                undoDialog.cancel();
                selectedItems.clear();
            }
        }.start();

        // Any cancel, whether by the timer, the undo tap or a touch outside, stops and drops the
        // timer so it cannot fire later on a closed bar.
        undoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (undoTimer != null) {
                    undoTimer.cancel();
                    undoTimer = null;
                }
            }
        });
    }

    /**
     * Reflects checkedCount in the header. The share and trash buttons show only while something
     * is checked, and the title shows either the photo folder path or the number of checked
     * photos.
     */
    private void updateHeader(){
        // With nothing checked, the title is babyPhotoDir with the parent path of appDir cut out.
        // For example, an appDir of /s/app and a babyPhotoDir of /s/app/photo give /app/photo.
        if(checkedCount.get() == 0){
            findViewById(R.id.rightLayoutI).setVisibility(View.GONE);
            findViewById(R.id.rightLayoutII).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.leftText)).setText(MamaMiaCommon.babyPhotoDir.replace(new File((new File(MamaMiaCommon.appDir)).getParent()).getPath(), ""));

        }else{
            findViewById(R.id.rightLayoutI).setVisibility(View.VISIBLE);
            findViewById(R.id.rightLayoutII).setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.leftText)).setText(String.valueOf(checkedCount.get()));
        }
    }

    /**
     * Builds the adapter and wraps it in StickyHeaderAdapter. The wrapper is attached only on the
     * first layout, once the list width is known and the row height can be derived from it.
     */
    private void setupListView() {
        final UIStickyHeaderExpandableListView listView = (UIStickyHeaderExpandableListView) findViewById(R.id.listView);
        adapter = new PhotoListAdapter(this);

        final StickyHeaderAdapter headerAdapter = new StickyHeaderAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When scrolling stops, header checks are redrawn without animation, covering
                // headers bound during the scroll.
                if(scrollState == SCROLL_STATE_IDLE){
                    adapter.refreshGroupChecks(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // Three square cells share the width left after the outer margins. For a 1080 px
                // list and a 9 px margin, itemWidth is 1062, and each cell is 354 px tall.
                int itemWidth = listView.getWidth() - itemMargin * 2;
                int itemHeight = itemWidth / 3;

                // The height is set before setAdapter because getChildView sizes every cell with
                // it.
                adapter.setItemHeight(itemHeight);
                listView.setAdapter(headerAdapter);

                for(int i = 0; i < adapter.getGroupCount(); i++){
                    listView.expandGroup(i);
                }
            }
        });

        // The list is made visible now, while the adapter is attached later in the layout
        // callback.
        listView.setVisibility(View.VISIBLE);
    }

    public void shareCheckedPhotos(){
        ArrayList<Uri> imageUris = new ArrayList<Uri>();

        for(Map.Entry<Long, List<PhotoItem>> group : groups){
            for(PhotoItem item: group.getValue()){
                if(item.checked){
                    File imageFile = new File(item.photo.path);
                    if (imageFile.exists()) {
                        Uri uri = Uri.fromFile(imageFile);
                        imageUris.add(uri);
                    }
                }
            }
        }

        if (imageUris.isEmpty()) {
            return;
        }

        boolean isMultiple = imageUris.size() > 1;
        Intent intent = new Intent(isMultiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);

        if (isMultiple) {
            intent.setType("*/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

        } else {
            Uri uri = imageUris.get(0);
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            intent.setType(mimeType != null ? mimeType : "*/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        startActivity(Intent.createChooser(intent, getResources().getString(R.string.file_mng_share_chooser)));
    }

    /**
     * Opens PhotoViewAct on the tapped photo and passes every displayed photo, flattened in group
     * and row order, so the viewer can page through them. The zero transition leaves the grow
     * overlay as the only visible change.
     */
    private void openPhotoView(PhotoItem attr){
        Intent intent = new Intent(this, PhotoViewAct.class);
        intent.putExtra("attr",  attr);

        ArrayList<PhotoItem> attrList = new ArrayList<>();
        for(Map.Entry<Long, List<PhotoItem>> group : groups){
            for(PhotoItem item: group.getValue()){
                attrList.add(item);
            }
        }

        intent.putExtra("attrList", attrList);
        intent.putExtra("mode", PhotoViewAct.ViewMode.NORMAL_VIEW);
        startActivityForResult(intent, REQUEST_PHOTO_VIEW);
        overridePendingTransition(0, 0);
    }

    /**
     * Plays the closing animation: a screen-wide square overlay of the photo shrinks from
     * mid-screen onto the target thumbnail in 300 ms. It waits for target's next layout, which the
     * requestLayout at the end forces, so the thumbnail's screen position is read after any
     * scroll.
     */
    private void animateThumbnailZoom(View target, final PhotoItem attr){
        final UIStickyHeaderExpandableListView listView = (UIStickyHeaderExpandableListView) findViewById(R.id.listView);

        ViewTreeObserver vto = target.getViewTreeObserver();
        final ImageView thumb = (ImageView)target;
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    thumb.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    thumb.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                int[] locations = new int[2];
                thumb.getLocationOnScreen(locations);

                final FrameLayout frameLayout = (FrameLayout)(getWindow().getDecorView()).findViewById(android.R.id.content);
                final ImageView bigThumb = new ImageView(PhotoListAct.this);
                int screenWidth = CommonUtils.getScreenWidth(PhotoListAct.this);
                int screenHeight = CommonUtils.getScreenHeight(PhotoListAct.this);
                // Vertical start that centres the square. On a 1080 x 1920 screen, offset is (1920
                // - 1080) / 2 = 420.
                final int offset = (screenHeight - screenWidth) / 2;
                bigThumb.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, screenWidth));

                frameLayout.addView(bigThumb);
                bigThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                bigThumb.setImageBitmap(AppMain.getInstance().getMemoryCache().display(attr.photo.path, bigThumb, 100, 100));

                //设置初始位置
                bigThumb.layout(0, offset, screenWidth, screenWidth + offset);

                // The end size is the row height used for every thumbnail.
                final int startSize = adapter.getItemHeight();
                int squareSize = Math.min(screenWidth, screenHeight);

                final int squareSizeX = squareSize;
                final int[] loc = locations;
                AnimationSet aniSet = new AnimationSet(true);

                Animation scaleAndTranslate = new Animation(){
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        super.applyTransformation(interpolatedTime, t);

                        // Scale runs from 1 at the start to startSize / squareSizeX at the end.
                        // Example: with a square of 1080 and startSize 354, halfway gives (0.5 *
                        // 726 + 354) / 1080 = 717 / 1080, a 717 px square.
                        float scale = ((1.0f - interpolatedTime) * (squareSizeX - startSize) + (float)startSize) / squareSizeX;

                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)bigThumb.getLayoutParams();
                        params.width = params.height = (int)(scale * squareSizeX);
                        bigThumb.setLayoutParams(params);

                        // The top-left corner moves linearly from (0, offset) to the thumbnail's
                        // screen location. Halfway, with offset 420 and loc (363, 800), it sits at
                        // (181, 610).
                        bigThumb.layout((int)(loc[0] * interpolatedTime),
                                offset - (int)((offset - loc[1]) * interpolatedTime ),
                                (int)(loc[0] * interpolatedTime ) + params.width,
                                offset - (int)((offset - loc[1])* interpolatedTime) + params.height);
                    }
                };
                scaleAndTranslate.setDuration(300);
                aniSet.addAnimation(scaleAndTranslate);

                //动画执行完毕移除大图层
                aniSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // While the overlay moves, taps and the list are disabled, so the target
                        // cannot shift under it.
                        clickEnabled.set(false);
                        listView.setEnabled(false);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Removing the overlay uncovers the real thumbnail beneath it and
                        // re-enables taps and the list.
                        frameLayout.removeView(bigThumb);
                        clickEnabled.set(true);
                        listView.setEnabled(true);
                    }
                });

                bigThumb.startAnimation(aniSet);
            }
        });
        target.requestLayout();
    }

    /**
     * Grows an overlay of the photo from the tapped thumbnail, starting at imgSize and at screen
     * position srcLocation, until it fills the whole screen in 300 ms. It uses a black background
     * and FIT_CENTER. At the end it opens PhotoViewAct, shows the system bars again, and removes
     * the overlay after a 200 ms timer.
     */
    private void animateShrinkTo(final PhotoItem attr, int imgSize, int[] srcLocation){
        final int screenWidth  = CommonUtils.getScreenWidth(this);
        final int screenHeight = CommonUtils.getScreenHeight(this);
        final int size = imgSize;
        final int[] location = srcLocation;

        final UIStickyHeaderExpandableListView listView = (UIStickyHeaderExpandableListView) findViewById(R.id.listView);
        final FrameLayout frameLayout = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);

        final ImageView bigThumb = new ImageView(this);
        bigThumb.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        frameLayout.addView(bigThumb);

        bigThumb.setImageBitmap(AppMain.getInstance().getMemoryCache().display(attr.photo.path, bigThumb, size, size));
        bigThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
        bigThumb.setBackgroundColor(Color.BLACK);

        AnimationSet aniSet = new AnimationSet(true);
        Animation scaleAndTranslate = new Animation(){
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)bigThumb.getLayoutParams();

                // Width and height grow linearly to the screen size while the top-left slides to
                // (0, 0). Example: size 354, a 1080 x 1920 screen and a start at (363, 800) give
                // 717 x 1137 at (181, 400) halfway.
                params.width = (int)(size + (screenWidth - size)* interpolatedTime);
                params.height = (int)(size + (screenHeight - size)* interpolatedTime);

                bigThumb.setLayoutParams(params);

                bigThumb.layout((int)(location[0] - location[0] * interpolatedTime),
                        (int)(location[1] - location[1] * interpolatedTime),
                        (int)(location[0] - location[0] * interpolatedTime) + params.width,
                        (int)(location[1] - location[1] * interpolatedTime) + params.height);
            }
        };
        scaleAndTranslate.setDuration(300);
        aniSet.addAnimation(scaleAndTranslate);

        //动画执行完毕后打开大图并移除图层
        aniSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // System bars are hidden while growing, so the overlay can cover the full screen.
                setSystemUiMode(1);
                clickEnabled.set(false);
                listView.setEnabled(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                openPhotoView(attr);
                setSystemUiMode(0);
                // The overlay and the click block are held for 200 ms after PhotoViewAct is
                // started, then released together.
                CountDownTimer timer = new CountDownTimer(200, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        frameLayout.removeView(bigThumb);
                        clickEnabled.set(true);
                        listView.setEnabled(true);
                    }
                };
                timer.start();
            }
        });

        bigThumb.startAnimation(aniSet);
    }

    /**
     * Brings attr's thumbnail inside the bounds and plays the zoom onto it. Does nothing for null
     * or while an animation runs. If the thumbnail is on screen but its row crosses topBound, or
     * bottomBound plus 5 dp, it scrolls by the overshoot and zooms 20 ms later. If the thumbnail
     * is off screen, setSelectedChild jumps to its row and the same check repeats after 20 ms.
     */
    private void scrollToItem(final PhotoItem attr){
        if(attr != null && clickEnabled.get()){
            boolean doScroll = true;

            final int[] position = locateItem(attr);
            if(position != null){
                final UIStickyHeaderExpandableListView listView = (UIStickyHeaderExpandableListView) findViewById(R.id.listView);
                final int groupPos = position[0];
                final int childPos = position[1];

                final View[] holderViews = new View[1];

                holderViews[0] = findItemView(attr);
                if(holderViews[0] == null){
                    doScroll = true;
                }else{
                    holderViews[0].requestLayout();
                    Rect r = new Rect();
                    holderViews[0].getGlobalVisibleRect(r);

                    // 用所在行(父布局)的位置判断是否需要滚动
                    LinearLayout p = (LinearLayout)holderViews[0].getParent();

                    // The bounds are checked on the row, the thumbnail's LinearLayout parent,
                    // because all three cells share its top and bottom.
                    int t = p.getTop();
                    int b = p.getBottom();

                    if(t < topBound){
                        doScroll = true;

                        UIStickyHeaderExpandableListView listView1 = (UIStickyHeaderExpandableListView) findViewById(R.id.listView);
                        // A negative distance scrolls the content down. Example: a row top at 30
                        // px with topBound 126 scrolls by -96, so the row top lands on the bound.
                        listView1.smoothScrollBy(t - topBound, 0);
                    }else if(b > bottomBound + CommonUtils.dpToPx(this, 5.0F)){
                        doScroll = true;

                        UIStickyHeaderExpandableListView listView1 = (UIStickyHeaderExpandableListView) findViewById(R.id.listView);
                        listView1.smoothScrollBy(b - bottomBound, 0);
                    }else{
                        doScroll = false;
                        animateThumbnailZoom(holderViews[0], attr);
                    }
                }

                if(doScroll){
                    if(holderViews[0] == null){
                        // setSelectedChild with expansion on brings the row on screen. The 20 ms
                        // timer lets that layout happen before the view is searched for again.
                        listView.setSelectedChild(groupPos, childPos, true);
                        CountDownTimer timer = new CountDownTimer(20, 10) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                boolean doScroll3 = false;

                                holderViews[0] = findItemView(attr);
                                if(holderViews[0] == null){
                                    // If the thumbnail is still not found after the jump, no
                                    // animation plays.
                                    doScroll3 = false;
                                }else{
                                    LinearLayout p1 = (LinearLayout)holderViews[0].getParent();

                                    int t1 = p1.getTop();
                                    int b1 = p1.getBottom();

                                    if(t1 < topBound){
                                        doScroll3 = true;

                                        UIStickyHeaderExpandableListView listView1 = (UIStickyHeaderExpandableListView) findViewById(R.id.listView);
                                        listView1.smoothScrollBy(t1 - topBound, 0);
                                    }else if(b1 > bottomBound + CommonUtils.dpToPx(PhotoListAct.this, 5.0F)){
                                        doScroll3 = true;

                                        UIStickyHeaderExpandableListView listView1 = (UIStickyHeaderExpandableListView) findViewById(R.id.listView);
                                        listView1.smoothScrollBy(b1 - bottomBound, 0);
                                    }else{
                                        doScroll3 = false;
                                        animateThumbnailZoom(holderViews[0], attr);
                                    }
                                }

                                if(doScroll3) {
                                    // 滚动结束后再执行放大动画
                                    CountDownTimer timer1 = new CountDownTimer(20, 10) {
                                        @Override
                                        public void onTick(long millisUntilFinished) {
                                        }

                                        @Override
                                        public void onFinish() {
                                            if (holderViews[0] != null) {
                                                animateThumbnailZoom(holderViews[0], attr);
                                            }
                                        }
                                    };
                                    timer1.start();
                                }
                            }
                        };
                        timer.start();

                    }else{
                        CountDownTimer timer = new CountDownTimer(20, 10) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                if (holderViews[0] != null) {
                                    animateThumbnailZoom(holderViews[0], attr);
                                }
                            }
                        };
                        timer.start();
                    }
                }
            }
        }
    }

    /**
     * Looks only at views currently attached to the list, so a thumbnail scrolled off screen gives
     * null. Cells are matched by the photo id in their PhotoItem tag, not by object, so items
     * rebuilt by buildGroups or returned from another screen still match.
     */
    private View findItemView(PhotoItem uiAttr){
        UIStickyHeaderExpandableListView listView = (UIStickyHeaderExpandableListView) findViewById(R.id.listView);
        View view = null;

        // 在列表每个可见行中查找显示该图片的视图, 返回最后找到的一个
        for(int i = 0; i < listView.getChildCount(); i++){
            ViewGroup group = (ViewGroup)listView.getChildAt(i);
            for(int j = 0; j < group.getChildCount(); j++){
                View child = group.getChildAt(j);
                if(child.getTag() != null && child.getTag() instanceof PhotoItem){
                    if (((PhotoItem)child.getTag()).photo.id.compareTo(uiAttr.photo.id) == 0) {
                        view = child;
                        break;
                    }
                }
            }
        }

        return view;
    }

    /**
     * Returns {group, row, cell} for the photo with attr's id, where the row is the index divided
     * by three and the cell its remainder. Example: index 4 gives (j + 1) % 3 == 2, so cell 1 and
     * row 5 / 3 = 1; index 5 gives cell 2 and row 6 / 3 - 1 = 1. Both a null argument and an
     * unknown id give {0, 0, 0}.
     */
    private int[] locateItem(PhotoItem uiAttr){
        int[] result;

        if(uiAttr == null){
            try {
                throw new Exception("PhotoListAct.java generateItemPosition() catch exception :: UIAttachment should not be null");
            }catch(Exception e){
                e.printStackTrace();
                result = new int[]{0, 0, 0};
            }
        }else{
            String targetId = uiAttr.photo.id;
            int groupPos = 0, childPos = 0, itemPos = 0;

            for(int i = 0; i < groups.size(); i++){
                Map.Entry<Long, List<PhotoItem>> group = groups.get(i);
                List<PhotoItem> items = group.getValue();

                for(int j = 0; j < items.size(); j++) {
                    if (items.get(j) != null) {
                        if (targetId.compareTo(items.get(j).photo.id) == 0) {
                            groupPos = i;
                            if (((j + 1) % 3) == 0) {
                                itemPos = 2;
                                childPos = (j + 1) / 3 - 1;
                                break;
                            } else if (((j + 1) % 3) == 2) {
                                itemPos = 1;
                                childPos = (j + 1) / 3;
                                break;
                            } else if (((j + 1) % 3) == 1) {
                                itemPos = 0;
                                childPos = (j + 1) / 3;
                                break;
                            }
                        }
                    }
                }
            }

            result = new int[]{groupPos, childPos, itemPos};
        }

        return result;
    }

    /**
     * Maps groups onto the expandable list, with one group per day and one child per row of up to
     * three photos. It reads the activity's groups, checkedCount and itemHeight directly. Its
     * refresh methods repaint the visible cells and headers in place without rebinding them.
     */
    private class PhotoListAdapter extends BaseExpandableListAdapter {
        /**
         * getGroupView and getChildView return null once this reference is cleared or the activity
         * is destroyed.
         */
        private WeakReference<PhotoListAct> activityRef;
        private LayoutInflater inflater;

        class GroupHolder {
            UIThumbGrpTxtV titleView;
        }

        class ChildHolder {
            LinearLayout  contentLayout;
        }

        PhotoListAdapter(PhotoListAct activity) {
            activityRef = new WeakReference<PhotoListAct>(activity);
            inflater = LayoutInflater.from(activity);
        }

        /**
         * -1 until setupListView measures the list. Cell heights and bitmap requests use this
         * value.
         */
        private int itemHeight = -1;
        void setItemHeight(int h){
            itemHeight = h;
        }
        int getItemHeight(){
            return itemHeight;
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        /**
         * Rows are size / 3 rounded up: 7 photos give 7 / 3 + 1 = 3 rows, and 6 photos give 2.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            List<PhotoItem> values = groups.get(groupPosition).getValue();

            int count = 0;
            if(values.size() % 3 == 0){
                count = values.size() / 3;
            }else{
                count = values.size() / 3 + 1;
            }

            return count;
        }

        public Map.Entry<Long, List<PhotoItem>> getGroupEntry(int groupPosition){
            return groups.get(groupPosition);
        }

        /**
         * Row c holds whichever of indices 3c, 3c + 1 and 3c + 2 exist. With 7 photos, row 2 holds
         * only index 6. Each call builds a new list holding the same item objects.
         */
        public ArrayList<PhotoItem> getChildItems(int groupPosition, int childPosition){
            List<PhotoItem> values = groups.get(groupPosition).getValue();
            ArrayList<PhotoItem> childItems = new ArrayList<>();
            int i = childPosition * 3;
            int j = childPosition * 3 + 1;
            int k = childPosition * 3 + 2;

            if(i < values.size()){
                childItems.add(values.get(i));
            }
            if(j < values.size()){
                childItems.add(values.get(j));
            }
            if(k < values.size()){
                childItems.add(values.get(k));
            }

            return childItems;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return getGroupEntry(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getChildItems(groupPosition, childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Binds a day header: the date and the baby's age on that day, a position tag for
         * refreshGroupChecks, and a tap handler that acts only in selection mode.
         */
        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            PhotoListAct activity = activityRef.get();
            if (activity == null) {
                return null;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (activity.isDestroyed()) {
                    return null;
                }
            }
            GroupHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_photo_list_group, parent, false);
                holder = new GroupHolder();

                holder.titleView = (UIThumbGrpTxtV)convertView.findViewById(R.id.desc);

                convertView.setTag(holder);
            } else {
                holder = (GroupHolder) convertView.getTag();
            }

            // The position tag is how refreshGroupChecks maps a header view back to its group.
            holder.titleView.setTag(groupPosition);
            // Binding any one header redraws all visible headers, without animation.
            refreshGroupChecks(false);

            long time = getGroupEntry(groupPosition).getKey();
            // The age text spans from folder.birthday to the group's key time, so folder must
            // already be set by buildGroups.
            holder.titleView.setText(CommonUtils.formatDateYmd(PhotoListAct.this, time) + "    ( " + CommonUtils.formatDurationDaysHours(PhotoListAct.this, folder.birthday, time) + " )");

            holder.titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int groupCheckedCount = 0;

                    // In selection mode, a header tap toggles the whole day. None checked checks
                    // all, all checked unchecks all, and some checked checks the rest. Example: 5
                    // photos with 2 checked gain 3 checks, and checkedCount rises by 3.
                    if(checkedCount.get() != 0){
                        for(PhotoItem i : getGroupEntry(groupPosition).getValue()){
                            if(i.checked){
                                ++groupCheckedCount;
                            }
                        }

                        if(groupCheckedCount == 0){
                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Check.PhotoListAct.GroupItem");
                            Analytics.onEvent(PhotoListAct.this, "PhotoListAct_GroupItem");

                            for(PhotoItem i : getGroupEntry(groupPosition).getValue()){
                                if(!i.checked){
                                    i.checked = true;
                                    checkedCount.incrementAndGet();
                                }
                            }

                        }else if(groupCheckedCount == getGroupEntry(groupPosition).getValue().size()){
                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Uncheck.PhotoListAct.GroupItem");
                            Analytics.onEvent(PhotoListAct.this, "PhotoListAct_GroupItem_Uncheck");

                            for(PhotoItem i : getGroupEntry(groupPosition).getValue()){
                                if(i.checked){
                                    i.checked = false;
                                    checkedCount.decrementAndGet();
                                }
                            }

                        }else{
                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Check.PhotoListAct.GroupItem");
                            Analytics.onEvent(PhotoListAct.this, "PhotoListAct_GroupItem");

                            for(PhotoItem i : getGroupEntry(groupPosition).getValue()){
                                if(!i.checked){
                                    i.checked = true;
                                    checkedCount.incrementAndGet();
                                }
                            }
                        }

                        refreshThumbStates();
                        // Header animation plays only when the tap emptied the selection.
                        refreshGroupChecks(checkedCount.get() == 0);

                        updateHeader();
                    }
                }
            });

            return convertView;
        }

        /**
         * Binds one row of three cells. It sizes them to itemHeight, attaches click and long-click
         * handlers, tags each used cell with its PhotoItem, and sets each cell's bitmap and check
         * mode from checkedCount and the item's flag.
         */
        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            PhotoListAct activity = activityRef.get();
            if (activity == null) {
                return null;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (activity.isDestroyed()) {
                    return null;
                }
            }

            AbsListView.LayoutParams[] params = new AbsListView.LayoutParams[1];
            final ChildHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_photo_list_child, parent, false);

                holder = new ChildHolder();
                holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.contentLayout);

                convertView.setTag(holder);

            } else {
                holder = (ChildHolder) convertView.getTag();
            }

            try{
                // If the row layout's params are not AbsListView.LayoutParams, the cast throws and
                // the catch replaces them with full width by itemHeight.
                params[0] = (AbsListView.LayoutParams) holder.contentLayout.getLayoutParams();
            } catch(Exception e){
                params[0] = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight);
                holder.contentLayout.setLayoutParams(params[0]);
            }

            final UIThumbImgV imageView1 = (UIThumbImgV)holder.contentLayout.findViewById(R.id.img1);
            final UIThumbImgV imageView2 = (UIThumbImgV)holder.contentLayout.findViewById(R.id.img2);
            final UIThumbImgV imageView3 = (UIThumbImgV)holder.contentLayout.findViewById(R.id.img3);

            // Width 0 with weight 1 splits the row into three equal cells. Only cells 2 and 3 get
            // a left margin, so the gaps fall between cells.
            LinearLayout.LayoutParams imgPara1 = new LinearLayout.LayoutParams(0, itemHeight);
            imgPara1.weight = 1;
            imgPara1.bottomMargin = itemMargin;

            LinearLayout.LayoutParams imgPara2 = new LinearLayout.LayoutParams( 0, itemHeight);
            imgPara2.weight = 1;
            imgPara2.leftMargin = itemMargin;
            imgPara2.bottomMargin = itemMargin;

            LinearLayout.LayoutParams imgPara3 = new LinearLayout.LayoutParams(0, itemHeight);
            imgPara3.weight = 1;
            imgPara3.leftMargin = itemMargin;
            imgPara3.bottomMargin = itemMargin;

            imageView1.setLayoutParams(imgPara1);
            imageView2.setLayoutParams(imgPara2);
            imageView3.setLayoutParams(imgPara3);

            ArrayList<PhotoItem> childItems = getChildItems(groupPosition, childPosition);

            final View.OnClickListener clickListener = new View.OnClickListener(){
                @Override
                public void onClick(final View view){
                    // Taps are ignored while an overlay animation runs.
                    if (clickEnabled.get()) {
                        switch (view.getId()) {
                            case R.id.img1:
                            case R.id.img2:
                            case R.id.img3:{
                                final PhotoItem attr = (PhotoItem) view.getTag();
                                // Three cases: a checked photo is unchecked, an unchecked photo is
                                // checked while in selection mode, and outside selection mode the
                                // photo opens.
                                if(attr.checked){
                                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Uncheck.PhotoListAct.ChildItem");
                                    Analytics.onEvent(PhotoListAct.this, "PhotoListAct_ChildItem_Uncheck");

                                    checkedCount.decrementAndGet();
                                    // PhotoItem does not override equals, so indexOf finds attr
                                    // itself and this line sets attr.checked. getChildItems
                                    // returns a new list each call, but it holds the same item
                                    // objects.
                                    getChildItems(groupPosition, childPosition).get(getChildItems(groupPosition, childPosition).indexOf(attr)).checked = false;

                                    // If others stay checked, this cell takes the
                                    // unchecked-in-selection look. If it was the last one,
                                    // updateThumbState returns every visible cell to normal, and
                                    // the headers animate out of selection.
                                    if(checkedCount.get() > 0){
                                        if(view.getId() == R.id.img1){
                                            imageView1.setCheckMode(UIThumbImgV.CheckMode.CHECKED_OTHER, true);
                                        }else if(view.getId() == R.id.img2){
                                            imageView2.setCheckMode(UIThumbImgV.CheckMode.CHECKED_OTHER, true);
                                        }else{
                                            imageView3.setCheckMode(UIThumbImgV.CheckMode.CHECKED_OTHER, true);
                                        }
                                        refreshGroupChecks(false);

                                    }else{
                                        updateThumbState(view, UIThumbImgV.CheckMode.CHECKED_NONE);
                                        refreshGroupChecks(true);
                                    }

                                    updateHeader();

                                }else if(checkedCount.get() > 0){
                                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Check.PhotoListAct.ChildItem");
                                    Analytics.onEvent(PhotoListAct.this, "PhotoListAct_ChildItem");

                                    checkedCount.incrementAndGet();
                                    getChildItems(groupPosition, childPosition).get(getChildItems(groupPosition, childPosition).indexOf(attr)).checked = true;

                                    if(view.getId() == R.id.img1){
                                        imageView1.setCheckMode(UIThumbImgV.CheckMode.CHECKED_THIS, true);
                                    }else if(view.getId() == R.id.img2){
                                        imageView2.setCheckMode(UIThumbImgV.CheckMode.CHECKED_THIS, true);
                                    }else{
                                        imageView3.setCheckMode(UIThumbImgV.CheckMode.CHECKED_THIS, true);
                                    }
                                    refreshGroupChecks(false);

                                    updateHeader();

                                }else{
                                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.PhotoListAct.PhotoChildItem");
                                    Analytics.onEvent(PhotoListAct.this, "PhotoListAct_PhotoChildItem");

                                    // Before opening, the row is brought inside topBound and
                                    // bottomBound. The grow animation then starts from the
                                    // thumbnail's screen position.
                                    int bottom = holder.contentLayout.getBottom();
                                    int top = holder.contentLayout.getTop();
                                    boolean doScroll = false;

                                    if(top < topBound){
                                        doScroll = true;

                                        UIStickyHeaderExpandableListView listView1 = (UIStickyHeaderExpandableListView) findViewById(R.id.listView);
                                        listView1.smoothScrollBy(top - topBound, 0);

                                    }else if(bottom > bottomBound){
                                        doScroll = true;

                                        UIStickyHeaderExpandableListView listView1 = (UIStickyHeaderExpandableListView) findViewById(R.id.listView);
                                        listView1.smoothScrollBy(bottom - bottomBound, 0);

                                    }else{
                                        doScroll = false;

                                        int[] location = new int[2];
                                        view.getLocationOnScreen(location);
                                        animateShrinkTo(attr, itemHeight, location);
                                    }

                                    if(doScroll) {
                                        // When scrolling was needed, the screen position is read
                                        // again after the 20 ms timer, not before the scroll.
                                        CountDownTimer timer = new CountDownTimer(20, 10) {
                                            @Override
                                            public void onTick(long millisUntilFinished) {
                                            }

                                            @Override
                                            public void onFinish() {
                                                int[] location1 = new int[2];
                                                view.getLocationOnScreen(location1);

                                                animateShrinkTo(attr, itemHeight, location1);
                                            }
                                        };
                                        timer.start();
                                    }
                                }
                            }
                        }
                    }
                }
            };

            imageView1.setOnClickListener(clickListener);
            imageView2.setOnClickListener(clickListener);
            imageView3.setOnClickListener(clickListener);

            // A long press checks an unchecked photo, entering selection mode if it was not
            // active; a photo that is already checked is left alone. Returning true consumes the
            // long press, so no click follows it.
            final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    switch(view.getId()){
                        case R.id.img1:
                        case R.id.img2:
                        case R.id.img3:{
                            AppMain.getInstance().getStatDb().recordEvent("UI.LongClick.PhotoListAct.PhotoChildItem");
                            Analytics.onEvent(PhotoListAct.this, "PhotoListAct_PhotoChildItem_LongClick");

                            PhotoItem attr = (PhotoItem)view.getTag();

                            if(!attr.checked){
                                checkedCount.incrementAndGet();
                                getChildItems(groupPosition, childPosition).get(getChildItems(groupPosition, childPosition).indexOf(attr)).checked = true;

                                if(view.getId() == R.id.img1){
                                    imageView1.setCheckMode(UIThumbImgV.CheckMode.CHECKED_THIS, true);
                                }else if(view.getId() == R.id.img2){
                                    imageView2.setCheckMode(UIThumbImgV.CheckMode.CHECKED_THIS, true);
                                }else{
                                    imageView3.setCheckMode(UIThumbImgV.CheckMode.CHECKED_THIS, true);                               }

                                // With checkedCount already raised, updateThumbState gives
                                // CHECKED_OTHER only to cells still in CHECKED_NONE. On the first
                                // long press this switches the rest of the visible grid into
                                // selection looks.
                                updateThumbState(view, UIThumbImgV.CheckMode.CHECKED_OTHER);

                                // A count of 1 means this press started selection mode, so the
                                // headers animate.
                                if(checkedCount.get() == 1){
                                    refreshGroupChecks(true);
                                }else{
                                    refreshGroupChecks(false);
                                }

                                updateHeader();
                            }
                        }
                    }

                    return true;
                }
            };

            imageView1.setOnLongClickListener(longClickListener);
            imageView2.setOnLongClickListener(longClickListener);
            imageView3.setOnLongClickListener(longClickListener);

            // A full row tags all three cells. Shorter rows tag unused cells with null, and
            // refreshThumbStates and updateThumbState hide null-tagged cells.
            if(childItems.size() == 3){
                imageView1.setVisibility(View.VISIBLE);
                imageView2.setVisibility(View.VISIBLE);
                imageView3.setVisibility(View.VISIBLE);

                imageView1.setTag(childItems.get(0));
                imageView2.setTag(childItems.get(1));
                imageView3.setTag(childItems.get(2));

                imageView1.setImageBitmap(imageLoader.display(childItems.get(0).photo.path, imageView1, itemHeight, itemHeight));
                imageView2.setImageBitmap(imageLoader.display(childItems.get(1).photo.path, imageView2, itemHeight, itemHeight));
                imageView3.setImageBitmap(imageLoader.display(childItems.get(2).photo.path, imageView3, itemHeight, itemHeight));

                if(checkedCount.get() > 0){
                    if(childItems.get(0).checked){
                        imageView1.setCheckMode(UIThumbImgV.CheckMode.CHECKED_THIS, false);
                    }else{
                        imageView1.setCheckMode(UIThumbImgV.CheckMode.CHECKED_OTHER, false);
                    }

                    if(childItems.get(1).checked){
                        imageView2.setCheckMode(UIThumbImgV.CheckMode.CHECKED_THIS, false);
                    }else{
                        imageView2.setCheckMode(UIThumbImgV.CheckMode.CHECKED_OTHER, false);
                    }

                    if(childItems.get(2).checked){
                        imageView3.setCheckMode(UIThumbImgV.CheckMode.CHECKED_THIS, false);
                    }else{
                        imageView3.setCheckMode(UIThumbImgV.CheckMode.CHECKED_OTHER, false);
                    }

                }else{
                    imageView1.setCheckMode(UIThumbImgV.CheckMode.CHECKED_NONE, false);
                    imageView2.setCheckMode(UIThumbImgV.CheckMode.CHECKED_NONE, false);
                    imageView3.setCheckMode(UIThumbImgV.CheckMode.CHECKED_NONE, false);
                }

            }else if(childItems.size() == 2){
                imageView2.setVisibility(View.VISIBLE);
                imageView2.setVisibility(View.VISIBLE);
                imageView3.setVisibility(View.INVISIBLE);

                imageView1.setTag(childItems.get(0));
                imageView2.setTag(childItems.get(1));
                imageView3.setTag(null);

                imageView1.setImageBitmap(imageLoader.display(childItems.get(0).photo.path, imageView1, itemHeight, itemHeight));
                imageView2.setImageBitmap(imageLoader.display(childItems.get(1).photo.path, imageView2, itemHeight, itemHeight));

                if(checkedCount.get() > 0){
                    if(childItems.get(0).checked){
                        imageView1.setCheckMode(UIThumbImgV.CheckMode.CHECKED_THIS, false);
                    }else{
                        imageView1.setCheckMode(UIThumbImgV.CheckMode.CHECKED_OTHER, false);
                    }

                    if(childItems.get(1).checked){
                        imageView2.setCheckMode(UIThumbImgV.CheckMode.CHECKED_THIS, false);
                    }else{
                        imageView2.setCheckMode(UIThumbImgV.CheckMode.CHECKED_OTHER, false);
                    }

                }else{
                    imageView1.setCheckMode(UIThumbImgV.CheckMode.CHECKED_NONE, false);
                    imageView2.setCheckMode(UIThumbImgV.CheckMode.CHECKED_NONE, false);
                }

            }else if(childItems.size() == 1){
                imageView1.setTag(childItems.get(0));
                imageView2.setTag(null);
                imageView3.setTag(null);

                imageView2.setVisibility(View.VISIBLE);
                imageView2.setVisibility(View.INVISIBLE);
                imageView3.setVisibility(View.INVISIBLE);

                imageView1.setImageBitmap(imageLoader.display(childItems.get(0).photo.path, imageView1, itemHeight, itemHeight));

                if(checkedCount.get() > 0){
                    if(childItems.get(0).checked){
                        imageView1.setCheckMode(UIThumbImgV.CheckMode.CHECKED_THIS, false);
                    }else{
                        imageView1.setCheckMode(UIThumbImgV.CheckMode.CHECKED_OTHER, false);
                    }

                }else{
                    imageView1.setCheckMode(UIThumbImgV.CheckMode.CHECKED_NONE, false);
                }
            }

            // Touches on the row that no cell takes are consumed here, so the row itself does not
            // react to them.
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            return convertView;
        }

        /**
         * Repaints visible cells after one cell changed. With no selection left, it sets every
         * tagged cell to checkMode, animating only v. Otherwise it gives checkMode to the other
         * cells still in CHECKED_NONE. Null-tagged cells are hidden.
         */
        private void updateThumbState(View v, UIThumbImgV.CheckMode checkMode) {
            UIThumbImgV imageView;
            UIStickyHeaderExpandableListView listView = (UIStickyHeaderExpandableListView) findViewById(R.id.listView);
            for (int i = 0; i < listView.getChildCount(); i++) {
                ViewGroup group = (ViewGroup) listView.getChildAt(i);

                for (int j = 0; j < group.getChildCount(); j++) {
                    View view = group.getChildAt(j);
                    if (view instanceof UIThumbImgV) {
                        imageView = (UIThumbImgV) view;

                        if(imageView.getTag() == null){
                            imageView.setVisibility(View.INVISIBLE);

                        }else{
                            if(checkedCount.get() == 0){
                                if(imageView == v){
                                    imageView.setCheckMode(checkMode, true);
                                }else{
                                    imageView.setCheckMode(checkMode, false);
                                }
                            }else{
                                if(imageView != v && imageView.getCheckMode() == UIThumbImgV.CheckMode.CHECKED_NONE){
                                    imageView.setCheckMode(checkMode, false);
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Recomputes every visible cell's mode from the data: CHECKED_NONE with no selection,
         * otherwise CHECKED_THIS or CHECKED_OTHER from the item's flag. A change from
         * CHECKED_OTHER to CHECKED_NONE is applied without animation; every other change animates.
         */
        private void refreshThumbStates(){
            UIThumbImgV imageView;
            PhotoItem attr;
            UIThumbImgV.CheckMode checkMode;
            UIStickyHeaderExpandableListView listView = (UIStickyHeaderExpandableListView) findViewById(R.id.listView);

            for (int i = 0; i < listView.getChildCount(); i++) {
                ViewGroup group = (ViewGroup) listView.getChildAt(i);
                for (int j = 0; j < group.getChildCount(); j++) {
                    View view = group.getChildAt(j);
                    if (view instanceof UIThumbImgV) {
                        imageView = (UIThumbImgV) view;
                        attr = (PhotoItem) imageView.getTag();

                        if (attr == null) {
                            imageView.setVisibility(View.INVISIBLE);

                        } else {
                            if (checkedCount.get() == 0) {
                                checkMode = UIThumbImgV.CheckMode.CHECKED_NONE;
                            } else if (attr.checked) {
                                checkMode = UIThumbImgV.CheckMode.CHECKED_THIS;
                            } else {
                                checkMode = UIThumbImgV.CheckMode.CHECKED_OTHER;
                            }

                            if (checkMode == UIThumbImgV.CheckMode.CHECKED_NONE && imageView.getCheckMode() == UIThumbImgV.CheckMode.CHECKED_OTHER) {
                                imageView.setCheckMode(checkMode, false);
                            } else {
                                imageView.setCheckMode(checkMode, true);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Repaints the check state of every visible day header from its group's flags. All checked
         * gives CHECKED_THIS. None checked gives CHECKED_DISABLE outside selection mode and
         * CHECKED_ENABLE inside it. A partly checked group gives CHECKED_ENABLE.
         */
        private void refreshGroupChecks(boolean animate){
            UIThumbGrpTxtV titleView;
            ViewGroup parent;
            View child;

            UIStickyHeaderExpandableListView listView = (UIStickyHeaderExpandableListView) findViewById(R.id.listView);

            for(int i = 0; i < listView.getChildCount(); i++) {
                parent = (ViewGroup)listView.getChildAt(i);

                for (int j = 0; j < parent.getChildCount(); j++) {
                    child = parent.getChildAt(j);
                    if (child instanceof UIThumbGrpTxtV) {
                        titleView = (UIThumbGrpTxtV) child;

                        int groupPos = (Integer) titleView.getTag();
                        // Skips a header whose tagged position is past the end of groups, as can
                        // happen for a view still attached right after groups shrank.
                        if (groupPos < groups.size()) {
                            int allCount = 0;
                            int selectedCount = 0;

                            for (PhotoItem i1 : getGroupEntry(groupPos).getValue()) {
                                if (i1.checked) {
                                    ++selectedCount;
                                }

                                ++allCount;
                            }

                            UIThumbGrpTxtV.CheckState state;
                            if (selectedCount == allCount) {
                                state = UIThumbGrpTxtV.CheckState.CHECKED_THIS;

                            } else if (selectedCount == 0) {
                                if (checkedCount.get() == 0) {
                                    state = UIThumbGrpTxtV.CheckState.CHECKED_DISABLE;
                                } else {
                                    state = UIThumbGrpTxtV.CheckState.CHECKED_ENABLE;
                                }

                            } else {
                                state = UIThumbGrpTxtV.CheckState.CHECKED_ENABLE;
                            }

                            titleView.setState(state, animate);
                        }
                    }
                }
            }
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    // 0: 显示系统栏, 1: 隐藏系统栏
    private void setSystemUiMode(int mode){
        View decorView = getWindow().getDecorView();

        switch (mode){
            // Mode 0 keeps only the layout flags, so the bars show again while content stays laid
            // out as if full screen.
            case 0:{
                int uiOptions = 0;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                }

                decorView.setSystemUiVisibility(uiOptions);
                break;
            }

            case 1:{
                int uiOptions = 0;

                // Mode 1 adds flags by API level: hide navigation from 14, fullscreen and the
                // layout flags from 16, and IMMERSIVE from 19 so the bars stay hidden while the
                // user interacts.
                if(Build.VERSION.SDK_INT >= 14){
                    uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide navigation bar
                }

                if(Build.VERSION.SDK_INT >= 16){
                    uiOptions |= (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN); // hide status bar
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE; // immersive mode
                }

                decorView.setSystemUiVisibility(uiOptions);
                break;
            }
        }
    }

    /**
     * One photo, shown in the list or held in trash. It is Serializable so lists of it travel as
     * Intent extras to the viewer and trash screens and back. dateMillis is its record's start
     * time and decides its day group; checked is the selection flag that checkedCount counts.
     */
    public static class PhotoItem implements Serializable {
        public Attachment photo;
        /**
         * The owning record's id, used for every attachment update or delete.
         */
        public String folderId;
        public long dateMillis;
        public boolean checked = false;
    }

    /**
     * Only RESULT_OK results are handled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == RESULT_OK){
            switch(requestCode){
                case REQUEST_PHOTO_VIEW:{
                    // From the viewer: if anything was trashed or deleted, the list is rebuilt.
                    // With a current photo it scrolls and zooms to that photo; with only a trashed
                    // photo, that photo becomes the undo batch and the undo bar shows. If nothing
                    // changed, it returns to the last viewed photo.
                    boolean isAnyTrashOrDelete = data.getBooleanExtra("isAnyTrashOrDelete", false);
                    PhotoItem delOrTrashAttr = (PhotoItem)data.getSerializableExtra("delOrTrashAttr");
                    PhotoItem curAttr = (PhotoItem)data.getSerializableExtra("curAttr");

                    if(isAnyTrashOrDelete){
                        if(curAttr != null){
                            reloadAndLocate(curAttr);
                        }else if(delOrTrashAttr != null){
                            selectedItems.clear();
                            // Undo reads only folderId and photo id from each item, so the item
                            // from the viewer's result can serve as the batch to restore.
                            selectedItems.add((PhotoItem)data.getSerializableExtra("delOrTrashAttr"));
                            reloadAndLocate(null);

                            showUndoDialog();

                        }else{
                            reloadAndLocate(null);
                        }
                    }else{
                        if(curAttr != null){
                            scrollToItem(curAttr);
                        }
                    }

                    break;
                }
                case REQUEST_TRASH:{
                    if(data != null){
                        // isRevert means photos came back from trash, so the groups are rebuilt.
                        if(data.getBooleanExtra("isRevert", false)){
                            reloadAndLocate(null);
                        }
                    }

                    break;
                }
            }
        }
    }
}
