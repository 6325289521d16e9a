package com.mirabex.tunekast3.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.mirabex.tunekast3.R;

public class DialogUtils {
	public static void showMessageBox(Context context, String message) {
		showMessageBox(context, null, message);
	}

	/**
	 * A dialog with the message and one OK button that closes it.
	 */
	public static void showMessageBox(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.ok_button, null).show();
	}
}
