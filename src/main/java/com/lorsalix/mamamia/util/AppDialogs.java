/*
 * Builds and shows the app's modal dialogs and wheel pickers: two-button and one-button prompts, a
 * rename box, a theme chooser, a grouped action list, unit-aware measurement pickers, and string,
 * date, time and number pickers, plus helpers that bind the same wheels into views the caller
 * already owns. Every dialog is assembled inside a synchronized block on one static lock, and
 * three static fields hold the latest permission, single-action and normal prompts so a newer call
 * can replace them. Picker dialogs pair a UIPickerView with EditText fields: column picks are
 * written into a small String array that the apply button parses and converts, while typed text is
 * cleaned by trimNumberInput and scrolls the wheel back. Wheel sources are handed over only after
 * the wheel's first global layout, and bottom-sheet dialogs get applyBottomWindow after show. The
 * ringtone preview in showStringPicker keeps its player and handler in static fields that are
 * released on dismiss.
 */
package com.lorsalix.mamamia.util;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.CommonUtils.SafeDialog;
import com.lorsalix.mamamia.CommonUtils.TagMapper;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.BaseAct;
import com.lorsalix.mamamia.act.record.RecordEditAct;
import com.lorsalix.mamamia.act.settings.SettingsMeasAct;
import com.lorsalix.mamamia.act.userInfo.RegisterInfoAct;
import com.lorsalix.mamamia.util.MeasureUtils.CircumferenceUnit;
import com.lorsalix.mamamia.util.MeasureUtils.HeightUnit;
import com.lorsalix.mamamia.util.MeasureUtils.LiquidFoodUnit;
import com.lorsalix.mamamia.util.MeasureUtils.SolidFoodUnit;
import com.lorsalix.mamamia.util.MeasureUtils.TemperatureUnit;
import com.lorsalix.mamamia.util.MeasureUtils.WeightUnit;
import com.lorsalix.mamamia.uiCustomVs.view.other.UIRadioGroup;
import com.lorsalix.mamamia.uiCustomVs.view.picker.UIPickerView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

// ------------------------------------------------------------------------
// MamaMia的公用对话框
// ------------------------------------------------------------------------
public class AppDialogs
{
    /**
     * Result of a two-choice dialog: showPermissionDialog calls onPrimary for setting and
     * onSecondary for exit, showNormalDialog maps yes and no the same way, and
     * showSingleActionDialog uses only onPrimary.
     */
    public interface ChoiceCallback { public void onPrimary(); public void onSecondary(); }
    /**
     * showRenameDialog hands onConfirm the field's text exactly as typed, possibly empty; neither
     * button closes the dialog, so the caller dismisses the returned Dialog itself.
     */
    public interface RenameCallback { public void onConfirm(String filename); public void onCancel(); }
    /**
     * One-button outcome used by showTimeLimitDialog, called just before that dialog is cancelled.
     */
    public interface ActionCallback { public void onAction(); }

