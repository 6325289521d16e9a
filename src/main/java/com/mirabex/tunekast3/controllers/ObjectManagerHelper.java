package com.mirabex.tunekast3.controllers;

import android.content.Context;

import com.mirabex.tunekast3.utils.StorageDAO;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Registers the app's shared objects in the ObjectManager.
 */
@Singleton
public class ObjectManagerHelper {
	@Inject
	private ObjectManager objectManager;
	@Inject
	private BroadcastManager broadcastManager;
	@Inject
	private AudioServiceController audioServiceController;
	@Inject
	private AudioUiController audioUiController;

	public ObjectManager manager() {
		return objectManager;
	}

	public static class Builder {
		private final Context context;
		private final ObjectManagerHelper helper;
		private final int init;
		private StorageDAO storageDAO;

		private Builder(Context context, ObjectManagerHelper helper, int init) {
			this.context = context;
			this.helper = helper;
			this.init = init;
		}

		public static Builder create(Context context, ObjectManagerHelper helper, int init) {
			return new Builder(context, helper, init);
		}

		public Builder setStorageDAO(StorageDAO storageDAO) {
			this.storageDAO = storageDAO;
			return this;
		}

		/**
		 * Registers the broadcast manager, the audio engine and its UI controller. Repeating it is
		 * harmless: each object initializes once until it is disposed.
		 */
		public void prepareAll() {
			ObjectManager manager = helper.manager();
			manager.register(context, helper.broadcastManager, init, null);
			manager.register(context, helper.audioServiceController, init, storageDAO);
			manager.register(context, helper.audioUiController, init, storageDAO);
		}
	}
}
