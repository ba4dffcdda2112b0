/*
 * Runs the sign-in screen: theme-coloured account and password boxes, a drop-down of stored
 * accounts that fills both boxes, a password show/hide toggle, links to the sign-up, reset and
 * language screens, and third-party sign-in through UMShareAPI. A tap on log-in checks the input
 * and sends a "login" request through RequestThread, while the third-party path sends "umlogin"
 * with the platform's uid, name and icon. On success code 1000 both paths store the token, pause
 * cloud, picture and reminder syncing, wait for or cancel a running sync, and then call
 * prepareDataSync. Its AccountSyncManager callback calls finishLogin, which may download patches
 * on a worker thread, turns syncing back on, picks the current baby, starts the sync services and
 * finishes with a result. A ReminderService bound in onCreate is refreshed at sign-in and unbound
 * in onDestroy.
 */
package com.lorsalix.mamamia.act.userInfo;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.Database;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.HandlerAct;
import com.lorsalix.mamamia.act.settings.SettingsLanguageAct;
import com.lorsalix.mamamia.http.RequestThread;
import com.lorsalix.mamamia.service.CloudSyncService;
import com.lorsalix.mamamia.service.PictureSyncService;
import com.lorsalix.mamamia.service.ReminderService;
import com.lorsalix.mamamia.sync.AccountSyncManager;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.sync.SyncManager;
import com.lorsalix.mamamia.uiCustomVs.view.absListV.ScrollLockListView;
import com.lorsalix.mamamia.uiCustomVs.view.loadView.LoadingDialog;
import com.lorsalix.mamamia.util.AppDialogs;
import com.lorsalix.mamamia.util.BitmapCache;
import com.lorsalix.mamamia.util.ImageUtils;
import com.lorsalix.mamamia.util.ThemeDrawables;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Extends HandlerAct, whose postTask every network and sync callback here uses before it touches
 * views, toasts or dialogs, and whose accountInvalidHandled flag is set when the screen was opened
 * with an accountValid extra.
 */
public class AccountLogInAct extends HandlerAct 
{



    /**
     * Extra that finishLogin puts as true on the result intent. onBackPressed also returns
     * RESULT_OK but without this extra, so a caller must read the extra rather than the result
     * code to learn whether a sign-in took place.
     */
    public static final String RESULT_LOGIN_OK_KEY = "RESULT_BOOL_LOGIN_OK";
    private static final int MAX_LOGIN_ATTEMPTS = 3;


    /**
     * Filled in when the binding made in onCreate connects, and cleared in onDestroy. It is null
     * until the connection arrives, so each use checks it first.
     */
    private ReminderService reminderService;
    private ServiceConnection reminderConnection;
    /**
     * Request code for AccountSignUpAct. onActivityResult passes that screen's OK result straight
     * on to this screen's caller and finishes.
     */
    private static final int REQUEST_SIGN_UP = 118;     //注册页面


    /**
     * Large avatar at the top of the screen. At start it shows the last signed-in account, and it
     * changes whenever an account is picked from the drop-down.
     */
    private ImageView avatarView;
    /**
     * True after an account is picked from the drop-down and its cached password filled in. While
     * true, the password cannot be switched to plain text and taps on its checkbox row do nothing.
     * When either edit box gains focus, this flag is reset.
     */
    private boolean accountSelected;



    /**
     * Edit box that last gained focus; both focus listeners write it.
     */
    private View focusedView;
    /**
     * Removed from the decor view's tree observer in onPause, but only when it has been set.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;





    /**
     * Account key of the picked or preset account. While it is non-empty, the login case sends it
     * instead of the account box text, because after a pick the box shows the display name rather
     * than the key.
     */
    private String accountName;
    /**
     * Cached password of the picked account. While it is non-empty, it is sent instead of the
     * password box text.
     */
    private String password;



    // Bitmap cache for the account avatars
    private BitmapCache bitmapCache;


