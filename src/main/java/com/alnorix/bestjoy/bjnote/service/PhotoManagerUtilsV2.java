/*
 * Loads bitmaps into ImageViews through one shared instance. loadPhotoAsync first cancels any task
 * already bound to the view for a different photoId. It then serves the bitmap from an in-memory
 * soft-reference cache, or else starts a LoadPhotoAsyncTask, which tries a per-type cache file, a
 * caller-supplied byte array and finally a network download written to that same file. A
 * placeholder drawable links the view to its task through a weak reference, and the result is
 * shown only if the view still holds that task's placeholder, then cached. Tasks are grouped by a
 * caller token in a bounded map, so cancel or releaseToken stops every pending load of one token;
 * the default bitmaps stay null until setContext runs.
 */
package com.alnorix.bestjoy.bjnote.service;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.alnorix.bestjoy.bjnote.BJfileApp;
import com.alnorix.bestjoy.bjnote.Contents;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.provider.BjnoteContent;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerUtils.TaskType;
import com.alnorix.bestjoy.bjnote.utils.NetworkUtils;
import com.alnorix.bestjoy.bjnote.utils.NotifyRegistrant;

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

import org.apache.http.client.ClientProtocolException;

public class PhotoManagerUtilsV2 {
	private static final String TAG = "PhotoManagerUtils";
	private static final int HARD_CACHE_CAPACITY = 100;
	private static final int MAX_CAPACITY = 100;
	private static Bitmap mDefaultBitmap, mDefaultCircleTopicBitmap, mDefaultCirclePhotoBitmap, mDefaultLoadBitmap;
	private Resources mResources;
	private Context mContext;
	private float mCurrentImageSize = MAX_RESULT_IMAGE_SIZE;
	/**
	 * Static fields initialise in text order, so this 140 is assigned before INSTANCE is built
	 * below and the singleton's mCurrentImageSize starts at 140 until setContext replaces both
	 * with a dimension resource.
	 */
	private static float MAX_RESULT_IMAGE_SIZE = 140;

