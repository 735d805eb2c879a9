/*
 * Base class for list screens that refresh from the server. onCreate wires the pull view, list and
 * adapter from the subclass's query and adapter wrapper. onResume starts a QueryServiceTask on the
 * first visit or once ten minutes have passed, and a manual pull starts one too. On its first run
 * the task shows the local cursor; it then opens the query's address, lets the subclass parse and
 * save the items, and always reloads the local cursor, posting each cursor change to the UI
 * thread. onPostExecute shows messages based on the result and on isNeedRequestAgain, then ends
 * the pull animation.
 */
package com.alnorix.bestjoy.bjnote.exchange;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alnorix.bestjoy.bjnote.BJfileApp;
import com.alnorix.bestjoy.bjnote.CommonButtonTitleActivity;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.utils.AdapterWrapper;
import com.alnorix.bestjoy.bjnote.utils.NetworkUtils;
import com.alnorix.bestjoy.bjnote.utils.Query;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

/**
 * List screen with pull-to-refresh that first shows locally stored rows, then fetches the whole
 * list from the server in one request, saves it, and reloads the local cursor.
 */
public abstract class PullToRefreshListWithoutPageActivity extends CommonButtonTitleActivity implements AdapterView.OnItemClickListener{

  /**
   * Created by getAdapterWrapper in onCreate. Cursors from the task reach it on the UI thread, and
   * it is released in onDestroy.
   */
  protected AdapterWrapper<? extends BaseAdapter> mAdapterWrapper;

  /**
   * Used by the background task for loadLocal and savedIntoDatabase.
   */
  private ContentResolver mContentResolver;

  /**
   * 用来显示加载更多的footerview
   */
  protected View mLoadMoreFootView;
  /**
   * 代表是否第一次启动
   */
  protected boolean mFirstinit = false;
  /**
   * 指示Activity是否被销毁了
   */
  protected boolean mDestroyed = false;

  /**
   * 仅仅用来指示一个更新服务器上数据到本地sqlite工作正在进行中。
   */
  protected boolean mIsUpdate = false;

  protected ListView mListView;
  protected TextView mEmptyView;
  protected ProgressBar mFooterViewProgressBar;
  protected TextView mFooterViewStatusText;
  
  /**
   * 从服务器上拿新数据的时候,是否需要一次拿完,代表是否还有更多数据!
   */
  protected boolean isNeedRequestAgain = true;

  /**
   * Fetched once in onCreate, so the server address stays the same for the life of the screen.
   */
  private Query mQuery;

  /**
   * Zero until the first task finishes. The first refresh is triggered by mFirstinit, not by this
   * time.
   */
  protected long mLastRefreshTime;
  protected PullToRefreshListView mPullRefreshListView;

  /**
   * 10 * 60 * 1000 = 600000 ms, that is ten minutes between automatic refreshes on resume.
   */
  protected static final int MAX_REFRESH_TIME = 10 * 60 * 1000;

