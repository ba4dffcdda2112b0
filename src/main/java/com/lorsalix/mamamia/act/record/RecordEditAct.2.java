package com.lorsalix.mamamia.act.record;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.ImageChooserAct;
import com.lorsalix.mamamia.broadcast.BroadcastUtil;
import com.lorsalix.mamamia.service.TickerRemindService;
import com.lorsalix.mamamia.service.TimeTickerService;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.util.AppDialogs;
import com.lorsalix.mamamia.util.TagManager;
import com.lorsalix.mamamia.util.ThemeDrawables;
import java.util.HashSet;
import java.util.Set;

/**
 * Editor for a single record. The layout, the timers and the value pickers all depend on
 * recordType, which holds a string resource id (R.string.record_*), and on whether recordData.done
 * is set.
 */
public class RecordEditAct extends ImageChooserAct{

    // 1 = left value view, 2 = right value view
    private static byte pickTarget;
    
    private String babyId;
    private CommonUtils.Baby baby;
    private CommonUtils.Record recordData;
	private String recordId;
	private int recordType;
	private String className;

	private boolean isNewRecord;


    private String recordTag;
    private String lastValue;
	private boolean measureChanged = false;
	
	private long startTime;
	/**
	 * -1 means no end time has been set.
	 */
	private long endTime = -1L;
	/**
	 * Durations for the left and right sides in milliseconds, stored as "left#right".
	 */
	private String currentDurations = "0#0";
	private String amounts="0#0";

	private View focusView;
	private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
	private boolean keyboardShown;

	private BroadcastUtil broadcastUtil;
	private TimeTickerService tickerService;
	private ServiceConnection tickerConnection;

	/**
	 * Read from preferences when the activity is constructed. This holds the set of record types
	 * whose timers are still running.
	 */
	private Set<String> goingRecordTypes = PreferenceStore.getInstance().getStringSet("GOING_RECORD_TYPE", new HashSet<String>());

	/**
	 * This default measure is used when a record carries none.
	 */
	public static final float DEFAULT_MEASURE = 50.0F;

	public static final String NURSING_TICKER_PAUSED_KEY = "NURSING_TICKER_PAUSED";
	public static final String PUMPING_TICKER_PAUSED_KEY = "PUMPING_TICKER_PAUSED";


	private TagAdapter adapter;


