/*
 * Shows the current baby's allergies in a list of fixed-height rows padded with blank rows, and
 * opens AllergicEditAct to add a new allergy or edit a tapped one. onCreate builds a placeholder
 * allergy, then loadAllergies fetches the list from user data, falls back to the placeholder when
 * the list is empty, and sets up the title bar and the list. The adapter reads the allergies field
 * on every call rather than capturing it. That is why onActivityResult can reassign the field and
 * then notify the adapter to refresh the rows. Both launches use REQUEST_EDIT, and only an OK
 * result for that code triggers a reload.
 */
package com.lorsalix.mamamia.act.allergic;

import android.content.Intent;
import android.graphics.Color;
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
import com.lorsalix.mamamia.CommonUtils.Allergy;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.HandlerAct;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.util.ThemeDrawables;

import java.util.ArrayList;
import java.util.List;

public class AllergicListAct extends HandlerAct {
    /**
     * Each row is the list view's height divided by this, truncated to an int; for example, a
     * 920px list gives 80px rows, so about eleven and a half rows fill the visible area.
     */
    private static final float ITEM_HEIGHT_RATIO = 11.5f;
    /**
     * Shared by the add and edit launches; onActivityResult reloads only when this code comes back
     * with RESULT_OK.
     */
    private static final int REQUEST_EDIT = 123;
    /**
     * Read once when the activity is constructed, with "-1" when nothing is stored, so a change to
     * the stored id while this screen lives is not picked up.
     */
    private final String babyId = PreferenceStore.getInstance().getString("CURRENT_BABY_ID", "-1");
    /**
     * Starts as an empty list so the size check and the adapter work even when no user data is
     * available.
     */
    private List<Allergy> allergies = new ArrayList<Allergy>();
    /**
     * Placeholder row shown when there are no allergies; built from two "-1" values and the
     * example strings.
     */
    private Allergy defaultAllergy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_allergic_list);
        // Must run before loadAllergies, which may insert this placeholder into the list.
        defaultAllergy = new Allergy("-1", "-1", getString(R.string.example_allergic), getString(R.string.example_allergic_description));
        loadAllergies();
    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_OK with no data, like the title-bar back button, so the caller sees OK on
        // either way out.
        setResult(RESULT_OK, null);
        finish();
    }

    private void loadAllergies() {
        // Any exception from user data is logged, and the screen is still built with whatever
        // allergies holds at that point.
        try {
            if (AppMain.getInstance().hasUserData()) {
                allergies = AppMain.getInstance().getUserData().getAllergies(babyId);
            }
            // If hasUserData() is false on the first load, allergies is still the empty list
            // and only the placeholder is shown.
            if (allergies.size() == 0) {
                allergies.add(defaultAllergy);
            }
        } catch (Exception e) {
            Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + e.getMessage());
        }
        // Runs after the try block, so the title bar and the list are set up even when loading
        // failed.
        initTitleBar();
        initListView();
    }

    private void initTitleBar() {
        ImageView rightIconView = (ImageView) findViewById(R.id.rightIcon);
        rightIconView.setBackgroundDrawable(new ColorDrawable());
        rightIconView.setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_nav_add));
        ImageView leftIconView = (ImageView) findViewById(R.id.leftIcon);
        leftIconView.setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_back));

        // One listener serves both title-bar layouts and picks the action from the clicked view's
        // id.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.leftLayout: {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.AllergicListAct.Back");
                        Analytics.onEvent(AllergicListAct.this, "AllergicListAct_Back");
                        setResult(RESULT_OK, null);
                        AllergicListAct.this.finish();
                    }
                    break;
                    case R.id.rightLayout: {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.AllergicListAct.Add");
                        Analytics.onEvent(AllergicListAct.this, "AllergicListAct_Add");
                        // No "data" extra is added, which the editor can use to tell an add from
                        // an edit.
                        Intent intent = new Intent(AllergicListAct.this, AllergicEditAct.class);
                        AllergicListAct.this.startActivityForResult(intent, REQUEST_EDIT);
                        AllergicListAct.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
                    }
                    break;
                }
            }
        };

        findViewById(R.id.leftLayout).setOnClickListener(clickListener);
        findViewById(R.id.rightLayout).setOnClickListener(clickListener);
        TextView titleView = (TextView) findViewById(R.id.captionTitle);
        titleView.setText(R.string.act_allergies);
    }

    private void initListView() {
        final ListView listView = (ListView) findViewById(R.id.listView);
        // The item count is the real allergies plus 20 filler rows, so the list looks full even
        // with a single entry.
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // extra empty rows fill out the list
                return allergies.size() + 20;
            }

            @Override
            public Object getItem(int position) {
                // Positions past the real allergies return null, and getView draws those as blank
                // rows; for example, with 3 allergies, positions 3 to 22 are null.
                if (position < allergies.size())
                    return allergies.get(position);
                else
                    return null;
            }

            @Override
            public long getItemId(int position) {
                // The position doubles as the id, because rows have no stable id of their own.
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                // Only a freshly inflated row gets its background, height and holder; recycled
                // rows keep what they were given then.
                if (convertView == null) {
                    convertView = LayoutInflater.from(AllergicListAct.this).inflate(R.layout.list_item_allergic, parent, false);
                    convertView.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(), Color.TRANSPARENT));
                    // A one-element array lets the anonymous layout listener assign the params
                    // while the local reference stays final.
                    final AbsListView.LayoutParams[] params = new AbsListView.LayoutParams[1];
                    final ListView listView = (ListView) findViewById(R.id.listView);
                    final View itemView = convertView;

                    // The height is 0 until the list has been laid out, so in that case the row
                    // height is set after the first layout pass instead.
                    if (listView.getHeight() != 0) {
                        if (convertView.getLayoutParams() != null) {
                            params[0] = (AbsListView.LayoutParams) convertView.getLayoutParams();
                            params[0].height = (int) (listView.getHeight() / ITEM_HEIGHT_RATIO);
                        } else {
                            params[0] = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (listView.getHeight() / ITEM_HEIGHT_RATIO));
                        }
                        convertView.setLayoutParams(params[0]);
                    } else {
                        // The listener removes itself on its first callback, so each row's height
                        // is applied once; API 16 and later use removeOnGlobalLayoutListener,
                        // older versions use the deprecated name.
                        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } else {
                                    listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }
                                if (itemView.getLayoutParams() != null) {
                                    params[0] = (AbsListView.LayoutParams) itemView.getLayoutParams();
                                    params[0].height = (int) (listView.getHeight() / ITEM_HEIGHT_RATIO);
                                } else {
                                    params[0] = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (listView.getHeight() / ITEM_HEIGHT_RATIO));
                                }
                                itemView.setLayoutParams(params[0]);
                            }
                        });
                    }
                    holder = new ViewHolder();
                    holder.nameView = (TextView) convertView.findViewById(R.id.name);
                    holder.nameView.setTextColor(ThemeDrawables.buildThemeTextColorList(false));
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // The cast holds because getItem returns either an Allergy or null.
                final Allergy item = (Allergy) getItem(position);
                if (item != null) {
                    // The row shows the allergy's description field, and filler rows are cleared
                    // so a recycled view does not keep old text.
                    holder.nameView.setText(item.description);
                } else {
                    holder.nameView.setText("");
                }
                // The listener is replaced on every bind, so a recycled row uses its current
                // position and item.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Filler rows ignore taps; the placeholder passes this check, so tapping
                        // it opens the editor with the placeholder.
                        if (position < allergies.size() && item != null) {

                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.AllergicListAct." + item.description);
                            Analytics.onEvent(AllergicListAct.this, "AllergicListAct_AllergicItem");
                            Intent intent = new Intent(AllergicListAct.this, AllergicEditAct.class);
                            // The editor receives the tapped allergy under the "data" key.
                            intent.putExtra("data", item);
                            AllergicListAct.this.startActivityForResult(intent, REQUEST_EDIT);
                            AllergicListAct.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
                        }
                    }
                });

                return convertView;
            }

            class ViewHolder {
                TextView nameView;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancel, leaves the list as it was.
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK) {
            try {
                if (AppMain.getInstance().hasUserData()) {
                    allergies = AppMain.getInstance().getUserData().getAllergies(babyId);
                }
                if (allergies.size() == 0) {
                    allergies.add(defaultAllergy);
                }
            } catch (Exception e) {
                Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + e.getMessage());
            }

            // The adapter reads the reassigned field, so notifying it is enough to redraw with the
            // reloaded allergies.
            ListView listView = (ListView) findViewById(R.id.listView);
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }


}
