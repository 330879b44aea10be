package com.hihonor.hwddmp.connection.util;

import android.os.Message;

/**
 * One state of a {@link StateMachine}: entered on a transition, then handed the machine's messages.
 */
public interface State {
    void enter();

    void processMessage(Message msg);
}
