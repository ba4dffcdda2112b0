/*
 * Base screen for choosing a record filter: a date range plus a checklist of either record types
 * (quick mode) or the tags of one record type (advanced mode). onCreate lets the subclass set the
 * layout and loads the baby for the stored CURRENT_BABY_ID. Only when a baby is found does it wire
 * the date rows, the radio group and the select-all/none buttons, and then the subclass builds its
 * title bar and option views. Check state belongs to the subclass: rows read it through
 * isQuickChecked/isAdvancedChecked, and each toggle is reported through
 * onQuickItemChecked/onAdvancedItemChecked. The checklist is a ListView sized to its rows inside a
 * ScrollView.
 */
package com.lorsalix.mamamia.act;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.record.RecordOrderAct;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.util.AppDialogs;
import com.lorsalix.mamamia.util.TagManager;
import com.lorsalix.mamamia.util.ThemeDrawables;
import com.lorsalix.mamamia.uiCustomVs.view.other.UICheckBox;
import com.lorsalix.mamamia.uiCustomVs.view.other.UIRadioGroup;
import com.lorsalix.mamamia.uiCustomVs.view.picker.UIPickerView;

import java.util.Calendar;

/**
 * The layout set by a subclass must contain every view id looked up here (date rows, radio group,
 * divider, buttons, filterScrollV), since findViewById results are used without null checks.
 */
abstract public class RecordFilterBaseAct extends HandlerAct {

    /**
     * Row height in pixels for 38dp, computed once when the class loads; each row uses it, and the
     * list's height is this value times the row count.
     */
    private final static int itemHeight                     =  CommonUtils.dpToPx( AppMain.getInstance(), 38.0F );
    /**
     * Start of the range in epoch millis; the constructor puts it three calendar months before
     * stopTime, and the stop picker pulls it back if a stop before it is chosen.
     */
    protected           long startTime;
    /**
     * End of the range, initialised to the moment the activity object is constructed.
     */
    protected           long stopTime                       =  System.currentTimeMillis();
    /**
     * Stays null when there is no user data or no baby matches the stored id; onCreate then stops
     * before any filter view is wired.
     */
    protected           CommonUtils.Baby baby;
    public OnOptionChangedListener      listener;
    /**
     * Record string id currently listed in advanced mode; -1 until advanced mode first loads the
     * diaper tags, and compared by the option listener to skip reloading the same option.
     */
    protected int                       selectedOption      =  -1;
    /**
     * Used as the middle segment of each stat event name recorded here; this class reads it but
     * never assigns it.
     */
    protected String                    pageName;



    public RecordFilterBaseAct() {

        Calendar    calendar    =   Calendar.getInstance();

        calendar.setTimeInMillis( stopTime );

        // Calendar rolls a negative month into the previous year, e.g. a stop in February gives
        // MONTH -2, which lands in November of the year before; a day such as the 31st that the
        // target month lacks spills into the next month.
        calendar.set( Calendar.MONTH, calendar.get( Calendar.MONTH ) -3 );

        startTime        =   calendar.getTimeInMillis();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // initContentView must run before the baby lookup so that the views exist; every later
        // init step needs both the views and a baby.
        super.onCreate( savedInstanceState );

        initContentView();

        if( AppMain.getInstance().hasUserData() ) {

            String babyId = PreferenceStore.getInstance().getString( "CURRENT_BABY_ID", "-1" );

            baby = AppMain.getInstance().getUserData().getBaby( babyId );
        }
        // Without user data or a matching baby, the screen keeps only its content view and none of
        // the listeners below are installed.
        if( baby == null ) {

            return;
        }

        // Runs before the subclass hooks, so the option listener and the initial quick list
        // already exist when initTitleBar and initOptionViews are called.
        initFilterViews();

        initTitleBar();

        initOptionViews();
    }



    /**
     * Must set the content view; it runs before the baby is loaded and even when none is found.
     */
    protected abstract void initContentView();

    /**
     * Called only when a baby was found, after the filter views are wired.
     */
    protected abstract void initTitleBar();

