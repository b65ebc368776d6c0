/*
 * Wraps common navigation: replacing a fragment, starting activities by class or intent, opening a
 * URL in an external viewer, and opening a web page activity with URL and TARGET extras.
 */
package com.velneto.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.velneto.app.activity.WebViewTitleActivity;

public class AppUtil {
	public static void replace(FragmentManager sfm, int id,
			Fragment fragment) {
		// commit() schedules the transaction to run later on the main thread rather than applying
		// it at once.
		sfm.beginTransaction().replace(id, fragment).commit();
	}

	public static void startActivity(Context context,Class<? extends Activity> clz) {
		Intent intent = new Intent();
		intent.setClass(context, clz);
		context.startActivity(intent);
	}

	public static void startActivity(Context context,Intent intent) {
		context.startActivity(intent);
	}

	public static void startBrowse(Context context, String url) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// If no activity can view the parsed URI, startActivity throws ActivityNotFoundException.
		intent.setData(Uri.parse(url));
		context.startActivity(intent);
	}

	public static void oauthOpenApp(Context context, String url,int target) {
		// A null context or URL makes the call a silent no-op; the receiving activity gets the
		// extras under the keys URL and TARGET.
		if (context != null && url != null) {
			Intent intent = new Intent();
			intent.setClass(context, WebViewTitleActivity.class);
			intent.putExtra("URL",url);
			intent.putExtra("TARGET",target);
			context.startActivity(intent);
		}
	}
	/**
	 * Same as oauthOpenApp, with the target and URL parameters in the other order.
	 */
	public static void oauthOpenOrderApp(Context context,int target, String url) {
		if (context != null && url != null) {
			Intent intent = new Intent();
			intent.setClass(context, WebViewTitleActivity.class);
			intent.putExtra("URL",url);
			intent.putExtra("TARGET",target);
			context.startActivity(intent);
		}
	}

	public static void oauthOpenApp(Context context, String url,int target,Class clz) {
		if (context != null && url != null) {
			Intent intent = new Intent();
			// Any class may be passed here; the extras match those of the WebViewTitleActivity
			// variant.
			intent.setClass(context, clz);
			intent.putExtra("URL",url);
			intent.putExtra("TARGET",target);
			context.startActivity(intent);
		}
	}

}
