/*
 * Construct, start, then browse, play, press or controls, and finally stop. The constructor swaps
 * the MediaSessionManager's binder service for a dynamic proxy. Its createSession keeps the
 * session callback that AutoMusicService passes and returns a fake ISession, which records
 * playback state, metadata and destruction into package-private fields the tests read directly.
 * The session's controller proxy answers reads from those fields and turns control calls into
 * calls on the kept callback, so MediaController commands reach the service in-process. start
 * builds the service, registers its binder for bindService and connects a MediaBrowser. It returns
 * only after onConnected has created the MediaController.
 */
package com.mirabex.tunekast3.auto;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Process;
import android.service.media.MediaBrowserService;
import android.view.KeyEvent;

import com.mirabex.tunekast3.AppTestBase;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: a car head unit. It stands in for the media-session system service (so a
 * MediaController reaches the service's session and reads what the session publishes), starts
 * AutoMusicService and binds a MediaBrowser to it.
 */
public class CarHeadUnit {
	/**
	 * The playback state, metadata and destroyed flag are written only by the fake session and
	 * stay null or false until the service publishes them.
	 */
	PlaybackState state;
	MediaMetadata metadata;
	AutoMusicService service;
	MediaController controller;
	boolean sessionDestroyed;
	/**
	 * Kept from createSession's second argument. Forwarded controller calls and media buttons need
	 * it, so a session must exist first.
	 */
	private ISessionCallback sessionCallback;
	private ServiceController<AutoMusicService> serviceController;
	private MediaBrowser browser;
	private final Application app;

	public CarHeadUnit(Application app) {
		this.app = app;
		// Calls on the session's controller are routed through control.
		ISessionController sessionController = proxy(ISessionController.class, this::control);
		ISession session = proxy(ISession.class, (name, args) -> {
			if (name.equals("getController")) return sessionController;
			if (name.equals("setPlaybackState")) state = (PlaybackState) args[0];
			if (name.equals("setMetadata")) metadata = (MediaMetadata) args[0];
			if (name.equals("destroySession")) sessionDestroyed = true;
			return null;
		});
		// Set by reflection on the manager that app.getSystemService returns, so every session the
		// service creates goes to this proxy.
		ReflectionHelpers.setField(app.getSystemService(MediaSessionManager.class), "mService",
				proxy(ISessionManager.class, (name, args) -> {
					if (!name.equals("createSession")) return null;
					sessionCallback = (ISessionCallback) args[1];
					return session;
				}));
	}

	/** Controller calls x(pkg, args...) go to the session's onX(pkg, pid, uid, args...). */
	private Object control(String name, Object[] args) throws Exception {
		if (name.equals("getPlaybackState")) return state;
		if (name.equals("getMetadata")) return metadata;
		if (name.equals("getPackageName")) return app.getPackageName();
		// A media button from the controller is wrapped in an ACTION_MEDIA_BUTTON intent, as the
		// callback expects.
		if (name.equals("sendMediaButton")) {
			sessionCallback.onMediaButtonFromController((String) args[0], Process.myPid(), Process.myUid(),
					new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]));
			return true;
		}
		// Turns the controller method name into the callback name, e.g. "playFromMediaId" into
		// "onPlayFromMediaId".
		String callback = "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Method method : ISessionCallback.class.getMethods()) {
			// Needs the same name and two more parameters than the call, for pid and uid. Calls
			// with no arguments are skipped and return null.
			if (!method.getName().equals(callback) || args == null || method.getParameterCount() != args.length + 2) continue;
			// Keeps the package first, then inserts pid and uid. For example, playFromMediaId(pkg,
			// id, extras) with 3 arguments becomes onPlayFromMediaId(pkg, pid, uid, id, extras)
			// with 5.
			List<Object> all = new ArrayList<>(Arrays.asList(args[0], Process.myPid(), Process.myUid()));
			all.addAll(Arrays.asList(args).subList(1, args.length));
			return method.invoke(sessionCallback, all.toArray());
		}
		return null;
	}

	/**
	 * Lets the proxies' lambdas throw checked exceptions; apply rethrows them wrapped in
	 * IllegalStateException.
	 */
	interface Call extends BiFunction<String, Object[], Object> {
		default Object apply(String name, Object[] args) {
			try {
				return call(name, args);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		Object call(String name, Object[] args) throws Exception;
	}

	private static <T> T proxy(Class<T> type, Call call) {
		// Each proxy gets its own Binder, returned from asBinder.
		Binder binder = new Binder();
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
			switch (method.getName()) {
				case "asBinder": return binder;
				// Object methods are answered here by identity, without reaching the handler.
				case "hashCode": return System.identityHashCode(self);
				case "equals": return self == args[0];
				case "toString": return type.getSimpleName();
			}
			Object result = call.apply(method.getName(), args);
			Class<?> returns = method.getReturnType();
			// A dynamic proxy cannot return null for a primitive, so null becomes false, 0f, 0L or
			// int 0 to match the return type.
			if (result != null || !returns.isPrimitive() || returns == void.class) return result;
			return returns == boolean.class ? (Object) false : returns == float.class ? (Object) 0f : returns == long.class ? (Object) 0L : (Object) 0;
		}));
	}

	/** Creates the service, binds a MediaBrowser to it and waits for the connection. */
	public CarHeadUnit start() {
		Intent intent = new Intent(MediaBrowserService.SERVICE_INTERFACE).setClass(app, AutoMusicService.class);
		serviceController = Robolectric.buildService(AutoMusicService.class, intent).create();
		service = serviceController.get();
		// Registers the service's own binder, so the browser's bindService connects straight to
		// this instance.
		shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
		browser = new MediaBrowser(app, intent.getComponent(), new MediaBrowser.ConnectionCallback() {
			@Override
			public void onConnected() {
				// The controller is created from the session token once the browser connects, and
				// start waits for it.
				controller = new MediaController(app, browser.getSessionToken());
			}
		}, null);
		browser.connect();
		AppTestBase.waitFor("car connected", () -> controller != null);
		return this;
	}

	/** Each list the car receives for the folder, as "title, folder>, ..."; later lists are added. */
	public List<String> browse(String parentId) {
		// Each onChildrenLoaded delivery adds one joined string, so later reloads append to the
		// same list the caller holds.
		List<String> seen = new ArrayList<>();
		browser.subscribe(parentId, new MediaBrowser.SubscriptionCallback() {
			@Override
			public void onChildrenLoaded(String id, List<MediaBrowser.MediaItem> children) {
				List<String> titles = new ArrayList<>();
				for (MediaBrowser.MediaItem child : children) {
					titles.add(child.getDescription().getTitle() + (child.isBrowsable() ? ">" : ""));
				}
				seen.add(String.join(", ", titles));
			}
		});
		// Waits for the first delivery only; callers poll the returned list for later ones.
		AppTestBase.waitFor("children of " + parentId, () -> !seen.isEmpty());
		return seen;
	}

	MediaController.TransportControls controls() {
		return controller.getTransportControls();
	}

	public void play(String mediaId) {
		controls().playFromMediaId(mediaId, null);
	}

	void press(int keyCode) {
		// Sends only a key-down event.
		controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	/** "state title / subtitle" of what the session shows. */
	public String shows() {
		// Returns "nothing" until the session has published a state; a missing title prints as
		// "null".
		if (state == null) return "nothing";
		String title = metadata == null ? null : metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE);
		String subtitle = metadata == null ? null : metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE);
		return state.getState() + " " + title + (subtitle == null ? "" : " / " + subtitle);
	}

	public void stop() {
		// Each step checks for null, so stop works even when start never ran. serviceController is
		// cleared so the service is destroyed only once.
		if (browser != null) browser.disconnect();
		if (serviceController != null) serviceController.destroy();
		serviceController = null;
	}
}