    protected abstract void initOptionViews();




    /**
     * Fills the date labels and wires the quick/advanced radio group. It then shows the quick
     * list, installs the option listener and attaches one shared click handler to the start, stop,
     * select-all and select-none views.
     */
    private void initFilterViews() {

        TextView    startTimeTxt    =   (TextView) findViewById( R.id.startTimeTxt );
        TextView    stopTimeTxt     =   (TextView) findViewById( R.id.stopTimeTxt );
        String      startTimeStr    =   CommonUtils.formatDateYmd( this, startTime );
        String      stopTimeStr     =   CommonUtils.formatDateYmd( this, stopTime );

        startTimeTxt.setText( startTimeStr );
        stopTimeTxt.setText( stopTimeStr );

        final UIRadioGroup  radioGroup  =   (UIRadioGroup) findViewById( R.id.radioGroup );

        // Two choices: radioI for quick mode (record types) and radioII for advanced mode (tags of
        // one record type).
        radioGroup.setOptionalCount( 2 );

        radioGroup.addSelectionListener( new UIRadioGroup.OnSelectionListener() {
            @Override
            public void onSelected( int selectId ) {

                LinearLayout    container   =   (LinearLayout) radioGroup.getParent();

                // The advanced picker is inserted directly after the radio group in its parent, so
                // its slot is index + 1.
                int             index       =   container.indexOfChild( radioGroup );

                switch( selectId ) {

                    case R.id.radioI: {

                        AppMain.getInstance().getStatDb().recordEvent( "UI.Click.Select."+ pageName +".Quick" );

                        // Drops the child in the slot after the radio group, where radioII inserts
                        // its picker, before the quick list is shown again.
                        container.removeViewAt( index + 1 );

                        FilterItem[]    items   =   loadQuickItems();

                        showItems( items );

                        break;
                    }

                    case R.id.radioII: {


                        AppMain.getInstance().getStatDb().recordEvent( "UI.Click.Select."+ pageName +".Advanced" );

                        UIPickerView pickerView = new UIPickerView( RecordFilterBaseAct.this );

                        LinearLayout.LayoutParams lp =
                                new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
                                        CommonUtils.dpToPx( RecordFilterBaseAct.this, 140 ) );

                        pickerView.setLayoutParams( lp );

                        // A new 140dp picker goes right after the radio group and is bound to
                        // CommonUtils.recordTagNames with record_diaper passed in.
                        container.addView( pickerView, index + 1 );

                        AppDialogs.bindStringResPicker( RecordFilterBaseAct.this,pickerView, CommonUtils.recordTagNames,  R.string.record_diaper, new UIPickerView.OnStringPickedListener() {
                            @Override
                            public void onStringPicked(String recordName) {

                                // A picked name is mapped back to its title string id and routed
                                // through the option listener, which reloads the list only when it
                                // differs from selectedOption.
                                getListener().onOptionChanged( CommonUtils.getTitleIdFromName( RecordFilterBaseAct.this , recordName ) );
                            }
                        });




                        // Advanced mode starts on the diaper tags; selectedOption is set after
                        // showing, so picking diaper again in the picker does not reload.
                        FilterItem[]    items   =   loadItems( R.string.record_diaper );

                        showItems( items );

                        selectedOption  =   R.string.record_diaper;


                        break;
                    }

                }
            }
        });

        // Quick mode is the initial list shown when the screen opens.
        FilterItem[]    items   =   loadQuickItems();

        showItems( items );

        setListener( new OnOptionChangedListener() {
            @Override
            public void onOptionChanged(int option) {

                // Repeating the current option keeps the present items, and their check marks,
                // instead of rebuilding them.
                if( option != selectedOption ) {

                    FilterItem[]    items   =   loadItems( option );

                    showItems( items );

                    selectedOption  =  option;
                }
            }
        } );


        TextView allBtn     =   (TextView) findViewById( R.id.selectAll );
        TextView noneBtn    =   (TextView) findViewById( R.id.selectNone );


