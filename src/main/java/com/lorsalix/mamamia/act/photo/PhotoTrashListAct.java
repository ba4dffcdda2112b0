/*
 * Shows a grid of trashed photos received in the "attrs" intent extra, where the user can select
 * photos, restore or permanently delete the selected ones, or empty the whole trash. Selection
 * lives in each item's checked flag, and checkedCount keeps their total; refreshTopBar swaps the
 * top bar between a title with a menu button and a count with restore and delete buttons based on
 * that total. Tapping a photo while nothing is selected zooms the thumbnail to full screen and
 * then opens PhotoViewAct for a result. That result can reload the list from user data, and it
 * animates the returned photo back into its grid cell. While either animation runs, the
 * interactive flag and a disabled grid ignore taps.
 */
package com.lorsalix.mamamia.act.photo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.HandlerAct;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.uiCustomVs.view.loadView.LoadingDialog;
import com.lorsalix.mamamia.uiCustomVs.view.other.UIThumbImgV;
import com.lorsalix.mamamia.util.AppDialogs;
import com.lorsalix.mamamia.util.FullscreenHelper;
import com.lorsalix.mamamia.util.ThemeDrawables;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PhotoTrashListAct extends HandlerAct {

    /**
     * Request code for the viewer; onActivityResult only handles results that come back under this
     * code.
     */
    private static final int REQUEST_VIEW	= 1112;
    /**
     * Gap in pixels, used for both horizontal and vertical grid spacing and subtracted again when
     * the adapter computes the column width. It is computed once, when the class loads, from the
     * application context.
     */
    private final static int ITEM_SPACING	= CommonUtils.dpToPx(AppMain.getInstance(), 3.0f);

    /**
     * Backing list for the adapter; restored or deleted items are removed from it, and a viewer
     * refresh rebuilds it in place.
     */
    private ArrayList<PhotoListAct.PhotoItem> photos;
    private PhotoThumbAdapter adapter;
    /**
     * Screen y below which a tapped cell is treated as hidden under the bottom area and scrolled
     * up before animating. Example: screen height 1920, status bar 72, and 134dp at density 3
     * (402px) give 1920 - 72 - 402 = 1446.
     */
    private int gridBottomLimit;
    /**
     * Becomes true after a restore on this screen or when the viewer reports isRevert; it decides
     * whether leaving returns the isRevert extra.
     */
    private boolean hasReverted;
    /**
     * "-1" is the default when no current id is stored; empty-trash and the viewer refresh skip
     * their work for that value.
     */
    String babyId;

    /**
     * Number of items whose checked flag is true; any value above zero means selection mode.
     * Clicks and long clicks change it by one, and bulk operations set it back to 0.
     */
    private AtomicInteger checkedCount			= new AtomicInteger(0);
    /**
     * False while a zoom animation runs; cell clicks and scrollToItem return at once while it is
     * false.
     */
    private AtomicBoolean interactive			= new AtomicBoolean(true);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_photo_trash_list);

        // Raw cast of the serialized extra; a missing extra gives null, which is replaced with an
        // empty list below.
        photos = (ArrayList)getIntent().getSerializableExtra("attrs");
        gridBottomLimit = CommonUtils.getScreenHeight(this)
                        - CommonUtils.getStatusBarHeight()
                        - CommonUtils.dpToPx(this, 134.0f);
        PreferenceStore pref =  PreferenceStore.getInstance();
        babyId = pref.getString("CURRENT_BABY_ID", "-1");

        // Must happen before initViews, because refreshTopBar reads photos.size().
        if (photos == null) {
            photos = new ArrayList<>();
        }

        // initViews runs before initGridView, so adapter is still null here; the listeners that
        // use it only run on later clicks, by which time it exists.
        initViews();
        initGridView();
    }

    /**
     * Has two roles: with a selection it clears every checked flag and leaves selection mode; with
     * no selection it sets the result and finishes. Decrementing once per checked item brings
     * checkedCount to 0 when the counter matches the flags.
     */
    private void onBackOrClearSelection(){
        if(checkedCount.get() > 0){
            for(PhotoListAct.PhotoItem p : photos){
                if(p.checked){
                    p.checked = false;
                    checkedCount.decrementAndGet();
                }
            }
            adapter.resetCheckModes();
            refreshTopBar();
        } else {
            // The caller gets isRevert only when some restore happened here or in the viewer;
            // otherwise the result is OK with no data.
            if (hasReverted) {
                Intent data = new Intent();
                data.putExtra("isRevert", true);
                this.setResult(Activity.RESULT_OK, data);
            } else {
                this.setResult(Activity.RESULT_OK, null);
            }

            finish();
        }
    }

    /**
     * The back key behaves like the top-left button, so the first press clears a selection and
     * only a later press leaves the screen.
     */
    @Override
    public void onBackPressed() {
        onBackOrClearSelection();
    }

    /**
     * The adapter is attached only after the grid's first layout pass, because getView computes
     * the column width from gridView.getWidth(), which is 0 before layout.
     */
    private void initGridView() {
        final GridView gridView = (GridView)findViewById(R.id.gridView);
        gridView.setHorizontalSpacing(ITEM_SPACING);
        gridView.setVerticalSpacing(ITEM_SPACING);
        adapter = new PhotoThumbAdapter();
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16, and older releases use the
                // older name. The listener removes itself on its first call, so setAdapter runs
                // once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                gridView.setAdapter(adapter);
            }
        });
    }

    /**
     * Sets the top bar icons, wires the back, restore, delete and overflow-menu buttons, and
     * finishes by calling refreshTopBar so the initial visibility matches the empty selection.
     */
    private void initViews() {
        // 初始化图标
        ((ImageView)findViewById(R.id.leftIcon)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_back));
        ((ImageView)findViewById(R.id.rightIconI)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, android.R.drawable.ic_menu_revert));
        ((ImageView)findViewById(R.id.rightIconII)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, android.R.drawable.ic_menu_delete));
        ((ImageView)findViewById(R.id.rightIconIII)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_file_more));

        // 返回键
        OnClickListener bClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.leftLayout:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.PhotoTrashListAct.Back");
                        Analytics.onEvent(PhotoTrashListAct.this, "PhotoTrashListAct_Back");
                        onBackOrClearSelection();
                        break;
                }
            }
        };
        findViewById(R.id.leftLayout).setOnClickListener(bClickListener);

        //  还原、彻底删除
        final OnClickListener checkClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rightLayoutI:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.PhotoTrashListAct.Revert");
                        Analytics.onEvent(PhotoTrashListAct.this, "PhotoTrashListAct_Revert");
                        // The loading dialog is shown on the click thread before the worker
                        // starts, and it is dismissed inside the posted callback.
                        final LoadingDialog loadingDialog = new LoadingDialog(PhotoTrashListAct.this);
                        loadingDialog.show();
                        loadingDialog.setMessage("");       // 这里不需要显示任何信息
                        loadingDialog.setContentBackgroundColor(0);

                        // The storage updates run on a new thread; list and view changes are left
                        // to the postTask callback instead of being made here.
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();

                                // Holds only the items whose attachment update was issued; only
                                // these are removed from photos afterwards.
                                final ArrayList<PhotoListAct.PhotoItem> list = new ArrayList<>();
                                try {
                                    // The checked items are gathered first so the loop below does
                                    // not walk the shared list while updating storage.
                                    List<PhotoListAct.PhotoItem> change = new ArrayList<>();
                                    for (PhotoListAct.PhotoItem p : photos) {
                                        if (p.checked) {
                                            change.add(p);
                                        }
                                    }

                                    if (change.size() > 0) {
                                        for (PhotoListAct.PhotoItem p : change) {
                                            if (AppMain.getInstance().hasUserData()) {
                                                // Writes -1L as the photo's value; when
                                                // onActivityResult rebuilds the trash list it skips
                                                // entries with value -1, so restored photos do not
                                                // come back into this grid.
                                                AppMain.getInstance().getUserData().updatePhotoAttachment(p.folderId, p.photo.id, -1L);
                                                list.add(p);
                                            }
                                        }
                                        // Set whenever at least one item was checked, which later
                                        // makes the finishing result carry isRevert.
                                        hasReverted = true;
                                    }
                                } catch (Exception ex) {
                                    // An exception is only logged, and the callback below is still
                                    // posted, so the dialog closes and the items collected so far
                                    // are removed.
                                    Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + ex.getMessage());
                                }

                                // Removes the restored items, sets the count to 0, refreshes the
                                // bar, and then notifies the adapter before clearing the check
                                // visuals of the attached cells.
                                postTask(new CommonUtils.Callback() {
                                    @Override
                                    public void onResult() {
                                        loadingDialog.dismiss();
                                        // The list holds the same instances taken from photos, so
                                        // removeAll finds them.
                                        photos.removeAll(list);
                                        checkedCount.set(0);
                                        refreshTopBar();
                                        adapter.notifyDataSetChanged();
                                        adapter.resetCheckModes();
                                    }
                                });
                            }
                        }.start();

                        break;
                    // Delete first asks for confirmation in a two-row list dialog: the first row
                    // deletes and the second cancels.
                    case R.id.rightLayoutII:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.PhotoTrashListAct.Del.Pop");
                        Analytics.onEvent(PhotoTrashListAct.this, "PhotoTrashListAct_Del_Pop");
                        // A one-element array lets the anonymous row listeners reach the dialog
                        // that the same call creates and returns.
                        final Dialog[] dialogs = new Dialog[1];
                        dialogs[0] = AppDialogs.showIosListDialog(PhotoTrashListAct.this,
                                new int[][]{{R.string.delete}, {R.string.cancel}},
                                new AdapterView.OnItemClickListener[]{
                                        new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.PhotoTrashListAct.Del.Pop.Del");
                                                dialogs[0].cancel();

                                                final LoadingDialog loadingDialog = new LoadingDialog(PhotoTrashListAct.this);
                                                loadingDialog.show();
                                                loadingDialog.setMessage("");       // 这里不需要显示任何信息
                                                loadingDialog.setContentBackgroundColor(0);

                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        super.run();

                                                        // Unlike restore, every checked item is added here
                                                        // even without user data, so all of them leave the
                                                        // grid.
                                                        final ArrayList<PhotoListAct.PhotoItem> arrayList = new ArrayList<>();
                                                        try {
                                                            List<PhotoListAct.PhotoItem> change = new ArrayList<>();
                                                            for (PhotoListAct.PhotoItem p : photos) {
                                                                if (p.checked) {
                                                                    change.add(p);
                                                                }
                                                            }

                                                            if (change.size() > 0) {
                                                                for (PhotoListAct.PhotoItem p : change) {
                                                                    arrayList.add(p);
                                                                    if (AppMain.getInstance().hasUserData()) {
                                                                        // 删除图片文件
                                                                        CommonUtils.Record record = AppMain.getInstance().getUserData().getRecord(p.folderId);
                                                                        Map<CommonUtils.Attachment, Long> photoAttachments = new TreeMap<>();
                                                                        if (record != null) {
                                                                            // The record's own map is changed in place and then
                                                                            // handed to updatePhotoAttachments.
                                                                            photoAttachments = record.photoAttachments;
                                                                        }
                                                                        // Drops this photo's entry from the attachment map
                                                                        // of its record.
                                                                        photoAttachments.remove(p.photo);
                                                                        // The file is deleted only when a path is set; the
                                                                        // boolean that delete returns is ignored, so a
                                                                        // missing file raises no error.
                                                                        if (!TextUtils.isEmpty(p.photo.path)) {
                                                                            new File(p.photo.path).delete();
                                                                        }
                                                                        // 删除记录内的图片数据项
                                                                        if (AppMain.getInstance().hasUserData()) {
                                                                            AppMain.getInstance().getUserData().updatePhotoAttachments(p.folderId, photoAttachments);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        } catch (Exception ex) {
                                                            Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + ex.getMessage());
                                                            loadingDialog.dismiss();
                                                        }

                                                        // Same UI sequence as restore: the dialog closes,
                                                        // the deleted items leave the list, and the
                                                        // selection mode ends.
                                                        postTask(new CommonUtils.Callback() {
                                                            @Override
                                                            public void onResult() {
                                                                loadingDialog.dismiss();

                                                                photos.removeAll(arrayList);
                                                                checkedCount.set(0);
                                                                refreshTopBar();
                                                                adapter.notifyDataSetChanged();
                                                                adapter.resetCheckModes();

                                                            }
                                                        });

                                                    }
                                                }.start();
                                            }
                                        },
                                        new AdapterView.OnItemClickListener() {
                                            // Cancel only closes the dialog and leaves the
                                            // selection as it was.
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.PhotoTrashListAct.Del.Pop.Cancel");
                                                dialogs[0].cancel();
                                            }
                                        }
                                });
                        break;
                }
            }
        };

        // 创建图标背景定义
        float cornerRadius_3dp = CommonUtils.dpToPx(this, 3.0f);
        int colorNormalBgID;
        int colorPressedBgID;
        // The theme id falls back to AppThemePurple. Two colours from its styled attributes give
        // the normal and pressed backgrounds of the popup rows.
        int themeID = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
        {
            // The TypedArray is recycled right after reading; getColor returns the default 0 for
            // an attribute the theme does not define.
            TypedArray attrAry = AppMain.getInstance().obtainStyledAttributes(themeID, R.styleable.ThemeAttrs);

            colorNormalBgID = attrAry.getColor(22, 0);
            colorPressedBgID = attrAry.getColor(23, 0);

            attrAry.recycle();
        }

        // The top row gets a plain state drawable, and the bottom row gets a shape whose bottom
        // corners are rounded by cornerRadius_3dp.
        Drawable normalDrawable = ThemeDrawables.buildStateDrawable(colorPressedBgID, colorNormalBgID);
        final Drawable buttonStateListDrawable = ThemeDrawables.buildStateShape(colorPressedBgID, colorNormalBgID, ThemeDrawables.bottomRadii(cornerRadius_3dp));

        //  还原
        findViewById(R.id.rightLayoutI).setOnClickListener(checkClickListener);
        //  删除
        findViewById(R.id.rightLayoutII).setOnClickListener(checkClickListener);

        // The overflow button is visible only when nothing is selected and the list is not empty,
        // as refreshTopBar decides.
        findViewById(R.id.rightLayoutIII).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.PhotoTrashListAct.Menu.Pop");
                Analytics.onEvent(PhotoTrashListAct.this, "PhotoTrashListAct_Menu_Pop");
                // A new popup and content view are built on each click.
                final PopupWindow popupWindow = new PopupWindow(PhotoTrashListAct.this);
                popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_background_mtrl_mult));
                popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                View contentView = LayoutInflater.from(PhotoTrashListAct.this).inflate(R.layout.pop_menu_2, null);
                TextView menu1 = (TextView) contentView.findViewById(R.id.menu1);
                TextView menu2 = (TextView) contentView.findViewById(R.id.menu2);
                menu1.setText(getResources().getString(R.string.file_mng_select));
                menu2.setText(getResources().getString(R.string.file_mng_empty_trash));
                menu1.setBackgroundDrawable(normalDrawable);
                menu2.setBackgroundDrawable(buttonStateListDrawable);
                OnClickListener listenerMenu = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.menu1:
                                AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.PhotoTrashListAct.Menu.Pop.Select");
                                Analytics.onEvent(PhotoTrashListAct.this, "PhotoTrashListAct_Menu_Pop_Select");
                                // Selection mode starts by marking every attached cell as "other"
                                // and then performing a long click on the first child. The
                                // long-click handler checks that item, increments the count and
                                // refreshes the bar.
                                adapter.setOthersChecked();

                                GridView gridView = (GridView)findViewById(R.id.gridView);
                                if(gridView.getChildCount() > 0) {
                                    View v0 = gridView.getChildAt(0);
                                    if(v0 instanceof UIThumbImgV) {
                                        UIThumbImgV imgV = (UIThumbImgV)v0;
                                        imgV.performLongClick();
                                    }
                                }
                                break;
                            case R.id.menu2:
                                AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.PhotoTrashListAct.Menu.Pop.Empty.Pop");
                                Analytics.onEvent(PhotoTrashListAct.this, "PhotoTrashListAct_Menu_Pop_Empty_Pop");
                                // Empty-trash uses the same two-row confirmation pattern as
                                // delete.
                                final Dialog[] dialogs = new Dialog[1];
                                dialogs[0] = AppDialogs.showIosListDialog(PhotoTrashListAct.this,
                                        new int[][]{{R.string.file_mng_empty_trash}, {R.string.cancel}},
                                        new AdapterView.OnItemClickListener[]{
                                                new AdapterView.OnItemClickListener() {
                                                    @Override
                                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.PhotoTrashListAct.Menu.Pop.Empty.Pop.Yes");
                                                        Analytics.onEvent(PhotoTrashListAct.this, "PhotoTrashListAct_Menu_Pop_Empty_Pop_Yes");
                                                        dialogs[0].cancel();
                                                        try {
                                                            // When no baby id is stored the loop is skipped, but
                                                            // the screen still returns OK and finishes.
                                                            if (babyId.compareTo("-1") != 0) {
                                                                // Walks every item in photos, checked or not, and
                                                                // deletes its file and its attachment entry just as
                                                                // the delete action does.
                                                                for (PhotoListAct.PhotoItem p : photos) {
                                                                    if (AppMain.getInstance().hasUserData()) {
                                                                        // 删除图片文件
                                                                        CommonUtils.Record record = AppMain.getInstance().getUserData().getRecord(p.folderId);
                                                                        Map<CommonUtils.Attachment, Long> photoAttachments = new TreeMap<>();
                                                                        if (record != null) {
                                                                            photoAttachments = record.photoAttachments;
                                                                        }
                                                                        photoAttachments.remove(p.photo);
                                                                        if (!TextUtils.isEmpty(p.photo.path)) {
                                                                            new File(p.photo.path).delete();
                                                                        }
                                                                        // 删除记录内的图片数据项
                                                                        if (AppMain.getInstance().hasUserData()) {
                                                                            AppMain.getInstance().getUserData().updatePhotoAttachments(p.folderId, photoAttachments);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        } catch (Exception ex) {
                                                            Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + ex.getMessage());
                                                        }
                                                        // setResult without data means the caller gets no
                                                        // isRevert extra on this path.
                                                        setResult(RESULT_OK);
                                                        finish();
                                                    }
                                                },
                                                new AdapterView.OnItemClickListener() {
                                                    @Override
                                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.PhotoTrashListAct.Menu.Pop.Empty.Pop.Cancel");
                                                        Analytics.onEvent(PhotoTrashListAct.this, "PhotoTrashListAct_Menu_Pop_Empty_Pop_Cancel");
                                                        dialogs[0].cancel();
                                                    }
                                                }
                                        });
                                break;
                        }
                        // The popup closes after either menu row is tapped.
                        popupWindow.dismiss();
                    }
                };

                menu1.setOnClickListener(listenerMenu);
                menu2.setOnClickListener(listenerMenu);

                popupWindow.setContentView(contentView);
                // Focusable plus outside-touchable lets a tap outside the popup dismiss it.
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);
                // The x offset moves the popup left so its right side sits near the button's right
                // edge: for example, a 144px button and a 480px menu width give 144 - 480 - 10 =
                // -346. The y offset lifts it by the left layout's height minus 10, so it overlaps
                // the top bar.
                popupWindow.showAsDropDown(findViewById(R.id.rightLayoutIII), findViewById(R.id.rightLayoutIII).getWidth()
                                - getResources().getDimensionPixelOffset(R.dimen.dialog_menu_width) - 10,
                        -findViewById(R.id.leftLayout).getHeight() + 10);
            }
        });

        // Sets the initial bar state; photos is already non-null at this point.
        refreshTopBar();
    }

    // 刷新顶部条的状态
    private void refreshTopBar() {
        // With nothing checked, the title and the menu button are shown (the menu only when photos
        // exist). Otherwise the checked count replaces the title and the restore and delete
        // buttons appear.
        if (checkedCount.get() == 0) {
            findViewById(R.id.rightLayoutI).setVisibility(View.GONE);
            findViewById(R.id.rightLayoutII).setVisibility(View.GONE);
            findViewById(R.id.rightLayoutIII).setVisibility(photos.size()==0?View.GONE:View.VISIBLE);
            ((TextView) findViewById(R.id.leftText)).setText(getResources().getString(R.string.file_mng_trash_folder));
        } else {
            findViewById(R.id.rightLayoutIII).setVisibility(View.GONE);
            findViewById(R.id.rightLayoutI).setVisibility(View.VISIBLE);
            findViewById(R.id.rightLayoutII).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.leftText)).setText("" + checkedCount.get());
        }
    }

    /**
     * Adapter over photos. Besides getView, its helpers walk only the grid children that are
     * attached now to change their check visuals; cells created later take their mode from item
     * state in getView.
     */
    private class PhotoThumbAdapter extends BaseAdapter {
        /**
         * Computed once, when the first new cell is created, and reused for every cell size and
         * for the zoom animations; it stays -1 until then.
         */
        int columnWidth = -1;

        @Override
        public int getCount() {
            return photos.size();
        }

        /**
         * Read by animateBackToGrid, which uses it as the final size of the shrinking overlay.
         */
        public int getColumnWidth() {
            return columnWidth;
        }

        public PhotoListAct.PhotoItem getAttr(int i) {
            return photos.get(i);
        }

        @Override
        public Object getItem(int i) {
            return getAttr(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is the position, so ids shift when items are removed.
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v;
            if (convertView == null) {
                // The width splits the grid width, minus the gaps, evenly over the columns.
                // Example: width 1080, 4 columns and 9px spacing give 3 * 9 = 27 and (1080 - 27) /
                // 4 = 263 by integer division.
                if (columnWidth == -1) {
                    GridView gridView = (GridView) findViewById(R.id.gridView);
                    int numColumns = gridView.getNumColumns();
                    int intervalWidth = (numColumns - 1) * ITEM_SPACING;
                    columnWidth = (gridView.getWidth() - intervalWidth) / numColumns;
                }
                v = new UIThumbImgV(PhotoTrashListAct.this);
                ((UIThumbImgV) v).setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Cells are square, columnWidth on each side.
                v.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth));
            } else {
                v = convertView;
            }

            final UIThumbImgV thumb = (UIThumbImgV) v;

            // The tag carries the item, so the listeners and the bulk helpers read the item from
            // the view; those helpers treat a null tag as an empty cell and hide it.
            v.setTag(getAttr(position));
            // The bitmap comes through the app's memory cache, sized to the column width.
            thumb.setImageBitmap(AppMain.getInstance().getMemoryCache().display(
                    getAttr(position).photo.path,
                    thumb, columnWidth, columnWidth
            ));
            // New listeners are bound on each bind, so a recycled view always acts on the item at
            // its current position.
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!interactive.get()) return;

                    final PhotoListAct.PhotoItem tag = (PhotoListAct.PhotoItem) v.getTag();

                    // Three cases: a checked item is unchecked; an unchecked item is checked while
                    // a selection exists; with no selection, the tap opens the viewer.
                    if (tag.checked) {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Uncheck.PhotoTrashListAct.ChildItem");
                        Analytics.onEvent(PhotoTrashListAct.this, "PhotoTrashListAct_ChildItem_Uncheck");
                        checkedCount.decrementAndGet();
                        getAttr(position).checked = false;
                        // When other items stay checked, this cell shows the "other" mode; when
                        // the count reaches 0, applyCheckMode resets every attached cell to none.
                        if (checkedCount.get() > 0) {
                            thumb.setCheckMode(UIThumbImgV.CheckMode.CHECKED_OTHER, true);
                        } else {
                            applyCheckMode(v, UIThumbImgV.CheckMode.CHECKED_NONE);
                        }

                        refreshTopBar();

                    } else {
                        if (checkedCount.get() > 0) {
                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Check.PhotoTrashListAct.ChildItem");
                            Analytics.onEvent(PhotoTrashListAct.this, "PhotoTrashListAct_ChildItem");
                            checkedCount.incrementAndGet();
                            getAttr(position).checked = true;
                            thumb.setCheckMode(UIThumbImgV.CheckMode.CHECKED_THIS, true);
                            refreshTopBar();

                        } else {
                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.PhotoTrashListAct.PhotoItem");
                            Analytics.onEvent(PhotoTrashListAct.this, "PhotoTrashListAct_PhotoItem");
                            boolean beforeAnim = false;

                            // Top and bottom are relative to the grid. A negative top scrolls the
                            // grid by that negative amount to reveal the cell; a bottom past
                            // gridBottomLimit scrolls by the overflow.
                            int bottom = thumb.getBottom();
                            int top = thumb.getTop();

                            if (top < 0) {
                                ((GridView) findViewById(R.id.gridView)).smoothScrollBy(top, 0);
                                beforeAnim = true;

                            } else if (bottom > gridBottomLimit) {
                                ((GridView) findViewById(R.id.gridView)).smoothScrollBy(bottom - gridBottomLimit, 0);
                                beforeAnim = true;

                            } else {
                                int[] loc = new int[2];
                                v.getLocationOnScreen(loc);
                                zoomToViewer(tag, columnWidth, loc);
                            }

                            // After a scroll, a 20ms timer reads the cell's new screen location
                            // before zooming, since the location must be taken after the scroll
                            // has moved the view.
                            if (beforeAnim) {
                                new CountDownTimer(20, 10) {
                                    public void onTick(long millisUntilFinished) { }
                                    public void onFinish() {
                                        int[] loc = new int[2];
                                        v.getLocationOnScreen(loc);
                                        zoomToViewer(tag, columnWidth, loc);
                                    }
                                }.start();
                            }
                        }
                    }
                }
            });

            // A long click checks an unchecked item and switches the other attached cells into
            // "other" mode. Returning true consumes the event whether or not the item changed.
            v.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AppMain.getInstance().getStatDb().recordEvent("UI.LongClick.PhotoTrashListAct.PhotoItem");
                    Analytics.onEvent(PhotoTrashListAct.this, "PhotoTrashListAct_PhotoItem_LongClick");
                    PhotoListAct.PhotoItem tag = (PhotoListAct.PhotoItem) v.getTag();
                    if (!tag.checked) {
                        checkedCount.incrementAndGet();
                        getAttr(position).checked = true;
                        thumb.setCheckMode(UIThumbImgV.CheckMode.CHECKED_THIS, true);
                        // The count is at least 1 here, so applyCheckMode only touches the other
                        // cells that are still in none mode.
                        applyCheckMode(v, UIThumbImgV.CheckMode.CHECKED_OTHER);
                        refreshTopBar();
                    }
                    return true;
                }
            });
            // A cell that is bound or rebound takes its mode from item state, passing false as the
            // second argument, as the bulk helpers do.
            if (getAttr(position).checked) {
                thumb.setCheckMode(UIThumbImgV.CheckMode.CHECKED_THIS, false);
            } else if (checkedCount.get() > 0) {
                thumb.setCheckMode(UIThumbImgV.CheckMode.CHECKED_OTHER, false);
            } else {
                thumb.setCheckMode(UIThumbImgV.CheckMode.CHECKED_NONE, false);
            }
            return v;
        }

        /**
         * With a count of 0, every attached cell gets checkMode, and the cell v gets true as the
         * second argument. With a selection, only the other cells still in none mode change.
         */
        private void applyCheckMode(View v, UIThumbImgV.CheckMode checkMode) {
            GridView gridView = (GridView) findViewById(R.id.gridView);
            for (int i = 0; i < gridView.getChildCount(); i++) {
                View vChild = gridView.getChildAt(i);
                if (vChild instanceof UIThumbImgV) {
                    UIThumbImgV imgV = (UIThumbImgV) vChild;
                    if (imgV.getTag() == null) {
                        imgV.setVisibility(View.INVISIBLE);
                    } else {
                        if (checkedCount.get() == 0) {
                            if (imgV == v) {
                                imgV.setCheckMode(checkMode, true);
                            } else {
                                imgV.setCheckMode(checkMode, false);
                            }
                        } else {
                            if (imgV != v && imgV.getCheckMode() == UIThumbImgV.CheckMode.CHECKED_NONE) {
                                imgV.setCheckMode(checkMode, false);
                            }
                        }
                    }
                }
            }

        }

        /**
         * Sets every attached cell to none. Cells that were CHECKED_THIS pass true and the rest
         * pass false. Callers clear the checked flags and the count before calling it.
         */
        private void resetCheckModes() {
            GridView gridView = (GridView) findViewById(R.id.gridView);
            for (int i = 0; i < gridView.getChildCount(); i++) {
                View vChild = gridView.getChildAt(i);
                if (vChild instanceof UIThumbImgV) {
                    UIThumbImgV imgV = (UIThumbImgV) vChild;
                    if (imgV.getTag() == null) {
                        imgV.setVisibility(View.INVISIBLE);
                    } else {
                        if (imgV.getCheckMode() == UIThumbImgV.CheckMode.CHECKED_THIS) {
                            imgV.setCheckMode(UIThumbImgV.CheckMode.CHECKED_NONE, true);
                        } else {
                            imgV.setCheckMode(UIThumbImgV.CheckMode.CHECKED_NONE, false);
                        }
                    }
                }
            }

        }

        /**
         * Marks every attached cell as "other" without touching any checked flags or the count.
         */
        private void setOthersChecked() {
            GridView gridView = (GridView) findViewById(R.id.gridView);
            for (int i = 0; i < gridView.getChildCount(); i++) {
                View vChild = gridView.getChildAt(i);
                if (vChild instanceof UIThumbImgV) {
                    UIThumbImgV imgV = (UIThumbImgV) vChild;
                    if (imgV.getTag() == null) {
                        imgV.setVisibility(View.INVISIBLE);
                    } else {
                        imgV.setCheckMode(UIThumbImgV.CheckMode.CHECKED_OTHER, false);
                    }
                }
            }
        }
    }

    /**
     * Finds the attached cell whose item has the same photo id. When that cell is not attached, it
     * jumps the grid to the item's position and searches again 20ms later. When it is attached, it
     * scrolls the cell into view if needed and then animates back.
     */
    private void scrollToItem(final PhotoListAct.PhotoItem attr) {
        if (!interactive.get()) return;

        final GridView gridView = (GridView) findViewById(R.id.gridView);
        final int gridCount = gridView.getChildCount();
        ImageView tempImgV = null;
        for (int i = 0; i < gridCount; i++) {
            View vChild = gridView.getChildAt(i);
            if(vChild != null){
                if (vChild.getTag() != null) {
                    if(vChild.getTag() instanceof PhotoListAct.PhotoItem){
                        if (((PhotoListAct.PhotoItem) vChild.getTag()).photo.id.compareTo(attr.photo.id) == 0) {
                            tempImgV = (ImageView) vChild;
                            break;
                        }
                    }
                }
            }
        }

        if (tempImgV == null) {
            // Position stays 0 when no id matches, so the grid jumps to the top. When ids repeat,
            // the last match in the loop wins.
            int position = 0;

            for (PhotoListAct.PhotoItem p : photos) {
                if (attr.photo.id.equals(p.photo.id)) {
                    position = photos.indexOf(p);
                }
            }

            gridView.setSelection(position);

            // After setSelection, the children are searched again once a 20ms timer fires, over
            // the child count taken before the jump.
            new CountDownTimer(20, 10) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    for (int j = 0; j < gridCount; j++) {
                        View child = gridView.getChildAt(j);
                        if ((child != null) && (child.getTag() != null) &&
                                (child.getTag() instanceof PhotoListAct.PhotoItem) &&
                                (((PhotoListAct.PhotoItem) child.getTag()).photo.id.compareTo(attr.photo.id) == 0)) {
                            ImageView thumb = (ImageView) child;
                            animateBackToGrid(thumb, attr);
                            break;
                        }


                    }
                }
            }.start();

            return;
        }

        boolean beforeAnim = false;

        // Same visibility test as a tap: a cell cut off at the top or past gridBottomLimit is
        // scrolled first, and the animation waits 20ms.
        int bottom = tempImgV.getBottom();
        int top = tempImgV.getTop();
        final ImageView tempImgV1 = tempImgV;

        if (top < 0) {
            ((GridView) findViewById(R.id.gridView)).smoothScrollBy(top, 0);
            beforeAnim = true;

        } else if (bottom > gridBottomLimit) {
            ((GridView) findViewById(R.id.gridView)).smoothScrollBy(bottom - gridBottomLimit, 0);
            beforeAnim = true;

        } else {
            animateBackToGrid(tempImgV, attr);
        }

        if (beforeAnim) {
            new CountDownTimer(20, 10) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    animateBackToGrid(tempImgV1, attr);
                }
            }.start();
        }
    }

    /**
     * Adds an overlay ImageView that starts as a screen-width square centred vertically and
     * shrinks to the thumbnail's size and screen position over 300ms. The layout listener waits
     * for the thumb's next layout, which the requestLayout at the end starts, so the location it
     * reads is current.
     */
    private void animateBackToGrid(final ImageView thumb, final PhotoListAct.PhotoItem attr) {
        final GridView gridView = (GridView) findViewById(R.id.gridView);

        ViewTreeObserver vto = thumb.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    thumb.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    thumb.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                final int[] loc = new int[2];
                thumb.getLocationOnScreen(loc);

                final FrameLayout layout = ((FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content));
                final ImageView view = new ImageView(PhotoTrashListAct.this);
                layout.addView(view);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setImageBitmap(AppMain.getInstance().getMemoryCache().display(
                        attr.photo.path,
                        view, 100, 100
                ));
                final int columnWidth = adapter.getColumnWidth();
                final int screenWidth = CommonUtils.getScreenWidth(PhotoTrashListAct.this);
                final int screenHeight = CommonUtils.getScreenHeight(PhotoTrashListAct.this);
                // Centres the square vertically: for 1080x1920 this gives (1920 - 1080) / 2 = 420.
                final int offsetY = (screenHeight - screenWidth) / 2;
                // The smaller screen side is used as the starting size for the scale.
                final int dstLen = screenWidth < screenHeight ? screenWidth : screenHeight;

                view.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, screenWidth));
                view.layout(0, offsetY, screenWidth, screenWidth + offsetY);

                AnimationSet animSet = new AnimationSet(true);
                Animation anim = new Animation() {
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        super.applyTransformation(interpolatedTime, t);
                        // The scale goes from 1 at time 0 to columnWidth/dstLen at time 1.
                        // Example: columnWidth 263 and dstLen 1080 at time 0.5 give (263 + 817 *
                        // 0.5) / 1080, a size of about 671.
                        float scale = 1.0f * (columnWidth + (dstLen - columnWidth) * (1.0f - interpolatedTime)) / dstLen;
                        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) view.getLayoutParams();
                        param.height = param.width = (int) (dstLen * scale);
                        view.setLayoutParams(param);
                        // Left moves from 0 to loc[0], and top moves from offsetY to loc[1].
                        // Example: offsetY 420 and loc[1] 600 at time 0.5 give 420 - (int)(-90) =
                        // 510.
                        view.layout(
                                (int) (loc[0] * interpolatedTime),
                                offsetY - (int) ((offsetY - loc[1]) * interpolatedTime),
                                (int) (loc[0] * interpolatedTime) + param.width,
                                offsetY - (int) ((offsetY - loc[1]) * interpolatedTime) + param.height);
                    }
                };
                anim.setDuration(300);
                animSet.addAnimation(anim);
                animSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Taps and the grid stay blocked for the 300ms of the animation.
                        interactive.set(false);
                        gridView.setEnabled(false);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The overlay is removed at the end, leaving the real cell visible again.
                        layout.removeView(view);
                        interactive.set(true);
                        gridView.setEnabled(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                view.startAnimation(animSet);
            }
        });
        thumb.requestLayout();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed viewer results change nothing here.
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            case REQUEST_VIEW:
                // Read from data without a null check, so an OK result for this request must carry
                // an intent.
                boolean needRefresh = data.getBooleanExtra("isAnyTrashOrDelete", false);
                // Read on every OK result from the viewer, and kept together with any revert
                // done earlier on this screen.
                hasReverted = hasReverted || data.getBooleanExtra("isRevert", false);
                if (needRefresh) {
                    // With no baby id the method returns early, which also skips the scroll-back
                    // below.
                    if (babyId.compareTo("-1") == 0) return;
                    photos.clear();
                    List<CommonUtils.Record> rdlist = new ArrayList<>();
                    // Records for the current baby when user data exists, otherwise the empty
                    // list, which leaves photos empty.
                    rdlist = AppMain.getInstance().hasUserData() ? AppMain.getInstance().getUserData().getRecords(babyId) : rdlist;
                    for (CommonUtils.Record record : rdlist) {
                        for (Map.Entry<CommonUtils.Attachment, Long> entry : record.photoAttachments.entrySet()) {
                            CommonUtils.Attachment p = entry.getKey();
                            PhotoListAct.PhotoItem pit = new PhotoListAct.PhotoItem();
                            pit.photo = p;
                            pit.dateMillis = record.startTime;
                            pit.folderId = record.recordId;
                            // Entries valued -1 are skipped; restore writes that value, so
                            // restored photos stay out of the trash grid.
                            if (entry.getValue() != -1) photos.add(pit);
                        }
                    }

                    // Any earlier selection is dropped, since the rebuilt items start unchecked.
                    checkedCount.set(0);
                    refreshTopBar();
                    adapter.notifyDataSetChanged();
                    adapter.resetCheckModes();
                }
                // The item the viewer was showing when it closed; scrollToItem brings its cell
                // into view and plays the shrink animation onto it.
                final PhotoListAct.PhotoItem curAttr = (PhotoListAct.PhotoItem) data.getSerializableExtra("curAttr");
                if (curAttr != null) {
                    scrollToItem(curAttr);
                }
                break;
        }
    }

    /**
     * Adds an overlay that grows from the tapped cell's size and screen location to fill the
     * screen while its corner moves to 0,0 over 300ms. When it ends, the viewer opens, and the
     * overlay is removed 200ms later.
     */
    private void zoomToViewer(final PhotoListAct.PhotoItem attr, final int size, final int[] loc) {
        final int screenWidth = CommonUtils.getScreenWidth(this);
        final int screenHeight = CommonUtils.getScreenHeight(this);

        final FrameLayout layout = ((FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content));
        final ImageView view = new ImageView(this);
        view.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        layout.addView(view);
        view.setImageBitmap(AppMain.getInstance().getMemoryCache().display(
                attr.photo.path,
                view, size, size
        ));
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setBackgroundColor(0xFF000000);

        AnimationSet animSet = new AnimationSet(true);
        Animation anim = new Animation() {
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) view.getLayoutParams();
                // Example: size 263 on a 1080x1920 screen at time 0.5 gives a width of 263 + 817 *
                // 0.5 = 671 and a height of 263 + 1657 * 0.5 = 1091.
                param.width = (int) (size + (screenWidth - size) * interpolatedTime);
                param.height = (int) (size + (screenHeight - size) * interpolatedTime);
                view.setLayoutParams(param);
                // Left and top shrink from loc toward 0 in proportion to time, so at time 1 the
                // overlay covers the screen from its corner.
                view.layout(
                        (int) (loc[0] - loc[0] * interpolatedTime),
                        (int) (loc[1] - loc[1] * interpolatedTime),
                        (int) (loc[0] - loc[0] * interpolatedTime) + param.width,
                        (int) (loc[1] - loc[1] * interpolatedTime) + param.height);
            }
        };
        anim.setDuration(300);
        animSet.addAnimation(anim);
        animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Immersive mode is set with argument 1 when the zoom starts and with 0 once the
                // viewer has been started.
                FullscreenHelper.setImmersiveMode(PhotoTrashListAct.this, 1);
                interactive.set(false);
                findViewById(R.id.gridView).setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The viewer starts before the overlay is removed; the 200ms timer below keeps
                // interaction blocked until the overlay is gone.
                openViewer(attr);
                FullscreenHelper.setImmersiveMode(PhotoTrashListAct.this, 0);
                new CountDownTimer(200, 100) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        layout.removeView(view);
                        interactive.set(true);
                        findViewById(R.id.gridView).setEnabled(true);
                    }
                }.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animSet);
    }

    /**
     * Sends the tapped item, the whole list and the TRASH_VIEW mode, and waits for the result
     * under REQUEST_VIEW.
     */
    private void openViewer(PhotoListAct.PhotoItem attr) {
        Intent it = new Intent(this, PhotoViewAct.class);
        it.putExtra("attr", attr);
        it.putExtra("attrList", photos);
        it.putExtra("mode", PhotoViewAct.ViewMode.TRASH_VIEW);
        startActivityForResult(it, REQUEST_VIEW);
        // A zero transition turns off the window animation, leaving the zoom overlay as the only
        // visible transition.
        overridePendingTransition(0, 0);
    }
}
