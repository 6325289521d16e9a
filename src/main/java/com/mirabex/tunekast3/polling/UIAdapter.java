package com.mirabex.tunekast3.polling;

/**
 * Shows a model; onFinished runs once the screen shows it.
 */
public interface UIAdapter<T> {
	void updateUI(T model, Runnable onFinished);
}
