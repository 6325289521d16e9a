package com.mirabex.tunekast3.polling;

import com.mirabex.tunekast3.utils.DataCallback;

/**
 * How PollingController loads its model: where from, how often and whether a result is new.
 */
public interface ModelAdapter<T> {
	/** Milliseconds between timed loads for this model; under 1000 turns timed loads off. */
	int getPollingTime(T model);

	String getPollingUrl(T model);

	void load(String url, int caseOfLoading, DataCallback<T> callback);

	boolean isUpdated(T oldModel, T newModel);

	void loadAdditionalContent(T model, int caseOfLoading, Runnable onLoaded);
}
