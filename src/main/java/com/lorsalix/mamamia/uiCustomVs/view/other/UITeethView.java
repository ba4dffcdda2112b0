/*
 * Shows a chart of twenty teeth for the baby whose id is stored in preferences, and lets the user
 * record a grow date and a draw date for each tooth. After inflation, setupTeeth replaces the
 * placeholder entries in teeth with stored records, tints each icon by whether it has a date, and
 * wires a click handler per tooth. Tapping a tooth lays a translucent cover over the chart, with
 * an enlarged icon, the tooth's name, connector lines and an inflated edit panel. Dates picked
 * there are checked, then routed through listeners keyed by tooth index, which update the labels,
 * re-tint the icons and save the entry.
 */
package com.lorsalix.mamamia.uiCustomVs.view.other;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.uiCustomVs.view.picker.UIPickerView;
import com.lorsalix.mamamia.util.AppDialogs;
import com.lorsalix.mamamia.util.ThemeDrawables;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

public class UITeethView extends FrameLayout {

    /**
     * Pixel length of the short horizontal stub drawn beside a tooth near the centre; it is also
     * added to the long line's width and used as its left offset.
     */
    private static final int LINE_LENGTH = 30;
    /**
     * Fraction of this view's width given to the edit panel; for a 1000 px wide view the panel is
     * 440 px wide.
     */
    private static final float LAYOUT_WIDTH_RATIO = 0.44f;
    /**
     * Index constants for the twenty teeth; indices 0–9 are treated as the upper row and 10–19 as
     * the lower row when placing the name and lines.
     */
    public static final int TOOTH_INDEX_0 = 0;
    public static final int TOOTH_INDEX_1 = 1;
    public static final int TOOTH_INDEX_2 = 2;
    public static final int TOOTH_INDEX_3 = 3;
    public static final int TOOTH_INDEX_4 = 4;
    public static final int TOOTH_INDEX_5 = 5;
    public static final int TOOTH_INDEX_6 = 6;
    public static final int TOOTH_INDEX_7 = 7;
    public static final int TOOTH_INDEX_8 = 8;
    public static final int TOOTH_INDEX_9 = 9;
    public static final int TOOTH_INDEX_10 = 10;
    public static final int TOOTH_INDEX_11 = 11;
    public static final int TOOTH_INDEX_12 = 12;
    public static final int TOOTH_INDEX_13 = 13;
    public static final int TOOTH_INDEX_14 = 14;
    public static final int TOOTH_INDEX_15 = 15;
    public static final int TOOTH_INDEX_16 = 16;
    public static final int TOOTH_INDEX_17 = 17;
    public static final int TOOTH_INDEX_18 = 18;
    public static final int TOOTH_INDEX_19 = 19;
    /**
     * Sentinel for a date that is not set; it is compared by equality throughout, shows as the
     * not-set text, and a tooth with both dates at this value is deleted when saved.
     */
    public static final long NO_TIME = -1L;

    /**
     * One time listener per tooth index; put replaces an earlier entry for the same index, and the
     * cover's click removes it.
     */
    private TreeMap<Integer, TeethTimeListener> listeners = new TreeMap<>();
    /**
     * Read once when the view is built, with "-1" as the default meaning no baby; it must stay
     * declared above teeth, because field initializers run in order and every placeholder entry
     * copies this value.
     */
    private String currentBabyId = PreferenceStore.getInstance().getString("CURRENT_BABY_ID", "-1");
    /**
     * Preference key for whether the reference-time markers are shown; it defaults to false when
     * absent.
     */
    public static final String REF_TIME_KEY = "KEY_SHOW_TEETH_REF_TIME";

    public UITeethView(Context context) {
        super(context);
    }

