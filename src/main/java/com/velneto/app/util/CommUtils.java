/*
 * Returns the package name of the application the given Context belongs to.
 */
package com.velneto.app.util;

import android.content.Context;

public class CommUtils {

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}
}
