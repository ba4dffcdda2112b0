/*
 * Lets the user view and edit reminder settings: use-default, snooze length, silence-after time,
 * access time, ringtone, volume and vibration. ReminderSettings keeps every value in
 * PreferenceStore. initSettingViews reads those values into the rows and wires the pickers, and
 * each change is written back and then applied through rescheduleReminder on the bound
 * ReminderService. On creation the screen also fetches an online ringtone list, offers to download
 * the files that are not yet in ringtoneDir, and refreshes the ringtone row when that work ends.
 * The music stream volume is mirrored into the stored volume by a broadcast receiver, key
 * handlers, a layout listener and the volume dialog, and onDestroy releases the binding, listener
 * and receiver.
 */
package com.lorsalix.mamamia.act.reminder;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.HandlerAct;
import com.lorsalix.mamamia.http.RequestThread;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.sync.FileUtils;
import com.lorsalix.mamamia.uiCustomVs.view.loadView.LoadingDialog;
import com.lorsalix.mamamia.service.ReminderService;
import com.lorsalix.mamamia.uiCustomVs.view.other.UIFadeTextView;
import com.lorsalix.mamamia.uiCustomVs.view.other.UISwitchCheckBox;
import com.lorsalix.mamamia.uiCustomVs.view.picker.UIPickerView;
import com.lorsalix.mamamia.util.AppDialogs;
import com.lorsalix.mamamia.util.ThemeDrawables;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Activity that owns the settings rows, the ringtone download flow and the volume tracking; it
 * relies on HandlerAct for postTask and postTaskDelayed to run callbacks later on the activity's
 * handler.
 */
public class ReminderPerformanceAct extends HandlerAct
{
    /**
     * Worker that fetches the ringtone description list, kept in a field so onBackPressed can
     * interrupt it.
     */
    private Thread          descriptionThread;
    /**
     * Built anew each time the volume row is tapped; VolumeKeyReceiver reads it to move the seek
     * bar while it is showing.
     */
    private Dialog          volumeDialog;
    /**
     * Set in onServiceConnected, so it is null until the asynchronous bind completes; the ringtone
     * preview calls check for that before using it.
     */
    private ReminderService reminderService;
    /**
     * Passed to bindService in initSettingViews and to unbindService in onDestroy; it must be the
     * same instance both times.
     */
    private ServiceConnection serviceConnection;
    /**
     * Assigned in onCreate before initSettingViews runs, because that method reads the music
     * stream volume from it to fill the volume row.
     */
    private AudioManager audioManager;
    /**
     * Kept as a field so onDestroy can remove the exact listener instance that was added to the
     * decor view.
     */
    private ViewTreeObserver.OnGlobalLayoutListener volumeLayoutListener;
    /**
     * Registered in onCreate for volume change broadcasts and unregistered in onDestroy.
     */
    private VolumeKeyReceiver volumeReceiver;

    /**
     * Preference keys; within this file only ReminderSettings reads or writes them.
     */
    public static final String KEY_USE_DEFAULT      = "REMINDER_KEY_IS_USE_DEFAULT";
    public static final String KEY_VIBRATE          = "REMINDER_KEY_IS_VIBRATE";
    public static final String KEY_SNOOZE_LENGTH    = "REMINDER_KEY_SNOOZE_LENGTH";
    public static final String KEY_SILENCE_AFTER    = "REMINDER_KEY_SILENCE_AFTER";
    public static final String KEY_RINGTONE         = "REMINDER_KEY_RINGTONE";
    public static final String KEY_ACCESS_TIME      = "REMINDER_KEY_ACCESS_TIME";
    public static final String KEY_VOLUME           = "REMINDER_KEY_VOLUME";

    /**
     * Fallback values for the boolean preferences: use-default starts off and vibrate starts on
     * when nothing has been stored yet.
     */
    public static final boolean FLAG_DEFAULT_ON     = true;
    public static final boolean FLAG_DEFAULT_OFF    = false;
    /**
     * 10 * 60 * 1000 = 600000 ms, ten minutes; the snooze picker preselects the matching literal
     * 10 while use-default is checked.
     */
    public static final long DEFAULT_SNOOZE_MS      = 10 * 60 * 1000;
    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes; the silence picker preselects the matching literal
     * 5 while use-default is checked.
     */
    public static final long DEFAULT_SILENCE_MS     = 5 * 60 * 1000;
	/**
	 * Two hours (7200000 ms) in test mode and 0 otherwise; outside test mode initSettingViews also
	 * hides the access row and stores 0.
	 */
	public static final long DEFAULT_ACCESS_TIME_MS = MamaMiaCommon.isTestMode() ? 2 * 60 * 60 * 1000 : 0;
    /**
     * Values stored under KEY_RINGTONE in place of a file name; any other stored value is taken as
     * the name of a file in ringtoneDir.
     */
    public static final String RINGTONE_NONE        = "None";
    public static final String RINGTONE_INTERNAL    = "Internal";

