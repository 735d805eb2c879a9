/*
 * Passes each photo call straight on to the PhotoManagerUtilsV2 singleton, so callers deal only
 * with PhotoManagerService; the token and every other argument are handed over unchanged.
 */
package com.alnorix.bestjoy.bjnote.service;

import android.widget.ImageView;

/**
 * The app's photo loader: PhotoManagerUtilsV2 under the name its callers use.
 */
public class PhotoManagerService {

	/**
	 * Built eagerly when the class loads, so getInstance needs no lock, unlike the synchronized
	 * singletons elsewhere.
	 */
	private static final PhotoManagerService INSTANCE = new PhotoManagerService();

	public static PhotoManagerService getInstance() {
		return INSTANCE;
	}

	public void requestToken(String token) {
		PhotoManagerUtilsV2.getInstance().requestToken(token);
	}

	public void releaseToken(String token) {
		PhotoManagerUtilsV2.getInstance().releaseToken(token);
	}

	public void loadPhotoAsync(String token, ImageView imageView, String photoId, byte[] photo, PhotoManagerUtils.TaskType taskType) {
		PhotoManagerUtilsV2.getInstance().loadPhotoAsync(token, imageView, photoId, photo, taskType);
	}
}