    public UITeethView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UITeethView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private Drawable buildToothIcon(ToothEntry e) {
        // Rasterises the icon at its intrinsic size into an ARGB_8888 bitmap, so the tint wraps a
        // fresh bitmap rather than the original drawable. Setting the bounds first is needed
        // because a drawable paints only inside its bounds; this also changes e.icon's bounds. The
        // tint is the quaternary colour when neither date is set, and the senary colour when at
        // least one is.
        Bitmap tempBitmap = Bitmap.createBitmap(e.icon.getIntrinsicWidth(), e.icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(tempBitmap);
        e.icon.setBounds(0, 0, e.icon.getIntrinsicWidth(), e.icon.getIntrinsicHeight());
        e.icon.draw(tempCanvas);
        if (!hasAnyTime(e)) {
            return new ThemeDrawables.TintedBitmapDrawable(getContext().getResources(), tempBitmap, ThemeDrawables.ThemeColors.getQuaternaryColor());
        } else {
            return new ThemeDrawables.TintedBitmapDrawable(getContext().getResources(), tempBitmap, ThemeDrawables.ThemeColors.getSenaryColor());
        }
    }

    /**
     * Placeholder entries built during field initialization, after the super constructor, so
     * getContext() is already usable; each has both dates unset. Entry i holds drawable
     * ic_teeth_(i+1), and setupTeeth swaps in stored records where they exist.
     */
    final ToothEntry[] teeth = {new ToothEntry(currentBabyId, TOOTH_INDEX_0, getContext().getResources().getDrawable(R.drawable.ic_teeth_1), NO_TIME, NO_TIME),
            new ToothEntry(currentBabyId, TOOTH_INDEX_1, getContext().getResources().getDrawable(R.drawable.ic_teeth_2), NO_TIME, NO_TIME),
            new ToothEntry(currentBabyId, TOOTH_INDEX_2, getContext().getResources().getDrawable(R.drawable.ic_teeth_3), NO_TIME, NO_TIME),
            new ToothEntry(currentBabyId, TOOTH_INDEX_3, getContext().getResources().getDrawable(R.drawable.ic_teeth_4), NO_TIME, NO_TIME),
            new ToothEntry(currentBabyId, TOOTH_INDEX_4, getContext().getResources().getDrawable(R.drawable.ic_teeth_5), NO_TIME, NO_TIME),
            new ToothEntry(currentBabyId, TOOTH_INDEX_5, getContext().getResources().getDrawable(R.drawable.ic_teeth_6), NO_TIME, NO_TIME),
            new ToothEntry(currentBabyId, TOOTH_INDEX_6, getContext().getResources().getDrawable(R.drawable.ic_teeth_7), NO_TIME, NO_TIME),
            new ToothEntry(currentBabyId, TOOTH_INDEX_7, getContext().getResources().getDrawable(R.drawable.ic_teeth_8), NO_TIME, NO_TIME),
            new ToothEntry(currentBabyId, TOOTH_INDEX_8, getContext().getResources().getDrawable(R.drawable.ic_teeth_9), NO_TIME, NO_TIME),
            new ToothEntry(currentBabyId, TOOTH_INDEX_9, getContext().getResources().getDrawable(R.drawable.ic_teeth_10), NO_TIME, NO_TIME),
            new ToothEntry(currentBabyId, TOOTH_INDEX_10, getContext().getResources().getDrawable(R.drawable.ic_teeth_11), NO_TIME, NO_TIME),
            new ToothEntry(currentBabyId, TOOTH_INDEX_11, getContext().getResources().getDrawable(R.drawable.ic_teeth_12), NO_TIME, NO_TIME),
            new ToothEntry(currentBabyId, TOOTH_INDEX_12, getContext().getResources().getDrawable(R.drawable.ic_teeth_13), NO_TIME, NO_TIME),
            new ToothEntry(currentBabyId, TOOTH_INDEX_13, getContext().getResources().getDrawable(R.drawable.ic_teeth_14), NO_TIME, NO_TIME),
            new ToothEntry(currentBabyId, TOOTH_INDEX_14, getContext().getResources().getDrawable(R.drawable.ic_teeth_15), NO_TIME, NO_TIME),
            new ToothEntry(currentBabyId, TOOTH_INDEX_15, getContext().getResources().getDrawable(R.drawable.ic_teeth_16), NO_TIME, NO_TIME),
            new ToothEntry(currentBabyId, TOOTH_INDEX_16, getContext().getResources().getDrawable(R.drawable.ic_teeth_17), NO_TIME, NO_TIME),
            new ToothEntry(currentBabyId, TOOTH_INDEX_17, getContext().getResources().getDrawable(R.drawable.ic_teeth_18), NO_TIME, NO_TIME),
            new ToothEntry(currentBabyId, TOOTH_INDEX_18, getContext().getResources().getDrawable(R.drawable.ic_teeth_19), NO_TIME, NO_TIME),
            new ToothEntry(currentBabyId, TOOTH_INDEX_19, getContext().getResources().getDrawable(R.drawable.ic_teeth_20), NO_TIME, NO_TIME),
    };


    @Override
    protected void onFinishInflate() {
        // setupTeeth looks up child views such as check1 and teeth1–teeth20, so it can only run
        // once the layout's children have been inflated.
        super.onFinishInflate();

        setupTeeth();
    }

    private ImageView findToothView(int index) {
        // Maps a zero-based index to the view with id teeth(index+1), for example 0 to teeth1 and
        // 19 to teeth20; any other index returns null, which the caller skips.
        ImageView toothView = null;
        if (index + 1 == 1) {
            toothView = (ImageView) this.findViewById(R.id.teeth1);
        } else if (index + 1 == 2) {
            toothView = (ImageView) this.findViewById(R.id.teeth2);
        } else if (index + 1 == 3) {
            toothView = (ImageView) this.findViewById(R.id.teeth3);
        } else if (index + 1 == 4) {
            toothView = (ImageView) this.findViewById(R.id.teeth4);
        } else if (index + 1 == 5) {
            toothView = (ImageView) this.findViewById(R.id.teeth5);
        } else if (index + 1 == 6) {
            toothView = (ImageView) this.findViewById(R.id.teeth6);
        } else if (index + 1 == 7) {
            toothView = (ImageView) this.findViewById(R.id.teeth7);
        } else if (index + 1 == 8) {
            toothView = (ImageView) this.findViewById(R.id.teeth8);
        } else if (index + 1 == 9) {
            toothView = (ImageView) this.findViewById(R.id.teeth9);
        } else if (index + 1 == 10) {
            toothView = (ImageView) this.findViewById(R.id.teeth10);
        } else if (index + 1 == 11) {
            toothView = (ImageView) this.findViewById(R.id.teeth11);
        } else if (index + 1 == 12) {
            toothView = (ImageView) this.findViewById(R.id.teeth12);
        } else if (index + 1 == 13) {
            toothView = (ImageView) this.findViewById(R.id.teeth13);
        } else if (index + 1 == 14) {
            toothView = (ImageView) this.findViewById(R.id.teeth14);
        } else if (index + 1 == 15) {
            toothView = (ImageView) this.findViewById(R.id.teeth15);
        } else if (index + 1 == 16) {
            toothView = (ImageView) this.findViewById(R.id.teeth16);
        } else if (index + 1 == 17) {
            toothView = (ImageView) this.findViewById(R.id.teeth17);
        } else if (index + 1 == 18) {
            toothView = (ImageView) this.findViewById(R.id.teeth18);
        } else if (index + 1 == 19) {
            toothView = (ImageView) this.findViewById(R.id.teeth19);
        } else if (index + 1 == 20) {
            toothView = (ImageView) this.findViewById(R.id.teeth20);
        }
        return toothView;
    }

    /**
     * 依据编号获取牙齿名称
     *
     * @param index 牙齿编号
     * @return 名称
     */
    private String getToothName(int index) {
        // Indices 0–4 go from second molar to central incisor and 5–9 repeat them in reverse, so
        // the upper row is mirrored; 10–19 do the same with the submaxillary strings. Indices
        // outside 0–19 return null.
        String name = null;
        if (index + 1 == 1) {
            name = getResources().getString(R.string.teeth_maxillary_second_molars);
        } else if (index + 1 == 2) {
            name = getResources().getString(R.string.teeth_maxillary_first_molars);
        } else if (index + 1 == 3) {
            name = getResources().getString(R.string.teeth_maxillary_canine_teeth);
        } else if (index + 1 == 4) {
            name = getResources().getString(R.string.teeth_maxillary_lateral_incisors);
        }  else if (index + 1 == 5) {
            name = getResources().getString(R.string.teeth_maxillary_central_incisors);
        } else if (index + 1 == 6) {
            name = getResources().getString(R.string.teeth_maxillary_central_incisors);
        } else if (index + 1 == 7) {
            name = getResources().getString(R.string.teeth_maxillary_lateral_incisors);
        } else if (index + 1 == 8) {
            name = getResources().getString(R.string.teeth_maxillary_canine_teeth);
        } else if (index + 1 == 9) {
            name = getResources().getString(R.string.teeth_maxillary_first_molars);
        } else if (index + 1 == 10) {
            name = getResources().getString(R.string.teeth_maxillary_second_molars);
        } else if (index + 1 == 11) {
            name = getResources().getString(R.string.teeth_submaxillary_second_molars);
        } else if (index + 1 == 12) {
            name = getResources().getString(R.string.teeth_submaxillary_first_molars);
        } else if (index + 1 == 13) {
            name = getResources().getString(R.string.teeth_submaxillary_canine_teeth);
        } else if (index + 1 == 14) {
            name = getResources().getString(R.string.teeth_submaxillary_lateral_incisors);
        } else if (index + 1 == 15) {
            name = getResources().getString(R.string.teeth_submaxillary_central_incisors);
        } else if (index + 1 == 16) {
            name = getResources().getString(R.string.teeth_submaxillary_central_incisors);
        } else if (index + 1 == 17) {
            name = getResources().getString(R.string.teeth_submaxillary_lateral_incisors);
        } else if (index + 1 == 18) {
            name = getResources().getString(R.string.teeth_submaxillary_canine_teeth);
        } else if (index + 1 == 19) {
            name = getResources().getString(R.string.teeth_submaxillary_first_molars);
        } else if (index + 1 == 20) {
            name = getResources().getString(R.string.teeth_submaxillary_second_molars);
        }
        return name;
    }

    /**
     * 依据编号获取牙齿描述
     *
     * @param index 牙齿编号
     * @return 描述
     */
    private String getToothDescription(int index) {
        // Uses the same mirrored order as getToothName, with the description strings in place of
        // the names; out-of-range indices return null.
        String desc = null;
        if (index + 1 == 1) {
            desc = getResources().getString(R.string.teeth_desc_maxillary_second_molars);
        } else if (index + 1 == 2) {
            desc = getResources().getString(R.string.teeth_desc_maxillary_first_molars);
        } else if (index + 1 == 3) {
            desc = getResources().getString(R.string.teeth_desc_maxillary_canine_teeth);
        } else if (index + 1 == 4) {
            desc = getResources().getString(R.string.teeth_desc_maxillary_lateral_incisors);
        } else if (index + 1 == 5) {
            desc = getResources().getString(R.string.teeth_desc_maxillary_central_incisors);
        } else if (index + 1 == 6) {
            desc = getResources().getString(R.string.teeth_desc_maxillary_central_incisors);
        } else if (index + 1 == 7) {
            desc = getResources().getString(R.string.teeth_desc_maxillary_lateral_incisors);
        } else if (index + 1 == 8) {
            desc = getResources().getString(R.string.teeth_desc_maxillary_canine_teeth);
        } else if (index + 1 == 9) {
            desc = getResources().getString(R.string.teeth_desc_maxillary_first_molars);
        } else if (index + 1 == 10) {
            desc = getResources().getString(R.string.teeth_desc_maxillary_second_molars);
        } else if (index + 1 == 11) {
            desc = getResources().getString(R.string.teeth_desc_submaxillary_second_molars);
        } else if (index + 1 == 12) {
            desc = getResources().getString(R.string.teeth_desc_submaxillary_first_molars);
        } else if (index + 1 == 13) {
            desc = getResources().getString(R.string.teeth_desc_submaxillary_canine_teeth);
        } else if (index + 1 == 14) {
            desc = getResources().getString(R.string.teeth_desc_submaxillary_lateral_incisors);
        } else if (index + 1 == 15) {
            desc = getResources().getString(R.string.teeth_desc_submaxillary_central_incisors);
        } else if (index + 1 == 16) {
            desc = getResources().getString(R.string.teeth_desc_submaxillary_central_incisors);
        } else if (index + 1 == 17) {
            desc = getResources().getString(R.string.teeth_desc_submaxillary_lateral_incisors);
        } else if (index + 1 == 18) {
            desc = getResources().getString(R.string.teeth_desc_submaxillary_canine_teeth);
        } else if (index + 1 == 19) {
            desc = getResources().getString(R.string.teeth_desc_submaxillary_first_molars);
        } else if (index + 1 == 20) {
            desc = getResources().getString(R.string.teeth_desc_submaxillary_second_molars);
        }
        return desc;
    }

    /**
     * Baby record for currentBabyId, loaded in setupTeeth; the date checks read its birthday
     * field.
     */
    CommonUtils.Baby babyRecord;

    private void setupTeeth() {
        // The "-1" default means no baby id is stored. The context is cast to Activity, so this
        // view has to be hosted directly by an activity for the finish to work.
        if (currentBabyId.compareTo("-1") == 0) {
            // 没有宝宝信息的情况下，就直接关闭界面
            ((Activity) getContext()).finish();
            return;
        }

        // Reset before lookup so that, with no user data or no matching baby, the method returns
        // and none of the listeners below are wired.
        babyRecord = null;

        if (AppMain.getInstance().hasUserData()) {
            babyRecord = AppMain.getInstance().getUserData().getBaby(currentBabyId);
        }

        if (babyRecord == null) {
            return;
        }

        // 遍历所有牙齿信息
        for (int j = 0; j <= 19; j++) {
            try {
                ToothEntry e = null;

                if (AppMain.getInstance().hasUserData()) {
                    e = AppMain.getInstance().getUserData().getTooth(currentBabyId, j);
                } else {
                    return;
                }

                if (e == null) {
                    continue;
                }
                // Takes the bitmap from the placeholder's drawable, because the stored entry
                // arrives without a usable icon; the tint here is always quaternary because
                // placeholders have no dates, and it is rebuilt from the stored dates when the
                // tooth is laid out.
                e.icon = buildToothIcon(teeth[j]);
                teeth[j] = e;
            } catch (Exception ex) {
                Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + ex.getMessage());
                break;
            }
        }

        // FrameLayout skips onDraw by default; this turns drawing back on for the view.
        setWillNotDraw(false);

        final UISwitchCheckBox check = (UISwitchCheckBox) findViewById(R.id.check1);
        // The checkbox starts from the saved preference, and toggling it writes the preference,
        // refreshes the markers, and records a check or uncheck event in both the stat store and
        // Analytics.
        check.setChecked(isShowReferencedTime());
        check.addListener(new UISwitchCheckBox.ToggleListener() {
            @Override
            public void onToggled(boolean checked) {
                setShowReferencedTime(checked);
                if (checked) {
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Check.TeethEditAct.RefTime");
                    Analytics.onEvent(getContext(), "TeethEditAct_RefTime");
                } else {
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Uncheck.TeethEditAct.RefTime");
                    Analytics.onEvent(getContext(), "TeethEditAct_RefTime_Uncheck");

                }
            }
        });


        // Applies the saved preference once at startup, so the markers match the checkbox before
        // any toggle.
        refreshTimeVisibility();

        // 计算最大的牙齿尺寸
        for (ToothEntry e : teeth) {
            int width = e.icon.getIntrinsicWidth();
            int height = e.icon.getIntrinsicHeight();
            double speedWidth = Math.pow(height, 2);
            double theLegth = Math.pow(Math.pow(width, 2) + speedWidth, 0.5);
            if (maxToothSize < theLegth) {
                maxToothSize = (int) (theLegth - 10);
            }
        }


        // 为每个牙齿设置图标和点击事件
        for (int i = 0; i < teeth.length; i++) {
            // Copied into a final local so the anonymous listeners below can capture the index of
            // this pass.
            final int currentId = i;


            final ImageView toothView = findToothView(i);

            // 没有对应的牙齿icon，直接跳过
            if (toothView == null) {
                continue;
            }

            // View树观察者
            ViewTreeObserver vto = toothView.getViewTreeObserver();
            // Waits for the first layout pass and then detaches itself, so the body runs once per
            // tooth; the two remove calls are the API 16+ name and the older deprecated name of
            // the same method.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    final int toothIndex = currentId;
                    if (Build.VERSION.SDK_INT >= 16) {
                        toothView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        toothView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    // Reads the entry at layout time, after the stored records have replaced the
                    // placeholders, so the tint reflects the stored dates.
                    final ToothEntry tooth = teeth[toothIndex];

                    toothView.setImageDrawable(buildToothIcon(tooth));
                    toothView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.TeethEditAct." + CommonUtils.TagMapper.getTeethName(toothIndex) + ".Pop");
                            Analytics.onEvent(getContext(), "TeethEditAct_TeethName_Pop");

                            // Hides the original tooth while the cover shows an enlarged copy in
                            // its place; the cover's click makes it visible again.
                            toothView.setVisibility(INVISIBLE);

                            // Registers the handler that dispatchGrowTime and dispatchDrawTime
                            // call for this tooth. It looks up grow, draw and coverIcon with
                            // findViewById on this view, which finds the edit panel's and cover's
                            // views because both are added beneath this view before any date can
                            // be picked.
                            putListener(toothIndex, new TeethTimeListener() {
                                @Override
                                public void onGrowTimeSet(long time) {
                                    final TextView grow = (TextView) findViewById(R.id.grow);
                                    // NO_TIME shows the not-set text; any other value is formatted
                                    // as a date from its millisecond timestamp.
                                    if (time == NO_TIME) {
                                        grow.setText(getResources().getString(R.string.not_set_yet));
                                    } else {
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTimeInMillis(time);
                                        grow.setText(CommonUtils.formatDate(calendar));
                                    }
                                    // Stores the new date before rebuilding the icons, so
                                    // buildToothIcon sees it and the tint changes once the first
                                    // date is set or the last one is cleared; saveTooth then
                                    // persists or deletes the entry.
                                    teeth[toothIndex].growTime = time;

                                    toothView.setImageDrawable(buildToothIcon(tooth));

                                    ImageView icon = (ImageView) findViewById(R.id.coverIcon);
                                    icon.setImageDrawable(buildToothIcon(tooth));
                                    saveTooth(teeth[toothIndex]);
                                }

                                @Override
                                public void onDrawTimeSet(long time) {
                                    final TextView draw = (TextView) findViewById(R.id.draw);
                                    if (time == NO_TIME) {
                                        draw.setText(getResources().getString(R.string.not_set_yet));
                                    } else {
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTimeInMillis(time);
                                        draw.setText(CommonUtils.formatDate(calendar));
                                    }
                                    // Follows the same order as the grow handler: store the date,
                                    // re-tint the chart icon and the enlarged icon, then save.
                                    teeth[toothIndex].drawTime = time;
                                    toothView.setImageDrawable(buildToothIcon(tooth));

                                    ImageView icon = (ImageView) findViewById(R.id.coverIcon);
                                    icon.setImageDrawable(buildToothIcon(tooth));
                                    saveTooth(teeth[toothIndex]);
                                }
                            });

                            // Full-size overlay in the secondary theme colour at 85% opacity; it
                            // is added to this view last, so it sits above the chart and takes
                            // taps outside the edit panel.
                            final FrameLayout cover = new FrameLayout(getContext());
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                            cover.setBackgroundDrawable(new ColorDrawable(ThemeDrawables.ThemeColors.getSecondaryColor()));
                            cover.setLayoutParams(layoutParams);
                            cover.setAlpha(0.85f);
                            cover.setId(R.id.cover);
                            cover.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Dismissing the cover undoes the tap: the tooth reappears,
                                    // the overlay and everything in it are removed, and the index
                                    // loses its listener, so a later picker result for it would
                                    // find none.
                                    toothView.setVisibility(VISIBLE);
                                    removeView(cover);
                                    removeListener(toothIndex);
                                }
                            });

