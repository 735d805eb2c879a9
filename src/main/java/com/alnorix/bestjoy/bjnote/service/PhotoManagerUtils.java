/*
 * Loads avatar and photo bitmaps into ImageViews for the app through one shared instance: an
 * in-memory soft-reference cache by id, then a per-type cache file, then caller-supplied bytes,
 * then a network download. Each load runs as a LoadPhotoAsyncTask that is tagged onto its
 * ImageView and filed in a list under a caller token, so a caller can cancel every pending load
 * for a token or a view can cancel its previous load. setContext must run once before decoding,
 * because it loads the default bitmaps that are shown while a load is pending.
 */
package com.alnorix.bestjoy.bjnote.service;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.alnorix.bestjoy.bjnote.BJfileApp;
import com.alnorix.bestjoy.bjnote.Contents;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.provider.BjnoteContent;
import com.alnorix.bestjoy.bjnote.utils.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;

public class PhotoManagerUtils {
	/**
	 * Starts at 140 and is replaced in setContext by the barcode_image_view_size dimension.
	 * Because it is static, every instance sees the new value.
	 */
	private static float MAX_RESULT_IMAGE_SIZE = 140;
	private static final int MAX_CAPACITY = 100;

	final private static String TAG = "PhotoManagerUtils";
	private static final Pattern REMOVE_IMAGE_SUFFIX = Pattern.compile("(\\w+)\\.(jpg)*(png*)");

	/**
	 * Set from setContext and from setAvatorSize.
	 */
	private float mCurrentImageSize = MAX_RESULT_IMAGE_SIZE;

	private Context mContext;
	private Resources mResources;

	/**
	 * Eagerly built, and the constructor is private, so getInstance always returns this one
	 * object.
	 */
	private static PhotoManagerUtils INSTANCE = new PhotoManagerUtils();

	private static Bitmap mDefaultBitmap;
	private static Bitmap mDefaultCircleTopicBitmap;
	private static Bitmap mDefaultCirclePhotoBitmap;
	private static Bitmap mDefaultLoadBitmap;

	/**
	 * Maps each caller token to the tasks started under it, in insertion order, with at most 19
	 * tokens kept.
	 */
	private LinkedHashMap<String, LinkedList<AvatorAsyncTask>> mAsyncTaskTokenMap = new LinkedHashMap<String, LinkedList<AvatorAsyncTask>>(20) {

		protected boolean removeEldestEntry(Map.Entry<String, LinkedList<AvatorAsyncTask>> eldest) {
			// The check runs after each put. When the 20th distinct token is added, size() is 20,
			// so every task of the eldest token is cancelled and that entry is dropped, leaving
			// 19.
			boolean result = size() >= 20;
			if (result) {
				cancel(eldest.getKey());
			}
			return result;
		}
	};

