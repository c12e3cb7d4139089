package com.dalsaza.caipiao.ui.volley;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class UniversalImageLoader {

	/** Shows the placeholder while loading, for an empty path and when loading fails. */
	public static DisplayImageOptions getOptions(int placeholder) {
		return new DisplayImageOptions.Builder().showImageOnLoading(placeholder)
				.showImageForEmptyUri(placeholder).showImageOnFail(placeholder)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}
}