  private static final String TAG = "PullToRefreshListWithoutPageActivity";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    DebugLogger.logD(TAG, "onCreate()");
    // When the activity is already finishing, no layout or views are set up.
    if (!isFinishing()) {
      DebugLogger.logD(TAG, "setContentView()");
      setContentView(getContentLayout());
      mContentResolver = this.getContentResolver();
      mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
      // Pulling works only from the top; there is no load-more from the end.
      mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
      mEmptyView = (TextView) findViewById(android.R.id.empty);
      
      mQuery = getQuery();

      mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
          // Update the LastUpdatedLabel
          String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
              DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
          refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
          // A manual pull resets the flag so the "no more" message reflects this fetch only.
          isNeedRequestAgain = true;
          // Each pull starts a new task.
          new QueryServiceTask().execute();
        }
      });
      mPullRefreshListView.setScrollingWhileRefreshingEnabled(false);
      mListView = mPullRefreshListView.getRefreshableView();
      
      mAdapterWrapper = getAdapterWrapper();

      mListView.setOnItemClickListener(this);
      mListView.setAdapter(mAdapterWrapper.getAdapter());
      mListView.setEmptyView(mEmptyView);
      mContext = this;
      // Makes the first onResume start a refresh, and makes the first task show local rows before
      // the network call.
      mFirstinit = true;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    onExternalResume();
  }

  protected void onExternalResume() {
    // Example: a last refresh 9 minutes ago is 540000 ms, not over 600000, so nothing happens. At
    // 11 minutes, 660000 ms, a refresh starts.
    long resumTime = System.currentTimeMillis();
    // Refreshes on the first resume or when the last refresh is older than MAX_REFRESH_TIME; a
    // DISABLED pull view suppresses it.
    if ((mFirstinit || (resumTime - mLastRefreshTime) > MAX_REFRESH_TIME)) {
      if (mPullRefreshListView.getMode() != PullToRefreshBase.Mode.DISABLED) {
        // Shows the pull spinner for an automatic refresh, as if the user had pulled.
        mPullRefreshListView.setRefreshing();
        new QueryServiceTask().execute();
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Checked in onPostExecute so no messages or view updates follow destruction.
    mDestroyed = true;
    // Null when onCreate skipped setup because the screen was already finishing.
    if (mAdapterWrapper != null) {
      mAdapterWrapper.releaseAdapter();
    }
  }

  /**
   * Supplies the query whose qServiceUrl the task fetches.
   */
  protected abstract Query getQuery();

  /**
   * Called on the background thread. It may return null or an empty cursor, which leaves the list
   * as it is.
   */
  protected abstract Cursor loadLocal(ContentResolver cr);

  /**
   * Called with null for pageInfo, because this screen fetches the whole list at once.
   */
  protected abstract List<? extends InfoInterface> getServiceInfoList(InputStream is, PageInfo pageInfo);

  /**
   * Runs on the background thread, and its return value becomes the task result.
   */
  protected abstract int savedIntoDatabase(ContentResolver cr, List<? extends InfoInterface> data);

  protected abstract AdapterWrapper<? extends BaseAdapter> getAdapterWrapper();

  protected abstract int getContentLayout();

  private class QueryServiceTask extends AsyncTask<Void, Void, Integer> {

    @Override
    protected Integer doInBackground(Void... params) {
      // Set on the background thread when the task starts; onPostExecute clears it.
      mIsUpdate = true;
      InputStream is = null;
      List<? extends InfoInterface> items = null;
      try {
        // Only the first run shows cached rows before the network call; clearing the flag here
        // keeps later runs from repeating it.
        if (mFirstinit) {
          mFirstinit = false;
          DebugLogger.logD(TAG, "first load local data....");
          final Cursor cursor = loadLocal(mContentResolver);
          if (cursor == null || cursor.getCount() == 0) {
          } else {
            final int localCount = cursor.getCount();
            BJfileApp.getInstance().postAsync(new Runnable() {
              @Override
              public void run() {
                // The cursor was loaded on the background thread and is only swapped into the
                // adapter on the UI thread.
                mAdapterWrapper.changeCursor(cursor);
              }
            });
            DebugLogger.logD(TAG, "load local data finish....localCount is " + localCount);
          }
        }

        // 获取Get请求返回的InputStream
        DebugLogger.logD(TAG, "openConnection....");
        is = NetworkUtils.openContectionLocked(mQuery.qServiceUrl);
        // A null stream counts as "no more data": result 0, so no network error message is shown.
        if (is == null) {
          DebugLogger.logD(TAG, "finish task due to openContectionLocked return null InputStream");
          isNeedRequestAgain = false;
          return 0;
        }
        DebugLogger.logD(TAG, "begin parseList....");
        //解析出来
        items = getServiceInfoList(is, null);
        // The subclass must return a list rather than null for the count to be read.
        int count = items.size();
        DebugLogger.logD(TAG, "find date #count = " + count);

        if (count == 0) {
          DebugLogger.logD(TAG, "no more date");
          isNeedRequestAgain = false;
          return 0;
        } else {
          DebugLogger.logD(TAG, "begin insert or update local database");
          // This count reaches onPostExecute, where only -1 and -2 produce messages.
          return savedIntoDatabase(mContentResolver, items);
        }

      } catch (final ClientProtocolException e) {
        // Both kinds of failure return -1, which onPostExecute shows as a network error.
        e.printStackTrace();
        return -1;
      } catch (final IOException e) {
        e.printStackTrace();
        return -1;
      } finally {

        // Runs on every outcome, including errors and early returns; an empty or null cursor
        // leaves the adapter unchanged.
        final Cursor cursor = loadLocal(mContentResolver);
        if (cursor == null || cursor.getCount() == 0) {
        } else {
          BJfileApp.getInstance().postAsync(new Runnable() {
            @Override
            public void run() {
              mAdapterWrapper.changeCursor(cursor);
            }
          });
        }
        // Set even after a failure, so a failed refresh also postpones the next automatic one by
        // ten minutes.
        mLastRefreshTime = System.currentTimeMillis();
      }
    }

    @Override
    protected void onPostExecute(Integer result) {
      // Runs on the UI thread after doInBackground, including its finally block, has completed.
      super.onPostExecute(result);

      if (!mDestroyed) {

        // -1 means a protocol or I/O failure.
        if (result == -1) {
          BJfileApp.getInstance().showMessage(R.string.msg_network_error_for_receive);
        } else if (result == -2) {
          BJfileApp.getInstance().showMessage(R.string.msg_nonew_for_receive);
        }

        // False after a null stream or an empty list.
        if (!isNeedRequestAgain) {
          BJfileApp.getInstance().showMessage(R.string.msg_nomore_for_receive);
        }

        // Call onRefreshComplete when the list has been refreshed.
        mPullRefreshListView.onRefreshComplete();

        // Cleared only while the activity is alive; after destruction it stays true.
        mIsUpdate = false;
      }
    }
  }

  /**
   * Does nothing here, so taps on rows are ignored unless a subclass overrides it.
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    
  }

}
