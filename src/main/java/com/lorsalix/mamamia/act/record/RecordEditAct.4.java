package com.lorsalix.mamamia.act.record;

import android.content.Intent;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.ImageChooserAct;
import com.lorsalix.mamamia.Baby;
import com.lorsalix.mamamia.Callback;
import com.lorsalix.mamamia.Record;
import com.lorsalix.mamamia.RecordType;
import com.lorsalix.mamamia.TagMapper;
import com.lorsalix.mamamia.service.TimeTickerService;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.util.MeasureUtils;
import com.lorsalix.mamamia.util.TagManager;
import com.lorsalix.mamamia.util.ThemeDrawables;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecordEditAct extends ImageChooserAct
{
    private static final int    SUBACT_RECORD_TAG_CHOOSE        = 1001;


    private View                focusView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private RecordEditAct.TagAdapter adapter;

    private TimeTickerService   tickerService;

    private int                 recordType;
    private String              recordId;
    private Record              recordData;
    private String              recordTag;
    private String              babyId;

    private Baby                baby;

    // Both hold "left#right" pairs
    private String              amounts             = "0#0";
    private String              currentDurations    = "0#0";

    /**
     * Rebuilds the tag chips under the edit button. An optional result Intent may carry a
     * "tagArray" extra; without it, the labels are loaded from TagManager.
     */
    private void refreshTagViews( Intent... tag )
    {
        ImageView bt = (ImageView)findViewById(R.id.tagEdit);
        if( bt == null )
            return;

        LinearLayout bindLayout = (LinearLayout)((View)bt.getParent()).findViewById(R.id.bindLayout);

        String currBindTag = "";
        // The id R.id.record_tag_not_set_yet, turned into a string, marks a record with no tag
        // yet. Such a record shows the "choose tag" prompt instead of a tag name.
        if( recordTag.compareTo(String.valueOf(R.id.record_tag_not_set_yet)) == 0 )
            currBindTag         = getResources().getString( R.string.record_choose_tag );
        else
            currBindTag         = TagManager.getInstance().getTagText( recordData.type, recordTag );

        // A single item equal to the bound tag means the collapsed one-tag view is already shown
        // for this binding, so nothing needs rebuilding.
        if( this.adapter.getCount() == 1 && this.adapter.getItems()[0].compareTo(currBindTag) == 0 )
            return ;

        String[] tagArray = null;

        if( tag.length == 0 )
            tagArray            = TagManager.getInstance().loadTagLabels( babyId, recordData.type, true );
        else{
            tagArray            = tag[0].getStringArrayExtra("tagArray");
            if( tagArray== null )
                tagArray        = TagManager.getInstance().loadTagLabels( babyId, recordData.type, true );
        }

        // Equal array hash codes are taken to mean the tag list is unchanged, so only the
        // selection is refreshed and no views are added or removed. Two different lists with the
        // same hash would also skip the rebuild.
        if( Arrays.hashCode(this.adapter.getItems()) == Arrays.hashCode(tagArray) )
        {
            updateTagSelection( currBindTag );
            return ;
        }

        int found = 0;
        for( String it : tagArray )
        {
            if( it.compareTo( currBindTag ) == 0 )
            {
                found = 1;
                break;
            }
        }
        // If the bound tag is not in the loaded list, the list collapses to just that one tag, so
        // the editor shows only the current binding.
        if( found == 0 )
        {
            tagArray        = new String[1];
            tagArray[0]     = currBindTag;
        }

        String[] oldTagArray = this.adapter.getItems();

        // Remove views of tags that are no longer present
        List<View>  pResList = new ArrayList<View>();
        // Child views of bindLayout are assumed to sit at the same index as their label in the
        // adapter's old item array; removal looks views up by that index.
        for( int i = 0; i < oldTagArray.length; i++ )
        {
            found = 0;
            for( String it : tagArray )
            {
                if( it.compareTo( oldTagArray[i] ) == 0 )
                {
                    found = 1;
                    break;
                }
            }
            if( found == 0 )
            {
                pResList.add( bindLayout.getChildAt(i) );
            }
        }
        // Views are collected first and removed afterwards, because removing inside the scan would
        // shift the indexes still being read from oldTagArray.
        for( View res : pResList )
        {
            bindLayout.removeView( res );
        }



        // The adapter gets the new items before the add loop, because getView builds each child
        // from the adapter's current items.
        this.adapter.setItems( tagArray, currBindTag );

        // Add views for tags that were not shown before
        for( int i = 0; i < tagArray.length; i++ )
        {
            found = 0;
            for( String it : oldTagArray )
            {
                if( it.compareTo( tagArray[i] ) == 0 )
                {
                    found = 1;
                    break;
                }
            }
            if( found == 0 )
            {
                View child = this.adapter.getView(i,null,null);
                // Each new view is inserted at its index in the new array, so the children stay in
                // the same order as the adapter items.
                bindLayout.addView( child, i );
            }
        }
        updateTagSelection( currBindTag );
    }

    /**
     * Sets the tag heading by record type, themes the edit button, and fills the tag chips from a
     * background thread. Clicks are ignored until the load has run.
     */
    private void setupTagEditor()
    {
        final ImageView bt = (ImageView)findViewById(R.id.tagEdit);
        if( bt == null )
            return ;

        {
            switch( recordData.type )
            {
                default :
                    break;

                case RECORD_DIAPER :
                case RECORD_ACTIVITY :
                case RECORD_MOOD :
                case RECORD_HEALTH :
                case RECORD_MILESTONE_EVENT : {
                    TextView tv = (TextView)findViewById(R.id.type);
                    tv.setText( getResources().getString( R.string.record_tag_type_status ) );
                    break;
                }

                case RECORD_MEDICINE :
                case RECORD_VACCINE : {
                    TextView tv = (TextView)findViewById(R.id.type);
                    tv.setText( getResources().getString( R.string.record_tag_type_name ) );
                    break;
                }

                case RECORD_BOTTLE :
                case RECORD_SOLID :
                case RECORD_PROCEDURE :
                case RECORD_DOCTOR_VISIT :
                case RECORD_USUAL_CARE :
                case RECORD_EDU : {
                    TextView tv = (TextView)findViewById(R.id.type);
                    tv.setText( getResources().getString( R.string.record_tag_type_normal) );
                    break;
                }
            }
        }


        int themeId = PreferenceStore.getInstance().getInt( "THEME_ID", R.style.AppThemePurple );
        TypedArray themeAttrs = AppMain.getInstance().obtainStyledAttributes(themeId, R.styleable.ThemeAttrs );
        // Theme attributes are read by index within R.styleable.ThemeAttrs: index 9 is the normal
        // icon colour and index 8 the pressed colour, with 0 as the fallback.
        int iconColor       = themeAttrs.getColor( 9, 0 );
        int iconPresColor   = themeAttrs.getColor( 8, 0 );
        // The TypedArray must be recycled once the colours are read.
        themeAttrs.recycle();

        ThemeDrawables.TintedBitmapDrawable norm = new ThemeDrawables.TintedBitmapDrawable(
                getResources(), R.drawable.ic_mode_edit_white, iconColor );
        ThemeDrawables.TintedBitmapDrawable pres = new ThemeDrawables.TintedBitmapDrawable(
                getResources(), R.drawable.ic_mode_edit_white, iconPresColor );

        bt.setImageDrawable( ThemeDrawables.buildStateDrawableFromPair(pres, norm) );

        // Set once the tag list has been loaded in the background
        final boolean[] enabled = {false};

        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap that only clears the note's focus is used up by that and does not open the
                // tag editor.
                if( clearNoteFocus() )
                    return;

                if( enabled[0] == false )
                    return ;

                {
                    AppMain.getInstance().getStatDb().recordEvent( "UI.Click.RecordEditAct." + TagMapper.getRecordCodeName(recordType) + ".Tag.Edit" );
                    Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Tag_Edit");
                }

                Intent intent = new Intent( RecordEditAct.this, RecordTagAct.class );

                intent.putExtra( "titleStrId", recordType );
                intent.putExtra( "semiTag", recordTag );

                String[] tagArray;
                // When only the bound tag is shown, the full label list is reloaded and that tag
                // is appended as the last entry. The "tagRemoved" flag passes this case on to
                // RecordTagAct.
                if( RecordEditAct.this.adapter.getCount() == 1 && RecordEditAct.this.adapter.getItems()[0].compareTo( RecordEditAct.this.adapter.getSelectedTag() ) == 0 )
                {
                    tagArray = TagManager.getInstance().loadTagLabels( babyId, recordData.type, true );
                    String[] newTagArray = new String[tagArray.length+1];
                    for( int i = 0; i < newTagArray.length; i++ )
                    {
                        if( i != newTagArray.length - 1 )
                            newTagArray[i] = tagArray[i];
                        else
                            newTagArray[i] = RecordEditAct.this.adapter.getSelectedTag();
                    }
                    intent.putExtra( "tagArray", newTagArray );
                    intent.putExtra( "tagRemoved", true );
                }
                else{
                    tagArray = RecordEditAct.this.adapter.getItems();
                    intent.putExtra( "tagArray", tagArray );
                }

                startActivityForResult(intent, SUBACT_RECORD_TAG_CHOOSE);
            }
        });

        final LinearLayout bindLayout = (LinearLayout)((View)bt.getParent()).findViewById(R.id.bindLayout);
        {
            View resView = (View)bindLayout.getParent().getParent();
            resView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    clearNoteFocus();
                }
            });
        }


        adapter = new RecordEditAct.TagAdapter();

        // Loading tag labels happens off the UI thread; the adapter and views are only changed
        // inside postToUiThread.
        new Thread("RecordEditAct::getEndTagsThd") {
            @Override
            public void run() {
                super.run();


                String currBindTag = "";
                if( recordTag.compareTo( String.valueOf(R.id.record_tag_not_set_yet) ) == 0 )
                    currBindTag = getResources().getString( R.string.record_choose_tag );
                else
                    currBindTag = TagManager.getInstance().getTagText( recordData.type, recordTag );

                final String[] tagArray = TagManager.getInstance().loadTagLabels( babyId, recordData.type, true );

                // The flag is set before the views are posted. A click in between can still read
                // the adapter, which is assigned just above, before its items are set.
                enabled[0] = true;

                int found = 0;
                for( String it : tagArray )
                {
                    if( it.compareTo( currBindTag ) == 0 )
                    {
                        found = 1;
                        break;
                    }
                }

                // This applies the same rule as refreshTagViews: if the bound tag is missing from
                // the list, only that tag is shown.
                final String[] items = found == 0 ? new String[]{ currBindTag } : tagArray;
                final String selected = currBindTag;
                postToUiThread( new Callback() {
                    @Override
                    public void onResult() {
                        adapter.setItems( items, selected );

                        for( int i = 0; i < items.length; i++ ) {
                            View child = adapter.getView(i,null,null);
                            bindLayout.addView( child );
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Shows the left or right timer caption for pumping or nursing records only; any other type
     * leaves the views unchanged. A side of -1 hides both captions, 0 shows left and 1 shows
     * right.
     */
    private void updateTimerViews( final RecordType type )
    {
        int side = -1;
        if( type == RecordType.RECORD_PUMPING )
            side = getLastPumpingSide();
        else if( type == RecordType.RECORD_NURSING )
            side = applyThemeAndLanguage();
        else
            return;

        TextView tvLeftTimerDesc    = (TextView)findViewById(R.id.leftTimerDesc);
        TextView tvRightTimerDesc   = (TextView)findViewById(R.id.rightTimerDesc);

        switch( side )
        {
            case -1: {
                tvLeftTimerDesc.setVisibility(View.INVISIBLE);
                tvRightTimerDesc.setVisibility(View.INVISIBLE);
                break;
            }

            case 0: {
                tvLeftTimerDesc.setVisibility(View.VISIBLE);
                tvRightTimerDesc.setVisibility(View.INVISIBLE);
                // The caption reads "in progress" while the ticker slot for this record and side
                // is enabled. If the service is not bound or the slot is off, it shows the
                // last-time text instead.
                if( tickerService != null && tickerService.isSlotEnabled( recordId, TimeTickerService.Side.LEFT ) )
                {
                    if( type == RecordType.RECORD_NURSING )
                        tvLeftTimerDesc.setText(getResources().getString(R.string.record_breast_feeding_in_left));
                    else
                        tvLeftTimerDesc.setText(getResources().getString(R.string.record_pumping_in_left));
                }
                else
                {
                    if( type == RecordType.RECORD_NURSING )
                        tvLeftTimerDesc.setText(getResources().getString(R.string.record_breast_feeding_last_time));
                    else
                        tvLeftTimerDesc.setText(getResources().getString(R.string.record_pumping_last_time));
                }
                break;
            }

            case 1: {
                tvLeftTimerDesc.setVisibility(View.INVISIBLE);
                tvRightTimerDesc.setVisibility(View.VISIBLE);
                if( tickerService != null && tickerService.isSlotEnabled( recordId, TimeTickerService.Side.RIGHT ) )
                {
                    if( type == RecordType.RECORD_NURSING )
                        tvRightTimerDesc.setText(getResources().getString(R.string.record_breast_feeding_in_right));
                    else
                        tvRightTimerDesc.setText(getResources().getString(R.string.record_pumping_in_right));
                }
                else
                {
                    if( type == RecordType.RECORD_NURSING )
                        tvRightTimerDesc.setText(getResources().getString(R.string.record_breast_feeding_last_time));
                    else
                        tvRightTimerDesc.setText(getResources().getString(R.string.record_pumping_last_time));
                }
                break;
            }

        }
    }

    private void updateTickerValues()
    {
        TextView tvLeft             = (TextView)findViewById(R.id.left_fl_value);
        TextView tvRight            = (TextView)findViewById(R.id.right_fl_value);

        // amounts must hold exactly two float parts split by '#'. A missing part throws
        // ArrayIndexOutOfBoundsException, and text that is not a number throws
        // NumberFormatException.
        String[] amountStr      = amounts.split("#");
        float   leftAmt         = Float.parseFloat( amountStr[0] );
        float   rightAmt        = Float.parseFloat( amountStr[1] );

        tvLeft.setText( getResources().getString( R.string.record_ticker_left ) + " " + MeasureUtils.formatRecordValue(this, recordData.type, leftAmt ) );
        tvRight.setText( getResources().getString( R.string.record_ticker_right ) + " " + MeasureUtils.formatRecordValue(this, recordData.type, rightAmt ) );
    }

    private void updateDoneValues()
    {
        TextView tvDoneLeft         = (TextView)findViewById(R.id.done_left_fl_value);
        TextView tvDoneRight        = (TextView)findViewById(R.id.done_right_fl_value);
        TextView tvDoneTime         = (TextView)findViewById(R.id.done_time_sum);

        String[] amountStr      = amounts.split("#");
        float   leftAmt         = Float.parseFloat( amountStr[0] );
        float   rightAmt        = Float.parseFloat( amountStr[1] );

        // Durations are in milliseconds; each side is converted to whole minutes
        String[] durationStr    = currentDurations.split("#");
        // Each side is truncated to whole minutes before the sum, so the total can come out below
        // the true combined time. For example, "90000#90000" gives 1 + 1 = 2, although 180000 ms
        // is 3 minutes.
        int minute              = Integer.parseInt(durationStr[0]) / 60000 + Integer.parseInt(durationStr[1]) / 60000;

        String  amountS         = MeasureUtils.formatRecordValue(this, recordData.type, leftAmt + rightAmt );

        String strMin           = "";

        // Above 1 uses the plural word and exactly 1 the singular. 0 uses the "less than a minute"
        // word and passes an empty number into the format string.
        if( minute > 1 )
            strMin = getResources().getString( R.string.time_plural_minute );
        else if( minute == 1 )
            strMin = getResources().getString( R.string.time_minute );
        else
            strMin = getResources().getString( R.string.time_minute_less );

        tvDoneLeft.setText( MeasureUtils.formatRecordValue(this, recordData.type, leftAmt ) );
        tvDoneRight.setText( MeasureUtils.formatRecordValue(this, recordData.type, rightAmt ) );

        tvDoneTime.setText(
                String.format(
                        this.getString(R.string.record_use_time_fmt),
                        minute == 0 ? "" : String.valueOf(minute),
                        strMin ) + " " + amountS);
    }


}
