/*
 * Finds the app's folder on external storage and creates it and its sub folders on demand. It also
 * checks the mount state and the free space before a backup.
 */
package com.alnorix.bestjoy.bjnote.utils;

import java.io.File;

import android.os.Environment;
import android.os.StatFs;

/**
 * The app's folders on the external storage.
 */
public class DeviceStorageUtils {

	private static final DeviceStorageUtils mInstance = new DeviceStorageUtils();

	public static DeviceStorageUtils getInstance() {
		return mInstance;
	}

	public boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The app's folder on the external storage, or its sub folder. */
	public File getRootDir(String sub) {
		File dir = new File(Environment.getExternalStorageDirectory(), "bjnote");
		if (sub != null) {
			dir = new File(dir, sub);
		}
		// The folder is created on any call that finds it missing, so callers don't create it
		// themselves.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public File getBackupContactsDir() {
		return getRootDir("backup");
	}

	/** The mount point that holds path: the storage root when path is on it. */
	public static String checkPartition(String path) {
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		// This is a plain prefix test: any path under the storage root maps to the root, and any
		// other path is returned unchanged.
		return path.startsWith(root) ? root : path;
	}

	public static boolean isCanBackup(String partitionPath, long minFreeBytes) {
		StatFs stat = new StatFs(partitionPath);
		// Counts the bytes available to the app. With minFreeBytes at 5,000,000 and 4,000,000
		// bytes available, the answer is false.
		return stat.getAvailableBytes() >= minFreeBytes;
	}
}
