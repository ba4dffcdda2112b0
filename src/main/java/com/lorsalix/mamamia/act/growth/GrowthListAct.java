/*
 * Offers a picker of three growth record types: weight, height and head size. Each row shows a
 * name and an icon. Tapping a row returns that type's string resource id to the caller under
 * "recordStrId" with RESULT_OK, and closes with a slide-down animation. Leaving through the back
 * button or the back icon closes the screen without setting a result, so the caller gets the
 * default canceled result.
 */
package com.lorsalix.mamamia.act.growth;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.BaseAct;
import com.lorsalix.mamamia.CommonUtils.TagMapper;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.util.ThemeDrawables;

public class GrowthListAct extends BaseAct {

    /**
     * String ids of the record types. The list shows them in this order, and each id is also the
     * value sent back to the caller.
     */
    private static final int[] RECORD_NAME_IDS = new int[]{
            R.string.record_weight,
            R.string.record_height,
            R.string.record_head_size
    };

    // Icons in the same order as RECORD_NAME_IDS
    private static final int[] RECORD_ICON_IDS = new int[] {
            R.drawable.ic_record_weight,
            R.drawable.ic_record_height,
            R.drawable.ic_record_head_size
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.act_growth_list);
        this.initTitleBar();
        this.setupList();
    }

    @Override
    public void onBackPressed() {
        // No setResult before finishing, so the caller sees a canceled result with no data.
        this.finish();
        this.overridePendingTransition(R.anim.stay, R.anim.out_from_bottom);
    }

    private void initTitleBar() {
        ((ImageView)this.findViewById(R.id.leftIcon)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_back));
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only leftLayout is handled. Clicks on rightLayout reach this listener but match
                // no case and do nothing.
                switch (view.getId()) {
                    case R.id.leftLayout:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.GrowthListAct.Back");
                        Analytics.onEvent(GrowthListAct.this, "GrowthListAct_Back");
                        GrowthListAct.this.finish();
                        GrowthListAct.this.overridePendingTransition(R.anim.stay, R.anim.out_from_bottom);
                    // The back case has no break, but it falls only into this empty default, so
                    // nothing else runs.
                    default:
                }
            }
        };
        this.findViewById(R.id.leftLayout).setOnClickListener(listener);
        // rightLayout gets the listener too, though the switch above has no case for it.
        this.findViewById(R.id.rightLayout).setOnClickListener(listener);
        ((TextView)this.findViewById(R.id.captionTitle)).setText(R.string.record_categories);
    }

    private void setupList() {
        ((ListView)this.findViewById(R.id.listView)).setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // The row count comes from the name array alone. RECORD_ICON_IDS must be at least
                // as long, or getView fails for the extra rows.
                return GrowthListAct.RECORD_NAME_IDS.length;
            }

            @Override
            public Object getItem(int position) {
                // Returns the resource id boxed as an Integer. getView and the click handler unbox
                // it again.
                return GrowthListAct.RECORD_NAME_IDS[position];
            }

            @Override
            public long getItemId(int position) {
                return (long)position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                RecordViewHolder holder;
                if(convertView == null) {
                    convertView = LayoutInflater.from(GrowthListAct.this).inflate(R.layout.list_item_growth, parent, false);
                    convertView.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(), 0));
                    holder = new RecordViewHolder();
                    holder.iconView = (ImageView)convertView.findViewById(R.id.icon);
                    holder.nameView = (TextView)convertView.findViewById(R.id.name);
                    holder.nameView.setTextColor(ThemeDrawables.buildThemeTextColorList(false));
                    convertView.setTag(holder);
                } else {
                    holder = (RecordViewHolder)convertView.getTag();
                }

                // setText(int) loads the string for the resource id, not the number itself.
                holder.nameView.setText(((Integer)this.getItem(position)).intValue());
                // The icon is looked up by the same index, so both arrays must stay in matching
                // order.
                holder.iconView.setImageDrawable(GrowthListAct.this.getResources().getDrawable(GrowthListAct.RECORD_ICON_IDS[position]));
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The event name adds the code name that TagMapper gives for the selected
                        // id, so each record type is logged separately.
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.GrowthListAct." + TagMapper.getRecordCodeName(((Integer)getItem(position)).intValue()));
                        Intent intent = new Intent();
                        intent.putExtra("recordStrId", ((Integer)getItem(position)).intValue());
                        // -1 is RESULT_OK. The extra holds the string resource id, for example the
                        // id of R.string.record_height when the second row is tapped.
                        GrowthListAct.this.setResult(-1, intent);
                        GrowthListAct.this.finish();
                        GrowthListAct.this.overridePendingTransition(R.anim.stay, R.anim.out_from_bottom);
                    }
                });
                return convertView;
            }

            class RecordViewHolder {
                ImageView iconView;
                TextView nameView;
            }
        });
    }
}
