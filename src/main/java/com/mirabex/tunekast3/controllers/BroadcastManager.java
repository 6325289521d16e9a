/*
 * Keeps broadcast receivers grouped per activity and turns them on or off in batches by a
 * caller-chosen type. Groups are keyed by the activity's hashCode, and the records inside a group
 * are keyed by the receiver's hashCode. getOrCreateBroadcast only records a receiver, its filter
 * and its type; nothing is registered until startReceivers, registerIfExist or
 * ManagedBroadcast.register runs. stopReceivers, unregisterIfExist, removeGroup and dispose undo
 * that, and each record's own flag stops a double register or unregister from reaching the
 * Context. The group map is plain shared state with no locking.
 */
package com.mirabex.tunekast3.controllers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.SparseArray;

import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;

/**
 * Keeps broadcast receivers grouped per activity and registers or unregisters them by type.
 */
@Singleton
public class BroadcastManager implements ObjectManager.ManagedObject {

    /**
     * Type tags stored on each record; start/stopReceivers act only on records whose tag equals
     * the type passed in, so callers decide which lifecycle callback starts or stops which type.
     */
    public static final int TYPE_PAUSE_RESUME = 0;
    public static final int TYPE_CREATE_DESTROY = 1;
    public static final int TYPE_MANUAL = 2;
    /**
     * When true, start/stopReceivers log an error if a record's context differs from the activity
     * passed in, but still register or unregister the record.
     */
    public static boolean DEBUG_CHECK_CONTEXT = false;

    private boolean initialized;
    /**
     * Keyed by Activity.hashCode(), so later lookups find a group only through that same activity
     * object or one with an equal hash code.
     */
    private SparseArray<BroadcastGroup> groups = new SparseArray<BroadcastGroup>();

    /**
     * Holds one activity's receiver records keyed by receiver hashCode; every record created here
     * uses that activity as its registration context.
     */
    public static class BroadcastGroup {

        private Activity activity;
        private SparseArray<ManagedBroadcast> broadcasts;

        /**
         * Calls unregister on each record before clearing; records that were never registered only
         * log an error there and return false, so clearing still completes.
         */
        public void unregisterAllAndClear() {
            for (int i = 0; i < broadcasts.size(); i++) {
                broadcasts.valueAt(i).unregister();
            }
            broadcasts.clear();
        }

        /**
         * Returns null when this receiver was never added to the group.
         */
        public ManagedBroadcast get(BroadcastReceiver receiver) {
            return broadcasts.get(receiver.hashCode());
        }

        /**
         * An existing record for the same receiver hash is returned unchanged, so the filter and
         * type of a later call are ignored. For example, a first call with type 0 and a second
         * with type 2 both return the record tagged 0. The record is never registered here.
         */
        public ManagedBroadcast getOrCreateBroadcast(BroadcastReceiver receiver, IntentFilter filter, int type) {
            final int hash = receiver.hashCode();
            ManagedBroadcast broadcast = broadcasts.get(hash);
            if (broadcast == null) {
                broadcast = new ManagedBroadcast();
                broadcast.setContext(activity);
                broadcast.setIntentFilter(filter);
                broadcast.setReceiver(receiver);
                broadcast.setType(type);
                broadcasts.put(hash, broadcast);
            }
            return broadcast;
        }

        /**
         * The name argument is not stored.
         */
        public BroadcastGroup(String name, Activity activity) {
            this.activity = activity;
            broadcasts = new SparseArray<>();
        }

        public Activity getActivity() {
            return activity;
        }

        /**
         * Returns the group's own array rather than a copy, so changes made by callers alter the
         * group.
         */
        public SparseArray<ManagedBroadcast> getBroadcasts() {
            return broadcasts;
        }
    }

    /**
     * One receiver with its filter, context and type, plus a flag that records whether this object
     * currently has it registered.
     */
    public static class ManagedBroadcast {

