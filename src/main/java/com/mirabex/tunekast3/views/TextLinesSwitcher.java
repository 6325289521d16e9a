package com.mirabex.tunekast3.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * One text view that shows its lines in turn, a few seconds each.
 */
public class TextLinesSwitcher {
	public static final int SWITCH_PERIOD = 4000;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<String> lines = new ArrayList<String>();
	private TextView textView;
	private int index;

	private final Runnable switchLine = new Runnable() {
		@Override
		public void run() {
			showLine(index + 1);
		}
	};

	public TextLinesSwitcher(Context context) {
		this.context = context;
	}

	/** Inflates the layout, a TextView, into the parent. */
	public void initializeUi(ViewGroup parent, int layout) {
		textView = (TextView) LayoutInflater.from(context).inflate(layout, parent, false);
		parent.addView(textView);
	}

	public void setTextColor(int color) {
		textView.setTextColor(color);
	}

	/** Shows the first of a copy of the lines and rotates through them from there. */
	public void setTextLinesAndRestart(List<String> newLines) {
		lines.clear();
		lines.addAll(newLines);
		handler.removeCallbacks(switchLine);
		showLine(0);
	}

	private void showLine(int position) {
		if (lines.isEmpty()) {
			textView.setText("");
			return;
		}
		index = position % lines.size();
		textView.setText(lines.get(index));
		if (lines.size() > 1) handler.postDelayed(switchLine, SWITCH_PERIOD);
	}

	public void onActivityDestroy() {
		handler.removeCallbacks(switchLine);
		lines.clear();
	}
}
