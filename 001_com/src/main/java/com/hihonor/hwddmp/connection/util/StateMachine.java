package com.hihonor.hwddmp.connection.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A flat state machine on its own looper thread. Messages go to the current state's
 * processMessage on that thread; a transition is allowed only between a pair registered with
 * {@link #addState(State, State)} and enters the new state at once, on the calling thread.
 */
public class StateMachine {
    private final String name;

    private final HandlerThread thread;

    private final Handler handler;

    private final Map<State, Set<State>> transitions = new HashMap<>();

    private volatile State currentState;

    public StateMachine(String name) {
        this.name = name;
        thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                State state = currentState;
                if (state == null) {
                    Utils.loge(StateMachine.this.name, "handleMessage: no state, msg.what = " + msg.what);
                    return;
                }
                state.processMessage(msg);
            }
        };
    }

    /**
     * Registers the transition from {@code from} to {@code to}.
     */
    public synchronized void addState(State from, State to) {
        Set<State> targets = transitions.get(from);
        if (targets == null) {
            targets = new HashSet<>();
            transitions.put(from, targets);
        }
        targets.add(to);
    }

    public synchronized void setInitState(State state) {
        currentState = state;
        state.enter();
    }

    public State getCurrentState() {
        return currentState;
    }

    /**
     * Moves to {@code state} and enters it if the pair (current, state) was registered; otherwise
     * the machine stays where it is.
     *
     * @return whether the transition took place
     */
    public boolean transition(State state) {
        synchronized (this) {
            State from = currentState;
            Set<State> targets = transitions.get(from);
            if (targets == null || !targets.contains(state)) {
                Utils.loge(name, "transition: not allowed from " + from + " to " + state);
                return false;
            }
            currentState = state;
        }
        state.enter();
        return true;
    }

    public boolean hasMessage(int what) {
        return handler.hasMessages(what);
    }

    public void removeMessages(int what) {
        handler.removeMessages(what);
    }

    public void sendMessage(int what) {
        handler.sendMessage(handler.obtainMessage(what));
    }

    public void sendMessage(int what, Object obj) {
        handler.sendMessage(handler.obtainMessage(what, obj));
    }

    public void sendMessage(int what, int arg1, int arg2) {
        handler.sendMessage(handler.obtainMessage(what, arg1, arg2));
    }

    public void sendMessageDelayed(int what, long delayMillis) {
        handler.sendMessageDelayed(handler.obtainMessage(what), delayMillis);
    }

    public void sendMessageDelayed(int what, Object obj, long delayMillis) {
        handler.sendMessageDelayed(handler.obtainMessage(what, obj), delayMillis);
    }

    public void sendMessageDelayed(int what, int arg1, int arg2, long delayMillis) {
        handler.sendMessageDelayed(handler.obtainMessage(what, arg1, arg2), delayMillis);
    }

    /**
     * Drops every pending message and stops the looper thread.
     */
    public void quit() {
        handler.removeCallbacksAndMessages(null);
        thread.quitSafely();
    }
}
