/*
 * Shows the current baby's tags for one record type as single-choice chips in a flow layout, and
 * returns the chosen tag and the edited tag list to the caller as the activity result. The
 * caller's extras "titleStrId", "semiTag", "tagArray" and "tagRemoved" decide the record type, the
 * pre-selected tag, the starting list and the shape of the result. From the screen the user can
 * add a tag, delete one by long press, restore the list TagManager gives back, or tap a chip to
 * finish. The adapter's item list and the semiTag field are shared by every path, and
 * finishWithTag reads both when it builds the result. A keyboard listener is added in onResume and
 * removed in onPause.
 */
package com.lorsalix.mamamia.act.record;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.BaseAct;
import com.lorsalix.mamamia.act.pdfReport.ReportRequestAct;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.uiCustomVs.layout.UIFlowLayout;
import com.lorsalix.mamamia.uiCustomVs.view.other.UITagCheckTxtView;
import com.lorsalix.mamamia.util.AppDialogs;
import com.lorsalix.mamamia.util.KeyboardHelper;
import com.lorsalix.mamamia.util.TagManager;
import com.lorsalix.mamamia.util.ThemeDrawables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecordTagAct extends BaseAct
{
    /**
     * String resource id from the "titleStrId" extra. It is the title text and also the key from
     * which the record type, the analytics event name and both filter preference keys are derived.
     */
    private int                                     captionResId;
    /**
     * Id of the selected tag, held as a string. It falls back to the RECORD_TAG_NOT_SET_YET id
     * when the caller passes none, and is reset to that id when the selected tag is deleted or
     * dropped by restore.
     */
    private String                                  semiTag;
    /**
     * Segment put into every stat event string this screen records, for example
     * "UI.Click.RecordTagAct.<eventName>.Back".
     */
    private String                                  eventName;
    private CommonUtils.RecordType                  recordType;
    /**
     * Read once when the activity is built, with "-1" when no baby is stored. Every TagManager
     * read and write here uses this value, so a change of the current baby while the screen is
     * open is not seen.
     */
    private String                                  babyId  = PreferenceStore.getInstance().getString( "CURRENT_BABY_ID", "-1" );
    /**
     * Kept so that onPause can unregister the same listener that onResume registered.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        this.setContentView( R.layout.act_record_tag );


        Intent intent = this.getIntent();
        // When the extra is missing, app_name is used, and the record type and event name are then
        // derived from that id.
        captionResId = intent.getIntExtra( "titleStrId", R.string.app_name );

        // Set before initTagList runs, because the adapter and the containsAllTags calls read this
        // field.
        recordType = CommonUtils.recordTypeFromStringId( captionResId );

        semiTag = intent.getStringExtra( "semiTag" );

        // isEmpty covers both a missing extra (null) and an empty string.
        if ( TextUtils.isEmpty( semiTag ) )
        {
            semiTag = String.valueOf( TagManager.TagEnums.TagNotSetYet.RECORD_TAG_NOT_SET_YET.getId() );
        }

        eventName = CommonUtils.TagMapper.getRecordCodeName( captionResId );

        this.initTitleBar();
        this.initTagList( captionResId );
    }

    /**
     * Always ends with RESULT_OK, even on back, so the caller gets the possibly edited list every
     * time. "tag" holds the display text of tagId, and "tagArray" usually holds a copy of every
     * adapter item in display order. Only when the caller set "tagRemoved" and tagId equals
     * semiTag is "tagArray" the single id instead. Example: tagRemoved true and semiTag "5": back
     * gives {"5"}, while tapping a chip whose id is "7" gives the full list.
     */
    private void finishWithTag( String tagId )
    {
        Intent intent = new Intent();
        intent.putExtra( "tag", TagManager.getInstance().getTagText( recordType, tagId ) );
        // The adapter here is the TagAdapter set in initTagList, so its items are the strings
        // shown, including any "[ label ]" entries.
        UIFlowLayout.FlowAdapter adapter  = ( (UIFlowLayout) findViewById( R.id.flowLayout ) ).getAdapter();
        List<String>             strings  = adapter.getItems();
        String[]                 tagArray = new String[strings.size()];
        for ( int i = 0; i < strings.size(); i++ )
        {
            tagArray[i] = strings.get( i );
        }
        if ( !this.getIntent().getBooleanExtra( "tagRemoved", false ) )
        {
            intent.putExtra( "tagArray", tagArray );
            this.setResult( RESULT_OK, intent );
            finish();
            return;
        }

        // compareTo is non-zero exactly when the two strings differ.
        if ( tagId.compareTo( semiTag ) != 0 )
        {
            intent.putExtra( "tagArray", tagArray );
            this.setResult( RESULT_OK, intent );
            finish();
            return;
        }

        String[] tagArray_Added = new String[1];
        tagArray_Added[0] = tagId;

        intent.putExtra( "tagArray", tagArray_Added );
        this.setResult( RESULT_OK, intent );
        finish();
    }

    @Override
    public void onBackPressed()
    {
        // Back does not cancel; it reports the current selection through the same path as a chip
        // tap.
        finishWithTag( semiTag );
    }

    /**
     * The left icon becomes the back button and the right icon is replaced by "restore" text. One
     * listener serves both, and it picks the action from the clicked view's id.
     */
    private void initTitleBar()
    {
        ImageView leftIcon  = (ImageView) findViewById( R.id.leftIcon );
        Drawable  leftDraw  = ThemeDrawables.createTintedResourceStateDrawable( this, R.drawable.ic_back );
        TextView  rightText = (TextView) findViewById( R.id.rightText );
        findViewById( R.id.rightIcon ).setVisibility( View.GONE );
        rightText.setText( this.getResources().getString( R.string.restore ) );
        ColorStateList textCsl = ThemeDrawables.buildThemeTextColorList( true );
        rightText.setTextColor( textCsl );
        rightText.setVisibility( View.VISIBLE );
        leftIcon.setImageDrawable( leftDraw );
        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                switch ( v.getId() )
                {
                    case R.id.leftLayout:
                        AppMain.getInstance().getStatDb().recordEvent( "UI.Click." + RecordTagAct.class.getSimpleName() + "." + eventName + "." + "Back" );
                        Analytics.onEvent( RecordTagAct.this, "RecordTagAct_RecType_Back" );
                        onBackPressed();
                        break;
                    case R.id.rightLayout:
                        AppMain.getInstance().getStatDb().recordEvent( "UI.Click." + RecordTagAct.class.getSimpleName() + "." + eventName + "." + "Restore" + "." + "Pop" );
                        Analytics.onEvent( RecordTagAct.this, "RecordTagAct_RecType_Restore_Pop" );
                        // A one-element array lets the item listeners reach the dialog, which is
                        // only assigned after showIosListDialog returns. They run later on a
                        // click, when dialogs[0] is already set.
                        final Dialog[] dialogs = new Dialog[1];
                        // The listener array is passed in the same order as the rows: restore
                        // first, cancel second.
                        dialogs[0] = AppDialogs.showIosListDialog(
                                RecordTagAct.this,
                                new int[][]
                                        {
                                                {R.string.restore},
                                                {R.string.cancel}
                                        },
                                new AdapterView.OnItemClickListener[]
                                        {
                                                new AdapterView.OnItemClickListener()
                                                {
                                                    @Override
                                                    public void onItemClick( AdapterView<?> parent, View view, int position, long id )
                                                    {
                                                        AppMain.getInstance().getStatDb().recordEvent( "UI.Click.Select." + RecordTagAct.class.getSimpleName() + "." + eventName + "." + "Restore" + "." + "Pop" + "." + "Apply" );
                                                        Analytics.onEvent( RecordTagAct.this, "RecordTagAct_RecType_Restore_Pop_Apply" );
                                                        dialogs[0].cancel();
                                                        TagManager                       tagManager = TagManager.getInstance();
                                                        // The list returned by getItems is cleared and
                                                        // refilled in place with the labels replaceTags
                                                        // returns for this baby and record type.
                                                        String[]                         oriItems   = tagManager.replaceTags( babyId, recordType );
                                                        UIFlowLayout.FlowAdapter<String> tagAdapter = ( (UIFlowLayout) findViewById( R.id.flowLayout ) ).getAdapter();
                                                        tagAdapter.getItems().clear();
                                                        Collections.addAll( tagAdapter.getItems(), oriItems );
                                                        // When the selected tag's text is not in the
                                                        // restored list, the same setTagLabel call that the
                                                        // delete path makes is applied to semiTag, and the
                                                        // selection goes back to the not-set id.
                                                        if ( !tagAdapter.getItems().contains( tagManager.getTagText( recordType, semiTag ) ) )
                                                        {
                                                            TagManager.getInstance().setTagLabel( babyId, recordType, semiTag );
                                                            semiTag = String.valueOf( TagManager.TagEnums.TagNotSetYet.RECORD_TAG_NOT_SET_YET.getId() );
                                                        }
                                                        tagAdapter.notifyDataSetChanged();
                                                        // The restore button stays hidden until an add or
                                                        // delete recomputes containsAllTags.
                                                        findViewById( R.id.rightLayout ).setVisibility( View.INVISIBLE );
                                                    }
                                                },
                                                new AdapterView.OnItemClickListener()
                                                {
                                                    @Override
                                                    public void onItemClick( AdapterView<?> parent, View view, int position, long id )
                                                    {
                                                        AppMain.getInstance().getStatDb().recordEvent( "UI.Click.Select." + RecordTagAct.class.getSimpleName() + "." + eventName + "." + "Restore" + "." + "Pop" + "." + "Cancel" );
                                                        Analytics.onEvent( RecordTagAct.this, "RecordTagAct_RecType_Restore_Pop_Cancel" );
                                                        dialogs[0].cancel();
                                                    }
                                                }
                                        }
                        );
                        dialogs[0].show();
                        break;
                }
            }

        };
        findViewById( R.id.leftLayout ).setOnClickListener( onClickListener );
        findViewById( R.id.rightLayout ).setOnClickListener( onClickListener );
        TextView captionTitle = (TextView) findViewById( R.id.captionTitle );
        captionTitle.setText( captionResId );
    }

    /**
     * strresIdTitle is the captionResId passed from onCreate. A "tagArray" extra takes priority,
     * so a list edited on an earlier visit and handed back keeps its bracketed custom entries.
     * Without it, the labels are loaded from TagManager.
     */
    private void initTagList( final int strresIdTitle )
    {
        View batterLayout = findViewById( R.id.editLayout );
        batterLayout.setBackgroundDrawable( ThemeDrawables.buildThemeShape( false, true, CommonUtils.dpToPx( this, 0.3f ), 10 ) );
        TextView addV = (TextView) findViewById( R.id.add );
        addV.setTextColor( ThemeDrawables.buildStateColorList( ThemeDrawables.ThemeColors.getAlternatePressedColor(), ThemeDrawables.ThemeColors.getBaseColor() ) );
        // final so that the click listener below can use the same adapter instance.
        final UIFlowLayout uiFlowLayout = (UIFlowLayout) findViewById( R.id.flowLayout );
        final TagAdapter   adapter      = new TagAdapter( uiFlowLayout );
        uiFlowLayout.setAdapter( adapter );
        List<String> strings    = new ArrayList<String>();
        String[]     tags       = this.getIntent().getStringArrayExtra( "tagArray" );
        if ( tags == null )
        {
            tags = TagManager.getInstance().loadTagLabels( babyId, CommonUtils.recordTypeFromStringId( strresIdTitle ), true );
        }
        Collections.addAll( strings, tags );
        adapter.setItems( strings );
        // The restore button is shown only when containsAllTags returns true for the starting
        // list, which is passed as a single row of a two-dimensional array.
        boolean isAllCheck = TagManager.getInstance().containsAllTags( babyId, recordType, new String[][]{ tags } );
        findViewById( R.id.rightLayout ).setVisibility( isAllCheck ? View.VISIBLE : View.INVISIBLE );
        View.OnClickListener btnOnClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                switch ( v.getId() )
                {
                    // Both the edit row and the add text route here, but only the add view's id
                    // has a case.
                    case R.id.add:
                        final EditText editText = (EditText) findViewById( R.id.edit );
                        // Empty input shows a toast and returns before any stat event or store
                        // call.
                        if ( TextUtils.isEmpty( editText.getText().toString() ) )
                        {
                            Toast.makeText( RecordTagAct.this,
                                    RecordTagAct.this.getResources().getString( R.string.create_tag_null_tip ),
                                    Toast.LENGTH_SHORT ).show();
                            return;
                        }

                        AppMain.getInstance().getStatDb().recordEvent( "UI.Click." + RecordTagAct.class.getSimpleName() + "." + eventName + "." + "add" );
                        Analytics.onEvent( RecordTagAct.this, "RecordTagAct_RecType_Add" );
                        String labelTxt = editText.getText().toString();
                        List<String> tags = adapter.getItems();
                        // A local that shadows the field, derived from the same id, so both hold
                        // the same type.
                        CommonUtils.RecordType recordType = CommonUtils.recordTypeFromStringId( strresIdTitle );
                        // When this returns false, only the alert toast is shown. Nothing is added
                        // to the list or to the filter sets.
                        boolean                isSuccess  = TagManager.getInstance().addTagLabel( babyId, recordType, labelTxt );
                        if ( isSuccess )
                        {
                            // Custom labels are kept wrapped as "[ label ]", and createView turns
                            // the brackets into a trailing star. Example: "nap" is stored as "[
                            // nap ]" and shown as " nap *".
                            labelTxt = "[ " + labelTxt + " ]";
                            tags.add( labelTxt );
                            adapter.notifyDataSetChanged();
                            // Adds the bracketed label to both stored filter sets, the
                            // RecordFilterAct one and the ReportRequestAct one.
                            saveTagFilters( captionResId, labelTxt, true );
                            String key = RecordFilterAct.advancedFilterKey( strresIdTitle );
                            // The RecordFilterAct set is read, its key removed, and the set
                            // written back with the bracketed label included.
                            Set<String> filters = PreferenceStore.getInstance().getStringSet( key, new HashSet<String>() );
                            PreferenceStore.getInstance().remove( key );
                            filters.add( labelTxt );
                            PreferenceStore.getInstance().putStringSet( key, filters );
                            // Copies the adapter items so that containsAllTags sees the list with
                            // the new tag and can decide whether restore is offered.
                            String[] tagArray = new String[adapter.getItems().size()];
                            for ( int i = 0; i < tagArray.length; i++ )
                            {
                                tagArray[i] = adapter.getItems().get( i );
                            }
                            boolean isAllCheck = TagManager.getInstance().containsAllTags( babyId, RecordTagAct.this.recordType, new String[][]{ tagArray } );
                            if ( isAllCheck )
                            {
                                findViewById( R.id.rightLayout ).setVisibility( View.VISIBLE );
                            }
                            else
                            {
                                findViewById( R.id.rightLayout ).setVisibility( View.INVISIBLE );
                            }
                        }
                        else
                        {
                            Toast.makeText( RecordTagAct.this,
                                    RecordTagAct.this.getString( R.string.create_new_tag_alert ),
                                    Toast.LENGTH_SHORT ).show();
                        }
                        // Runs in both branches, so the input is cleared whether or not the tag
                        // was added.
                        editText.setText( "" );
                        break;
                }
            }

        };
        batterLayout.setOnClickListener( btnOnClickListener );
        addV.setOnClickListener( btnOnClickListener );
    }

    /**
     * One chip per item. Checking a chip unchecks the others, a long press offers deletion, and a
     * tap finishes with that chip's tag. The two colours are read from the theme once, when the
     * adapter is built.
     */
    private class TagAdapter extends UIFlowLayout.FlowAdapter<String>
    {
        final int checkedColor   = ThemeDrawables.ThemeColors.getAccentColor();
        final int uncheckedColor = ThemeDrawables.ThemeColors.getAccentPressedColor();

        public TagAdapter( UIFlowLayout flowLayout )
        {
            super( flowLayout );
        }

        @Override
        public View createView( final UIFlowLayout flowLayout, final int position, View convertView,
                                ViewGroup parent )
        {
            // The chip is stored as the row view's tag, so a reused convertView skips inflation
            // and the lookup.
            UITagCheckTxtView uiTagCheckTxtView = null;
            if ( convertView == null )
            {
                final LayoutInflater layoutInflater = LayoutInflater.from( RecordTagAct.this );
                convertView = layoutInflater.inflate( R.layout.widget_scroll_tag_check, parent, false );
                uiTagCheckTxtView = ( (UITagCheckTxtView) convertView.findViewById( R.id.check1 ) );
                ViewGroup.LayoutParams layoutParams = uiTagCheckTxtView.getLayoutParams();
                // A 32dp-high, wrap-content size is used when the inflated chip has no layout
                // params.
                if ( layoutParams == null )
                {
                    layoutParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, CommonUtils.dpToPx( RecordTagAct.this, 32 ) );
                }
                uiTagCheckTxtView.setLayoutParams( layoutParams );
                convertView.setTag( uiTagCheckTxtView );
            }
            else
            {
                uiTagCheckTxtView = (UITagCheckTxtView) convertView.getTag();
            }
            String checkText = getItem( position );
            // Only items both starting with "[" and ending with "]" are custom labels. Example: "[
            // bath ]" becomes " bath *", while "bath" is shown unchanged.
            if ( checkText.endsWith( "]" ) && checkText.startsWith( "[" ) )
            {
                checkText = String.format( "%1$s*", checkText.substring( 1, checkText.length() - 1 ) );
            }
            uiTagCheckTxtView.setText( checkText );
            // applyTheme runs before the colour is set, so the check-state colour below is the
            // last one applied.
            uiTagCheckTxtView.applyTheme();
            if ( uiTagCheckTxtView.isChecked() )
            {
                uiTagCheckTxtView.setTextColor( checkedColor );
            }
            else
            {
                uiTagCheckTxtView.setTextColor( uncheckedColor );
            }
            // The id is resolved from the raw item, brackets included, not from the display text.
            final String tagId = TagManager.getInstance().resolveTagId( recordType, getItem( position ) );
            uiTagCheckTxtView.setOnCheckedChangeListenerEx( new UITagCheckTxtView.OnTagCheckListener()
            {
                @Override
                public void onCheckedChange( CompoundButton compoundButton, boolean checked )
                {
                    // Gives single choice: checking one chip unchecks each other direct child of
                    // the flow layout that is a CompoundButton.
                    if ( checked )
                    {
                        compoundButton.setTextColor( checkedColor );
                        for ( int i = 0; i < flowLayout.getChildCount(); i++ )
                        {
                            if ( flowLayout.getChildAt( i ) instanceof CompoundButton &&
                                    flowLayout.getChildAt( i ) != compoundButton )
                            {
                                ( (CompoundButton) flowLayout.getChildAt( i ) ).setChecked( false );
                            }
                        }
                    }
                    else
                    {
                        compoundButton.setTextColor( uncheckedColor );
                        for ( int i = 0; i < flowLayout.getChildCount(); i++ )
                        {
                            if ( flowLayout.getChildAt( i ) instanceof CompoundButton )
                            {
                                if ( ( (CompoundButton) flowLayout.getChildAt( i ) ).isChecked() )
                                {
                                    break;
                                }
                            }
                        }
                    }
                }
            } );
            // Pre-checks the chip whose id matches the current selection, so that reopening the
            // screen shows the earlier choice.
            if ( semiTag.compareTo( tagId ) == 0 )
            {
                uiTagCheckTxtView.setChecked( true );
            }
            uiTagCheckTxtView.setOnLongClickListener( new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick( View v )
                {
                    // Returning false leaves the long press unconsumed, and no delete dialog
                    // opens.
                    if ( tagId.compareTo( String.valueOf( TagManager.TagEnums.TagNotSetYet.RECORD_TAG_NOT_SET_YET.getId() ) ) == 0 )
                    {
                        // 表示这个类型的tag是不可操作的
                        return false;
                    }
                    AppMain.getInstance().getStatDb().recordEvent( "UI.Click." + RecordTagAct.class.getSimpleName() + "." + eventName + "." + CommonUtils.TagMapper.getTagName( recordType, getItem( position ) ) + "." + "Del" + "." + "Pop" );
                    Analytics.onEvent( RecordTagAct.this, "RecordTagAct_RecType_RecTag_Del_Pop" );
                    // The same one-element array lets the dialog's own listeners cancel it.
                    final Dialog[] dialogs = new Dialog[1];
                    dialogs[0] = AppDialogs.showIosListDialog(
                            RecordTagAct.this,
                            new int[][]
                                    {
                                            {R.string.delete},
                                            {R.string.cancel}
                                    },
                            new AdapterView.OnItemClickListener[]
                                    {
                                            new AdapterView.OnItemClickListener()
                                            {
                                                @Override
                                                public void onItemClick( AdapterView<?> parent, View view, int position2, long id )
                                                {
                                                    // position is the chip's index captured when this
                                                    // view was built, not position2, which is the dialog
                                                    // row clicked.
                                                    AppMain.getInstance().getStatDb().recordEvent( "UI.Click.Select." + RecordTagAct.class.getSimpleName() + "." + eventName + "." + CommonUtils.TagMapper.getTagName( recordType, getItem( position ) ) + "." + "Del" + "." + "Pop" + "." + "Del" );
                                                    // Deleting the selected tag resets the selection, so
                                                    // a later back press does not report a removed id.
                                                    if ( semiTag.compareTo( tagId ) == 0 )
                                                    {
                                                        semiTag = String.valueOf( TagManager.TagEnums.TagNotSetYet.RECORD_TAG_NOT_SET_YET.getId() );
                                                    }
                                                    // getItem(position) must be read before the list
                                                    // entry is removed, because afterwards that index
                                                    // holds the next item or is out of range.
                                                    TagManager.getInstance().setTagLabel( babyId, recordType, getItem( position ) );
                                                    // Removes by index, so duplicate labels elsewhere in
                                                    // the list are untouched.
                                                    getItems().remove( position );
                                                    notifyDataSetChanged();
                                                    dialogs[0].cancel();
                                                    String[] tagArray = new String[getItems().size()];
                                                    for ( int i = 0; i < tagArray.length; i++ )
                                                    {
                                                        tagArray[i] = getItems().get( i );
                                                    }
                                                    // Recomputes whether restore is offered, now against
                                                    // the shortened list.
                                                    boolean isAllCheck = TagManager.getInstance().containsAllTags( babyId, recordType, new String[][]{ tagArray } );
                                                    if ( isAllCheck )
                                                    {
                                                        findViewById( R.id.rightLayout ).setVisibility( View.VISIBLE );
                                                    }
                                                    else
                                                    {
                                                        findViewById( R.id.rightLayout ).setVisibility( View.INVISIBLE );
                                                    }
                                                }
                                            },
                                            new AdapterView.OnItemClickListener()
                                            {
                                                @Override
                                                public void onItemClick( AdapterView<?> parent, View view, int position2, long id )
                                                {
                                                    AppMain.getInstance().getStatDb().recordEvent( "UI.Click.Select." + RecordTagAct.class.getSimpleName() + "." + eventName + "." + CommonUtils.TagMapper.getTagName( recordType, getItem( position ) ) + "." + "Del" + "." + "Pop" + "." + "Cancel" );
                                                    dialogs[0].cancel();
                                                }
                                            }
                                    }
                    );
                    dialogs[0].show();
                    return true;
                }
            } );
            uiTagCheckTxtView.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // A tap finishes at once with this chip's id. finishWithTag then takes the
                    // display text and list from TagManager and the adapter.
                    AppMain.getInstance().getStatDb().recordEvent( "UI.Click.Select." + RecordTagAct.class.getSimpleName() + "." + eventName + "." + CommonUtils.TagMapper.getTagName( recordType, getItem( position ) ) );
                    Analytics.onEvent( RecordTagAct.this, "RecordTagAct_RecType_RecTag" );
                    finishWithTag( tagId );
                }
            } );
            return convertView;
        }
    }

    ;

    /**
     * For each of two preference keys, the RecordFilterAct advanced filter key and the
     * ReportRequestAct one, copies the stored set into a new HashSet and writes that copy back.
     * The stored set is only iterated, never changed. When addOrRemove is false, entries equal to
     * tag are dropped; when true, tag is added. Example: stored {"a", "[ b ]"} with tag "[ b ]"
     * and false gives {"a"}; with tag "c" and true it gives {"a", "[ b ]", "c"}.
     */
    public void saveTagFilters( int actStrId, final String tag, boolean addOrRemove )
    {
        String key = RecordFilterAct.advancedFilterKey( actStrId );
        Set<String> dupFilter = new HashSet<String>();
        Set<String> filter = PreferenceStore.getInstance().getStringSet(
                key, new HashSet<String>() );
        // The copy is made whether adding or removing, so the set written back is always a new
        // object.
        for ( String filterItem : filter )
        {
            if ( (filterItem.compareTo( String.valueOf( tag ) ) == 0) && !addOrRemove )
            {
                continue;
            }
            dupFilter.add( filterItem );
        }
        if ( addOrRemove )
        {
            dupFilter.add( tag );
        }
        PreferenceStore.getInstance().putStringSet( key, dupFilter );

        // The same filtering, repeated for the report screen's key derived from the same id.
        key = ReportRequestAct.advFilterKey( actStrId );
        filter = PreferenceStore.getInstance().getStringSet( key, new HashSet<String>() );
        dupFilter = new HashSet<String>();
        for ( String filterItem : filter )
        {
            if ( (filterItem.compareTo( String.valueOf( tag ) ) == 0) && !addOrRemove )
            {
                continue;
            }
            dupFilter.add( filterItem );
        }
        if ( addOrRemove )
        {
            dupFilter.add( tag );
        }
        PreferenceStore.getInstance().putStringSet( key, dupFilter );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Added on every resume. The reference is stored so that onPause can remove it, so
        // listeners do not pile up across resumes.
        layoutListener = KeyboardHelper.addKeyboardListener( getWindow().getDecorView(), new KeyboardHelper.OnKeyboardChangeListener()
        {
            @Override
            public void onKeyboardChanged( boolean isShow, int height )
            {
                // When the keyboard hides, focus is requested on focusV.
                if ( !isShow )
                {
                    View focusV = findViewById( R.id.focusV );
                    focusV.requestFocus();
                }
            }
        } );
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if ( layoutListener != null )
        {
            // API 16 added removeOnGlobalLayoutListener, and removeGlobalOnLayoutListener is the
            // older name for the same removal.
            if ( Build.VERSION.SDK_INT >= 16 )
            {
                getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener( layoutListener );
            }
            else
            {
                getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener( layoutListener );
            }
        }
    }


}