                            final FrameLayout coverIconPanel = new FrameLayout(getContext());
                            int left;
                            FrameLayout.LayoutParams coverIconLayoutParams = new FrameLayout.LayoutParams(maxToothSize, maxToothSize);
                            // Centres the maxToothSize square on the tooth's icon in this view's
                            // coordinates. It adds the first child's offset to the tooth view's
                            // own position, then subtracts half the size difference. Example:
                            // tooth x 100, child x 20, size 40, icon width 30 gives 100 + 20 - 5 =
                            // 115.
                            left = (int) (toothView.getX() + getChildAt(0).getX() - (maxToothSize - tooth.icon.getIntrinsicWidth()) / 2.0f);
                            int top = (int) (toothView.getY() + getChildAt(0).getY() - (maxToothSize - tooth.icon.getIntrinsicHeight()) / 2.0f);
                            coverIconLayoutParams.leftMargin = left;
                            coverIconLayoutParams.topMargin = top;
                            // Background shape for the square in the senary colour, with
                            // maxToothSize / 2 passed as the second argument; for a size of 40
                            // that is 20.
                            coverIconPanel.setBackgroundDrawable(ThemeDrawables.buildSolidShape(3, maxToothSize / 2, ThemeDrawables.ThemeColors.getSenaryColor(), 0));
                            coverIconPanel.setLayoutParams(coverIconLayoutParams);

