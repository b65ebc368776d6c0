/*
 * Fragment dialog that asks whether to install an app described by an OrderAppInfoDto. Only the
 * "install now" choice acts, by opening that app's download address in a browser through AppUtil.
 */
package com.velneto.app.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velneto.app.R;
import com.velneto.app.bean.OrderAppInfoDto;
import com.velneto.app.util.AppUtil;

public class InstallDialog extends DialogFragment implements DialogInterface.OnClickListener {

	private OrderAppInfoDto appInfo;

	public static InstallDialog newInstance(OrderAppInfoDto appInfo) {
		InstallDialog fragment = new InstallDialog();
		// The field is set for immediate use and also saved in the arguments, so a recreated
		// fragment can restore it.
		fragment.appInfo = appInfo;
		// 系统重建对话框时从参数取回应用
		Bundle args = new Bundle();
		args.putSerializable("appInfo", appInfo);
		fragment.setArguments(args);
		fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// After recreation the field is null, and the app info is read back from the arguments.
		if (appInfo == null) {
			appInfo = (OrderAppInfoDto) getArguments().getSerializable("appInfo");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		builder.setMessage("是否立即安装" + appInfo.getAppname());
		builder.setTitle(R.string.install_title);
		// The positive button carries the "later" label and only closes the dialog, because
		// onClick acts only on the negative button.
		builder.setPositiveButton(R.string.install_later, this);
		builder.setNegativeButton(R.string.install_now, this);
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		// The negative button is labelled "install now" and hands the download URL to the browser.
		case Dialog.BUTTON_NEGATIVE:
			AppUtil.startBrowse(getActivity(), appInfo.getDownloadurl());
			break;
		}
	}
}
