/*
 * Screen for creating or editing one reminder. It takes a serialized reminder from the intent
 * extra "data", or builds a new one due an hour from now. It then fills a date-time wheel, a
 * six-row repeat list and an optional delete action from that reminder. The reminder object is the
 * state that every handler reads and changes, and its title doubles as its id. Applying stores the
 * picked minute, adds or updates the reminder in the user data, then asks the bound reminder
 * service to clear snooze, pause and reload. The service binding also closes the screen when the
 * service reports a change to this same reminder.
 */
package com.lorsalix.mamamia.act.reminder;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.CommonUtils.RepeatType;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.BaseAct;
import com.lorsalix.mamamia.service.ReminderService;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.uiCustomVs.view.other.UIFadeTextView;
import com.lorsalix.mamamia.uiCustomVs.view.picker.UIPickerView;
import com.lorsalix.mamamia.util.AppDialogs;
import com.lorsalix.mamamia.util.ThemeDrawables;

import java.util.Calendar;

public class ReminderEditAct extends BaseAct {

    /**
     * Reminder being edited; the title bar, repeat list, custom picker and delete dialog handlers
     * all read or mutate this one instance, and the list shows changes only after
     * notifyDataSetChanged.
     */
    private CommonUtils.Reminder mReminder;
    /**
     * Assigned only in onServiceConnected, so it stays null until the binding connects.
     */
    private ReminderService      reminderService;
    private ServiceConnection    serviceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_alarm_edit);

        // An absent extra means a new reminder is being created rather than an existing one
        // edited.
        mReminder = (CommonUtils.Reminder)getIntent().getSerializableExtra("data");

        if (mReminder == null) {
            mReminder = new CommonUtils.Reminder();
            // "-1" marks a reminder that has not been saved yet
            mReminder.title = "-1";
            // The record type comes from the string resource id passed as "strId", which defaults
            // to -1 when the caller gave none.
            mReminder.recordType = CommonUtils.recordTypeFromStringId(getIntent().getIntExtra("strId",-1));
            mReminder.repeat = new CommonUtils.RepeatRule((RepeatType.NEVER.getCode()));

            // The default due time is one hour from now, e.g. 14:20 becomes 15:20; setupPicker
            // later starts the wheels at this value.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.add(Calendar.HOUR_OF_DAY, 1);
            mReminder.time = cal.getTimeInMillis();

            // Hidden for a new reminder; initListView later attaches the delete handler
            // only when the delete view is visible, so this must run before it.
            findViewById(R.id.deleteLayout).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.deleteLayout).setVisibility(View.VISIBLE);
        }

        // Order matters: the title bar reads recordType, the list reads repeat and the picker
        // reads time, so all three must be set above.
        initTitleBar();

        initListView();

        setupPicker();

        // The connection keeps the service handle and registers a listener that watches for
        // changes to this reminder.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                ReminderService.ReminderBinder reminderBinder = (ReminderService.ReminderBinder)binder;
                reminderService = reminderBinder.getService();
                reminderBinder.addListener(new ReminderService.ReminderListener() {
                        @Override
                        public void onReminderChanged(String id) {
                            // Titles act as ids, so only a change to this very reminder closes the
                            // screen; an unsaved reminder still holds "-1" here.
                            if (id.compareTo(mReminder.title) == 0) {
                                finish();
                            }
                        }
                        @Override
                        public void onTick() {}
                    });
            }
            @Override
            public void onServiceDisconnected(ComponentName className) {}
        };

        Intent intent = new Intent(this, ReminderService.class);
        // BIND_AUTO_CREATE creates the service if needed; the connection callbacks arrive later on
        // the main thread.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unbinding here pairs with the bindService call made in onCreate.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
    }


    private void initTitleBar() {

        ImageView view = (ImageView)findViewById(R.id.rightIcon);

        // An empty ColorDrawable replaces the icon's default background, so only the tinted apply
        // image is drawn.
        view.setBackgroundDrawable(new ColorDrawable());

        view.setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_apply));

        ImageView leftIcon= ((ImageView)findViewById(R.id.leftIcon));
        leftIcon.setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_back));

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Any view id other than the two title bar layouts falls into default and does
                // nothing.
                switch (v.getId()) {
                    default:
                        break;

                    case R.id.leftLayout:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.ReminderEditAct.Back");
                        Analytics.onEvent(ReminderEditAct.this, "ReminderEditAct_Back");
                        onBackPressed();
                        break;

                    case R.id.rightLayout:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.ReminderEditAct.Yes");
                        Analytics.onEvent(ReminderEditAct.this, "ReminderEditAct_Yes");

                        UIPickerView pickView = (UIPickerView)findViewById(R.id.pickView);
                        // The wheel value is the full picked date and time in epoch milliseconds.
                        long pickTime = pickView.getPickedTimeMillis();

                        Calendar selCal = Calendar.getInstance();
                        selCal.setTimeInMillis(pickTime);

                        int year = selCal.get(Calendar.YEAR);
                        int month = selCal.get(Calendar.MONTH);
                        int day = selCal.get(Calendar.DATE);
                        int hour = selCal.get(Calendar.HOUR_OF_DAY);
                        int minute = selCal.get(Calendar.MINUTE);

                        // Rebuilding from the fields drops seconds and milliseconds, so a pick
                        // read as 09:15:42.318 is stored as 09:15:00.000.
                        selCal.clear();
                        selCal.set(year, month, day, hour, minute);

                        mReminder.time = selCal.getTimeInMillis();

                        try {
                            PreferenceStore store = PreferenceStore.getInstance();
                            String currentBabyId = store.getString("CURRENT_BABY_ID", "-1");

                            Intent it = new Intent();

                            // A "-1" title means unsaved: the reminder gets the current baby id
                            // and a fresh random id and is added; otherwise the existing entry is
                            // updated. Without loaded user data neither store call runs, yet the
                            // service steps below still do.
                            if (mReminder.title.compareTo("-1") == 0) {
                                mReminder.babyId = currentBabyId;
                                mReminder.title = CommonUtils.generateRandomId();

                                if (AppMain.getInstance().hasUserData()) {
                                    AppMain.getInstance().getUserData().addReminder(mReminder);
                                }

                                it.putExtra("action", "ADD");
                            } else {

                                if (AppMain.getInstance().hasUserData()) {
                                    AppMain.getInstance().getUserData().updateReminder(mReminder);
                                }

                                it.putExtra("action", "UPDATE");
                            }

                        } catch (Exception e) {
                            // Any failure while storing is only logged; the service refresh,
                            // result and finish below still run.
                            Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + e.getMessage());
                        }

                        // Clears this reminder's snooze, then pauses the service and has it reload
                        // its reminders.
                        reminderService.clearSnooze(mReminder);
                        reminderService.setPaused(true);
                        reminderService.reloadReminders();

                        Intent it = new Intent();
                        // The caller receives the reminder's id, its title, under "objId"; for a
                        // new reminder this is the freshly generated id.
                        it.putExtra("objId", mReminder.title);
                        setResult(Activity.RESULT_OK, it);

                        finish();
                        break;
                }
            }
        };

        findViewById(R.id.leftLayout).setOnClickListener(listener);
        findViewById(R.id.rightLayout).setOnClickListener(listener);

        TextView title = (TextView)findViewById(R.id.captionTitle);
        // The caption shows the label of the reminder's record type.
        title.setText(mReminder.recordType.getLabel(this));
    }

    private void initListView() {

        // The adapter's rows are the six repeat choices, and each row's check mark follows the
        // reminder's current repeat type.
        BaseAdapter adapter = new BaseAdapter() {

            // Row order of the repeat list: custom, never, daily, weekly, monthly, yearly;
            // position indexes this array directly and getCount is its length.
            private final int[] repeatLabelIds = {
                R.string.reminders_repeat_every_custom,
                R.string.reminders_repeat_never,
                R.string.reminders_repeat_every_day,
                R.string.reminders_repeat_every_week,
                R.string.reminders_repeat_every_month,
                R.string.reminders_repeat_every_year
            };

            @Override
            public Object getItem(int position) {
                // Returns the row's label resource id, boxed as an Integer.
                return getRepeatLabelId(position);
            }

            public Integer getRepeatLabelId(int position) {
                return repeatLabelIds[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup container) {
                RepeatItemHolder holder;

                // A row is inflated and styled only when no recycled view is offered; the holder
                // cached in the tag saves repeated lookups.
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(ReminderEditAct.this);
                    convertView = inflater.inflate(R.layout.list_item_alarm_edit_repeat, container, false);

                    convertView.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(), 0));

                    holder = new RepeatItemHolder();

                    holder.icon = (ImageView)convertView.findViewById(R.id.icon);
                    holder.icon.setImageDrawable(new ThemeDrawables.TintedBitmapDrawable(getResources(), R.drawable.ic_check, ThemeDrawables.ThemeColors.getBaseColor()));
                    holder.icon.setBackgroundDrawable(new ColorDrawable());

                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.desc = (UIFadeTextView)convertView.findViewById(R.id.desc);
                    holder.desc.setTxtGravity(Gravity.END | Gravity.CENTER_VERTICAL);

                    holder.name.setTextColor(ThemeDrawables.buildThemeTextColorList(false));

                    holder.gap = convertView.findViewById(R.id.gap);

                    convertView.setTag(holder);
                } else {
                    holder = (RepeatItemHolder)convertView.getTag();
                }

                // The fields below are rebound on every call, since a recycled view may have shown
                // another position.
                holder.name.setText(getRepeatLabelId(position));

                // The gap view is visible only under the last row, position 5 with six labels.
                if (position == getCount() - 1) {
                    holder.gap.setVisibility(View.VISIBLE);
                } else {
                    holder.gap.setVisibility(View.INVISIBLE);
                }

                RepeatType type = mReminder.repeat.getType();

                // The check mark shows on the single row whose label pairs with the current repeat
                // type; each label id matches exactly one type.
                if ((getRepeatLabelId(position) == R.string.reminders_repeat_every_custom
                     && type == RepeatType.EVERY_CUSTOM_TIME_HOUR)
                    || (getRepeatLabelId(position) == R.string.reminders_repeat_never
                        && type == RepeatType.NEVER)
                    || (getRepeatLabelId(position) == R.string.reminders_repeat_every_day
                        && type == RepeatType.EVERY_DAY)
                    || (getRepeatLabelId(position) == R.string.reminders_repeat_every_week
                        && type == RepeatType.EVERY_WEEK)
                    || (getRepeatLabelId(position) == R.string.reminders_repeat_every_month
                        && type == RepeatType.EVERY_MONTH)
                    || (getRepeatLabelId(position) == R.string.reminders_repeat_every_year
                        && type == RepeatType.EVERY_YEAR)) {
                    holder.icon.setVisibility(View.VISIBLE);
                } else {
                    holder.icon.setVisibility(View.INVISIBLE);
                }

                // Only the custom row can show interval text, and only when the stored interval is
                // positive; every other row hides it with GONE.
                if (getRepeatLabelId(position) == R.string.reminders_repeat_every_custom) {
                    if (mReminder.repeat.getInterval() > 0) {
                        holder.desc.setVisibility(View.VISIBLE);
                        holder.desc.setText(CommonUtils.formatReminderInterval(ReminderEditAct.this, mReminder.repeat, false));
                    } else {
                        holder.desc.setVisibility(View.GONE);
                    }
                } else {
                    holder.desc.setVisibility(View.GONE);
                }

                // The listener is set on every bind, not only on inflation, so a recycled view
                // acts for its new position.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Each choice records its own statistics event before the repeat rule
                        // changes.
                        if (getRepeatLabelId(position) == R.string.reminders_repeat_never) {
                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ReminderEditAct.Never");
                        } else if (getRepeatLabelId(position) == R.string.reminders_repeat_every_day) {
                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ReminderEditAct.Daily");
                        } else if (getRepeatLabelId(position) == R.string.reminders_repeat_every_week) {
                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ReminderEditAct.Weekly");
                        } else if (getRepeatLabelId(position) == R.string.reminders_repeat_every_month) {
                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ReminderEditAct.Menstrual");
                        } else if (getRepeatLabelId(position) == R.string.reminders_repeat_every_year) {
                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ReminderEditAct.Yearly");
                        } else if (getRepeatLabelId(position) == R.string.reminders_repeat_every_custom) {
                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ReminderEditAct.Custom");
                        }

                        // A fixed choice maps its label to a type and stores that type's code
                        // through setInterval, then redraws to move the check mark; the custom
                        // choice opens a picker instead.
                        if (getRepeatLabelId(position) != R.string.reminders_repeat_every_custom) {
                            RepeatType repeatType = CommonUtils.repeatTypeFromStringId(getRepeatLabelId(position));

                            mReminder.repeat.setInterval(repeatType.getCode());
                            notifyDataSetChanged();
                        } else {
                            String title = getResources().getString(R.string.reminders_repeat_freq);

                            // arr[0]: days
                            // arr[1]: hours
                            String[][] arr = new String[2][];
                            // The day wheel offers 0 to 364 and the hour wheel 0 to 23; 0 and 1
                            // take the singular unit word, larger values the plural.
                            String[] labelDays = new String[365];
                            String[] labelHours = new String[24];

                            for (int i = 0; i < labelDays.length; i ++) {
                                if (i == 0 || i == 1) {
                                    labelDays[i] = String.valueOf(i) + " " + getResources().getString(R.string.time_day);
                                } else {
                                    labelDays[i] = String.valueOf(i) + " " + getResources().getString(R.string.time_plural_day);
                                }
                            }

                            for (int i = 0; i < labelHours.length; i ++) {
                                if (i == 0 || i == 1) {
                                    labelHours[i] = String.valueOf(i) + " " + getResources().getString(R.string.time_hour);
                                } else {
                                    labelHours[i] = String.valueOf(i) + " " + getResources().getString(R.string.time_plural_hour);
                                }
                            }

                            arr[0] = labelDays;
                            arr[1] = labelHours;

                            // Initial wheel values, built as labels the same way as the wheel
                            // entries, with 0 and 1 singular.
                            String[] customLabels = new String[2];

                            int days = 0;
                            int hours = 0;

                            // The preselection follows the current type: daily, weekly and monthly
                            // become 1, 7 and 30 days, yearly the largest choice of 364 days 23
                            // hours, NEVER and any other type zero.
                            switch (mReminder.repeat.getType()) {
                                default:
                                case NEVER:
                                    days = 0;
                                    hours = 0;
                                    break;

                                case EVERY_DAY:
                                    days = 1;
                                    hours = 0;
                                    break;

                                case EVERY_WEEK:
                                    days = 7;
                                    hours = 0;
                                    break;

                                case EVERY_MONTH:
                                    days = 30;
                                    hours = 0;
                                    break;

                                case EVERY_YEAR:
                                    days = 364;
                                    hours = 23;
                                    break;

                                // A custom interval is held in hours and split into days and
                                // leftover hours, e.g. 50 hours gives days 50 / 24 = 2 and hours
                                // 50 - 48 = 2.
                                case EVERY_CUSTOM_TIME_HOUR:
                                    long interval = mReminder.repeat.getInterval();
                                    days = (int)(interval / 24L);
                                    hours = (int)(interval - (days * 24));
                                    break;
                            }

                            if (days > 1) {
                                customLabels[0] = String.valueOf(days) + " " + getResources().getString(R.string.time_plural_day);
                            } else {
                                customLabels[0] = String.valueOf(days) + " " + getResources().getString(R.string.time_day);
                            }

                            if (hours > 1) {
                                customLabels[1] = String.valueOf(hours) + " " + getResources().getString(R.string.time_plural_hour);
                            } else {
                                customLabels[1] = String.valueOf(hours) + " " + getResources().getString(R.string.time_hour);
                            }


                            AppDialogs.showMultiStringPicker(ReminderEditAct.this,
                                                  title,
                                                  arr,
                                                  customLabels,
                                                  new UIPickerView.OnStringPickedListener() {
                                    @Override
                                    public void onStringPicked(String label) {

                                        // The picker reports a cancel with the literal label
                                        // "Cancel", and nothing is changed then.
                                        if (label.compareTo("Cancel") == 0) {
                                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ReminderEditAct.Custom.Pop.Cancel");
                                            return;
                                        }

                                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ReminderEditAct.Custom.Pop.Apply");

                                        // Strips the unit words so only the numbers and the "#"
                                        // separator remain; plural words go first so that a
                                        // singular word contained in its plural cannot leave a
                                        // fragment. replaceAll treats each word as a regular
                                        // expression.
                                        label = label.replaceAll(getResources().getString(R.string.time_plural_day), "")
                                              .replaceAll(getResources().getString(R.string.time_day), "")
                                              .replaceAll(getResources().getString(R.string.time_plural_hour), "")
                                              .replaceAll(getResources().getString(R.string.time_hour), "");

                                        // Expects the day value before "#" and the hour value
                                        // after it, in the same order as the two wheels.
                                        String[] labels = label.split("#");
                                        int days = Integer.valueOf(labels[0]);
                                        int hours = Integer.valueOf(labels[1]);

                                        // Zero days and zero hours mean no repeat and store
                                        // NEVER's code; any other pick stores total hours.
                                        if (days == 0 && hours == 0) {
                                            mReminder.repeat.setInterval(RepeatType.NEVER.getCode());
                                        } else {
                                            // For example, 1 day 6 hours gives 1 * 24 + 6 = 30;
                                            // the largest pick, 364 days 23 hours, gives 8759,
                                            // well within int range.
                                            long interval = days * 24 + hours;
                                            mReminder.repeat.setInterval(interval);
                                        }

                                        // Redraws the rows so the check mark and the custom
                                        // interval text reflect the new rule.
                                        notifyDataSetChanged();
                                    }

                                },
                                false
                            );
                        }
                    }
                });

                return convertView;
            }

            @Override
            public int getCount() {
                return repeatLabelIds.length;
            }

            // Caches the row's subviews in the view tag so that recycled rows skip findViewById.
            class RepeatItemHolder {
                ImageView icon;
                TextView name;
                UIFadeTextView desc;
                View gap;
            }
        };

        ListView listView = (ListView)findViewById(R.id.listView);
        listView.setAdapter(adapter);

        // Delete is wired only when the delete view itself reports VISIBLE; its own visibility is
        // checked here, not that of deleteLayout.
        if (findViewById(R.id.delete).getVisibility() == View.VISIBLE) {
            ((TextView)findViewById(R.id.delete)).setTextColor(ThemeDrawables.buildThemeColorStateList());

            findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.ReminderEditAct.Del.Pop");
                    Analytics.onEvent(ReminderEditAct.this, "ReminderEditAct_Del_Pop");

                    // Two dialog rows, Delete then Cancel, listed in the same order as the
                    // listeners below.
                    final int[][] tittleIds = new int[][] {
                            {R.string.delete},
                            {R.string.cancel}
                    };


                    // A one-element array lets the row listeners reach the dialog, which is
                    // assigned only after they are created.
                    final Dialog[] dialogs = new Dialog[1];
                    final AdapterView.OnItemClickListener[] listeners = new AdapterView.OnItemClickListener[] {
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ReminderEditAct.Del.Pop.Del");
                                    dialogs[0].cancel();

                                    // Only a saved reminder, whose title is not "-1", is passed to
                                    // the service, and only once the service is bound; in every
                                    // case the screen then closes with RESULT_OK.
                                    if (reminderService != null && mReminder.title.compareTo("-1") != 0) {
                                        reminderService.updateReminder(mReminder, true);
                                        reminderService.setPaused(true);

                                        reminderService.reloadReminders();
                                    }

                                    setResult(Activity.RESULT_OK);
                                    finish();
                                }
                            },

                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ReminderEditAct.Del.Pop.Cancel");
                                    // Cancel only dismisses the dialog and leaves the reminder
                                    // unchanged.
                                    dialogs[0].cancel();
                                }
                            }
                    };

                    dialogs[0] = AppDialogs.showIosListDialog(ReminderEditAct.this,
                                                   tittleIds,
                                                   listeners);
                }
            });

        }
    }

    @Override
    public void onBackPressed() {
        // Back reports RESULT_CANCELED and carries no data intent.
        super.onBackPressed();
        finish();
        setResult(Activity.RESULT_CANCELED);
    }

    /**
     * Fills the date and time wheels starting at the reminder's time; the apply handler later
     * reads them back through getPickedTimeMillis.
     */
    private void setupPicker() {
        UIPickerView pickView = (UIPickerView)findViewById(R.id.pickView);
        AppDialogs.setupDateTimeWheels(this, pickView, mReminder.time);
    }
}
