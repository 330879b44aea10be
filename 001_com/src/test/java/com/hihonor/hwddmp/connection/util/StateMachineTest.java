/*
 * Checks StateMachine, which allows transitions only along edges registered with addState(from,
 * to). The three states share RecordingState, which reacts only when the connecting instance
 * receives CMD_TIMEOUT, by moving to idle and opening a latch. Delayed messages are driven by
 * advancing Robolectric's clock, and removeMessages must cancel a message that is still pending.
 */
package com.hihonor.hwddmp.connection.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StateMachineTest {
    /**
     * Message code used only for the delayed timeout.
     */
    private static final int CMD_TIMEOUT = 3;

    /**
     * One machine per test instance; tearDown quits it.
     */
    private final StateMachine machine = new StateMachine("test");

    private final CountDownLatch timedOut = new CountDownLatch(1);

    private final State idle = new RecordingState();

    private final State connecting = new RecordingState();

    private final State closed = new RecordingState();

    /**
     * Shared by all three states. enter does nothing, and processMessage compares this with the
     * connecting field to decide whether to act.
     */
    private class RecordingState implements State {
        @Override
        public void enter() {
        }

        @Override
        public void processMessage(Message msg) {
            if (msg.what == CMD_TIMEOUT && this == connecting) {
                machine.transition(idle);
                timedOut.countDown();
            }
        }
    }

    @After
    public void tearDown() {
        machine.quit();
    }

    @Test
    public void onlyRegisteredTransitionsAreTaken() {
        // Registers only the edge from idle to connecting, so closed has no edge from idle.
        machine.addState(idle, connecting);
        machine.setInitState(idle);

        assertFalse(machine.transition(closed));
        assertSame(idle, machine.getCurrentState());
        assertTrue(machine.transition(connecting));
        assertSame(connecting, machine.getCurrentState());
    }

    @Test
    public void delayedTimeoutReachesTheCurrentStateUnlessRemoved() throws InterruptedException {
        machine.addState(idle, connecting);
        // Without this reverse edge, the timeout's transition back to idle would be refused and
        // the state would stay connecting.
        machine.addState(connecting, idle);
        machine.setInitState(idle);

        machine.transition(connecting);
        // hasMessage sees the pending message; removeMessages then cancels it before the clock
        // passes 200 ms.
        machine.sendMessageDelayed(CMD_TIMEOUT, 200L);
        assertTrue(machine.hasMessage(CMD_TIMEOUT));
        machine.removeMessages(CMD_TIMEOUT);
        // Advances the Robolectric clock past the removed message's due time. The 300 ms real-time
        // wait then confirms that nothing arrived.
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        assertFalse(timedOut.await(300, TimeUnit.MILLISECONDS));
        assertSame(connecting, machine.getCurrentState());

        // A second timeout, due after 50 ms. Advancing the clock 60 ms makes it due, and
        // connecting handles it by moving to idle.
        machine.sendMessageDelayed(CMD_TIMEOUT, 50L);
        ShadowSystemClock.advanceBy(Duration.ofMillis(60));
        assertTrue(timedOut.await(2, TimeUnit.SECONDS));
        assertSame(idle, machine.getCurrentState());
    }
}