        allBtn.setTextColor( ThemeDrawables.buildThemeTextColorList(false) );
        noneBtn.setTextColor( ThemeDrawables.buildThemeTextColorList(false) );

        // One handler serves all four views; it reads the adapter from the list on each click so
        // it acts on whatever items showItems last set.
        View.OnClickListener    clickListener   =   new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ListView            listView    =   (ListView) findViewById( R.id.listView );
                FilterItemAdapter   adapter     =   (FilterItemAdapter) listView.getAdapter();

                switch( view.getId() ) {


                    // Tapping the start row toggles a date picker just below it: an open one is
                    // closed; otherwise any picker under the stop row is removed first, so at most
                    // one date picker is shown.
                    case R.id.start:  {

                        AppMain.getInstance().getStatDb().recordEvent( "UI.Click." + pageName + ".StartTime" );

                        Analytics.onEvent( RecordFilterBaseAct.this, "RecordFilterAct_StartTime" );

                        LinearLayout    ll               =   (LinearLayout) findViewById(R.id.start).getParent();
                        int             startIndex       =   ll.indexOfChild( findViewById(R.id.start) );
                        int             stopIndex        =   ll.indexOfChild( findViewById(R.id.stop) );

                        if( ll.getChildAt( startIndex + 1 ) instanceof UIPickerView ) {

                            ll.removeViewAt( startIndex+1 );
                        }
                        else {

                            if( ll.getChildAt( stopIndex + 1 ) instanceof  UIPickerView ) {

                                ll.removeViewAt( stopIndex + 1 );
                            }

                            // Re-read because removing the stop row's picker can shift child
                            // positions.
                            startIndex      =   ll.indexOfChild( findViewById(R.id.start) );


                            UIPickerView pickerView = new UIPickerView( RecordFilterBaseAct.this );

                            LinearLayout.LayoutParams lp =
                                    new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
                                            CommonUtils.dpToPx( RecordFilterBaseAct.this, 140 ) );

                            pickerView.setLayoutParams( lp );

                            ll.addView( pickerView, startIndex + 1 );


                            // The picker starts at startTime; a pick after stopTime drags stopTime
                            // forward to the same value, so the range never becomes inverted.
                            AppDialogs.bindDatePicker( pickerView, startTime, new UIPickerView.OnTimePickedListener() {
                                @Override
                                public void onTimePicked(long time) {


                                    if( time > stopTime) {

                                        stopTime    =   time;

                                        TextView    stopTimeTxt =   (TextView) findViewById( R.id.stopTimeTxt );

                                        String      stopTimeStr =   CommonUtils.formatDateYmd( RecordFilterBaseAct.this, stopTime );

                                        stopTimeTxt.setText( stopTimeStr );
                                    }

                                    TextView    startTimeTxt =   (TextView) findViewById( R.id.startTimeTxt );

                                    String      startTimeStr =   CommonUtils.formatDateYmd( RecordFilterBaseAct.this, time );

                                    startTimeTxt.setText( startTimeStr );

                                    startTime    =   time;
                                }
                            } );
                        }

                        break;
                    }


