/*
 * Full-screen photo viewer that pages through the photo items passed in the launching intent,
 * starting at the item whose photo id matches the passed current item. A caption bar slides in and
 * out, together with the system bars, on single taps, and hides itself about a second after first
 * layout unless a toolbar action has turned auto-hide off. The toolbar depends on the mode extra:
 * normal view offers share, move-to-trash and a permanent-delete menu, while trash view offers
 * revert and delete. Each action runs its data update on a background thread, then posts back to
 * remove the item from attrList and rebuild the pager adapter; a trash action also shows an undo
 * popup that puts the item back. On back, the current or last trashed item and the action flags
 * are returned to the caller.
 */
package com.lorsalix.mamamia.act.photo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.HandlerAct;
import com.lorsalix.mamamia.act.photo.PhotoListAct.PhotoItem;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.uiCustomVs.view.loadView.LoadingDialog;
import com.lorsalix.mamamia.util.AppDialogs;
import com.lorsalix.mamamia.util.ThemeDrawables;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class PhotoViewAct extends HandlerAct
{
    /**
     * Direction passed to both animateCaption and setSystemUiMode: TOGGLE_IN shows the caption and
     * system bars, TOGGLE_OUT hides them.
     */
    private enum CaptionState
    {
        TOGGLE_IN,
        TOGGLE_OUT
    }

    /**
     * Chosen by a toolbar or menu button and handed to performAction, which picks the data update
     * from it; only TRASH leads to the undo popup.
     */
    private enum PendingAction
    {
        TRASH,
        REVERT,
        DELETE
    }

    /**
     * Read from the "mode" intent extra, which is why it is Serializable; initCaption uses it to
     * choose which toolbar to build.
     */
    enum ViewMode implements Serializable
    {
        NORMAL_VIEW,
        TRASH_VIEW
    }
    /**
     * Created lazily on the first showUndoPopup call and reused afterwards; hideTimer closes it
     * three seconds after each show.
     */
    private CommonUtils.SafeDialog undoPopup;
    private CountDownTimer         hideTimer;
    /**
     * Position the trashed item held in attrList before it was removed; the undo handler reinserts
     * the item at this index.
     */
    private int                    undoIndex;

    /**
     * captionHeight is measured once in the global layout listener; captionOffset is the caption's
     * current translationY, updated every animation frame so a new animation starts from wherever
     * the last one stopped.
     */
    private int             captionHeight;
    private int             captionOffset;
    private ViewPager       pager;
    /**
     * Replaced with a fresh instance whenever attrList changes after an action, because the
     * adapter reads its data from this activity's list.
     */
    private PhotoPagerAdapter pagerAdapter = new PhotoPagerAdapter(this);
    private ArrayList<PhotoItem> attrList = new ArrayList<>();
    /**
     * currentAttr is the item whose file name the caption shows, taken from the intent and then
     * updated on page change and after each action; lastTrashedAttr is the latest item moved to
     * trash, used by undo and returned on back once the list is empty.
     */
    private PhotoItem       currentAttr;
    private PhotoItem       lastTrashedAttr;

    private ValueAnimator   toggleAnimator;
    /**
     * captionVisible changes only when a caption animation ends, so a tap during an animation
     * still sees the old state; autoHideEnabled is cleared by toolbar actions to stop the pending
     * auto-hide and set again by any tap on the photo.
     */
    private AtomicBoolean captionVisible = new AtomicBoolean(true);
    private AtomicBoolean autoHideEnabled = new AtomicBoolean(true);

    /**
     * anyTrashOrDelete is set at the start of every performAction call, revert included; reverted
     * is set only by REVERT. Both go back to the caller in onBackPressed.
     */
    private boolean anyTrashOrDelete = false;
    private boolean reverted         = false;

    /**
     * On API 19 and above the status and navigation bars are made translucent so the photo and
     * caption can draw beneath them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_show_photo);

        if (Build.VERSION.SDK_INT >= 19)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // 获取传入的参数
        attrList    = (ArrayList<PhotoItem>)getIntent().getSerializableExtra("attrList");
        currentAttr = (PhotoItem)getIntent().getSerializableExtra("attr");
        // If the mode extra is missing this is null, and initCaption then only logs a stack trace,
        // leaving the toolbar buttons without listeners.
        ViewMode mode = (ViewMode)getIntent().getSerializableExtra("mode");

        // The extras must be read first, because initCaption shows currentAttr's file name and
        // initPager builds its pages from attrList.
        initCaption(mode);
        initPager();
        setSystemUiMode(CaptionState.TOGGLE_IN);
    }

    /**
     * Connects tap detection and page-change tracking to the pager, then finds the start page by
     * photo id and attaches the adapter.
     */
    private void initPager()
    {
        pager = (ViewPager)findViewById(R.id.pager);
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.PhotoViewAct.PhotoItem");
                Analytics.onEvent(PhotoViewAct.this, "PhotoViewAct_PhotoItem");

                // A tap re-enables auto-hide and flips the caption according to captionVisible;
                // since that flag only changes at animation end, a second tap during an animation
                // repeats the same direction.
                autoHideEnabled.set(true);
                if (!captionVisible.get())
                {
                    setSystemUiMode(CaptionState.TOGGLE_IN);
                    animateCaption(CaptionState.TOGGLE_IN);
                }
                else
                {
                    setSystemUiMode(CaptionState.TOGGLE_OUT);
                    animateCaption(CaptionState.TOGGLE_OUT);
                }
                return true;
            }
        });
        // Events are fed to the gesture detector, but returning false lets the ViewPager still
        // handle swipes itself.
        pager.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            public void onPageScrollStateChanged(int state) {}
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position)
            {
                // Keeps currentAttr and the caption text in step with the visible page; the text
                // is the last path segment, so "/x/y/a.jpg" shows "a.jpg".
                currentAttr = attrList.get(position);
                TextView leftText = (TextView)findViewById(R.id.leftText);
                leftText.setText(new File(currentAttr.photo.path).getName());
            }
        });

        // Items are matched by comparing photo ids rather than by reference; if none matches, -1
        // is passed on, which ViewPager clamps to the first page.
        int initPosition = -1;
        for (int i = 0; i < attrList.size(); i++)
        {
            if (attrList.get(i).photo.id.compareTo(currentAttr.photo.id) == 0)
            {
                initPosition = i;
                break;
            }
        }
        pager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        pager.setCurrentItem(initPosition, false);
    }

    /**
     * Sets the back icon, schedules a one-time measurement of the caption followed by the
     * auto-hide timer, then builds the toolbar for the given mode.
     */
    private void initCaption(ViewMode mode)
    {
        ((ImageView)findViewById(R.id.leftIcon)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_back));
        ViewGroup caption = (ViewGroup)findViewById(R.id.caption);

        // Add global layout listener to measure sizes
        final ViewGroup finalCaptionREF = caption;
        // Runs after the caption has been laid out and removes itself on its first call, so the
        // measurement and the auto-hide timer happen only once; the older removal method is used
        // below Jelly Bean.
        caption.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            @SuppressWarnings("deprecation")
            public void onGlobalLayout()
            {
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                {
                    finalCaptionREF.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                else
                {
                    finalCaptionREF.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // Height is read before the first child is resized; the hide animation adds the
                // status bar height on top of it, covering the spacer set just below.
                captionHeight = finalCaptionREF.getHeight();

                // Make the first child as tall as the status bar
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)finalCaptionREF.getChildAt(0).getLayoutParams();
                // The first child acts as a spacer as tall as the status bar, so the caption
                // content sits below the translucent status bar.
                params.height = CommonUtils.getStatusBarHeight();
                finalCaptionREF.getChildAt(0).setLayoutParams(params);

                // Hide the caption after a short delay
                new CountDownTimer(1000, 500)
                {
                    public void onTick(long millisUntilFinished) {}

                    // After one second the hide is handed to postTask and carried out only if no
                    // toolbar action has cleared autoHideEnabled in the meantime.
                    public void onFinish()
                    {
                        PhotoViewAct.this.postTask(new CommonUtils.Callback()
                        {
                            @Override
                            public void onResult()
                            {
                                if (autoHideEnabled.get())
                                {
                                    animateCaption(CaptionState.TOGGLE_OUT);
                                    setSystemUiMode(CaptionState.TOGGLE_OUT);
                                }
                            }
                        });
                    }
                }.start();
            }
        });

        if (mode == ViewMode.NORMAL_VIEW)
        {
            initNormalToolbar();
        }
        else if (mode == ViewMode.TRASH_VIEW)
        {
            initTrashToolbar();
        }
        else
        {
            // The exception is created and caught only to print a stack trace; the activity
            // carries on with no toolbar listeners set.
            try
            {
                throw new Exception("ui Exception : PhotoViewAct.initCaption() cause exception for null");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the file name and three right-hand buttons, all served by one listener that dispatches
     * on the clicked view's id.
     */
    private void initNormalToolbar()
    {
        // Left Caption
        ((TextView)findViewById(R.id.leftText)).setText(new File(currentAttr.photo.path).getName());

        // Right Caption
        View.OnClickListener universalListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Every branch records the click in the stat database and Analytics first; share,
                // trash and the menu also clear autoHideEnabled so the caption stays on screen
                // while the user follows up.
                switch (v.getId())
                {
                    case R.id.leftLayout:
                    {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.PhotoViewAct.Back");
                        Analytics.onEvent(PhotoViewAct.this, "PhotoViewAct_Back");
                        onBackPressed();
                        break;
                    }
                    case R.id.rightLayoutI:
                    {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.PhotoViewAct.Share");
                        Analytics.onEvent(PhotoViewAct.this, "PhotoViewAct_Share");
                        shareCurrentPhoto();
                        autoHideEnabled.set(false);
                        break;
                    }
                    case R.id.rightLayoutII:
                    {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.PhotoViewAct.Move");
                        Analytics.onEvent(PhotoViewAct.this, "PhotoViewAct_Move");
                        performAction(PendingAction.TRASH);
                        autoHideEnabled.set(false);
                        break;
                    }
                    case R.id.rightLayoutIII:
                    {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.PhotoViewAct.Menu.Pop");
                        Analytics.onEvent(PhotoViewAct.this, "PhotoViewAct_Menu_Pop");
                        showDeleteMenu(true);
                        autoHideEnabled.set(false);
                        break;
                    }
                }
            }
        };
        findViewById(R.id.leftLayout).setOnClickListener(universalListener);
        findViewById(R.id.rightLayoutI).setOnClickListener(universalListener);
        findViewById(R.id.rightLayoutII).setOnClickListener(universalListener);
        findViewById(R.id.rightLayoutIII).setOnClickListener(universalListener);
        findViewById(R.id.rightLayoutI).setVisibility(View.VISIBLE);
        findViewById(R.id.rightLayoutII).setVisibility(View.VISIBLE);
        findViewById(R.id.rightLayoutIII).setVisibility(View.VISIBLE);

        // Icons
        ((ImageView)findViewById(R.id.rightIconI)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, android.R.drawable.ic_menu_share));
        ((ImageView)findViewById(R.id.rightIconII)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, android.R.drawable.ic_menu_delete));
        ((ImageView)findViewById(R.id.rightIconIII)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_file_more));
    }

    /**
     * Hides the file name and wires two buttons, revert and delete; rightLayoutIII is left
     * untouched, so its visibility comes from the layout.
     */
    private void initTrashToolbar()
    {
        // Left Caption
        findViewById(R.id.leftText).setVisibility(View.INVISIBLE);

        // Right Caption
        View.OnClickListener universalListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switch (v.getId())
                {
                    case R.id.leftLayout:
                    {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.PhotoViewAct.Back");
                        Analytics.onEvent(PhotoViewAct.this, "PhotoViewAct_Back");
                        onBackPressed();
                        break;
                    }
                    case R.id.rightLayoutI:
                    {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.PhotoViewAct.Revert");
                        Analytics.onEvent(PhotoViewAct.this, "PhotoViewAct_Revert");
                        performAction(PendingAction.REVERT);
                        autoHideEnabled.set(false);
                        break;
                    }
                    case R.id.rightLayoutII:
                    {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.PhotoViewAct.Del.Pop");
                        Analytics.onEvent(PhotoViewAct.this, "PhotoViewAct_Del_Pop");
                        showDeleteMenu(false);
                        autoHideEnabled.set(false);
                        break;
                    }
                }
            }
        };
        findViewById(R.id.leftLayout).setOnClickListener(universalListener);
        findViewById(R.id.rightLayoutI).setOnClickListener(universalListener);
        findViewById(R.id.rightLayoutII).setOnClickListener(universalListener);

        // Icons
        findViewById(R.id.rightLayoutI).setVisibility(View.VISIBLE);
        findViewById(R.id.rightLayoutII).setVisibility(View.VISIBLE);
        ((ImageView)findViewById(R.id.rightIconI)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, android.R.drawable.ic_menu_revert));
        ((ImageView)findViewById(R.id.rightIconII)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, android.R.drawable.ic_menu_delete));
    }

    /**
     * In normal view a dropdown with a single "delete permanently" entry is anchored near the
     * rightmost visible button and opens a confirm list; in trash view the confirm list opens
     * directly. Both confirm paths call performAction(DELETE).
     */
    private void showDeleteMenu(boolean isNormalView)
    {
        if (isNormalView)
        {
            // Colors are read by index from the ThemeAttrs array of the theme id kept in
            // preferences, with the purple style as fallback; the array is recycled once both
            // reads are done.
            float radius  = CommonUtils.dpToPx(this, 3.0F);
            int   themeID = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
            TypedArray attrs = AppMain.getInstance().obtainStyledAttributes(themeID, R.styleable.ThemeAttrs);
            int primaryColor    = attrs.getColor(22, 0);
            int lightenOrDarkenColor = attrs.getColor(23, 0);
            attrs.recycle();
            Drawable menuBackground = ThemeDrawables.buildStateShape(lightenOrDarkenColor, primaryColor, ThemeDrawables.allCornerRadii(radius));

            final PopupWindow popupWindowMenu = new PopupWindow(this);
            popupWindowMenu.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.popup_background_mtrl_mult));
            popupWindowMenu.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindowMenu.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

            LayoutInflater inflater  = LayoutInflater.from(this);
            View popMenuL1           = inflater.inflate(R.layout.pop_menu_1, null);
            TextView delTxt          = (TextView)popMenuL1.findViewById(R.id.menu1);
            delTxt.setText(this.getResources().getString(R.string.file_mng_delete_permanently));
            delTxt.setBackgroundDrawable(menuBackground);
            delTxt.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    switch (v.getId())
                    {
                        case R.id.menu1:
                        {
                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.PhotoViewAct.Menu.Pop.Del.Pop");
                            Analytics.onEvent(PhotoViewAct.this, "PhotoViewAct_Menu_Pop_Del_Pop");
                            // A one-element array lets the anonymous listeners reach the dialog
                            // that the same call creates and returns.
                            final Dialog[] dialogs = new Dialog[1];
                            dialogs[0] = AppDialogs.showIosListDialog(PhotoViewAct.this,
                                    new int[][]
                                            {
                                                    { R.string.delete },
                                                    { R.string.cancel },
                                            },
                                    new AdapterView.OnItemClickListener[]
                                            {
                                                    new AdapterView.OnItemClickListener()
                                                    {
                                                        @Override
                                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                                        {
                                                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.PhotoViewAct.Menu.Pop.Del.Pop.Del");
                                                            // The confirm list is cancelled before the delete
                                                            // starts, and the cancel entry only closes it.
                                                            dialogs[0].cancel();
                                                            performAction(PendingAction.DELETE);
                                                        }
                                                    },
                                                    new AdapterView.OnItemClickListener()
                                                    {
                                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                                        {
                                                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.PhotoViewAct.Menu.Pop.Del.Pop.Cancel");
                                                            dialogs[0].cancel();
                                                        }
                                                    },
                                            });
                            break;
                        }
                    }
                    // Runs after any click, so the popup closes whatever id was hit.
                    popupWindowMenu.dismiss();
                }
            });

            popupWindowMenu.setContentView(popMenuL1);
            popupWindowMenu.setFocusable(true);
            popupWindowMenu.setOutsideTouchable(true);

            // The anchor is the rightmost visible right-hand button, checked III, then II, then I;
            // if none is visible the menu is not shown.
            View anchorView = null;
            if (findViewById(R.id.rightLayoutIII).getVisibility() == View.VISIBLE)
            {
                anchorView = findViewById(R.id.rightLayoutIII);
            }
            else if (findViewById(R.id.rightLayoutII).getVisibility() == View.VISIBLE)
            {
                anchorView = findViewById(R.id.rightLayoutII);
            }
            else if (findViewById(R.id.rightLayoutI).getVisibility() == View.VISIBLE)
            {
                anchorView = findViewById(R.id.rightLayoutI);
            }
            if (anchorView == null)
            {
                return;
            }
            // offX places the popup's right edge 10px left of the anchor's right edge, e.g. a
            // 144px anchor and a 400px menu give 144 - 400 - 10 = -266; offY raises it by the back
            // button's height less 10, e.g. 168 gives -158, so it overlaps the caption.
            int offX = anchorView.getWidth() - this.getResources().getDimensionPixelOffset(R.dimen.dialog_menu_width) - 10;
            int offY = - findViewById(R.id.leftLayout).getHeight() + 10;

            popupWindowMenu.showAsDropDown(anchorView, offX, offY);
        }
        else
        {
            final Dialog[] dialogs = new Dialog[1];
            dialogs[0] = AppDialogs.showIosListDialog(PhotoViewAct.this,
                    new int[][]
                            {
                                    { R.string.delete },
                                    { R.string.cancel },
                            },
                    new AdapterView.OnItemClickListener[]
                            {
                                    new AdapterView.OnItemClickListener()
                                    {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                        {
                                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.PhotoViewAct.Del.Pop.Del");
                                            dialogs[0].cancel();
                                            performAction(PendingAction.DELETE);
                                        }
                                    },
                                    new AdapterView.OnItemClickListener()
                                    {
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                        {
                                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.PhotoViewAct.Del.Pop.Cancel");
                                            dialogs[0].cancel();
                                        }
                                    },
                            });
        }
    }

    /**
     * Takes the item from the adapter's primary position, shows a loading dialog, applies the data
     * change on a new thread and then posts the list and pager update back through postTask.
     */
    private void performAction(final PendingAction action)
    {
        anyTrashOrDelete = true;
        // getCurrentPosition is the last position ViewPager passed to setPrimaryItem, i.e. the
        // page on screen.
        final int index = pagerAdapter.getCurrentPosition();
        final PhotoItem     attr        = attrList.get(index);
        final CommonUtils.Attachment photo       = attr.photo;
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        loadingDialog.setMessage("");
        loadingDialog.setLoadingProgress(0);

        new Thread()
        {
            @Override
            public void run()
            {
                super.run();
                try
                {
                    // TRASH stores the current time for this photo and REVERT stores -1, both
                    // through updatePhotoAttachment keyed by folder id and photo id, and only when
                    // user data exists.
                    if (action == PendingAction.TRASH)
                    {
                        if (AppMain.getInstance().hasUserData())
                        {
                            AppMain.getInstance().getUserData().updatePhotoAttachment(attr.folderId, photo.id, System.currentTimeMillis());
                            // lastTrashedAttr changes only when user data exists and the update
                            // returned without throwing.
                            lastTrashedAttr = attr;
                        }
                    }
                    else if (action == PendingAction.REVERT)
                    {
                        if (AppMain.getInstance().hasUserData())
                        {
                            AppMain.getInstance().getUserData().updatePhotoAttachment(attr.folderId, photo.id, -1);
                        }
                        // Set even when there is no user data, so the caller still hears about the
                        // revert.
                        reverted = true;
                    }
                    else if (action == PendingAction.DELETE && AppMain.getInstance().hasUserData())
                    {
                        // DELETE takes the record's attachment map, drops this photo, deletes its
                        // file and writes the map back; a missing record leaves an empty TreeMap,
                        // which is still written back.
                        CommonUtils.Record rcd = AppMain.getInstance().getUserData().getRecord(attr.folderId);
                        Map<CommonUtils.Attachment, Long> attachments = new TreeMap<>();
                        if (rcd != null)
                        {
                            attachments = rcd.photoAttachments;
                        }

                        // Removal depends on photo matching a key under the map's own equality or
                        // ordering.
                        attachments.remove(photo);

                        // The file is deleted only when the attachment has a non-empty path.
                        if (!TextUtils.isEmpty(photo.path))
                        {
                            new File(photo.path).delete();
                        }

                        if (AppMain.getInstance().hasUserData())
                        {
                            AppMain.getInstance().getUserData().updatePhotoAttachments(attr.folderId, attachments);
                        }
                    }
                }
                catch (Exception e)
                {
                    // A failure is logged and a dismiss of the loading dialog is posted; execution
                    // then falls through to the list update below.
                    Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + e.getMessage());

                    PhotoViewAct.this.postTask(new CommonUtils.Callback()
                    {
                        @Override
                        public void onResult()
                        {
                            loadingDialog.dismiss();
                        }
                    });
                }

                // Posted after the try block, so it runs on both the success and failure paths.
                PhotoViewAct.this.postTask(new CommonUtils.Callback()
                {
                    @Override
                    public void onResult()
                    {
                        loadingDialog.dismiss();

                        // The index is taken before removal so the neighbouring page and the undo
                        // position can be worked out from it.
                        int index = attrList.indexOf(attr);
                        attrList.remove(attr);
                        if (attrList.size() > 0)
                        {
                            // A new adapter is set instead of calling notifyDataSetChanged,
                            // because the default getItemPosition keeps existing pages, while
                            // setAdapter rebuilds every page from the shorter list.
                            pagerAdapter = new PhotoPagerAdapter(PhotoViewAct.this);
                            pager.setAdapter(pagerAdapter);

                            int position;
                            // The previous page is shown, or the first when the first was removed:
                            // removing index 3 of 5 shows index 2, removing index 0 shows the new
                            // index 0.
                            if (index == 0)
                            {
                                position = 0;
                            }
                            else
                            {
                                position = index - 1;
                            }
                            pager.setCurrentItem(position);

                            if (action == PendingAction.TRASH)
                            {
                                // Undo is offered only for trash, and receives the item's index
                                // from before the removal.
                                showUndoPopup(index);
                            }

                            currentAttr = attrList.get(position);
                            TextView leftText = (TextView)findViewById(R.id.leftText);
                            leftText.setText(new File(currentAttr.photo.path).getName());
                        }
                        else
                        {
                            // With no items left the activity closes through onBackPressed, which
                            // then returns lastTrashedAttr.
                            onBackPressed();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Shares the file of the page on screen through a chooser; if that file no longer exists the
     * method returns without starting anything.
     */
    public void shareCurrentPhoto()
    {
        PhotoItem photoAttr = attrList.get(pagerAdapter.getCurrentPosition());

        ArrayList<Uri> uris = new ArrayList<>();
        File file = new File(photoAttr.photo.path);
        if (file.exists())
        {
            Uri uri = Uri.fromFile(file);
            uris.add(uri);
        }

        // Nothing to share when the file is gone
        if (uris.isEmpty())
        {
            return;
        }

        boolean isMultiple = uris.size() > 1;

        String action = isMultiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND;
        Intent intent = new Intent(action);

        if (isMultiple)
        {
            intent.setType("*/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        else
        {
            Uri uri = uris.get(0);

            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            intent.setType(mimeType != null ? mimeType : "*/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        startActivity(Intent.createChooser(intent, getResources().getString(R.string.file_mng_share_chooser)));
    }

    /**
     * Performs actions similar to the native status bar hide/show pattern.
     */
    @SuppressLint("InlinedApi")
    private void setSystemUiMode(CaptionState toggle)
    {
        View decorView = getWindow().getDecorView();
        switch (toggle)
        {
            // Showing keeps the layout-stable and full-screen layout flags on Jelly Bean and
            // above, so content stays laid out behind the bars and does not jump when they
            // reappear; below that all flags are cleared.
            case TOGGLE_IN:
                int flagDisplay = 0;
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                {
                    flagDisplay = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                }

                decorView.setSystemUiVisibility(flagDisplay);
                break;
            // Hiding adds hide-navigation from Ice Cream Sandwich, full screen plus the layout
            // flags from Jelly Bean, and immersive from KitKat, so a tap on the photo does not
            // bring the bars back by itself.
            case TOGGLE_OUT:
                flagDisplay = 0;
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                {
                    flagDisplay |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                }
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                {
                    flagDisplay |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                }
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
                {
                    flagDisplay |= View.SYSTEM_UI_FLAG_IMMERSIVE;
                }

                decorView.setSystemUiVisibility(flagDisplay);
                break;
        }
    }

    /**
     * Animates the caption's vertical position in/out of the screen.
     */
    private void animateCaption(final CaptionState state)
    {
        // A running animator is cancelled first so two animations don't fight over captionOffset;
        // cancel also fires its end listener, setting captionVisible for the old direction before
        // the new one starts.
        if (toggleAnimator != null)
        {
            toggleAnimator.cancel();
            toggleAnimator = null;
        }

        if (state == CaptionState.TOGGLE_IN)
        {
            // Both directions start from the current offset; with a 150px caption and a 72px
            // status bar, hiding ends at -222 and showing returns to 0.
            toggleAnimator = ValueAnimator.ofInt(new int[] { captionOffset, 0 });
        }
        else if (state == CaptionState.TOGGLE_OUT)
        {
            toggleAnimator = ValueAnimator.ofInt(new int[] { captionOffset, -captionHeight - CommonUtils.getStatusBarHeight() });
        }

        toggleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                // The animated value is saved to captionOffset before being applied, so the next
                // animation picks up from this frame.
                captionOffset = (Integer)toggleAnimator.getAnimatedValue();
                View captionView = findViewById(R.id.caption);
                captionView.setTranslationY(captionOffset);
            }
        });

        toggleAnimator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                // captionVisible follows the direction that just finished, which is what the tap
                // handler reads to choose the next toggle.
                if (state == CaptionState.TOGGLE_IN)
                {
                    captionVisible.set(true);
                }
                else if (state == CaptionState.TOGGLE_OUT)
                {
                    captionVisible.set(false);
                }
            }
        });

        toggleAnimator.start();
    }

    @Override
    public void onBackPressed()
    {
        // The result carries "curAttr", the page on screen, while items remain, and otherwise
        // "delOrTrashAttr" with lastTrashedAttr, which may be null; "isRevert" is added only after
        // a revert.
        Intent intent = new Intent();

        if (attrList.size() > 0)
        {
            intent.putExtra("curAttr", attrList.get(pagerAdapter.getCurrentPosition()));
        }
        else
        {
            intent.putExtra("delOrTrashAttr", lastTrashedAttr);
        }
        intent.putExtra("isAnyTrashOrDelete", anyTrashOrDelete);
        if (reverted) intent.putExtra("isRevert", true);

        setResult(RESULT_OK, intent);
        finish();
        // Passing zero for both animations makes the activity close without a transition.
        overridePendingTransition(0, 0);
    }

    /**
     * The first call builds the popup and its undo handler, and later calls reuse it; each call
     * restarts the three-second hide timer and sets the cancel listener again.
     */
    private void showUndoPopup(final int index)
    {
        // Updated on every call, so the reused undo handler reinserts at the latest trashed
        // position.
        undoIndex = index;
        if (undoPopup == null)
        {
            undoPopup = new CommonUtils.SafeDialog(this, android.R.style.Widget_PopupWindow);
            LayoutInflater inflater = LayoutInflater.from(this);
            View contentView = inflater.inflate(R.layout.dialog_trash_moved, null);

            TextView undo = (TextView)contentView.findViewById(R.id.undo);
            int themeID = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
            TypedArray attrs = AppMain.getInstance().obtainStyledAttributes(themeID, R.styleable.ThemeAttrs);
            int textColorPrimary    = attrs.getColor(28, 0);
            int textColorSecondary = attrs.getColor(7, 0);
            attrs.recycle();
            ColorStateList textColor = ThemeDrawables.buildStateColorList(textColorPrimary, textColorSecondary);
            undo.setTextColor(textColor);
            undo.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.PhotoViewAct.Undo");
                    Analytics.onEvent(PhotoViewAct.this, "PhotoViewAct_Undo");
                    // Cancelling the popup also stops the hide timer through the cancel listener;
                    // the item is then reset to -1 on a background thread, and the UI step
                    // reinserts it and rebuilds the pager.
                    undoPopup.cancel();

                    final LoadingDialog loadingDialog = new LoadingDialog(PhotoViewAct.this);
                    loadingDialog.show();
                    loadingDialog.setMessage("");
                    loadingDialog.setLoadingProgress(0);

                    new Thread()
                    {
                        public void run()
                        {
                            super.run();

                            try
                            {
                                // The data update is skipped when nothing was trashed or there is
                                // no user data, but the reinsertion below is still posted.
                                if (lastTrashedAttr != null && AppMain.getInstance().hasUserData())
                                {
                                    AppMain.getInstance().getUserData().updatePhotoAttachment(lastTrashedAttr.folderId, lastTrashedAttr.photo.id, -1);
                                }

                                PhotoViewAct.this.postTask(new CommonUtils.Callback()
                                {
                                    @Override
                                    public void onResult()
                                    {
                                        loadingDialog.dismiss();
                                        attrList.add(undoIndex, lastTrashedAttr);
                                        pagerAdapter = new PhotoPagerAdapter(PhotoViewAct.this);
                                        pager.setAdapter(pagerAdapter);
                                        // A fresh adapter again forces every page to be rebuilt,
                                        // and the pager jumps back to the restored item.
                                        pager.setCurrentItem(undoIndex);
                                    }
                                });
                            }
                            catch (Exception e)
                            {
                                Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + e.getMessage());
                                PhotoViewAct.this.postTask(new CommonUtils.Callback()
                                {
                                    @Override
                                    public void onResult()
                                    {
                                        loadingDialog.dismiss();
                                    }
                                });
                            }
                        }
                    }.start();
                }
            });
            undoPopup.setContentView(contentView);
            undoPopup.setCanceledOnTouchOutside(true);
            undoPopup.show();
            AppDialogs.applyBottomWindow(undoPopup);
        }
        else
        {
            undoPopup.show();
        }

        // Cancel the previous timer first, because the method might be called multiple times.
        if (hideTimer != null)
        {
            hideTimer.cancel();
            hideTimer = null;
        }
        // Three seconds in total; the one-second ticks do nothing, and only the finish closes the
        // popup.
        hideTimer = new CountDownTimer(3000, 1000)
        {
            public void onTick(long millisUntilFinished) {}

            public void onFinish()
            {
                undoPopup.cancel();
            }
        };
        hideTimer.start();

        // Clears the timer however the popup is cancelled: by the timer itself, a touch outside,
        // or the undo button.
        undoPopup.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (hideTimer != null)
                {
                    hideTimer.cancel();
                    hideTimer = null;
                }
            }
        });
    }

    /**
     * Holds the activity through a weak reference and reads attrList through it on every call, so
     * the page count follows the live list; it also records which page the pager treats as
     * primary.
     */
    private static class PhotoPagerAdapter extends PagerAdapter
    {
        private WeakReference<PhotoViewAct> activityRef;
        private int position;

        PhotoPagerAdapter(PhotoViewAct activity)
        {
            activityRef = new WeakReference<>(activity);
        }

        public int getCount()
        {
            return activityRef.get().attrList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // Each page's key object is its ImageView, so a view matches only itself.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View) object);
        }

        /**
         * ViewPager calls this for the page on screen; the stored position is what
         * getCurrentPosition returns, and it is 0 until the first call.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object)
        {
            this.position = position;
        }

        int getCurrentPosition()
        {
            return this.position;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Each page is a new full-size ImageView filled from the app's memory cache, given the
            // MATCH_PARENT constants as width and height, and added to the container as its own
            // key.
            PhotoViewAct activity = activityRef.get();

            ImageView imageView = new ImageView(activity);
            ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            params.width  = ViewPager.LayoutParams.MATCH_PARENT;
            params.height = ViewPager.LayoutParams.MATCH_PARENT;
            imageView.setLayoutParams(params);

            PhotoItem attr = activity.attrList.get(position);
            Bitmap bitmap =  AppMain.getInstance().getMemoryCache().display(attr.photo.path, imageView, params.width, params.height);
            imageView.setImageBitmap(bitmap);

            container.addView(imageView);
            return imageView;
        }
    }
}
