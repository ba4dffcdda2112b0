/*
 * A popup activity for a running timed record (sleep, activity, nursing or pumping) that shows how
 * many minutes have passed and lets the user either finish the record or set when the next
 * reminder should come. onCreate reads the record from the launching intent and builds the views,
 * then binds to TimeTickerService, whose refresher callbacks repost updateTips so the minute count
 * stays current. The button handlers and onPause share static state in TickerRemindService:
 * busyCount, shownTypes, paused and the next reminder time. onPause always closes the popup and,
 * 400 ms later, relaunches the app's launcher activity if the app process is no longer in the
 * foreground.
 */
package com.lorsalix.mamamia.act.record;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.HandlerAct;
import com.lorsalix.mamamia.act.MainAct;
import com.lorsalix.mamamia.service.TickerRemindService;
import com.lorsalix.mamamia.service.TimeTickerService;
import com.lorsalix.mamamia.util.ThemeDrawables;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class RecordTickPopAct extends HandlerAct
{
    /**
     * Key under which this activity's refresher is registered when the service connects, and
     * unregistered when it disconnects.
     */
    public  static final String             TICK_LISTENER_KEY   = "TickPopAct_TickListener_Key";
    /**
     * Static, so the service reference set in onServiceConnected is held at class level rather
     * than per popup instance.
     */
    public  static       TimeTickerService  tickerService;
    /**
     * Holds the result of bindService so that onDestroy calls unbindService only after a bind that
     * succeeded.
     */
    private        AtomicBoolean            bound               = new AtomicBoolean(false);
    private        ServiceConnection        serviceConnection;
    private        TimeTickerService.TimeTickerBinder binder;
    private        TimeTickerService.Refresher        tickListener;
    /**
     * Read from the "record" intent extra in onCreate; its type picks the strings, icon and menu,
     * and its startTime drives the elapsed minutes.
     */
    CommonUtils.Record                      record;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Incremented here and decremented in onPause, so the service's busy count covers the time
        // this popup is up.
        TickerRemindService.busyCount.incrementAndGet();

        setContentView( R.layout.act_record_tick_remind_pop );
        View root = findViewById( R.id.root );
        // The background shape is built at runtime from the theme's secondary color instead of
        // coming from a layout drawable.
        root.setBackgroundDrawable( ThemeDrawables.buildSolidShape( 1,
                                                                24.f,
                                                                0xFFCCCCCC,
                                                                ThemeDrawables.ThemeColors.getSecondaryColor() ) );

        // initViews and updateTips both dereference record, so the launching intent must carry a
        // CommonUtils.Record under "record" before initViews runs.
        record = (CommonUtils.Record) getIntent().getSerializableExtra( "record" );
        initViews();

        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Alpha 1 makes the window fully opaque; setAttributes must be called again for the
        // changed params to take effect.
        layoutParams.alpha = 1.f;
        window.setAttributes(layoutParams);
    }

    @Override
    public void onBackPressed(){}

    /**
     * Returns the first running process whose name equals the package name exactly, or null if
     * none matches; processes with a suffixed name do not match.
     */
    private RunningAppProcessInfo findAppProcess()
    {
        ActivityManager manager = (ActivityManager) getSystemService( Context.ACTIVITY_SERVICE );
        List<RunningAppProcessInfo> runningTaskInfos = manager.getRunningAppProcesses();
        for(RunningAppProcessInfo taskInfo : runningTaskInfos)
        {
            if(taskInfo.processName.equals( getPackageName()))
            {
                return taskInfo;
            }
        }
        return null;
    }

    private boolean isAppInForeground()
    {
        RunningAppProcessInfo mainApp = findAppProcess();
        // Only IMPORTANCE_FOREGROUND counts; a visible or service importance is treated as not in
        // the foreground.
        return mainApp != null && RunningAppProcessInfo.IMPORTANCE_FOREGROUND == mainApp.importance;
    }

    /**
     * Starts the launcher activity of the given package in a new task; an unknown package is
     * logged and ignored, and any other exception is caught and logged.
     */
    public static void launchPackage( Context context, String packageNameIn )
    {
        try
        {
            String packageName = packageNameIn;

            PackageInfo packageinfo = null;
            try
            {
                packageinfo = context.getPackageManager().getPackageInfo( packageName, 0 );
            }
            catch( NameNotFoundException ex )
            {
                ex.printStackTrace();
                return;
            }

            // 创建一个类别为CATEGORY_LAUNCHER的该包名的Intent
            Intent resolveIntent = new Intent( Intent.ACTION_MAIN, null );
            resolveIntent.addCategory( Intent.CATEGORY_LAUNCHER );
            resolveIntent.setPackage( packageinfo.packageName );

            // 通过getPackageManager()的queryIntentActivities方法遍历
            List<ResolveInfo> resolveinfoList = context.getPackageManager()
                    .queryIntentActivities( resolveIntent, 0 );

            // The first matching launcher activity is used; an empty list makes next() throw
            // NoSuchElementException, which the outer catch logs.
            ResolveInfo resolveinfo = resolveinfoList.iterator().next();
            if( resolveinfo != null )
            {
                // packagename = 参数packname
                String pkg = resolveinfo.activityInfo.packageName;
                // 这个就是我们要找的该APP的LAUNCHER的Activity[组织形式：packagename.mainActivityname]
                String cls = resolveinfo.activityInfo.name;
                ComponentName componet = new ComponentName( pkg, cls );

                Intent intent = new Intent( Intent.ACTION_MAIN );
                intent.addCategory( Intent.CATEGORY_LAUNCHER );
                // NEW_TASK is needed because the context may not be an activity;
                // RESET_TASK_IF_NEEDED brings an existing task forward as a launcher tap would.
                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
                intent.setComponent( componet );
                context.startActivity( intent );
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    private void updateTips()
    {
        String tipsStr = "";
        // Each tip string is a format pattern that takes the elapsed minutes; a type outside these
        // four leaves an empty pattern, so only the minute unit is shown.
        switch( record.type )
        {
            case RECORD_SLEEP :
                tipsStr = getString( R.string.ticker_sleeping_tips );
                break;
            case RECORD_ACTIVITY :
                tipsStr = getString( R.string.ticker_activity_tips );
                break;
            case RECORD_NURSING :
                tipsStr = getString( R.string.ticker_nursing_tips );
                break;
            case RECORD_PUMPING :
                tipsStr = getString( R.string.ticker_pumping_tips );
                break;
        }
        TextView tips = (TextView) findViewById( R.id.tips );
        // Integer division truncates: a record started 450,000 ms ago gives 450 s, then 7 minutes,
        // and the minute unit string is appended after formatting.
        tips.setText( String.format( tipsStr, ( System.currentTimeMillis() - record.startTime ) / 1000 / 60 ) + getString( R.string.time_minute) );
    }

    //-------------------------------------------------------------------------------------------------------------------//

    public void initViews()
    {
        ImageView recordType;
        TextView title;
        TextView action1;
        final TextView action2;

        String timerTitleStr    = "";
        String action1Str       = "";
        String action2Str       = "";

        // Picks the title and both action labels by record type; any other type leaves all three
        // empty.
        switch( record.type )
        {
            case RECORD_SLEEP :
                timerTitleStr = getString( R.string.ticker_sleeping_title );
                action1Str = getString( R.string.ticker_sleeping_finish );
                action2Str = getString( R.string.ticker_sleeping_not_finish );
                break;
            case RECORD_ACTIVITY :
                timerTitleStr = getString( R.string.ticker_activity_title );
                action1Str = getString( R.string.ticker_activity_finish );
                action2Str = getString( R.string.ticker_activity_not_finish );
                break;
            case RECORD_NURSING :
                timerTitleStr = getString( R.string.ticker_nursing_title );
                action1Str = getString( R.string.ticker_nursing_finish );
                action2Str = getString( R.string.ticker_nursing_not_finish );
                break;
            case RECORD_PUMPING :
                timerTitleStr = getString( R.string.ticker_pumping_title );
                action1Str = getString( R.string.ticker_pumping_finish );
                action2Str = getString( R.string.ticker_pumping_not_finish );
                break;
        }

        recordType      = (ImageView) findViewById( R.id.icon );
        title           = (TextView) findViewById( R.id.title );
        action1         = (TextView) findViewById( R.id.action1 );
        action2         = (TextView) findViewById( R.id.action2 );

        recordType.setBackgroundDrawable( record.type.getIcon( this ) );
        title.setText( timerTitleStr );
        updateTips();
        action1.setText( action1Str );
        action2.setText( action2Str );
        action1.setBackgroundDrawable( ThemeDrawables.buildStateShape( getResources().getColor( R.color.dialog_pressed_bg ),
                                                                      0,
                                                                      ThemeDrawables.uniformRadii( 20.0F ) ) );
        action2.setBackgroundDrawable( ThemeDrawables.buildStateShape( getResources().getColor( R.color.dialog_pressed_bg ),
                                                                      0,
                                                                      ThemeDrawables.uniformRadii( 20.0F ) ) );

        // Finish action: dismisses the keyguard, sets the reminder service's paused flag, logs a
        // stat event named from the record's code name, then opens MainAct with the same record
        // and closes the popup.
        action1.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                CommonUtils.dismissKeyguard();
                TickerRemindService.paused = true;
                // Every exit path (both actions, the menu and onPause) removes this type from
                // shownTypes.
                TickerRemindService.shownTypes.remove( record.type );
                AppMain.getInstance()
                    .getStatDb()
                    .recordEvent( "UI.Click.TickerRemindService." +
                            CommonUtils.TagMapper.getRecordCodeName( record.type.getNameResId() ) +
                            ".Pop.Finish" );

                Intent intent = new Intent( RecordTickPopAct.this, MainAct.class );
                intent.putExtra( "record", record );
                startActivity( intent );
                finish();
            }
        } );
        // Nursing has no menu: its second action always postpones by 300000 ms, which is 5
        // minutes.
        if( record.type == CommonUtils.RecordType.RECORD_NURSING )
        {
            action2.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v )
                {
                    TickerRemindService.shownTypes.remove( record.type );
                    TickerRemindService.setNextTime( record, System.currentTimeMillis() + 300000L );
                    finish();
                }
            } );
        }
        else
        {
            action2.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v )
                {
                    // Show Popup menu here
                    final PopupMenu popupMenu = new PopupMenu( RecordTickPopAct.this, action2 );
                    MenuInflater menuInflater = popupMenu.getMenuInflater();

                    // Only sleep, activity and pumping reach this listener, since nursing gets its
                    // own handler above.
                    int menuId = -1;
                    switch( record.type )
                    {
                        case RECORD_SLEEP :
                            menuId = R.menu.menu_ticker_remind_pop_sleeping;
                            break;
                        case RECORD_ACTIVITY :
                            menuId = R.menu.menu_ticker_remind_pop_activity;
                            break;
                        case RECORD_PUMPING :
                            menuId = R.menu.menu_ticker_remind_pop_pumping;
                            break;
                    }
                    menuInflater.inflate( menuId, popupMenu.getMenu() );
                    popupMenu.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick( MenuItem item )
                        {
                            // Maps the chosen item to minutes; "no more" and any unknown id both
                            // give -1.
                            int minutesLater = -1;
                            switch( item.getItemId() )
                            {
                                case R.id.min_5_later :
                                    minutesLater = 5;
                                    break;

                                case R.id.min_15_later :
                                    minutesLater = 15;
                                    break;
                                case R.id.min_30_later :
                                    minutesLater = 30;
                                    break;
                                case R.id.min_60_later :
                                    minutesLater = 60;
                                    break;
                                case R.id.min_120_later :
                                    minutesLater = 120;
                                    break;
                                case R.id.min_no_more :
                                    minutesLater = -1;
                                    break;
                                default :
                                    minutesLater = -1;
                                    break;
                            }

                            TickerRemindService.shownTypes.remove( record.type );
                            // For -1 the next time is set to -1L; otherwise, for example, 15 gives
                            // now + 15 * 60 * 1000 = now + 900,000 ms, and the int product stays
                            // small enough even at 120 minutes (7,200,000).
                            if( minutesLater != -1 )
                            {
                                TickerRemindService.setNextTime( record,
                                                                 System.currentTimeMillis() + minutesLater
                                                                 * 60 * 1000 );
                            }
                            else
                            {
                                TickerRemindService.setNextTime( record,
                                                                 -1L );
                            }
                            finish();
                            return true;
                        }
                    } );
                    popupMenu.show();
                }
            } );
        }

        // Bound last, after the views exist, because tick callbacks call updateTips.
        bindTickerService();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Unbinds only if a connection was created and the bind succeeded, then clears the flag so
        // a repeated call does nothing.
        if( serviceConnection != null && bound.get() )
        {
            unbindService( serviceConnection );
            bound.set( false );
        }
    }

    @Override
    protected void onPause()
    {
        // Any pause, including the screen being covered, ends the popup: the steps below clear the
        // shown type, finish and release the busy count.
        super.onPause();

        // Bring the app back to the front if it is no longer in the foreground
        postTaskDelayed( new CommonUtils.Callback() {
            @Override
            public void onResult()
            {
                if( !isAppInForeground() )
                {
                    launchPackage( RecordTickPopAct.this, getPackageName() );
                }
            }
        }, 400L );

        TickerRemindService.shownTypes.remove( record.type );
        finish();
        // Matches the increment in onCreate.
        TickerRemindService.busyCount.decrementAndGet();
    }

    private void bindTickerService()
    {
        // On connect, caches the binder, stores the service in the static field and registers a
        // refresher under TICK_LISTENER_KEY.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected( ComponentName className, IBinder service )
            {
                binder = (TimeTickerService.TimeTickerBinder) service;
                tickerService = binder.getService();
                tickListener = new TimeTickerService.Refresher() {

                    @Override
                    public void refresh()
                    {
                        // refresh does not update views directly; it posts updateTips through the
                        // activity's postTask.
                        postTask( new CommonUtils.Callback() {
                            @Override
                            public void onResult()
                            {
                                updateTips();
                            }
                        } );
                    }
                };

                tickerService.registerRefresher( TICK_LISTENER_KEY, tickListener );
            }

            @Override
            public void onServiceDisconnected( ComponentName name )
            {
                // Unregisters with the same key used when the service connected.
                tickerService.unregisterRefresher( TICK_LISTENER_KEY );

            }
        };

        boolean bindRet = bindService( new Intent( this, TimeTickerService.class ),
                       serviceConnection,
                       Context.BIND_AUTO_CREATE );

        // bindService returns false when the service cannot be bound, which leaves onDestroy from
        // unbinding.
        bound.set( bindRet );
    }

}
