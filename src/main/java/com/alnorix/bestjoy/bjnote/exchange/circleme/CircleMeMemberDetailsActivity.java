/*
 * Shows one circle member's details: a contact preview, a photo grid, a full-size photo overlay, a
 * bottom bar with links and call/SMS actions, and posting and counting of feedback. Each onResume
 * that is due starts QueryServiceTask and a feedback query. On its first run QueryServiceTask
 * shows the rows cached in the content provider, then fetches from the server, saves the result
 * and shows it again. When that task finishes it registers mHandler with NotifyRegistrant. While
 * the overlay is open, the handler opens the selected photo when a notification for it arrives.
 * The static mPhotos and mSelectedPos hold the list and position that the overlay, the handler and
 * the back key read.
 */
package com.alnorix.bestjoy.bjnote.exchange.circleme;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.alnorix.bestjoy.bjnote.BJfileApp;
import com.alnorix.bestjoy.bjnote.CommonButtonTitleActivity;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.account.BjnoteAccountsManager;
import com.alnorix.bestjoy.bjnote.exchange.InfoInterface;
import com.alnorix.bestjoy.bjnote.exchange.MMContentLayout;
import com.alnorix.bestjoy.bjnote.exchange.PageInfo;
import com.alnorix.bestjoy.bjnote.provider.BjnoteContent;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerUtils;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerUtilsV2;
import com.alnorix.bestjoy.bjnote.utils.NetworkUtils;
import com.alnorix.bestjoy.bjnote.utils.NotifyRegistrant;
import com.alnorix.bestjoy.bjnote.utils.Query;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

/**
 * Needs the four intent extras that checkIntent reads; createIntent at the end builds them with
 * matching keys. Grid item clicks arrive in onItemClick, and every other click goes through
 * onClick.
 */
public class CircleMeMemberDetailsActivity extends CommonButtonTitleActivity implements AdapterView.OnItemClickListener {
	private static final String TAG = "CircleMeMemberDetailsActivity";
	private String mMM;
	/**
	 * Class name passed as the token argument to MMContentLayout.setMm.
	 */
	private static final String TOKEN = CircleMeMemberDetailsActivity.class.getName();
	private MMContentLayout mMMContetLayout;

	/**
	 * Set in onCreate and cleared by the first QueryServiceTask run. While it is true, onResume
	 * always queries, and the task reads the local cache before the network.
	 */
	protected boolean mFirstinit = false;
	/**
	 * Set in onDestroy so that a query finishing later does not register mHandler again.
	 */
	protected boolean mDestroyed = false;
	
	/**
	 * Stamped at the end of every QueryServiceTask, whether it succeeded or failed, and compared
	 * by onResume.
	 */
	protected long mLastRefreshTime;
	/**
	 * 10 * 60 * 1000 = 600000 ms. A resume 9 minutes after the last refresh does not query; one at
	 * 11 minutes does.
	 */
	protected static final int MAX_REFRESH_TIME = 10 * 60 * 1000;//10 分钟后自动更新基础数据
	
	private PullToRefreshGridView mPullToRefreshGridView;
	private GridView mGridView;
	
	private Query mQuery;
	private ContentResolver mContentResolver;
	private CircleMemberDetailPhotoInfoAdapter mAdapter;
	private TextView mEmptyView;
	
	/**
	 * Request code for MemberFeedbackActivity, whose result may carry "feedbackCount".
	 */
	private static final int REQUEST_CODE_FEEDBACK_FINISH = 1000;
	
	/**
	 * Newest rows first, by descending _id.
	 */
	private static final String SORT_BY_ID = "_id desc";
	
	
	
	protected View mLoadMoreFootView;
	
	/**
	 * Photo info parsed from the latest local cursor. It is read by onPostExecute for the count
	 * and by the weibo and blog clicks.
	 */
	private CircleMemberDetailPhotoInfo mCircleMemberDetailPhotoInfo;
	
	/**
	 * The photo info shown before the latest server update. It is compared with the new one to
	 * find photos whose cached thumbnails should be deleted.
	 */
	private CircleMemberDetailPhotoInfo mLastCircleMemberDetailPhotoInfo;
	
