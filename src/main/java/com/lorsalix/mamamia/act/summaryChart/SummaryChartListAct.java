/*
 * Shows a list of record categories for the user to pick one, in the saved custom order or, if
 * none is saved, in the default order from CommonUtils. Tapping a row logs the choice, returns its
 * string resource id to the caller as the "recordStrId" extra with RESULT_OK, and closes with a
 * slide-out animation. Leaving through back or the title bar closes with the same animation but
 * sets no result.
 */
package com.lorsalix.mamamia.act.summaryChart;

import android.app.Activity;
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
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.BaseAct;
import com.lorsalix.mamamia.act.record.RecordOrderAct;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.util.ThemeDrawables;

public class SummaryChartListAct extends BaseAct
{

    // 创建窗体
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView( R.layout.act_summary_chart_list );

        // The order must be loaded before initListView, because the adapter reads recordIds for
        // both its count and its items.
        recordIds = RecordOrderAct.loadTypeOrder();
        // If the saved order is null or empty, the list falls back to CommonUtils.recordNames, so
        // it is not left empty.
        if( recordIds==null || recordIds.length==0 ) recordIds = CommonUtils.recordNames;
        initTitleBar();
        initListView();
    }

    @Override
    public void onBackPressed()
    {
        // No result is set here, so the caller gets Android's default RESULT_CANCELED.
        finish();
        overridePendingTransition( R.anim.stay, R.anim.out_from_bottom );
    }

    private void initTitleBar()
    {
        ImageView leftIcon = (ImageView) findViewById( R.id.leftIcon );
        leftIcon.setImageDrawable( ThemeDrawables.createTintedResourceStateDrawable( this, R.drawable.ic_back ) );
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Only leftLayout is handled here; rightLayout shares this listener but matches no
                // case, so tapping it does nothing.
                switch( view.getId() )
                {
                case R.id.leftLayout:
                    AppMain.getInstance().getStatDb().recordEvent( "UI.Click.SummaryChartListAct.Back" );
                    Analytics.onEvent(SummaryChartListAct.this, "SummaryChartListAct_Back");
                    finish();
                    overridePendingTransition( R.anim.stay, R.anim.out_from_bottom );
                    break;
                }
            }
        };
        findViewById( R.id.leftLayout ).setOnClickListener( onClickListener );
        findViewById( R.id.rightLayout ).setOnClickListener( onClickListener );

        ((TextView) findViewById(R.id.captionTitle)).setText( R.string.record_categories );
    }

    private void initListView()
    {
        ListView listView = (ListView) findViewById( R.id.listView );
        listView.setAdapter(new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return recordIds.length;
            }

            @Override
            public Object getItem(int position)
            {
                return recordIds[position];
            }

            @Override
            public long getItemId(int position)
            {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent)
            {
                ItemHolder holder;
                if(convertView == null)
                {
                    final LayoutInflater inflater = LayoutInflater.from( SummaryChartListAct.this );
                    // The row is inflated against the list but not attached to it, so the layout's
                    // own size params are kept.
                    convertView = inflater.inflate( R.layout.list_item_summary_chart, parent, false );
                    // The row background is a state drawable that uses the quinary theme color for
                    // one state and 0 for the other.
                    convertView.setBackgroundDrawable( ThemeDrawables.buildStateDrawable( ThemeDrawables.ThemeColors.getQuinaryColor(), 0 ) );

                    holder = new ItemHolder();
                    holder.icon = (ImageView) convertView.findViewById( R.id.icon );
                    holder.name = (TextView) convertView.findViewById( R.id.name );
                    holder.name.setTextColor(ThemeDrawables.buildThemeTextColorList( false ) );
                    convertView.setTag( holder );
                } else
                {
                    holder = (ItemHolder) convertView.getTag();
                }

                // getItem gives back a boxed Integer string id; it is used for the label here and
                // for the icon below.
                holder.name.setText((Integer) getItem(position));
                holder.icon.setImageDrawable( CommonUtils.recordTypeFromStringId((int)getItem(position)).getIcon( SummaryChartListAct.this ) );

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The event name ends with the record's code name taken from the string
                        // id, so each category is counted apart.
                        String statName = "UI.Click.Select.SummaryChartListAct." + CommonUtils.TagMapper.getRecordCodeName((int)getItem(position));
                        AppMain.getInstance().getStatDb().recordEvent( statName );

                        Intent intent = new Intent();
                        // The caller reads the chosen category from the "recordStrId" extra; the
                        // listener uses the position bound when this row was last drawn.
                        intent.putExtra( "recordStrId", (int)getItem(position) );
                        SummaryChartListAct.this.setResult( Activity.RESULT_OK, intent );

                        finish();
                        overridePendingTransition( R.anim.stay, R.anim.out_from_bottom );
                    }
                });
                return convertView;
            }


            class ItemHolder
            {
                ImageView icon;
                TextView name;
            }
        });
    }

    /**
     * Holds string resource ids in display order; set in onCreate before the list is created.
     */
    private int[] recordIds;
}
