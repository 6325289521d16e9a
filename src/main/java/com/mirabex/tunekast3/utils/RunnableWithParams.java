package com.mirabex.tunekast3.utils;

/**
 * A Runnable that carries one value: the caller sets it before the runnable runs.
 */
public abstract class RunnableWithParams<T> implements Runnable {
	private T param;

	public T getParam() {
		return param;
	}

	public void setParam(T param) {
		this.param = param;
	}
}
