package com.lorsalix.mamamia.act.record;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.CommonUtils.Attachment;
import com.lorsalix.mamamia.CommonUtils.Record;
import com.lorsalix.mamamia.CommonUtils.RecordType;
import com.lorsalix.mamamia.CommonUtils.TagMapper;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.ImageChooserAct;
import com.lorsalix.mamamia.broadcast.BroadcastUtil;
import com.lorsalix.mamamia.service.TimeTickerService;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.uiCustomVs.view.other.UITagCheckTxtView;
import com.lorsalix.mamamia.util.TagManager;
import com.lorsalix.mamamia.util.ThemeDrawables;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RecordEditAct
    extends ImageChooserAct
{

    /**
     * 喂哺计时器暂停状态的键
     */
    public static final String NURSING_TICKER_PAUSED_KEY = "NURSING_TICKER_PAUSED";

    /**
     * 屏幕上显示的时间
     */
    private long startTime;

    /**
     * 结束时间
     */
    private long endTime = -1;

    /**
     * 用户选择的标签
     */
    private String recordTag;

    /**
     * 记录的备注
     */
    private String lastValue;

    /**
     * 服务
     */
    private TimeTickerService tickerService;

    /**
     * 当前事件ID
     */
    private String recordId;

    /**
     * 正在编辑的事件
     */
    private Record recordData;

    /**
     * 备份的事件数据，用以比对用户是否修改
     */
    private Record recordCopy;

    /**
     * 新增加的事件类型
     */
    private int recordType;

    /**
     * Baby ID
     */
    private String babyId;

    /**
     * 服务连接接口
     */
    private ServiceConnection serviceConnection;

    /**
     * 接收时间变化用
     */
    private BroadcastUtil broadcastReceiver;

    /**
     * 测量单位是否有更改
     */
    private boolean measureChanged = false;

    private boolean dirty = false;
    /**
     * Left and right durations are kept in "left#right" form, starting with zero on both sides.
     */
    private String currentDurations = "0#0";

    private void refreshTimeViews(TimeTickerService.Side side, long startTime)
    {
        TextView leftTime1 = (TextView) findViewById(R.id.leftTime1);
        TextView leftTime2 = (TextView) findViewById(R.id.leftTime2);
        TextView leftTime3 = (TextView) findViewById(R.id.leftTime3);

        TextView rightTime1 = (TextView) findViewById(R.id.rightTime1);
        TextView rightTime2 = (TextView) findViewById(R.id.rightTime2);
        TextView rightTime3 = (TextView) findViewById(R.id.rightTime3);

        TextView leftMark1 = (TextView) findViewById(R.id.leftMark1);
        TextView leftMark1_1 = (TextView) findViewById(R.id.leftMark1_1);
        TextView leftMark2 = (TextView) findViewById(R.id.leftMark2);
        TextView leftMark3 = (TextView) findViewById(R.id.leftMark3);

        TextView rightMark1 = (TextView) findViewById(R.id.rightMark1);
        TextView rightMark1_1 = (TextView) findViewById(R.id.rightMark1_1);
        TextView rightMark2 = (TextView) findViewById(R.id.rightMark2);
        TextView rightMark3 = (TextView) findViewById(R.id.rightMark3);


        String[] timeString;
        // 满一小时显示时、分、秒，否则只显示分、秒
        if (startTime / 1000 - 60 * 60 >= 0)
        {
            timeString = this.splitTimeParts(startTime);

            if (side == TimeTickerService.Side.LEFT)
            {
                leftTime1.setVisibility(View.VISIBLE);
                leftMark1.setVisibility(View.VISIBLE);
                leftMark2.setVisibility(View.VISIBLE);
                leftMark3.setVisibility(View.VISIBLE);
                // Only the hour branch sets the text size, so the minutes-and-seconds branch keeps
                // whatever size the views already have.
                leftMark1.setTextSize(30);
                leftMark1_1.setTextSize(30);
                leftTime1.setTextSize(30);
                leftTime2.setTextSize(30);
                leftTime3.setTextSize(30);
                leftTime1.setText(timeString[0]);
                leftTime2.setText(timeString[1]);
                leftTime3.setText(timeString[2]);
            } else if (side == TimeTickerService.Side.RIGHT)
            {
                rightTime1.setVisibility(View.VISIBLE);
                rightMark1.setVisibility(View.VISIBLE);
                rightMark2.setVisibility(View.VISIBLE);
                rightMark3.setVisibility(View.VISIBLE);
                rightMark1.setTextSize(30);
                rightMark1_1.setTextSize(30);
                rightTime1.setTextSize(30);
                rightTime2.setTextSize(30);
                rightTime3.setTextSize(30);
                rightTime1.setText(timeString[0]);
                rightTime2.setText(timeString[1]);
                rightTime3.setText(timeString[2]);
            }
        } else
        {
            timeString = splitMinutesSeconds(startTime);

            if (side == TimeTickerService.Side.LEFT)
            {
                leftTime1.setVisibility(View.GONE);
                leftMark1.setVisibility(View.GONE);
                leftMark2.setVisibility(View.GONE);
                leftMark3.setVisibility(View.GONE);
                leftTime2.setText(timeString[0]);
                leftTime3.setText(timeString[1]);
            } else if (side == TimeTickerService.Side.RIGHT)
            {
                rightTime1.setVisibility(View.GONE);
                rightMark1.setVisibility(View.GONE);
                rightMark2.setVisibility(View.GONE);
                rightMark3.setVisibility(View.GONE);
                rightTime2.setText(timeString[0]);
                rightTime3.setText(timeString[1]);
            }
        }

    }

    /**
     * Splits milliseconds into zero-padded hour, minute and second strings. Hours are not wrapped
     * at 24, and values of 100 or more have no padding, for example 360,000,000 ms gives "100".
     */
    private String[] splitTimeParts(long startTime)
    {
        String[] parts = new String[3];
        long hour = startTime / 1000 / 60 / 60;
        long minutes = startTime / 1000 / 60 % 60;
        long seconds = startTime / 1000 % 60;
        parts[0] = (hour < 10) ? "0" + hour : String.valueOf(hour);
        parts[1] = (minutes < 10) ? "0" + minutes : String.valueOf(minutes);
        parts[2] = (seconds < 10) ? "0" + seconds : String.valueOf(seconds);
        return parts;
    }

    /**
     * 记录上一次喂哺侧
     *
     * @param side 侧
     */
    public void saveLastNursingSide(int side)
    {
        PreferenceStore ps = PreferenceStore.getInstance();
        ps.putInt("LAST_NURSING_SIDE", side);
    }

    /**
     * 读取上一次喂哺侧
     *
     * @return 侧
     */
    public int getLastNursingSide()
    {
        PreferenceStore ps = PreferenceStore.getInstance();
        // -1 means no side has been stored yet.
        return ps.getInt("LAST_NURSING_SIDE", -1);
    }

    /**
     * 记录上一次吸奶侧
     *
     * @param side 侧
     */
    public void saveLastPumpingSide(int side)
    {
        PreferenceStore ps = PreferenceStore.getInstance();
        ps.putInt("LAST_PUMPING_SIDE", side);
    }

    /**
     * 读取上一次吸奶侧
     *
     * @return 侧
     */
    public int getLastPumpingSide()
    {
        PreferenceStore ps = PreferenceStore.getInstance();
        return ps.getInt("LAST_PUMPING_SIDE", -1);
    }

    /**
     * 监听返回键
     */
    @Override
    public void onBackPressed()
    {
        //没改东西直接返回即可
        if (isRecordEqual(recordCopy) && !(recordData.isDone && (!recordCopy.isDone || !recordData.lrDuration.equals(recordCopy.lrDuration))))
        {
            Intent intent = new Intent();
            if (measureChanged)
            {
                intent.putExtra("measureChanged", true);
            }
            setResult(RESULT_OK, intent);
            finish();
            if (!recordData.isDone)
            {
                overridePendingTransition(0, R.anim.out_from_bottom);
            }
        } else
        {
            if (findViewById(R.id.rightLayoutFlow).getVisibility() == View.VISIBLE)
            {
                setResult(RESULT_OK, new Intent());
                finish();
            } else
            {
                List<RecordType> filtResult = RecordFilterAct.getSelectedRecordTypes();
                Map<RecordType, ArrayList<String>> filtSelectedMap = RecordFilterAct.getSelectedFilterMap();

                saveRecord();

                Intent intent = new Intent();
                // An empty recordId means the record was new, so the ticker slot is renamed to the
                // id that saveRecord has just given recordData. This must stay after saveRecord.
                if (TextUtils.isEmpty(recordId) && isTimedRecordType())
                {
                    tickerService.renameSlot(recordId, recordData.recordId);
                }
                intent.putExtra("record", recordData);
                intent.putExtra("delete", false);
                intent.putExtra("recordType", recordData.type);

                // A change in the done state means the timing has just been settled, so the full
                // duration is logged once, split by side for nursing and pumping.
                if (recordCopy.isDone != recordData.isDone)
                {
                    // 状态改变，结算计时器时间
                    if (recordType == R.string.record_nursing || recordType == R.string.record_pumping)
                    {
                        // lrDuration holds "left#right" durations, for example "120000#0" is
                        // 120000 ms on the left and nothing on the right. A side with zero time is
                        // not logged.
                        String[] durations = recordData.lrDuration.split("#");
                        if (Long.parseLong(durations[0]) != 0)
                        {
                            AppMain.getInstance().getStatDb().recordDuration("UI.UsageTime." + TagMapper.getRecordCodeName(recordType) + ".Left", Long.parseLong(durations[0]));
                        }
                        if (Long.parseLong(durations[1]) != 0)
                        {
                            AppMain.getInstance().getStatDb().recordDuration("UI.UsageTime." + TagMapper.getRecordCodeName(recordType) + ".Right", Long.parseLong(durations[1]));
                        }
                    } else
                    {
                        long duration = (recordData.endTime - recordData.startTime);
                        AppMain.getInstance().getStatDb().recordDuration("UI.UsageTime." + TagMapper.getRecordCodeName(recordType), duration);
                    }
                } else if (isTimedRecordType() && recordCopy.isDone)
                {
                    // 重新编辑了时间

                    if ((recordType == R.string.record_nursing || recordType == R.string.record_pumping)
                            && !recordCopy.lrDuration.equals(recordData.lrDuration))
                    {
                        String[] newDurations = recordData.lrDuration.split("#");
                        String[] oldDurations = recordCopy.lrDuration.split("#");
                        if (!newDurations[0].equals(oldDurations[0]))
                        {
                            AppMain.getInstance().getStatDb().recordDuration("UI.UsageTime." + TagMapper.getRecordCodeName(recordType) + ".Left",
                                    Long.parseLong(newDurations[0]));
                        }
                        if (!newDurations[1].equals(oldDurations[1]))
                        {
                            AppMain.getInstance().getStatDb().recordDuration(("UI.UsageTime." + TagMapper.getRecordCodeName(recordType) + ".Right"),
                                    Long.parseLong(newDurations[1]));
                        }
                    } else
                    {
                        long duration = (recordData.endTime - recordData.startTime);
                        long oldDuration = (recordCopy.endTime - recordCopy.startTime);
                        if (duration != oldDuration)
                        {
                            AppMain.getInstance().getStatDb().recordDuration("UI.UsageTime." + TagMapper.getRecordCodeName(recordType), duration);
                        }
                    }
                }

                // If the edited record falls outside the current filter, the caller is told to add
                // it to the filter so it stays visible. This path also suppresses the exit
                // animation.
                if (!CommonUtils.shouldShowRecord(filtResult, filtSelectedMap, babyId, recordData))
                {
                    // 如果当前新增或编辑的事件没有被包含在显示的选项内部，则将其放入筛选标签中
                    intent.putExtra("packRecordToFilter", true);
                    setResult(RESULT_OK, intent);
                    finish();
                    overridePendingTransition(0, 0);
                } else
                {
                    setResult(RESULT_OK, intent);
                    finish();
                    // The slide-out animation is used for new records (recordType -1) and for
                    // records that are not yet done. Finished records use the default transition.
                    if (recordType == -1 || !recordData.isDone)
                    {
                        overridePendingTransition(0, R.anim.out_from_bottom);
                    }
                }
            }
        }
    }

    /**
     * 将界面数据写入正在编辑的事件，并与给定事件比较
     *
     * @param record 待比较的事件
     * @return 是否一致
     */
    private boolean isRecordEqual(Record record)
    {
        recordData.startTime = startTime;
        recordData.endTime = endTime;
        recordData.tag = recordTag;
        recordData.note = lastValue;
        recordData.lrDuration = currentDurations;
        // isRecordEqual is not a pure check: it first copies the on-screen fields (start and end
        // time, tag, note, lrDuration) into recordData, and every later read of recordData relies
        // on that copy having been made.
        if (record.startTime == recordData.startTime
                && (recordData.type == RecordType.RECORD_NURSING || record.endTime == recordData.endTime)
                && Math.abs(record.value - recordData.value) < 1e-3
                && record.tag.equals(recordData.tag)
                && record.isDone == recordData.isDone
                && record.unitSide == recordData.unitSide
                && record.photoAttachments.size() == recordData.photoAttachments.size()
                && record.note.equals(recordData.note)
                && record.lrValue.equals(recordData.lrValue)
                )
        {
            if (record.photoAttachments.size() == recordData.photoAttachments.size())
            {
                boolean isMapEqual = true;
                // Attachments are compared only by key; because the sizes already match, an
                // attachment that was swapped for a different one shows up as a missing key.
                for (Attachment attachment : record.photoAttachments.keySet())
                {
                    if (!recordData.photoAttachments.containsKey(attachment))
                    {
                        isMapEqual = false;
                        break;
                    }
                }
                return isMapEqual;

            }
        }
        return false;
    }

    /**
     * 注册广播接收事件
     */
    private void registerTimeReceiver()
    {
        broadcastReceiver = new BroadcastUtil(new BroadcastUtil.TickListener()
        {
            @Override
            public void onTick()
            {
                TextView textView = (TextView) findViewById(R.id.dateAndTimeI);
                if (textView != null)
                {
                    // Each minute tick resets startTime to the current time as well as updating
                    // the label, but only while the dateAndTimeI view exists in the layout.
                    startTime = System.currentTimeMillis();
                    textView.setText(CommonUtils.formatDateTime(RecordEditAct.this, startTime));
                }
            }
        });
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        registerReceiver(broadcastReceiver, filter);
    }

    /**
     * 移除事件广播接收事件
     */
    private void unregisterTimeReceiver()
    {
        // The null check and reset make this safe to call more than once, or before any receiver
        // has been registered.
        if (broadcastReceiver != null)
        {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    /**
     * 缓存事件数值
     *
     * @param eventId    事件ID
     * @param eventValue 事件数值
     */
    private void saveRecordValue(int eventId, float eventValue)
    {
        PreferenceStore pm = PreferenceStore.getInstance();
        pm.putFloat("CACHE_RECORD_VALUE_" + eventId, eventValue);
    }

    /**
     * 读取缓存的事件数值，必须为浮点型
     *
     * @param eventId 事件 ID
     * @return 事件数值
     */
    private float getRecordValue(int eventId)
    {
        PreferenceStore pm = PreferenceStore.getInstance();
        // -1 is returned when no value has been cached for this event type.
        return pm.getFloat("CACHE_RECORD_VALUE_" + eventId, -1f);
    }

    /**
     * 缓存左右侧内容
     *
     * @param eventId    事件ID
     * @param eventValue 左右侧内容
     */
    private void saveLeftRightValue(int eventId, String eventValue)
    {
        PreferenceStore pm = PreferenceStore.getInstance();
        pm.putString("CACHE_RECORD_LEFT_RIGHT_VALUE_" + eventId, eventValue);
    }

    /**
     * 读取缓存的左右侧内容
     *
     * @param eventId 事件 ID
     * @return 左右侧内容
     */
    private String getLeftRightValue(int eventId)
    {
        PreferenceStore pm = PreferenceStore.getInstance();
        return pm.getString("CACHE_RECORD_LEFT_RIGHT_VALUE_" + eventId, "");
    }

    /**
     * 保存记录标签
     *
     * @param eventId    事件ID
     * @param eventTag   事件标签
     */
    private void saveTag(int eventId, String eventTag)
    {
        PreferenceStore pm = PreferenceStore.getInstance();
        pm.putString("CACHE_RECORD_TAG_" + eventId, eventTag);

    }

    /**
     * 读取记录标签用
     *
     * @param eventId   事件 ID
     * @return 事件标签字符串
     */
    private String getTag(int eventId)
    {
        PreferenceStore pm = PreferenceStore.getInstance();
        // "-1" is returned as a string when no tag has been cached.
        return pm.getString("CACHE_RECORD_TAG_" + eventId, "-1");
    }

    private class TagAdapter
            extends BaseAdapter
    {

        /**
         * 记录布局填充器，用以创建TextView时获取View的模板
         */
        final LayoutInflater inflater;

        /**
         * 标签选中颜色
         */
        final int checkedColor;

        /**
         * 标签未选中颜色
         */
        final int uncheckedColor;

        /**
         * Tag项间距
         */
        final int margin;

        /**
         * 选项标签文本
         */
        String[] items;

        /**
         * 当前选择的内容标签
         */
        String selectedTag;

        /**
         * 初始化成员变量
         */
        TagAdapter()
        {
            inflater = LayoutInflater.from(RecordEditAct.this);
            margin = CommonUtils.dpToPx(RecordEditAct.this, 4.0f);
            checkedColor = ThemeDrawables.ThemeColors.getAccentColor();
            uncheckedColor = ThemeDrawables.ThemeColors.getAccentPressedColor();
            items = new String[0];
        }

        /**
         * 获取选项
         *
         * @param position 位置
         * @return 当前位置上的项
         */
        @Override
        public Object getItem(int position)
        {
            return getItemText(position);
        }

        /**
         * 设置标签内容，并确认哪一个被选择
         *
         * @param items       标签内容
         * @param selectedTag 当前被选中的标签
         */
        public void setItems(String[] items, String selectedTag)
        {
            this.items = items;
            this.selectedTag = selectedTag;
            notifyDataSetChanged();
        }

        /**
         * 获取当前被选择的标签文本
         *
         * @return 标签文本
         */
        public String getSelectedTag()
        {
            return selectedTag;
        }

        /**
         * 获取当前全部标签数组
         *
         * @return 标签数组
         */
        public String[] getItems()
        {
            return items;
        }

        /**
         * 获取当前所有记录项目的总数量
         *
         * @return 总数量
         */
        @Override
        public int getCount()
        {
            return items.length;
        }

        public String getItemText(int position)
        {
            return items[position];
        }

        /**
         * 获取选项ID
         *
         * @param position 位置
         * @return 固定返回当前位置
         */
        @Override
        public long getItemId(final int position)
        {
            return position;
        }

        /**
         * 返回当前位置上需要展示的View，View被重用了，切记
         *
         * @param position    位置
         * @param convertView 待判断的View
         * @param parent      父容器
         * @return View
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            final UITagCheckTxtView check;
            final String tag = getItemText(position);

            // 1. 获取 UI 框架
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.widget_scroll_tag_check, parent, false);
                final UITagCheckTxtView inflatedCheck = (UITagCheckTxtView) convertView.findViewById(R.id.check1);
                inflatedCheck.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // If releasing the touch only takes focus away from the note, the tap is
                        // cancelled with a synthetic ACTION_CANCEL, so the tag does not toggle at
                        // the same time.
                        if (event.getAction() == MotionEvent.ACTION_UP && clearNoteFocus())
                        {
                            inflatedCheck.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(),
                                    System.currentTimeMillis(),
                                    MotionEvent.ACTION_CANCEL,
                                    0.0f,
                                    0.0f, 0));
                            return true;
                        } else if (TagManager.getInstance().getTagText(
                                recordData.type, recordTag).compareTo(tag) == 0
                                        && tag.compareTo(getResources().getString(R.string.not_set_yet)) == 0)
                        {
                            return true;
                        }
                        // 不消耗收到的事件
                        return false;
                    }
                });
                // 控件本身作为Tag保存，重用时直接取出
                convertView.setTag(inflatedCheck);
                check = inflatedCheck;
            } else
            {
                check = (UITagCheckTxtView) convertView.getTag();
            }

            View tagEditParent = (View) findViewById(R.id.tagEdit).getParent();
            final LinearLayout bindLayout = (LinearLayout) tagEditParent.findViewById(R.id.bindLayout);

            // 2. UI创建完成，设置内容
            if (tag.endsWith("]") && tag.startsWith("["))
            {
                check.setText(String.format("%1$s*", tag.substring(1, tag.length() - 1)));
            } else
            {
                check.setText(tag);
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    CommonUtils.dpToPx(RecordEditAct.this, 32.0f));
            params.leftMargin = margin;
            check.setLayoutParams(params);
            check.applyTheme();

            // 初始化选择事件
            if (tag.compareTo(selectedTag) == 0)
            {
                check.setChecked(true);
                final View v = check;
                postTaskDelayed(new CommonUtils.Callback()
                {
                    @Override
                    public void onResult()
                    {
                        HorizontalScrollView hsv = (HorizontalScrollView) bindLayout.getParent();
                        hsv.smoothScrollTo((int) v.getX(), (int) v.getY());
                    }
                }, 200L);
            }

            // The text colour follows the view's current checked state, which may come from a
            // reused view rather than this tag.
            if (check.isChecked())
            {
                check.setTextColor(checkedColor);
            } else
            {
                check.setTextColor(uncheckedColor);
            }

            // 事件监听
            check.setOnCheckedChangeListenerEx(new UITagCheckTxtView.OnTagCheckListener()
            {
                @Override
                public void onCheckedChange(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked)
                    {
                        buttonView.setTextColor(checkedColor);
                        // Single choice is enforced by hand: checking one tag unchecks every other
                        // CompoundButton in bindLayout.
                        for (int i = 0; i < bindLayout.getChildCount(); ++i)
                        {
                            if (bindLayout.getChildAt(i) instanceof CompoundButton
                                    && bindLayout.getChildAt(i) != buttonView)
                            {
                                ((CompoundButton) bindLayout.getChildAt(i)).setChecked(false);
                            }
                        }
                        selectTag(tag);
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordEditAct."
                                + TagMapper.getRecordCodeName(recordType)
                                + "."
                                + TagMapper.getTagName(recordData.type,
                                 TagManager.getInstance().formatTag(recordData.type, tag)));
                        Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_RecTag");
                    } else
                    {
                        buttonView.setTextColor(uncheckedColor);
                        // When the only tag is unchecked, the tag becomes the "not set yet" id
                        // directly and the related screens are started.
                        if (items.length == 1)
                        {
                            recordTag = String.valueOf(TagManager.TagEnums.TagNotSetYet.RECORD_TAG_NOT_SET_YET.getId());
                            recordData.tag = recordTag;
                            startIntents();
                        } else
                        {
                            boolean isAnyChecked = false;
                            for (int i = 0; i < bindLayout.getChildCount(); ++i)
                            {
                                if (bindLayout.getChildAt(i) instanceof CompoundButton)
                                {
                                    isAnyChecked = ((CompoundButton) bindLayout.getChildAt(i)).isChecked();
                                    if (isAnyChecked)
                                    {
                                        break;
                                    }
                                }
                            }
                            // If unchecking leaves no tag selected, "not set yet" is selected so
                            // the record always has a tag.
                            if (!isAnyChecked)
                            {
                                // 所有标签都没选中时，选择"未设定"
                                selectTag(getResources().getString(R.string.not_set_yet));
                            }
                        }
                    }
                }
            });
            return convertView;
        }
    }

}