	/**
	 * Entries are evicted once size reaches MAX_CAPACITY, so at most 99 bitmaps are kept.
	 */
	private LinkedHashMap<String, Bitmap> mCachedPhoto = new LinkedHashMap<String, Bitmap>(50) {

		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			return size() >= MAX_CAPACITY;
		}
	};
	/**
	 * Keyed by image id. Soft references let the VM reclaim bitmaps under memory pressure, after
	 * which get() returns null and the image is loaded again.
	 */
	private HashMap<String, SoftReference<Bitmap>> mImageCache = new HashMap<String, SoftReference<Bitmap>>();

	private PhotoManagerUtils() {
	}

	/**
	 * Only the first call takes effect, so later contexts are ignored. Both circle defaults share
	 * one unscaled bitmap object.
	 */
	public void setContext(Context context) {
		if (mContext == null) {
			mContext = context;
			mResources = context.getResources();
			MAX_RESULT_IMAGE_SIZE = mContext.getResources().getDimension(R.dimen.barcode_image_view_size);
			mCurrentImageSize = MAX_RESULT_IMAGE_SIZE;
			mDefaultBitmap = scaleBitmap(BitmapFactory.decodeResource(mResources, R.drawable.bjfile_icon));
			mDefaultCirclePhotoBitmap = mDefaultCircleTopicBitmap = BitmapFactory.decodeResource(mResources, R.drawable.bjfile_icon);
		}
	}

	/**
	 * Uses the shorter side. For example, 80 by 120 gives 80.
	 */
	void setAvatorSize(int width, int height) {
		mCurrentImageSize = Math.min(width, height);
	}
	
	/**
	 * For a known token this cancels its tasks but keeps the now-empty list. For a new token it
	 * registers an empty list, which may evict the eldest token.
	 */
	void requestToken(String token) {
		if (mAsyncTaskTokenMap.containsKey(token)) {
			cancel(token);
		} else {
			mAsyncTaskTokenMap.put(token, new LinkedList<AvatorAsyncTask>());
		}
	}
	/**
	 * Unlike requestToken, this drops the token entry after cancelling, and an unknown token is a
	 * no-op.
	 */
	void releaseToken(String token) {
		if (mAsyncTaskTokenMap.containsKey(token)) {
			cancel(token);
			mAsyncTaskTokenMap.remove(token);
		}
	}
	
	/**
	 * Returns the first task in the token's list whose match() accepts the pair. It returns null
	 * when the token was never registered or nothing matches.
	 */
	AvatorAsyncTask findTask(String token, String no, boolean remove) {
		//没有这个token，所以我们没有办法找到相应的task
		if (!mAsyncTaskTokenMap.containsKey(token)) {
			return null;
		}
		LinkedList<AvatorAsyncTask> taskList = mAsyncTaskTokenMap.get(token);
		for(AvatorAsyncTask task : taskList) {
			if (task.match(token, no)) {
				if (remove) {
					// Removing inside the for-each does not throw only because the method returns
					// right after, before the iterator advances.
					taskList.remove(task);
				}
				return task;
			}
		}
		return null;
	}
	
	/**
	 * A missing token or task only logs the failure.
	 */
	void removeTask(String token, AvatorAsyncTask task) {
		if (mAsyncTaskTokenMap.containsKey(token)) {
			LinkedList<AvatorAsyncTask> taskList = mAsyncTaskTokenMap.get(token);
			boolean deleete = taskList.remove(task);
			if (deleete) {
				DebugLogger.logPhotoUtils(TAG, "Ok:remove a task with token " + token + " id is "+ task.aNo);
			} else {
				DebugLogger.logPhotoUtils(TAG, "Failed:remove a task with token " + token + " id is "+ task.aNo);
			}
		}
	}
	/**
	 * An unregistered token gets a new empty list first, and the method then calls itself once.
	 * That second call finds the key and appends the task.
	 */
	void addTask(String token, AvatorAsyncTask task) {
		if (mAsyncTaskTokenMap.containsKey(token)) {
			LinkedList<AvatorAsyncTask> taskList = mAsyncTaskTokenMap.get(token);
			boolean add = taskList.add(task);
			if (add) {
				DebugLogger.logPhotoUtils(TAG, "Ok:add a task with token " + token + " id is "+ task.aNo);
			} else {
				DebugLogger.logPhotoUtils(TAG, "Failed:add a task with token " + token + " id is "+ task.aNo);
			}
		} else {
			DebugLogger.logPhotoUtils(TAG, "add a new token " + token + " in mAsyncTaskTokenMap ");
			mAsyncTaskTokenMap.put(token, new LinkedList<AvatorAsyncTask>());
			// This put can evict the eldest token through removeEldestEntry, which cancels that
			// token's tasks.
			addTask(token, task);
		}
	}
	
	/*
	 * 取消token对应的所有任务
	 */
	void cancel(String token) {
		DebugLogger.logPhotoUtils(TAG, "cancel():cancel all tasks with token " + token);
		if (mAsyncTaskTokenMap.containsKey(token)) {
			LinkedList<AvatorAsyncTask> taskList = mAsyncTaskTokenMap.get(token);
			for (AvatorAsyncTask task : taskList) {
				DebugLogger.logPhotoUtils(TAG, "cancel():cancel task with no is " + task.aNo);
				// cancel(true) may interrupt a running doInBackground. The task's onCancelled runs
				// later on the main thread, after the clear() below, so its removeTask finds
				// nothing and logs the failure line.
				task.cancel(true);
			}
			int cancelTaskNum = taskList.size();
			if (cancelTaskNum > 0) {
				taskList.clear();
				DebugLogger.logPhotoUtils(TAG, "cancel():has canceled " + cancelTaskNum + " task");
			} else{
				DebugLogger.logPhotoUtils(TAG, "cancel():has no tasks to cancel for token " + token);
			}
		}
	}
	
	/**
	 * 获取默认头像
	 */
	public Bitmap getDefaultBitmap() {
		return mDefaultBitmap;
	}
	
	/**
	 * 从输入流读取头像
	 * @param is
	 */
	public Bitmap decodeFromInputStream(InputStream is) {
		Bitmap bitmap = null;
		if (is != null) {
			// Bytes that are no image decode to null, and scaleBitmap passes null through.
			bitmap = BitmapFactory.decodeStream(is, null, null);
			bitmap = scaleBitmap(bitmap);
		}
		return bitmap;
	}
	/**
	 * 将byte数组转换为bitmap，并保存在本地缓存文件上<br>
	 * @param cachedBitmapFile
	 * @param photo
	 * @return
	 */
	public Bitmap decodeByteArray(File cachedBitmapFile, byte[] photo) {
		Bitmap bitmap = null;
		if (photo != null) {
			bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
			// The file gets the decoded bitmap before scaleBitmap runs, so the file holds the full
			// decoded image.
			// Bytes that decode to no image write no cache file.
			if (bitmap != null) {
				createCachedBitmapFile(cachedBitmapFile, bitmap);
			}
			bitmap = scaleBitmap(bitmap);
		}
		return bitmap;
	}
	
	/**
	 * 加载本地缓存的头像文件，转换为bitmap
	 * @param cachedBitmapFile
	 * @return
	 */
	public Bitmap decodeFromCachedBitmapFile(File cachedBitmapFile) {
		Bitmap bitmap = null;
		InputStream is = null;
		// A missing file returns null without opening a stream, which is how doInBackground knows
		// to try the next source.
		if (cachedBitmapFile.exists()) {
			try {
				is = new FileInputStream(cachedBitmapFile);
				bitmap = BitmapFactory.decodeStream(is, null, null);
				bitmap = scaleBitmap(bitmap);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				// Catching the out-of-memory error also yields null, so a file too large to decode
				// falls through to the byte-array and download steps.
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return bitmap;
	}
	
	/**
	 * 将bitmap以PNG格式保存到本地缓存文件
	 * @param lBitmapFileToCache
	 * @param bitmap
	 */
	public static boolean createCachedBitmapFile(File lBitmapFileToCache, Bitmap bitmap) {
		// Deleting first means a failed compress leaves no copy of the old image behind.
		if (lBitmapFileToCache.exists()) {
			lBitmapFileToCache.delete();
		}
	
		boolean result;
		try {
			FileOutputStream os = new FileOutputStream(lBitmapFileToCache);
			// PNG is lossless, so the quality value 100 has no effect on the output. The result is
			// compress()'s success flag, or false on any I/O exception.
			result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			result = false;
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	/**
	 * 将输入流保存在本地文件中
	 * @param is
	 * @param lBitmapFileToCache
	 */
	private static void createCachedBitmapFile(InputStream is, File lBitmapFileToCache) {
		FileOutputStream fos = null;
		try {
			// Copies the stream in 4 KB chunks until read() returns -1.
			byte[] buffer = new byte[1024 * 4];

			fos = new FileOutputStream(lBitmapFileToCache);
			int length = is.read(buffer);
			while (length != -1) {
				fos.write(buffer, 0, length);
				length = is.read(buffer);
			}
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
			// A download broken off midway leaves no truncated cache file behind.
			lBitmapFileToCache.delete();
		} finally {
			try {
				if (is != null) {
					// Closes the caller's stream as well. The caller's own finally then closes it
					// a second time.
					is.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 记录图片的尺寸，原样返回该图片
	 * @param bitmap
	 * @return
	 */
	Bitmap scaleBitmap(Bitmap bitmap) {
		// No scaling happens. The bitmap is returned unchanged after its size is logged, and a
		// null bitmap, from bytes that are no image, comes back as null.
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		DebugLogger.logPhotoUtils(TAG, "srcBitmap getWidth " + w
				+ " getHeight " + h);

		return bitmap;
	}
	

	/**
	 * Looks the task up with remove set to true, so it leaves the token list before cancel(true).
	 * An empty or null token does nothing.
	 */
	private void cancelLoadAsync(String token, String id) {
		if (!TextUtils.isEmpty(token)) {
			AvatorAsyncTask task = findTask(token, id, true);
			if (task != null) {
				DebugLogger.logPhotoUtils(TAG, "cancelLoadAsync() cancel task #token=" + token + " id=" + id);
				//自动从队列中移除该任务
				task.cancel(true);
			}
		}
	}
	
	
	/**
	 * ACCOUNTAVATOR yields null, so setImageBitmap clears the view while the account photo loads.
	 * Types without a case get mDefaultBitmap.
	 */
	public Bitmap getDefaultBitmap(TaskType type) {
		Bitmap bitmap;
		switch(type) {
		case CIRCLETOPIC:
			bitmap = mDefaultCircleTopicBitmap;
			break;
		case CIRCLEPHOTO:
		case CIRCLETHUMNAILPHOTO:
		case CIRCLEMOREPHOTO:
			bitmap = mDefaultCirclePhotoBitmap;
			break;
		case ACCOUNTAVATOR:
			bitmap = null;
			break;
		default:
			bitmap = mDefaultBitmap;
			
		}
		return bitmap;
	}
	
	
	/**
	 * 1、从内存缓存中获取，如果没找到，进入步骤2<br>
	 * 2、从本地文件缓存中获取，如果没找到，进入步骤3<br>
	 * 3、用当前传递进来的photo数据作为头像<br>
	 * 4、根据当前的TaskType联网获取头像<br>
	 * 步骤2-4在LoadPhotoAsyncTask中异步执行
	 * @param token
	 * @param imageView
	 * @param id
	 * @param photo
	 * @param type
	 */
	void loadPhotoAsync(String token, ImageView imageView, String id, byte[] photo, TaskType type) {
		DebugLogger.logPhotoUtils(TAG, "begin loadPhotoAsync for " + type.toString());
		// A cache hit needs both an entry for the id and a referent the VM has not yet reclaimed.
		// Otherwise the async path runs.
		SoftReference<Bitmap> bitmap = mImageCache.get(id);
		Bitmap b = null;
		if (mImageCache.containsKey(id)) {
			b = bitmap.get();
		}
		if (b != null) {
			DebugLogger.logPhotoUtils(TAG, "load cached Bitmap");
			// This touches the view directly, so the method must be called on the main thread. The
			// async branch needs the same thread for execute().
			imageView.setImageBitmap(b);
			return;
		} else {
			DebugLogger.logPhotoUtils(TAG, "no cached Bitmap, start to load async");
			internalLoadPhotoAsync(token, imageView, id, type, photo);
		}
	}
	private void internalLoadPhotoAsync(String lToken, ImageView imageView, String id, TaskType type, byte[] lPhoto) {
		//step 1 先设置默认头像
		DebugLogger.logPhotoUtils(TAG, "step 1 set default bitmap");
		// The default is shown before the old task is cancelled, so the view never keeps showing a
		// stale image.
		imageView.setImageBitmap(getDefaultBitmap(type));
		//如果ImageView上已经绑定了一个任务，则取消它
		Object tag = imageView.getTag();
		if (tag instanceof AvatorAsyncTask) {
			DebugLogger.logPhotoUtils(TAG, "ImageView has a existed LoadAvatorAsyncTask tag, we need to cancel it and restart a new task.");
			AvatorAsyncTask t = (AvatorAsyncTask)tag;
			//任务已经结束了，就不需要取消
			if (t.getStatus() != AsyncTask.Status.FINISHED) {
				DebugLogger.logPhotoUtils(TAG, "cancel existed unfinished LoadAvatorAsyncTask.");
				// A task that has already finished is not cancelled. A newer task's constructor
				// overwrites the tag anyway.
				t.cancel(true);
			}
		}
		// The constructor tags the view with the new task and files it under the token, before
		// execute() starts the background work.
		LoadPhotoAsyncTask loadPhotoAsyncTask = new LoadPhotoAsyncTask(imageView, lToken, id, type, lPhoto);
		loadPhotoAsyncTask.execute();
	}
	
	/**
	 * The first caller must still call setContext before any decode or default bitmap is used.
	 */
	public static PhotoManagerUtils getInstance() {
		return INSTANCE;
	}
	
	
	/**
	 * Chooses the cache file, the download URL and the default bitmap for a load. Only the five
	 * types handled in getFileToSave can load anything, and the rest stop at the null-file check.
	 */
	public enum TaskType {
		PREVIEW("PreviewVcfType"),
		PMDPREVIEW("PreviewPMDType"),
		MYPREVIEW("MyPreviewVcfType"),
		CIRCLETOPIC("CircleTopicType"),
		CIRCLEPHOTO("CirclePhotoType"),
		CIRCLETHUMNAILPHOTO("CircleThumbnailPhotoType"),
		CIRCLEMOREPHOTO("CircleMorePhotoType"),
		ACCOUNTAVATOR("AccountPhotoType"),
		ZHTTHUMBNAIL("ZhtThumbnailType"),
		ZHT("ZhtType");
		
		private String mTypeName ;
		TaskType(String typeName) {
			mTypeName = typeName;
		}
		@Override
		public String toString() {
			// Returns the readable type name that the log lines print.
			return mTypeName;
		}
	}
	/**
	 * 异步加载头像的任务基类<br>
	 * 创建时绑定到ImageView上，并加入token对应的任务队列
	 */
	abstract class AvatorAsyncTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Held strongly, and this is the reference onPostExecute writes to. imageViewReference is
		 * not read in this class.
		 */
		private ImageView lImageView;
		protected String aToken;
		protected String aNo;
		protected WeakReference<ImageView> imageViewReference;
		
		protected Bitmap mBitmap;
		/**
		 * Setting the tag is what lets the next load on the same view find and cancel this task.
		 */
		public AvatorAsyncTask(ImageView imageView, String token, String no) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			this.aNo = no;
			this.aToken = token;
			lImageView = imageView;
			lImageView.setTag(this);
			addTask(aToken, this);
		}
		/**
		 * Only the fields change. The task stays in the list it was added to, while onCancelled
		 * and onPostExecute remove it using the current aToken.
		 */
		public void setTokenAndNo(String token, String no) {
			this.aToken = token;
			this.aNo = no;
		}
		public String getToken() {
			return aToken;
		}
		public String getNO() {
			return aNo;
		}
		
		/**
		 * Accepts on equal non-empty token, equal non-empty number, or both tokens null. For
		 * example, a task with token t1 and number 5 matches (t1, 9) by token and (t2, 5) by
		 * number.
		 */
		public boolean match(String token, String no) {
			return (!TextUtils.isEmpty(aToken) && aToken.equals(token)) 
					|| (!TextUtils.isEmpty(aNo) && aNo.equals(no)) 
					|| (aToken == null && token == null);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// This runs instead of onPostExecute when the task was cancelled. The bitmap it
			// recycles is never cached, since only onPostExecute puts into mImageCache.
			if (mBitmap != null) {
				DebugLogger.logPhotoUtils(TAG, "bitmap.recycle() in onCancelled for id " + aNo);
				mBitmap.recycle();
			}
			removeTask(aToken, this);
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// On success the view shows the bitmap, and the same bitmap is cached under aNo for
			// loadPhotoAsync's next lookup.
			if (mBitmap != null) {
				DebugLogger.logPhotoUtils(TAG, "step 7: set bitmap");
				lImageView.setImageBitmap(mBitmap);
				//bitmap被缓存是有条件的
				if (mBitmap != null) {
					DebugLogger.logPhotoUtils(TAG, "final step cache loaded bitmap in mem");
					SoftReference<Bitmap> cache = new SoftReference<Bitmap>(mBitmap);
					mImageCache.put(aNo, cache);
				}
			} else {
				DebugLogger.logPhotoUtils(TAG, "final step: load null bitmap, we just ignore it.");
			}
			// Runs on both branches, so a finished task always leaves its token's list, whether or
			// not it produced a bitmap.
			removeTask(aToken, this);
		}
		
	}
	
	/**
	 * Performs steps 2 to 6 of the loading order off the main thread. It leaves its result in
	 * mBitmap for onPostExecute, or recycles it when cancelled.
	 */
	class LoadPhotoAsyncTask extends AvatorAsyncTask {
		private byte[] lPhoto;
		private TaskType mTaskType;
		public LoadPhotoAsyncTask(ImageView imageView, String token, String no, TaskType type,byte[] photo){
			super(imageView, token, no);
			lPhoto = photo;
			mTaskType = type;
		}
		/**
		 * Strips the extension before a file name is built. For example, abc.jpg and abc.png both
		 * become abc.
		 */
		private static final String REMOVE_IMAGE_SUFFIX_PATTERN = "\\.(jpg)*(png)*";
		/**
		 * Returns null for types without a case, and for PREVIEW or MYPREVIEW when aNo fails the
		 * MingDang number check.
		 */
		private File getFileToSave(TaskType type) {
			File result =null;
			switch(type) {
			case PREVIEW:
				if (Contents.MingDang.isMingDangNo(aNo)) {
					result = BJfileApp.getInstance().getCachedPreviewAvatorFile(aNo);
				}
				break;
			case MYPREVIEW:
				if (Contents.MingDang.isMingDangNo(aNo)) {
					result = BJfileApp.getInstance().getCachedAvatorFile(aNo);
				}
				break;
			case CIRCLETOPIC:
				result =BJfileApp.getInstance().getCircleTopicIcon(aNo);
				break;
				//-------下面的操作需要移除图片名称后缀-------//
			case CIRCLEPHOTO:
				result =BJfileApp.getInstance().getLargePhoto(aNo.replaceAll(REMOVE_IMAGE_SUFFIX_PATTERN, ""));
				break;
			case CIRCLETHUMNAILPHOTO:
				result = BJfileApp.getInstance().getSmallPhoto(aNo.replaceAll(REMOVE_IMAGE_SUFFIX_PATTERN, ""));
				break;
			}
			return result;
		}
		/**
		 * Uses the full aNo, extension included, unlike getFileToSave.
		 */
		private String getServiceUrl(TaskType type) {
			String getServiceUrl = null;
			switch(type) {
			case PREVIEW:
			case MYPREVIEW:
				getServiceUrl = Contents.MingDang.buildAvatorUrl(aNo);
				break;
			case CIRCLETOPIC:
				getServiceUrl = BjnoteContent.CircleTopic.getCircleTopicIcon(aNo);
				break;
			case CIRCLEPHOTO:
				getServiceUrl = BjnoteContent.CircleMemberDetail.getLargePhoto(aNo);
				break;
			case CIRCLETHUMNAILPHOTO:
				getServiceUrl = BjnoteContent.CircleMemberDetail.getThumbnailPhoto(aNo);
				break;
			}
			return getServiceUrl;
		}
		@Override
		protected Void doInBackground(Void... params) {
			InputStream is = null;
			// Without a cache file there is nowhere to store a download, so the task ends with
			// mBitmap null and onPostExecute only logs.
			File savedBitmapFile = getFileToSave(mTaskType);
			if (savedBitmapFile == null){
				Log.e(TAG, "error, LoadPhotoAsyncTask call getFileToSave() which returns null for " + mTaskType.toString());
				return null;
			}
			DebugLogger.logPhotoUtils(TAG, "step 2 try to get avator from cached file " + savedBitmapFile.getAbsolutePath());
			mBitmap = decodeFromCachedBitmapFile(savedBitmapFile);
			// When the cache file already decoded, the supplied bytes are ignored. When they are
			// used, they are also written to the cache file.
			if (mBitmap == null && lPhoto != null) {
				DebugLogger.logPhotoUtils(TAG, "step 3 try to get avator from supplied byte array");
				mBitmap = decodeByteArray(savedBitmapFile, lPhoto);
			} else if(lPhoto == null) {
				DebugLogger.logPhotoUtils(TAG, "skip step 3 that try to get avator from supplied null byte array");
			}
			// Checked before the network step so a cancelled task does no download. The recycle
			// guards against the bitmap being shown after onCancelled.
			if (isCancelled()) {
				if (mBitmap != null) {
					mBitmap.recycle();
					DebugLogger.logPhotoUtils(TAG, "bitmap.recycle() in bg1 for id " + aNo);
				}
				return null;
			}
			
			// The download is streamed into the cache file and then decoded from that file. The
			// image on disk and the one shown therefore come from the same bytes.
			if (mBitmap == null) {
				try {
					DebugLogger.logPhotoUtils(TAG, "step 4 download bitmap");
					String bitmapUrl = getServiceUrl(mTaskType);
					is = NetworkUtils.openContectionLocked(bitmapUrl);
					if (is != null) {
						DebugLogger.logPhotoUtils(TAG, "step 5 create the mm.p file using bitmap");
						createCachedBitmapFile(is, savedBitmapFile);
						//第二次创建的时候，一定要有才行
						DebugLogger.logPhotoUtils(TAG, "step 6 try to get avator from cached mm.p file");
						mBitmap = decodeFromCachedBitmapFile(savedBitmapFile);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			// A cancel that arrives during the download is caught here. The fresh bitmap is
			// recycled and never reaches the view.
			if (isCancelled()) {
				if (mBitmap != null) {
					mBitmap.recycle();
					DebugLogger.logPhotoUtils(TAG, "bitmap.recycle() in bg2 for id " + aNo);
				}
				return null;
			}
			// The result is carried in mBitmap, not in the return value.
			return null;
		}

	}
}
