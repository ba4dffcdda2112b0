/*
 * Edits one allergy record, received as the Serializable extra "data", or starts a new one when
 * that extra is missing. Saving requires a description. It then adds or updates the record in the
 * app's user data and finishes with a result carrying "action" and "objId". Deleting goes through
 * a two-item confirmation dialog and returns "DELETE". A keyboard listener registered in onResume
 * and removed in onPause moves focus to a holder view when the keyboard hides.
 */
package com.lorsalix.mamamia.act.allergic;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.BaseAct;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.util.AppDialogs;
import com.lorsalix.mamamia.util.KeyboardHelper;
import com.lorsalix.mamamia.util.ThemeDrawables;

public class AllergicEditAct extends BaseAct {

    /**
     * The record's name serves as its identifier here and is returned as objId. A name of "-1"
     * marks an unsaved record, and the id field holds the baby id.
     */
    private CommonUtils.Allergy allergy;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_allergic_edit);

        allergy = (CommonUtils.Allergy)getIntent().getSerializableExtra("data");

        // New records get name "-1" so the save handler takes the add branch. Only existing
        // records reveal the delete row.
        if (allergy == null) {
            allergy = new CommonUtils.Allergy();
            allergy.name = "-1";
        } else {
            findViewById(R.id.deleteLayout).setVisibility(View.VISIBLE);
        }

        initTitleBar();

        initViews();

        // When the record's id equals "-1", the screen becomes read-only. The apply button and
        // delete row are hidden and both text fields are disabled.
        if (allergy.id.compareTo("-1") == 0) {
            View panelRight = findViewById(R.id.rightLayout);
            panelRight.setVisibility(View.INVISIBLE);
            findViewById(R.id.deleteLayout).setVisibility(View.GONE);
            findViewById(R.id.title).setEnabled(false);
            findViewById(R.id.tag).setEnabled(false);
        }
    }

    private void initTitleBar() {
        ImageView iconRight = (ImageView)findViewById(R.id.rightIcon);
        // An empty ColorDrawable replaces the icon's background.
        iconRight.setBackgroundDrawable(new ColorDrawable());
        iconRight.setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_apply));
        ((ImageView)findViewById(R.id.leftIcon)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_back));

        View.OnClickListener optListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rightLayout: {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.AllergicEditAct.Yes");
                        Analytics.onEvent(AllergicEditAct.this, "AllergicEditAct_Yes");
                        allergy.description = ((EditText)findViewById(R.id.title)).getText().toString();

                        // 如果为空
                        if (TextUtils.isEmpty(allergy.description)) {
                            // An empty description shows a toast and leaves the screen open
                            // without saving.
                            Toast.makeText(AllergicEditAct.this, getResources().getString(R.string.allergic_title_check_toast), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        try {
                            // For a new record this value becomes allergy.id, and it stays "-1"
                            // when no current baby is stored.
                            String babyId = PreferenceStore.getInstance().getString("CURRENT_BABY_ID", "-1");
                            allergy.remark = ((EditText)findViewById(R.id.tag)).getText().toString();


                            Intent i = new Intent();
                            // The name sentinel picks the branch. An add gets a generated random
                            // name, which is then returned as objId.
                            if (allergy.name.compareTo("-1") == 0) {
                                // 新增项目
                                allergy.id = babyId;
                                allergy.name = CommonUtils.generateRandomId();
                                // The store is only touched when user data is loaded, yet the
                                // result and finish still happen in either case.
                                if (AppMain.getInstance().hasUserData()) {
                                    AppMain.getInstance().getUserData().add(allergy);
                                }
                                i.putExtra("action", "ADD");
                            } else {
                                // 更新条目
                                if (AppMain.getInstance().hasUserData()) {
                                    AppMain.getInstance().getUserData().update(allergy);
                                }
                                i.putExtra("action", "UPDATE");
                            }
                            i.putExtra("objId", allergy.name);
                            setResult(RESULT_OK, i);
                            finish();
                        }
                        catch (Exception e) {
                            // Any failure is only logged and the activity stays open.
                            Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + e.getMessage());
                        }
                        break;
                    }
                    case R.id.leftLayout: {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.AllergicEditAct.Back");
                        Analytics.onEvent(AllergicEditAct.this, "AllergicEditAct_Back");
                        finish();
                        break;
                    }
                }
            }
        };
        findViewById(R.id.leftLayout).setOnClickListener(optListener);
        findViewById(R.id.rightLayout).setOnClickListener(optListener);

        // 设置标题
        ((TextView)findViewById(R.id.captionTitle)).setText(R.string.act_allergies);
    }

    private void initViews() {
        EditText etTitle = (EditText)findViewById(R.id.title);
        EditText etTag = (EditText)findViewById(R.id.tag);

        if (allergy != null) {
            etTitle.setText(allergy.description);
            etTag.setText(allergy.remark);
        }

        TextView btnDelete = (TextView) findViewById(R.id.delete);
        btnDelete.setTextColor(ThemeDrawables.buildThemeColorStateList());

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.AllergicEditAct.Del.Pop");
                Analytics.onEvent(AllergicEditAct.this, "AllergicEditAct_Del_Pop");
                // A one-element array lets the item listeners reach the dialog, which exists only
                // after showIosListDialog returns.
                final Dialog dialogHolder[] = new Dialog[1];
                // Row i of the label array pairs with listener i, so the first row deletes and the
                // second cancels.
                dialogHolder[0] = AppDialogs.showIosListDialog(AllergicEditAct.this,
                        new int[][]{
                                {R.string.delete},
                                {R.string.cancel}
                        },
                        new AdapterView.OnItemClickListener[]{
                                new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.AllergicEditAct.Del.Pop.Del");
                                        dialogHolder[0].cancel();
                                        try {
                                            Intent i = new Intent();
                                            i.putExtra("action", "DELETE");
                                            // The deleted record's name is returned so the caller
                                            // can remove its own copy.
                                            i.putExtra("objId", allergy.name);

                                            if (AppMain.getInstance().hasUserData()) {
                                                AppMain.getInstance().getUserData().delete(allergy);
                                            }

                                            setResult(RESULT_OK, i);
                                            finish();
                                        }
                                        catch (Exception e) {
                                            Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + e.getMessage());
                                        }
                                    }
                                },
                                new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.AllergicEditAct.Del.Pop.Cancel");
                                        dialogHolder[0].cancel();
                                    }
                                }
                        });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new listener is registered on each resume and removed on pause, so repeated resumes
        // never stack listeners.
        keyboardListener = KeyboardHelper.addKeyboardListener(getWindow().getDecorView(),
                new KeyboardHelper.OnKeyboardChangeListener() {
            @Override
            public void onKeyboardChanged(boolean keyboardVisible, int softButtonsHeight) {
                if (!keyboardVisible) {
                    // Moves focus off the text fields once the keyboard closes.
                    findViewById(R.id.focusV).requestFocus();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (keyboardListener != null) {
            // removeOnGlobalLayoutListener exists from API 16; older releases use the deprecated
            // spelling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
            } else {
                getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(keyboardListener);
            }
        }
    }

}