                            final ImageView coverIcon = new ImageView(getContext());
                            coverIcon.setId(R.id.coverIcon);
                            FrameLayout.LayoutParams coverIconLayoutParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                            // Offsets the icon inside the square by half the spare space, so that
                            // for a size of 40 and an icon 30 wide it sits 5 px in from the left.
                            int coverLeftMargin = (int) ((maxToothSize - tooth.icon.getIntrinsicWidth()) / 2.0f);
                            int coverTopMargin = (int) ((maxToothSize - tooth.icon.getIntrinsicHeight()) / 2.0f);
                            coverIconLayoutParams2.leftMargin = coverLeftMargin;
                            coverIconLayoutParams2.topMargin = coverTopMargin;
                            coverIcon.setImageDrawable(buildToothIcon(tooth));
                            coverIcon.setLayoutParams(coverIconLayoutParams2);
                            coverIconPanel.addView(coverIcon);
                            cover.addView(coverIconPanel);
                            LayoutInflater inflater = LayoutInflater.from(getContext());
                            // Inflated with no parent, so it gets its layout params later, when it
                            // is added to the cover.
                            final View editPanel = inflater.inflate(R.layout.widget_teetch_edit, null);
                            final View rowI = editPanel.findViewById(R.id.rowI);
                            final View rowII = editPanel.findViewById(R.id.rowII);
                            final TextView grow = (TextView) editPanel.findViewById(R.id.grow);
                            final TextView draw = (TextView) editPanel.findViewById(R.id.draw);
                            // One Calendar serves both labels; each setTimeInMillis overwrites the
                            // previous value before formatting.
                            Calendar calendar = Calendar.getInstance();
                            if (tooth.growTime == NO_TIME) {
                                grow.setText(getResources().getString(R.string.not_set_yet));
                            } else {
                                calendar.setTimeInMillis(tooth.growTime);
                                grow.setText(CommonUtils.formatDate(calendar));
                            }

