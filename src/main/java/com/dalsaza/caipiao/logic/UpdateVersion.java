/*
 * Decides whether the version string the backend reports is newer than this install's versionName.
 * If it is, the caller can show a dialog whose confirm button opens the download path in a viewer.
 * The constructor only stores the values; isNeedUpdate reads the package info on each call, and
 * showUpdateDialog uses mVersion, mContent and mPath as given.
 */
package com.dalsaza.caipiao.logic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * 版本更新: compares the backend's version with this app's versionName and offers the download.
 */
public class UpdateVersion {

	private Context mContext;
	private String mVersion;
	private String mPath;
	private String mContent;

	public UpdateVersion(Context context, String version, String path, String content) {
		mContext = context;
		mVersion = version;
		mPath = path;
		mContent = content;
	}

	/**
	 * True when the backend's version is newer, compared number by number: 1.10 is newer than
	 * 1.9, and 1.0.1 than 1.0.
	 */
	public boolean isNeedUpdate() {
		try {
			String[] remote = mVersion.trim().split("\\.");
			String[] local = mContext.getPackageManager()
					.getPackageInfo(mContext.getPackageName(), 0).versionName.split("\\.");
			// A missing part counts as 0, so "1.0" against "1.0.0" is equal and gives false; a
			// part that isn't a number lands in the catch and also gives false.
			for (int i = 0; i < Math.max(remote.length, local.length); i++) {
				int r = i < remote.length ? Integer.parseInt(remote[i]) : 0;
				int l = i < local.length ? Integer.parseInt(local[i]) : 0;
				if (r != l) {
					return r > l;
				}
			}
		} catch (PackageManager.NameNotFoundException | NumberFormatException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle("发现新版本" + mVersion);
		builder.setMessage(mContent);
		builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mPath)));
			}
		});
		builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
}