        private int type;
        private IntentFilter intentFilter;
        private BroadcastReceiver receiver;
        private Context context;
        /**
         * Changed only after the Context call succeeds, so a failed register or unregister leaves
         * the state as it was and can be retried.
         */
        private boolean registered = false;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public IntentFilter getIntentFilter() {
            return intentFilter;
        }

        public void setIntentFilter(IntentFilter intentFilter) {
            this.intentFilter = intentFilter;
        }

        public BroadcastReceiver getReceiver() {
            return receiver;
        }

        public void setReceiver(BroadcastReceiver receiver) {
            this.receiver = receiver;
        }

        public Context getContext() {
            return context;
        }

        public void setContext(Context context) {
            this.context = context;
        }

        /**
         * Returns true only when this call performed the registration. An already-registered
         * record logs an error and returns false, and an exception from registerReceiver is logged
         * while the flag stays false.
         */
        public boolean register() {
            boolean success = false;
            if (!registered) {
                try {
                    context.registerReceiver(receiver, intentFilter);
                    success = true;
                    registered = true;
                } catch (Exception ex) {
                    LogFactory.get().e(ManagedBroadcast.class, "Fail to register receiver " + this, ex);
                }
            } else {
                LogFactory.get().e(BroadcastManager.class, "Fail to register receiver : " + this + ", already registred!");
            }
            return success;
        }

        /**
         * Mirrors register: it returns true only when this call unregistered the receiver, and a
         * record that is not registered only logs and returns false.
         */
        public boolean unregister() {
            boolean success = false;
            if (registered) {
                try {
                    context.unregisterReceiver(receiver);
                    success = true;
                    registered = false;
                } catch (Exception ex) {
                    LogFactory.get().e(ManagedBroadcast.class, "Fail to register unreceiver" + this, ex);
                }
            } else {
                LogFactory.get().e(BroadcastManager.class, "Fail to unregister receiver : " + this + ", is NOT registred!");
            }
            return success;
        }
    }

    public BroadcastManager() {

    }

    /**
     * Unregisters the activity's receivers of the given type.
     *
     * @param activity
     * @param type
     */
    public void stopReceivers(Activity activity, int type) {
        // Passing create=false means an activity with no group is skipped instead of gaining an
        // empty group.
        BroadcastGroup activityReceivers = getOrCreateGroup(activity, false);
        if (activityReceivers != null) {
            SparseArray<ManagedBroadcast> map = activityReceivers.getBroadcasts();
            for (int i = 0; i < map.size(); i++) {
                final ManagedBroadcast receiver = map.valueAt(i);
                // Records with any other type are left in their current state.
                if (receiver.getType() == type) {
                    if (DEBUG_CHECK_CONTEXT) {
                        if (!receiver.getContext().equals(activity)) {
                            LogFactory.get().e(BroadcastManager.class,
                                    "StopOnPause: Context not equals. Receiver context: "
                                            + receiver.getContext() + ", current : " + activity + ". Receiver :" + receiver);
                        }
                    }
                    receiver.unregister();
                }
            }
        }
    }

    /**
     * Registers the activity's receivers of the given type.
     *
     * @param activity
     * @param type
     */
    public void startReceivers(Activity activity, int type) {
        // Only records added earlier through getOrCreateBroadcast can be started; an unknown
        // activity does nothing.
        BroadcastGroup activityReceivers = getOrCreateGroup(activity, false);
        if (activityReceivers != null) {
            SparseArray<ManagedBroadcast> map = activityReceivers.getBroadcasts();
            for (int i = 0; i < map.size(); i++) {
                ManagedBroadcast receiver = map.valueAt(i);
                if (receiver != null && receiver.getType() == type) {
                    if (DEBUG_CHECK_CONTEXT) {
                        if (!receiver.getContext().equals(activity)) {
                            LogFactory.get().e(BroadcastManager.class,
                                    "startOnResume: Context not equals. Receiver context: "
                                            + receiver.getContext() + ", current : " + activity + ". Receiver :" + receiver);
                        }
                    }
                    receiver.register();
                }
            }
        }
    }

