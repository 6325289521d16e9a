package com.mirabex.tunekast3.utils;

import java.net.SocketTimeoutException;

/**
 * Result of an asynchronous load: exactly one of the three methods is called.
 */
public interface DataCallback<T> {
	void onReady(T data);

	void onTimeout(SocketTimeoutException exception);

	void onError(Exception exception);
}
