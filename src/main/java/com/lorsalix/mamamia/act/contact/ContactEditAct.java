/*
 * Shows, edits, adds or deletes a single contact, optionally passed in as a serialized Contact
 * under "data". Without one, a new Contact with id "-1" is made and the fields start editable.
 * With one, the fields start read-only, the delete row is shown, and the Edit text unlocks the
 * fields. The apply icon checks the name, copies the fields into the contact, adds or updates it
 * through user data, and returns RESULT_OK with "action" and "objId"; delete asks for confirmation
 * and returns "DELETE". While resumed, a keyboard listener moves focus to a spare view when the
 * keyboard hides, and onPause removes that listener.
 */
package com.lorsalix.mamamia.act.contact;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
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
import com.lorsalix.mamamia.CommonUtils.Contact;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.BaseAct;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.util.AppDialogs;
import com.lorsalix.mamamia.util.KeyboardHelper;
import com.lorsalix.mamamia.util.ThemeDrawables;

public class ContactEditAct extends BaseAct {
    EditText nameEdit;
    EditText phoneEdit;
    EditText emailEdit;
    EditText addressEdit;
    EditText summaryEdit;
    ImageView rightIconView;
    TextView rightTextView;
    /**
     * Theme text color for editable fields, read in bindViews; read-only fields are drawn in gray
     * instead.
     */
    int textColor;
    int accentColor;
    private Contact contact;
    /**
     * Registered in onResume and removed in onPause, so at most one listener is attached while the
     * screen is in the foreground.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_contact_edit);

        // Null when the screen is opened to add a contact.
        contact = (Contact) getIntent().getSerializableExtra("data");
        boolean isOld = true;
        if (contact == null) {
            isOld = false;
            contact = new Contact();
            // The "-1" id marks a new contact; the apply handler checks it to choose between add
            // and update.
            contact.id = "-1";
        } else {
            findViewById(R.id.deleteLayout).setVisibility(View.VISIBLE);
        }
        // Field lookups happen here, so this must run before initTitleBar and
        // initViews, which use them.
        bindViews(isOld);
        initTitleBar();
        initViews();
        // the built-in example contact cannot be edited or deleted
        if (contact.babyId.compareTo("-1") == 0) {
            // INVISIBLE rather than GONE keeps the title bar's layout in place while hiding the
            // apply and Edit controls.
            findViewById(R.id.rightLayout).setVisibility(View.INVISIBLE);
            findViewById(R.id.deleteLayout).setVisibility(View.GONE);

        }
    }

    private void bindViews(boolean isExist) {
        rightIconView = (ImageView) findViewById(R.id.rightIcon);
        rightTextView = (TextView) findViewById(R.id.rightText);
        rightTextView.setText(getResources().getString(R.string.edit));
        nameEdit = (EditText) findViewById(R.id.name);
        phoneEdit = (EditText) findViewById(R.id.phone);
        emailEdit = (EditText) findViewById(R.id.email);
        addressEdit = (EditText) findViewById(R.id.address);
        summaryEdit = (EditText) findViewById(R.id.summary);

        // The theme id comes from preferences, with the purple theme as the default.
        int themeId = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
        TypedArray a = AppMain.getInstance().obtainStyledAttributes(themeId, R.styleable.ThemeAttrs);
        // Entries 5 and 0 of the styled attributes are read as the text and accent colors, with
        // transparent and theme purple as fallbacks.
        textColor = a.getColor(5, Color.TRANSPARENT);

        accentColor = a.getColor(0, getResources().getColor(R.color.themePurple));
        // The TypedArray must be recycled once its values have been read.
        a.recycle();

        // Existing contacts open read-only and new ones open editable.
        setEditMode(!isExist);
    }


    /**
     * With edit true, the fields are enabled in the theme color, the apply icon is shown and the
     * Edit text is hidden; false does the reverse with gray text. In the code here it is only
     * switched to true after start-up, so there is no way back to read-only without reopening the
     * screen.
     */
    private void setEditMode(boolean edit) {
        rightTextView.setVisibility(edit ? View.GONE : View.VISIBLE);
        nameEdit.setTextColor(edit ? textColor : Color.GRAY);
        nameEdit.setEnabled(edit);
        phoneEdit.setTextColor(edit ? textColor : Color.GRAY);
        phoneEdit.setEnabled(edit);
        emailEdit.setTextColor(edit ? textColor : Color.GRAY);
        emailEdit.setEnabled(edit);
        addressEdit.setTextColor(edit ? textColor : Color.GRAY);
        addressEdit.setEnabled(edit);
        summaryEdit.setTextColor(edit ? textColor : Color.GRAY);
        summaryEdit.setEnabled(edit);

        rightTextView.setVisibility(edit ? View.GONE : View.VISIBLE);

        rightIconView.setVisibility(edit ? View.VISIBLE : View.GONE);
    }