                    // Mirror of the start case: toggles a picker under the stop row and first
                    // removes any picker under the start row.
                    case R.id.stop:  {

                        AppMain.getInstance().getStatDb().recordEvent( "UI.Click." + pageName + ".EndTime" );

                        Analytics.onEvent( RecordFilterBaseAct.this, "RecordFilterAct_EndTime" );

                        LinearLayout    ll               =   (LinearLayout) findViewById(R.id.start).getParent();
                        int             startIndex       =   ll.indexOfChild( findViewById(R.id.start) );
                        int             stopIndex        =   ll.indexOfChild( findViewById(R.id.stop) );

                        if( ll.getChildAt( stopIndex + 1 ) instanceof UIPickerView ) {

                            ll.removeViewAt( stopIndex + 1 );
                        }
                        else {

                            if( ll.getChildAt( startIndex + 1 ) instanceof  UIPickerView ) {

                                ll.removeViewAt( startIndex + 1 );
                            }

                            // Re-read because removing the start row's picker can move the stop
                            // row's position.
                            stopIndex       =   ll.indexOfChild( findViewById(R.id.stop) );


                            UIPickerView pickerView = new UIPickerView( RecordFilterBaseAct.this );

                            LinearLayout.LayoutParams lp =
                                    new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
                                            CommonUtils.dpToPx( RecordFilterBaseAct.this, 140 ) );

                            pickerView.setLayoutParams( lp );

                            ll.addView( pickerView, stopIndex + 1 );

                             // One toast is built when the picker opens and shown again on each
                             // rejected pick.
                             String desc =   getString( R.string.warning_tick_timer_fmt );

                             final Toast[]    toasts  =   new Toast[]{ Toast.makeText( RecordFilterBaseAct.this, String.format( desc, getString( R.string.time_picker_end ) ), Toast.LENGTH_SHORT ) };

                            AppDialogs.bindDatePicker( pickerView,stopTime, new UIPickerView.OnTimePickedListener() {
                                @Override
                                public void onTimePicked(long time) {

                                    // day numbers counted in UTC+8
                                    long days           =   (time + 28800000L) / 86400000L;

                                    // Both times become day numbers the same way, e.g. 57,600,000
                                    // ms gives (57,600,000 + 28,800,000) / 86,400,000 = 1, so
                                    // 16:00 UTC already counts as the next day; comparing day
                                    // numbers lets any time on the birth day itself pass.
                                    long birthDays      =   (baby.birthday + 28800000L) / 86400000L;

                                    // A day before the birthday is refused with the toast and
                                    // leaves stopTime and both labels unchanged; a time of -1
                                    // skips this check.
                                    if( time != -1 && days < birthDays ) {

                                        toasts[0].show();

                                        return;
                                    }



                                    // A stop before the start pulls startTime back to the same
                                    // value, keeping start no later than stop.
                                    if( time < startTime ) {

                                        startTime = time;

                                        TextView    startTimeTxt =   (TextView) findViewById( R.id.startTimeTxt );

                                        String      startTimeStr =   CommonUtils.formatDateYmd( RecordFilterBaseAct.this, startTime );

                                        startTimeTxt.setText( startTimeStr );
                                    }

                                    TextView    stopTimeTxt =   (TextView) findViewById( R.id.stopTimeTxt );

                                    String      stopTimeStr =   CommonUtils.formatDateYmd( RecordFilterBaseAct.this, time );

                                    stopTimeTxt.setText( stopTimeStr );

                                    stopTime   =    time;
                                }
                            } );

                        }

