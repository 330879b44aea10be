package com.hihonor.deviceauthengine;

import com.hihonor.deviceauthengine.utils.LogUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The running requests of the device auth service, by caller package and session id, with the
 * future of the task that runs each of them.
 */
public final class RequestManager {
    private static final String TAG = "HichainRequestManager";

    /**
     * The request was added (the service's "accepted" code).
     */
    private static final int RESULT_ADDED = -2147483642;

    /**
     * A request with this session id is already running.
     */
    private static final int RESULT_CONFLICT = -2147483647;

    private static final RequestManager INSTANCE = new RequestManager();

    private final Map<String, Map<String, RequestBase>> requests = new ConcurrentHashMap<>();

    private final Map<RequestBase, Future<Boolean>> futures = new ConcurrentHashMap<>();

    private RequestManager() {
    }

    public static RequestManager getInstance() {
        return INSTANCE;
    }

    private Map<String, RequestBase> of(String packageName) {
        return requests.computeIfAbsent(packageName, key -> new ConcurrentHashMap<>());
    }

    public boolean containsKey(String packageName, String sessionId) {
        return sessionId != null && of(packageName).containsKey(sessionId);
    }

    public int addRequest(String packageName, RequestBase request) {
        if (request.getSessionId() == null) {
            return RESULT_CONFLICT;
        }
        return of(packageName).putIfAbsent(request.getSessionId(), request) == null ? RESULT_ADDED : RESULT_CONFLICT;
    }

    public RequestBase getRequest(String packageName, String sessionId) {
        return sessionId == null ? null : of(packageName).get(sessionId);
    }

    public void addFuture(String packageName, RequestBase request, Future<Boolean> future) {
        if (getRequest(packageName, request.getSessionId()) == request && future != null) {
            futures.put(request, future);
        }
    }

    public void deleteRequest(String packageName, String sessionId) {
        RequestBase request = of(packageName).remove(sessionId);
        if (request != null) {
            futures.remove(request);
        }
    }

    /**
     * Waits up to waitMillis for the request's task to end, then removes the request and stops
     * its task if it still runs.
     */
    public void deleteRequest(String packageName, String sessionId, int waitMillis) {
        RequestBase request = of(packageName).remove(sessionId);
        if (request == null) {
            return;
        }
        Future<Boolean> future = futures.remove(request);
        if (future == null) {
            return;
        }
        try {
            future.get(waitMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            LogUtils.warn(TAG, "request " + sessionId + " still runs, stop it");
            future.cancel(true);
        } catch (ExecutionException e) {
            LogUtils.error(TAG, "request " + sessionId + " ended with an error");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