	private void initCaption() {

        final TextView right = (TextView) findViewById(R.id.rightText);
        ImageView rightIcon = (ImageView) findViewById(R.id.rightIcon);
        right.setVisibility(View.VISIBLE);
        rightIcon.setVisibility(View.VISIBLE);
        right.setTextColor(ThemeDrawables.buildThemeTextColorList(true));

        ImageView back = (ImageView) findViewById(R.id.leftIcon);
        back.setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_back));

        rightIcon.setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_delete_small));

        // A new timed record hides the delete action and shows the flow action instead.
        if(isTimedRecordType() && TextUtils.isEmpty(recordId)) {
            findViewById(R.id.rightLayout).setVisibility(View.INVISIBLE);
            findViewById(R.id.rightLayoutFlow).setVisibility(View.VISIBLE);
            TextView rightLayoutFlow = (TextView) findViewById(R.id.rightLayoutFlow).findViewById(R.id.rightTextFlow);
            rightLayoutFlow.setVisibility(View.VISIBLE);
            rightLayoutFlow.setTextColor(ThemeDrawables.buildThemeTextColorList(true));
        }

        findViewById(R.id.leftLayout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The first tap only removes focus from the note. A second tap is needed to go
				// back.
				if (clearNoteFocus()) {
				} else {
					AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Back.Normal");
					Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Back_RecEditBackType");
					onBackPressed();
				}
			}
		});

        findViewById(R.id.rightLayout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// As with back, a tap while the note has focus only clears that focus.
				if(clearNoteFocus()){
				}else {
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Del");
					AppDialogs.showNormalDialog(false, RecordEditAct.this, new AppDialogs.ChoiceCallback() {
						
						@Override
						public void onSecondary() {
							AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Del.Pop.Cancel");
							Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Del_Pop_Cancel");
						}
						
						@Override
						public void onPrimary() {
							AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Del.Pop.Del");
							Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Del_Pop_Del");
							if (isTimedRecordType()) {
								if (tickerService != null) {
									if (TextUtils.isEmpty(recordId)) {
										tickerService.removeSlot(recordId);
									}
									else{
										tickerService.removeSlot(recordData.id);
									}
									if (goingRecordTypes.size() > 0) {
										// Running types are stored by their displayed string, not
										// by resource id, so a change of locale yields a different
										// key.
										goingRecordTypes.remove(getString(recordType));
										PreferenceStore.getInstance().putStringSet("GOING_RECORD_TYPE", goingRecordTypes);
									}
								}
								// The active reminder is dropped by record type, even when the
								// ticker service is not bound.
								TickerRemindService.activeReminders.remove(recordData.type);
							}
							try {
								// An id of "-1" means the record was never stored, so no reminder
								// is cancelled and no delete is issued.
								if (recordData.id.compareTo("-1") != 0 && AppMain.getInstance().hasUserData()) {
                                    TickerRemindService.cancelReminder(recordData.id);
									AppMain.getInstance().getUserData().deleteRecord(recordData.id).getErrorCode();
								}
							} catch (Exception e) {
								Logger.error(className, "Exception e: " + e.getMessage());
								return;
							} finally {
								Intent it = new Intent();
								it.putExtra("record", recordData);
								it.putExtra("delete", true);
								setResult(RESULT_OK, it);
								finish();
							}
						}
					}, String.format(getString(R.string.record_delete_alert), getString(recordData.done ? R.string.record_txt : R.string.record_task_txt)), null);
				}
			}
		});

		TextView tv = (TextView) findViewById(R.id.captionTitle);
		tv.setText(recordType);
	}

	private void saveRecord() {
		recordData.startTime = startTime;
		boolean isTimedRecord = false;
		// Only nursing and pumping records that are unfinished and have refId "-1" count as
		// running timers here. Every other record keeps the endTime chosen in the editor.
		if ((recordType == R.string.record_nursing || recordType == R.string.record_pumping) && recordData.refId.equals("-1") && !recordData.done) {
			isTimedRecord = true;
		}
		if (!isTimedRecord) {
			recordData.endTime = endTime;
		} else if (isTimedRecord) {
			// durations are kept as "left#right" in milliseconds; add the time elapsed on the active side
			long[] ts = {0L, 0L};
			long curTime2 = System.currentTimeMillis();
			String[] durations = currentDurations.split("#");
			ts[0] = Long.valueOf(durations[0]);
			ts[1] = Long.valueOf(durations[1]);

			// An endTime of -1 means no span is running yet, so neither side gains time.
			if (recordData.endTime != -1L) {
				if (recordData.side == 0) {
					ts[0] += curTime2 - recordData.endTime;
				} else {
					ts[1] += curTime2 - recordData.endTime;
				}
			} else {
				if (recordData.side == 0) {
					ts[0] += 0L;
				} else {
					ts[1] += 0L;
				}
			}
			currentDurations = ts[0] + "#" + ts[1];
			recordData.durations = currentDurations;
			recordData.endTime = curTime2;
			endTime = curTime2;
		}

        recordData.tag = recordTag;
        recordData.note = lastValue;
        // This overwrites durations again for every record type, including the non-timed ones,
        // with currentDurations.
        recordData.durations = currentDurations;

		try {
			boolean fSuccess = false;
			// The flag clears after the first insert attempt whenever user data exists, whatever
			// the error code. Later saves then go through updateRecord.
			if (isNewRecord) {
				if (AppMain.getInstance().hasUserData()) {
					if (AppMain.getInstance().getUserData().insertRecord(recordData).getErrorCode() == 0) {
						fSuccess = true;
					}
					isNewRecord = false;
				}
			} else {
				if (AppMain.getInstance().hasUserData()) {
					fSuccess = (AppMain.getInstance().getUserData().updateRecord(recordData).getErrorCode() == 0) ? true
							: false;
				}
				// reload the measure kept with the stored record
				if (fSuccess && AppMain.getInstance().hasUserData()) {
					CommonUtils.Record old = AppMain.getInstance().getUserData().getRecord(recordData.id);
					if (old != null)
						recordData.measure = old.measure;
				}
			}
			if (fSuccess) {
				// The placeholder "not set yet" tag id is never remembered as the last tag.
				if (!String.valueOf(TagManager.TagEnums.TagNotSetYet.RECORD_TAG_NOT_SET_YET.getId()).equals(recordData.tag)) {
					rememberLastTag(recordData.type.getValue(), recordData.tag);
				}
				if (recordData.type == CommonUtils.RecordType.RECORD_PUMPING) {
					// A value of -1.0F marks "no value entered" and is not remembered. Only
					// pumping also remembers its option.
					if (recordData.value != -1.0F) {
						rememberLastValue(recordData.type.getValue(), recordData.value);
					}
					rememberLastOption(recordData.type.getValue(), recordData.option);
				} else {
					if (recordData.value != -1.0F) {
						rememberLastValue(recordData.type.getValue(), recordData.value);
					}
				}
			}
		} catch (Exception e) {
			Logger.error(className, "Exception e: " + e.getMessage());
		}
    }
	/**
	 * The save is run through runDeferred rather than inside the text callback itself.
	 */
	private void saveRecordDeferred() {
		runDeferred(new CommonUtils.Callback() {
			@Override
			public void onResult() {
				saveRecord();
			}
		});
	}

	private void inflateContentLayout() {
		FrameLayout contentLayout = (FrameLayout) findViewById(R.id.contentLayout);
		// This placeholder View stays in place if recordType matches no case, so the content area
		// ends up empty.
		View layout = new View(this);
		FrameLayout.LayoutParams sllp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		LayoutInflater li = LayoutInflater.from(this);
		switch (recordType) {
		case R.string.record_temperature:
			layout = li.inflate(R.layout.layout_edit_record_body_temperature, null);
			break;
		case R.string.record_weight:
			layout = li.inflate(R.layout.layout_edit_record_weight, null);
			break;
		case R.string.record_height:
			layout = li.inflate(R.layout.layout_edit_record_height, null);
			break;
		case R.string.record_chest_size:
			layout = li.inflate(R.layout.layout_edit_record_chest_circum, null);
			break;
		case R.string.record_head_size:
			layout = li.inflate(R.layout.layout_edit_record_head_circum, null);
			break;
		case R.string.record_sleep:
			if (!recordData.done) {
				layout = li.inflate(R.layout.layout_edit_record_sleeping, null);
			} else {
				layout = li.inflate(R.layout.layout_edit_record_sleeping_done, null);
			}
			break;
		case R.string.record_nursing:
			if (!recordData.done) {
				layout = li.inflate(R.layout.layout_edit_record_breast_feeding, null);
			} else {
				layout = li.inflate(R.layout.layout_edit_record_breast_feeding_done, null);
			}
			break;
		case R.string.record_pumping:
			if (!recordData.done) {
				layout = li.inflate(R.layout.layout_edit_record_pumping, null);
			} else {
				layout = li.inflate(R.layout.layout_edit_record_pumping_done, null);
			}
			break;
		case R.string.record_bottle:
			layout = li.inflate(R.layout.layout_edit_record_bottle_feeding, null);
			break;
		case R.string.record_solid:
			layout = li.inflate(R.layout.layout_edit_record_feeding, null);
			break;
		case R.string.record_diaper:
			layout = li.inflate(R.layout.layout_edit_record_diapering, null);
			break;
		case R.string.record_activity:
			if (!recordData.done) {
				layout = li.inflate(R.layout.layout_edit_record_playing, null);
			} else {
				layout = li.inflate(R.layout.layout_edit_record_playing_done, null);
			}
			break;
		case R.string.record_milestone_event:
			layout = li.inflate(R.layout.layout_edit_record_achievement, null);
			break;
		case R.string.record_edu:
			layout = li.inflate(R.layout.layout_edit_record_edu, null);
			break;
		case R.string.record_medicine:
			layout = li.inflate(R.layout.layout_edit_record_medicine, null);
			break;
		case R.string.record_vaccine:
			layout = li.inflate(R.layout.layout_edit_record_take_vaccine, null);
			break;
		case R.string.record_doctor_visit:
			layout = li.inflate(R.layout.layout_edit_record_see_a_doctor, null);
			break;
		case R.string.record_note:
			layout = li.inflate(R.layout.layout_edit_record_memorandum, null);
			break;
		case R.string.record_procedure:
			layout = li.inflate(R.layout.layout_edit_record_regular_attendance, null);
			break;
		case R.string.record_health:
			layout = li.inflate(R.layout.layout_edit_record_health_status, null);
			break;
		case R.string.record_usual_care:
			layout = li.inflate(R.layout.layout_edit_record_usual_care, null);
			break;
		case R.string.record_mood:
			layout = li.inflate(R.layout.layout_edit_record_emotion, null);
			break;
		}
		layout.setLayoutParams(sllp);
		contentLayout.addView(layout);

		// This must run after addView, because it looks up views that exist only in the inflated
		// layout.
		checkRunningTask();

		if (isNewRecord) {
			// Reminders are scheduled only for a timed record that has just been created.
			if (isTimedRecordType()) {
				scheduleVitalReminders();
			}
			// Another record of this type is already running. Cancelling finishes the activity,
			// while applying restarts the ticker and resets the start time to now.
			if (goingRecordTypes.contains(getString(recordType))) {
				AppDialogs.showNormalDialog(false, this, new AppDialogs.ChoiceCallback() {
					
					@Override
					public void onSecondary() {
						AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Pop.Cancel");
						finish();
					}
					
					@Override
					public void onPrimary() {
						AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Pop.Apply");
						startTicker();
						startTime = System.currentTimeMillis();
						TextView dateAndTimeI = (TextView) findViewById(R.id.dateAndTimeI);
						dateAndTimeI.setText(CommonUtils.formatDateTime(RecordEditAct.this, startTime));
						updateTimerViews();
					}
				}, null, null);
			}
		}

		findViewById(R.id.caption).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent motionevent) {
				// Returning true consumes the touch only when note focus was actually cleared.
				return clearNoteFocus();
			}
		});
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Tag chooser result. An empty tag leaves recordTag unchanged, but the result is still
            // applied.
            case 1001:
                if (resultCode == RESULT_OK) {
                    String strChoose = data.getStringExtra("tag");
                    if (!TextUtils.isEmpty(strChoose))
                        recordTag = TagManager.getInstance().resolveTag(recordData.type, strChoose);
                    applyTagResult(new Intent[]{data});
                }
                break;


            // Measure picker result. Only the extra is read here, not the result code. The value
            // views are rebound, and the picker view is then clicked again so its editor reopens.
            case 1002:

                measureChanged = data.getBooleanExtra("measureChanged", false);
                if (isTimedRecordType() && recordData.done) {
                    switch (recordType) {
                        case R.string.record_pumping:
                            bindDoneAmounts();
                            break;
                    }
                } else if (isTimedRecordType()) {
                    switch (recordType) {
                        case R.string.record_pumping:
                            bindRunningAmounts();
                            break;
                    }
                } else {
                    switch (recordType) {
                        case R.string.record_temperature:
                            bindTemperatureValue(0, 37.5F);
                            break;
                        case R.string.record_weight:
                            setupWeightValue();
                            break;
                        case R.string.record_height:
                            setupHeightValue();
                            break;
                        case R.string.record_chest_size:
                            setupCircumferenceValue();
                            break;
                        case R.string.record_head_size:
                            setupCircumferenceValue();
                            break;
                        case R.string.record_bottle:
                            bindLiquidValue();
                            break;
                        case R.string.record_solid:
                            bindAppetiteValue();
                            break;
                    }
                }

                // View.callOnClick exists only from API 15. Older versions fall back to
                // performClick.
                if(Build.VERSION.SDK_INT>=15) {
                    if (recordData.type == CommonUtils.RecordType.RECORD_PUMPING) {
                        if(recordData.done){
                            if(pickTarget==1){
                                findViewById(R.id.done_left_fl_value).callOnClick();
                            }else if(pickTarget==2){
                                findViewById(R.id.done_right_fl_value).callOnClick();
                            }
                        } else {
                            if(pickTarget==1)
                                findViewById(R.id.left_fl_value).callOnClick();
                            else if(pickTarget==2)
                                findViewById(R.id.right_fl_value).callOnClick();
                        }
                    } else {
                        // For single-value records the clickable view is the first child of the
                        // parent that holds R.id.value.
                        ViewGroup tt = (ViewGroup) (findViewById(R.id.value).getParent());
                        tt.getChildAt(0).callOnClick();
                    }
                } else {
                    if (recordData.type == CommonUtils.RecordType.RECORD_PUMPING) {
                        if(recordData.done){
                            if(pickTarget==1){
                                findViewById(R.id.done_left_fl_value).performClick();
                            }else if(pickTarget==2){
                                findViewById(R.id.done_right_fl_value).performClick();
                            }
                        } else {
                            if(pickTarget==1)
                                findViewById(R.id.left_fl_value).performClick();
                            else if(pickTarget==2)
                                findViewById(R.id.right_fl_value).performClick();
                        }
                    } else {
                        ViewGroup tt = (ViewGroup) (findViewById(R.id.value).getParent());
                        tt.getChildAt(0).performClick();
                    }
                }


                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
	}

	public void checkRunningTask() {

	    //setup photo buttons.
	    setupPhotoButtons();

	    //setup time row.
        bindTimeRow();

	    //setup tag button.
	    setupTagButton();

        // Finished timed records show a static summary, while unfinished ones get live timer
        // controls plus an edit button. Non-timed records bind a value picker instead.
        if (isTimedRecordType() && recordData.done) {

            switch (recordType) {
                case R.string.record_sleep: 
                    reset();
                    break;
                case R.string.record_nursing:
                    setupRecordViews();
                    break;
                case R.string.record_pumping:
                    setupRecordViews();
                    break;
                case R.string.record_activity:
                    reset();
                    break;
            }
        } else if (isTimedRecordType()) {
            
            switch (recordType) {
                case R.string.record_sleep: 
                    setupCenterTimer();
                    break;
                case R.string.record_nursing:
                    setupTimerButtons();
                    break;
                case R.string.record_pumping:
                    restoreTimerState();
                    break;
                case R.string.record_activity:
                    setupCenterTimer();
                    break;
            }
            
            setupEditButton();
            
        } else {
            switch (recordType) {
                case R.string.record_temperature:
                    // 37.5F is passed as the temperature value the picker starts from.
                    bindTemperatureValue(0, 37.5F);
                    break;
                case R.string.record_weight:
                    setupWeightValue();
                    break;
                case R.string.record_height:
                    setupHeightValue();
                    break;
                case R.string.record_chest_size:
                    setupCircumferenceValue();
                    break;
                case R.string.record_head_size:
                    setupCircumferenceValue();
                    break;
                case R.string.record_bottle:
                    bindLiquidValue();
                    break;
                case R.string.record_solid:
                    bindAppetiteValue();
                    break;
            }

        }

		// bind note remark
		final EditText note = (EditText) findViewById(R.id.note);
		if (this.recordType == R.string.record_diaper) {
			note.setHint(R.string.record_remark_diaper);
		} else if (this.recordType == R.string.record_pumping) {
			note.setHint(R.string.record_remark_pumping);
		} else if (this.recordType == R.string.record_activity) {
			note.setHint(R.string.record_remark_activity);
		} else if (this.recordType == R.string.record_milestone_event) {
			note.setHint(R.string.record_remark_milestone_event);
		} 

		// bind note layout
		View vl = findViewById(R.id.noteVL);
		vl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearNoteFocus();
			}
		});
		
		TextView dti = (TextView) findViewById(R.id.dateAndTimeITxt);
		// The note uses the same text size as the date and time label, converted from px to sp.
		note.setTextSize(CommonUtils.pxToSp(this, dti.getTextSize()));
		if (!TextUtils.isEmpty(recordData.note))
			note.setText(recordData.note);

		note.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				lastValue = note.getText().toString();
				// Only a running timed record that is already stored autosaves while its note is
				// typed. New records wait for an explicit save.
				if(isTimedRecordType() && !isNewRecord && !recordData.done){
					saveRecordDeferred();
				}

			}
		});

		// adjustNoteLayout runs after the note text is set, so the layout matches the initial
		// content.
		adjustNoteLayout();

		findViewById(R.id.scrollRoot).setVerticalScrollBarEnabled(false);
	}
    
}