                            if (tooth.drawTime == NO_TIME) {
                                draw.setText(getResources().getString(R.string.not_set_yet));
                            } else {
                                calendar.setTimeInMillis(tooth.drawTime);
                                draw.setText(CommonUtils.formatDate(calendar));
                            }

                            final Activity activity = (Activity) getContext();
                            OnClickListener onClickListener = new OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    // Both rows share this handler, and the clicked row's id
                                    // chooses between grow and draw. Each branch logs an event,
                                    // then opens a date picker seeded with the current value.
                                    switch (v.getId()) {
                                        case R.id.rowI:
                                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.TeethEditAct." + CommonUtils.TagMapper.getTeethName(toothIndex) + ".Pop.Grow.Pop");
                                            Analytics.onEvent(getContext(), "TeethEditAct_TeethName_Pop_Grow_Pop");

                                            AppDialogs.showDatePicker(activity, tooth.growTime, tooth.toothIndex, "Grow", new UIPickerView.OnTimePickedListener() {
                                                @Override
                                                public void onTimePicked(long time) {
                                                    // Checks run in order and the first failure wins. A
                                                    // grow date after a set draw date is rejected. A
                                                    // grow date on a day before the birthday's day is
                                                    // rejected; (28800000 + time) / 86400000 is compared
                                                    // with birthday / 86400000, so time 172799999 counts
                                                    // as day 2, not day 1. A date after the current time
                                                    // is rejected. Each rejection shows a toast and
                                                    // reopens the picker. NO_TIME passes all three and
                                                    // clears the date.
                                                    if (time > tooth.drawTime && tooth.drawTime != NO_TIME && time != NO_TIME) {
                                                        Toast.makeText(getContext(), getResources().getString(R.string.warning_time_less_teeth), Toast.LENGTH_SHORT).show();
                                                        rowI.performClick();
                                                    } else if (time != NO_TIME && ((28800000L + time)/86400000) < (babyRecord.birthday/86400000)) {
                                                        Toast.makeText(activity, String.format(activity.getString(R.string.warning_tick_timer_fmt),
                                                                activity.getString(R.string.teeth_status_grow)), Toast.LENGTH_SHORT).show();
                                                        rowI.performClick();
                                                    } else if (time > System.currentTimeMillis()) {
                                                        Toast.makeText(activity,activity.getString(R.string.time_picker_alert),Toast.LENGTH_SHORT).show();
                                                        v.performClick();
                                                    } else {
                                                        dispatchGrowTime(toothIndex, time);
                                                    }
                                                }
                                            });
                                            break;
                                        case R.id.rowII:
                                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.TeethEditAct." + CommonUtils.TagMapper.getTeethName(toothIndex) + ".Pop.Draw.Pop");
                                            Analytics.onEvent(getContext(), "TeethEditAct_TeethName_Pop_Draw_Pop");

                                            AppDialogs.showDatePicker(activity, tooth.drawTime, tooth.toothIndex, "Draw", new UIPickerView.OnTimePickedListener() {
                                                @Override
                                                public void onTimePicked(long time) {
                                                    // Mirrors the grow checks: a draw date earlier than
                                                    // a set grow date, a day before the birthday's day,
                                                    // or a future time is refused, and the picker
                                                    // reopens; anything else, including NO_TIME, is
                                                    // dispatched.
                                                    if (time < tooth.growTime && tooth.growTime != NO_TIME && time != NO_TIME) {
                                                        Toast.makeText(getContext(), getResources().getString(R.string.warning_time_less_teeth), Toast.LENGTH_SHORT).show();
                                                        rowII.performClick();
                                                    } else if (time != NO_TIME && ((28800000L + time)/86400000) < (babyRecord.birthday/86400000)) {
                                                        Toast.makeText(activity, String.format(activity.getString(R.string.warning_tick_timer_fmt),
                                                                activity.getString(R.string.teeth_status_draw)), Toast.LENGTH_SHORT).show();
                                                        rowII.performClick();
                                                    } else if (time > System.currentTimeMillis()) {
                                                        Toast.makeText(activity,activity.getString(R.string.time_picker_alert),Toast.LENGTH_SHORT).show();
                                                        v.performClick();
                                                    } else {
                                                        dispatchDrawTime(toothIndex, time);
                                                    }
                                                }
                                            });
                                            break;
                                    }
                                }
                            };

                            rowI.setOnClickListener(onClickListener);
                            rowII.setOnClickListener(onClickListener);

                            final FrameLayout.LayoutParams layoutParamsEdit = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                            // The panel width is fixed at tap time from this view's current width,
                            // for example 0.44 × 1000 = 440 px.
                            layoutParamsEdit.width = (int) (getWidth() * LAYOUT_WIDTH_RATIO);

                            // The name and lines depend on the square's final position, so they
                            // are added only after the cover has been laid out, and the listener
                            // removes itself so this runs once.
                            coverIconPanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    if (Build.VERSION.SDK_INT >= 16) {
                                        coverIconPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    } else {
                                        coverIconPanel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    }


                                    // add the tooth name
                                    String toothName = getToothName(toothIndex);
                                    final TextView name = new TextView(getContext());
                                    name.setText(toothName);
                                    name.setTextSize(12);
                                    name.setTextColor(ThemeDrawables.ThemeColors.getSenaryColor());
                                    Rect textBound = new Rect();
                                    // Measures the name's pixel bounds so it can be centred
                                    // horizontally on the square. Upper-row names sit 1.5 text
                                    // heights above it, and lower-row names sit just below it.
                                    name.getPaint().getTextBounds(toothName, 0, toothName.length(), textBound);

                                    int textWidth = textBound.width();
                                    int textHeight = textBound.height();

                                    FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                    int nameLeft = (int) (coverIconPanel.getX() + maxToothSize / 2 - (textWidth / 2));

                                    nameParams.leftMargin = nameLeft;
                                    // 不同的牙齿显示不同的位置
                                    int nameTop;
                                    if (toothIndex < 10) {
                                        // 上排牙齿
                                        nameTop = (int) (coverIconPanel.getY() - textHeight * 1.5);
                                    } else {
                                        // 下排牙齿
                                        nameTop = (int) coverIconPanel.getY() + maxToothSize;
                                    }
                                    nameParams.topMargin = nameTop;
                                    name.setLayoutParams(nameParams);
                                    cover.addView(name);

                                    // The returned description is not stored or shown here.
                                    getToothDescription(toothIndex);

                                    // add the line
                                    final FrameLayout.LayoutParams lineParams = layoutParamsEdit;
                                    // Treats the square as near the centre when its left edge lies
                                    // between getWidth()/2 - maxToothSize and getWidth()/2,
                                    // inclusive. For width 1000 and size 40 that is x from 460 to
                                    // 500. Those teeth get a stub, a long horizontal line and a
                                    // vertical line; the others get a vertical drop and a
                                    // horizontal line.
                                    if (!(coverIconPanel.getX() < getWidth() / 2 - maxToothSize) && !(coverIconPanel.getX() > getWidth() / 2)) {
                                        // 牙齿靠近界面中间：短横线、横线和竖线
                                        View lineStub = new View(getContext());
                                        int lineStubTop = (int) (coverIconPanel.getY() + maxToothSize / 2);
                                        FrameLayout.LayoutParams lineStubParams = new FrameLayout.LayoutParams(LINE_LENGTH, 4);
                                        // Puts the 30 px stub at mid-height of the square, on
                                        // whichever side faces away from the centre line. Its
                                        // centre at 490 against a midpoint of 500 means left, so a
                                        // square at x 470 gets a stub starting at 440.
                                        if (coverIconPanel.getX() + maxToothSize / 2 < getWidth() / 2) {
                                            lineStubParams.leftMargin = (int) (coverIconPanel.getX() - LINE_LENGTH);
                                        } else {
                                            lineStubParams.leftMargin = (int) (coverIconPanel.getX() + maxToothSize);
                                        }
                                        lineStubParams.topMargin = lineStubTop;
                                        lineStub.setLayoutParams(lineStubParams);
                                        lineStub.setBackgroundDrawable(new ColorDrawable(ThemeDrawables.ThemeColors.getSenaryColor()));
                                        cover.addView(lineStub);


                                        View line3 = new View(getContext());
                                        // Long line spans the panel width plus the stub; upper
                                        // teeth put it half a square below the square, lower teeth
                                        // half a square above. In the left case it starts where
                                        // the stub starts, and in the right case it ends at the
                                        // square's right edge. Indices from 15 shift 4 px left,
                                        // and those below 5 shift 4 px right.
                                        FrameLayout.LayoutParams line3Params = new FrameLayout.LayoutParams(lineParams.width + LINE_LENGTH, 4);
                                        int line4Top;
                                        // 不同的牙齿显示不同的位置
                                        if (toothIndex < 10) {
                                            // 上排牙齿
                                            line4Top = (int) (coverIconPanel.getY() + maxToothSize * 1.5f);
                                        } else {
                                            // 下排牙齿
                                            line4Top = (int) (coverIconPanel.getY() - maxToothSize / 2.0f);
                                        }
                                        if (coverIconPanel.getX() + maxToothSize / 2 < getWidth() / 2) {
                                            line3Params.leftMargin = (int) (coverIconPanel.getX() - LINE_LENGTH);
                                        } else {
                                            line3Params.leftMargin = (int) (coverIconPanel.getX() + maxToothSize - lineParams.width);
                                        }
                                        if (toothIndex >= 15) {
                                            line3Params.leftMargin -= 4;
                                        } else if (toothIndex < 5) {
                                            line3Params.leftMargin = line3Params.leftMargin + 4;
                                        }
                                        line3Params.topMargin = line4Top;
                                        line3.setLayoutParams(line3Params);
                                        line3.setBackgroundDrawable(new ColorDrawable(ThemeDrawables.ThemeColors.getSenaryColor()));
                                        cover.addView(line3);
                                        // The panel is anchored 2 px below the long line's top and
                                        // flush with its left end; its top is later raised by half
                                        // its height.
                                        lineParams.topMargin = line3Params.topMargin + 2;
                                        lineParams.leftMargin = line3Params.leftMargin;


                                        View lineF = new View(getContext());
                                        // Vertical joiner one square tall and 4 px wide. On the
                                        // left it sits under the stub's outer end, and on the
                                        // right 30 px past the square; it starts at mid-square for
                                        // upper teeth and half a square above for lower teeth, so
                                        // it links the stub to the long line.
                                        FrameLayout.LayoutParams lineFParams = new FrameLayout.LayoutParams(4, maxToothSize);

                                        int line3Left;
                                        int line3Top;
                                        if (coverIconPanel.getX() + maxToothSize / 2 < getWidth() / 2) {
                                            line3Left = (int) (coverIconPanel.getX() - LINE_LENGTH);
                                        } else {
                                            line3Left = (int) (coverIconPanel.getX() + maxToothSize + LINE_LENGTH);
                                        }
                                        lineFParams.leftMargin = line3Left;

                                        // 不同的牙齿显示不同的位置
                                        if (toothIndex < 10) {
                                            // 上排牙齿
                                            line3Top = (int) (coverIconPanel.getY() + maxToothSize / 2.0f);
                                        } else {
                                            // 下排牙齿
                                            line3Top = (int) (coverIconPanel.getY() - maxToothSize / 2.0f);
                                        }
                                        if (toothIndex >= 15) {
                                            lineFParams.leftMargin -= 4;
                                        }
                                        lineFParams.topMargin = line3Top;
                                        lineF.setLayoutParams(lineFParams);
                                        lineF.setBackgroundDrawable(new ColorDrawable(ThemeDrawables.ThemeColors.getSenaryColor()));
                                        cover.addView(lineF);
                                    } else {
                                        // 牙齿在界面两侧：竖线和横线
                                        final View line = new View(getContext());
                                        // Vertical drop 4 px wide and half a square tall from the
                                        // square's horizontal centre. It starts at the square's
                                        // bottom for upper teeth, and half a square above the
                                        // square for lower teeth, so in both cases it touches the
                                        // horizontal line.
                                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int) (maxToothSize * 0.5f));
                                        int lineLeft = (int) (coverIconPanel.getX() + maxToothSize / 2);
                                        int lineTop;
                                        // 不同的牙齿显示不同的位置
                                        if (toothIndex < 10) {
                                            // 上排牙齿
                                            lineTop = (int) (coverIconPanel.getY() + maxToothSize);
                                        } else {
                                            // 下排牙齿
                                            lineTop = (int) (coverIconPanel.getY() - maxToothSize / 2.0f);
                                        }
                                        params.width = 4;
                                        params.leftMargin = lineLeft;
                                        params.topMargin = lineTop;
                                        line.setLayoutParams(params);
                                        line.setBackgroundDrawable(new ColorDrawable(ThemeDrawables.ThemeColors.getSenaryColor()));
                                        cover.addView(line);


                                        View line3 = new View(getContext());
                                        FrameLayout.LayoutParams line3Params = new FrameLayout.LayoutParams(lineParams.width, 4);
                                        int line3Top;
                                        // 不同的牙齿显示不同的位置
                                        if (toothIndex < 10) {
                                            // 上排牙齿
                                            line3Top = (int) (coverIconPanel.getY() + maxToothSize * 1.5f);
                                        } else {
                                            // 下排牙齿
                                            line3Top = (int) (coverIconPanel.getY() - maxToothSize / 2.0f);
                                        }
                                        // On the left side the horizontal line runs right from the
                                        // square's centre; otherwise it ends at the centre and
                                        // runs left for the panel's width. Indices below 5 shift 4
                                        // px right.
                                        if (coverIconPanel.getX() < getWidth() / 2 - maxToothSize) {
                                            // 在界面简单左边
                                            line3Params.leftMargin = (int) (coverIconPanel.getX() + maxToothSize / 2);
                                        } else {
                                            line3Params.leftMargin = (int) (coverIconPanel.getX() + maxToothSize / 2 - lineParams.width);
                                        }
                                        if (toothIndex < 5) {
                                            line3Params.leftMargin = line3Params.leftMargin + 4;
                                        }
                                        line3Params.topMargin = line3Top;
                                        line3.setLayoutParams(line3Params);
                                        line3.setBackgroundDrawable(new ColorDrawable(ThemeDrawables.ThemeColors.getSenaryColor()));
                                        cover.addView(line3);
                                        lineParams.topMargin = line3Params.topMargin + 2;
                                        lineParams.leftMargin = line3Params.leftMargin;
                                    }

                                    // 编辑面板先以零宽度添加，布局完成后上移半个高度并恢复宽度
                                    final int editWidth = lineParams.width;
                                    // The panel's height is unknown until it has been laid out,
                                    // which is why the extra layout pass below is needed before it
                                    // can be centred.
                                    lineParams.width = 0;
                                    cover.addView(editPanel, lineParams);
                                    editPanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            if (Build.VERSION.SDK_INT >= 16) {
                                                editPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                            } else {
                                                editPanel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                            }
                                            // Centres the panel vertically on its anchor line and
                                            // restores the saved width; the params are set again
                                            // so the change triggers a new layout.
                                            lineParams.topMargin -= editPanel.getHeight() / 2;
                                            lineParams.width = editWidth;
                                            editPanel.setLayoutParams(lineParams);
                                        }
                                    });
                                }
                            });

                            // The cover goes in after its listeners are set up, so its layout pass
                            // is what fires the callback that places the name, lines and panel.
                            addView(cover);
                        }
                    });


                }

            });


        }

    }

    private void saveTooth(ToothEntry tooth) {

        // With no user data nothing is written. Any exception from the store is logged and
        // dropped, so the on-screen date can differ from what is saved.
        if (AppMain.getInstance().hasUserData()) {
            try {
                // A tooth with neither date set is removed rather than stored. Otherwise the
                // current stored record for this baby and index decides between insert and update,
                // so repeated saves never add a second row for the same tooth.
                if (tooth.growTime == NO_TIME && tooth.drawTime == NO_TIME) {
                    // delete
                    if (AppMain.getInstance().hasUserData()) {
                        AppMain.getInstance().getUserData().deleteTooth(tooth);
                    }
                } else {
                    ToothEntry entity = null;

                    if (AppMain.getInstance().hasUserData()) {
                        entity = AppMain.getInstance().getUserData().getTooth(currentBabyId, tooth.toothIndex);
                    }

                    if (entity == null) {
                        // insert
                        if (AppMain.getInstance().hasUserData()) {
                            AppMain.getInstance().getUserData().insertTooth(tooth);
                        }
                    } else {
                        // update
                        if (AppMain.getInstance().hasUserData()) {
                            AppMain.getInstance().getUserData().updateTooth(tooth);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + e.getMessage());
            }
        }
    }

    public boolean hasAnyTime(ToothEntry tooth) {
        // True when at least one date is set; buildToothIcon uses it to choose the tint.
        return tooth.growTime != NO_TIME || tooth.drawTime != NO_TIME;
    }

    private void putListener(int toothIndex, TeethTimeListener listener) {
        listeners.put(toothIndex, listener);
    }

    final void removeListener(int toothIndex) {
        listeners.remove(toothIndex);
    }

    /**
     * Side in pixels of the highlighted square, set in setupTeeth from the icon diagonals; it
     * stays 0 until then.
     */
    int maxToothSize;

    private void dispatchGrowTime(int toothIndex, long time) {
        // Expects a listener registered for this index by the tooth's tap handler; the picker
        // calls this only while that tooth's cover is open.
        TeethTimeListener listener = listeners.get(toothIndex);
        listener.onGrowTimeSet(time);
    }

    final void dispatchDrawTime(int toothIndex, long time) {
        TeethTimeListener listener = listeners.get(toothIndex);
        listener.onDrawTimeSet(time);
    }

    private void setShowReferencedTime(boolean bShow) {
        // Writes the preference first, so the refresh below reads the new value.
        PreferenceStore.getInstance().putBoolean(REF_TIME_KEY, bShow);
        refreshTimeVisibility();
    }

    private boolean isShowReferencedTime() {
        return PreferenceStore.getInstance().getBoolean(REF_TIME_KEY, false);
    }

    /**
     * 刷新时间参照点按钮的可见性
     */
    public void refreshTimeVisibility() {
        // The ten reference-time marker ids, five for the upper row and five for the lower. Ids
        // missing from the inflated layout are skipped. INVISIBLE rather than GONE keeps their
        // space, so hiding them does not shift the tooth layout.
        List<Integer> teethIds = new ArrayList<>();
        teethIds.add(R.id.teeth_time_shangZhongQieYa);
        teethIds.add(R.id.teeth_time_shangCeQieYa);
        teethIds.add(R.id.teeth_time_shangJianYa);
        teethIds.add(R.id.teeth_time_shangDiYiMoYa);
        teethIds.add(R.id.teeth_time_shangDiErMoYa);

        teethIds.add(R.id.teeth_time_xiaZhongQieYa);
        teethIds.add(R.id.teeth_time_xiaCeQieYa);
        teethIds.add(R.id.teeth_time_xiaJianYa);
        teethIds.add(R.id.teeth_time_xiaDiYiMoYa);
        teethIds.add(R.id.teeth_time_xiaDiErMoYa);

        // 循环更新时间参照点按钮的可见性
        for (Integer teethId : teethIds) {
            View timeView = findViewById(teethId);
            if (timeView != null) {
                if (isShowReferencedTime()) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * One tooth's record: owning baby id, index 0–19, icon drawable, and grow and draw timestamps
     * in milliseconds, with NO_TIME meaning unset. The same type serves as the on-screen entry and
     * the object passed to the store's insert, update and delete calls.
     */
    public static class ToothEntry extends CommonUtils.Entity {

        public String babyId;
        public int toothIndex;
        public Drawable icon;
        public long growTime = NO_TIME;
        public long drawTime = NO_TIME;

        public ToothEntry(String babyId, int toothIndex, Drawable icon, long growTime, long drawTime) {
            this.babyId = babyId;
            this.toothIndex = toothIndex;
            this.icon = icon;
            this.growTime = growTime;
            this.drawTime = drawTime;
        }


    }

    public interface TeethTimeListener {
        /**
         * 长牙时间设置
         */
        void onGrowTimeSet(long time);

        /**
         * Called with the accepted draw timestamp, or NO_TIME when the date is cleared.
         */
        void onDrawTimeSet(long time);
    }
}
