/*
 * Registry of ManagedObjects, each keyed by the int that its getName returns. register stores an
 * object and then configures and initializes it at once. initialization re-runs initialize on
 * every stored object with a new init value, and finalization disposes every one without removing
 * it. Each per-object call is wrapped so that a Throwable is logged and the remaining objects
 * still run. All methods that change or walk the registry are synchronized.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.util.SparseArray;

import com.mirabex.tunekast3.utils.DownloadServiceAccessor;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.smartlog.SmartLog;
import com.mirabex.tunekast3.verticalui.VerticalUiController;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class ObjectManager {

    @Inject
    private SmartLog slog;

    /**
     * getName is the registry key, so it has to return the same value for the object's whole
     * lifetime.
     */
    public interface ManagedObject {

        /**
         * Passes parameters to the object; called on register before initialize.
         *
         * @param context
         * @param object
         */
        void configure(Context context, Object object);

        /**
         * Receives the init value given to register or initialization; the values are defined in
         * Initializer.
         */
        void initialize(Context context, int initType);

        void dispose();

        boolean isInitialized();


        int getName();
    }

    /**
     * Keyed by getName(); registering another object under the same name replaces the earlier one
     * without disposing it.
     */
    private SparseArray<ManagedObject> instances = new SparseArray<>();

    @Inject
    public ObjectManager() {

    }

    /**
     * Walks objects in ascending name order, since SparseArray keeps its keys sorted. Catching
     * Throwable means even an Error from one object is logged and the loop continues.
     */
    public synchronized void initialization(Context context, int init) {
        slog.i("Start Initialization");
        for (int i = 0; i < instances.size(); i++) {
            final ManagedObject manObj = instances.valueAt(i);
            final int name = instances.keyAt(i);
            slog.i("Init : " + Names.log(name));
            try {
                manObj.initialize(context, init);
            } catch (Throwable ex) {
                slog.e("Fail to initialize : " + Names.log(name), ex);
            }
        }
    }

    /**
     * Objects stay registered after dispose, so a later initialization call reaches them again.
     */
    public synchronized void finalization() {
        slog.i("Start finalization");
        for (int i = 0; i < instances.size(); i++) {
            final ManagedObject manObj = instances.valueAt(i);
            final int name = instances.keyAt(i);
            slog.i("Dispose : " + Names.log(name));
            try {
                manObj.dispose();
            } catch (Throwable ex) {
                slog.e("Fail to dispose : " + Names.log(name), ex);
            }
        }
    }

    /**
     * The object is stored before configure and initialize, so it stays registered even if they
     * throw. Both calls share one try block, so initialize is skipped when configure throws.
     */
    public synchronized void register(Context context, ManagedObject manObj, int init, Object object) {
        if (manObj != null) {
            slog.i("register : " + Names.log(manObj.getName()));
            instances.put(manObj.getName(), manObj);

            try {
                manObj.configure(context, object);
                manObj.initialize(context, init);
            } catch (Throwable ex) {
                slog.e("Fail to configure or initialize: " + Names.log(manObj.getName()), ex);
            }
        } else {
            slog.e("Passed object is null");
        }
    }

    /**
     * Removes the object without disposing it; the caller gets the object back and owns its
     * disposal. Returns null and logs an error when the name is not registered.
     */
    public synchronized ManagedObject unregister(int name) {
        final ManagedObject result = instances.get(name);
        instances.delete(name);

        if (result == null) {
            slog.e("Passed object did`t found in instances, name : " + Names.log(name));
        } else {
            slog.i("Unregister name : " + Names.log(name));
        }

        return result;
    }

    /**
     * Returns null and logs an error for an unregistered name.
     */
    public ManagedObject get(int name) {
        final ManagedObject result = instances.get(name);

        if (result == null) {
            slog.e("Passed object did`t found in instances, name : " + Names.log(name));
        }

        return result;
    }

    /**
     * Returns false both for unknown names and for registered objects that are not initialized;
     * only the first case logs an error.
     */
    public boolean isInitialized(int name) {
        boolean result = false;
        final ManagedObject obj = instances.get(name);

        if (obj == null) {
            slog.e("Passed object did`t found in instances, name : " + Names.log(name));
        } else {
            result = obj.isInitialized();
        }

        return result;
    }

    /**
     * Names for managed objects
     */
    public static class Names {
        public static final int AUDIO_SERVICE_CONTROLLER = 0;
        public static final int INTERSTITIAL_CONTROLLER = 1;
        public static final int AUDIO_UI_CONTROLLER = 2;
        public static final int DOWNLOADS_ACCESSOR = 3;
        public static final int VERTICAL_UI_CONTROLLER = 4;
        public static final int EPISODE_HISTORY_CONTROLLER = 5;
        public static final int AD_SYNC_CONTROLLER = 6;
        public static final int BROADCAST_MANAGER = 7;

        /**
         * Maps a name to a class simple name for log output; unknown values give a fixed
         * placeholder.
         */
        public static String resolveName(int name) {
            String result = "";
            switch (name) {
                case AUDIO_SERVICE_CONTROLLER:
                    result = AudioServiceController.class.getSimpleName();
                    break;
                case INTERSTITIAL_CONTROLLER:
                    result = InterstitialController.class.getSimpleName();
                    break;
                case AUDIO_UI_CONTROLLER:
                    result = AudioUiController.class.getSimpleName();
                    break;
                case DOWNLOADS_ACCESSOR:
                    result = DownloadServiceAccessor.class.getSimpleName();
                    break;
                case VERTICAL_UI_CONTROLLER:
                    result = VerticalUiController.class.getSimpleName();
                    break;
                case EPISODE_HISTORY_CONTROLLER:
                    result = "EpisodeHistory";
                    break;
                case AD_SYNC_CONTROLLER:
                    result = AdSyncController.class.getSimpleName();
                    break;
                case BROADCAST_MANAGER:
                    result = BroadcastManager.class.getSimpleName();
                    break;
                default:
                    result = "<e: Unresloved name>";
                    break;
            }

            return result;
        }

        /**
         * For example, log(7) returns "(BroadcastManager, 7)".
         */
        public static String log(int name) {
            return "(" + resolveName(name) + ", " + name + ")";
        }
    }

    @SuppressWarnings("unused")
    public static class Initializer {
        /**
         * Init values passed to register and initialization; BroadcastManager reacts only to
         * ON_CREATE.
         */
        public static final int MAIN_ACTIVITY = 1;
        public static final int RESTORE_BASE_ACTIVITY = 2;
        public static final int ON_CREATE = 3;
    }
}