    /**
     * Builds the screen in a fixed order: audio manager, title bar, setting rows and service bind,
     * then the online ringtone check, then the volume receiver.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_reminder_performance);

        // Must come before initSettingViews, which calls audioManager when it fills the volume
        // text.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        initTitleBar();
        initSettingViews();
        // The callback runs only when the online list names files that are missing locally; it
        // asks the user whether to download them.
        loadRingtoneList(new RingtoneListCallback() {
            @Override
            public void onListLoaded(final int version, final List<String> ringtones) {
                // The primary choice starts the downloads, and the secondary choice only records
                // the event and refreshes the ringtone label.
                AppDialogs.showNormalDialog(false, ReminderPerformanceAct.this, new AppDialogs.ChoiceCallback() {
                    @Override
                    public void onPrimary() {
                        // Without a network connection nothing is downloaded; the user gets a
                        // toast and the row is refreshed.
                        if (RequestThread.isNetworkAvailable(ReminderPerformanceAct.this)) {
                            // Counts files that finished downloading; each increment happens
                            // inside a posted task, and the count drives both the percentage and
                            // the final dismissal.
                            final AtomicInteger completeNum = new AtomicInteger(0);

                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ReminderPerformanceAct.UpdateRingtoneDialog.OK");

                            // Progress dialog whose message shows the percentage of files done,
                            // starting at 0%.
                            final LoadingDialog loading = new LoadingDialog(ReminderPerformanceAct.this);
                            loading.show();
                            loading.setMessage("0%");
                            loading.setContentBackgroundColor(Color.TRANSPARENT);

                            // Requests each missing entry in turn from a background thread, so the
                            // UI thread stays free while the dialog updates.
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        for (final String item : ringtones) {
                                            // Derives the server file name from the entry, e.g.
                                            // "desc:12{Lullaby.mp3}" gives the number 12 between
                                            // "desc:" and "{", plus the extension from the last
                                            // "." to the last "}", so "r12.mp3".
                                            String onlineItem = "r" + Integer.parseInt(item.substring("desc:".length(), item.indexOf("{"))) +
                                                    item.substring(item.lastIndexOf("."), item.lastIndexOf("}"));
                                            // The download lands in a temporary file named after
                                            // the whole entry plus ".temp"; loadRingtoneList has
                                            // already checked that this path stays inside
                                            // ringtoneDir.
                                            final String tempPath = MamaMiaCommon.ringtoneDir + item + ".temp";
                                            MamaMiaCommon.downloadFile("http://com-lorsalix-public.oss-cn-shanghai.aliyuncs.com/product/MyBaby/res/ringtones/" + onlineItem, false, tempPath, new MamaMiaCommon.DownloadProgressListener() {
                                                @Override
                                                public boolean onProgress(final long downloaded, final long total) {
                                                    // Progress reports are handed to postTask, so the
                                                    // rename, counter and dialog updates run on the
                                                    // activity's handler rather than on the download
                                                    // side.
                                                    postTask(new CommonUtils.Callback() {
                                                        @Override
                                                        public void onResult() {
                                                            // Only the report where downloaded equals total
                                                            // finishes a file; earlier progress reports change
                                                            // nothing.
                                                            if (downloaded == total) {
                                                                // Remove ringtone id from file name
                                                                String downloadSuccessName = item.substring(item.indexOf("{") + 1, item.indexOf("}"));
                                                                // Gives the file its final name, e.g. the temp file
                                                                // of "desc:12{Lullaby.mp3}" becomes "Lullaby.mp3",
                                                                // which is the name loadRingtoneList checks, so the
                                                                // entry is not offered again next time.
                                                                FileUtils.renameFile(tempPath, MamaMiaCommon.ringtoneDir + downloadSuccessName);
                                                                completeNum.incrementAndGet();
                                                                // Formats the share done with two decimals and keeps
                                                                // the two digits after "0.", e.g. 1 of 4 gives
                                                                // "0.25", shown as "25%"; 1 of 20 gives "0.05",
                                                                // which becomes "5%" after the leading zero is
                                                                // dropped.
                                                                String percent = String.format("%.2f", (float) completeNum.get() / ringtones.size()).substring(2, 4) + "%";
                                                                if (percent.substring(0, 1).equals("0")) {
                                                                    percent = percent.substring(1);
                                                                }
                                                                loading.setMessage(percent);
                                                                // Once every listed file has been counted, the
                                                                // dialog closes and the ringtone label is refreshed.
                                                                if (completeNum.get() == ringtones.size()) {
                                                                    if (loading.isShowing()) {
                                                                        loading.dismiss();
                                                                    }
                                                                    updateRingtoneRow();
                                                                }
                                                            }
                                                        }
                                                    });

                                                    return true;
                                                }

                                                // On a failed download the dialog closes, a toast
                                                // reports it and the whole activity finishes.
                                                @Override
                                                public void onDownloadFailed(int errorCode) {
                                                    postTask(new CommonUtils.Callback() {
                                                        @Override
                                                        public void onResult() {
                                                            if (loading.isShowing()) {
                                                                loading.dismiss();
                                                            }
                                                            Toast.makeText(ReminderPerformanceAct.this, getResources().getString(R.string.update_ringtone_failed), Toast.LENGTH_SHORT).show();
                                                            finish();
                                                        }
                                                    });
                                                }
                                            }, -1);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }.start();
                        } else {
                            // Without a network connection the downloads are skipped; the toast
                            // tells the user, and the row still gets its label and click handler.
                            Toast.makeText(ReminderPerformanceAct.this, getString(R.string.internet_exception), Toast.LENGTH_SHORT).show();
                            updateRingtoneRow();
                        }
                    }
                    @Override
                    public void onSecondary() {
                        // Declining the download only records the choice; the ringtone row is
                        // still refreshed so it gets its label and click handler.
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ReminderPerformanceAct.UpdateRingtoneDialog.Cancel");
                        updateRingtoneRow();
                    }
                }, getResources().getString(R.string.update_ringtone), null);
            }
        });

        // Listens for the platform volume change broadcast so the volume text and open seek bar
        // follow changes made outside this screen's own controls.
        volumeReceiver = new VolumeKeyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(volumeReceiver, filter);
        // Hardware volume keys on this screen adjust the music stream, the same stream the volume
        // row shows and stores.
        getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Downloads the online description list on a worker thread and reports only the entries whose
     * files are not yet in the ringtone folder. Every path ends by calling updateRingtoneRow on the
     * UI thread, either directly or through the listener.
     */
    private void loadRingtoneList(final RingtoneListCallback listener) {
        // The folder must exist before validateRingtone lists it and before downloads are renamed
        // into it.
        ReminderSettings.ensureRingtoneFolder();
        // validateRingtone falls back to the internal ringtone if the stored file is gone. The
        // service is bound asynchronously in initSettingViews, so it may still be null here,
        // in which case nothing plays.
        if ( ReminderSettings.validateRingtone() && reminderService != null ) {
            reminderService.playRingtone();
        }

        // Without a network connection the listener is never called; only the row refresh runs.
        if ( !RequestThread.isNetworkAvailable(this) ) {
            updateRingtoneRow();
        } else {
            descriptionThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Fetches the whole description text into memory in one call on this
                        // worker thread.
                        ByteBuffer descContent = MamaMiaCommon.downloadBuffer("http://com-lorsalix-public.oss-cn-shanghai.aliyuncs.com/product/MyBaby/res/ringtones/description.txt", false, null);
                        // Copies the buffer from position 0 for its full capacity, so capacity is
                        // taken as the content length.
                        byte[] content = new byte[descContent.capacity()];
                        descContent.position(0);
                        descContent.get(content, 0, content.length);
                        ByteArrayInputStream input = new ByteArrayInputStream(content);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                        String line = null;

                        List<String> online = new ArrayList<String>();
                        int version = 0;
                        // A line starting with "version" yields the second whitespace token as the
                        // version, e.g. "version 3" gives 3; any line containing "desc:" is kept
                        // whole as an entry.
                        while ( (line = reader.readLine()) != null ) {
                            if ( line.startsWith("version") ) {
                                version = Integer.parseInt(line.split("\\s+")[1]);
                            } else if ( line.contains("desc:") ) {
                                online.add(line);
                            }
                        }

                        final List<String> missing = new ArrayList<String>();
                        for ( String item : online ) {
                            // The final file name is the text between the first "{" and the first
                            // "}" of the entry.
                            String name = item.substring(item.indexOf("{") + 1, item.indexOf("}"));
                            // An entry is dropped if its final name or its temp path would resolve
                            // outside ringtoneDir, e.g. a name containing "../".
                            if ( !isInsideRingtoneDir(name) || !isInsideRingtoneDir(item + ".temp") ) {
                                continue;
                            }
                            // Only entries whose final file is absent are reported as missing.
                            if ( !new File(MamaMiaCommon.ringtoneDir + name).exists() ) {
                                missing.add(item);
                            }
                        }

                        // When nothing is missing, the row is refreshed and no dialog is shown.
                        if ( missing.size() == 0 ) {
                            postTask(new CommonUtils.Callback() {
                                @Override
                                public void onResult() {
                                    updateRingtoneRow();
                                }
                            });
                            return;
                        }

                        // Copied into a final local so the anonymous callback can capture it.
                        final int versionDup = version;
                        postTask(new CommonUtils.Callback() {
                            @Override
                            public void onResult() {
                                listener.onListLoaded(versionDup, missing);
                            }
                        });
                        return;
                    }
                    catch ( Exception e )
                    {
                        // Any failure, such as a download error or an entry without braces, is
                        // logged and the code falls through to the row refresh below.
                        Logger.error("MamaMiaEngine.Exception", e.toString());
                    }

                    // Reached only after an exception, because both successful paths return
                    // earlier.
                    postTask(new CommonUtils.Callback() {
                        @Override
                        public void onResult() {
                            updateRingtoneRow();
                        }
                    });
                }
            });
            descriptionThread.start();
        }
    }

    /**
     * Resolves both the folder and the folder plus name to canonical paths and accepts the name
     * only if the result lies strictly below the folder, e.g. "a/../../x" climbs above it and is
     * rejected; any IOException also rejects.
     */
    private static boolean isInsideRingtoneDir(String name) {
        try {
            File base = new File(MamaMiaCommon.ringtoneDir).getCanonicalFile();
            File target = new File(MamaMiaCommon.ringtoneDir + name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Interrupts the description worker before leaving; the thread stops early only if the call it
     * is blocked in reacts to interruption.
     */
    @Override
    public void onBackPressed()
    {
        if ( descriptionThread != null )
            descriptionThread.interrupt();
        super.onBackPressed();
    }

    /**
     * The title bar gets a tinted back icon, a hidden right icon and the performance title.
     */
    private void initTitleBar()
    {
        ImageView back = (ImageView)findViewById(R.id.leftIcon);
        back.setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_back));
        // The back button records the tap and goes through onBackPressed, so the description
        // worker is interrupted here as well.
        findViewById(R.id.leftLayout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.ReminderPerformanceAct.Back");
                Analytics.onEvent(ReminderPerformanceAct.this, "ReminderPerformanceAct_Back");
                onBackPressed();
            }
        });
        // INVISIBLE, not GONE, so the icon keeps its space and the title stays centered.
        findViewById(R.id.rightIcon).setVisibility(View.INVISIBLE);
        TextView title = (TextView)findViewById(R.id.captionTitle);
        title.setText(getResources().getString(R.string.reminders_performance));
    }

    /**
     * Sets the ringtone label and installs a fresh click handler, replacing any earlier one;
     * getRingtoneName validates first and may reset a vanished file to the internal ringtone.
     */
    private void updateRingtoneRow() {
        ViewGroup ringtoneLayout = (ViewGroup)findViewById(R.id.ringtoneLayout);
        final UIFadeTextView ringtoneDesc = (UIFadeTextView)findViewById(R.id.ringtoneDesc);
        ringtoneDesc.setText(ReminderSettings.getRingtoneName());

        ringtoneLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The use-default state is read when the row is tapped, not when the handler is
                // installed.
                final UISwitchCheckBox useDefault = (UISwitchCheckBox)findViewById(R.id.useDefaultCheck);
                boolean isDefaultOn = useDefault.isChecked();
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.ReminderPerformanceAct.AlarmName.Pop");
                Analytics.onEvent(ReminderPerformanceAct.this, "ReminderPerformanceAct_AlarmName_Pop");

                // The folder is listed on every tap, so files downloaded after the handler was
                // installed still appear.
                final String[] originalRingtones = ReminderSettings.getRingtoneFileNames();
                String internalName = getResources().getString(R.string.ringInternal);
                // When a file's name already contains the internal label, no separate internal
                // entry is added to the choices.
                boolean hasInternal = false;
                for ( String fileName : originalRingtones ) {
                    if ( fileName.contains(internalName) ) {
                        hasInternal = true;
                        break;
                    }
                }
                // Choices are None, then Internal unless a file already covers it, then each file
                // name, e.g. Rain.mp3 and Bells.ogg without an internal file give None, Internal,
                // Rain, Bells.
                String[] options;
                if ( hasInternal ) {
                    options = new String[originalRingtones.length + 1];
                } else {
                    options = new String[originalRingtones.length + 2];
                }
                options[0] = getResources().getString(R.string.ringtoneNameNone);
                if ( !hasInternal ) {
                    options[1] = internalName;
                }
                // File labels start at index 1 or 2 depending on whether the Internal slot was
                // added, and drop everything from the last ".".
                for (int i = 0; i < originalRingtones.length; i++) {
                    options[i + (hasInternal ? 1 : 2)] = originalRingtones[i].substring(0, originalRingtones[i].lastIndexOf("."));
                }
                // With use-default on, the picker starts on the internal label whatever file is
                // stored.
                final String originalRingtone = isDefaultOn ? internalName : ReminderSettings.getRingtoneName();
                AppDialogs.showStringPicker(ReminderPerformanceAct.this, getResources().getString(R.string.reminders_ringtone), options, originalRingtone, new UIPickerView.OnStringPickedListener() {
                    @Override
                    public void onStringPicked(String text) {
                        // A picked text of "Cancel" is treated as dismissal and only recorded.
                        if ( text.compareTo("Cancel") == 0 ) {
                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ReminderPerformanceAct.AlarmName.Pop.Cancel");
                        } else { // On OK
                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ReminderPerformanceAct.AlarmName.Pop.Apply");
                            // With use-default on, picking the preselected internal label changes
                            // nothing; every other pick is applied.
                            if ( !isDefaultOn || originalRingtone.compareTo(text) != 0 ) {
                                String resetPoint = null;
                                // Silent
                                if ( text.compareTo(options[0]) == 0 ) {
                                    // Choosing None or Internal turns use-default off if it was
                                    // on, so the explicit choice is not masked by getRingtone.
                                    if ( isDefaultOn ) {
                                        useDefault.setChecked(false);
                                    }
                                    resetPoint = RINGTONE_NONE;
                                }
                                // Default ringtone
                                else if ( text.compareTo(options[1]) == 0 ) {
                                    if ( isDefaultOn ) {
                                        useDefault.setChecked(false);
                                    }
                                    resetPoint = RINGTONE_INTERNAL;
                                } else {
                                    // A file label maps back to the first file name containing it,
                                    // e.g. Rain to Rain.mp3; use-default is cleared only when that
                                    // pick differs from the preselected one.
                                    for ( String fileName : originalRingtones ) {
                                        if ( fileName.contains(text) ) {
                                            if ( originalRingtone.compareTo(text) != 0 ) {
                                                useDefault.setChecked(false);
                                            }
                                            resetPoint = fileName;
                                            break;
                                        }
                                    }
                                }
                                // When no file matched, nothing is stored and the label stays as
                                // it was.
                                if ( resetPoint != null ) {
                                    ReminderSettings.setRingtone(resetPoint);
                                    ringtoneDesc.setText(text);
                                    // This previews the new choice once the service is bound.
                                    if ( reminderService != null )
                                        reminderService.playRingtone();
                                }
                            }
                        }
                    }
                }, new DialogInterface.OnKeyListener() {
                    // Volume keys pressed while the picker is open update the stored and shown
                    // volume.
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        switch ( keyCode ) {
                            case KeyEvent.KEYCODE_VOLUME_UP:
                            case KeyEvent.KEYCODE_VOLUME_DOWN:
                                syncVolumeDisplay();
                                break;
                        }
                        // Returning false leaves the key unconsumed, so the dialog's normal key
                        // handling still runs.
                        return false;
                    }
                }, true, 0);
            }
        });
    }

    /**
     * On return to the screen, a stored ringtone file that is gone gets reset to the internal one;
     * it is then previewed if the service is bound, and the label is refreshed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // validateRingtone returns false both when the stored file is missing and when the folder
        // is empty, and in both cases it has already stored the internal ringtone.
        if ( !ReminderSettings.validateRingtone() ) {
            if ( reminderService != null ) {
                reminderService.playRingtone();
            }
            updateRingtoneRow();
        }
    }

    /**
     * Reads the settings once to fill every row, then wires the toggles, row clicks, layout
     * listeners and service binding.
     */
    private void initSettingViews()
    {
        final boolean isUseDefault = ReminderSettings.isUseDefault();

        final ViewGroup useDefaultLayout    = (ViewGroup)findViewById(R.id.useDefaultLayout);
        final ViewGroup snoozeLenLayout     = (ViewGroup)findViewById(R.id.snoozeLenLayout);
        final ViewGroup silenceAfterLayout  = (ViewGroup)findViewById(R.id.silenceAfterLayout);
		final ViewGroup accessTimeLayout    = (ViewGroup)findViewById(R.id.accessTimeLayout);
        final ViewGroup ringtoneLayout      = (ViewGroup)findViewById(R.id.ringtoneLayout);
        final ViewGroup volumeLayout        = (ViewGroup)findViewById(R.id.volumeLayout);
        final ViewGroup vibrateLayout       = (ViewGroup)findViewById(R.id.vibrateLayout);
		// Outside test mode the access row is hidden and the stored access time is forced to 0, so
		// later visibility checks skip the access row's work.
		if ( !MamaMiaCommon.isTestMode() ) {
			accessTimeLayout.setVisibility(View.GONE);
			ReminderSettings.setAccessTime(0);
		}

        // Each row gets a pressed-state background in the theme's quinary color over a transparent
        // base.
        useDefaultLayout.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(), Color.TRANSPARENT));
        snoozeLenLayout.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(), Color.TRANSPARENT));
        silenceAfterLayout.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(), Color.TRANSPARENT));
        if ( accessTimeLayout.getVisibility() == View.VISIBLE ) {
			accessTimeLayout.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(), Color.TRANSPARENT));
		}
        ringtoneLayout.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(), Color.TRANSPARENT));
        volumeLayout.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(), Color.TRANSPARENT));
        vibrateLayout.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(), Color.TRANSPARENT));

        final UISwitchCheckBox useDefaultCheck  = (UISwitchCheckBox)findViewById(R.id.useDefaultCheck);
        final UISwitchCheckBox vibrateCheck     = (UISwitchCheckBox)findViewById(R.id.vibrateCheck);

        // Vibrate is shown as on whenever use-default is on, whatever flag is stored.
        useDefaultCheck.setChecked(isUseDefault);
        vibrateCheck.setChecked(isUseDefault || ReminderSettings.isVibrate());

        final UIFadeTextView useDefaultDesc     = (UIFadeTextView)findViewById(R.id.useDefaultDesc);
        final UIFadeTextView snoozeLenDesc      = (UIFadeTextView)findViewById(R.id.snoozeLenDesc);
        final UIFadeTextView silenceAfterDesc   = (UIFadeTextView)findViewById(R.id.silenceAfterDesc);
		final UIFadeTextView accessTimeDesc   	= (UIFadeTextView)findViewById(R.id.accessTimeDesc);
        final UIFadeTextView ringtoneDesc       = (UIFadeTextView)findViewById(R.id.ringtoneDesc);
        final UIFadeTextView volumeDesc         = (UIFadeTextView)findViewById(R.id.volumeDesc);
        final UIFadeTextView vibrateDesc        = (UIFadeTextView)findViewById(R.id.vibrateDesc);

        useDefaultDesc.setText(getResources().getString(isUseDefault ? R.string.check_on : R.string.check_off));
        vibrateDesc.setText(getResources().getString(isUseDefault ? R.string.check_on : ReminderSettings.isVibrate() ? R.string.check_on : R.string.check_off));
        snoozeLenDesc.setText(ReminderSettings.formatSnoozeText(isUseDefault));
        silenceAfterDesc.setText(ReminderSettings.formatSilenceText(isUseDefault));
		if ( accessTimeLayout.getVisibility() == View.VISIBLE ) {
			accessTimeDesc.setText(ReminderSettings.formatAccessTimeText(isUseDefault));
		}
        // With use-default on, the volume text shows the current music stream level; otherwise it
        // shows the stored level.
        volumeDesc.setText(String.valueOf(isUseDefault ? audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : ReminderSettings.getVolume()));

        snoozeLenDesc.setTxtGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        silenceAfterDesc.setTxtGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		if ( accessTimeLayout.getVisibility() == View.VISIBLE ) {
			accessTimeDesc.setTxtGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		}
        ringtoneDesc.setTxtGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        volumeDesc.setTxtGravity(Gravity.END | Gravity.CENTER_VERTICAL);

        // Stores the new use-default state, updates every dependent label and schedules a reminder
        // reload.
        useDefaultCheck.addListener(new UISwitchCheckBox.ToggleListener()
        {
            @Override
            public void onToggled(boolean isChecked)
            {
                ReminderSettings.setUseDefault(isChecked);
                Uri dataUri = ReminderSettings.getRingtoneUri();
                useDefaultDesc.setText(getResources().getString(isChecked ? R.string.check_on : R.string.check_off));
                // The reload is delayed inside rescheduleReminder, so the label updates below are
                // not held up by it.
                rescheduleReminder();

                if ( isChecked ) {
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Check.ReminderPerformanceAct.DefSet");
                    Analytics.onEvent(ReminderPerformanceAct.this, "ReminderPerformanceAct_DefSet");

                    snoozeLenDesc.setText(ReminderSettings.formatSnoozeText(true));
                    silenceAfterDesc.setText(ReminderSettings.formatSilenceText(true));
					if ( accessTimeLayout.getVisibility() == View.VISIBLE ) {
						accessTimeDesc.setText(ReminderSettings.formatAccessTimeText(true));
					}
                    volumeDesc.setText(String.valueOf(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)));
                    // Turning defaults on forces the vibrate switch on; turning them off restores
                    // the stored vibrate flag.
                    vibrateCheck.setChecked(true);
                } else {
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Uncheck.ReminderPerformanceAct.DefSet");
                    Analytics.onEvent(ReminderPerformanceAct.this, "ReminderPerformanceAct_DefSet_Uncheck");

                    snoozeLenDesc.setText(ReminderSettings.formatSnoozeText(false));
                    silenceAfterDesc.setText(ReminderSettings.formatSilenceText(false));
					if ( accessTimeLayout.getVisibility() == View.VISIBLE ) {
						accessTimeDesc.setText(ReminderSettings.formatAccessTimeText(false));
					}
                    volumeDesc.setText(String.valueOf(ReminderSettings.getVolume()));
                    vibrateCheck.setChecked(ReminderSettings.isVibrate());
                }

                ringtoneDesc.setText(isChecked ? getResources().getString(R.string.ringInternal) : ReminderSettings.getRingtoneName());
                if ( dataUri != ReminderSettings.getRingtoneUri() && reminderService != null ) {
                    reminderService.playRingtone();
                }
            }
        });

        // Keeps the vibrate flag and use-default consistent, since the defaults imply vibration.
        vibrateCheck.addListener(new UISwitchCheckBox.ToggleListener()
        {
            @Override
            public void onToggled(boolean isChecked)
            {
                vibrateDesc.setText(getResources().getString(isChecked ? R.string.check_on : R.string.check_off));
                // Turning vibration off stores false and clears use-default, because the defaults
                // include vibration.
                if ( !isChecked ) {
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Uncheck.ReminderPerformanceAct.Vibrate");
                    Analytics.onEvent(ReminderPerformanceAct.this, "ReminderPerformanceAct_Vibrate_Uncheck");

                    ReminderSettings.setVibrate(false);
                    useDefaultCheck.setChecked(false);
                } else {
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Check.ReminderPerformanceAct.Vibrate");
                    Analytics.onEvent(ReminderPerformanceAct.this, "ReminderPerformanceAct_Vibrate");

                    // Turning vibration on stores true only when defaults are off; under defaults
                    // the stored flag is left as it is.
                    if ( !ReminderSettings.isUseDefault() ) {
                        ReminderSettings.setVibrate(true);
                    }
                }
            }
        });

        // One handler serves every row and dispatches on the tapped view's id; use-default and the
        // unit labels are read afresh on each tap.
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(final View v) {
                final boolean isUseDef      = useDefaultCheck.isChecked();
                String hour = getResources().getString(R.string.time_hour);
                String hours = getResources().getString(R.string.time_plural_hour);
                String min = getResources().getString(R.string.time_minute);
                String mins = getResources().getString(R.string.time_plural_minute);
                switch (v.getId())
                {
                    // Tapping the row flips its switch, which in turn runs the switch's own
                    // listener logic.
                    case R.id.useDefaultLayout:
                        useDefaultCheck.setChecked(!useDefaultCheck.isChecked());
                        break;
                    case R.id.snoozeLenLayout: {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.ReminderPerformanceAct.PauseTime.Pop");
                        Analytics.onEvent(ReminderPerformanceAct.this, "ReminderPerformanceAct_PauseTime_Pop");
                        // The preselected value is 10 under defaults, otherwise the stored ms /
                        // 60000, e.g. 900000 gives 15, shown as "15 mins"; only 1 uses the
                        // singular unit.
                        int length = isUseDef ? 10 : (int) (ReminderSettings.getSnoozeLength() / (1000 * 60));

                        final int originalSnoozeLength = length;
                        AppDialogs.showStringPicker(ReminderPerformanceAct.this, getResources().getString(R.string.reminders_snoozing_length),
                                new String[]{"1 " + min, "2 " + mins, "3 " + mins, "4 " + mins, "5 " + mins, "10 " + mins, "15 " + mins, "20 " + mins, "25 " + mins, "30 " + mins},
                                length + " " + (length > 1 ? mins : min),
                                new UIPickerView.OnStringPickedListener() {
                                    @Override
                                    public void onStringPicked(String text) {
                                        if (text.compareTo("Cancel") == 0) {
                                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ReminderPerformanceAct.PauseTime.Pop.Cancel");
                                            Analytics.onEvent(ReminderPerformanceAct.this, "ReminderPerformanceAct_PauseTime_Pop_Cancel");
                                        } else {
                                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ReminderPerformanceAct.PauseTime.Pop.Apply");
                                            Analytics.onEvent(ReminderPerformanceAct.this, "ReminderPerformanceAct_PauseTime_Pop_Apply");
                                            // Strips the unit to leave the number, e.g. "15 mins"
                                            // becomes "15"; the plural is removed first so its
                                            // singular part is not left behind.
                                            if (text.contains(" " + mins)) {
                                                text = text.replace(" " + mins, "");
                                            }
                                            if (text.contains(" " + min)) {
                                                text = text.replace(" " + min, "");
                                            }
                                            // With defaults off, the pick is stored as minutes *
                                            // 60000 and a reload is scheduled only if the number
                                            // changed; with defaults on, only a different number
                                            // clears use-default, stores and reloads.
                                            if (!isUseDef) {
                                                ReminderSettings.setSnoozeLength(Integer.valueOf(text) * 60 * 1000);
                                                snoozeLenDesc.setText(ReminderSettings.formatSnoozeText(false));
                                                if (originalSnoozeLength != Integer.valueOf(text)) {
                                                    rescheduleReminder();
                                                }
                                            } else if (originalSnoozeLength != Integer.valueOf(text)) {
                                                useDefaultCheck.setChecked(false);
                                                ReminderSettings.setSnoozeLength(Integer.valueOf(text) * 60 * 1000);
                                                snoozeLenDesc.setText(ReminderSettings.formatSnoozeText(false));
                                                rescheduleReminder();
                                            }
                                        }
                                    }
                                }, null, true, 1);
                        break;
                    }
                    case R.id.silenceAfterLayout: {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.ReminderPerformanceAct.AlarmTime.Pop");
                        Analytics.onEvent(ReminderPerformanceAct.this, "ReminderPerformanceAct_AlarmTime_Pop");
                        // Same flow as the snooze picker, with 5 as the preselected value under
                        // defaults and the silence-after setting as the target.
                        int length = isUseDef ? 5 : (int) (ReminderSettings.getSilenceAfter() / (1000 * 60));

                        final int originalSilenceLength = length;
                        AppDialogs.showStringPicker(ReminderPerformanceAct.this, getResources().getString(R.string.reminders_silence_after),
                                new String[]{"1 " + min, "2 " + mins, "3 " + mins, "4 " + mins, "5 " + mins, "10 " + mins, "15 " + mins, "20 " + mins, "25 " + mins, "30 " + mins},
                                length + " " + (length > 1 ? mins : min),
                                new UIPickerView.OnStringPickedListener() {
                                    @Override
                                    public void onStringPicked(String text) {
                                        if (text.compareTo("Cancel") == 0) {
                                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ReminderPerformanceAct.AlarmTime.Pop.Cancel");
                                        } else {
                                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ReminderPerformanceAct.AlarmTime.Pop.Apply");
                                            if (text.contains(" " + mins)) {
                                                text = text.replace(" " + mins, "");
                                            }
                                            if (text.contains(" " + min)) {
                                                text = text.replace(" " + min, "");
                                            }
                                            if (!isUseDef) {
                                                ReminderSettings.setSilenceAfter(Integer.valueOf(text) * 60 * 1000);
                                                silenceAfterDesc.setText(ReminderSettings.formatSilenceText(false));
                                                if (originalSilenceLength != Integer.valueOf(text)) {
                                                    rescheduleReminder();
                                                }
                                            } else if (originalSilenceLength != Integer.valueOf(text)) {
                                                useDefaultCheck.setChecked(false);
                                                ReminderSettings.setSilenceAfter(Integer.valueOf(text) * 60 * 1000);
                                                silenceAfterDesc.setText(ReminderSettings.formatSilenceText(false));
                                                rescheduleReminder();
                                            }
                                        }
                                    }
                                }, null, true, 1);
                        break;
                    }
					case R.id.accessTimeLayout: {
                        // Under defaults the access picker starts from DEFAULT_ACCESS_TIME_MS,
                        // otherwise from the stored value.
                        long time = isUseDef ? DEFAULT_ACCESS_TIME_MS : ReminderSettings.getAccessTime();
						long minutes = time / (1000 * 60);
						String timeStr;

						// Builds the preselected label from whole minutes, e.g. 7200000 ms is 120
						// minutes, shown as "2 hours"; 900000 ms is "15 mins", and 0 is "0 min".
						if ( minutes >= 60 ) {
							int hourCount = (int)(minutes / 60);
							if ( time == 60000L * minutes ) {
								timeStr = (hourCount > 1) ? (hourCount + " " + hours) : (hourCount + " " + hour);
							} else {
								int minuteCount = (int)(minutes % 60);
								timeStr = (hourCount > 1) ? (hourCount + " " + hours) : (hourCount + " " + hour);
								timeStr += (minuteCount > 1) ? (minuteCount + " " + mins) : (minuteCount + " " + min);
							}
						} else {
							timeStr = minutes > 1 ? minutes + " " + mins : minutes + " " + min;
						}

						final long originalTime = time;
						final String originSelectedStr = timeStr;
						AppDialogs.showStringPicker(ReminderPerformanceAct.this, getResources().getString(R.string.reminders_access_time),
								new String[]{"5 " + mins, "10 " + mins, "15 " + mins, "30 " + mins, "45 " + mins, "1 " + hour, "2 " + hours, "3 " + hours, "4 " + hours, "5 " + hours, "6 " + hours, "12 " + hours, "24 " + hours},
								timeStr,
								new UIPickerView.OnStringPickedListener() {
									@Override
									public void onStringPicked(String text) {
										if (text.compareTo("Cancel") != 0) {
											// Starts at -1 and stays there when the picked text
											// carries neither a minute nor an hour unit.
											long time = -1;
											// Minute picks become minutes * 60000, e.g. "45 mins"
											// gives 2700000.
											if (text.contains(" " + mins) || text.contains(" " + min)) {
												if (text.contains(" " + mins)) {
													text = text.replace(" " + mins, "");
												}
												if (text.contains(" " + min)) {
													text = text.replace(" " + min, "");
												}
												time = Integer.valueOf(text) * 60 * 1000;
											} else if ( text.contains(" " + hours) || text.contains(" " + hour) ) {
												if (text.contains(" " + hours)) {
													text = text.replace(" " + hours, "");
												}
												if (text.contains(" " + hour)) {
													text = text.replace(" " + hour, "");
												}
												// Hour picks are parsed as a float and scaled to ms,
												// e.g. "12 hours" gives 43200000.
												time = (long)(Float.valueOf(text) * 60 * 60 * 1000);
											}
											if ( originalTime != -1 ) {
												if (!isUseDef) {
													ReminderSettings.setAccessTime(time);
													if ( accessTimeLayout.getVisibility() == View.VISIBLE )
														accessTimeDesc.setText(ReminderSettings.formatAccessTimeText(false));
													if (originSelectedStr.compareTo(text) != 0) {
														rescheduleReminder();
													}
												} else if (originSelectedStr.compareTo(text) != 0) {
													useDefaultCheck.setChecked(false);
													ReminderSettings.setAccessTime(time);
													if ( accessTimeLayout.getVisibility() == View.VISIBLE )
														accessTimeDesc.setText(ReminderSettings.formatAccessTimeText(false));
													rescheduleReminder();
												}
											}
										}
									}
								}, null, true, 1);
						break;
					}
                    // Opens a dialog with a seek bar over the music stream's full range, starting
                    // at the stored volume.
                    case R.id.volumeLayout: {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.ReminderPerformanceAct.AlarmVolume.Pop");
                        Analytics.onEvent(ReminderPerformanceAct.this, "ReminderPerformanceAct_AlarmVolume_Pop");
                        int volume = ReminderSettings.getVolume();
                        // The stream's maximum becomes the seek bar's maximum, so each seek bar
                        // step is one stream step.
                        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                        // A new dialog replaces the field each time, so the receiver always looks
                        // at the latest one.
                        volumeDialog = new CommonUtils.SafeDialog(ReminderPerformanceAct.this, R.style.NormalDialog);
                        View dialog = LayoutInflater.from(ReminderPerformanceAct.this).inflate(R.layout.dialog_volume, null);

                        int color = ThemeDrawables.ThemeColors.getAlternateColor();
                        Drawable vOff = new ThemeDrawables.TintedBitmapDrawable(getResources(), R.drawable.ic_volume_off, color);
                        Drawable vDown = new ThemeDrawables.TintedBitmapDrawable(getResources(), R.drawable.ic_volume_down, color);
                        Drawable vUp = new ThemeDrawables.TintedBitmapDrawable(getResources(), R.drawable.ic_volume_up, color);
                        final ImageView v1 = (ImageView) dialog.findViewById(R.id.v1);
                        ImageView v2 = (ImageView) dialog.findViewById(R.id.v2);
                        v1.setImageDrawable(volume != 0 ? vDown : vOff);
                        v2.setImageDrawable(vUp);

                        SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.seekBar);
                        seekBar.setMax(max);
                        seekBar.setProgress(volume);
                        // The left icon tracks zero versus non-zero on every change, but only user
                        // drags set the stream, so progress set by the receiver does not loop back
                        // into setVolumeLevel.
                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                v1.setImageDrawable(progress != 0 ? vDown : vOff);
                                if ( fromUser ) {
                                    setVolumeLevel(progress);
                                }
                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                        volumeDialog.setContentView(dialog);
                        volumeDialog.setCanceledOnTouchOutside(true);
                        // While the dialog shows, volume keys are consumed and stepped through
                        // adjustVolumeByKey, which keeps the level between 0 and the maximum.
                        volumeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                boolean handled = false;
                                switch ( keyCode ) {
                                    case KeyEvent.KEYCODE_VOLUME_UP:
                                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                                        adjustVolumeByKey(keyCode);
                                        handled = true;
                                        break;
                                }
                                return handled;
                            }
                        });
                        // The dialog window can be null; when present it follows the music stream
                        // and spans the screen width.
                        if ( volumeDialog.getWindow() != null ) {
                            volumeDialog.getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
                            WindowManager.LayoutParams params = volumeDialog.getWindow().getAttributes();
                            params.width = CommonUtils.getScreenWidth(ReminderPerformanceAct.this);
                            volumeDialog.getWindow().setAttributes(params);
                        }
                        volumeDialog.show();

                        break;
                    }
                    case R.id.vibrateLayout:
                        vibrateCheck.setChecked(!vibrateCheck.isChecked());
                        break;
                }
            }
        };
        // Gives the ringtone row its label and click handler right away; loadRingtoneList
        // refreshes it again once the online check ends.
        updateRingtoneRow();
        useDefaultLayout.setOnClickListener(listener);
        snoozeLenLayout.setOnClickListener(listener);
        silenceAfterLayout.setOnClickListener(listener);
		if ( accessTimeLayout.getVisibility() == View.VISIBLE ) {
			accessTimeLayout.setOnClickListener(listener);
		}
        volumeLayout.setOnClickListener(listener);
        vibrateLayout.setOnClickListener(listener);

        final View gap = findViewById(R.id.gap);
        final View bindLayout = findViewById(R.id.bindLayout);
        // One-shot layout pass that sizes the gap view to fill the space left below bindLayout; it
        // removes itself first, using the method name that fits the API level.
        bindLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout()
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    bindLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    bindLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // e.g. a parent of 1200 px and content of 900 px give a 300 px gap; when the
                // content fills or overflows the parent, the gap is left unchanged.
                int parentH = ((ViewGroup)(bindLayout.getParent())).getHeight();
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) gap.getLayoutParams();
                int gapH = parentH - bindLayout.getHeight();
                if ( gapH > 0 ) {
                    param.height = gapH;
                    gap.setLayoutParams(param);
                }
            }
        });

        // Runs on every layout pass of the window, copying the current music volume into the
        // stored setting and the label.
        ViewTreeObserver vto = getWindow().getDecorView().getViewTreeObserver();
        volumeLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ReminderSettings.setVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                volumeDesc.setText(String.valueOf(ReminderSettings.getVolume()));
            }
        };
        vto.addOnGlobalLayoutListener(volumeLayoutListener);

        // The binder is cast to ReminderBinder to reach the service instance; from then on the
        // ringtone previews and reloads can reach it.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                ReminderService.ReminderBinder binder = (ReminderService.ReminderBinder) iBinder;
                reminderService = binder.getService();
            }
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }
        };
        // BIND_AUTO_CREATE starts the service if it is not running; the connection callback fires
        // later, not during this call.
        bindService(new Intent(this, ReminderService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Waits one second, then pauses the service and makes it reload its reminders so they pick up
     * the new settings; each call posts its own delayed task.
     */
    private void rescheduleReminder() {
        postTaskDelayed(new CommonUtils.Callback() {
            @Override
            public void onResult() {
                reminderService.setPaused(true);
                reminderService.reloadReminders();
            }
        }, 1000L);
    }

    /**
     * Releases what onCreate and initSettingViews acquired: the service binding, the decor view
     * listener and the volume receiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded because serviceConnection is assigned only inside initSettingViews.
        if ( serviceConnection != null ) {
            unbindService(serviceConnection);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // This listener is added to the decor view in initSettingViews and must be
            // removed here, or it keeps the activity reachable after destroy.
            getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(volumeLayoutListener);
        } else {
            getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(volumeLayoutListener);
        }
        // Guarded because volumeReceiver is assigned late in onCreate.
        if ( volumeReceiver != null ) {
            unregisterReceiver(volumeReceiver);
        }
    }

    /**
     * Mirrors the current music stream level into the volume text and into the seek bar of an open
     * volume dialog; it does not write the stored setting.
     */
    private class VolumeKeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
                int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                UIFadeTextView volumeDescription = (UIFadeTextView)findViewById(R.id.volumeDesc);
                volumeDescription.setText(String.valueOf(streamVolume));
                // setProgress here reports fromUser as false, so the seek bar listener updates
                // only its icon.
                if ( volumeDialog != null && volumeDialog.isShowing() ) {
                    SeekBar seekBar = (SeekBar)volumeDialog.findViewById(R.id.seekBar);
                    seekBar.setProgress(streamVolume);
                }
            }
        }
    }

    /**
     * ADJUST_SAME with FLAG_PLAY_SOUND plays the feedback sound without changing the level; the
     * current level is then stored and shown.
     */
    private void syncVolumeDisplay() {
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_PLAY_SOUND);
        ReminderSettings.setVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        UIFadeTextView volumeDescription = (UIFadeTextView)findViewById(R.id.volumeDesc);
        volumeDescription.setText(String.valueOf(ReminderSettings.getVolume()));
    }

    /**
     * Moves the music stream one step up or down, skipping the call at the maximum or at 0, then
     * stores and shows the resulting level.
     */
    private void adjustVolumeByKey(int keyCode) {
        if ( keyCode == KeyEvent.KEYCODE_VOLUME_UP ) {
            if ( audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
            }
        } else {
            if ( audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0 ) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
            }
        }
        ReminderSettings.setVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        UIFadeTextView volumeDescription = (UIFadeTextView)findViewById(R.id.volumeDesc);
        volumeDescription.setText(String.valueOf(ReminderSettings.getVolume()));
    }

    /**
     * Sets the stream to the exact seek bar value, then stores and shows that value without
     * reading the stream back.
     */
    private void setVolumeLevel(int volume) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND);
        ReminderSettings.setVolume(volume);

        UIFadeTextView volumeDescription = (UIFadeTextView)findViewById(R.id.volumeDesc);
        volumeDescription.setText(String.valueOf(volume));
    }

    /**
     * Volume keys sync the stored and shown volume and return false without calling super; other
     * keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch ( keyCode ) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                syncVolumeDisplay();
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Receives the parsed version and the missing entries through postTask, after the worker
     * thread has finished parsing.
     */
    public static abstract class RingtoneListCallback {
        public abstract void onListLoaded(int version, List<String> list);
    }

    /**
     * Static accessors that keep every reminder setting in the PreferenceStore singleton; times
     * are in milliseconds.
     */
    public static class ReminderSettings
    {
        /**
         * Defaults to off when nothing has been stored.
         */
        public static boolean isUseDefault()
        {
            return PreferenceStore.getInstance().getBoolean(KEY_USE_DEFAULT, FLAG_DEFAULT_OFF);
        }

        public static void setUseDefault(boolean use)
        {
            PreferenceStore.getInstance().putBoolean(KEY_USE_DEFAULT, use);
        }

        /**
         * Defaults to on when nothing has been stored.
         */
        public static boolean isVibrate()
        {
            return PreferenceStore.getInstance().getBoolean(KEY_VIBRATE, FLAG_DEFAULT_ON);
        }

        public static void setVibrate(boolean vibrate)
        {
            PreferenceStore.getInstance().putBoolean(KEY_VIBRATE, vibrate);
        }

        /**
         * Snooze length in milliseconds, ten minutes by default.
         */
        public static long getSnoozeLength() {
            return PreferenceStore.getInstance().getLong(KEY_SNOOZE_LENGTH, DEFAULT_SNOOZE_MS);
        }

        public static void setSnoozeLength(long time) {
            PreferenceStore.getInstance().putLong(KEY_SNOOZE_LENGTH, time);
        }

        public static long getSilenceAfter() {
            return PreferenceStore.getInstance().getLong(KEY_SILENCE_AFTER, DEFAULT_SILENCE_MS);
        }

        public static void setSilenceAfter(long time) {
            PreferenceStore.getInstance().putLong(KEY_SILENCE_AFTER, time);
        }

		public static long getAccessTime() {
			return PreferenceStore.getInstance().getLong(KEY_ACCESS_TIME, DEFAULT_ACCESS_TIME_MS);
		}

		public static void setAccessTime(long time) {
			PreferenceStore.getInstance().putLong(KEY_ACCESS_TIME, time);
		}

        /**
         * Until a volume is first stored, this returns the current music stream level, so the
         * setting follows the system level.
         */
        public static int getVolume() {
            return PreferenceStore.getInstance().getInt(KEY_VOLUME, ((AudioManager)AppMain.getInstance().getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        }

        public static void setVolume(int volume) {
            PreferenceStore.getInstance().putInt(KEY_VOLUME, volume);
        }

        /**
         * Validates first, which may reset a vanished file to internal, then maps the stored value
         * to a label, e.g. "Rain.mp3" gives "Rain".
         */
        public static String getRingtoneName() {
            ReminderSettings.validateRingtone();
            String ringtone = getRingtone();
            if ( ringtone.compareTo(RINGTONE_NONE) == 0 ) {
                return AppMain.getInstance().getString(R.string.ringtoneNameNone);
            } else if ( ringtone.compareTo(RINGTONE_INTERNAL) == 0 ) {
                return AppMain.getInstance().getString(R.string.ringInternal);
            } else{
                return ringtone.substring(0, ringtone.lastIndexOf("."));
            }
        }

        /**
         * Under use-default this reports the internal ringtone without touching the stored choice,
         * so turning defaults off brings the stored choice back.
         */
        public static String getRingtone() {
            return isUseDefault() ? RINGTONE_INTERNAL : PreferenceStore.getInstance().getString(KEY_RINGTONE, RINGTONE_INTERNAL);
        }

        /**
         * Private, yet the enclosing activity calls it, which Java allows for nested classes.
         */
        private static void setRingtone(String ringtone) {
            PreferenceStore.getInstance().putString(KEY_RINGTONE, ringtone);
        }

        /**
         * Whole minutes with a singular or plural unit, e.g. 600000 gives "10 mins" and 60000
         * gives "1 min"; anything under a minute gives "0 min".
         */
        public static String formatSnoozeText(boolean isUseDef) {
            long time = isUseDef ? DEFAULT_SNOOZE_MS : ReminderSettings.getSnoozeLength();
            int min = (int)(time / (1000 * 60));
            return min + " " + (min > 1 ? AppMain.getInstance().getString(R.string.time_plural_minute) : AppMain.getInstance().getString(R.string.time_minute));
        }

		/**
		 * Formats the access time as hours plus leftover minutes and inserts it into the
		 * reminder_access_fmt format string.
		 */
		public static String formatAccessTimeText(boolean isUseDef) {
			long time = isUseDef ? DEFAULT_ACCESS_TIME_MS : ReminderSettings.getAccessTime();
			String timeStr;
			// From one hour upward, e.g. 5400000 gives "1 hour 30 mins" and 7200000 gives "2
			// hours".
			if ( time >= 60 * 60000 ) {
				int hour = (int)(time / (60 * 60000));
				// The remainder is computed in int arithmetic after subtracting the whole hours,
				// e.g. 5400000 - 3600000 = 1800000, which is 30 minutes.
				int min = (int)((time - hour * 60 * 60000) / (60 * 1000));
				if ( min > 0 ) {
					timeStr = hour + " " + (hour > 1 ? AppMain.getInstance().getString(R.string.time_plural_hour) : AppMain.getInstance().getString(R.string.time_hour));
					timeStr += " " + min + " " + (min > 1 ? AppMain.getInstance().getString(R.string.time_plural_minute) : AppMain.getInstance().getString(R.string.time_minute));
				} else {
					timeStr = hour + " " + (hour > 1 ? AppMain.getInstance().getString(R.string.time_plural_hour) : AppMain.getInstance().getString(R.string.time_hour));
				}
			} else {
				int min = (int)(time / (1000 * 60));
				timeStr = min + " " + (min > 1 ? AppMain.getInstance().getString(R.string.time_plural_minute) : AppMain.getInstance().getString(R.string.time_minute));
			}
			// The access time text is inserted into a localized format string.
			return String.format(AppMain.getInstance().getString(R.string.reminder_access_fmt), timeStr);
		}

        /**
         * Same minute formatting as formatSnoozeText, applied to the silence-after time.
         */
        public static String formatSilenceText(boolean isUseDef) {
			long time = isUseDef ? DEFAULT_SILENCE_MS : ReminderSettings.getSilenceAfter();
			int min = (int)(time / (1000 * 60));
            return min + " " + (min > 1 ? AppMain.getInstance().getString(R.string.time_plural_minute) : AppMain.getInstance().getString(R.string.time_minute));
        }

        /**
         * Returns an empty array when the folder is missing; otherwise it returns the name of
         * every entry in it, including any ".temp" download still there.
         */
        public static String[] getRingtoneFileNames() {
            File dir = new File(MamaMiaCommon.ringtoneDir);
            if ( !dir.exists() ) {
                return new String[0];
            }
            // listFiles lists every entry of the folder, with no filter on type or extension.
            File[] files = dir.listFiles();
            String[] names = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                names[i] = files[i].getName();
            }
            return names;
        }

        /**
         * Builds an android.resource URI for the bundled raw ringtone of this package.
         */
        public static Uri getDefaultRingtoneUri() {
            return Uri.parse("android.resource://" + AppMain.getInstance().getPackageName() + "/" + R.raw.ringinternal);
        }

        /**
         * None gives null and Internal gives the bundled resource; a stored file name gives the
         * first folder entry whose name contains it, and falls back to the bundled resource when
         * the folder is missing, empty or has no match.
         */
        public static Uri getRingtoneUri() {
            String ringtone = getRingtone();
            Uri dataUri;
            if ( ringtone.compareTo(RINGTONE_NONE) == 0 ) {
                dataUri = null;
            } else if ( ringtone.compareTo(RINGTONE_INTERNAL) == 0 ) {
                dataUri = getDefaultRingtoneUri();
            } else {
                File ringtoneDir = new File(MamaMiaCommon.ringtoneDir);
                if ( !ringtoneDir.exists() ) {
                    dataUri = getDefaultRingtoneUri();
                } else {
                    File[] files = ringtoneDir.listFiles();
                    if ( files == null || files.length == 0 ) {
                        dataUri = getDefaultRingtoneUri();
                    } else {
                        // Matching uses contains, not an exact comparison, unlike
                        // validateRingtone.
                        for (File item : files) {
                            if (item.getName().contains(ringtone)) {
                                return Uri.fromFile(new File(MamaMiaCommon.ringtoneDir + item.getName()));
                            }
                        }
                        dataUri = getDefaultRingtoneUri();
                    }
                }
            }
            return dataUri;
        }

        /**
         * Returns true only when the folder already existed; creating it returns false even when
         * mkdirs succeeds, and a failed creation is only printed.
         */
        public static boolean ensureRingtoneFolder() {
            File dir = new File(MamaMiaCommon.ringtoneDir);
            if ( !dir.exists() ) {
                if ( !dir.mkdirs() ) {
                    try {
                        throw new Exception("Create ringtone folder failed!");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached both after a successful mkdirs and after a failed one.
                return false;
            }
            return true;
        }

        /**
         * Sentinel values are always valid; a file name must equal a folder entry's name exactly,
         * and otherwise the internal ringtone is stored and false is returned.
         */
        public static boolean validateRingtone() {
            boolean isValid = false;
            String ringtone = getRingtone();
            if ( ringtone.compareTo(RINGTONE_NONE) == 0 || ringtone.compareTo(RINGTONE_INTERNAL) == 0 ) {
                isValid = true;
            } else {
                ensureRingtoneFolder();
                File[] files = new File(MamaMiaCommon.ringtoneDir).listFiles();
                // An empty or unreadable folder resets the choice to internal without searching.
                if ( files == null || files.length == 0 ) {
                    setRingtone(RINGTONE_INTERNAL);
                } else {
                    // Searches for an exact name match; the first hit ends the search.
                    for ( File item : files ) {
                        if ( ringtone.compareTo(item.getName()) == 0 ) {
                            isValid = true;
                            break;
                        }
                    }
                    if (!isValid) {
                        setRingtone(RINGTONE_INTERNAL);
                    }
                }
            }
            return isValid;
        }
    }
}
