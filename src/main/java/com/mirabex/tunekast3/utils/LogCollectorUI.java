/*
 * Handles the debug menu's send-log item by sharing the lines SmartLog holds as plain text through
 * the system chooser. Context and SmartLog are injected, so an instance must come from the
 * injector before onOptionsItemSelected is called.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.MenuItem;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.smartlog.SmartLog;
import com.google.inject.Inject;

/**
 * Handles the debug menu: "Send log" shares the recent log lines.
 */
public class LogCollectorUI {
	@Inject
	private Context context;
	@Inject
	private SmartLog smartLog;

	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false for any other item, so the caller can go on to handle it.
		if (item.getItemId() != R.id.menu_send_log) return false;

		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, "Log");
		// Each log line becomes one line of the shared text.
		send.putExtra(Intent.EXTRA_TEXT, TextUtils.join("\n", smartLog.getLines()));
		context.startActivity(Intent.createChooser(send, item.getTitle()));
		return true;
	}
}
