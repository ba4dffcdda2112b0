/*
 * Manages the signed-in accounts on one screen. It lists the account keys stored in preferences,
 * shows each account's avatar and nickname, and lets the user switch to, add or delete an account.
 * A switch starts with a row click and runs through verifyAndSwitch, which checks the token over
 * HTTP, and switchAccount, which releases the open data and loads the cached account on the
 * single-thread executor. It ends in performSwitch, which makes the account current and starts a
 * cloud sync whose result either finishes the switch or rolls it back. Account state lives in
 * PreferenceStore as a set of keys, the current key and per-account records that are RC4-encrypted
 * and Base64-encoded. Callbacks from the sync side are posted to the UI thread with postTask
 * before they touch any view.
 */
package com.lorsalix.mamamia.act.userInfo;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.lorsalix.mamamia.http.Rc4Cipher;
import com.lorsalix.mamamia.http.RequestThread;
import com.lorsalix.mamamia.service.CloudSyncService;
import com.lorsalix.mamamia.service.PictureSyncService;
import com.lorsalix.mamamia.service.ReminderService;
import com.lorsalix.mamamia.sync.AccountSyncManager;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.sync.SyncManager;
import com.lorsalix.mamamia.uiCustomVs.view.loadView.LoadingDialog;
import com.lorsalix.mamamia.util.AppDialogs;
import com.lorsalix.mamamia.util.BitmapCache;
import com.lorsalix.mamamia.util.ImageUtils;
import com.lorsalix.mamamia.util.ThemeDrawables;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountMngAct extends HandlerAct
{
    /**
     * Preference key that holds the current account key. Readers treat the default "-1" as meaning
     * there is no current account; performSwitch overwrites it and the delete path removes it.
     */
    public static final String CURRENT_ACCOUNT_KEY = "SETTING_KEY_CUR_ACCOUNT";
    /**
     * Preference key of the string set of all stored account keys. reloadAccountList builds the
     * rows from it, saveAccount and saveAccountData add to it, and removeAccount drops from it.
     */
    public static final String ACCOUNTS_SET_KEY = "SETTING_KEY_ACCOUNTS_SET";

    /**
     * Request codes for starting AccountLogInAct; onActivityResult handles both codes the same
     * way.
     */
    private static final int REQUEST_ACCOUNT_LOGIN = 121;
    private static final int REQUEST_ACCOUNT_SWITCH = 122;

    /**
     * Rows that back the list adapter, rebuilt from ACCOUNTS_SET_KEY by reloadAccountList. The
     * adapter reads this list directly, so each rebuild is followed by notifyDataSetChanged.
     */
    private List<AccountItem> accountList = new ArrayList<>();
    /**
     * Set by deleteAccount and read by performSwitch after a successful sync, where it causes the
     * current account's key and cached record to be dropped.
     */
    private boolean isDeleting;
    private ServiceConnection serviceConnection;
    /**
     * The bound ReminderService, null until onServiceConnected runs; both finish callbacks check
     * it before refreshing reminders.
     */
    private ReminderService reminderService;
    /**
     * Shared memory cache taken from AppMain, keyed by avatar file path or avatar URL, that holds
     * the circle-cropped avatar bitmaps.
     */
    private BitmapCache imageCache;
    /**
     * A single worker thread, so releasing user data and loading or resetting an account run one
     * at a time, in the order submitted and off the UI thread.
     */
    private ExecutorService executor;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // initListView may launch the login screen at once when no account keys are stored, before
        // the executor and the service binding below exist.
        super.onCreate( savedInstanceState );
        setContentView( R.layout.act_account_mng );
        initTitleBar();
        initListView();
        executor = Executors.newSingleThreadExecutor();
        // The connection only captures the service instance from the binder; a disconnect leaves
        // reminderService as it was.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ReminderService.ReminderBinder binder = (ReminderService.ReminderBinder) service;
                reminderService = binder.getService();
            }

            @Override public void onServiceDisconnected(ComponentName name) {}
        };
        Intent reminderIntent = new Intent( this, ReminderService.class );
        // BIND_AUTO_CREATE creates the service if it is not running; onDestroy releases the
        // binding with the same connection object.
        bindService( reminderIntent, serviceConnection, Context.BIND_AUTO_CREATE );
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unbinds with the connection object created in onCreate and then drops the service
        // reference, so the null checks in the finish callbacks skip the refresh.
        if( serviceConnection != null )
            unbindService( serviceConnection );
        if( reminderService != null )
            reminderService = null;
    }

    /**
     * Sets the back arrow, tinted from the theme, hides the right icon and sets the title. The
     * back area logs the click and closes the screen without setting a result.
     */
    private void initTitleBar()
    {
        ((ImageView) findViewById( R.id.leftIcon )).setImageDrawable( ThemeDrawables.createTintedResourceStateDrawable( AccountMngAct.this, R.drawable.ic_back ) );
        findViewById( R.id.leftLayout ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppMain.getInstance().getStatDb().recordEvent( "UI.Click.AccountMngAct.Back" );
                Analytics.onEvent(AccountMngAct.this,"AccountMngAct_Back");
                finish();
            }
        } );
        findViewById( R.id.rightIcon ).setVisibility( View.INVISIBLE );
        ((TextView) findViewById( R.id.captionTitle )).setText( getResources().getString( R.string.settings_account_mng ) );
    }

    /**
     * Installs an adapter that renders accountList. It then either sends the user to log in, when
     * no account keys are stored, or shows the list.
     */
    private void initListView()
    {
        ((TextView) findViewById( R.id.action )).setTextColor( ThemeDrawables.buildThemeTextColorList( false ) );
        ListView listView = ((ListView) findViewById( R.id.listView ));
        imageCache = AppMain.getInstance().getMemoryCache();
        listView.setAdapter(new BaseAdapter() {
            @Override
            public Object getItem( int position )
            {
                return getAccountAt( position );
            }

            @Override
            public int getCount()
            {
                return accountList.size();
            }

            // The only indexer into accountList; the ListView passes positions below getCount,
            // which is accountList.size().
            public AccountItem getAccountAt( int index )
            {
                return accountList.get( index );
            }

            @Override
            public long getItemId( int position )
            {
                // The position doubles as the id because rows have no identifier of their own.
                return position;
            }

            // Stored as the row's tag so that recycled rows skip the findViewById calls and the
            // theme lookups.
            class ViewHolder {
                ImageView icon;
                TextView name;
                ImageView checkMark;
            }

            @Override
            public View getView( int position, View convertView, ViewGroup parent )
            {
                ViewHolder holder;
                // A new row binds its views and sets its colours once. The normal background and
                // the name colours come from indexes 2, 5 and 6 of ThemeAttrs for the saved
                // THEME_ID, which defaults to AppThemePurple. The pressed background comes from
                // the theme's quinary colour.
                if( convertView == null ) {
                    convertView = LayoutInflater.from( AccountMngAct.this ).inflate( R.layout.list_item_account_mng, parent, false );
                    holder = new ViewHolder();
                    holder.icon = (ImageView) convertView.findViewById( R.id.icon );
                    holder.name = (TextView)  convertView.findViewById( R.id.name );
                    holder.checkMark = (ImageView) convertView.findViewById( R.id.checkMark );
                    int themeId = PreferenceStore.getInstance().getInt( "THEME_ID", R.style.AppThemePurple );
                    TypedArray a = obtainStyledAttributes( themeId, R.styleable.ThemeAttrs );
                    int colorNormal = a.getColor( 2, 0 );
                    int colorPressed = ThemeDrawables.ThemeColors.getQuinaryColor();
                    int colorEditText = a.getColor( 5, 0 );
                    int colorHintText = a.getColor( 6, 0 );
                    // The TypedArray is recycled as soon as the colours are read, as TypedArray
                    // requires.
                    a.recycle();
                    convertView.setBackgroundDrawable( ThemeDrawables.buildStateDrawable( colorPressed, colorNormal ) );
                    holder.name.setTextColor( ThemeDrawables.buildStateColorList( colorHintText, colorEditText ) );
                    holder.checkMark.setImageDrawable( new ThemeDrawables.TintedBitmapDrawable( getResources(), R.drawable.ic_check, ThemeDrawables.ThemeColors.getBaseColor() ) );
                    convertView.setTag( holder );
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                final AccountItem item = getAccountAt( position );
                // Only the row whose key matched the current account key in reloadAccountList
                // shows the check mark. INVISIBLE rather than GONE keeps the row layout the same.
                if( item.isSelected ) {
                    holder.checkMark.setVisibility( View.VISIBLE );
                } else {
                    holder.checkMark.setVisibility( View.INVISIBLE );
                }
                // The Person record decoded from the preference stored under the account key; it
                // is an empty Person when no record exists.
                final CommonUtils.Person person = loadAccountInfo( item.accountKey );
                // Prefer the local avatar file, then the cached or downloaded remote avatar
                if( TextUtils.isEmpty( person.avatarPath ) && TextUtils.isEmpty( person.avatarPathUrl ) ) {
                    holder.icon.setImageResource( R.mipmap.ic_launcher );
                } else if( !TextUtils.isEmpty( person.avatarPath ) && (new File( person.avatarPath )).exists() ) {
                    // A local file is loaded scaled, with arguments 110 and 1, and cropped to a
                    // circle with a border. It is then cached under the file path so later getView
                    // calls reuse it. A cached bitmap that has been recycled is rebuilt.
                    Bitmap bm = imageCache.get( person.avatarPath );
                    if( bm == null || bm.isRecycled() ) {
                        bm = ImageUtils.loadScaledBitmap( person.avatarPath, 110, 1 );
                        bm = ImageUtils.toCircleWithBorder( bm, true, 1, 50 );
                        imageCache.put( person.avatarPath, bm );
                    }
                    holder.icon.setImageBitmap( bm );
                } else if( !TextUtils.isEmpty( person.avatarPathUrl ) ) {
                    // URL avatars are keyed by the URL in the same cache. On a miss, a new thread
                    // downloads the image.
                    Bitmap cbm = imageCache.get( person.avatarPathUrl );
                    if( cbm != null && !cbm.isRecycled() ) {
                        holder.icon.setImageBitmap( cbm );
                    } else
                    {
                        // A final copy of the holder so the posted task can reach this row's icon.
                        final ViewHolder holderRef = holder;
                        new Thread(new Runnable() {
                            public void run()
                            {
                                try {
                                    // downloadBuffer blocks on the worker thread. The buffer's
                                    // capacity gives the number of bytes copied into cc for
                                    // decoding.
                                    ByteBuffer bf = MamaMiaCommon.downloadBuffer( person.avatarPathUrl, false, null );
                                    byte[] cc = new byte[bf.capacity()];
                                    bf.get( cc );
                                    final Bitmap bm = BitmapFactory.decodeByteArray( cc, 0, cc.length );
                                    // Circle cropping, setting the icon and caching happen in the
                                    // task posted to the UI thread, because views may only be
                                    // touched there.
                                    postTask( new CommonUtils.Callback() {
                                        public void onResult()
                                        {
                                            Bitmap bt = ImageUtils.toCircleWithBorder( bm, true, 1, 50 );
                                            holderRef.icon.setImageBitmap( bt );
                                            imageCache.put( person.avatarPathUrl, bt );
                                        }
                                    } );
                                } catch ( NetworkErrorException ne ) {
                                    ne.printStackTrace();
                                } catch ( InterruptedException ie ) {
                                    ie.printStackTrace();
                                } catch ( IOException e ) {
                                    e.printStackTrace();
                                }

                            }
                        } ).start();
                    }
                }
                // The displayed name is looked up by accountName, which createAccountItem sets equal to
                // accountKey.
                holder.name.setText( loadAccountInfo( item.accountName ).nickname );
                // Tapping any row other than the current account starts a switch; tapping the
                // current account does nothing.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.AccountMngAct.Account");
                        Analytics.onEvent(AccountMngAct.this,"AccountMngAct_Account");
                        // The stored key is compared with "-1" as its default, so with no current
                        // account every row differs and starts a switch.
                        String curAccountKey = PreferenceStore.getInstance().getString( CURRENT_ACCOUNT_KEY, "-1" );
                        if( curAccountKey.compareTo( item.accountKey ) != 0 ) {
                            // Without a network the token check cannot run, so the switch is
                            // refused with a toast before any dialog appears.
                            if( !RequestThread.isNetworkAvailable( AccountMngAct.this )) {
                                Toast.makeText( AccountMngAct.this, getString( R.string.internet_exception ), Toast.LENGTH_SHORT).show();
                            } else {
                                // This loading dialog is passed down the switch chain. Each
                                // outcome dismisses it: success, rollback, invalid token, error
                                // response and request failure.
                                LoadingDialog ld = new LoadingDialog(AccountMngAct.this);
                                ld.show();
                                ld.setContentBackgroundColor(Color.TRANSPARENT);
                                ld.setLoadingState(LoadingDialog.LoadingState.LOADING_CHANGE);
                                Logger.error( "TAG", "切换账号时验证Token有效性" );
                                verifyAndSwitch( item.accountKey, item, ld );
                            }
                        }
                    }
                } );
                // A long press opens a two-item dialog with Delete and Cancel. Returning true
                // consumes the long press so that no click follows it.
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        AppMain.getInstance().getStatDb().recordEvent("UI.LongClick.AccountMngAct.Account.Pop");
                        Analytics.onEvent(AccountMngAct.this,"AccountMngAct_Account_Pop");
                        // A one-element array lets the item listeners, which are created before
                        // the dialog is returned, reach the dialog to cancel it.
                        final Dialog[] dlgArr = new Dialog[1];
                        dlgArr[0] = AppDialogs.showIosListDialog(AccountMngAct.this, new int[][]{
                                {R.string.delete},
                                {R.string.cancel}
                        }, new AdapterView.OnItemClickListener[]{
                                new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.AccountMngAct.Account.Pop.Del");
                                        Analytics.onEvent(AccountMngAct.this,"AccountMngAct_Account_Pop_Del");
                                        // The dialog is closed before deleteAccount runs, because
                                        // deleteAccount may open its own loading dialog.
                                        dlgArr[0].cancel();
                                        deleteAccount( item.accountKey );
                                    }
                                },
                                new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.AccountMngAct.Account.Pop.Cancel");
                                        Analytics.onEvent(AccountMngAct.this,"AccountMngAct_Account_Pop_Cancel");
                                        dlgArr[0].cancel();
                                    }
                                } });
                        return true;
                    }

                });
                return convertView;
            }
        });
        // accountList is filled first so the adapter has rows. The stored set, not the list,
        // decides whether the user is sent to log in.
        reloadAccountList();
        Set<String> accountSet = PreferenceStore.getInstance().getStringSet( ACCOUNTS_SET_KEY, new TreeSet<String>() );
        if( accountSet.size() == 0 ) {
            Intent i = new Intent( this, AccountLogInAct.class );
            startActivityForResult( i, REQUEST_ACCOUNT_LOGIN );
        } else
            showAccountList();
    }

    /**
     * Second stage of a switch. The AccountSyncManager callback is registered before the executor
     * job calls AccountSyncManager.switchAccount, and its onFinish leads into performSwitch.
     * onError is empty.
     */
    private void switchAccount(final LoadingDialog ld, final String accountKey) {
        AccountSyncManager.setCallback(new AccountSyncManager.SyncCallback()
        {
            @Override
            public void onFinish()
            {
                performSwitch( accountKey, ld );
            }

            @Override
            public void onError() {
            }
        } );
        // Runs on the executor: it releases the open user data, decrypts the target account's
        // cached record and passes both to AccountSyncManager.
        executor.execute( new Runnable() {
            @Override
            public void run() {
                AppMain.getInstance().releaseUserData();
                String accountCache = loadCachedAccount( accountKey );
                AccountSyncManager.switchAccount( accountKey, accountCache );
            }
        } );
    }

    /**
     * Final stage of a switch. It makes accountKey current, reopens the user data and marks a
     * cloud sync as enabled and pending; the SyncManager callback decides the outcome when that
     * sync ends. previousKey is read before the overwrite so that a failed sync can restore it.
     */
    private void performSwitch( final String accountKey, final LoadingDialog ld ) {
        final String previousKey = PreferenceStore.getInstance().getString( CURRENT_ACCOUNT_KEY, "-1" );
        SyncManager.getInstance().setSyncCallback(new SyncManager.SyncCallback()
        {
            @Override
            public void onSyncFinished(final boolean success, final int errorCode)
            {
                // All work on the sync result is posted through postTask so that views and dialogs
                // are only touched on the UI thread.
                postTask( new CommonUtils.Callback() {
                    @Override
                    public void onResult()
                    {
                        Database userDatabase = AppMain.getInstance().getUserData();
                        if( success ) {
                            // In a switch caused by a delete, the now-current key, which is
                            // accountKey, is dropped from the set together with its cached record.
                            if( isDeleting ) {
                                Set<String> accountSet = PreferenceStore.getInstance().getStringSet( AccountMngAct.ACCOUNTS_SET_KEY, new TreeSet<String>() );
                                String key = PreferenceStore.getInstance().getString( AccountMngAct.CURRENT_ACCOUNT_KEY, "-1" );
                                accountSet.remove( key );
                                PreferenceStore.getInstance().putStringSet( AccountMngAct.ACCOUNTS_SET_KEY, accountSet );
                                PreferenceStore.getInstance().remove(accountCacheKey(key));
                            }
                            PreferenceStore ps = PreferenceStore.getInstance();
                            // Example of choosing the baby: for account "42", the id saved under
                            // "LAST_BABY_42" is reused if that baby still exists in the database.
                            // Otherwise the first baby is taken, or "-1" when the account has
                            // none.
                            String curBaby = ps.getString( lastBabyKey( accountKey ), "-1" );
                            if( curBaby.equals( "-1" ) || userDatabase.getBaby( curBaby ) == null ) {
                                List<CommonUtils.Baby> babyList = userDatabase.getBabies();
                                if( babyList != null && babyList.size() > 0 )
                                    curBaby = babyList.get( 0 ).id;
                                else
                                    curBaby = "-1";
                            }
                            ps.putString( "CURRENT_BABY_ID", curBaby );
                            // The role is applied only when a baby was chosen, using that baby's
                            // stored role or "Mother" if none is stored.
                            if( !curBaby.equals( "-1" ) ) {
                                String role = ps.getString( ps.getBabyRoleTypeKey( curBaby ), "Mother" );
                                userDatabase.setRole( role );
                            }
                            // The list is rebuilt so the check mark moves to the new current
                            // account.
                            reloadAccountList();
                            // Skipped when the ReminderService binding has not connected;
                            // reminderService is null until then.
                            if( reminderService != null )
                                reminderService.refresh();
                            ListView temp = (ListView) findViewById( R.id.listView );
                            ((BaseAdapter) temp.getAdapter()).notifyDataSetChanged();
                            ld.dismiss();
                            // The result tells the caller that a login happened and tags it with
                            // the account-settings string id, the same result that
                            // onActivityResult and finishAccountSwitch send.
                            Intent i = new Intent();
                            i.putExtra( "RESULT_BOOL_LOGIN_OK", true );
                            i.putExtra( "type", R.string.settings_account_mng );
                            setResult( Activity.RESULT_OK, i );
                            finish();
                        } else {
                            // Sync failed: restore the previous account
                            String oldKey = previousKey;
                            // Rollback: the current data is released. With no previous account,
                            // the current key is cleared and the attempted account is reset.
                            // Otherwise the previous key is restored and its cached record is
                            // switched back in.
                            AppMain.getInstance().releaseUserData();
                            if( oldKey.equals( "-1" ) ) {
                                PreferenceStore.getInstance().remove( CURRENT_ACCOUNT_KEY );
                                AccountSyncManager.resetAccount( accountKey );
                            } else {
                                PreferenceStore.getInstance().putString( CURRENT_ACCOUNT_KEY, oldKey );
                                String accountCache = loadCachedAccount( oldKey );
                                AccountSyncManager.switchAccount( oldKey, accountCache );
                            }
                            // Reopens the user data for whichever account is now current.
                            AppMain.getInstance().getUserData();
                            // Error code 0 shows no message, 5 shows the first failure alert, and
                            // any other code shows the second.
                            switch( errorCode ) {
                                case 0:
                                    break;
                                case 5:
                                    Toast.makeText(AccountMngAct.this, getResources().getString(R.string.account_sync_fail_alert1), Toast.LENGTH_SHORT).show();
                                    break;
                                default:
                                    Toast.makeText(AccountMngAct.this, getResources().getString(R.string.account_sync_fail_alert2), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                            ld.dismiss();
                        }
                        // Runs after both outcomes and turns picture sync and reminders back on,
                        // which verifyAndSwitch turned off before the switch.
                        PictureSyncService.setSyncEnabled( true );
                        SyncManager.getInstance().setPictureSyncAllowed( true );
                        ReminderService.setReady( true );
                    }
                } );
            }
        });
        // The sync callback is registered above before the new key is stored and the sync is
        // enabled and marked pending.
        PreferenceStore.getInstance().putString( CURRENT_ACCOUNT_KEY, accountKey );
        AppMain.getInstance().getUserData();
        CloudSyncService.setSyncEnabled( true );
        CloudSyncService.setSyncPending( true );
    }

    /**
     * Shows the list section and the add-account action. With no accounts left it finishes the
     * screen instead, which is how a cancelled first login and an emptied list close the screen.
     */
    private void showAccountList()
    {
        reloadAccountList();
        if( accountList.size() == 0 ) {
            finish();
            return;
        }
        findViewById( R.id.curAccountLayout ).setVisibility( View.VISIBLE );
        ((TextView) findViewById( R.id.desc )).setText( getResources().getString( R.string.app_name ) + " " + getResources().getString( R.string.account_accounts ) );
        ((TextView) findViewById( R.id.action )).setText( getResources().getString( R.string.account_check_other ) );
        findViewById( R.id.action ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.AccountMngAct.LoginAccount");
                Analytics.onEvent(AccountMngAct.this,"AccountMngAct_LoginAccount");
                // The login result comes back through onActivityResult with REQUEST_ACCOUNT_LOGIN.
                Intent i = new Intent( AccountMngAct.this, AccountLogInAct.class );
                startActivityForResult( i, REQUEST_ACCOUNT_LOGIN );
            }
        } );
        ListView temp = (ListView) findViewById( R.id.listView );
        ((BaseAdapter) temp.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Rebuilds accountList from the stored key set and marks the row equal to the current key as
     * selected.
     */
    private void reloadAccountList() {
        if( accountList == null )
            accountList = new ArrayList<>();
        else
            accountList.clear();
        Set<String> accounts = PreferenceStore.getInstance().getStringSet( ACCOUNTS_SET_KEY, new TreeSet<String>() );
        for( String ac : accounts ) {
            AccountItem item= createAccountItem( ac );
            String curAccountKey = PreferenceStore.getInstance().getString( CURRENT_ACCOUNT_KEY, "-1" );
            item.isSelected = curAccountKey.compareTo( ac ) == 0 ? true : false;
            accountList.add( item );
        }
        // compareWith returns 0 for every pair and Collections.sort is stable, so the rows keep
        // the iteration order of the stored set.
        Collections.sort( accountList );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Only successful results from the login or switch screens are acted on; unknown request
        // codes are ignored.
        if( resultCode == Activity.RESULT_OK ) {
            switch( requestCode ) {
                case REQUEST_ACCOUNT_LOGIN:
                case REQUEST_ACCOUNT_SWITCH:
                    // Login and sign-up successes are handled alike. An "account" extra of "-1"
                    // keeps this screen open and refreshes the list; any other value closes the
                    // screen with a login-ok result. A result without a success flag only
                    // refreshes the list.
                    boolean logInOk = data.getBooleanExtra( "RESULT_BOOL_LOGIN_OK", false );
                    boolean signUpOk = data.getBooleanExtra( "RESULT_BOOL_SIGN_UP_OK", false );
                    if( logInOk || signUpOk) {
                        if( data.getStringExtra( "account" ).equals( "-1" ) ) {
                            showAccountList();
                            break;
                        }
                        Intent i = new Intent();
                        i.putExtra( "RESULT_BOOL_LOGIN_OK", true );
                        i.putExtra( "type", R.string.settings_account_mng );
                        setResult( Activity.RESULT_OK, i );
                        finish();
                    } else
                        showAccountList();
                    break;
                default:
                    break;
            }
        } else {
            // Cancelling the login from an empty list goes through showAccountList, which
            // finishes the screen.
            if( accountList.size() == 0 ) {
                showAccountList();
                return;
            }
        }
    }

    /**
     * Reports a failed token request. The dismissal and the toast are posted so they run on the UI
     * thread, whichever thread calls onError.
     */
    private void showSwitchFailed(final LoadingDialog ld) {
        postTask( new CommonUtils.Callback(){
            public void onResult()
            {
                ld.dismiss();
                Toast.makeText( AccountMngAct.this, getString( R.string.account_change_account_fail ), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The display name is set equal to the key. The avatar fields stay empty, because getView
     * reads avatars through loadAccountInfo instead.
     */
    public static AccountItem createAccountItem( String accountKey )
    {
        AccountItem item = new AccountItem();
        item.accountKey = accountKey;
        item.accountName = accountKey;
        return item;
    }

    public static class AccountItem implements java.io.Serializable, Comparable
    {
        public String accountKey = "";
        public String accountName = "";
        public String avatarPath = "";
        public String avatarPathUrl = "";
        public boolean isSelected = false;

        public AccountItem() {}
        /**
         * This constructor leaves accountName empty, unlike createAccountItem.
         */
        public AccountItem( String aKey, boolean active )
        {
            accountKey = aKey;
            isSelected = active;
        }

        /**
         * Every pair compares as equal.
         */
        public int compareWith( @NonNull AccountItem another )
        {
            return 0;
        }

        @Override
        public int compareTo( @NonNull Object another )
        {
            return compareWith( (AccountItem) another );
        }
    }

    /**
     * Registers the account, makes it current and stores json encrypted under accountCacheKey.
     * Each call makes a new Rc4Cipher keyed from RC4_KEY, so the keystream starts fresh, and
     * loadCachedAccount recovers the text by running the same transform. The output is always as
     * long as the input.
     */
    protected static void saveAccount( String accountKey, String json ) {
        Set<String> set = PreferenceStore.getInstance().getStringSet( ACCOUNTS_SET_KEY, new TreeSet<String>() );
        set.add( accountKey );
        PreferenceStore.getInstance().putStringSet( ACCOUNTS_SET_KEY, set );
        PreferenceStore.getInstance().putString( CURRENT_ACCOUNT_KEY, accountKey );
        Rc4Cipher cipher = new Rc4Cipher();
        cipher.setKey( Base64.decode( PreferenceStore.getInstance().getString( "RC4_KEY", "" ), Base64.DEFAULT ));
        byte[] buf = json.getBytes();
        byte[] encData = new byte[buf.length];
        cipher.transform( buf, encData, buf.length );
        PreferenceStore.getInstance().putString( accountCacheKey( accountKey ), Base64.encodeToString( encData, Base64.DEFAULT ));
    }

    /**
     * Same as saveAccount except that the current account is left unchanged.
     */
    protected static void saveAccountData( String accountKey, String json ) {
        Set<String> set = PreferenceStore.getInstance().getStringSet( ACCOUNTS_SET_KEY, new TreeSet<String>() );
        set.add( accountKey );
        PreferenceStore.getInstance().putStringSet( ACCOUNTS_SET_KEY, set );
        Rc4Cipher cipher = new Rc4Cipher();
        cipher.setKey( Base64.decode( PreferenceStore.getInstance().getString( "RC4_KEY", "" ), Base64.DEFAULT ));
        byte[] buf = json.getBytes();
        byte[] encData = new byte[buf.length];
        cipher.transform( buf, encData, buf.length );
        PreferenceStore.getInstance().putString( accountCacheKey( accountKey ), Base64.encodeToString( encData, Base64.DEFAULT ));
    }

    /**
     * Deletion has three cases, chosen by the size of the stored set. The only account is removed
     * and the app is reset to having no account. Deleting the current account while others exist
     * is refused with a toast. Any other account is removed and the list is redrawn.
     */
    protected void deleteAccount( final String accountKey )
    {
        isDeleting = true;
        Set<String> accountSet = PreferenceStore.getInstance().getStringSet( ACCOUNTS_SET_KEY, new TreeSet<String>() );
        // Examples: with the set {"a"}, deleting "a" removes it, clears the current key, then
        // stops syncs and resets the account on the executor. With {"a","b"} and "a" current,
        // deleting "a" only shows a toast, while deleting "b" removes it and redraws the list.
        if( accountSet.size() == 1 ) {
            removeAccount( accountKey );
            PreferenceStore.getInstance().remove( CURRENT_ACCOUNT_KEY );
            final LoadingDialog ld = new LoadingDialog(AccountMngAct.this);
            ld.show();
            ld.setContentBackgroundColor(Color.TRANSPARENT);
            ld.setLoadingState( LoadingDialog.LoadingState.LOADING_QUIT );
            // Off the UI thread, picture sync and reminders are paused. A running sync is
            // cancelled and the reset waits for its finish callback; otherwise the reset runs at
            // once.
            executor.execute( new Runnable() {
                @Override
                public void run() {
                    PictureSyncService.setSyncEnabled( false );
                    SyncManager.getInstance().setPictureSyncAllowed( false );
                    ReminderService.setReady( false );
                    if( SyncManager.getInstance().isSyncRunning() ) {
                        SyncManager.getInstance().setSyncCallback( new SyncManager.SyncCallback()
                        {
                            @Override
                            public void onSyncFinished(boolean success, int errType)
                            {
                                // finishAccountSwitch registers its AccountSyncManager callback
                                // before resetAccount is called.
                                finishAccountSwitch( ld );
                                AppMain.getInstance().releaseUserData();
                                AccountSyncManager.resetAccount( accountKey );
                            }
                        });
                        CloudSyncService.setSyncEnabled( false );
                        SyncManager.getInstance().cancelSync();
                    } else {
                        CloudSyncService.setSyncEnabled( false );
                        finishAccountSwitch( ld );
                        AppMain.getInstance().releaseUserData();
                        AccountSyncManager.resetAccount( accountKey );
                    }
                }
            } );
        } else if( accountSet.size() > 1 && PreferenceStore.getInstance().getString( CURRENT_ACCOUNT_KEY, "-1" ).equals( accountKey ) ) {
            isDeleting = false;
            Toast.makeText( this, getString( R.string.account_change_account_alert ), Toast.LENGTH_SHORT).show();
        } else {
            removeAccount( accountKey );
            showAccountList();
        }
        // isDeleting is false again when this method returns, in every branch.
        isDeleting = false;
    }

    /**
     * Registers the AccountSyncManager callback that ends a delete. On finish it dismisses the
     * dialog and picks the first baby of the reopened user data, or "-1". It then applies that
     * baby's role, returns a login-ok result and closes the screen; onError is empty.
     */
    private void finishAccountSwitch(final LoadingDialog ld) {
        AccountSyncManager.setCallback(new AccountSyncManager.SyncCallback()
        {
            @Override
            public void onFinish()
            {
                postTask( new CommonUtils.Callback() {
                    @Override
                    public void onResult()
                    {
                        ld.dismiss();
                        Database userDatabase = AppMain.getInstance().getUserData();
                        PreferenceStore ps = PreferenceStore.getInstance();
                        String curBaby = "-1";
                        List<CommonUtils.Baby> babyList = userDatabase.getBabies();
                        if( babyList != null && babyList.size() > 0 )
                            curBaby = babyList.get( 0 ).id;
                        ps.putString( "CURRENT_BABY_ID", curBaby );
                        // Skipped when the ReminderService bind in onCreate has not connected;
                        // reminderService stays null until onServiceConnected runs.
                        if( reminderService != null )
                            reminderService.refresh();
                        if( !curBaby.equals( "-1" ) ) {
                            String role = ps.getString( ps.getBabyRoleTypeKey( curBaby ), "Mother" );
                            userDatabase.setRole( role );
                        }
                        Intent i = new Intent();
                        i.putExtra( "RESULT_BOOL_LOGIN_OK", true );
                        i.putExtra( "type", R.string.settings_account_mng );
                        setResult( Activity.RESULT_OK, i );
                        ReminderService.setReady( true );
                        AccountMngAct.this.finish();
                    }
                });
            }

            @Override
            public void onError() {
            }
        });
    }

    /**
     * Key of an account's encrypted cache record, for example "SETTING_KEY_CACHED_ACCOUNT_42" for
     * key "42". This is separate from the Person record kept under the bare key.
     */
    protected static String accountCacheKey( String accountKey ) {
        return "SETTING_KEY_CACHED_ACCOUNT_" + accountKey;
    }

    /**
     * Preference key of the last chosen baby for each account, for example "LAST_BABY_42";
     * performSwitch reads it.
     */
    public static String lastBabyKey( String accountKey ) {
        return "LAST_BABY_" + accountKey;
    }

    // Account info is kept RC4-encrypted and Base64-encoded in the preferences
    public static CommonUtils.Person loadAccountInfo( String accountKey ) {
        // The record is read from under the bare account key, the same key that saveAccountInfo
        // writes to as person.name. A missing record returns a blank Person.
        String cachedInfo = PreferenceStore.getInstance().getString( accountKey, "" );
        CommonUtils.Person person = new CommonUtils.Person();
        if( TextUtils.isEmpty( cachedInfo ))
            return person;
        // Decryption runs the same RC4 transform with a fresh cipher. Any failure, such as bad
        // Base64, invalid JSON or a missing field, is printed; fields set before the failure keep
        // their values and the rest keep the Person defaults.
        try {
            Rc4Cipher cipher = new Rc4Cipher();
            cipher.setKey( Base64.decode( PreferenceStore.getInstance().getString( "RC4_KEY", "" ), Base64.DEFAULT ));
            byte[] buf = Base64.decode( cachedInfo, Base64.DEFAULT );
            byte[] decData = new byte[buf.length];
            cipher.transform( buf, decData, decData.length );
            JSONObject json = new JSONObject( new String( decData ));
            person.name = json.getString( "account" );
            person.localId = json.getInt( "id" );
            person.avatarPath = json.getString( "avatarPath" );
            person.avatarPathUrl = json.getString( "avatarPathUrl" );
            person.nickname = json.getString( "nickname" );
            // Gender 0 maps to MALE and any other value to FEMALE, matching saveAccountInfo, which
            // writes 1 for anything other than MALE.
            person.gender = 0 == json.getInt( "gender" ) ? CommonUtils.Gender.MALE : CommonUtils.Gender.FEMALE;
            person.createdAt = json.getLong( "birthday" );
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return person;
    }

    /**
     * Serialises the Person to JSON, encrypts it with a fresh RC4 cipher and stores the Base64
     * text under person.name, which loadAccountInfo later reads as the account key. Only
     * JSONException is caught.
     */
    public static void saveAccountInfo( CommonUtils.Person person ) {
        try {
            JSONObject json = new JSONObject();
            json.put( "account", person.name );
            json.put( "id", person.localId );
            json.put( "avatarPath", person.avatarPath );
            json.put( "avatarPathUrl", person.avatarPathUrl );
            json.put( "nickname", person.nickname );
            json.put( "gender", person.gender != CommonUtils.Gender.MALE ? 1 : 0 );
            json.put( "birthday", person.createdAt );
            PreferenceStore ps = PreferenceStore.getInstance();
            byte[] key = Base64.decode( ps.getString( "RC4_KEY", "" ), Base64.DEFAULT );
            Rc4Cipher cipher = new Rc4Cipher();
            cipher.setKey( key );
            byte[] buf = json.toString().getBytes();
            byte[] decData = new byte[buf.length];
            cipher.transform( buf, decData, decData.length );
            ps.putString( person.name, Base64.encodeToString( decData, Base64.DEFAULT ) );
        } catch ( JSONException e ) {
            e.printStackTrace();
        }
    }

    /**
     * First stage of a switch. It asks the server for the user's details, sending the target
     * account's stored token in the ExtC_token header (default "-1") and the user id from its
     * cached Person. The response code decides whether to switch, drop the account or report a
     * failure.
     */
    public void verifyAndSwitch( final String accountKey, final AccountItem item, final LoadingDialog ld ) {
        PreferenceStore ps = PreferenceStore.getInstance();
        final String token = ps.getString( ps.getTokenKey( accountKey ), "-1" );
        TreeMap<String, String> header = new TreeMap<>();
        header.put( "ExtC_token", token );
        CommonUtils.Person person = loadAccountInfo( accountKey );
        int userId = person.localId;
        String request = "getuserdetailinfobyid?userid=" + userId;
        new RequestThread( request, null, header, new RequestThread.ResponseListener()
        {
            @Override
            public boolean onStreamReceived( InputStream is, int length )
            {
                // The stream hook does nothing; the response is handled as a string in onResponse.
                return false;
            }

            public boolean onResponse( final String result )
            {
                // JSON parsing and all UI steps run in the task posted to the UI thread.
                postTask( new CommonUtils.Callback() {
                    @Override
                    public void onResult()
                    {
                        try {
                            JSONObject json = new JSONObject( result );
                            int respCode = json.getInt( "code" );
                            switch( respCode ) {
                                // Code 1000 leads to the switch. Picture sync and reminders are
                                // paused first. A running sync is cancelled and switchAccount runs
                                // from its finish callback; otherwise switchAccount runs at once.
                                case 1000:
                                    Logger.error( "TAG", "账号Token有效 - - 直接本地切换" );
                                    PictureSyncService.setSyncEnabled( false );
                                    SyncManager.getInstance().setPictureSyncAllowed( false );
                                    ReminderService.setReady( false );
                                    if( SyncManager.getInstance().isSyncRunning() ) {
                                        SyncManager.getInstance().setSyncCallback( new SyncManager.SyncCallback()
                                        {
                                            @Override
                                            public void onSyncFinished(boolean success, int errType)
                                            {
                                                AccountMngAct.this.switchAccount( ld, item.accountKey );
                                            }
                                        } );
                                        CloudSyncService.setSyncEnabled( false );
                                        SyncManager.getInstance().cancelSync();
                                    } else {
                                        CloudSyncService.setSyncEnabled( false );
                                        switchAccount( ld, item.accountKey );
                                    }
                                    break;
                                // Codes 4014 and 4015 remove the account's stored records and its
                                // key, then refresh the list, which finishes the screen if no
                                // account is left. Any other code or unparsable JSON only
                                // dismisses the dialog and shows a failure toast.
                                case 4014:
                                case 4015:
                                    Logger.error( "TAG", "账号Token失效 - 清除本地账号信息 并文本提示" );
                                    Toast.makeText( AccountMngAct.this, getString( R.string.account_invalid_alert ), Toast.LENGTH_SHORT).show();
                                    ld.dismiss();
                                    AccountMngAct.removeAccount( accountKey );
                                    showAccountList();
                                    break;
                                default:
                                    Logger.error( "TAG", "账号切换时 获取信息失败code = " + respCode );
                                    ld.dismiss();
                                    Toast.makeText( AccountMngAct.this, getString(R.string.account_change_account_fail), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } catch ( JSONException e ) {
                            Logger.error( "TAG", "账号切换返回值转Json异常" );
                            ld.dismiss();
                            Toast.makeText( AccountMngAct.this, getString(R.string.account_change_account_fail), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                });
                return false;
            }

            public boolean onError( String resp )
            {
                showSwitchFailed( ld );
                return false;
            }

        } ).start();
    }

    /**
     * Decrypts the record that saveAccount or saveAccountData stored under accountCacheKey.
     * Running the same RC4 transform from a fresh keystream undoes the encryption.
     */
    public static String loadCachedAccount( String curAccountKey ) {
        String encAccount = PreferenceStore.getInstance().getString( accountCacheKey( curAccountKey ), null );
        Rc4Cipher cipher = new Rc4Cipher();
        cipher.setKey( Base64.decode( PreferenceStore.getInstance().getString( "RC4_KEY", "" ), Base64.DEFAULT ));
        byte[] buf = Base64.decode( encAccount, Base64.DEFAULT );
        byte[] decData = new byte[buf.length];
        cipher.transform( buf, decData, buf.length );
        return new String( decData );
    }

    /**
     * Removes both stored records of the account and drops its key from the set.
     * CURRENT_ACCOUNT_KEY is left as it is, so callers that need to clear it do so themselves.
     */
    public static void removeAccount( String accountKey ) {
        PreferenceStore ps = PreferenceStore.getInstance();
        ps.remove( accountKey );
        ps.remove( accountCacheKey( accountKey ) );
        Set<String> accountSet = ps.getStringSet( ACCOUNTS_SET_KEY, new TreeSet<String>() );
        accountSet.remove( accountKey );
        ps.putStringSet( ACCOUNTS_SET_KEY, accountSet );
    }

}
