/*
 * Activity that lets the user reorder record categories by dragging rows. onCreate takes string
 * resource ids from the "ITEMS_STR_IDS" extra and shows their localized names in a drag list.
 * Tapping apply maps each shown name back to an id, stores the order in PreferenceStore as
 * "#"-joined type codes, and returns the ids under the same extra. The static saveOrder and
 * loadTypeOrder convert between resource ids and those stored codes. loadTypeOrder falls back to
 * the order of CommonUtils.recordNames when nothing has been saved.
 */
package com.lorsalix.mamamia.act.record;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.BaseAct;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.uiCustomVs.view.absListV.UIDragListView;
import com.lorsalix.mamamia.util.ThemeDrawables;

import java.util.ArrayList;
import java.util.List;

public class RecordOrderAct extends BaseAct {
    /**
     * PreferenceStore key whose value is record type codes joined by "#", such as "4#2#7".
     */
    public final static String RECORD_ORDER_KEY = "KEY_RECORD_ORDER";
    /**
     * Each row's height is the list height divided by this, so a 950 px list gives 100 px rows and
     * about nine and a half rows fit on screen.
     */
    private static final float ROW_HEIGHT_RATIO = 9.5f;

    /**
     * Filled in onCreate before initList runs, because initList builds the rows from it.
     */
    private int[] itemIds;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        itemIds = getIntent().getIntArrayExtra("ITEMS_STR_IDS");
        setContentView(R.layout.act_record_order);
        initTitleBar();
        initList();
    }

    private void initTitleBar() {
        ImageView rightIcon = (ImageView) findViewById(R.id.rightIcon);
        // A ColorDrawable with no argument is transparent, so the apply icon has no background.
        rightIcon.setBackgroundDrawable(new ColorDrawable());
        rightIcon.setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_apply));
        ImageView leftIcon = (ImageView)findViewById(R.id.leftIcon);
        leftIcon.setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_back));

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Back and apply share one listener, so the branch is chosen by the clicked
                // layout's id.
                switch(v.getId()) {
                    case R.id.leftLayout:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordOrderAct.Back");
                        Analytics.onEvent(RecordOrderAct.this, "RecordOrderAct_Back");
                        finish();
                        break;
                    case R.id.rightLayout:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordOrderAct.Yes");
                        Analytics.onEvent(RecordOrderAct.this, "RecordOrderAct_Yes");
                        saveOrderAndReturn();
                        break;
                }
            }
        };

        findViewById(R.id.leftLayout).setOnClickListener(onClickListener);
        findViewById(R.id.rightLayout).setOnClickListener(onClickListener);

        TextView captionTitle = (TextView) findViewById(R.id.captionTitle);
        captionTitle.setText(R.string.record_categories_order);
    }

    private void saveOrderAndReturn() {
        // Reads the names in the order the adapter holds them now, which is the order the user
        // confirmed.
        RecordOrderAdapter adapter = (RecordOrderAdapter)((UIDragListView)findViewById(R.id.listView)).getAdapter();
        List<String> items = adapter.getItems();

        List<Integer> recordOrder = new ArrayList<>();
        for(String item : items) {
            // Each displayed name is looked up back to its title id, so the result holds ids, not
            // text.
            recordOrder.add(CommonUtils.findTitleIdInRecords(this, item));
        }

        // Copied into an int[] because both saveOrder and the intent extra take a primitive array.
        int[] order = new int[recordOrder.size()];
        for (int i =0; i < recordOrder.size(); i++) {
            order[i] = recordOrder.get(i);
        }
        // Persisted before setting the result, so the stored order and the returned ids match.
        saveOrder(order);

        Intent intent = new Intent();
        intent.putExtra("ITEMS_STR_IDS", order);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void initList() {
        UIDragListView listView = (UIDragListView) findViewById(R.id.listView);
        listView.setHorizontalScrollBarEnabled(false);
        // A transparent selector shows no highlight when a row is pressed.
        listView.setSelector(new ColorDrawable(0x00000000));
        // Only the view with id bar in each row starts a drag.
        listView.setDragId(R.id.bar);

        PreferenceStore ps = PreferenceStore.getInstance();
        int themeId = ps.getInt("THEME_ID", R.style.AppThemeBlue);
        // Reads ThemeAttrs from the saved theme, defaulting to the blue theme when no THEME_ID is
        // stored.
        TypedArray a = obtainStyledAttributes(themeId, R.styleable.ThemeAttrs);
        // If the theme does not define the first attribute, the divider falls back to 0x12000000.
        int dividerColor = a.getColor(0, 0x12000000);
        a.recycle();

        listView.setDivider(new ColorDrawable(dividerColor));
        listView.setDividerHeight(CommonUtils.dpToPx(this, 0.3f));

        List<String> items = new ArrayList<>();
        for (int str : itemIds) {
            items.add(getResources().getString(str));
        }

        listView.setAdapter(new RecordOrderAdapter(items));
    }

    private class RecordOrderAdapter extends UIDragListView.DragListAdapter {
        /**
         * Holds the same list passed to super, so getCount, getItem and getView all read the list
         * the base class was given.
         */
        List<String> items = new ArrayList<>();

        public RecordOrderAdapter(List<String> list) {
            super(list);
            items = list;
        }

        @Override public int getCount() {
            return items.size();
        }

        @Override public Object getItem(int position) {
            return items.get(position);
        }

        @Override public long getItemId(int position) {
            // The position doubles as the id, so an id follows the slot and not the item after a
            // reorder.
            return position;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = LayoutInflater.from(RecordOrderAct.this).inflate(R.layout.list_item_record_order, parent, false);
                // A one-element array lets the anonymous listener below assign the params, since
                // captured locals must be final.
                final AbsListView.LayoutParams[] mLayoutParams = new AbsListView.LayoutParams[1];
                final View target = convertView;
                final ListView listView = (ListView)findViewById(R.id.listView);
                // A height of 0 means the list has not been laid out yet, so dividing by the ratio
                // would give zero-height rows.
                if (listView.getHeight() != 0) {
                    if (target.getLayoutParams() != null) {
                        mLayoutParams[0] = (AbsListView.LayoutParams) target.getLayoutParams();
                        mLayoutParams[0].height = (int) (listView.getHeight() / ROW_HEIGHT_RATIO);
                    } else {
                        mLayoutParams[0] = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (listView.getHeight() / ROW_HEIGHT_RATIO));
                    }
                    target.setLayoutParams(mLayoutParams[0]);
                } else {
                    // List not measured yet: size the row once layout has happened
                    listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override public void onGlobalLayout() {
                            // API 16 renamed the removal method and older versions use the old
                            // name. Removing the listener first makes it run only once per row.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                            if (target.getLayoutParams() != null) {
                                mLayoutParams[0] = (AbsListView.LayoutParams) target.getLayoutParams();
                                mLayoutParams[0].height = (int) (listView.getHeight() / ROW_HEIGHT_RATIO);
                            } else {
                                mLayoutParams[0] = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (listView.getHeight() / ROW_HEIGHT_RATIO));
                            }
                            target.setLayoutParams(mLayoutParams[0]);
                        }
                    });
                }
                vh = new ViewHolder();
                vh.icon = (ImageView)convertView.findViewById(R.id.icon);
                vh.bar = (ImageView)convertView.findViewById(R.id.bar);
                // The drag handle is tinted with the theme's base color when the row is created,
                // not on each rebind.
                vh.bar.setImageDrawable(new ThemeDrawables.TintedBitmapDrawable(getResources(), R.drawable.ic_order_bar, ThemeDrawables.ThemeColors.getBaseColor()));
                vh.name = (TextView) convertView.findViewById(R.id.name);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder)convertView.getTag();
            }

            String item = items.get(position);
            // The icon is found from the displayed name, so recycled rows still get the icon that
            // matches their text.
            vh.icon.setImageDrawable(getResources().getDrawable(CommonUtils.findIconIdFromName(RecordOrderAct.this, item)));
            vh.name.setText(item);

            return convertView;
        }

        class ViewHolder {
            ImageView icon;
            ImageView bar;
            TextView name;
        }
    }

    // Stores the record type codes joined by "#"
    public static void saveOrder(int[] itemIds) {
        // Each id is mapped to its record type code. For codes 4, 2 and 7 this yields "4#2#7",
        // with "#" only between entries.
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < itemIds.length ; i++) {
            // Type codes are stored rather than resource ids, and loadTypeOrder maps them back.
            int code = CommonUtils.recordTypeFromStringId(itemIds[i]).getCode();
            sb.append(String.valueOf(code));
            if (i != itemIds.length - 1) {
                sb.append("#");
            }
        }
        PreferenceStore.getInstance().putString(RECORD_ORDER_KEY, sb.toString());
    }

    public static int[] loadTypeOrder() {
        // Builds the default string from CommonUtils.recordNames in their declared order. It is
        // used only when no order has been stored.
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < CommonUtils.recordNames.length; i++) {
            int code = CommonUtils.recordTypeFromStringId(CommonUtils.recordNames[i]).getCode();
            sb.append(String.valueOf(code));
            if (i !=  CommonUtils.recordNames.length - 1) {
                sb.append("#");
            }
        }

        String str = PreferenceStore.getInstance().getString(RECORD_ORDER_KEY, sb.toString());
        // Splitting "4#2#7" on "#" yields "4", "2" and "7".
        String[] tmp = str.split("#");
        int[] order = new int[tmp.length];

        for (int i = 0; i < tmp.length; i++) {
            String item = tmp[i];
            int type = Integer.parseInt(item.replaceAll("#", ""));
            // Each code is turned back into its record type's name resource id, so callers get ids
            // in the same form saveOrder accepts.
            order[i] = CommonUtils.recordTypeFromCode(type).getNameResId();
        }

        return order;
    }
}
