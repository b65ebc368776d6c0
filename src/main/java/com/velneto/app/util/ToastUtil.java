/*
 * Short toasts, either default or centered, from a string or a string resource id, plus a
 * two-button confirmation dialog built with the support AlertDialog. The resource overloads
 * resolve the id through the context and then delegate to the string versions.
 */
package com.velneto.app.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtil {

	public static void show(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void show(Context context, int resId) {
		show(context, context.getString(resId));
	}

	public static void showCenter(Context context, String msg) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		// Offsets of 0 place the toast exactly at the center of the screen.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static void showCenter(Context context, int resId) {
		showCenter(context, context.getString(resId));
	}

	/**
	 * 确认对话框，监听为null时只关闭对话框
	 */
	public static void AlertDialog(Context context, String message, DialogInterface.OnClickListener onOk,
			DialogInterface.OnClickListener onCancel) {
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton("确定", onOk)
				.setNegativeButton("取消", onCancel)
				.show();
	}
}