    /**
     * Shows a two-button permission prompt that can only be left through its buttons: outside
     * touches are ignored and the back key is swallowed. Any earlier permission dialog is
     * cancelled first, and the new one is kept in permissionDialog. callback must not be null,
     * since both buttons call it unchecked before cancelling the dialog.
     */
    public static void showPermissionDialog(Activity activity, final ChoiceCallback callback)
    {
        // All dialog construction in this class serializes on the same lock, which also guards the
        // static dialog slots against interleaved replacement.
        synchronized ( lock )
        {
            // Cancelling the old prompt before overwriting the field keeps two permission dialogs
            // from stacking on screen.
            if ( permissionDialog != null )
            {
                permissionDialog.cancel();
                permissionDialog = null;
            }

            permissionDialog = new SafeDialog( activity, R.style.NormalDialog );

            // The layout is inflated with no parent, so its root loses its XML layout params; the
            // wrap-content params created next are supplied through setContentView instead.
            View              view         = LayoutInflater.from( activity ).inflate(R.layout.dialog_permission_access, null );
            AbsListView.LayoutParams params = new ListView.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );

            // One listener serves both buttons and switches on the clicked id.
            View.OnClickListener listener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    switch (v.getId())
                    {
                        case R.id.setting:
                        {
                            // The callback runs before the cancel; the cancel goes through the
                            // static field as it stands at click time.
                            callback.onPrimary();
                            permissionDialog.cancel();
                            break;
                        }
                        case R.id.exit:
                        {
                            callback.onSecondary();
                            permissionDialog.cancel();
                            break;
                        }
                    }
                }
            };

            TextView setting = (TextView)view.findViewById(R.id.setting);
            TextView exit    = (TextView)view.findViewById(R.id.exit);

            // Each button gets its own theme color state list, so pressed and normal text colors
            // follow the saved theme.
            setting.setTextColor( ThemeDrawables.buildThemeColorStateList());
            exit.setTextColor( ThemeDrawables.buildThemeColorStateList());

            setting.setOnClickListener(listener);
            exit.setOnClickListener(listener);

            // Corner radius 0 gives square pressed backgrounds for the buttons, which sit inside
            // the rounded card built next.
            setting.setBackgroundDrawable( ThemeDrawables.buildThemeCornerStateDrawable( ThemeDrawables.allCornerRadii(0) ) );
            exit.setBackgroundDrawable( ThemeDrawables.buildThemeCornerStateDrawable( ThemeDrawables.allCornerRadii(0) ) );

            // Same theme shape arguments as the other card dialogs in this class, so all prompts
            // share one look.
            view.setBackgroundDrawable( ThemeDrawables.buildThemeShape(false, false, 0, 10.0f ) );

            permissionDialog.setContentView(view, params);
            // Outside touches must not dismiss the prompt, since no callback would run.
            permissionDialog.setCanceledOnTouchOutside(false);
            permissionDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    // Back is consumed on ACTION_UP, which is when Dialog turns a back press into
                    // a cancel; ACTION_DOWN returns false but only starts key tracking, so the
                    // back key has no effect.
                    if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP )
                        return true;

                    return false;
                }
            });
            permissionDialog.show();
        }
    }

    /**
     * Shows a rename box prefilled with filename and returns the dialog; it is not stored in a
     * static slot, so repeated calls can stack. Confirm reports the current text and cancel
     * reports onCancel, while a touch outside or the back key closes it without any callback.
     * filename must not be null because its length positions the cursor.
     */
    public static Dialog showRenameDialog( Activity activity, String filename, final RenameCallback callback )
    {
        synchronized ( lock )
        {
            Dialog dialog = new SafeDialog( activity, R.style.NormalDialog );

            View              view         = LayoutInflater.from( activity ).inflate(R.layout.dialog_rename_file, null );
            AbsListView.LayoutParams params = new ListView.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );

            View.OnClickListener listener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    switch (v.getId())
                    {
                        case R.id.confirm:
                        {
                            // The field is looked up again at click time so the text reflects the
                            // user's edits, not the prefill.
                            EditText et = (EditText) view.findViewById(R.id.editText);
                            callback.onConfirm( et.getText().toString() );
                            break;
                        }
                        case R.id.cancel:
                        {
                            callback.onCancel();
                            break;
                        }
                    }
                }
            };

            TextView confirm = (TextView)view.findViewById(R.id.confirm);
            TextView cancel  = (TextView)view.findViewById(R.id.cancel);
            EditText editText = (EditText) view.findViewById(R.id.editText);

            editText.setText( filename );
            // The cursor goes after the last character, so typing appends to the old name.
            editText.setSelection( filename.length() );

            confirm.setTextColor( ThemeDrawables.buildThemeColorStateList());
            cancel.setTextColor( ThemeDrawables.buildThemeColorStateList());

            confirm.setOnClickListener(listener);
            cancel.setOnClickListener(listener);

            confirm.setBackgroundDrawable( ThemeDrawables.buildThemeCornerStateDrawable( ThemeDrawables.allCornerRadii(0) ) );
            cancel.setBackgroundDrawable( ThemeDrawables.buildThemeCornerStateDrawable( ThemeDrawables.allCornerRadii(0) ) );

            view.setBackgroundDrawable( ThemeDrawables.buildThemeShape(false, false, 0, 10.0f ) );

            dialog.setContentView(view, params);
            // Outside touch closes the box silently; neither callback fires in that case.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

            // Returned so the caller, which receives both outcomes through the callback, can
            // dismiss it.
            return dialog;
        }
    }

    /**
     * Shows a one-button warning about an invalid time span and blocks back and outside touches
     * until the button is pressed. The message is chosen in priority order: end before start wins,
     * then a duration of exactly one day, otherwise the two-hour text. Any earlier dialog in
     * singleActionDialog is cancelled and replaced.
     */
    public static void showTimeLimitDialog( long duration, Activity activity, boolean isEndTimeLessStartTime, final ActionCallback callback )
    {
        synchronized ( lock )
        {
            // Only one time-limit warning is visible at a time.
            if ( singleActionDialog != null )
            {
                singleActionDialog.cancel();
                singleActionDialog = null;
            }

            singleActionDialog = new SafeDialog( activity, R.style.NormalDialog );

            View              view   = LayoutInflater.from( activity).inflate(R.layout.dialog_single_center_action, null );
            AbsListView.LayoutParams params = new ListView.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );

            View.OnClickListener listener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    switch (v.getId())
                    {
                        case R.id.action:
                        {
                            callback.onAction();
                            singleActionDialog.cancel();
                            break;
                        }
                    }
                }
            };

            TextView title = (TextView) view.findViewById(R.id.title);
            // Example: with isEndTimeLessStartTime false, a duration of 86,400,000 ms gives the
            // 24-hour text; the comparison is exact, so 86,400,001 ms or 7,200,001 ms both fall to
            // the two-hour text.
            if ( isEndTimeLessStartTime )
            {
                title.setText( activity.getResources().getString(R.string.warning_duration_endTime_less) );
            }
            else if ( duration == DateUtils.DAY_IN_MILLIS)
            {
                title.setText( activity.getResources().getString(R.string.warning_duration_over_24hours) );
            }
            else
            {
                title.setText( activity.getResources().getString(R.string.warning_duration_over_2hours) );
            }
            TextView action = (TextView)view.findViewById(R.id.action);

            // One color list is shared by title and button, both drawn as regular rather than
            // accented text.
            ColorStateList textColor = ThemeDrawables.buildThemeTextColorList(false);

            title.setTextColor( textColor);
            action.setTextColor( textColor);

            // Eight radii, two per corner: the title takes nonzero values in the first four
            // positions and the button in the last four, so together they follow the card's
            // rounded outline.
            title.setBackgroundDrawable( ThemeDrawables.buildThemeCornerStateDrawable( new float[]{10f,10f,10f,10f,0,0,0,0} ) );
            // Consuming every touch keeps the title from showing a pressed background or reacting;
            // only the action button answers.
            title.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return true;
                }
            });
            action.setBackgroundDrawable( ThemeDrawables.buildThemeCornerStateDrawable( new float[]{0,0,0,0,10,10,10,10} ) );

            title.setOnClickListener(listener);
            action.setOnClickListener(listener);

            view.setBackgroundDrawable( ThemeDrawables.buildThemeShape(false, false, 0, 10.0f ) );

            singleActionDialog.setContentView(view, params);
            singleActionDialog.setCanceledOnTouchOutside(false);
            // Same back-key rule as the permission prompt: returning true on ACTION_UP suppresses
            // the cancel, so the button is the only exit.
            singleActionDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP )
                        return true;

                    return false;
                }
            });
            singleActionDialog.show();
        }
    }

    /**
     * Shows a titled yes/no prompt, with an optional close icon, that back and outside touches
     * cannot dismiss. yes cancels the dialog then calls onPrimary, no cancels then calls
     * onSecondary, and the close icon only cancels; callback may be null. The dialog is stored in
     * normalDialog, which showSingleActionDialog also uses, and the listeners cancel whatever that
     * field holds when clicked.
     */
    public static void showNormalDialog( boolean bShowCloseBtn, final Activity activity, final ChoiceCallback callback, String title, String[] buttons )
    {
        synchronized ( lock )
        {
            if ( normalDialog != null )
            {
                normalDialog = null;
            }

            normalDialog = new SafeDialog( activity, R.style.NormalDialog );

            View              view   = LayoutInflater.from( activity).inflate(R.layout.dialog_normal, null );
            AbsListView.LayoutParams params = new ListView.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );

            View.OnClickListener listener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    switch (v.getId())
                    {
                        case R.id.dialog_normal_cancel:
                            // When opened from RegisterInfoAct, closing with the icon is also
                            // recorded as a statistics event before the dialog goes.
                            if (activity instanceof RegisterInfoAct)
                            {
                                AppMain.getInstance().getStatDb().recordEvent("UI.Click.RegisterInfoAct.Yes.MoveDataPop.Close");
                            }
                            normalDialog.cancel();
                            break;
                        case R.id.dialog_normal_no:
                            // Cancelling before the callback means that if the callback stores a
                            // new dialog in normalDialog, this click does not cancel the new one.
                            normalDialog.cancel();
                            if ( null != callback )
                            {
                                callback.onSecondary();
                            }
                            break;
                        case R.id.dialog_normal_yes:
                            normalDialog.cancel();
                            if ( null != callback )
                            {
                                callback.onPrimary();
                            }
                            break;
                    }
                }
            };

            TextView      dialogTitle = (TextView) view.findViewById(R.id.title);
            TextView      yes     = (TextView)view.findViewById(R.id.dialog_normal_yes);
            TextView      no      = (TextView)view.findViewById(R.id.dialog_normal_no);

            // The close icon is made visible and wired only on request; without it the icon keeps
            // the layout's own state and no click listener.
            if ( bShowCloseBtn )
            {
                ImageView cancel  = (ImageView) view.findViewById(R.id.dialog_normal_cancel);
                cancel.setVisibility(View.VISIBLE);
                // Inverted tinting of ic_delete, unlike the plain tint used for the picker
                // buttons.
                cancel.setImageDrawable( ThemeDrawables.createInvertedTintedStateDrawable( activity, R.drawable.ic_delete ) );
                cancel.setOnClickListener(listener);
            }

            // Custom labels apply only for exactly two entries: buttons[0] becomes yes (primary)
            // and buttons[1] no (secondary); null or any other length keeps the layout's labels.
            if ( null != buttons && buttons.length == 2 )
            {
                yes.setText(buttons[0]);
                no.setText(buttons[1]);
            }
            // A null title keeps the layout's default text.
            if ( null != title )
            {
                dialogTitle.setText(title);
            }

            ColorStateList textColor = ThemeDrawables.buildThemeTextColorList(false);

            dialogTitle.setTextColor( textColor );
            yes.setTextColor( textColor );
            no.setTextColor( textColor );

            float[] topRadiis = new float[]{10f,10f,10f,10f,0,0,0,0};

            dialogTitle.setBackgroundDrawable( ThemeDrawables.buildThemeCornerStateDrawable( topRadiis ) );
            // The close-icon frame shares the title's top-corner background, so the icon sits
            // inside the same rounded top edge.
            view.findViewById(R.id.dialog_normal_cancel_fl).setBackgroundDrawable( ThemeDrawables.buildThemeCornerStateDrawable(topRadiis) );
            // As in the time-limit dialog, the title swallows touches so it never looks pressed.
            dialogTitle.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return true;
                }
            });
            // yes has nonzero values only at positions 4 and 5 and no only at 6 and 7, so each
            // button rounds one of the two bottom corners of the card.
            yes.setBackgroundDrawable( ThemeDrawables.buildThemeCornerStateDrawable( new float[]{0,0,0,0,10,10,0,0} ) );
            no.setBackgroundDrawable( ThemeDrawables.buildThemeCornerStateDrawable( new float[]{0,0,0,0,0,0,10,10} ) );

            dialogTitle.setOnClickListener(listener);
            yes.setOnClickListener(listener);
            no.setOnClickListener(listener);

            view.setBackgroundDrawable( ThemeDrawables.buildThemeShape(false, false, 0, 10.0f ) );

            normalDialog.setContentView(view, params);
            normalDialog.setCanceledOnTouchOutside(false);
            // Back is swallowed the same way, so only yes, no or the close icon end the prompt.
            normalDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP )
                        return true;

                    return false;
                }
            });
            normalDialog.show();
        }
    }

    /**
     * Shows a one-button prompt with caller text for title and button; the button cancels then
     * calls onPrimary if callback is not null. Back and outside touches do nothing. It takes over
     * the normalDialog slot shared with showNormalDialog and reuses the single-action layout of
     * showTimeLimitDialog.
     */
    public static void showSingleActionDialog( final Activity activity, final ChoiceCallback callback, String title, String buttonWord )
    {
        synchronized ( lock )
        {
            if ( normalDialog != null )
            {
                normalDialog = null;
            }

            normalDialog = new SafeDialog( activity, R.style.NormalDialog );

            View              view   = LayoutInflater.from( activity).inflate(R.layout.dialog_single_center_action, null );
            AbsListView.LayoutParams params = new ListView.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );

            TextView dialogTitle = (TextView) view.findViewById(R.id.title);
            if ( null != title )
            {
                dialogTitle.setText(title);
            }

            ColorStateList textColor = ThemeDrawables.buildThemeTextColorList(false);

            dialogTitle.setTextColor( textColor );

            TextView action = (TextView)view.findViewById(R.id.action);
            // buttonWord is set unconditionally, so a null here leaves the button without text.
            action.setText(buttonWord);
            action.setTextColor( textColor );

            float[] topRadiis = new float[]{10f,10f,10f,10f,0,0,0,0};
            // All nonzero values sit in the last four positions, so the single button rounds both
            // bottom corners.
            float[] buttomRadiis = new float[]{0,0,0,0,10,10,10,10};

            dialogTitle.setBackgroundDrawable( ThemeDrawables.buildThemeCornerStateDrawable( topRadiis ) );
            dialogTitle.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return true;
                }
            });
            action.setBackgroundDrawable( ThemeDrawables.buildThemeCornerStateDrawable(buttomRadiis) );

            action.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Same order as showNormalDialog: cancel first, then the callback.
                    normalDialog.cancel();
                    if ( null != callback )
                    {
                        callback.onPrimary();
                    }
                }
            });

            view.setBackgroundDrawable( ThemeDrawables.buildThemeShape(false, false, 0, 10.0f ) );

            normalDialog.setContentView(view, params);
            normalDialog.setCanceledOnTouchOutside(false);
            normalDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP )
                        return true;

                    return false;
                }
            });
            normalDialog.show();
        }
    }

    /**
     * showThemePicker reports the picked theme's style resource id through this, not a position;
     * the id is -1 if the checked radio matches none of the four swatches.
     */
    public interface IndexCallback { public void onIndexSelected(int i); }

    /**
     * Shows four colored theme swatches; the saved theme's swatch is full size and the others are
     * shrunk to 0.65. While a finger is down or moving over the group, the swatch under it grows
     * and the rest shrink with an eased animation; lifting the finger checks that swatch's radio,
     * whose change listener closes the dialog and reports the style id. A touch is mapped by
     * comparing x with the left edges of the blue, pink and black swatches, so the layout must
     * place purple, blue, pink and black left to right.
     */
    public static void showThemePicker( final BaseAct activity, final IndexCallback callback )
    {
        synchronized ( lock )
        {
            final Dialog dialog = new SafeDialog(activity, R.style.NormalDialog);

            final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_theme, null);
            AbsListView.LayoutParams params = new ListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // THEME_ID holds a style resource id; AppThemeBlue is used when nothing was saved.
            PreferenceStore ps      = PreferenceStore.getInstance();
            int themeId = ps.getInt("THEME_ID",R.style.AppThemeBlue);
            // Attribute index 2 of ThemeAttrs in the saved theme gives the card color, 0 if unset;
            // the array is recycled before the variable is reused below.
            TypedArray a = activity.obtainStyledAttributes(themeId, R.styleable.ThemeAttrs );
            int backgroundColor = a.getColor( 2, 0x0 );
            a.recycle();

            // A plain rounded shape, colored through an SRC_IN color filter with backgroundColor
            // rather than a fill color.
            GradientDrawable ld = new GradientDrawable();
            int radius = activity.getResources().getDimensionPixelOffset( R.dimen.normal_round_radius );
            ld.setCornerRadius( radius );
            ld.setColorFilter( backgroundColor, PorterDuff.Mode.SRC_IN );

            view.setBackgroundDrawable( ld );

            dialog.setContentView(view, params);

            View themePurple = view.findViewById( R.id.themePurple );
            View themeBlue = view.findViewById( R.id.themeBlue );
            View themePink = view.findViewById( R.id.themePink );
            View themeBlack = view.findViewById( R.id.themeBlack );

            // Each swatch color comes from attribute index 0 of its own theme, not the current
            // one, so the swatches preview all four themes whatever is active; the card's radius
            // rounds them too.
            a = activity.obtainStyledAttributes( R.style.AppThemePurple, R.styleable.ThemeAttrs );
            themePurple.setBackgroundDrawable( ThemeDrawables.buildSolidShape(0,radius,0,a.getColor( 0, 0x0 )) );
            a.recycle();

            a = activity.obtainStyledAttributes( R.style.AppThemeBlue, R.styleable.ThemeAttrs );
            themeBlue.setBackgroundDrawable( ThemeDrawables.buildSolidShape(0,radius,0,a.getColor( 0, 0x0 )) );
            a.recycle();

            a = activity.obtainStyledAttributes( R.style.AppThemePink, R.styleable.ThemeAttrs );
            themePink.setBackgroundDrawable( ThemeDrawables.buildSolidShape(0,radius,0,a.getColor( 0, 0x0 )) );
            a.recycle();

            a = activity.obtainStyledAttributes( R.style.AppThemeBlack, R.styleable.ThemeAttrs );
            themeBlack.setBackgroundDrawable( ThemeDrawables.buildSolidShape(0,radius,0,a.getColor( 0, 0x0 )) );
            a.recycle();

            final RadioGroup group = (RadioGroup) view.findViewById(R.id.themeGroup);
            // Fired by group.check in the touch listener; a checked id outside the four swatches
            // leaves themeId at -1, which is passed on as is.
            group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                    int themeId = -1;
                    switch (checkedId)
                    {
                        case R.id.themePurple: themeId = R.style.AppThemePurple; break;
                        case R.id.themeBlue  : themeId = R.style.AppThemeBlue  ; break;
                        case R.id.themePink  : themeId = R.style.AppThemePink  ; break;
                        case R.id.themeBlack : themeId = R.style.AppThemeBlack ; break;
                    }

                    // The dialog closes before the callback, so the callback runs with the picker
                    // already gone.
                    dialog.cancel();

                    callback.onIndexSelected( themeId );
                }
            });

            // Outside touch closes without any callback.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

            // A one-element array so the anonymous touch listener can update which swatch is
            // currently enlarged; it starts as the saved theme's swatch and stays 0, matching no
            // child, if the saved id is none of the four styles.
            final int[] touchCheckId = new int[1];

            switch ( themeId )
            {
                case R.style.AppThemePurple: touchCheckId[0] = R.id.themePurple; break;
                case R.style.AppThemeBlue  : touchCheckId[0] = R.id.themeBlue  ; break;
                case R.style.AppThemePink  : touchCheckId[0] = R.id.themePink  ; break;
                case R.style.AppThemeBlack : touchCheckId[0] = R.id.themeBlack ; break;
            }

            // Initial sizes: for example, a saved AppThemePink enlarges the pink swatch to 1.0 and
            // sets the other three to 0.65.
            for(int i = 0; i < group.getChildCount(); i++)
            {
                View child = group.getChildAt(i);
                // 把ID是checkID的radioButton音正常显示出来
                if( child.getId() == touchCheckId[0] )
                {
                    child.setScaleX( 1.f );
                    child.setScaleY( 1.f );
                }
                else
                {
                    child.setScaleX( 0.65f );
                    child.setScaleY( 0.65f );
                }

                // Child listeners return false, leaving each swatch's own touch handling in place.
                child.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        return false;
                    }
                });
            }

            // Handles drags across the whole group: each down or move picks the swatch under x and
            // animates sizes, and the up event commits the pick with group.check.
            group.setOnTouchListener(new View.OnTouchListener()
            {
                // Reset to -1 on every up; set to the current x on each down or move.
                float touchX = -1.f;

                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    int id = R.id.themeBlue;

                    switch ( event.getAction() )
                    {
                        case MotionEvent.ACTION_UP:
                        {
                            touchX = -1.f;

                            float x = event.getX();

                            // x is in group coordinates and getX is each child's left edge in the
                            // same group, so comparing with the next swatch's left edge finds the
                            // one under the finger. Example: lefts 0, 100, 200, 300 and x 150 is
                            // below pink's 200 but not blue's 100, so blue is checked.
                            // RadioGroup.check fires the change listener only when the id differs
                            // from the one already checked.
                            if (x < group.findViewById(R.id.themeBlue).getX() )
                            {
                                group.check(R.id.themePurple);
                            }
                            else if ( x < group.findViewById(R.id.themePink).getX() )
                            {
                                group.check(R.id.themeBlue);
                            }
                            else if ( x < group.findViewById(R.id.themeBlack).getX() )
                            {
                                group.check(R.id.themePink);
                            }
                            else
                            {
                                group.check(R.id.themeBlack);
                            }

                            break;
                        }
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                        {
                            touchX = event.getX();
                            // Only an event reporting exactly x -1 skips the selection logic.
                            if ( touchX == -1.0f )
                            {
                                break;
                            }

                            // Same left-edge mapping as on release, but only chooses the swatch to
                            // highlight.
                            if (touchX < group.findViewById(R.id.themeBlue).getX() )
                            {
                                id = R.id.themePurple;
                            }
                            else if ( touchX < group.findViewById(R.id.themePink).getX() )
                            {
                                id = R.id.themeBlue;
                            }
                            else if ( touchX < group.findViewById(R.id.themeBlack).getX() )
                            {
                                id = R.id.themePink;
                            }
                            else
                            {
                                id = R.id.themeBlack;
                            }

                            // No work while the finger stays over the already enlarged swatch.
                            if ( touchCheckId[0] == id )
                            {
                                break;
                            }

                            // 遍历所有子节点设置状态
                            for(int i = 0; i < group.getChildCount(); i++)
                            {
                                View child = group.getChildAt(i);

                                final float targetScale;
                                // Children already at their target size are skipped; -1 only
                                // satisfies the final variable when no animation runs.
                                boolean needAnim = true;
                                // 把ID是checkID的radioButton音正常显示出来
                                if( child.getId() == id )
                                {
                                    if ( child.getScaleX() != 1.f )
                                    {
                                        targetScale = 1.f;
                                    }
                                    else
                                    {
                                        targetScale = -1.f;
                                        needAnim = false;
                                    }
                                }
                                else
                                {
                                    if ( child.getScaleX() != 0.65f )
                                    {
                                        targetScale = 0.65f;
                                    }
                                    else
                                    {
                                        targetScale = -1.f;
                                        needAnim = false;
                                    }
                                }

                                if ( needAnim )
                                {
                                    final View tv = child;
                                    // Animates from the child's current scale, so a swatch caught
                                    // mid-animation continues from where it is.
                                    ValueAnimator vc = ValueAnimator.ofFloat(new float[]{tv.getScaleX(), targetScale});
                                    vc.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                                    {
                                        @Override
                                        public void onAnimationUpdate(ValueAnimator animation)
                                        {
                                            float val = (Float) animation.getAnimatedValue();
                                            tv.setScaleX(val);
                                            tv.setScaleY(val);
                                        }
                                    });
                                    vc.setInterpolator(new Interpolator()
                                    {
                                        @Override
                                        public float getInterpolation(float input)
                                        {
                                            // 三次缓出
                                            float t = input - 1.0f;
                                            // Example: input 0.5 gives t = -0.5 and -0.125 + 1 =
                                            // 0.875, so most of the size change happens early in
                                            // the 280 ms.
                                            return t * (t * t) + 1.0f;
                                        }
                                    });
                                    // 280 ms for each swatch's scale change.
                                    vc.setDuration(280);
                                    vc.start();
                                }
                            }

                            // Remembered so later moves over the same swatch do nothing.
                            touchCheckId[0] = id;
                            break;
                        }
                    }

                    // Returning true for ACTION_DOWN is what makes the group receive the following
                    // move and up events of the gesture.
                    return true;
                }
            });
        }
    }

    /**
     * Shows a bottom sheet of stacked rounded lists, one ListView per group of items, each entry a
     * string resource id shown as text. The item listeners do not close the dialog; it is returned
     * so they or the caller can dismiss it, and a touch outside also closes it. itemClickListeners
     * needs one entry per group: a length mismatch is only printed, and with fewer listeners than
     * groups the lookup for a later group throws.
     */
    public static Dialog showIosListDialog( final Activity activity, final int[][] items, AdapterView.OnItemClickListener[] itemClickListeners )
    {
        if ( items.length != itemClickListeners.length )
        {
            try
            {
                // The exception is thrown and caught at once only to print a stack trace;
                // execution continues.
                throw new Exception("items group don't match itemClickListeners group!");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        synchronized ( lock )
        {
            final Dialog dialog = new SafeDialog( activity, R.style.NormalDialog );

            final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_ios_style, null);
            LinearLayout container = (LinearLayout) view.findViewById( R.id.bindLayout );

            for ( int i = 0; i < items.length; i ++ )
            {
                // An 8 dp spacer goes before every group but the first, separating the blocks.
                if ( i != 0 )
                {
                    View space = new View( activity );
                    space.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(activity, 8.0f) ) );
                    container.addView( space );
                }

                ListView lv = new ListView( activity );
                lv.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
                // No list background and a transparent selector, so press feedback comes only from
                // each row's own state drawable.
                lv.setBackgroundDrawable( null );
                lv.setSelector( android.R.color.transparent );

                // The theme is read again for every group; attribute 24 colors the dividers, with
                // the given constant as fallback when unset.
                PreferenceStore ps = PreferenceStore.getInstance();
                int themeId = ps.getInt("THEME_ID",R.style.AppThemeBlue);
                TypedArray a = activity.obtainStyledAttributes(themeId, R.styleable.ThemeAttrs );
                int dividerColor = a.getColor( 24, 0x12000000 );
                a.recycle();
                lv.setDivider( new ColorDrawable( dividerColor ) );
                lv.setDividerHeight( CommonUtils.dpToPx(activity, 0.3f) );

                // Copies the loop index into a final local so the adapter reads its own group.
                final int group = i;

                lv.setAdapter(new BaseAdapter()
                {
                    @Override
                    public int getCount()
                    {
                        return items[group].length;
                    }

                    @Override
                    public Object getItem(int position)
                    {
                        // Returns the boxed string resource id that getView resolves to text.
                        return items[group][position];
                    }

                    @Override
                    public long getItemId(int position)
                    {
                        return position;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent)
                    {
                        TextView textView;

                        // New rows are inflated once and their TextView is kept as the view tag;
                        // recycled rows reuse it.
                        if ( convertView == null )
                        {
                            convertView = LayoutInflater.from( activity ).inflate(R.layout.list_item_dialog, null);

                            textView = (TextView) convertView.findViewById(R.id.text1);
                            // Each row's text view is forced to full width and 52 dp height.
                            textView.setLayoutParams( new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(activity,52f)) );

                            PreferenceStore ps = PreferenceStore.getInstance();
                            int themeId = ps.getInt("THEME_ID",R.style.AppThemeBlue);
                            // Text colors: attribute 25 for normal, 24 for pressed, both falling
                            // back to 0.
                            TypedArray a = activity.obtainStyledAttributes(themeId, R.styleable.ThemeAttrs );
                            int textColor = a.getColor( 25, 0x0 );
                            int pressedTextColor = a.getColor( 24, 0x0 );
                            a.recycle();

                            textView.setTextColor( ThemeDrawables.buildStateColorList( textColor, pressedTextColor ) );
                            convertView.setTag(textView);
                        }
                        else
                        {
                            textView = (TextView) convertView.getTag();
                        }
                        // getItem's value is unboxed as a resource id and resolved to the row's
                        // text.
                        textView.setText( activity.getResources().getString( (Integer) getItem(position) ) );

                        // Corners depend on position so each group reads as one rounded block.
                        // Example with four items: row 0 gets rounded top corners, rows 1 and 2
                        // square ones, row 3 rounded bottom corners; a single item is rounded all
                        // round. A group with zero items never reaches getView.
                        if ( getCount() < 2 )
                        {
                            textView.setBackgroundDrawable( ThemeDrawables.buildThemeCornerStateDrawable( ThemeDrawables.uniformRadii(40.f) ) );
                        }
                        else if ( getCount() == 2 )
                        {
                            if ( position == 0 )
                            {
                                textView.setBackgroundDrawable( ThemeDrawables.buildThemeCornerStateDrawable( ThemeDrawables.topRadii(40.f) ) );
                            }
                            else
                            {
                                textView.setBackgroundDrawable( ThemeDrawables.buildThemeCornerStateDrawable( ThemeDrawables.bottomRadii(40.f) ) );
                            }
                        }
                        else if ( getCount() > 2 )
                        {
                            if ( position == 0 )
                            {
                                textView.setBackgroundDrawable( ThemeDrawables.buildThemeCornerStateDrawable( ThemeDrawables.topRadii(40.f) ) );
                            }
                            else if ( position == getCount()-1 )
                            {
                                textView.setBackgroundDrawable( ThemeDrawables.buildThemeCornerStateDrawable( ThemeDrawables.bottomRadii(40.f) ) );
                            }
                            else
                            {
                                textView.setBackgroundDrawable( ThemeDrawables.buildThemeCornerStateDrawable( ThemeDrawables.allCornerRadii(0.f) ) );
                            }
                        }

                        return convertView;
                    }
                });

                // One listener per group, picked by index.
                lv.setOnItemClickListener( itemClickListeners[i] );

                container.addView( lv );
            }

            dialog.setContentView(view);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

            // Applied after show so the list sheet docks to the bottom at full width.
            applyBottomWindow( dialog );

            return dialog;
        }
    }

    /**
     * Base TextWatcher that records the text before each edit and marks edits that are too large
     * to be typing. Subclasses call super.onTextChanged, then check isValid and restore
     * getPreviousText when it is false; the watchers added to et1 skip that call and read only the
     * field's text.
     */
    abstract static class InputWatcher implements TextWatcher
    {
        /**
         * Filled by beforeTextChanged, so during onTextChanged it holds the text as it was before
         * the edit.
         */
        private String  mPreviousText = "";
        private boolean mIsValid      = true;

        boolean isValid()
        {
            return mIsValid;
        }

        String getPreviousText()
        {
            return mPreviousText;
        }

        /**
         * Invalid if one change inserts more than 5 characters, or the text grows by more than 3
         * over a non-empty previous value. Example: previous "12" and a paste of "4567" inserts 4
         * but grows by 4, so invalid; previous "" and "4567" is valid; inserting 6 or more
         * characters at once is invalid.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            if ( count > 5 )
            {
                mIsValid = false;
            }
            else
            {
                mIsValid = mPreviousText.length() == 0 || (int)(s.length() - mPreviousText.length()) <= 3;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            // A null text is recorded as empty.
            mPreviousText = s != null ? s.toString() : "";
        }

        @Override
        public void afterTextChanged(Editable s)
        {

        }
    }

    /**
     * Stops a ListView fling at once by calling endFling on AbsListView's private mFlingRunnable
     * through reflection. The lookups run once in the static initializer; if either throws,
     * endFlingMethod is left null and stopFling does nothing.
     */
    public static class FlingStopper
    {

        // Reflection fields, initialized in static block below
        private static Field flingRunnableField   = null;
        private static Method endFlingMethod      = null;

        // Initialize reflection fields, catching any errors.
        static
        {
            try
            {
                flingRunnableField   = AbsListView.class.getDeclaredField("mFlingRunnable");
                flingRunnableField.setAccessible(true);
                // endFling is looked up on the field's declared type, the runnable class, not on
                // AbsListView.
                endFlingMethod       = flingRunnableField .getType().getDeclaredMethod("endFling");
                endFlingMethod.setAccessible(true);
            }
            catch (Exception e)
            {
                // Only endFlingMethod is reset; stopFling checks it alone, and it is non-null only
                // when both lookups succeeded because it is assigned last.
                endFlingMethod      = null;
            }
        }

        public static void stopFling(ListView listView)
        {
            if ( null != endFlingMethod )
            {
                try
                {
                    // Reads the list's own runnable instance; any failure, such as a null
                    // runnable, is swallowed by the catch below.
                    Object flingRunnable = flingRunnableField.get(listView);
                    endFlingMethod.invoke(flingRunnable);
                }
                catch (Exception e)
                {

                }
            }
        }
    }

    /**
     * Normalizes the text of a decimal EditText to at most one decimal place. It returns str when
     * the text can be parsed as is, and returns null after writing corrected text into et, whose
     * own TextWatcher then runs again on the new value. charIndex is the start of the edit from
     * onTextChanged, used to find the character just typed.
     */
    private static String trimNumberInput( int charIndex, String str, EditText et )
    {
        // Empty text becomes "0" rather than being parsed.
        if ( str.length() == 0 )
        {
            et.setText( "0" );
            return null;
        }

        if (str.contains("."))
        {
            // A second dot is removed at the edit position. Example: typing "." at index 1 of
            // "12.3" gives "1.2.3" with charIndex 1, which is rewritten to "12.3" with the cursor
            // back at 1.
            if ( str.indexOf(".") != str.lastIndexOf(".") )
            {
                // 如果输入了两个 "." 点， 那么删除一个 "."
                String text = str.substring( 0, charIndex ) + str.substring( charIndex + 1, str.length() );
                et.setText( text );
                et.setSelection( charIndex >= text.length() ? text.length() : charIndex );
                return null;
            }

            // split drops trailing empty parts: "5." gives one part and ".5" gives two, "" and
            // "5". Callers turn a lone trailing dot into ".0" before calling, so "5." arrives as
            // "5.0".
            String[] strValues = str.split( "\\." );

            // One part: null stops the caller; when the dot leads, the text is rewritten with a
            // zero in front.
            if ( strValues.length == 1 )
            {
                if ( str.indexOf(".") == 0 )
                {
                    et.setText( "0." + strValues[0].substring( 0, 1 ) );
                    return null;
                }

                return null;
            }
            else if ( strValues.length == 2 )
            {
                // A leading zero before the dot is dropped: "05.3" becomes "5.3".
                if ( strValues[0].length() > 1 && strValues[0].charAt( 0 ) == '0' )
                {
                    et.setText( strValues[0].substring( 1 ) + "." + strValues[1] );
                    return null;
                }

                // An empty integer part gets a zero and keeps one decimal: ".25" becomes "0.2".
                if ( strValues[0].length() == 0 )
                {
                    // 如果输入字符串  ```.11```
                    et.setText( "0." + strValues[1].substring( 0, 1 ) );
                    return null;
                }
            }
            else
            {
                return str;
            }

            // More than one decimal digit is cut back to one, keeping the digit just typed.
            // Example: "3.4" plus "7" at the end gives "3.47" with charIndex 3, rewritten to
            // "3.7"; typing "." into "347" at index 1 gives "3.47" with the dot at charIndex,
            // rewritten to "3.4".
            if ( strValues[1].length() > 1 )
            {
                // 只保留一位小数位
                if ( strValues[0].length() == 0 )
                {
                    // 如果整数字符为空，那么补上零，变为 0.xx
                    strValues[0] = "0";
                }
                et.setText( str.substring( charIndex, charIndex+1 ).equals(".") ? ( strValues[0] + "." + strValues[1].substring( 0, 1 ) ) : strValues[0] + "." + str.substring( charIndex, charIndex+1 ) );
                return null;
            }
        }
        else if ( str.length() > 1 && str.charAt(0) == '0' )
        {
            // 如果输入数字不以小数点开头，且输入数字第一个字符是零
            et.setText( str.substring( 1 ) );
            return null;
        }

        // Reached for text such as "12" or "3.5"; text without a dot that starts with zero was
        // shortened above, so "07" becomes "7" and "00" becomes "0".
        return str;
    }

    /**
     * Shows a height picker for CM, INCH or FT_INCH and reports the result in centimetres through
     * floatPickedListener; any other unit returns before anything is shown. CM and INCH use one
     * field et2 with an integer column and a ".d" column; FT_INCH adds et1 for feet and a third
     * column. One array, defaultValue, also named defaultValuesCm, defaultValuesInch, value1,
     * value and defaultValuesI below, holds the latest wheel picks: wheel listeners write it and
     * rewrite the fields, field watchers compare against it before scrolling the wheel, and apply
     * parses it.
     */
    public static void showHeightPicker( final Activity activity, final HeightUnit hUnit, final float centiMeter, String strTagPrefix, int showLocation, final UIPickerView.OnFloatPickedListener floatPickedListener )
    {
        // Underline colors come from the saved theme, attribute 12 for normal and 7 for focused;
        // this happens before taking the lock.
        PreferenceStore ps      = PreferenceStore.getInstance();
        int themeId = ps.getInt("THEME_ID",R.style.AppThemeBlue);
        TypedArray a = activity.obtainStyledAttributes( themeId, R.styleable.ThemeAttrs );
        final int lineColorNormal  = a.getColor( 12, 0x0 );
        final int lineColorFocused = a.getColor( 7,  0x0 );
        a.recycle();

        synchronized ( lock )
        {
            final Dialog dialog = new SafeDialog(activity, R.style.NormalDialog);

            final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_picker, null);
            // The measurement header with editable fields is shown and the plain text title
            // hidden.
            View title = view.findViewById(R.id.meas_picker_title);
            title.setVisibility( View.VISIBLE );
            TextView title2 = (TextView) view.findViewById(R.id.title);
            title2.setVisibility( View.GONE );

            final UIPickerView pv = (UIPickerView) view.findViewById(R.id.pickView);
            dialog.setContentView(view);

            final String[] defaultValue;

            final EditText et1 = (EditText) view.findViewById(R.id.meas_picker_editor_et1);
            TextView meas1 = (TextView) view.findViewById(R.id.meas_picker_editor_meas1);
            final EditText et2 = (EditText) view.findViewById(R.id.meas_picker_editor_et2);
            TextView meas2 = (TextView) view.findViewById(R.id.meas_picker_editor_meas2);

            // Placeholders until the wheel reports picks; each entry mirrors one column's text,
            // including unit labels in FT_INCH. If apply runs before any pick, these values are
            // what gets parsed.
            if ( hUnit == HeightUnit.FT_INCH )
            {
                defaultValue = new String[]{"0" + activity.getResources().getString(R.string.meas_unit_height_ft),"1", ".4" + activity.getResources().getString(R.string.meas_unit_height_inch)};
            }
            else
            {
                // CM and INCH keep two entries, integer part and ".d" decimal part, concatenated
                // for parsing: "0" and ".0" give 0.0.
                defaultValue = new String[]{"0", ".0"};
            }

            final String[] source1;

            final String[] source2;

            String[] source3 = null;

            // Upper limit for typed values, in centimetres, from the chart settings of
            // showLocation; INCH and FT_INCH convert it before comparing.
            final float fMaxCentiMeter = MeasureUtils.getChartMax( showLocation );

            if ( hUnit == HeightUnit.CM )
            {
                final View   fl    = view.findViewById(R.id.meas_picker_editor_fl1);
                TextView tv = (TextView) view.findViewById(R.id.meas_picker_editor_meas1);
                // The first field and its label are hidden, leaving et2 as the only input.
                fl.setVisibility( View.GONE );
                tv.setVisibility( View.GONE );

                meas2.setText( hUnit.getLabel(activity) );

                // 201 entries give whole centimetres 0 to 200; with the ".0" to ".9" column the
                // wheel spans 0.0 to 200.9.
                source1 = new String[201];
                source2 = new String[10];

                for (int i = 0; i < source1.length; i ++ )
                {
                    source1[i] = String.valueOf(i);
                }

                for (int i = 0; i < source2.length; i ++ )
                {
                    source2[i] = "." + i;
                }

                final String[] defaultValuesCm = defaultValue;

                // Typed centimetres: oversized edits are reverted, the text is cleaned, checked
                // against the limit, and the wheel is scrolled unless it already shows that value.
                et2.addTextChangedListener(new InputWatcher()
                {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        super.onTextChanged(s, start, before, count);

                        // Writing the previous text back runs this watcher again on the restored
                        // value.
                        if (!isValid())
                        {
                            et2.setText(getPreviousText());
                        }
                        else
                        {
                            String str = et2.getText().toString();

                            String strTrimed;
                            // A lone trailing dot is read as ".0", so "12." is handled as "12.0"
                            // without rewriting the field.
                            if ( str.endsWith(".") && str.indexOf(".") == str.lastIndexOf(".") )
                            {
                                strTrimed = trimNumberInput( start, str.replace(".",".0"), et2 );
                            }
                            else
                            {
                                strTrimed = trimNumberInput( start, str, et2 );
                            }
                            // null means trimNumberInput rewrote the field and this watcher has
                            // already run on the new text.
                            if ( strTrimed == null )
                            {
                                return;
                            }
                            et2.setSelection(et2.getText().length());
                            float aFloat = Float.parseFloat(strTrimed);

                            // Only whole parts are compared: with a limit of 120.5, typing 120.9
                            // passes (120 − 120 = 0) while 121 resets the field to "0".
                            if ((int) aFloat - (int) fMaxCentiMeter > 0)
                            {
                                et2.setText("0");
                            }
                            else
                            {
                                // Same array the wheel listeners update, so v1 + v2 is the wheel's
                                // current value, like "12" + ".0".
                                String v1 = defaultValuesCm[0].replaceAll(" ", "");
                                String v2 = defaultValuesCm[1].replaceAll(" ", "");

                                // String.valueOf(12.0f) is "12.0", which matches "12" + ".0"; this
                                // stops a wheel pick that rewrote the field from scrolling the
                                // wheel back.
                                if (String.valueOf(aFloat).equals(v1 + v2))
                                {
                                    return;
                                }

                                pv.scrollToFloat(Float.parseFloat(strTrimed));
                            }
                        }
                    }
                });
            }
            else if ( hUnit == HeightUnit.INCH )
            {
                // INCH: same single-field arrangement as CM.
                final View   fl = view.findViewById(R.id.meas_picker_editor_fl1);
                TextView  tv      = (TextView) view.findViewById(R.id.meas_picker_editor_meas1);
                fl.setVisibility( View.GONE );
                tv.setVisibility( View.GONE );

                meas2.setText( hUnit.getLabel(activity) );

                // 80 entries give whole inches 0 to 79.
                source1 = new String[80];
                source2 = new String[10];

                for (int i = 0; i < source1.length; i ++ )
                {
                    source1[i] = String.valueOf(i);
                }

                for (int i = 0; i < source2.length; i ++ )
                {
                    source2[i] = "." + i;
                }

                final String[] defaultValuesInch = defaultValue;

                et2.addTextChangedListener(new InputWatcher()
                {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        super.onTextChanged(s, start, before, count);

                        if (!isValid())
                        {
                            et2.setText(getPreviousText());
                        }
                        else
                        {
                            String str = et2.getText().toString();

                            // Empty text is reset to "0" here before trimming.
                            if ( str.length() == 0 )
                            {
                                et2.setText("0");
                                return;
                            }

                            String strTrimed;

                            if ( str.endsWith(".") && str.indexOf(".") == str.lastIndexOf(".") )
                            {
                                strTrimed = trimNumberInput( start, str.replace(".",".0"), et2 );
                            }
                            else
                            {
                                strTrimed = trimNumberInput( start, str, et2 );
                            }
                            if ( strTrimed == null )
                            {
                                return;
                            }
                            et2.setSelection(et2.getText().length());
                            float aFloat = Float.parseFloat(strTrimed);

                            // The centimetre limit is converted to inches before the whole-number
                            // comparison.
                            if ((int) aFloat - (int) MeasureUtils.cmToInch( fMaxCentiMeter ) > 0)
                            {
                                et2.setText("0");
                            }
                            else
                            {
                                String v1 = defaultValuesInch[0].replaceAll(" ", "");
                                String v2 = defaultValuesInch[1].replaceAll(" ", "");

                                if (String.valueOf(aFloat).equals(v1 + v2))
                                {
                                    return;
                                }

                                pv.scrollToFloat(Float.parseFloat(strTrimed));

                                // Each accepted edit is logged at error level under the tag "TAG".
                                Logger.error("TAG", "用户修改尺寸 aFloat = " + strTrimed);
                            }
                        }
                    }
                });
            }
            else if ( hUnit == HeightUnit.FT_INCH )
            {
                // FT_INCH uses both fields: et1 for feet and et2 for inches with one decimal.
                meas1.setText( activity.getResources().getString(R.string.meas_unit_height_ft) );
                meas2.setText( activity.getResources().getString(R.string.meas_unit_height_inch) );
                // Columns: 7 feet values 0 to 6, 12 whole inches 0 to 11, and 10 decimal tenths.
                source1 = new String[7];
                source2 = new String[12];
                source3 = new String[10];

                for (int i = 0; i < source1.length; i ++ )
                {
                    // Feet entries are the number, a space and the feet label; listeners strip
                    // label and spaces before parsing.
                    source1[i] = i + " " + activity.getResources().getString(R.string.meas_unit_height_ft);
                }

                for (int i = 0; i < source2.length; i ++ )
                {
                    source2[i] = String.valueOf(i);
                }

                for (int i = 0; i < source3.length; i ++ )
                {
                    // Decimal entries are "." plus a digit, a space and the inch label.
                    source3[i] = "." + String.valueOf(i) + " " + activity.getResources().getString(R.string.meas_unit_height_inch);
                }

                // The limit converted to feet and inches; value[0] is the feet limit used by et1's
                // watcher.
                final float[] value = MeasureUtils.cmToFeetInches(fMaxCentiMeter);

                final String[] value1 = defaultValue;

                // Feet field: this watcher does not call super, so edit-size checks do not apply;
                // it resets empty or over-limit text to "0" and otherwise scrolls the first two
                // columns to the typed feet and et2's inches.
                et1.addTextChangedListener(new InputWatcher()
                {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        String str = et1.getText().toString();
                        // 移除英尺单位 ft
                        String v1 = value1[0].replaceAll(activity.getResources().getString(R.string.meas_unit_height_ft), "").replaceAll(" ", "");
                        String v2 = value1[1].replaceAll(" ", "");
                        // 移除英寸单位 in
                        String v3 = value1[2].replaceAll(activity.getResources().getString(R.string.meas_unit_height_inch), "").replaceAll(" ", "");

                        // Empty text becomes "0"; the setText runs this watcher again.
                        if ( str.length() == 0 )
                        {
                            et1.setText("0");
                            return;
                        }

                        // Whole feet above value[0] reset the field; Integer.parseInt needs the
                        // field to hold digits only.
                        if ( Integer.parseInt(str) - (int) value[0] > 0 )
                        {
                            et1.setText("0");
                            return;
                        }

                        et1.setSelection(str.length());

                        // v1 is the wheel's current feet with label and spaces removed; equal text
                        // came from a wheel pick and needs no scroll.
                        if ( !str.equals(v1) )
                        {
                            // et2 is read as the inches value; its own watcher turns empty text
                            // into "0".
                            pv.scrollToFloats(new Float[]{Float.valueOf(str), Float.valueOf(et2.getText().toString())});
                            Logger.error("TAG", "用户修改尺寸 aFloat = " + str);
                        }
                    }
                });

                // Inches field for FT_INCH: same cleaning as the single-field units, then it
                // scrolls with feet from et1 and the typed inches.
                et2.addTextChangedListener(new InputWatcher()
                {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        super.onTextChanged(s, start, before, count);

                        if (!isValid())
                        {
                            et2.setText(getPreviousText());
                        }
                        else
                        {
                            String str = et2.getText().toString();
                            String strTrimed;

                            if ( str.length() == 0 )
                            {
                                et2.setText("0");
                                return;
                            }

                            if ( str.endsWith(".") && str.indexOf(".") == str.lastIndexOf(".") )
                            {
                                strTrimed = trimNumberInput( start, str.replace(".",".0"), et2 );
                            }
                            else
                            {
                                strTrimed = trimNumberInput( start, str, et2 );
                            }
                            if ( strTrimed == null )
                            {
                                return;
                            }
                            String v1 = value1[0].replaceAll(activity.getResources().getString(R.string.meas_unit_height_ft), "").replaceAll(" ", "");
                            String v2 = value1[1].replaceAll(" ", "");
                            String v3 = value1[2].replaceAll(activity.getResources().getString(R.string.meas_unit_height_inch), "").replaceAll(" ", "");
                            et2.setSelection(et2.getText().length());
                            float aFloat = Float.parseFloat(strTrimed);

                            // Whole inches are compared with the whole part of
                            // MeasureUtils.getChartStep(showLocation) rather than with the
                            // converted maximum; text above it resets to "0".
                            if ((int) aFloat - (int) MeasureUtils.getChartStep( showLocation ) > 0)
                            {
                                et2.setText("0");
                            }
                            else
                            {
                                // v2 + v3 is the wheel's inch value, such as "7" + ".3"; a match
                                // means the text came from the wheel.
                                if (String.valueOf(aFloat).equals(v2 + v3))
                                {
                                    return;
                                }

                                pv.scrollToFloats(new Float[]{Float.valueOf(et1.getText().toString()), aFloat});
                                Logger.error("TAG", "用户修改尺寸 aFloat = " + strTrimed);
                            }
                        }
                    }
                });
            }
            else
            {
                // Units other than the three handled return here, before the dialog is shown.
                return;
            }

            final String[][] sources;
            // Colors each field's underline: the focused color while it has focus, the normal
            // color otherwise.
            View.OnFocusChangeListener listener = new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    if ( v.getId() == R.id.meas_picker_editor_et1 )
                    {
                        if ( hasFocus )
                        {
                            view.findViewById(R.id.et1_line).setBackgroundColor( lineColorFocused );
                        }
                        else
                        {
                            view.findViewById(R.id.et1_line).setBackgroundColor( lineColorNormal );
                        }
                    }
                    else if ( v.getId() == R.id.meas_picker_editor_et2 )
                    {
                        if ( hasFocus )
                        {
                            view.findViewById(R.id.et2_line).setBackgroundColor( lineColorFocused );
                        }
                        else
                        {
                            view.findViewById(R.id.et2_line).setBackgroundColor( lineColorNormal );
                        }
                    }
                }
            };

            // Both underlines start in the normal color, since neither field has focus yet.
            view.findViewById(R.id.et1_line).setBackgroundColor( lineColorNormal );
            view.findViewById(R.id.et2_line).setBackgroundColor( lineColorNormal );

            et1.setOnFocusChangeListener(listener);
            et2.setOnFocusChangeListener(listener);

            // A third column exists only for FT_INCH.
            if ( null != source3 )
            {
                sources = new String[][]{source1, source2, source3};
            }
            else
            {
                sources = new String[][]{source1, source2};
            }

            if ( hUnit == HeightUnit.FT_INCH )
            {
                float[] aFloats = MeasureUtils.cmToFeetInches(centiMeter);
                // Initial position from the caller's centimetres split into feet and inches.
                pv.setModeAndValue( UIPickerView.PickerMode.MULT_MEAS_HEIGHT, aFloats );
            }
            else
            {
                // CM and INCH pass centiMeter to the one-decimal mode.
                pv.setModeAndValue( UIPickerView.PickerMode.FLOAT_VALUE_DECIMAL_1, centiMeter );
            }

            // Sources are handed to the wheel on its first global layout, and the listener removes
            // itself so this runs once; removeGlobalOnLayoutListener is the older name needed
            // below JELLY_BEAN.
            pv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                    {
                        pv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    else
                    {
                        pv.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                    }

                    pv.setSources(sources);
                }
            });

            // Alias of defaultValue shared with the watchers and the apply handler.
            final String[] value = defaultValue;

            // One listener per column; index is copied so each listener writes its own slot.
            UIPickerView.OnStringPickedListener[] listeners = new UIPickerView.OnStringPickedListener[sources.length];
            for ( int i = 0; i < listeners.length; i ++ )
            {
                final int index = i;
                listeners[i] = new UIPickerView.OnStringPickedListener()
                {
                    @Override
                    public void onStringPicked(String selected)
                    {
                        // Stores the pick first, so the text rebuilt below combines it with the
                        // other columns' latest values.
                        value[index] = selected;

                        if ( hUnit == HeightUnit.FT_INCH )
                        {
                            final float aFloat;
                            final String str;
                            // 移除英尺单位 ft
                            String v1 = value[0].replaceAll(activity.getResources().getString(R.string.meas_unit_height_ft), "").replaceAll(" ", "");
                            String v2 = value[1].replaceAll(" ", "");
                            // 移除英寸单位 in
                            String v3 = value[2].replaceAll(activity.getResources().getString(R.string.meas_unit_height_inch), "").replaceAll(" ", "");
                            // FT_INCH: the feet field is rewritten only when it differs, which
                            // limits re-entry into et1's watcher.
                            if (!v1.equals(et1.getText().toString()))
                            {
                                et1.setText(v1);
                            }

                            // Whole inches and tenths are joined before parsing: "7" and ".3" give
                            // 7.3.
                            aFloat = Float.parseFloat(v2 + v3);

                            // The field is rewritten only when it differs by more than 0.00001; an
                            // empty field counts as 0.00001, so a pick of 0.0 leaves an empty
                            // field empty.
                            if (Math.abs(aFloat - (et2.getText().toString().length() == 0 ? 0.00001f : Float.parseFloat(et2.getText().toString()))) > 0.00001f)
                            {
                                // A ".0" decimal pick is written without decimals and any other
                                // with one: 7.0 becomes "7", 7.3 stays "7.3".
                                str = String.format(Locale.US, v3.endsWith(".0") ? "%.0f" : "%.1f", aFloat);
                                et2.setText(str);
                            }
                        }
                        else if ( hUnit == HeightUnit.CM )
                        {
                            // CM: integer and decimal columns joined, so "65" + ".3" gives 65.3.
                            String v1 = value[0].replaceAll(" ", "");
                            String v2 = value[1].replaceAll(" ", "");

                            float aFloat = Float.parseFloat(v1 + v2);

                            if (Math.abs(aFloat - (et2.getText().toString().length() != 0 ? Float.parseFloat(et2.getText().toString()) : 0.00001f)) > 0.00001f)
                            {
                                String str = String.format(Locale.US, v2.endsWith(".0") ? "%.0f" : "%.1f", aFloat);
                                et2.setText(str);
                            }
                        }
                        else
                        {
                            // INCH: same as CM, but the value stays in inches until apply converts
                            // it.
                            String v1 = value[0].replaceAll(" ", "");
                            String v2 = value[1].replaceAll(" ", "");

                            float aFloat = Float.parseFloat(v1 + v2);

                            if (Math.abs(aFloat - (et2.getText().toString().length() != 0 ? Float.parseFloat(et2.getText().toString()) : 0.00001f)) > 0.00001f)
                            {
                                String str = String.format(Locale.US, v2.endsWith(".0") ? "%.0f" : "%.1f", aFloat);
                                et2.setText(str);
                            }
                        }
                    }
                };
            }
            pv.setPickerListeners( listeners );

            ImageView cancel = (ImageView) view.findViewById(R.id.cancel);
            ImageView apply = (ImageView) view.findViewById(R.id.apply);

            // Tapping a unit label opens SettingsMeasAct for a result only when the host is
            // RecordEditAct; elsewhere the tap does nothing.
            View.OnClickListener listener2 = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (activity instanceof RecordEditAct)
                    {
                        AppMain.getInstance().getStatDb().recordEvent( strTagPrefix + "Title" );
                        // The picker closes first so the settings screen opens over the host
                        // activity alone.
                        dialog.cancel();
                        Intent intent = new Intent( activity, SettingsMeasAct.class );
                        // RecordEditAct.REQUEST_MEASURE is the request code the settings result
                        // arrives with.
                        activity.startActivityForResult( intent, RecordEditAct.REQUEST_MEASURE );
                        activity.overridePendingTransition( R.anim.in_from_right, R.anim.out_from_left );
                    }
                }
            };

            meas1.setOnClickListener( listener2 );
            meas2.setOnClickListener( listener2 );

            // Tinted state drawables give the icon buttons pressed feedback.
            cancel.setImageDrawable( ThemeDrawables.createTintedStateDrawable( activity, R.drawable.ic_cancel ) );
            apply.setImageDrawable( ThemeDrawables.createTintedStateDrawable(activity, R.drawable.ic_apply ) );

            final String[] defaultValuesI = defaultValue;

            // Both buttons record a statistics event with strTagPrefix and close the dialog; apply
            // first converts the stored picks to centimetres.
            View.OnClickListener listener1 = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    switch ( v.getId() )
                    {
                        case R.id.cancel:
                        {
                            AppMain.getInstance().getStatDb().recordEvent( strTagPrefix + "Cancel" );
                            break;
                        }
                        case R.id.apply:
                        {
                            AppMain.getInstance().getStatDb().recordEvent( strTagPrefix + "Apply" );

                            if ( hUnit == HeightUnit.FT_INCH )
                            {
                                // 移除英尺单位 ft
                                String v1 = defaultValuesI[0].replaceAll(activity.getResources().getString(R.string.meas_unit_height_ft), "").replaceAll(" ", "");
                                String v2 = defaultValuesI[1].replaceAll(" ", "");
                                // 移除英寸单位 in
                                String v3 = defaultValuesI[2].replaceAll(activity.getResources().getString(R.string.meas_unit_height_inch), "").replaceAll(" ", "");
                                // Integer.valueOf needs the feet text to be digits only once the
                                // label and spaces are removed.
                                int fValue1 = Integer.valueOf( v1 );
                                float fValue2 = Float.valueOf( v2 + v3 );

                                // Example: 5 feet and 7.3 inches go to feetInchesToCm as {5, 7.3}.
                                floatPickedListener.onFloatPicked( MeasureUtils.feetInchesToCm( new float[]{fValue1, fValue2} ) );
                            }
                            else if ( hUnit == HeightUnit.CM )
                            {
                                String v1 = defaultValuesI[0].replaceAll(" ", "");
                                String v2 = defaultValuesI[1].replaceAll(" ", "");

                                // CM picks are already centimetres: "65" + ".3" gives 65.3.
                                float fValue = Float.valueOf( v1 + v2 );

                                floatPickedListener.onFloatPicked( fValue );
                            }
                            else
                            {
                                String v1 = defaultValuesI[0].replaceAll(" ", "");
                                String v2 = defaultValuesI[1].replaceAll(" ", "");

                                float fValue = Float.valueOf( v1 + v2 );

                                // INCH picks are converted to centimetres.
                                floatPickedListener.onFloatPicked( MeasureUtils.inchToCm( fValue ) );
                            }

                            break;
                        }
                    }

                    dialog.cancel();
                }
            };

            cancel.setOnClickListener(listener1);
            apply.setOnClickListener(listener1);

            // Outside touch closes silently, with no statistics event and no result.
            dialog.setCanceledOnTouchOutside( true );

            dialog.show();

            // When the soft keyboard hides, both fields lose focus, so their underlines drop back
            // to the normal color through the focus listener.
            KeyboardHelper.addKeyboardListener( activity.getWindow().getDecorView(), new KeyboardHelper.OnKeyboardChangeListener()
            {
                @Override
                public void onKeyboardChanged(boolean visible, int height)
                {
                    if ( !visible )
                    {
                        et1.clearFocus();
                        et2.clearFocus();
                    }
                }
            } );

            // Docks the picker at the bottom at full width.
            applyBottomWindow( dialog );
        }
    }

    /**
     * Shows a weight picker for KG, LBS or LBS_OZ and reports kilograms through
     * floatPickedListener; other units return before showing. It is built like showHeightPicker:
     * one shared array of wheel picks feeds the field text, typed values scroll the wheel, and
     * apply converts the picks. The differences are the ranges and limit conversions: whole pounds
     * use kgToLbs, and in LBS_OZ the ounce field is checked against getChartStep.
     */
    public static void showWeightPicker( final Activity activity, final WeightUnit wUnit, final float kgWeight, String strTagPrefix, int showLocation, final UIPickerView.OnFloatPickedListener floatPickedListener )
    {
        // Theme underline colors, read before the lock as in the other pickers.
        PreferenceStore ps      = PreferenceStore.getInstance();
        int themeId = ps.getInt("THEME_ID",R.style.AppThemeBlue);
        TypedArray a = activity.obtainStyledAttributes( themeId, R.styleable.ThemeAttrs );
        final int lineColorNormal  = a.getColor( 12, 0x0 );
        final int lineColorFocused  = a.getColor( 7, 0x0 );
        a.recycle();

        synchronized ( lock )
        {
            final Dialog dialog = new SafeDialog(activity, R.style.NormalDialog);

            final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_picker, null);
            View title = view.findViewById(R.id.meas_picker_title);
            title.setVisibility( View.VISIBLE );
            TextView title2 = (TextView) view.findViewById(R.id.title);
            title2.setVisibility( View.GONE );

            final UIPickerView pv = (UIPickerView) view.findViewById(R.id.pickView);
            dialog.setContentView(view);

            final EditText et1 = (EditText) view.findViewById(R.id.meas_picker_editor_et1);
            TextView meas1 = (TextView) view.findViewById(R.id.meas_picker_editor_meas1);
            final EditText et2 = (EditText) view.findViewById(R.id.meas_picker_editor_et2);
            TextView meas2 = (TextView) view.findViewById(R.id.meas_picker_editor_meas2);
            final String[] source1;

            final String[] source2;

            String[] source3 = null;

            final String[] defaultValue;

            // LBS_OZ placeholders: 1 with the pounds label, 1 whole ounce and .5 tenths with the
            // ounce label; apply before any pick would convert {1, 1.5}.
            if ( wUnit == WeightUnit.LBS_OZ )
            {
                defaultValue = new String[]{"1" + activity.getResources().getString(R.string.meas_unit_weight_lbs),"1",".5" + activity.getResources().getString(R.string.meas_unit_weight_oz)};
            }
            else
            {
                // KG and LBS placeholders, "0" and ".0".
                defaultValue = new String[]{"0", ".0"};
            }

            // Limit in kilograms from showLocation's chart settings; LBS and LBS_OZ convert it.
            final float fMaxToleranceWeight = MeasureUtils.getChartMax( showLocation );

            if ( wUnit == WeightUnit.KG )
            {
                final View fl = view.findViewById(R.id.meas_picker_editor_fl1);
                TextView tv = (TextView) view.findViewById(R.id.meas_picker_editor_meas1);
                fl.setVisibility( View.GONE );
                tv.setVisibility( View.GONE );

                meas2.setText( wUnit.getLabel(activity) );

                // 101 entries: whole kilograms 0 to 100, with tenths in the second column.
                source1 = new String[101];
                source2 = new String[10];

                for (int i = 0; i < source1.length; i ++ )
                {
                    source1[i] = String.valueOf(i);
                }

                for (int i = 0; i < source2.length; i ++ )
                {
                    source2[i] = "." + i;
                }

                // defaultValuesKg is the same array the wheel listeners update.
                final String[] defaultValuesKg = defaultValue;

                et2.addTextChangedListener(new InputWatcher()
                {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        super.onTextChanged(s, start, before, count);

                        if (!isValid())
                        {
                            et2.setText(getPreviousText());
                        }
                        else
                        {
                            String str = et2.getText().toString();
                            String strTrimed;
                            if ( str.endsWith(".") && str.indexOf(".") == str.lastIndexOf(".") )
                            {
                                strTrimed = trimNumberInput( start, str.replace(".",".0"), et2 );
                            }
                            else
                            {
                                strTrimed = trimNumberInput( start, str, et2 );
                            }
                            if ( strTrimed == null )
                            {
                                return;
                            }
                            et2.setSelection(et2.getText().length());
                            float aFloat = Float.parseFloat(strTrimed);

                            // Whole kilograms above the limit reset the field to "0"; with a limit
                            // of 30.0, typing 30.8 passes and 31 resets.
                            if ((int) aFloat - (int) fMaxToleranceWeight > 0)
                            {
                                et2.setText("0");
                            }
                            else
                            {
                                String v1 = defaultValuesKg[0].replaceAll(" ", "");
                                String v2 = defaultValuesKg[1].replaceAll(" ", "");

                                // Matches when the text came from a wheel pick, for example 3.5
                                // against "3" + ".5".
                                if (String.valueOf(aFloat).equals(v1 + v2))
                                {
                                    return;
                                }

                                pv.scrollToFloat(Float.parseFloat(strTrimed));

                                Logger.error("TAG", "用户修改尺寸 aFloat = " + strTrimed);
                            }
                        }
                    }
                });
            }
            else if ( wUnit == WeightUnit.LBS )
            {
                final View fl = view.findViewById(R.id.meas_picker_editor_fl1);
                TextView tv = (TextView) view.findViewById(R.id.meas_picker_editor_meas1);
                fl.setVisibility( View.GONE );
                tv.setVisibility( View.GONE );

                meas2.setText( wUnit.getLabel(activity) );

                // 223 entries give whole pounds 0 to 222.
                source1 = new String[223];
                source2 = new String[10];

                for (int i = 0; i < source1.length; i ++ )
                {
                    source1[i] = String.valueOf(i);
                }

                for (int i = 0; i < source2.length; i ++ )
                {
                    source2[i] = "." + i;
                }

                final String[] defaultValuesLbs = defaultValue;

                et2.addTextChangedListener(new InputWatcher()
                {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        super.onTextChanged(s, start, before, count);

                        if (!isValid())
                        {
                            et2.setText(getPreviousText());
                        }
                        else
                        {
                            String str = et2.getText().toString();

                            // Empty text becomes "0" before trimming, unlike the KG watcher, which
                            // leaves that to trimNumberInput.
                            if ( str.length() == 0 )
                            {
                                et2.setText("0");
                                return;
                            }

                            String strTrimed;
                            if ( str.endsWith(".") && str.indexOf(".") == str.lastIndexOf(".") )
                            {
                                strTrimed = trimNumberInput( start, str.replace(".",".0"), et2 );
                            }
                            else
                            {
                                strTrimed = trimNumberInput( start, str, et2 );
                            }
                            if ( strTrimed == null )
                            {
                                return;
                            }
                            et2.setSelection(et2.getText().length());
                            float aFloat = Float.parseFloat(strTrimed);

                            // The kilogram limit is converted to pounds before comparing whole
                            // parts.
                            if ((int) aFloat - (int) MeasureUtils.kgToLbs( fMaxToleranceWeight ) > 0)
                            {
                                et2.setText("0");
                            }
                            else
                            {
                                String v1 = defaultValuesLbs[0].replaceAll(" ", "");
                                String v2 = defaultValuesLbs[1].replaceAll(" ", "");

                                if (String.valueOf(aFloat).equals(v1 + v2))
                                {
                                    return;
                                }

                                pv.scrollToFloat(Float.parseFloat(strTrimed));

                                Logger.error("TAG", "用户修改尺寸 aFloat = " + strTrimed);
                            }
                        }
                    }
                });
            }
            else if ( wUnit == WeightUnit.LBS_OZ )
            {
                // LBS_OZ: et1 holds pounds and et2 ounces with one decimal.
                meas1.setText( activity.getResources().getString(R.string.meas_unit_weight_lbs) );
                meas2.setText( activity.getResources().getString(R.string.meas_unit_weight_oz) );

                // Columns: 223 pound values with label, 16 whole ounces 0 to 15, and 10 tenths
                // with the ounce label.
                source1 = new String[223];
                source2 = new String[16];
                source3 = new String[10];

                for (int i = 0; i < source1.length; i ++ )
                {
                    source1[i] = i + " " + activity.getResources().getString(R.string.meas_unit_weight_lbs);
                }

                for (int i = 0; i < source2.length; i ++ )
                {
                    source2[i] = String.valueOf(i);
                }

                for (int i = 0; i < source3.length; i ++ )
                {
                    source3[i] = "." + String.valueOf(i) + " " + activity.getResources().getString(R.string.meas_unit_weight_oz);
                }

                // The limit from kgToLbsOz; value[0] is the whole-pound limit checked by et1's
                // watcher.
                final float[] value = MeasureUtils.kgToLbsOz(fMaxToleranceWeight);
                final String[] value1 = defaultValue;

                // 监听磅
                et1.addTextChangedListener(new InputWatcher()
                {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        // Pounds field: no super call, so edit-size checks do not apply; empty or
                        // over-limit text resets to "0".
                        String str = et1.getText().toString();
                        // 移除磅单位 lbs
                        String v1 = value1[0].replaceAll(activity.getResources().getString(R.string.meas_unit_weight_lbs), "").replaceAll(" ", "");
                        String v2 = value1[1].replaceAll(" ", "");
                        // 移除盎司单位 oz
                        String v3 = value1[2].replaceAll(activity.getResources().getString(R.string.meas_unit_weight_oz), "").replaceAll(" ", "");

                        if ( str.length() == 0 )
                        {
                            et1.setText("0");
                            return;
                        }

                        // Whole pounds above value[0] reset the field; parseInt needs digits only.
                        if ( Integer.parseInt(str) - (int) value[0] > 0 )
                        {
                            // 如果用户当前值 lbs 大于最大值，重置为 0
                            et1.setText("0");
                            return;
                        }

                        et1.setSelection( str.length() );

                        // Scrolls only when the typed pounds differ from the wheel's, avoiding a
                        // loop with the wheel listener that writes et1.
                        if ( !str.equals(v1) )
                        {
                            // et2 must hold a number here; its watcher turns empty text into "0".
                            pv.scrollToFloats(new Float[]{Float.valueOf(str), Float.valueOf(et2.getText().toString())});
                            Logger.error("TAG", "用户修改尺寸 aFloat = " + str);
                        }
                    }
                });
                // 监听盎司
                et2.addTextChangedListener(new InputWatcher()
                {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        super.onTextChanged(s, start, before, count);

                        if (!isValid())
                        {
                            et2.setText(getPreviousText());
                        }
                        else
                        {
                            String str = et2.getText().toString();
                            String strTrimed;
                            if ( str.length() == 0 )
                            {
                                et2.setText("0");
                                return;
                            }

                            if ( str.endsWith(".") && str.indexOf(".") == str.lastIndexOf(".") )
                            {
                                strTrimed = trimNumberInput( start, str.replace(".",".0"), et2 );
                            }
                            else
                            {
                                strTrimed = trimNumberInput( start, str, et2 );
                            }
                            if ( strTrimed == null )
                            {
                                return;
                            }

                            String v1 = value1[0].replaceAll(activity.getResources().getString(R.string.meas_unit_weight_lbs), "").replaceAll(" ", "");
                            String v2 = value1[1].replaceAll(" ", "");
                            String v3 = value1[2].replaceAll(activity.getResources().getString(R.string.meas_unit_weight_oz), "").replaceAll(" ", "");
                            et2.setSelection(et2.getText().length());
                            float aFloat = Float.parseFloat(strTrimed);

                            // Ounces are compared with the whole part of
                            // getChartStep(showLocation), as the FT_INCH inches are.
                            if ((int) aFloat - (int) MeasureUtils.getChartStep( showLocation ) > 0)
                            {
                                et2.setText("0");
                            }
                            else
                            {
                                // v2 + v3 is the wheel's ounce value with the label removed, like
                                // "4" + ".5".
                                if (String.valueOf(aFloat).equals(v2 + v3))
                                {
                                    return;
                                }

                                // Scrolls with pounds from et1 and the typed ounces.
                                pv.scrollToFloats(new Float[]{Float.valueOf(et1.getText().toString()), aFloat});
                                Logger.error("TAG", "用户修改尺寸 aFloat = " + strTrimed);
                            }
                        }
                    }
                });
            }
            else
            {
                // Units other than KG, LBS and LBS_OZ stop here before anything is shown.
                return;
            }


            View.OnFocusChangeListener listener = new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    if ( v.getId() == R.id.meas_picker_editor_et1 )
                    {
                        if ( hasFocus )
                        {
                            view.findViewById(R.id.et1_line).setBackgroundColor( lineColorFocused );
                        }
                        else
                        {
                            view.findViewById(R.id.et1_line).setBackgroundColor( lineColorNormal );
                        }
                    }
                    else if ( v.getId() == R.id.meas_picker_editor_et2 )
                    {
                        if ( hasFocus )
                        {
                            view.findViewById(R.id.et2_line).setBackgroundColor( lineColorFocused );
                        }
                        else
                        {
                            view.findViewById(R.id.et2_line).setBackgroundColor( lineColorNormal );
                        }
                    }
                }
            };

            view.findViewById(R.id.et1_line).setBackgroundColor( lineColorNormal );
            view.findViewById(R.id.et2_line).setBackgroundColor( lineColorNormal );

            et1.setOnFocusChangeListener(listener);
            et2.setOnFocusChangeListener(listener);

            final String[][] sources;

            // Only LBS_OZ has a third column.
            if ( null != source3 )
            {
                sources = new String[][]{source1, source2, source3};
            }
            else
            {
                sources = new String[][]{source1, source2};
            }

            if ( wUnit == WeightUnit.LBS_OZ )
            {
                float[] aFloats = MeasureUtils.kgToLbsOz(kgWeight);
                // The caller's kilograms split into pounds and ounces for the three-column mode.
                pv.setModeAndValue( UIPickerView.PickerMode.MULT_MEAS_WEIGHT, aFloats );
            }
            else
            {
                pv.setModeAndValue( UIPickerView.PickerMode.FLOAT_VALUE_DECIMAL_1, kgWeight );
            }

            // Sources are set once after the first layout, then the listener removes itself.
            pv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                    {
                        pv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    else
                    {
                        pv.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                    }

                    pv.setSources(sources);
                }
            });

            final String[] value = defaultValue;


            UIPickerView.OnStringPickedListener[] listeners = new UIPickerView.OnStringPickedListener[sources.length];
            for ( int i = 0; i < listeners.length; i ++ )
            {
                final int index = i;
                listeners[i] = new UIPickerView.OnStringPickedListener()
                {
                    @Override
                    public void onStringPicked(String selected)
                    {
                        // The pick is stored before the fields are rebuilt from all columns.
                        value[index] = selected;

                        if ( wUnit == WeightUnit.LBS_OZ )
                        {
                            final float aFloat;
                            final String str;
                            // 移除磅单位 lbs
                            String v2 = value[0].replaceAll(activity.getResources().getString(R.string.meas_unit_weight_lbs), "").replaceAll(" ", "");
                            String v3 = value[1].replaceAll(" ", "");
                            // 移除盎司单位 oz
                            String v4 = value[2].replaceAll(activity.getResources().getString(R.string.meas_unit_weight_oz), "").replaceAll(" ", "");
                            // Pounds text is rewritten only when it differs from the stripped
                            // pick.
                            if (!v2.equals(et1.getText().toString()))
                            {
                                et1.setText(v2);
                            }

                            // Example: "4" and ".5" give 4.5 ounces.
                            aFloat = Float.parseFloat(v3 + v4);

                            // Empty et2 stands for 0.000001 here; with the 0.00001 tolerance a 0.0
                            // pick leaves an empty field empty.
                            if (Math.abs(aFloat - (et2.getText().toString().length() == 0 ? 0.000001f : Float.parseFloat(et2.getText().toString()))) > 0.00001f)
                            {
                                // 4.0 is written as "4", 4.5 as "4.5".
                                str = String.format(Locale.US, v4.endsWith(".0") ? "%.0f" : "%.1f", aFloat);
                                et2.setText(str);
                            }
                        }
                        else if ( wUnit == WeightUnit.KG )
                        {
                            String v2 = value[0].replaceAll(" ", "");
                            String v3 = value[1].replaceAll(" ", "");

                            // KG example: "3" + ".5" gives 3.5.
                            float aFloat = Float.parseFloat( v2 + v3 );

                            if (Math.abs(aFloat - (et2.getText().toString().length() != 0 ? Float.parseFloat(et2.getText().toString()) : 0.00001f)) > 0.00001f)
                            {
                                String str = String.format(Locale.US, v3.endsWith(".0") ? "%.0f" : "%.1f", aFloat);
                                et2.setText(str);
                            }
                        }
                        else
                        {
                            // LBS: same join; the value stays in pounds until apply.
                            String v2 = value[0].replaceAll(" ", "");
                            String v3 = value[1].replaceAll(" ", "");

                            float aFloat = Float.parseFloat(v2 + v3);

                            if (Math.abs(aFloat - (et2.getText().toString().length() != 0 ? Float.parseFloat(et2.getText().toString()) : 0.00001f)) > 0.00001f)
                            {
                                String str = String.format(Locale.US, v3.endsWith(".0") ? "%.0f" : "%.1f", aFloat);
                                et2.setText(str);
                            }
                        }
                    }
                };
            }
            pv.setPickerListeners( listeners );

            final ImageView cancel = (ImageView) view.findViewById(R.id.cancel);
            ImageView apply = (ImageView) view.findViewById(R.id.apply);

            View.OnClickListener listener2 = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // As in the height picker, only a RecordEditAct host opens the unit settings
                    // from the labels.
                    if (activity instanceof RecordEditAct)
                    {
                        AppMain.getInstance().getStatDb().recordEvent( strTagPrefix + "Title" );
                        dialog.cancel();
                        Intent intent = new Intent( activity, SettingsMeasAct.class );
                        activity.startActivityForResult( intent, RecordEditAct.REQUEST_MEASURE );
                        activity.overridePendingTransition( R.anim.in_from_right, R.anim.out_from_left );
                    }
                }
            };

            meas1.setOnClickListener( listener2 );
            meas2.setOnClickListener( listener2 );


            cancel.setImageDrawable( ThemeDrawables.createTintedStateDrawable(activity, R.drawable.ic_cancel ) );
            apply.setImageDrawable( ThemeDrawables.createTintedStateDrawable(activity, R.drawable.ic_apply ) );

            final String[] defaultValuesI = defaultValue;

            // Apply converts the stored picks to kilograms; both buttons record statistics and
            // close.
            View.OnClickListener listener1 = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    switch ( v.getId() )
                    {
                        case R.id.cancel:
                        {
                            AppMain.getInstance().getStatDb().recordEvent( strTagPrefix + "Cancel" );
                            break;
                        }
                        case R.id.apply:
                        {
                            AppMain.getInstance().getStatDb().recordEvent( strTagPrefix + "Apply" );

                            if ( wUnit == WeightUnit.LBS_OZ )
                            {
                                // 移除磅单位 lbs
                                String v1 = defaultValuesI[0].replaceAll(activity.getResources().getString(R.string.meas_unit_weight_lbs), "").replaceAll(" ", "");
                                String v2 = defaultValuesI[1].replaceAll(" ", "");
                                // 移除盎司单位 oz
                                String v3 = defaultValuesI[2].replaceAll(activity.getResources().getString(R.string.meas_unit_weight_oz), "").replaceAll(" ", "");
                                int fValue1 = Integer.valueOf( v1 );
                                float fValue2 = Float.valueOf( v2 + v3 );

                                // Pounds and ounces, such as {4, 3.5}, go to lbsOzToKg.
                                floatPickedListener.onFloatPicked( MeasureUtils.lbsOzToKg( new float[]{fValue1, fValue2} ) );
                            }
                            else if ( wUnit == WeightUnit.KG )
                            {
                                String v1 = defaultValuesI[0].replaceAll(" ", "");
                                String v2 = defaultValuesI[1].replaceAll(" ", "");

                                float fValue = Float.valueOf( v1 + v2 );

                                // KG picks pass through unchanged.
                                floatPickedListener.onFloatPicked( fValue );
                            }
                            else
                            {
                                String v1 = defaultValuesI[0].replaceAll(" ", "");
                                String v2 = defaultValuesI[1].replaceAll(" ", "");

                                float fValue = Float.valueOf( v1 + v2 );

                                // LBS picks are converted with lbToKg.
                                floatPickedListener.onFloatPicked( MeasureUtils.lbToKg( fValue ) );
                            }

                            break;
                        }
                    }

                    dialog.cancel();
                }
            };

            cancel.setOnClickListener( listener1);
            apply.setOnClickListener( listener1);

            dialog.setCanceledOnTouchOutside(true);

            dialog.show();

            // Hiding the keyboard clears focus from both fields so their underlines reset.
            KeyboardHelper.addKeyboardListener( activity.getWindow().getDecorView(), new KeyboardHelper.OnKeyboardChangeListener()
            {
                @Override
                public void onKeyboardChanged(boolean visible, int height)
                {
                    if ( !visible )
                    {
                        et1.clearFocus();
                        et2.clearFocus();
                    }
                }
            } );

            applyBottomWindow( dialog );
        }
    }

    /**
     * Shows a circumference picker for CM or INCH, reporting centimetres; other units return
     * before showing. Both units use only et2, an integer column and a tenths column; the
     * placeholder pair "0" and ".2" stands until the wheel reports picks. showLocation selects the
     * chart limit checked against typed values.
     */
    public static void showLengthPicker( final Activity activity, final CircumferenceUnit rUnit, final float centiMeter, String strTagPrefix, final int showLocation, final UIPickerView.OnFloatPickedListener floatPickedListener )
    {
        PreferenceStore ps      = PreferenceStore.getInstance();
        int themeId = ps.getInt("THEME_ID",R.style.AppThemeBlue);
        TypedArray a = activity.obtainStyledAttributes( themeId, R.styleable.ThemeAttrs );
        final int lineColorNormal  = a.getColor( 12, 0x0 );
        final int lineColorFocused = a.getColor( 7,  0x0 );
        a.recycle();

        synchronized ( lock )
        {
            final Dialog dialog = new SafeDialog( activity, R.style.NormalDialog );

            final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_picker, null);
            View title = view.findViewById(R.id.meas_picker_title);
            title.setVisibility( View.VISIBLE );
            TextView title2 = (TextView) view.findViewById(R.id.title);
            title2.setVisibility( View.GONE );

            final UIPickerView pv = (UIPickerView) view.findViewById(R.id.pickView);
            dialog.setContentView(view);

            final EditText et1 = (EditText) view.findViewById(R.id.meas_picker_editor_et1);
            TextView meas1 = (TextView) view.findViewById(R.id.meas_picker_editor_meas1);
            final EditText et2 = (EditText) view.findViewById(R.id.meas_picker_editor_et2);
            TextView meas2 = (TextView) view.findViewById(R.id.meas_picker_editor_meas2);
            final String[] source1;

            final String[] source2;

            // One array serves as placeholder, watcher comparison and apply input; wheel listeners
            // overwrite it directly.
            final String[] defaultValue = new String[]{"0", ".2"};

            final float fMaxToleranceCircumference = MeasureUtils.getChartMax( showLocation );

            if ( rUnit == CircumferenceUnit.CM )
            {
                final View fl = view.findViewById(R.id.meas_picker_editor_fl1);
                TextView tv = (TextView) view.findViewById(R.id.meas_picker_editor_meas1);
                fl.setVisibility(View.GONE);
                tv.setVisibility(View.GONE);

                meas2.setText( rUnit.getLabel(activity) );

                // 201 entries give 0 to 200 cm.
                source1 = new String[201];
                source2 = new String[10];

                for (int i = 0; i < source1.length; i ++ )
                {
                    source1[i] = String.valueOf(i);
                }

                for (int i = 0; i < source2.length; i ++ )
                {
                    source2[i] = "." + i;
                }

                // Alias of defaultValue, read at edit time, so it reflects the latest picks.
                final String[] finalDefaultValue = defaultValue;

                et2.addTextChangedListener(new InputWatcher()
                {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        super.onTextChanged(s, start, before, count);

                        if (!isValid())
                        {
                            // Restoring the previous text re-runs this watcher.
                            et2.setText(getPreviousText());
                        }
                        else
                        {
                            String str = et2.getText().toString();

                            String strTrimed;
                            // A trailing single dot is parsed as ".0".
                            if ( str.endsWith(".") && str.indexOf(".") == str.lastIndexOf(".") )
                            {
                                strTrimed = trimNumberInput( start, str.replace(".",".0"), et2 );
                            }
                            else
                            {
                                strTrimed = trimNumberInput( start, str, et2 );
                            }
                            if ( strTrimed == null )
                            {
                                return;
                            }
                            et2.setSelection(et2.getText().length());
                            float aFloat = Float.parseFloat(strTrimed);

                            // Whole centimetres above the limit reset the field to "0".
                            if ((int) aFloat - (int) fMaxToleranceCircumference > 0)
                            {
                                et2.setText("0");
                            }
                            else
                            {
                                String v1 = finalDefaultValue[0].replaceAll(" ", "");
                                String v2 = finalDefaultValue[1].replaceAll(" ", "");

                                // Skips the scroll when the text already equals the wheel value,
                                // e.g. 20.2 against "20" + ".2".
                                if (String.valueOf(aFloat).equals(v1+v2))
                                {
                                    return;
                                }

                                pv.scrollToFloat(Float.parseFloat(strTrimed));

                                Logger.error("TAG", "用户修改尺寸 aFloat = " + strTrimed);
                            }
                        }
                    }
                });
            }
            else if ( rUnit == CircumferenceUnit.INCH )
            {
                final View fl = view.findViewById(R.id.meas_picker_editor_fl1);
                TextView tv = (TextView) view.findViewById(R.id.meas_picker_editor_meas1);
                fl.setVisibility(View.GONE);
                tv.setVisibility(View.GONE);

                meas2.setText( rUnit.getLabel(activity) );

                // 80 entries give 0 to 79 inches.
                source1 = new String[80];
                source2 = new String[10];

                for (int i = 0; i < source1.length; i ++ )
                {
                    source1[i] = String.valueOf(i);
                }

                for (int i = 0; i < source2.length; i ++ )
                {
                    source2[i] = "." + i;
                }

                final String[] finalDefaultValue = defaultValue;

                et2.addTextChangedListener(new InputWatcher()
                {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        super.onTextChanged(s, start, before, count);

                        if (!isValid())
                        {
                            et2.setText(getPreviousText());
                        }
                        else
                        {
                            String str = et2.getText().toString();

                            // Empty text becomes "0" in the INCH branch before trimming.
                            if ( str.length() == 0 )
                            {
                                et2.setText("0");
                                return;
                            }


                            String strTrimed;
                            if ( str.endsWith(".") && str.indexOf(".") == str.lastIndexOf(".") )
                            {
                                strTrimed = trimNumberInput( start, str.replace(".",".0"), et2 );
                            }
                            else
                            {
                                strTrimed = trimNumberInput( start, str, et2 );
                            }
                            if ( strTrimed == null )
                            {
                                return;
                            }
                            et2.setSelection(et2.getText().length());
                            float aFloat = Float.parseFloat(strTrimed);

                            // The centimetre limit is converted to inches first.
                            if ((int) aFloat - (int) MeasureUtils.cmToInch( fMaxToleranceCircumference ) > 0)
                            {
                                et2.setText("0");
                            }
                            else
                            {
                                String v1 = finalDefaultValue[0].replaceAll(" ", "");
                                String v2 = finalDefaultValue[1].replaceAll(" ", "");

                                if (String.valueOf(aFloat).equals(v1+v2))
                                {
                                    return;
                                }

                                pv.scrollToFloat(Float.parseFloat(strTrimed));

                                Logger.error("TAG", "用户修改尺寸 aFloat = " + strTrimed);
                            }
                        }
                    }
                });
            }
            else
            {
                // Only CM and INCH are handled; others stop before showing.
                return;
            }

            View.OnFocusChangeListener listener = new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    if ( v.getId() == R.id.meas_picker_editor_et1 )
                    {
                        if ( hasFocus )
                        {
                            view.findViewById(R.id.et1_line).setBackgroundColor( lineColorFocused );
                        }
                        else
                        {
                            view.findViewById(R.id.et1_line).setBackgroundColor( lineColorNormal );
                        }
                    }
                    else if ( v.getId() == R.id.meas_picker_editor_et2 )
                    {
                        if ( hasFocus )
                        {
                            view.findViewById(R.id.et2_line).setBackgroundColor( lineColorFocused );
                        }
                        else
                        {
                            view.findViewById(R.id.et2_line).setBackgroundColor( lineColorNormal );
                        }
                    }
                }
            };

            view.findViewById(R.id.et1_line).setBackgroundColor( lineColorNormal );
            view.findViewById(R.id.et2_line).setBackgroundColor( lineColorNormal );

            et1.setOnFocusChangeListener(listener);
            et2.setOnFocusChangeListener(listener);

            // Always two columns here.
            final String[][] sources = new String[][]{source1, source2};

            pv.setModeAndValue( UIPickerView.PickerMode.FLOAT_VALUE_DECIMAL_1, centiMeter );

            pv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                    {
                        pv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    else
                    {
                        pv.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                    }

                    pv.setSources(sources);
                }
            });

            UIPickerView.OnStringPickedListener[] listeners = new UIPickerView.OnStringPickedListener[sources.length];
            for ( int i = 0; i < listeners.length; i ++ )
            {
                final int index = i;
                listeners[i] = new UIPickerView.OnStringPickedListener()
                {
                    @Override
                    public void onStringPicked(String selected)
                    {
                        // Writes the pick into defaultValue directly, the same array apply reads.
                        defaultValue[index] = selected;

                        if ( rUnit == CircumferenceUnit.CM )
                        {
                            String v1 = defaultValue[0].replaceAll(" ", "");
                            String v2 = defaultValue[1].replaceAll(" ", "");

                            // Example: "20" and ".2" give 20.2.
                            float aFloat = Float.parseFloat(v1 + v2);

                            // Rewrites et2 only on a difference over 0.00001; an empty field
                            // counts as 0.00001.
                            if (Math.abs(aFloat - (et2.getText().toString().length() != 0 ? Float.parseFloat(et2.getText().toString()) : 0.00001f)) > 0.00001f)
                            {
                                // 20.0 is shown as "20", 20.2 as "20.2".
                                String str = String.format(Locale.US, v2.endsWith(".0") ? "%.0f" : "%.1f", aFloat);
                                et2.setText(str);
                            }
                        }
                        else
                        {
                            // INCH: same text sync, value stays in inches.
                            String v1 = defaultValue[0].replaceAll(" ", "");
                            String v2 = defaultValue[1].replaceAll(" ", "");

                            float aFloat = Float.parseFloat(v1 + v2);

                            if (Math.abs(aFloat - (et2.getText().toString().length() != 0 ? Float.parseFloat(et2.getText().toString()) : 0.00001f)) > 0.00001f)
                            {
                                String str = String.format(Locale.US, v2.endsWith(".0") ? "%.0f" : "%.1f", aFloat);
                                et2.setText(str);
                            }
                        }
                    }
                };
            }
            pv.setPickerListeners( listeners );

            ImageView cancel = (ImageView) view.findViewById(R.id.cancel);
            ImageView apply = (ImageView) view.findViewById(R.id.apply);

            View.OnClickListener listener2 = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (activity instanceof RecordEditAct)
                    {
                        AppMain.getInstance().getStatDb().recordEvent( strTagPrefix + "Title" );
                        dialog.cancel();
                        Intent intent = new Intent( activity, SettingsMeasAct.class );
                        activity.startActivityForResult( intent, RecordEditAct.REQUEST_MEASURE );
                        activity.overridePendingTransition( R.anim.in_from_right, R.anim.out_from_left );
                    }
                }
            };

            meas1.setOnClickListener( listener2 );
            meas2.setOnClickListener( listener2 );

            cancel.setImageDrawable( ThemeDrawables.createTintedStateDrawable(activity, R.drawable.ic_cancel ) );
            apply.setImageDrawable( ThemeDrawables.createTintedStateDrawable(activity, R.drawable.ic_apply ) );

            View.OnClickListener listener1 = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    switch ( v.getId() )
                    {
                        case R.id.cancel:
                        {
                            AppMain.getInstance().getStatDb().recordEvent( strTagPrefix + "Cancel" );
                            break;
                        }
                        case R.id.apply:
                        {
                            AppMain.getInstance().getStatDb().recordEvent( strTagPrefix + "Apply" );

                            // CM picks are reported as is; INCH picks go through inchToCm.
                            if ( rUnit == CircumferenceUnit.CM )
                            {
                                String v1 = defaultValue[0].replaceAll(" ", "");
                                String v2 = defaultValue[1].replaceAll(" ", "");

                                // "20" + ".2" parses to 20.2.
                                float fValue = Float.valueOf( v1 + v2 );

                                floatPickedListener.onFloatPicked( fValue );
                            }
                            else
                            {
                                String v1 = defaultValue[0].replaceAll(" ", "");
                                String v2 = defaultValue[1].replaceAll(" ", "");

                                float fValue = Float.valueOf( v1 + v2 );

                                floatPickedListener.onFloatPicked( MeasureUtils.inchToCm( fValue ) );
                            }

                            break;
                        }
                    }

                    // Both buttons close the dialog.
                    dialog.cancel();
                }
            };

            cancel.setOnClickListener( listener1);
            apply.setOnClickListener( listener1);

            dialog.setCanceledOnTouchOutside(true);

            dialog.show();

            // Focus is cleared from both fields when the keyboard hides.
            KeyboardHelper.addKeyboardListener( activity.getWindow().getDecorView(), new KeyboardHelper.OnKeyboardChangeListener()
            {
                @Override
                public void onKeyboardChanged(boolean visible, int height)
                {
                    if ( !visible )
                    {
                        et1.clearFocus();
                        et2.clearFocus();
                    }
                }
            } );

            applyBottomWindow( dialog );
        }
    }

    /**
     * Shows a single-column temperature picker whose entries are complete values with one decimal,
     * in C or F, over a range chosen by fRangeType: 0 covers 36.0–42.0 °C or 96.8–107.6 °F, 1
     * covers 35.0–45.0 °C or 95.0–113.0 °F. et2 mirrors the wheel; typed values above the limit
     * reset to the range start and values below the range start are left alone until apply, which
     * then shows a toast and keeps the dialog open. Apply reports the wheel's value in Celsius.
     */
    public static void showTemperaturePicker( final Activity activity, final int fRangeType, final TemperatureUnit tUnit, final float celsius, String strTagPrefix, int showLocation, final UIPickerView.OnFloatPickedListener floatPickedListener )
    {
        PreferenceStore ps = PreferenceStore.getInstance();
        int themeId = ps.getInt("THEME_ID",R.style.AppThemeBlue);
        TypedArray a = activity.obtainStyledAttributes( themeId, R.styleable.ThemeAttrs );
        final int lineColorNormal  = a.getColor( 12, 0x0 );
        final int lineColorFocused = a.getColor( 7,  0x0 );
        a.recycle();

        synchronized ( lock )
        {
            final Dialog dialog = new SafeDialog(activity, R.style.NormalDialog);

            final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_picker, null);
            View title = view.findViewById(R.id.meas_picker_title);
            title.setVisibility( View.VISIBLE );
            TextView title2 = (TextView) view.findViewById(R.id.title);
            title2.setVisibility( View.GONE );

            final UIPickerView pv = (UIPickerView) view.findViewById(R.id.pickView);
            dialog.setContentView(view);

            final String[] source1;

            // Placeholder wheel value as a full entry string; replaced by the first pick.
            final String[] defaultValue = new String[]{"36.0"};

            final EditText et2 = (EditText) view.findViewById(R.id.meas_picker_editor_et2);
            TextView meas2 = (TextView) view.findViewById(R.id.meas_picker_editor_meas2);

            // Limit in Celsius; for F it is converted before comparing.
            final float fMaxTemperature = MeasureUtils.getChartMax( showLocation );

            {
                // Only et2 is used, so the first field and its label are hidden.
                final View fl = view.findViewById(R.id.meas_picker_editor_fl1);
                TextView tv = (TextView) view.findViewById(R.id.meas_picker_editor_meas1);
                fl.setVisibility( View.GONE );
                tv.setVisibility( View.GONE );

                if (tUnit == TemperatureUnit.C)
                {
                    // Prefill with one decimal and any ".0" removed: 37.0 shows as "37", 37.5 as
                    // "37.5".
                    et2.setText(CommonUtils.createDecimalFormatForDigits(1).format(celsius).replace(".0", ""));
                }
                else if (tUnit == TemperatureUnit.F)
                {
                    // F prefill converts the Celsius input first.
                    et2.setText(CommonUtils.createDecimalFormatForDigits(1).format(MeasureUtils.celsiusToFahrenheit(celsius)).replace(".0", ""));
                }

                meas2.setText( tUnit.getLabel(activity) );

                List<String> target1 = new ArrayList<>();

                if ( tUnit == TemperatureUnit.C )
                {
                    // Range 0 in Celsius: whole degrees 36 to 42 with tenths 0 to 9, skipping
                    // tenths past 42.0, which gives 61 entries from "36.0" to "42.0".
                    if ( fRangeType == 0 )
                    {
                        for (int i = 0; i < 6 + 1; i++)
                        {
                            for (int j = 0; j < 10; j++)
                            {
                                if ( i == 6 && j > 0 )
                                {
                                    continue;
                                }
                                target1.add(String.valueOf(i+36) + "." + j);
                            }
                        }
                    }
                    else if ( fRangeType == 1 )
                    {
                        // Range 1 in Celsius: 35 to 45 the same way, 101 entries from "35.0" to
                        // "45.0".
                        for (int i = 0; i < 10 + 1; i++)
                        {
                            for (int j = 0; j < 10; j++)
                            {
                                if ( i == 10 && j > 0 )
                                {
                                    continue;
                                }
                                target1.add(String.valueOf(i+35) + "." + j);
                            }
                        }
                    }
                }
                else
                {
                    if ( fRangeType == 0 )
                    {
                        // Range 0 in Fahrenheit: 96 to 107, dropping 96.0–96.7 and 107.7–107.9,
                        // which gives 109 entries from "96.8" to "107.6".
                        for (int i = 0; i < 11 + 1; i++)
                        {
                            for (int j = 0; j < 10; j++)
                            {
                                if ( i == 0 && j < 8 )
                                {
                                    continue;
                                }
                                else if ( i == 11 && j > 6 )
                                {
                                    continue;
                                }
                                target1.add(String.valueOf(i+96) + "." + j);
                            }
                        }
                    }
                    else if ( fRangeType == 1 )
                    {
                        // Range 1 in Fahrenheit: 95 to 113, 181 entries from "95.0" to "113.0".
                        for (int i = 0; i < 18 + 1; i++)
                        {
                            for (int j = 0; j < 10; j++)
                            {
                                if ( i == 18 && j > 0 )
                                {
                                    continue;
                                }
                                target1.add(String.valueOf(i+95) + "." + j);
                            }
                        }
                    }
                }

                // Any fRangeType other than 0 or 1 leaves the column empty.
                source1 = new String[target1.size()];

                for (int i = 0; i < target1.size(); i ++ )
                {
                    source1[i] = target1.get(i);
                }

                // Typed temperatures are cleaned as in the other pickers; then a value above the
                // limit resets to the range start, and one below the range start is ignored so
                // partial entries such as "3" on the way to "37" do not move the wheel.
                et2.addTextChangedListener(new InputWatcher()
                {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        super.onTextChanged(s, start, before, count);

                        if (!isValid())
                        {
                            et2.setText(getPreviousText());
                        }
                        else
                        {
                            String str = et2.getText().toString();

                            String strTrimed;
                            if ( str.endsWith(".") && str.indexOf(".") == str.lastIndexOf(".") )
                            {
                                strTrimed = trimNumberInput( start, str.replace(".",".0"), et2 );
                            }
                            else
                            {
                                strTrimed = trimNumberInput( start, str, et2 );
                            }
                            if ( strTrimed == null )
                            {
                                return;
                            }
                            et2.setSelection(et2.getText().length());

                            float aFloat = Float.parseFloat(strTrimed);

                            if ( tUnit == TemperatureUnit.C )
                            {
                                // For C the full value is compared, not just its whole part: with
                                // a limit of 42.0, typing 42.1 resets.
                                if ( aFloat - fMaxTemperature > 0 )
                                {
                                    // The reset text is the first entry of the active range.
                                    if ( fRangeType == 0 )
                                    {
                                        et2.setText( "36" );
                                        return;
                                    }
                                    else
                                    {
                                        et2.setText( "35" );
                                        return;
                                    }
                                }
                                else
                                {
                                    // Values under the range start leave the field and wheel
                                    // unchanged.
                                    if ( ( fRangeType == 0 && aFloat < 36.f ) || ( fRangeType == 1 && aFloat < 35.f ) )
                                    {
                                        return;
                                    }
                                }
                            }
                            else
                            {
                                // For F the Celsius limit is converted; a value over it resets to
                                // "96.8" or "95".
                                if ( aFloat - MeasureUtils.celsiusToFahrenheit( fMaxTemperature ) > 0 )
                                {
                                    if ( fRangeType == 0 )
                                    {
                                        et2.setText( "96.8" );
                                        return;
                                    }
                                    else
                                    {
                                        et2.setText( "95" );
                                        return;
                                    }
                                }
                                else
                                {
                                    // Same lower bounds in Fahrenheit: 96.8 for range 0, 95 for
                                    // range 1.
                                    if ( fRangeType == 0 && aFloat < 96.8  || ( fRangeType == 1 && aFloat < 95 ) )
                                    {
                                        return;
                                    }
                                }
                            }


                            String v1 = defaultValue[0].replaceAll(" ", "");

                            // Compares with the wheel's entry string: typing "36.5" gives "36.5",
                            // equal to the entry, so nothing is reselected; typing "37" gives
                            // "37.0" and selects that entry.
                            if ( String.valueOf(aFloat).equals(v1) )
                            {
                                return;
                            }

                            // Selects the column by entry text; String.valueOf of a float yields
                            // the "37.0" form the entries use.
                            pv.selectValues( new String[]{String.valueOf(aFloat)}, new boolean[]{false} );
                            Logger.error("TAG", "用户修改尺寸 aFloat = " + strTrimed);
                        }
                    }
                });
            }

            View.OnFocusChangeListener listener = new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    if ( v.getId() == R.id.meas_picker_editor_et1 )
                    {
                        if ( hasFocus )
                        {
                            view.findViewById(R.id.et1_line).setBackgroundColor( lineColorFocused );
                        }
                        else
                        {
                            view.findViewById(R.id.et1_line).setBackgroundColor( lineColorNormal );
                        }
                    }
                    else if ( v.getId() == R.id.meas_picker_editor_et2 )
                    {
                        if ( hasFocus )
                        {
                            view.findViewById(R.id.et2_line).setBackgroundColor( lineColorFocused );
                        }
                        else
                        {
                            view.findViewById(R.id.et2_line).setBackgroundColor( lineColorNormal );
                        }
                    }
                }
            };

            // Only the second underline is used here.
            view.findViewById(R.id.et2_line).setBackgroundColor( lineColorNormal );

            et2.setOnFocusChangeListener(listener);

            // One column of full values.
            final String[][] sources = new String[][]{source1};

            // Starts at the caller's Celsius formatted with one decimal in the US locale, so the
            // separator is a dot like the entries.
            pv.setModeAndValue( UIPickerView.PickerMode.STRING_FILTER, String.format(Locale.US, "%.1f", celsius) );

            pv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                    {
                        pv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    else
                    {
                        pv.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                    }

                    pv.setSources(sources);
                }
            });

            UIPickerView.OnStringPickedListener[] listeners = new UIPickerView.OnStringPickedListener[sources.length];
            for ( int i = 0; i < listeners.length; i ++ )
            {
                final int index = i;
                listeners[i] = new UIPickerView.OnStringPickedListener()
                {
                    @Override
                    public void onStringPicked(String selected)
                    {
                        // Stores the full entry, which apply reads back.
                        defaultValue[index] = selected;

                        String v1 = defaultValue[0].replaceAll(" ", "");

                        float aFloat = Float.parseFloat(v1);

                        // et2 is rewritten only when it differs from the pick by more than
                        // 0.00001, which keeps its watcher from reselecting.
                        if (Math.abs(aFloat - (et2.getText().toString().length() != 0 ? Float.parseFloat(et2.getText().toString()) : 0.00001f)) > 0.00001f)
                        {
                            // "37.0" is shown as "37", "37.5" unchanged.
                            String str = String.format(Locale.US, v1.endsWith(".0") ? "%.0f" : "%.1f", aFloat);
                            et2.setText(str);
                        }
                    }
                };
            }
            pv.setPickerListeners( listeners );

            ImageView cancel = (ImageView) view.findViewById(R.id.cancel);
            ImageView apply = (ImageView) view.findViewById(R.id.apply);

            // Only the second label is clickable here; as elsewhere, it opens unit settings only
            // from RecordEditAct.
            meas2.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (activity instanceof RecordEditAct)
                    {
                        AppMain.getInstance().getStatDb().recordEvent(strTagPrefix + "Title");
                        dialog.cancel();
                        Intent intent = new Intent(activity, SettingsMeasAct.class);
                        activity.startActivityForResult(intent, RecordEditAct.REQUEST_MEASURE);
                        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
                    }
                }
            });

            cancel.setImageDrawable( ThemeDrawables.createTintedStateDrawable(activity, R.drawable.ic_cancel ) );
            apply.setImageDrawable( ThemeDrawables.createTintedStateDrawable(activity, R.drawable.ic_apply ) );

            // Parses et2 first for both buttons; cancel then closes, while apply checks the range
            // start and either toasts and stays open or reports and closes.
            View.OnClickListener listener1 = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // et2 normally holds a number here, since its watcher turns empty text into
                    // "0".
                    float aFloat = Float.parseFloat( et2.getText().toString() );
                    switch ( v.getId() )
                    {
                        case R.id.cancel:
                        {
                            AppMain.getInstance().getStatDb().recordEvent( strTagPrefix + "Cancel" );
                            dialog.cancel();
                            break;
                        }
                        case R.id.apply:
                        {
                            AppMain.getInstance().getStatDb().recordEvent( strTagPrefix + "Apply" );

                            if ( tUnit == TemperatureUnit.C )
                            {
                                if ( fRangeType == 0 )
                                {
                                    if ( aFloat < 36.f )
                                    {
                                        // The alert string is formatted with an empty argument;
                                        // the break keeps the dialog open.
                                        Toast.makeText( activity, String.format( activity.getString( R.string.meas_unit_limit_min_alert ), "" ), Toast.LENGTH_SHORT ).show();
                                        break;
                                    }
                                }
                                else if ( fRangeType == 1 )
                                {
                                    if ( aFloat < 35 )
                                    {
                                        Toast.makeText( activity, String.format( activity.getString( R.string.meas_unit_limit_min_alert ), "" ), Toast.LENGTH_SHORT ).show();
                                        break;
                                    }
                                }

                                // The reported value is the wheel's entry, not the typed text.
                                String v1 = defaultValue[0].replaceAll(" ", "");
                                floatPickedListener.onFloatPicked(Float.valueOf(v1));
                                dialog.cancel();
                            }
                            else
                            {
                                if ( fRangeType == 0 )
                                {
                                    if ( aFloat < 96.8 )
                                    {
                                        Toast.makeText( activity, String.format( activity.getString( R.string.meas_unit_limit_min_alert ), "" ), Toast.LENGTH_SHORT ).show();
                                        break;
                                    }
                                }
                                else if ( fRangeType == 1 )
                                {
                                    if ( aFloat < 95 )
                                    {
                                        Toast.makeText( activity, String.format( activity.getString( R.string.meas_unit_limit_min_alert ), "" ), Toast.LENGTH_SHORT ).show();
                                        break;
                                    }
                                }

                                String v1 = defaultValue[0].replaceAll(" ", "");

                                float fValue = Float.valueOf( v1 );

                                // Fahrenheit picks are converted back to Celsius for the caller.
                                floatPickedListener.onFloatPicked( MeasureUtils.fahrenheitToCelsius( fValue ) );

                                dialog.cancel();
                            }

                            break;
                        }
                    }
                }
            };

            cancel.setOnClickListener( listener1);
            apply.setOnClickListener( listener1);

            // Outside touch closes the picker with no result and no statistics event.
            dialog.setCanceledOnTouchOutside(true);

            dialog.show();

            KeyboardHelper.addKeyboardListener( activity.getWindow().getDecorView(), new KeyboardHelper.OnKeyboardChangeListener()
            {
                @Override
                public void onKeyboardChanged(boolean visible, int height)
                {
                    if ( !visible )
                    {
                        // Only et2 exists here, so only it is cleared when the keyboard hides.
                        et2.clearFocus();
                    }
                }
            } );

            applyBottomWindow( dialog );
        }
    }

    /**
     * Resolves the string resources to text and delegates with soundMode 1, which turns the
     * ringtone preview off.
     */
    public static void showStringPicker( Activity activity, String strTitle, int[] sourceResIds, int targetResId, UIPickerView.OnStringPickedListener valueSelectedListener, DialogInterface.OnKeyListener listener, boolean keepSpaceWhenReturn )
    {
        String[] source = new String[ sourceResIds.length ];

        for ( int i = 0; i < source.length; i ++ )
        {
            source[ i ] = activity.getResources().getString( sourceResIds[ i ] );
        }

        // targetResId is resolved the same way, so it matches a resolved entry when it is among
        // sourceResIds.
        showStringPicker( activity, strTitle, source, activity.getResources().getString( targetResId ), valueSelectedListener, listener, keepSpaceWhenReturn, 1 );
    }

    /**
     * Shows a one-column string picker with a title. Apply reports the last picked entry, with
     * spaces removed unless keepSpaceWhenReturn, and cancel reports the literal "Cancel"; both
     * close the dialog. With soundMode 0 each new pick previews a ringtone: the previous one
     * stops, and the new one starts 600 ms later through a static handler unless another pick
     * arrives first; dismissing the dialog releases the player. targetStr should be one of source;
     * otherwise only a stack trace is printed.
     */
    public static void showStringPicker( Activity activity, final String strTitle, String[] source, final String targetStr, final UIPickerView.OnStringPickedListener valueSelectedListener, final DialogInterface.OnKeyListener listener , final boolean keepSpaceWhenReturn, final int soundMode )
    {
        synchronized ( lock )
        {
            final Dialog dialog = new SafeDialog(activity, R.style.NormalDialog);

            final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_picker, null);
            final UIPickerView pv = (UIPickerView) view.findViewById(R.id.pickView);
            dialog.setContentView(view);

            List<String> target = new ArrayList<>();

            Collections.addAll(target, source);

            // A missing target is only printed; the dialog still opens.
            if ( !target.contains(targetStr) )
            {
                try
                {
                    throw new Exception("targetStr must in source");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            final String[][] sources = new String[][]{source};

            // Placeholder until the first pick; apply before any pick reports "10".
            final String[] defaultValue = new String[]{"10"};

            // Initial selection by entry text.
            pv.setModeAndValue( UIPickerView.PickerMode.STRING_FILTER, String.valueOf(targetStr) );

            pv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                    {
                        pv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    else
                    {
                        pv.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                    }

                    pv.setSources(sources);
                }
            });

            UIPickerView.OnStringPickedListener[] listeners = new UIPickerView.OnStringPickedListener[sources.length];
            for ( int i = 0; i < listeners.length; i ++ )
            {
                final int index = i;
                listeners[i] = new UIPickerView.OnStringPickedListener()
                {
                    @Override
                    public void onStringPicked(String selected)
                    {
                        // Work happens only when the pick changes, so repeated reports of the same
                        // entry do not restart the preview.
                        if (!defaultValue[index].equals(selected))
                        {
                            defaultValue[index] = selected;

                            if (soundMode == 0)
                            {
                                // An existing player is stopped if playing and reset to idle so it
                                // can take a new data source.
                                if (null != ringtonePlayer)
                                {
                                    if (ringtonePlayer.isPlaying())
                                    {
                                        ringtonePlayer.stop();
                                    }
                                    ringtonePlayer.reset();
                                }
                                else
                                {
                                    ringtonePlayer = new MediaPlayer();
                                }

                                // Drops a preview still waiting from an earlier pick, so fast
                                // scrolling only plays where the wheel stops.
                                if ( ringtoneHandler != null )
                                {
                                    ringtoneHandler.removeMessages( 1 );
                                }

                                if ( ringtoneHandler == null )
                                {
                                    // Created lazily on the calling thread's looper; message 1
                                    // carries the ringtone path in obj.
                                    ringtoneHandler = new Handler(new Handler.Callback()
                                    {
                                        @Override
                                        public boolean handleMessage(Message msg)
                                        {
                                            boolean ret = false;

                                            if (null != ringtonePlayer)
                                            {
                                                // do/while(false) acts as a block that break can
                                                // leave; ret becomes true only once playback has
                                                // started.
                                                do
                                                {
                                                    final String ringtonePath = (String) msg.obj;

                                                    // An empty path plays nothing.
                                                    if (TextUtils.isEmpty(ringtonePath))
                                                    {
                                                        break;
                                                    }

                                                    try
                                                    {
                                                        // "-1" is the marker set below for the bundled raw
                                                        // ringtone.
                                                        if (ringtonePath.equals(  "-1" ))
                                                        {
                                                            final AssetFileDescriptor afd = activity.getResources().openRawResourceFd( R.raw.ringinternal );
                                                            if (afd == null)
                                                            {
                                                                break;
                                                            }

                                                            // Plays only the resource's byte range inside the
                                                            // package; the descriptor is closed right after,
                                                            // since the player keeps its own reference.
                                                            ringtonePlayer.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
                                                            afd.close();
                                                        }
                                                        else
                                                        {
                                                            // Other paths are ringtone files on storage.
                                                            ringtonePlayer.setDataSource( ringtonePath );
                                                        }

                                                        // Looped, so the preview keeps sounding until the
                                                        // next pick or dismissal.
                                                        ringtonePlayer.setLooping( true );
                                                        // prepare is synchronous, so start below runs on a
                                                        // prepared player.
                                                        ringtonePlayer.prepare();
                                                    }
                                                    catch (Exception e)
                                                    {
                                                        // On any failure nothing plays; the next pick resets
                                                        // the player.
                                                        e.printStackTrace();
                                                        break;
                                                    }

                                                    ringtonePlayer.start();

                                                    ret = true;

                                                } while (false);
                                            }

                                            return ret;
                                        }
                                    });
                                }

                                // Picking the "none" entry sends nothing, so the player just stays
                                // stopped after the reset above.
                                if (!selected.equals( activity.getResources().getString( R.string.ringtoneNameNone ) ))
                                {
                                    // The bundled entry maps to "-1"; any other name becomes a
                                    // file under MamaMiaCommon.ringtoneDir with ".ogg" appended.
                                    String ringtonePath = selected.equals( activity.getResources().getString( R.string.ringInternal ) )
                                            ? "-1" // 本地自带铃声
                                            : ( MamaMiaCommon.ringtoneDir + selected + ".ogg" );

                                    final Message msg = Message.obtain();
                                    msg.what = 1;
                                    msg.obj = ringtonePath;

                                    // The 600 ms delay lets the wheel settle before playback
                                    // starts.
                                    ringtoneHandler.sendMessageDelayed(msg, 600);
                                }
                            }
                        }
                    }
                };
            }
            pv.setPickerListeners( listeners );

            ImageView cancel = (ImageView) view.findViewById(R.id.cancel);
            ImageView apply = (ImageView) view.findViewById(R.id.apply);
            TextView title = (TextView) view.findViewById(R.id.title);
            // Title color is the theme's base color.
            title.setTextColor( ThemeDrawables.ThemeColors.getBaseColor() );
            title.setText( strTitle );

            cancel.setImageDrawable( ThemeDrawables.createTintedStateDrawable(activity, R.drawable.ic_cancel) );
            apply.setImageDrawable( ThemeDrawables.createTintedStateDrawable(activity, R.drawable.ic_apply) );

            View.OnClickListener listener1 = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    switch ( v.getId() )
                    {
                        case R.id.cancel:
                        {
                            // Callers receive "Cancel" as a plain string, so an entry spelled
                            // exactly that would look like a cancel.
                            valueSelectedListener.onStringPicked( "Cancel" );
                            break;
                        }
                        case R.id.apply:
                        {
                            // Example: an entry "10 min" is reported as "10min" unless spaces are
                            // kept.
                            String temp = keepSpaceWhenReturn ? defaultValue[0] : defaultValue[0].replaceAll( " ", "" );
                            valueSelectedListener.onStringPicked( temp );
                            break;
                        }
                    }

                    // Both buttons close the dialog, which runs the dismiss cleanup below.
                    dialog.cancel();
                }
            };

            cancel.setOnClickListener( listener1);
            apply.setOnClickListener( listener1);

            // An outside touch also dismisses and so also stops the preview.
            dialog.setCanceledOnTouchOutside(true);

            if (soundMode == 0)
            {
                // Stops and releases the static player and drops the handler with its pending
                // preview, so the next dialog starts with fresh ones.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        if (null != ringtonePlayer)
                        {
                            if (ringtonePlayer.isPlaying())
                            {
                                ringtonePlayer.stop();
                            }
                            ringtonePlayer.release();
                            ringtonePlayer = null;
                        }

                        if (ringtoneHandler != null)
                        {
                            ringtoneHandler.removeMessages(1);
                            ringtoneHandler = null;
                        }
                    }
                });
            }

            // The caller's key listener, when given, decides key handling; without one, back
            // closes the dialog.
            if ( null != listener )
            {
                dialog.setOnKeyListener( listener );
            }

            dialog.show();

            applyBottomWindow( dialog );
        }
    }

    /**
     * Shows a multi-column string picker and reports the picks joined with "#". selected[i] must
     * be an entry of sources[i] for every column; if any is not, the method returns without
     * showing the dialog. defaultValue has two slots, so this serves at most two columns, and both
     * start empty: apply before any pick reports "#".
     */
    public static void showMultiStringPicker( Activity activity, final String strTitle, final String[][] sources, String[] selected, final UIPickerView.OnStringPickedListener valueStringPickedListener, final boolean keepSpaceWhenReturn )
    {
        synchronized ( lock )
        {
            Dialog dialog = new SafeDialog(activity, R.style.NormalDialog);

            final View view = LayoutInflater.from( activity ).inflate(R.layout.dialog_picker, null);
            final UIPickerView pv = (UIPickerView) view.findViewById(R.id.pickView);
            dialog.setContentView(view);

            // Cleared by any column whose selected value is missing; every column is still checked
            // so each problem is printed.
            boolean bValid = true;

            for (int i = 0; i < sources.length; i++)
            {
                String[] target = sources[i];
                List<String> sourceList = new ArrayList<>();
                Collections.addAll(sourceList, target);

                // selected needs at least as many entries as sources has columns.
                if (!sourceList.contains(selected[i]))
                {
                    try
                    {
                        throw new Exception("targetStrs must in sources");
                    }
                    catch (Exception e)
                    {
                        bValid = false;
                        e.printStackTrace();
                    }
                }
            }

            if ( !bValid )
            {
                return;
            }

            // Two fixed slots regardless of sources.length; each column writes the slot of its
            // index.
            String[] defaultValue = new String[]{"", ""};

            // The initial selection is the whole selected array, one entry per column.
            pv.setModeAndValue( UIPickerView.PickerMode.STRING_FILTER, selected );

            pv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                    {
                        pv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    else
                    {
                        pv.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                    }

                    pv.setSources(sources);
                }
            });

            UIPickerView.OnStringPickedListener[] listeners = new UIPickerView.OnStringPickedListener[sources.length];
            for ( int i = 0; i < listeners.length; i ++ )
            {
                final int index = i;
                listeners[i] = new UIPickerView.OnStringPickedListener()
                {
                    @Override
                    public void onStringPicked(String selected)
                    {
                        // Each column overwrites its own slot.
                        defaultValue[index] = selected;
                    }
                };
            }
            pv.setPickerListeners( listeners );

            ImageView cancel = (ImageView) view.findViewById(R.id.cancel);
            ImageView apply = (ImageView) view.findViewById(R.id.apply);
            TextView title = (TextView) view.findViewById(R.id.title);
            title.setTextColor( ThemeDrawables.ThemeColors.getBaseColor() );
            title.setText( strTitle );

            cancel.setImageDrawable( ThemeDrawables.createTintedStateDrawable(activity, R.drawable.ic_cancel) );
            apply.setImageDrawable( ThemeDrawables.createTintedStateDrawable(activity, R.drawable.ic_apply) );

            View.OnClickListener listener1 = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    switch ( v.getId() )
                    {
                        case R.id.cancel:
                        {
                            valueStringPickedListener.onStringPicked( "Cancel" );
                            break;
                        }
                        case R.id.apply:
                        {
                            // Example: picks "1 a" and "2 b" become "1a#2b", or "1 a#2 b" with
                            // keepSpaceWhenReturn.
                            StringBuilder builder = new StringBuilder();

                            for (int i = 0; i < defaultValue.length; i++)
                            {
                                builder.append( keepSpaceWhenReturn ? defaultValue[i] : defaultValue[i].replaceAll(" ", ""));
                                if ( i != defaultValue.length-1 )
                                {
                                    builder.append("#");
                                }
                            }

                            valueStringPickedListener.onStringPicked( builder.toString() );
                            break;
                        }
                    }

                    // Both buttons close the dialog.
                    dialog.cancel();
                }
            };

            cancel.setOnClickListener( listener1);
            apply.setOnClickListener( listener1);

            dialog.setCanceledOnTouchOutside(true);
            // Volume keys are consumed, both down and up, so they do not change the volume while
            // the picker is open; other keys, including back, keep their default handling.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    boolean bMatchFlag = false;

                    switch ( keyCode )
                    {
                        case KeyEvent.KEYCODE_VOLUME_UP:
                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                        {
                            bMatchFlag = true;
                            break;
                        }
                    }

                    return bMatchFlag;
                }
            });

            dialog.show();

            applyBottomWindow( dialog );
        }
    }

    /**
     * Shows a solid-food picker for G or OZ and reports grams. G uses et1 and one column of whole
     * grams; OZ uses et2 with whole ounces and tenths. The gram value is formatted to a whole
     * number before it positions the wheel. Units other than G and OZ return before showing.
     */
    public static void showSolidFoodPicker( final Activity activity, final SolidFoodUnit sUnit, float gram, String strTagPrefix, int showLocation, final UIPickerView.OnFloatPickedListener floatPickedListener )
    {
        PreferenceStore ps = PreferenceStore.getInstance();
        int themeId = ps.getInt("THEME_ID",R.style.AppThemeBlue);
        TypedArray a = activity.obtainStyledAttributes( themeId, R.styleable.ThemeAttrs );
        final int lineColorNormal  = a.getColor( 12, 0x0 );
        final int lineColorFocused = a.getColor( 7,  0x0 );
        a.recycle();

        synchronized ( lock )
        {
            final Dialog dialog = new SafeDialog( activity, R.style.NormalDialog );

            final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_picker, null);
            final UIPickerView pv = (UIPickerView) view.findViewById(R.id.pickView);
            View title = view.findViewById(R.id.meas_picker_title);
            title.setVisibility( View.VISIBLE );
            TextView title2 = (TextView) view.findViewById(R.id.title);
            title2.setVisibility( View.GONE );
            dialog.setContentView(view);

            final EditText et1 = (EditText) view.findViewById(R.id.meas_picker_editor_et1);
            TextView meas1 = (TextView) view.findViewById(R.id.meas_picker_editor_meas1);
            final EditText et2 = (EditText) view.findViewById(R.id.meas_picker_editor_et2);
            TextView meas2 = (TextView) view.findViewById(R.id.meas_picker_editor_meas2);

            // Limit in grams from showLocation's chart settings; OZ converts it.
            final float fMaxGram = MeasureUtils.getChartMax( showLocation );

            final String[] defaultValue;

            // Placeholders: "50" and ".3" for OZ, "50" for G; apply before any pick reports these.
            if ( sUnit == SolidFoodUnit.OZ )
            {
                defaultValue = new String[]{"50", ".3"};
            }
            else
            {
                defaultValue = new String[]{"50"};
            }

            final String[] source1;

            String[] source2;

            if ( sUnit == SolidFoodUnit.G )
            {
                meas1.setText( activity.getResources().getString(R.string.meas_unit_solid_food_g) );
                // G hides the second field and its label.
                view.findViewById(R.id.meas_picker_editor_fl2).setVisibility( View.GONE );
                meas2.setVisibility( View.GONE );

                // Formatted with zero fraction digits and any ".0" removed, then parsed back.
                gram = Float.parseFloat( CommonUtils.createDecimalFormatForDigits(0).format(gram).replace(".0", "") );

                // 501 entries: 0 to 500 grams.
                source1 = new String[501];

                for (int i = 0; i < source1.length; i ++ )
                {
                    source1[i] = String.valueOf(i);
                }

                // Gram field: no super call, so edit-size checks do not apply; it strips one
                // leading zero per pass, resets empty or over-limit text to "0", and scrolls the
                // wheel when the typed grams differ from it.
                et1.addTextChangedListener(new InputWatcher()
                {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        String str = et1.getText().toString();
                        // 移除克单位 g
                        String v1 = defaultValue[0].replaceAll(activity.getResources().getString(R.string.meas_unit_solid_food_g), "").replaceAll(" ", "");

                        if ( str.length() == 0 )
                        {
                            et1.setText("0");
                            return;
                        }

                        // Each setText re-runs this watcher, so "007" loses one zero per pass
                        // until it reads "7".
                        if ( str.charAt(0) == '0' && str.length() > 1 )
                        {
                            // 去掉开头的零
                            et1.setText( str.substring(1) );
                            return;
                        }

                        // Integer.parseInt needs digits only; values over the whole-gram limit
                        // reset to "0".
                        if ( Integer.parseInt(str) - (int) fMaxGram > 0 )
                        {
                            et1.setText("0");
                            return;
                        }

                        et1.setSelection(str.length());

                        // The text equals the wheel's pick when a pick wrote it, so no scroll is
                        // needed.
                        if ( !str.equals(v1) )
                        {
                            pv.scrollToFloat(Float.parseFloat(str));
                            Logger.error("TAG", "用户修改尺寸 aFloat = " + str);
                        }
                    }
                });

                // G uses a single column.
                source2 = null;
            }
            else if ( sUnit == SolidFoodUnit.OZ )
            {
                view.findViewById(R.id.meas_picker_editor_fl1).setVisibility( View.GONE );
                view.findViewById(R.id.meas_picker_editor_meas1).setVisibility( View.GONE );

                meas2.setText( activity.getResources().getString(R.string.meas_unit_solid_food_oz) );

                // OZ: 18 entries for 0 to 17 ounces, plus tenths.
                source1 = new String[18];
                source2 = new String[10];

                for (int i = 0; i < source1.length; i ++ )
                {
                    source1[i] = String.valueOf(i);
                }

                for (int i = 0; i < source2.length; i ++ )
                {
                    source2[i] = "." + i;
                }

                et2.addTextChangedListener(new InputWatcher()
                {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        super.onTextChanged(s, start, before, count);

                        if (!isValid())
                        {
                            et2.setText(getPreviousText());
                        }
                        else
                        {
                            String str = et2.getText().toString();

                            if ( str.length() == 0 )
                            {
                                et2.setText("0");
                                return;
                            }

                            String strTrimed;
                            if ( str.endsWith(".") && str.indexOf(".") == str.lastIndexOf(".") )
                            {
                                strTrimed = trimNumberInput( start, str.replace(".",".0"), et2 );
                            }
                            else
                            {
                                strTrimed = trimNumberInput( start, str, et2 );
                            }
                            if ( strTrimed == null )
                            {
                                return;
                            }
                            et2.setSelection(et2.getText().length());
                            float aFloat = Float.parseFloat(strTrimed);

                            // The gram limit converted to ounces bounds the whole part.
                            if ((int) aFloat - (int) MeasureUtils.gramToOz( fMaxGram ) > 0)
                            {
                                et2.setText("0");
                            }
                            else
                            {
                                String v1 = defaultValue[0].replaceAll(" ", "");
                                String v2 = defaultValue[1].replaceAll(" ", "");

                                // Equal to the wheel's value, e.g. 2.5 against "2" + ".5": no
                                // scroll.
                                if (String.valueOf(aFloat).equals(v1 + v2))
                                {
                                    return;
                                }

                                pv.scrollToFloat(Float.parseFloat(strTrimed));

                                Logger.error("TAG", "用户修改尺寸 aFloat = " + strTrimed);
                            }
                        }
                    }
                });
            }
            else
            {
                // Other units stop here before showing.
                return;
            }

            View.OnFocusChangeListener listener = new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    if ( v.getId() == R.id.meas_picker_editor_et1 )
                    {
                        if ( hasFocus )
                        {
                            view.findViewById(R.id.et1_line).setBackgroundColor( lineColorFocused );
                        }
                        else
                        {
                            view.findViewById(R.id.et1_line).setBackgroundColor( lineColorNormal );
                        }
                    }
                    else if ( v.getId() == R.id.meas_picker_editor_et2 )
                    {
                        if ( hasFocus )
                        {
                            view.findViewById(R.id.et2_line).setBackgroundColor( lineColorFocused );
                        }
                        else
                        {
                            view.findViewById(R.id.et2_line).setBackgroundColor( lineColorNormal );
                        }
                    }
                }
            };

            view.findViewById(R.id.et1_line).setBackgroundColor( lineColorNormal );
            view.findViewById(R.id.et2_line).setBackgroundColor( lineColorNormal );

            et1.setOnFocusChangeListener(listener);
            et2.setOnFocusChangeListener(listener);

            final String[][] sources;

            // Two columns only for OZ.
            if ( null != source2 )
            {
                sources = new String[][]{source1, source2};
            }
            else
            {
                sources = new String[][]{source1};
            }

            // Both units start from the grams value, which G has rounded above.
            pv.setModeAndValue( UIPickerView.PickerMode.FLOAT_VALUE_DECIMAL_1, gram );

            pv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                    {
                        pv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    else
                    {
                        pv.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                    }

                    pv.setSources(sources);
                }
            });

            UIPickerView.OnStringPickedListener[] listeners = new UIPickerView.OnStringPickedListener[sources.length];
            for ( int i = 0; i < listeners.length; i ++ )
            {
                final int index = i;
                listeners[i] = new UIPickerView.OnStringPickedListener()
                {
                    @Override
                    public void onStringPicked(String selected)
                    {
                        defaultValue[index] = selected;

                        if ( sUnit == SolidFoodUnit.OZ )
                        {
                            String v1 = defaultValue[0].replaceAll(" ", "");
                            String v2 = defaultValue[1].replaceAll(" ", "");

                            float aFloat = Float.parseFloat(v1 + v2);

                            // OZ: rewrites et2 when the pick differs by over 0.00001; an empty
                            // field counts as 0.00001.
                            if (Math.abs(aFloat - (et2.getText().toString().length() == 0 ? 0.00001f : Float.parseFloat(et2.getText().toString()))) > 0.00001f)
                            {
                                String str = String.format(Locale.US, v2.endsWith(".0") ? "%.0f" : "%.1f", aFloat);
                                et2.setText(str);
                            }
                        }
                        else
                        {
                            String v1 = defaultValue[0].replaceAll(" ", "");

                            // G: rewrites et1 when the whole grams differ; an empty et1 counts as
                            // -1, so any pick fills it.
                            if (Integer.parseInt(v1) - (et1.getText().toString().length() == 0 ? -1 : Integer.parseInt(et1.getText().toString())) != 0)
                            {
                                et1.setText(v1);
                            }
                        }
                    }
                };
            }
            pv.setPickerListeners( listeners );

            ImageView cancel = (ImageView) view.findViewById(R.id.cancel);
            ImageView apply = (ImageView) view.findViewById(R.id.apply);

            View.OnClickListener listener2 = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (activity instanceof RecordEditAct)
                    {
                        AppMain.getInstance().getStatDb().recordEvent( strTagPrefix + "Title" );
                        dialog.cancel();
                        Intent intent = new Intent( activity, SettingsMeasAct.class );
                        activity.startActivityForResult( intent, RecordEditAct.REQUEST_MEASURE );
                        activity.overridePendingTransition( R.anim.in_from_right, R.anim.out_from_left );
                    }
                }
            };

            meas1.setOnClickListener( listener2 );
            meas2.setOnClickListener( listener2 );

            cancel.setImageDrawable( ThemeDrawables.createTintedStateDrawable(activity, R.drawable.ic_cancel ) );
            apply.setImageDrawable( ThemeDrawables.createTintedStateDrawable(activity, R.drawable.ic_apply ) );

            View.OnClickListener listener1 = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    switch ( v.getId() )
                    {
                        case R.id.cancel:
                        {
                            AppMain.getInstance().getStatDb().recordEvent( strTagPrefix + "Cancel" );
                            break;
                        }
                        case R.id.apply:
                        {
                            AppMain.getInstance().getStatDb().recordEvent( strTagPrefix + "Apply" );

                            // G reports the whole-gram pick; OZ converts ounces with ozToGram.
                            if ( sUnit == SolidFoodUnit.G )
                            {
                                String v1 = defaultValue[0].replaceAll(" ", "");

                                floatPickedListener.onFloatPicked( Float.valueOf( v1 ) );
                            }
                            else
                            {
                                String v1 = defaultValue[0].replaceAll(" ", "");
                                String v2 = defaultValue[1].replaceAll(" ", "");

                                float fValue = Float.valueOf( v1 + v2 );

                                // Example: "2" + ".5" gives 2.5 ounces before conversion.
                                floatPickedListener.onFloatPicked( MeasureUtils.ozToGram( fValue ) );
                            }

                            break;
                        }
                    }

                    dialog.cancel();
                }
            };

            cancel.setOnClickListener( listener1);
            apply.setOnClickListener( listener1);

            dialog.setCanceledOnTouchOutside(true);

            dialog.show();

            // Keyboard hide clears focus from both fields.
            KeyboardHelper.addKeyboardListener( activity.getWindow().getDecorView(), new KeyboardHelper.OnKeyboardChangeListener()
            {
                @Override
                public void onKeyboardChanged(boolean visible, int height)
                {
                    if ( !visible )
                    {
                        et1.clearFocus();
                        et2.clearFocus();
                    }
                }
            } );

            applyBottomWindow( dialog );
        }
    }

    /**
     * Shows a liquid-food picker for ML or OZ and reports millilitres, built like
     * showSolidFoodPicker with ML in place of G. ML uses et1 and 1001 whole values from 0 to 1000;
     * OZ uses et2 with 0 to 35 ounces and tenths. Other units return before showing.
     */
    public static void showLiquidFoodPicker( final Activity activity, final LiquidFoodUnit lUnit, float milliliter, String strTagPrefix, int showLocation, final UIPickerView.OnFloatPickedListener floatPickedListener )
    {
        PreferenceStore ps = PreferenceStore.getInstance();
        int themeId = ps.getInt("THEME_ID",R.style.AppThemeBlue);
        TypedArray a = activity.obtainStyledAttributes( themeId, R.styleable.ThemeAttrs );
        final int lineColorNormal  = a.getColor( 12, 0x0 );
        final int lineColorFocused = a.getColor( 7,  0x0 );
        a.recycle();

        synchronized ( lock )
        {
            final Dialog dialog = new SafeDialog( activity, R.style.NormalDialog );

            final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_picker, null);
            View title = view.findViewById(R.id.meas_picker_title);
            title.setVisibility( View.VISIBLE );
            TextView title2 = (TextView) view.findViewById(R.id.title);
            title2.setVisibility( View.GONE );

            final UIPickerView pv = (UIPickerView) view.findViewById(R.id.pickView);
            dialog.setContentView(view);

            final EditText et1 = (EditText) view.findViewById(R.id.meas_picker_editor_et1);
            TextView meas1 = (TextView) view.findViewById(R.id.meas_picker_editor_meas1);
            final EditText et2 = (EditText) view.findViewById(R.id.meas_picker_editor_et2);
            TextView meas2 = (TextView) view.findViewById(R.id.meas_picker_editor_meas2);

            final float fMaxMilliliter = MeasureUtils.getChartMax( showLocation );

            final String[] source1;

            String[] source2;

            final String[] defaultValue;

            if ( lUnit == LiquidFoodUnit.ML )
            {
                meas1.setText( activity.getResources().getString(R.string.meas_unit_liquid_food_ml) );

                // The millilitre value is formatted with no decimals and any ".0" removed before
                // parsing, so the ML wheel starts on a whole number.
                milliliter = Float.parseFloat( CommonUtils.createDecimalFormatForDigits(0).format(milliliter).replace(".0", "") );

                view.findViewById(R.id.meas_picker_editor_fl2).setVisibility( View.GONE );
                meas2.setVisibility( View.GONE );

                // ML placeholder, reported if apply comes before any pick.
                defaultValue = new String[]{"77"};

                source1 = new String[1001];

                for (int i = 0; i < source1.length; i ++ )
                {
                    source1[i] = String.valueOf(i);
                }

                // ML field: no super call; strips one leading zero per pass, resets empty or
                // over-limit text to "0", and otherwise scrolls the wheel to the typed value.
                et1.addTextChangedListener(new InputWatcher()
                {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        String str = et1.getText().toString();
                        // 移除毫升单位 ml
                        String v1 = defaultValue[0].replaceAll(activity.getResources().getString(R.string.meas_unit_liquid_food_ml), "").replaceAll(" ", "");

                        if ( str.length() == 0 )
                        {
                            et1.setText("0");
                            return;
                        }

                        // "07" becomes "7" on this pass; the setText re-runs the watcher.
                        if ( str.charAt(0) == '0' && str.length() > 1 )
                        {
                            // 去掉开头的零
                            et1.setText( str.substring(1) );
                            return;
                        }

                        // Whole millilitres above the limit reset to "0".
                        if ( Integer.parseInt(str) - (int) fMaxMilliliter > 0 )
                        {
                            et1.setText("0");
                            return;
                        }

                        et1.setSelection(str.length());

                        // No scroll when the text came from a wheel pick.
                        if ( !str.equals(v1) )
                        {
                            pv.scrollToFloat(Float.parseFloat(str));
                            Logger.error("TAG", "用户修改尺寸 aFloat = " + str);
                        }
                    }
                });

                // Single column for ML.
                source2 = null;
            }
            else if ( lUnit == LiquidFoodUnit.OZ )
            {
                view.findViewById(R.id.meas_picker_editor_fl1).setVisibility( View.GONE );
                view.findViewById(R.id.meas_picker_editor_meas1).setVisibility( View.GONE );

                meas2.setText( activity.getResources().getString(R.string.meas_unit_liquid_food_oz) );

                // OZ placeholders, parsed by apply if no pick arrives first.
                defaultValue = new String[]{"89", ".3"};

                // 36 entries give 0 to 35 ounces.
                source1 = new String[36];
                source2 = new String[10];

                for (int i = 0; i < source1.length; i ++ )
                {
                    source1[i] = String.valueOf(i);
                }

                for (int i = 0; i < source2.length; i ++ )
                {
                    source2[i] = "." + i;
                }

                et2.addTextChangedListener(new InputWatcher()
                {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        super.onTextChanged(s, start, before, count);

                        if (!isValid())
                        {
                            et2.setText(getPreviousText());
                        }
                        else
                        {
                            String str = et2.getText().toString();

                            String strTrimed;
                            if ( str.endsWith(".") && str.indexOf(".") == str.lastIndexOf(".") )
                            {
                                strTrimed = trimNumberInput( start, str.replace(".",".0"), et2 );
                            }
                            else
                            {
                                strTrimed = trimNumberInput( start, str, et2 );
                            }
                            if ( strTrimed == null )
                            {
                                return;
                            }
                            et2.setSelection(et2.getText().length());
                            float aFloat = Float.parseFloat(strTrimed);

                            // The millilitre limit converted to ounces bounds the whole part.
                            if ((int) aFloat - (int) MeasureUtils.mlToOz( fMaxMilliliter ) > 0)
                            {
                                et2.setText("0");
                            }
                            else
                            {
                                String v1 = defaultValue[0].replaceAll(" ", "");
                                String v2 = defaultValue[1].replaceAll(" ", "");

                                if (String.valueOf(aFloat).equals(v1 + v2))
                                {
                                    return;
                                }

                                pv.scrollToFloat(Float.parseFloat(strTrimed));

                                Logger.error("TAG", "用户修改尺寸 aFloat = " + strTrimed);
                            }
                        }
                    }
                });
            }
            else
            {
                // Units other than ML and OZ stop here.
                return;
            }

            View.OnFocusChangeListener listener = new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    if ( v.getId() == R.id.meas_picker_editor_et1 )
                    {
                        if ( hasFocus )
                        {
                            view.findViewById(R.id.et1_line).setBackgroundColor( lineColorFocused );
                        }
                        else
                        {
                            view.findViewById(R.id.et1_line).setBackgroundColor( lineColorNormal );
                        }
                    }
                    else if ( v.getId() == R.id.meas_picker_editor_et2 )
                    {
                        if ( hasFocus )
                        {
                            view.findViewById(R.id.et2_line).setBackgroundColor( lineColorFocused );
                        }
                        else
                        {
                            view.findViewById(R.id.et2_line).setBackgroundColor( lineColorNormal );
                        }
                    }
                }
            };

            view.findViewById(R.id.et1_line).setBackgroundColor( lineColorNormal );
            view.findViewById(R.id.et2_line).setBackgroundColor( lineColorNormal );

            et1.setOnFocusChangeListener(listener);
            et2.setOnFocusChangeListener(listener);

            final String[][] sources;

            if ( null != source2 )
            {
                sources = new String[][]{source1, source2};
            }
            else
            {
                sources = new String[][]{source1};
            }

            // Starts from milliliter, which the ML branch has rounded.
            pv.setModeAndValue( UIPickerView.PickerMode.FLOAT_VALUE_DECIMAL_1, milliliter );

            pv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                    {
                        pv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    else
                    {
                        pv.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                    }

                    pv.setSources(sources);
                }
            });

            UIPickerView.OnStringPickedListener[] listeners = new UIPickerView.OnStringPickedListener[sources.length];
            for ( int i = 0; i < listeners.length; i ++ )
            {
                final int index = i;
                listeners[i] = new UIPickerView.OnStringPickedListener()
                {
                    @Override
                    public void onStringPicked(String selected)
                    {
                        defaultValue[index] = selected;

                        // OZ: joins whole ounces and tenths and rewrites et2 on a difference over
                        // 0.00001.
                        if ( lUnit == LiquidFoodUnit.OZ )
                        {
                            String v1 = defaultValue[0].replaceAll(" ", "");
                            String v2 = defaultValue[1].replaceAll(" ", "");

                            float aFloat = Float.parseFloat(v1 + v2);

                            if (Math.abs(aFloat - (et2.getText().toString().length() == 0 ? 0.00001f : Float.parseFloat(et2.getText().toString()))) > 0.00001f)
                            {
                                String str = String.format(Locale.US, v2.endsWith(".0") ? "%.0f" : "%.1f", aFloat);
                                et2.setText(str);
                            }
                        }
                        else
                        {
                            String v1 = defaultValue[0].replaceAll(" ", "");

                            // ML: rewrites et1 when whole millilitres differ; an empty et1 counts
                            // as -1.
                            if (Integer.parseInt(v1) - (et1.getText().toString().length() == 0 ? -1 : Integer.parseInt(et1.getText().toString())) != 0)
                            {
                                et1.setText(v1);
                            }
                        }
                    }
                };
            }
            pv.setPickerListeners( listeners );

            ImageView cancel = (ImageView) view.findViewById(R.id.cancel);
            ImageView apply = (ImageView) view.findViewById(R.id.apply);

            View.OnClickListener listener2 = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (activity instanceof RecordEditAct)
                    {
                        AppMain.getInstance().getStatDb().recordEvent( strTagPrefix + "Title" );
                        dialog.cancel();
                        Intent intent = new Intent( activity, SettingsMeasAct.class );
                        activity.startActivityForResult( intent, RecordEditAct.REQUEST_MEASURE );
                        activity.overridePendingTransition( R.anim.in_from_right, R.anim.out_from_left );
                    }
                }
            };

            meas1.setOnClickListener( listener2 );
            meas2.setOnClickListener( listener2 );

            cancel.setImageDrawable( ThemeDrawables.createTintedStateDrawable(activity, R.drawable.ic_cancel ) );
            apply.setImageDrawable( ThemeDrawables.createTintedStateDrawable(activity, R.drawable.ic_apply ) );

            View.OnClickListener listener1 = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    switch ( v.getId() )
                    {
                        case R.id.cancel:
                        {
                            AppMain.getInstance().getStatDb().recordEvent( strTagPrefix + "Cancel" );
                            break;
                        }
                        case R.id.apply:
                        {
                            AppMain.getInstance().getStatDb().recordEvent( strTagPrefix + "Apply" );

                            // ML picks are reported as is; OZ picks are converted with ozToMl.
                            if ( lUnit == LiquidFoodUnit.ML )
                            {
                                String v1 = defaultValue[0].replaceAll(" ", "");

                                floatPickedListener.onFloatPicked( Float.valueOf( v1 ) );
                            }
                            else
                            {
                                String v1 = defaultValue[0].replaceAll(" ", "");
                                String v2 = defaultValue[1].replaceAll(" ", "");

                                float fValue = Float.valueOf( v1 + v2 );

                                floatPickedListener.onFloatPicked( MeasureUtils.ozToMl( fValue ) );
                            }

                            break;
                        }
                    }

                    // Both buttons close the dialog.
                    dialog.cancel();
                }
            };

            cancel.setOnClickListener( listener1);
            apply.setOnClickListener( listener1);

            dialog.setCanceledOnTouchOutside(true);

            dialog.show();

            KeyboardHelper.addKeyboardListener( activity.getWindow().getDecorView(), new KeyboardHelper.OnKeyboardChangeListener()
            {
                @Override
                public void onKeyboardChanged(boolean visible, int height)
                {
                    if ( !visible )
                    {
                        et1.clearFocus();
                        et2.clearFocus();
                    }
                }
            } );

            applyBottomWindow( dialog );
        }
    }

    /**
     * Ringtone preview player shared by showStringPicker dialogs with soundMode 0; created on the
     * first pick, released and cleared on dismiss.
     */
    private static MediaPlayer ringtonePlayer = null;

    /**
     * Delays preview playback; created lazily on the first pick and cleared on dismiss together
     * with its pending messages.
     */
    private static Handler ringtoneHandler = null;

    /**
     * Shows a tabbed picker: one wheel for year, month and day, another for AM/PM, hour and
     * minute, with radio buttons toggling which is visible. Each column's pick is stored in
     * valueDate or valueTime, and apply parses them into a Calendar and reports its milliseconds.
     * setTo moves both wheels to the current time without closing; cancel, apply and setTo record
     * statistics events under strTagPrefix.
     */
    public static void showDateTimePicker( Activity activity, final long millisecond, final String strTagPrefix, boolean showAmPm, final UIPickerView.OnTimePickedListener onTimePickedListener )
    {
        synchronized ( lock )
        {
            // Years 1970 to 2050 (81 entries), months by name for indexes 0 to 11, days 1 to 31.
            String[] years  = new String[81];
            String[] months = new String[12];
            String[] days   = new String[31];

            for (int i = 0; i < years.length; i ++ )
            {
                years[i] = CommonUtils.formatYear( i + 1970 );
            }

            for (int i = 0; i < months.length; i ++ )
            {
                months[i] = CommonUtils.getMonthName( i + 0 );
            }

            for (int i = 0; i < days.length; i ++ )
            {
                days[i] = CommonUtils.formatDay( i + 1 );
            }

            // Date wheel columns in order year, month, day; the listeners below follow that order.
            final String[][] sourcesDate = new String[][]{years, months, days};

            String[] ampm  = new String[2];
            // Hours 0 to 23 and minutes 0 to 59, formatted by CommonUtils.
            String[] hours = new String[24];
            String[] minutes = new String[60];

            ampm[0] = activity.getResources().getString( R.string.time_picker_am );
            ampm[1] = activity.getResources().getString( R.string.time_picker_pm );

            for (int i = 0; i < hours.length; i ++ )
            {
                hours[i] = CommonUtils.formatHour( i );
            }

            for (int i = 0; i < minutes.length; i ++ )
            {
                minutes[i] = CommonUtils.formatMinute( i );
            }

            final String[][] sourcesTime = new String[][]{ampm, hours, minutes};

            final Dialog dialog = new SafeDialog( activity, R.style.NormalDialog );

            final View view = LayoutInflater.from( activity ).inflate(R.layout.dialog_tab_picker, null);
            dialog.setContentView(view);

            final UIPickerView pvDate = (UIPickerView) view.findViewById(R.id.pickerViewI);
            final UIPickerView pvTime = (UIPickerView) view.findViewById(R.id.pickerViewII);

            // Tab statistics tags: strTagPrefix plus "Date" or "Time".
            final String strTagPrefixDate = strTagPrefix + "Date";
            final String strTagPrefixTime = strTagPrefix + "Time";

            UIRadioGroup rg = (UIRadioGroup) view.findViewById(R.id.radioGroup);
            // INVISIBLE rather than GONE keeps the hidden wheel in the layout when tabs switch.
            rg.addSelectionListener(new UIRadioGroup.OnSelectionListener()
            {
                @Override
                public void onSelected(int checkedId)
                {
                    switch ( checkedId )
                    {
                        case R.id.radioI:
                        {
                            AppMain.getInstance().getStatDb().recordEvent( strTagPrefixDate );
                            pvDate.setVisibility( View.VISIBLE );
                            pvTime.setVisibility( View.INVISIBLE );
                            break;
                        }
                        case R.id.radioII:
                        {
                            AppMain.getInstance().getStatDb().recordEvent( strTagPrefixTime );
                            pvDate.setVisibility( View.INVISIBLE );
                            pvTime.setVisibility( View.VISIBLE );
                            break;
                        }
                    }
                }
            });


            // Placeholders until each column reports a pick; apply parses these if a column never
            // reports.
            final String[] valueDate = new String[]{"2016", "8", "16"};

            pvDate.setPickerListeners( new UIPickerView.OnStringPickedListener[]{ new UIPickerView.OnStringPickedListener()
            {
                @Override
                public void onStringPicked(String selected)
                {
                    valueDate[0] = selected;
                }
            }, new UIPickerView.OnStringPickedListener()
            {
                @Override
                public void onStringPicked(String selected)
                {
                    valueDate[1] = selected;
                }
            }, new UIPickerView.OnStringPickedListener()
            {
                @Override
                public void onStringPicked(String selected)
                {
                    valueDate[2] = selected;
                }
            }});

            // The date wheel starts at millisecond; its columns are set once after the first
            // layout.
            pvDate.setModeAndValue( UIPickerView.PickerMode.LONG_YYYY_MM_DD, millisecond );

            pvDate.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                    {
                        pvDate.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    else
                    {
                        pvDate.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                    }

                    pvDate.setSources(sourcesDate);
                }
            });

            // Time placeholders: the AM label, "9" and "56".
            final String[] valueTime = new String[]{activity.getResources().getString( R.string.time_picker_am ), "9", "56" };

            pvTime.setPickerListeners( new UIPickerView.OnStringPickedListener[]{ new UIPickerView.OnStringPickedListener()
            {
                @Override
                public void onStringPicked(String selected)
                {
                    valueTime[0] = selected;
                }
            }, new UIPickerView.OnStringPickedListener()
            {
                @Override
                public void onStringPicked(String selected)
                {
                    valueTime[1] = selected;
                }
            }, new UIPickerView.OnStringPickedListener()
            {
                @Override
                public void onStringPicked(String selected)
                {
                    valueTime[2] = selected;
                }
            }});

            // showAmPm picks between the mode with an AM/PM column and the plain hour-minute mode;
            // the source arrays include the AM/PM column either way.
            pvTime.setModeAndValue( showAmPm ? UIPickerView.PickerMode.LONG_AMPM_HH_MM : UIPickerView.PickerMode.LONG_HH_MM, millisecond );

            pvTime.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                    {
                        pvTime.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    else
                    {
                        pvTime.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                    }

                    pvTime.setSources(sourcesTime);
                }
            });

            ImageView cancel = (ImageView) view.findViewById(R.id.cancel);
            ImageView apply  = (ImageView) view.findViewById(R.id.apply);
            TextView  setTo  = (TextView)  view.findViewById(R.id.setTo);

            cancel.setImageDrawable( ThemeDrawables.createTintedStateDrawable(activity, R.drawable.ic_cancel) );
            apply.setImageDrawable( ThemeDrawables.createTintedStateDrawable(activity, R.drawable.ic_apply) );
            // setTo text uses the theme color state list for pressed feedback.
            setTo.setTextColor( ThemeDrawables.buildThemeColorStateList() );

            // Statistics tags are built once, outside the click handler.
            final String strTagPrefixCancel = strTagPrefix + "Cancel";
            final String strTagPrefixApply  = strTagPrefix + "Apply";
            final String strTagPrefixSetTo  = strTagPrefix + "SetTo";

            View.OnClickListener listener1 = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    switch ( v.getId() )
                    {
                        case R.id.cancel:
                        {
                            AppMain.getInstance().getStatDb().recordEvent( strTagPrefixCancel );
                            dialog.cancel();
                            break;
                        }
                        case R.id.apply:
                        {
                            AppMain.getInstance().getStatDb().recordEvent( strTagPrefixApply );

                            // The month arrives as a name and is mapped back to a Calendar month
                            // index.
                            int year = CommonUtils.parseYear( valueDate[0] );
                            int month = CommonUtils.parseMonthIndex( valueDate[1] );
                            int day = CommonUtils.parseDay( valueDate[2] );
                            CommonUtils.parseAmPm( valueTime[0] );
                            int hour = CommonUtils.parseHour( valueTime[1] );
                            int minute = CommonUtils.parseMinute( valueTime[2] );

                            // Calendar.getInstance starts at the current time, and set(year,
                            // month, day, hour, minute) leaves seconds and milliseconds as they
                            // were then. Calendar is lenient by default, so day 31 in a 30-day
                            // month rolls over to the 1st of the next month.
                            Calendar calendar = Calendar.getInstance();
                            calendar.set( year, month, day, hour, minute );

                            onTimePickedListener.onTimePicked( calendar.getTimeInMillis() );

                            dialog.cancel();
                            break;
                        }
                        // Moves both wheels to now without closing; apply is still needed to
                        // report a value.
                        case R.id.setTo:
                        {
                            AppMain.getInstance().getStatDb().recordEvent( strTagPrefixSetTo );

                            long now = System.currentTimeMillis();
                            pvDate.setPickedTime( now, false );
                            pvTime.setPickedTime( now, false );

                            break;
                        }
                    }
                }
            };

            cancel.setOnClickListener( listener1);
            apply.setOnClickListener( listener1);
            setTo.setOnClickListener( listener1);

            // Outside touch closes with no result.
            dialog.setCanceledOnTouchOutside(true);

            dialog.show();

            applyBottomWindow( dialog );
        }
    }

    /**
     * Shows a date-only picker whose statistics tags name a tooth through
     * TagMapper.getTeethName(teetesId) and toothsPrefix. millisecond -1 means no date yet: the
     * wheel starts at the current time and the restore option is hidden. Apply reports the picked
     * date and restore reports -1; every button records a statistics event and closes the dialog.
     */
    public static void showDatePicker( Activity activity, final long millisecond, final int teetesId, final String toothsPrefix, final UIPickerView.OnTimePickedListener onTimePickedListener )
    {
        synchronized ( lock )
        {
            String[] years  = new String[81];
            String[] months = new String[12];
            String[] days   = new String[31];

            for (int i = 0; i < years.length; i ++ )
            {
                years[i] = CommonUtils.formatYear( i + 1970 );
            }

            for (int i = 0; i < months.length; i ++ )
            {
                months[i] = CommonUtils.getMonthName( i + 0 );
            }

            for (int i = 0; i < days.length; i ++ )
            {
                days[i] = CommonUtils.formatDay( i + 1 );
            }

            final String[][] sourcesDate = new String[][]{years, months, days};

            final Dialog dialog = new SafeDialog( activity, R.style.NormalDialog );

            final View view = LayoutInflater.from( activity ).inflate(R.layout.dialog_teeth_time_picker, null);
            dialog.setContentView(view);

            final UIPickerView pvDate = (UIPickerView) view.findViewById(R.id.pickerViewI);

            // Placeholders until the columns report picks.
            final String[] valueDate = new String[]{"2016", "8", "16"};

            pvDate.setPickerListeners( new UIPickerView.OnStringPickedListener[]{ new UIPickerView.OnStringPickedListener()
            {
                @Override
                public void onStringPicked(String selected)
                {
                    valueDate[0] = selected;
                }
            }, new UIPickerView.OnStringPickedListener()
            {
                @Override
                public void onStringPicked(String selected)
                {
                    valueDate[1] = selected;
                }
            }, new UIPickerView.OnStringPickedListener()
            {
                @Override
                public void onStringPicked(String selected)
                {
                    valueDate[2] = selected;
                }
            }});

            // -1 is replaced by the current time only for the wheel's starting position.
            pvDate.setModeAndValue( UIPickerView.PickerMode.LONG_YYYY_MM_DD, millisecond == -1 ? System.currentTimeMillis() : millisecond );

            pvDate.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                    {
                        pvDate.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    else
                    {
                        pvDate.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                    }

                    pvDate.setSources(sourcesDate);
                }
            });

            ImageView cancel = (ImageView) view.findViewById(R.id.cancel);
            ImageView apply  = (ImageView) view.findViewById(R.id.apply);
            TextView  restore  = (TextView)  view.findViewById(R.id.restore);

            // With no existing date there is nothing to restore, so the option is hidden but keeps
            // its space.
            if ( millisecond == -1 )
            {
                restore.setVisibility( View.INVISIBLE );
            }

            cancel.setImageDrawable( ThemeDrawables.createTintedStateDrawable(activity, R.drawable.ic_cancel) );
            apply.setImageDrawable( ThemeDrawables.createTintedStateDrawable(activity, R.drawable.ic_apply) );
            restore.setTextColor( ThemeDrawables.buildThemeColorStateList() );

            final String strAddToThoon = toothsPrefix;

            View.OnClickListener listener1 = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    switch ( v.getId() )
                    {
                        case R.id.cancel:
                        {
                            // Tag layout: the fixed prefix, the tooth name, ".Pop.", toothsPrefix,
                            // then ".Pop.Cancel"; apply and restore differ only in the last part.
                            AppMain.getInstance().getStatDb().recordEvent( "UI.Click.Select.TeethEditAct." + TagMapper.getTeethName( teetesId ) + ".Pop." + strAddToThoon + ".Pop.Cancel" );
                            dialog.cancel();
                            break;
                        }
                        case R.id.apply:
                        {
                            AppMain.getInstance().getStatDb().recordEvent( "UI.Click.Select.TeethEditAct." + TagMapper.getTeethName( teetesId ) + ".Pop." + strAddToThoon + ".Pop.Apply" );

                            int year = CommonUtils.parseYear( valueDate[0] );
                            int month = CommonUtils.parseMonthIndex( valueDate[1] );
                            int day = CommonUtils.parseDay( valueDate[2] );

                            Calendar calendar = Calendar.getInstance();
                            // Only year, month and day are set; hour, minute and seconds stay at
                            // the current time.
                            calendar.set( year, month, day );

                            onTimePickedListener.onTimePicked( calendar.getTimeInMillis() );

                            dialog.cancel();
                            break;
                        }
                        case R.id.restore:
                        {
                            AppMain.getInstance().getStatDb().recordEvent( "UI.Click.Select.TeethEditAct." + TagMapper.getTeethName( teetesId ) + ".Pop." + strAddToThoon + ".Pop.Restore" );
                            // -1 tells the listener to clear the date, matching the -1 input
                            // convention.
                            onTimePickedListener.onTimePicked( -1 );
                            dialog.cancel();
                            break;
                        }
                    }
                }
            };

            cancel.setOnClickListener( listener1);
            apply.setOnClickListener( listener1);
            restore.setOnClickListener( listener1);

            dialog.setCanceledOnTouchOutside(true);

            dialog.show();

            applyBottomWindow( dialog );
        }
    }

    /**
     * Configures a caller-owned wheel with six columns: month, day, weekday, AM/PM, hour and
     * minute, with no year. It starts at millisecond and gets its sources after its first layout;
     * the pick listeners keep the latest value of each column in two local arrays. No dialog is
     * involved, so no lock is taken.
     */
    public static void setupDateTimeWheels( Activity activity, final UIPickerView longWheel, final long millisecond )
    {
        String[] months = new String[12];
        String[] days   = new String[31];
        String[] weekdaysOrder7 = new String[7];

        String[] ampm  = new String[2];
        String[] hours = new String[24];
        String[] minutes = new String[60];

        for (int i = 0; i < months.length; i ++ )
        {
            months[i] = CommonUtils.getMonthName( i + 0 );
        }

        for (int i = 0; i < days.length; i ++ )
        {
            days[i] = CommonUtils.formatDay( i + 1 );
        }

        for (int i = 0; i < weekdaysOrder7.length; i ++ )
        {
            // Weekday names for ids 1 to 7, in that order.
            weekdaysOrder7[i] = CommonUtils.getWeekdayNameById( activity, i + 1 );
        }

        ampm[0] = activity.getResources().getString( R.string.time_picker_am );
        ampm[1] = activity.getResources().getString( R.string.time_picker_pm );

        for (int i = 0; i < hours.length; i ++ )
        {
            hours[i] = CommonUtils.formatHour( i );
        }

        for (int i = 0; i < minutes.length; i ++ )
        {
            minutes[i] = CommonUtils.formatMinute( i );
        }

        // Column order month, day, weekday, AM/PM, hour, minute; the six listeners below follow
        // it.
        final String[][] sourcesDate = new String[][]{months, days, weekdaysOrder7, ampm, hours, minutes};

        // Placeholders for the first three columns until picks arrive.
        final String[] valueDate = new String[]{"8", "16", activity.getResources().getString( R.string.weekday_Fri ) };

        final String[] valueTime = new String[]{activity.getResources().getString( R.string.time_picker_am ), "9", "56" };

        longWheel.setPickerListeners( new UIPickerView.OnStringPickedListener[]{ new UIPickerView.OnStringPickedListener()
        {
            @Override
            public void onStringPicked(String selected)
            {
                valueDate[0] = selected;
            }
        }, new UIPickerView.OnStringPickedListener()
        {
            @Override
            public void onStringPicked(String selected)
            {
                valueDate[1] = selected;
            }
        }, new UIPickerView.OnStringPickedListener()
        {
            @Override
            public void onStringPicked(String selected)
            {
                valueDate[2] = selected;
            }
        }, new UIPickerView.OnStringPickedListener()
        {
            @Override
            public void onStringPicked(String selected)
            {
                valueTime[0] = selected;
            }
        }, new UIPickerView.OnStringPickedListener()
        {
            @Override
            public void onStringPicked(String selected)
            {
                valueTime[1] = selected;
            }
        }, new UIPickerView.OnStringPickedListener()
        {
            @Override
            public void onStringPicked(String selected)
            {
                valueTime[2] = selected;
            }
        }});

        longWheel.setModeAndValue( UIPickerView.PickerMode.LONG_MM_DD_WEEK_AMPM_HH_MM, millisecond );

        longWheel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                {
                    longWheel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                else
                {
                    longWheel.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                }

                longWheel.setSources(sourcesDate);
            }
        });
    }

    /**
     * Binds year, month and day columns to a caller-owned wheel and reports a new date on every
     * pick of any column, so the listener fires while the user scrolls rather than on a button.
     */
    public static void bindDatePicker( final UIPickerView dateWheel, final long millisecond, final UIPickerView.OnTimePickedListener onTimePickedListener )
    {
        String[] years  = new String[81];
        String[] months = new String[12];
        String[] days   = new String[31];

        for (int i = 0; i < years.length; i ++ )
        {
            years[i] = CommonUtils.formatYear( i + 1970 );
        }

        for (int i = 0; i < months.length; i ++ )
        {
            months[i] = CommonUtils.getMonthName( i + 0 );
        }

        for (int i = 0; i < days.length; i ++ )
        {
            days[i] = CommonUtils.formatDay( i + 1 );
        }

        final String[][] sourcesDate = new String[][]{years, months, days};


        // The current values start from millisecond, so a pick in one column combines with the
        // real values of the other two rather than placeholders.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis( millisecond );
        // Year as a plain number, month as its name like the month column's entries, and day of
        // month as a plain number.
        final String[] valueDate = new String[]{String.valueOf( c.get( Calendar.YEAR ) ), CommonUtils.getMonthName( c.get( Calendar.MONTH ) + 0 ), String.valueOf( c.get( Calendar.DAY_OF_MONTH ) ) };

        dateWheel.setPickerListeners( new UIPickerView.OnStringPickedListener[]{ new UIPickerView.OnStringPickedListener()
        {
            @Override
            public void onStringPicked(String selected)
            {
                valueDate[0] = selected;

                // Each listener rebuilds the whole date from all three slots.
                int year = CommonUtils.parseYear( valueDate[0] );
                int month = CommonUtils.parseMonthIndex( valueDate[1] );
                int day = CommonUtils.parseDay( valueDate[2] );

                Calendar calendar = Calendar.getInstance();
                // The time of day comes from now, since only year, month and day are set; a day
                // past the month's end rolls over leniently.
                calendar.set( year, month, day );

                // Reported on every pick.
                onTimePickedListener.onTimePicked( calendar.getTimeInMillis() );
            }
        }, new UIPickerView.OnStringPickedListener()
        {
            @Override
            public void onStringPicked(String selected)
            {
                valueDate[1] = selected;

                int year = CommonUtils.parseYear( valueDate[0] );
                int month = CommonUtils.parseMonthIndex( valueDate[1] );
                int day = CommonUtils.parseDay( valueDate[2] );

                Calendar calendar = Calendar.getInstance();
                calendar.set( year, month, day );

                onTimePickedListener.onTimePicked( calendar.getTimeInMillis() );
            }
        }, new UIPickerView.OnStringPickedListener()
        {
            @Override
            public void onStringPicked(String selected)
            {
                valueDate[2] = selected;

                int year = CommonUtils.parseYear( valueDate[0] );
                int month = CommonUtils.parseMonthIndex( valueDate[1] );
                int day = CommonUtils.parseDay( valueDate[2] );

                Calendar calendar = Calendar.getInstance();
                calendar.set( year, month, day );

                onTimePickedListener.onTimePicked( calendar.getTimeInMillis() );
            }
        }});

        dateWheel.setModeAndValue( UIPickerView.PickerMode.LONG_YYYY_MM_DD, millisecond );

        dateWheel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                {
                    dateWheel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                else
                {
                    dateWheel.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                }

                dateWheel.setSources(sourcesDate);
            }
        });
    }

    /**
     * Binds one column of resolved string resources to a caller-owned wheel, selecting by index
     * currIndex, with the caller's listener receiving each pick.
     */
    public static void bindStringResPicker( Activity activity, UIPickerView stringWheel, int[] stringResArray, int currIndex, UIPickerView.OnStringPickedListener stringPickedListener )
    {
        String[] stringArray = new String[ stringResArray.length ];

        for ( int i = 0; i < stringArray.length; i ++ )
        {
            stringArray[ i ] = activity.getResources().getString( stringResArray[ i ] );
        }

        final String[][] sources = new String[][]{stringArray};

        stringWheel.setPickerListeners( new UIPickerView.OnStringPickedListener[]{ stringPickedListener } );

        // Selection by index here, unlike bindStringPicker, which selects by text.
        stringWheel.setModeAndValue( UIPickerView.PickerMode.STRING_FILTER, currIndex );

        stringWheel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                {
                    stringWheel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                else
                {
                    stringWheel.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                }

                stringWheel.setSources(sources);

                // The wheel becomes focusable only after it has its sources.
                stringWheel.setFocusableInTouchMode( true );
                stringWheel.setFocusable( true );
            }
        });
    }

    /**
     * Same as bindStringResPicker, but takes ready strings and selects the entry equal to currStr.
     */
    public static void bindStringPicker( UIPickerView stringWheel, String[] stringArray, String currStr, UIPickerView.OnStringPickedListener stringPickedListener )
    {
        final String[][] sources = new String[][]{stringArray};

        stringWheel.setPickerListeners( new UIPickerView.OnStringPickedListener[]{ stringPickedListener } );

        stringWheel.setModeAndValue( UIPickerView.PickerMode.STRING_FILTER, currStr );

        stringWheel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                {
                    stringWheel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                else
                {
                    stringWheel.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                }

                stringWheel.setSources(sources);

                stringWheel.setFocusableInTouchMode( true );
                stringWheel.setFocusable( true );
            }
        });
    }

    /**
     * Shows a one-column picker of whole numbers 0 to 60 starting at curr and reports the pick as
     * a float. Statistics events use showTip followed by ".Cancel" or ".Apply", and both buttons
     * close the dialog.
     */
    public static void showNumberPicker( Activity activity, final float curr, final String showTip, final UIPickerView.OnFloatPickedListener onFloatPickedListener )
    {
        synchronized ( lock )
        {
            final Dialog dialog = new SafeDialog(activity, R.style.NormalDialog);

            final View view = LayoutInflater.from( activity ).inflate(R.layout.dialog_picker, null);
            final UIPickerView pv = (UIPickerView) view.findViewById(R.id.pickView);
            dialog.setContentView(view);

            String[] source = new String[61];
            for (int i = 0; i < source.length; i++)
            {
                source[i] = String.valueOf( i );
            }

            final String[][] sources = new String[][]{source};

            // Placeholder "0": apply before any pick reports 0.
            final String[] defaultValue = new String[]{"0"};

            // The one-decimal mode receives curr as the initial position.
            pv.setModeAndValue(UIPickerView.PickerMode.FLOAT_VALUE_DECIMAL_1, curr);

            pv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                    {
                        pv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    else
                    {
                        pv.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                    }

                    pv.setSources(sources);
                }
            });

            UIPickerView.OnStringPickedListener[] listeners = new UIPickerView.OnStringPickedListener[sources.length];
            for ( int i = 0; i < listeners.length; i ++ )
            {
                final int index = i;
                listeners[i] = new UIPickerView.OnStringPickedListener()
                {
                    @Override
                    public void onStringPicked(String selected)
                    {
                        defaultValue[index] = selected;
                    }
                };
            }
            pv.setPickerListeners( listeners );

            ImageView cancel = (ImageView) view.findViewById(R.id.cancel);
            ImageView         apply  = (ImageView) view.findViewById(R.id.apply);
            // INVISIBLE hides the title but keeps its space.
            view.findViewById(R.id.title).setVisibility( View.INVISIBLE );

            cancel.setImageDrawable( ThemeDrawables.createTintedStateDrawable(activity, R.drawable.ic_cancel) );
            apply.setImageDrawable( ThemeDrawables.createTintedStateDrawable(activity, R.drawable.ic_apply) );

            View.OnClickListener listener1 = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    switch ( v.getId() )
                    {
                        case R.id.cancel:
                        {
                            AppMain.getInstance().getStatDb().recordEvent( showTip + ".Cancel" );
                            break;
                        }
                        case R.id.apply:
                        {
                            AppMain.getInstance().getStatDb().recordEvent( showTip + ".Apply" );
                            // Spaces are removed before parsing the pick.
                            String v2 = defaultValue[0].replaceAll(" ", "");
                            float valueFloat = Float.valueOf( v2 );

                            onFloatPickedListener.onFloatPicked( valueFloat );
                            break;
                        }
                    }

                    dialog.cancel();
                }
            };

            cancel.setOnClickListener( listener1);
            apply.setOnClickListener( listener1);

            dialog.setCanceledOnTouchOutside(true);

            dialog.show();

            applyBottomWindow( dialog );
        }
    }

    /**
     * Turns a dialog into a bottom sheet: gravity BOTTOM, the dialogWindowAnim animation style, no
     * decor padding, full width and wrap-content height. A dialog without a window is left
     * unchanged.
     */
    public static void applyBottomWindow( Dialog dialog )
    {
        Window dialogWindow = dialog.getWindow();
        if ( dialogWindow!= null )
        {
            dialogWindow.setGravity(Gravity.BOTTOM);
            dialogWindow.setWindowAnimations( R.style.dialogWindowAnim);
            // The decor view's default padding would otherwise leave gaps at the sides even with
            // MATCH_PARENT width.
            dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Callers here run this after show; setting the attributes on the live window applies
            // them at once.
            dialogWindow.setAttributes(lp);
        }
    }

    /**
     * Sets a round background on iv: a circular crop of bitmap with a border, or a theme shape
     * when there is no usable bitmap.
     */
    public static void setCircleBackground(ImageView iv, Bitmap bitmap, int strokeWidthDp)
    {
        // Converts dp to pixels, rounding to nearest: 2 dp at density 3.0 gives 6.0 + 0.5 = 6.5,
        // cast to 6.
        int strokeWidth = (int)(strokeWidthDp * iv.getContext().getResources().getDisplayMetrics().density + 0.5f);
        // A null or zero-sized bitmap falls back to the theme shape with the computed stroke.
        if ( null == bitmap || bitmap.getWidth() == 0 || bitmap.getHeight() == 0 )
        {
            iv.setBackgroundDrawable( ThemeDrawables.buildThemeShape(false, true, 4, strokeWidth) );
            return;
        }

        // Half the shorter side: a 100 by 80 bitmap gives 40.
        int radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2;
        // The border is capped at the radius so it stays inside the circle: with stroke 6 and
        // radius 40, 6 is used.
        Bitmap target = ImageUtils.toCircleWithBorder(bitmap, true, 4, Math.min(strokeWidth, radius));
        iv.setBackgroundDrawable( new BitmapDrawable(target) );
    }

    /**
     * A string literal is interned, so any code synchronizing on the same literal "Lock" shares
     * this monitor.
     */
    private final static Object lock = "Lock";

    /**
     * Latest permission prompt; cancelled and replaced by the next showPermissionDialog call.
     */
    private static Dialog permissionDialog;

    /**
     * Latest time-limit warning; showTimeLimitDialog cancels it before creating a new one.
     */
    private static Dialog singleActionDialog;

    /**
     * Latest dialog from showNormalDialog or showSingleActionDialog; the listeners of both close
     * the dialog through this field.
     */
    private static Dialog normalDialog;

}
