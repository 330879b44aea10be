/*
 * Delivers trust-group change events to registered ITrustGroupChangeListener objects on a
 * background HandlerThread that is created lazily. Each post method checks its arguments, makes
 * sure the thread exists while holding the instance lock, and posts a Runnable. That Runnable
 * notifies listeners in list order while holding listLock, so callbacks run off the caller's
 * thread and one after another. A member exit also checks each exited peer against
 * TcisSameIdGroup's list and marks peers that are not in it as untrusted. Removing listeners until
 * the list is empty quits the thread, and the next post builds a new one.
 */
package com.hihonor.hwddmp.trustengine;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class TrustGroupChangeListener {
    private static final String TAG = "TrustGroupChangeListener";

    /**
     * Created together with mHandler in initHandler. A null value means no dispatch thread is
     * running.
     */
    private HandlerThread mHandlerThread;
    private Handler mHandler;

    /**
     * Guarded by listLock. Insertion order is the order in which listeners are notified.
     */
    private List<ITrustGroupChangeListener> trustGroupChangeListenerList = new ArrayList<>();

    private final Object listLock = new Object();

    /**
     * True only when the group list is non-null and contains the peer id. A null list counts as no
     * relation.
     */
    private boolean checkRelation(String peerDeviceId) {
        Log.i(TAG, "checkRelation");
        List<String> groupIdList = TcisSameIdGroup.getInstance().getGroupList();
        if (groupIdList != null) {
            if (groupIdList.contains(peerDeviceId)) {
                Log.i(TAG, "checkRelation: tcisSameIdDevices contains target device");
                return true;
            } else {
                Log.i(TAG, "checkRelation: tcisSameIdDevices not contains target device");
            }
        } else {
            Log.i(TAG, "checkRelation: get tcisSameIdDevices return null");
        }
        return false;
    }

    private static class TrustGroupChangeListenerInnerClass {
        private static final TrustGroupChangeListener instance = new TrustGroupChangeListener();
    }

    public static TrustGroupChangeListener getInstance() {
        return TrustGroupChangeListenerInnerClass.instance;
    }

    /**
     * Shares the instance monitor with freeHandler and the posting blocks, so no post can see a
     * thread without its handler.
     */
    private synchronized void initHandler() {
        if (mHandlerThread == null) {
            Log.i(TAG, "initHandler: handler initialization");
            mHandlerThread = new HandlerThread("TrustGroupChangeListenerAsync");
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        } else {
            Log.i(TAG, "initHandler: handler initialization completed");
        }
    }

    public boolean addListener(ITrustGroupChangeListener listener) {
        Log.i(TAG, "addListener");
        synchronized (listLock) {
            // Duplicates are refused using equals, so one listener is never notified twice for the
            // same event.
            if (trustGroupChangeListenerList.contains(listener)) {
                Log.e(TAG, "addListener: listener exist!");
                return false;
            }

            if (!trustGroupChangeListenerList.add(listener)) {
                Log.e(TAG, "addListener: add listener failed!");
                return false;
            }
            return true;
        }
    }

    /**
     * Quitting the looper drops any queued events that have not run yet.
     */
    public synchronized void freeHandler() {
        if (mHandlerThread != null) {
            mHandlerThread.quit();
            mHandlerThread = null;
            Log.i(TAG, "quit group-change thread, thread: " + mHandlerThread + ", handler: " + mHandler);
        } else {
            Log.i(TAG, "free group-change thread null, thread: " + mHandlerThread + ", handler: " + mHandler);
        }
    }

    public void postOnGroupCreate(final String groupId, final int groupType) {
        Log.i(TAG, "postOnGroupCreate");

        // A null groupId is rejected before any thread is created.
        if (groupId == null) {
            Log.e(TAG, "postOnGroupCreate: invalid parameters");
            return;
        }

        // initHandler and post run under the same lock, so freeHandler cannot quit the thread
        // between its creation and this post.
        synchronized (this) {
            initHandler();

            // The Runnable holds listLock while notifying, so addListener and removeListener block
            // until dispatch ends. A RemoteException from one listener is caught so the rest are
            // still called.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (listLock) {
                        for (ITrustGroupChangeListener listener : trustGroupChangeListenerList) {
                            try {
                                listener.onGroupCreate(groupId, groupType);
                            } catch (RemoteException e) {
                                Log.e(TAG, "postOnGroupCreate: RemoteException: " + e.getMessage());
                            }
                        }
                    }
                }
            });
        }
    }

    public void postOnGroupRemove(final String groupId, final int groupType) {
        Log.i(TAG, "postOnGroupRemove");

        if (groupId == null) {
            Log.e(TAG, "postOnGroupRemove: invalid parameters");
            return;
        }
        synchronized (this) {
            initHandler();

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (listLock) {
                        for (ITrustGroupChangeListener listener : trustGroupChangeListenerList) {
                            try {
                                listener.onGroupRemove(groupId, groupType);
                            } catch (RemoteException e) {
                                Log.e(TAG, "postOnGroupRemove: RemoteException: " + e.getMessage());
                            }
                        }
                    }
                }
            });
        }
    }

    public void postOnMemberAddedIn(final String groupId, final int groupType, final List<String> memList) {
        Log.i(TAG, "postOnMemberAddedIn");
        // memList is captured by reference, so changes the caller makes before the Runnable runs
        // are what listeners and the trust check see.
        if (groupId == null || memList == null) {
            Log.e(TAG, "postOnMemberAddedIn: invalid parameters");
            return;
        }

        synchronized (this) {
            initHandler();

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (listLock) {
                        for (ITrustGroupChangeListener listener : trustGroupChangeListenerList) {
                            try {
                                listener.onMemberAddedIn(groupId, groupType, memList);
                            } catch (RemoteException e) {
                                Log.e(TAG, "postOnMemberAddedIn: RemoteException: " + e.getMessage());
                            }
                        }
                    }
                }
            });
        }
    }

    public void postOnMemberExit(final String groupId, final int groupType, final List<String> memList) {
        Log.i(TAG, "postOnMemberExit");
        if (groupId == null || memList == null) {
            Log.e(TAG, "postOnMemberExit: invalid parameters");
            return;
        }

        synchronized (this) {
            initHandler();

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (listLock) {
                        for (ITrustGroupChangeListener listener : trustGroupChangeListenerList) {
                            try {
                                listener.onMemberExit(groupId, groupType, memList);
                            } catch (RemoteException e) {
                                Log.e(TAG, "postOnMemberExit: RemoteException: " + e.getMessage());
                            }
                        }
                    }
                    // Post untrusted for every exited member that has no remaining trust relation
                    for (String peerDeviceId : memList) {
                        // Runs after every listener has been notified and outside listLock. Each
                        // peer without a same-id group entry is posted as untrusted once.
                        if (!checkRelation(peerDeviceId)) {
                            Log.i(TAG, "postOnMemberExit: no trust relation with target device");
                            TransHandler.postDeviceUntrusted(peerDeviceId);
                        }
                    }
                }
            });
        }
    }

    /**
     * An absent listener yields false while the list is non-empty. On an empty list the call
     * returns true without removing anything.
     */
    public boolean removeListener(ITrustGroupChangeListener listener) {
        Log.i(TAG, "removeListener");
        synchronized (listLock) {
            if (trustGroupChangeListenerList.size() != 0) {
                if (!trustGroupChangeListenerList.remove(listener)) {
                    Log.e(TAG, "removeListener: remove listener failed!");
                    return false;
                }
            }
            // The dispatch thread is quit whenever the list ends up empty. The next post method
            // recreates it through initHandler.
            if (trustGroupChangeListenerList.size() == 0) {
                Log.i(TAG, "removeListener: destroy handlerThread");
                freeHandler();
            }
            return true;
        }
    }
}
