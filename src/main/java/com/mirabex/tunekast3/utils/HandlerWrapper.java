package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.inject.Inject;

/**
 * Posts work to a handler and drops it when it runs after dispose() or after its owner closed.
 */
public class HandlerWrapper {
	private final Handler handler;
	private final ClosableEntity entity;
	private volatile boolean disposed;

	@Inject
	public HandlerWrapper() {
		this(null, new Handler(Looper.getMainLooper()), null);
	}

	public HandlerWrapper(Context context, Handler handler, ClosableEntity entity) {
		this.handler = handler;
		this.entity = entity;
	}

	public void post(final Runnable runnable) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!disposed && (entity == null || !entity.isClosed())) {
					runnable.run();
				}
			}
		});
	}

	public Handler getHandler() {
		return handler;
	}

	public void dispose() {
		disposed = true;
	}
}
