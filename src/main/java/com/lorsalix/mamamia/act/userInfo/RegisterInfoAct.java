/*
 * Edits one CommonUtils.Baby held in the baby field. The pickers and the gender group write into
 * it at once and refresh the labels through showValues, while name and nickname are read from
 * their edit boxes only when the apply button calls save. save stores the baby in the user
 * database. For a new baby it also records the baby as current, globally and for the signed-in
 * account, before offering to move the default baby's records and tags over. Every path that
 * finishes after a successful save goes through done.
 */
package com.lorsalix.mamamia.act.userInfo;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.Database;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.ImageChooserAct;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.uiCustomVs.view.picker.UIPickerView;
import com.lorsalix.mamamia.util.AppDialogs;
import com.lorsalix.mamamia.util.ImageUtils;
import com.lorsalix.mamamia.util.ThemeDrawables;

import java.io.File;
import java.util.List;

/**
 * Adds a baby, or edits the one passed as "baseInfo": name, nickname, gender, birthday, blood type
 * and photo. A new baby becomes the current one; when the default baby (id
 * MamaMiaCommon.launchTime) holds records, the user is asked whether to move them to it.
 */
public class RegisterInfoAct extends ImageChooserAct {

    /**
     * Edited in place by every control; for an existing baby it is the object read from the
     * intent, so nothing reaches storage until save.
     */
    private CommonUtils.Baby baby;
    /**
     * Set once in onCreate; it decides whether save makes the baby current and looks for
     * default-baby data.
     */
    private boolean isNewBaby;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_register_info);

        baby = (CommonUtils.Baby) getIntent().getSerializableExtra("baseInfo");
        // A missing extra means adding a baby: it gets a random id, an empty name, nickname and
        // avatar, female gender, no blood type, and the current time as its birthday.
        isNewBaby = baby == null;
        if (isNewBaby) {
            baby = new CommonUtils.Baby(CommonUtils.generateRandomId(), "", "", CommonUtils.Gender.FEMALE,
                    CommonUtils.BloodType.NOT_SET, System.currentTimeMillis(), "");
        }
        initTitleBar();
        initFields();
    }

    private void initTitleBar() {
        ((ImageView) findViewById(R.id.leftIcon)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_back));
        ((ImageView) findViewById(R.id.rightIcon)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_apply));
        ((TextView) findViewById(R.id.captionTitle)).setText(R.string.base_info_edit);
        // The three extra right-hand slots of the title bar are hidden; rightLayout, which
        // triggers save, stays.
        findViewById(R.id.rightLayoutI).setVisibility(View.GONE);
        findViewById(R.id.rightLayoutII).setVisibility(View.GONE);
        findViewById(R.id.rightLayoutIII).setVisibility(View.GONE);

        // One listener serves all five clickable views and branches on the view id.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.leftLayout:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.RegisterInfoAct.Back");
                        Analytics.onEvent(RegisterInfoAct.this, "RegisterInfoAct_Back");
                        finish();
                        break;
                    case R.id.rightLayout:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.RegisterInfoAct.Yes");
                        Analytics.onEvent(RegisterInfoAct.this, "RegisterInfoAct_Yes");
                        save();
                        break;
                    case R.id.bornLayout:
                        AppDialogs.showDateTimePicker(RegisterInfoAct.this, baby.birthday, "UI.Click.Select.RegisterInfoAct.Birthday.Pop.", false, new UIPickerView.OnTimePickedListener() {
                            @Override
                            public void onTimePicked(long pickedTime) {
                                // The picked time replaces the birthday directly; showValues then
                                // reformats the label.
                                baby.birthday = pickedTime;
                                showValues();
                            }
                        });
                        break;
                    case R.id.bloodLayout: {
                        // Labels are built in the enum's declaration order, so the picker lists
                        // blood types in that order and opens on the current label.
                        final CommonUtils.BloodType[] types = CommonUtils.BloodType.values();
                        String[] labels = new String[types.length];
                        for (int i = 0; i < types.length; i++) labels[i] = types[i].getLabel(RegisterInfoAct.this);
                        AppDialogs.showStringPicker(RegisterInfoAct.this, getString(R.string.base_info_blood_type), labels,
                                baby.bloodType.getLabel(RegisterInfoAct.this), new UIPickerView.OnStringPickedListener() {
                                    @Override
                                    public void onStringPicked(String picked) {
                                        // The picked label is mapped back by comparing it with
                                        // every type's label; if none matches, bloodType keeps its
                                        // old value, and if several match, the last one wins.
                                        for (CommonUtils.BloodType type : types) {
                                            if (type.getLabel(RegisterInfoAct.this).equals(picked)) baby.bloodType = type;
                                        }
                                        showValues();
                                    }
                                }, null, true, 1);
                        break;
                    }
                    case R.id.icon:
                        chooseAvatar();
                        break;
                }
            }
        };
        findViewById(R.id.leftLayout).setOnClickListener(click);
        findViewById(R.id.rightLayout).setOnClickListener(click);
        findViewById(R.id.bornLayout).setOnClickListener(click);
        findViewById(R.id.bloodLayout).setOnClickListener(click);
        findViewById(R.id.icon).setOnClickListener(click);
    }

    private void initFields() {
        ((EditText) findViewById(R.id.nameEdit)).setText(TextUtils.isEmpty(baby.remark) ? baby.name : baby.remark);
        ((EditText) findViewById(R.id.nicknameEdit)).setText(baby.nickname);
        RadioGroup gender = (RadioGroup) findViewById(R.id.genderGroup);
        // Any gender other than MALE, including a new baby's default, checks the female button.
        gender.check(baby.gender == CommonUtils.Gender.MALE ? R.id.genderMale : R.id.genderFemale);
        gender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                baby.gender = checkedId == R.id.genderMale ? CommonUtils.Gender.MALE : CommonUtils.Gender.FEMALE;
            }
        });
        findViewById(R.id.bornLayout).setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(), 0));
        findViewById(R.id.bloodLayout).setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(), 0));
        showValues();
    }

    private void showValues() {
        ((TextView) findViewById(R.id.bornText)).setText(CommonUtils.formatDateYmd(this, baby.birthday));
        ((TextView) findViewById(R.id.bloodText)).setText(baby.bloodType.getLabel(this));
        Bitmap bmp = null;
        // The avatar is loaded only when a path is set and the file still exists; a missing file
        // or a failed load falls back to the launcher icon, so the view always gets a bitmap.
        if (!TextUtils.isEmpty(baby.avatarPath) && new File(baby.avatarPath).exists()) {
            bmp = ImageUtils.loadScaledBitmap(baby.avatarPath, 180, 1);
        }
        if (bmp == null) bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        AppDialogs.setCircleBackground((ImageView) findViewById(R.id.icon), bmp, 48);
    }

    private void chooseAvatar() {
        AppMain.getInstance().getStatDb().recordEvent("UI.Click.RegisterInfoAct.Icon.Pop");
        final ImageChooserAct.ImageResultListener listener = new ImageChooserAct.ImageResultListener() {
            @Override
            public void onImageResult(Bitmap image, String path) {
                baby.avatarPath = path;
                showValues();
            }
        };
        // A one-element array lets the item listeners reach the dialog, which exists only after
        // showIosListDialog returns, whereas the listeners are built before that call.
        final Dialog[] dialogs = new Dialog[1];
        // Two groups, each with its own listener: {take, choose} and {cancel}. Position counts
        // within its group, so 0 means take a photo and 1 means choose one.
        dialogs[0] = AppDialogs.showIosListDialog(this, new int[][]{{R.string.photo_take, R.string.photo_choose}, {R.string.cancel}},
                new AdapterView.OnItemClickListener[]{
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The dialog is closed before the camera or the gallery is opened.
                                dialogs[0].cancel();
                                if (position == 0) captureImageToCrop(listener);
                                else pickImageToCrop(listener, true);
                            }
                        },
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                dialogs[0].cancel();
                            }
                        }
                });
    }

    private void save() {
        String name = ((EditText) findViewById(R.id.nameEdit)).getText().toString().trim();
        // The name is trimmed first, so a name made only of spaces counts as empty and nothing is
        // saved.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.base_info_name_alter, Toast.LENGTH_SHORT).show();
            return;
        }
        baby.name = name;
        baby.remark = name;
        baby.nickname = ((EditText) findViewById(R.id.nicknameEdit)).getText().toString().trim();
        // Without open user data, or when saveBaby reports anything but SUCCESS, the screen stays
        // open and nothing below runs, so a new baby that failed to save never becomes current.
        if (!AppMain.getInstance().hasUserData()
                || AppMain.getInstance().getUserData().saveBaby(baby) != Database.SaveResult.SUCCESS) {
            Toast.makeText(this, CommonUtils.getErrorMessage(-1), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isNewBaby) {
            done();
            return;
        }

        PreferenceStore pref = PreferenceStore.getInstance();
        // The new baby becomes current as soon as it is saved, before the move question, so
        // answering no still keeps it current.
        pref.putString("CURRENT_BABY_ID", baby.id);
        String account = pref.getString("SETTING_KEY_CUR_ACCOUNT", "-1");
        if (!account.equals("-1")) {
            // The per-account record of the last baby is written only when someone is signed in.
            pref.putString(AccountMngAct.lastBabyKey(account), baby.id);
        }

        final Database db = AppMain.getInstance().getUserData();
        // These are the records of the default baby; when there are none, no question is asked and
        // the screen closes.
        final List<CommonUtils.Record> records = db.getRecords(MamaMiaCommon.launchTime);
        if (records.isEmpty()) {
            done();
            return;
        }
        AppDialogs.showNormalDialog(true, this, new AppDialogs.ChoiceCallback() {
            @Override
            public void onPrimary() {
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.RegisterInfoAct.Yes.MoveDataPop.Yes");
                for (CommonUtils.Record record : records) {
                    // Each record is reassigned and rewritten one at a time; the list was read
                    // before the dialog opened, so records added meanwhile are not moved.
                    record.babyId = baby.id;
                    db.updateRecord(record);
                }
                for (CommonUtils.RecordType type : CommonUtils.RecordType.values()) {
                    // Tags are looked up by each record type's code under the default id and
                    // inserted again under the new baby's id.
                    for (CommonUtils.RecordTag tag : db.getRecordTags(MamaMiaCommon.launchTime, type.getCode())) {
                        tag.tagCode = baby.id;
                        db.insertTag(tag);
                    }
                }
                done();
            }

            @Override
            public void onSecondary() {
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.RegisterInfoAct.Yes.MoveDataPop.No");
                // Declining leaves the default baby's records where they are; the new baby stays
                // saved and current.
                done();
            }
        }, getString(R.string.base_info_move_data), new String[]{getString(R.string.ok), getString(R.string.cancel)});
    }

    private void done() {
        setResult(RESULT_OK);
        finish();
    }
}
