package com.lorsalix.mamamia.act.record;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.CommonUtils.Baby;
import com.lorsalix.mamamia.CommonUtils.Record;
import com.lorsalix.mamamia.CommonUtils.RecordTypes;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.ImageChooserAct;
import com.lorsalix.mamamia.service.TimeTickerService;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.uiCustomVs.view.other.UITagCheckTxtView;
import com.lorsalix.mamamia.uiCustomVs.view.picker.UIPickerView;
import com.lorsalix.mamamia.util.AppDialogs;
import com.lorsalix.mamamia.util.ImageUtils;
import com.lorsalix.mamamia.util.MeasureUtils;
import com.lorsalix.mamamia.util.MeasureUtils.LiquidFoodUnit;
import com.lorsalix.mamamia.util.MeasureUtils.SolidFoodUnit;
import com.lorsalix.mamamia.util.MeasureUtils.TemperatureUnit;
import com.lorsalix.mamamia.util.TagManager;
import com.lorsalix.mamamia.util.ThemeDrawables;
import com.lorsalix.mamamia.util.ThemeDrawables.ThemeColors;

/**
 * Activity that edits a single record. recordData holds the values being edited and recordCopy
 * holds a second Record. Whenever a default value is filled in, both are given the same value.
 * Timed records that are still running (not new, not done) are saved deferred on each edit instead
 * of waiting for an explicit save.
 */
public class RecordEditAct extends ImageChooserAct
{
	public static final String PUMPING_TICKER_PAUSED_KEY	= "PUMPING_TICKER_PAUSED";
	public static final String NURSING_TICKER_PAUSED_KEY	= "NURSING_TICKER_PAUSED";
	public static final float DEFAULT_MEASURE				= 50f;

	private boolean isNewRecord;
	private int recordType; 
	private String recordTag;	
	private Record recordData;
	private Record recordCopy;
	private long startTime;
	private long endTime = -1;

	private Baby baby;
	private TimeTickerService tickerService;
		
	/**
	 * These two fields hold two numbers joined by '#', starting at "0#0".
	 */
	private String currentDurations= "0#0";
	private String amounts 			= "0#0";
	private String lastValue;
	
