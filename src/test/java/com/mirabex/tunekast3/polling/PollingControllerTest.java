/*
 * Drives the timed PollingController and the metadata-driven one through a fake adapter that
 * queues each load request with its reason and callback, so a test answers a load whenever it
 * chooses by calling onReady. The UI adapter only records each model it is handed and reports the
 * display finished at once, so shown.size() counts accepted results. Timed loads follow real time,
 * which next() waits up to 8 s for; loads caused by broadcasts are already queued when run(0)
 * returns, so a plain poll() finds them.
 */
package com.mirabex.tunekast3.polling;

import android.app.Activity;
import android.content.Intent;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.utils.DataCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The polling rules, with a model and adapters of the test's own that answer loads on demand. */
@RunWith(RobolectricTestRunner.class)
public class PollingControllerTest extends MainScreenTestBase {

	/**
	 * content decides isUpdated, and pollingTime is what getPollingTime returns for this model;
	 * setNeedRefresh is ignored.
	 */
	static class Model implements MetadataDrivenModel {
		final String content;
		final int pollingTime;

		Model(String content, int pollingTime) {
			this.content = content;
			this.pollingTime = pollingTime;
		}

		@Override
		public void setNeedRefresh(boolean needRefresh) {
		}
	}

	static class Load {
		final int reason;
		final DataCallback<Model> callback;
		/**
		 * Wall-clock time at which the request was queued, used to measure the delay before a
		 * timed load.
		 */
		final long time = System.currentTimeMillis();

		Load(int reason, DataCallback<Model> callback) {
			this.reason = reason;
			this.callback = callback;
		}
	}

	final BlockingQueue<Load> loads = new LinkedBlockingQueue<>();
	final List<Model> shown = new ArrayList<>();
	/**
	 * Calls onFinished right away, so the controller never waits for a display to end.
	 */
	final UIAdapter<Model> ui = (model, onFinished) -> {
		shown.add(model);
		onFinished.run();
	};
	/**
	 * Polling time used while there is no model yet; it is never assigned here, so it stays 0.
	 */
	int pollingTime;
	final MetadataDrivenModelAdapter<Model> adapter = new MetadataDrivenModelAdapter<Model>() {
		String metadata;
		boolean hasMetadata;

		public int getPollingTime(Model model) {
			return model == null ? pollingTime : model.pollingTime;
		}

		public String getPollingUrl(Model model) {
			return "current";
		}

		public void load(String url, int caseOfLoading, DataCallback<Model> callback) {
			loads.add(new Load(caseOfLoading, callback));
		}

		// A result counts as new only when there is no old model or its content differs, so
		// Model("a") after Model("a") is not shown again.
		public boolean isUpdated(Model oldModel, Model newModel) {
			return oldModel == null || !oldModel.content.equals(newModel.content);
		}

		public void loadAdditionalContent(Model model, int caseOfLoading, Runnable onLoaded) {
			onLoaded.run();
		}

		public String getMetadata() {
			return metadata;
		}

		public void setMetadata(String metadata) {
			this.metadata = metadata;
		}

		public boolean hasMetadata() {
			return hasMetadata;
		}

		public void setHasMetadata(boolean hasMetadata) {
			this.hasMetadata = hasMetadata;
		}
	};

	private Load next() throws InterruptedException {
		Load load = loads.poll(8, TimeUnit.SECONDS);
		assertNotNull("a load", load);
		return load;
	}

	@Test
	public void loadsAreForcedThenTimedByTheCountdownAndAStaleResultIsDropped() throws Exception {
		PollingController<Model> polling = new PollingController<>();
		polling.start(null, adapter, ui, true);
		Load forced = next();
		assertEquals(PollingController.REASON_FORCE, forced.reason);
		Model first = new Model("a", 3000);
		forced.callback.onReady(first);
		assertSame(first, shown.get(0));
		long answered = System.currentTimeMillis();

		Load timed = next();
		assertEquals(PollingController.REASON_TIMEOUT, timed.reason);
		// The first model's 3000 ms polling time must hold the timed load back by more than 5000
		// ms of real time after the answer.
		assertTrue("3 s count down over two ticks", timed.time - answered > 5000);
		Model replacement = new Model("x", 0);
		// Replacing the model while the timed load is out makes its answer stale: b is neither
		// shown nor stored, and the replacement stays.
		polling.setModel(replacement);
		timed.callback.onReady(new Model("b", 3000));
		assertEquals(1, shown.size());
		assertSame(replacement, polling.getModel());
		polling.finish();
	}

