/*
 * Wraps Universal Image Loader. initImageLoader sets up the shared singleton with the default
 * configuration and must run before any getImageLoader call. Each instance holds display options
 * that enable memory and disk caching, optionally with placeholder images for loading, an empty
 * url and a failed load.
 */
package com.velneto.app.util;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ImageloaderUtil {

	private DisplayImageOptions options;

	public static void initImageLoader(Context context) {
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
	}

	public ImageloaderUtil() {
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}

	public ImageloaderUtil(int loadingImage, int emptyUriImage, int failImage) {
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(loadingImage)
				.showImageForEmptyUri(emptyUriImage)
				.showImageOnFail(failImage)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}

	public void getImageLoader(String url, ImageView imageView) {
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}
}