                        break;
                    }


                    // Marks every listed item checked and reports each to the subclass without
                    // per-item view updates, then redraws once through showItems with the same
                    // array.
                    case R.id.selectAll: {

                        AppMain.getInstance().getStatDb().recordEvent( "UI.Click.Select."+ pageName +".All" );

                        for( FilterItem item : adapter.getItems() ) {

                            item.checked    =   true;

                            // For a tag row, the record type it belongs to, held in item.value, is
                            // also reported checked through onQuickItemChecked.
                            if( item instanceof AdvancedFilterItem ) {

                                onAdvancedItemChecked( item.value, ((AdvancedFilterItem) item).key, true, false );

                                onQuickItemChecked( item.value, true, false );
                            } else {

                                onQuickItemChecked( item.value, true, true );
                            }
                        }

                        showItems( adapter.getItems() );

                        break;
                    }


                    case R.id.selectNone: {

                        AppMain.getInstance().getStatDb().recordEvent( "UI.Click.Select."+ pageName +".None" );

                        for( FilterItem item : adapter.getItems() ) {

                            item.checked    =   false;

                            // Unlike a single uncheck in the list, clearing all tags also reports
                            // their record type as unchecked.
                            if( item instanceof AdvancedFilterItem ) {

                                onAdvancedItemChecked( item.value, ((AdvancedFilterItem) item).key, false, false );

                                onQuickItemChecked( item.value, false, false );
                            } else {

                                onQuickItemChecked( item.value, false, true );
                            }
                        }

                        // Same array length, so showItems keeps the list height, only redraws the
                        // rows and scrolls to the top.
                        showItems( adapter.getItems() );

                        break;
                    }

                }
            }
        };

        allBtn.setOnClickListener( clickListener );

        findViewById( R.id.start ).setOnClickListener( clickListener );
        findViewById( R.id.stop ).setOnClickListener( clickListener );

        noneBtn.setOnClickListener( clickListener );


        // All four touch targets get the same themed state drawable as the list rows.
        allBtn.setBackgroundDrawable( ThemeDrawables.buildStateDrawable( ThemeDrawables.ThemeColors.getQuinaryColor(), 0 ) );
        noneBtn.setBackgroundDrawable( ThemeDrawables.buildStateDrawable( ThemeDrawables.ThemeColors.getQuinaryColor(), 0 ) );

        findViewById( R.id.start ).setBackgroundDrawable( ThemeDrawables.buildStateDrawable( ThemeDrawables.ThemeColors.getQuinaryColor(), 0 ) );
        findViewById( R.id.stop ).setBackgroundDrawable( ThemeDrawables.buildStateDrawable( ThemeDrawables.ThemeColors.getQuinaryColor(), 0 ) );
    }





    /**
     * Builds one advanced item per tag id stored for the current baby and the record type of
     * option; each item's value is option itself and its key is the tag id. No stored tags give an
     * empty array and a zero-height list.
     */
    protected FilterItem[] loadItems(int option ) {


        String          modelId =    PreferenceStore.getInstance().getString( "CURRENT_BABY_ID", "-1" );

        String[]                tags    =   TagManager.getInstance().loadTagIds( modelId, CommonUtils.recordTypeFromStringId(option) );

        AdvancedFilterItem[]    items           =   new AdvancedFilterItem[ tags.length ];

        for( int i=0; i < items.length; i++ ) {

            String  key         =   tags[i];

            boolean checked     =   isAdvancedChecked( option, key );

            items[i]            =   new AdvancedFilterItem( option, key, checked );
        }

        return items;
    }




    /**
     * Lists record types in the order RecordOrderAct.loadTypeOrder returns; each value is the
     * string id later passed to getString for the row label.
     */
    protected FilterItem[] loadQuickItems() {

        int[]       ids         =   RecordOrderAct.loadTypeOrder();

        FilterItem[]    items   =   new FilterItem[ ids.length ];

        for( int i=0; i < items.length; i++ ) {

            int     id          =   ids[i];

            boolean checked     =   isQuickChecked( id );

            items[i]            =   new FilterItem( id, checked );
        }

        return items;
    }




    /**
     * A numeric subtype is looked up as a built-in tag resource, and any exception on the way
     * returns subType itself, e.g. "abc" throws NumberFormatException in parseInt and is shown
     * unchanged.
     */
    protected String resolveLabel( CommonUtils.RecordType type, String subType ) {

        try {

            Integer integer = Integer.parseInt(subType);

            int resId = TagManager.getInstance().getTagResourceId(type, integer);

            return getResources().getString(resId);
        }
        catch( Exception e ) {}

        return subType;
    }




    /**
     * Receives the record string id chosen in the advanced picker.
     */
    public interface OnOptionChangedListener {

        void    onOptionChanged( int option );
    }




    protected  void    setListener( OnOptionChangedListener listener ) {

        this.listener   =   listener;
    }




    protected OnOptionChangedListener getListener() {

        return  listener;
    }




    /**
     * Creates the list on first use, placed directly after the divider, and later only swaps the
     * adapter's items; either way the outer scroll view then returns to the top.
     */
    protected void showItems( FilterItem[] items ) {

        LinearLayout    ll          =   (LinearLayout) findViewById( R.id.divider ).getParent();
        View            divider     =   findViewById( R.id.divider );

        if ( findViewById( R.id.listView) == null ) {

            ListView listView = new ListView(this);

            listView.setDivider(null);
            listView.setId(R.id.listView);

            // A fixed height of one row per item lets the list show every row inside the outer
            // ScrollView, e.g. 6 items give 6 × itemHeight pixels.
            int           height   =    itemHeight * items.length;

            LinearLayout.LayoutParams   lp  =   new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, height);

            listView.setLayoutParams( lp );

            ll.addView( listView, ll.indexOfChild(divider)+1 );

            FilterItemAdapter   adapter =   new FilterItemAdapter();

            listView.setAdapter( adapter );

            adapter.setItems( items );
        }
        else {

            ListView            listView    =   (ListView) findViewById( R.id.listView );

            FilterItemAdapter   adapter     =   (FilterItemAdapter) listView.getAdapter();

            // The height changes only when the row count changes; an equal count keeps the current
            // layout params.
            if( items.length != adapter.getItems().length ) {

                int height  =   itemHeight * items.length;

                LinearLayout.LayoutParams   lp  =   (LinearLayout.LayoutParams)   listView.getLayoutParams();

                lp.height   =   height;

                listView.setLayoutParams( lp );
            }

            adapter.setItems( items );
        }

        ((ScrollView) findViewById(R.id.filterScrollV)).smoothScrollTo(0, 0);
    }


    /**
     * Subclass hooks that hold filter state: quick entries are record type ids, and advanced
     * entries are keyed by option and tag id.
     */
    protected abstract boolean isQuickChecked( int id );

    protected abstract boolean isAdvancedChecked(int option, String key );


    /**
     * updateView is true for a single quick toggle and for unchecking one tag; it is false inside
     * select-all/none and for checking a tag.
     */
    protected abstract void onQuickItemChecked( int drawableId, boolean checked, boolean updateView );


    protected abstract void onAdvancedItemChecked( int option, String key, boolean checked, boolean updateView );




    /**
     * One list row: value is a string resource id, shown via getString for quick rows and used as
     * the record option for advanced rows; checked mirrors the checkbox.
     */
    public static class FilterItem {

            int         value;
            boolean     checked;


            FilterItem( int value, boolean checked ) {

                this.value      =       value;
                this.checked    =       checked;
            }
    }




    /**
     * Row for one tag; key is the tag id from TagManager, turned into text by resolveLabel.
     */
    public static class AdvancedFilterItem  extends FilterItem {

            public String                    key;

            AdvancedFilterItem( int value, String key, boolean checked ) {

                super( value, checked );

                this.key        =       key;
            }
    }


    /**
     *
     * Adapter
     *
     */
    public class FilterItemAdapter extends BaseAdapter {


            /**
             * Starts empty, so getCount is 0 before the first setItems.
             */
            FilterItem[]        items       =   new FilterItem[0];


            public FilterItemAdapter() {
            }


            @Override
            public int getCount() {

                return items.length;
            }


            public FilterItem[] getItems() {

                return items;
            }


            /**
             * Keeps the caller's array itself, so select-all/none can change its items in place
             * and redraw by passing the same array back.
             */
            public void setItems( FilterItem[] items ) {

                this.items  =   items;

                notifyDataSetChanged();
            }


            @Override
            public Object getItem(int i) {
                return items[i];
            }


            @Override
            public long getItemId(int i) {

                return i;
            }


            /**
             * Reuses a recycled row and its holder when one is given; the label, listeners and
             * check state are set again for the item at i on every call.
             */
            @Override
            public View getView( int i, View itemView, ViewGroup viewGroup ) {

                ItemViewHolder holder = null;

                // New rows get the themed background and a fixed itemHeight so they match the list
                // height computed in showItems.
                if( itemView == null ) {

                    itemView = LayoutInflater.from( RecordFilterBaseAct.this ).inflate( R.layout.list_item_cbox_filter, viewGroup, false );

                    itemView.setBackgroundDrawable( ThemeDrawables.buildStateDrawable( ThemeDrawables.ThemeColors.getQuinaryColor(), 0 ) );

                    itemView.setLayoutParams(   new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            itemHeight ) );

                    holder   = new ItemViewHolder();
                    holder.checkBox = (UICheckBox) itemView.findViewById( R.id.checkMark );
                    holder.nameView = (TextView) itemView.findViewById( R.id.name );

                    itemView.setTag( holder );
                } else {
                    holder = (ItemViewHolder) itemView.getTag();
                }

                final FilterItem item = (FilterItem) getItem(i);

                if( item instanceof AdvancedFilterItem ) {

                    String          label   =   resolveLabel( CommonUtils.recordTypeFromStringId( item.value ), ((AdvancedFilterItem) item).key );

                    // A label wrapped in brackets is shown as its inner text, passed through
                    // trimSpaces and followed by an asterisk, e.g. "[abc]" is cut with
                    // substring(1, 4) to "abc".
                    if( label.endsWith("]") && label.startsWith("[") ) {

                        String      text    =   label.substring( 1, label.length()-1);

                        holder.nameView.setText( String.format( "%1$s*", CommonUtils.trimSpaces(text) ) );
                    }
                    else {

                        holder.nameView.setText( label );
                    }
                }
                else {

                    holder.nameView.setText( RecordFilterBaseAct.this.getResources().getString( item.value ) );
                }

                final ItemViewHolder   finalHolder       =   holder;

                // Touching the checkbox records this item as its animation target; returning false
                // leaves the touch to the checkbox itself.
                holder.checkBox.setOnTouchListener( new View.OnTouchListener() {
                    @Override
                    public boolean onTouch( View view, MotionEvent motionEvent ) {

                        finalHolder.checkBox.animationTarget   =   item;

                        return false;
                    }
                });

                // A check change is written to the item and reported to the subclass. Checking a
                // tag also reports its record type checked, but unchecking a tag reports only the
                // tag, with a view update.
                holder.checkBox.addListener( new UICheckBox.CheckStateCallback( item ) {
                    @Override
                    public void onChanged(boolean checked) {

                        item.checked = checked;

                        if( item instanceof AdvancedFilterItem ) {

                            if( checked ) {

                                AppMain.getInstance().getStatDb().recordEvent( "UI.Click.Check."+ pageName +".Advanced."+ CommonUtils.TagMapper.getRecordCodeName(item.value) +"."+ CommonUtils.TagMapper.getTagName( CommonUtils.recordTypeFromStringId(item.value), ((AdvancedFilterItem) item).key ) );

                                onAdvancedItemChecked( item.value, ((AdvancedFilterItem) item).key, item.checked, false );

                                onQuickItemChecked( item.value, true, false );
                            }
                            else {

                                AppMain.getInstance().getStatDb().recordEvent( "UI.Click.Uncheck."+ pageName +".Advanced."+ CommonUtils.TagMapper.getRecordCodeName(item.value) +"."+ CommonUtils.TagMapper.getTagName( CommonUtils.recordTypeFromStringId(item.value), ((AdvancedFilterItem) item).key ) );

                                onAdvancedItemChecked( item.value, ((AdvancedFilterItem) item).key, item.checked, true );
                            }

                        } else {

                            // Quick rows are reported with a view update, and then the check or
                            // uncheck is logged.
                            onQuickItemChecked( item.value, item.checked, true );

                            if( checked ) {

                                AppMain.getInstance().getStatDb().recordEvent( "UI.Click.Check."+ pageName +".Quick." + CommonUtils.TagMapper.getRecordCodeName(item.value) );
                            }
                            else {

                                AppMain.getInstance().getStatDb().recordEvent( "UI.Click.Uncheck."+ pageName +".Quick."+ CommonUtils.TagMapper.getRecordCodeName(item.value) );
                            }
                        }
                    }
                });

                // A tap anywhere on the row sets the same animation target and flips the checkbox.
                itemView.setOnClickListener( new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        finalHolder.checkBox.animationTarget   =   item;

                        finalHolder.checkBox.setChecked( !finalHolder.checkBox.isChecked() );
                    }
                });

                // The checkbox is set from the item last, after its listeners are attached.
                holder.checkBox.setChecked( item.checked );

                return itemView;
            }



            /**
             * Cached child views of one row, stored as the row view's tag.
             */
            class ItemViewHolder {

                UICheckBox      checkBox;
                TextView        nameView;
            }

    }
}
