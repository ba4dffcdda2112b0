/*
 * Shows the record categories in a three-column drag grid, in the order given by
 * RecordOrderAct.loadTypeOrder or, if none is saved, by CommonUtils.recordNames. Tapping a cell
 * opens RecordEditAct or ReminderEditAct, depending on the "action" extra. On an OK result from
 * either, this screen passes the data on to its own caller and closes. Dragging a cell saves the
 * new order through RecordOrderAct.saveOrder, and the title's order button opens RecordOrderAct
 * and rebuilds the grid from the order it returns. The last row is padded with null cells, which
 * draw empty and take no touches.
 */
package com.lorsalix.mamamia.act.record;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.HandlerAct;
import com.lorsalix.mamamia.act.reminder.ReminderEditAct;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.uiCustomVs.view.absListV.UIDragGridView;
import com.lorsalix.mamamia.util.ThemeDrawables;

import java.util.ArrayList;
import java.util.List;

public class RecordListAct extends HandlerAct{
    /**
     * Values of the "action" extra: ACTION_REMINDER opens the reminder editor and ACTION_RECORD,
     * the default, opens the record editor.
     */
    public final static int ACTION_REMINDER = 0;
    public final static int ACTION_RECORD = 1;
    /**
     * Used to pad the item list to whole rows; it matches the grid's column count only if the
     * layout uses the same number.
     */
    public final static int COLUMN_COUNT = 3;
    private static int REQUEST_ORDER = 123;
    private static int REQUEST_REMINDER = 124;
    private static int REQUEST_EDIT = 125;
    /**
     * Each row is the grid height divided by this value; a 1100 px grid gives 200 px rows, so five
     * and a half rows fit on screen.
     */
    private static float ROW_HEIGHT_RATIO = 5.5f;
    /**
     * String resource ids of record types, in display order; they serve both as labels and as keys
     * for CommonUtils.recordTypeFromStringId.
     */
    private int[] itemIds;
    private int action = ACTION_RECORD;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        action = getIntent().getIntExtra("action", ACTION_RECORD);
        itemIds = RecordOrderAct.loadTypeOrder();
        // An empty or missing saved order falls back to the default list.
        if(itemIds == null || itemIds.length == 0)
            itemIds = CommonUtils.recordNames;
        setContentView(R.layout.act_record_list);
        initTitleBar();
        initGrid();
    }

    @Override
    public void onBackPressed() {
        AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordListAct.Back");
        Analytics.onEvent(this, "RecordListAct_Back");
        // Back always reports OK with no data.
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void initTitleBar(){
        ((ImageView)findViewById(R.id.leftIcon)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_back));
        TextView rightText = (TextView) findViewById(R.id.rightText);
        rightText.setVisibility(View.VISIBLE);
        rightText.setText(getResources().getString(R.string.order));
        rightText.setTextColor(ThemeDrawables.buildThemeTextColorList(true));

        View.OnClickListener click = new View.OnClickListener(){
            @Override
            public void onClick(View v){
                switch(v.getId()){
                    case R.id.leftLayout:
                        onBackPressed();
                        return;

                    case R.id.rightLayout: {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordListAct.Edit");
                        Analytics.onEvent(RecordListAct.this, "RecordListAct_Edit");
                        Intent intent = new Intent(RecordListAct.this, RecordOrderAct.class);
                        // The current order goes to the order screen, which returns the edited
                        // order under the same key.
                        intent.putExtra("ITEMS_STR_IDS", itemIds);
                        startActivityForResult(intent, REQUEST_ORDER);
                        overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
                    }
                    return;
                }
            }
        };
        findViewById(R.id.leftLayout).setOnClickListener(click);
        findViewById(R.id.rightLayout).setOnClickListener(click);
        findViewById(R.id.rightIcon).setVisibility(View.GONE);

        ((TextView)findViewById(R.id.captionTitle)).setText(R.string.record_categories);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than OK is ignored, so a cancelled editor leaves this screen open.
        if(resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_ORDER) {
                if (data != null) {
                    itemIds = data.getIntArrayExtra("ITEMS_STR_IDS");
                    UIDragGridView.DragGridAdapter adapter = (UIDragGridView.DragGridAdapter) ((GridView) findViewById(R.id.gridView)).getAdapter();
                    // The grid is rebuilt through buildGridItems so the new order gets its padding
                    // again.
                    adapter.setItems(buildGridItems());
                }
            } else if (requestCode == REQUEST_REMINDER) {
                // The editor's data is handed on unchanged to whoever started this screen.
                setResult(Activity.RESULT_OK, data);
                finish();
            } else if (requestCode == REQUEST_EDIT) {
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }

    private void initGrid(){
        // Creates an adapter that sizes and fills cells, wires tapping and drag release, then
        // loads the padded item list.
        final UIDragGridView gridView = (UIDragGridView) findViewById(R.id.gridView);
        gridView.setVerticalScrollBarEnabled(false);
        gridView.setHorizontalScrollBarEnabled(false);

        final UIDragGridView.DragGridAdapter adapter = new UIDragGridView.DragGridAdapter() {

            @Override
            protected View getItemView(final int position, View convertView, ViewGroup parent) {
                final GridItemHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(RecordListAct.this)
                            .inflate(R.layout.list_item_record, parent, false);
                    convertView.findViewById(R.id.bindLayout).setBackgroundDrawable(
                            ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(),
                                                              ThemeDrawables.ThemeColors.getSecondaryColor())
                    );
                    //保证每行高度固定
                    final AbsListView.LayoutParams[] param = new AbsListView.LayoutParams[1];
                    // A height of 0 means the grid has not been measured yet, so sizing waits for
                    // the first global layout; that listener removes itself so it runs only once.
                    if(gridView.getHeight() != 0) {
                        if (convertView.getLayoutParams() != null) {
                            param[0] = (AbsListView.LayoutParams) convertView.getLayoutParams();
                            param[0].height = (int) (gridView.getHeight() / ROW_HEIGHT_RATIO);
                        } else {
                            param[0] = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (gridView.getHeight() / ROW_HEIGHT_RATIO));
                        }
                        convertView.setLayoutParams(param[0]);
                    }
                    else {
                        final View itemView = convertView;
                        gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
                            @Override
                            public void onGlobalLayout() {
                                // removeOnGlobalLayoutListener exists only from API 16; older
                                // versions use the deprecated removeGlobalOnLayoutListener.
                                if (Build.VERSION.SDK_INT >= 16)
                                    gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                else
                                    gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                if (itemView.getLayoutParams() != null) {
                                    param[0] = (AbsListView.LayoutParams) itemView.getLayoutParams();
                                    param[0].height = (int) (gridView.getHeight() / ROW_HEIGHT_RATIO);
                                } else {
                                    param[0] = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (gridView.getHeight() / ROW_HEIGHT_RATIO));
                                }
                                itemView.setLayoutParams(param[0]);
                            }
                        });
                    }

                    // Row height is set only when a view is inflated; recycled views keep the
                    // height they already have.
                    holder = new GridItemHolder();

                    holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                    holder.label = (TextView) convertView.findViewById(R.id.name);
                    convertView.setTag(holder);
                } else {
                    holder = (GridItemHolder) convertView.getTag();
                }

                // Null padding cells are drawn blank.
                if(getItem(position) == null){
                    holder.icon.setImageDrawable(null);
                    holder.label.setText("");
                }else {
                    int recordType = (int) getItem(position);
                    holder.icon.setImageDrawable(CommonUtils.recordTypeFromStringId(recordType).getIcon(RecordListAct.this));
                    // The int is passed to setText(int), so it is read as a string resource id.
                    holder.label.setText(recordType);
                }
                //补位的空格子不响应触摸
                convertView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returning true consumes every touch on a padding cell, while real cells
                        // pass touches on to the grid.
                        return getItem(position) == null;
                    }
                });
                return convertView;
            }

            class GridItemHolder {
                ImageView icon;
                TextView label;
            }
        };
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int recordType = (int)adapter.getItem(position);
                // The event name ends with the code name of the chosen record type.
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordListAct."+ CommonUtils.TagMapper.getRecordCodeName(recordType));
                //点击item直接记录
                if(action == ACTION_RECORD) {
                    Intent intent = new Intent(RecordListAct.this, RecordEditAct.class);
                    intent.putExtra("titleStrId", recordType);
                    startActivityForResult(intent, REQUEST_EDIT);
                }else if(action == ACTION_REMINDER){
                    Intent intent = new Intent(RecordListAct.this, ReminderEditAct.class);
                    intent.putExtra("strId", recordType);
                    startActivityForResult(intent, REQUEST_REMINDER);
                }
            }
        });
        gridView.setOnDragReleasedListener(new UIDragGridView.DragReleaseListener(){
            @Override
            public void onDragReleased() {
                // Padding nulls are dropped before saving; after a drag of [a, b, c, d, null,
                // null], the saved order is [a, b, c, d]. The adapter's own list is not rebuilt
                // here.
                List<Object> items = adapter.getItems();
                List<Integer> dataList = new ArrayList<>();
                for(Object item : items){
                    if(item != null)
                        dataList.add((int)item);
                }
                int[] _itemSrIds = new int[dataList.size()];
                for(int i=0; i<dataList.size(); i++){
                    _itemSrIds[i] = (int)dataList.get(i);
                }
                // The order is saved at once, and itemIds is updated so a later call to the order
                // screen starts from it.
                RecordOrderAct.saveOrder(_itemSrIds);
                itemIds = _itemSrIds;
            }
        });
        // The adapter is attached before items are set, and setItems fills the grid from the
        // padded list.
        gridView.setAdapter(adapter);
        List<Object> data = buildGridItems();
        adapter.setItems(data);
    }

    //末行不足一整行时用null补齐
    private List<Object> buildGridItems(){
        List<Object> data = new ArrayList<>();
        for(int s : itemIds)
            data.add(s);
        // Pads to a multiple of COLUMN_COUNT: 7 ids give a remainder of 1 and so 2 nulls, making 9
        // items; 6 ids need no padding.
        int mod = data.size() % COLUMN_COUNT;
        int leftCount = mod == 0 ? 0 : COLUMN_COUNT - mod;
        for(int i=0; i<leftCount; i++)
            data.add(null);
        return data;
    }
}