	private void bindTemperatureValue(final int title, final float defaultValue)
	{
		final TemperatureUnit unit = MeasureUtils.temperatureUnitFromId(
			PreferenceStore.getInstance().getInt("KEY_TEMPERATURE_MEAS", 0));
		final float values[] = new float[1];
		// A value of -1 means the record has no value yet. The default replaces it in both
		// recordData and recordCopy, so filling in the default does not count as a user change.
		values[0] = recordData.value == -1 ? defaultValue : recordData.value;
		if (recordData.value == -1) {
			recordData.value = values[0];
			recordCopy.value = values[0];
		}
		
		final TextView tvValue = (TextView)findViewById(R.id.value);
		
		if (tvValue!=null){
			tvValue.setText(MeasureUtils.formatRecordEntry(RecordEditAct.this,recordData));
			((ViewGroup)tvValue.getParent()).getChildAt(0) //获取tvValue父容器布局的第一个view
					.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeColors.getQuinaryColor(), 0));
			((ViewGroup)tvValue.getParent()).getChildAt(0)
				.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						if(clearNoteFocus())
							return;
						AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordEditAct." + RecordTypes.getStatName(recordType) + ".Value.Pop");
						Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Value_Pop");
						// The picker works in the displayed unit, but values[0] is kept in
						// Celsius. For Fahrenheit the value is converted and rounded to one
						// decimal before the picker opens.
						float preciseValue = unit == TemperatureUnit.F ? 
								Float.valueOf(CommonUtils.createDecimalFormatForDigits(1).format(MeasureUtils.celsiusToFahrenheit(values[0]))): values[0];
						AppDialogs.showTemperaturePicker(RecordEditAct.this, title, unit , preciseValue,
								"UI.Click.Select.RecordEditAct." + RecordTypes.getStatName(recordType) + ".Value.Pop.", recordType, new UIPickerView.OnFloatPickedListener()
						{
							public void onFloatPicked(float valuePicked)
							{
								// The picked value is rounded to one decimal and ".0" is stripped
								// before it is compared with the chart maximum. A pick above the
								// maximum is rejected.
								float f1 = Float.parseFloat(CommonUtils.createDecimalFormatForDigits(1).format(valuePicked).replace(".0", ""));
								float max = MeasureUtils.getChartMax(recordType);
								if (f1-max > 0) {
									// value is set to max only long enough to format the limit
									// text for the toast, then restored. After that the picker is
									// reopened by clicking the row again.
									float lastValue = recordData.value;
									recordData.value = max;
									String limit = MeasureUtils.formatRecordEntry(RecordEditAct.this,recordData);
									Toast.makeText(RecordEditAct.this, 
											String.format(getString(R.string.meas_unit_limit_alert), limit),
											Toast.LENGTH_SHORT).show();
									recordData.value = lastValue;
									((ViewGroup)tvValue.getParent()).getChildAt(0)
										.performClick();
								} else {
									// values[0] is updated as well, so the next time the picker
									// opens it starts from the accepted value.
									recordData.value = values[0] = valuePicked;
								
									tvValue.setText(MeasureUtils.formatRecordEntry(RecordEditAct.this,recordData));
								
									if (isTimedRecordType() && !isNewRecord && !recordData.isDone)
										saveRecordDeferred();
								}
							}
						});
					}
				});
			TextView tvValueTitle = (TextView) findViewById(R.id.valueTitle);
			if (tvValueTitle != null) {
				tvValueTitle.setVisibility(View.VISIBLE);
				// The title is chosen by comparing against the exact default passed in. Defaults
				// other than 37.5 and 42.0 keep whatever title the layout already shows.
				if (defaultValue == 37.5f) {
					tvValueTitle.setText(getResources().getString(R.string.record_value_name_body_temperature));
				} else if (defaultValue == 42.0f) {
					tvValueTitle.setText(getResources().getString(R.string.record_value_name_water_temperature));
				}
			}
		}
	}
	
	private void bindAppetiteValue()
	{
		final SolidFoodUnit unit = MeasureUtils.solidUnitFromId(
				PreferenceStore.getInstance().getInt("KEY_SOLID_FOOD_MEAS", 0));
		// If the record has no value yet, the default of 50 is filled in, in grams.
		final float defaultValue = 50;
			
		final float values[] = new float[1];
		values[0] = recordData.value == -1 ? defaultValue : recordData.value;
		if (recordData.value == -1) {
			recordData.value = values[0];
			recordCopy.value = values[0];
		}
		
		final TextView tvValue = (TextView)findViewById(R.id.value);
		if (tvValue!=null){
			tvValue.setText(MeasureUtils.formatRecordEntry(RecordEditAct.this,recordData));
			((ViewGroup)tvValue.getParent()).getChildAt(0) //获取tvValue父容器布局的第一个view
					.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeColors.getQuinaryColor(), 0));
			((ViewGroup)tvValue.getParent()).getChildAt(0)
				.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						if(clearNoteFocus())
							return;
						AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordEditAct." + RecordTypes.getStatName(recordType) + ".Value.Pop");
						Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Value_Pop");
						//食物单位转换
						float preciseValue = unit == SolidFoodUnit.OZ ? 
								Float.valueOf(CommonUtils.createDecimalFormatForDigits(1).format(MeasureUtils.gramToOz(values[0]))): values[0];
						AppDialogs.showSolidFoodPicker(RecordEditAct.this,unit, preciseValue,
								"UI.Click.Select.RecordEditAct." + RecordTypes.getStatName(recordType) + ".Value.Pop.", recordType, new UIPickerView.OnFloatPickedListener()
						{
							public void onFloatPicked(float valuePicked)
							{
								float f1 = Float.parseFloat(CommonUtils.createDecimalFormatForDigits(1).format(valuePicked).replace(".0", ""));
								float max = MeasureUtils.getChartMax(recordType);
								if (f1-max > 0) {
									float lastValue = recordData.value;
									recordData.value = max;
									String limit = MeasureUtils.formatRecordEntry(RecordEditAct.this,recordData);
									Toast.makeText(RecordEditAct.this, 
											String.format(getString(R.string.meas_unit_limit_alert), limit),
											Toast.LENGTH_SHORT).show();
									recordData.value = lastValue;
									((ViewGroup)tvValue.getParent()).getChildAt(0)
										.performClick();
								} else {
									recordData.value = values[0] = valuePicked;
									
									tvValue.setText(MeasureUtils.formatRecordEntry(RecordEditAct.this,recordData));
								}
							}
						});
					}
				});
			TextView tvValueTitle = (TextView) findViewById(R.id.valueTitle);
			if (tvValueTitle != null) {
				tvValueTitle.setVisibility(View.VISIBLE);
				tvValueTitle.setText(getResources().getString(R.string.record_value_name_appetite));
			}
		}
	}
	
	private void bindLiquidValue()
	{
		final LiquidFoodUnit unit = MeasureUtils.liquidUnitFromId(
				PreferenceStore.getInstance().getInt("KEY_LIQUID_FOOD_MEAS", 0));
		final float defaultValue = 50;
			
		final float values[] = new float[1];
		values[0] = recordData.value == -1 ? defaultValue : recordData.value;
		if (recordData.value == -1) {
			recordData.value = values[0];
			recordCopy.value = values[0];
		}
		
		final TextView tvValue = (TextView)findViewById(R.id.value);
		if (tvValue!=null){
			tvValue.setText(MeasureUtils.formatRecordEntry(RecordEditAct.this,recordData));
			((ViewGroup)tvValue.getParent()).getChildAt(0) //获取tvValue父容器布局的第一个view
					.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeColors.getQuinaryColor(), 0));
			((ViewGroup)tvValue.getParent()).getChildAt(0)
				.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						if(clearNoteFocus())
							return;
						AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordEditAct." + RecordTypes.getStatName(recordType) + ".Value.Pop");
						Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Value_Pop");
						// For OZ the stored millilitre value is converted and rounded to one
						// decimal for the picker.
						float preciseValue = unit==LiquidFoodUnit.OZ ?
								Float.valueOf(CommonUtils.createDecimalFormatForDigits(1).format(MeasureUtils.mlToOz(values[0]))):values[0];
						AppDialogs.showLiquidPicker(RecordEditAct.this, unit, preciseValue,
								"UI.Click.Select.RecordEditAct." + RecordTypes.getStatName(recordType) + ".Value.Pop.", recordType, new UIPickerView.OnFloatPickedListener()
						{
							public void onFloatPicked(float valuePicked)
							{
								float f1 = Float.parseFloat(CommonUtils.createDecimalFormatForDigits(1).format(valuePicked).replace(".0", ""));
								float max = MeasureUtils.getChartMax(recordType);
								if (f1-max > 0) {
									float lastValue = recordData.value;
									recordData.value = max;
									String limit = MeasureUtils.formatRecordEntry(RecordEditAct.this,recordData);
									Toast.makeText(RecordEditAct.this, 
											String.format(getString(R.string.meas_unit_limit_alert), limit),
											Toast.LENGTH_SHORT).show();
									recordData.value = lastValue;
									((ViewGroup)tvValue.getParent()).getChildAt(0)
										.performClick();
								} else {
									recordData.value = values[0] = valuePicked;
									
									tvValue.setText(MeasureUtils.formatRecordEntry(RecordEditAct.this,recordData));
									if (isTimedRecordType() && !isNewRecord && !recordData.isDone)
										saveRecordDeferred();
								}
							}
						});
					}
				});
			// Only bottle records show a value title here. It uses the same appetite string as
			// bindAppetiteValue.
			if (recordType == R.string.record_bottle) {
				TextView tvValueTitle = (TextView) findViewById(R.id.valueTitle);
				if (tvValueTitle != null) {
					tvValueTitle.setVisibility(View.VISIBLE);
					tvValueTitle.setText(getResources().getString(R.string.record_value_name_appetite));
				}
			}
		}		
	}
	
	private void bindTimeRow()
	{
		final TextView tvBegin	= (TextView)findViewById(R.id.dateAndTimeI);
		TextView tvBeginTxt = (TextView)findViewById(R.id.dateAndTimeITxt);
		final TextView tvEnd	= (TextView)findViewById(R.id.dateAndTimeII);
		
		if (tvBegin!=null)
		{
			// The start time can be changed only for records that are not timed, or for timed
			// records that are already done. A running timer keeps its start time.
			if (!isTimedRecordType() || recordData.isDone)
			{
 				((ViewGroup)tvBegin.getParent().getParent()).getChildAt(0) //取的是包含beginTime的总容器的第一个区域
					.setOnClickListener(new View.OnClickListener()					
					{
						public void onClick(View v)
						{
							if(clearNoteFocus())
								return;
							AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordEditAct." + RecordTypes.getStatName(recordType) + ".StartTime.Pop");	
							Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_StartTime_Pop");
							AppDialogs.showDateTimePicker(RecordEditAct.this, startTime, "UI.Click.Select.RecordEditAct." + RecordTypes.getStatName(recordType) + ".StartTime.Pop.",false ,
									new UIPickerView.OnTimePickedListener()
							{
								public void onTimePicked(long timeStamp)
								{
									// 按UTC+8的自然日比较
									if((baby.birthday + 28800000L) / 86400000L >
										(28800000L + timeStamp) / 86400000L)
									{
										Toast.makeText(RecordEditAct.this, 
												String.format(getString(R.string.warning_tick_timer_fmt), RecordEditAct.this.getString(R.string.time_picker_begin)),
												Toast.LENGTH_SHORT).show();
										((ViewGroup)tvBegin.getParent().getParent()).getChildAt(0).performClick();
									}
									else if (timeStamp > System.currentTimeMillis())
									{
										Toast.makeText(RecordEditAct.this, getString(R.string.time_picker_alert), Toast.LENGTH_SHORT).show();
										((ViewGroup)tvBegin.getParent().getParent()).getChildAt(0).performClick();
									}
									else setStartTime(timeStamp);
								}
							});
						}
					});
				((ViewGroup)tvBegin.getParent().getParent()).getChildAt(0)
					.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeColors.getQuinaryColor(), 0));
			}
			
			tvBegin.setText(CommonUtils.formatDateTime(RecordEditAct.this,startTime));
		}
		
		if (tvEnd!=null)
		{
			// These stats are counted each time the row is bound, not when the end-time row is
			// clicked.
			AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordEditAct." + RecordTypes.getStatName(recordType) + ".EndTime.Pop");	
			Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_EndTime_Pop");
			((ViewGroup)tvEnd.getParent().getParent()).getChildAt(0)
					.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if(clearNoteFocus())
						return;
					AppDialogs.showDateTimePicker(RecordEditAct.this, endTime, "UI.Click.Select.RecordEditAct." + RecordTypes.getStatName(recordType) + ".EndTime.Pop.", false,
							new UIPickerView.OnTimePickedListener()
					{
						public void onTimePicked(long timeStamp)
						{
							// 按UTC+8的自然日比较
							if((baby.birthday + 28800000L) / 86400000L >
									(28800000L + timeStamp) / 86400000L)
							{
								Toast.makeText(RecordEditAct.this, 
										String.format(getString(R.string.warning_tick_timer_fmt), RecordEditAct.this.getString(R.string.time_picker_end)),
										Toast.LENGTH_SHORT).show();
								((ViewGroup)tvEnd.getParent().getParent()).getChildAt(0).performClick();
							}
							else if (timeStamp > System.currentTimeMillis())
							{
								Toast.makeText(RecordEditAct.this, getString(R.string.time_picker_alert), Toast.LENGTH_SHORT).show();
								((ViewGroup)tvEnd.getParent().getParent()).getChildAt(0).performClick();
							}
							else setEndTime(timeStamp);
						}
					});
				}
			});
			((ViewGroup)tvEnd.getParent().getParent()).getChildAt(0)
				.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeColors.getQuinaryColor(), 0));
			
			// An end time of -1 means none is set, so the end falls back to startTime and the
			// duration shows as 0.
			endTime = recordData == null || recordData.endTime == -1 ? startTime : recordData.endTime;
			tvEnd.setText(CommonUtils.formatDateTime(RecordEditAct.this,endTime));
			// 更新总时间
			int t = (int)(endTime/60000 - startTime/60000);
			TextView tvSum = (TextView)findViewById(R.id.done_time_sum);
			String unit = getString(t>1 ? (R.string.time_plural_minute) : (t==1 ? R.string.time_minute : R.string.time_minute_less));
			StringBuilder	dur	= new StringBuilder();
			dur.append(t == 0 ? "" : t);
			tvSum.setText(String.format(getString(R.string.record_use_time_fmt), 
					dur, unit));
		}
		
		if (isTimedRecordType())
		{
			// tvBeginTxt is not null-checked here, unlike tvBegin and tvEnd.
			tvBeginTxt.setText(R.string.record_begin);
		}
	}
	
	/**
	 * A null bitmap hides the edit button and shows the "new picture" button. The circle radius is
	 * half of the smaller side of the button or of the bitmap, whichever is smaller, with a border
	 * of 4.
	 */
	public void setPicture(Bitmap bm)
	{
		ImageButton	bEdit = (ImageButton)findViewById(R.id.editPic);
		View		bNew = findViewById(R.id.newPic);
		if (bm!=null)
		{
			bEdit.setVisibility(View.VISIBLE);
			bEdit.setBackgroundDrawable(new BitmapDrawable(
					ImageUtils.toCircleWithBorder(bm, true, 4, 
							Math.min(Math.min(bEdit.getWidth(), bEdit.getHeight())/2, Math.min(bm.getWidth(), bm.getHeight())/2) )));

			bNew.setVisibility(View.INVISIBLE);
		}
		else
		{
			bEdit.setVisibility(View.INVISIBLE);
			bEdit.setBackgroundDrawable(null);
			bNew.setVisibility(View.VISIBLE);
		}
		
		// A running timed record is saved deferred after the picture changes.
		if (isTimedRecordType() && !isNewRecord && !recordData.isDone){
			saveRecordDeferred();
		}
	}

	public void applyTag(String tag)
	{
		if (isTimedRecordType() && !isNewRecord && !recordData.isDone)
			saveRecordDeferred();
		// recordTag stores the resolved tag id. The tag string itself is used below only to match
		// the displayed chips.
		recordTag = TagManager.getInstance().resolveTagId(recordData.type,tag);
		LinearLayout bindLayout = (LinearLayout) ((View)findViewById(R.id.tagEdit).getParent())
				.findViewById(R.id.bindLayout);
		UITagCheckTxtView checkTxt = null;
		// A tag written as "[name]" is matched against a chip whose text is "name*". For example,
		// "[abc]" becomes "abc*".
		if(tag.startsWith("[") && (tag.endsWith("]"))) {
			String preTag = tag.substring(1,tag.length() - 1);
			preTag += '*';
			tag = preTag;
		}
		
		// At most the exactly matching chip stays checked and all the others are unchecked. If no
		// chip matches, every chip ends up unchecked and there is no scroll.
		for(int i = 0;i < bindLayout.getChildCount();i++) {
			UITagCheckTxtView child = (UITagCheckTxtView) bindLayout.getChildAt(i);
			if(0== child.getText().toString().compareTo(tag)) {
				child.setChecked(true);
				checkTxt = child;
			} else 
				child.setChecked(false);
		}
		if(checkTxt == null) return;
		// The layout is requested before scrolling so that the chip's x and y position is used
		// when scrolling the horizontal strip.
		checkTxt.requestLayout();
		((HorizontalScrollView)bindLayout.getParent()).smoothScrollTo((int)checkTxt.getX(), (int)checkTxt.getY());
	}

	/**
	 * Converts milliseconds to two strings, minutes and seconds. Each is padded to two digits and
	 * any fraction of a second is dropped. For example, 125999 ms gives {"02", "05"}. Minutes
	 * above 99 are not capped, so 6000000 ms gives "100".
	 */
	private String[] splitMinutesSeconds(long timer)
	{
		long totalSeconds	= timer / 1000;
		long minutes 		= totalSeconds / 60;
		long seconds 		= totalSeconds % 60;
			
		return new String[]{ (minutes < 10 ? "0" + minutes : String.valueOf(minutes)),
				(seconds < 10 ? "0" + seconds : String.valueOf(seconds)) };
	}
}