    @Override
    public void configure(Context context, Object object) {

    }

    /**
     * Only the ON_CREATE init value sets the flag; other values leave it as it was.
     */
    @Override
    public void initialize(Context context, int init) {
        if (init == ObjectManager.Initializer.ON_CREATE) {
            initialized = true;
        }
    }

    /**
     * Unregisters every group's receivers and drops all groups; isInitialized then reports false
     * until initialize runs again with ON_CREATE.
     */
    @Override
    public void dispose() {
        for (int i = 0; i < groups.size(); i++) {
            groups.valueAt(i).unregisterAllAndClear();
        }
        groups.clear();
        initialized = false;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public int getName() {
        return ObjectManager.Names.BROADCAST_MANAGER;
    }

    /**
     * The create=false path is used by lookups so they never allocate; only the public overload
     * and getOrCreateBroadcast create groups.
     */
    private BroadcastGroup getOrCreateGroup(Activity activity, boolean create) {
        final int hash = activity.hashCode();
        BroadcastGroup group = groups.get(hash);
        if (group == null && create) {
            group = new BroadcastGroup(activity.getClass().getSimpleName(), activity);
            groups.put(hash, group);
        }
        return group;
    }

    public BroadcastGroup getOrCreateGroup(Activity activity) {
        return getOrCreateGroup(activity, true);
    }

    /**
     * Unregisters the receivers before dropping the group, because once the records are gone
     * nothing here could unregister them.
     */
    public void removeGroup(Activity activity) {
        final int hash = activity.hashCode();
        final BroadcastGroup group = groups.get(hash);
        if (group != null) {
            group.unregisterAllAndClear();
            groups.remove(hash);
        }
    }


    /**
     * Returns null when the activity has no group or the receiver has no record in it.
     */
    public ManagedBroadcast getReceiver(Activity activity, BroadcastReceiver receiver) {
        ManagedBroadcast result = null;
        final BroadcastGroup group = getOrCreateGroup(activity, false);
        if (group != null) {
            result = group.get(receiver);
        }
        return result;
    }

    /**
     * Does nothing for unknown receivers; a record that is already registered only logs an error.
     */
    public void registerIfExist(Activity activity, BroadcastReceiver receiver) {
        ManagedBroadcast managedBroadcast = getReceiver(activity, receiver);
        if (managedBroadcast != null) {
            managedBroadcast.register();
        }
    }

    public void unregisterIfExist(Activity activity, BroadcastReceiver receiver) {
        ManagedBroadcast managedBroadcast = getReceiver(activity, receiver);
        if (managedBroadcast != null) {
            managedBroadcast.unregister();
        }
    }


    /**
     * Builds a single-action filter and defaults the type to TYPE_PAUSE_RESUME.
     */
    public ManagedBroadcast getOrCreateBroadcast(Activity activity, BroadcastReceiver receiver, String intentFilterAction) {
        final IntentFilter filter = new IntentFilter(intentFilterAction);
        return getOrCreateBroadcast(activity, receiver, filter, TYPE_PAUSE_RESUME);
    }

    public ManagedBroadcast getOrCreateBroadcast(Activity activity, BroadcastReceiver receiver, String intentFilterAction, int type) {
        final IntentFilter filter = new IntentFilter(intentFilterAction);
        return getOrCreateBroadcast(activity, receiver, filter, type);
    }

    /**
     * Creates the group if it is missing; the returned record is not registered yet.
     */
    public ManagedBroadcast getOrCreateBroadcast(Activity activity, BroadcastReceiver receiver, IntentFilter filter, int type) {
        final BroadcastGroup group = getOrCreateGroup(activity, true);
        return group.getOrCreateBroadcast(receiver, filter, type);
    }
}