    private void initTitleBar() {

        rightTextView.setText(getResources().getString(R.string.edit));
        rightIconView.setBackgroundDrawable(new ColorDrawable());
        rightIconView.setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_apply));
        ImageView leftIconView = (ImageView) findViewById(R.id.leftIcon);
        leftIconView.setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_back));

        // One listener serves the back layout, the apply icon and the Edit text, and picks the
        // action from the view id.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.leftLayout: {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.ContactEditAct.Back");
                        Analytics.onEvent(ContactEditAct.this,"ContactEditAct_Back");
                        // No setResult is called here, so the caller gets the default
                        // RESULT_CANCELED.
                        ContactEditAct.this.finish();
                    }
                    break;
                    case R.id.rightIcon: {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.ContactEditAct.Yes");
                        Analytics.onEvent(ContactEditAct.this,"ContactEditAct_Yes");
                        final String title = ((EditText) findViewById(R.id.name)).getText().toString();
                        // The name is assigned before it is checked, so an empty name still
                        // overwrites the in-memory contact.
                        contact.name = title;
                        // Only an empty string is rejected; a name made only of spaces passes.
                        if (TextUtils.isEmpty(title)) {
                            final Toast toast = Toast.makeText(ContactEditAct.this, getResources().getString(R.string.contact_name_check_toast), Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            try {
                                // The current baby id is applied only to new contacts; updates
                                // keep their existing babyId.
                                String userId = PreferenceStore.getInstance().getString("CURRENT_BABY_ID", "-1");
                                contact.phone = ((EditText) findViewById(R.id.phone)).getText().toString();
                                contact.email = ((EditText) findViewById(R.id.email)).getText().toString();
                                contact.address = ((EditText) findViewById(R.id.address)).getText().toString();
                                contact.summary = ((EditText) findViewById(R.id.summary)).getText().toString();

                                Intent data = new Intent();
                                if (contact.id.compareTo("-1") == 0) {
                                    contact.babyId = userId;
                                    // A fresh random id replaces the "-1" marker before the
                                    // contact is stored.
                                    contact.id = CommonUtils.generateRandomId();
                                    // Without user data nothing is stored, yet the screen still
                                    // returns OK with "ADD".
                                    if (AppMain.getInstance().hasUserData()) {
                                        AppMain.getInstance().getUserData().addContact(contact);
                                    }
                                    data.putExtra("action", "ADD");
                                } else {
                                    if (AppMain.getInstance().hasUserData()) {
                                        AppMain.getInstance().getUserData().updateContact(contact);
                                    }
                                    data.putExtra("action", "UPDATE");
                                }
                                // The caller gets the affected contact's id along with the action.
                                data.putExtra("objId", contact.id);

                                setResult(RESULT_OK, data);
                                ContactEditAct.this.finish();
                            } catch (Exception e) {
                                Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + e.getMessage());
                            }
                        }
                    }
                    break;
                    case R.id.rightText: {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.ContactEditAct.Edit");
                        Analytics.onEvent(ContactEditAct.this,"ContactEditAct_Edit");
                        setEditMode(true);
                    }
                    break;
                }
            }
        };

        findViewById(R.id.leftLayout).setOnClickListener(clickListener);

        rightTextView.setOnClickListener(clickListener);
        rightIconView.setOnClickListener(clickListener);

        TextView titleView = (TextView) findViewById(R.id.captionTitle);
        titleView.setText(R.string.act_contacts);
    }

    private void initViews() {

        // The contact is never null here, because onCreate creates one when none was passed.
        if (contact != null) {
            nameEdit.setText(contact.name);
            phoneEdit.setText(contact.phone);
            emailEdit.setText(contact.email);
            addressEdit.setText(contact.address);
            summaryEdit.setText(contact.summary);
        }

        TextView deleteButton = (TextView) findViewById(R.id.delete);
        deleteButton.setTextColor(ThemeDrawables.buildThemeColorStateList());
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.ContactEditAct.Del.Pop");
                Analytics.onEvent(ContactEditAct.this,"ContactEditAct_Del_Pop");
                // A one-element array lets the item listeners reach the dialog, which is returned
                // only after they have been created.
                final Dialog[] iosDialog = new Dialog[1];
                // Rows and listeners match by order: the first row deletes and the second cancels.
                iosDialog[0] = AppDialogs.showIosListDialog(ContactEditAct.this, new int[][]{{R.string.delete}, {R.string.cancel}}, new AdapterView.OnItemClickListener[]{
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ContactEditAct.Del.Pop.Del");
                                iosDialog[0].cancel();
                                try {
                                    Intent data = new Intent();
                                    data.putExtra("action", "DELETE");
                                    // The id is put into the result before the contact is deleted.
                                    data.putExtra("objId", contact.id);
                                    if (AppMain.getInstance().hasUserData()) {
                                        AppMain.getInstance().getUserData().deleteContact(contact);
                                    }
                                    setResult(RESULT_OK, data);
                                    ContactEditAct.this.finish();
                                } catch (Exception e) {
                                    Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + e.getMessage());
                                }
                            }
                        },
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.ContactEditAct.Del.Pop.Cancel");
                                iosDialog[0].cancel();
                            }
                        }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // KeyboardHelper returns the listener it attached, which is kept so onPause can remove it.
        layoutListener = KeyboardHelper.addKeyboardListener(getWindow().getDecorView(), new KeyboardHelper.OnKeyboardChangeListener() {
            @Override
            public void onKeyboardChanged(boolean keyboardIsShow, int keyboardHeight) {
                if(!keyboardIsShow) {
                    // Moving focus to focusV when the keyboard hides takes focus off the edit
                    // fields.
                    findViewById(R.id.focusV).requestFocus();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removal mirrors the registration in onResume; API 16 and later use
        // removeOnGlobalLayoutListener, older versions use the deprecated name.
        if (layoutListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            } else {
                getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            }
        }
    }
}
