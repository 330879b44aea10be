package com.hihonor.print.service;

/**
 * A posted action that has not run yet and can still be withdrawn.
 */
public interface DelayedAction {
    /**
     * Withdraws the action if it has not run.
     */
    void cancel();
}
