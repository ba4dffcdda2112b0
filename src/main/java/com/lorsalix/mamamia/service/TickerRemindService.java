/*
 * Pops up reminders for ongoing baby records that have run past their per-type interval. A daemon
 * thread posts a message every second unless paused. ReminderHandler then reads the current baby
 * id and collects the ongoing records whose type is switched on and not yet shown and whose next
 * reminder time has passed. It passes the most recently started one to showReminder, which wakes
 * the screen, marks the type as shown and opens RecordTickPopAct. Next reminder times and per-type
 * on/off switches live in their own SharedPreferences file, read and written through the static
 * helpers.
 */
package com.lorsalix.mamamia.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.CommonUtils.Record;
import com.lorsalix.mamamia.CommonUtils.RecordType;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.act.record.RecordTickPopAct;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TickerRemindService extends ForegroundBaseService {
    /**
     * When true, the tick thread sends no messages, so no reminders are checked.
     */
    public static boolean paused = false;

    /**
     * Once a type maps to true, the handler skips every record of that type until the entry is set
     * false or removed.
     */
    public static Map<RecordType, Boolean> shownTypes = new TreeMap<>();
    /**
     * Any value above zero makes each tick return before reading records.
     */
    public static AtomicInteger busyCount = new AtomicInteger(0);

    private ReminderHandler handler = new ReminderHandler(this);
    private Thread gotTickThread;

    // 提醒时间间隔，单位：分钟
    private enum ReminderInterval {
        activity(30), // 游戏
        pumping(10), // 吸奶
        sleeping(120), // 睡觉
        nursing(5), // 喂奶
        invalid(-1);

        int minutes;

        ReminderInterval(int minutes) {
            this.minutes = minutes;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        gotTickThread = new Thread("TimeTickerService_Thread") {
            public void run() {
                super.run();
                while (true) {
                    try {
                        Thread.sleep(1000);

                        if (!paused) {
                            handler.sendMessage(Message.obtain());
                        }
                    } catch (InterruptedException e) {
                        // onDestroy interrupts the sleep: the ticks end with the service.
                        break;
                    }
                }
            }
        };

        // Daemon, so this loop does not keep the process alive on its own.
        gotTickThread.setDaemon(true);
        gotTickThread.start();
    }

    @Override
    public void onDestroy() {
        gotTickThread.interrupt();
        super.onDestroy();
    }

    /**
     * Runs on the looper of the thread that built the service. It holds the service weakly, so a
     * queued message does not keep a destroyed service reachable.
     */
    private static class ReminderHandler extends Handler {
        private WeakReference<TickerRemindService> serviceRef;

        private ReminderHandler(TickerRemindService s) {
            super();
            serviceRef = new WeakReference<>(s);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            TickerRemindService service = serviceRef.get();
            if (service == null) {
                return;
            }

            if (busyCount.get() > 0) {
                return;
            }

            // The baby id defaults to "-1" when none is stored; without user data the record
            // lookup is skipped and the list stays empty.
            String curBabyId = service.settings.getString("CURRENT_BABY_ID", "-1");
            List<Record> records = new ArrayList<>();
            if (AppMain.getInstance().hasUserData()) {
                records = AppMain.getInstance().getUserData().getOngoingRecords(curBabyId);
            }

            List<Record> needs = new ArrayList<>();
            for (Record record : records) {
                if (!isEnabled(record.type)) {
                    continue;
                }

                Boolean shown = shownTypes.get(record.type);
                if (shown == null || !shown) {
                    long nextTime = getNextTime(record);
                    // A stored next time of -1 takes the record out of consideration.
                    if (nextTime == -1L) {
                        continue;
                    }

                    nextTime = getNextTime(record);
                    long nowTime = System.currentTimeMillis();
                    long mills = nowTime - nextTime;

                    // Due once the current time reaches the next time; for example, a nursing
                    // record started at t with nothing stored is due from t + 300000 ms.
                    if (nextTime != -1L && mills >= 0) {
                        needs.add(record);
                    }
                }
            }

            // Sorts ascending by start time, so the last element is the most recently started due
            // record, and only that one gets a reminder this tick.
            Collections.sort(needs, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareRecords((Record) o1, (Record) o2);
                }

                int compareRecords(Record r1, Record r2) {
                    return (int) (r1.startTime - r2.startTime);
                }
            });

            if (needs.size() > 0) {
                Record needed = needs.get(needs.size() - 1);
                // Other record types never reach showReminder.
                switch (needed.type) {
                    case RECORD_NURSING:
                    case RECORD_SLEEP:
                    case RECORD_PUMPING:
                    case RECORD_ACTIVITY:
                        service.showReminder(needed);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class TickerBinder extends Binder {
        public TickerRemindService getService() {
            return TickerRemindService.this;
        }
    }

    /**
     * Field initializers run in source order, so this is set after handler is built; that works
     * because handler reads it only when a message arrives.
     */
    private PreferenceStore settings = AppMain.getInstance().getPrefs();

    private void showReminder(Record record) {
        ReminderInterval interval = ReminderInterval.invalid;
        switch (record.type) {
            case RECORD_NURSING: {
                interval = ReminderInterval.nursing;
            }
            break;
            case RECORD_SLEEP: {
                interval = ReminderInterval.sleeping;
            }
            break;
            case RECORD_PUMPING: {
                interval = ReminderInterval.pumping;
            }
            break;
            case RECORD_ACTIVITY: {
                interval = ReminderInterval.activity;
            }
            break;
            default:
                break;
        }

        // Two checks must pass: whole minutes since the start must be at least the type's
        // interval, and now must be at or past the next time. For example, nursing started 7
        // minutes ago gives 7 ≥ 5, but a stored next time 2 minutes ahead still holds the popup
        // back.
        if (interval != ReminderInterval.invalid) {
            long duration = System.currentTimeMillis() - record.startTime;
            // Integer division truncates, so 5 minutes 59 seconds counts as 5.
            long mills = duration / 1000 / 60;
            if (mills >= interval.minutes) {
                long nextTime = getNextTime(record);
                long nowTime = System.currentTimeMillis();
                if (nowTime - nextTime >= 0) {
                    CommonUtils.wakeScreen();

                    // Marking the type first stops the next tick, one second later, from opening a
                    // second popup for it.
                    shownTypes.put(record.type, true);
                    Intent intent = new Intent(this, RecordTickPopAct.class);
                    // Needed to start an activity from a service context, which has no task of its
                    // own.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("record", record);
                    startActivity(intent);
                }
            }
        }
    }

    private final TickerBinder binder = new TickerBinder();

    private static String nextKey(String id) {
        return "next_" + id;
    }

    public static long getNextTime(Record record) {
        // Sentinel for no stored value; a stored -1024 would also be treated as absent.
        final long valueRead = -1024L;
        long value = getPrefs().getLong(nextKey(record.recordId), valueRead);
        if (value == valueRead) {
            Long start = record.startTime;

            int minutes = 0;
            switch (record.type) {
                case RECORD_NURSING: {
                    minutes = ReminderInterval.nursing.minutes;
                }
                break;
                case RECORD_SLEEP: {
                    minutes = ReminderInterval.sleeping.minutes;
                }
                break;
                case RECORD_PUMPING: {
                    minutes = ReminderInterval.pumping.minutes;
                }
                break;
                case RECORD_ACTIVITY: {
                    minutes = ReminderInterval.activity.minutes;
                }
                break;
                default:
                    break;
            }

            // Fallback when nothing is stored: start time plus the type's interval, e.g. a sleep
            // record gets start + 120 × 60 × 1000 = start + 7200000 ms. Unlisted types keep 0
            // minutes, so their next time is the start time.
            value = start.longValue() + minutes * 60 * 1000;
        }
        return value;
    }

    public static void setNextTime(Record record, long v) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong(nextKey(record.recordId), v);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    public static void clearNextTime(String recordId) {
        SharedPreferences.Editor sp = getPrefs().edit();
        sp.remove(nextKey(recordId));
        sp.apply();
    }

    private static SharedPreferences prefs = null;

    private static SharedPreferences getPrefs() {
        if (prefs == null) {
            // Created on first use from the application instance and reused after that.
            prefs = AppMain.getInstance().getSharedPreferences("next_tick_remind", MODE_PRIVATE);
        }
        return prefs;
    }

    public static String switchKey(RecordType type) {
        // Keys are "switch_" plus the enum constant name, one per record type.
        return "switch_" + type.name();
    }

    public static boolean isEnabled(RecordType type) {
        // A type with no stored switch counts as enabled.
        boolean value = getPrefs().getBoolean(switchKey(type), true);
        return value;
    }

    public static void setEnabled(RecordType type, boolean v) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(switchKey(type), v);
        editor.apply();
    }
}
