/*
 * Shows a baby's records as dot charts, one per month, with a grid of checkboxes that picks which
 * record types are plotted. Records are loaded on a single background thread, grouped into
 * newest-first months and then day-of-month maps padded to every day, and handed to
 * DailyGraphAdapter on the UI thread through postTask. In each chart a dot's x is the time of day
 * in hours (0–24) and its y is the day of the month. A type counts as selected if it is in the
 * intent's "ids" extra or in the string set stored under SELECTED_FILTER_IDS_KEY. Toggling a grid
 * cell updates its FilterItem, copies the new state into every matching RecordEntry through
 * refreshChecked, and rewrites the stored set.
 */
package com.lorsalix.mamamia.act.dailyGraph;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.HandlerAct;
import com.lorsalix.mamamia.act.record.RecordOrderAct;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.uiCustomVs.view.loadView.LoadingDialog;
import com.lorsalix.mamamia.uiCustomVs.view.other.UICheckBox;
import com.lorsalix.mamamia.uiCustomVs.view.stickyHeaderExpandableListView.StickyHeaderAdapter;
import com.lorsalix.mamamia.uiCustomVs.view.stickyHeaderExpandableListView.UIStickyHeaderExpandableListView;
import com.lorsalix.mamamia.util.ThemeDrawables;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DailyGraphAct extends HandlerAct
{
    /**
     * Preference key for a string set holding the name resource ids, as decimal strings, of the
     * types whose filter is checked; rewritten by saveFilterSelection and read by isIdSelected.
     */
    public static final String SELECTED_FILTER_IDS_KEY = "KEY_SELECTED_DAILY_GRAPH_FILTER_RECORD_STR_IDS";

    /**
     * Backing state for one filter grid cell; checked is changed by the cell's checkbox callback
     * and read back by isItemChecked when chart entries are refreshed.
     */
    private class FilterItem
    {
        CommonUtils.RecordType recordType;
        boolean checked;
        int color;

        FilterItem( CommonUtils.RecordType recordType, int color, boolean checked )
        {
            this.recordType = recordType;
            this.checked = checked;
            this.color = color;
        }
    }

    /**
     * A single worker thread, so record loads run off the UI thread and one after another in
     * submission order.
     */
    private ExecutorService executor;
    /**
     * Text color for both chart axes; read by DailyGraphAdapter through its activity reference.
     */
    private int themeColor;
    /**
     * Created inside initFilterGrid after the grid adapter is installed; grid cells call
     * refreshChecked on it, which works because GridView builds cells during a later layout pass,
     * after this field is set.
     */
    private DailyGraphAdapter adapter;
    /**
     * Ids passed in by the caller; they are placed first in the filter grid and are always treated
     * as selected by isIdSelected.
     */
    private int[] selectedIds;
    /**
     * Read once when the activity object is constructed; "-1" is used when no baby id is stored,
     * and it is passed unchanged to queryRecords.
     */
    private String currentBabyId = PreferenceStore.getInstance().getString( "CURRENT_BABY_ID", "-1" );

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // The executor, selectedIds and themeColor must be set before initFilterGrid, because that
        // method reads selectedIds, submits work to the executor, and leads to adapter code that
        // reads themeColor.
        super.onCreate( savedInstanceState );
        //
        // Init member
        //
        executor = Executors.newSingleThreadExecutor();
        //
        // Prepare parameters
        //
        selectedIds = getIntent().getIntArrayExtra( "ids" );
        themeColor = ThemeDrawables.ThemeColors.getAlternatePressedColor();
        //
        // Set View
        //
        setContentView( R.layout.act_daily_graph );
        initTitleBar();
        //
        // Get record data
        //
        initFilterGrid();
    }

    /**
     * Ends with RESULT_OK and no data, the same result as the title bar back button, so the caller
     * cannot tell which path closed the screen.
     */
    @Override
    public void onBackPressed()
    {
        setResult( RESULT_OK, null );
        finish();
    }

    /**
     * Sets up the back icon, the title text and a hidden right icon; only leftLayout gets the
     * click listener, so the switch handles a single id.
     */
    private void initTitleBar()
    {
        ((ImageView)findViewById( R.id.leftIcon ))
                .setImageDrawable( ThemeDrawables.createTintedResourceStateDrawable( this, R.drawable.ic_back ) );

        View.OnClickListener clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                switch ( v.getId() )
                {
                case R.id.leftLayout:
                {
                    // Logs the tap to the local stat store and to analytics before finishing, so
                    // both events are recorded even though the activity closes right after.
                    AppMain.getInstance().getStatDb().recordEvent( "UI.Click.DailyGraphAct.Back" );
                    Analytics.onEvent( DailyGraphAct.this, "DailyGraphAct_Back" );
                    setResult( RESULT_OK, null );
                    finish();
                    break;
                }
                }
            }
        };

        findViewById( R.id.leftLayout ).setOnClickListener( clickListener );
        // INVISIBLE rather than GONE keeps the icon's space, so the title keeps its place in the
        // bar.
        findViewById( R.id.rightIcon ).setVisibility( View.INVISIBLE );

        TextView title = (TextView)findViewById( R.id.captionTitle );
        title.setText( getResources().getString( R.string.act_graph_of_the_day ) );
    }

    /**
     * Scans the grid adapter's items in grid order and returns the checked flag of the first item
     * whose name resource id equals id; returns false if no item matches.
     */
    private boolean isItemChecked( int id )
    {
        boolean checked = false;
        BaseAdapter gridAdapter = (BaseAdapter)((GridView)findViewById( R.id.gridView )).getAdapter();
        for ( int index = 0; index < gridAdapter.getCount(); ++index )
        {
            FilterItem item = (FilterItem)gridAdapter.getItem( index );
            if ( id == item.recordType.getNameResId() )
            {
                checked = item.checked;
                break;
            }
        }
        return checked;
    }

    /**
     * Builds a new set by copying the stored ids, skipping id when it is being cleared and adding
     * it when it is being set, then writes the whole set back. Example: with {"5","7"} stored,
     * clearing 7 stores {"5"} and setting 9 stores {"5","7","9"}. The set returned by the store is
     * only read, never changed.
     */
    private void saveFilterSelection( int id, boolean selected )
    {
        Set<String> ids = new HashSet<>();
        for ( String stored : PreferenceStore.getInstance()
                .getStringSet( DailyGraphAct.SELECTED_FILTER_IDS_KEY, new HashSet<String>() ) )
        {
            // compareTo equal to 0 means an exact string match, so only the entry for this id is
            // dropped, and only when deselecting.
            if ( stored.compareTo( String.valueOf( id ) ) == 0 && !selected )
            {
                continue;
            }
            ids.add( stored );
        }
        if ( selected )
        {
            ids.add( String.valueOf( id ) );
        }
        PreferenceStore.getInstance().putStringSet( DailyGraphAct.SELECTED_FILTER_IDS_KEY, ids );
    }

    /**
     * Returns true if id is in the caller's selectedIds or in the stored filter set. An id passed
     * in the intent is therefore selected at every load, even if the user unchecked it before; the
     * stored set can only add selections.
     */
    public boolean isIdSelected( int id )
    {
        boolean flag = false;
        for ( int i : selectedIds )
        {
            if ( i == id )
            {
                flag = true;
                break;
            }
        }
        Set<String> selectedFilterIds = PreferenceStore.getInstance()
                .getStringSet( DailyGraphAct.SELECTED_FILTER_IDS_KEY, new HashSet<String>() );
        boolean isContain = selectedFilterIds.contains( String.valueOf( id ) );
        return flag || isContain;
    }

    /**
     * Maps each record type to a fixed packed color int used for both its filter checkbox and its
     * chart dots; a type not listed keeps the initial 0.
     */
    private int getRecordColor( CommonUtils.RecordType type )
    {
        int color = 0x00000000;
        switch ( type )
        {
        case RECORD_WEIGHT:
        {
            color = -6232912;
            break;
        }
        case RECORD_HEIGHT:
        {
            color = -11348351;
            break;
        }
        case RECORD_HEAD_SIZE:
        {
            color = -48710;
            break;
        }
        case RECORD_CHEST_SIZE:
        {
            color = -445447;
            break;
        }
        case RECORD_NURSING:
        {
            color = -10581764;
            break;
        }
        case RECORD_DIAPER:
        {
            color = -6785314;
            break;
        }
        case RECORD_SLEEP:
        {
            color = -12003341;
            break;
        }
        case RECORD_TEMPERATURE:
        {
            color = -4593353;
            break;
        }
        case RECORD_BOTTLE:
        {
            color = -1385571;
            break;
        }
        case RECORD_SOLID:
        {
            color = -7748353;
            break;
        }
        case RECORD_HEALTH:
        {
            color = -8018255;
            break;
        }
        case RECORD_PROCEDURE:
        {
            color = -28528;
            break;
        }
        case RECORD_MEDICINE:
        {
            color = -8481601;
            break;
        }
        case RECORD_VACCINE:
        {
            color = -7612463;
            break;
        }
        case RECORD_PUMPING:
        {
            color = -4206593;
            break;
        }
        case RECORD_ACTIVITY:
        {
            color = -4091664;
            break;
        }
        case RECORD_USUAL_CARE:
        {
            color = -16605945;
            break;
        }
        case RECORD_DOCTOR_VISIT:
        {
            color = -40960;
            break;
        }
        case RECORD_MILESTONE_EVENT:
        {
            color = -4060;
            break;
        }
        case RECORD_NOTE:
        {
            color = -13090215;
            break;
        }
        case RECORD_EDU:
        {
            color = -11370634;
            break;
        }
        }
        return color;
    }

    /**
     * Returns the user's saved type order from RecordOrderAct; initFilterGrid uses it to fill the
     * grid slots the caller did not preselect.
     */
    private int[] loadTypeOrder()
    {
        return RecordOrderAct.loadTypeOrder();
    }

    /**
     * Builds exactly 21 items from localIds, which must hold at least 21 ids or an index is out of
     * range. GridView fills rows left to right, and with 7 columns and 3 rows this order lays out
     * row 0 as positions 0,1,2,9,10,11,18, row 1 as 3,4,5,12,13,14,19 and row 2 as
     * 6,7,8,15,16,17,20. So each screen-wide block of three columns shows nine consecutive
     * positions read row by row: 0–8 first, then 9–17, then 18–20 in the last column.
     */
    private FilterItem[] createFilterItems( int[] localIds )
    {
        FilterItem filterItems[] = new FilterItem[] {
            new FilterItem( CommonUtils.recordTypeFromStringId( localIds[0] ),
                            getRecordColor(
                                    CommonUtils.recordTypeFromStringId( localIds[0] ) ),
                            isIdSelected( localIds[0] ) ),
                new FilterItem( CommonUtils.recordTypeFromStringId( localIds[1] ),
                                getRecordColor(
                                        CommonUtils.recordTypeFromStringId( localIds[1] ) ),
                                isIdSelected( localIds[1] ) ),
                new FilterItem( CommonUtils.recordTypeFromStringId( localIds[2] ),
                                getRecordColor(
                                        CommonUtils.recordTypeFromStringId( localIds[2] ) ),
                                isIdSelected( localIds[2] ) ),
                new FilterItem( CommonUtils.recordTypeFromStringId( localIds[9] ),
                                getRecordColor(
                                        CommonUtils.recordTypeFromStringId( localIds[9] ) ),
                                isIdSelected( localIds[9] ) ),
                new FilterItem( CommonUtils.recordTypeFromStringId( localIds[10] ),
                                getRecordColor(
                                        CommonUtils.recordTypeFromStringId( localIds[10] ) ),
                                isIdSelected( localIds[10] ) ),
                new FilterItem( CommonUtils.recordTypeFromStringId( localIds[11] ),
                                getRecordColor(
                                        CommonUtils.recordTypeFromStringId( localIds[11] ) ),
                                isIdSelected( localIds[11] ) ),
                new FilterItem( CommonUtils.recordTypeFromStringId( localIds[18] ),
                                getRecordColor(
                                        CommonUtils.recordTypeFromStringId( localIds[18] ) ),
                                isIdSelected( localIds[18] ) ),
                new FilterItem( CommonUtils.recordTypeFromStringId( localIds[3] ),
                                getRecordColor(
                                        CommonUtils.recordTypeFromStringId( localIds[3] ) ),
                                isIdSelected( localIds[3] ) ),
                new FilterItem( CommonUtils.recordTypeFromStringId( localIds[4] ),
                                getRecordColor(
                                        CommonUtils.recordTypeFromStringId( localIds[4] ) ),
                                isIdSelected( localIds[4] ) ),
                new FilterItem( CommonUtils.recordTypeFromStringId( localIds[5] ),
                                getRecordColor(
                                        CommonUtils.recordTypeFromStringId( localIds[5] ) ),
                                isIdSelected( localIds[5] ) ),
                new FilterItem( CommonUtils.recordTypeFromStringId( localIds[12] ),
                                getRecordColor(
                                        CommonUtils.recordTypeFromStringId( localIds[12] ) ),
                                isIdSelected( localIds[12] ) ),
                new FilterItem( CommonUtils.recordTypeFromStringId( localIds[13] ),
                                getRecordColor(
                                        CommonUtils.recordTypeFromStringId( localIds[13] ) ),
                                isIdSelected( localIds[13] ) ),
                new FilterItem( CommonUtils.recordTypeFromStringId( localIds[14] ),
                                getRecordColor(
                                        CommonUtils.recordTypeFromStringId( localIds[14] ) ),
                                isIdSelected( localIds[14] ) ),
                new FilterItem( CommonUtils.recordTypeFromStringId( localIds[19] ),
                                getRecordColor(
                                        CommonUtils.recordTypeFromStringId( localIds[19] ) ),
                                isIdSelected( localIds[19] ) ),
                new FilterItem( CommonUtils.recordTypeFromStringId( localIds[6] ),
                                getRecordColor(
                                        CommonUtils.recordTypeFromStringId( localIds[6] ) ),
                                isIdSelected(  localIds[6] ) ),
                new FilterItem( CommonUtils.recordTypeFromStringId( localIds[7] ),
                                getRecordColor(
                                        CommonUtils.recordTypeFromStringId( localIds[7] ) ),
                                isIdSelected( localIds[7] ) ),
                new FilterItem( CommonUtils.recordTypeFromStringId( localIds[8] ),
                                getRecordColor(
                                        CommonUtils.recordTypeFromStringId( localIds[8] ) ),
                                isIdSelected( localIds[8] ) ),
                new FilterItem( CommonUtils.recordTypeFromStringId( localIds[15] ),
                                getRecordColor(
                                        CommonUtils.recordTypeFromStringId( localIds[15] ) ),
                                isIdSelected( localIds[15] ) ),
                new FilterItem( CommonUtils.recordTypeFromStringId( localIds[16] ),
                                getRecordColor(
                                        CommonUtils.recordTypeFromStringId( localIds[16] ) ),
                                isIdSelected( localIds[16] ) ),
                new FilterItem( CommonUtils.recordTypeFromStringId( localIds[17] ),
                                getRecordColor(
                                        CommonUtils.recordTypeFromStringId( localIds[17] ) ),
                                isIdSelected( localIds[17] ) ),
                new FilterItem( CommonUtils.recordTypeFromStringId( localIds[20] ),
                                getRecordColor(
                                        CommonUtils.recordTypeFromStringId( localIds[20] ) ),
                                isIdSelected( localIds[20] ) ), };
        return filterItems;
    }

    /**
     * Lays out the filter grid and the month list, then starts the background record load. The
     * order of calls matters: the grid adapter uses the list adapter, which is assigned further
     * down, and the load posts its results into that adapter.
     */
    private void initFilterGrid()
    {
        // activeIds has one slot per id in the saved order; selectedIds is copied to the front, so
        // selectedIds must not be longer than localIds or arraycopy throws.
        final int[] localIds = loadTypeOrder();
        //
        // 配置过滤项
        //
        int[] activeIds = new int[localIds.length];
        //
        // 使用选中的
        //
        System.arraycopy( selectedIds, 0, activeIds, 0, selectedIds.length );
        // Fills each remaining slot with the first id in localIds that is not already in
        // activeIds. Example: with order [A,B,C,D] and selectedIds [C], the result is [C,A,B,D],
        // so the caller's ids come first and the rest keep the saved order.
        for ( int index = selectedIds.length; index < activeIds.length; ++index )
        {
            for ( int id : localIds )
            {
                boolean flag = false;
                for ( int i : activeIds )
                {
                    if ( i == id )
                    {
                        flag = true;
                        break;
                    }
                }
                if ( !flag )
                {
                    activeIds[index] = id;
                    break;
                }
            }
        }
        //
        // Filters
        //
        final GridView gridView = (GridView)findViewById( R.id.gridView );
        final int columnCount;
        final FilterItem[] items = createFilterItems( activeIds );

        // columnCount is items.length / 3 rounded up, since the grid always has three rows: 21
        // items give 7 columns and 22 would give 8.
        if ( items.length % 3 == 0 )
        {
            columnCount = items.length / 3;
        }
        else
        {
            columnCount = items.length / 3 + 1;
        }

        gridView.setNumColumns( columnCount );
        // Runs once after the first layout, when the window width is known, and sets the grid
        // width to columnCount thirds of that width so each column is a third of the screen. The
        // listener removes itself first, because changing the layout params triggers another
        // global layout that would otherwise call it again.
        gridView.getViewTreeObserver().addOnGlobalLayoutListener( new
                ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout()
            {
                // removeOnGlobalLayoutListener exists only from API 16; older releases use the
                // deprecated removeGlobalOnLayoutListener, which has the same effect.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                {
                    gridView.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                }
                else
                {
                    gridView.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                }
                // Multiplying before dividing keeps integer precision. For a 1000 px wide window,
                // 7 * 1000 / 3 gives 2333, while 7 * (1000 / 3) would give 2331.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        columnCount * getWindow().getDecorView().getWidth() / 3 , gridView.getHeight() );
                gridView.setLayoutParams( layoutParams );
            }
        } );
        // Grid adapter over items, where position is the index into items; positions past the end
        // act as blank padding cells.
        gridView.setAdapter( new BaseAdapter(){
            @Override
            public int getCount()
            {
                // Pads the count to a whole number of columns so the last column still has three
                // cells; for 22 items, columnCount is 8 and the grid reports 24 positions, of
                // which 22 and 23 are blank.
                if ( items.length % 3 == 0 )
                {
                    return items.length;
                }
                else
                {
                    return columnCount * 3;
                }
            }

            @Override
            public Object getItem( int position )
            {
                FilterItem item = null;
                // A padding position is past the end of items, so the index throws and the method
                // returns null; getView and isItemChecked receive that null.
                try
                {
                    item = items[position];
                }
                catch ( Exception ex )
                {

                }
                return item;
            }

            @Override
            public long getItemId( int position )
            {
                return position;
            }

            // View holder cached in each cell's tag so that recycled cells skip findViewById.
            class ItemHolder
            {
                UICheckBox checkBox;
                TextView nameLabel;
            }

            @Override
            public View getView( final int position, View convertView, ViewGroup parent )
            {
                final ItemHolder holder;
                if ( convertView == null )
                {
                    convertView =
                            LayoutInflater.from( DailyGraphAct.this )
                                    .inflate( R.layout.list_item_daily_graph_filter, null );
                    holder = new ItemHolder();
                    holder.checkBox = (UICheckBox)convertView.findViewById( R.id.icon );
                    holder.nameLabel = (TextView)convertView.findViewById( R.id.name );
                    convertView.setTag( holder );
                }
                else
                {
                    holder = (ItemHolder)convertView.getTag();
                }

                final FilterItem item = (FilterItem)getItem( position );
                // Each cell is a third of the grid height and a third of the window width, which
                // matches the three-row layout and the grid width set by the layout listener.
                final int height = gridView.getHeight() / 3;
                final int width = getWindow().getDecorView().getWidth() / 3;

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                width, height );
                holder.nameLabel.setLayoutParams( layoutParams );

                // Padding cells keep their size but show an empty label and an invisible checkbox,
                // so the last column lines up with the others.
                if ( item == null )
                {
                    holder.nameLabel.setText( "" );
                    holder.checkBox.setVisibility( View.INVISIBLE );
                }
                else
                {
                    holder.nameLabel.setText( getResources().getString( item.recordType.getNameResId() ) );
                    holder.checkBox.setVisibility( View.VISIBLE );
                    // The checkbox is tinted with the same color used for this type's chart dots,
                    // so the grid works as the chart legend.
                    holder.checkBox.updateBackground(
                            item.color,
                            0xFFFFFAFA, 1.0f );
                    holder.checkBox.setTag( item );
                    // When the checkbox changes, the new state is stored in the FilterItem first,
                    // because refreshChecked reads it back through isItemChecked; the month charts
                    // are then updated and the choice is saved to preferences.
                    holder.checkBox.addListener( new UICheckBox.CheckStateCallback( item ){
                        @Override
                        public void onChanged( boolean isChecked )
                        {
                            item.checked = isChecked;
                            adapter.refreshChecked( item.recordType );
                            saveFilterSelection( item.recordType.getNameResId(), item.checked );
                        }
                    } );
                    // Copies this item's current state into the loaded chart entries each time the
                    // cell is bound; it does nothing useful until the background load has filled
                    // the adapter.
                    adapter.refreshChecked( item.recordType );

                    // A tap anywhere in the cell toggles the checkbox, which fires the callback
                    // above; the stat event is named from the state before the toggle, so a box
                    // that was unchecked logs a Check event.
                    convertView.setOnClickListener( new View.OnClickListener(){
                        @Override
                        public void onClick( View v )
                        {
                            holder.checkBox.animationTarget = item;
                            boolean old = holder.checkBox.isChecked();
                            holder.checkBox.setChecked( !old );
                            if ( !old )
                            {
                                AppMain.getInstance().getStatDb()
                                        .recordEvent( "UI.Click.Check.DailyGraphAct." + item.recordType.getLabel( DailyGraphAct.this ) );
                            }
                            else
                            {
                                AppMain.getInstance().getStatDb()
                                        .recordEvent( "UI.Click.Uncheck.DailyGraphAct." + item.recordType.getLabel( DailyGraphAct.this ) );
                            }
                        }
                    } );
                    // Restores the item's state on this possibly recycled view, because the view
                    // may last have shown another item.
                    holder.checkBox.setChecked( item.checked );
                }
                return convertView;
            }

        } );
        //
        // ListView
        //
        final UIStickyHeaderExpandableListView listView =
                (UIStickyHeaderExpandableListView)findViewById( R.id.listView );
        // Hides the scrollbar, the group and child indicators and all dividers, so the month
        // header and chart rows stack with no extra decoration.
        listView.setVerticalScrollBarEnabled( false );
        listView.setGroupIndicator( null );
        listView.setChildIndicator( null );
        listView.setChildDivider( null );
        listView.setDivider( null );
        // Created before the load starts so that the posted result always has an adapter to fill;
        // StickyHeaderAdapter wraps it to keep the current month header pinned while scrolling.
        adapter = new DailyGraphAdapter( this );
        listView.setAdapter( new StickyHeaderAdapter( adapter ) );
        // Loads and groups records on the executor thread; every view update, including showing
        // and dismissing the loading dialog, is sent back through postTask.
        executor.execute( new Runnable(){
            @Override
            public void run()
            {
                // A one-element array lets both posted callbacks share the dialog: the first
                // creates and shows it, and the later one dismisses it after the data is set.
                final LoadingDialog dlg[] = new LoadingDialog[1];
                postTask( new CommonUtils.Callback(){
                    @Override
                    public void onResult()
                    {
                        dlg[0] = new LoadingDialog( DailyGraphAct.this );
                        dlg[0].show();
                        dlg[0].setLoadingState( LoadingDialog.LoadingState.LOADING );
                        dlg[0].setContentBackgroundColor( 0 );
                    }
                } );
                //
                // Get daily record data
                //
                /**
                 * Group record data by month (newest first), then by day of month.
                 */
                final TreeMap<Long, Map<Integer, ArrayList<RecordEntry>>> map =
                        new TreeMap<>(
                                new Comparator<Long>(){
                                    // Sorts month keys in reverse, so later months come first in
                                    // the list.
                                    @Override
                                    public int compare( Long o1, Long o2 )
                                    {
                                        return compareDescending( o1, o2 );
                                    }
                                    // Negates Long.compareTo, so a March key, which is larger than
                                    // a February key, compares as smaller and is placed ahead of
                                    // it.
                                    public int compareDescending( Long lhs, Long rhs )
                                    {
                                        return -lhs.compareTo( rhs );
                                    }
                                } );
                Calendar curr = Calendar.getInstance();
                curr.setTimeInMillis( System.currentTimeMillis() );
                try
                {
                    List<CommonUtils.RecordDefaults> recordDefaultsList = new ArrayList<>();
                    // Without user data the list stays empty, which leaves the map empty and shows
                    // the no-data hint.
                    if ( AppMain.getInstance().hasUserData() )
                    {
                        recordDefaultsList = AppMain.getInstance().getUserData().queryRecords( currentBabyId );
                    }
                    for ( CommonUtils.RecordDefaults def : recordDefaultsList )
                    {
                        CommonUtils.RecordType type = def.recordType;
                        int color = getRecordColor( type );
                        int idRes = type.getNameResId();
                        // Selection is decided for each record when it is loaded; later changes
                        // reach it only through refreshChecked.
                        boolean idSelected = isIdSelected( idRes );
                        RecordEntry entry = new RecordEntry( def.startTime, idRes, color, idSelected );
                        // The calendar is reused for every record, so it is cleared and reset to
                        // the record's start time before the year, month and day are read in the
                        // default time zone.
                        curr.clear();
                        curr.setTimeInMillis( def.startTime );
                        int year = curr.get( Calendar.YEAR );
                        int month = curr.get( Calendar.MONTH );
                        int day = curr.get( Calendar.DAY_OF_MONTH );
                        // Clearing and setting only the year and month gives midnight on the first
                        // day of that month, which is the group key. Example: a record at 14:30 on
                        // 17 March maps to the key for 1 March 00:00 and to day 17.
                        curr.clear();
                        curr.set( Calendar.YEAR, year );
                        curr.set( Calendar.MONTH, month );
                        long monthKey = curr.getTimeInMillis();

                        Map<Integer, ArrayList<RecordEntry>> value;

                        // The inner map is a TreeMap, so the days of each month stay in ascending
                        // order; the day's list is created the first time that day appears.
                        if ( map.containsKey( monthKey ) )
                        {
                            value = map.get( monthKey );
                            if ( value.containsKey( day ) )
                            {
                                value.get( day );
                            }
                            else
                            {
                                value.put( day, new ArrayList<RecordEntry>() );
                            }
                        }
                        else
                        {
                            value = new TreeMap<>();
                            value.put( day, new ArrayList<RecordEntry>() );
                        }
                        value.get( day ).add( entry );
                        // Needed for a new month; for an existing month it stores the same map
                        // again.
                        map.put( monthKey, value );
                    }
                    //
                    // Fill in the missing days of each month
                    //
                    for ( Map.Entry<Long, Map<Integer, ArrayList<RecordEntry>>> entry : map.entrySet() )
                    {
                        // Adds an empty list for every missing day, so each month map has one key
                        // per day; getChildView uses the map size as the y-axis maximum, so a
                        // February with 29 days gets a 1–29 axis.
                        curr.setTimeInMillis( entry.getKey() );
                        int days = CommonUtils.getDaysInMonth( curr.get( Calendar.YEAR ), curr.get( Calendar.MONTH ) );
                        Map<Integer, ArrayList<RecordEntry>> value = entry.getValue();
                        for ( int i = 1; i <= days; ++i )
                        {
                            if ( !value.containsKey( i ) )
                            {
                                value.put( i, new ArrayList<RecordEntry>() );
                            }
                        }
                        // Replacing the value of an existing key does not change the TreeMap's
                        // structure, so it does not break the iteration over entrySet.
                        map.put( entry.getKey(), value );
                    }
                    //
                    // Update data
                    //
                    final ArrayList<Map<Integer, ArrayList<RecordEntry>>> data = new ArrayList<>();
                    // Two parallel lists in newest-first order: data.get(i) is the day map for the
                    // month whose key is dates.get(i).
                    final ArrayList<Long> dates = new ArrayList<>();
                    for ( Map.Entry<Long, Map<Integer, ArrayList<RecordEntry>>> entry : map.entrySet() )
                    {
                        data.add( entry.getValue() );
                        dates.add( entry.getKey() );
                    }
                    postTask( new CommonUtils.Callback(){
                        @Override
                        public void onResult()
                        {
                            // Runs on the UI thread; the lists are handed to the adapter as they
                            // are and replace whatever it held before.
                            adapter.setData( data, dates );
                            //
                            // Show the no-data hint when there is nothing to display
                            //
                            if ( data.size() == 0 )
                            {
                                findViewById( R.id.no_data_alert ).setVisibility( View.VISIBLE );
                            }
                            else
                            {
                                findViewById( R.id.no_data_alert ).setVisibility( View.GONE );
                            }

                            // Every month is expanded, so each one's chart shows without a tap on
                            // its header.
                            for ( int index = 0; index < adapter.getGroupCount(); ++index )
                            {
                                listView.expandGroup( index );
                            }
                            dlg[0].dismiss();
                        }
                    } );
                }
                catch ( Exception e )
                {
                    // Errors from querying or grouping are only logged, and nothing is posted in
                    // that case.
                    Logger.error( "MamaMiaEngine.Exception",
                            "Engine cause exception:" + e.getMessage() );
                }
            }
        } );
    }

    /**
     * One record plotted as a dot: time in epoch milliseconds, type as the type's name resource
     * id, its color, and selected, which decides whether getChildView plots it and is changed by
     * refreshChecked.
     */
    private class RecordEntry
    {
        long time;
        int type;
        int color;
        boolean selected;

        public RecordEntry( long time, int type, int color, boolean selected )
        {
            this.time = time;
            this.type = type;
            this.color = color;
            this.selected = selected;
        }
    }

    /**
     * Expandable list adapter with one group per month and exactly one child per group, which
     * draws that month's chart. It is static and holds the activity only through a WeakReference,
     * so it does not keep a finished activity in memory; its view methods return early once the
     * activity is gone.
     */
    private static class DailyGraphAdapter extends BaseExpandableListAdapter
    {
        private class GroupHolder
        {
            TextView dateLabel;
        }

        private class ChartHolder
        {
            ScatterChart chart;
        }

        private LayoutInflater inflater;
        private ArrayList<Map<Integer, ArrayList<RecordEntry>>> groups;
        private ArrayList<Long> dates;
        private WeakReference<DailyGraphAct> activityRef;

        public DailyGraphAdapter( DailyGraphAct dailyGraphAct )
        {
            groups = new ArrayList<>();
            dates = new ArrayList<>();
            activityRef = new WeakReference<>( dailyGraphAct );
            inflater = LayoutInflater.from( dailyGraphAct );
        }

        /**
         * Replaces both lists with the ones passed in, without copying, and redraws the list.
         */
        void setData( ArrayList<Map<Integer, ArrayList<RecordEntry>>> groups,
                ArrayList<Long> dates )
        {
            this.groups = groups;
            this.dates = dates;
            notifyDataSetChanged();
        }

        /**
         * Sets the selected flag of every loaded entry of the given type from the grid's checked
         * state, then redraws the charts. It stops early if the activity has been collected or, on
         * API 17 and above where isDestroyed exists, destroyed.
         */
        void refreshChecked( CommonUtils.RecordType type )
        {
            DailyGraphAct act = activityRef.get();
            if ( act == null || ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && act.isDestroyed() ) )
            {
                return;
            }
            for ( Map<Integer, ArrayList<RecordEntry>> map : groups )
            {
                for ( Map.Entry<Integer, ArrayList<RecordEntry>> entry : map.entrySet() )
                {
                    for ( RecordEntry item : entry.getValue() )
                    {
                        // Entries store a name resource id, so it is turned back into a RecordType
                        // before it is compared with the changed type.
                        if ( type == CommonUtils.recordTypeFromStringId( item.type ) )
                        {
                            item.selected = act.isItemChecked( item.type );
                        }
                    }
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getGroupCount()
        {
            return groups.size();
        }

        @Override
        public int getChildrenCount( int groupPosition )
        {
            // Every month has exactly one child row, its chart, whatever the number of records.
            return 1;
        }

        @Override
        public Object getGroup( int groupPosition )
        {
            return getDate( groupPosition );
        }

        @Override
        public Object getChild( int groupPosition, int childPosition )
        {
            // childPosition is ignored; the child is the whole day map of the month.
            return getGroupMap( groupPosition, childPosition );
        }

        @Override
        public long getGroupId( int groupPosition )
        {
            return groupPosition;
        }

        @Override
        public long getChildId( int groupPosition, int childPosition )
        {
            return childPosition;
        }

        @Override
        public boolean hasStableIds()
        {
            // Safe to report stable ids because group and child ids are positions, and each group
            // has a single child.
            return true;
        }

        public Long getDate( int position )
        {
            return dates.get( position );
        }

        public Map<Integer, ArrayList<RecordEntry>> getGroupMap( int groupPosition,
                int childPosition )
        {
            return groups.get( groupPosition );
        }

        /**
         * Month header showing the formatted year and the month name from the group key; it
         * returns null once the activity is gone, the same check used in refreshChecked.
         */
        @Override
        public View getGroupView( int groupPosition, boolean expanded, View convertView,
                ViewGroup parent )
        {
            DailyGraphAct act = activityRef.get();
            if ( act == null
                    || ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && act.isDestroyed() ) )
            {
                return null;
            }
            final DailyGraphAdapter.GroupHolder holder;
            if ( convertView == null )
            {
                convertView = inflater.inflate( R.layout.list_item_daily_graph_group, null );
                holder = new DailyGraphAdapter.GroupHolder();
                holder.dateLabel = (TextView)convertView.findViewById( R.id.date );
                convertView.setTag( holder );
            }
            else
            {
                holder = (DailyGraphAdapter.GroupHolder)convertView.getTag();
            }
            final long date = getDate( groupPosition );
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis( date );
            final int year = calendar.get( Calendar.YEAR );
            final int month = calendar.get( Calendar.MONTH );
            holder.dateLabel.setText( CommonUtils.formatYear( year ) + "   " + CommonUtils.getMonthName( month ) );
            // Clears any click listener on a reused header view.
            convertView.setOnClickListener( null );
            return convertView;
        }

        /**
         * Builds or reuses a chart row and fills it with one scatter data set per record type
         * found in the month.
         */
        @Override
        public View getChildView( int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent )
        {
            final DailyGraphAct act = activityRef.get();
            if ( act == null
                    || ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && act.isDestroyed() ) )
            {
                return null;
            }
            final DailyGraphAdapter.ChartHolder holder;
            // The x axis is set up only when a row is inflated; a recycled row already has this
            // setup and keeps it.
            if ( convertView == null )
            {
                convertView = inflater.inflate( R.layout.list_item_daily_graph_child, null );
                holder = new DailyGraphAdapter.ChartHolder();
                holder.chart = (ScatterChart)convertView.findViewById( R.id.chart1 );
                final XAxis xAxis = holder.chart.getXAxis();
                xAxis.setTextColor( act.themeColor );
                xAxis.setPosition( XAxis.XAxisPosition.BOTH_SIDED );
                // The x axis spans 0 to 24 hours, with limit lines drawn behind the dots every
                // four hours.
                xAxis.setLabelCount( 24, false );
                xAxis.setAxisMinimum( 0 );
                xAxis.setAxisMaximum( 24 );
                xAxis.setDrawLimitLinesBehindData( true );
                xAxis.addLimitLine( new LimitLine( 4 ) );
                xAxis.addLimitLine( new LimitLine( 8 ) );
                xAxis.addLimitLine( new LimitLine( 12 ) );
                xAxis.addLimitLine( new LimitLine( 16 ) );
                xAxis.addLimitLine( new LimitLine( 20 ) );
                // Labels only every fourth hour. For values below 13, 4, 8 and 12 use the AM
                // format; from 13 up, 16 and 20 use the PM format showing 4 and 8. Values 0 and
                // 24, and any other value, get an empty label.
                xAxis.setValueFormatter( new IAxisValueFormatter(){
                    @Override
                    public String getFormattedValue( float value, AxisBase axis )
                    {
                        String result = "";
                        if ( value < 13 )
                        {
                            if ( (int)value % 4 == 0 && value >= 4 )
                            {
                                result = String.format( act.getString( R.string.graph_format_am ),
                                        String.valueOf( (int)value ) );
                            }
                        }
                        else
                        {
                            if ( (int)value % 4 == 0 && value < 24 )
                            {
                                result = String.format( act.getString( R.string.graph_format_pm ),
                                        String.valueOf( (int)value - 12 ) );
                            }
                        }
                        return result;
                    }

                    @Override
                    public int getDecimalDigits()
                    {
                        return 0;
                    }
                } );
                convertView.setTag( holder );
            }
            else
            {
                holder = (DailyGraphAdapter.ChartHolder)convertView.getTag();
            }
            // The chart is cleared because this row may be showing another month; y-axis settings
            // are applied on every bind and do not depend on the row being new.
            holder.chart.clear();
            holder.chart.setScaleEnabled( false );
            holder.chart.getDescription().setText( "" );
            holder.chart.getLegend().setEnabled( false );
            final YAxis yAxis = holder.chart.getAxisLeft();
            yAxis.setTextColor( act.themeColor );
            yAxis.setSpaceTop( 0 );
            // Inverted so day 1 is at the top and later days go down, matching the order of a
            // calendar.
            yAxis.setInverted( true );
            holder.chart.getAxisRight().setEnabled( false );
            final Map<Integer, ArrayList<RecordEntry>> group =
                    getGroupMap( groupPosition, childPosition );

            // count is the number of days in the month after padding, so the y axis runs from 1 to
            // the last day.
            final int count = group.size();
            yAxis.setAxisMinimum( 1 );
            yAxis.setAxisMaximum( count );
            yAxis.setLabelCount( count, false );

            final List<IScatterDataSet> dataList = new ArrayList<>();

            //
            // classification
            //
            Map<CommonUtils.RecordType, ArrayList<RecordEntry>> form =
                    new TreeMap<>();
            // Groups the month's entries by type; TreeMap orders enum keys by declaration order,
            // so the data sets are always added in the same type order.
            for ( Map.Entry<Integer, ArrayList<RecordEntry>> entry : group.entrySet() )
            {
                for ( RecordEntry dailyData : entry.getValue() )
                {
                    CommonUtils.RecordType type =
                            CommonUtils.recordTypeFromStringId( dailyData.type );
                    if ( form.containsKey( type ) )
                    {
                        form.get( type ).add( dailyData );
                    }
                    else
                    {
                        ArrayList<RecordEntry> items = new ArrayList<>();
                        items.add( dailyData );
                        form.put( type, items );
                    }
                }
            }
            //
            // to infos
            //
            for ( Map.Entry<CommonUtils.RecordType, ArrayList<RecordEntry>> entry : form.entrySet() )
            {
                // Only selected entries become points; the set's color is taken from the first
                // selected entry, and a type with none selected stays at color 0 with no points.
                List<Entry> entries = new ArrayList<>();
                Integer color = 0;
                for ( RecordEntry info : entry.getValue() )
                {
                    if ( info.selected )
                    {
                        int day;
                        long time = info.time;
                        Calendar curr = Calendar.getInstance();
                        curr.setTimeInMillis( time );
                        day = curr.get( Calendar.DAY_OF_MONTH );
                        int hour = curr.get( Calendar.HOUR_OF_DAY );
                        int min = curr.get( Calendar.MINUTE );
                        // Minutes become a fraction of an hour, so a record at 14:45 on day 17 is
                        // plotted at x 14.75 and y 17; the RecordEntry is attached as the point's
                        // data.
                        float fHour = hour + min / 60f;
                        entries.add( new Entry( fHour, day, info ) );
                        color = color == 0 ? info.color : color;
                    }
                }
                // A set is added even when entries is empty, so an unchecked type just draws
                // nothing.
                ScatterDataSet set = new ScatterDataSet( entries, "" );
                set.setScatterShapeSize( 22 );
                set.setColor( color );
                set.setDrawValues( false );
                set.setHighlightEnabled( false );
                set.setScatterShape( ScatterChart.ScatterShape.CIRCLE );
                dataList.add( set );
            }
            // Sets the month's data sets on the chart, which replaces the data that clear()
            // removed above.
            ScatterData data = new ScatterData( dataList );
            holder.chart.setData( data );
            return convertView;
        }

        @Override
        public boolean isChildSelectable( int groupPosition, int childPosition )
        {
            // Reports every chart row as selectable to the list view.
            return true;
        }

    }
}
