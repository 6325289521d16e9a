package com.mirabex.tunekast3.utils.calculations;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.ViewContainer;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Scales views designed for a screen R.dimen.ui_design_width wide to the real screen width.
 */
public class UiCalculations {
	private static final Map<View, float[]> originals = new WeakHashMap<View, float[]>();

	public void setup(int key, Activity activity) {
		setup(key, activity.findViewById(key));
	}

	public void setup(int key, ViewContainer viewContainer) {
		setup(key, viewContainer.getView(key));
	}

	/**
	 * Scales the view's fixed width, height and (for a TextView) text size. The first sizes seen
	 * for a view are kept, so repeated calls, under any key, scale the same values again and do not
	 * grow the view. A null view is ignored.
	 */
	public void setup(int key, View view) {
		if (view == null) return;

		ViewGroup.LayoutParams params = view.getLayoutParams();
		float[] original = originals.get(view);
		if (original == null) {
			original = new float[] { params == null ? 0 : params.width, params == null ? 0 : params.height,
					view instanceof TextView ? ((TextView) view).getTextSize() : 0 };
			originals.put(view, original);
		}

		Resources resources = view.getResources();
		float scale = resources.getDisplayMetrics().widthPixels / resources.getDimension(R.dimen.ui_design_width);

		if (params != null) {
			if (original[0] > 0) params.width = Math.round(original[0] * scale);
			if (original[1] > 0) params.height = Math.round(original[1] * scale);
			view.setLayoutParams(params);
		}
		if (original[2] > 0) {
			((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, original[2] * scale);
		}
	}
}