	private Button mPhotoBtn;
	
	private TextView mPhotoCountView;
	private BottomNavLayout mBottomNavLayout;
	private String mName;
	private String mPMD;
	private String mQMD;
	
	
	private QueryServerFeedbackTask mQueryServerFeedbackTask;
	
	private boolean mIsMyCardPreview = false;
	
	
	private FrameLayout mLoadLayout;
	
	private ImageView mLoadImageView;
	private ImageView mUnuseImageView;
	private ProgressBar mLoadProgressBar;
	
	/**
	 * Index into mPhotos of the photo in the overlay; hideLoadLayout resets it to 0.
	 */
	public static int mSelectedPos = 0;
	
	private Handler mHandler;
	
	/**
	 * True while the overlay is visible. It gates the handler and keeps onResume from dropping
	 * mPhotos.
	 */
	private boolean mIsLoad = false;
	
	/**
	 * False while a feedback query runs; the view-feedback button does nothing until the query
	 * completes.
	 */
	private boolean mIsLoadFeedback = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the activity is already finishing after super.onCreate, all setup is skipped.
		if (!isFinishing()) {
			DebugLogger.logD(TAG, "onCreate()");
			setContentView(R.layout.circle_member_details_main_activity);
			setTitle(mName);
			mContentResolver = getContentResolver();
			// The labels are crossed on purpose: onClick maps button_back to saveToContact and
			// button_refresh to onBackPressed, which matches these texts.
			mBackBtn.setText(R.string.button_download_card);
			mRefreshBtn.setText(R.string.button_back);
			mMMContetLayout = MMContentLayout.findMMContetLayout(this);
			mMMContetLayout.setMm(TOKEN, mMM, null);
			mMMContetLayout.loadMmPreviewForPmd(mPMD);
			
			mPullToRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
			mEmptyView = (TextView) findViewById(android.R.id.empty);
			
			mQuery = getQuery();
			
			mGridView = mPullToRefreshGridView.getRefreshableView();
			mGridView.setOnItemClickListener(this);
			// Starts with no data; QueryServiceTask fills it through changeData.
			mAdapter = new CircleMemberDetailPhotoInfoAdapter(this, null, PhotoManagerUtils.TaskType.CIRCLETHUMNAILPHOTO);
			mGridView.setAdapter(mAdapter);
			mGridView.setEmptyView(mEmptyView);
			mContext = this;
			// Makes the next onResume run the first query, including the local-cache pass.
			mFirstinit = true;
			mPhotoBtn = (Button) findViewById(R.id.button_more_photo);
			mPhotoBtn.setOnClickListener(this);
			mPhotoCountView = (TextView) findViewById(R.id.photoCount);
			mBottomNavLayout = BottomNavLayout.getBottomNavLayout(this);
			mBottomNavLayout.setOnClickListener(this);
			
			initLoadLayout();
			
			// Only acts while the large-photo overlay is up. An EVENT_NOTIFY message whose "photoid"
			// matches the selected photo opens that photo through the adapter and closes the
			// overlay; any other photo id is ignored.
			mHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg) {
					if (mIsLoad) {
						super.handleMessage(msg);
						switch (msg.what) {
						case NotifyRegistrant.EVENT_NOTIFY:
							String photoId = ((Bundle)msg.obj).getString("photoid");
							if( !TextUtils.isEmpty(photoId) 
								&&  photoId.equals(mPhotos.get(mSelectedPos)))
							{
								// Must run before hideLoadLayout, because hiding resets
								// mSelectedPos to 0.
								mAdapter.onClick(mContext,null,mSelectedPos);
								hideLoadLayout();
							}
							break;
						}
					}
				}
			};
		}
	}
	
	private void initLoadLayout() {
		mLoadImageView = (ImageView) findViewById(R.id.loadimage);
		mLoadProgressBar = (ProgressBar) findViewById(R.id.loadprogress);
		mLoadLayout = (FrameLayout) findViewById(R.id.loadlayout);
		mUnuseImageView = (ImageView) findViewById(R.id.unuse);
	}
	
	/**
	 * Shows the tapped thumbnail's drawable as a placeholder and sets mIsLoad before asking the
	 * adapter to load the large photo into the hidden mUnuseImageView.
	 */
	private void showLoadLayout(ImageView imageView) {
		mLoadLayout.setVisibility(View.VISIBLE);
		mLoadImageView.setImageDrawable(imageView.getDrawable());
		mIsLoad = true;
		mAdapter.loadLargePhoto(mSelectedPos,mUnuseImageView);
	}
	
	/**
	 * Clears both images and resets the selection and the flag, so the handler ignores later
	 * notifications.
	 */
	private void hideLoadLayout() {
		mLoadLayout.setVisibility(View.GONE);
		mLoadImageView.setImageBitmap(null);
		mUnuseImageView.setImageBitmap(null);
		mSelectedPos = 0;
		mIsLoad = false;
	}
	
	@Override
	public void onBackPressed() {
		// While the overlay is shown, back cancels the pending download of the selected photo and
		// closes the overlay instead of leaving the screen.
		if (mLoadLayout!=null && mLoadLayout.isShown()) {
			PhotoManagerUtilsV2.cancelPotentialDownload(mPhotos.get(mSelectedPos), mUnuseImageView);
			hideLoadLayout();
		}else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected boolean checkIntent(Intent intent) {
		boolean checkOk = false;
		if (intent != null) {
			mPMD = intent.getStringExtra("md");
			if (TextUtils.isEmpty(mPMD)) {
				DebugLogger.logE(TAG, "onCreate() no find qId from intent");
			} else {
				mName = intent.getStringExtra("name");
				if (TextUtils.isEmpty(mName)) {
					DebugLogger.logE(TAG, "onCreate() no find qName from intent");
				} else {
					mMM = intent.getStringExtra("bid");
					if (TextUtils.isEmpty(mMM)) {
						DebugLogger.logE(TAG, "onCreate() no find mm from intent");
					}else {
						mQMD = intent.getStringExtra("qmd");
						if (TextUtils.isEmpty(mQMD)) {
							DebugLogger.logE(TAG, "onCreate() no find mQMD from intent");
						}else {
							checkOk = true;
						}
					}
				}
			}
		}
		return checkOk;
	}
	
	/**
	 * Rows matching all three keys, newest first; the caller gets the cursor.
	 */
	private Cursor loadLocal(ContentResolver cr) {
		return cr.query(BjnoteContent.CircleMemberDetail.CONTENT_URI, CircleMemberDetailPhotoInfoAdapter.mProjection,
				"qmd=? and pmd=? and bid=?",
				new String[]{mQMD, mPMD, mMM}, SORT_BY_ID);
	}

	/**
	 * Attaches the same pmd, qmd and bid values to every row and counts the rows whose
	 * saveInDatebase returns true. For example, 5 infos with 4 saved return 4.
	 */
	private int savedIntoDatabase(ContentResolver cr, List<? extends InfoInterface> infos) {
		ContentValues values = new ContentValues(1);
		values.put("pmd", mPMD);
		values.put("qmd", mQMD);
		values.put("bid", mMM);
		int index = 0;//返回的更新或插入成功的数量
		for (InfoInterface info : infos) {
			if(((CircleMemberDetailPhotoInfo)info).saveInDatebase(cr, values)) {
				index ++;
			}
		}
		return index;
	}

	/**
	 * Passes pageInfo through to parseList; QueryServiceTask passes null.
	 */
	private List<? extends InfoInterface> getServiceInfoList(InputStream is, PageInfo pageInfo) {
		return CircleMemberDetailPhotoInfo.parseList(is,pageInfo);
	}

	/**
	 * Only the service URL is set. It is built from mPMD, so mPMD must already be set, as it is by
	 * onCreate's call.
	 */
	private Query getQuery() {
		Query query = new Query();
		query.qServiceUrl = BjnoteContent.CircleMemberDetail.getCircleMemberDetail(mPMD);
		return query;
	}
	
	/**
	 * Returns the number of rows saved. It returns 0 when there is no stream or the server list is
	 * empty, and -1 on a protocol or IO error.
	 */
	private class QueryServiceTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			InputStream is = null;
			int index = 0;
			try{
				// First run only: the cached rows reach the grid before the network call, and the
				// flag is cleared so later runs skip this.
				if (mFirstinit) {
					mFirstinit = false;
					DebugLogger.logD(TAG, "first load local data....");
					Cursor cursor = loadLocal(mContentResolver);
					if (cursor != null || cursor.getCount() != 0) {
						int localCount = cursor.getCount();
						mCircleMemberDetailPhotoInfo = CircleMemberDetailPhotoInfo.populateCircleMemberDetailPhotoInfo(cursor);
						// Makes the first server comparison run against the cached list.
						mLastCircleMemberDetailPhotoInfo = mCircleMemberDetailPhotoInfo;
						// The adapter change is posted through BJfileApp.postAsync instead of
						// being made on this background thread.
						BJfileApp.getInstance().postAsync(new Runnable() {
							
							@Override
							public void run() {
								mAdapter.changeData(mCircleMemberDetailPhotoInfo.mPhotos);
								 
							}
						});
						DebugLogger.logD(TAG, "load local data finish....localCount is "+localCount);
					}
				}
				DebugLogger.logD(TAG, "QueryServiceTask openConnection....");
				is = NetworkUtils.openContectionLocked(mQuery.qServiceUrl);
				if (is == null) {
					DebugLogger.logD(TAG, "finish task due to openContectionLocked return null InputStream");
					return 0;
				}
				DebugLogger.logD(TAG, "begin parseList....");
				List<? extends InfoInterface> infos = getServiceInfoList(is, null);
				int result = infos.size();
				DebugLogger.logD(TAG, "find date #count = " + result);
				// Returning here still runs finally with index 0: the shown data stays and only
				// the refresh time is stamped.
				if (result == 0) {
					DebugLogger.logD(TAG, "no more date");
					return 0;
				}
				DebugLogger.logD(TAG, "begin insert or update local database");
				index = savedIntoDatabase(mContentResolver, infos);
				
				
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				index = -1;
			} catch (IOException e) {
				e.printStackTrace();
				index = -1;
			}finally {
				// The cache is reread and shown again only when at least one row was saved.
				if (index > 0) {
					Cursor cursor = loadLocal(mContentResolver);
					if (cursor != null && cursor.getCount() != 0) {
						mCircleMemberDetailPhotoInfo = CircleMemberDetailPhotoInfo.populateCircleMemberDetailPhotoInfo(cursor);
						BJfileApp.getInstance().postAsync(new Runnable() {
							
							@Override
							public void run() {
								mAdapter.changeData(mCircleMemberDetailPhotoInfo.mPhotos);
							}
						});
						
						// Thumbnails of photos in the previous list but not in the new one are
						// deleted. For example, previous [a,b,c] and new [b,c,d] delete only a's
						// small-photo file.
						List<String> removedPhoto = mLastCircleMemberDetailPhotoInfo.mPhotos;
						for (String photo : removedPhoto) {
							if(!mCircleMemberDetailPhotoInfo.mPhotos.contains(photo)) {
								File file = BJfileApp.getInstance().getSmallPhoto(photo);
								if (file.exists()) {
									DebugLogger.logD(TAG, "delete local cached thumbnails " + file.getAbsolutePath());
									file.delete();
								}
							}
						}
						mLastCircleMemberDetailPhotoInfo = mCircleMemberDetailPhotoInfo;
					}
				}
				// Stamped on failure too, so a failed query is not retried on resume until another
				// 10 minutes pass.
				mLastRefreshTime = System.currentTimeMillis();
			}
			return index;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// A positive count uses the formatted text, otherwise the plain photo text. The
			// more-photo button is hidden only at exactly 0.
			if (mCircleMemberDetailPhotoInfo.mPhotosCount>0) {
				mPhotoCountView.setText(getString(R.string.photo_count_format, mCircleMemberDetailPhotoInfo.mPhotosCount));
			}else {
				mPhotoCountView.setText(getString(R.string.photo_text));
			}
			if(mCircleMemberDetailPhotoInfo.mPhotosCount == 0) {
				mPhotoBtn.setVisibility(View.GONE);
			}else {
				mPhotoBtn.setVisibility(View.VISIBLE);
			}
			// The handler is registered after each finished query, unless the screen is gone,
			// and unregistered in onDestroy.
			if (!mDestroyed) {
				NotifyRegistrant.getInstance().register(mHandler);
			}
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The shared photo list is dropped on resume, unless the large-photo overlay still uses
		// it. It is set again just before it is needed, on a grid click or on the more-photo button.
		if (!mIsLoad) {
			mPhotos = null;
		}
		long time = System.currentTimeMillis();
		// Runs on the first resume or when the last refresh is older than MAX_REFRESH_TIME. The
		// photo query and the feedback query start together.
		if (mFirstinit || (time - mLastRefreshTime > MAX_REFRESH_TIME)) {
			new QueryServiceTask().execute();
			doQueryServiceFeedbackAsync();
		}
		
	}
	
	@Override
	public void onClick(View view) {
		Object tag = view.getTag();
		// Bottom-bar items are told apart by their ViewHolder tag's _dataType; all other views are
		// told apart by id.
		if (tag instanceof BottomNavLayout.ViewHolder) {
			BottomNavLayout.ViewHolder holder = (BottomNavLayout.ViewHolder)tag;
			if ("weibo".equals(holder._dataType)) {
				openUrl(mCircleMemberDetailPhotoInfo.mWeibo);
			} else if ("boke".equals(holder._dataType)) {
				openUrl(mCircleMemberDetailPhotoInfo.mBlog);
			}else if ("call".equals(holder._dataType)) {
				if (!TextUtils.isEmpty(mMMContetLayout.mTelStr)) {
					call(mMMContetLayout.mTelStr);
				}
			}else if ("sms".equals(holder._dataType)) {
				if (!TextUtils.isEmpty(mMMContetLayout.mTelStr)) {
					sendMessage(mMMContetLayout.mTelStr);
				}
			}
		}else {
			switch(view.getId()) {
			case R.id.button_view_feedback:
				if (mIsLoadFeedback) {
					startActivityForResult(MemberFeedbackActivity.createIntent(mContext, mName, mQMD, mPMD, mMM), REQUEST_CODE_FEEDBACK_FINISH);
				}
				break;
			case R.id.button_feedback:
				// Posting needs both a current account md and non-empty content. If either is
				// empty, it logs and returns without reaching super.onClick.
				boolean publicFeedback = mBottomNavLayout.isPublicFeedback();
				String fromMd = BjnoteAccountsManager.getInstance().getCurrentAccountMd();
				if (TextUtils.isEmpty(fromMd)) {
					DebugLogger.logE(TAG, "when post feedback, currentAccountMd is null or empty, we ignore.");
				 return;
				}
				String content = mBottomNavLayout.getFeedbackContent();
				if (TextUtils.isEmpty(content)) {
					DebugLogger.logE(TAG, "when post feedback, content is null or empty, we ignore.");
				 return;
				}
				postFeedbackAsync(publicFeedback, fromMd, mPMD, content);
				super.onClick(view);
				break;
			case R.id.button_more_photo:
				// Sets the shared list just before opening the more-photo screen, because onResume
				// may have cleared it.
				mPhotos = mAdapter.mPhotoList;
				startActivity(CircleMeMemberDetailsMorePhotoActivity.createIntent(this, false));
				break;
			case R.id.button_refresh:
				onBackPressed();
				break;
			case R.id.button_back:
				mMMContetLayout.saveToContact();
				break;
				default:
					super.onClick(view); 
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK with a "feedbackCount" extra updates the bar; a missing extra reads as -1
		// and changes nothing.
		if (resultCode == RESULT_OK) {
			switch(requestCode) {
			case REQUEST_CODE_FEEDBACK_FINISH:
				if (data != null) {
					int feedbackCount = data.getIntExtra("feedbackCount", -1);
					if (feedbackCount != -1) {
						mBottomNavLayout.setFeedbackCount(feedbackCount);
					}
				}
				break;
			}
		}
	}
	
	/**
	 * ACTION_SENDTO with an smsto: URI opens a messaging app addressed to the number.
	 */
	public void sendMessage(String phone_number){ 
		  Uri sms_uri = Uri.parse("smsto:" + phone_number);
		  Intent intent = new Intent(Intent.ACTION_SENDTO , sms_uri);
		  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		  startActivity(intent); 
	}
	
	/**
	 * ACTION_CALL dials directly instead of only showing the dialer, which on Android needs the
	 * CALL_PHONE permission.
	 */
	public void call(String phone_number) {
		   Intent mIntent = new Intent();
		   mIntent.setAction(Intent.ACTION_CALL); //调用系统自带的拨号功能
		   mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		   mIntent.setData(Uri.parse("tel:"+phone_number));
		   startActivity(mIntent);
		  }
	
	public void openUrl(String host) {
		if (TextUtils.isEmpty(host)) {
			DebugLogger.logE(TAG, "openUrl " + host);
		}else {
			if (!host.startsWith("http://")) {
				DebugLogger.logD(TAG, "orignal url is " + host);
				host = "http://"+host;
				DebugLogger.logD(TAG, "we add 'http://' to the head of url like " + host);
			}
    	
			DebugLogger.logD(TAG, "openUrl " + host);
			Intent mIntent = new Intent();
			mIntent.setAction(Intent.ACTION_VIEW);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.setData(Uri.parse(host));
			startActivity(mIntent);
		}
	}

	@Override
	public void onDestroy() {
		// Teardown: release the adapter, unregister the handler, mark the activity destroyed so a
		// late query does not re-register it, cancel any post, release the layout and drop the
		// shared list.
		super.onDestroy();
		if (mAdapter != null) {
			mAdapter.release();
		}
		NotifyRegistrant.getInstance().unRegister(mHandler);
		mDestroyed = true;
		if (mPostFeedbackTask != null) {
			mPostFeedbackTask.cancel(true);
		}
		if (mMMContetLayout!=null) {
			mMMContetLayout.release();
		}
		mPhotos = null;
	}

	/**
	 * Public and static, so it can be read beyond this instance. It is set on a grid click or the
	 * more-photo button, and cleared on resume and destroy.
	 */
	public static List<String> mPhotos;
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		ImageView imageView = (ImageView) view;
		// Only acts when the tapped thumbnail has no load task pending, per getAvatorAsyncTask.
		if (PhotoManagerUtilsV2.getAvatorAsyncTask(imageView) == null) {
			mPhotos = mAdapter.mPhotoList;
			mSelectedPos = pos;
			showLoadLayout((ImageView)view);
		}
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_POST_FEEDBACK:
				// Progress dialog that cannot be cancelled, shown during a post and dismissed in
				// PostFeedbackTask.onPostExecute.
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setCancelable(false);
				((ProgressDialog)dialog).setIndeterminate(true);
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	private PostFeedbackTask mPostFeedbackTask;
	private static final int DIALOG_POST_FEEDBACK = 10000;
	/**
	 * Hides the keyboard, shows the dialog and cancels any earlier post before starting a new one.
	 */
	public void postFeedbackAsync(boolean publicFeedback, String from, String to, String content) {
		BJfileApp.getInstance().hideInputMethod();
		showDialog(DIALOG_POST_FEEDBACK);
		if (mPostFeedbackTask != null) {
			mPostFeedbackTask.cancel(true);
		}
		mPostFeedbackTask = new PostFeedbackTask(publicFeedback, from, to, content);
		mPostFeedbackTask.execute();
	}
	
	private class PostFeedbackTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * 1 for public feedback, 0 otherwise; it is the last field of the request.
		 */
		private int _publicFeedback=1;
		private String _from;
		private String _to;
		private String _content;
		
		public PostFeedbackTask(boolean publicFeedback, String from, String to, String content) {
			if (publicFeedback) {
				_publicFeedback = 1;
			}else {
				_publicFeedback = 0;
			}
			_from = from;
			_to = to;
			_content = content;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			InputStream is = null;
			boolean result = false;
			String postUrl = BjnoteContent.Feedback.buildPostFeedbackBaseUrl();
			try {
				is = NetworkUtils.openContectionLocked(postUrl+URLEncoder.encode(_from+"|"+_to+"|"+_content+"|"+_publicFeedback));
				if (is != null) {
					String state = NetworkUtils.getContentFromInput(is);
					DebugLogger.logD(TAG, "post feedback and return result " + state);
					// Success only when the body equals this literal exactly. Any other body, a
					// null stream or an exception leaves the result false.
					if ("sussess".equals(state)) {
						result = true;
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			dismissDialog(DIALOG_POST_FEEDBACK);
			if (result) {
				 BJfileApp.getInstance().showMessage(R.string.msg_feedback_success);
				 // After a successful post, the feedback query runs again so the shown count
				 // includes the new entry.
				 doQueryServiceFeedbackAsync();
			}else {
				 BJfileApp.getInstance().showMessage(R.string.msg_feedback_failed);
			}
		}
		
	}
	
	
	/**
	 * Refreshes the bottom bar, cancels the running query, then starts a new one with mPMD as the
	 * first argument and the current account md as the second.
	 */
	private void doQueryServiceFeedbackAsync() {
		mBottomNavLayout.refresh();
		if (mQueryServerFeedbackTask != null) {
			mQueryServerFeedbackTask.cancel(true);
		}
		mQueryServerFeedbackTask = new QueryServerFeedbackTask(mPMD, BjnoteAccountsManager.getInstance().getCurrentAccountMd());
		mQueryServerFeedbackTask.execute();
	}
	
	private class QueryServerFeedbackTask extends AsyncTask<Void, Void, Integer> {
		private String _qmd;
		private String _pmd;
		public QueryServerFeedbackTask(String qmd, String pmd) {
			_qmd = qmd;
			_pmd = pmd;
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			mIsLoadFeedback = false;
			InputStream is = null;
			int index = 0;
			try{
				DebugLogger.logD(TAG, "QueryServerFeedbackTask openConnection....");
				is = NetworkUtils.openContectionLocked(BjnoteContent.Feedback.buildFeedback(_qmd, _pmd));
				if (is == null) {
					DebugLogger.logD(TAG, "finish task due to openContectionLocked return null InputStream");
					Cursor cursor = mContentResolver.query(BjnoteContent.Feedback.CONTENT_URI, null, "qmd=? and pmd=?", new String[]{_qmd, _pmd}, null);
					if (cursor!=null) {
						index = cursor.getCount();
						cursor.close();
					}
					return index;
				}
				DebugLogger.logD(TAG, "begin parseList....");
				List<FeedbackInfo> infos = FeedbackInfo.parseList(is, null);
				// A parsed list replaces all stored feedback for the pair: first clear, then save
				// each entry, counting successes. A non-null empty list clears the rows and
				// returns 0.
				if (infos != null) {
					FeedbackInfo.clearAllFeedbackForPerson(_qmd, _pmd, mContentResolver);
					ContentValues values = null;
					values = new ContentValues(2);
					values.put("pmd", _pmd);
					values.put("qmd", _qmd);
					for (FeedbackInfo info : infos) {
						if(info.saveInDatebase(mContentResolver, values)) {
							index ++;
						}
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return index;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Shows the count from either source, then allows the view-feedback button to open the
			// list.
			mBottomNavLayout.setFeedbackCount(result);
			mIsLoadFeedback = true;
		}
		
	}
	
	/**
	 * The keys match checkIntent: pmd goes under "md", along with "name", "bid" and "qmd".
	 */
	public static Intent createIntent(Context context, String qName, String qmd, String pmd, String bid) {
		Intent intent = new Intent(context, CircleMeMemberDetailsActivity.class);
		intent.putExtra("name", qName);
		intent.putExtra("md", pmd);
		intent.putExtra("bid", bid);
		intent.putExtra("qmd", qmd);
		return intent;
	}

}
