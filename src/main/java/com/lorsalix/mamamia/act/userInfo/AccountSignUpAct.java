/*
 * Runs the phone-number sign-up screen: the user enters a phone number, a password and a six-digit
 * verification code, and may set an avatar. The verification-code button sends a request and then
 * stays disabled while a cooldown countdown runs. Tapping sign-up goes through performSignUp,
 * which posts to "register"; on success loginAccount posts to "login" and hands off to
 * handleLoginWithSync, which ends in finishWithLogin. finishWithLogin turns the sync services back
 * on and returns RESULT_OK to the caller. The avatar file path in imagePath, the countdown timer
 * and the bound ReminderService are shared by these steps.
 */
package com.lorsalix.mamamia.act.userInfo;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.ImageChooserAct;
import com.lorsalix.mamamia.act.authority.ServiceAgrAct;
import com.lorsalix.mamamia.act.photo.PhotoPreViewAct;
import com.lorsalix.mamamia.act.settings.SettingsLanguageAct;
import com.lorsalix.mamamia.http.RequestThread;
import com.lorsalix.mamamia.service.CloudSyncService;
import com.lorsalix.mamamia.service.PictureSyncService;
import com.lorsalix.mamamia.service.ReminderService;
import com.lorsalix.mamamia.sync.AccountSyncManager;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.sync.SyncManager;
import com.lorsalix.mamamia.uiCustomVs.view.loadView.LoadingDialog;
import com.lorsalix.mamamia.util.AppDialogs;
import com.lorsalix.mamamia.util.AuthCodeHelper;
import com.lorsalix.mamamia.util.ImageUtils;
import com.lorsalix.mamamia.util.ThemeDrawables;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Gets captureImageToCrop, pickImageToCrop and postTask from its base classes; every view update
 * made from a network or sync callback here goes through postTask.
 */
public class AccountSignUpAct extends ImageChooserAct {

	/**
	 * Passed to startActivityForResult when the login screen is opened from here, and matched
	 * again in onActivityResult so the login result can be handed back to this screen's caller.
	 */
	private static final int        REQUEST_CODE_LOG_IN    = 131;
	private              View       focusedView;
	/**
	 * Path of the current cropped avatar file. An empty string means no avatar, and after a delete
	 * it becomes null; TextUtils.isEmpty treats both cases as no avatar. The path is also saved
	 * into the Person record when sign-up succeeds.
	 */
	private              String     imagePath              = "";
	/**
	 * Backgrounds for the verification-code button, swapped by startAuthCodeCountdown (disabled)
	 * and by onFinish or resetAuthCodeButton (enabled).
	 */
	private              Drawable   disabledBackground;
	private              Drawable   enabledBackground;
	/**
	 * Holds at most one countdown; startAuthCodeCountdown cancels any previous timer before making
	 * a new one, so two timers never write the button text at once.
	 */
	private CountDownTimer          authCodeTimer;
	private ServiceConnection       reminderConnection;
	/**
	 * Stays null until onServiceConnected runs and is cleared again in onDestroy, so every use
	 * must check it for null first.
	 */
	private ReminderService         reminderService;
	/**
	 * Taken off the decor view's ViewTreeObserver in onPause whenever it is non-null.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

	/**
	 * Extra key set to true in the result Intent after a successful registration; a back press
	 * returns RESULT_OK without this extra.
	 */
	public static final String RESULT_KEY_SIGN_UP_OK = "RESULT_BOOL_SIGN_UP_OK";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout has to be set before initViews, because every findViewById lookup there reads
		// this content view.
		setContentView(R.layout.act_account_sign_up);

		initViews();

