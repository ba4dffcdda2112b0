/*
 * Shows a three-page introduction in a pager and, on creation, writes a full set of default
 * preferences. Page images are loaded on a thread pool and handed back through postTask to become
 * each page's background. A load failure restarts the activity on the previous page through the
 * "position" extra. The join button gets its background after its first layout; tapping it opens
 * MainAct and sets APP_EVER_USED, which LoadingAct reads to skip this screen next time.
 */
package com.lorsalix.mamamia.act;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.pdfReport.ReportRequestAct;
import com.lorsalix.mamamia.act.record.RecordFilterAct;
import com.lorsalix.mamamia.act.record.RecordOrderAct;
import com.lorsalix.mamamia.util.MeasureUtils;
import com.lorsalix.mamamia.util.TagManager;
import com.lorsalix.mamamia.util.ThemeDrawables;
import com.lorsalix.mamamia.uiCustomVs.layout.vPager.UIPagerIndicator;
import com.lorsalix.mamamia.uiCustomVs.layout.vPager.UIViewPager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GuideAct extends HandlerAct {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A cached pool makes threads as needed, so the three image loads can decode in parallel.
        final ExecutorService tasks = Executors.newCachedThreadPool();

        setContentView(R.layout.act_guide);

        //设置滑动页
        UIViewPager pager = (UIViewPager) findViewById(R.id.pager);
        final View [] guideViews = new View[3];

        // Each page gets its own LayoutParams object; all three are set to MATCH_PARENT in both
        // directions.
        FrameLayout.LayoutParams lp0 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp2.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp0.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp2.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp0.height = ViewGroup.LayoutParams.MATCH_PARENT;

        guideViews[0] = new View(this);
        guideViews[1] = new View(this);
        guideViews[2] = new View(this);
        guideViews[0].setId(R.id.guide_1);
        guideViews[1].setId(R.id.guide_2);
        guideViews[2].setId(R.id.guide_3);
        guideViews[0].setLayoutParams(lp0);
        guideViews[1].setLayoutParams(lp);
        guideViews[2].setLayoutParams(lp2);

        pager.addView(guideViews[0]);
        pager.addView(guideViews[1]);
        pager.addView(guideViews[2]);
        for (int index = 0; index < guideViews.length; index++) {
            final int index1 = index;
            final int resId;
            // The page index picks the drawable: 0 and 1 map to the first and second guide images,
            // and any other index to the third.
            if (index == 0) {
                resId = R.drawable.img_guide_1st;
            } else if (index == 1) {
                resId = R.drawable.img_guide_2nd;
            } else {
                resId = R.drawable.img_guide_3rd;
            }
            tasks.execute(new Runnable() {
                @Override
                public void run() {
                    // 加载图片出错时,从前一页重新打开引导页
                    Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                        // Example: a failure on page 2 restarts at position 1, while page 0 stays
                        // at 0. CLEAR_TOP with no transition replaces the screen in place.
                        @Override
                        public void uncaughtException(Thread t, Throwable e) {
                            Intent intent = new Intent(GuideAct.this, GuideAct.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("position", index1 > 0 ? index1 -1 : index1);
                            startActivity(intent);
                            overridePendingTransition(0,0);
                        }
                    });
                    // The drawable is decoded on the pool thread; the page view itself is only
                    // touched inside the postTask callback.
                    final Drawable drawable = getResources().getDrawable(resId);
                    postTask(new CommonUtils.Callback() {
                        @Override
                        public void onResult() {
                                guideViews[index1].setBackgroundDrawable(drawable);
                        }
                    });
                }
            });
        }

        // Restores the page chosen by a failure restart; a normal launch starts at page 0.
        pager.setSelection(getIntent().getIntExtra("position", 0));
        ((UIPagerIndicator) findViewById(R.id.indicator)).bindViewPager(pager, UIPagerIndicator.IndicatorStyle.DOT);

        //初始化“出发”按钮
        final View.OnClickListener joinClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(GuideAct.this, MainAct.class));
                // Once this flag is set, LoadingAct opens MainAct directly instead of this guide.
                PreferenceStore.getInstance().putBoolean("APP_EVER_USED", true);
                GuideAct.this.finish();
            }
        };
        final TextView joinButton = (TextView)findViewById(R.id.join);

        joinButton.setOnClickListener(joinClickListener);
        // The button's size is only known after layout. The listener removes itself first, using
        // the newer method name on API 16 and later, so the background is built only once.
        joinButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    joinButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    joinButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                int width = joinButton.getWidth();
                int height = joinButton.getHeight();
                int color1 = ThemeDrawables.ThemeColors.getPrimaryColor();
                int color2 = ThemeDrawables.ThemeColors.getQuinaryColor();
                int strokeWidth = CommonUtils.dpToPx(GuideAct.this, .3f);

                // The second argument is half the shorter side: a 300×90 px button gets 45. The
                // pressed version passes the quinary colour where the normal one passes 0.
                Drawable normalDrawable = ThemeDrawables.buildSolidShape(strokeWidth, Math.min(width, height) / 2, color1, 0);
                Drawable pressedDrawable = ThemeDrawables.buildSolidShape(strokeWidth, Math.min(width, height) / 2, color1, color2);
                joinButton.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(pressedDrawable, normalDrawable));
            }
        });

        // Runs on every creation of the guide, so any earlier values under these keys are
        // overwritten with defaults.
        initDefaultSettings();
    }

    /**
     * Writes default preferences: the daily graph shows the first five record types of the saved
     * order, plus default measure units and report options. Both the report filter and the record
     * filter get every record type and every tag of every category selected.
     */
    private void initDefaultSettings() {
        /* 每日图表默认只显示前5种记录 */
        int[] selOrder = RecordOrderAct.loadTypeOrder();
        Set<String> sel = new HashSet<>();
        for (int i = 0; i < selOrder.length; ++i) {
            // Example: an order of eight types keeps its first five; an order shorter than five
            // keeps all of them.
            if (i == 5)
                break;
            sel.add(String.valueOf(selOrder[i]));
        }
        PreferenceStore.getInstance().putStringSet("KEY_SELECTED_DAILY_GRAPH_FILTER_RECORD_STR_IDS", sel);
        /* 度量单位 */
        PreferenceStore.getInstance().putInt("KEY_LIQUID_FOOD_MEAS", MeasureUtils.LiquidFoodUnit.ML.getCode());
        PreferenceStore.getInstance().putInt("KEY_SOLID_FOOD_MEAS", MeasureUtils.SolidFoodUnit.G.getCode());
        PreferenceStore.getInstance().putInt("KEY_TEMPERATURE_MEAS", MeasureUtils.TemperatureUnit.C.getCode());
        PreferenceStore.getInstance().putInt("KEY_CIRCUMFERENCE_MEAS", MeasureUtils.CircumferenceUnit.CM.getCode());
        PreferenceStore.getInstance().putInt("KEY_HEIGHT_MEAS", MeasureUtils.HeightUnit.CM.getCode());
        PreferenceStore.getInstance().putInt("KEY_WEIGHT_MEAS", MeasureUtils.WeightUnit.KG.getCode());
        /* Report选项 */
        PreferenceStore.getInstance().putInt("KEY_REPORT_STYLE", 1);
        PreferenceStore.getInstance().putInt("KEY_REPORT_PHOTOS", -1);
        PreferenceStore.getInstance().putBoolean("KEY_REPORT_ADD_TIME_FOR_EACH_ENTRY", true);
        PreferenceStore.getInstance().putBoolean("KEY_REPORT_LATEST_TO_EARILEST", true);
        /* Report筛选 */
        // @ 基本类型信息
        int[] ids = CommonUtils.recordNames;
        Set<String> srecordIds = new HashSet<>();
        for( int id : ids ) {
            srecordIds.add( String.valueOf( id ) );
        }
        PreferenceStore.getInstance().putStringSet("KEY_REPORT_SELECTED_BASIC_FILTER_RECORD_STR_IDS", srecordIds);
        // @ 高级类型信息
        for( int category : CommonUtils.recordTagNames ) {
            // Tag ids come from TagManager per category. The report and record filters store them
            // under different key builders, so the two filters are kept separately.
            int[] tagIds = TagManager.getInstance().getTagIds( category );
            String key = ReportRequestAct.advFilterKey( category );
            Set<String> stagIds = new HashSet<>();
            for( int id : tagIds ) {
                stagIds.add( String.valueOf( id ) );
            }
            PreferenceStore.getInstance().putStringSet( key, stagIds );
        }
        /* Record筛选 */
        PreferenceStore.getInstance().putBoolean("RESET_RECORD_FILTER_AT_REOPEN", false);
        // @ 基本类型信息
        ids = CommonUtils.recordNames;
        srecordIds = new HashSet<>();
        for( int id : ids ) {
            srecordIds.add( String.valueOf( id ) );
        }
        PreferenceStore.getInstance().putStringSet("KEY_SELECTED_BASIC_FILTER_RECORD_STR_IDS", srecordIds);
        // @ 高级类型信息
        for( int category : CommonUtils.recordTagNames ) {
            int[] tagIds = TagManager.getInstance().getTagIds( category );
            String key = RecordFilterAct.advancedFilterKey( category );
            Set<String> stagIds = new HashSet<>();
            for( int id : tagIds ) {
                stagIds.add( String.valueOf( id ) );
            }
            PreferenceStore.getInstance().putStringSet( key, stagIds );
        }
    }
}
