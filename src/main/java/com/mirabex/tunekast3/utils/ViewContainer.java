package com.mirabex.tunekast3.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

/**
 * Finds views inside one root view. Setters ignore ids that are not there.
 */
public class ViewContainer {
	private final View view;
	private final Set<Integer> touchListenersSet = new HashSet<Integer>();

	public ViewContainer(View view) {
		this.view = view;
	}

	/** Null when the root has no view with this id. */
	public View getView(int id) {
		return view.findViewById(id);
	}

	public ImageView getImageView(int id) {
		return (ImageView) getView(id);
	}

	public void setOnClickListener(int id, View.OnClickListener listener) {
		View found = getView(id);
		if (found != null) found.setOnClickListener(listener);
	}

	/** Only the first listener given for an id in this container is set. */
	public void firstTimeSetOnTouchListener(int id, View.OnTouchListener listener) {
		View found = getView(id);
		if (found != null && touchListenersSet.add(id)) found.setOnTouchListener(listener);
	}

	public void setVisibility(int id, int visibility) {
		View found = getView(id);
		if (found != null) found.setVisibility(visibility);
	}

	public void setText(int id, String text) {
		View found = getView(id);
		if (found instanceof TextView) ((TextView) found).setText(text);
	}
}