		// The binding delivers a ReminderService.ReminderBinder, and its service is kept so the
		// sync-error dialog can call refresh later.
		reminderConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				ReminderService.ReminderBinder binder = (ReminderService.ReminderBinder)service;
				reminderService = binder.getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {

			}
		};
		Intent bindIntent = new Intent(AccountSignUpAct.this, ReminderService.class);
		// BIND_AUTO_CREATE starts the service if it is not already running; the connection is
		// undone in onDestroy.
		bindService(bindIntent, reminderConnection, Context.BIND_AUTO_CREATE);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unbindService is matched to the bindService call in onCreate; the reference is cleared
		// afterwards so later callbacks skip the refresh.
		if (reminderConnection != null) {
			unbindService(reminderConnection);
		}
		if (reminderService != null) {
			reminderService = null;
		}
	}

	/**
	 * Disables the verification-code button and shows a seconds countdown on it for remaining_time
	 * milliseconds, then re-enables it.
	 */
	private void startAuthCodeCountdown(long remaining_time) {
		final TextView authCodeBtn = (TextView)findViewById(R.id.auth_code_btn);
		authCodeBtn.setClickable(false);
		authCodeBtn.setBackgroundDrawable(disabledBackground);

		if (authCodeTimer != null) {
			authCodeTimer.cancel();
			authCodeTimer = null;
		}
		// Ticks once per second. The text uses integer division, so 59999 ms left shows as 59 and
		// 1500 ms shows as 1.
		authCodeTimer = new CountDownTimer(remaining_time, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				authCodeBtn.setText(String.format(AccountSignUpAct.this.getString(R.string.account_auth_time_hint), String.valueOf(millisUntilFinished / 1000)));
			}

			@Override
			public void onFinish() {
				// Puts the button back into the same state resetAuthCodeButton uses, but without a
				// toast.
				authCodeBtn.setClickable(true);
				authCodeBtn.setBackgroundDrawable(enabledBackground);
				authCodeBtn.setText(R.string.account_auth_get);
			}
		};
		authCodeTimer.start();
	}

	/**
	 * This only re-enables the auth-code button and shows the failure toast.
	 */
	private void resetAuthCodeButton() {
		TextView authCodeBtn = (TextView)findViewById(R.id.auth_code_btn);
		authCodeBtn.setClickable(true);
		authCodeBtn.setBackgroundDrawable(enabledBackground);
		authCodeBtn.setText(R.string.account_auth_get);
		// This toast is shown for every caller, including a tap made while the local cooldown is
		// still running.
		Toast.makeText(AccountSignUpAct.this, getResources().getString(R.string.account_auth_code_get_fail), Toast.LENGTH_SHORT).show();
	}

	private void initViews() {
		// Reads six colours from the theme stored under THEME_ID, falling back to AppThemeBlue.
		// The TypedArray must be recycled once these reads are done.
		int themeId = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemeBlue);
		TypedArray ta = obtainStyledAttributes(themeId, R.styleable.ThemeAttrs);
		int theme_primary = ta.getColor(21, 0);
		int background_color = ta.getColor(20, 0);
		int theme_primary_dark = ta.getColor(3, 0);
		int theme_primary_light = ta.getColor(4, 0);
		int divider_color = ta.getColor(12, 0);
		int theme_accent = ta.getColor(7, 0);
		ta.recycle();

		// Eight corner-radius entries, each set to 4dp converted to pixels.
		float[] radiu = new float[8];
		int radius = CommonUtils.dpToPx(this, 4);
		for (int i = 0; i < radiu.length; i++) {
			radiu[i] = radius;
		}

		// outDrawable and bgDrawable are the idle and active looks of the sign-up button.
		// disabledBackground and enabledBackground are built by separate calls with the same
		// arguments and serve the verification-code button.
		Drawable outDrawable = ThemeDrawables.buildSolidShape(0, radius, 0, background_color);
		Drawable bgDrawable = ThemeDrawables.buildStateShape(background_color, theme_primary, radiu);
		disabledBackground = ThemeDrawables.buildSolidShape(0, radius, 0, background_color);
		enabledBackground = ThemeDrawables.buildStateShape(background_color, theme_primary, radiu);

		// Pressed and normal text colours that go with the active sign-up background; the idle
		// look uses plain theme_primary_light instead.
		ColorStateList cl = ThemeDrawables.buildStateColorList(theme_primary_light,theme_primary_dark);

		int alt_pressed = ThemeDrawables.ThemeColors.getAlternatePressedColor();
		ThemeDrawables.TintedBitmapDrawable delDrawable = new ThemeDrawables.TintedBitmapDrawable(getResources(), R.drawable.ic_delete, alt_pressed);
		((ImageView)this.findViewById(R.id.delete1)).setImageDrawable(delDrawable);
		((ImageView)this.findViewById(R.id.delete2)).setImageDrawable(delDrawable);

		ThemeDrawables.TintedBitmapDrawable checkedDrawable   = new ThemeDrawables.TintedBitmapDrawable(getResources(), R.drawable.ic_edit_eye_open, alt_pressed);
		ThemeDrawables.TintedBitmapDrawable uncheckedDrawable = new ThemeDrawables.TintedBitmapDrawable(getResources(), R.drawable.ic_edit_eye_close, alt_pressed);
		((CheckBox)this.findViewById(R.id.check2)).setButtonDrawable(ThemeDrawables.buildCheckedStateDrawable(checkedDrawable, uncheckedDrawable));
		
		final TableLayout bindLayout = (TableLayout)this.findViewById(R.id.bindLayout);
		final EditText account = (EditText)this.findViewById(R.id.edit1);
		final EditText psw = (EditText)this.findViewById(R.id.edit2);
		final EditText authCode = (EditText) this.findViewById(R.id.edit3);
		final TextView authCodeBtn = (TextView)this.findViewById(R.id.auth_code_btn);
		final TextView signUp = (TextView)this.findViewById(R.id.signUp);
		final View line1 = this.findViewById(R.id.underLine1);
		final View line2 = this.findViewById(R.id.underLine2);
		final View line3 = this.findViewById(R.id.underLine3);
		ImageView backIcon = (ImageView)this.findViewById(R.id.leftIcon);
		backIcon.setImageDrawable(ThemeDrawables.createTintedStateDrawable(this, R.drawable.ic_back));

		this.findViewById(R.id.rightText).setVisibility(View.VISIBLE);
		((TextView)this.findViewById(R.id.rightText)).setTextSize(17);
		((TextView)this.findViewById(R.id.rightText)).setText(getResources().getString(R.string.settings_language));
		((TextView)this.findViewById(R.id.rightText)).setTextColor(ThemeDrawables.buildThemeColorStateList());
		((TextView)this.findViewById(R.id.logIn)).setTextColor(ThemeDrawables.buildThemeColorStateList());

		// The clickable span and the colour span both cover the first place serviceTitle appears
		// in the formatted tip. For example, a 9-character title at index 20 gives a span from 20
		// to 29.
		String serviceTitle = getResources().getString(R.string.service_agreement_myBaby);
		String fullTips = String.format(getResources().getString(R.string.account_sign_up_tip), serviceTitle);
        SpannableStringBuilder lSpan = new SpannableStringBuilder(fullTips);
        lSpan.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				AppMain.getInstance().getStatDb().recordEvent("UI.Click.AccountSignUpAct.ServiceAgreement");
				Analytics.onEvent(AccountSignUpAct.this, "AccountSignUpAct_ServiceAgreement");
				Intent intent = new Intent(AccountSignUpAct.this, ServiceAgrAct.class);
				intent.putExtra("agree", "service_agreement");
				startActivity(intent);
			}
		}, fullTips.indexOf(serviceTitle), fullTips.indexOf(serviceTitle)+serviceTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ForegroundColorSpan fSpan = new ForegroundColorSpan(theme_accent);
		lSpan.setSpan(fSpan, fullTips.indexOf(serviceTitle), fullTips.indexOf(serviceTitle)+serviceTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView)this.findViewById(R.id.tips)).setText(lSpan);
		((TextView)this.findViewById(R.id.tips)).setMovementMethod(LinkMovementMethod.getInstance());

		// INVISIBLE keeps the caption row's space in the layout while hiding it.
		this.findViewById(R.id.captionTLayout).setVisibility(View.INVISIBLE);

		// Starts in the idle look because both fields are empty; the text watchers switch it once
		// there is input.
		signUp.setBackgroundDrawable(outDrawable);
		signUp.setText(getResources().getString(R.string.account_sign_up));
		signUp.setTextColor(theme_primary_light);
		authCodeBtn.setBackgroundDrawable(enabledBackground);
		authCodeBtn.setTextColor(ThemeDrawables.buildStateColorList(theme_primary_light,theme_primary_dark));
		line1.setBackgroundColor(divider_color);
		line2.setBackgroundColor(divider_color);
		line3.setBackgroundColor(divider_color);

		// The sign-up button takes the active look only when both the account and the password are
		// non-empty. Only its look changes: the click handler stays attached and runs its own
		// checks.
		account.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String acc = account.getText().toString();
				String sPsw = psw.getText().toString();
				if (!TextUtils.isEmpty(acc) && !TextUtils.isEmpty(sPsw)) {
					signUp.setBackgroundDrawable(bgDrawable);
					signUp.setTextColor(cl);
				}
				else {
					signUp.setBackgroundDrawable(outDrawable);
					signUp.setTextColor(theme_primary_light);
				}
				// The clear icon for the account field follows the text: it is hidden when the
				// field is empty and shown otherwise.
				if (TextUtils.isEmpty(acc))
					AccountSignUpAct.this.findViewById(R.id.delete1).setVisibility(View.GONE);
				else
					AccountSignUpAct.this.findViewById(R.id.delete1).setVisibility(View.VISIBLE);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// This watcher checks the account and the password, not the code itself, so typing a code
		// does not change whether the button looks active.
		authCode.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String acc = account.getText().toString();
				String sPsw = psw.getText().toString();
				if (!TextUtils.isEmpty(acc) && !TextUtils.isEmpty(sPsw)) {
					signUp.setBackgroundDrawable(bgDrawable);
					signUp.setTextColor(cl);
				}
				else {
					signUp.setBackgroundDrawable(outDrawable);
					signUp.setTextColor(theme_primary_light);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		psw.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String acc = account.getText().toString();
				String sPsw = psw.getText().toString();
				if (!TextUtils.isEmpty(acc) && !TextUtils.isEmpty(sPsw)) {
					signUp.setBackgroundDrawable(bgDrawable);
					signUp.setTextColor(cl);
				}
				else {
					signUp.setBackgroundDrawable(outDrawable);
					signUp.setTextColor(theme_primary_light);
				}
				if (TextUtils.isEmpty(sPsw))
					AccountSignUpAct.this.findViewById(R.id.delete2).setVisibility(View.GONE);
				else
					AccountSignUpAct.this.findViewById(R.id.delete2).setVisibility(View.VISIBLE);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// On focus the underline takes the accent colour and the clear icon appears if there is
		// text. On blur the icon is hidden even if there is text, so only the focused field shows
		// one.
		account.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// 开始输入帐号
					AppMain.getInstance().getStatDb().recordEvent("UI.Click.AccountSignUpAct.AccountInput");
					Analytics.onEvent(AccountSignUpAct.this, "AccountSignUpAct_AccountInput");
					focusedView = v;
					line1.setBackgroundColor(theme_accent);
					String input = account.getText().toString();
					if (!TextUtils.isEmpty(input))
						AccountSignUpAct.this.findViewById(R.id.delete1).setVisibility(View.VISIBLE);
				} else {
					line1.setBackgroundColor(divider_color);
					AccountSignUpAct.this.findViewById(R.id.delete1).setVisibility(View.GONE);
				}
			}
		});

		authCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					AppMain.getInstance().getStatDb().recordEvent("UI.Click.AccountSignUpAct.AuthCodeInput");
					Analytics.onEvent(AccountSignUpAct.this, "AccountSignUpAct_AuthCodeInput");
					focusedView = v;
					line3.setBackgroundColor(theme_accent);
				} else {
					line3.setBackgroundColor(divider_color);
				}
			}
		});

		psw.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					AppMain.getInstance().getStatDb().recordEvent("UI.Click.AccountSignUpAct.PswInput");
					Analytics.onEvent(AccountSignUpAct.this, "AccountSignUpAct_PswInput");
					focusedView = v;
					line2.setBackgroundColor(theme_accent);
					String input = psw.getText().toString();
					if (!TextUtils.isEmpty(input))
						AccountSignUpAct.this.findViewById(R.id.delete2).setVisibility(View.VISIBLE);
				} else {
					line2.setBackgroundColor(divider_color);
					AccountSignUpAct.this.findViewById(R.id.delete2).setVisibility(View.GONE);
				}
			}
		});

		((ViewGroup)this.findViewById(R.id.check2).getParent()).setOnClickListener(new View.OnClickListener() {
			// Tapping anywhere in the checkbox's row flips the checkbox, which triggers
			// onCheckedChanged below.
			@Override
			public void onClick(View v) {
				((CheckBox)AccountSignUpAct.this.findViewById(R.id.check2)).setChecked(!((CheckBox) AccountSignUpAct.this.findViewById(R.id.check2)).isChecked());
			}
		});

		((CheckBox)this.findViewById(R.id.check2)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// Checked shows the password as plain text and unchecked masks it. Changing the
			// transformation can change the delete2 icon's visibility, so the icon is hidden again
			// afterwards unless the password field has focus.
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					psw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					AppMain.getInstance().getStatDb().recordEvent("UI.Click.AccountSignUpAct.PswTrans");
					Analytics.onEvent(AccountSignUpAct.this, "AccountSignUpAct_PswTrans");
				} else {
					psw.setTransformationMethod(PasswordTransformationMethod.getInstance());
					AppMain.getInstance().getStatDb().recordEvent("UI.Click.AccountSignUpAct.PswHideTrans");
					Analytics.onEvent(AccountSignUpAct.this, "AccountSignUpAct_PswHideTrans");
				}
				if (!psw.isFocused())
					AccountSignUpAct.this.findViewById(R.id.delete2).setVisibility(View.GONE);
			}
		});

		// One listener serves every clickable view and dispatches on the view id.
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.icon:
					case R.id.icon_txt:
						AppMain.getInstance().getStatDb().recordEvent("UI.Click.AccountSignUpAct.Icon.Pop");
						Analytics.onEvent(AccountSignUpAct.this, "AccountSignUpAct_Icon_Pop");

						// One-element-used arrays hold the dialogs so the anonymous listeners,
						// created before the dialog exists, can cancel it later. Index 0 holds the
						// main menu and index 1 holds the delete confirmation.
						final Dialog[]                   popDialog = new Dialog[2];
						final int[][]                    texts;
						final AdapterView.OnItemClickListener[] popClickListeners;

						// The first group has two items (take, choose) when no avatar exists, and
						// four (preview, take, choose, delete) when one does; the second group
						// holds only cancel.
						if (TextUtils.isEmpty(imagePath)) {
							texts = new int[][] { { R.string.photo_take, R.string.photo_choose }, { R.string.cancel } };
						} else {
							texts = new int[][] { { R.string.photo_preview, R.string.photo_take, R.string.photo_choose, R.string.photo_delete }, { R.string.cancel } };
						}
						popClickListeners = new AdapterView.OnItemClickListener[] { new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								TextView textView = (TextView)view;
								// The item is found by comparing its shown text to the string
								// resources rather than by position, so the two menu layouts can
								// share one listener.
								if (textView.getText().toString().compareTo(AccountSignUpAct.this.getResources().getString(R.string.photo_take)) == 0) {
									// 拍照
									AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.AccountSignUpAct.Icon.Pop.Take");
									// The new avatar is shown first, and only then is the previous
									// file deleted and the path replaced, so just the latest
									// cropped file is kept.
									AccountSignUpAct.this.captureImageToCrop(new ImageChooserAct.ImageResultListener() {
										@Override
										public void onImageResult(Bitmap photo, String filePath) {
											setAvatar(ImageUtils.loadScaledBitmap(filePath, 200, 1));
											if (!TextUtils.isEmpty(imagePath))
												new File(imagePath).delete();
											imagePath = filePath;
										}
									});
								}
								else if (textView.getText().toString().compareTo(AccountSignUpAct.this.getResources().getString(R.string.photo_preview)) == 0) {
									AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.AccountSignUpAct.Icon.Pop.PreView");
									Intent intent = new Intent(AccountSignUpAct.this, PhotoPreViewAct.class);
									intent.putExtra("imagePath", imagePath);
									AccountSignUpAct.this.startActivity(intent);
									AccountSignUpAct.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
								}else if (textView.getText().toString().compareTo(AccountSignUpAct.this.getResources().getString(R.string.photo_choose)) == 0) {
									// 选择图片
									AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.AccountSignUpAct.Icon.Pop.Choose");
									AccountSignUpAct.this.pickImageToCrop(new ImageChooserAct.ImageResultListener() {
										@Override
										public void onImageResult(Bitmap photo, String filePath) {
											setAvatar(ImageUtils.loadScaledBitmap(filePath, 200, 1));
											if (!TextUtils.isEmpty(imagePath))
												new File(imagePath).delete();
											imagePath = filePath;
										}
									}, true);
								} else if (textView.getText().toString().compareTo(AccountSignUpAct.this.getResources().getString(R.string.photo_delete)) == 0) {
									AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.AccountSignUpAct.Icon.Pop.Delete");
									Analytics.onEvent(AccountSignUpAct.this, "AccountSignUpAct_Icon_Pop_Delete");

									// A second menu asks for confirmation; its first listener
									// deletes and its second only closes the menu.
									final Dialog[] dialog = new Dialog[2];
									final int[][] texts    = new int[][] { { R.string.photo_delete }, { R.string.cancel } };
									final AdapterView.OnItemClickListener[] clickListeners = new AdapterView.OnItemClickListener[] {
											new AdapterView.OnItemClickListener() {
												@Override
												public void onItemClick(AdapterView<?> parentView, View clickedView, int position, long id) {
													AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.AccountSignUpAct.Icon.Pop.Delete.Pop.Del");
													try {
														// Setting imagePath to null makes the next menu show
														// the two-item list.
														new File(imagePath).delete();
														imagePath = null;

														dialog[1].cancel();
														setAvatar(ImageUtils.loadScaledBitmap(imagePath, 200, 1));
													} catch (Exception e) {

													}
												}
											},
											new AdapterView.OnItemClickListener() {
												@Override
												public void onItemClick(AdapterView<?> parentView, View clickedView, int position, long id) {
													AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.AccountSignUpAct.Icon.Pop.Delete.Pop.Cancel");
													dialog[1].cancel();
												}
											}
									};
									dialog[1] = AppDialogs.showIosListDialog(AccountSignUpAct.this, texts, clickListeners);
								}

								// The main menu closes after any item, including delete, whose
								// confirmation menu has already been shown by then.
								popDialog[0].cancel();
							}
						},
						new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.AccountSignUpAct.Icon.Pop.Cancel");
								popDialog[0].cancel();
                            }
                        } };

						// Listener index 0 handles the first text group and index 1 handles the
						// cancel group.
						popDialog[0] = AppDialogs.showIosListDialog(AccountSignUpAct.this, texts, popClickListeners);
						break;

					case R.id.delete1:
						AppMain.getInstance().getStatDb().recordEvent("UI.Click.AccountSignUpAct.AccountDelete");
						Analytics.onEvent(AccountSignUpAct.this, "AccountSignUpAct_AccountDelete");
						account.setText("");
						break;

					case R.id.delete2:
						AppMain.getInstance().getStatDb().recordEvent("UI.Click.AccountSignUpAct.PswDelete");
						Analytics.onEvent(AccountSignUpAct.this, "AccountSignUpAct_PswDelete");
						psw.setText("");
						break;

					case R.id.logIn:
						AppMain.getInstance().getStatDb().recordEvent("UI.Click.AccountSignUpAct.LogIn");
						Analytics.onEvent(AccountSignUpAct.this, "AccountSignUpAct_LogIn");
						Intent intent = new Intent(AccountSignUpAct.this, AccountLogInAct.class);
						if (AccountSignUpAct.this.getIntent().getBooleanExtra("isFromLogIn", false))
							AccountSignUpAct.this.finish();
						else {
							// When this screen was opened from the login screen, finishing just
							// returns there; otherwise login is opened for a result, so the two
							// screens don't pile onto each other.
							intent.putExtra("isFromSignUp", true);
							startActivityForResult(intent, REQUEST_CODE_LOG_IN);
						}
						break;

					case R.id.signUp: {
						AppMain.getInstance().getStatDb().recordEvent("UI.Click.AccountSignUpAct.SignUp");
						Analytics.onEvent(AccountSignUpAct.this, "AccountSignUpAct_SignUp");
						// The checks run in order (phone number, six-digit code, password length,
						// network), and only the first failure shows a toast. performSignUp runs
						// only when all four pass.
						final String btnAccount = account.getText().toString();
						final String _psw = psw.getText().toString();
						final String btnAuthCode = authCode.getText().toString();
						if (!CommonUtils.isMobileNumber(btnAccount)) {
							Toast.makeText(AccountSignUpAct.this, AccountSignUpAct.this.getString(R.string.account_check_photo_alert), Toast.LENGTH_SHORT).show();
						} else if (!CommonUtils.isSixDigitNumber(btnAuthCode)) {
							Toast.makeText(AccountSignUpAct.this, AccountSignUpAct.this.getString(R.string.account_check_auth_alert), Toast.LENGTH_SHORT).show();
						} else if (!CommonUtils.isPasswordLength(_psw)) {
							Toast.makeText(AccountSignUpAct.this, AccountSignUpAct.this.getString(R.string.account_check_pwd_alert), Toast.LENGTH_SHORT).show();
						} else if (!RequestThread.isNetworkAvailable(AccountSignUpAct.this)) {
							Toast.makeText(AccountSignUpAct.this, AccountSignUpAct.this.getString(R.string.internet_exception), Toast.LENGTH_SHORT).show();
						} else {
							performSignUp(btnAccount, btnAuthCode, _psw);
						}
						break;
					}

					case R.id.auth_code_btn:
						AppMain.getInstance().getStatDb().recordEvent("UI.Click.AccountSignUpAct.AuthCode");
						Analytics.onEvent(AccountSignUpAct.this, "AccountSignUpAct_AuthCode");
						final String btnPhone = account.getText().toString();
						if (!CommonUtils.isMobileNumber(btnPhone)) {
							Toast.makeText(AccountSignUpAct.this, AccountSignUpAct.this.getString(R.string.account_check_photo_alert), Toast.LENGTH_SHORT).show();
						} else if (!RequestThread.isNetworkAvailable(AccountSignUpAct.this)) {
							Toast.makeText(AccountSignUpAct.this, AccountSignUpAct.this.getString(R.string.internet_exception), Toast.LENGTH_SHORT).show();
						} else {
							// A cooldown still running from an earlier request skips the network
							// call and just re-enables the button with the failure toast.
							long remaining_time = AuthCodeHelper.remainingCooldown();
							if (remaining_time > 0) {
								resetAuthCodeButton();
							} else {
								try {
									JSONObject json_send = new JSONObject();
									json_send.put("phoneno", account.getText().toString());
									// The request body is {"phoneno": <number>}. Each outcome
									// updates the views only through postTask.
									AuthCodeHelper.requestAuthCode(json_send.toString(), new AuthCodeHelper.AuthCodeCallback() {
										@Override
										public void onSuccess(long remaining_time) {
											postTask(new CommonUtils.Callback() {
												@Override
												public void onResult() {
													// The remaining_time passed to onSuccess is not
													// used; the countdown length is read again from
													// AuthCodeHelper.remainingCooldown.
													startAuthCodeCountdown(AuthCodeHelper.remainingCooldown());
													Toast.makeText(AccountSignUpAct.this, getResources().getString(R.string.account_auth_code_get_suc), Toast.LENGTH_SHORT).show();
												}
											});
										}

										@Override
										public void onFailure() {
											postTask(new CommonUtils.Callback() {
												@Override
												public void onResult() {
													resetAuthCodeButton();
												}
											});
										}

										@Override
										public void onCooldown() {
											postTask(new CommonUtils.Callback() {
												@Override
												public void onResult() {
													resetAuthCodeButton();
												}
											});
										}
									});
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						break;

					case R.id.leftLayout:
						AppMain.getInstance().getStatDb().recordEvent("UI.Click.AccountSignUpAct.Back");
						Analytics.onEvent(AccountSignUpAct.this, "AccountSignUpAct_Back");
						onBackPressed();
						break;

					case R.id.rightLayout:
						AppMain.getInstance().getStatDb().recordEvent("UI.Click.AccountSignUpAct.Language");
						Analytics.onEvent(AccountSignUpAct.this, "AccountSignUpAct_Language");
						Intent referralIntent = new Intent(AccountSignUpAct.this, SettingsLanguageAct.class);
						startActivity(referralIntent);
						break;
				}
			}
		};
		// These registrations are what connect the views to the shared click listener above.
		findViewById(R.id.auth_code_btn).setOnClickListener(click);
		findViewById(R.id.leftLayout).setOnClickListener(click);
		findViewById(R.id.rightLayout).setOnClickListener(click);
		// The avatar caption starts hidden; setAvatar(null) shows it again.
		this.findViewById(R.id.icon_txt).setVisibility(View.GONE);
		signUp.setOnClickListener(click);
		this.findViewById(R.id.delete1).setOnClickListener(click);
		this.findViewById(R.id.delete2).setOnClickListener(click);
		this.findViewById(R.id.logIn).setOnClickListener(click);

		final View focusV = this.findViewById(R.id.focusV);
		// Stretch the tips area so that it reaches the bottom of the screen
		focusV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself on its first call, so the height is worked out once.
				// removeOnGlobalLayoutListener exists only from API 16, so older versions use the
				// deprecated name.
				if (Build.VERSION.SDK_INT >= 16)
					focusV.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				else
					focusV.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				int[] location = new int[2];
				focusV.getLocationOnScreen(location);
				LinearLayout.LayoutParams paramsV = (LinearLayout.LayoutParams)focusV.getLayoutParams();
				LinearLayout tipslayout = (LinearLayout)AccountSignUpAct.this.findViewById(R.id.tips).getParent();
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)tipslayout.getLayoutParams();
				// Height = screen height minus the bottom of focusV (including its bottom margin)
				// minus the tips layout's top margin. For example, 1920 - (1200 + 40 + 20) - 30 =
				// 630 pixels.
				params.height = CommonUtils.getScreenHeight(AccountSignUpAct.this) - (location[1]+focusV.getHeight()+paramsV.bottomMargin) - params.topMargin;
				tipslayout.setLayoutParams(params);
			}
		});


		// Reopening the screen while an earlier request's cooldown is still running restarts the
		// countdown for the time that is left.
		final long remaining_time = AuthCodeHelper.remainingCooldown();
		if (remaining_time > 0) {
			startAuthCodeCountdown(remaining_time);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Uses the same API 16 split as the layout listener above.
		if (globalLayoutListener != null) {
			if (Build.VERSION.SDK_INT >= 16)
				getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
			else
				getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
		}
	}

	@Override
	public void onBackPressed() {
		// Back always reports RESULT_OK with an empty Intent. Callers can tell a real sign-up
		// apart only by RESULT_KEY_SIGN_UP_OK.
		setResult(Activity.RESULT_OK, new Intent());
		finish();
	}

	/**
	 * Subtracts the space between the login button's bottom and the screen bottom from delta_y.
	 * For example, screen 1920, top 1700 and visible height 100 leave a gap of 120, so a delta of
	 * 300 becomes 180.
	 */
	private int getLoginBtnDelta(int delta_y) {
		View loginBtn = findViewById(R.id.logIn);

		Rect rect = new Rect();
		loginBtn.getGlobalVisibleRect(rect);

		int[] location = new int[2];
		loginBtn.getLocationOnScreen(location);

		// getGlobalVisibleRect gives only the visible part, so a button partly off screen counts
		// with its visible height.
		delta_y -= (CommonUtils.getScreenHeight(this)-location[1]-rect.height());
		return delta_y;
	}

	/**
	 * Changes the sign-up button's label to the in-progress text, shows the loading dialog and
	 * starts the "register" request. It returns false only when building the JSON fails; network
	 * results come back later through the listener.
	 */
	private boolean performSignUp(final String account, final String auth_code, final String pwd) {
		boolean valid = true;
		final String finalAccount = account;

		String txt = getResources().getString(R.string.account_sign_up_ing);
		final TextView signUp = (TextView)this.findViewById(R.id.signUp);
		signUp.setText(txt);

		final LoadingDialog loading_dialog = new LoadingDialog(AccountSignUpAct.this);

		loading_dialog.show();
		loading_dialog.setContentBackgroundColor(Color.TRANSPARENT);
		// The same dialog is moved to the login state by loginAccount and dismissed by whichever
		// step ends the flow.
		loading_dialog.setLoadingState(LoadingDialog.LoadingState.LOADING_SIGN_UP);

		try {
			// The request body is {"phoneno", "code", "pwd"}, taken from the already validated
			// field values.
			JSONStringer json_send = new JSONStringer();
			json_send
					.object()
					.key("phoneno").value(account)
					.key("code").value(auth_code)
					.key("pwd").value(pwd)
					.endObject();

			String url = "register";
			RequestThread request = new RequestThread(url, json_send.toString(), new RequestThread.ResponseListener() {
				@Override
				public boolean onResponse(String response) {
					try {
						// The button label is reset before the response code is checked, so it
						// changes back on both success and failure.
						postTask(new CommonUtils.Callback() {
							@Override
							public void onResult() {
								signUp.setText(AccountSignUpAct.this.getResources().getString(R.string.account_sign_up));
							}
						});

						JSONObject json_recv = new JSONObject(response);
						int code = json_recv.getInt("code");

						// Code 1000 means success. Any other code goes to showSignUpError, which
						// turns it into a toast through CommonUtils.getErrorMessage.
						if (code == 1000) {
							postTask(new CommonUtils.Callback() {
								@Override
								public void onResult() {
									Toast.makeText(AccountSignUpAct.this, getResources().getString(R.string.account_sign_up_success), Toast.LENGTH_SHORT).show();

									Intent result = new Intent();
									result.putExtra(RESULT_KEY_SIGN_UP_OK, true);
									result.putExtra("account", account);

									// The account record is saved before login, because
									// loginAccount loads it back to store the server's user id in
									// it.
									CommonUtils.Person person = new CommonUtils.Person(account, imagePath, "", finalAccount, CommonUtils.Gender.MALE, System.currentTimeMillis());
									AccountMngAct.saveAccountInfo(person);
									// Login runs from inside postTask, so its network check and
									// toast happen there.
									loginAccount(account, pwd, result, loading_dialog);
								}
							});
						}
						else {
							showSignUpError(loading_dialog, code);
						}
					} catch (JSONException e) {
						// A response that is not valid JSON, or has no integer "code", is reported
						// with code -1, the same value used for transport errors.
						showSignUpError(loading_dialog, -1);
						e.printStackTrace();
					}

					return false;
				}

				@Override
				public boolean onError(String msg) {
					showSignUpError(loading_dialog, -1);
					return false;
				}

				@Override
				public boolean onStreamReceived(InputStream is, int totalSize) {
					return false;
				}
			});
			request.start();
		} catch (JSONException e) {
			e.printStackTrace();
			valid = false;
		}

		return valid;
	}

	/**
	 * Dismisses the loading dialog and shows the message for code through postTask; every failure
	 * path of sign-up and login ends here.
	 */
	private void showSignUpError(final LoadingDialog loading_dialog, final int code) {
		postTask(new CommonUtils.Callback() {
			@Override
			public void onResult() {
				loading_dialog.dismiss();
				Toast.makeText(AccountSignUpAct.this, CommonUtils.getErrorMessage(code), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * The last step of every successful login: it turns back on the sync switches that
	 * loginAccount turned off, restarts the services if needed, remembers the current baby and
	 * returns the result.
	 */
	private void finishWithLogin(final String account, final String pwd, final LoadingDialog loading_dialog, final Intent result) {
		// Runs after handleLoginWithSync released the user data.
		AppMain.getInstance().getUserData();

		CloudSyncService.setSyncEnabled(true);
		CloudSyncService.setSyncPending(true);
		PictureSyncService.setSyncEnabled(true);
		SyncManager.getInstance().setPictureSyncAllowed(true);

		ReminderService.setReady(true);

		AppMain main = AppMain.getInstance();
		// The running check uses the full class name as text, so it must stay the same as the
		// service classes' real names.
		if (!main.isServiceRunning("com.lorsalix.mamamia.service.CloudSyncService"))
			main.startService(new Intent(main, CloudSyncService.class));
		if (!main.isServiceRunning("com.lorsalix.mamamia.service.PictureSyncService"))
			main.startService(new Intent(main, PictureSyncService.class));

		// A stored current baby id other than "-1" is copied to this account's last-baby key.
		String babyid = PreferenceStore.getInstance().getString("CURRENT_BABY_ID", "-1");
		if (!babyid.equals("-1")) {
			PreferenceStore.getInstance().putString(AccountMngAct.lastBabyKey(account), babyid);
		}

		// The caller receives the result Intent from performSignUp, possibly changed by
		// loginAccount, and the loading dialog is dismissed after finish.
		setResult(Activity.RESULT_OK, result);
		finish();
		loading_dialog.dismiss();
		Logger.error("TAG", "Login 5");

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK from the login screen is passed on and closes this screen; super is
		// still called for every result.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case REQUEST_CODE_LOG_IN:
					setResult(Activity.RESULT_OK, data);
					finish();
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A non-null bitmap is drawn as a round background with the caption and the foreground image
	 * cleared. A null bitmap brings back the caption and the launcher icon.
	 */
	public void setAvatar(Bitmap bitmap) {
		ImageView icon = (ImageView)findViewById(R.id.icon);
		View icon_txt = findViewById(R.id.icon_txt);
		if (bitmap != null) {
			icon_txt.setVisibility(View.GONE);
			icon.setImageBitmap(null);
			AppDialogs.setCircleBackground(icon, bitmap, 92);
		}
		else {
			icon_txt.setVisibility(View.VISIBLE);
			icon.setBackgroundDrawable(null);
			icon.setImageResource(R.mipmap.ic_launcher);
		}
	}

	/**
	 * Logs in with the new credentials as login type 1. It returns false when there is no network
	 * or the JSON cannot be built, and in both cases the sync path never starts.
	 */
	private boolean loginAccount(final String account, final String pwd, final Intent result, final LoadingDialog loading_dialog) {
		boolean valid = true;

		loading_dialog.setLoadingState(LoadingDialog.LoadingState.LOADING_LOGIN);
		// Without a network the flow stops here with the dialog dismissed; the account is already
		// registered at this point.
		if (!RequestThread.isNetworkAvailable(this)) {
			Toast.makeText(this, getString(R.string.internet_exception), Toast.LENGTH_SHORT).show();
			loading_dialog.dismiss();
			valid = false;
		} else {
			try {
				JSONStringer json_send = new JSONStringer();
				json_send
						.object()
						.key("account").value(account)
						.key("pwd").value(pwd)
						.key("type").value(1L)
						.endObject();

				final String url = "login";
				RequestThread requestThread = new RequestThread(url, json_send.toString(), new RequestThread.ResponseListener() {
					@Override
					public boolean onResponse(String response) {
						try {
							JSONObject json = new JSONObject(response);
							int code = json.getInt("code");
							if (code == 1000) {
								Logger.error("TAG","Login 1");

								JSONObject json_recv = new JSONObject(response);
								String token = json_recv.getString("token");
								// The token is stored under a key built from this account, so each
								// account keeps its own token.
								PreferenceStore.getInstance().putString(PreferenceStore.getInstance().getTokenKey(account), token);

								// Loads the record saved in performSignUp and saves it again with
								// userid as localId.
								CommonUtils.Person person = AccountMngAct.loadAccountInfo(account);
								person.localId = json_recv.getInt("userid");
								AccountMngAct.saveAccountInfo(person);

								// If a current account is already recorded, the new account's data
								// is saved, the caller gets "account" = "-1" in place of the phone
								// number, and the screen closes without the sync steps below.
								if (!PreferenceStore.getInstance().getString("SETTING_KEY_CUR_ACCOUNT", "-1").equals("-1")) {
									Logger.error("TAG","Login 2");

									postTask(new CommonUtils.Callback() {
										@Override
										public void onResult() {
											loading_dialog.dismiss();
											AccountMngAct.saveAccountData(account, pwd);
											result.putExtra("account", "-1");
											setResult(Activity.RESULT_OK, result);
											finish();
										}
									});
								}
								else {
									Logger.error("TAG","Login 3");

									// Local data only needs no sync when no account was used before and
									// there is just the default baby without any records
									boolean need2Sync = true;
									// Cases: with no saved accounts and user data present, zero
									// babies gives false; one baby whose id equals launchTime
									// gives true only if it has records; one baby with another id,
									// or two or more babies, stays true. With saved accounts, or
									// with no user data, the result is false.
									if (PreferenceStore.getInstance().getStringSet("SETTING_KEY_ACCOUNTS_SET", new TreeSet<String>()).size() == 0 && AppMain.getInstance().hasUserData()) {
										List<CommonUtils.Baby> babys = AppMain.getInstance().getUserData().getBabies();
										if (babys.size() <= 1) {
											if (babys.size() == 1) {
												if (babys.get(0).id.equals(MamaMiaCommon.launchTime)) {
													need2Sync = AppMain.getInstance().getUserData().getRecords(babys.get(0).id).size() > 0;
												}
											}
											else
												need2Sync = false;
										}
									}
									else
										need2Sync = false;
									// Copied to a final local so the anonymous sync callback can
									// read it.
									final boolean syncFirst = need2Sync;

									AccountMngAct.saveAccount(account, pwd);

									// Picture sync and reminders stay off while the account sync
									// runs; finishWithLogin turns them back on.
									PictureSyncService.setSyncEnabled(false);
									SyncManager.getInstance().setPictureSyncAllowed(false);
									ReminderService.setReady(false);

									// If a sync is already running, the callback is installed
									// before cancelSync, and the account sync then starts from
									// onSyncFinished instead of here. Otherwise it starts at once.
									if (SyncManager.getInstance().isSyncRunning()) {
										SyncManager.getInstance().setSyncCallback(new SyncManager.SyncCallback() {
											@Override
											public void onSyncFinished(boolean succeed, int code_oper) {
												Logger.error("TAG","Login 2-1");
												handleLoginWithSync(account, pwd, loading_dialog, result, syncFirst);
											}
										});
										CloudSyncService.setSyncEnabled(false);
										SyncManager.getInstance().cancelSync();
									}
									else {
										Logger.error("TAG","Login 2-2");
										CloudSyncService.setSyncEnabled(false);
										handleLoginWithSync(account, pwd, loading_dialog, result, syncFirst);
									}
								}
							}
							else
								showSignUpError(loading_dialog, json.getInt("code"));

						} catch (JSONException e) {
							showSignUpError(loading_dialog, -1);
							e.printStackTrace();
						}

						return false;
					}

					@Override
					public boolean onError(String msg) {
						showSignUpError(loading_dialog, -1);
						return false;
					}

					@Override
					public boolean onStreamReceived(InputStream is, int totalSize) {
						return false;
					}
				});
				requestThread.start();
			} catch (JSONException e) {
				e.printStackTrace();
				valid = false;
			}
		}

		return valid;
	}

	/**
	 * Releases the in-memory user data, registers the account-sync callback and only then starts
	 * the sync, so the callback is already in place when the sync reports back.
	 */
	private void handleLoginWithSync(final String account, final String pwd, final LoadingDialog loading_dialog, final Intent result, final boolean syncFirst) {
		AppMain.getInstance().releaseUserData();
		AccountSyncManager.setCallback(new AccountSyncManager.SyncCallback() {
			@Override
			public void onFinish() {
				Logger.error("TAG","Login 3-1");

				// On success, finishWithLogin runs through postTask.
				postTask(new CommonUtils.Callback() {
					@Override
					public void onResult() {
						finishWithLogin(account, pwd, loading_dialog, result);
					}
				});
			}

			@Override
			public void onError() {
				Logger.error("TAG","Login 3-2");

				postTask(new CommonUtils.Callback() {
					@Override
					public void onResult() {
						// On a sync error the dialog offers two choices, and both end in
						// finishWithLogin. The primary choice first calls
						// AccountSyncManager.resetLocalData; the secondary keeps the local data as
						// it is.
						AppDialogs.showNormalDialog(false, AccountSignUpAct.this,
								new AppDialogs.ChoiceCallback() {
									@Override
									public void onPrimary() {
										AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.AccountSignUpAct.SignUp.Dialog.Apply");
										Analytics.onEvent(AccountSignUpAct.this, "AccountSignUpAct_SignUp_Dialog_Apply");
										Logger.error("TAG","Login 4-1");
										AccountSyncManager.resetLocalData();
										finishWithLogin(account, pwd, loading_dialog, result);
									}

									@Override
									public void onSecondary() {
										Logger.error("TAG","Login 4-2");
										AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.AccountSignUpAct.SignUp.Dialog.Cancel");
										Analytics.onEvent(AccountSignUpAct.this, "AccountSignUpAct_SignUp_Dialog_Cancel");
										finishWithLogin(account, pwd, loading_dialog, result);
										// This runs after finishWithLogin has called finish, and
										// is skipped while reminderService is null, until the bind
										// completes or after onDestroy has cleared it.
										if (reminderService != null)
											reminderService.refresh();
									}
								},
								AccountSignUpAct.this.getString(R.string.warning_move_db),
								null
						);
					}
				});
			}
		});
		// syncFirst carries the need2Sync decision made in loginAccount.
		AccountSyncManager.syncAccount(account, pwd, syncFirst);
	}

}
