package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows child activities in its content area, one over the other, through the
 * LocalActivityManager.
 */
public abstract class BaseExtendedActivity extends BaseActivityGroup {

	private final List<String> children = new ArrayList<String>();

	/** Starts the activity as a child and shows it in place of what is shown now. */
	public void pushActivity(Intent intent) {
		String id = "child" + counter.incrementAndGet();
		View childView = getLocalActivityManager().startActivity(id, intent).getDecorView();
		ViewGroup container = getContainer();
		container.getChildAt(container.getChildCount() - 1).setVisibility(View.GONE);
		container.addView(childView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		children.add(id);
	}

	/** Destroys the top child and shows the one below it, or the group's own content. */
	public void popActivity() {
		if (children.isEmpty()) return;
		String id = children.remove(children.size() - 1);
		ViewGroup container = getContainer();
		container.removeView(getLocalActivityManager().getActivity(id).getWindow().getDecorView());
		getLocalActivityManager().destroyActivity(id, true);
		container.getChildAt(container.getChildCount() - 1).setVisibility(View.VISIBLE);
	}

	private ViewGroup getContainer() {
		return (ViewGroup) findViewById(android.R.id.content);
	}
}