	private void send(String action, String extra, Object value) {
		Intent intent = new Intent(action);
		if (value instanceof String) intent.putExtra(extra, (String) value);
		else intent.putExtra(extra, (Boolean) value);
		app.sendBroadcast(intent);
		run(0);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void metadataModeFollowsMetadataEnabledAndLoadsOncePerNewValue() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MetaDataDrivenPollingController<Model> polling = get(MetaDataDrivenPollingController.class);
		adapter.setHasMetadata(true);
		polling.start(activity, adapter, ui, false);
		send(MediaPlayerService.METADATA_RECEIVED, MediaPlayerService.METADATA, "Song A");
		// Repeating the value Song A must not cause a second load, so exactly one request waits in
		// the queue.
		send(MediaPlayerService.METADATA_RECEIVED, MediaPlayerService.METADATA, "Song A");
		Load load = loads.poll();
		assertEquals(MetaDataDrivenPollingController.REASON_METADATA, load.reason);
		assertNull(loads.poll());
		load.callback.onReady(new Model("a", 1000));
		send(MediaPlayerService.METADATA_RECEIVED, MediaPlayerService.METADATA, "Song B");
		// Song B gets its own load, but the answer repeats content a, so isUpdated rejects it and
		// shown still holds one model.
		loads.poll().callback.onReady(new Model("a", 1000));
		assertEquals(1, shown.size());

		send(MediaPlayerService.METADATA_RECEIVED, MediaPlayerService.METADATA, "Song C");
		load = loads.poll();
		// Metadata is switched off while the Song C load is out: the controller clears
		// hasMetadata, drops that load's answer c and goes back to timed polling, whose first load
		// has reason REASON_TIMEOUT.
		send(MediaPlayerService.METADATA_ENABLED, MediaPlayerService.METADATA_HAS, false);
		assertFalse(adapter.hasMetadata());
		load.callback.onReady(new Model("c", 1000));
		assertEquals(1, shown.size());
		load = next();
		assertEquals(PollingController.REASON_TIMEOUT, load.reason);
		// z differs from the last shown content a, so it becomes the second shown model.
		load.callback.onReady(new Model("z", 0));
		assertEquals(2, shown.size());

		send(MediaPlayerService.METADATA_ENABLED, MediaPlayerService.METADATA_HAS, true);
		assertTrue(adapter.hasMetadata());
		// Song C was the last value before metadata went off, yet it loads again, so after the
		// switch back on it counts as new.
		send(MediaPlayerService.METADATA_RECEIVED, MediaPlayerService.METADATA, "Song C");
		assertEquals(MetaDataDrivenPollingController.REASON_METADATA, loads.poll().reason);
		polling.finish();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void forcedLoadInMetadataModeComesOnceAndItsTimerEnds() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MetaDataDrivenPollingController<Model> polling = get(MetaDataDrivenPollingController.class);
		adapter.setHasMetadata(true);
		// In metadata mode a forced start must give exactly one load, with reason REASON_FORCE.
		polling.start(activity, adapter, ui, true);
		assertEquals(PollingController.REASON_FORCE, next().reason);
		threadsEnd("forceRefreshOnStartMetadataDrivenPollingController");
		polling.finish();

		// metadata is switched on while the forced load of timed polling is still pending
		adapter.setHasMetadata(false);
		polling.start(activity, adapter, ui, true);
		send(MediaPlayerService.METADATA_ENABLED, MediaPlayerService.METADATA_HAS, true);
		// The first load is the metadata one and nothing arrives in the next 3 s, so the forced
		// load still pending from timed polling is never made once metadata turns on.
		assertEquals(MetaDataDrivenPollingController.REASON_METADATA, next().reason);
		threadsEnd("forceRefreshOnStartMetadataDrivenPollingController");
		assertNull(loads.poll(3, TimeUnit.SECONDS));
		polling.finish();
	}
}
