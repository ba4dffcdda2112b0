/*
 * Sends a tick to registered listeners once a second and keeps an ongoing notification up while
 * any are active. Clients bind, get TimeTickerBinder and register a listener under a string key.
 * Each key gets a SlotGroup with one CENTRAL slot or a LEFT and a RIGHT slot, plus an integer for
 * the last enabled side, all held in static TreeMaps. A daemon thread posts a message each second,
 * and TickHandler then calls notifyListeners, which reports enabled slots and calls every
 * Refresher, followed by refreshNotification. The service also binds ReminderService and
 * TickerRemindService, and starts them if needed before unbinding on destruction.
 */
package com.lorsalix.mamamia.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.PermissionHelper;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.MainAct;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TimeTickerService extends ForegroundBaseService {
    /**
     * Fixed id, so each tick replaces the same notification and cancelNotification removes it.
     */
    private final static int NOTIFY_ID = 123;
    public final static String NOTIFY_GROUP_KEY = "TimeTickerService_KEY_NOTIFY_GROUP";

    private TickHandler handler = new TickHandler(this);
    private Thread gotTickThread;

    public class SlotState {
        public Side side;
        /**
         * Only enabled slots are reported to the listener on each tick.
         */
        public boolean enabled = false;

        public SlotState() {
        }

        public SlotState(Side side) {
            this.side = side;
        }
    }

    public class SlotGroup {
        public ArrayList<SlotState> slots = new ArrayList();
        public String key;

        /**
         * wide gives two slots, LEFT and RIGHT; otherwise the group has one CENTRAL slot.
         */
        public SlotGroup(String key, boolean wide) {
            this.key = key;
            if (!wide) {
                slots.add(new SlotState(Side.CENTRAL));
            } else {
                slots.add(new SlotState(Side.LEFT));
                slots.add(new SlotState(Side.RIGHT));
            }
        }
    }

    private static TreeMap<String, Refresher> refreshers = new TreeMap<>();
    private static TreeMap<String, SlotListener> slotListeners = new TreeMap<>();
    private static TreeMap<String, SlotGroup> slotGroups = new TreeMap<>();
    /**
     * Per key, the last side passed to enableSlot: 0 for LEFT, 1 for RIGHT, 2 for CENTRAL, and -1
     * until a slot is first enabled; getSlotSide decodes it.
     */
    private static TreeMap<String, AtomicInteger> slotStates = new TreeMap<>();
    /**
     * Shown in the notification title when no listeners are registered. Slot registrations and
     * removals reset it to the listener count, while onCreate and setActiveCount set it directly.
     */
    private static AtomicInteger activeCount = new AtomicInteger(0);
    private static NotificationManager notificationManager;

    /**
     * Holds the service weakly, so a message still queued after destruction is dropped instead of
     * keeping the service reachable.
     */
    private static class TickHandler extends Handler {
        private WeakReference<TimeTickerService> serviceRef;

        private TickHandler(TimeTickerService s) {
            super();
            serviceRef = new WeakReference<>(s);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            TimeTickerService service = serviceRef.get();
            if (service == null) {
                return;
            }

            service.notifyListeners();
            service.refreshNotification();
        }
    }

    /**
     * Keys without a group are skipped. For example, a wide group with only LEFT enabled gets one
     * onSlotSelected call per tick with the LEFT state, and with both sides enabled it gets two.
     */
    private void notifyListeners() {
        {
            Set<Map.Entry<String, SlotListener>> set = slotListeners.entrySet();
            for (Map.Entry<String, SlotListener> entry : set) {
                String key = entry.getKey();
                SlotGroup group = slotGroups.get(key);
                if (group == null) {
                    continue;
                }
                for (SlotState state : group.slots) {
                    if (state.enabled) {
                        entry.getValue().onSlotSelected(state);
                    }
                }
            }
        }

        {
            // Refreshers run on every tick, whether or not any slot is enabled.
            Set<Map.Entry<String, Refresher>> set = refreshers.entrySet();
            for (Map.Entry<String, Refresher> entry : set) {
                entry.getValue().refresh();
            }
        }
    }

    private void refreshNotification() {
        // The notification is cancelled only when there are no listeners and activeCount is zero,
        // so a seeded activeCount keeps it up with no clients registered.
        if (slotListeners.size() == 0 && activeCount.get() == 0) {
            cancelNotification();
        } else {
            showNotification();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class TimeTickerBinder extends Binder {
        /**
         * Re-registering an existing key replaces only its listener: the existing group, its
         * slots' enabled flags and the stored side stay, and wide is ignored.
         */
        public void registerSlot(String key, boolean wide, SlotListener listener) {
            slotListeners.put(key, listener);
            if (slotGroups.get(key) == null) {
                SlotGroup group = new SlotGroup(key, wide);
                slotGroups.put(key, group);
                // -1 makes getSlotSide return INVALID until enableSlot runs.
                slotStates.put(key, new AtomicInteger(-1));
            }
            // activeCount follows the number of registered listeners after each change.
            activeCount.set(slotListeners.size());
        }

        public TimeTickerService getService() {
            return TimeTickerService.this;
        }
    }

    public interface SlotListener {
        public void onSlotSelected(SlotState state);
    }

    public interface Refresher {
        public void refresh();
    }

    public void registerRefresher(String key, Refresher refresher) {
        refreshers.put(key, refresher);
    }

    public void unregisterRefresher(String key) {
        refreshers.remove(key);
    }

    /**
     * Moves the listener, group and stored side together to the new key; entries already under
     * newKey are overwritten.
     */
    public void renameSlot(String oldKey, String newKey) {
        SlotListener listener = slotListeners.remove(oldKey);
        slotListeners.put(newKey, listener);

        SlotGroup group = slotGroups.remove(oldKey);
        slotGroups.put(newKey, group);

        AtomicInteger state = slotStates.remove(oldKey);
        slotStates.put(newKey, state);

        activeCount.set(slotListeners.size());
    }

    public void moveSlot(String oldKey, String newKey, Side side) {
        SlotListener listener = slotListeners.remove(oldKey);
        slotListeners.put(newKey, listener);

        SlotGroup group = slotGroups.remove(oldKey);
        // Every slot in the group takes the given side, so a wide group ends with both slots on
        // that side.
        for (SlotState state : group.slots) {
            state.side = side;
        }
        slotGroups.put(newKey, group);

        AtomicInteger state = slotStates.remove(oldKey);
        slotStates.put(newKey, state);

        activeCount.set(slotListeners.size());
    }

    /**
     * If this was the last key, activeCount becomes 0 and the next tick cancels the notification.
     */
    public void removeSlot(String key) {
        slotListeners.remove(key);
        slotGroups.remove(key);
        slotStates.remove(key);
        activeCount.set(slotListeners.size());
    }

    public void clearSlots() {
        slotListeners.clear();
        slotGroups.clear();
        slotStates.clear();
        activeCount.set(0);
    }

    public enum Side {
        INVALID,
        CENTRAL,
        LEFT,
        RIGHT;
    }

    /**
     * Enables each slot on the given side and records that side. Other slots keep their flags, so
     * in a wide group both sides can be enabled at once while the stored side names only the last
     * one.
     */
    public void enableSlot(String key, Side side) {
        if (slotGroups.get(key) == null) {
            return;
        }

        for (SlotState state : slotGroups.get(key).slots) {
            if (state.side != side) {
                continue;
            }

            state.enabled = true;

            if (slotStates.get(key) == null) {
                return;
            }

            if (side == Side.LEFT) {
                slotStates.get(key).set(0);
            } else if (side == Side.RIGHT) {
                slotStates.get(key).set(1);
            } else if (side == Side.CENTRAL) {
                slotStates.get(key).set(2);
            }
        }
    }

    /**
     * Clears the flag only; the side stored by enableSlot stays, so getSlotSide still reports it.
     */
    public void disableSlot(String key, Side side) {
        if (slotGroups.get(key) == null) {
            return;
        }

        for (SlotState state : slotGroups.get(key).slots) {
            if (state.side != side) {
                continue;
            }

            state.enabled = false;
        }
    }

    public boolean isSlotEnabled(String key, Side side) {
        if (slotGroups.get(key) == null) {
            return false;
        }

        for (SlotState state : slotGroups.get(key).slots) {
            if (state.side == side) {
                return state.enabled;
            }
        }

        return false;
    }

    public ArrayList<SlotState> getSlots(String key) {
        // Returns the group's own list, not a copy, so changing it changes what notifyListeners
        // iterates; returns null for an unknown key.
        return slotGroups.get(key) == null ? null : slotGroups.get(key).slots;
    }

    public Side getSlotSide(String key) {
        if (slotStates == null) {
            return Side.INVALID;
        }

        if (slotStates.get(key) == null) {
            return Side.INVALID;
        }

        if (slotStates.get(key).get() == 0) {
            return Side.LEFT;
        } else if (slotStates.get(key).get() == 1) {
            return Side.RIGHT;
        } else if (slotStates.get(key).get() == 2) {
            return Side.CENTRAL;
        }

        return Side.INVALID;
    }

    private ServiceConnection reminderConnection;
    private ReminderService reminderService;
    private ServiceConnection tickerConnection;

    @Override
    public void onCreate() {
        super.onCreate();

        reminderConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                ReminderService.ReminderBinder binder = (ReminderService.ReminderBinder) iBinder;
                reminderService = binder.getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }
        };

        Intent reminderIntent = new Intent(this, ReminderService.class);
        // BIND_AUTO_CREATE creates ReminderService if it is not running; the connection keeps its
        // service reference for showNotification.
        bindService(reminderIntent, reminderConnection, BIND_AUTO_CREATE);

        tickerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }
        };
        Intent tickerRemindIntent = new Intent(this, TickerRemindService.class);
        // Bound only to keep TickerRemindService created; the connection callbacks do nothing.
        bindService(tickerRemindIntent, tickerConnection, BIND_AUTO_CREATE);

        AppMain app = AppMain.getInstance();
        String curBabyId = app.getPrefs().getString("CURRENT_BABY_ID", "-1");

        final PermissionHelper mHelper = PermissionHelper.of(this);
        final boolean permissionGot = mHelper.requestPermissions(
                -1,
                new String[]{
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                });
        // activeCount is seeded from the current baby's ongoing record count only when a baby id
        // other than "-1" is stored and the permission call returns true.
        if (curBabyId.compareTo("-1") != 0 && permissionGot) {
            activeCount.set(app.getUserData().getOngoingRecordCount(curBabyId));
        }

        gotTickThread = new Thread("TimeTickerService_Thread") {
            public void run() {
                super.run();
                while (true) {
                    try {
                        Thread.sleep(1000);
                        handler.sendMessage(Message.obtain());
                    } catch (InterruptedException e) {
                        // onDestroy interrupts the sleep: the ticks end with the service.
                        break;
                    }
                }
            }
        };
        gotTickThread.setDaemon(true);
        gotTickThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        gotTickThread.interrupt();

        AppMain app = AppMain.getInstance();
        // A service that is only bound is destroyed once its last client unbinds, so each one is
        // started here before unbinding to keep it running.
        if (!app.isServiceRunning(ReminderService.class.getName())) {
            Intent timeTicker = new Intent(app, ReminderService.class);
            app.startService(timeTicker);
        }
        if (!app.isServiceRunning(TickerRemindService.class.getName())) {
            Intent timeTicker = new Intent(app, TickerRemindService.class);
            app.startService(timeTicker);
        }
        if (reminderConnection != null) {
            unbindService(reminderConnection);
        }
        if (tickerConnection != null) {
            unbindService(tickerConnection);
        }
    }

    private void showNotification() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        Intent notifyIntent = new Intent(this, MainAct.class);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = null;

        // Listener count now; when zero, the title falls back to activeCount.
        int nowCount = slotListeners.size();
        // With reminders pending, tapping opens the app's launcher activity and resets its task if
        // needed; otherwise it opens MainAct with CLEAR_TOP.
        if (reminderService != null && reminderService.getPendingCount() != 0) {
            try {
                final PackageInfo info = getPackageManager().getPackageInfo(
                        getPackageName(), 0);
                Intent temp = new Intent(Intent.ACTION_MAIN, null);
                temp.addCategory(Intent.CATEGORY_LAUNCHER);
                temp.setPackage(info.packageName);
                List<ResolveInfo> intents = getPackageManager()
                        .queryIntentActivities(temp, 0);
                // next() throws if no launcher activity matches; the catch below then leaves
                // pendingIntent null, so the notification has no tap action.
                ResolveInfo resolveInfo = intents.iterator().next();
                if (resolveInfo != null) {
                    String pkgName = resolveInfo.activityInfo.packageName;
                    String className = resolveInfo.activityInfo.name;
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    ComponentName cn = new ComponentName(pkgName, className);
                    i.setComponent(cn);
                    pendingIntent = PendingIntent.getActivity(this, 0, i,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Title example: two listeners give "2 " followed by the record_on_going text; with no
        // listeners and activeCount 3 it reads "3 ", since an AtomicInteger prints as its value.
        builder.setColor(getResources().getColor(R.color.themePurple))
                .setSmallIcon(R.drawable.ic_launcher_notify)
                .setContentTitle(
                        (nowCount == 0 ? activeCount : nowCount)
                                + " "
                                + getResources().getString(R.string.record_on_going))
                .setWhen(System.currentTimeMillis())
                .setGroupSummary(true)
                .setGroup(NOTIFY_GROUP_KEY)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setPriority(Notification.PRIORITY_MAX);
        Notification nt = null;
        // build() needs API 16, so older versions use getNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            nt = builder.build();
        } else {
            nt = builder.getNotification();
        }
        notificationManager.notify(NOTIFY_ID, nt);
    }

    private void cancelNotification() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }

        notificationManager.cancel(NOTIFY_ID);
    }

    /**
     * Overwritten by the next registerSlot, renameSlot, moveSlot or removeSlot, which set it to
     * the listener count, and by clearSlots, which sets it to zero.
     */
    public void setActiveCount(int count) {
        activeCount.set(count);
    }

    private final TimeTickerBinder binder = new TimeTickerBinder();
}