    /**
     * Views are set up first. ReminderService is then bound with BIND_AUTO_CREATE, which creates
     * the service if it is not running, and onDestroy releases that binding.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        setContentView( R.layout.act_account_log_in );
        initViews();


        reminderConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // The IBinder is cast to ReminderService's own binder type, which holds only while
                // the service runs in this process.
                ReminderService.ReminderBinder binder = (ReminderService.ReminderBinder)service;
                reminderService = binder.getService();
                
                // Reminders are refreshed on connect only when the screen was opened with an
                // accountValid extra. A normal open leaves the refresh to finishLogin.
                if( getIntent().getIntExtra( "accountValid" , -1) != -1 )
                {
                    if (reminderService != null)
                    {
                        reminderService.refresh();
                    }
                }

            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {}
        };
        Intent intent = new Intent( this , ReminderService.class );
        bindService( intent , reminderConnection , Context.BIND_AUTO_CREATE );
    }
    /**
     * Does all setup in one pass, in this order: theme colours and drawables, the header avatar,
     * edit-box watchers and focus rules, the drop-down and show-password checkboxes, one shared
     * click listener, the bottom-bar sizing, and last the accountValid prefill.
     */
    private void initViews()
    {
        // 1. First, resolve all the theme colors we will be using
        PreferenceStore store = PreferenceStore.getInstance();
        // The theme id comes from preferences and defaults to AppThemeBlue. The attributes below
        // are read from that style, not from the activity's current theme.
        int themeId = store.getInt("THEME_ID", R.style.AppThemeBlue);

        // Colours are read by index from the ThemeAttrs styleable, and an attribute the style
        // lacks yields 0, which is fully transparent. The array is recycled as soon as the six
        // colours are copied out, as TypedArray requires.
        TypedArray attrs = obtainStyledAttributes(themeId, R.styleable.ThemeAttrs);
        final int primaryColor = attrs.getColor(21, 0x0);
        final int lightPrimaryColor = attrs.getColor(20, 0x0);
        final int disableFontColor = attrs.getColor(3, 0x0);
        final int enableFontColor = attrs.getColor(4, 0x0);
        final int colorDivideLine = attrs.getColor(12, 0x0);
        final int colorEditLineForce = attrs.getColor(7, 0x0);
        attrs.recycle();


        // 2. Then, prepare state specific drawables for the buttons
        float[] radius = new float[8];
        // All eight radius entries get the same pixel size of 4dp, so every corner of the
        // pressed-state shape is rounded alike.
        int dip = CommonUtils.dpToPx(this, 4);
        for (int i = 0; i < radius.length; i++)
        {
            radius[i] = dip;
        }


        // The disabled look is a plain light shape. The enabled look switches between the light
        // and primary colours by view state, and its text colour list switches between the enabled
        // and disabled font colours.
        final Drawable disabledDrawable = ThemeDrawables.buildSolidShape(0, dip, 0, lightPrimaryColor);
        final Drawable enabledDrawable = ThemeDrawables.buildStateShape(lightPrimaryColor, primaryColor, radius);
        final ColorStateList enabledColorList = ThemeDrawables.buildStateColorList(enableFontColor, disableFontColor);


        int alternativeColor = ThemeDrawables.ThemeColors.getAlternatePressedColor();
        // One tinted delete icon instance is shared by both clear buttons, and all the icons use
        // the same alternate pressed colour.
        final ThemeDrawables.TintedBitmapDrawable checkDrawableBackward = new ThemeDrawables.TintedBitmapDrawable(
                getResources(), R.drawable.ic_delete, alternativeColor);
        ImageView delete1 = (ImageView) findViewById(R.id.delete1);
        delete1.setImageDrawable(checkDrawableBackward);
        ImageView delete2 = (ImageView) findViewById(R.id.delete2);
        delete2.setImageDrawable(checkDrawableBackward);

        ThemeDrawables.TintedBitmapDrawable trip = new ThemeDrawables.TintedBitmapDrawable(
                getResources(), R.drawable.ic_arrow_up, alternativeColor);
        ThemeDrawables.TintedBitmapDrawable switchDrawableForward = new ThemeDrawables.TintedBitmapDrawable(
                getResources(), R.drawable.ic_arrow_down, alternativeColor);

        ThemeDrawables.TintedBitmapDrawable check2Drawable = new ThemeDrawables.TintedBitmapDrawable(
                getResources(), R.drawable.ic_edit_eye_open, alternativeColor);
        ThemeDrawables.TintedBitmapDrawable eyeDrawableForward = new ThemeDrawables.TintedBitmapDrawable(
                getResources(), R.drawable.ic_edit_eye_close, alternativeColor);

        ((CheckBox) findViewById(R.id.check1)).setButtonDrawable(
                ThemeDrawables.buildCheckedStateDrawable(trip, switchDrawableForward));
        ((CheckBox) findViewById(R.id.check2)).setButtonDrawable(
                ThemeDrawables.buildCheckedStateDrawable(check2Drawable, eyeDrawableForward));


        // 3. Set up the icon in the app center
        final String lastAccountName = PreferenceStore.getInstance().getString("SETTING_KEY_CUR_ACCOUNT" , "-1");
        avatarView = (ImageView)findViewById( R.id.icon );
        bitmapCache = AppMain.getInstance().getMemoryCache();
        // "-1" is the stored default that means no account has been current yet. In that case the
        // avatar keeps its layout image.
        if( !lastAccountName.equals("-1") )
        {
            // Avatar rules, repeated for the drop-down rows and for picks: an empty path gives the
            // launcher icon, an existing file gives a round bitmap with a border, and a path whose
            // file is gone leaves the current image as it is.
            final CommonUtils.Person p = AccountMngAct.loadAccountInfo( lastAccountName );
            if( TextUtils.isEmpty(p.avatarPath) )
            {
                avatarView.setImageResource( R.mipmap.ic_launcher );
            }
            else if(!TextUtils.isEmpty(p.avatarPath)&& (new File(p.avatarPath)).exists() )
            {
                // Bitmaps are cached by file path in the app-wide memory cache, shared with the
                // drop-down rows. A missing or recycled entry is loaded at scale 100, made round
                // and cached again, so a recycled bitmap is never drawn.
                Bitmap bm = bitmapCache.get(p.avatarPath);
                if (bm == null || bm.isRecycled())
                {
                    bm = ImageUtils.loadScaledBitmap(p.avatarPath, 100, 1);
                    bm = ImageUtils.toCircleWithBorder(bm, true, 1, 50);
                    bitmapCache.put(p.avatarPath, bm);
                }

                avatarView.setImageBitmap( bm );
            }
            else if( !TextUtils.isEmpty(p.avatarPathUrl) )
            {
            }
        }



        // The purpose of this container is to hold an empty listview. So we can add it and easily remove it
        final TableLayout bindLayout = (TableLayout)findViewById( R.id.bindLayout );
        final EditText accountEdit = (EditText)findViewById( R.id.edit1 );
        final EditText passwordEdit = (EditText)findViewById( R.id.edit2 );
        final TextView logInButton = (TextView)findViewById( R.id.logIn );
        final View underLine1 = findViewById(R.id.underLine1);
        final View underLine2 = findViewById(R.id.underLine2);




        // Theme apply the top half of the activity
        ImageView leftIcon = (ImageView) findViewById(R.id.leftIcon);
        // Header setup: a tinted back icon, the language link made visible at 17sp, and theme
        // colour lists for every text link. The caption layout is set INVISIBLE, so it still takes
        // up its space.
        leftIcon.setImageDrawable(ThemeDrawables.createTintedStateDrawable(this, R.drawable.ic_back));
        findViewById( R.id.rightText ).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.rightText)).setTextSize(17);
        ((TextView) findViewById(R.id.rightText)).setText(getResources().getString(R.string.settings_language));
        ((TextView) findViewById(R.id.rightText)).setTextColor(ThemeDrawables.buildThemeColorStateList());
        ((TextView) findViewById(R.id.forgetPsw)).setTextColor(ThemeDrawables.buildThemeColorStateList());
        ((TextView) findViewById(R.id.signUp)).setTextColor(ThemeDrawables.buildThemeColorStateList());
        ((TextView) findViewById(R.id.more)).setTextColor(ThemeDrawables.buildThemeColorStateList());
        findViewById(R.id.captionTLayout).setVisibility(View.INVISIBLE);

        // Theme apply middle layer
        logInButton.setBackgroundDrawable(disabledDrawable);
        // The button starts with the disabled look and the text watchers switch it. It stays
        // clickable either way, and the login case checks again for empty values.
        logInButton.setText(getResources().getString(R.string.account_sign_in));
        logInButton.setTextColor(enableFontColor);

        // Theme apply lines
        underLine1.setBackgroundColor(colorDivideLine);
        underLine2.setBackgroundColor(colorDivideLine);



        // Enable the log-in button only when both fields are filled in
        accountEdit.addTextChangedListener( new TextWatcher()
        {
            @Override
            public void beforeTextChanged( CharSequence s , int start , int count , int after )
            {

            }

            @Override
            public void onTextChanged( CharSequence s , int start , int before , int count )
            {
                // Both boxes are read on every change, so the button look reflects the pair: for
                // example, a name with no password still looks disabled. The clear icon follows
                // only this box's text.
                String nickName = accountEdit.getText().toString();
                String pswTemp= passwordEdit.getText().toString();

                if( TextUtils.isEmpty(nickName) || TextUtils.isEmpty(pswTemp) )
                {
                    logInButton.setBackgroundDrawable(disabledDrawable);
                    logInButton.setTextColor(enableFontColor);
                }
                else
                {
                    logInButton.setBackgroundDrawable(enabledDrawable);
                    logInButton.setTextColor(enabledColorList);
                }


                if (TextUtils.isEmpty(nickName))
                {
                    findViewById(R.id.delete1).setVisibility(View.GONE);
                }
                else
                {
                    findViewById(R.id.delete1).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged( Editable s )
            {

            }
        } );

        // Same logic as the account watcher, except that the password box drives the second clear
        // icon.
        passwordEdit.addTextChangedListener( new TextWatcher()
        {
            @Override
            public void beforeTextChanged( CharSequence s , int start , int count , int after )
            {

            }

            @Override
            public void onTextChanged( CharSequence s , int start , int before , int count )
            {
                String nickName = accountEdit.getText().toString();
                String pswTemp= passwordEdit.getText().toString();

                if( TextUtils.isEmpty(nickName) || TextUtils.isEmpty(pswTemp) )
                {
                    logInButton.setBackgroundDrawable(disabledDrawable);
                    logInButton.setTextColor(enableFontColor);
                }
                else
                {
                    logInButton.setBackgroundDrawable(enabledDrawable);
                    logInButton.setTextColor(enabledColorList);
                }


                if (TextUtils.isEmpty(pswTemp))
                {
                    findViewById(R.id.delete2).setVisibility(View.GONE);
                }
                else
                {
                    findViewById(R.id.delete2).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged( Editable s )
            {

            }
        } );





        // Log statistics on inputs and UI animations
        accountEdit.setOnFocusChangeListener( new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange( View v , boolean hasFocus )
            {
                if( hasFocus )
                {

                    // The boxes and the cached name and password are wiped when the account box
                    // gains focus after a pick, or while a preset name is held. Typing then starts
                    // from scratch and login falls back to the box text.
                    if( ( !accountSelected ) && ( TextUtils.isEmpty( accountName ) ) )
                    {
                        if( ( !TextUtils.isEmpty( accountName ) ) && ( TextUtils.isEmpty( password ) ) )
                        {
                            accountEdit.setText( "" );
                            accountName = "";
                        }
                    }
                    else
                    {
                        // A selected or preset account is cleared together with its password
                        accountSelected = false;
                        accountEdit.setText( "" );
                        passwordEdit.setText( "" );
                        accountName = "";
                        password = "";
                    }
                    // 1. STATS
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.AccountLogInAct.AccountInput");
                    Analytics.onEvent(AccountLogInAct.this, "AccountLogInAct_AccountInput");


                    // 2. UI EFFECTS
                    focusedView = v;
                    // The underline takes the focus colour. The clear icon appears only if text is
                    // already present; later edits are handled by the watcher.
                    underLine1.setBackgroundColor(colorEditLineForce);
                    if( !TextUtils.isEmpty( accountEdit.getText().toString() ) )
                    {
                        findViewById( R.id.delete1 ).setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    // 1. STATS
                    // None


                    // 2. UI EFFECT
                    underLine1.setBackgroundColor(colorDivideLine);
                    // Losing focus hides the clear icon even when text remains; it comes back on
                    // the next focus or edit.
                    findViewById( R.id.delete1 ).setVisibility( View.GONE );
                }
            }
        } );

        passwordEdit.setOnFocusChangeListener( new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange( View v , boolean hasFocus )
            {
                if( hasFocus )
                {
                    // 1. STATS
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.AccountLogInAct.PswInput");
                    Analytics.onEvent(AccountLogInAct.this, "AccountLogInAct_PswInput");

                    // Resetting accountSelected here also releases the show-password toggle and
                    // its row. The account box and the cached account name are left as they are.
                    if( ( accountSelected ) || ( !TextUtils.isEmpty( password ) ) )
                    {
                        accountSelected = false;
                        passwordEdit.setText( "" );
                        password = "";
                    } // A cached password is cleared when the password box gets the focus

                    // 2. UI EFFECTS
                    focusedView = v;
                    underLine2.setBackgroundColor(colorEditLineForce );
                    if( !TextUtils.isEmpty( passwordEdit.getText().toString() ) )
                    {
                        findViewById( R.id.delete2 ).setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    // 1. STATS No statistics

                    // 2. UI EFFECTS
                    underLine2.setBackgroundColor(colorDivideLine);
                    // Same as the account box: the underline goes back to the divider colour and
                    // the clear icon is hidden.
                    findViewById( R.id.delete2 ).setVisibility( View.GONE );
                }
            }
        } );






        ( (ViewGroup)findViewById( R.id.check1 ).getParent() ).setOnClickListener( new View.OnClickListener()
        {
            // A tap anywhere on the row flips the drop-down checkbox, whose listener adds or
            // removes the account list.
            @Override
            public void onClick( View v )
            {
                ( (CheckBox)findViewById( R.id.check1 ) ).setChecked( !( (CheckBox)findViewById( R.id.check1 ) ).isChecked() );

                // STATS
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.AccountLogInAct.AccountSpinner");
                Analytics.onEvent(AccountLogInAct.this, "AccountLogInAct_AccountSpinner");
            }
        } );

        ( (ViewGroup)findViewById( R.id.check2 ).getParent() ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Taps on the row do nothing while a picked account is shown, so its cached
                // password stays masked.
                if( !accountSelected )
                {
                    ( (CheckBox)findViewById( R.id.check2 ) ).setChecked( !( (CheckBox)findViewById( R.id.check2 ) ).isChecked() );
                }
            }
        } );


        // Read all the stored account names
        final Set<String> accountsSet = PreferenceStore.getInstance().getStringSet( "SETTING_KEY_ACCOUNTS_SET", new TreeSet<String>() );



        //  Initialize the spinner property first

        if( accountsSet.size() == 0 )
        { ( (ViewGroup)findViewById( R.id.check1 ).getParent() ).setVisibility( View.GONE ); }
        else
        {
            ( (CheckBox)findViewById( R.id.check1 ) ).setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged( CompoundButton buttonView , boolean isChecked )
                {
                    // With no stored accounts the row was hidden, so this listener was never
                    // attached; the check just returns on an empty set.
                    if( accountsSet.size() == 0 )
                    { return; }

                    // Each expansion builds a new row, spacer and list. Collapsing finds the list
                    // again by its listView id and removes its row.
                    if( isChecked )
                    {
                        // The spinner to generate contains the accounts defined by the accountsSet variable

                        final ScrollView scrollRoot = (ScrollView)findViewById( R.id.scrollRoot );

                        TableRow row = new TableRow( AccountLogInAct.this );
                        final ScrollLockListView listView = new ScrollLockListView( AccountLogInAct.this );
                        // The outer ScrollView is handed to the list, which sits inside it.
                        listView.setParentScrollableView( scrollRoot );
                        listView.setSelector( new ColorDrawable() ); // Blank selector

                        listView.setVerticalScrollBarEnabled( false );
                        // The set is copied into an array so that rows can be read by position,
                        // both by the adapter and by the click handler.
                        final String[] accountKeys = accountsSet.toArray( new String[0] );
                        TableRow.LayoutParams params;


                        // The height is 54dp per account for up to two accounts, for example 54dp
                        // for one and 108dp for two. Three or more accounts are capped at 162dp,
                        // the height of three rows, and further rows scroll.
                        if( accountKeys.length < 3 )
                        {
                            params = new TableRow.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT , CommonUtils.dpToPx( AccountLogInAct.this , 54 * accountKeys.length ) );
                        }
                        else
                        {
                            params = new TableRow.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT , CommonUtils.dpToPx( AccountLogInAct.this , 162 ) );
                        }

                        // The list spans both table columns and takes the spare width.
                        params.weight = 1f;
                        params.span = 2;

                        listView.setId( R.id.listView );
                        listView.setLayoutParams( params );

                        // Adapter over accountKeys: the item and the row label are the key, and
                        // the item id is the position.
                        listView.setAdapter( new BaseAdapter()
                        {
                            @Override
                            public Object getItem( int position )
                            {
                                return getAccountKey( position );
                            }

                            @Override
                            public int getCount()
                            {
                                return accountKeys.length;
                            }

                            public String getAccountKey( int position )
                            {
                                return accountKeys[position];
                            }

                            @Override
                            public long getItemId( int position )
                            {
                                return position;
                            }


                            @Override
                            public View getView( int position , View convertView , ViewGroup parent )
                            {


                                // Rows are reused through a tagged holder, so the label and icon
                                // are looked up once per inflated row.
                                AccountViewHolder holder;

                                if( convertView == null )
                                {
                                    holder = new AccountViewHolder();

                                    // The row is inflated with a null parent, so its root layout
                                    // attributes are not applied and the list supplies default
                                    // layout params.
                                    convertView = LayoutInflater.from(AccountLogInAct.this).inflate(R.layout.list_item_account_login_spinner, null);
                                    holder.label = (TextView)convertView.findViewById(R.id.text1);
                                    holder.icon = (ImageView) convertView.findViewById(R.id.icon_spinner);
                                    convertView.setTag(holder);
                                }
                                else
                                {
                                    holder = (AccountViewHolder)convertView.getTag();
                                }

                                String currentAccountKey = getAccountKey( position );
                                holder.label.setText( currentAccountKey );


                                // Set the images and keys of the spinner's list items
                                final CommonUtils.Person p = AccountMngAct.loadAccountInfo( getAccountKey( position ) );
                                if( TextUtils.isEmpty(p.avatarPath) )
                                {
                                    holder.icon.setImageResource( R.mipmap.ic_launcher );
                                }
                                else if( !TextUtils.isEmpty(p.avatarPath) && (new File(p.avatarPath)).exists() )
                                {
                                    Bitmap bm = bitmapCache.get(p.avatarPath);
                                    if (bm == null || bm.isRecycled())
                                    {
                                        bm = ImageUtils.loadScaledBitmap(p.avatarPath, 100, 1);
                                        bm = ImageUtils.toCircleWithBorder(bm, true, 1, 50);
                                        bitmapCache.put(p.avatarPath, bm);
                                    }

                                    holder.icon.setImageBitmap(bm);
                                }
                                else if( !TextUtils.isEmpty(p.avatarPath) )
                                {
                                }
                                return convertView;
                            }

                            class AccountViewHolder
                            {
                                TextView label;
                                ImageView icon;
                            }
                        } );
                        listView.setOnItemClickListener( new AdapterView.OnItemClickListener()
                        {
                            @Override
                            public void onItemClick( AdapterView<?> parent , View view , int position , long id )
                            {
                                // When you click on the account in the spinner, the account name and password of the main interface change

                                // 1. STATS
                                AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.AccountLogInAct.AccountSpinner.Account");
                                Analytics.onEvent(AccountLogInAct.this, "AccountLogInAct_AccountSpinner_Account");

                                // 2. UI EFFECTS
                                AccountMngAct.AccountItem accountItem = AccountMngAct.createAccountItem( accountKeys[position] );
                                // Both boxes give up focus before their text is set. The text
                                // changes then run the watchers, which switch the button to its
                                // enabled look.
                                accountEdit.clearFocus();
                                passwordEdit.clearFocus();

                                // These locals shadow the fields of the same names, which is why
                                // the fields are set below through AccountLogInAct.this. The box
                                // shows accountName while the field keeps accountKey.
                                String accountName = accountItem.accountName;
                                accountEdit.setText( accountName );

                                // The password comes from the account cache and is shown masked.
                                // The show-password box is unchecked below and stays locked while
                                // accountSelected holds.
                                String password = AccountMngAct.loadCachedAccount( accountItem.accountKey );
                                passwordEdit.setText( password );

                                // Collapse the spinner
                                ( (CheckBox)findViewById( R.id.check1 ) ).setChecked( false );


                                // Move the focus away from the text boxes
                                View v = findViewById( R.id.focusV );
                                v.requestFocus();



                                // Remember the selected account and its cached password
                                AccountLogInAct.this.accountName = accountItem.accountKey;
                                AccountLogInAct.this.password = password;


                                // Unchecking here runs the show-password listener's masking branch
                                // before accountSelected turns true, so the cached password ends
                                // up hidden.
                                if( ( (CheckBox)findViewById( R.id.check2 ) ).isChecked() )
                                {
                                    ( (CheckBox)findViewById( R.id.check2 ) ).setChecked( false );
                                }


                                // Note that this condition comes from the user selection
                                accountSelected = true;



                                // Initialize the avatar
                                final CommonUtils.Person p = AccountMngAct.loadAccountInfo( accountKeys[position] );
                                // The header avatar switches to the picked account, using the same
                                // rules as at start.
                                if( TextUtils.isEmpty(p.avatarPath) )
                                {
                                    avatarView.setImageResource( R.mipmap.ic_launcher );
                                }
                                else if( !TextUtils.isEmpty(p.avatarPath) && (new File(p.avatarPath)).exists() )
                                {
                                    Bitmap bm = bitmapCache.get(p.avatarPath);
                                    if (bm == null || bm.isRecycled())
                                    {
                                        bm = ImageUtils.loadScaledBitmap(p.avatarPath, 100, 1);
                                        bm = ImageUtils.toCircleWithBorder(bm, true, 1, 50);
                                        bitmapCache.put(p.avatarPath, bm);
                                    }

                                    avatarView.setImageBitmap( bm );
                                }
                                else if( !TextUtils.isEmpty(p.avatarPathUrl) )
                                {
                                }


                                // Both clear icons are hidden, since neither box has focus any
                                // more.
                                findViewById( R.id.delete1 ).setVisibility( View.GONE );
                                findViewById( R.id.delete2 ).setVisibility( View.GONE );

                            }
                        } );

                        // A 1×1 spacer fills the row's first column in front of the list.
                        View divider = new View( AccountLogInAct.this );
                        divider.setLayoutParams( new TableRow.LayoutParams( 1 , 1 ) );

                        row.addView( divider );
                        row.addView( listView );

                        // The row is inserted at index 2 of bindLayout, so bindLayout must already
                        // hold at least two children, or addView throws.
                        bindLayout.addView( row , 2 );
                    }
                    else
                    {
                        // The list's parent is the inserted row, so removing it also removes the
                        // spacer. Nothing happens when no list is shown.
                        View listView = findViewById( R.id.listView );
                        if( listView != null )
                        { bindLayout.removeView( (View)listView.getParent() ); }
                    }
                }
            } );
        }

        ( (CheckBox)findViewById( R.id.check2 ) ).setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged( CompoundButton buttonView , boolean isChecked )
            {
                // With a picked account, turning on plain text is undone at once. That nested
                // setChecked(false) re-enters this listener and runs the masking branch, which
                // also records a hide event.
                if( isChecked )
                {
                    // The accountSelected user selected the account, the password box cannot display the plaintext
                    if( accountSelected )
                    {
                        buttonView.setChecked( false );
                        return;
                    }
                    else
                    {
                        // 1. Counting
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.AccountLogInAct.PswTrans");
                        Analytics.onEvent(AccountLogInAct.this, "AccountLogInAct_PswTrans");

                        // 2. Converting
                        passwordEdit.setTransformationMethod( HideReturnsTransformationMethod.getInstance() );
                    }
                }
                else
                {
                    // UI EFFECTS
                    passwordEdit.setTransformationMethod( PasswordTransformationMethod.getInstance() );

                    // Counting
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.AccountLogInAct.PswHideTrans");
                    Analytics.onEvent(AccountLogInAct.this, "AccountLogInAct_PswHideTrans");
                }

                // Without focus the clear icon stays hidden, matching the focus listener.
                if( !passwordEdit.isFocused() )
                { findViewById( R.id.delete2 ).setVisibility( View.GONE ); }
            }
        } );


        // One listener serves the screen's clickable views, chosen by id. Most cases record a stat
        // event before they act.
        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                switch( v.getId() )
                {
                    case R.id.leftLayout:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.AccountLogInAct.Back");
                        Analytics.onEvent(AccountLogInAct.this, "AccountLogInAct_Back");

                        // Back goes through onBackPressed, which returns RESULT_OK without the
                        // login flag.
                        onBackPressed();
                        break;
                    case R.id.rightLayout:{

                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.AccountLogInAct.Language");
                        Analytics.onEvent(AccountLogInAct.this, "AccountLogInAct_Language");

                        final Intent i = new Intent(AccountLogInAct.this, SettingsLanguageAct.class);
                        startActivity(i);
                        break;
                    }
                    case R.id.delete1:
                    {// delete the account
                        // 1. STATS
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.AccountLogInAct.AccountDelete");
                        Analytics.onEvent(AccountLogInAct.this, "AccountLogInAct_AccountDelete");

                        // 2. UI EFFECTS
                        (accountEdit).setText( "" );
                    }
                    break;

                    case R.id.delete2:
                        // 1. STATS
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.AccountLogInAct.PswDelete");
                        Analytics.onEvent(AccountLogInAct.this, "AccountLogInAct_PswDelete");

                        // 2. UI EFFECTS
                        (passwordEdit).setText( "" );
                        break;

                    case R.id.logIn:
                        // 1.  STATS
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.AccountLogInAct.LogIn");
                        Analytics.onEvent(AccountLogInAct.this, "AccountLogInAct_LogIn");

                        // 2. UI EFFECTS
                        final String un = TextUtils.isEmpty( accountName ) ? accountEdit.getText().toString() : accountName;
                        final String pw = TextUtils.isEmpty( password ) ? passwordEdit.getText().toString() : password;

                        if( TextUtils.isEmpty( un ) || TextUtils.isEmpty( pw ) )
                        { return; }

                        // Login runs unless the name equals the stored current account, and "-1",
                        // the store's default, always goes through. Example: with current account
                        // A, the name A shows the already-signed-in toast, while the name B starts
                        // login.
                        if( un.equals( "-1" ) || !un.equals( PreferenceStore.getInstance().getString( "SETTING_KEY_CUR_ACCOUNT" , "-1" ) ) )
                        {
                            // The boolean result is ignored here, because each failure inside
                            // login reports itself with a toast.
                            login( un , pw );
                        }
                        else
                        {
                            Toast.makeText(AccountLogInAct.this, getString(R.string.account_alert_logged_in), Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case R.id.forgetPsw:
                        // 1. STATS
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.AccountLogInAct.ForgetPsw.Pop");
                        Analytics.onEvent(AccountLogInAct.this, "AccountLogInAct_ForgetPsw_Pop");

                        // 2. UI EFFECTS
                        final Dialog[] dialogs = new Dialog[1];
                        // The one-element array lets the item listener cancel a dialog that exists
                        // only once showIosListDialog returns, since an anonymous class can
                        // capture only final locals.
                        dialogs[0] = AppDialogs.showIosListDialog(AccountLogInAct.this, new int[][]
                                        {{ R.string.account_find_psw_phone }}
                                ,
                                new AdapterView.OnItemClickListener[]{
                                        new AdapterView.OnItemClickListener()
                                        {
                                            @Override
                                            public void onItemClick( AdapterView<?> parent , View view , int position , long id )
                                            {
                                                dialogs[0].cancel();

                                                // STATS
                                                if( position == 0 )
                                                {
                                                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.AccountLogInAct.ForgetPsw.Pop.ResetByPhone");
                                                    Analytics.onEvent(AccountLogInAct.this, "AccountLogInAct_ForgetPsw_Pop_ResetByPhone");
                                                }
                                                else
                                                {
                                                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.AccountLogInAct.ForgetPsw.Pop.ResetByEmail");
                                                    Analytics.onEvent(AccountLogInAct.this, "AccountLogInAct_ForgetPsw_Pop_ResetByEmail");

                                                }


                                                // Position 0 opens ResetPwdAct and any other
                                                // position opens ChangePwdAct. Both get the position
                                                // as resetType.
                                                if( position == 0 )
                                                {// 手机重置密码
                                                    Intent intent = new Intent( AccountLogInAct.this , ResetPwdAct.class );
                                                    intent.putExtra( "resetType" , position );
                                                    startActivity( intent );
                                                }
                                                else
                                                {// 通过邮箱修改密码

                                                    Intent intent = new Intent( AccountLogInAct.this , ChangePwdAct.class );
                                                    intent.putExtra( "resetType" , position );
                                                    startActivity( intent );

                                                }
                                            }
                                        }
                                }
                        );
                        break;

                    case R.id.signUp://账号注册
                        // When this screen was opened from sign-up, finishing returns there
                        // instead of stacking a second sign-up screen. Otherwise sign-up is
                        // started for a result, marked isFromLogIn.
                        Intent repackIntent = getIntent();


                        // If not from the registration page, turn to the registration page
                        if (! repackIntent.getBooleanExtra("isFromSignUp", false))
                        {
                            Intent intent = new Intent( AccountLogInAct.this , AccountSignUpAct.class );
                            intent.putExtra("isFromLogIn" , true);
                            startActivityForResult( intent , REQUEST_SIGN_UP );
                        }
                        else
                        {
                            AccountLogInAct.this.finish();
                        }
                        break;



                    // Both third-party buttons go through authWithThirdParty, which ends in
                    // umLogin and records no stat event here.
                    case R.id.thirdAuth_wechat:
                        authWithThirdParty( SHARE_MEDIA.WEIXIN);
                        break;
                    case R.id.thirdAuth_qq:
                        authWithThirdParty(SHARE_MEDIA.QQ);
                        break;

                    case R.id.more:
                        // 1. STATS
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.AccountLogInAct.More.Pop");
                        Analytics.onEvent(AccountLogInAct.this, "AccountLogInAct_More_Pop");



                        // 2. UI EFFECTS
                        final Dialog[] dialogs_more = new Dialog[1];
                        // The more dialog only records the choice and closes; it opens no screen.
                        dialogs_more[0] = AppDialogs.showIosListDialog(AccountLogInAct.this, new int[][]
                                        {{ R.string.account_having_trouble }}
                                ,
                                new AdapterView.OnItemClickListener[]{
                                        new AdapterView.OnItemClickListener()
                                        {
                                            @Override
                                            public void onItemClick( AdapterView<?> parent , View view , int position , long id )
                                            {
                                                // STATS
                                                AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.AccountLogInAct.More.Pop.HavingTrouble");
                                                Analytics.onEvent(AccountLogInAct.this, "AccountLogInAct_More_Pop_HavingTrouble");

                                                dialogs_more[0].cancel();
                                            }
                                        }
                                }
                        );
                        break;
                    default:
                        break;
                }
            }
        };
        // The shared listener is attached to each id that its switch handles.
        findViewById( R.id.leftLayout ).setOnClickListener( onClickListener );
        findViewById( R.id.rightLayout ).setOnClickListener( onClickListener );

        logInButton.setOnClickListener( onClickListener );
        findViewById( R.id.delete1 ).setOnClickListener( onClickListener );
        findViewById( R.id.delete2 ).setOnClickListener( onClickListener );
        findViewById( R.id.forgetPsw ).setOnClickListener( onClickListener );
        findViewById( R.id.thirdAuth_qq).setOnClickListener( onClickListener );
        findViewById( R.id.thirdAuth_wechat).setOnClickListener( onClickListener );
        findViewById( R.id.signUp ).setOnClickListener( onClickListener );
        findViewById( R.id.more ).setOnClickListener( onClickListener );


        // Stretch the bottom bar so that it fills the rest of the screen
        final View focusV = findViewById( R.id.focusV );
        focusV.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // The listener removes itself on its first call, so the height is set once. The
                // removal method got a new name at API 16, hence the version split.
                if( Build.VERSION.SDK_INT >= 16 )
                {
                    focusV.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                }
                else
                {
                    focusV.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                }

                int[] focusViewLocation = new int[2];
                focusV.getLocationOnScreen( focusViewLocation );

                LinearLayout.LayoutParams focusParams = (LinearLayout.LayoutParams)focusV.getLayoutParams();

                LinearLayout lv = (LinearLayout)findViewById( R.id.more ).getParent();
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)lv.getLayoutParams();



                // The bar height is the screen height minus the bottom of focusV plus its bottom
                // margin, less the bar's top margin. Example: screen 1920, focusV top 1400, height
                // 2, bottom margin 0 and top margin 30 give 1920 - 1402 - 30 = 488 pixels.
                params.height = CommonUtils.getScreenHeight( AccountLogInAct.this ) - ( focusViewLocation[1] + focusV.getHeight() + focusParams.bottomMargin ) - params.topMargin;
                lv.setLayoutParams( params );
            }
        } );

        // The prefill runs last, so the watchers are already attached and show the clear icon. An
        // accountValid of 1 carries the account in validAccount; any other value other than -1 is
        // only logged.
        final Intent submitIntent = getIntent();
        int accountFromOtherInt = submitIntent.getIntExtra( "accountValid" , -1 );

        if( accountFromOtherInt != -1 )
        {
            Logger.error("TAG", "5 登录页面创建时收到账号失效通知 - -");
            if( accountFromOtherInt == 1 )
            {// 1 则必然附带账号
                String account = submitIntent.getStringExtra( "validAccount" );
                accountEdit.setText( account );
                // Stored as the cached name, so login sends it even if the box is edited, until
                // the account box gains focus and clears it.
                accountName = account;
            }
        }
    }

    @Override
    protected void onResume()
    { super.onResume();}

    @Override
    protected void onPause()
    {
        super.onPause();
        // Only layoutListener is removed here; the focusV layout listener removes itself.
        if( layoutListener != null )
        {
            if( Build.VERSION.SDK_INT >= 16 )
            {
                getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener( layoutListener );
            }
            else
            {
                getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener( layoutListener );
            }
        }
    }


    /**
     * When the screen was opened with accountValid, the invalid-account notice is marked handled.
     * It then ends with RESULT_OK and an empty intent, so callers tell a sign-in apart by
     * RESULT_LOGIN_OK_KEY.
     */
    @Override
    public void onBackPressed()
    {
        final Intent submitIntent = getIntent();
        int accountFromOtherInt = submitIntent.getIntExtra( "accountValid" , -1 );
        if( accountFromOtherInt != -1 )
        { accountInvalidHandled = true; }

        Intent intent = new Intent();
        setResult( RESULT_OK , intent );
        finish();
    }


    /**
     * Shifts a y offset by the gap between the bottom of the forgot-password link and the bottom
     * of the screen. Example: screen 1920, link top 1400 and height 50 give a gap of 470, so an
     * offset of 600 becomes 130.
     */
    private int getSpinnerYOffset( int yOffset )
    {
        View forgetPswView = findViewById( R.id.forgetPsw );
        int[] forgetPswViewLocation = new int[2];
        forgetPswView.getLocationOnScreen( forgetPswViewLocation );

        int screenHeight = CommonUtils.getScreenHeight(this);
        int y = forgetPswViewLocation[1];

        int delta = screenHeight - (y + forgetPswView.getHeight());

        return yOffset - delta;
    }

    /**
     * Checks run in order: network, mobile-number format, password length. The first failure shows
     * a toast and returns false without sending anything. A true result means only that the
     * request was started, not that sign-in worked.
     */
    private boolean login( final String account , final String pwd )
    {
        // check network connection
        if( ! RequestThread.isNetworkAvailable(this) )
        {
            Toast.makeText(this, getString(R.string.internet_exception), Toast.LENGTH_SHORT).show();
            return false;
        }
        if( ! CommonUtils.isMobileNumber(account) )
        {
            Toast.makeText(this, getString(R.string.account_check_photo_alert), Toast.LENGTH_SHORT).show();
            return false;
        }
        if( ! CommonUtils.isPasswordLength(pwd) )
        {
            Toast.makeText(this, getString(R.string.account_check_pwd_alert), Toast.LENGTH_SHORT).show();
            return false;
        }
        // show loading information
        final String currentState = getResources().getString( R.string.account_sign_in );
        final String loadingText = getResources().getString(R.string.account_sign_in_ing);
        final TextView logInButton = (TextView)findViewById(R.id.logIn);
        logInButton.setText(loadingText);
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.show();
        dialog.setContentBackgroundColor(Color.TRANSPARENT);
        dialog.setLoadingState( LoadingDialog.LoadingState.LOADING_LOGIN );




        try
        {

            // The request body holds account, pwd and a type of 1, for example
            // {"account":"A","pwd":"P","type":1}. Building it can throw JSONException, which is
            // handled at the bottom of this method.
            String jsonStr = new JSONStringer().object().key("account").value(account).key("pwd").value(pwd).key("type").value(1).endObject().toString();
            RequestThread     req    = new RequestThread( "login" , jsonStr , new RequestThread.ResponseListener()
            {
                @Override
                public boolean onResponse( String response )
                {
                    try
                    {
                        // The button text is reset through postTask first, whatever the response
                        // holds.
                        postTask(new CommonUtils.Callback() {
                            @Override
                            public void onResult() {
                                logInButton.setText(currentState);
                            }
                        });
                        JSONObject jsonBody = new JSONObject(response);
                        // A code of 1000 counts as success. Any other code goes to showLoginError,
                        // and a body that is not JSON or lacks a code is reported as -1.
                        int code = jsonBody.getInt("code");
                        // Login success
                        if (code == 1000)
                        {

                            Logger.error("TAG", "Login 1");
                            String token = jsonBody.getString("token");
                            {
                                PreferenceStore store = PreferenceStore.getInstance();
                                // The token is saved per account, under the key that getTokenKey
                                // builds from the account name.
                                store.putString(store.getTokenKey(account), token);
                            }

                            {
                                // Store basic account information if none is saved yet
                                final CommonUtils.Person person = AccountMngAct.loadAccountInfo( account );
                                // Account info is written only on the first sign-in, when no name
                                // is stored yet: name and nickname become the account, and the
                                // local id comes from userid.
                                if( TextUtils.isEmpty(person.name) )
                                {
                                    person.name = account;
                                    person.nickname = account;
                                    person.localId = jsonBody.getInt("userid");
                                    AccountMngAct.saveAccountInfo( person );
                                }
                            }

                            // Decide whether the local data should be moved into the account
                            boolean isNeedToPreSync = PreferenceStore.getInstance().getStringSet("SETTING_KEY_ACCOUNTS_SET", new TreeSet<String>()).size() == 0 && AppMain.getInstance().hasUserData();
                            // Moving local data is considered only when no account has been stored
                            // yet and local data exists. Then zero babies gives false, and one
                            // baby whose id equals MamaMiaCommon.launchTime gives true only if it
                            // has records. A single other baby, or several babies, keeps the value
                            // true.
                            if( isNeedToPreSync )
                            {
                                Database userData = AppMain.getInstance().getUserData();
                                List<CommonUtils.Baby> babies = userData.getBabies();

                                if( babies.size() <= 1 )
                                {
                                    if( babies.size() == 1 )
                                    {// Only the default baby: move the data if it has records
                                        if( babies.get( 0 ).id.equals( MamaMiaCommon.launchTime ) )
                                        {
                                            isNeedToPreSync = userData.getRecords( babies.get( 0 ).id ).size() > 0;
                                        }
                                    }
                                    else
                                    { isNeedToPreSync = false; }
                                }
                            }
                            Logger.error("TAG", "是否移动数据：" + isNeedToPreSync);


                            // Final copy, so the sync callback can capture it.
                            final boolean needToPreSync = isNeedToPreSync;


                            // Prohibition of synchronization
                            AccountMngAct.saveAccount( account , pwd );

                            // Picture sync, its permission and reminders are paused before the
                            // account switch; finishLogin turns them back on.
                            PictureSyncService.setSyncEnabled( false );
                            SyncManager.getInstance().setPictureSyncAllowed( false );
                            ReminderService.setReady( false );

                            // Log in after the end of synchronization is complete, if you are synchronizing, need to wait for the sync to complete
                            if( SyncManager.getInstance().isSyncRunning() )
                            {
                                // While a sync is running, the callback is registered before
                                // cancelSync so it is already in place when the cancelled run
                                // reports its end. prepareDataSync then runs from that callback
                                // instead of directly.
                                SyncManager.getInstance().setSyncCallback( new SyncManager.SyncCallback()
                                {
                                    @Override
                                    public void onSyncFinished( boolean success , int newPatchGenerated )
                                    {
                                        Logger.error("TAG", "Login 2-1");

                                        prepareDataSync( account , dialog , pwd , needToPreSync );
                                    }
                                } );


                                // Cloud sync is disabled on both paths and is turned back on only
                                // in finishLogin.
                                CloudSyncService.setSyncEnabled( false );
                                SyncManager.getInstance().cancelSync();

                            }
                            else
                            {
                                CloudSyncService.setSyncEnabled( false );


                                Logger.error("TAG", "Login 2-2");


                                prepareDataSync( account , dialog , pwd , needToPreSync );

                            }
                        }
                        // Login Failure
                        else
                        {
                            // A server code other than 1000 is passed unchanged to showLoginError,
                            // which looks up its text.
                            showLoginError( dialog , jsonBody.getInt("code") );
                        }
                    }
                    catch( JSONException e )
                    {
                        showLoginError( dialog , -1 );
                        e.printStackTrace();
                    }
                    return false;
                }

                @Override
                public boolean onError( String response )
                {
                    postTask(new CommonUtils.Callback() {
                        @Override
                        public void onResult() {
                            logInButton.setText(currentState);
                        }
                    });

                    // Transport errors reset the button and report code -1.
                    showLoginError( dialog , -1 );
                    return false;
                }

                @Override
                public boolean onStreamReceived( InputStream stream ,
                                                 int contentLength )
                {
                    return false;
                }
            } );
            // The request starts here, and its listener callbacks hand UI work to postTask.
            req.start();
            return true;
        }
        catch( JSONException e )
        {
            e.printStackTrace();
            // Building the body failed, so no request exists; the button text and the dialog are
            // reset directly.
            logInButton.setText(getResources().getString(R.string.account_sign_in));
            // fail to request
            showLoginError( dialog , -1 );
            return false;
        }
    }
    /**
     * Third-party version of login, which checks only the network. authWithThirdParty passes the
     * platform uid as access, the user's name as socialType and the icon URL as
     * thirdForInfomation.
     */
    private void umLogin( final String access , final String socialType , final String thirdForInfomation )
    {
        // check network connection
        if (!RequestThread.isNetworkAvailable(this))
        {
            Toast.makeText(this, getString(R.string.internet_exception), Toast.LENGTH_SHORT).show();
            return;
        }
        // show loading information
        final String currentState = getResources().getString(R.string.account_sign_in);
        final String loadingText = getResources().getString(R.string.account_sign_in_ing);
        final TextView logInButton = (TextView)findViewById(R.id.logIn);
        logInButton.setText(loadingText);
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.show();
        dialog.setContentBackgroundColor(Color.TRANSPARENT);
        dialog.setLoadingState( LoadingDialog.LoadingState.LOADING_LOGIN );



        try
        {

            // Body keys: uid comes from access, headimg from thirdForInfomation, and nickname from
            // socialType.
            String jsonStr = new JSONStringer().object().key("uid").value(access).key("headimg").value(thirdForInfomation).key("nickname").value(socialType).endObject().toString();
            RequestThread     req    = new RequestThread( "umlogin" , jsonStr , new RequestThread.ResponseListener()
            {
                @Override
                public boolean onResponse( String response )
                {
                    try
                    {
                        postTask(new CommonUtils.Callback() {
                            @Override
                            public void onResult() {
                                logInButton.setText(currentState);
                            }
                        });
                        JSONObject jsonBody = new JSONObject(response);
                        int code = jsonBody.getInt("code");
                        // Login success
                        if (code == 1000)
                        {

                            Logger.error("TAG", "Login 1");
                            final String token = jsonBody.getString("token");
                            final PreferenceStore store = PreferenceStore.getInstance();
                            // Account info is looked up by the platform uid.
                            final CommonUtils.Person person = AccountMngAct.loadAccountInfo( access );


                            // Store basic account information if none is saved yet
                            if( TextUtils.isEmpty(person.name) )
                            {

                                // First sign-in: the server's userid becomes localId and, as a
                                // string, the account name. The nickname and remote avatar URL
                                // come from the platform data.
                                person.localId = jsonBody.getInt("userid");


                                person.nickname = socialType;
                                person.name = String.valueOf( person.localId);
                                person.avatarPathUrl = thirdForInfomation;
                                AccountMngAct.saveAccountInfo( person );
                            }
                            // The token key is built from localId. On later sign-ins that is
                            // whatever the stored info holds.
                            store.putString( store.getTokenKey(String.valueOf(person.localId)), token );

                            // Decide whether the local data should be moved into the account
                            boolean isNeedToPreSync = PreferenceStore.getInstance().getStringSet("SETTING_KEY_ACCOUNTS_SET", new TreeSet<String>()).size() == 0 && AppMain.getInstance().hasUserData();
                            if( isNeedToPreSync )
                            {
                                Database userData = AppMain.getInstance().getUserData();
                                List<CommonUtils.Baby> babies = userData.getBabies();

                                if( babies.size() <= 1 )
                                {
                                    if( babies.size() == 1 )
                                    {
                                        // Only the default baby: move the data if it has records
                                        if( babies.get( 0 ).id.equals( MamaMiaCommon.launchTime ) )
                                        {
                                            isNeedToPreSync = userData.getRecords( babies.get( 0 ).id ).size() > 0;
                                        }
                                    }
                                    else
                                    { isNeedToPreSync = false; }
                                }
                            }
                            Logger.error("TAG", "是否移动数据：" + isNeedToPreSync);


                            final boolean needToPreSync = isNeedToPreSync;


                            // Prohibition of synchronization
                            AccountMngAct.saveAccount( person.name , token );

                            // From here the flow matches login, with person.name as the account
                            // and the token passed wherever login passes the password.
                            PictureSyncService.setSyncEnabled( false );
                            SyncManager.getInstance().setPictureSyncAllowed( false );
                            ReminderService.setReady( false );

                            // Log in after the end of synchronization is complete, if you are synchronizing, need to wait for the sync to complete
                            if( SyncManager.getInstance().isSyncRunning() )
                            {
                                SyncManager.getInstance().setSyncCallback( new SyncManager.SyncCallback()
                                {
                                    @Override
                                    public void onSyncFinished( boolean success , int newPatchGenerated )
                                    {
                                        Logger.error("TAG", "Login 2-1");

                                        prepareDataSync( person.name , dialog , token , needToPreSync );
                                    }
                                } );


                                CloudSyncService.setSyncEnabled( false );
                                SyncManager.getInstance().cancelSync();

                            }
                            else
                            {
                                CloudSyncService.setSyncEnabled( false );


                                Logger.error("TAG", "Login 2-2");


                                prepareDataSync( person.name , dialog , token , needToPreSync );

                            }
                        }
                        // Login Failure
                        else
                        {
                            // As in login, a code other than 1000 goes to showLoginError, and JSON
                            // errors become -1.
                            showLoginError( dialog , jsonBody.getInt("code") );
                        }
                    }
                    catch( JSONException e )
                    {
                        showLoginError( dialog , -1 );
                        e.printStackTrace();
                    }
                    return false;
                }

                @Override
                public boolean onError( String response )
                {
                    postTask(new CommonUtils.Callback() {
                        @Override
                        public void onResult() {
                            logInButton.setText(currentState);
                        }
                    });

                    showLoginError( dialog , -1 );
                    return false;
                }

                @Override
                public boolean onStreamReceived( InputStream stream ,
                                                 int contentLength )
                {
                    return false;
                }
            } );
            req.start();
        }
        catch( JSONException e )
        {
            e.printStackTrace();
            logInButton.setText(getResources().getString(R.string.account_sign_in));
            showLoginError( dialog , -1 );
        }
    }
    /**
     * The message parameter is an error code, which CommonUtils.getErrorMessage turns into text.
     * The dialog is dismissed and the toast shown together through postTask.
     */
    private void showLoginError( final LoadingDialog dialog , final int message )
    {
        postTask(new CommonUtils.Callback()
        {
            @Override
            public void onResult()
            {
                dialog.dismiss();

                Toast.makeText(AccountLogInAct.this, CommonUtils.getErrorMessage(message), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The account-sync callback is registered before the current user data is released and
     * syncAccount starts, so even a quick finish reaches it. needToPreSync goes only to
     * syncAccount, and a successful finish always calls finishLogin with true.
     */
    private void prepareDataSync( final String current_account , final LoadingDialog dialog , final String token , final boolean needToPreSync )
    {
        // Start the account synchronization, the login is finished from its callback
        AccountSyncManager.setCallback( new AccountSyncManager.SyncCallback()
        {
            @Override
            public void onFinish()
            {
                postTask(new CommonUtils.Callback() {
                    @Override
                    public void onResult() {
                        Logger.error("TAG", "Login 4-1");

                        finishLogin(current_account, dialog, token, true);
                    }
                });
            }

            @Override
            public void onError()
            {
                postTask(new CommonUtils.Callback() {
                    @Override
                    public void onResult() {
                        Logger.error("TAG", "Login 4-2");


                        // On a sync error the user chooses in a dialog. The primary action resets
                        // local data and the secondary keeps it; both finish the sign-in without
                        // downloading patches.
                        AppDialogs.showNormalDialog(false, AccountLogInAct.this, new AppDialogs.ChoiceCallback() {
                            @Override
                            public void onPrimary() {
                                // STATS
                                AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.AccountLogInAct.LogIn.Dialog.Apply");
                                Analytics.onEvent(AccountLogInAct.this, "AccountLogInAct_LogIn_Dialog_Apply");


                                AccountSyncManager.resetLocalData();
                                finishLogin(current_account, dialog, token, false);


                                Logger.error("TAG", "Login 5-1");

                            }

                            @Override
                            public void onSecondary() {
                                // STATS
                                AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.AccountLogInAct.LogIn.Dialog.Cancel");
                                Analytics.onEvent(AccountLogInAct.this, "AccountLogInAct_LogIn_Dialog_Cancel");


                                finishLogin(current_account, dialog, token, false);
                                Logger.error("TAG", "Login 5-2");
                            }
                        }, getString(R.string.warning_move_db), null);
                    }
                });
            }
        } );

        // User data is released before syncAccount starts, and finishLogin obtains it again from
        // AppMain.
        AppMain.getInstance().releaseUserData();
        AccountSyncManager.syncAccount( current_account , token , needToPreSync );


        Logger.error("TAG", "Login 3-1");

    }
    /**
     * Completes the sign-in. When needToPreSync is true, patches are downloaded on a new thread
     * and the rest runs through postTask; otherwise everything runs on the calling thread. Both
     * branches restore the sync flags, pick the current baby, start the sync services and finish
     * the screen.
     */
    private void finishLogin( final String current_account , final LoadingDialog dialog , final String token , final boolean needToPreSync )
    {
        final Database userData = AppMain.getInstance().getUserData();
        if( needToPreSync )
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    Logger.error("TAG", "Login 6");

                    postTask(new CommonUtils.Callback() {
                        @Override
                        public void onResult() {
                            dialog.setMessage(getString(R.string.account_sync_data));
                        }
                    });

                    // The running flag brackets prepareSyncPaths and downloadPatches. Downloads
                    // are attempted only if preparing the paths succeeds, and a failure only
                    // changes the toast text.
                    SyncManager.getInstance().setSyncRunning( true );
                    boolean syncSucceeded = false;

                    if( SyncManager.getInstance().prepareSyncPaths( true ) )
                    { syncSucceeded = SyncManager.getInstance().downloadPatches(); }
                    SyncManager.getInstance().setSyncRunning(false );

                    // Restore various states
                    CloudSyncService.setSyncEnabled( true );
                    // Only this branch marks cloud sync as pending, after the download.
                    CloudSyncService.setSyncPending( true );
                    PictureSyncService.setSyncEnabled( true );

                    SyncManager.getInstance().setPictureSyncAllowed( true );
                    SyncManager.getInstance().setDbMergeEnabled( true );
                    ReminderService.setReady( true );

                    final boolean fsyncSucceeded = syncSucceeded;
                    postTask(new CommonUtils.Callback() {
                        @Override
                        public void onResult() {
                            // The selected baby before the re-login is found here. If the baby is not found, the top baby is selected

                            PreferenceStore store = PreferenceStore.getInstance();
                            // The baby is the last one saved for this account if it still exists,
                            // otherwise the first baby, otherwise "-1". For example, a saved id
                            // that was deleted falls back to babies.get(0). This branch writes the
                            // choice back under the account's key.
                            String baby = store.getString( AccountMngAct.lastBabyKey( current_account ) , "-1" );
                            if( baby.equals( "-1" ) || userData.getBaby( baby ) == null )
                            {
                                List<CommonUtils.Baby> babies = userData.getBabies();
                                if( ( babies != null ) && ( babies.size() > 0 ) )
                                { baby = babies.get( 0 ).id; }
                                else
                                { baby = "-1"; }

                                // Cache selected baby
                                store.putString( AccountMngAct.lastBabyKey( current_account ) , baby );
                            }
                            PreferenceStore.getInstance().putString( "CURRENT_BABY_ID" , baby );
                            // The role is read per baby and defaults to Mother; it is skipped when
                            // no baby exists.
                            if( !baby.equals( "-1" ) )
                            { userData.setRole( store.getString( store.getBabyRoleTypeKey( baby ) , "Mother" ) ); }

                            if( fsyncSucceeded )
                            {
                                Toast.makeText(AccountLogInAct.this, getResources().getString(R.string.account_sign_in_success), Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                Toast.makeText(AccountLogInAct.this, getResources().getString(R.string.account_sign_in_success) + " " + getResources().getString(R.string.account_sync_data_fail), Toast.LENGTH_SHORT).show();
                            }

                            dialog.dismiss();

                            AppMain appMain = AppMain.getInstance();
                            // Each sync service is started only when AppMain reports that no
                            // service of that class name is running.
                            if (!appMain.isServiceRunning("com.lorsalix.mamamia.service.CloudSyncService"))
                            {
                                appMain.startService(new Intent(appMain, CloudSyncService.class));
                            }

                            if (!appMain.isServiceRunning("com.lorsalix.mamamia.service.PictureSyncService"))
                            {
                                appMain.startService(new Intent(appMain, PictureSyncService.class));
                            }

                            if( reminderService != null )
                            { reminderService.refresh(); }
                            // The result carries the account and the login flag. This branch does
                            // not check accountValid.
                            Intent intent = new Intent();
                            intent.putExtra("account" , current_account);
                            intent.putExtra(RESULT_LOGIN_OK_KEY, true);
                            setResult(RESULT_OK, intent);
                            AccountLogInAct.this.finish();
                        }
                    });
                }
            }.start();
        }
        else
        {
            // Restore various states
            CloudSyncService.setSyncEnabled( true );
            PictureSyncService.setSyncEnabled( true );
            SyncManager.getInstance().setPictureSyncAllowed( true );
            SyncManager.getInstance().setDbMergeEnabled( true );
            ReminderService.setReady( true );

            // The baby that was selected when you logged in last time was found here. If no baby was found, the top baby was selected

            PreferenceStore store = PreferenceStore.getInstance();
            // The baby is chosen the same way, but here the fallback is not written back under the
            // account's key.
            String baby = store.getString( AccountMngAct.lastBabyKey( current_account ) , "-1" );
            if( baby.equals( "-1" ) || userData.getBaby( baby ) == null )
            {
                List<CommonUtils.Baby> babies = userData.getBabies();
                if( ( babies != null ) && ( babies.size() > 0 ) )
                { baby = babies.get( 0 ).id; }
                else
                { baby = "-1"; }
            }
            PreferenceStore.getInstance().putString( "CURRENT_BABY_ID" , baby );

            if( !baby.equals( "-1" ) )
            { userData.setRole( store.getString( store.getBabyRoleTypeKey( baby ) , "Mother" ) ); }
            Toast.makeText(this, getResources().getString(R.string.account_sign_in_success), Toast.LENGTH_SHORT).show();

            dialog.dismiss();

            AppMain appMain = AppMain.getInstance();
            if (!appMain.isServiceRunning("com.lorsalix.mamamia.service.CloudSyncService"))
            {
                appMain.startService(new Intent(appMain, CloudSyncService.class));
            }

            if (!appMain.isServiceRunning("com.lorsalix.mamamia.service.PictureSyncService"))
            {
                appMain.startService(new Intent(appMain, PictureSyncService.class));
            }


            if( reminderService != null )
            { reminderService.refresh(); }


            // Opened because the account became invalid
            final Intent submitIntent = getIntent();
            int accountFromOtherInt = submitIntent.getIntExtra( "accountValid" , -1 );
            // When the screen was opened by an invalid-account notice, the flag is set and the
            // screen finishes without setting a result. Otherwise the result matches the download
            // branch.
            if( accountFromOtherInt != -1 )
            {
                HandlerAct.accountInvalidHandled = true;
                finish();
            }
            else
            {
                Intent intent = new Intent();
                intent.putExtra("account" , current_account);
                intent.putExtra(RESULT_LOGIN_OK_KEY, true);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult( int requestCode , int resultCode , Intent data )
    {
        // An OK result from sign-up finishes this screen and forwards sign-up's data as its own
        // result; other results leave the screen open.
        if( resultCode == RESULT_OK )
        {
            switch( requestCode )
            {
                case REQUEST_SIGN_UP:

                    setResult(RESULT_OK, data);
                    finish();
                    break;

                default:
                    break;
            }
        }

        // Every result, including sign-up's, is also passed to UMShareAPI, which needs it to
        // complete the authorization started by getPlatformInfo.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The connection is always created in onCreate, so the binding made there is released
        // here.
        if( reminderConnection != null )
        {
            unbindService(reminderConnection);
        }

        if( reminderService != null )
        {
            reminderService = null;
        }
    }
    /**
     * Asks UMShareAPI for the platform's user info. On completion, the uid, name and iconurl
     * entries from the returned map go to umLogin.
     */
    private void authWithThirdParty( SHARE_MEDIA platform )
    {
        UMAuthListener umAuthListener = new UMAuthListener()
        {
            @Override
            public void onStart( SHARE_MEDIA share_media )
            {

            }

            @Override
            public void onComplete( SHARE_MEDIA platform , int action , Map<String, String> data )
            {
                // Each outcome shows a long toast, but only completion goes on to umLogin, and any
                // missing map entry reaches it as null.
                Toast.makeText( AccountLogInAct.this , "成功了" , Toast.LENGTH_LONG ).show();

                String user = data.get( "uid" );
                String sex = data.get( "gender" );
                String  nickName = data.get( "name" );
                String  social = data.get( "iconurl" );
                umLogin( user , nickName , social );
            }

            @Override
            public void onError( SHARE_MEDIA platform , int action , Throwable t )
            {
                // The error toast includes the throwable's message; no sign-in is attempted.
                Toast.makeText( AccountLogInAct.this , "失败：" + t.getMessage() , Toast.LENGTH_LONG ).show();

            }

            @Override
            public void onCancel( SHARE_MEDIA platform , int action )
            {
                Toast.makeText( AccountLogInAct.this , "取消了" , Toast.LENGTH_LONG ).show();

            }
        };

        UMShareAPI.get(this).getPlatformInfo(this,platform,umAuthListener);
    }
}
