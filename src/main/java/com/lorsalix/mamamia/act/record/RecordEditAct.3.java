package com.lorsalix.mamamia.act.record;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.ImageChooserAct;
import com.lorsalix.mamamia.act.photo.PhotoPreViewAct;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.sync.FileUtils;
import com.lorsalix.mamamia.sync.SyncManager;
import com.lorsalix.mamamia.util.AppDialogs;
import com.lorsalix.mamamia.util.ImageUtils;
import com.lorsalix.mamamia.util.KeyboardHelper;
import com.lorsalix.mamamia.util.ThemeDrawables;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RecordEditAct extends ImageChooserAct {

    static final public float DEFAULT_MEASURE = 50f;
    static final public String PUMPING_TICKER_PAUSED_KEY = "PUMPING_TICKER_PAUSED";

    private String recordId = null;
    private CommonUtils.Record recordData = null;
    private CommonUtils.Baby baby;
    private String babyId;
    private long startTime;
    private int recordType;
    private boolean isNewRecord;

    private View focusView;

    /**
     * Moves focus from the note to a placeholder view and hides the keyboard. Returns true only
     * when the note was focused, so callers can consume that tap.
     */
    private boolean clearNoteFocus() {
        final EditText note = (EditText) findViewById(R.id.note);
        if (note.isFocused()) {
            note.clearFocus();
            focusView = findViewById(R.id.focusV);
            focusView.requestFocus();
            KeyboardHelper.hideKeyboard(this);
            return true;
        }
        return false;
    }

    private void adjustNoteLayout() {
        //  调整笔记的大小, 以便做到全屏显示
        final View editPic = findViewById(R.id.editPic);
        final View divider = findViewById(R.id.divider);
        ViewTreeObserver vto = editPic.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // The global layout listener fires on every layout pass. Removing it first
                    // makes the height adjustment run only once.
                    editPic.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    //noinspection deprecation
                    editPic.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) editPic.getLayoutParams();
                View note = findViewById(R.id.noteVL);
                int[] pos = new int[2];
                divider.getLocationOnScreen(pos);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) note.getLayoutParams();
                int screen_h = CommonUtils.getScreenHeight(RecordEditAct.this);
                // Gives the note the rest of the screen below the divider, after subtracting the
                // photo button's height and margins and the note's own margins. For example, with
                // a 1920 px screen, a photo button of 180 + 20 + 20, note margins of 10 + 10 and a
                // divider bottom at 400, the note gets 1920 - 220 - 20 - 400 = 1280 px.
                lp.height = screen_h - (params.topMargin + editPic.getHeight() + params.bottomMargin)
                        - (lp.topMargin + lp.bottomMargin) - (pos[1] + divider.getHeight());
                note.setLayoutParams(lp);

                final View decorView = getWindow().getDecorView();
                // The screen is captured on the next pre-draw, once the new note height has been
                // laid out. An earlier capture would not include the resized note.
                decorView.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                // Removed before capturing so the capture runs once and not on
                                // every frame.
                                decorView.getViewTreeObserver().removeOnPreDrawListener(this);
                                // Stores a full screenshot in a shared static that other code
                                // reads. It is replaced every time this layout pass runs.
                                AppMain.launchBitmap = CommonUtils.captureScreen(RecordEditAct.this);
                                return true;
                            }
                        }
                );
            }
        });

        // The note starts unfocused, with focusV as the placeholder target, so the keyboard does
        // not open on entry.
        focusView = findViewById(R.id.focusV);
        findViewById(R.id.note).clearFocus();
    }

    private void setupEditButton() {
        View rightLayout = findViewById(R.id.rightLayoutFlow);
        if (rightLayout != null) {
            // An existing record (non-empty id) hides the right-side action. Only a new record
            // shows it.
            if (!TextUtils.isEmpty(recordId)) {
                rightLayout.setVisibility(View.GONE);
            } else {
                rightLayout.setVisibility(View.VISIBLE);
                TextView rightText = (TextView) rightLayout.findViewById(R.id.rightTextFlow);
                rightText.setText(getResources().getString(R.string.edit));
                rightLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap that only closes the keyboard does not end the tick.
                        if (clearNoteFocus()) {
                            return;
                        }

                        AppMain.getInstance().getStatDb().recordEvent("UI.Click." + "RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".EndTick");
                        Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_EndTick");

                        // Stops time updates before fixing the time, so the value shown is not
                        // overwritten afterwards.
                        unregisterTimeReceiver();

                        // Ending the tick sets the record time to the moment of the tap.
                        startTime = System.currentTimeMillis();
                        TextView timeTV = (TextView) findViewById(R.id.dateAndTimeI);
                        timeTV.setText(CommonUtils.formatDateTime(RecordEditAct.this, startTime));

                        showDoneLayout();
                    }
                });
            }
        }
    }

    private void setupPhotoButtons() {
        final ImageButton editPicButton = (ImageButton) findViewById(R.id.editPic);
        final TextView newPicView = (TextView) findViewById(R.id.newPic);
        // Both views are needed. Layouts lacking either skip photo handling entirely.
        if (editPicButton == null || newPicView == null)
            return;

        // With a photo, the thumbnail loads after layout. Without one, the "new photo" view takes
        // the button's place.
        if (recordData.photoAttachments.size() > 0) {
            ViewTreeObserver vto = editPicButton.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        editPicButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        //noinspection deprecation
                        editPicButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    for (Map.Entry<CommonUtils.Attachment, Long> entry : recordData.photoAttachments.entrySet()) {
                        final String path = entry.getKey().path;
                        // An empty path skips the fetch and goes straight to loading the local
                        // file.
                        if (!TextUtils.isEmpty(path) && !(new File(path)).exists()) {
                            // The attachment's file is missing locally, so it is fetched by file
                            // name on a background thread. The result is applied through
                            // postCallback.
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    List<String> names = new ArrayList<>();
                                    names.add(FileUtils.getFileName(path));
                                    final List<Bitmap> bitmaps = SyncManager.getInstance().loadPictureBitmaps(names);
                                    // If nothing could be loaded the button keeps its current
                                    // state and no callback is posted.
                                    if (bitmaps.size() > 0) {
                                        postCallback(new CommonUtils.Callback() {
                                            @Override
                                            public void onResult() {
                                                // Without user data the fetched picture is only
                                                // shown, not written back to the local path.
                                                if (AppMain.getInstance().hasUserData()) {
                                                    AppMain.getInstance().getUserData().removeLocalCopy(FileUtils.getFileName(path));

                                                    // Restores the local copy at the original path, so
                                                    // later opens take the file branch below.
                                                    ImageUtils.saveAsJpeg(bitmaps.get(0), path);
                                                }

                                                // Thumbnails are scaled to 180 x 180 to match the
                                                // local-file branch.
                                                Bitmap displayBitmap = ImageUtils.scaleBitmap(bitmaps.get(0), 180, 180);
                                                setPicture(displayBitmap);
                                            }
                                        });
                                    }
                                    super.run();
                                }
                            };
                            thread.start();
                        } else {

                            setPicture(ImageUtils.loadScaledBitmap(path, 180, ExifInterface.ORIENTATION_NORMAL));
                        }
                        // Only the first entry is shown. The record is treated as having at most
                        // one photo.
                        break;
                    }
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout, so the newPic
            // view sits in the same place.
            editPicButton.setVisibility(android.view.View.INVISIBLE);
            editPicButton.setBackgroundDrawable(null);
            newPicView.setVisibility(android.view.View.VISIBLE);
        }

        // Colours come from the stored theme, with AppThemePurple as the default. Each one falls
        // back to 0 if the attribute is missing.
        TypedArray ta = obtainStyledAttributes(
                PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple),
                new int[] {
                        R.attr.bottomAVColor,
                        R.attr.bottomAVHighlightColor,
                        R.attr.textAndIconColorHaveBg,
                        R.attr.textAndIconColorHighlightHaveBg,
                });
        int bottomBarColor = ta.getColor(0, 0);
        int bottomBarHLColor = ta.getColor(1, 0);
        int textAndIconColor = ta.getColor(2, 0);
        int textAndIconHLColor = ta.getColor(3, 0);
        // The TypedArray must be recycled once the four colours are read.
        ta.recycle();

        newPicView.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(bottomBarHLColor, bottomBarColor));
        newPicView.setTextColor(ThemeDrawables.buildStateColorList(textAndIconHLColor, textAndIconColor));

        // One listener serves both views. The view id chooses the menu: a short take/choose menu
        // when no photo exists, and the full preview/take/choose/delete menu otherwise.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the note had focus, the first tap only dismisses the keyboard and does not
                // open the menu.
                if (clearNoteFocus()) {
                    return;
                }
                AppMain.getInstance().getStatDb().recordEvent("UI.Click." + "RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + "." + "Photo.Pop");
                Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Photo_Pop");
                switch (v.getId()) {
                case R.id.newPic: {
                    int labels[][] = {
                            {R.string.photo_take, R.string.photo_choose},
                            {R.string.cancel},
                    };

                    // A one-slot array lets the anonymous listeners refer to the dialog, which
                    // only exists after showIosListDialog returns below.
                    final Dialog dialogs[] = new Dialog[1];
                    AdapterView.OnItemClickListener itemClickListener[] = {
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    TextView textClicked = (TextView) view;
                                    //  1. 拍摄
                                    if (textClicked.getText().toString().compareTo(getResources().getString(R.string.photo_take)) == 0) {
                                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select." + "RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + "." + "Photo.Pop." + "Take");
                                        Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Photo_Pop_Take");
                                        captureImage(new ImageResultListener() {
                                            @Override
                                            public void onImageResult(Bitmap bitmap, String path) {
                                                // Enforces one photo per record: a single existing
                                                // photo is replaced by the new one. Its file is
                                                // deleted here first.
                                                if (recordData.photoAttachments.size() == 1) {
                                                    for (Map.Entry<CommonUtils.Attachment, Long> entry : recordData.photoAttachments.entrySet()) {
                                                        if (!TextUtils.isEmpty(entry.getKey().path)) {
                                                            new File(entry.getKey().path).delete();
                                                        }
                                                    }
                                                    recordData.photoAttachments.clear();
                                                }
                                                // New attachments are stored with the value -1.
                                                recordData.photoAttachments.put(new CommonUtils.Attachment(path), (long) -1);
                                                Bitmap displayBitmap = ImageUtils.loadScaledBitmap(path, 180, ExifInterface.ORIENTATION_NORMAL);
                                                setPicture(displayBitmap);
                                            }
                                        });
                                    }
                                    //  从相册选择
                                    else if (textClicked.getText().toString().compareTo(getResources().getString(R.string.photo_choose)) == 0) {
                                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select." + "RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + "." + "Photo.Pop." + "Choose");
                                        Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Photo_Pop_Choose");
                                        pickImage(new ImageResultListener() {
                                            @Override
                                            public void onImageResult(Bitmap bitmap, String path) {
                                                if (recordData.photoAttachments.size() == 1) {
                                                    recordData.photoAttachments.clear();
                                                    for (Map.Entry<CommonUtils.Attachment, Long> entry : recordData.photoAttachments.entrySet()) {
                                                        if (!TextUtils.isEmpty(entry.getKey().path)) {
                                                            new File(entry.getKey().path).delete();
                                                        }
                                                    }
                                                }
                                                recordData.photoAttachments.put(new CommonUtils.Attachment(path), (long) -1);
                                                Bitmap displayBitmap = ImageUtils.loadScaledBitmap(path, 180, ExifInterface.ORIENTATION_NORMAL);
                                                setPicture(displayBitmap);
                                            }
                                        }, true);
                                    }

                                    // The menu closes right after the pick or capture starts. The
                                    // result arrives later through the listener.
                                    dialogs[0].cancel();
                                }
                            },
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select." + "RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + "." + "Photo.Pop." + "Cancel");
                                    Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Photo_Pop_Cancel");
                                    dialogs[0].cancel();
                                }
                            },
                    };

                    dialogs[0] = AppDialogs.showIosListDialog(RecordEditAct.this, labels, itemClickListener);
                    break;
                }
                case R.id.editPic: {
                    int labels[][] = {
                            {R.string.photo_preview, R.string.photo_take, R.string.photo_choose, R.string.photo_delete},
                            {R.string.cancel},
                    };
                    // Slot 0 holds the main photo menu and slot 1 the delete confirmation opened
                    // from inside it. Each listener cancels only its own dialog.
                    final Dialog dialogs[] = new Dialog[2];
                    AdapterView.OnItemClickListener itemClickListener[] = {
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    TextView textClicked = (TextView) view;
                                    //  1. 拍摄
                                    if (textClicked.getText().toString().compareTo(getResources().getString(R.string.photo_take)) == 0) {
                                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select." + "RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + "." + "Photo.Pop." + "Take");
                                        Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Photo_Pop_Take");
                                        captureImage(new ImageResultListener() {
                                            @Override
                                            public void onImageResult(Bitmap bitmap, String path) {
                                                // Here the old attachment is only detached. Its file
                                                // is not deleted.
                                                if (recordData.photoAttachments.size() == 1) {
                                                    recordData.photoAttachments.clear();
                                                }
                                                recordData.photoAttachments.put(new CommonUtils.Attachment(path), (long) -1);
                                                Bitmap displayBitmap = ImageUtils.loadScaledBitmap(path, 180, ExifInterface.ORIENTATION_NORMAL);
                                                setPicture(displayBitmap);
                                            }
                                        });
                                    }
                                    //  从相册选择
                                    else if (textClicked.getText().toString().compareTo(getResources().getString(R.string.photo_choose)) == 0) {
                                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select." + "RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + "." + "Photo.Pop." + "Choose");
                                        Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Photo_Pop_Choose");
                                        pickImage(new ImageResultListener() {
                                            @Override
                                            public void onImageResult(Bitmap bitmap, String path) {
                                                if (recordData.photoAttachments.size() == 1) {
                                                    recordData.photoAttachments.clear();
                                                }
                                                recordData.photoAttachments.put(new CommonUtils.Attachment(path), (long) -1);
                                                Bitmap displayBitmap = ImageUtils.loadScaledBitmap(path, 180, ExifInterface.ORIENTATION_NORMAL);
                                                setPicture(displayBitmap);
                                            }
                                        }, true);
                                    }
                                    //预览
                                    else if (textClicked.getText().toString().compareTo(getResources().getString(R.string.photo_preview)) == 0) {
                                        Intent intent = new Intent(RecordEditAct.this, PhotoPreViewAct.class);
                                        String imagePath = "";
                                        // Passes the path of the last key iterated. With a single
                                        // photo this is that photo. With no photo it is the empty
                                        // string.
                                        for (CommonUtils.Attachment attach : recordData.photoAttachments.keySet()) {
                                            imagePath = attach.path;
                                        }
                                        intent.putExtra("imagePath", imagePath);
                                        startActivity(intent);
                                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                    }
                                    //删除
                                    else if (textClicked.getText().toString().compareTo(getResources().getString(R.string.photo_delete)) == 0) {
                                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select." + "RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + "." + "Photo.Pop." + "Delete");
                                        Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Photo_Pop_Delete");
                                        String path = null;
                                        // Takes the first attachment with a non-null path. If all
                                        // paths are null, path stays null and the else branch
                                        // clears the attachments.
                                        for (Map.Entry<CommonUtils.Attachment, Long> entry : recordData.photoAttachments.entrySet()) {
                                            path = entry.getKey().path;
                                            if (path != null) {
                                                break;
                                            }
                                        }

                                        // A file is deleted from disk, and only after
                                        // confirmation, only when its path lies under both the app
                                        // and baby photo directories. Any other path is just
                                        // detached from the record and the file is left in place.
                                        if (!TextUtils.isEmpty(path)
                                                && path.contains(MamaMiaCommon.appDir)
                                                && path.contains(MamaMiaCommon.babyPhotoDir)) {
                                            final String pathToDelete = path;
                                            int labels[][] = {
                                                    {R.string.photo_delete},
                                                    {R.string.cancel},
                                            };
                                            AdapterView.OnItemClickListener itemClickListener[] = {
                                                    new AdapterView.OnItemClickListener() {
                                                        @Override
                                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select." + "RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + "." + "Photo.Pop." + "Delete.Pop." + "Del");
                                                            File file = new File(pathToDelete);
                                                            if (file.exists()) {
                                                                file.delete();
                                                            }

                                                            recordData.photoAttachments.clear();
                                                            // An immediate deferred save happens only for an
                                                            // existing, unfinished timed record. New or finished
                                                            // records keep the removal in memory until saved
                                                            // elsewhere.
                                                            if (isTimedRecordType()) {
                                                                if (!isNewRecord && !recordData.isDone) {
                                                                    saveRecordDeferred();
                                                                }
                                                            }

                                                            editPicButton.setBackgroundDrawable(null);
                                                            editPicButton.setVisibility(android.view.View.INVISIBLE);
                                                            newPicView.setVisibility(android.view.View.VISIBLE);
                                                            dialogs[1].cancel();
                                                        }
                                                    },
                                                    new AdapterView.OnItemClickListener() {
                                                        @Override
                                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select." + "RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + "." + "Photo.Pop." + "Delete.Pop." + "Cancel");
                                                            dialogs[1].cancel();
                                                        }
                                                    },
                                            };
                                            dialogs[1] = AppDialogs.showIosListDialog(RecordEditAct.this, labels, itemClickListener);
                                        } else {

                                            recordData.photoAttachments.clear();
                                            if (isTimedRecordType()) {
                                                if (!isNewRecord && !recordData.isDone) {
                                                    saveRecordDeferred();
                                                }
                                            }

                                            editPicButton.setBackgroundDrawable(null);
                                            editPicButton.setVisibility(android.view.View.INVISIBLE);
                                            newPicView.setVisibility(android.view.View.VISIBLE);
                                        }
                                    }
                                    // Closes the main menu in every case. The delete confirmation,
                                    // if shown, stays open in slot 1.
                                    dialogs[0].cancel();
                                }
                            },
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    dialogs[0].cancel();
                                }
                            },
                    };
                    dialogs[0] = AppDialogs.showIosListDialog(RecordEditAct.this, labels, itemClickListener);
                    break;
                }
                }
            }
        };

        newPicView.setOnClickListener(onClickListener);
        editPicButton.setOnClickListener(onClickListener);
    }


}
