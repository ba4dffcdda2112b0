/*
 * Shows a list of three language choices, marks the one stored under the LANGUAGE preference with
 * a check mark, and stores a new choice when a row is tapped. onCreate sets the layout first,
 * because the title bar and list setup that follow look their views up by id. The adapter inflates
 * each row once and sizes its label to a ninth of the list height. On every bind it reapplies the
 * text, the separators and the check mark from the preference. A row tap writes the preference and
 * sets languageChanged only when the value differs, then closes the screen either way.
 */
package com.lorsalix.mamamia.act.settings;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.BaseAct;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.util.ThemeDrawables;

public class SettingsLanguageAct extends BaseAct {
    /**
     * Divisor for the row label height: the list height is divided by it and truncated to int, so
     * a 900 px list gives 100 px labels and a 905 px list also gives 100 (from 100.55), letting
     * about nine rows fill the list.
     */
    private static final float ROW_HEIGHT_RATIO = 9;

    /**
     * Row order and contents of the list. Both the check-mark switch and the click switch compare
     * entries against these string ids, so a new language needs an entry here plus a matching case
     * with its preference code in each switch.
     */
    private final int[] languageLabels = new int[] {
        R.string.language_system,
        R.string.language_english,
        R.string.language_chinese_simplify
    };
    /**
     * Starts false for each screen instance and is set true only by a tap that changes the stored
     * LANGUAGE value; the shown code never resets it.
     */
    public boolean languageChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_settings_language);

        initTitleBar();
        initListView();
    }

    private void initTitleBar() {
        ImageView leftIcon = (ImageView) findViewById(R.id.leftIcon);
        leftIcon.setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_back));

        View leftLayout = findViewById(R.id.leftLayout);
        leftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the back tap in both the local stat database and analytics, then closes
                // the screen without setting a result.
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.SettingsLanguageAct.Back");
                Analytics.onEvent(SettingsLanguageAct.this, "SettingsLanguageAct_Back");

                finish();
            }
        });

        TextView captionTitle = (TextView) findViewById(R.id.captionTitle);
        captionTitle.setText(getResources().getString(R.string.settings_language));
    }

    /**
     * This only attaches the language adapter to the list.
     */
    private void initListView() {
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new LanguageAdapter());
    }

    /**
     * Serves the entries of languageLabels: getItem returns the string resource id and getItemId
     * the position.
     */
    private class LanguageAdapter extends BaseAdapter {
        class LanguageViewHolder {
            TextView label;
            ImageView checkMark;
            View bottomLine;
            View cutLine;
        }

        LayoutInflater inflater = LayoutInflater.from(SettingsLanguageAct.this);

        @Override
        public int getCount() {
            return languageLabels.length;
        }

        @Override
        public Object getItem(int position) {
            return languageLabels[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final LanguageViewHolder holder;

            // A null convertView means a fresh row: it is inflated and its holder built and stored
            // in the tag, so colors, height and drawables are set once per row. A recycled row
            // only gets its holder back, which is why text, separators and check mark are
            // reapplied below on every bind.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_language, null);

                holder = new LanguageViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.name);
                holder.label.setTextColor(ThemeDrawables.buildThemeTextColorList(false));
                holder.label.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(), ThemeDrawables.ThemeColors.getSecondaryColor()));

                // One-element array so the layout listener below can assign the params; an
                // anonymous class may only capture effectively final locals.
                final FrameLayout.LayoutParams[] layoutParams = new FrameLayout.LayoutParams[1];
                final ListView  listView = (ListView) findViewById(R.id.listView);
                // A height of 0 means the list has not been laid out yet, so the label can only be
                // sized after a global layout. The cast in either branch requires the label's
                // parent in list_item_language to be a FrameLayout.
                if ( listView.getHeight() != 0 ){
                    if ( holder.label.getLayoutParams() != null ){
                        layoutParams[0] = (FrameLayout.LayoutParams)holder.label.getLayoutParams();
                        layoutParams[0].height = (int) (listView.getHeight() / ROW_HEIGHT_RATIO);
                    } else {
                        layoutParams[0] = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (listView.getHeight() / ROW_HEIGHT_RATIO));
                    }
                    holder.label.setLayoutParams(layoutParams[0]);
                } else {
                    // Each row created before the list is measured adds its own listener, and each
                    // listener removes itself on its first call, so the label is resized once, on
                    // the first global layout.
                    ViewTreeObserver viewTreeObserver = listView.getViewTreeObserver();
                    final View label = holder.label;
                    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The removal method was renamed at API level 16; older devices only
                            // have the deprecated name.
                            if(Build.VERSION.SDK_INT >= 16) {
                                listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                //noinspection deprecation
                                listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                            if (label.getLayoutParams() != null){
                                layoutParams[0] = (FrameLayout.LayoutParams) label.getLayoutParams();
                                layoutParams[0].height = (int) (listView.getHeight() / ROW_HEIGHT_RATIO);
                            } else {
                                layoutParams[0] = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (listView.getHeight() / ROW_HEIGHT_RATIO));
                            }
                            label.setLayoutParams(layoutParams[0]);
                        }
                    });
                }

                holder.checkMark = (ImageView) convertView.findViewById(R.id.checkMark);
                holder.checkMark.setImageDrawable(new ThemeDrawables.TintedBitmapDrawable(getResources(), R.drawable.ic_check, ThemeDrawables.ThemeColors.getBaseColor()));
                holder.checkMark.setBackgroundDrawable(new ColorDrawable());

                holder.bottomLine = (View) convertView.findViewById(R.id.bottomLine);
                holder.cutLine = (View) convertView.findViewById(R.id.cutLine);

                convertView.setTag(holder);
            } else {
                holder = (LanguageViewHolder)convertView.getTag();
            }

            holder.label.setText(languageLabels[position]);

            // The last row swaps its bottom separator for the cut line; other rows reset both
            // explicitly because a recycled row may have been the last one.
            if (position == (languageLabels.length - 1)) {
                holder.bottomLine.setVisibility(View.GONE);
                holder.cutLine.setVisibility(View.VISIBLE);
            }
            else{
                holder.bottomLine.setVisibility(View.VISIBLE);
                holder.cutLine.setVisibility(View.GONE);
            }

            // Read on every bind, defaulting to system when unset. A value other than system, en
            // or zh matches no case, so the check mark keeps the visibility it had from a previous
            // bind or from the layout.
            String preferenceLanguage = PreferenceStore.getInstance().getString("LANGUAGE", "system");

            switch (preferenceLanguage){
                case "system":
                    if (languageLabels[position] == R.string.language_system) {
                        holder.checkMark.setVisibility(View.VISIBLE);
                    }
                    else{
                        holder.checkMark.setVisibility(View.GONE);
                    }
                    break;

                case "en":
                    if (languageLabels[position] == R.string.language_english) {
                        holder.checkMark.setVisibility(View.VISIBLE);
                    }
                    else{
                        holder.checkMark.setVisibility(View.GONE);
                    }
                    break;

                case "zh":
                    if (languageLabels[position] == R.string.language_chinese_simplify) {
                        holder.checkMark.setVisibility(View.VISIBLE);
                    }
                    else{
                        holder.checkMark.setVisibility(View.GONE);
                    }
                    break;
            }

            // A new listener replaces the old one on each bind, capturing the current position, so
            // a recycled row acts for the language it now shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read again at tap time rather than reusing the bind-time value. Example:
                    // with en stored, tapping the English row records the event but writes nothing
                    // and leaves languageChanged false.
                    String preferenceLanguage = PreferenceStore.getInstance().getString("LANGUAGE", "system");
                    switch (languageLabels[position]){
                        case R.string.language_system:
                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.SettingsLanguageAct.System");
                            if(!preferenceLanguage.equals("system")){
                                PreferenceStore.getInstance().putString("LANGUAGE", "system");
                                languageChanged = true;
                            }
                            break;

                        case R.string.language_english:
                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.SettingsLanguageAct.English");
                            if(!preferenceLanguage.equals("en")){
                                PreferenceStore.getInstance().putString("LANGUAGE", "en");
                                languageChanged = true;
                            }
                            break;

                        case R.string.language_chinese_simplify:
                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.SettingsLanguageAct.Chinese");
                            if(!preferenceLanguage.equals("zh")){
                                languageChanged = true;
                                PreferenceStore.getInstance().putString("LANGUAGE", "zh");
                            }
                            break;
                    }
                    // Closes the screen after any tap, including one on the language already
                    // selected.
                    finish();
                }
            });

            return convertView;
        }
    }
}
