/*
 * Shows the current baby's contacts in a list and opens ContactEditAct to add a new contact or
 * edit a tapped one. loadContacts fills the shared contacts list from the user data, or falls back
 * to a built-in example entry, and then builds the title bar and the list. The adapter reads
 * contacts through the activity each time it binds, so onActivityResult can swap in a reloaded
 * list and call notifyDataSetChanged without building a new adapter. Every exit through the back
 * button or the back icon sets RESULT_OK with no data.
 */
package com.lorsalix.mamamia.act.contact;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.HandlerAct;
import com.lorsalix.mamamia.CommonUtils.Contact;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.util.ThemeDrawables;

import java.util.ArrayList;
import java.util.List;

public class ContactListAct extends HandlerAct {

    /**
     * Divisor for row height. Each row is the list's height divided by this value, cut down to an
     * int. A 920 px list gives 920 / 11.5 = 80 px rows, so about eleven and a half rows fill the
     * screen.
     */
    private static final float ITEM_HEIGHT_RATIO = 11.5f;
    /**
     * One request code serves both the add button and taps on a contact row. onActivityResult
     * reloads only for this code.
     */
    private static final int REQUEST_EDIT_CONTACT = 0x7B;

    /**
     * Read once, when the activity is constructed and before onCreate runs. "-1" is passed as the
     * fallback when no current baby is stored.
     */
    private final String babyId = PreferenceStore.getInstance().getString("CURRENT_BABY_ID", "-1");
    /**
     * Replaced by the list from the user data on each load. The adapter reads this field on every
     * call, so assigning a new list here is enough for the next refresh.
     */
    private List<Contact> contacts = new ArrayList<Contact>();
    /**
     * Placeholder row with ids "-1", built from string resources in onCreate. It must exist before
     * loadContacts runs, because an empty result adds it.
     */
    private Contact exampleContact;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.act_contact_list);
        // The example contact has to be built here, before loadContacts, since loading may insert
        // it into the list.
        this.exampleContact = new Contact(
                "-1",
                "-1",
                this.getString(R.string.example_contact),
                this.getString(R.string.example_contact_email),
                this.getString(R.string.example_contact_phone),
                this.getString(R.string.example_contact_address),
                this.getString(R.string.example_contact_summary));
        this.loadContacts();
    }

    private void loadContacts() {

        // If there is no user data, contacts stays the empty list it starts as, so only the
        // example contact is shown.
        try {
            if (AppMain.getInstance().hasUserData()) {
                this.contacts = AppMain.getInstance().getUserData().getContacts(babyId);
            }
            // Show the example contact when the list is empty
            if (this.contacts.size() == 0) {
                this.contacts.add(this.exampleContact);
            }
        } catch (Exception e) {
            Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + e.getMessage());
        }

        this.initTitleBar();
        this.initListView();
    }

    @Override
    public void onBackPressed() {
        // -1 is RESULT_OK, so the caller gets an OK result with no intent even when the user just
        // backs out.
        this.setResult(-1, null);
        this.finish();
    }

    private void initTitleBar() {
        ImageView rightIcon = (ImageView) this.findViewById(R.id.rightIcon);
        // An empty ColorDrawable replaces the icon's background, leaving only the tinted add
        // image.
        rightIcon.setBackgroundDrawable(new ColorDrawable());
        rightIcon.setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_nav_add));
        ((ImageView) this.findViewById(R.id.leftIcon)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_back));
        // One listener serves both title-bar areas and picks the action by view id. It is attached
        // to the layouts, not to the icons.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.leftLayout:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.ContactListAct.Back");
                        Analytics.onEvent(ContactListAct.this, "ContactListAct_Back");
                        ContactListAct.this.setResult(-1, null);
                        ContactListAct.this.finish();
                        break;
                    case R.id.rightLayout:

                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.ContactListAct.Add");
                        Analytics.onEvent(ContactListAct.this, "ContactListAct_Add");
                        Intent intent = new Intent(ContactListAct.this, ContactEditAct.class);
                        // The editor is opened with no "data" extra, so it starts a new contact.
                        // Its result returns through onActivityResult.
                        ContactListAct.this.startActivityForResult(intent, REQUEST_EDIT_CONTACT);
                        ContactListAct.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
                        break;
                }

            }
        };
        this.findViewById(R.id.leftLayout).setOnClickListener(listener);
        this.findViewById(R.id.rightLayout).setOnClickListener(listener);
        ((TextView) this.findViewById(R.id.captionTitle)).setText(R.string.act_contacts);
    }

    private void initListView() {
        ((ListView) this.findViewById(R.id.listView)).setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // Pad the list with empty rows
                return ContactListAct.this.contacts.size() + 20;
            }

            @Override
            public Object getItem(int position) {
                return position < ContactListAct.this.contacts.size() ? ContactListAct.this.contacts.get(position) : null;
            }

            @Override
            public long getItemId(int position) {
                // The position doubles as the id, for padding rows as well.
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                ContactViewHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(ContactListAct.this).inflate(R.layout.list_item_contact, parent, false);
                    convertView.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(), 0));
                    // A one-element array lets the anonymous layout listener below store new
                    // params in a local that must be final.
                    final AbsListView.LayoutParams[] layoutParams = new AbsListView.LayoutParams[1];
                    final ListView listView = (ListView) ContactListAct.this.findViewById(R.id.listView);
                    final View itemView = convertView;
                    // Sizing happens only when a row is first inflated. Recycled rows keep the
                    // height they got then.
                    if (listView.getHeight() != 0) {
                        if (convertView.getLayoutParams() != null) {
                            layoutParams[0] = (AbsListView.LayoutParams) itemView.getLayoutParams();
                            layoutParams[0].height = (int) ((float) listView.getHeight() / ITEM_HEIGHT_RATIO);
                        } else {
                            layoutParams[0] = new AbsListView.LayoutParams(-1, (int) ((float) listView.getHeight() / ITEM_HEIGHT_RATIO));
                        }

                        itemView.setLayoutParams(layoutParams[0]);
                    } else {
                        // The list has no height yet; size the row once it is laid out
                        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The removal call was renamed in API 16. Both branches detach
                                // this listener after its first run, so each row is sized once.
                                if (Build.VERSION.SDK_INT >= 16) {
                                    listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } else {
                                    listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }

                                if (itemView.getLayoutParams() != null) {
                                    layoutParams[0] = (AbsListView.LayoutParams) itemView.getLayoutParams();
                                    layoutParams[0].height = (int) ((float) listView.getHeight() / ITEM_HEIGHT_RATIO);
                                } else {
                                    layoutParams[0] = new AbsListView.LayoutParams(-1, (int) ((float) listView.getHeight() / ITEM_HEIGHT_RATIO));
                                }

                                itemView.setLayoutParams(layoutParams[0]);
                            }
                        });
                    }

                    holder = new ContactViewHolder();
                    holder.nameView = (TextView) convertView.findViewById(R.id.name);
                    holder.nameView.setTextColor(ThemeDrawables.buildThemeTextColorList(false));
                    // The holder is stored in the view's tag so recycled rows skip findViewById.
                    convertView.setTag(holder);
                } else {
                    holder = (ContactViewHolder) convertView.getTag();
                }

                // Padding positions return null here, which clears any name left on a recycled
                // row.
                final Contact contact = (Contact) this.getItem(position);
                if (contact != null) {
                    holder.nameView.setText(contact.name);
                } else {
                    holder.nameView.setText("");
                }

                // A new listener is set on every bind, replacing the one from the row's earlier
                // position. It captures this position and contact.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Padding rows fail this check and do nothing. Tapping the example contact
                        // also opens the editor, with its "-1" ids.
                        if (position < ContactListAct.this.contacts.size() && contact != null) {
                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.ContactListAct.ContactItem");
                            Analytics.onEvent(ContactListAct.this, "ContactListAct_ContactItem");
                            Intent intent = new Intent(ContactListAct.this, ContactEditAct.class);
                            intent.putExtra("data", contact);
                            ContactListAct.this.startActivityForResult(intent, REQUEST_EDIT_CONTACT);
                            ContactListAct.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
                        }

                    }
                });
                return convertView;
            }

            class ContactViewHolder {
                TextView nameView;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the editor triggers a reload. Without user data the current list
        // is kept, as in loadContacts.
        if (requestCode == REQUEST_EDIT_CONTACT && resultCode == -1) {
            try {
                if (AppMain.getInstance().hasUserData()) {
                    this.contacts = AppMain.getInstance().getUserData().getContacts(babyId);
                }

                // The example entry is put back whenever the reload yields no contacts, just as in
                // loadContacts.
                if (this.contacts.size() == 0) {
                    this.contacts.add(this.exampleContact);
                }
            } catch (Exception e) {
                Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + e.getMessage());
            }

            BaseAdapter adapter = (BaseAdapter) ((ListView) this.findViewById(R.id.listView)).getAdapter();
            // The adapter stays the same object and reads the new contacts field on its next
            // getCount and getView calls.
            adapter.notifyDataSetChanged();
        }

    }
}
