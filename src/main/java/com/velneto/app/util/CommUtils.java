package com.velneto.app.util;

import android.content.Context;

public class CommUtils {

	public static String getPakeNmae(Context context) {
		return context.getPackageName();
	}
}
