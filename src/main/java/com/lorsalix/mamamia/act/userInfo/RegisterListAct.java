/*
 * Shows the user's registered babies in a list and lets them add, edit, reassign the caretaker
 * role of, or switch to a baby. Babies come from the app's user data into a sorted map that the
 * adapter copies and re-sorts by birthday on every refresh. The activity binds a reminder service
 * and a time-ticker service on creation and unbinds both in onDestroy. When an add or edit screen
 * returns a changed current-baby selection, it resets the ticker's slots and active count and
 * rebinds it. If no baby is selected, it stores a hidden placeholder baby instead. Every exit goes
 * through finish, which reports RESULT_OK to the caller.
 */
package com.lorsalix.mamamia.act.userInfo;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.Database;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.HandlerAct;
import com.lorsalix.mamamia.service.ReminderService;
import com.lorsalix.mamamia.service.TimeTickerService;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.uiCustomVs.view.picker.UIPickerView;
import com.lorsalix.mamamia.util.AppDialogs;
import com.lorsalix.mamamia.util.ImageUtils;
import com.lorsalix.mamamia.util.TagManager;
import com.lorsalix.mamamia.util.ThemeDrawables;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class RegisterListAct extends HandlerAct {
    /**
     * Set only once the reminder binding connects, so it stays null until then and callers must
     * null-check it before use.
     */
    private ReminderService reminderService;
    private ServiceConnection reminderConnection;

    private BabyListAdapter adapter;
    private TextView emptyTip;
    /**
     * Keyed by baby id, so a repeated id keeps only the last baby put. Its key order is not the
     * display order, because the adapter re-sorts the entries.
     */
    private TreeMap<String, CommonUtils.Baby> babyMap = new TreeMap<>();
    private static final int REQUEST_CODE_EDIT = 123;
    /**
     * The current-baby id as read at creation, with "-1" meaning none. onActivityResult compares
     * the stored preference against it to detect that another screen switched babies.
     */
    private String currentBabyId = "";
    private TimeTickerService timeTickerService;
    private ServiceConnection timeTickerConnection;
    /**
     * Records whether the latest bindService call for the ticker returned true, so the rebind path
     * only unbinds a connection that was actually bound.
     */
    private AtomicBoolean timeTickerBound = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initViews so the starting selection is captured before any child screen can
        // change the stored value.
        currentBabyId = PreferenceStore.getInstance().getString("CURRENT_BABY_ID", "-1");
        setContentView(R.layout.act_register_list);
        initViews();

        // Only keeps the service reference from the binder. A disconnect leaves the last reference
        // in place.
        reminderConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ReminderService.ReminderBinder binder = (ReminderService.ReminderBinder) service;
                reminderService = binder.getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // unexpected, just ignore
            }
        };

        Intent intent = new Intent(this, ReminderService.class);
        bindService(intent, reminderConnection, BIND_AUTO_CREATE);

        // The ticker binding is made separately through bindTimeTicker so that onActivityResult
        // can repeat it with a fresh connection.
        bindTimeTicker();
    }

    /**
     * Rebuilds babyMap from the user data and leaves it empty when no user data exists. Any
     * exception is logged, which can leave the map holding only the babies put before the failure.
     */
    private void loadBabies() {
        babyMap.clear();
        try {
            List<CommonUtils.Baby> babyList = new ArrayList<>();
            if (AppMain.getInstance().hasUserData()) {
                babyList = AppMain.getInstance().getUserData().getBabies();
            }
            for (CommonUtils.Baby baby : babyList) {
                // Skips the placeholder baby saved under the launch-time id, so it never appears
                // as a row.
                if (!baby.id.equals(MamaMiaCommon.launchTime)) {
                    babyMap.put(baby.id, baby);
                }
            }
        } catch (Exception e) {
            Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + e.getMessage());
        }
    }

    /**
     * Builds the caption bar and the list. The adapter is attached only after the list's first
     * layout pass, because row heights depend on the list's measured height.
     */
    private void initViews() {
        loadBabies();

        ImageView plus = (ImageView) findViewById(R.id.rightIcon);
        // An empty ColorDrawable replaces the icon's background with nothing visible, leaving only
        // the tinted state drawable as the image.
        plus.setBackgroundDrawable(new ColorDrawable());
        Drawable addDrawable = ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_nav_add);
        plus.setImageDrawable(addDrawable);

        Drawable backDrawable = ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_back);
        ((ImageView)findViewById(R.id.leftIcon)).setImageDrawable(backDrawable);

        // One listener serves both caption buttons and switches on the clicked view's id. Add
        // opens the info screen for a new baby under REQUEST_CODE_EDIT, and Back closes through
        // the overridden finish.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                switch (v.getId()) {
                    case R.id.rightLayout:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.RegisterListAct.Add");
                        Analytics.onEvent(RegisterListAct.this, "RegisterListAct_Add");
                        intent = new Intent(RegisterListAct.this, RegisterInfoAct.class);
                        startActivityForResult(intent, REQUEST_CODE_EDIT);
                        break;
                    case R.id.leftLayout:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.RegisterListAct.Back");
                        Analytics.onEvent(RegisterListAct.this, "RegisterListAct_Back");
                        finish();
                        break;
                }
            }
        };
        findViewById(R.id.leftLayout).setOnClickListener(clickListener);
        findViewById(R.id.rightLayout).setOnClickListener(clickListener);

        TextView babyTitle = (TextView) findViewById(R.id.captionTitle);
        babyTitle.setText(getResources().getString(R.string.base_info_list));

        final ListView listView = (ListView) findViewById(R.id.listView);
        adapter = new BabyListAdapter();

        // Waits for a real list height before sizing rows. The listener removes itself on the
        // first call, so the height is fixed once and the adapter is set only once.
        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16, and older releases only offer
                // the deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= 16)
                    listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // Fits about six and a half rows in the visible list. For example, a 1300-pixel
                // list gives 1300 / 6.5 = 200-pixel rows, cast down to int.
                itemHeight = (int) (listView.getHeight() / ITEM_HEIGHT_RATIO);
                // Setting the adapter here, after itemHeight is known, keeps getView from
                // inflating rows with a zero height.
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Number of rows, including a visible half row, that the list height is divided into.
     */
    private static final float ITEM_HEIGHT_RATIO = 6.5f;
    private int itemHeight;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the add or edit screen triggers a reload. Cancelled
        // results leave the list as it was.
        if (requestCode == REQUEST_CODE_EDIT && resultCode == RESULT_OK) {
            loadBabies();
            if (adapter == null) {
                adapter = new BabyListAdapter();
            }
            // This adapter's notifyDataSetChanged also copies and re-sorts babyMap, so it must run
            // after loadBabies.
            adapter.notifyDataSetChanged();

            String selBabyId = PreferenceStore.getInstance().getString("CURRENT_BABY_ID", "-1");
            // Compares against the id captured at creation or on the last change, so this branch
            // runs only when the stored current baby now differs.
            if (selBabyId.compareTo(currentBabyId) != 0) {
                this.currentBabyId = selBabyId;

                // The ticker's slots belong to the previous baby, so they are cleared before the
                // active count is reset for the new one.
                timeTickerService.clearSlots();

                // With no baby selected the active count is zero. Otherwise it is the new baby's
                // ongoing-record count, or zero when no user data exists.
                if (currentBabyId.equals("-1")) {
                    timeTickerService.setActiveCount(0);
                } else {
                    if (AppMain.getInstance().hasUserData()) {
                        timeTickerService.setActiveCount(
                                AppMain.getInstance().getUserData().getOngoingRecordCount(currentBabyId));
                    } else {
                        timeTickerService.setActiveCount(
                                0);
                    }
                }

                // Unbinds only if the last bindService succeeded. bindTimeTicker then makes
                // a fresh connection and overwrites timeTickerConnection.
                if (timeTickerBound.get()) {
                    unbindService(timeTickerConnection);
                    timeTickerBound.set(false);
                }

                bindTimeTicker();

                // With no baby left, a placeholder baby is saved under the launch-time id, and its
                // nickname holds the tag ids. loadBabies filters this id out of the list.
                if (selBabyId.equals("-1")) {
                    // The placeholder uses the launch-time id, empty strings, a female gender, an
                    // unset blood type, a zero birthday and the app name as its remark.
                    CommonUtils.Baby baby = new CommonUtils.Baby(MamaMiaCommon.launchTime, "", "",
                            CommonUtils.Gender.FEMALE, CommonUtils.BloodType.NOT_SET, 0L,
                            getString(R.string.app_name));
                    StringBuilder sb = new StringBuilder();
                    // Joins every tag id of every record tag name with a leading "#". For example,
                    // ids 3 and 7 give "#3#7", and no tags at all give an empty nickname.
                    for (int i = 0; i < CommonUtils.recordTagNames.length; ++i) {
                        for (int id : TagManager.getInstance().getTagIds(CommonUtils.recordTagNames[i])) {
                            sb.append("#");
                            sb.append(id);
                        }
                    }
                    baby.nickname = sb.toString();

                    boolean success = false;
                    if (AppMain.getInstance().hasUserData()) {
                        Database.SaveResult result = AppMain.getInstance().getUserData().saveBaby(baby);
                        if (result == Database.SaveResult.SUCCESS) {
                            success = true;
                        }
                    }

                    // The placeholder becomes the stored current baby only when the save reports
                    // SUCCESS. Otherwise the stored id stays "-1".
                    if (success) {
                        selBabyId = MamaMiaCommon.launchTime;
                        PreferenceStore.getInstance().putString("CURRENT_BABY_ID", selBabyId);
                    }
                }
            } else if (selBabyId.equals("-1")) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Creates a new ServiceConnection on each call and overwrites the field, so onDestroy unbinds
     * only the most recent one.
     */
    private void bindTimeTicker() {
        timeTickerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                TimeTickerService.TimeTickerBinder binder = (TimeTickerService.TimeTickerBinder) service;
                timeTickerService = binder.getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // unexpected, just ignore
            }
        };

        Intent intent = new Intent(this, TimeTickerService.class);
        // bindService returns false when the service cannot be bound, and that result is what the
        // rebind path later checks.
        boolean ret = bindService(intent, timeTickerConnection, BIND_AUTO_CREATE);
        timeTickerBound.set(ret);
    }

    /**
     * Every exit path, including the back button and row taps, reports RESULT_OK to the launching
     * screen.
     */
    @Override
    public void finish() {
        setResult(RESULT_OK);
        super.finish();
    }

    /**
     * Holds its own ArrayList snapshot of babyMap. The snapshot is refreshed only by
     * notifyDataSetChanged, so later changes to babyMap show up only after that call.
     */
    private class BabyListAdapter extends BaseAdapter {

        ArrayList<CommonUtils.Baby> items = new ArrayList<>();

        @Override
        public void notifyDataSetChanged() {
            // Copies every map value into items before sorting, so the display order never depends
            // on the id order of the map.
            items.clear();
            Iterator<Map.Entry<String, CommonUtils.Baby>> iter = babyMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, CommonUtils.Baby> e = iter.next();
                items.add(e.getValue());
            }

            // The raw Comparator casts both entries to Baby, which holds because items only ever
            // contains map values.
            Collections.sort(items, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    CommonUtils.Baby user0 = (CommonUtils.Baby)o1;
                    CommonUtils.Baby user1 = (CommonUtils.Baby)o2;
                    return compareByCreated(user0, user1);
                }

                public final int compareByCreated(CommonUtils.Baby user0, CommonUtils.Baby user1) {
                    // Orders by birthday, latest first. For example, birthdays 100 and 200 give dc
                    // = -100, which returns 1, so the 200 entry sorts first. Equal birthdays
                    // compare as 0.
                    long dc = user0.birthday - user1.birthday;
                    if (dc==0) {
                        return 0;
                    } else if (dc > 0) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            });

            // Calling the base method after sorting makes the list redraw from the new order.
            super.notifyDataSetChanged();

            // The empty-state tip is created lazily on the first refresh and added to the list's
            // RelativeLayout parent. Later refreshes only toggle its visibility.
            if (emptyTip == null) {
                emptyTip = new TextView(RegisterListAct.this);
                emptyTip.setText(getResources().getString(R.string.base_info_create_tip));
                emptyTip.setTextSize(14);
                int themeId = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
                TypedArray a = AppMain.getInstance().obtainStyledAttributes(themeId, R.styleable.ThemeAttrs);
                // Reads a color from the current theme's styled attributes, falling back to 0 if
                // it is missing. The TypedArray is recycled right after use.
                int minorColor = a.getColor(41, 0);
                emptyTip.setTextColor(minorColor);
                a.recycle();
                emptyTip.setGravity(Gravity.CENTER);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.rightMargin = params.leftMargin = getResources().getDimensionPixelSize(R.dimen.normal_horizontal_margin);
                // Places the tip below the caption and stretches it to the bottom, so its centered
                // gravity lands in the list area.
                params.addRule(RelativeLayout.BELOW, R.id.caption);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                emptyTip.setLayoutParams(params);
                RelativeLayout babyList = (RelativeLayout) findViewById(R.id.listView).getParent();
                babyList.addView(emptyTip);
            }
            // The tip shows only when the snapshot is empty, which covers missing user data and a
            // list holding only the placeholder.
            emptyTip.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever the sort order changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RegisterListAct.BabyListAdapter.BabyItemViews views;
            // Inflates and decorates a row only when no recycled view is given, then caches its
            // child views in the tag. Recycled rows reuse that holder and are only rebound.
            if (convertView == null) {
                convertView = LayoutInflater.from(RegisterListAct.this)
                        .inflate(R.layout.list_item_register, parent, false);

                Drawable activatedDrawable = ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(), 0);
                convertView.setBackgroundDrawable(activatedDrawable);

                AbsListView.LayoutParams layoutParams;
                if (convertView.getLayoutParams() != null) {
                    layoutParams = (AbsListView.LayoutParams) convertView.getLayoutParams();
                    // Forces each new row to the height computed from the list, whether or not the
                    // inflated layout already carried params.
                    layoutParams.height = itemHeight;
                } else {
                    layoutParams = new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
                }
                convertView.setLayoutParams(layoutParams);

                views = new RegisterListAct.BabyListAdapter.BabyItemViews();
                views.icon = (ImageView)convertView.findViewById(R.id.icon);
                views.name = (TextView)convertView.findViewById(R.id.name);
                views.age = (TextView)convertView.findViewById(R.id.age);
                views.edit = (ImageView) convertView.findViewById(R.id.edit);
                views.managerLayout = (LinearLayout)convertView.findViewById(R.id.manager_llayout);
                views.managerText = (TextView)convertView.findViewById(R.id.manager_tv);
                views.managerText.setTextColor(ThemeDrawables.buildThemeTextColorList(false));

                ThemeDrawables.TintedBitmapDrawable tbd = new ThemeDrawables.TintedBitmapDrawable(getResources(), R.drawable.ic_arrow_down, ThemeDrawables.ThemeColors.getAlternateColor());
                if (Build.VERSION.SDK_INT >= 17) {
                    ((TextView) convertView.findViewById(R.id.text1))
                            .setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, tbd, null);
                } else {
                    ((TextView)convertView.findViewById(R.id.text1))
                            .setCompoundDrawables(null, null, tbd, null);
                }

                convertView.setTag(views);
            } else {
                views = (RegisterListAct.BabyListAdapter.BabyItemViews) convertView.getTag();
            }

            // The final baby is captured by the manager, edit and row click listeners below, so
            // each listener acts on the baby bound at this position.
            final CommonUtils.Baby baby = (CommonUtils.Baby) getItem(position);

            views.name.setText(baby.remark);
            views.age.setText(CommonUtils.formatAge(RegisterListAct.this, baby.birthday, System.currentTimeMillis()));

            final PreferenceStore prefs = PreferenceStore.getInstance();
            // Falls back to "Mother" when this baby has no stored role, then maps the role name to
            // a string resource for display.
            int roleType = CommonUtils.roleStringIdFromName(prefs.getString(prefs.getBabyRoleTypeKey(baby.id)
                    , "Mother"));
            views.managerText.setText(getResources().getString(roleType));
            final RegisterListAct.BabyListAdapter.BabyItemViews holderCopy = views;
            views.managerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Re-reads the role when tapped rather than reusing the value from binding, so
                    // the picker opens on the latest stored role.
                    int roleType = CommonUtils.roleStringIdFromName(prefs.getString(prefs.getBabyRoleTypeKey(baby.id)
                            , "Mother"));

                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.RegisterListAct.BabyItemManager.Pop");
                    Analytics.onEvent(RegisterListAct.this, "RegisterListAct_BabyItemManager_Pop");
                    AppDialogs.showStringPicker(RegisterListAct.this, "",
                            CommonUtils.roleTypeNames, roleType, new UIPickerView.OnStringPickedListener() {
                                @Override
                                public void onStringPicked(String picked) {
                                    // The picker reports "Cancel" as a picked string. Any other
                                    // value is matched against the localized role names.
                                    if (picked.equals("Cancel")) {
                                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RegisterListAct.BabyItemManager.Pop.Cancel");
                                    } else {
                                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RegisterListAct.BabyItemManager.Pop.Apply");
                                        // Only a name matching one of the role strings is saved,
                                        // as the role name rather than its localized text. The
                                        // loop stops at the first match.
                                        for (int stringId : CommonUtils.roleTypeNames) {
                                            if (getString(stringId).equals(picked)) {
                                                // save to baby preference
                                                String roleType = CommonUtils.roleNameFromStringId(stringId);
                                                prefs.putString(prefs.getBabyRoleTypeKey(baby.id), roleType);
                                                // update current
                                                if (AppMain.getInstance().hasUserData()) {
                                                    AppMain.getInstance().getUserData().setRole(roleType);
                                                }
                                                break;
                                            }
                                        }
                                        // show the picked role in the item
                                        holderCopy.managerText.setText(picked);
                                    }
                                }
                            }, null, true);
                }
            });

            // The tinted edit icon and its listener are reset on every bind, so a recycled row
            // never keeps the previous baby's edit target.
            views.edit.setBackgroundDrawable(new ColorDrawable());
            views.edit.setImageDrawable(ThemeDrawables.createTintedStateDrawable(RegisterListAct.this, R.drawable.ic_edit_info));
            views.edit.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            views.edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.RegisterListAct.BabyItemEdit");
                    Analytics.onEvent(RegisterListAct.this, "RegisterListAct_BabyItemEdit");
                    Intent intent = new Intent(RegisterListAct.this, RegisterInfoAct.class);
                    // Passes the baby under "baseInfo", and the info screen's result comes back
                    // through the same REQUEST_CODE_EDIT handling as adding.
                    intent.putExtra("baseInfo", baby);
                    startActivityForResult(intent, REQUEST_CODE_EDIT);
                }
            });

            // A missing or empty avatar path falls back to the launcher icon.
            if (!TextUtils.isEmpty(baby.avatarPath)
                    && new File(baby.avatarPath).exists()) {
                // The avatar file is decoded again on every bind, scaled with 180 and 1, then
                // drawn as a circle with 48.
                Bitmap bmp = ImageUtils.loadScaledBitmap(baby.avatarPath, 180, 1);
                AppDialogs.setCircleBackground(views.icon, bmp, 48);
            } else {
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                AppDialogs.setCircleBackground(views.icon, bmp, 48);
            }

            // A row tap first applies this baby's stored role, or "Mother", to the user data,
            // whether or not the baby changes.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.RegisterListAct.BabyItem");
                    Analytics.onEvent(RegisterListAct.this, "RegisterListAct_BabyItem");
                    // change engine role
                    if (AppMain.getInstance().hasUserData()) {
                        AppMain.getInstance().getUserData().setRole(
                                prefs.getString(prefs.getBabyRoleTypeKey(baby.id), "Mother"));
                    }
                    // Tapping the baby that is already current only closes the screen.
                    if (prefs.getString("CURRENT_BABY_ID", "-1").equals(baby.id)) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        // Switches the current baby, then refreshes reminders once the reminder
                        // service has connected.
                        prefs.putString("CURRENT_BABY_ID", baby.id);
                        if (reminderService != null)
                            reminderService.refresh();
                        // When an account is set, also records this baby as that account's last
                        // baby, under a key built from the account.
                        String account = prefs.getString("SETTING_KEY_CUR_ACCOUNT", "-1");
                        if (!account.equals("-1")) {
                            prefs.putString(AccountMngAct.lastBabyKey(account), baby.id);
                        }

                        setResult(RESULT_OK);
                        finish();
                    }
                }
            });

            return convertView;
        }

        class BabyItemViews {
            ImageView icon;
            TextView name;
            TextView age;
            ImageView edit;
            LinearLayout managerLayout;
            TextView managerText;
        }
    }

    /**
     * Unbinds both connections, skipping any that were never created, and drops the service
     * references.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (reminderConnection != null) {
            unbindService(reminderConnection);
        }
        if (reminderService != null) {
            reminderService = null;
        }

        if (timeTickerConnection != null) {
            unbindService(timeTickerConnection);
        }
        if (timeTickerService != null) {
            timeTickerService = null;
        }
    }
}
