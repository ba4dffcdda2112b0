/*
 * Lists the records passed in the "records" intent extra, newest data coming entirely from the
 * caller, with a back button as the only header control. The adapter reads the records field
 * directly and reuses row views through a ViewHolder stored as the view tag. Each newly inflated
 * row is sized to a fixed share of the list's height. If the list has not been measured yet, that
 * sizing is deferred to a one-shot global layout listener. Rows show the record type's icon and
 * name, its role and two texts derived from the record's localId.
 */
package com.lorsalix.mamamia.act.record;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.BaseAct;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.util.ThemeDrawables;

import java.util.ArrayList;

public class LatestUpdatesAct extends BaseAct
{
    private ArrayList<CommonUtils.Record> records = new ArrayList<>();
    /**
     * The list height is divided by this, so about 9.5 rows fill the list. Example: a 1900 px list
     * gives rows of 200 px.
     */
    private static final float ITEM_HEIGHT_RATIO = 9.5F;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Replaces the initial empty list with the caller's list, which is expected to be an
        // ArrayList of records.
        records = (ArrayList<CommonUtils.Record>) getIntent().getSerializableExtra("records");
        setContentView(R.layout.act_latest_updates);

        initTitleBar();

        initListView();
    }

    private void initTitleBar()
    {
        ((ImageView)findViewById(R.id.leftIcon)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_back));

        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switch (v.getId())
                {
                    case R.id.leftLayout:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.LatestUpdatesAct.Back");
                        Analytics.onEvent(LatestUpdatesAct.this, "LatestUpdatesAct_Back");

                        finish();
                        break;
                }
            }
        };

        findViewById(R.id.leftLayout).setOnClickListener(onClickListener);
        // INVISIBLE keeps the header's right side laid out but empty.
        findViewById(R.id.rightIcon).setVisibility(View.INVISIBLE);
        TextView title = (TextView) findViewById(R.id.captionTitle);
        title.setText(getResources().getString(R.string.record_latest_updates));
    }

    private void initListView()
    {
        final ListView listView = (ListView) findViewById(R.id.listView);

        BaseAdapter baseAdapter = new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return records.size();
            }

            public CommonUtils.Record getRecord(int position)
            {
                return records.get(position);
            }

            @Override
            public Object getItem(int position)
            {
                return getRecord(position);
            }

            @Override
            public long getItemId(int position)
            {
                // Ids are positions, so they are only stable while the list is unchanged.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                ViewHolder viewHolder;
                if(convertView == null)
                {
                    convertView = LayoutInflater.from(LatestUpdatesAct.this).inflate(R.layout.list_item_latest_updates, parent, false);
                    final View itemView = convertView;
                    // A one-element array, so the layout listener created below can assign to it
                    // even though it has to be effectively final.
                    final AbsListView.LayoutParams[] layoutParams = new AbsListView.LayoutParams[1];
                    // Height is 0 before the list's first layout, typically for the first rows
                    // shown.
                    if(listView.getHeight() != 0)
                    {
                        // Inflating with the parent and false gives params generated by the list,
                        // hence the cast to AbsListView.LayoutParams.
                        if(convertView.getLayoutParams() != null)
                        {
                            layoutParams[0] = (AbsListView.LayoutParams)convertView.getLayoutParams();
                            layoutParams[0].height = (int) (listView.getHeight() / ITEM_HEIGHT_RATIO);
                        }
                        else
                            layoutParams[0] = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)(listView.getHeight() / ITEM_HEIGHT_RATIO));

                        convertView.setLayoutParams(layoutParams[0]);
                    }
                    else
                    {
                        // list height is not known yet, size the item after layout
                        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                        {
                            public void onGlobalLayout()
                            {
                                // removeOnGlobalLayoutListener exists from API 16 (JELLY_BEAN),
                                // and older releases only have removeGlobalOnLayoutListener.
                                // Removing it first makes the resize run once per deferred row.
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                {
                                    listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                                else
                                {
                                    listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }

                                if(itemView.getLayoutParams() != null)
                                {
                                    layoutParams[0] = (AbsListView.LayoutParams)itemView.getLayoutParams();
                                    // Uses the list's height after layout, so these rows end up
                                    // the same size as rows inflated later.
                                    layoutParams[0].height = (int) (listView.getHeight() / ITEM_HEIGHT_RATIO);
                                }
                                else
                                    layoutParams[0] = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)(listView.getHeight() / ITEM_HEIGHT_RATIO));

                                itemView.setLayoutParams(layoutParams[0]);
                            }
                        });
                    }

                    // Sizing happens only on inflation, so a recycled row keeps the height it was
                    // given.
                    viewHolder = new ViewHolder();
                    viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                    viewHolder.name = (TextView) convertView.findViewById(R.id.name);
                    viewHolder.role = (TextView) convertView.findViewById(R.id.role);
                    viewHolder.time = (TextView) convertView.findViewById(R.id.time);
                    viewHolder.date = (TextView) convertView.findViewById(R.id.date);

                    convertView.setTag(viewHolder);
                }
                else
                {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                final CommonUtils.Record record = getRecord(position);
                viewHolder.icon.setImageDrawable(record.type.getIcon(LatestUpdatesAct.this));
                viewHolder.name.setText(getResources().getString(record.type.getNameResId()));
                viewHolder.role.setText(CommonUtils.roleStringIdFromName(record.roleType));
                // The time view gets the last-modified date text built from localId, and the date
                // view below gets localId formatted as a time with weekday.
                viewHolder.time.setText(String.format(getResources().getString(R.string.record_last_modify_at), CommonUtils.formatDateYmd(LatestUpdatesAct.this,record.localId)));
                viewHolder.date.setText(CommonUtils.formatTimeWithWeekday(record.localId));

                convertView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                    }
                });
                return convertView;
            }

            class ViewHolder
            {
                ImageView icon;
                TextView name;
                TextView time;
                TextView date;
                TextView role;
            }
        };

        listView.setAdapter(baseAdapter);
    }
}
