/*
 * Shows the reminder settings screen: a title bar with a back button and a list with one row per
 * record type, each with a switch that turns that type's reminder on or off. Each row's switch and
 * its whole-row tap both read and write the on/off state through TickerRemindService, so the
 * service holds the state and the rows only mirror it. The adapter sizes each row's name view to a
 * ninth of the list's height, and waits for the first layout pass when that height is not yet
 * known.
 */
package com.lorsalix.mamamia.act.settings;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.BaseAct;
import com.lorsalix.mamamia.service.TickerRemindService;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.uiCustomVs.view.other.UISwitchCheckBox;
import com.lorsalix.mamamia.util.ThemeDrawables;

public class SettingsTickRemindAct extends BaseAct
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // The layout must be set before initTitleBar and initListView, because both find their
        // views in it with findViewById.
        setContentView( R.layout.act_settings_tick_remind );
        initTitleBar();
        initListView();
    }

    private void initTitleBar()
    {
        ImageView leftIcon = (ImageView) findViewById( R.id.leftIcon );
        leftIcon.setImageDrawable( ThemeDrawables.createTintedResourceStateDrawable( this, R.drawable.ic_back ) );
        findViewById( R.id.leftLayout ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The back tap is logged to the local stats database and to analytics, then the
                // screen closes without setting a result.
                AppMain.getInstance().getStatDb().recordEvent( "UI.Click.SettingsTickRemindAct.Back" );
                Analytics.onEvent(SettingsTickRemindAct.this, "SettingsTickRemindAct_Back");
                finish();
            }
        } );

        ((TextView) findViewById(R.id.captionTitle)).setText( getResources().getString( R.string.settings_tick_remind) );
    }

    private void initListView()
    {
        ListView listView = (ListView) findViewById( R.id.listView );
        // The adapter takes its rows from itemIds, so that field must hold the rows to show when
        // the list is created.
        TickRemindAdapter adapter = new TickRemindAdapter();
        listView.setAdapter( adapter );
    }

    /**
     * Rows are recycled by Android, so each view is set up once when it is created and then
     * re-bound to its position on every getView call.
     */
    private class TickRemindAdapter extends BaseAdapter
    {
        LayoutInflater inflater;
        TickRemindAdapter()
        {
            inflater = LayoutInflater.from( SettingsTickRemindAct.this );
        }

        @Override
        public int getCount()
        {
            // The row count is fixed by itemIds and does not change while the screen is open.
            return itemIds.length;
        }

        @Override
        public Object getItem( int position )
        {
            // The item is a string resource id, boxed to an Integer, and getView unboxes it again.
            return itemIds[ position ];
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if( convertView == null )
            {
                convertView = inflater.inflate( R.layout.list_item_tick_remind, null );
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.nameView.setTextColor(ThemeDrawables.buildThemeTextColorList(false));
                holder.nameView.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(), ThemeDrawables.ThemeColors.getSecondaryColor()));
                // A one-element array lets the anonymous layout listener below assign the params,
                // because Java only lets inner classes use final local variables.
                final FrameLayout.LayoutParams[] params = new FrameLayout.LayoutParams[1];
                final ListView listView = (ListView) findViewById(R.id.listView);
                // A height of zero means the list has not been laid out yet, as with the first
                // rows drawn during onCreate.
                if( listView.getHeight()!=0 )
                {

                    // Existing layout params are reused with only the height changed, which
                    // assumes the name view sits in a FrameLayout; otherwise new params are made
                    // with full width.
                    if( holder.nameView.getLayoutParams() !=null )
                    {
                        params[0] = (FrameLayout.LayoutParams) holder.nameView.getLayoutParams();
                        // The height is truncated to an int, so a 900 px list gives 100 px rows
                        // and a 1000 px list gives 111 px rows, not 111.11.
                        params[0].height = (int) (listView.getHeight() / 9f);
                    } else
                    {
                        params[0] = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, (int) (listView.getHeight() / 9f));
                    }
                    holder.nameView.setLayoutParams( params[0] );
                } else
                {
                    // The list has no height yet; size the row once layout is done
                    ViewTreeObserver vto = listView.getViewTreeObserver();
                    final View target = holder.nameView;
                    vto.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
                    {
                        @Override
                        public void onGlobalLayout()
                        {
                            // The listener removes itself first so it resizes this row only once;
                            // API 16 and above use the newer method name, while older versions
                            // have only the deprecated one.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            else
                                listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                            if( target.getLayoutParams() !=null )
                            {
                                params[0] = (FrameLayout.LayoutParams) target.getLayoutParams();
                                // Same sizing rule as the immediate branch, but it reads the list
                                // height after layout has set it.
                                params[0].height = (int) (listView.getHeight() / 9f);
                            } else
                            {
                                params[0] = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, (int) (listView.getHeight() / 9f));
                            }
                            target.setLayoutParams(params[0]);
                        }
                    });
                }
                holder.checkMark = (UISwitchCheckBox) convertView.findViewById( R.id.checkMark );
                // The switch gets one listener per row view; it reads the record type the row
                // currently shows from the holder, so a recycled row toggles only that type.
                final ViewHolder created = holder;
                holder.checkMark.addListener( new UISwitchCheckBox.ToggleListener() {
                    @Override
                    public void onToggled(boolean isOn) {
                        TickerRemindService.setEnabled( created.type, isOn );
                    }
                } );
                holder.bottomLine = convertView.findViewById( R.id.bottomLine );
                holder.cutLine = convertView.findViewById( R.id.cutLine );
                // The holder is stored on the view so that later calls can reuse it without
                // looking the child views up again.
                convertView.setTag( holder );
            } else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            // The string id is used for the row label and is also mapped to the record type that
            // the reminder service is keyed by.
            int strId = (int) getItem( position );
            holder.nameView.setText( strId );
            final CommonUtils.RecordType type = CommonUtils.recordTypeFromStringId( strId );
            holder.type = type;
            // The switch is set from the service on every bind, because a recycled row still shows
            // the state of the type it showed before.
            holder.checkMark.setChecked( TickerRemindService.isEnabled( type ) );

            // Only the last row shows cutLine instead of bottomLine; with the four items here,
            // that is position 3.
            if( position == itemIds.length-1 )
            {
                holder.bottomLine.setVisibility( View.GONE );
                holder.cutLine.setVisibility( View.VISIBLE );
            } else
            {
                holder.bottomLine.setVisibility( View.VISIBLE );
                holder.cutLine.setVisibility( View.GONE );
            }

            final ViewHolder vh = holder;
            // A new click listener is set on every bind and replaces the old one, so a tap always
            // acts on the type this row shows now.
            convertView.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The tap flips the stored state, not the switch's state, and then moves the
                    // switch to match.
                    boolean isEnabled = !TickerRemindService.isEnabled( type );
                    TickerRemindService.setEnabled( type, isEnabled );
                    vh.checkMark.setChecked( isEnabled );
                }
            } );
            return convertView;
        }


        class ViewHolder
        {
            TextView nameView;
            UISwitchCheckBox checkMark;
            CommonUtils.RecordType type;
            View bottomLine;
            View cutLine;
        }
    }

    /**
     * The order of these ids sets the row order, and each id must map to a record type through
     * recordTypeFromStringId.
     */
    private final int[] itemIds = {
            R.string.record_nursing,
            R.string.record_pumping,
            R.string.record_sleep,
            R.string.record_activity
    };

    private final static float ROW_HEIGHT_DIVISOR = 9.0f;
}