	/**
	 * Created eagerly; the constructor is private, so this is the only instance and getInstance
	 * always returns it.
	 */
	private static PhotoManagerUtilsV2 INSTANCE = new PhotoManagerUtilsV2();
	
	
	//connections按照token来关联连接
	private LinkedHashMap<String, LinkedList<AvatorAsyncTask>> mAsyncTaskTokenMap = new LinkedHashMap<String, LinkedList<AvatorAsyncTask>>(20){
		/**
		 * Removes and cancels the eldest token once the map holds 20 tokens.
		 */
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, LinkedList<AvatorAsyncTask>> eldest) {
			// The 20 passed to the constructor is only an initial size; the bound comes from here.
			// This runs after each put, so size() already counts the new token. Example: with 19
			// tokens, adding a 20th gives size 20, and the earliest-inserted token has its tasks
			// cancelled and is dropped, leaving 19.
			boolean v = size() >= 20;//避免mAsyncTaskTokenMap一直增长下去
			if (v) {
				cancel(eldest.getKey());
			}
			return v;
		}
	};
	/**
	 * Insertion-ordered with no size bound; values are soft references, so the garbage collector
	 * may clear bitmaps under memory pressure. Every read and write here synchronizes on the map
	 * itself.
	 */
	private static final HashMap<String, SoftReference<Bitmap>> sHardBitmapCache = new LinkedHashMap<String, SoftReference<Bitmap>>(50);
	/**
	 * The key goes through checkPhotoId so it matches the lookup in getBitmapFromCache; null
	 * bitmaps are ignored, and an OutOfMemoryError during the put empties the whole cache.
	 */
	public void addBitmapToCache(String photoId, TaskType taskType, Bitmap bitmap) {
		// Add bitmap to cache
		if (bitmap != null) {
			synchronized (sHardBitmapCache) {
				try {
					sHardBitmapCache.put(checkPhotoId(photoId, taskType), new SoftReference<Bitmap>(bitmap));
					DebugLogger.logPhotoUtils(TAG, "final step add bitmap to BitmapCache for photoId " + photoId);
				} catch (java.lang.OutOfMemoryError e) {
					clearCache();
				}
			}
		}
	}

	/**
	 * A hit is removed and put back, which moves it to the end of insertion order. A reference
	 * whose bitmap was already collected stays removed, so stale entries are dropped on lookup and
	 * the method returns null.
	 */
	public static Bitmap getBitmapFromCache(String photoId, TaskType taskType) {
		if (photoId == null) {
			return null;
		}
		synchronized (sHardBitmapCache) {
			final String key = checkPhotoId(photoId, taskType);
			final SoftReference<Bitmap> bitmapReference = sHardBitmapCache.get(key);
			if (bitmapReference != null) {
				// Bitmap found in hard cache
				// Move element to the end of the insertion order
				sHardBitmapCache.remove(key);
				final Bitmap bitmap = bitmapReference.get();
				if (bitmap != null) {
					// Bitmap found in soft cache
					sHardBitmapCache.put(key, bitmapReference);
					DebugLogger.logPhotoUtils(TAG, "get bitmap from BitmapCache for photoId " + photoId);
					return bitmap;
				}
			}
		}
		return null;
	}
	
	
	/**
	 * 对于部分TaskType，使用缓存文件的文件名作为缓存的key
	 */
	private static String checkPhotoId(String photoId, TaskType taskType) {
		// For the five circle and ZHT types the key is the cache file's name, so two ids that map
		// to the same file share one cache entry; every other type keys on photoId unchanged.
		switch (taskType) {
		case CIRCLEPHOTO:
		case CIRCLETHUMNAILPHOTO:
		case CIRCLEMOREPHOTO:
		case ZHTTHUMBNAIL:
		case ZHT:
			File bitmapFile = getFileToSave(taskType, photoId);
			photoId = bitmapFile.getName();
			break;
		}
		return photoId;
	}
	
	/**
	 * 清空所有缓存
	 */
	public void clearCache() {
		// Takes no lock of its own; when reached from addBitmapToCache the caller already holds
		// the map's monitor.
		sHardBitmapCache.clear();
	}
	
	/**
	 * Hands out the live map rather than a copy; code touching it should synchronize on it as this
	 * class does.
	 */
	public static HashMap<String, SoftReference<Bitmap>> getShardBitmapcache() {
		return sHardBitmapCache;
	}
	
	/**
	 * White placeholder that ties an ImageView to its loading task; the task is held weakly, so
	 * the drawable alone does not keep it alive.
	 */
	class AvatarDrawable extends ColorDrawable {
		private final WeakReference<AvatorAsyncTask> avatarTaskReference;

		public AvatarDrawable(AvatorAsyncTask avatarAsyncTask) {

			super(Color.WHITE);
			avatarTaskReference = new WeakReference<AvatorAsyncTask>(avatarAsyncTask);
		}

		public AvatorAsyncTask getAvatorAsyncTask() {
			return avatarTaskReference.get();
		}
	}
	
	/**
	 * Placeholder shown while a task loads, drawing the default bitmap of its task type. For types
	 * whose default is null, or before setContext, it carries no bitmap.
	 */
	class AvatarBitmapDrawable extends BitmapDrawable {
		private final WeakReference<AvatorAsyncTask> avatarTaskReference;
		private TaskType taskType;
		public AvatarBitmapDrawable(AvatorAsyncTask avatarAsyncTask, TaskType taskType) {
			super(getDefaultBitmap(taskType));
			avatarTaskReference = new WeakReference<AvatorAsyncTask>(avatarAsyncTask);
			this.taskType = taskType;
		}

		public AvatorAsyncTask getAvatorAsyncTask() {
			return avatarTaskReference.get();
		}

		@Override
		public void draw(Canvas canvas) {
			super.draw(canvas);
		}
	}

	private PhotoManagerUtilsV2() {

	}

	/**
	 * Only the first call has any effect; later contexts are ignored. The icon is decoded twice:
	 * once through scaleBitmap for the general default, and once as a single bitmap shared by the
	 * circle topic and circle photo defaults.
	 */
	public void setContext(Context context) {
		if (mContext == null) {
			mContext = context;
			mResources = mContext.getResources();
			MAX_RESULT_IMAGE_SIZE = mContext.getResources().getDimension(R.dimen.barcode_image_view_size);
			mCurrentImageSize = MAX_RESULT_IMAGE_SIZE;
			mDefaultBitmap = scaleBitmap(BitmapFactory.decodeResource(mResources, R.drawable.bjfile_icon), TaskType.PREVIEW);
			mDefaultCirclePhotoBitmap = mDefaultCircleTopicBitmap = BitmapFactory.decodeResource(mResources, R.drawable.bjfile_icon);
		}
	}
	
	void setAvatorSize(int w, int h) {
		// The smaller side wins: for 120 by 80 the size becomes 80.
		mCurrentImageSize = Math.min(w, h); 
	}


	
	/**
	 * A token already present has its tasks cancelled and its list cleared, but keeps its entry. A
	 * new token gets an empty list, which may evict the oldest token.
	 */
	void requestToken(String token) {
		if (mAsyncTaskTokenMap.containsKey(token)) {
			//cancel and remove all the previous connections
			//保证一个token下一次只有一个connection请求
			cancel(token);
		} else {
			mAsyncTaskTokenMap.put(token, new LinkedList<AvatorAsyncTask>());
		}
	}

	/**
	 * Cancels first so the tasks stop, then drops the entry; an unknown token is ignored.
	 */
	void releaseToken(String token) {
		if (mAsyncTaskTokenMap.containsKey(token)) {
			cancel(token);
			mAsyncTaskTokenMap.remove(token);
		}
	}

	/**
	 * Returns the first task in the token's list that match accepts, or null if the token is
	 * absent or nothing matches. Because match accepts a token match alone, a non-empty token
	 * matches the first task registered under it whatever its id. The break right after removal
	 * ends the for-each before it could touch the modified list.
	 */
	AvatorAsyncTask findTask(String token, String no, boolean remove) {
		AvatorAsyncTask asyncTask = null;
		if (mAsyncTaskTokenMap.containsKey(token)) {
			LinkedList<AvatorAsyncTask> link = mAsyncTaskTokenMap.get(token);
			for (AvatorAsyncTask task : link) {
				if (task.match(token, no)) {
					asyncTask = task;
					if (remove) {
						link.remove(task);
					}
					break;
				}
			}
		}
		return asyncTask;
	}

	/**
	 * Removal uses equals, which the shown task classes do not override, so only this exact task
	 * object is removed; an unknown token does nothing.
	 */
	void removeTask(String token, AvatorAsyncTask task) {
		if (mAsyncTaskTokenMap.containsKey(token)) {
			LinkedList<AvatorAsyncTask> link = mAsyncTaskTokenMap.get(token);
			boolean ok = link.remove(task);
			if (ok) {
				DebugLogger.logPhotoUtils(TAG, "Ok:remove a task with token " + token + " id is " + task.mPhotoId);
			} else {
				DebugLogger.logPhotoUtils(TAG, "Failed:remove a task with token " + token + " id is " + task.mPhotoId);
			}
		}
	}

	/**
	 * An unknown token gets a fresh list and the call repeats once to add into it; that put may
	 * evict the eldest token from the bounded map.
	 */
	void addTask(String token, AvatorAsyncTask task) {
		if (mAsyncTaskTokenMap.containsKey(token)) {
			LinkedList<AvatorAsyncTask> link = mAsyncTaskTokenMap.get(token);
			boolean ok = link.add(task);
			if (ok) {
				DebugLogger.logPhotoUtils(TAG, "Ok:add a task with token " + token + " id is " + task.mPhotoId);
			} else {
				DebugLogger.logPhotoUtils(TAG, "Failed:add a task with token " + token + " id is " + task.mPhotoId);
			}
		} else {
			DebugLogger.logPhotoUtils(TAG, "add a new token " + token + " in mAsyncTaskTokenMap ");
			mAsyncTaskTokenMap.put(token, new LinkedList<AvatorAsyncTask>());
			addTask(token, task);
		}
	}
	
	//取消所有的线程
	void cancel(String token) {
		// cancel(true) may interrupt a running doInBackground. Each task's onCancelled later calls
		// removeTask, but by then the list has been cleared, so it finds nothing. The token's
		// entry stays in the map.
		DebugLogger.logPhotoUtils(TAG, "cancel():cancel all tasks with token " + token);
		if (mAsyncTaskTokenMap.containsKey(token)) {
			LinkedList<AvatorAsyncTask> link = mAsyncTaskTokenMap.get(token);
			for(AvatorAsyncTask task : link){
				DebugLogger.logPhotoUtils(TAG, "cancel():cancel task with no is " + task.mPhotoId);
				task.cancel(true);
			}
			int count = link.size();
			if (count > 0) {
				link.clear();
				DebugLogger.logPhotoUtils(TAG, "cancel():has canceled " + count + " task");
			} else {
				DebugLogger.logPhotoUtils(TAG, "cancel():has no tasks to cancel for token " + token);
			}
		}
	}

	/**
	 * The general default bitmap, which is null until setContext has run.
	 */
	public Bitmap getDefaultBitmap() {
		return mDefaultBitmap;
	}
	

	/**
	 * The caller keeps ownership of the stream; nothing here closes it. A null stream, undecodable
	 * data or an OutOfMemoryError all yield null.
	 */
	public Bitmap decodeFromInputStream(InputStream is, TaskType taskType) {
		Bitmap bitmap = null;
		if (is != null) {
			try {
				Bitmap decodeBitmap = BitmapFactory.decodeStream(is, null, null);
				bitmap = scaleBitmap(decodeBitmap, taskType);
			} catch (java.lang.OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	
	

	
	/**
	 * Saves the decoded image as a PNG in bitmapFileToCache, so the next load of this id succeeds
	 * at the cache-file step. A null array returns null, and an OutOfMemoryError returns null even
	 * if the file was already written.
	 */
	public Bitmap decodeByteArray( File bitmapFileToCache, byte[] fromPhotoArray, TaskType taskType) {
		Bitmap bitmap = null;
		if (fromPhotoArray != null) {
			try {
				Bitmap decodeBitmap = BitmapFactory.decodeByteArray(fromPhotoArray, 0, fromPhotoArray.length);
				// The decoded, unscaled bitmap is written to the cache file before scaleBitmap
				// runs.
				// Bytes that decode to no image write no cache file.
				if (decodeBitmap != null) {
					createCachedBitmapFile(bitmapFileToCache, decodeBitmap);
				}
				bitmap = scaleBitmap(decodeBitmap, taskType);
			} catch (java.lang.OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	
	/**
	 * bitmapFileToCache must not be null, since exists() is called on it directly. A missing file,
	 * data that fails to decode, or an OutOfMemoryError give null, and the stream is closed in
	 * every case.
	 */
	public Bitmap decodeFromCachedBitmapFile(File bitmapFileToCache, TaskType taskType) {
		Bitmap bitmap = null;
		InputStream is = null;
		if (bitmapFileToCache.exists()) {
			try {
				is = new FileInputStream(bitmapFileToCache); 
				Bitmap decodeBitmap = BitmapFactory.decodeStream(is, null, null);
				bitmap = scaleBitmap(decodeBitmap, taskType);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (java.lang.OutOfMemoryError e) {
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
	 * Any existing file is deleted and replaced with a PNG, whose compression ignores the quality
	 * value. Returns what compress reports, or false if the file cannot be opened or written.
	 */
	public static boolean createCachedBitmapFile(File bitmapFileToCache, Bitmap bitmap) {
		if (bitmapFileToCache.exists()) {
			bitmapFileToCache.delete();
		}
		boolean ok = false;
		try {
			FileOutputStream os = new FileOutputStream(bitmapFileToCache);
			ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return ok;
	}
	
	/**
	 * Copies the stream in 4096-byte chunks until read returns -1, and closes both streams in its
	 * finally block, including the caller's input stream.
	 */
	private static void createCachedBitmapFile(InputStream is, File bitmapFileToCache) {
		byte[] buffer = new byte[4096];
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(bitmapFileToCache);
			int n = is.read(buffer);
			while (n != -1) {
				fos.write(buffer, 0, n);
				n = is.read(buffer);
			}
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
			// A download broken off midway leaves no truncated cache file behind.
			bitmapFileToCache.delete();
		} finally {
			try {
				if (is != null) {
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
	 * 记录源图像的尺寸，目前不做缩放，原样返回
	 * 
	 * @param srcBitmap 源图像
	 * @return 源图像，srcBitmap为null时返回null
	 */
	Bitmap scaleBitmap(Bitmap srcBitmap, TaskType taskType) {
		// Every decode path in this class passes through here, so any scaling added here would
		// apply to the cache file, byte array and download results alike. decodeByteArray, though,
		// writes its file before this call.
		if (srcBitmap == null) {
			return null;
		}
		int width = srcBitmap.getWidth() ;
		int height = srcBitmap.getHeight();
		DebugLogger.logPhotoUtils(TAG, "srcBitmap getWidth " + width + " getHeight " + height);
		return srcBitmap;
	}

	/**
	 * All three circle photo types share the circle photo default, and CIRCLETOPIC uses the topic
	 * default; setContext makes these the same bitmap. ACCOUNTAVATOR and both ZHT types get null,
	 * so their placeholder shows nothing; any other type gets the general default.
	 */
	public Bitmap getDefaultBitmap(TaskType taskType) {
		Bitmap defaultBitmap = null;
		switch (taskType) {
		case CIRCLEPHOTO:
		case CIRCLEMOREPHOTO:
		case CIRCLETHUMNAILPHOTO:
			defaultBitmap = mDefaultCirclePhotoBitmap;
			break;
		case CIRCLETOPIC:
			defaultBitmap = mDefaultCircleTopicBitmap;
			break;
		case ACCOUNTAVATOR:
		case ZHTTHUMBNAIL:
		case ZHT:
			break;
		default:
			defaultBitmap = mDefaultBitmap;
			break;
		}
		return defaultBitmap;
	}
	
	/**
	 * Only the two placeholder drawables carry a task. Any other drawable, such as a bitmap
	 * already set by setImageBitmap, or a cleared weak reference, gives null, meaning no load is
	 * pending for that view.
	 */
	public static AvatorAsyncTask getAvatorAsyncTask(ImageView imageView) {
		AvatorAsyncTask task = null;
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable != null) {
				if (drawable instanceof AvatarDrawable) {
					AvatarDrawable aDrawable = (AvatarDrawable) drawable;
					task = aDrawable.getAvatorAsyncTask();
				} else if (drawable instanceof AvatarBitmapDrawable) {
					AvatarBitmapDrawable aDrawable = (AvatarBitmapDrawable) drawable;
					task = aDrawable.getAvatorAsyncTask();
				}
			}
		}
		return task;
	}
	
	/**
	 * 检测是否需要取消线程
	 * @return false说明当前正在执行相同photoId的线程，否则返回true（若有其他photoId的线程则将其取消）
	 */
	public static boolean cancelPotentialDownload(String photoId, ImageView imageView) {
		// photoId must not be null when the view holds a task, since equals is called on it.
		// Example: a recycled row view still loading id A is asked for id B, so A's task is
		// cancelled and true is returned. Asked for A again, it returns false and no new task
		// starts.
		boolean shouldStartNewTask = true;
		AvatorAsyncTask task = getAvatorAsyncTask(imageView);

		if (task != null) {
			if (!photoId.equals(task.mPhotoId)) {
				//cancel the task loading a different photoId
				DebugLogger.logPhotoUtils(TAG, "cancel existed unfinished AvatorAsyncTask for photoId " + photoId);
				task.cancel(true);
			} else {
				// The same URL is already being downloaded.
				shouldStartNewTask = false;
			}
		}
		return shouldStartNewTask;
	}
	

	
	/**
	 * Reads only the cache and never starts a load. A hit returns a new 30 by 30 scaled copy, and
	 * a miss returns null.
	 */
	public static Drawable getDrawable(String photoId, TaskType taskType, Context context) {
		Drawable drawable = null;
		final Bitmap bitmap = getBitmapFromCache(photoId, taskType);
		if (bitmap != null) {
			drawable = new BitmapDrawable(Bitmap.createScaledBitmap(bitmap, 30, 30, false));
		} 
		return drawable;
	}
	
	/**
	 * When cancelPotentialDownload returns false, nothing is done, because the running task for
	 * the same id will set the view. A cache hit is set at once and sends the same photoid and
	 * type bundle as onPostExecute, so listeners hear of both paths. A null imageView always falls
	 * through to a background load.
	 */
	void loadPhotoAsync(String token, ImageView imageView, String fromPhotoId, byte[] fromPhoto, TaskType taskType) {
		/**
		 * cancel the action if imageView as a background task
		 */
		//注意这种情况：在ListView中快速滚动的时候，一个复用的imageView可能设置了两个以上的照片
		//那么，就要保证只有一张照片才能工作
		if (PhotoManagerUtilsV2.cancelPotentialDownload(fromPhotoId, imageView)) {
			Bitmap bitmap = PhotoManagerUtilsV2.getBitmapFromCache(fromPhotoId, taskType);
			//if the bitmap is in cache, just set it
			if (bitmap != null && imageView != null) {
				imageView.setImageBitmap(bitmap);
				Bundle bundle = new Bundle();
				bundle.putString("photoid", fromPhotoId);
				bundle.putString("type", taskType.toString());
				NotifyRegistrant.getInstance().notify(bundle);
			} else {
				//otherwise, issue a AsyncTask
				internalLoadPhotoAsync(token, imageView, fromPhotoId, taskType, fromPhoto);
			}
		}
	}

	private void internalLoadPhotoAsync(String token, ImageView imageView, String fromPhotoId, TaskType taskType, byte[] fromPhoto) {
		DebugLogger.logPhotoUtils(TAG, "step 1 set default bitmap");
		// Building the task already registers it under the token through the AvatorAsyncTask
		// constructor.
		LoadPhotoAsyncTask loadAsyncTask = new LoadPhotoAsyncTask(imageView, token, fromPhotoId, taskType, fromPhoto);

		AvatarBitmapDrawable downloadedDrawable = new AvatarBitmapDrawable(loadAsyncTask, taskType);
		if (imageView != null) {
			// The placeholder must be on the view before the result arrives: onPostExecute sets
			// the bitmap only if the view still holds this task's placeholder.
			imageView.setImageDrawable(downloadedDrawable);
		}
		loadAsyncTask.execute();
	}

	/**
	 * 读取图片的线程，依次尝试本地缓存文件、传入的字节数组和网络下载，没有重试机制
	 *
	 */
	class LoadPhotoAsyncTask extends AvatorAsyncTask {
		/**
		 * Optional fallback bytes; when null, the byte-array step is skipped.
		 */
		private byte[] lPhoto;

		public LoadPhotoAsyncTask(ImageView imageView, String token, String no, TaskType taskType, byte[] fromPhoto) {
			super(imageView, token, no, taskType);
			lPhoto = fromPhoto;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;

			//在这里进行最费时间的操作
			File bitmapFile = getFileToSave();
			// With no file there is nothing to read or download into, so null is returned and
			// nothing is shown or cached.
			if (bitmapFile == null) {
				Log.e(TAG, "error, LoadPhotoAsyncTask call getFileToSave() which returns null for " + mTaskType.toString());
			} else {
				//尝试从本地缓存读取
				DebugLogger.logPhotoUtils(TAG, "step 2 try to get avator from cached file " + bitmapFile.getAbsolutePath());
				bitmap = decodeFromCachedBitmapFile(bitmapFile, mTaskType);
				// The byte array is tried only when the cache file gave nothing. The log in the
				// branch below fires whenever lPhoto is null, even if the file step succeeded.
				if(bitmap == null && lPhoto != null){
					//否则就从参数中读取本地的icon
					DebugLogger.logPhotoUtils(TAG, "step 3 try to get avator from supplied byte array");
					bitmap = decodeByteArray(bitmapFile, lPhoto, mTaskType);
				} else if (lPhoto == null) {
					DebugLogger.logPhotoUtils(TAG, "skip step 3 that try to get avator from supplied null byte array");
				}
				
				// Checked between the local steps and the network step, so a cancelled task
				// recycles what it decoded and never downloads.
				if (isCancelled()) {
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
						DebugLogger.logPhotoUtils(TAG, "bitmap.recycle() in bg1 for id "
								+ mPhotoId);
					}
				} else {
					if (bitmap == null) {
						InputStream is = null;
						try {
							DebugLogger.logPhotoUtils(TAG, "step 4 download bitmap");
							is = NetworkUtils.openContectionLocked(getServiceUrl());
							if (is != null) {
								DebugLogger.logPhotoUtils(TAG, "step 5 create the mm.p file using bitmap");
								createCachedBitmapFile(is, bitmapFile);
								DebugLogger.logPhotoUtils(TAG, "step 6 try to get avator from cached mm.p file");
								bitmap = decodeFromCachedBitmapFile(bitmapFile, mTaskType);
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

					// A second check catches cancellation that happened during the download.
					if (isCancelled() && bitmap != null) {
						bitmap.recycle();
						bitmap = null;
						DebugLogger.logPhotoUtils(TAG, "bitmap.recycle() in bg2 for id " +  mPhotoId);
					}
				}

			
			}
			return bitmap;
		}
		
		private File getFileToSave() {
			return PhotoManagerUtilsV2.getFileToSave(mTaskType, mPhotoId);
		}

		private String getServiceUrl() {
			return PhotoManagerUtilsV2.getServiceUrl(mTaskType, mPhotoId);
		}
	}
	
	public static PhotoManagerUtilsV2 getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Base for load tasks. The constructor registers the task under its token, and it leaves the
	 * list through onCancelled or after a successful onPostExecute. The view is held weakly, so a
	 * finished view is not kept alive by a pending task.
	 */
	abstract public class AvatorAsyncTask extends AsyncTask<Void, Void, Bitmap> {
		protected WeakReference<ImageView> imageViewReference;
		protected String mPhotoId;
		protected String aToken;
		protected TaskType mTaskType;

		public AvatorAsyncTask(ImageView imageView, String token, String no, TaskType taskType) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			mPhotoId = no;
			aToken = token;
			mTaskType = taskType;
			addTask(aToken, this);
		}

		/**
		 * Only the fields change: the task stays in the list of the token it was registered under,
		 * while later removeTask calls use the new token.
		 */
		public void setTokenAndNo(String token, String no) {
			aToken = token;
			mPhotoId = no;
		}

		public String getToken() {
			return aToken;
		}

		public String getPhotoId() {
			return mPhotoId;
		}

		/**
		 * True when a non-empty token is equal, when a non-empty id is equal, or when both tokens
		 * are null. Example: a task with token t1 and id p9 matches (t1, x) and (t2, p9), but not
		 * (t2, x); empty strings never match each other.
		 */
		public boolean match(String token, String no) {
			return (!TextUtils.isEmpty(aToken) && aToken.equals(token)) || (!TextUtils.isEmpty(mPhotoId) && mPhotoId
					.equals(no)) || (aToken == null && token == null);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			removeTask(aToken, this);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			// A cancelled task's result is dropped, so it is neither shown nor cached.
			if (isCancelled()) {
				bitmap = null;
			}

			if (bitmap != null) {
				if (imageViewReference != null) {
					ImageView imageView = imageViewReference.get();
					AvatorAsyncTask thisTask = PhotoManagerUtilsV2.getAvatorAsyncTask(imageView);
					// A view reused for another load now holds a different task, and one already
					// collected gives null, so in both cases the bitmap is not shown.
					if (this == thisTask) {
						if (imageView != null) {
							DebugLogger.logPhotoUtils(TAG, "setImageBitmap for photoId " + mPhotoId);
							imageView.setImageBitmap(bitmap);
							//将photoId和type通知给注册的监听者
							Bundle bundle = new Bundle();
							bundle.putString("photoid", mPhotoId);
							bundle.putString("type", mTaskType.toString());
							NotifyRegistrant.getInstance().notify(bundle);
						}
					}
				}
				// Caching and deregistration happen whether or not the bitmap was shown, so a
				// later request for this id hits the cache. A null result does neither.
				addBitmapToCache(mPhotoId, mTaskType, bitmap);
				removeTask(aToken, this);
			}
		}

	}
	/**
	 * 根据不同的TaskType获取本地缓存的文件对象
	 * @param taskType
	 * @param photoId
	 * @return
	 */
	public static File getFileToSave(TaskType taskType, String photoId) {
		// PREVIEW and MYPREVIEW give a file only when isMingDangNo accepts the id, and any type
		// without a case gives null, which makes LoadPhotoAsyncTask return null.
		File file = null;
		switch (taskType) {
		case PREVIEW:
			if (Contents.MingDang.isMingDangNo(photoId)) {
				//先从缓存中直接读取
				file = BJfileApp.getInstance().getCachedPreviewAvatorFile(photoId);
			}
			break;
		case MYPREVIEW:
			if (Contents.MingDang.isMingDangNo(photoId)) {
				file = BJfileApp.getInstance().getAccountCardAvatorFile(photoId);
			}
			break;
		case PMDPREVIEW:
			//先从缓存中直接读取
			file = BJfileApp.getInstance().getCachedPreviewAvatorFile(photoId);
			break;
		case CIRCLETOPIC:
			file = BJfileApp.getInstance().getCircleTopicIcon(photoId);
			break;
		case CIRCLEPHOTO:
		case CIRCLEMOREPHOTO:
			file = BJfileApp.getInstance().getLargePhoto(photoId);
			break;
		case CIRCLETHUMNAILPHOTO:
			file = BJfileApp.getInstance().getSmallPhoto(photoId);
			break;
		case ACCOUNTAVATOR:
			file = BJfileApp.getInstance().getAccountThumbnailIcon(photoId);
			break;
		case ZHTTHUMBNAIL:
			file = BJfileApp.getInstance().getZhtImageFile(photoId, true);
			break;
		case ZHT:
			file = BJfileApp.getInstance().getZhtImageFile(photoId, false);
			break;
		}
		return file;
	}
	
	/**
	 * 根据不同的TaskType获取对应的服务器url，方便下载
	 * @param taskType
	 * @param photoId
	 * @return
	 */
	public static String getServiceUrl(TaskType taskType, String photoId) {
		// PREVIEW and MYPREVIEW share one URL builder although they use different cache files; any
		// type without a case gives a null URL.
		String url = null;
		switch (taskType) {
		case MYPREVIEW:
		case PREVIEW:
			url = Contents.MingDang.buildAvatorUrl(photoId);
			break;
		case PMDPREVIEW:
			url = Contents.MingDang.buildPmdAvatorUrl(photoId);
			break;
		case CIRCLETOPIC:
			url = BjnoteContent.CircleTopic.getCircleTopicIcon(photoId);
			break;
		case CIRCLEPHOTO:
		case CIRCLEMOREPHOTO:
			url = BjnoteContent.CircleMemberDetail.getLargePhoto(photoId);
			break;
		case CIRCLETHUMNAILPHOTO:
			url = BjnoteContent.CircleMemberDetail.getThumbnailPhoto(photoId);
			break;
		case ACCOUNTAVATOR:
			url = BjnoteContent.Accounts.buildAccountAvator(photoId);
			break;
		case ZHTTHUMBNAIL:
			url = BjnoteContent.ZHT.buildZhtCardThumbnailImage(photoId);
			break;
		case ZHT:
			url = BjnoteContent.ZHT.buildZhtCardImage(photoId);
			break;
		}
		return url;
	}
	
}
