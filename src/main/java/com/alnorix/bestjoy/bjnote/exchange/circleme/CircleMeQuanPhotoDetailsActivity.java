/*
 * Shows one quan's photo thumbnails and summary, first from the local provider and then from the
 * server, with a full-size photo overlay and a bottom bar for posting and counting feedback.
 * onCreate wires the views and a Handler. onResume starts QueryServiceTask and the feedback query
 * on the first resume, or when more than MAX_REFRESH_TIME ms have passed since the last refresh.
 * QueryServiceTask rebuilds mCircleQuanDetailPhotoInfo, pushes it to the adapter on the main
 * thread, deletes cached thumbnails of photos that are no longer listed, and then registers
 * mHandler for download notices. A thumbnail tap stores the info and position in static fields,
 * which the handler and the back key read while the overlay is up.
 */
package com.alnorix.bestjoy.bjnote.exchange.circleme;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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
import com.alnorix.bestjoy.bjnote.exchange.InfoInterface;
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

public class CircleMeQuanPhotoDetailsActivity extends CommonButtonTitleActivity
      implements AdapterView.OnItemClickListener
{
   private static final String TAG = "CircleMeMemberDetailsActivity";
   /**
    * 600000 ms is ten minutes; onResume compares the time since mLastRefreshTime against it.
    */
   protected static final int MAX_REFRESH_TIME = 600000;
   private Query mQuery;
   private PullToRefreshGridView mPullToRefreshGridView;
   
   private Handler mHandler;
   
   protected long mLastRefreshTime;
   /**
    * True from onCreate until the first background run of QueryServiceTask clears it. It makes the
    * first onResume refresh, and it makes that first run show local rows before going to the
    * network.
    */
   protected boolean mFirstinit = false;
   /**
    * Set in onDestroy and checked in QueryServiceTask.onPostExecute, so a task that finishes late
    * does not register the handler again after it was unregistered.
    */
   protected boolean mDestroyed = false;
   protected View mLoadMoreFootView;
   private CircleMeQuanDetailPhotoInfoAdapter mAdapter;
   private TextView mQuanTagView, mQuanNameView, mQuanSummaryView, mQuanOwnerView;
   private TextView mEmptyView;
   /**
    * Current snapshot rebuilt from the provider; the adapter, the summary views and the photo
    * count read it, and it is copied into the static field when the overlay or the more-photos
    * screen opens.
    */
   private CircleMeQuanDetailPhotoInfo mCircleQuanDetailPhotoInfo;
   private CircleMeQuanDetailPhotoInfo mLastCircleQuanDetailPhotoInfo;/*上一次刷新得到的信息，用于比对，如果删除了就要根据这个条件删除本地的过时头像*/
   private Button mPhotoBtn;
   private TextView mPhotoCountView;
   private GridView mGridView;
   /**
    * Only the latest post is kept: postFeedbackAsync and onDestroy cancel the previous task.
    */
   private PostFeedbackTask mPostFeedbackTask;
   private ContentResolver mContentResolver;
   private BottomNavLayout mBottomNavLayout;
   
   private FrameLayout mLoadLayout;
   private ImageView mLoadImageView;
   private ImageView mUnuseImageView;
   private ProgressBar mLoadProgressBar;
   
   //反馈界面回调使用
   private static final int REQUEST_CODE_FEEDBACK_FINISH = 1000;
   
   //extra内容
   private String mName, mQMD, mPMD;
   
   private QueryServerFeedbackTask mQueryServerFeedbackTask;
   
   private static final int DIALOG_POST_FEEDBACK = 10000;
   private static final String SORT_BY_ID = "_id desc";
   
   private static final String TOKEN = CircleMeQuanPhotoDetailsActivity.class.getName();
   
   @Override
   public void onCreate(Bundle savedInstanceState){
      super.onCreate(savedInstanceState);
      // If the activity was already finished during super.onCreate, no views or tasks are set up.
      if (isFinishing()) {
         return;
      }
      DebugLogger.logD(TAG, "onCreate()");
      setContentView(R.layout.circle_member_quan_photo_details_activity);
      
      // mName is the "name" extra read in checkIntent.
      setTitle(mName);
      mContentResolver = getContentResolver();
      mBackBtn.setText(R.string.button_download_card);
      mRefreshBtn.setText(R.string.button_back);
      
      mPullToRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);

      mEmptyView = (TextView) findViewById(android.R.id.empty);
      mQuery = getQuery();

      mGridView = mPullToRefreshGridView.getRefreshableView();
      mGridView.setOnItemClickListener(this);
      // The adapter starts with no data; changeData supplies the photo info once QueryServiceTask
      // has loaded it.
      mAdapter = new CircleMeQuanDetailPhotoInfoAdapter(this, null , PhotoManagerUtils.TaskType.CIRCLETHUMNAILPHOTO);
      mGridView.setAdapter(mAdapter);
      mGridView.setEmptyView(mEmptyView);

      mContext = this;
      mFirstinit = true;
      
      mPhotoBtn = (Button) findViewById(R.id.button_more_photo);
      mPhotoBtn.setOnClickListener(this);
      mPhotoCountView = (TextView) findViewById(R.id.photoCount);
      
      
      mBottomNavLayout = BottomNavLayout.getBottomNavLayout(this);
      mBottomNavLayout.hideMoreOptionMenu();
      mBottomNavLayout.setOnClickListener(this);
      
      initLoadLayout();
      
      // Runs on the main thread; it is registered with NotifyRegistrant only after
      // QueryServiceTask finishes and unregistered in onDestroy.
      mHandler = new Handler(){
         @Override
         public void handleMessage(Message msg) {
            if (!mIsLoad) {
               //没有点击缩略头像时，没有必要接收下载消息
               return;
            }
            super.handleMessage(msg);
            switch (msg.what) {
            case NotifyRegistrant.EVENT_NOTIFY:
               Bundle data = (Bundle) msg.obj;
               String md = data.getString("photoid");
               if (TextUtils.isEmpty(md)) {
                  return;
               }
               // Acts only when the finished download is the photo at mSelectedPos in the shared
               // info. For example, after a tap on position 3, a notice whose photoid equals
               // mPhotos.get(3) passes that position to the adapter and closes the overlay.
               if (md.equals(mExtraCircleMeQuanDetailPhotoInfo.mPhotos.get(mSelectedPos))) {
                  mAdapter.onClick(mContext, null, mSelectedPos);
                  hideLoadLayout();
               }
               break;
            }
         }
      };
      initQuanSummary();
   }

   private void initLoadLayout() {
      mLoadImageView = (ImageView) findViewById(R.id.loadimage);
      mLoadProgressBar = (ProgressBar) findViewById(R.id.loadprogress);
      mLoadLayout = (FrameLayout) findViewById(R.id.loadlayout);
      mUnuseImageView = (ImageView) findViewById(R.id.unuse);
   }
   
   /**
    * Shows the tapped thumbnail's drawable as a placeholder while the adapter loads the large
    * photo for mSelectedPos into the hidden mUnuseImageView. mSelectedPos must be set before the
    * call, as onItemClick does. Setting mIsLoad lets the handler act on download notices.
    */
   private void showLoadLayout(ImageView imageView){
      mLoadLayout.setVisibility(View.VISIBLE);
      mLoadImageView.setImageDrawable(imageView.getDrawable());
      mIsLoad = true;
      mAdapter.loadLargePhoto(mSelectedPos, mUnuseImageView);
   }
   
   /**
    * Clears both images, resets the position to 0 and drops mIsLoad, so later notices are ignored
    * and onResume may clear the shared info again.
    */
   private void hideLoadLayout(){
      mLoadLayout.setVisibility(View.GONE);
      mLoadImageView.setImageBitmap(null);
      mUnuseImageView.setImageBitmap(null);
      mSelectedPos = 0;
      mIsLoad = false;
   }

   private void initQuanSummary() {
      mQuanTagView = (TextView)findViewById(R.id.tag);
      mQuanNameView = (TextView)findViewById(R.id.name);
      mQuanSummaryView = (TextView)findViewById(R.id.summary);
      mQuanOwnerView = (TextView)findViewById(R.id.owner);
   }
   
   /**
    * Called on the main thread through postAsync after each load; the owner view shows
    * mQuanControl.
    */
   private void updateQuanSummary() {
      if (mCircleQuanDetailPhotoInfo == null) {
         DebugLogger.logE(TAG, "updateQuanSummary() mCircleQuanDetailPhotoInfo is null");
         return;
      }
      mQuanTagView.setText(mCircleQuanDetailPhotoInfo.mQuanTag);
      mQuanNameView.setText(mCircleQuanDetailPhotoInfo.mQuanName);
      mQuanSummaryView.setText(mCircleQuanDetailPhotoInfo.mQuanSummary);
      mQuanOwnerView.setText(mCircleQuanDetailPhotoInfo.mQuanControl);
   }
   
   @Override
   public void onBackPressed() {
      // While the overlay is visible, back cancels the pending download of the selected photo and
      // closes the overlay instead of leaving. This relies on the static info set by onItemClick.
      if (mLoadLayout != null && mLoadLayout.isShown()) {
         PhotoManagerUtilsV2.cancelPotentialDownload(mExtraCircleMeQuanDetailPhotoInfo.mPhotos.get(mSelectedPos), mUnuseImageView);
         hideLoadLayout();
      }else{
         super.onBackPressed();
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      // Clear the shared data left by a screen opened from here, unless the large-photo overlay
      // still uses it.
      if (!mIsLoad) {
         mExtraCircleMeQuanDetailPhotoInfo = null;
      }
      long resumTime = System.currentTimeMillis();
      // Example: a resume 5 minutes after the last refresh starts nothing; one 11 minutes later
      // runs both queries again.
      if (mFirstinit || (resumTime - mLastRefreshTime) > MAX_REFRESH_TIME) {
         new QueryServiceTask().execute();
         doQueryServiceFeedbackAsync();
      }
   }
   
   @Override
   public void onClick(View v) {
      switch(v.getId()){
      case R.id.button_view_feedback:
         // Opens the feedback list only after a feedback query has completed. The request code
         // lets onActivityResult update the count.
         if (mIsLoadFeedback) {
            startActivityForResult(QuanFeedbackActivity.createIntent(
                  mContext, mName, mQMD, mPMD), REQUEST_CODE_FEEDBACK_FINISH);
         }
         break;
      case R.id.button_feedback:
         boolean isPublicFeedback = mBottomNavLayout.isPublicFeedback();
         // checkIntent has already required a non-empty "md" extra, so this is a second guard
         // before posting.
         if (TextUtils.isEmpty(mPMD)) {
            //已通过intent传入这个参数，务必值不为空
            DebugLogger.logE(TAG, "when post feedback, currentAccountMd is null or empty, we ignore.");
            return;
         }
         String content = mBottomNavLayout.getFeedbackContent();
         if (TextUtils.isEmpty(content)) {
            DebugLogger.logE(TAG, "when post feedback, content is null or empty, we ignore.");
            return;
         }
         // The feedback is sent from mPMD to mQMD with the public or private choice made in the
         // bottom bar.
         postFeedbackAsync(isPublicFeedback, mPMD, mQMD, content);
      default:
         super.onClick(v);
         break;
      case R.id.button_more_photo:
         // Hands the current info to the next screen through the static field; onResume clears it
         // on return unless the overlay is showing.
         mExtraCircleMeQuanDetailPhotoInfo = mCircleQuanDetailPhotoInfo;
         startActivity(CircleMeMemberDetailsMorePhotoActivity.createIntent(this, true));
         break;
      case R.id.button_refresh:
         onBackPressed();
         break;
      }
   }
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // The feedback screen may return a new count under "feedbackCount"; -1 means it sent none,
      // and the count is left as it was.
      if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_FEEDBACK_FINISH && data != null) {
         int count = data.getIntExtra("feedbackCount", -1);
         if (count != -1) {
            mBottomNavLayout.setFeedbackCount(count);
         }
      }
   }
   
   @Override
   protected boolean checkIntent(Intent intent) {
      boolean valid = false;
      if (intent != null) {
         mPMD = intent.getStringExtra("md");
         if(TextUtils.isEmpty(mPMD)){
            DebugLogger.logE(TAG, "onCreate() no find qId from intent");
         }else{
            mName = intent.getStringExtra("name");
            if(TextUtils.isEmpty(mName)){
               DebugLogger.logE(TAG, "onCreate() no find qName from intent");
            }else{
               mQMD  = intent.getStringExtra("qmd");
               if(TextUtils.isEmpty(mQMD)){
                  DebugLogger.logE(TAG, "onCreate() no find mQMD from intent");
               }else{
                  valid = true;
               }
            }
         }
      }
      return valid;
   }
   
   /*
    * 加载本地数据
    * */
   private Cursor loadLocal(ContentResolver cr){
      // Only rows of this quan, matched by qmd, newest _id first.
      return cr.query(BjnoteContent.CircleQuanDetail.CONTENT_URI, CircleMeQuanDetailPhotoInfoAdapter.mProjection, "qmd=?", 
            new String[]{mQMD}, SORT_BY_ID);
   }
   
   /*
    * 保存从服务器得到的信息到本地数据库中
    * */
   private int savedIntoDatabase(ContentResolver cr, List<? extends InfoInterface> infoObjects){
      // Counts only the items whose saveInDatebase reported success.
      int count = 0;
      // One ContentValues holding qmd is shared by every item, so each saved row is tied to this
      // quan.
      ContentValues values = new ContentValues(1);
      values.put("qmd", mQMD);
      for (InfoInterface infoInterface : infoObjects) {
         CircleMeQuanDetailPhotoInfo photoInfo = (CircleMeQuanDetailPhotoInfo)infoInterface;
         if (photoInfo.saveInDatebase(cr, values)){
            count ++;
         }
      }
      return count;
   }
   
   /*
    * 解析从服务器得到的数据，要求返回一个集合信息，里面是InfoInterface的子类对象--
    * */
   private List<? extends InfoInterface> getServiceInfoList(InputStream is, PageInfo pageInfo){
      // pageInfo is passed through unchanged; QueryServiceTask passes null.
      return CircleMeQuanDetailPhotoInfo.parseList(is, pageInfo);
   }

   private Query getQuery(){
      Query query = new Query();
      // Built from mQMD, so checkIntent must have filled it before onCreate calls getQuery.
      query.qServiceUrl = BjnoteContent.CircleQuanDetail.getCircleQuanPhotoes(mQMD);
      return query;
   }
   
   @Override
   public void onDestroy() {
      // Releases the adapter, stops download notices, marks the activity destroyed, cancels any
      // post in flight and clears the shared info.
      super.onDestroy();
      if (mAdapter != null) {
         mAdapter.release();
      }
      NotifyRegistrant.getInstance().unRegister(mHandler);
      mDestroyed = true;
      if (mPostFeedbackTask != null) {
         mPostFeedbackTask.cancel(true);
      }
      mExtraCircleMeQuanDetailPhotoInfo = null;
   }

   /**
    * Static so it outlives this instance and can be reached without an Intent extra. It is set on
    * a thumbnail tap or on the more-photos button, and cleared in onResume when no overlay is up
    * and in onDestroy.
    */
   public static CircleMeQuanDetailPhotoInfo mExtraCircleMeQuanDetailPhotoInfo;
   /**
    * True only while the large-photo overlay is shown.
    */
   private boolean mIsLoad = false;
   /**
    * Static like the info it indexes; hideLoadLayout resets it to 0.
    */
   public static int mSelectedPos = 0;
   /**
    * False while a feedback query is running, and true after one completes; it gates the
    * view-feedback button.
    */
   private boolean mIsLoadFeedback = false;
   
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      ImageView imageView = (ImageView) view;
      //该缩略图没有正在下载时才显示大图加载界面
      if (PhotoManagerUtilsV2.getAvatorAsyncTask(imageView) == null) {
         mExtraCircleMeQuanDetailPhotoInfo = mCircleQuanDetailPhotoInfo;
         mSelectedPos = position;
         showLoadLayout((ImageView) view);
      }
   }

   /**
    * Loads this quan's photo info: local rows first on the first run, then the server list, which
    * is saved and reloaded from the provider.
    */
   private class QueryServiceTask extends AsyncTask<Void, Void, Integer>{
      @Override
      protected Integer doInBackground(Void... arg0) {
         int insertOrUpdateCount = 0;
         try {
            // First run only: the grid shows cached rows before the network call. The flag is
            // cleared here, on the background thread.
            if (mFirstinit) {
               mFirstinit = false;
               DebugLogger.logD(TAG, "first load local data....");
               final Cursor cursor = loadLocal(mContentResolver);
               if (cursor != null || cursor.getCount() != 0) {
                  int localCount = cursor.getCount();
                  mCircleQuanDetailPhotoInfo = CircleMeQuanDetailPhotoInfo.populateCircleQuanDetailPhotoInfo(cursor);
                  // Baseline for the thumbnail clean-up after the next server update.
                  mLastCircleQuanDetailPhotoInfo = mCircleQuanDetailPhotoInfo;
                  // The adapter and views are touched only through postAsync, never from this
                  // background thread.
                  BJfileApp.getInstance().postAsync(new Runnable(){
                     public void run() {
                        mAdapter.changeData(mCircleQuanDetailPhotoInfo);
                        updateQuanSummary();
                     }
                  });
                  DebugLogger.logD(TAG, "load local data finish....localCount is " + localCount);
               }
               if (cursor != null) {
                  cursor.close();
               }
            }
            DebugLogger.logD(TAG, "QueryServiceTask openConnection....");
            
            // A null stream ends the run with no database change, so the local data stays on
            // screen.
            InputStream is = NetworkUtils.openContectionLocked(mQuery.qServiceUrl);
            if (is == null) {
               DebugLogger.logD(TAG, "finish task due to openContectionLocked return null InputStream");
               return 0;
            }else{
               DebugLogger.logD(TAG, "begin parseList....");
               List<? extends InfoInterface> infoObjects = getServiceInfoList(is, null);
               int requestCount =  infoObjects.size();
               DebugLogger.logD(TAG, "find date #count = " + requestCount);
               if (requestCount == 0) {
                  DebugLogger.logD(TAG, "no more date");
                  return 0;
               }else{
                  //保存这些数据
                  DebugLogger.logD(TAG, "begin insert or update local database");
                  // A positive count triggers the reload in the finally block.
                  insertOrUpdateCount = savedIntoDatabase(mContentResolver, infoObjects);
                  return insertOrUpdateCount;
               }
            }
         }catch (ClientProtocolException e) {
            e.printStackTrace();
         } catch (IOException e) {
            e.printStackTrace();
         }finally{
            // finally also runs after the returns above, but reloads only when at least one row
            // was saved. For example, 12 items from the server and 12 saves cause a reload and a
            // comparison with the old snapshot.
            if (insertOrUpdateCount > 0) {
               //服务器数据有更新，重新加载本地数据，并删除本地过时的缩略图
               final Cursor cursor = loadLocal(mContentResolver);
               if (cursor != null && cursor.getCount() != 0) {
                  mCircleQuanDetailPhotoInfo = CircleMeQuanDetailPhotoInfo.populateCircleQuanDetailPhotoInfo(cursor);
                  BJfileApp.getInstance().postAsync(new Runnable(){
                     public void run() {
                        mAdapter.changeData(mCircleQuanDetailPhotoInfo);
                        updateQuanSummary();
                     }
                  });
                  List<String> lastPhotos = mLastCircleQuanDetailPhotoInfo.mPhotos;
                  // Each photo id in the previous snapshot but not in the new one loses its cached
                  // small photo. Example: previous [a, b, c] and new [a, c, d] delete only b's
                  // thumbnail.
                  for (String pmd : lastPhotos) {
                     if (mCircleQuanDetailPhotoInfo.mPhotos.contains(pmd)) {
                        continue;
                     }
                     File file = BJfileApp.getInstance().getSmallPhoto(pmd);
                     if (file.exists()) {
                        DebugLogger.logD(TAG, "delete local cached thumbnails " + file.getAbsolutePath());
                        file.delete();
                     }
                  }
                  // The new snapshot becomes the baseline for the next comparison.
                  mLastCircleQuanDetailPhotoInfo = mCircleQuanDetailPhotoInfo;
               }
            }
            // Stamped on success, on an empty result and on a network error alike, so the next
            // automatic refresh waits another MAX_REFRESH_TIME.
            mLastRefreshTime = System.currentTimeMillis();
         }
         // Reached only after a caught exception; onPostExecute does not read the result.
         return -1;
      }
      
      @Override
      protected void onPostExecute(Integer result) {
         super.onPostExecute(result);
         // A positive mPhotosCount fills the count format. Zero shows the plain label and hides
         // the more-photos button.
         if (mCircleQuanDetailPhotoInfo.mPhotosCount > 0) {
            mPhotoCountView.setText(getString(R.string.photo_count_format, mCircleQuanDetailPhotoInfo.mPhotosCount));
         }else{
            mPhotoCountView.setText(getString(R.string.photo_text));
         }
         if (mCircleQuanDetailPhotoInfo.mPhotosCount == 0) {
            mPhotoBtn.setVisibility(View.GONE);
         }else{
            mPhotoBtn.setVisibility(View.VISIBLE);
         }
         //获取到信息后才注册通知，没有必要在onCreate中注册
         // Not once the screen is gone: onDestroy has unregistered it.
         if (!mDestroyed) {
            NotifyRegistrant.getInstance().register(mHandler);
         }
      }
   }
   
   @Override
   public Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         
          case DIALOG_POST_FEEDBACK:
          {
              dialog = new ProgressDialog(this);
              ((ProgressDialog) dialog).setCancelable(false);
              ((ProgressDialog) dialog).setIndeterminate(true);
              break;
          }

          default:
              dialog = super.onCreateDialog(id);
              break;
      }
      return dialog;
   }
   
   /**
    * Hides the keyboard and shows the progress dialog, which PostFeedbackTask.onPostExecute
    * dismisses. Any earlier post is cancelled first.
    */
   public void postFeedbackAsync(boolean bPublic, String from, String to, String content){
      BJfileApp.getInstance().hideInputMethod();
      showDialog(DIALOG_POST_FEEDBACK);
      if (mPostFeedbackTask != null) {
         mPostFeedbackTask.cancel(true);
      }
      mPostFeedbackTask = new PostFeedbackTask(bPublic, from, to, content);
      mPostFeedbackTask.execute();
   }
   
   private class PostFeedbackTask extends AsyncTask<Void, Void, Boolean>{
      
      /**
       * 1 marks the feedback public and 0 private; the constructor always sets it from bPublic.
       */
      private int _publicFeedback = 1;//默认为公开
      private String _from;
      private String _to;
      private String _content;
      public PostFeedbackTask(boolean bPublic, String from, String to, String content){
         if (bPublic) {
            _publicFeedback = 1;
         }else{
            _publicFeedback = 0;
         }
         _from = from;
         _to = to;
         _content = content;
      }
      @Override
      protected Boolean doInBackground(Void... params) {
         String postFeedbackUrl = BjnoteContent.Feedback.buildPostFeedbackBaseUrl();
         try {
            // All four values are joined with "|" and URL-encoded as one segment appended to the
            // base URL. For example, from "p1", to "q1", content "hi", public gives the encoded
            // form of "p1|q1|hi|1".
            InputStream is = NetworkUtils.openContectionLocked(postFeedbackUrl + URLEncoder.encode(_from+"|" + _to + "|" + _content+ "|" + _publicFeedback));
            if (is != null) {
               String line = NetworkUtils.getContentFromInput(is);
               DebugLogger.logD(TAG, "post feedback and return result " + line);
               // Success means the response body equals this exact token. Any other body, a null
               // stream or an exception gives false.
               if ("sussess".equals(line)) {
                  return true;
               }
            }
         } catch (ClientProtocolException e) {
            e.printStackTrace();
         } catch (IOException e) {
            e.printStackTrace();
         }
         return false;
      }
      @Override
      protected void onPostExecute(Boolean result) {
         super.onPostExecute(result);
         // The dialog is dismissed in both outcomes; only a success re-queries the feedback count.
         dismissDialog(DIALOG_POST_FEEDBACK);
         if (result) {
            BJfileApp.getInstance().showMessage(R.string.msg_feedback_success);
            //发表反馈后，需要更新反馈数目，这样才能显示正确的反馈数目
            doQueryServiceFeedbackAsync();
         }else{
            BJfileApp.getInstance().showMessage(R.string.msg_feedback_failed);
         }
      }
   }
   
   /**
    * Refreshes the bottom bar, cancels any earlier feedback query and starts a new one with the
    * current mQMD and mPMD.
    */
   private void doQueryServiceFeedbackAsync(){
      mBottomNavLayout.refresh();
      if (mQueryServerFeedbackTask != null) {
         mQueryServerFeedbackTask.cancel(true);
      }
      mQueryServerFeedbackTask = new QueryServerFeedbackTask(mQMD, mPMD);
      mQueryServerFeedbackTask.execute();
   }
   
   private class QueryServerFeedbackTask extends AsyncTask<Void, Void, Integer>{
      private String _qmd;
      private String _pmd;
      public QueryServerFeedbackTask(String qmd, String pmd){
         _qmd = qmd;
         _pmd = pmd;
      }
      @Override
      protected Integer doInBackground(Void... arg0) {
         // Cleared at the start of each run, so the view-feedback button stays inactive until this
         // query completes.
         mIsLoadFeedback = false;
         int requestCount = 0;
         try {
            DebugLogger.logD(TAG, "QueryServerFeedbackTask openConnection....");
            
            InputStream is = NetworkUtils.openContectionLocked(BjnoteContent.Feedback.buildFeedback(_qmd, _pmd));
            // Offline fallback: the count comes from feedback rows already stored for this qmd and
            // pmd pair.
            if (is == null) {
               DebugLogger.logD(TAG, "finish task due to openContectionLocked return null InputStream");
               Cursor cursor = mContentResolver.query(BjnoteContent.Feedback.CONTENT_URI, null, "qmd=? and pmd=?", new String[]{
                     _qmd, _pmd
               }, null);
               if (cursor != null) {
                  requestCount = cursor.getCount();
                  cursor.close();
               }
               
            }else{
               DebugLogger.logD(TAG, "begin parseList....");
               List<FeedbackInfo> list = FeedbackInfo.parseList(is, null);
               // A server list replaces this pair's stored feedback: old rows are cleared, then
               // each item is saved, and the count is the number saved. If the list is null, the
               // count stays 0 and the stored rows are kept.
               if (list != null) {
                  //保存最新的feedback
                  //首先删除本地的feedback
                  FeedbackInfo.clearAllFeedbackForPerson(_qmd, _pmd, mContentResolver);
                  
                  ContentValues values = new ContentValues(2);
                  values.put("pmd", _pmd);
                  values.put("qmd", _qmd);
                  for (FeedbackInfo feedback : list) {
                     if (feedback.saveInDatebase(mContentResolver, values)) {
                        requestCount ++;
                     }
                  }
               }
            }
         }catch (ClientProtocolException e) {
            e.printStackTrace();
         } catch (IOException e) {
            e.printStackTrace();
         }
         return requestCount;
      }
      
      @Override
      protected void onPostExecute(Integer result) {
         super.onPostExecute(result);
         // Shown even when the count is 0 after an error, and it marks the feedback as loaded.
         mBottomNavLayout.setFeedbackCount(result);
         mIsLoadFeedback = true;
      }
   }
   
   /**
    * Puts qName under "name", pmd under "md" and qmd under "qmd", the keys checkIntent reads. Any
    * of them left empty makes checkIntent reject the intent.
    */
   public static Intent createIntent(Context context, String qName, String qmd, String pmd){
      Intent intent = new Intent(context, CircleMeQuanPhotoDetailsActivity.class);
      intent.putExtra("name", qName);
      intent.putExtra("md", pmd);
      intent.putExtra("qmd", qmd);
      return intent;
   }
}
