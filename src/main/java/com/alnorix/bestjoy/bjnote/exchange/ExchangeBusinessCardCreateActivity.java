/*
 * Lets the user publish an exchange topic for a business card, using the bid, tel and password
 * extras that createIntent packs and checkIntent reads back. The user picks how long the exchange
 * stays open: one of three fixed values, or a custom date from the date button. They also enter a
 * topic subject and place and pick a topic date and time. mCalendar and mTopicCalendar hold the
 * picked moments; the picker callbacks check them against a 30-day window and set the two validity
 * flags. Saving builds a request URL from all of this and runs CreateAsyncTask, which shows a
 * progress dialog, reads the `<status>` tag from the reply, shows a result message and leaves the
 * screen.
 */
package com.alnorix.bestjoy.bjnote.exchange;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import com.alnorix.bestjoy.bjnote.BJfileApp;
import com.alnorix.bestjoy.bjnote.CommonButtonTitleActivity;
import com.alnorix.bestjoy.bjnote.Contents;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.utils.DateUtils;
import com.alnorix.bestjoy.bjnote.utils.NetworkUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;

public class ExchangeBusinessCardCreateActivity extends CommonButtonTitleActivity implements
		RadioGroup.OnCheckedChangeListener {
	private static final String TAG = "ExchangeBusinessCardCreateActivity";
	private Button mSetDateBtn;
	private ContentResolver mCr;
	private String mMMStr, mTelStr, mPasswordStr;
	private Calendar mCalendar;
	private View mRefreshingLock;
	/**
	 * 1000*60*60*24 = 86,400,000 fits in int, so the int product widens to long without loss.
	 */
	private static final long DAY_IN_MILIS = 1000 * 60 * 60 * 24;
	private ProgressDialog mCreateDialog;
	/**
	 * Captures the first run of word characters inside a status tag; compiled once and shared by
	 * every task.
	 */
	private static Pattern mCreateStatus = Pattern.compile("<status>(\\w+)</status>");
	
	/**
	 * Set to true by setDate and to false when a picked expiry date falls outside the window.
	 */
	private boolean mIsDateValid = true;
	/**
	 * Same role for the topic date and time, reset by setTopicDate.
	 */
	private boolean mIsTopicDateValid = true;
	
	private RadioGroup mRadioGroup;
	private RadioButton mRadioBtn1, mRadioBtn2, mRadioBtn3, mRadioBtn4;
	private Calendar mTopicCalendar;
	private EditText mTopicSubjectEdit, mTopicPlaceEdit;
	private Button mTopicTime, mTopicDate;
	/**
	 * Fixed at initView time and used as "today" for topic checks, so a screen left open across
	 * midnight still measures from the earlier day.
	 */
	private Calendar mTodayCalendar;
	// A null entry means the date chosen with the date button is used instead
	private static String[] mRadioBtnValues = {
		"10", "30", "60", null
	};
	/**
	 * Index into mRadioBtnValues kept in step by onCheckedChanged; 0 picks "10" until the user
	 * changes it.
	 */
	private int mRadioBtnSelectedPos = 0;
	private CreateAsyncTask mCreateAsyncTask;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isFinishing()) {
			setContentView(R.layout.exchange_create_activity_v2);
			mCr = getContentResolver();
			initView();
			setTitle(R.string.app_exchange_bc_create);
		}
	}
	@Override
	protected boolean checkIntent(Intent intent) {
		boolean ok = false;
		if (intent == null) {
			DebugLogger.logE(TAG, "no finded intent");
		} else {
			mMMStr = intent.getStringExtra("bid");
			mTelStr = intent.getStringExtra("tel");
			mPasswordStr = intent.getStringExtra("password");
			// All three extras must be non-empty; the log line below prints only whether the
			// password is empty, never its value.
			ok = !TextUtils.isEmpty(mMMStr) && !TextUtils.isEmpty(mTelStr) && !TextUtils.isEmpty(mPasswordStr);
			if (!ok) {
				DebugLogger.logE(TAG, "intent has mm "+mMMStr+" tel "+mTelStr+" password empty "+TextUtils.isEmpty(mPasswordStr));
			}
		}
		return ok;
	}
	private void initView() {
		mRefreshBtn = (Button)findViewById(R.id.button_refresh); 
		mRefreshBtn.setText(R.string.button_view_exchange_bc_history);
		mRefreshBtn.setVisibility(View.VISIBLE);
		mRefreshBtn.setText(R.string.button_back);
		
		mBackBtn = (Button)findViewById(R.id.button_back);
		mBackBtn.setText(R.string.button_save);
		mRefreshingLock = findViewById(R.id.refreshingLock);
		
		mSetDateBtn = (Button)findViewById(R.id.button_set_date);
		mSetDateBtn.setOnClickListener(this);
		// Starts at the current moment, so the expiry button first shows today's date and weekday.
		mCalendar = Calendar.getInstance();
		mCalendar.setTime(new Date());
		setDate(mCalendar);
		
		mTopicSubjectEdit = (EditText)findViewById(R.id.exchange_topic_subject);
		mTopicPlaceEdit = (EditText)findViewById(R.id.exchange_topic_place);
		
		mTopicTime = (Button)findViewById(R.id.exchange_topic_time);
		mTopicDate = (Button)findViewById(R.id.exchange_topic_date);
		mTopicTime.setOnClickListener(this);
		mTopicDate.setOnClickListener(this);
		mTopicCalendar = Calendar.getInstance();
		mTopicCalendar.setTime(new Date());
		setTopicDate(mTopicCalendar);
		
		mRadioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		
		mRadioBtn1 = (RadioButton) findViewById(R.id.radiobutton1);
		mRadioBtn2 = (RadioButton) findViewById(R.id.radiobutton2);
		mRadioBtn3 = (RadioButton) findViewById(R.id.radiobutton3);
		mRadioBtn4 = (RadioButton) findViewById(R.id.radiobutton4);
		
		mRadioGroup.setOnCheckedChangeListener(this);
		mTodayCalendar = Calendar.getInstance();
		mTodayCalendar.setTime(new Date());
		
	}
	private void initCreateDatePickerDialog() {
		// The chosen day is compared with mCalendar, not with today, and mCalendar is replaced on
		// success. Later picks are therefore measured from the last accepted date.
		DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				Calendar calendarPickerData = Calendar.getInstance();
				// getInstance carries the current time of day, so the difference is close to whole
				// days. For example, picking the same day gives 0 and is accepted, the next day
				// gives 1, and yesterday gives -1 and is rejected.
				calendarPickerData.set(year, monthOfYear, dayOfMonth);
				
				long duration = calendarPickerData.getTimeInMillis() - mCalendar.getTimeInMillis();
				long dayDuration = duration / DAY_IN_MILIS;
				DebugLogger.logContactAsyncDownload(TAG, "CreateDatePicker onDateSet diff of day "+dayDuration);
				// Only 0 to 29 whole days pass; exactly 30 days ahead gives 30 and is refused,
				// leaving mCalendar unchanged.
				if (dayDuration >= 0 && dayDuration < 30) {
					DebugLogger.logContactAsyncDownload(TAG, "set duration of date "+dayDuration);
					mCalendar = calendarPickerData;
					setDate(mCalendar);
				} else {
					mIsDateValid = false;
					BJfileApp.getInstance().showMessage(R.string.msg_exchange_bc_invalidate_time);
				}
				
			}
		}, 
		mCalendar.get(Calendar.YEAR), 
		mCalendar.get(Calendar.MONTH), 
		mCalendar.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}
	
	private void setTopicDate(Calendar calendar) {
		mIsTopicDateValid = true;
		mTopicDate.setText(DateUtils.TOPIC_DATE_TIME_FORMAT.format(calendar.getTime()));
		mTopicTime.setText(DateUtils.TOPIC_TIME_FORMAT.format(calendar.getTime()));
	}
	
	private void setDate(Calendar calendar) {
		// Marks the expiry date as accepted before showing it, so an earlier rejected pick no
		// longer counts once a good one is set.
		mIsDateValid = true;
		
		StringBuilder builder = new StringBuilder();
		String date = DateUtils.TOPIC_DATE_TIME_FORMAT.format(calendar.getTime());
		// Button label is the formatted date followed by a space and the weekday name from
		// DateUtils.
		builder.append(date).append(" ").append(DateUtils.getInstance().getWeekDay(calendar));
		mSetDateBtn.setText(builder.toString());
		
	}
	
	private void showRefreshingLocked(boolean locked) {
		// The lock view is shown or hidden here; the methods shown never call this helper.
		mRefreshingLock.setVisibility(locked ? View.VISIBLE : View.GONE);
	}

	/**
	 * Extra keys must match the ones checkIntent reads: "bid", "tel" and "password".
	 */
	public static Intent createIntent(Context context, String mmStr, String telStr,
			String passwordStr) {
		Intent intent = new Intent(context, ExchangeBusinessCardCreateActivity.class);
		intent.putExtra("bid", mmStr);
		intent.putExtra("tel", telStr);
		intent.putExtra("password", passwordStr);
		return intent;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_refresh:
			finish();
			break;
		case R.id.button_back:
			if (mIsDateValid | mIsTopicDateValid) {
				createBcAsync();
			} else {
				BJfileApp.getInstance().showMessage(R.string.msg_exchange_bc_invalidate_time);
			}
			break;
		case R.id.button_set_date:
			initCreateDatePickerDialog();
			break;
		case R.id.exchange_topic_date:
			initTopicDatePickerDialog();
			break;
		case R.id.exchange_topic_time:
			initTopicTimePickerDialog();
			break;
		default:
			break;
		}

	}

	private void initTopicDatePickerDialog() {
		DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				Calendar calendarPickerData = Calendar.getInstance();
				// Keeps the hour and minute already chosen for the topic, so changing the day does
				// not reset the time.
				calendarPickerData.set(year, monthOfYear, dayOfMonth, mTopicCalendar.get(Calendar.HOUR_OF_DAY), mTopicCalendar.get(Calendar.MINUTE));
				long duration = calendarPickerData.getTimeInMillis() - mTodayCalendar.getTimeInMillis();
				// Java division truncates toward zero. So today with an hour two hours past gives
				// -7,200,000 / 86,400,000 = 0 and is still accepted; only a full day or more in
				// the past turns negative.
				long dayDuration = duration / DAY_IN_MILIS;
				DebugLogger.logContactAsyncDownload(TAG, "TopicDatePicker onDateSet diff of day "+dayDuration);
				if (dayDuration >= 0 && dayDuration < 30) {
					DebugLogger.logContactAsyncDownload(TAG, "TopicDatePicker set duration of year "+year+" monthOfYear "+monthOfYear+" dayOfMonth "+dayOfMonth);
					// Only year, month and day are copied back; the hour and minute already in
					// mTopicCalendar stay as they are.
					mTopicCalendar.set(year, monthOfYear, dayOfMonth);
					setTopicDate(mTopicCalendar);
				} else {
					mIsTopicDateValid = false;
					BJfileApp.getInstance().showMessage(R.string.msg_exchange_bc_invalidate_time);
				}
				
				
			}
		}, 
		mTopicCalendar.get(Calendar.YEAR), 
		mTopicCalendar.get(Calendar.MONTH), 
		mTopicCalendar.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}

	private void initTopicTimePickerDialog() {
		TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				Calendar calendarPickerData = Calendar.getInstance();
				// Combines the topic's current day with the new hour and minute, so the window
				// check sees the full moment.
				calendarPickerData.set(
						mTopicCalendar.get(Calendar.YEAR), 
						mTopicCalendar.get(Calendar.MONTH), 
						mTopicCalendar.get(Calendar.DAY_OF_MONTH), 
						hourOfDay, minute
						);
				long duration = calendarPickerData.getTimeInMillis() - mTodayCalendar.getTimeInMillis();
				long dayDuration = duration / DAY_IN_MILIS;
				DebugLogger.logContactAsyncDownload(TAG, "TopicTimePicker onTimeSet diff of day "+dayDuration);
				if (dayDuration >= 0 && dayDuration < 30) {
					DebugLogger.logContactAsyncDownload(TAG, "onTimeSet set duration hourOfDay "+hourOfDay+" minute "+minute);
					// Hour and minute are set in place on mTopicCalendar rather than replacing it,
					// so the chosen date survives.
					mTopicCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
					mTopicCalendar.set(Calendar.MINUTE, minute);
					setTopicDate(mTopicCalendar);
				} else {
					mIsTopicDateValid = false;
					BJfileApp.getInstance().showMessage(R.string.msg_exchange_bc_invalidate_time);
				}
				
				
			}
		}, 
		mTopicCalendar.get(Calendar.HOUR_OF_DAY),
		mTopicCalendar.get(Calendar.MINUTE), 
		true);
		dialog.show();
	}
	
    private void createBcAsync() {
    	// Position 3 maps to null and means "use the custom date". The other positions send the
    	// fixed string "10", "30" or "60" as the date parameter.
    	boolean specifiedDate = mRadioBtnValues[mRadioBtnSelectedPos] == null;
    	String date = specifiedDate ? DateUtils.TOPIC_CREATE_DATE_FORMAT.format(mCalendar.getTime()) : mRadioBtnValues[mRadioBtnSelectedPos];
		// Subject and place are sent as typed; an empty field yields an empty string, not null.
		String createBcUrl = Contents.MingDang.buildCreateExchangeBC(mMMStr,
				mPasswordStr, 
				mTelStr, 
				date, 
				mTopicSubjectEdit.getText().toString(), 
				DateUtils.TOPIC_CREATE_DATE_TIME_FORMAT.format(mTopicCalendar.getTime()),
				mTopicPlaceEdit.getText().toString());

		// A request still pending or running is cancelled before a new one starts, so only the
		// latest save reports back.
		if (mCreateAsyncTask != null && mCreateAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			mCreateAsyncTask.cancel(true);
			mCreateAsyncTask = null;
		}
		// The progress dialog is built once and reused on later saves.
		if (mCreateDialog == null) {
			mCreateDialog = ProgressDialog.show(ExchangeBusinessCardCreateActivity.this,
					getString(R.string.dialog_alert_title),
					getString(R.string.msg_create_exchange_topic));
		} else {
			mCreateDialog.show();
		}
		mCreateAsyncTask = new CreateAsyncTask();
		mCreateAsyncTask.execute(createBcUrl);
	
    }
    
    @Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Maps each radio button id to its slot in mRadioBtnValues; an unknown id falls back to
		// slot 0.
		switch (checkedId) {
		case R.id.radiobutton1:
			mRadioBtnSelectedPos = 0;
			break;
		case R.id.radiobutton2:
			mRadioBtnSelectedPos = 1;
		break;
		case R.id.radiobutton3:
			mRadioBtnSelectedPos = 2;
		break;
		case R.id.radiobutton4:
			mRadioBtnSelectedPos = 3;
		break;

		default:
			mRadioBtnSelectedPos = 0;
			break;
		}
	}
    /**
     * Takes the request URL as its only parameter and reports true only for a confirmed create. It
     * runs the network call off the UI thread and posts the outcome back to the activity.
     */
    private class CreateAsyncTask extends AsyncTask<String, Void, Boolean> {
        
		/**
		 * Filled only when an exception is caught, so a null value means the request completed but
		 * did not report success.
		 */
		private String errorMsg;

		@Override
        protected Boolean doInBackground(String... params) {
			boolean ok = false;
			HttpResponse httpResponse;
			try {
				// Only params[0] is used; createBcAsync always passes exactly one URL.
				httpResponse = NetworkUtils.openContectionLockedV2(params[0]);
				final int httpStatus = httpResponse.getStatusLine()
						.getStatusCode();
				DebugLogger.logContactAsyncDownload(TAG, "httpStatus "
						+ httpStatus);

				// A non-OK HTTP status leaves ok false without reading the body and without
				// setting errorMsg.
				if (NetworkUtils.httpStatusOk(httpStatus)) {
					
					
					String createResponse = NetworkUtils.getContentFromInput(httpResponse.getEntity().getContent());
					DebugLogger.logContactAsyncDownload(TAG, "getContentFromInput "+createResponse);
					
					
					if (createResponse != null) {
						Matcher m = mCreateStatus.matcher(createResponse);
						// Only the first status tag counts, and the result is true only when its
						// text equals "sucessed" exactly. A missing tag or any other word yields
						// false.
						if (m.find()) {
							String status = m.group(1);
							DebugLogger.logContactAsyncDownload(TAG,
									"createExchangeBC status " + status);
							ok = "sucessed".equals(status);
						}
					}

				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				ok = false;
				errorMsg = e.getMessage();
			} catch (IOException e) {
				e.printStackTrace();
				ok = false;
				errorMsg = e.getMessage();
			}
			
			return Boolean.valueOf(ok);
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            super.onPostExecute(ok);
            if (mCreateDialog != null) {
            	mCreateDialog.dismiss();
            }
            if (ok) {
            	BJfileApp.getInstance().showMessage(R.string.msg_create_exchange_topic_success);
            } else {
            	// There are three failure messages. A plain failure with no exception gets the
            	// generic text. An exception with an empty message gets the "unknown" text.
            	// Otherwise the exception message is shown as is, and a null message falls back to
            	// the generic text.
            	if (errorMsg == null) {
            		BJfileApp.getInstance().showMessage(R.string.msg_create_exchange_topic_failed);
            	} else {
            		if (errorMsg.length() == 0) {
            			errorMsg = ExchangeBusinessCardCreateActivity.this.getString(R.string.msg_create_exchange_topic_failed_unknown);
            		}
            		BJfileApp.getInstance().showMessage(errorMsg);
            	}
            	
            }
            // Leaves the screen after every completed request, whether it succeeded or failed.
            ExchangeBusinessCardCreateActivity.this.onBackPressed();
        }
        
        @Override
        protected void onCancelled() {
        	super.onCancelled();
        	if (mCreateDialog != null) {
        		mCreateDialog.dismiss();
        	}
        }

	}
}
