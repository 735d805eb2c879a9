/*
 * A bottom bar that holds feedback controls: a button that views feedback, a send button with a
 * text field and a checkbox, and an options button that opens a popup list. It registers itself as
 * the resize listener of the enclosing ResizeLayout, and each resize posts a message to a Handler
 * that swaps which controls are visible based on whether the height grew or shrank. Clicks on the
 * two feedback buttons and on popup rows all go to the single listener given to
 * setOnClickListener. The static fields set by getBottomNavLayout must be filled before
 * showOptionsDialog runs, because it uses them to place the popup.
 */
package com.alnorix.bestjoy.bjnote.exchange.circleme;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnorix.bestjoy.bjnote.R;

public class BottomNavLayout extends LinearLayout 
		implements ResizeLayout.OnResizeListener, 
		View.OnClickListener, AdapterView.OnItemClickListener{
	/**
	 * Matched by index with mOptionItem and mOptionItemIcon in getView, so the loaded string array
	 * must have at most four entries, in this order.
	 */
	private static String[] mOptionItemType = new String[]{"call", "sms", "boke", "weibo"};
	/**
	 * Stays null until showOptionsDialog loads it. OptionAdapter reads its length in its
	 * constructor, so it has to be loaded before the dialog is built.
	 */
	private String[] mOptionItem;
	private int[] mOptionItemIcon = new int[]{
			R.drawable.dadianh, R.drawable.faduanxin, R.drawable.boke, R.drawable.weibo};
	OnClickListener mCallback;
	private Button mViewFeedbackBtn;
	private Button mFeedbackBtn, mMoreOptionsBtn;
	private EditText mFeedbackInputView;
	private View mFeedbackLayout;
	private OptionDialog mOptionDialog;
	private CheckBox mCheckBox;
	private Context mContext;
	private ProgressBar mFeedbackProgressBar;
	/**
	 * Cleared by hideMoreOptionMenu so that later resizes never show the options button again.
	 */
	private boolean mIsNeedMoreOptionBtn = true;
	public String mBlog;
	public String mPhoneNumber;
	public String mWeibo;
	
	/**
	 * These are static, so every instance shares the values from the most recent
	 * getBottomNavLayout call; showOptionsDialog uses them as the popup anchor and offset.
	 */
	private static ResizeLayout mResizeLayout;
	private static BottomNavLayout mBottomNavLayout;
	
	public BottomNavLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	/**
	 * Overrides View's method and only stores the listener without registering it on this view, so
	 * the listener receives just the clicks forwarded by onClick and onItemClick.
	 */
	public void setOnClickListener(OnClickListener listener) {
		mCallback = listener;
	}
	
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		// The child views exist only once inflation finishes, so these fields stay null until this
		// runs.
		mViewFeedbackBtn = (Button) findViewById(R.id.button_view_feedback);
		mFeedbackBtn = (Button) findViewById(R.id.button_feedback);
		mMoreOptionsBtn = (Button) findViewById(R.id.button_option);
		mFeedbackInputView = (EditText) findViewById(R.id.input_liuyan);
		mCheckBox = (CheckBox) findViewById(R.id.checkbox);
		
		mViewFeedbackBtn.setOnClickListener(this);
		mFeedbackBtn.setOnClickListener(this);
		mMoreOptionsBtn.setOnClickListener(this);
		
		mFeedbackLayout = findViewById(R.id.feedback_layout);
		
		mFeedbackProgressBar = (ProgressBar)findViewById(R.id.button_view_feedback_progressbar);
		// Stays hidden until refresh shows it; setFeedbackCount hides it again.
		mFeedbackProgressBar.setVisibility(View.INVISIBLE);
	}
	
	public static BottomNavLayout getBottomNavLayout(Activity context) {
		// Finds the ResizeLayout in the activity, then finds the bar inside it, and subscribes the
		// bar to its size changes, which drive the Handler below.
		mResizeLayout = (ResizeLayout) context.findViewById(R.id.resizelayout);
		mBottomNavLayout = (BottomNavLayout) mResizeLayout.findViewById(R.id.bottom_nav_layout);
		mResizeLayout.setOnResizeListener(mBottomNavLayout);
		return mBottomNavLayout;
	}
	
	public boolean isPublicFeedback() {
		// A checked box means the feedback is private, so this returns false then.
		return !mCheckBox.isChecked();
	}
	
	public void hideMoreOptionMenu() {
		mIsNeedMoreOptionBtn = false;
		// Besides hiding the button now, the flag stops the resize handler from showing it again.
		mMoreOptionsBtn.setVisibility(View.GONE);
	}
	
	public void setWeibo(String weiboStr) {
		
	}
	
	/**
	 * Replaces the spinner that refresh started with the count; for example, 5 shows as "5".
	 */
	public void setFeedbackCount(int msgCount) {
		mFeedbackProgressBar.setVisibility(View.INVISIBLE);
		mViewFeedbackBtn.setText(String.valueOf(msgCount));
	}
	
	public void showFeedbackUI() {
		
	}
	
	public void hideFeedbackUI() {
		
	}
	
	public void refresh() {
		// Blanks the old count and shows the spinner until setFeedbackCount delivers a new value.
		mViewFeedbackBtn.setText("");
		mFeedbackProgressBar.setVisibility(View.VISIBLE);
	}
	/**
	 * MSG_RESIZE is the message code; BIGGER and SMALLER travel in arg1 to give the direction.
	 */
	private final static int MSG_RESIZE = 1;
	private final static int BIGGER = 1;
	private final static int SMALLER = 2;
	/**
	 * Created as a field with no Looper argument, so it is bound to the thread that builds the
	 * view, and each visibility swap runs in a later message instead of inside the resize
	 * callback.
	 */
	class InputHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RESIZE:
				// When the height grows, the send button and checkbox hide and the feedback layout
				// appears, plus the options button unless hideMoreOptionMenu was called; when it
				// shrinks, the reverse happens.
				if (msg.arg1 == BIGGER) {
					mFeedbackBtn.setVisibility(View.GONE);
					mCheckBox.setVisibility(View.GONE);
					mFeedbackLayout.setVisibility(View.VISIBLE);
					if (mIsNeedMoreOptionBtn){
						mMoreOptionsBtn.setVisibility(View.VISIBLE);
					}
				} else {
					mFeedbackBtn.setVisibility(View.VISIBLE);
					mCheckBox.setVisibility(View.VISIBLE);
					mFeedbackLayout.setVisibility(View.GONE);
					mMoreOptionsBtn.setVisibility(View.GONE);
				}
				break;
			}
			super.handleMessage(msg);
		}
	}
	
	private InputHandler mHandler = new InputHandler();
	@Override
	public void onResize(int w, int h, int oldw, int oldh) {
		// Equal heights also count as BIGGER; for example, oldh 800 and h 450 give SMALLER, while
		// 800 to 800 gives BIGGER.
		int change = BIGGER;
		if (h < oldh) {
			change = SMALLER;
		}
		Message msg = new Message();
		msg.what = MSG_RESIZE;
		msg.arg1 = change;
		mHandler.sendMessage(msg);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		// Both buttons fall through to the same forwarding. Only the send button is filtered, and
		// only when the trimmed text is empty: "   " trims to length 0 and returns early.
		case R.id.button_view_feedback:
		case R.id.button_feedback:
			// an empty feedback is not sent
			if (v.getId() == R.id.button_feedback && mFeedbackInputView.getText().toString().trim().length() == 0) {
				return;
			}
			if (mCallback != null) {
				mCallback.onClick(v);
			}
			break;
		case R.id.button_option:
			showOptionsDialog();
			break;
		}
	}
	
	/**
	 * Trims the same way onClick checks, so right after a forwarded send click this returns
	 * non-empty text.
	 */
	public String getFeedbackContent() {
		return mFeedbackInputView.getText().toString().trim();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mCallback != null) {
			mCallback.onClick(view);
		}
	}
	
	/**
	 * The item count is captured once, and the dialog that owns this adapter is cached, so the
	 * count stays fixed after the first showOptionsDialog.
	 */
	class OptionAdapter extends BaseAdapter {
		private Context _context;
		private int _count = 0;
		public OptionAdapter(Context context) {
			_context = context;
			_count = mOptionItem.length;
		}
		@Override
		public int getCount() {
			return _count;
		}

		@Override
		public Object getItem(int position) {
			return mOptionItem[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// New row views are inflated only when there is no recycled view; a recycled view
			// reuses the holder saved in its tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(_context).inflate(R.layout.option_dialog_icon_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder._imageView = (ImageView) convertView.findViewById(R.id.imageview);
				viewHolder._textView = (TextView) convertView.findViewById(R.id.textview);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder._textView.setText(mOptionItem[position]);
			// Set on every bind so that a recycled row carries the type of its current position.
			viewHolder._dataType = mOptionItemType[position];
			viewHolder._imageView.setImageResource(mOptionItemIcon[position]);
			return convertView;
		}
		
	}
	
	/**
	 * Attached to each row as its tag, which lets onItemClick's listener read _dataType from the
	 * clicked view.
	 */
	public static class ViewHolder {
		private TextView _textView;
		private ImageView _imageView;
		public String _dataType;
	}
	
	/**
	 * A focusable popup with a non-null background drawable, so a tap outside it or the Back key
	 * dismisses it.
	 */
	public class OptionDialog extends PopupWindow {
		private Context _context;
		private ListView _listView;
		
		public OptionDialog(Context context) {
			super(context);
			_context = context;
			View optionContentView = LayoutInflater.from(_context).inflate(R.layout.option_dialog, null);
			_listView = (ListView) optionContentView.findViewById(android.R.id.list);
			_listView.setAdapter(new OptionAdapter(context));
			_listView.setOnItemClickListener(BottomNavLayout.this);
			setFocusable(true);
			// PopupWindow takes this width in pixels.
			setWidth(150);
			setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
			setBackgroundDrawable(new BitmapDrawable());
			setContentView(optionContentView);
		}
	}
	
	/**
	 * Loads the items before the dialog is built because its adapter reads them, and reuses the
	 * dialog afterwards. It is placed at the bottom-right of the ResizeLayout, raised by the bar
	 * height plus 2 pixels; for example, a 96-pixel bar gives a y offset of 98.
	 */
	public void showOptionsDialog() {
		if (mOptionItem == null) {
			mOptionItem = mContext.getResources().getStringArray(R.array.button_circle_nav_items);
		}
		if (mOptionDialog == null) {
			mOptionDialog = new OptionDialog(mContext);
		}
		mOptionDialog.showAtLocation(mResizeLayout, Gravity.BOTTOM | Gravity.RIGHT, 0, mBottomNavLayout.getHeight() + 2);
	}
}
